/*
 * Binds a list of Score entries to RecyclerView rows. onCreateViewHolder inflates a score_row
 * layout and keeps its two text views in a ViewHolder, onBindViewHolder fills them from the entry
 * at the row's position, and getItemCount reports the list's size.
 */
package com.talsadex.snake;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the high-score list, one row with name and score each.
 */
public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

    /**
     * The caller's list is stored by reference, so later changes to it reach the rows only once
     * the adapter is notified of them.
     */
    private ArrayList<Score> mDataset;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView scoreView;

        public ViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.score_name);
            scoreView = v.findViewById(R.id.score_value);
        }
    }

    public MyAdapter(ArrayList<Score> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets the parent supply layout params while the
        // RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.score_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Score score = mDataset.get(position);
        holder.nameView.setText(score.getName());
        // String.valueOf is needed because setText(int) would treat the score as a string resource
        // id.
        holder.scoreView.setText(String.valueOf(score.getScore()));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
