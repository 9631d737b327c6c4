import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every method is abstract, so each implementation supplies all of them.
 */
public interface SceneObject {

    public abstract void drawTile(int col, int row, int cameraX, int cameraY, Graphics g);

    public abstract void drawTileOverlay(int col, int row, int cameraX, int cameraY, Graphics g);

    /**
     * Takes row before column, the reverse of drawTile and drawTileOverlay.
     */
    public abstract int getTileAt(int row, int col);

    /**
     * Takes the tile first, then the id.
     */
    public abstract void placeAt(int tile, int id, Display2 display);

    public abstract boolean isBlocked(int tile);

    public abstract void activate(int tile);

    public abstract void drawItem(int id, Graphics g);

    public abstract void drawItemIn(int id, Graphics g, Display2 display);

    public abstract void setState(int val, int id, int tile);

    public abstract String describeState(int id, int str, int val);

    public abstract boolean isVisibleAt(int y, int af);

    public abstract int getColumnHeight(int col);

    public abstract int getDepth(int id);

    public abstract void setPaused(boolean b);

    public abstract void moveBy(int camdx, int camdy);

    public abstract void moveTo(int dimx, int dimy);

    public abstract void scrollTo(int emptytile, int index);

    public abstract void removeItem(int index);

    public abstract boolean hasItem(int index);

    public abstract void start();

    public abstract void stop();

    public abstract void spawnAt(int x, Display2 display, int generation);

    public abstract boolean canEnter(int tile);

    public abstract void spawnWith(int cellSize, Display2 display, int cellEmpty, int previousIndex, int index);

    public abstract void showDialog(Display2 display, String txt, Sprite sbox, int form);

    public abstract void showImageDialog(Display2 display, String txt, Image ibox, int form);

    public abstract void onTouch(Display2 display, int worldx, int worldy);

    /**
     * Has two Sprite/Image arguments plus separate index and index2 values; keep their order when
     * calling.
     */
    public abstract void addEntity(int emptyTile, Display2 display, int index, int x, String str1, Sprite sbox, Image[] is, int index2);

    public abstract void addComplexEntity(int emptyTile, Display2 display, int w, String str1, Sprite sbox, Image[] is, String[] txt, Sprite sbox2, Image[] is2, int index2);

    public abstract void addAnimatedEntity(int empty, Display2 display, int index_overlay, String str1, Sprite sbox, Image[] is, int offset, int virtualpos, int index2);

    public abstract void onSelect(Display2 display, int tile);

    public abstract void onEnter(Display2 display);

    public abstract void onLeave(int tile);
}
