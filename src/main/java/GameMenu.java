import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The static fields below are shared by every screen; the instance fields hold only the "more
 * games" carousel state used by loadFrames, paintMenu and drawBouncer.
 */
public final class GameMenu implements UploadRankListener {
    public static boolean soundEnabled = true;
    public static int sentCount = 0;
    public static int mode = 2;
    public static boolean animEnabled = true;
    public static final int screenWidth = Platform.getScreenWidth();
    public static final int screenHeight = Platform.getScreenHeight();
    /**
     * Only a screen exactly 128 px wide counts as small; it selects the smaller header, row and
     * text gaps below.
     */
    private static boolean smallScreen = screenWidth == 128;
    private static int headerHeight = smallScreen ? 52 : 77;
    private static int rowGap = smallScreen ? 79 : 116;
    private static int textGap = smallScreen ? 37 : 54;
    /**
     * Example: on a 240x320 screen, (320 - 77 - 64) / 3 = 59, so menuOffsetX = 59 * 2 + 77 = 195;
     * on a 128x160 screen, (160 - 52 - 50) / 3 = 19 and menuOffsetX = 90.
     */
    private static int columnWidth = (screenHeight - headerHeight - (smallScreen ? 50 : 64)) / 3;
    private static int menuOffsetX = (columnWidth << 1) + headerHeight;
    /**
     * Step of the splash state machine in drawLogo; -1 once the splash has finished.
     */
    private static int logoState = 0;
    private static int logoTimer;
    /**
     * Shared by drawLogo, which counts it up to 100 to end the splash, and by paintMenu, which
     * uses it as the clock for the preview reveal and sets it back to 0 on each change of game.
     */
    private static int frameCounter = 0;
    public static Font font;
    private static int fontHeight;
    private static Image logoImage1;
    private static Image logoImage2;
    public static boolean canDraw;
    public static boolean splashDone;
    public static boolean exitRequested;
    public static int menuState;
    public static GameMenu instance;
    public static MessageManager messages;
    public static Graphics graphics;
    private static Image wallImage;
    public static int pendingKey;
    public static int keyHoldA;
    public static int keyHoldB;
    public static int keyHoldC;
    public static int keyHoldD;
    private static int titleY;
    public static boolean isFirstRun;
    public static boolean adUnlocked;
    private static boolean feeUnlocked;
    private static boolean moreGameOpened;
    public static boolean menuActive;
    public static int selectedLevel;
    public static UploadRankPanel animator;
    // The portal's score uploader and signed-in user: no player ever signs in here, so both stay null.
    public static ScoreUploader ranking;
    public static UserAccount account;
    /**
     * -1 means no view has focus; goBack, leaveRank and returnToRank put it back to -1, and
     * switchView sets it.
     */
    public int focusIndex = -1;
    public static boolean initialized;
    boolean flipped = false;
    /**
     * Ten slots filled by loadFrames from /moregame/0000.png to /moregame/0009.png; paintMenu uses
     * slot 0 for the bouncing arrows, 3 as a strip of 4x5 digit glyphs, 4 to 6 as one preview per
     * game and 9 as the scrolling banner.
     */
    private Image[] moreGameImages = new Image[10];
    /**
     * One-based choice of game, 1 to 3; the carousel wraps from 3 to 1 and from 1 to 3.
     */
    private int selectedIndex = 1;
    private int frameTick;
    /**
     * Three caption lines per game, indexed by selectedIndex - 1.
     */
    private String[][] menuItems = {{"是男人就别蜗居", "！是男人就给她", "建大楼筑爱巢！"}, {"与哆啦A梦和大", "雄一起勇闯白垩", "纪恐龙大世界！"}, {"一起疯狂打砖块", "火爆连击", "齐爽无比！"}};
    /**
     * The rectangle the trail runs around, set from the preview's position on the first paint that
     * shows it.
     */
    private int trackLeft = 0;
    private int trackTop = 0;
    private int trackRight = 0;
    private int trackBottom = 0;
    /**
     * Sixteen [x, y] points; index 0 is the head, and each other point follows one step behind the
     * point before it.
     */
    private int[][] particles;
    private int dx = 0;
    private int dy = 0;
    /**
     * Outward shift of the two arrows in drawBouncer, swinging between 0 and 5 px.
     */
    private int bounceOffset = 0;
    private int bounceStep = 1;
    /**
     * The banner starts 34 px in from the right edge, then scrolls left.
     */
    private int scrollX = screenWidth - 34;
    private static int cellWidth;
    private static int cellHeight;
    private static int cols;
    private static int rows;

