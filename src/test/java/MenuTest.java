/*
 * Drives the main menu with key presses and watches the scene's mode and getProgress through
 * Phone's reflection. go presses a key and polls until the wanted node is settled, recording every
 * mode seen and, in modes 2 to 4, the progress. The assertions then search that trace for the
 * expected modes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * On the main menu 2/8 move the selection (skipping its empty slots), 5 or the left soft key picks, the right
 * soft key goes back or asks to exit; page changes fade, and a page that loads shows the loading ring with its progress.
 */
public class MenuTest {

    private Phone phone;
    private Object scene;

    @Test
    public void walkFromTheMainMenuToAPageAndBack() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.waitNode(0);
        scene = Phone.get(phone.midlet(), "currentScene");
        // Selection starts on 1; two downs reach 3; three ups go 3, 2, 1 and then to 11, passing
        // hidden slot 0; one down wraps from 11 back to 1.
        assertEquals(1, selection());
        phone.keys(Phone.DOWN, Phone.DOWN);
        assertEquals(3, selection());
        phone.keys(Phone.UP, Phone.UP, Phone.UP);
        assertEquals("2 wraps past the hidden slot 0", 11, selection());
        phone.keys(Phone.DOWN);
        assertEquals(1, selection());

        // Play: a plain fade to the mode page, then 5 on Endless fades to the level page through the loading ring,
        // whose progress shows part of the loading done (between 0 and 100) on the way.
        String seen = go(Phone.SOFT_LEFT, 15);
        // The move to the mode page shows modes 1 and 5 but never mode 3.
        assertTrue(seen, seen.contains("m1") && seen.contains("m5") && !seen.contains("m3"));
        phone.keys(Phone.DOWN);
        seen = go(Phone.FIRE, 16);
        // A trace such as " m2 m3 p40 m3" matches, since it holds mode 3 with a progress of 1 to
        // 99 and something after it; a progress that fell would have added "back".
        assertTrue(seen, seen.contains("m2") && seen.contains("m4") && seen.matches(".* m3 p[1-9][0-9]? .*"));
        assertFalse(seen, seen.contains("back"));

        // Back twice, each page with the selection it was left with; then the right soft key asks to exit.
        go(Phone.SOFT_RIGHT, 15);
        assertEquals(1, selection());
        go(Phone.SOFT_RIGHT, 0);
        assertEquals(1, selection());
        go(Phone.SOFT_RIGHT, 11);
        go(Phone.SOFT_RIGHT, 0);
    }

    private int selection() throws Exception {
        return (Integer) phone.call(Phone.get(scene, "currentPage"), "getSelection");
    }

    /** Presses key and lets the flow rest on node; returns the modes (m) and the ring's progress (p) seen on the way. */
    private String go(int key, int node) throws Exception {
        StringBuilder seen = new StringBuilder();
        int last = -1;
        phone.key(key);
        long end = System.currentTimeMillis() + 5000;
        // The loop stops only once the node is current, no move is pending and the scene mode is
        // back to 0.
        while (PageFlowPlayer.currentNode != node || PageFlowPlayer.targetNode != -1 || (Integer) Phone.get(scene, "mode") != 0) {
            int mode = (Integer) Phone.get(scene, "mode");
            seen.append(" m").append(mode);
            // Progress is read only in modes 2 to 4, and a value below the previous reading is
            // marked.
            if (mode >= 2 && mode <= 4) {
                int p = (Integer) phone.call(scene, "getProgress");
                seen.append(" p").append(p);
                if (p < last) {
                    seen.append(" back");
                }
                last = p;
            }
            assertTrue("not on " + node + ":" + seen, System.currentTimeMillis() < end);
            // Polls every 2 ms so short modes are seen; after 5 s the assertion above fails with
            // the trace.
            Phone.sleep(2);
        }
        return seen.toString();
    }
}
