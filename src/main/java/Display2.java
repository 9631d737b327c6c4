/*
 * Models one menu page or dialog as parallel per-slot arrays: configure sizes them, the set and
 * add methods fill them, build lays them out and paint draws them. The host passes key presses and
 * command ids to keyEvent, then polls update, which hands back and clears the single pending
 * result. The layout is cached per width, and every change to text, fonts or items sets
 * layoutWidth to -1 so the next build, paint or showSelection lays out again. The static half
 * holds level unlock and best-result arrays, the shared fonts and sprites, and the GameScreen host
 * used by page 101's level carousel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A page or dialog: a title, a row of item slots (entries, text paragraphs, options and ranges) and
 * two soft-key commands. Every menu page, popup and in-game dialog is one. The statics hold the
 * level progress that GameScreen saves, and the fonts and sprites shared by all pages.
 */
public final class Display2 {

    /** Per level: 0 locked, 1 unlocked. Saved as the first byte per level. */
    public static byte[] levelProgress = new byte[44];

    /** Per level: the best result in percent. Saved as the second byte per level. */
    public static byte[] levelBest = new byte[44];

    /** Levels per world. */
    public static final int groupSize = 11;

    /** Per level: 2 boss, 3 bonus, 0 plain. */
    public static final byte[] levelTypes = {
        0, 0, 2, 0, 3, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 3,
        0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 3,
        0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 3
    };

    /** Award icons 0..12 and the locked icon at 13. */
    public static Sprite[] levelIcons;

    /** The rating icon of drawLevelRating; may be null. */
    public static Sprite ratingIcon;

    /** While set, no widget registers its soft keys with Platform. */
    public static boolean suppressSoftKeys;

    /**
     * Level shown on page 101. setCurrentLevel clamps it to 0..highestLevel, while change moves it
     * over the full 0..43 range, locked levels included.
     */
    private static int currentLevel;

    /**
     * GameScreen host. paint on page 101 calls its drawCursor, so it must be set before that page
     * is painted.
     */
    private static GameScreen listener;

    /**
     * The defaults are copied into each new widget's font fields when it is constructed, so
     * setDefaultFonts must run before widgets are created; later calls do not reach existing
     * widgets.
     */
    private static Font2 defaultTitleFont;

    private static Font2 defaultItemFont;

    private static Font2 defaultAccentFont;

    // The bars behind the selected entry, each a left end, a middle and a right end: the first on
    // pages, the second in dialogs (styles 4 and 5).
    private static Sprite[] bars;

    /**
     * Margin in pixels around the content, and the left indent of lines that are not centred.
     */
    private static final int PAD = 4;

    /**
     * Spacing between an icon and its text, between items, and the inset of the dimmed panel.
     */
    private static final int GAP = 2;

    // Item types
    private static final int ENTRY = 0;

    /**
     * A choice whose value indexes options.
     */
    private static final int OPTION = 1;

    /**
     * A slider whose value runs from 0 to maxes.
     */
    private static final int RANGE = 2;

    /**
     * Page identifier. 101 turns on the level carousel and makes 4/6 step the level instead of
     * item values.
     */
    private int id;

    private int layoutFlags;

    /**
     * 4 and 5 draw an opaque framed box and use the dialog bar, 2 draws no background, and any
     * other value gets the translucent panel.
     */
    private int style;

    private String title;

    private Sprite titleSprite;

    private Image titleImage;

    /**
     * Soft-key command ids, left then right. keyEvent accepts only these ids as type-3 commands.
     */
    private int[] commands = {-1, -1};

    private Font2 titleFont = defaultTitleFont;

    private Font2 itemFont = defaultItemFont;

    private Font2 accentFont = defaultAccentFont;

    /**
     * Number of slots; after configure, every per-slot array below has this length.
     */
    private int count;

    /**
     * A slot set to false keeps a top in the layout but takes no height, is never painted and
     * cannot be selected.
     */
    private boolean[] present;

    /**
     * 0 is a selectable entry and 1 a paragraph. It matters only for ENTRY, because options and
     * ranges are selectable whatever their kind.
     */
    private int[] kinds;

    private int[] types;

    private String[] texts;

    /**
     * Per slot: index 0 is the normal icon, and index 1, when present, is the icon shown while
     * selected.
     */
    private Image[][] images;

    private Sprite[] sprites;

    /**
     * Action that update reports when the slot fires or its value changes; a value below 0 means
     * none.
     */
    private int[] actions;

    /**
     * Option labels per slot. A null label falls back to optionImages at the same index.
     */
    private String[][] options;

    private Image[][] optionImages;

    /**
     * One sprite per option slot, drawn with the value as its frame.
     */
    private Sprite[] optionSprites;

    /**
     * Option index or range value; plain entries do not use it.
     */
    private int[] values;

    /**
     * Range maximum, and also the number of cells drawn.
     */
    private int[] maxes;

    private int x;

    private int y;

    private int width;

    private int height;

