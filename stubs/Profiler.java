import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the engine maker's trial / upsell module, which this edition does not carry (its
 * purchase check is GameMenu's prompt after level index 4). It shows no offer screen (query false),
 * puts no restriction (state 0, so progress is saved) and has no status text; it unlocks nothing
 * and passes no check.
 */
public class Profiler {
    public void record(int frameMs) {
    }

    public int getState() {
        return 0;
    }

    public boolean query(int what) {
        return false;
    }

    public void show() {
    }

    /** There is no screen, so a node that shows it moves on at once (never 4, the restricted result). */
    public int update(int ms) {
        return 1;
    }

    public void paint(Graphics g) {
    }

    public void keyEvent(int code, int type) {
    }

    public String getStatusText() {
        return null;
    }
}
