/*
 * Tests saving a score to the Firebase Realtime Database under "scores" and reading it back.
 * savedScores attaches a value listener that rebuilds a shared list on each change.
 * endGameAndAnswer ends a fresh game at once and answers its game-over dialog. The high-score test
 * seeds entries, launches HighScoresActivity and reads its rows by binding view holders by hand.
 * Counts are compared with a size taken before each action, so entries left by earlier tests do
 * not change the result.
 */
package com.talsadex.snake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Saving a score from the game-over dialog, and the high-score list. */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

    /**
     * A no-op completion listener passed to setValue.
     */
    private static final DatabaseReference.CompletionListener SAVED = (error, reference) -> { };

    /** Everything under "scores", kept up to date. */
    private static List<Score> savedScores() {
        final List<Score> saved = new ArrayList<>();
        // The listener is never removed, so the returned list keeps updating for the rest of the
        // test.
        FirebaseDatabase.getInstance().getReference("scores").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first makes each change rebuild the list from the whole node instead of
                // adding to it.
                saved.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    // getValue(Score.class) builds each entry through Score's no-argument
                    // constructor.
                    saved.add(child.getValue(Score.class));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return saved;
    }

    /** The game ends at once (no location, score 0) and its dialog is answered with name. */
    private static MapsActivity endGameAndAnswer(String name, int button) {
        MapsActivity game = Launcher.launch(MapsActivity.class).get();
        // endGame is called before any fix arrives, so the score is 0.
        game.endGame();
        Launcher.idle();
        AlertDialog dialog = (AlertDialog) ((GameOverDialogFragment) game
                .getSupportFragmentManager().findFragmentByTag("game over")).getDialog();
        ((EditText) dialog.findViewById(R.id.name_input)).setText(name);
        dialog.getButton(button).performClick();
        // Idling delivers the click's effects, including the toast, the database write and its
        // listener callback.
        Launcher.idle();
        return game;
    }

    @Test
    public void namedScoreIsSavedAndTheGameCloses() {
        List<Score> saved = savedScores();
        int before = saved.size();
        MapsActivity game = endGameAndAnswer("Ada", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Score saved!", ShadowToast.getTextOfLatestToast());
        assertTrue(game.isFinishing());
        // Push keys sort by time, so the new entry lands at the index equal to the old size.
        assertEquals(before + 1, saved.size());
        assertEquals("Ada", saved.get(before).getName());
        assertEquals(0, saved.get(before).getScore());
    }

    @Test
    public void emptyNameSavesNothingAndSkipOnlyCloses() {
        List<Score> saved = savedScores();
        int before = saved.size();
        MapsActivity game = endGameAndAnswer("", AlertDialog.BUTTON_POSITIVE);
        assertEquals("No name provided. Score not saved!", ShadowToast.getTextOfLatestToast());
        // With an empty name the activity stays open.
        assertFalse(game.isFinishing());
        // The negative button closes the game without saving, so the count is unchanged overall.
        assertTrue(endGameAndAnswer("Bob", AlertDialog.BUTTON_NEGATIVE).isFinishing());
        assertEquals(before, saved.size());
    }

    private static String row(RecyclerView list, int position, int view) {
        // A fresh holder is created and bound by hand, so the text read comes straight from the
        // adapter's binding, whatever the layout state. A FrameLayout serves as the parent to
        // inflate into.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(new FrameLayout(list.getContext()), 0);
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(view)).getText().toString();
    }

    @Test
    public void highScoresShowTheBestTenAndNewSaves() {
        DatabaseReference scores = FirebaseDatabase.getInstance().getReference("scores");
        for (int i = 0; i < 11; i++) {
            // Precedence makes this 1000 + ((i·7) % 11). For i = 0 to 10 this gives offsets 0, 7,
            // 3, 10, 6, 2, 9, 5, 1, 8, 4, which is each of 0 to 10 once.
            int score = 1000 + i * 7 % 11; // 1000 to 1010, saved out of order
            scores.push().setValue(new Score("player" + score, score), SAVED);
        }
        ActivityController<HighScoresActivity> controller = Launcher.launch(HighScoresActivity.class);
        HighScoresActivity list = controller.get();
        RecyclerView rows = list.findViewById(R.id.high_score_recycler_view);
        // The progress bar is hidden once the scores have loaded.
        assertEquals(View.GONE, list.findViewById(R.id.progress_bar).getVisibility());
        // Eleven were saved but only ten are shown: 1010 first and 1001 tenth, with 1000 left out.
        assertEquals(10, rows.getAdapter().getItemCount());
        assertEquals("player1010", row(rows, 0, R.id.score_name));
        assertEquals("1010", row(rows, 0, R.id.score_value));
        assertEquals("1001", row(rows, 9, R.id.score_value));

        // A score of 2000 goes to the top and pushes 1001 off the list, so the tenth row becomes
        // 1002.
        scores.push().setValue(new Score("newcomer", 2000), SAVED);
        // The view is looked up again so the rows reflect the list after the new save.
        rows = list.findViewById(R.id.high_score_recycler_view);
        assertEquals("newcomer", row(rows, 0, R.id.score_name));
        assertEquals("1002", row(rows, 9, R.id.score_value));

        controller.pause().stop().destroy();
        RecyclerView.Adapter<?> shown = rows.getAdapter();
        scores.push().setValue(new Score("after", 3000), SAVED);
        // A save that arrives after destroy must leave the same adapter object in place.
        assertSame(shown, rows.getAdapter());
    }
}
