/*
 * Drives one started phone through the main menu, and every key press or choice is followed by a
 * wait on display or node state, so the next step always acts on the screen it expects. A message
 * listener records the text the emulator shows when the game opens an address. The last wait needs
 * both that text and the MIDlet's context to be gone, which together prove the game-centre entry
 * opened the address and ended the app.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * On one path: the community and leaderboard entries of the main menu (actions 2, 35)
 * give the display to the portal panel stand-in and get it back on the main menu; the high-score
 * service (Menu) shows its table on node 20 (settings, services, leaderboard) and leaves it with the
 * back key; the trial/upsell module (Profiler) offers nothing, so the main menu's offer entry (node
 * 25) stays hidden; the game-centre entry (action 40) opens GameCenterUrl and exits.
 */
public class PortalTest {

    @Test
    public void portalEntriesComeBackAndGameCentreExits() throws Exception {
        final Phone phone = Phone.start();
        // A one-element array lets the anonymous listener write the value; it stays null until the
        // first message, and the final wait depends on that.
        final String[] url = new String[1];
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                url[0] = text;
            }
        });
        phone.toMainMenu();
        Object page = Phone.get(Phone.get(phone.midlet(), "currentScene"), "currentPage");
        assertFalse(((boolean[]) Phone.get(page, "present"))[0]);
        Display display = Display.getDisplay((MIDlet) phone.midlet());
        for (int action : new int[]{2, 35}) {
            // the panel takes the display; a key on it gives the main menu back, with its music
            phone.choose(action);
            // The panel must hold the display before the back key is sent; a key pressed earlier
            // would reach the main menu itself.
            phone.waitFor(5000, () -> display.getCurrent() != Platform.current);
            phone.key(Phone.SOFT_RIGHT);
            // Both conditions are polled together, so a return to the menu without its music still
            // times out after 5 s.
            phone.waitFor(5000, () -> display.getCurrent() == Platform.current && Platform.music == 65581);
        }
        phone.waitNode(0);
        assertFalse(GameMenu.menuActive);

        // Each waitNode gates the next choice: 26, 53 and 56 lead to nodes 4, 3 and 20, and the
        // three SOFT_RIGHT presses retrace 20, 3, 4 back to 0.
        phone.choose(26);
        phone.waitNode(4);
        phone.choose(53);
        phone.waitNode(3);
        phone.choose(56);
        phone.waitNode(20);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitNode(3);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitNode(4);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitNode(0);

        phone.choose(40);
        // The URL alone would not show that the app closed, so the wait also requires MIDletBridge
        // to have no context for the MIDlet.
        phone.waitFor(3000, () -> url[0] != null && MIDletBridge.getMIDletContext((MIDlet) phone.midlet()) == null);
        // The message text is printed if the suffix check fails.
        assertTrue(url[0], url[0].endsWith("http://localhost/gamecenter"));
    }
}
