/*
 * A location-based snake game played on a map. Fused location fixes move a snake marker. A fix is
 * added to a movement history only when it is at least 9 m from the last kept point. Each fix is
 * checked against the current target, where under 20 m counts as eaten, and against the snake's
 * trailing segments, where a crossing ends the game. Targets are drawn at random around the
 * starting point and snapped to a road by an asynchronous HTTP call, so targetLocation stays null
 * until the answer arrives. Play begins only after onMapReady, the permission check and a
 * last-known location have set the start point, and the rotation sensor turns the marker. Pause
 * and resume stop and restart location updates, the sensor, music and the clock together, and
 * endGame sums the walked distance from the history for a non-cancellable dialog.
 */
package com.talsadex.snake;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the map-ready callback and the rotation sensor listener, so
 * registerListener(this, ...) and unregisterListener(this) refer to this object.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, SensorEventListener {

    /**
     * Null until onMapReady. generateSnakeBody and placeTargetMarker draw on it directly, so they
     * must only run after the map is ready.
     */
    private GoogleMap mMap;
    /**
     * Camera centre used when no last-known device location is available.
     */
    private final LatLng mDefaultLocation = new LatLng(-33.8523341, 151.2106085);
    private static final int DEFAULT_ZOOM = 15;
    /**
     * Set by getLocationPermission or onRequestPermissionsResult. It gates both updateLocationUI
     * and getDeviceLocation.
     */
    private boolean mLocationPermissionGranted;
    private Location mLastKnownLocation;
    private static final String TAG = "MapsActivity";
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    private FusedLocationProviderClient mFusedLocationProviderClient;

    /**
     * Latest fix. getRandomLocation also measures the 100 to 400 m target window from this point.
     */
    private LatLng currentLocation;
    /**
     * Null while a snap-to-roads request is outstanding. It is written from the HTTP callback
     * thread and read on the main thread in checkIfReachedTarget.
     */
    private Location targetLocation;
    private Marker targetMarker;

    private Marker userMarker;

    /**
     * Centre of the disc that random targets are drawn from. It is set once, from the last-known
     * location, at the same moment userMarker is created.
     */
    private LatLng initialLocation;

    /**
     * Disc radius in metres, converted to degrees inside getRandomLocation.
     */
    private static final int radius = 50;

    private Context context;

    /**
     * Rebuilt on every fix. The old polyline is removed and a new one is added.
     */
    private Polyline snakeBody;
    /**
     * Number of targets eaten. The drawn body and the collision test both span snakeLength * 3
     * history points.
     */
    private int snakeLength = 0;

    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    /**
     * Location request tuning: updates every 5000 ms, never faster than every 1000 ms, and only
     * after 10 m of movement.
     */
    private static final int interval = 5000;
    private static final int fastestInterval = 1000;
    private static final int SMALLEST_DISPLACEMENT = 10;

    private boolean paused = false;
    private FloatingActionButton pauseBtn;
    private FloatingActionButton skipButton;

    private TextView pauseLabel;
    private TextView scoreLabel;
    private TextView skipLabel;
    private Chronometer simpleChronometer;

    /**
     * Points collected. Each target adds the current minimumScore.
     */
    private int score = 0;
    /**
     * Holds the chronometer base minus the time at pause, a negative number of milliseconds, so
     * resumeGame can shift the base past the paused span.
     */
    private long timeWhenStopped = 0;

    private int level = 1;

    /**
     * Set on back or home so onPause does not turn a deliberate exit into a game pause.
     */
    private boolean userExited = false;

    private int skipsAvailable = 1;

    /**
     * Points awarded per target. It grows by 5 with each level.
     */
    private int minimumScore = 10;

    private Sensor mRotationVectorSensor;
    private SensorManager mSensorManager;

    /**
     * Kept fixes, oldest first. It feeds the body polyline, the self-collision test and the total
     * distance in endGame.
     */
    private ArrayList<LatLng> movementHistory;

    private SoundPool sp;

    private MediaPlayer mMediaPlayer;
    private int backgroundMusicId;

    private int gulpSoundId;

    private int gameOverSoundId;

    /**
     * Set by endGame so that a later onPause does not call pauseGame.
     */
    private boolean gameEnded;

    /**
     * After each sensor event these hold yaw, pitch and roll, converted to degrees. The 3x3
     * rotation matrix is stored row by row and reused for every event.
     */
    private float[] orientationVals = new float[3];
    private float[] mRotationMatrix = new float[9];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked, which matches the fixed axis remapping in onSensorChanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_maps);

        context = this;

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(this);

        // A sound pool of up to 8 streams for short effects. load returns the ids that are later
        // passed to play.
        sp = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

        gulpSoundId = sp.load(context, R.raw.gulp, 1);
        gameOverSoundId = sp.load(context, R.raw.gameover, 1);

        scoreLabel = findViewById(R.id.score_count);

        simpleChronometer = findViewById(R.id.simpleChronometer);// initiate a chronometer
        // A base of "now" makes the clock start at zero. endGame and pauseGame both compute
        // elapsed time from this base.
        simpleChronometer.setBase(SystemClock.elapsedRealtime());
        simpleChronometer.start(); // start a chronometer

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        // Created before any location callback can add to it or read from it.
        movementHistory = new ArrayList<>();

        skipLabel = findViewById(R.id.skip_label);
        skipLabel.setText("Skips available: " + skipsAvailable);

        skipButton = findViewById(R.id.button_skip);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A skip replaces the target without changing score or length. The button is
                // hidden at 0 so the count cannot go negative from here. Without a starting point
                // there is nothing to draw a target from, so the skip is kept.
                if (initialLocation == null) {
                    return;
                }
                skipsAvailable--;
                skipLabel.setText("Skips available: " + skipsAvailable);
                //if the user has exhausted all of their skips, hide skip button
                if (skipsAvailable == 0) {
                    skipButton.setVisibility(View.GONE);
                }
                generateTargetLocation();
            }
        });

        pauseBtn = findViewById(R.id.button_pause);
        pauseLabel = findViewById(R.id.label_pause);

        pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (paused) {
                    resumeGame();
                }
                else {
                    pauseGame();
                }
            }
        });

        // The map arrives asynchronously. onMapReady then starts the permission check and the
        // location flow, so nothing map-dependent runs before it.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Only the client is created here. Updates are requested later, in updateLocationUI or
        // startLocationUpdates.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Each fix in a batch is handled in order: move the marker, record history, test the
        // target (which also redraws the body), then test self-collision. Collision uses the
        // second-newest history point as the neck, so the history must be updated first.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    // Update UI with location data
                    Log.d(TAG, "New Location: " + location.getLatitude() + ", " + location.getLongitude());
                    LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());

                    // userMarker stays null until getDeviceLocation has found a last-known
                    // location.
                    if (userMarker != null)
                        userMarker.setPosition(myLocation);

                    currentLocation = myLocation;
                    addToMovementHistory(myLocation);
                    checkIfReachedTarget(myLocation);
                    checkIfSnakeTouchedBody(myLocation);
                }
            }
        };

        // Background music loops at 20% volume on both channels.
        mMediaPlayer = MediaPlayer.create(context, R.raw.background);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.setVolume(0.2f, 0.2f);
        mMediaPlayer.start();

        mSensorManager.registerListener(this, mRotationVectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Must run before requestLocationUpdates. updateLocationUI builds it just before the first
     * request, and startLocationUpdates reuses the same object on resume.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(interval);
        mLocationRequest.setFastestInterval(fastestInterval);
        mLocationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public boolean checkLineIntersection(LatLng line1S, LatLng line1E, LatLng line2S, LatLng line2E) {
        double denominator, a, b, numerator1, numerator2;
        boolean result = false;
        boolean aResult = false;
        boolean bResult = false;
        CoordinateXY line1Start = new CoordinateXY(line1S);
        CoordinateXY line1End = new CoordinateXY(line1E);
        CoordinateXY line2Start = new CoordinateXY(line2S);
        CoordinateXY line2End = new CoordinateXY(line2E);

        Log.d(TAG, "Beginning of logs inside function");
        line1End.setY(line1End.getY()+0.00000000000001);

        Log.d(TAG, "line2End.getY(): " + line2End.getY() + ", line2Start.getY() :" + line2Start.getY()
                + ", line2End.getX(): " + line2End.getX() + ", line2Start.getX() :" + line2Start.getX());

        Log.d(TAG, "line1End.getY(): " + line1End.getY() + ", line1Start.getY() :" + line1Start.getY()
                + ", line1End.getX(): " + line1End.getX() + ", line1Start.getX() :" + line1Start.getX());

        // The cross product of the two direction vectors. It is zero when the lines are parallel
        // or collinear.
        denominator = ((line2End.getY() - line2Start.getY()) * (line1End.getX() - line1Start.getX()))
                - ((line2End.getX() - line2Start.getX()) * (line1End.getY() - line1Start.getY()));

        Log.d(TAG, "Denominator: " + denominator);

        // Parallel or collinear segments count as not crossing. Returning here also avoids
        // dividing by zero below.
        if(denominator == 0){
            return result;
        }

        a = line1Start.getY() - line2Start.getY();
        b = line1Start.getX() - line2Start.getX();

        numerator1 = ((line2End.getX() - line2Start.getX()) * a) - ((line2End.getY() - line2Start.getY()) * b);
        numerator2 = ((line1End.getX() - line1Start.getX()) * a) - ((line1End.getY() - line1Start.getY()) * b);

        a = numerator1 / denominator;
        b = numerator2 / denominator;

        Log.d(TAG, "A: " + a);
        // The bounds are strict, so segments that merely share an endpoint, as neighbouring
        // segments of the path do, are not reported as crossing.
        if(a > 0 && a < 1){
            aResult = true;
        }

        Log.d(TAG, "B: " + b);
        //If the second line intersects the first line
        if(b > 0 && b < 1){
            bResult = true;
        }

        if(aResult && bResult){
            result = true;
        }


        return result;

    }

    /**
     * The head segment runs from the current fix to the neck point. It is tested against older
     * segments of the history. This runs only once the history holds more than snakeLength * 3
     * points, the same condition under which the body is drawn.
     */
    public void checkIfSnakeTouchedBody(LatLng current) {
        if (snakeLength > 0 && movementHistory.size() > (snakeLength * 3)) {
            // When the current fix was just recorded, it is the last entry and this is the
            // previous kept point. When the fix was too close to be recorded, this is the point
            // before the last kept one.
            LatLng neckPoint = movementHistory.get(movementHistory.size() - 2);
            // i takes the values 2, 4, and so on up to 3 * snakeLength. Each step tests the
            // segment between entries size-i and size-i-1. With snakeLength 2 that is i = 2 and 4,
            // so the segments are (size-2, size-3) and (size-4, size-5). The first of these shares
            // the neck as an endpoint, so the strict bounds never count it.
            for (int i = 2; i <= (snakeLength*3) ; i=i+2) {
                if ((movementHistory.size()-i-1) > -1) {
                    boolean touched = checkLineIntersection(current, neckPoint, movementHistory.get(movementHistory.size() - i), movementHistory.get(movementHistory.size() - i - 1));
                    if (touched) {
                        // Returning after the first crossing keeps endGame from running again for
                        // the remaining segments.
                        endGame();
                        return;
                    }
                    Log.d(TAG, "not touching");
                }
            }
        }

    }

    /**
     * Stops the clock, location updates and the sensor before the dialog appears, so no further
     * fixes or rotations arrive. gameEnded also keeps onPause from calling pauseGame afterwards.
     */
    public void endGame() {

        sp.play(gameOverSoundId, 1, 1, 0, 0, 1);
        gameEnded = true;
        simpleChronometer.stop();
        stopLocationUpdates();
        mSensorManager.unregisterListener(this);
        // Read from the chronometer base, which resumeGame moves forward, so time spent paused is
        // not counted.
        long millis = SystemClock.elapsedRealtime() - simpleChronometer.getBase();

        double distance = 0.0;

        // The sum runs over pairs (i, i+1) up to the newest recorded point. With fewer than two
        // points the sum stays 0.
        for (int i = 0; i < movementHistory.size() - 1; i++) {
            Location a = new Location("");
            a.setLatitude(movementHistory.get(i).latitude);
            a.setLongitude(movementHistory.get(i).longitude);
            Location b = new Location("");
            b.setLatitude(movementHistory.get(i+1).latitude);
            b.setLongitude(movementHistory.get(i+1).longitude);
            // distanceTo returns metres, so the total is the sum of straight-line hops between
            // kept points.
            distance += a.distanceTo(b);
        }

        // The dialog receives the score, the distance in metres and the elapsed milliseconds.
        // Because it cannot be cancelled, the player can only leave through the dialog itself.
        GameOverDialogFragment gameOverDialogFragment = GameOverDialogFragment.newInstance(score, distance, millis);
        gameOverDialogFragment.setCancelable(false); // disable cancelling of dialog fragment box
        gameOverDialogFragment.show(getSupportFragmentManager(), "game over");
    }

    /**
     * Keeps a fix only if it is at least 9 m from the last kept point, and always keeps the first
     * fix. Example: a fix 6 m from the last kept point is dropped, and a later fix 12 m from that
     * same point is kept. This spaces the history at 9 m or more.
     */
    public void addToMovementHistory(LatLng current) {
        if (movementHistory.size() > 0) {
            Location c = new Location("Current");
            c.setLatitude(current.latitude);
            c.setLongitude(current.longitude);
            LatLng lastLocation = movementHistory.get(movementHistory.size() - 1);
            Location l = new Location("Last recorded location");
            l.setLatitude(lastLocation.latitude);
            l.setLongitude(lastLocation.longitude);
            Log.d(TAG, "Distance: " + c.distanceTo(l));
            if (c.distanceTo(l) >= 9) {
                movementHistory.add(current);
            }
        }
        else {
            movementHistory.add(current);
        }

    }


    /**
     * A hit needs the fix to be under 20 m from the snapped target. No hit is possible while a
     * new target is awaited, until the snap-to-roads response has set targetLocation.
     */
    public void checkIfReachedTarget(LatLng current) {
        Location u = new Location("Current");
        u.setLatitude(current.latitude);
        u.setLongitude(current.longitude);
        if (targetLocation != null && u.distanceTo(targetLocation) < 20) {
            sp.play(gulpSoundId, 1, 1, 0, 0, 1);
            Toast.makeText(context, "Target reached!", Toast.LENGTH_SHORT).show();
            // generateTargetLocation clears targetLocation at once, so later fixes in the same
            // batch cannot eat the same target twice.
            generateTargetLocation();
            // The length is raised before updateScore, because updateScore reads it to decide on a
            // level change. For example, the 7th target makes the length 7, which triggers level
            // 2.
            snakeLength++;
            updateScore();

        }
        // The body is redrawn on every fix, hit or not, so it follows the player and shows any new
        // length at once.
        generateSnakeBody(current);
    }

    /**
     * Removes the previous polyline and draws the current point followed by the last snakeLength *
     * 3 history entries, newest first. Example: with snakeLength 2, the line has the head plus 6
     * points. If the history is not yet longer than that, the old line is still removed and
     * nothing new is drawn.
     */
    public void generateSnakeBody(LatLng currentLocation) {
        if (snakeBody != null) {
            snakeBody.remove();
        }
        Log.d(TAG, "Length of snake body: "+snakeLength);
        if (snakeLength > 0 && movementHistory.size() > (snakeLength * 3)) {
            PolylineOptions rectOptions = new PolylineOptions();
            rectOptions.color(ContextCompat.getColor(context, R.color.snake_green));
            rectOptions.width(20);
            rectOptions.add(currentLocation);

            for (int i = 1; i <= (snakeLength * 3); i++) {
                rectOptions.add(movementHistory.get(movementHistory.size() - i));
            }
            snakeBody = mMap.addPolyline(rectOptions);
        }
    }

    /**
     * Must run on the main thread, and only after userMarker exists. Callers in the HTTP callback
     * go through runOnUiThread. The camera animates to fit both the snake and the target, with 250
     * px of padding.
     */
    public void placeTargetMarker(LatLng target) {
        targetMarker = mMap.addMarker(new MarkerOptions().position(target)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.target)));

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(userMarker.getPosition());
        builder.include(targetMarker.getPosition());
        LatLngBounds bounds = builder.build();
        int padding = 250;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.animateCamera(cu);
    }

    /**
     * Replaces the target. A random point is snapped to the nearest road by the Roads API. The
     * marker and targetLocation are set only from the response, or from the point without one.
     */
    public void generateTargetLocation() {
        // Removing the old marker first means only one target is ever shown.
        if (targetMarker != null) {
            targetMarker.remove();
        }
        targetLocation = null;
        // Needs initialLocation and currentLocation to be non-null. Both are set in
        // getDeviceLocation before the first call, and the skip button returns early while
        // initialLocation is null.
        final LatLng target = getRandomLocation(initialLocation, radius, currentLocation);

        //check if the snaptoroads api returns a location
        String url = System.getProperty("roads.url", "https://roads.googleapis.com/v1/snapToRoads") + "?path=" + target.latitude + "," + target.longitude + "&key=" + getString(R.string.google_maps_key);
        Log.d(TAG, "URL: " + url);
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .build();

        // enqueue returns immediately and calls back on a background thread. For that reason, map
        // work is posted with runOnUiThread, while targetLocation is written directly from that
        // thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            // Without an answer, the random point itself becomes the target, not snapped.
            @Override public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                targetLocation = new Location("Target");
                targetLocation.setLatitude(target.latitude);
                targetLocation.setLongitude(target.longitude);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        placeTargetMarker(target);
                    }
                });
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status is handled as no answer.
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("Unexpected code " + response));
                    return;
                }
                try {
                    // string() reads the whole body and closes it.
                    String jsonResponse = response.body().string();

                    if (jsonResponse != null) {
                        Log.d(TAG, "HTTP RESPONSE");
                        Log.d(TAG, jsonResponse);
                        JSONObject apiRes = new JSONObject(jsonResponse);
                        // If the response has no snappedPoints key, getJSONArray throws a
                        // JSONException. The catch below handles that by drawing a new point.
                        final JSONArray pointsArr = apiRes.getJSONArray("snappedPoints");
                        //if the points.length() > 0, proceed
                        if (pointsArr.length() > 0) {
                            // The path holds one point, so only the first snapped point is used.
                            JSONObject row1 = pointsArr.getJSONObject(0);
                            Log.d(TAG, "RES Lat: " + row1.getJSONObject("location").getDouble("latitude"));
                            Log.d(TAG, "RES Lng: " + row1.getJSONObject("location").getDouble("longitude"));
                            double lat = row1.getJSONObject("location").getDouble("latitude");
                            double lng = row1.getJSONObject("location").getDouble("longitude");
                            targetLocation = new Location("Target");
                            targetLocation.setLatitude(lat);
                            targetLocation.setLongitude(lng);

                            final LatLng fixedTarget = new LatLng(lat, lng);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    placeTargetMarker(fixedTarget);
                                }
                            });

                        }
                        else {
                            // No point was snapped, so the whole draw-and-snap cycle starts again
                            // on the main thread. This repeats until a point snaps or a request
                            // fails.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    generateTargetLocation();
                                }
                            });

                        }
                    }
                    else {
                        Log.d(TAG, "JSON RESPONSE EMPTY");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                generateTargetLocation();
                            }
                        });

                    }
                }
                catch (NullPointerException e1) {
                    e1.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            generateTargetLocation();
                        }
                    });
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            generateTargetLocation();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        getLocationPermission();

        // Update the location controls and start location updates.
        updateLocationUI();
    }

    private void updateLocationUI() {
        Log.d(TAG, "updateLocationUI called");
        // Nothing can be configured until onMapReady has stored the map.
        if (mMap == null) {
            return;
        }
        try {
            if (mLocationPermissionGranted) {
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                Log.d(TAG, "Permission already granted");
                // getDeviceLocation completes asynchronously. Its listener places the marker and
                // the first target later.
                getDeviceLocation();
                createLocationRequest();
                // A game paused meanwhile (the permission dialog pauses it) starts them on resume.
                if (!paused) {
                    // A null looper delivers callbacks on the calling thread's looper, here the
                    // main thread, so the callback can touch the map and views directly.
                    mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                }
            } else {
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mLastKnownLocation = null;
                Toast.makeText(context, "You need to allow location permission to play this game", Toast.LENGTH_LONG).show();
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }

    }

    /**
     * Asks once for the last-known location. On success with a location, it places the snake
     * marker, centres the camera, sets the start and current points, and draws the first target.
     * Otherwise the camera moves to the default location and no marker or target is created. The
     * skip button then does nothing, because initialLocation stays null.
     */
    private void getDeviceLocation() {
        Log.d(TAG, "getDeviceLocation called");
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */
        try {
            if (mLocationPermissionGranted) {
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                locationResult.addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            // Set the map's camera position to the current location of the device.
                            Log.d(TAG, "Last location Found");
                            mLastKnownLocation = task.getResult();
                            if (mLastKnownLocation != null) {
                                LatLng myLocation = new LatLng(mLastKnownLocation.getLatitude(),
                                        mLastKnownLocation.getLongitude());
                                userMarker = mMap.addMarker(new MarkerOptions().position(myLocation)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.snake)));
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, DEFAULT_ZOOM));
                                initialLocation = myLocation;
                                currentLocation = myLocation;
                                generateTargetLocation();
                            } else {
                                Log.d(TAG, "Current location is null. Using defaults.");
                                Log.e(TAG, "Exception: %s", task.getException());
                                Toast.makeText(context, "Unable to get device location", Toast.LENGTH_SHORT).show();
                                mMap.moveCamera(CameraUpdateFactory
                                        .newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
                                mMap.getUiSettings()
                                        .setMyLocationButtonEnabled(false);
                            }
                        } else {
                            Log.d(TAG, "Current location is null. Using defaults.");
                            Log.e(TAG, "Exception: %s", task.getException());
                            Toast.makeText(context, "Unable to get device location", Toast.LENGTH_SHORT).show();
                            mMap.moveCamera(CameraUpdateFactory
                                    .newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
                            mMap.getUiSettings()
                                    .setMyLocationButtonEnabled(false);
                        }
                    }
                });
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * When permission is already granted, the flag is set synchronously. Otherwise the flag keeps
     * its previous value until onRequestPermissionsResult runs.
     */
    private void getLocationPermission() {
        Log.d(TAG, "getLocationPermission called");
        /*
         * Request location permission, so that we can get the location of the
         * device. The result of the permission request is handled by a callback,
         * onRequestPermissionsResult.
         */
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Draws 10 random points uniformly over a disc of the given radius (in metres) around point.
     * It then tries them in order of nearness to the centre, keeping the first whose distance from
     * currentPoint is strictly between 100 and 400 m. If no tested candidate qualifies, it returns
     * the point nearest the centre.
     */
    public LatLng getRandomLocation(LatLng point, int radius, LatLng currentPoint) {

        List<LatLng> randomPoints = new ArrayList<>();
        List<Float> randomDistances = new ArrayList<>();
        List<Location> randomLocationObjects = new ArrayList<>();
        Location myLocation = new Location("");
        myLocation.setLatitude(point.latitude);
        myLocation.setLongitude(point.longitude);


        for (int i = 0; i < 10; i++) {

                /*
                 * Get a random distance and a random angle.
                 */
            double x0 = point.latitude;
            double y0 = point.longitude;

            // A new Random object is created for each of the 10 candidates.
            Random random = new Random();

                /*
                 * Convert radius from meters to degrees.
                 */
            double radiusInDegrees = radius / 111000f;

            double u = random.nextDouble();
            double v = random.nextDouble();
            // The square root spreads points evenly over the disc's area. Using u directly would
            // cluster them near the centre.
            double w = radiusInDegrees * Math.sqrt(u);
            double t = 2 * Math.PI * v;
            double x = w * Math.cos(t);
            double y = w * Math.sin(t);

                /*
                 * Widen the longitude offset for the shrinking of the east-west distances.
                 */
            double new_y = y / Math.cos(Math.toRadians(x0));

            double foundLatitude = x + x0;
            double foundLongitude = new_y + y0;

            LatLng randomLatLng = new LatLng(foundLatitude, foundLongitude);

            randomPoints.add(randomLatLng);
            Location l1 = new Location("");
            l1.setLatitude(randomLatLng.latitude);
            l1.setLongitude(randomLatLng.longitude);
            randomDistances.add(l1.distanceTo(myLocation));

            randomLocationObjects.add(l1);
        }

        // indexOf returns the first index holding the minimum distance.
        int indexofNearestPointToCentre = randomDistances.indexOf(Collections.min(randomDistances));
        LatLng targetPoint = randomPoints.get(indexofNearestPointToCentre);

        Location currentLocation = new Location("");
        currentLocation.setLatitude(currentPoint.latitude);
        currentLocation.setLongitude(currentPoint.longitude);

        // i rises while each miss removes one entry, so at most five candidates are tested. For
        // example, misses at i = 0 to 4 shrink the lists from 10 to 5 entries, and the loop stops.
        // By the triangle inequality, a current point within 50 m of the centre puts every
        // candidate within 100 m of it, so the fallback is used.
        for (int i = 0; i < randomDistances.size(); i++) {

            double distance = currentLocation.distanceTo(randomLocationObjects.get(indexofNearestPointToCentre));

            if (distance > 100 && distance < 400) {
                Log.d(TAG, "Found within 100 & 400");
                targetPoint = randomPoints.get(indexofNearestPointToCentre);
                break;
            }
            else {
                randomDistances.remove(indexofNearestPointToCentre);
                randomPoints.remove(indexofNearestPointToCentre);
                randomLocationObjects.remove(indexofNearestPointToCentre);
                indexofNearestPointToCentre = randomDistances.indexOf(Collections.min(randomDistances));
            }
        }



        //return the random location found
        return targetPoint;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult called");
        // The flag is reset first, so a denied or cancelled request leaves it false. Either way,
        // updateLocationUI runs next and either starts the game or shows the toast.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
            }
        }
        updateLocationUI();
    }

    /**
     * Called by pauseGame, endGame and onDestroy.
     */
    private void stopLocationUpdates() {
        mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        Log.d(TAG, "stopLocationUpdates called");
    }

    /**
     * Permission is checked again at resume. The request object built by createLocationRequest is
     * reused.
     */
    private void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates called");
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Permission granted to restart location updates");
            mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        } else {
            Log.d(TAG, "Permission is not granted to restart location updates");
            Toast.makeText(context, "Unable to continue getting location. Restart required", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //respond to menu item selection
        if (id == android.R.id.home) {
            userExited = true;
            finish();
        }
        return true;
    }

    /**
     * Pauses music, location updates, the sensor and the clock together, and swaps the button icon
     * to play.
     */
    public void pauseGame() {
        mMediaPlayer.stop();
        paused = true;
        stopLocationUpdates();
        mSensorManager.unregisterListener(this);
        pauseBtn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        pauseLabel.setVisibility(View.VISIBLE);
        // Example: with base 10000 and now 70000, this stores -60000, meaning 60 s had elapsed.
        timeWhenStopped = simpleChronometer.getBase() - SystemClock.elapsedRealtime();
        simpleChronometer.stop();
        // The skip button is hidden while paused. resumeGame shows it again only if skips remain.
        skipButton.setVisibility(View.GONE);
    }

    public void resumeGame() {
        // A new player is created because a stopped MediaPlayer cannot be started again without
        // preparing it. The stopped one is released first.
        mMediaPlayer.release();
        mMediaPlayer = MediaPlayer.create(context, R.raw.background);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.setVolume(0.2f, 0.2f);
        mMediaPlayer.start();
        paused = false;
        startLocationUpdates();
        mSensorManager.registerListener(this, mRotationVectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
        pauseBtn.setImageResource(R.drawable.ic_pause_white_24dp);
        pauseLabel.setVisibility(View.INVISIBLE);
        // Continuing the example, a base of now - 60000 makes the clock show 1:00 again and keep
        // counting from there.
        simpleChronometer.setBase(SystemClock.elapsedRealtime()+timeWhenStopped);
        simpleChronometer.start();
        if (skipsAvailable > 0) {
            skipButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Raises the level, shows it in the title, and adds 5 to the points per target. For example,
     * level 1 gives 10 points per target and level 2 gives 15.
     */
    public void startNextLevel() {

        level++;
        setTitle("Level " + level);
        minimumScore = minimumScore + 5;

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause called");
        // Music is always stopped here, including after endGame or an exit, where pauseGame is not
        // called.
        mMediaPlayer.stop();
        // Only a pause from the app going to the background triggers pauseGame. Leaving on purpose,
        // a finished game or one paused already skips it.
        if (!userExited && !gameEnded && !paused) {
            pauseGame();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy called");
        stopLocationUpdates();
        mSensorManager.unregisterListener(this);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        sp.release();
    }


    @Override
    public void onBackPressed() {
        userExited = true;
        finish();

    }

    /**
     * Points are added at the current rate before any level change, so the target that triggers a
     * new level still scores at the old rate. Levels rise at lengths 7, 14, 21 and 28. Every
     * target eaten while the level is a multiple of 5, for example at lengths 28 to 34 for level
     * 5, adds one skip.
     */
    public void updateScore() {
        score = score + minimumScore;
        scoreLabel.setText(String.valueOf(score));
        if (snakeLength % 7 == 0) {
            startNextLevel();
        }
        if (level % 5 == 0) {
            skipsAvailable++;
            skipLabel.setText("Skips available: " + skipsAvailable);
            if (skipsAvailable > 0) {
                skipButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.d(TAG, "sensor type: " + event.sensor.getType());

        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            Log.d(TAG, "event values size: " + event.values.length);
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            SensorManager.remapCoordinateSystem(mRotationMatrix,
                    SensorManager.AXIS_X, SensorManager.AXIS_Z,
                    mRotationMatrix);
            SensorManager.getOrientation(mRotationMatrix, orientationVals);

            // Optionally convert the result from radians to degrees
            orientationVals[0] = (float) Math.toDegrees(orientationVals[0]);
            orientationVals[1] = (float) Math.toDegrees(orientationVals[1]);
            orientationVals[2] = (float) Math.toDegrees(orientationVals[2]);

            Log.d(TAG, "Yaw: " + orientationVals[0] + "\n Pitch: " + orientationVals[1] + "\n Roll (not used): " + orientationVals[2]);

            if (userMarker != null)
                userMarker.setRotation(orientationVals[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //unused method stub
    }
}
