import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the portal's community and leaderboard panel, an outside service that cannot be had
 * here. There is no portal: the panel never shows, and each call hands control straight back to
 * the game through its listener (leaveRank: back to the main menu).
 */
public class UploadRankPanel {
    public boolean visible;
    private UploadRankListener listener;

    public UploadRankPanel(MIDlet midlet, Display display, Displayable screen, int leftKey, int rightKey, int width, int height, int a, int b, UploadRankListener listener) {
        this.listener = listener;
    }

    public void showCommunity(int page) {
        this.listener.leaveRank();
    }

    public void showLeaderboard(int page) {
        this.listener.leaveRank();
    }

    public void setFocus(int index) {
    }
}
