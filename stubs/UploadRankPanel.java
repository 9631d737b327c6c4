import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the portal's community and leaderboard panel, an outside service that cannot be had
 * here. There is no portal: like the real panel, each call takes the display, here with a blank
 * screen, and a key on it hands the display back to the game through the listener (leaveRank).
 */
public class UploadRankPanel {
    public boolean visible;
    private Display display;
    private UploadRankListener listener;

    public UploadRankPanel(MIDlet midlet, Display display, Displayable screen, int leftKey, int rightKey, int width, int height, int a, int b, UploadRankListener listener) {
        this.display = display;
        this.listener = listener;
    }

    public void showCommunity(int page) {
        showLeaderboard(page);
    }

    public void showLeaderboard(int page) {
        display.setCurrent(new javax.microedition.lcdui.Canvas() {
            protected void paint(Graphics g) {
            }

            protected void keyPressed(int key) {
                listener.leaveRank();
            }
        });
    }

    public void setFocus(int index) {
    }
}
