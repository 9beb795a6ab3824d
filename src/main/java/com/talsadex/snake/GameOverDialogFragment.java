/*
 * Shows the end-of-game dialog. The stats passed to newInstance travel through the fragment's
 * arguments bundle and are read back in onCreateDialog, which formats score, distance, elapsed
 * time and average speed into the inflated layout. The save button pushes a new Score with the
 * typed name to the Firebase "scores" list and finishes the host activity once the write
 * completes, while the skip button finishes it at once. onAttach must run before either button is
 * pressed so the context and parentActivity used by the callbacks are set.
 */
package com.talsadex.snake;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class GameOverDialogFragment extends DialogFragment {

    private static final String TAG = "GameOverDialogFragment";
    private Context context;
    private Activity parentActivity;

    /**
     * The keys "score", "distance" and "time" must match those read back in onCreateDialog, and
     * the time is expected in milliseconds.
     */
    public static GameOverDialogFragment newInstance(int score, double distance, long timeSpent) {
        GameOverDialogFragment gameOverDialogFragment = new GameOverDialogFragment();

        Bundle args = new Bundle();
        args.putInt("score", score);
        args.putDouble("distance", distance);
        args.putLong("time", timeSpent);
        gameOverDialogFragment.setArguments(args);
        return gameOverDialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // parentActivity stays null if the context is not an Activity, yet both button handlers
        // call finish on it.
        if (context instanceof Activity) {
            this.parentActivity = (Activity) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Stats to show
        final int score = getArguments().getInt("score");
        double distance = getArguments().getDouble("distance");
        long time = getArguments().getLong("time");

        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_high_score, null);
        builder.setView(dialogView);

        TextView scoreLabel = dialogView.findViewById(R.id.high_score_label);
        scoreLabel.setText("Your score: " + score);

        TextView distanceLabel = dialogView.findViewById(R.id.distance_covered_label);
        distanceLabel.setText("Distance covered: " + Math.round(distance) + "m");

        // For example, 3,725,000 ms gives 3725 s, so second 5, minute 2 and hour 1, shown as
        // 01:02:05; hours wrap at 24, so exactly one day shows 00:00:00.
        long second = (time / 1000) % 60;
        long minute = (time / (1000 * 60)) % 60;
        long hour = (time / (1000 * 60 * 60)) % 24;
        String timeStr = String.format("%02d:%02d:%02d", hour, minute, second);

        TextView timeSpentLabel = dialogView.findViewById(R.id.time_spent_label);
        timeSpentLabel.setText("Time spent: " + timeStr);

        // time is in milliseconds, so it is turned into seconds for m/s. When time is 0, this
        // double division gives Infinity or NaN instead of throwing.
        double avgSpeed = distance/(time/1000.0);

        // Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314, and the cast before
        // dividing keeps the division in double, giving 3.14.
        avgSpeed = (double) Math.round(avgSpeed*100)/100;

        TextView avgSpeedLabel = dialogView.findViewById(R.id.avg_speed_label);
        avgSpeedLabel.setText("Avg speed: " + avgSpeed + " m/s");

        final EditText nameInput = dialogView.findViewById(R.id.name_input);

        // AlertDialog buttons dismiss the dialog after their listener runs, so an empty name
        // closes it without saving and leaves the activity open.
        builder.setPositiveButton(R.string.save_high_score, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String name = nameInput.getText().toString();
                if (!name.equals("")) {
                    DatabaseReference db = FirebaseDatabase.getInstance().getReference("scores");
                    // push creates a child with a new unique key under "scores", so each save adds
                    // an entry instead of replacing an existing one.
                    DatabaseReference myRef = db.push();
                    Score userScore = new Score(name, score);
                    myRef.setValue(userScore, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                Log.d(TAG, "Score saved!");
                                Toast.makeText(context, "Score saved!", Toast.LENGTH_SHORT).show();
                            } else {
                                Log.d(TAG, "Score failed to save");
                                Log.d(TAG, "Error: " + databaseError.getMessage());
                                Toast.makeText(context, "Failed to save :(", Toast.LENGTH_SHORT).show();
                            }
                            // Runs after the write finishes, whether it succeeded or failed, so
                            // the activity only closes once the outcome is known.
                            parentActivity.finish();
                        }
                    });
                } else {
                    Toast.makeText(context, "No name provided. Score not saved!",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.skip_save_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                parentActivity.finish();
            }
        });


        // Create and return the AlertDialog object
        return builder.create();
    }
}
