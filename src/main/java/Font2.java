/*
 * Pairs a MIDP font with a text colour and an optional outline colour, and draws strings either
 * plainly or through GameMenu.drawOutlinedText; the size queries pass straight to the font.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font with a text colour and an outline colour; an outline of -1 means none.
 */
public final class Font2 {

    Font font;

    private int color;

    private int outline;

    public Font2(Font font, int color, int outline) throws IOException {
        this.font = font;
        this.color = color;
        this.outline = outline;
    }

    /**
     * The outline is the text drawn one pixel left, right, up and down beneath it.
     */
    public final void drawText(Graphics g, String s, int x, int y, int anchor) {
        // The font is set before either branch, so the outlined path draws with it as well.
        g.setFont(font);
        if (outline != -1) {
            GameMenu.drawOutlinedText(g, s, x, y, anchor, color, outline);
        } else {
            g.setColor(color);
            g.drawString(s, x, y, anchor);
        }
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }
}
