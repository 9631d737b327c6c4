/*
 * Extends the MIDP Canvas as the single full-screen game canvas. init builds it and reads the
 * screen size, and paint routes each frame either to the GameMenu overlay or to the MIDlet plus
 * the soft-key bar. Key events go to GameMenu.pendingKey while a menu is active, and to the MIDlet
 * as typed events otherwise. Resources come from JAR entries named by hex id, texts from one UTF-8
 * line table and saves from record stores, while endFrame paces successive calls at least 40 ms
 * apart.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine core: the full-screen phone canvas, the frame and key path, resources and texts by id,
 * records, the command table and soft keys. The static members serve the whole program; the one
 * instance is current.
 *
 * Sound is kept as state only (current track, volume) and nothing is played: the
 * MicroEmulator this runs on serves no sound API.
 */
public class Platform extends javax.microedition.lcdui.Canvas {

    /**
     * The instance init creates and Display shows; restoreCanvas compares against it.
     */
    public static Platform current;

    /** Set by GameMenu.setLoading; while true, input and painting are skipped. */
    public static boolean loading;

    /** Platform settings by Integer key; nothing shipped fills it (a test may). */
    static Hashtable settings = new Hashtable();

    /**
     * -1 means no track; playMusic and stopMusic only set it.
     */
    static int music = -1;
    static int volume = 3;

    private static DChocMIDlet midlet;
    /**
     * The program's own Canvas, a separate object from this Platform; paint hands it each frame's
     * Graphics before anything draws.
     */
    private static Canvas canvas;
    private static int width;
    private static int height;
    /** 0 paused, 1 resumed, 2 frame. */
    private static int phase = 1;
    private static final int FRAME_MS = 40;
    /**
     * Zero until the first endFrame, so that first call never sleeps.
     */
    private static long frameStart;

    private static Menu menu;
    private static Profiler profiler;

    /** Command table: Integer id -> {Integer textId, Image, Integer type}. */
    private static Hashtable commands = new Hashtable();
    /** Command on the left (0) and right (1) soft key, -1 for none. */
    private static int[] softKeys = {-1, -1};
    private static Font barFont;
    private static int barHeight;

    private static String[] texts;

    private Platform() {
        // Set in the constructor, before init reads the size.
        setFullScreenMode(true);
    }

    public static void init(DChocMIDlet m) {
        midlet = m;
        current = new Platform();
        width = current.getWidth();
        height = current.getHeight();
        canvas = new Canvas();
        barFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The soft-key bar is the bar font's height plus 4 pixels, and getSoftKeyHeight reports it
        // for layout.
        barHeight = barFont.getHeight() + 4;
    }

    public static int getScreenWidth() {
        return width;
    }

    public static int getScreenHeight() {
        return height;
    }

    public static Canvas getCanvas() {
        return canvas;
    }

    // ---- frame and lifecycle

    public static void beginFrame() {
        restoreCanvas();
    }

    public static void setActive(boolean active) {
        if (active) {
            restoreCanvas();
        }
    }

    public static void setPhase(int p) {
        phase = p;
    }

    /** Holds each frame to at least FRAME_MS: the game counts some animations in frames, as on a phone. */
    public static void endFrame() {
        // A frame that took 15 ms since the last endFrame sleeps 25 ms; one that took over 40 ms
        // does not sleep.
        long wait = frameStart + FRAME_MS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        // Timed after the sleep, so the next frame's budget starts here.
        frameStart = System.currentTimeMillis();
    }

    public static void present() {
        current.repaint();
        // serviceRepaints blocks until pending paint calls have run, so the frame is drawn before
        // present returns.
        current.serviceRepaints();
    }

    /** Before pauseApp and external screens: the sound stops. */
    public static void suspend() {
        stopAll();
    }

    public static void release() {
        stopAll();
    }

    public static void finish() {
        release();
    }

    /** Makes the canvas current again; setting it while it is current would hide and re-show it. */
    public static void restoreCanvas() {
        Display d = Display.getDisplay(midlet);
        if (d.getCurrent() != current) {
            d.setCurrent(current);
        }
    }

    public static void releaseMemory() {
        System.gc();
    }

    public static Menu getMenu() {
        if (menu == null) {
            menu = new Menu();
        }
        return menu;
    }

    public static Profiler getProfiler() {
        if (profiler == null) {
            profiler = new Profiler();
        }
        return profiler;
    }

