/*
 * Boots the game and then hands each frame to a single PageFlowPlayer scene. update spreads
 * resource setup over six frames, one step per call. Only after the last step does it publish the
 * built scene and reset frame timing; from then on it forwards update, paint, key and lifecycle
 * calls to that scene. render draws one progress bar: its first half tracks the loading steps and
 * its second half tracks the scene's own reported progress. Once that progress reads -1, render
 * draws the menu logo or the scene transition instead. Key and lifecycle events are dropped while
 * loading is in progress.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCBubble extends DChocMIDlet implements GameScene {

    /**
     * Built in loading step 3, copied to loadedScene once every step has run, and picked up as
     * currentScene on the following update.
     */
    private PageFlowPlayer pendingScene;
    private PageFlowPlayer currentScene;
    private PageFlowPlayer loadedScene;
    private boolean loaded;
    private boolean loading;
    /**
     * Number of loading steps; step counts those done so far, and render turns their ratio into
     * the first half of the bar.
     */
    private int stepCount;

    private int step;


    /**
     * Last progress read from the scene, starting at 0; once it reads -1 it is no longer polled,
     * so render stops drawing the bar.
     */
    private int progress;
    private Font2 regularStyle;
    private Font2 smallStyle;
    private Font2 accentStyle;
    private Font2 titleStyle;
    /**
     * Bar position and height, computed on the first progress-bar draw and kept in statics from
     * then on.
     */
    private static int barY;
    private static int barHeight;

    public final void update(int i) {
        // Resources are loaded one step per frame before the scene starts running.
        if (!loaded) {
            // The first call only arms loading and returns, so step 0 runs on the next frame.
            if (!loading) {
                stepCount = 6;
                step = 0;
                loading = true;
                return;
            }
            if (step < stepCount) {
                // Step order matters: step 3 passes the styles created by initFonts in step 1 to
                // GameScreen, so running it earlier would hand over unset fields.
                switch (step) {
                    case 0: {
                        SpriteCache.initPalettes();
                        Sprite logo = new Sprite(SpriteCache.loadFile(65694, false), false);
                        Display2.show(logo);
                        int[] footerIds = {65668, 65669, 65670, 65671, 65673, 65675, 65676};
                        Sprite[] sprites = new Sprite[footerIds.length];
                        for (int k = 0; k < footerIds.length; k++) {
                            sprites[k] = new Sprite(footerIds[k]);
                        }
                        Display2.showWithHeader(sprites, new Sprite(65672));
                        Display2.setRatingIcon(new Sprite(65677));
                        Sprite pointer = new Sprite(65678);
                        GameScreen.setBubbleSprite(pointer);
                        int[] digitIds = {65679, 65680, 65681, 65682, 65683, 65684, 65685, 65686, 65687, 65688, 65689,
                                65690, 65691, 65692};
                        // Sized 14 and filled by index from digitIds, so digitIds must hold at
                        // least 14 ids.
                        Sprite[] digitSprites = new Sprite[14];
                        for (int k = 0; k < digitSprites.length; k++) {
                            digitSprites[k] = new Sprite(digitIds[k]);
                        }
                        Display2.setLevelIcons(digitSprites);
                        break;
                    }

                    case 1:
                        initFonts();
                        break;
                    case 2:
                        Display2.setSelectionBars(new Sprite(new int[]{65591, 65593, 65592}), new Sprite(new int[]{65594, 65596, 65595}));
                        break;
                    case 3:
                        pendingScene = new PageFlowPlayer(65536, new GameScreen(this, titleStyle, smallStyle, accentStyle));
                        break;
                    case 4:
                        loadCommands();
                        break;
                    case 5:
                        int i1 = 0;
                        // The pending count is read again on each pass, and loadNextPending is
                        // called once per pass.
                        while (i1 < SpriteCache.getPendingCount()) {
                            SpriteCache.loadNextPending();
                            i1++;
                        }
                        break;
                    default:
                        break;
                }
                step++;
            } else {
                loaded = true;
                loading = false;
                loadedScene = pendingScene;
                // Zeroes the eight-frame window so the deltas of the loading frames are dropped
                // from the average later passed to the scene.
                resetTiming();
            }
            // Runs on every loading call after the arming one, including the finishing call.
            GameMenu.initResources();
            return;
        }

        // The swap happens here, so render and paint keep seeing the previous currentScene until
        // this update runs.
        if (currentScene != loadedScene) {
            currentScene = loadedScene;
        }
        if (currentScene != null) {
            currentScene.update(i);
            // Once the scene reports -1 the value is kept, and render switches from the bar to the
            // menu logo or the transition.
            if (progress != -1) {
                progress = currentScene.getProgress();
            }
        }

    }

    private void initFonts() {
        try {
            // Font.getFont arguments are face, style and size: 32 is monospace, style 0 plain
            // and 1 bold, size 8 small and 0 medium.
            Font sans11pl = Font.getFont(32, 0, 8);
            Font sans11p = Font.getFont(32, 0, 8);
            Font b11p = Font.getFont(32, 1, 8);
            Font bl14p = Font.getFont(32, 1, 0);
            regularStyle = new Font2(sans11pl, 16777215, -1);
            smallStyle = new Font2(sans11p, 16777215, -1);
            accentStyle = new Font2(b11p, 16756513, 7033382);
            titleStyle = new Font2(bl14p, 16777215, 5340296);
            Display2.setDefaultFonts(titleStyle, regularStyle, accentStyle);
        } catch (IOException e) {
        }
    }

    private void loadCommands() {
        // Records are 11 bytes: a byte, an int, a one-byte flag, an int image id and a byte, read
        // in that order until the consumed count reaches the array length.
        byte[] bytes = Platform.loadBytes(2621461);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        int i = 0;
        int k = bytes.length;
        try {
            while (i < k) {
                int i2 = dis.read();
                int i3 = dis.readInt();
                boolean bool = dis.read() == 1;
                int i4 = dis.readInt();
                int i5 = dis.read();
                // A trailing partial record makes a read throw EOFException, an IOException, so
                // the catch below ends the loop quietly.
                i += 11;
                ImageCanvas c = null;
                // An image id of -1 gives no image; otherwise the flag picks a cached sprite (flag
                // 1) or a new ImageCanvas, and addCommand receives its image or null.
                if (i4 != -1) {
                    if (bool) {
                        c = SpriteCache.getSprite(i4);
                    } else {
                        c = new ImageCanvas(i4);
                    }
                }
                Image img = null;
                if (c != null) {
                    img = c.getImage();
                }
                Platform.addCommand(i2, i3, img, i5);
            }
        } catch (IOException e) {
            // ignore
        }
    }

    public final void paint(Graphics g) {
        if (currentScene != null) {
            currentScene.renderScene(g);
        }
    }

    public final void render(Graphics g) {
        Canvas c = Platform.getCanvas();
        c.setGraphics(g);
        if (loading) {
            // Loading fills 0 to 50: with stepCount 6, step 3 gives 3 * 50 / 6 = 25.
            drawProgressBar(step * 50 / stepCount);
        } else {
            if (currentScene != null) {
                if (progress != -1) {
                    // The scene's progress fills the second half: progress 60 gives 50 + 30 = 80,
                    // and 100 gives a full bar.
                    drawProgressBar(50 + (progress >> 1));
                } else {
                    // The logo is drawn until GameMenu reports its splash done; canDraw is then
                    // cleared and the scene transition is drawn from the next frame on.
                    if (GameMenu.canDraw) {
                        GameMenu.drawLogo(g);
                        if (GameMenu.splashDone) {
                            GameMenu.canDraw = false;
                        }
                    } else {
                        currentScene.renderTransition(g);
                    }
                }
            }
        }
    }

    public final void keyEvent(int keyCode, int eventType) {
        // Input is ignored while loading; before loading is armed currentScene is still null, so
        // nothing is forwarded then either.
        if (loading) return;
        if (currentScene != null) {
            currentScene.keyEvent(keyCode, eventType);
        }
    }

    public final void lifecycleEvent(int event) {
        if (loading) return;
        if (currentScene != null) {
            // Only events 1 and 5 reach the scene, as pause and resume; any other value is
            // ignored.
            if (event == 1) {
                currentScene.pause();
            } else if (event == 5) {
                currentScene.resume();
            }
        }
    }

    public final String[][] getStrings() {
        return new String[][]{{Platform.getText(45)}};
    }

    public final String formatNumber(int i) {
        // Decimal text of i, for example -42 becomes "-42".
        return new StringBuffer().append(i).toString();
    }

    private static void drawProgressBar(int i) {
        Canvas c = Platform.getCanvas();
        // Clears the whole screen to the background colour first, since render draws only the bar
        // on these frames.
        c.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        c.setColor(896739);
        c.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        Canvas cv = c;
        int i2 = 88;
        if (barHeight == 0) {
            // Height is 8/208 of the screen height with a floor of 5: a 208-pixel screen gives 8,
            // and a 100-pixel screen gives 3, raised to 5. It is computed only while barHeight is
            // still 0, so a later size change is not picked up.
            barHeight = (Platform.getScreenHeight() << 3) / 208;
            if (barHeight < 5) {
                barHeight = 5;
            }
            // Subtraction binds before the shift, so this is (screen height - bar height) / 2,
            // centring the bar vertically.
            barY = Platform.getScreenHeight() - barHeight >> 1;
        }
        // The bar spans 88/176, half the screen width, and is centred: on a 176-wide screen it is
        // 88 wide and starts at x 44.
        int i3 = Platform.getScreenWidth() * i2 / 176;
        int i4 = Platform.getScreenWidth() - i3 >> 1;
        int i5 = barHeight;
        int i6 = barY;
        // Fill width for a 0 to 100 value inside the 2-pixel inset: at 50 on a 176-wide screen it
        // is (88 - 4) * 50 / 100 = 42.
        int i7 = (i3 - 4) * i / 100;
        cv.setColor(0);
        cv.drawRect(i4, i6, i3 - 1, i5 - 1);
        cv.fillRect(i4 + 2, i6 + 2, i7, i5 - 4);
    }
}
