/*
 * Shows one message in a centred Display2 popup: setMessageText sets the text, build lays it out,
 * and update, paint and keyEvent drive it each frame until update reports the dismissal. All state
 * is static, so only one such screen exists at a time.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The modal text screen of node 21: the text given to setMessageText in a popup with a Back
 * command (3). update returns non-zero once, when the screen is dismissed.
 */
public final class InfoScreen {
    private static String messageText;
    private static Display2 view;
    private static boolean entered;
    private static boolean dismissed;

    public static void setMessageText(String text) {
        messageText = text;
    }

    /** Called while the node loads, under Display2.suppressSoftKeys; the commands register on the first update. */
    public static void build() {
        if (view != null) {
            view.close();
        }

        // The popup is three quarters of the screen wide and at most three quarters high, less the
        // soft-key bar; on a 240-wide screen, width is 240 - 60 = 180.
        int width = Platform.getScreenWidth() - (Platform.getScreenWidth() >> 2);
        int maxHeight = Platform.getScreenHeight() - (Platform.getScreenHeight() >> 2) - Platform.getSoftKeyHeight();
        view = new Display2();
        view.configure(1, 1, 3);
        view.setSoftKey(3, 1);
        view.setStyle(4);
        view.setItem(0, 1, messageText, null, -1);
        view.layout();
        int height = view.measureHeight(width, maxHeight);
        // Subtraction binds before the shift, so x is (240 - 180) >> 1 = 30, which centres the
        // popup.
        view.setBounds(Platform.getScreenWidth() - width >> 1, Platform.getScreenHeight() - height >> 1, width, height);
        entered = false;
        dismissed = false;
    }

    public static int update(int ms) {
        if (view == null || dismissed) {
            return 0;
        }

        if (!entered) {
            view.enter();
            entered = true;
        }

        // A non-null result whose first entry is 0 dismisses the screen; after that, update
        // returns 0 and keyEvent ignores keys.
        int[] result = view.update(ms);
        if (result != null && result[0] == 0) {
            dismissed = true;
            return 1;
        }

        return 0;
    }

    public static void paint(Graphics g) {
        if (view != null) {
            view.paint(g);
        }
    }

    public static void keyEvent(int code, int type) {
        if (view != null && !dismissed) {
            view.keyEvent(code, type);
        }
    }
}
