/*
 * One test walks a fresh phone through pauses and checks Platform.music, the saved settings record
 * and the level's play time. Phone.start loads the game in the test's loader, so the test reads
 * the game's statics directly. The helper frameWaitsForLock scans every thread's stack. The test
 * uses it to know that a frame is blocked on the MIDlet's monitor while the test holds that
 * monitor and calls pauseApp and startApp. A value of -1 in Platform.music goes with stopped music
 * throughout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/**
 * In a level the menu soft key (command 9) opens the pause page (10): the game stands still and
 * the music stops; its volume slider sets, tries and saves the volume; resume goes back to the
 * game. A phone pause in a level comes back on the pause page, whose main-menu entry leaves the level;
 * elsewhere it comes back on the same page with its music.
 */
public class PauseTest {

    /**
     * True when any BLOCKED thread has a DChocMIDlet.run frame anywhere on its stack. The state
     * test sits in the frame loop but depends only on the thread.
     */
    private static boolean frameWaitsForLock() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : t.getValue()) {
                if (t.getKey().getState() == Thread.State.BLOCKED && f.getClassName().equals("DChocMIDlet") && f.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void menuKeyAndPhonePauseOpenThePausePage() throws Exception {
        Phone phone = Phone.start();
        // Action 20 is the entry that answers the sound question.
        phone.skipToMenu(20);
        // Outside a level a phone pause stops the music and the page comes back with it.
        phone.pauseApp();
        assertEquals(-1, Platform.music);
        phone.startApp();
        Phone.sleep(300);
        assertEquals(0, PageFlowPlayer.currentNode);
        assertEquals(-1, PageFlowPlayer.targetNode);
        // The same value is expected after the locked pause and again after the level is left.
        assertEquals(65581, Platform.music);

        // The phone pauses the MIDlet and starts it again while a frame ends (it waits for the MIDlet's lock): the
        // frames go on.
        Object midlet = phone.midlet();
        // Holding the MIDlet's monitor makes a frame that needs it wait. The waitFor ensures that
        // such a frame is blocked before the direct lifecycle calls run on the test thread, and
        // the frame resumes once the block ends.
        synchronized (midlet) {
            phone.call(midlet, "pauseApp");
            phone.waitFor(2000, () -> frameWaitsForLock());
            phone.call(midlet, "startApp");
        }
        phone.waitFor(2000, () -> Platform.music == 65581);

        phone.toLevel(0);
        phone.closeDialogs();
        assertEquals(65583, Platform.music);
        // In a level the left soft key opens pause page 10.
        phone.key(Phone.SOFT_LEFT);
        phone.waitNode(10);
        assertEquals("music stopped", -1, Platform.music);
        // playTime is taken while paused. It must not change during the volume change, and it must
        // grow after the game resumes.
        Object time = Phone.get(GameScreen.state, "playTime");
        // Action 11 is the volume slider. LEFT is expected to leave volume 2, play the sample and
        // write 2 into byte 1 of the settings_bubble record.
        phone.choose(11);
        phone.key(Phone.LEFT);
        Phone.sleep(200);
        assertEquals(2, Platform.getVolume());
        assertEquals("the test sample", 65582, Platform.music);
        assertEquals("saved", 2, Platform.loadRecord("settings_bubble")[1]);
        assertEquals("the game stood still", time, Phone.get(GameScreen.state, "playTime"));
        // Action 10 resumes to the level, node 26.
        phone.choose(10);
        phone.waitNode(26);
        assertEquals(65583, Platform.music);
        // 300 ms of running must raise playTime above the value taken while paused.
        Phone.sleep(300);
        assertTrue("the game runs again", (Integer) Phone.get(GameScreen.state, "playTime") > (Integer) time);

        phone.pauseApp();
        assertEquals("music stopped", -1, Platform.music);
        phone.startApp();
        // A phone pause in a level comes back on pause page 10, still without music.
        phone.waitNode(10);
        assertEquals(-1, Platform.music);
        // Action 63 opens confirmation node 12, whose entry 64 leaves the level for the main menu.
        phone.choose(63);
        phone.waitNode(12);
        phone.choose(64);
        phone.waitNode(0);
        assertEquals(65581, Platform.music);
    }
}
