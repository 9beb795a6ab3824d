/*
 * Drives MapsActivity under Robolectric as a player would. setUp grants fine location, adds a
 * rotation-vector sensor, sets a last GPS fix at START and points the roads.url property at a
 * local roads server. Each test launches the activity, captures the GoogleMap through getMapAsync,
 * then feeds GPS fixes with walkTo while advancing the main looper. Helpers find markers by icon
 * resource, poll for a new target after the roads request, and read private fields such as the
 * music player, sound pool and chronometer state by reflection. The field here holds the last
 * walked point, so eatTarget can approach a target from a distance.
 */
package com.talsadex.snake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The game as a player walks it: GPS fixes come through the platform's location service. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * The last known fix for every test, unless a test replaces it.
     */
    private static final LatLng START = new LatLng(51.5007, -0.1246);
    /**
     * Static, so the roads server is started once and then reused by every later test in the same
     * JVM.
     */
    private static String roadsUrl;

    private ShadowLocationManager gps;
    private ShadowSensorManager sensors;
    private MapsActivity activity;
    private GoogleMap map;
    /**
     * Stays null until the first walkTo, so eatTarget skips its distance check for the first
     * target.
     */
    private LatLng here;

    @Before
    public void setUp() throws Exception {
        if (roadsUrl == null) {
            roadsUrl = roads.RoadsServer.start();
        }
        // Set again in every setUp because some tests point the property at a server of their own.
        System.setProperty("roads.url", roadsUrl);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        // Registers a rotation-vector sensor so that getDefaultSensor finds one in
        // rotationVectorTurnsTheSnake and the activity has a sensor to listen to.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        // The activity reads this fix at launch to place the snake and centre the camera.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(START));
    }

    private ActivityController<MapsActivity> launch() {
        // Launcher.launch already runs setup and idles the looper, but the map callback registered
        // below is only delivered by the later idle.
        ActivityController<MapsActivity> controller = Launcher.launch(MapsActivity.class);
        activity = controller.get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map = googleMap);
        Launcher.idle();
        return controller;
    }

    private static Location fix(LatLng point) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);
        // Each fix is stamped with the current wall-clock and elapsed-realtime times, so every
        // simulated fix is fresh.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static LatLng moved(LatLng from, double northMetres, double eastMetres) {
        // Flat offset: a degree of latitude is taken as 111320 m, and a degree of longitude
        // shrinks by cos(latitude). At 51.5° the cosine is about 0.6225, so 30 m east adds about
        // 30 / 69297 ≈ 0.000433° of longitude.
        return new LatLng(from.latitude + northMetres / 111320,
                from.longitude + eastMetres / (111320 * Math.cos(Math.toRadians(from.latitude))));
    }

    private static float metres(LatLng a, LatLng b) {
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into result[0].
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }

    /** Two seconds on, the GPS reports the player at point. */
    private void walkTo(LatLng point) {
        // Advancing two seconds of simulated time first runs any timed work and keeps successive
        // fixes apart in time.
        Launcher.idleFor(Duration.ofSeconds(2));
        gps.simulateLocation(fix(point));
        Launcher.idle();
        // here is updated only after the fix has been processed, so it always names the point the
        // game last received.
        here = point;
    }

    private Marker marker(int icon) {
        for (Marker marker : map.getMarkers()) {
            // The snake and the target are told apart only by their icon resource. The first match
            // is returned, or null when no marker has that icon.
            if (marker.getIcon().getResourceId() == icon) {
                return marker;
            }
        }
        return null;
    }

    /** Waits for the Roads answer to put a target on the map other than the one given. */
    private Marker awaitTarget(Marker previous) throws InterruptedException {
        // Up to 500 rounds of 10 ms, which is about five seconds of real time. The target comes
        // from an HTTP answer, so real time must pass as well as looper time.
        for (int i = 0; i < 500; i++) {
            Launcher.idle();
            Marker target = marker(R.drawable.target);
            // Markers are compared by identity, so a replacement marker counts as new even if it
            // sits at the same position.
            if (target != null && target != previous) {
                return target;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no new target");
    }

    /** Walks onto the current target (from 30 m away if the player stands too close to it). */
    private Marker eatTarget() throws InterruptedException {
        Marker target = awaitTarget(null);
        // When the player already stands within 12 m of the target, the walk starts from a point
        // 30 m west of it, so the final step is a real move onto the target.
        if (here != null && metres(here, target.getPosition()) < 12) {
            walkTo(moved(target.getPosition(), 0, -30));
        }
        walkTo(target.getPosition());
        // Eating triggers a new roads request, so the new target is awaited as one that differs
        // from the eaten marker.
        return awaitTarget(target);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int iconOf(int id) {
        // getCreatedFromResId shows which drawable resource the button's icon was loaded from.
        return shadowOf(((FloatingActionButton) activity.findViewById(id)).getDrawable())
                .getCreatedFromResId();
    }

    private boolean musicPlaying() throws ReflectiveOperationException {
        return ((MediaPlayer) Launcher.field(activity, "mMediaPlayer")).isPlaying();
    }

    private Chronometer clock() {
        return activity.findViewById(R.id.simpleChronometer);
    }

    private boolean clockRunning() throws ReflectiveOperationException {
        // Chronometer has no public check for whether it is running, so its private mStarted flag
        // is read.
        return (Boolean) Launcher.field(clock(), "mStarted");
    }

    private boolean played(int sound) throws ReflectiveOperationException {
        // The SoundPool shadow records each resource that was played.
        return shadowOf((SoundPool) Launcher.field(activity, "sp")).wasResourcePlayed(sound);
    }

    @Test
    public void startShowsScoreSkipsClockAndMusic() throws Exception {
        launch();
        assertEquals("0", text(R.id.score_count));
        // A new game starts with one skip.
        assertEquals("Skips available: 1", text(R.id.skip_label));
        assertTrue(musicPlaying());
        assertTrue(((MediaPlayer) Launcher.field(activity, "mMediaPlayer")).isLooping());
        assertTrue(clockRunning());
    }

    @Test
    public void grantedPermissionPutsSnakeAtLastFix() throws Exception {
        // A backlog-1 socket that never answers: the roads request gets no reply, so only the
        // snake marker appears.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("roads.url", "http://127.0.0.1:" + silent.getLocalPort()); // no target comes
            launch();
            assertTrue(map.getUiSettings().isMyLocationButtonEnabled());
            Marker snake = marker(R.drawable.snake);
            // A delta of 0 requires the snake to sit exactly on the last fix, with no snapping.
            assertEquals(START.latitude, snake.getPosition().latitude, 0);
            assertEquals(START.longitude, snake.getPosition().longitude, 0);
            assertEquals(START.latitude, map.getCamera().target.latitude, 0);
            assertEquals(15, map.getCamera().zoom, 0);
        }
    }

    @Test
    public void refusedPermissionToastsAndPlacesNothing() {
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The result is delivered by hand, because Robolectric shows no permission dialog. Here -1
        // is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(1,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals("You need to allow location permission to play this game",
                ShadowToast.getTextOfLatestToast());
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void permissionGrantedWhileTheDialogPausesTheGameWaitsForResume() {
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MapsActivity> controller = launch();
        // Pausing before the result arrives models the permission dialog covering the activity.
        // The grant delivered while paused must not start location updates on its own.
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        controller.resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_pause).getVisibility());
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        // Only un-pausing the game with the pause button registers the location listener.
        activity.findViewById(R.id.button_pause).performClick();
        assertFalse(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void noLastFixToastsAndShowsDefaultPlace() {
        // With no last fix, the activity has no start point.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        launch();
        assertEquals("Unable to get device location", ShadowToast.getTextOfLatestToast());
        assertEquals(-33.8523341, map.getCamera().target.latitude, 0);
        assertEquals(15, map.getCamera().zoom, 0);
        assertTrue(map.getMarkers().isEmpty());
        // A skip with no start point has nothing to draw a target from, so the count stays at 1.
        activity.findViewById(R.id.button_skip).performClick(); // no start point to draw from
        assertEquals("Skips available: 1", text(R.id.skip_label));
    }

    @Test
    public void targetIsSnappedNearStartAndCameraFitsBoth() throws Exception {
        launch();
        LatLng target = awaitTarget(null).getPosition();
        // The target must lie within 50 m of the start, with half a metre of slack for rounding.
        assertTrue(metres(START, target) <= 50.5);
        CameraUpdate camera = map.getCamera();
        // The camera bounds contain both points: the south-west corner takes the smaller latitude
        // and the north-east corner the larger longitude. The 250 padding is checked below.
        assertEquals(Math.min(START.latitude, target.latitude), camera.bounds.southwest.latitude, 0);
        assertEquals(Math.max(START.longitude, target.longitude), camera.bounds.northeast.longitude, 0);
        assertEquals(250, camera.padding);
    }

    @Test
    public void roadsAnswerWithoutPointOrWithBadJsonAsksAgainAndNoAnswerKeepsThePoint() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Requests are answered in order. Request 0 gets an empty snappedPoints list, request 1
        // gets invalid JSON, and request 2 and every later one get a point, because Math.min caps
        // the index at 2.
        server.createContext("/", exchange -> {
            String[] answers = {"{\"snappedPoints\":[]}", "not json",
                    "{\"snappedPoints\":[{\"location\":{\"latitude\":51.5,\"longitude\":-0.12}}]}"};
            byte[] body = answers[Math.min(asked.getAndIncrement(), 2)].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("roads.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            launch();
            Marker snapped = awaitTarget(null);
            assertEquals(51.5, snapped.getPosition().latitude, 0);
            // Exactly three requests: the game asked again after each of the first two answers and
            // stopped once it had a point.
            assertEquals(3, asked.get());
            // With the server stopped, the skip's request gets no answer. The new target is then
            // expected within 50.5 m of START, so the unsnapped point is kept.
            server.stop(0);
            activity.findViewById(R.id.button_skip).performClick();
            assertTrue(metres(START, awaitTarget(snapped).getPosition()) <= 50.5);
        } finally {
            // Stopping in finally frees the port even when an assertion fails before the first
            // stop.
            server.stop(0);
        }
    }

    @Test
    public void walkingMovesTheSnakeAndDrawsItsBody() throws Exception {
        launch();
        // Steps of 25 m away from the next target stay out of its 20 m.
        double away = eatTarget().getPosition().latitude > here.latitude ? -25 : 25;
        for (int step = 1; step <= 3; step++) {
            // Each step is about 0.000225° of latitude (25 / 111320).
            walkTo(moved(here, away, 0));
        }
        assertEquals(here.latitude, marker(R.drawable.snake).getPosition().latitude, 0);
        List<Polyline> body = map.getPolylines();
        assertEquals(1, body.size());
        // The body is one polyline of four points, and its first point is the current position, so
        // the body runs from the head.
        assertEquals(4, body.get(0).getPoints().size());
        assertEquals(here.latitude, body.get(0).getPoints().get(0).latitude, 0);
        assertEquals(activity.getResources().getColor(R.color.snake_green), body.get(0).getColor());
    }

    @Test
    public void reachingTheTargetScoresAndPlacesANewOne() throws Exception {
        launch();
        Marker first = awaitTarget(null);
        Marker second = eatTarget();
        assertNotSame(first, second);
        // The eaten target's marker is removed from the map, not just hidden.
        assertFalse(map.getMarkers().contains(first));
        assertEquals("Target reached!", ShadowToast.getTextOfLatestToast());
        // The first target is worth 10 points and makes snakeLength 1.
        assertEquals("10", text(R.id.score_count));
        assertEquals(1, Launcher.field(activity, "snakeLength"));
        assertTrue(played(R.raw.gulp));
    }

    @Test
    public void skipReplacesTheTargetAndHidesAtZero() throws Exception {
        launch();
        Marker first = awaitTarget(null);
        activity.findViewById(R.id.button_skip).performClick();
        // The skip replaces the target, uses up the only skip and hides the button.
        assertNotSame(first, awaitTarget(first));
        assertEquals("Skips available: 0", text(R.id.skip_label));
        assertEquals(View.GONE, activity.findViewById(R.id.button_skip).getVisibility());
    }

    @Test
    public void pauseStopsEverythingAndResumeGoesOnFromThere() throws Exception {
        launch();
        awaitTarget(null);
        // Three seconds pass so the clock shows a non-zero time before the pause.
        Launcher.idleFor(Duration.ofSeconds(3));
        // The time shown on the clock is now minus its base.
        long shown = SystemClock.elapsedRealtime() - clock().getBase();
        activity.findViewById(R.id.button_pause).performClick();
        assertEquals(R.drawable.ic_play_arrow_white_24dp, iconOf(R.id.button_pause));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_skip).getVisibility());
        assertFalse(musicPlaying());
        // The rotation sensor listener is removed while the game is paused.
        assertFalse(sensors.hasListener(activity));
        assertFalse(clockRunning());
        // A fix that arrives while paused must leave the snake marker at START.
        walkTo(moved(START, 30, 0));
        assertEquals(START.latitude, marker(R.drawable.snake).getPosition().latitude, 0);

        activity.findViewById(R.id.button_pause).performClick();
        assertEquals(R.drawable.ic_pause_white_24dp, iconOf(R.id.button_pause));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.label_pause).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_skip).getVisibility());
        assertTrue(musicPlaying());
        assertTrue(sensors.hasListener(activity));
        assertTrue(clockRunning());
        // The 2 s walked while paused are left out (the host's clock may tick a few ms inside).
        assertEquals(shown, SystemClock.elapsedRealtime() - clock().getBase(), 100);
        // Location updates reach the snake again after resuming.
        walkTo(moved(START, 60, 0));
        assertEquals(here.latitude, marker(R.drawable.snake).getPosition().latitude, 0);
    }

    @Test
    public void goingToTheBackgroundPausesTheGame() {
        // A lifecycle pause from the system pauses the game, unlike the back press tested below.
        launch().pause();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_pause).getVisibility());
        assertFalse(sensors.hasListener(activity));
    }

    @Test
    public void backAndUpFinishWithoutPausingAndDestroyStopsAll() throws Exception {
        ActivityController<MapsActivity> controller = launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause();
        // An activity that is finishing does not show the pause label when the lifecycle pauses
        // it.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.label_pause).getVisibility());
        MediaPlayer music = (MediaPlayer) Launcher.field(activity, "mMediaPlayer");
        controller.stop().destroy();
        assertFalse(sensors.hasListener(activity));
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        // Destroying the activity releases the music player, which leaves it in the END state.
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(music).getState());

        // launch() reassigns activity, so the assertion below checks the second instance, closed
        // with the home (up) item.
        launch().get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationVectorTurnsTheSnake() {
        launch();
        Sensor sensor = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)
                .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Held upright, the phone turns a quarter to the left about its long axis.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{0, (float) Math.sqrt(0.5), 0}).build());
        assertEquals(-90, marker(R.drawable.snake).getRotation(), 0.01);
    }

    @Test
    public void crossingTheTrailEndsTheGame() throws Exception {
        launch();
        // Two targets are eaten first, giving a score of 20 and a body that is already longer.
        eatTarget();
        eatTarget();
        // Far from the targets: up, then a hook whose last step crosses the line across it.
        LatLng corner = moved(START, 600, 0);
        // The points are 500 m and 600 m north of the start, then 20 m west and 20 m east of the
        // corner, 20 m north-east, 20 m north, and 20 m south. The last step runs down the
        // corner's meridian and cuts the west-to-east step.
        LatLng[] walk = {moved(START, 500, 0), corner, moved(corner, 0, -20), moved(corner, 0, 20),
                moved(corner, 20, 20), moved(corner, 20, 0), moved(corner, -20, 0)};
        for (LatLng point : walk) {
            walkTo(point);
        }
        assertTrue(played(R.raw.gameover));
        // Game over removes the location listener.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        AlertDialog dialog = (AlertDialog) ((GameOverDialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag("game over")).getDialog();
        assertNotNull(dialog);
        assertEquals("Your score: 20", ((TextView) dialog.findViewById(R.id.high_score_label)).getText());
        String distance = ((TextView) dialog.findViewById(R.id.distance_covered_label)).getText().toString();
        // Only the format is checked, because the walk covers hundreds of metres whose exact sum
        // depends on where the targets were snapped.
        assertTrue(distance, distance.matches("Distance covered: \\d{3,4}m"));
        String time = ((TextView) dialog.findViewById(R.id.time_spent_label)).getText().toString();
        // The whole game takes under a minute of simulated time.
        assertTrue(time, time.matches("Time spent: 00:00:\\d\\d"));
        String speed = ((TextView) dialog.findViewById(R.id.avg_speed_label)).getText().toString();
        assertTrue(speed, speed.matches("Avg speed: \\d+\\.\\d+ m/s"));
    }
}
