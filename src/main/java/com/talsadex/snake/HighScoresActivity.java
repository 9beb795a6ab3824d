/*
 * Lists the ten highest scores from the Firebase "scores" list, highest first. onCreate sets up
 * the RecyclerView, shows the progress bar and attaches a value listener to a query; each delivery
 * rebuilds the shared list, hides the progress bar and installs a fresh adapter. onDestroy
 * detaches that same listener from the stored query.
 */
package com.talsadex.snake;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;

public class HighScoresActivity extends AppCompatActivity{

    private static final String TAG = "HighScoresActivity";
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ProgressBar progressBar;
    private Query q;
    private ValueEventListener scoresListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_high_scores);

        mRecyclerView = findViewById(R.id.high_score_recycler_view);
        progressBar = findViewById(R.id.progress_bar);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);


        // Shared with the listener, which clears and refills it on every update; it is final so
        // the anonymous class can capture it.
        final ArrayList<Score> highScores = new ArrayList<>();

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        DatabaseReference db = FirebaseDatabase.getInstance().getReference("scores");
        // orderByChild plus limitToLast(10) yields the ten entries with the largest score,
        // delivered in ascending order; with fewer than ten entries, all of them are returned.
        q = db.orderByChild("score").limitToLast(10);

        // The listener stays attached until onDestroy, so onDataChange runs again whenever any of
        // these entries change.
        scoresListener = q.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // each update delivers the full top list, so start over
                highScores.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    Score s = postSnapshot.getValue(Score.class);
                    highScores.add(s);
                }
                // Turns the ascending result around, so scores 5, 9 and 12 are shown as 12, 9, 5.
                Collections.reverse(highScores);
                progressBar.setProgress(100);
                progressBar.setVisibility(View.GONE);
                // A new adapter is built on every update rather than notifying the old one of
                // changes.
                mAdapter = new MyAdapter(highScores);
                mRecyclerView.setAdapter(mAdapter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, databaseError.getMessage());
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the query and listener stored in onCreate; without this the callback could keep
        // firing after the activity is gone.
        q.removeEventListener(scoresListener);
    }
}
