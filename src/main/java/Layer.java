/*
 * Holds one frame's parts. load reads the frame size and each part's image id and offset from a
 * DataReader, queues each image with SpriteCache and keeps the slot it gets back; draw and
 * getImages later look those slots up, skipping or passing null for images not yet decoded.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of a TileMap: a frame size and images placed at offsets from the anchor. The images
 * live in SpriteCache slots and may still be pending.
 */
public final class Layer {

    private int width;

    private int height;

    private int count;

    private int[] slots;

    private int[] offsetX;

    private int[] offsetY;

    /**
     * An empty layer (the shared one of TileMap(-1)) gets no data and draws nothing.
     */
    public Layer(boolean empty, TileMap owner) {
    }

    /**
     * Frame width and height, a part count, then per part: image id (s32), image type (u8),
     * and the offset of its top-left from the anchor. Sizes and offsets are bytes when
     * byteFields is set, else shorts. loadNow decodes the images at once instead of queueing them.
     */
    public final void load(DataReader r, boolean byteFields, boolean loadNow) throws IOException {
        if (byteFields) {
            // With byteFields the size is unsigned (0 to 255) but the offsets below are signed
            // bytes (-128 to 127); the short form is signed throughout.
            width = r.readUnsignedByte();
            height = r.readUnsignedByte();
        } else {
            width = r.readShort();
            height = r.readShort();
        }
        // There are at most 255 parts, since the count is one unsigned byte.
        count = r.readUnsignedByte();
        slots = new int[count];
        offsetX = new int[count];
        offsetY = new int[count];
        int[] buff = new int[2];
        for (int i = 0; i < count; i++) {
            int imageId = r.readInt();
            int type = r.readUnsignedByte();
            if (byteFields) {
                offsetX[i] = r.readByte();
                offsetY[i] = r.readByte();
            } else {
                offsetX[i] = r.readShort();
                offsetY[i] = r.readShort();
            }
            // queueSprite writes the slot into buff[0], and one two-entry buffer is reused for
            // every part.
            SpriteCache.queueSprite(imageId, type, 0, 1, loadNow, buff);
            slots[i] = buff[0];
        }
    }

    /**
     * Draws the images that are loaded with the anchor at x, y.
     */
    public final void draw(int x, int y) {
        Graphics g = Platform.getCanvas().getGraphics();
        for (int i = 0; i < count; i++) {
            ImageCanvas img = SpriteCache.getSpriteAt(slots[i]);
            // A pending image is skipped on this call and drawn on a later one, once SpriteCache
            // has it.
            if (img != null) {
                g.drawImage(img.getImage(), x + offsetX[i], y + offsetY[i], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void getImages(ImageCanvas[] out) {
        // Copies no more entries than out holds; entries of out past count are left as they were.
        for (int i = 0; i < count && i < out.length; i++) {
            out[i] = SpriteCache.getSpriteAt(slots[i]);
        }
    }

    /**
     * The owning TileMap stays cached, so the layer stays usable.
     */
    public final void release() {
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
