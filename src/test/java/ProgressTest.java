import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 12: winning a level unlocks the next; progress, best results, flags, awards, visited and cleared
 * levels and the death count go to the game-data record and come back at the next start; "reset
 * progress" asks first ("no" keeps all) and then clears them.
 */
public class ProgressTest {

    @Test
    public void aWinIsSavedRestoredAndReset() throws Exception {
        final Phone first = Phone.startApart();
        first.skipToMenu(20);
        first.toLevel(0);
        first.closeDialogs();
        // Endless and Time attack mark these at their ends (their own test); here they ride along.
        ((byte[]) first.get("GameScreen2", "visitedLevels"))[5] = 1;
        ((byte[]) first.get("GameScreen2", "clearedLevels"))[7] = 1;
        // The game's own win key, switched on as in a debug build, stands for playing the level out.
        final Object game = first.get("GameScreen", "state");
        first.call(game, "enableKeys");
        first.key('*');
        first.waitFor(15000, new Phone.Check() {
            public boolean holds() throws Exception {
                if ((Integer) first.get("PageFlowPlayer", "targetNode") == -1 && (Integer) first.get("PageFlowPlayer", "currentNode") == 26) {
                    first.key(Phone.FIRE);
                    Phone.sleep(300);
                }
                return (Integer) first.get("PageFlowPlayer", "currentNode") == 16;
            }
        });
        byte[] progress = ((byte[]) first.get("Display2", "levelProgress")).clone();
        byte[] best = ((byte[]) first.get("Display2", "levelBest")).clone();
        assertEquals("next level unlocked", 1, progress[1]);
        assertEquals(100, best[0]);
        Object flags = first.call("GameScreen2", "getFlags");
        byte[] awards = ((byte[]) first.call("GameScreen2", "getUnlocks")).clone();
        Object deaths = Phone.get(game, "deathCount");
        assertEquals("award 3: over 99 %", 1, awards[3]);
        assertEquals("a clean win", 1, deaths);
        assertTrue("the mode hint's flag", (Integer) flags != 0);
        first.destroyApp();

        Phone phone = Phone.startAgain();
        phone.waitNode(7);
        assertArrayEquals(progress, Display2.levelProgress);
        assertArrayEquals(best, Display2.levelBest);
        assertEquals(flags, GameScreen2.getFlags());
        assertArrayEquals(awards, GameScreen2.getUnlocks());
        assertEquals(1, GameScreen2.getVisited()[5]);
        assertEquals(1, GameScreen2.getCleared()[7]);
        assertEquals(deaths, GameScreen.state.deathCount);

        phone.skipToMenu(20);
        phone.choose(26);
        phone.waitNode(4);
        phone.choose(28);
        phone.waitNode(9);
        phone.choose(26);
        phone.waitNode(4);
        assertEquals("no keeps it", 1, Display2.levelProgress[1]);
        phone.choose(28);
        phone.waitNode(9);
        phone.choose(13);
        phone.waitNode(4);
        assertArrayEquals(new byte[44], Display2.levelBest);
        assertEquals(0, Display2.levelProgress[1]);
        assertEquals(0, GameScreen2.getFlags());
        assertArrayEquals(new byte[awards.length], GameScreen2.getUnlocks());
        assertArrayEquals(new byte[44], GameScreen2.getVisited());
        assertArrayEquals(new byte[44], GameScreen2.getCleared());
        assertEquals(0, GameScreen.state.deathCount);
        assertNull(Platform.loadRecord("gamedata_bubble"));
    }
}
