/*
 * Enters two levels in turn through PlayTest, with argument 5 giving mode 2 and 4 giving mode 1.
 * The test pushes the game's private timers forward with Phone.set instead of waiting for them. It
 * then reads the results through GameScreen2's static arrays, the ui state and the menu's rank
 * fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Time attack ends the round after 180 s and marks the level cleared; Endless speeds up, marks the level
 * visited at its end and submits its score for a rank.
 */
public class ModesTest {

    @Test
    public void timeAttackEndsAfter180sAndEndlessScoresGetARank() throws Exception {
        PlayTest.enter(5, 0);
        PlayTest.closeDialogs();
        GameScreen2 g = GameScreen.state;
        assertEquals(2, GameScreen2.mode);
        // The limit is 180000 ms, which is 180 s.
        assertEquals(180000, PlayTest.get(g, "timeLimit"));
        Phone.sleep(500);
        assertEquals(0, PlayTest.ui());
        // the round's clock is moved on to just before its end
        Phone.set(g, "timeSpent", 179800);
        PlayTest.phone.waitFor(3000, () -> PlayTest.dialogOpen());
        assertEquals("the round ends", 3, PlayTest.ui());
        // The clock has passed 180000 by the time the round ends.
        assertTrue(PlayTest.get(g, "timeSpent") > 180000);
        assertEquals("cleared", 1, GameScreen2.getCleared()[0]);

        PlayTest.enter(4, 0);
        PlayTest.closeDialogs();
        assertEquals(1, GameScreen2.mode);
        int speed = g.towers[0].getSpeed();
        // a minute of play passes at once
        Phone.set(g, "speedUpTimer", 59990);
        PlayTest.phone.waitFor(2000, () -> g.towers[0].getSpeed() > speed);
        assertEquals(speed + 10, g.towers[0].getSpeed());

        PlayTest.playUntil(() -> GameScreen2.getScore() > 0);
        // Speed 300 is set once there is a score, and up to 30 s are allowed for the end dialog
        // with ui 2.
        g.towers[0].setSpeed(300);
        PlayTest.phone.waitFor(30000, () -> {
            PlayTest.closeHint();
            return PlayTest.dialogOpen() && PlayTest.ui() == 2;
        });
        int score = GameScreen2.getScore();
        assertEquals("visited", 1, GameScreen2.getVisited()[0]);
        PlayTest.closeDialog();
        // as after a score sent to the ranking earlier in this run
        PlayTest.phone.set("GameScreen2", "submitted", true);
        assertEquals("the result summary", 6, PlayTest.closeDialog());
        // the score went to the high-score service, got rank 1, and its table is shown
        PlayTest.phone.waitNode(27);
        assertEquals(1, PlayTest.get(Platform.getMenu(), "lastRank"));
        assertEquals(score, ((int[]) Phone.get(Platform.getMenu(), "scores"))[0]);
    }
}
