/*
 * Declares the operations a scene element must provide to its caller: drawing passes that take a
 * Graphics, a timing step through tick, key input, navigation and movement, start, stop and pause
 * control, and builders that add dialogs, soft keys and entities to a Display2. It carries no code
 * of its own, so every behaviour comes from the implementing classes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface SceneObject {

    /**
     * Takes the same parameter order as drawTileOverlay (flags, from, to, step, Graphics), so a
     * caller can run both passes with the same arguments.
     */
    public abstract void drawTile(int flags, int from, int to, int step, Graphics g);

    public abstract void drawTileOverlay(int flags, int from, int to, int step, Graphics g);

    /**
     * Returns an int to the caller. What that value means is left to each implementation.
     */
    public abstract int tick(int screen, int elapsed);

    public abstract void enterNode(int previous, int screen, Display2 display);

    public abstract boolean isBlocked(int option);

    public abstract void activate(int command);

    public abstract void drawNode(int screen, Graphics g);

    public abstract void drawPage(int screen, Graphics g, Display2 display);

    public abstract void keyEvent(int screen, int keyCode, int eventType);

    public abstract String describeState(int screen, int textId, int item);

    public abstract boolean isVisibleAt(int first, int second);

    public abstract int getColumnHeight(int index);

    public abstract int getDepth(int screen);

    public abstract void setPaused(boolean paused);

    public abstract void moveBy(int section, int step);

    public abstract void moveTo(int screen, int phase);

    public abstract void scrollTo(int section, int step);

    public abstract void leaveNode(int screen);

    public abstract boolean hasItem(int screen);

    public abstract void start();

    public abstract void stop();

    public abstract void spawnAt(int screen, Display2 display, int phase);

    public abstract boolean canEnter(int screen);

    public abstract void spawnWith(int screen, Display2 display, int id, int size, int flags);

    /**
     * Differs from showImageDialog only in taking a Sprite instead of an Image.
     */
    public abstract void showDialog(Display2 display, String text, Sprite sprite, int style);

    public abstract void showImageDialog(Display2 display, String text, Image image, int style);

    public abstract void setSoftKey(Display2 display, int command, int position);

    /**
     * This and the next two entity builders all take a text, a Sprite and an Image array, with the
     * style last.
     */
    public abstract void addEntity(int screen, Display2 display, int item, int column, String text, Sprite sprite, Image[] images, int style);

    public abstract void addComplexEntity(int screen, Display2 display, int item, String text, Sprite sprite, Image[] images, String[] options, Sprite optionSprite, Image[] optionImages, int style);

    public abstract void addAnimatedEntity(int screen, Display2 display, int item, String text, Sprite sprite, Image[] images, int value, int max, int style);

    public abstract void onSelect(Display2 display, int style);

    public abstract void onEnter(Display2 display);

    public abstract void drawLoading(int progress);
}
