/*
 * Wraps an LCDUI Image together with an optional rectangular clip, a palette and frame data. A
 * Graphics is kept only for mutable images, so drawing into the canvas and setClip reach the image
 * only in that case. When a clip is set, the size getters report the clip size instead of the
 * image size, and getRGB reads relative to the clip origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCanvas {

    /**
     * Immutable images cannot give a Graphics, so g stays null for them and getGraphics returns
     * null.
     */
    public ImageCanvas(Image image) {
        this.image = image;
        if (image.isMutable()) {
            g = image.getGraphics();
        }
    }

    public ImageCanvas(int width, int height) {
        image = Image.createImage(width, height);
        g = image.getGraphics();
    }

    public ImageCanvas(int imageId) {
        this(Platform.loadImage(imageId));
    }
    private Image image;

    public final void setFrames(int[][] f) {
        frames = f;
    }

    public final int[][] getFrames() {
        return frames;
    }

    public final int[] getPalette() {
        return palette;
    }

    /**
     * A null argument drops the palette. Otherwise the values are copied, so later changes to val
     * do not reach the canvas.
     */
    public final void setPalette(int[] val) {
        // The array is reused while the length stays the same.
        if (val != null) {
            int l = val.length;
            if (palette == null || palette.length != l) {
                palette = new int[l];
            }
            for (int i = l; --i >= 0;) {
                palette[i] = val[i];
            }
        } else {
            palette = null;
        }
    }
    private int[] palette;

    /**
     * x and y are not used: the clip origin is always reset to 0,0. A zero width or height turns
     * the clip off and restores the full image area on the Graphics.
     */
    public final void setClip(int x, int y, int w, int h) {
        clipX = 0;
        clipY = 0;
        clipWidth = w;
        clipHeight = h;
        if (image.isMutable()) {
            if (hasClip()) {
                g.setClip(0, 0, w, h);
            } else {
                g.setClip(0, 0, image.getWidth(), image.getHeight());
            }
        }
    }

    public final void resetClip() {
        setClip(0, 0, 0, 0);
    }

    public final boolean hasClip() {
        return !(clipWidth == 0 || clipHeight == 0);
    }

    public final int getClipX() {
        return clipX;
    }

    public final int getClipY() {
        return clipY;
    }

    public final int getClipWidth() {
        return clipWidth;
    }

    public final int getClipHeight() {
        return clipHeight;
    }

    public final Image getImage() {
        return image;
    }

    public final Graphics getGraphics() {
        return g;
    }

    /**
     * This tests only clipHeight, while hasClip needs both sizes. For example, a clip of 10 by 0
     * makes getWidth return 10 and getHeight return the image height.
     */
    public final int getHeight() {
        return clipHeight != 0 ? clipHeight : image.getHeight();
    }

    public final void getRGB(int[] buff, int off, int scanLen, int x, int y, int w, int h) {
        if (hasClip()) {
            x += clipX;
            y += clipY;
        }
        image.getRGB(buff, off, scanLen, x, y, w, h);
    }

    public final int getWidth() {
        return clipWidth != 0 ? clipWidth : image.getWidth();
    }

    public final boolean isMutable() {
        return image.isMutable();
    }

    /**
     * Leaves image null. Any method that reads the image fails until an image is assigned.
     */
    public ImageCanvas() {
    }
    private Graphics g;
    private int[][] frames;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
}
