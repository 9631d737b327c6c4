/*
 * Types codes on the main menu with phone.keys and reads the host's codePanel field to see whether
 * a code was taken. The level unlocks are checked in Display2.levelProgress. The test turns
 * setting 16 on by writing into Platform.settings between the two tries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The 1-1-2 code on the main menu does nothing while Platform setting 16 is absent (as
 * shipped); with the test's own setting 16 it unlocks every level, paid ones included, without the
 * purchase flag, and a later 9-9-7 opens the text viewer.
 */
public class KeypadCodeTest {

    @Test
    public void codeWorksOnlyWithSettingSixteen() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        assertNull(Platform.getSetting(16));
        phone.keys('1', '1', '2');
        final GameScreen host = (GameScreen) Phone.get(Phone.get(phone.midlet(), "currentScene"), "host");
        assertNull(Phone.get(host, "codePanel"));
        // Levels 1 to 43 stay at 0; level 0 is not checked here.
        for (int i = 1; i < 44; i++) {
            assertEquals("level " + i, 0, Display2.levelProgress[i]);
        }

        // Setting 16 is put straight into the settings table, which the code then finds.
        Platform.settings.put(new Integer(16), "on");
        phone.keys('1', '1', '2');
        assertNotNull(Phone.get(host, "codePanel"));
        for (int i = 0; i < 44; i++) {
            assertEquals("level " + i, 1, Display2.levelProgress[i]);
        }
        // All the levels are open without isFirstRun being cleared back to true.
        assertFalse(GameMenu.isFirstRun);

        // The first panel has to close, within 5 s, before the second code is typed.
        phone.waitFor(5000, () -> Phone.get(host, "codePanel") == null);
        phone.keys('9', '9', '7');
        // The viewer's first text shows a position out of 157.
        assertTrue(((String[]) Phone.get(Phone.get(host, "codePanel"), "texts"))[0].contains(" / 157"));
    }
}
