/*
 * Runs the game twice. The first run answers the start question with sound off (23), then on the
 * options page turns sound on (22) and moves the slider (17, then RIGHT). Leaving with SOFT_RIGHT
 * stores the level. The second run checks that the level is restored, both before and after the
 * start question is answered with sound on (20).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Sound off at the start question, sound on and the volume slider
 * on the options page (4) change Platform's volume, the slider plays the test sample, leaving the page
 * saves it, and the next start restores it. The pause page's slider: PauseTest.
 */
public class SoundTest {

    @Test
    public void settingsChangeTheVolumeAndSurviveARestart() throws Exception {
        final Phone first = Phone.startApart();
        first.skipToMenu(23);
        assertEquals("sound off", 0, first.get("Platform", "volume"));
        first.choose(26);
        first.waitNode(4);
        assertEquals("slider", 0, values(first)[1]);
        first.choose(22);
        // The 200 ms pauses let each choice take effect before the volume is read.
        Phone.sleep(200);
        assertEquals("sound on", 3, first.get("Platform", "volume"));
        first.choose(17);
        first.key(Phone.RIGHT);
        Phone.sleep(200);
        assertEquals(4, first.get("Platform", "volume"));
        assertEquals("the test sample", 65582, first.get("Platform", "music"));
        first.key(Phone.SOFT_RIGHT);
        first.waitNode(0);
        first.destroyApp();

        Phone phone = Phone.startAgain();
        phone.waitNode(7);
        assertEquals("restored", 4, Platform.getVolume());
        phone.skipToMenu(20);
        // Answering sound on keeps the restored level 4 and does not reset it to 3.
        assertEquals("sound on keeps the level", 4, Platform.getVolume());
        phone.choose(26);
        phone.waitNode(4);
        assertEquals(4, values(phone)[1]);
    }

    private static int[] values(Phone phone) throws Exception {
        // Index 1 of the current page's values is the slider position.
        return (int[]) Phone.get(Phone.get(Phone.get(phone.midlet(), "currentScene"), "currentPage"), "values");
    }
}