    /**
     * Each resource is created only while it is still null, so repeated calls are harmless, but
     * loadSettings reads the record store again on every call.
     */
    public static void initResources() {
        if (logoImage2 == null) {
            try {
                logoImage1 = Image.createImage("/logo_12.png");
                logoImage2 = Image.createImage("/logo_3.png");
            } catch (Exception ex) {
                // A missing logo is only logged, and startup goes on with the images left null.
                System.out.println("LOGO picture is not exist");
            }
        }

        loadSettings();
        if (instance == null) {
            instance = new GameMenu();
        }

        if (messages == null) {
            messages = new MessageManager();
        }

        // The panel is handed the instance as its listener, so the instance must be created before
        // this step; with animations off, no panel is made.
        if (animEnabled && animator == null) {
            animator = new UploadRankPanel(DChocMIDlet.getInstance(), DChocMIDlet.display, DChocMIDlet.engine, -6, -7, screenWidth, screenHeight, 40, 64, instance);
        }
    }

    /**
     * Each call clears the screen to color 16748544 and draws the first logo centred (anchor 3 is
     * HCENTER|VCENTER), then moves one step: state 0 goes to 10 with a timer of 50; state 10 shows
     * only the first logo for 51 calls; state 1 shows the second logo on white for 6 calls; state
     * 20 draws it once; state 2 keeps it up until frameCounter reaches 100. It then releases both
     * images and sets splashDone, which relies on frameCounter starting at 0.
     */
    public static void drawLogo(Graphics g) {
        fillBackground(16748544, g);
        g.drawImage(logoImage1, screenWidth >> 1, screenHeight >> 1, 3);
        switch (logoState) {
            case 0:
                logoState = 10;
                logoTimer = 50;
                return;
            case 1:
                fillBackground(16777215, g);
                g.drawImage(logoImage2, screenWidth >> 1, screenHeight >> 1, 3);
                // The timer was set to 5 on entry, so the pre-decrement reaches -1 on the sixth
                // call.
                if (--logoTimer < 0) {
                    logoState = 20;
                    return;
                }
                break;
            case 2:
                fillBackground(16777215, g);
                g.drawImage(logoImage2, screenWidth >> 1, screenHeight >> 1, 3);
                if (++frameCounter == 100) {
                    // The logos are dropped and System.gc requested so their memory is free before
                    // the menus load.
                    logoImage1 = null;
                    logoImage2 = null;
                    System.gc();
                    logoState = -1;
                    splashDone = true;
                    return;
                }
                break;
            case 10:
                if (--logoTimer < 0) {
                    logoTimer = 5;
                    logoState = 1;
                    return;
                }
                break;
            case 20:
                fillBackground(16777215, g);
                g.drawImage(logoImage2, screenWidth >> 1, screenHeight >> 1, 3);
                logoState = 2;
        }

    }

    private static void fillBackground(int color, Graphics g) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * 268435455 matches none of the key codes that paintMenu acts on, so it stands for "no key
     * pending".
     */
    public static void resetKeyTimers() {
        pendingKey = 268435455;
        keyHoldA = 268435455;
        keyHoldB = 268435455;
        keyHoldC = 268435455;
        keyHoldD = 268435455;
    }

    /**
     * The shadow color is drawn at four one-pixel offsets, left, right, up and down, and the main
     * color on top, which leaves a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int mainColor, int shadowColor) {
        g.setColor(shadowColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(mainColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws into the shared graphics field, so that field must be set first; null text is skipped,
     * and when both colors are equal the four shadow passes are left out, since they would be
     * hidden anyway.
     */
    public static void drawTextOutlined(String text, int x, int y, int anchor, int mainColor, int shadowColor) {
        if (text == null) {
            return;
        } else {
            if (shadowColor != mainColor) {
                graphics.setColor(shadowColor);
                graphics.drawString(text, x - 1, y, anchor);
                graphics.drawString(text, x + 1, y, anchor);
                graphics.drawString(text, x, y - 1, anchor);
                graphics.drawString(text, x, y + 1, anchor);
            }

            graphics.setColor(mainColor);
            graphics.drawString(text, x, y, anchor);
        }
    }

    /**
     * Anchor 20 is TOP|LEFT, placing the label 6 px from the left edge on the bottom row at
     * titleY, which is 20 px above the bottom.
     */
    public static void drawTextLeft(String text, int color, int offsetY, Graphics g) {
        g.setColor(color);
        drawOutlinedText(g, text, 6, titleY + offsetY, 20, color, 147813);
    }

    /**
     * Anchor 24 is TOP|RIGHT, placing the label 6 px in from the right edge on the same bottom
     * row.
     */
    public static void drawTextRight(String text, int color, int offsetY, Graphics g) {
        g.setColor(color);
        drawOutlinedText(g, text, screenWidth - 6, titleY, 24, color, 147813);
    }

