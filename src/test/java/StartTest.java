/*
 * Polls the MIDlet's loading step and GameMenu's logo state every millisecond until the splash
 * ends or 15 s pass. note() stores only changes, so the lists record the order of values seen. The
 * step list must rise strictly and end at 6, and the logo list must hold 10, then 2, and end at
 * -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The MIDlet starts, the loading bar fills over the six loading steps, the two splash logos show
 * and the flow starts on its start node, the sound question (7). The restored volume: SoundTest.
 */
public class StartTest {

    @Test
    public void loadsShowsTheLogosAndReachesTheStartNode() throws Exception {
        Phone phone = Phone.start();
        Object midlet = phone.midlet();
        Vector steps = new Vector();
        Vector logo = new Vector();
        long end = System.currentTimeMillis() + 15000;
        while (!GameMenu.splashDone && System.currentTimeMillis() < end) {
            note(steps, Phone.get(midlet, "step"));
            note(logo, phone.get("GameMenu", "logoState"));
            Phone.sleep(1);
        }
        // One more read after the loop catches a final -1 set just as splashDone turned true.
        note(logo, phone.get("GameMenu", "logoState"));
        assertTrue("the splash never ended", GameMenu.splashDone);
        for (int i = 1; i < steps.size(); i++) {
            // Strictly rising: a step may be missed between polls, but never repeated or reversed.
            assertTrue("the bar went back: " + steps, (Integer) steps.get(i) > (Integer) steps.get(i - 1));
        }
        assertEquals(6, steps.lastElement());
        assertEquals(Boolean.TRUE, Phone.get(midlet, "loaded"));
        // drawLogo: the first logo's wait (10), the second logo (2), then done (-1).
        assertTrue("logo states " + logo, logo.contains(10) && logo.contains(2) && logo.lastElement().equals(-1));
        phone.waitNode(7);
        // At node 7, GameMenu.canDraw must be false.
        assertFalse(GameMenu.canDraw);
        int[] actions = (int[]) Phone.get(Phone.get(Phone.get(midlet, "currentScene"), "currentPage"), "actions");
        assertEquals("sound on", 20, actions[1]);
        assertEquals("sound off", 23, actions[2]);
    }

    private static void note(Vector v, Object value) {
        // Adds the value only when it differs from the last one, so a value that repeats after a
        // change is added again.
        if (v.isEmpty() || !v.lastElement().equals(value)) {
            v.addElement(value);
        }
    }
}