    public static String getSetting(int key) {
        // Looked up with an Integer key; an absent key gives null.
        return (String) settings.get(new Integer(key));
    }

    protected void paint(Graphics g) {
        if (phase == 0 || loading) {
            return;
        }
        canvas.setGraphics(g);
        // Menu state 2 paints the menu and state 1 the payment prompt; either one replaces the
        // game and the soft-key bar for this frame.
        if (GameMenu.menuActive && (GameMenu.menuState == 1 || GameMenu.menuState == 2)) {
            GameMenu.graphics = g;
            g.setFont(GameMenu.font);
            if (GameMenu.menuState == 2) {
                GameMenu.instance.paintMenu(g);
            } else {
                GameMenu.messages.paint(g);
            }
            GameMenu.resetKeyTimers();
            return;
        }
        // The MIDlet draws in two passes, paint then render, before the bar goes on top.
        midlet.paint(g);
        midlet.render(g);
        if (GameMenu.canDraw) {
            // the splash logo covers the page, its soft keys too
            return;
        }
        // The clip is reset to the whole screen, so whatever clip the MIDlet left does not cut off
        // the bar.
        g.setClip(0, 0, width, height);
        g.setFont(barFont);
        drawSoftKey(g, softKeys[0], 2, Graphics.BOTTOM | Graphics.LEFT);
        drawSoftKey(g, softKeys[1], width - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static void drawSoftKey(Graphics g, int cmd, int x, int anchor) {
        // An unset key (-1) or an unknown id finds no entry and draws nothing, and an image takes
        // precedence over the text id.
        Object[] e = (Object[]) commands.get(new Integer(cmd));
        if (e == null) {
            return;
        }
        if (e[1] != null) {
            g.drawImage((Image) e[1], x, height - 2, anchor);
        } else {
            String text = getText(((Integer) e[0]).intValue());
            if (text != null) {
                GameMenu.drawOutlinedText(g, text, x, height - 2, anchor, 0xFFFFFF, 0);
            }
        }
    }

    // ---- keys

    private static boolean dropKeys() {
        // While the splash covers the screen (canDraw), keys are dropped unless a menu is active.
        return phase == 0 || loading || GameMenu.canDraw && !GameMenu.menuActive;
    }

    protected void keyPressed(int code) {
        if (dropKeys()) {
            return;
        }
        if (GameMenu.menuActive) {
            // The raw code is kept unmapped for the overlay, and a second press before the next
            // paint overwrites it.
            GameMenu.pendingKey = code;
            return;
        }
        // Code -6 is the left soft key and -7 the right; when a command is bound there, the MIDlet
        // gets the command id with event type 3 instead of the key.
        int pos = code == -6 ? 0 : (code == -7 ? 1 : -1);
        if (pos >= 0 && softKeys[pos] >= 0) {
            midlet.keyEvent(softKeys[pos], 3);
        } else {
            midlet.keyEvent(code, 0);
        }
    }

    protected void keyReleased(int code) {
        // -6 and -7 never send a release (1) or repeat (2), even when no command is bound and the
        // press went through as a plain key.
        if (dropKeys() || GameMenu.menuActive || code == -6 || code == -7) {
            return;
        }
        midlet.keyEvent(code, 1);
    }

    protected void keyRepeated(int code) {
        if (dropKeys() || GameMenu.menuActive || code == -6 || code == -7) {
            return;
        }
        midlet.keyEvent(code, 2);
    }

    /** The canvas is back from another screen: the game resumes as after a pause, music included. */
    protected void showNotify() {
        midlet.lifecycleEvent(1);
    }

    /** A raw code as its keypad character: digits, '*' and '#' pass, arrows give 2/4/6/8, fire 5. */
    public static int toKeyCode(int raw) {
        if (raw >= '0' && raw <= '9' || raw == '*' || raw == '#') {
            return raw;
        }
        int action;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key,
            // and the raw code is then returned unchanged.
            action = current.getGameAction(raw);
        } catch (IllegalArgumentException e) {
            return raw;
        }
        switch (action) {
            case UP:
                return '2';
            case DOWN:
                return '8';
            case LEFT:
                return '4';
            case RIGHT:
                return '6';
            case FIRE:
                return '5';
            default:
                return raw;
        }
    }

    // ---- commands and soft keys

    public static void addCommand(int id, int textId, Image img, int type) {
        // Adding an id that is already present replaces its entry.
        commands.put(new Integer(id), new Object[]{new Integer(textId), img, new Integer(type)});
    }

    /** The command's type: 0 select, 2 back, others plain; -1 for an unknown id. */
    public static int getCommandType(int cmd) {
        Object[] e = (Object[]) commands.get(new Integer(cmd));
        return e == null ? -1 : ((Integer) e[2]).intValue();
    }

    public static void setSoftKey(int cmd, int pos) {
        // pos must be 0 or 1, and cmd -1 clears that key.
        softKeys[pos] = cmd;
    }

    public static void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    public static int getSoftKeyHeight() {
        return barHeight;
    }

    // ---- resources and texts

    /** The whole JAR resource /r/&lt;hex id&gt;, or null if it is missing. */
    public static byte[] loadBytes(int id) {
        // The id is written in lower-case hex, so id 26 reads /r/1a.
        return readAll("/r/" + Integer.toHexString(id));
    }

    private static byte[] readAll(String name) {
        InputStream in = Platform.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads in 1 KB pieces until the end of the stream; a read error gives null, the same
            // as a missing entry.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static DataReader openResource(int id) {
        byte[] b = loadBytes(id);
        // A missing resource makes b null, so b.length throws NullPointerException; loadImage has
        // the same precondition.
        return ByteStreamReader.wrap(b, 0, b.length);
    }

    public static DataInputStream openStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(loadBytes(id)));
    }

    /** An encoded (PNG) image resource. */
    public static Image loadImage(int id) {
        byte[] b = loadBytes(id);
        return Image.createImage(b, 0, b.length);
    }

    /** Line id of /text.txt (UTF-8, read once); null outside the table. */
    public static String getText(int id) {
        if (texts == null) {
            loadTexts();
        }
        // Negative or too-large ids give null, which drawSoftKey treats as no label.
        return id < 0 || id >= texts.length ? null : texts[id];
    }

    private static void loadTexts() {
        String s = "";
        byte[] b = readAll("/text.txt");
        if (b != null) {
            try {
                s = new String(b, "UTF-8");
            } catch (IOException e) {
            }
        }
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        int end;
        // Only text ended by '\n' becomes a line: anything after the last newline is left out, and
        // a '\r' before a newline stays in its line.
        while ((end = s.indexOf('\n', start)) != -1) {
            lines.addElement(s.substring(start, end));
            start = end + 1;
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    /** Replaces {0}..{8} in pattern by args[n]. */
    public static String format(String pattern, String[] args) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            // Only single-digit placeholders match. With args {"3", "5"}, "{1} of {0}" gives "5 of
            // 3", while a digit at or past args.length leaves the placeholder as text.
            if (c == '{' && i + 2 < pattern.length() && pattern.charAt(i + 2) == '}') {
                int n = pattern.charAt(i + 1) - '0';
                if (n >= 0 && n < args.length) {
                    sb.append(args[n]);
                    i += 3;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    // ---- records

    /** Record 1 of the store name, or null when there is none. */
    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            // With false, a missing store throws; that is caught and returns null, as is a missing
            // record 1.
            rs = RecordStore.openRecordStore(name, false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Writes data as record id of the store name; null data deletes the store. */
    public static void saveRecord(String name, byte[] data, int id) {
        if (data == null) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            return;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // Ids at or past the next free id are added and take the store's next id instead; a
            // new store's next id is 1, so id 1 becomes record 1.
            if (rs.getNextRecordID() <= id) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---- sound (state only)

    /** loops -1 repeats for ever. */
    public static void playMusic(int id, int loops) {
        // Only the id is recorded, and loops is ignored.
        music = id;
    }

    /** Effects pass id -1: there is no effect to play. */
    public static void playSound(int id, int loops) {
    }

    public static void stopMusic() {
        music = -1;
    }

    public static void stopSound() {
    }

    public static void stopAll() {
        stopMusic();
        stopSound();
    }

    public static int getVolume() {
        return volume;
    }

    public static void setVolume(int v) {
        volume = v;
    }

    public static void vibrate(int ms) {
        // Passed to Display.vibrate for ms milliseconds, on the MIDlet that init stored.
        Display.getDisplay(midlet).vibrate(ms);
    }
}