    /**
     * Slot index. When the page has no selectable slot it points at an unselectable one, and 2/8
     * then scroll instead.
     */
    private int selection;

    /**
     * Pixels by which the content is shifted up. showSelection keeps it within 0..contentHeight -
     * viewHeight.
     */
    private int scroll;

    private boolean active = true;

    /**
     * At most one result waits for update, and a newer event overwrites an older one.
     */
    private int[] pending;

    // Layout for layoutWidth; -1 when it must be built again.
    private int layoutWidth = -1;

    private String[] titleLines;

    private int titleHeight;

    /**
     * Offset of the carousel from the content top; build sets it only on page 101.
     */
    private int carouselTop;

    /**
     * Wrapped rows per slot; the array is empty for absent or textless slots.
     */
    private String[][] lines;

    /**
     * Per-slot offset from the content top, before scrolling.
     */
    private int[] tops;

    private int[] heights;

    /**
     * Total laid-out height, including PAD at the top and at the bottom.
     */
    private int contentHeight;

    // ---- statics: skin, fonts, host

    // The pages draw with plain fills: they have no place for the logo and the skin parts.
    public static void show(Sprite s) {
    }

    public static void showWithHeader(Sprite[] parts, Sprite header) {
    }

    public static void setRatingIcon(Sprite s) {
        ratingIcon = s;
    }

    /**
     * paintBar draws frames 0, 1 and 2 of whichever sprite is chosen, so both sprites need at
     * least three frames.
     */
    public static void setSelectionBars(Sprite a, Sprite b) {
        bars = new Sprite[]{a, b};
    }

    /**
     * Page 101 reads index 13 in build and again when it paints a locked level, so the array needs
     * at least 14 entries before that page is laid out.
     */
    public static void setLevelIcons(Sprite[] icons) {
        levelIcons = icons;
    }

    public static void setDefaultFonts(Font2 title, Font2 item, Font2 accent) {
        defaultTitleFont = title;
        defaultItemFont = item;
        defaultAccentFont = accent;
    }

    public static void setListener(GameScreen host) {
        listener = host;
    }

    // ---- statics: level progress

    public static int getCurrentLevel() {
        return currentLevel;
    }

    /**
     * Clamped to the playable range, so 44 gives the furthest unlocked level.
     */
    public static void setCurrentLevel(int level) {
        // Example: with levels 0..6 unlocked, highestLevel returns 6, so 44 gives 6 and -3 gives
        // 0.
        int highest = highestLevel();
        currentLevel = level < 0 ? 0 : level > highest ? highest : level;
    }

    /**
     * Levels 0 to level become unlocked.
     */
    public static void setHighestLevel(int level) {
        // Only zero entries are raised to 1, so any non-zero value already stored is kept. level
        // must be at most 43.
        for (int i = 0; i <= level; i++) {
            if (levelProgress[i] == 0) {
                levelProgress[i] = 1;
            }
        }
    }

    /**
     * True when percent beats the level's best, which is then stored.
     */
    public static boolean recordResult(int level, int percent) {
        // A tie returns false and keeps the old best.
        if (percent > levelBest[level]) {
            levelBest[level] = (byte) percent;
            return true;
        }
        return false;
    }

    public static void unlockNext(int level) {
        // Unlocks just this one level, unlike setHighestLevel, which fills every level up to its
        // argument.
        levelProgress[level] = 1;
    }

    public static void unlockAll() {
        // Passes the last index, 43, so every zero entry becomes 1.
        setHighestLevel(levelProgress.length - 1);
    }

    /**
     * The level's rating: one icon per fifth of its best result, spacing apart from x.
     */
    public static void drawLevelRating(Graphics g, int x, int y, int spacing, int level) {
        if (ratingIcon == null) {
            return;
        }
        // Integer division rounds down: a best of 79 gives 79*5/100 = 3 icons, and 100 gives 5.
        int filled = levelBest[level] * 5 / 100;
        for (int i = 0; i < filled; i++) {
            ratingIcon.drawTo(g, x + i * spacing, y);
        }
    }

    // Level 0 is always playable.
    private static boolean isLocked(int level) {
        return level != 0 && levelProgress[level] == 0;
    }

    private static int highestLevel() {
        // The highest index with non-zero progress, or 0 when there is none, whatever gaps lie
        // below it.
        int highest = 0;
        for (int i = 0; i < levelProgress.length; i++) {
            if (levelProgress[i] != 0) {
                highest = i;
            }
        }
        return highest;
    }

    // ---- setup

    /**
     * Layout bit 0 centres the lines, bit 1 centres the content vertically.
     */
    public void configure(int id, int count, int layout) {
        // Every per-slot array is replaced, so items, values and the selection from an earlier
        // configure are lost and all slots start absent. The title, style, fonts and soft keys
        // carry over.
        this.id = id;
        this.count = count;
        this.layoutFlags = layout;
        present = new boolean[count];
        kinds = new int[count];
        types = new int[count];
        texts = new String[count];
        images = new Image[count][];
        sprites = new Sprite[count];
        actions = new int[count];
        options = new String[count][];
        optionImages = new Image[count][];
        optionSprites = new Sprite[count];
        values = new int[count];
        maxes = new int[count];
        selection = 0;
        scroll = 0;
        pending = null;
        layoutWidth = -1;
    }