    /**
     * Opens the store, creating it if needed; when it holds a record, bytes 0 to 3 of record 1
     * become the four flags (any nonzero byte means true) and byte 4 becomes sentCount. An empty
     * store leaves the flags and count at the defaults set by the static initializer. Any
     * RecordStoreException is printed, and the defaults stay.
     */
    private static void loadSettings() {
        try {
            byte[] data = new byte[16];
            RecordStore store;
            if ((store = RecordStore.openRecordStore("Bubble_QQ_v1.0.1", true)).getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                isFirstRun = record[0] != 0;
                adUnlocked = record[1] != 0;
                feeUnlocked = record[2] != 0;
                moreGameOpened = record[3] != 0;
                sentCount = record[4];
                sentCount = record[4];
            } else {
                data[0] = 0;
                data[1] = 0;
                data[2] = 0;
                data[3] = 0;
                data[4] = 0;
                data[5] = 0;
                data[6] = 0;
                data[7] = 0;
                data[8] = 0;
                data[9] = 0;
                data[10] = 0;
                data[11] = 0;
                data[12] = 0;
                data[13] = 0;
            }

            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reads the FeeMode application property: directSms is true unless the property is absent or
     * starts with "0" after trimming. It stores the level for sendPayment and sets menuState to 1,
     * then shows the text for levels 1 to 4 and returns true; any other level shows nothing and
     * returns false, though selectedLevel and menuState are still changed.
     */
    public static boolean showPayPrompt(int level) {
        String promptText = null;
        boolean showPrompt = false;

        String modeProp = ((MIDlet) DChocMIDlet.getInstance()).getAppProperty("FeeMode");
        FeeConfig.directSms = modeProp != null && !modeProp.trim().startsWith("0");
        menuState = 1;
        int levelId = level;
        selectedLevel = level;
        switch (level) {
            case 1:
                // Example: with directSms false and sentCount 1, the level 1 text asks for 2
                // messages at 2 each and reports 1 already sent; with directSms true it asks for 1
                // message at 4 and leaves out the count.
                promptText = "试玩结束，更多劲爆关卡陆续登场！你还能错过吗？开启全部关卡，只需支付信息费4元，即可开通，重新开始游戏无需再次购买。\\n需发送" + (FeeConfig.directSms ? 1 : 2) + "条短信，" + (FeeConfig.directSms ? 4 : 2) + "元/条（不含通信费）" + (FeeConfig.directSms ? "。" : "，已发送" + sentCount + "条。");
                showPrompt = true;
                break;
            case 2:
                promptText = "经典模式挑战极限，更多华丽道具和火爆关卡等你体验！只需2元即可解锁完整经典模式，需发送1条短信，2元/条（不含通信费）。";
                showPrompt = true;
                break;
            case 3:
                promptText = "获取无限生命，爽爆通关夺高分!需发送短信1条，2元/条（不含通信费）。";
                showPrompt = true;
                break;
            case 4:
                promptText = "原地满状态复活，并赠送30条生命，让你通关乐无忧。需发送短信1条，1元/条（不含通信费）。";
                showPrompt = true;
        }

        if (showPrompt) {
            messages.show(promptText);
            return true;
        }

        return false;
    }

    /**
     * Acts on the level that showPayPrompt last stored, so it must run after it: with directSms it
     * sends a fixed SMS for that level, otherwise it calls requestFee with that level's pair of
     * codes; any other level sends nothing.
     */
    public static void sendPayment() {
        switch (selectedLevel) {
            case 1:
                if (FeeConfig.directSms) {
                    MessageManager.billing.sendSms("10600000000000", "YX,APP_ID_A,1,FEE_KEY_1,CHANNEL_ID");
                } else {
                    MessageManager.billing.requestFee(2, "01", "01");
                }
                break;
            case 2:
                if (FeeConfig.directSms) {
                    MessageManager.billing.sendSms("10600000000000", "YX,APP_ID_B,1,FEE_KEY_2,CHANNEL_ID");
                } else {
                    MessageManager.billing.requestFee(2, "01", "02");
                }
                break;
            case 3:
                if (FeeConfig.directSms) {
                    MessageManager.billing.sendSms("10600000000000", "YX,APP_ID_B,2,FEE_KEY_3,CHANNEL_ID");
                } else {
                    MessageManager.billing.requestFee(2, "07", "04");
                }
                break;
            case 4:
                if (FeeConfig.directSms) {
                    MessageManager.billing.sendSms("10600000000000", "YX,APP_ID_B,3,FEE_KEY_4,CHANNEL_ID");
                } else {
                    MessageManager.billing.requestFee(2, "02", "03");
                }
        }

    }

    /**
     * Writes a 16-byte record in which only bytes 0 to 4 are used, laid out as loadSettings reads
     * them. Deleting the store first means it holds exactly one record, which gets id 1 in the
     * fresh store, the id loadSettings reads. Deleting a store that does not exist throws, and the
     * catch then skips the write, so the store must already exist, as loadSettings ensures.
     */
    public static void saveSettings() {
        try {
            byte[] data;
            data = new byte[16];
            data[0] = (byte) (isFirstRun ? 1 : 0);
            data[1] = (byte) (adUnlocked ? 1 : 0);
            data[2] = (byte) (feeUnlocked ? 1 : 0);
            data[3] = (byte) (moreGameOpened ? 1 : 0);
            // The count is stored in one byte, so values above 127 come back negative.
            data[4] = (byte) sentCount;
            RecordStore.deleteRecordStore("Bubble_QQ_v1.0.1");
            RecordStore store;
            (store = RecordStore.openRecordStore("Bubble_QQ_v1.0.1", true)).addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Example: wrapNext(2, 3, true) gives 0 and wrapNext(2, 3, false) gives 2; wrapPrev(0, 3,
     * true) gives 2 and wrapPrev(0, 3, false) gives 0.
     */
    public static int wrapNext(int index, int total, boolean wrap) {
        return ++index >= total ? (wrap ? 0 : total - 1) : index;
    }

    public static int wrapPrev(int index, int total, boolean wrap) {
        return --index < 0 ? (wrap ? total - 1 : 0) : index;
    }

    /**
     * Loads the wall image on the first call only, then paints a dark grey screen, black strips of
     * fontHeight at the top and bottom for command labels, and the wall centred.
     */
    public final void beginPaint() {
        Graphics g = graphics;
        if (wallImage == null) {
            try {
                wallImage = Image.createImage("/Wall2_QQ_smsBG.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        g.setColor(39, 39, 39);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, fontHeight);
        g.fillRect(0, screenHeight - fontHeight, screenWidth, fontHeight);
        g.drawImage(wallImage, screenWidth >> 1, screenHeight >> 1, 3);
    }

    /**
     * Only the label is drawn, in white in the bottom-left corner.
     */
    public final void setLeftCommand(String text, int id) {
        drawTextLeft(text, 16777215, 0, graphics);
    }

    public final void setRightCommand(String text, int id) {
        drawTextRight(text, 16777215, 0, graphics);
    }

    /**
     * Copies the flag into Platform.loading and logs the new value.
     */
    public final void setLoading(boolean loading) {
        Platform.loading = loading;
        System.out.println("bSysPuase==" + Platform.loading);
    }

    public final void goBack() {
        this.focusIndex = -1;
    }

    /**
     * Sends the page flow to node 0 unless it is already there, and clears focus. The canvas is
     * restored unless all five conditions hold together: instance and animator both exist, the
     * panel is visible, animations are enabled and a menu is active.
     */
    public final void leaveRank() {
        if (PageFlowPlayer.currentNode != 0) {
            PageFlowPlayer.targetNode = 0;
        }

        this.focusIndex = -1;
        if (instance == null || animator == null || !animator.visible || !animEnabled || !menuActive) {
            Platform.restoreCanvas();
        }

    }

    /**
     * Same as leaveRank, but it targets node 10 and saves the settings before giving control back.
     */
    public final void returnToRank() {
        if (PageFlowPlayer.currentNode != 10) {
            PageFlowPlayer.targetNode = 10;
        }

        saveSettings();
        this.focusIndex = -1;
        if (instance == null || animator == null || !animator.visible || !animEnabled || !menuActive) {
            Platform.restoreCanvas();
        }

    }

    /**
     * Sets menuState to 1 and puts the message manager on selection 1, state 2.
     */
    public final void cancelUpload() {
        menuState = 1;
        messages.setSelection(1);
        messages.setState(2);
    }

    public final void switchView(int index) {
        if (this.focusIndex != index) {
            this.focusIndex = index;
        }
    }

    /**
     * Asks the platform to open the URL and then ends the MIDlet whether or not the request
     * succeeded; an exception, such as one caused by a null URL, is printed before the exit.
     */
    public static void openUrl(String url, boolean direct) {
        try {
            DChocMIDlet.getInstance().platformRequest(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        DChocMIDlet.getInstance().notifyDestroyed();
    }

    /**
     * Images load only while slot 0 is empty, so a second call reuses them; if one load fails, the
     * loop stops and later slots stay null. The carousel always restarts at game 1.
     */
    protected final void loadFrames() {
        try {
            if (this.moreGameImages[0] == null) {
                for (int i = 0; i < this.moreGameImages.length; ++i) {
                    this.moreGameImages[i] = Image.createImage("/moregame/000" + i + ".png");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.selectedIndex = 1;
    }

    /**
     * Draws one frame of the "more games" carousel and then acts on pendingKey. On screens taller
     * than 160 px it reveals the current game's preview through shrinking black cells while a
     * trail runs round its frame; each full lap moves on to the next game. Shorter screens get a
     * glyph indicator in place of the preview.
     */
    protected final void paintMenu(Graphics graphics) {
        Graphics g1 = graphics;
        fillBackground(0, graphics);
        g1.setColor(6710886);
        g1.fillRect(0, 0, screenWidth, 22);
        g1.fillRect(0, screenHeight - 22, screenWidth, 22);
        graphics.setColor(3355443);
        graphics.fillRect(1, 1, screenWidth - 2, 20);
        graphics.fillRect(1, screenHeight - 22 + 1, screenWidth - 2, 20);
        Image image = this.moreGameImages[9];
        Graphics g = graphics;
        int y = 5;
        int x = 0;
        // scrolling banner along the top bar
        g.setClip(0, 5, screenWidth, image.getHeight());
        g.setColor(16777215);
        g.drawImage(image, this.scrollX, 5, 20);
        // The banner moves 2 px left each frame and comes back in from the right edge once its
        // whole width has left the screen; for example, a 100 px banner resets once scrollX drops
        // below -100.
        this.scrollX -= 2;
        if (this.scrollX < -image.getWidth()) {
            this.scrollX = screenWidth;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // frameTick runs 1 to 11: ticks 1 to 4 show the top half of sprite 2 and ticks 5 to 11 the
        // bottom half, after which it goes back to 0. Anchor 36 is BOTTOM|LEFT.
        this.frameTick++;
        if (this.frameTick < 5) {
            graphics.drawRegion(this.moreGameImages[2], 0, 0, this.moreGameImages[2].getWidth(), this.moreGameImages[2].getHeight() / 2, 0, screenWidth - 54, screenHeight - 4, 36);
        } else {
            graphics.drawRegion(this.moreGameImages[2], 0, this.moreGameImages[2].getHeight() / 2, this.moreGameImages[2].getWidth(), this.moreGameImages[2].getHeight() / 2, 0, screenWidth - 54, screenHeight - 4, 36);
        }

        if (this.frameTick > 10) {
            this.frameTick = 0;
        }

        // flipped chooses which half of image 7 is drawn; anchor 40 is BOTTOM|RIGHT at x = 28.
        graphics.drawRegion(this.moreGameImages[7], this.flipped ? this.moreGameImages[7].getWidth() / 2 : 0, 0, this.moreGameImages[7].getWidth() / 2, this.moreGameImages[7].getHeight(), 0, 28, screenHeight - 4, 40);
        // The gap below the top bar grows with screen height: 150 px above 320, 15 above 220, 5
        // otherwise. Example: at 320 px high, the title sits at 22 + 15 = 37 and the preview
        // starts at 37 + 18 + 15 = 70.
        y = 22 + (screenHeight > 320 ? 150 : screenHeight > 220 ? 15 : 5);

        x = screenWidth / 2;
        String ceiling = this.selectedIndex == 1 ? "是男人就盖100层" : (this.selectedIndex == 2 ? "哆啦A梦-大雄的恐龙" : (this.selectedIndex == 3 ? "超级打砖块2010" : ""));
        drawOutlinedText(graphics, ceiling, x, y, 17, 16777215, 16711680);
        y += 18 + (screenHeight > 320 ? 150 : screenHeight > 220 ? 15 : 5);

        image = null;
        if (screenHeight > 160) {
            image = this.moreGameImages[4 + this.selectedIndex - 1];
            graphics.drawImage(image, screenWidth / 2, y, 17);
            graphics.setColor(0);

            // black cells shrinking away to reveal the preview image
            for (int i = 0; i < cols; ++i) {
                for (int j = 0; j < rows; ++j) {
                    // A cell's side is i + j + cellWidth + 3 - frameCounter, capped at the full
                    // cell and skipped once negative, so the cells shrink away from the top-left
                    // corner first. Example with cellWidth 16 and frameCounter 20: cell (0,0)
                    // gives -1 and is gone, while cell (2,1) gives 2, a 2x2 square centred in its
                    // cell.
                    int w = i + j + cellWidth - frameCounter + 3;
                    int h = i + j + cellHeight - frameCounter + 3;
                    if (w >= 0 && h >= 0) {
                        if (w > cellWidth) {
                            w = cellWidth;
                        }

                        if (h > cellHeight) {
                            h = cellHeight;
                        }

                        graphics.fillRect((screenWidth - image.getWidth()) / 2 + i * cellWidth + (cellWidth - w >> 1), y + j * cellHeight + (cellHeight - h >> 1), w, h);
                    }
                }
            }

            // Screens 208 px wide or less advance the clock by 2, so the reveal finishes in about
            // half as many frames.
            if (screenWidth > 208) {
                ++frameCounter;
            } else {
                frameCounter += 2;
            }

            // On the first paint that shows a preview, all sixteen points start 3 px outside the
            // preview's top-left corner, moving down.
            if (this.particles == null) {
                this.particles = new int[16][2];
                this.dx = 0;
                this.dy = 2;
                this.trackLeft = (screenWidth - image.getWidth()) / 2 - 3;
                this.trackTop = y - 3;
                this.trackRight = (screenWidth + image.getWidth()) / 2;
                this.trackBottom = y + image.getHeight();

                for (int j = 0; j < this.particles.length; ++j) {
                    this.particles[j][0] = (screenWidth - image.getWidth()) / 2 - 3;
                    this.particles[j][1] = y - 3;
                }
            }

            // a trail runs around the preview frame; one full lap advances to the next game
            for (int i = 0; i < 3; ++i) {
                if (this.particles[0][0] < this.trackLeft + 2 && this.particles[0][1] < this.trackTop + 10) {
                    this.dx = 0;
                    this.dy = 2;
                } else if (this.particles[0][1] <= this.trackTop && this.particles[0][0] < this.trackRight + 10) {
                    this.dx = -2;
                    this.dy = 0;
                }

                if (this.particles[0][0] >= this.trackRight && this.particles[0][1] > this.trackBottom - 10) {
                    this.dx = 0;
                    this.dy = -2;
                } else if (this.particles[0][1] >= this.trackBottom && this.particles[0][0] > this.trackLeft - 10) {
                    this.dx = 2;
                    this.dy = 0;
                }

                this.particles[0][0] += this.dx;
                this.particles[0][1] += this.dy;

                // Each point takes its predecessor's old position, so the tail lags the head by 15
                // steps.
                for (int j = this.particles.length - 1; j > 0; --j) {
                    this.particles[j][0] = this.particles[j - 1][0];
                    this.particles[j][1] = this.particles[j - 1][1];
                }

                // Behind the tail a solid line marks the part of the lap already run: it is picked
                // by which side the tail's coordinate lies on exactly, and each later side adds
                // the full sides before it.
                if (this.particles[this.particles.length - 1][0] == this.trackLeft) {
                    graphics.setColor(16737843);
                    graphics.fillRect(this.trackLeft, this.trackTop, 2, this.particles[this.particles.length - 1][1] - this.trackTop);
                } else if (this.particles[this.particles.length - 1][1] == this.trackBottom + 1) {
                    graphics.setColor(16737843);
                    graphics.fillRect(this.trackLeft, this.trackTop, 2, this.trackBottom + 1 - this.trackTop);
                    graphics.fillRect(this.trackLeft, this.trackBottom + 1, this.particles[this.particles.length - 1][0] - this.trackLeft, 2);
                } else if (this.particles[this.particles.length - 1][0] == this.trackRight + 1) {
                    graphics.setColor(16737843);
                    graphics.fillRect(this.trackLeft, this.trackTop, 2, this.trackBottom + 1 - this.trackTop);
                    graphics.fillRect(this.trackLeft, this.trackBottom + 1, this.trackRight + 3 - this.trackLeft, 2);
                    graphics.fillRect(this.trackRight + 1, this.particles[this.particles.length - 1][1], 2, this.trackBottom + 1 - this.particles[this.particles.length - 1][1]);
                } else if (this.particles[this.particles.length - 1][1] == this.trackTop) {
                    graphics.setColor(16737843);
                    graphics.fillRect(this.trackLeft, this.trackTop, 2, this.trackBottom + 1 - this.trackTop);
                    graphics.fillRect(this.trackLeft, this.trackBottom + 1, this.trackRight + 3 - this.trackLeft, 2);
                    graphics.fillRect(this.trackRight + 1, this.trackTop, 2, this.trackBottom + 1 - this.trackTop);
                    graphics.fillRect(this.particles[this.particles.length - 1][0], this.trackTop, this.trackRight + 3 - this.particles[this.particles.length - 1][0], 2);
                }

                for (int j = 0; j < this.particles.length; ++j) {
                    // The head is brightest: j = 0 adds 8 * 4864 to the base color, while the last
                    // two points add nothing.
                    int value = 16737843 + (this.particles.length - j) / 2 * 4864;
                    g1.setColor(value);
                    graphics.fillRect(this.particles[j][0], this.particles[j][1], 2, 2);
                }

                // While the head is on the top edge, within 18 px after the left corner, a white
                // double frame flashes around the preview.
                if (this.particles[0][0] >= this.trackLeft + 2 && this.particles[0][0] <= this.trackLeft + 20 && this.particles[0][1] < this.trackTop + 10) {
                    graphics.setColor(16777215);
                    graphics.drawRect((screenWidth - image.getWidth()) / 2 - 2, y - 2, image.getWidth() + 1 + 2, image.getHeight() + 1 + 2);
                    graphics.drawRect((screenWidth - image.getWidth()) / 2 - 3, y - 3, image.getWidth() + 5, image.getHeight() + 5);
                }

                // The lap ends when the head's x lands exactly on trackLeft + 2 near the top: the
                // next game is selected, and the reveal starts over.
                if (this.particles[0][0] == this.trackLeft + 2 && this.particles[0][1] < this.trackTop + 10) {
                    this.selectedIndex = this.selectedIndex == 3 ? 1 : this.selectedIndex + 1;
                    frameCounter = 0;
                }
            }

            // Indicator at the bottom-left inside the frame: three 17x8 tabs, 18 px apart, with
            // the current game's tab red and marked by image 8.
            graphics.setColor(16777215);
            graphics.fillRect(this.trackLeft + 2, this.trackBottom - 10, 56, 10);
            Image digits = this.moreGameImages[3];

            for (int i = 0; i < 3; ++i) {
                if (this.selectedIndex - 1 == i) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(3355443);
                }

                graphics.fillRect(this.trackLeft + i * 18 + 4, this.trackBottom - 9, 17, 8);
                if (this.selectedIndex - 1 == i) {
                    graphics.drawImage(this.moreGameImages[8], this.trackLeft + i * 18 + 10, this.trackBottom - 9, 36);
                }

                // digit glyphs are 4 pixels wide in the strip image
                g = graphics;
                int digitX = this.trackLeft + i * 18 + 10;
                int digitY = this.trackBottom - 7;
                int srcOffset = i << 2;
                g.setClip(digitX, digitY, 4, 5);
                g.drawImage(digits, digitX - srcOffset, digitY, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            graphics.setColor(16777215);
            graphics.drawRect((screenWidth - image.getWidth()) / 2 - 1, y - 1, image.getWidth() + 1, image.getHeight() + 1);
            graphics.drawRect((screenWidth - image.getWidth()) / 2 - 4, y - 4, image.getWidth() + 7, image.getHeight() + 7);
            // Arrows sit 20 px outside each side of the preview, vertically centred (anchors 6 and
            // 10 are VCENTER|LEFT and VCENTER|RIGHT).
            this.drawBouncer(graphics, (screenWidth - image.getWidth()) / 2 - 20, (screenWidth + image.getWidth()) / 2 + 20, y + image.getHeight() / 2, 6, 10);
            y += this.moreGameImages[4].getHeight() + 15;
        } else {
            // Short screens show three 4x5 glyphs centred near the bottom: the left one follows
            // selectedIndex, the other two are fixed offsets 20 and 8 in the strip.
            graphics.drawRegion(this.moreGameImages[3], 20, 0, 4, 5, 0, screenWidth >> 1, screenHeight - 25 - 2, 33);
            graphics.drawRegion(this.moreGameImages[3], 8, 0, 4, 5, 0, (screenWidth >> 1) + 8, screenHeight - 25 - 2, 33);
            graphics.drawRegion(this.moreGameImages[3], 4 * (this.selectedIndex - 1), 0, 4, 5, 0, (screenWidth >> 1) - 8, screenHeight - 25 - 2, 33);
            this.drawBouncer(graphics, (screenWidth - 15) / 2 - 20, (screenWidth + 15) / 2 + 20, screenHeight - 25, 36, 40);
        }

        // Captions follow the preview, 23 px apart.
        for (int i = 0; i < 3; ++i) {
            drawOutlinedText(graphics, this.menuItems[this.selectedIndex - 1][i], screenWidth / 2, y, 17, 16777215, 26265);
            y += 18 + 5;
        }

        // Keys are read after drawing, so a change shows on the next frame. Codes 50 to 56 are the
        // number keys '2' to '8'.
        switch (pendingKey) {
            case -7:
                // The URL comes from the application property "Tj" + index + "Url", for example
                // Tj2Url for the second game.
                String url = DChocMIDlet.getInstance().getAppProperty(new StringBuffer("Tj").append(this.selectedIndex).append("Url").toString());
                openUrl(url, this.flipped);
                return;
            case -6:
                if (this.flipped) {
                    DChocMIDlet.getInstance().notifyDestroyed();
                    return;
                }

                // Going back returns to node 0 and empties every image slot, so the next
                // loadFrames call loads them again.
                PageFlowPlayer.targetNode = 0;
                Platform.restoreCanvas();
                menuActive = false;

                for (int i = 0; i < this.moreGameImages.length; ++i) {
                    this.moreGameImages[i] = null;
                }

                return;
            case -5:
            case 53:
                openUrl(DChocMIDlet.getInstance().getAppProperty(new StringBuffer("Tj").append(this.selectedIndex).append("Url").toString()), this.flipped);
                return;
            case -4:
            case -2:
            case 54:
            case 56:
                this.selectedIndex = this.selectedIndex == 3 ? 1 : this.selectedIndex + 1;
                if (screenHeight > 160) {
                    // Only the head jumps back to the start corner; the other points catch up over
                    // the next frames. Short screens skip this because they have no trail.
                    this.particles[0][0] = (screenWidth - image.getWidth()) / 2 - 3;
                    this.particles[0][1] = this.trackTop;
                    this.dx = 0;
                    this.dy = 2;
                    frameCounter = 0;
                }
                break;
            case -3:
            case -1:
            case 50:
            case 52:
                this.selectedIndex = this.selectedIndex == 1 ? 3 : this.selectedIndex - 1;
                if (screenHeight > 160) {
                    this.particles[0][0] = (screenWidth - image.getWidth()) / 2 - 3;
                    this.particles[0][1] = this.trackTop;
                    this.dx = 0;
                    this.dy = 2;
                    frameCounter = 0;
                }
        }
    }

    /**
     * Draws image 0 on the left and the same image rotated 180 degrees (transform 3) on the right,
     * both pushed outward by bounceOffset. The step reverses at 5 and at 0, so the offset runs 0,
     * 1 … 5, 4 … 0; both call sites share this one counter.
     */
    private void drawBouncer(Graphics g, int left, int right, int y, int anchor1, int anchor2) {
        g.drawImage(this.moreGameImages[0], left - this.bounceOffset, y, anchor1);
        g.drawRegion(this.moreGameImages[0], 0, 0, this.moreGameImages[0].getWidth(), this.moreGameImages[0].getHeight(), 3, right + this.bounceOffset, y, anchor2);
        this.bounceOffset += this.bounceStep;
        if (this.bounceOffset >= 5 || this.bounceOffset <= 0) {
            this.bounceStep = -this.bounceStep;
        }

    }

    static {
        // pick the system font size whose height is closest to 18 pixels
        int[] heights = new int[3];
        heights[0] = Font.getFont(0, 0, 8).getHeight();
        heights[1] = Font.getFont(0, 0, 0).getHeight();
        heights[2] = Font.getFont(0, 0, 16).getHeight();
        int bestDiff = 100;
        int selectedSize = -1;

        for (int pass = 0; pass < 3; ++pass) {
            if (Math.abs(heights[pass] - 18) < bestDiff) {
                selectedSize = pass;
                bestDiff = Math.abs(heights[pass] - 18);
            }
        }

        font = Font.getFont(0, 0, selectedSize == 0 ? 8 : (selectedSize == 1 ? 0 : 16));
        // The 2 px added to the font height serve as padding for the command strips that
        // beginPaint draws.
        fontHeight = font.getHeight() + 2;
        logoImage1 = null;
        logoImage2 = null;
        canDraw = true;
        splashDone = false;
        exitRequested = false;
        menuState = 0;
        instance = null;
        messages = null;
        graphics = null;
        wallImage = null;
        pendingKey = 268435455;
        keyHoldA = 268435455;
        keyHoldB = 268435455;
        keyHoldC = 268435455;
        keyHoldD = 268435455;
        // Text drawn with a top anchor at this y fills the bottom 20 px of the screen.
        titleY = screenHeight - 18 - 2;
        isFirstRun = false;
        adUnlocked = false;
        feeUnlocked = false;
        moreGameOpened = false;
        menuActive = false;
        selectedLevel = -1;
        initialized = false;
        cellWidth = screenHeight > 160 ? 16 : 10;
        cellHeight = screenHeight > 160 ? 16 : 10;
        // Each count is the quotient plus 1 whenever the quotient is nonzero. Example: below 320
        // px high, with 16 px cells, cols = 120 / 16 + 1 = 8 and rows = 50 / 16 + 1 = 4; at 320 px
        // or more, cols = 11 and rows = 7.
        cols = (screenHeight < 320 ? 120 : 170) / cellWidth + ((screenHeight < 320 ? 120 : 170) / cellWidth == 0 ? 0 : 1);
        rows = (screenHeight < 320 ? 50 : 110) / cellHeight + ((screenHeight < 320 ? 110 : 50) / cellHeight == 0 ? 0 : 1);
        int[][] xfFlip = new int[][]{{1000, 500, 200}, {2000, 1000, 400}, {3000, 1500, 600}, {4000, 2000, 800}, {5000, 1500, 1000}, {6000, 3000, 1200}, {7000, 3500, 1400}, {8000, 4000, 1600}, {9000, 4500, 1800}};
    }
}
