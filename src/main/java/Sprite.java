/*
 * Plays timed frames from one or more TileMaps. The elapsed time advances through update, wrapping
 * for a looping map and stopping at the duration otherwise. Drawing clamps that time to the
 * current map's last millisecond and hands it to renderAt. setFrame either switches maps,
 * restarting from 0, or jumps within a single map's layers. drawTo borrows the Canvas's Graphics
 * around draw, and no method may be used after release.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A view on one or more cached tile maps. The layers of a map are its frames and their sizes are
 * frame durations in ms. Drawing goes through the Canvas's current Graphics.
 */
public final class Sprite {

    /**
     * Never empty: the constructor reads maps[0] at once, and release sets the field to null,
     * after which every method that reads maps fails.
     */
    private TileMap[] maps;

    // Current map
    private int mapIndex;

    /**
     * Time in ms into the current map; setTime may put it anywhere, and time() clamps it before
     * drawing.
     */
    private int elapsed;

    /**
     * Starts as the map's total size but setDuration can move it apart; update wraps or stops at
     * this value, while drawing still clamps at the total size.
     */
    private int duration;

    private boolean stopped;

    private boolean blinking;

    public Sprite(int id) {
        this(new TileMap[]{SpriteCache.loadFileDefault(id)});
    }

    /**
     * flag is not read.
     */
    public Sprite(TileMap map, boolean flag) {
        this(new TileMap[]{map});
    }

    public Sprite(int[] ids) {
        this(SpriteCache.loadFiles(ids));
    }

    public Sprite(TileMap[] maps) {
        this.maps = maps;
        duration = maps[0].getTotalSize();
    }

    /**
     * With one map n is a layer: the time jumps to its start. With several, n selects the map and
     * its time starts from 0.
     */
    public final void setFrame(int n) {
        if (maps.length > 1) {
            mapIndex = n;
            elapsed = 0;
            duration = maps[n].getTotalSize();
        } else {
            // The time becomes the layer's start offset, so layer() finds layer n again when
            // drawing, as long as no later layer starts at the same time.
            elapsed = maps[0].getLayerOffset(n);
        }
    }

    public final void setTime(int t) {
        elapsed = t;
    }

    public final int getElapsed() {
        return elapsed;
    }

    public final int getDuration() {
        return duration;
    }

    public final void setDuration(int d) {
        duration = d;
    }

    /**
     * A looping map wraps at the duration; any other stops at it.
     */
    public final void update(int dt) {
        if (stopped) {
            return;
        }
        if (maps[mapIndex].isLooping()) {
            elapsed += dt;
            if (elapsed >= duration) {
                // The modulo keeps the overshoot: with duration 500, elapsed 480 and dt 40, the
                // sum of 520 becomes 20, not 0.
                elapsed %= duration;
            }
        } else if (elapsed > duration - dt) {
            // Clamps at the duration, so isFinished turns true: duration 500, elapsed 480 and dt
            // 40 give 500.
            elapsed = duration;
        } else {
            elapsed += dt;
        }
    }

    public final boolean isFinished() {
        return !maps[mapIndex].isLooping() && elapsed >= duration;
    }

    /**
     * Draws the frame in effect at x, y. A blinking sprite shows for 256 ms and hides for 256 ms.
     */
    public final void draw(int x, int y) {
        // Bit 8 of the clock flips every 256 ms, so the draw is skipped for half of each 512 ms.
        if (blinking && (System.currentTimeMillis() & 256) != 0) {
            return;
        }
        maps[mapIndex].renderAt(x, y, time());
    }

    public final void drawTo(Graphics g, int x, int y) {
        // draw renders through the canvas, so g is put in only for the call and the previous
        // Graphics is put back after it.
        Canvas canvas = Platform.getCanvas();
        Graphics old = canvas.getGraphics();
        canvas.setGraphics(g);
        draw(x, y);
        canvas.setGraphics(old);
    }

    public final int getWidth() {
        return maps[mapIndex].getWidth();
    }

    public final int getHeight() {
        return maps[mapIndex].getHeight();
    }

    /**
     * The collision diameter.
     */
    public final int getSize() {
        int w = maps[mapIndex].getWidth();
        int h = maps[mapIndex].getHeight();
        return w > h ? w : h;
    }

    public final int getFrameWidth() {
        return layer().getWidth();
    }

    public final int getFrameHeight() {
        return layer().getHeight();
    }

    public final int getOriginY() {
        return maps[mapIndex].getOriginY();
    }

    /**
     * The same maps, with time starting again from 0.
     */
    public final Sprite copy() {
        Sprite s = new Sprite(maps);
        s.mapIndex = mapIndex;
        // The duration is reset from the map, so a duration set with setDuration is not copied;
        // elapsed, stopped and blinking start at their defaults.
        s.duration = maps[mapIndex].getTotalSize();
        return s;
    }

    public final void setBlinking(boolean b) {
        blinking = b;
    }

    public final void setStopped(boolean b) {
        stopped = b;
    }

    public final boolean isStopped() {
        return stopped;
    }

    /**
     * Drops the references only: the maps stay cached in SpriteCache for later sprites.
     */
    public final void release() {
        maps = null;
    }

    // The time to draw at: renderAt wraps at the total.
    private int time() {
        int total = maps[mapIndex].getTotalSize();
        if (elapsed >= total) {
            // With total 600 and elapsed 600, as a non-looping map that has stopped, drawing
            // happens at 599, so the last frame shows instead of renderAt wrapping to the first.
            return total - 1;
        }
        return elapsed;
    }

    private Layer layer() {
        TileMap map = maps[mapIndex];
        int t = time();
        // Walks back from the last layer to the first one whose start offset is at or below t;
        // layer 0 is the fallback even if its offset is above t.
        int i = map.getLayerCount() - 1;
        while (i > 0 && map.getLayerOffset(i) > t) {
            i--;
        }
        return map.getLayer(i);
    }
}
