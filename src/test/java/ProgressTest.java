/*
 * Runs the game twice. The first run is started apart and reached through class-name lookups; the
 * second reads the game's statics directly after startAgain. Results of the first run are copied
 * before destroyApp, so the checks after the restart compare against values taken before shutdown.
 * The reset is then driven twice from the options page: first answered with 26, which keeps
 * everything, then with 13, which clears it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Winning a level unlocks the next; progress, best results, flags, awards, the levels cleared
 * (the visited ones go the same way) and the death count go to the game-data record and come back at
 * the next start; "reset progress" asks first ("no" keeps all) and then clears them.
 */
public class ProgressTest {

    @Test
    public void aWinIsSavedRestoredAndReset() throws Exception {
        final Phone first = Phone.startApart();
        first.skipToMenu(20);
        first.toLevel(0);
        first.closeDialogs();
        // The game's own win key, switched on as in a debug build, stands for playing the level out.
        final Object game = first.get("GameScreen", "state");
        first.call(game, "enableKeys");
        first.key('*');
        // FIRE is pressed only while the flow rests on node 26 with no target node. The 300 ms
        // pause stops a second press before the first is handled, and the check ends once node 16
        // is reached.
        first.waitFor(15000, new Phone.Check() {
            public boolean holds() throws Exception {
                if ((Integer) first.get("PageFlowPlayer", "targetNode") == -1 && (Integer) first.get("PageFlowPlayer", "currentNode") == 26) {
                    first.key(Phone.FIRE);
                    Phone.sleep(300);
                }
                return (Integer) first.get("PageFlowPlayer", "currentNode") == 16;
            }
        });
        // then a round of Time attack, on level 1 where the level page opens now, ended as won, marks that level cleared
        first.key(Phone.SOFT_RIGHT);
        first.waitNode(15);
        first.choose(5);
        first.waitNode(16);
        first.key(Phone.FIRE);
        first.waitNode(26);
        first.closeDialogs();
        first.key('*');
        first.waitFor(5000, new Phone.Check() {
            public boolean holds() throws Exception {
                // Results are read only once uiState is 3 and the dialog has fully opened
                // (dialogProgress 500).
                return (Integer) Phone.get(game, "uiState") == 3 && (Integer) first.get("GameScreen2", "dialogProgress") == 500;
            }
        });
        // Clones keep the expected values fixed, whatever later happens to the game's own arrays.
        byte[] progress = ((byte[]) first.get("Display2", "levelProgress")).clone();
        byte[] best = ((byte[]) first.get("Display2", "levelBest")).clone();
        assertEquals("next level unlocked", 1, progress[1]);
        assertEquals(100, best[0]);
        Object flags = first.call("GameScreen2", "getFlags");
        byte[] awards = ((byte[]) first.call("GameScreen2", "getUnlocks")).clone();
        Object deaths = Phone.get(game, "flawlessWins");
        assertEquals("award 3: over 99 %", 1, awards[3]);
        assertEquals("a clean win", 1, deaths);
        first.destroyApp();

        // Node 7 is the start question; the restored values are checked there, before any menu
        // choice.
        Phone phone = Phone.startAgain();
        phone.waitNode(7);
        assertArrayEquals(progress, Display2.levelProgress);
        assertArrayEquals(best, Display2.levelBest);
        assertEquals(flags, GameScreen2.getFlags());
        assertArrayEquals(awards, GameScreen2.getUnlocks());
        assertEquals(1, GameScreen2.getCleared()[1]);
        assertEquals(deaths, GameScreen.state.flawlessWins);

        phone.skipToMenu(20);
        phone.choose(26);
        phone.waitNode(4);
        phone.choose(28);
        phone.waitNode(9);
        // On node 9, choosing 26 goes back to node 4 without clearing, as the next assert shows;
        // choosing 13 below clears.
        phone.choose(26);
        phone.waitNode(4);
        assertEquals("no keeps it", 1, Display2.levelProgress[1]);
        phone.choose(28);
        phone.waitNode(9);
        phone.choose(13);
        phone.waitNode(4);
        // Every level's best is zero across all 44 entries, and the game-data record itself must
        // be gone.
        assertArrayEquals(new byte[44], Display2.levelBest);
        assertEquals(0, Display2.levelProgress[1]);
        assertEquals(0, GameScreen2.getFlags());
        assertArrayEquals(new byte[awards.length], GameScreen2.getUnlocks());
        assertArrayEquals(new byte[44], GameScreen2.getCleared());
        assertEquals(0, GameScreen.state.flawlessWins);
        assertNull(Platform.loadRecord("gamedata_bubble"));
    }
}
