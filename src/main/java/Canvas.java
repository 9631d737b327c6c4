/*
 * Wraps the Graphics of the frame being painted, and setGraphics must bind it before any drawing
 * call. The colour is kept with its alpha so fillRect can fill opaque colours directly and
 * translucent ones through a cached image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing through the Graphics bound for the frame being painted. Sprites and layers draw
 * through the same Graphics, so a clip set here also cuts them.
 */
public final class Canvas {

    private Graphics g;

    // Current colour as ARGB; alpha below 255 makes fillRect translucent.
    private int color = 0xFF000000;

    // Translucent fill of the last colour and size used
    private Image fill;

    private int fillWidth;

    private int fillHeight;

    private int fillColor;

    public final void setGraphics(Graphics g) {
        this.g = g;
    }

    public final Graphics getGraphics() {
        return g;
    }

    public final void setColor(int rgb) {
        setAlphaColor(0xFF000000 | rgb);
    }

    /**
     * Fills that follow are blended with the alpha in the top byte.
     */
    public final void setAlphaColor(int argb) {
        color = argb;
        // Graphics.setColor takes only the RGB part; the alpha stays in color for fillRect.
        g.setColor(argb & 0xFFFFFF);
    }

    public final void fillRect(int x, int y, int w, int h) {
        // Fully opaque, so a plain fill is enough and the cached image is left alone.
        if (color >>> 24 == 255) {
            g.fillRect(x, y, w, h);
            return;
        }
        // The image is rebuilt only when the size or colour differs from the last translucent
        // fill, so repeated equal fills reuse one buffer.
        if (fill == null || fillWidth != w || fillHeight != h || fillColor != color) {
            int[] argb = new int[w * h];
            for (int i = argb.length; --i >= 0;) {
                argb[i] = color;
            }
            fill = Image.createRGBImage(argb, w, h, true);
            fillWidth = w;
            fillHeight = h;
            fillColor = color;
        }
        g.drawImage(fill, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public final void fillOval(int x, int y, int w, int h) {
        g.fillArc(x, y, w, h, 0, 360);
    }

    public final void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }
}
