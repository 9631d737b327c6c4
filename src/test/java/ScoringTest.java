/*
 * Sets up the test positions in level 0's running game by writing the chain's and launcher's
 * arrays inside phone.serially. It then calls the game's own methods on that state: destroySlot
 * for scoring, fillQueue for the queue draw and endTurn to lose the level. The preview check and
 * the retry check read back what the game drew or loaded. The lost-level and retry dialogs are
 * passed with press, which keeps sending a key until the expected uiState appears.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Queue and scoring on level 1: the score of a neighbour that bursts with a removed ball,
 * the launcher queue drawing only loaded colours, the score's leading zero, the next-ball preview
 * while a shot flies, and the colours a retry loads.
 */
public class ScoringTest {

    private Phone phone;

    /**
     * Reads a field of the current game state by name.
     */
    private Object game(String name) throws Exception {
        return Phone.get(GameScreen.state, name);
    }

    /** Presses key until the check holds (a dialog takes a key only once it has opened). */
    private void press(int key, Phone.Check check) throws Exception {
        // Sends up to 10 presses 400 ms apart, about 4 s in all. The check runs before each press,
        // so no extra key is sent once it holds, and the final assert fails if it never held.
        for (int i = 0; i < 10 && !check.holds(); i++) {
            phone.key(key);
            Phone.sleep(400);
        }
        assertTrue(check.holds());
    }

    @Test
    public void scoresQueueAndPreview() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.toLevel(0);
        final GameScreen2 g = GameScreen.state;
        final MovementQueue q = g.towers[0];
        phone.closeDialogs();

        // The score HUD shows five digits.
        assertEquals("09500", phone.call("GameScreen2", "formatNumber", 9500, 5));

        // A shot flies from slot 0: the preview under the launcher shows slots[2], the ball after the loaded one.
        final int[] slots = (int[]) game("slots");
        final Sprite ground = EffectManager.getInstance().get((Integer) game("groundSpriteId"));
        phone.serially(() -> {
            // With slotIndex 1 the loaded ball is slots[1], and slots[2] is the only entry of
            // colour 1, so only a preview of slots[2] would show frame 2.
            System.arraycopy(new int[]{0, 0, 1, 0, 0, 0, 0}, 0, slots, 0, 7);
            Phone.set(g, "slotIndex", 1);
            return true;
        });
        Phone.sleep(300);
        phone.serially(() -> {
            // If setFrame(2) leaves the elapsed time unchanged, the sprite was already on frame 2.
            int shown = ground.getElapsed();
            ground.setFrame(2);
            assertEquals(ground.getElapsed(), shown);
            return true;
        });

        phone.serially(() -> {
            // A colour bomb takes both red balls of blue, red, red, blue: the rear red bursts as the
            // neighbour of the front one (10) and both count 10 as bomb hits.
            int[] colours = {0, 1, 1, 0};
            for (int i = 0; i < 4; i++) {
                ((int[]) Phone.get(q, "slotIndices"))[i] = colours[i];
                ((int[]) Phone.get(q, "progress"))[i] = (i + 1) << 16;
                ((int[]) Phone.get(q, "moveModes"))[i] = 0;
                ((int[]) Phone.get(q, "combos"))[i] = 0;
                ((int[]) Phone.get(q, "moveKinds"))[i] = -1;
            }
            Phone.set(q, "queueLength", 4);
            Phone.set(q, "activeCount", 4);
            int before = GameScreen2.getScore();
            q.destroySlot(1);
            // The three 10-point awards named above add up to exactly 30.
            assertEquals(30, GameScreen2.getScore() - before);

            // The rear ten balls are all specials (slot 6): the launcher still gets only the two loaded colours.
            for (int i = 0; i < 10; i++) {
                ((int[]) Phone.get(q, "slotIndices"))[i] = 6;
            }
            Phone.set(q, "queueLength", 10);
            // The draw is repeated ten times, so one lucky draw cannot pass, and every slot is
            // checked after each fill.
            for (int i = 0; i < 10; i++) {
                g.fillQueue();
                for (int s : slots) {
                    assertTrue(s < 2);
                }
            }

            // Only colour 1 enters from now on.
            Phone.set(q, "slotCount", 1);
            Phone.set(q, "currentSlot", 1);
            Phone.set(q, "nextSlot", 1);
            // With only colour 1 entering, endTurn(false) ends the level as lost.
            g.endTurn(false);
            return true;
        });

        // The level is lost; retrying it loads the launcher with colours of the new chain.
        press(Phone.FIRE, () -> (Integer) game("uiState") == 5);
        press(Phone.FIRE, () -> (Integer) game("uiState") == 1);
        // All seven launcher slots must hold colour 1 after the retry.
        assertArrayEquals(new int[]{1, 1, 1, 1, 1, 1, 1}, slots);
    }
}
