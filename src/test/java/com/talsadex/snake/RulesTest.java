/*
 * Checks the rules MapsActivity applies by calling its methods directly: segment crossing, spacing
 * of the movement history, the radius of random targets, level and skip progress in updateScore,
 * and the unit formatting of the game-over dialog. Tests that only use pure helpers build the
 * activity without running its lifecycle. Tests that touch views or fields launch it.
 */
package com.talsadex.snake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the game rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void stepsCrossOnlyInsideBothSegments() {
        // get() without setup creates the activity object without running its lifecycle, which is
        // enough for pure geometry.
        MapsActivity game = Robolectric.buildActivity(MapsActivity.class).get();
        LatLng a = new LatLng(0, 0);
        LatLng b = new LatLng(0.001, 0.001);
        LatLng c = new LatLng(0, 0.001);
        LatLng d = new LatLng(0.001, 0);
        // a–b and c–d are the two diagonals of the same small square, so they cross at its centre.
        assertTrue(game.checkLineIntersection(a, b, c, d));
        // Segments that only share the end point b do not count as crossing.
        assertFalse("shared end point", game.checkLineIntersection(a, b, b, c));
        // a–c lies at latitude 0 and d–b at latitude 0.001, so the two are parallel.
        assertFalse("parallel", game.checkLineIntersection(a, c, d, b));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void historyKeepsPointsNineMetresApart() throws Exception {
        MapsActivity game = Launcher.launch(MapsActivity.class).get();
        LatLng start = new LatLng(40.7, -74.0);
        game.addToMovementHistory(start);
        // 8 m north (about 0.0000719°) is under the 9 m spacing and is dropped. The 10 m point
        // below is kept, so the history holds two points.
        game.addToMovementHistory(new LatLng(40.7 + 8.0 / 111320, -74.0));
        game.addToMovementHistory(new LatLng(40.7 + 10.0 / 111320, -74.0));
        List<LatLng> history = (List<LatLng>) Launcher.field(game, "movementHistory");
        assertEquals(2, history.size());
        assertEquals(40.7 + 10.0 / 111320, history.get(1).latitude, 0);
    }

    @Test
    public void randomTargetsStayWithinTheRadius() {
        MapsActivity game = Robolectric.buildActivity(MapsActivity.class).get();
        LatLng centre = new LatLng(40.7, -74.0);
        float[] metres = new float[1];
        for (int i = 0; i < 200; i++) {
            // 200 random samples, each with the centre also given as the third argument.
            LatLng point = game.getRandomLocation(centre, 50, centre);
            Location.distanceBetween(centre.latitude, centre.longitude, point.latitude, point.longitude, metres);
            assertTrue(metres[0] + " m", metres[0] <= 50.5);
        }
    }

    @Test
    public void everySeventhTargetRaisesTheLevelAndLevelFiveGivesSkips() throws Exception {
        MapsActivity game = Launcher.launch(MapsActivity.class).get();
        java.lang.reflect.Field length = MapsActivity.class.getDeclaredField("snakeLength");
        length.setAccessible(true);
        // snakeLength is set directly to each count from 1 to 28, and updateScore runs after each
        // one.
        for (int target = 1; target <= 28; target++) {
            length.setInt(game, target);
            game.updateScore();
            if (target == 7) {
                assertEquals("Level 2", game.getTitle().toString());
                // The first seven targets are worth 10 each, giving 70.
                assertEquals("70", ((TextView) game.findViewById(R.id.score_count)).getText());
            }
        }
        assertEquals("Level 5", game.getTitle().toString());
        // After 28 targets the game is at level 5 with two skips, and the 29th target brings
        // three.
        assertEquals("Skips available: 2", ((TextView) game.findViewById(R.id.skip_label)).getText());
        length.setInt(game, 29);
        game.updateScore();
        assertEquals("Skips available: 3", ((TextView) game.findViewById(R.id.skip_label)).getText());
        // Levels 1 to 4 give seven targets each at 10, 15, 20 and 25 points, which is 70 + 105 +
        // 140 + 175 = 490. The 29th target at level 5 adds 30, for 520.
        assertEquals(String.valueOf(70 + 7 * 15 + 7 * 20 + 7 * 25 + 30),
                ((TextView) game.findViewById(R.id.score_count)).getText());
    }

    @Test
    public void gameOverShowsTimeAndSpeedInSeconds() {
        MapsActivity game = Launcher.launch(MapsActivity.class).get();
        // Score 40, 600 m and 300000 ms (five minutes), so the average speed is 600 / 300 = 2.0
        // m/s.
        GameOverDialogFragment.newInstance(40, 600, 300000)
                .show(game.getSupportFragmentManager(), "stats");
        Launcher.idle();
        AlertDialog dialog = (AlertDialog) ((GameOverDialogFragment) game.getSupportFragmentManager()
                .findFragmentByTag("stats")).getDialog();
        assertEquals("Distance covered: 600m", ((TextView) dialog.findViewById(R.id.distance_covered_label)).getText());
        assertEquals("Time spent: 00:05:00", ((TextView) dialog.findViewById(R.id.time_spent_label)).getText());
        assertEquals("Avg speed: 2.0 m/s", ((TextView) dialog.findViewById(R.id.avg_speed_label)).getText());
    }
}
