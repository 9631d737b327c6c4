/*
 * Two tests drive the more-games screen through Phone and read the game's own fields. The first
 * reads the preview selection after each digit key, then checks that 5 sends the chosen game's
 * link to the emulator's message listener and ends the MIDlet. The second runs on a phone in its
 * own class loader. It checks that the left soft key goes back to node 0 when the screen came from
 * the main menu, and ends the MIDlet on node 11 when it came from the exit path. The keys helper
 * reads each selection on the game's thread, so the screen's timed advance cannot fall between two
 * readings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Actions 33 (main menu) and 43 (exit confirmation) open GameMenu's more-games screen: 2/4/6/8
 * choose, 5 opens the chosen Tj<N>Url and exits; the left soft key (-6, the code's back key) returns to
 * the main menu, or exits when opened from the exit path.
 */
public class MoreGamesTest {

    @Test
    public void keysChooseAndFiveOpensTheChosenGame() throws Exception {
        final Phone phone = Phone.start();
        // A one-element array, so the anonymous listener can store the last message text for the
        // test to read after 5 is pressed.
        final String[] url = new String[1];
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                url[0] = text;
            }
        });
        phone.toMainMenu();
        phone.choose(33);
        final Object[] images = (Object[]) Phone.get(GameMenu.instance, "moreGameImages");
        // A set image at index 9 is the sign that the previews have loaded; the loop below then
        // checks every slot.
        phone.waitFor(3000, () -> GameMenu.menuActive && GameMenu.menuState == 2 && images[9] != null);
        // Opened from the main menu the screen is not flipped; the exit path in the other test
        // waits for flipped to be true.
        assertFalse((Boolean) Phone.get(GameMenu.instance, "flipped"));
        for (int i = 0; i < images.length; i++) {
            assertNotNull("preview image " + i, images[i]);
        }
        // The previews advance by themselves every lap of the trail; a key restarts the lap, so each
        // key after the first is read against the one before it.
        int[] seen = keys(phone, '6', '4', '2', '8', '6', '5');
        // seen[i] follows key i, so these pairs show that 4 and 2 step the game back and that 8
        // and 6 step it forward, wrapping over games 1 to 3. The sixth slot, for the key 5, is
        // never filled.
        assertEquals(prev(seen[0]), seen[1]);
        assertEquals(prev(seen[1]), seen[2]);
        assertEquals(next(seen[2]), seen[3]);
        assertEquals(next(seen[3]), seen[4]);
        // The MIDlet has ended once MIDletBridge no longer finds a context for it, which 5 causes
        // after the link is sent.
        phone.waitFor(3000, () -> url[0] != null && MIDletBridge.getMIDletContext((MIDlet) phone.midlet()) == null);
        assertTrue(url[0], url[0].endsWith("http://localhost/tj" + seen[4]));
    }

    @Test
    public void softKeyReturnsOrExitsOnTheExitPath() throws Exception {
        // a phone apart, as the other test ends its run
        final Phone phone = Phone.startApart();
        phone.toMainMenu();
        phone.choose(33);
        // The game's classes sit in the phone's own loader here, so statics are read by name
        // through phone.get; a direct GameMenu reference would read the test loader's copy.
        phone.waitFor(3000, () -> (Boolean) phone.get("GameMenu", "menuActive"));
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(3000, () -> !(Boolean) phone.get("GameMenu", "menuActive"));
        // The soft key has left the screen and the flow rests on the main menu, node 0.
        phone.waitNode(0);
        phone.choose(29);
        phone.waitNode(11);
        phone.choose(43);
        // Reached from node 11, the screen is flipped, which marks the exit path.
        phone.waitFor(3000, () -> (Boolean) phone.get("GameMenu", "menuActive") && (Boolean) Phone.get(phone.get("GameMenu", "instance"), "flipped"));
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(3000, () -> phone.call("org.microemu.MIDletBridge", "getMIDletContext", phone.midlet()) == null);
        // The MIDlet ended while the flow still stood on the exit confirmation, node 11.
        assertEquals(11, phone.get("PageFlowPlayer", "currentNode"));
    }

    private static int next(int game) {
        // Games are numbered 1 to 3 in a cycle: next(3) is 1.
        return game == 3 ? 1 : game + 1;
    }

    private static int prev(int game) {
        // prev(1) is 3, the inverse of next.
        return game == 1 ? 3 : game - 1;
    }

    /**
     * Presses the keys from the game's own thread, each right after the frame that took the one
     * before, so no lap of the trail passes between two keys; gives the selection after each but the
     * last.
     */
    private static int[] keys(final Phone phone, final int... codes) throws Exception {
        // The last code never gets a reading, so its slot stays 0.
        final int[] seen = new int[codes.length];
        // callSerially on this Display runs each step on the game's thread between frames.
        final Object display = phone.call("javax.microedition.lcdui.Display", "getDisplay", phone.midlet());
        final boolean[] done = new boolean[1];
        phone.call(display, "callSerially", new Runnable() {
            int step;

            public void run() {
                try {
                    // step 3k presses key k; 3k+1 runs after its key event, 3k+2 after the frame that took it
                    if (step % 3 == 0) {
                        // Step 0 presses codes[0], step 3 presses codes[1], and so on.
                        phone.key(codes[step / 3]);
                    } else if (step % 3 == 2) {
                        // step / 3 is the index of the key whose frame has just run.
                        seen[step / 3] = (Integer) Phone.get(GameMenu.instance, "selectedIndex");
                    }
                    // The run stops after the last key's press step. With 6 codes that is 16 steps
                    // (0 to 15), and step 15 presses codes[5], so that key gets no reading steps.
                    if (++step < codes.length * 3 - 2) {
                        // Queuing this runnable again puts the next step behind the key event or
                        // the frame that the current step caused.
                        phone.call(display, "callSerially", this);
                    } else {
                        done[0] = true;
                    }
                } catch (Exception e) {
                    // Runnable.run cannot throw checked exceptions, so reflection failures are
                    // wrapped.
                    throw new RuntimeException(e);
                }
            }
        });
        // Waits on the test thread until the last serial step has set done.
        phone.waitFor(3000, () -> done[0]);
        return seen;
    }
}