    public int getId() {
        return id;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getStyle() {
        return style;
    }

    public void setTitle(String text, Sprite sprite, int style) {
        // Clears any title image. build and paint prefer a sprite, then an image, then the text.
        title = text;
        titleSprite = sprite;
        titleImage = null;
        layoutWidth = -1;
    }

    public void setTitleImage(String text, Image image, int style) {
        title = text;
        titleImage = image;
        titleSprite = null;
        layoutWidth = -1;
    }

    /**
     * Puts cmd on soft key pos (0 left, 1 right), -1 for none, and registers it with Platform.
     */
    public void setSoftKey(int cmd, int pos) {
        // pos must be 0 or 1. commands keeps the id even while soft keys are suppressed, so
        // registerSoftKeys can send it later.
        commands[pos] = cmd;
        if (!suppressSoftKeys) {
            Platform.setSoftKey(cmd, pos);
        }
    }

    public void setFonts(Font2 title, Font2 item, Font2 accent) {
        // A null argument keeps that font, so one font can be changed on its own. The layout is
        // rebuilt because line heights and wrapping depend on the fonts.
        if (title != null) {
            titleFont = title;
        }
        if (item != null) {
            itemFont = item;
        }
        if (accent != null) {
            accentFont = accent;
        }
        layoutWidth = -1;
    }

    /**
     * kind 0 is a selectable entry, kind 1 a text paragraph. A null text with no image leaves the
     * slot absent.
     */
    public void setItem(int idx, int kind, String text, Image[] imgs, int action) {
        // An image array counts only if one of its elements is non-null, so an array of nulls with
        // no text leaves the slot absent.
        boolean hasImage = false;
        for (int i = 0; imgs != null && i < imgs.length; i++) {
            hasImage |= imgs[i] != null;
        }
        putItem(idx, kind, ENTRY, text, action, text != null || hasImage);
        // Assigned after putItem, because putItem clears images.
        images[idx] = imgs;
    }

    public void setSpriteItem(int idx, int kind, String text, Sprite sprite, int action) {
        putItem(idx, kind, ENTRY, text, action, text != null || sprite != null);
        sprites[idx] = sprite;
    }

    /**
     * Replaces only the icon.
     */
    public void setItemSprite(int idx, Sprite sprite) {
        // Item widths depend on the icon, so the layout is marked for rebuilding.
        sprites[idx] = sprite;
        layoutWidth = -1;
    }

    /**
     * A choice: 4/6 cycle the options, getValue is the option index.
     */
    public void addOption(int idx, String label, Image[] labelImgs, String[] opts, Image[] optImgs, int action) {
        // Options are always present and of kind 0, so they can be selected even with a null
        // label. The value starts at 0, the first option.
        putItem(idx, 0, OPTION, label, action, true);
        images[idx] = labelImgs;
        options[idx] = opts;
        optionImages[idx] = optImgs;
    }

    public void addSpriteOption(int idx, String label, Sprite labelSprite, String[] opts, Sprite optSprite, int action) {
        putItem(idx, 0, OPTION, label, action, true);
        sprites[idx] = labelSprite;
        options[idx] = opts;
        optionSprites[idx] = optSprite;
    }

    /**
     * A slider from 0 to max: 4/6 change it.
     */
    public void addRange(int idx, String label, Image[] imgs, int value, int max, int action) {
        // value is stored as given; change clamps it to 0..max only once the user moves it.
        putItem(idx, 0, RANGE, label, action, true);
        images[idx] = imgs;
        values[idx] = value;
        maxes[idx] = max;
    }

    public void addSpriteRange(int idx, String label, Sprite sprite, int value, int max, int action) {
        putItem(idx, 0, RANGE, label, action, true);
        sprites[idx] = sprite;
        values[idx] = value;
        maxes[idx] = max;
    }

    private void putItem(int idx, int kind, int type, String text, int action, boolean shown) {
        // Every per-slot field is reset first, so a slot reused with another type keeps no old
        // options, images or values; callers then set the fields of their own type.
        present[idx] = shown;
        kinds[idx] = kind;
        types[idx] = type;
        texts[idx] = text;
        actions[idx] = action;
        images[idx] = null;
        sprites[idx] = null;
        options[idx] = null;
        optionImages[idx] = null;
        optionSprites[idx] = null;
        values[idx] = 0;
        maxes[idx] = 0;
        layoutWidth = -1;
    }

    public int getValue(int idx) {
        return values[idx];
    }

    public void setValue(int idx, int value) {
        // Neither clamps the value nor queues an action.
        values[idx] = value;
    }

    public int getSelection() {
        return selection;
    }

    /**
     * Clamps idx and moves on to the next selectable slot, or back to the previous one.
     */
    public void setSelection(int idx) {
        // With no slots the selection stays as it is.
        if (count == 0) {
            return;
        }
        // Example: count 5, slots 3 and 4 unselectable, idx 7. idx clamps to 4, the forward search
        // reaches 5, and the backward search stops at 2.
        idx = idx < 0 ? 0 : idx >= count ? count - 1 : idx;
        int i = idx;
        while (i < count && !isSelectable(i)) {
            i++;
        }
        if (i == count) {
            i = idx;
            while (i >= 0 && !isSelectable(i)) {
                i--;
            }
        }
        // When no slot is selectable, selection stays at the clamped idx.
        selection = i < 0 ? idx : i;
        showSelection();
    }

    // ---- placement

    public void setBounds(int x, int y, int w, int h) {
        // y also feeds viewHeight, which subtracts it from the free screen height.
        this.x = x;
        this.y = y;
        setSize(w, h);
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        // Rescrolls so the selection stays visible at the new size.
        showSelection();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Builds the layout again for the current width.
     */
    public void layout() {
        // With a zero width the rebuild waits until the next paint or showSelection.
        layoutWidth = -1;
        if (width > 0) {
            build(width);
        }
    }

    /**
     * The widest line, icon or bar plus the margins, at most maxW.
     */
    public int measureWidth(int maxW) {
        int w = 0;
        if (titleSprite != null) {
            w = titleSprite.getWidth();
        } else if (titleImage != null) {
            w = titleImage.getWidth();
        } else if (title != null) {
            w = widest(title, titleFont);
        }
        // Reserves room for the widest level label, arrows included, on the level page.
        if (id == 101) {
            w = Math.max(w, titleFont.stringWidth("< 44 >"));
        }
        for (int i = 0; i < count; i++) {
            if (!present[i]) {
                continue;
            }
            int iw = iconWidth(i);
            int tw = texts[i] == null ? 0 : widest(texts[i], fontFor(i));
            // GAP is added only when there is both an icon and text, which matches blockW in
            // paintItem.
            int row = iw > 0 && tw > 0 ? iw + GAP + tw : iw + tw;
            if (types[i] == OPTION && options[i] != null) {
                for (int k = 0; k < options[i].length; k++) {
                    if (options[i][k] != null) {
                        // Each option is measured as it is drawn, with its arrows, in the accent
                        // font.
                        row = Math.max(row, accentFont.stringWidth("< " + options[i][k] + " >"));
                    }
                }
            } else if (types[i] == RANGE) {
                // A range reserves one lineHeight per step, the largest cell paintItem draws.
                row = Math.max(row, maxes[i] * lineHeight());
            }
            w = Math.max(w, row);
        }
        // Example: a widest row of 100 with PAD 4 gives 108, which is returned unless maxW is
        // smaller.
        w += 2 * PAD;
        return w < maxW ? w : maxW;
    }

    /**
     * The content height at width w, at most maxH.
     */
    public int measureHeight(int w, int maxH) {
        // build caches for w, so a later paint at another width lays out again.
        build(w);
        return contentHeight < maxH ? contentHeight : maxH;
    }

    // ---- input and state

    /**
     * Type 0 press, 2 repeat (raw codes), 3 a command id; type 1 (release) is ignored.
     */
    public void keyEvent(int code, int type) {
        // Ignored while inactive or after close, because close nulls texts.
        if (!active || texts == null) {
            return;
        }
        if (type == 3) {
            // Only the ids on this widget's soft keys are accepted. Negative codes are rejected
            // first, so an empty key (-1) never matches.
            if (code < 0 || code != commands[0] && code != commands[1]) {
                return;
            }
            // A command of type 0 goes through fire, so the selected entry's action comes first;
            // any other type is reported back at once as {0, code}.
            if (Platform.getCommandType(code) == 0) {
                fire(code);
            } else {
                pending = new int[]{0, code};
            }
            return;
        }
        if (type != 0 && type != 2) {
            return;
        }
        int key = Platform.toKeyCode(code);
        if (key == '2') {
            move(-1);
        } else if (key == '8') {
            move(1);
        } else if (key == '4') {
            change(-1);
        } else if (key == '6') {
            change(1);
        } else if (key == '5' && type == 0) {
            // Only a press fires, not a repeat, so holding 5 triggers once. It acts like the left
            // soft key.
            fire(commands[0]);
        }
    }

    // A fired entry gives its action; with nothing to fire, the command cmd is reported.
    private void fire(int cmd) {
        if (id == 101 && isLocked(currentLevel)) {
            // A locked level cannot be started.
            return;
        }
        // An entry with an action queues {1, action}, and an option cycles forward as 6 would.
        // Anything else, including a range or a paragraph, falls through and reports cmd.
        if (isSelectable(selection)) {
            if (types[selection] == ENTRY && actions[selection] >= 0) {
                pending = new int[]{1, actions[selection]};
                return;
            }
            if (types[selection] == OPTION) {
                change(1);
                return;
            }
        }
        // cmd is -1 when the left key is empty, and then 5 on a slot that does not fire has no
        // effect.
        if (cmd >= 0) {
            pending = new int[]{0, cmd};
        }
    }

    // 2/8: the previous or next selectable slot, wrapping; a page without one scrolls a line.
    private void move(int dir) {
        // With no selectable slot the page is read-only text: each 2/8 press scrolls one line, and
        // showSelection clamps the result.
        if (!isSelectable(selection)) {
            scroll += dir * lineHeight();
            showSelection();
            return;
        }
        int i = selection;
        do {
            // Adding count before the modulo keeps the index non-negative when dir is -1 at slot
            // 0. The loop ends because the current slot is itself selectable.
            i = (i + dir + count) % count;
        } while (!isSelectable(i));
        // Past the last entry, paragraphs still below the view scroll in before the selection wraps.
        int max = contentHeight - viewHeight();
        // When moving down, i <= selection means the search wrapped. Each press then scrolls one
        // line until max is reached, but only while the last slot is present and lies below the
        // selection.
        if (dir > 0 && i <= selection && scroll < max && present[count - 1] && count - 1 > selection) {
            scroll = Math.min(scroll + lineHeight(), max);
            return;
        }
        selection = i;
        showSelection();
    }

    // 4/6: the level on the level page, else the option or range value.
    private void change(int dir) {
        if (id == 101) {
            // Steps onto locked levels too, and fire refuses to start them. The carousel stops at
            // both ends rather than wrapping.
            int level = currentLevel + dir;
            if (level >= 0 && level < levelProgress.length) {
                currentLevel = level;
            }
            return;
        }
        // Entries and unselectable slots have no value to change.
        if (!isSelectable(selection) || types[selection] == ENTRY) {
            return;
        }
        int i = selection;
        int v = values[i];
        if (types[i] == OPTION) {
            int n = options[i] == null ? 0 : options[i].length;
            if (n == 0) {
                return;
            }
            // Options wrap: with 3 options, 2 plus 1 gives 0 and 0 minus 1 gives 2.
            v = (v + dir + n) % n;
        } else {
            v += dir;
            // Ranges stop at their ends, so 0 minus 1 stays 0.
            v = v < 0 ? 0 : v > maxes[i] ? maxes[i] : v;
        }
        // Only a real change queues the action, so pressing at a range limit reports nothing.
        if (v != values[i]) {
            values[i] = v;
            if (actions[i] >= 0) {
                pending = new int[]{1, actions[i]};
            }
        }
    }

    /**
     * Returns the pending result once: {1, action} for a fired entry or a changed value, {0, cmd}
     * for one of this widget's commands; otherwise null.
     */
    public int[] update(int ms) {
        // Advances only the title sprite and the selected slot's sprite by ms; the sprites of
        // other slots are not advanced here.
        if (titleSprite != null) {
            titleSprite.update(ms);
        }
        if (isSelectable(selection) && sprites[selection] != null) {
            sprites[selection].update(ms);
        }
        // Read and clear, so each result is delivered once.
        int[] result = pending;
        pending = null;
        return result;
    }

    /**
     * The page became current: its commands go to the soft keys again.
     */
    public void enter() {
        refresh();
    }

    /**
     * While inactive the widget ignores keys; becoming active registers its commands again.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            registerSoftKeys();
        }
    }

    /**
     * Drops a result still waiting from before the pause.
     */
    public void pause() {
        pending = null;
    }

    /**
     * The order matters: showSelection reads the freshly built layout.
     */
    public void refresh() {
        layout();
        showSelection();
        registerSoftKeys();
    }

    private void registerSoftKeys() {
        if (!suppressSoftKeys) {
            Platform.setSoftKey(commands[0], 0);
            Platform.setSoftKey(commands[1], 1);
        }
    }

    /**
     * Safe to call twice.
     */
    public void close() {
        // With texts null, keyEvent, paint, build and showSelection all return early, until
        // configure runs again.
        count = 0;
        texts = null;
        title = null;
        titleSprite = null;
        titleImage = null;
        pending = null;
        layoutWidth = -1;
    }

    // ---- painting

    public void paint(Graphics g) {
        paint(g, x, y);
    }

    /**
     * Draws at px, py with the widget's size: title, the level carousel on page 101, then the
     * items, scrolled and clipped above the soft-key bar.
     */
    public void paint(Graphics g, int px, int py) {
        if (texts == null || width <= 0) {
            return;
        }
        // Usually returns at once, because the layout is cached for this width.
        build(width);
        int view = viewHeight();
        // The caller's clip is saved here and restored after the items, because clipRect below can
        // only narrow it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int top = py - scroll;
        if ((layoutFlags & 2) != 0 && contentHeight < view) {
            // Layout bit 1 centres short content in the view and ignores scroll. Example: view 200
            // and content 120 put the top 40 pixels down.
            top = py + (view - contentHeight >> 1);
        }
        // Dialog styles fill and frame the whole box, opaque.
        if (style == 4 || style == 5) {
            g.setColor(0x0A5F8C);
            g.fillRect(px, py, width, height);
            g.setColor(0xFFFFFF);
            g.drawRect(px, py, width - 1, height - 1);
        } else if (style != 2) {
            // A dimmed panel behind the content keeps the text readable on any background.
            int panelTop = top > py ? top : py;
            // The panel covers only the visible part of the content: from the later of the content
            // top and py down to the earlier of the content bottom and the view bottom.
            int panelH = Math.min(top + contentHeight, py + view) - panelTop;
            int panelW = width - 2 * GAP;
            if (panelH > 0 && panelW > 0) {
                Canvas c = Platform.getCanvas();
                // An alpha below 255 sends Canvas.fillRect down its translucent image path.
                c.setAlphaColor(0x80000000);
                c.fillRect(px + GAP, panelTop, panelW, panelH);
            }
        }
        // Items that cross the soft-key bar or the bottom edge of the box are cut off here.
        g.clipRect(px, py, width, view);
        int centre = px + (width >> 1);
        int ty = top + PAD;
        if (titleSprite != null) {
            titleSprite.drawTo(g, centre - (titleSprite.getWidth() >> 1), ty);
        } else if (titleImage != null) {
            g.drawImage(titleImage, centre, ty, Graphics.TOP | Graphics.HCENTER);
        } else if (titleLines != null) {
            for (int i = 0; i < titleLines.length; i++) {
                titleFont.drawText(g, titleLines[i], centre, ty + i * titleFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (id == 101) {
            // carouselTop comes from build and is relative to the content top.
            paintCarousel(g, px, top + carouselTop);
        }
        for (int i = 0; i < count; i++) {
            int iy = top + tops[i];
            // Only items that overlap the view are drawn, and absent slots never are.
            if (present[i] && iy < py + view && iy + heights[i] > py) {
                paintItem(g, i, px, iy);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // Drawn after the clip is restored, so the cursor can sit on the view's bottom edge,
        // outside the item area.
        if (id == 101) {
            listener.drawCursor(g, centre, py + view);
        }
    }

    // The level number with arrows where there are more levels, then its rating or the lock.
    private void paintCarousel(Graphics g, int px, int cy) {
        int centre = px + (width >> 1);
        int level = currentLevel;
        // Level numbers are 1-based and padded to two digits: index 8 shows 09 and index 9 shows
        // 10.
        titleFont.drawText(g, (level < 9 ? "0" : "") + (level + 1), centre, cy, Graphics.TOP | Graphics.HCENTER);
        if (level > 0) {
            titleFont.drawText(g, "<", px + PAD, cy, Graphics.TOP | Graphics.LEFT);
        }
        // The right arrow shows up to the last index, whether or not the next level is unlocked.
        if (level < levelProgress.length - 1) {
            titleFont.drawText(g, ">", px + width - PAD, cy, Graphics.TOP | Graphics.RIGHT);
        }
        cy += titleFont.getHeight() + GAP;
        if (isLocked(level)) {
            levelIcons[13].drawTo(g, centre - (levelIcons[13].getWidth() >> 1), cy);
        } else if (ratingIcon != null) {
            int spacing = ratingIcon.getWidth() + GAP;
            // The row is centred as if all five icons were shown, even when fewer are filled.
            drawLevelRating(g, centre - (5 * spacing >> 1), cy, spacing, level);
        }
    }

    private void paintItem(Graphics g, int i, int px, int iy) {
        boolean selected = i == selection && isSelectable(i);
        // The selected slot is drawn in accentFont and every other slot in itemFont.
        Font2 font = selected ? accentFont : itemFont;
        int lh = lineHeight();
        String[] rows = lines[i];
        int textW = 0;
        // The block width comes from the widest row in the drawing font, so the bar fits the text.
        for (int k = 0; k < rows.length; k++) {
            textW = Math.max(textW, font.stringWidth(rows[k]));
        }
        int iconW = iconWidth(i);
        int blockW = iconW > 0 && textW > 0 ? iconW + GAP + textW : iconW + textW;
        boolean centred = (layoutFlags & 1) != 0;
        // Layout bit 0 centres the icon-and-text block; otherwise the block starts at PAD.
        int bx = centred ? px + (width - blockW >> 1) : px + PAD;
        if (selected) {
            // The bar is centred on the first line, and its end caps sit just outside the block.
            paintBar(g, bars[style == 4 || style == 5 ? 1 : 0], bx, iy + (lh >> 1), blockW);
        }
        // A sprite icon takes priority over the image pair.
        if (sprites[i] != null) {
            sprites[i].drawTo(g, bx, iy);
        } else {
            Image img = icon(i, selected);
            if (img != null) {
                g.drawImage(img, bx, iy, Graphics.TOP | Graphics.LEFT);
            }
        }
        int tx = iconW > 0 ? bx + iconW + GAP : bx;
        for (int k = 0; k < rows.length; k++) {
            // Without an icon, centred text is centred line by line. With an icon the lines stay
            // left-aligned after it.
            if (centred && iconW == 0) {
                font.drawText(g, rows[k], px + (width >> 1), iy + k * lh, Graphics.TOP | Graphics.HCENTER);
            } else {
                font.drawText(g, rows[k], tx, iy + k * lh, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The value row is the last lineHeight of the slot, the row build added for options and
        // ranges.
        int vy = iy + heights[i] - lh;
        if (types[i] == OPTION) {
            int v = values[i];
            if (optionSprites[i] != null) {
                // The value is the frame index.
                optionSprites[i].setFrame(v);
                optionSprites[i].drawTo(g, tx, vy);
            } else if (options[i] != null && v < options[i].length) {
                // A null option string falls back to optionImages at the same index.
                if (options[i][v] != null) {
                    String s = "< " + options[i][v] + " >";
                    if (centred) {
                        font.drawText(g, s, px + (width >> 1), vy, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        font.drawText(g, s, tx, vy, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (optionImages[i] != null && v < optionImages[i].length && optionImages[i][v] != null) {
                    g.drawImage(optionImages[i][v], tx, vy, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (types[i] == RANGE && maxes[i] > 0) {
            int n = maxes[i];
            // Each step gets a cell no taller than a line, narrowed so all cells fit. Example: max
            // 10 at width 88 gives min(lh, 8).
            int cell = Math.min(lh, (width - 2 * PAD) / n);
            int barX = centred ? px + (width - n * cell >> 1) : tx;
            for (int k = 0; k < n; k++) {
                // Steps below the value are filled and the rest outlined; the 1-pixel inset leaves
                // a gap between cells.
                if (k < values[i]) {
                    g.setColor(selected ? 0xFFAF21 : 0xFFFFFF);
                    g.fillRect(barX + k * cell + 1, vy + 1, cell - 2, lh - 2);
                } else {
                    g.setColor(0xFFFFFF);
                    g.drawRect(barX + k * cell + 1, vy + 1, cell - 3, lh - 3);
                }
            }
        }
    }

    // The left end before x, the middle repeated over w and the right end after it, centred on cy.
    private static void paintBar(Graphics g, Sprite bar, int x, int cy, int w) {
        bar.setFrame(0);
        int y = cy - (bar.getHeight() >> 1);
        bar.drawTo(g, x - bar.getWidth(), y);
        bar.setFrame(1);
        // The middle frame repeats in steps of its own width and can run past w; the right cap is
        // drawn from x + w.
        for (int k = 0; k < w; k += bar.getWidth()) {
            bar.drawTo(g, x + k, y);
        }
        bar.setFrame(2);
        bar.drawTo(g, x + w, y);
    }

    // ---- layout

    // Entries and paragraphs take turns down the page; option and range items add a value row.
    private void build(int w) {
        // Cached per width, and a null texts means the widget is closed.
        if (w == layoutWidth || texts == null) {
            return;
        }
        layoutWidth = w;
        // Text wraps inside PAD on both sides.
        int textW = w - 2 * PAD;
        int lh = lineHeight();
        int ty = PAD;
        titleLines = null;
        titleHeight = 0;
        if (titleSprite != null) {
            titleHeight = titleSprite.getHeight();
        } else if (titleImage != null) {
            titleHeight = titleImage.getHeight();
        } else if (title != null) {
            titleLines = wrap(title, titleFont.font, textW);
            titleHeight = titleLines.length * titleFont.getHeight();
        }
        if (titleHeight > 0) {
            // A title, when there is one, is followed by two GAPs.
            ty += titleHeight + 2 * GAP;
        }
        if (id == 101) {
            carouselTop = ty;
            // The carousel takes the label line and a GAP, then a row as tall as the tallest of a
            // line, the lock icon and the rating icon, then two more GAPs.
            int row = Math.max(lh, levelIcons[13].getHeight());
            if (ratingIcon != null) {
                row = Math.max(row, ratingIcon.getHeight());
            }
            ty += titleFont.getHeight() + GAP + row + 2 * GAP;
        }
        lines = new String[count][];
        tops = new int[count];
        heights = new int[count];
        for (int i = 0; i < count; i++) {
            tops[i] = ty;
            // An absent slot gets an empty row list so paint can read lines[i] without checks; it
            // adds neither height nor a gap.
            if (!present[i]) {
                lines[i] = new String[0];
                continue;
            }
            int iconW = iconWidth(i);
            // Text beside an icon wraps in the width left after the icon and a GAP. Selectable
            // slots wrap in the accent font.
            lines[i] = texts[i] == null ? new String[0] : wrap(texts[i], fontFor(i).font, iconW > 0 ? textW - iconW - GAP : textW);
            int h = lines[i].length * lh;
            int iconH = iconHeight(i);
            // A tall icon sets the height when the text is short.
            if (iconH > h) {
                h = iconH;
            }
            if (types[i] != ENTRY) {
                // Options and ranges get one more line below for their value row.
                h += lh;
            }
            heights[i] = h;
            ty += h + GAP;
        }
        // Example: a title 20 high and one single-line entry with lh 12 take ty through 4, 28 and
        // 42, so contentHeight is 42 - 2 + 4 = 44.
        contentHeight = ty - GAP + PAD;
    }

    // Keeps the selected slot in view; the first one also shows what is above it.
    private void showSelection() {
        if (texts == null || width <= 0) {
            return;
        }
        build(width);
        int view = viewHeight();
        // max is negative when the content fits, and the clamps at the end then leave scroll at 0.
        int max = contentHeight - view;
        if (isSelectable(selection)) {
            int t = tops[selection];
            // The bottom includes PAD so the selection keeps a margin from the view edge.
            int b = t + heights[selection] + PAD;
            int first = 0;
            // Ends because the selection itself is selectable.
            while (!isSelectable(first)) {
                first++;
            }
            // Scrolling to 0 for the first selectable slot also brings the title and any
            // paragraphs above it into view.
            if (selection == first) {
                scroll = 0;
            }
            // Scrolls up to the slot's top, or down so its bottom fits. The bottom check runs
            // last, so for an item taller than the view its bottom is what shows.
            if (t - scroll < 0) {
                scroll = t;
            }
            if (b - scroll > view) {
                scroll = b - view;
            }
        }
        scroll = scroll > max ? max : scroll;
        scroll = scroll < 0 ? 0 : scroll;
    }

    // The height left above the soft-key bar.
    private int viewHeight() {
        // The view ends at the soft-key bar or at the widget's own height, whichever comes first.
        int h = Platform.getScreenHeight() - Platform.getSoftKeyHeight() - y;
        return h < height ? h : height;
    }

    private boolean isSelectable(int i) {
        // Options and ranges are selectable whatever their kind; entries only with kind 0.
        return i >= 0 && i < count && present[i] && (kinds[i] == 0 || types[i] != ENTRY);
    }

    private Font2 fontFor(int i) {
        // Layout wraps selectable slots in the accent font.
        return isSelectable(i) ? accentFont : itemFont;
    }

    private int lineHeight() {
        // One line height for every item, the taller of the two fonts, so rows keep their height
        // when the selection swaps the font.
        return Math.max(itemFont.getHeight(), accentFont.getHeight());
    }

    // The first image, or the second one while selected when there is one.
    private Image icon(int i, boolean selected) {
        Image[] imgs = images[i];
        if (imgs == null || imgs.length == 0) {
            return null;
        }
        if (selected && imgs.length > 1 && imgs[1] != null) {
            return imgs[1];
        }
        return imgs[0];
    }

    private int iconWidth(int i) {
        // Sprites take priority over images, as in paintItem.
        if (sprites[i] != null) {
            return sprites[i].getWidth();
        }
        // The width of the unselected image is used.
        Image img = icon(i, false);
        return img == null ? 0 : img.getWidth();
    }

    private int iconHeight(int i) {
        if (sprites[i] != null) {
            return sprites[i].getHeight();
        }
        Image img = icon(i, false);
        return img == null ? 0 : img.getHeight();
    }

    private static int widest(String text, Font2 font) {
        // An unbounded width splits only at explicit line breaks, so this gives the widest of
        // those lines.
        String[] rows = wrap(text, font.font, Integer.MAX_VALUE);
        int w = 0;
        for (int i = 0; i < rows.length; i++) {
            w = Math.max(w, font.stringWidth(rows[i]));
        }
        return w;
    }

    /**
     * Splits text into lines no wider than w: at the two characters backslash-n, else at the last
     * space, else between characters.
     */
    static String[] wrap(String text, Font font, int w) {
        // start is the first character of the current line, and space is the last space seen in
        // it.
        Vector rows = new Vector();
        int len = text.length();
        int start = 0;
        int space = -1;
        int i = 0;
        while (i < len) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < len && text.charAt(i + 1) == 'n') {
                rows.addElement(text.substring(start, i));
                i += 2;
                start = i;
                // Resetting space stops a later break from falling back before the new line.
                space = -1;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            // i > start keeps at least one character per line, so a single glyph wider than w
            // still moves the loop on.
            if (i > start && font.stringWidth(text.substring(start, i + 1)) > w) {
                // Breaks at the last space and drops it. Example: "ab cde" where five characters
                // fit gives the rows "ab" and "cde".
                if (space > start) {
                    rows.addElement(text.substring(start, space));
                    start = space + 1;
                } else {
                    // With no usable space, the line is cut before the character that overflowed,
                    // which then starts the next line.
                    rows.addElement(text.substring(start, i));
                    start = i;
                }
                space = -1;
                // i is not advanced, so the overflowing character is measured again on the new
                // line.
                continue;
            }
            i++;
        }
        // The remainder always forms a last row, so empty text gives one empty row and a trailing
        // break gives an empty last row.
        rows.addElement(text.substring(start));
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }
}
