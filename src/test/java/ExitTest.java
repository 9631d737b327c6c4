/*
 * Walks the exit confirmation twice, first answering no and then yes. Whether the MIDlet is still
 * alive is judged by asking MicroEmulator's MIDletBridge for its context through Phone.call. After
 * the yes, the test checks the final node, that the music is off and that no repaint is queued.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * The main menu's exit (its entry or the right soft key) asks first ("no" goes back to the
 * menu); "yes" leads to node 34, where the MIDlet stops its sound and frames and is destroyed.
 */
public class ExitTest {

    @Test
    public void exitAsksThenDestroysTheMidlet() throws Exception {
        final Phone phone = Phone.start();
        final Object midlet = phone.midlet();
        phone.skipToMenu(20);
        phone.choose(29);
        phone.waitNode(11);
        phone.choose(1);
        phone.waitNode(0);
        // The MIDlet still has a context, so the "no" answer left it running.
        assertNotNull(phone.call("org.microemu.MIDletBridge", "getMIDletContext", midlet));
        phone.key(Phone.SOFT_RIGHT);
        phone.waitNode(11);
        phone.choose(30);
        // Polls for up to 5 s until the context is gone, which marks the MIDlet destroyed.
        phone.waitFor(5000, new Phone.Check() {
            public boolean holds() throws Exception {
                return phone.call("org.microemu.MIDletBridge", "getMIDletContext", midlet) == null;
            }
        });
        assertEquals(34, PageFlowPlayer.currentNode);
        assertEquals(-1, Platform.music);
        assertEquals(Boolean.FALSE, Phone.get(midlet, "repaintQueued"));
    }
}
