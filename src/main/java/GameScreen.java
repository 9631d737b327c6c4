/*
 * Implements the SceneObject callbacks that a scene driver calls with numeric screen ids: tick,
 * drawNode, drawPage, keyEvent, enterNode, leaveNode, activate and the item-building hooks. Each
 * screen is routed to a sprite sequence, the Menu, the Profiler panel, InfoScreen or the static
 * GameScreen2 held in state. Sprites and fonts are loaded per section in moveBy and released in
 * scrollTo, so a screen's drawing and ticking need that section loaded first. Level progress,
 * flags and a win count are written to the "gamedata_bubble" record when GameScreen2.busy is
 * raised, and the volume is written to "settings_bubble". On screen 0, a typed key sequence
 * unlocks every level and opens a panel that pages through texts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements SceneObject {
   /**
    * Replaced by each constructor call, and shared by the instance and static code here through
    * this field.
    */
   public static GameScreen2 state;
   private Sprite titleSprite;
   private Sprite tileSprite;
   private Sprite outlineSprite;
   private Sprite ballSprite;
   private Sprite ringSprite;
   private Sprite[] ringSprites;
   /**
    * Set by resetGameData and consumed on the next entry to screen 17, where every level item is
    * switched to the locked icon.
    */
   private boolean resetPending;
   /**
    * Set by keyEvent when fire is pressed on screens 18, 19, 35 or 36; the next tick clears it and
    * returns -2 early, cutting the sprite sequence short.
    */
   private boolean fireHeld;
   /**
    * The display passed to the latest enterNode; keyEvent and activate read its selection and
    * slider values.
    */
   private Display2 currentPanel;
   private String hintText;
   /**
    * Raised by start so that the first tick afterwards refreshes the music, or returns 7 at once
    * on screen 26.
    */
   private boolean keyPending;
   /**
    * Resource id last given to playMusic, or -1 when stopped; updateSoundState restarts playback
    * only when the id changes.
    */
   private int musicState = -1;
   // key sequences that open and browse the text viewer on the main screen
   private static final int[] codeSequence = {'1', '1', '2'};
   /**
    * Checked in place of codeSequence once inCodeMode is set, while no panel is open.
    */
   private static final int[] altCodeSequence = {'9', '9', '7'};
   /**
    * Set after the first full match and not cleared anywhere in this class; while set, game data
    * is not saved and rebuildCodePanel opens the text viewer.
    */
   private boolean inCodeMode;
   /**
    * Allocated on the first qualifying key, sized to the sequence length.
    */
   private int[] codeInput;
   /**
    * Counts keys typed on screen 0; the modulo keeps buffer positions in range however large it
    * grows.
    */
   private int codeIndex;
   public Display2 dialog;
   private Display2 codePanel;
   /**
    * Milliseconds left before tick closes codePanel; 0 or less means no countdown runs.
    */
   private int codeTimeout;
   /**
    * Starts from the profiler state and is refreshed from the result value when a profiler screen
    * finishes in tick.
    */
   private boolean isWide = false;
   private Menu menu;
   private Profiler panel;
   /**
    * While false, each tick asks DChocMIDlet to skip a frame; enterNode clears it on screens 0,
    * 36, 4 and 10 and sets it only on screen 26.
    */
   private boolean acceptingInput;
   private boolean hasBackOption;
   private boolean hasMusicOption;
   /**
    * Set by stop; the next tick returns 0 and does nothing else.
    */
   private boolean skipNextKey;
   private Font2 smallFontText;
   private Font2 titleText;
   private Font2 highlightText;
   private Font2 fallbackText;
   /**
    * True between moveBy(0, 0) loading the highlight font and cursor and scrollTo(0, …) releasing
    * them; getColumnHeight(0) reports 1 until then.
    */
   private boolean highlightLoaded;
   /**
    * Selection saved when a game starts (command 6), restored once on the next entry to screen 0
    * or 36, then set back to -1.
    */
   private int savedScroll = -1;
   /**
    * Static and optional; drawLoading draws plain ovals while it is null.
    */
   private static Sprite bubbleSprite;
   /**
    * Set to 0, 1 or 2 by commands 3, 4 and 5; used as the selection on screen 15 and passed to
    * setMode when screen 15 is left.
    */
   private int scrollDirection;
   /**
    * Thirteen text ids indexed by the selection on screen 17, one for each of the 13 items
    * spawnWith builds there.
    */
   private static final int[] stepTextIds = {'m', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y'};
   /**
    * enterNode sets 5 for a display whose id is 101 and 0 otherwise; while nonzero, key presses
    * set highlightMask and animTimer counts down.
    */
   private int bubbleMode;
   private Sprite cursorSprite;
   /**
    * Milliseconds a pressed-key frame stays on the cursor; keyEvent sets 100 and tick subtracts
    * the elapsed time.
    */
   private int animTimer;
   /**
    * Last highlighted key: 1 for '4', 2 for '6', 4 for '2', 8 for '8', 16 for fire; drawCursor
    * turns these into frames 2, 3, 4, 5 and 1.
    */
   private int highlightMask;

   public GameScreen(GameScene scene, Font2 titleFont, Font2 highlightFont, Font2 fallbackFont) {
      // The state object is built first because loadGameData writes state.flawlessWins.
      state = new GameScreen2(titleFont, fallbackFont);
      this.fallbackText = fallbackFont;
      this.titleText = titleFont;
      this.menu = Platform.getMenu();
      this.hasMusicOption = this.menu.query(2);
      this.panel = Platform.getProfiler();
      this.isWide = this.panel.getState() == 4;
      this.hasBackOption = this.panel.query(2);

      try {
         // If Font2 throws, smallFontText stays null and spawnAt later passes null fonts to
         // screens 7 and 8.
         this.smallFontText = new Font2(Font.getFont(32, 0, 8), 0, -1);
      } catch (IOException e) {
      }

      Display2.setListener(this);
      // Must follow the assignments of state and menu, because a record that fails to parse calls
      // resetGameData, which uses both.
      this.loadGameData();
      this.musicState = -1;
      byte[] settings;
      // Only byte 1 of the record is read, matching the layout saveSettings writes.
      if ((settings = Platform.loadRecord("settings_bubble")) != null) {
         Platform.setVolume(settings[1]);
      }

      this.hintText = Platform.getText(42);
   }

   public static void setBubbleSprite(Sprite sprite) {
      bubbleSprite = sprite;
   }

   /**
    * Resetting codeIndex makes the next sequence or viewer count start again from 0.
    */
   private void closeCodePanel() {
      if (this.codePanel != null) {
         this.codeIndex = 0;
         this.codePanel.close();
         this.codePanel = null;
      }

   }

   /**
    * With inCodeMode false, a single pass builds the centred notice panel and leaves the loop.
    * With inCodeMode true and no panel, the first pass builds a panel and the loop runs again to
    * turn it into the full-screen viewer.
    */
   private void rebuildCodePanel() {
      int width;
      int height;
      int left;
      int top;
      do {
         // For a 240x320 screen with 20-pixel soft keys: width 240-60=180, height 320-80-20=220,
         // left (240-180)>>1=30, top (320-220)>>1=50.
         width = Platform.getScreenWidth() - (Platform.getScreenWidth() >> 2);
         height = Platform.getScreenHeight() - (Platform.getScreenHeight() >> 2) - Platform.getSoftKeyHeight();
         left = Platform.getScreenWidth() - width >> 1;
         top = Platform.getScreenHeight() - height >> 1;
         // In viewer mode codeIndex is reused as the text id being shown. Going below 0 wraps it
         // to 156, past 156 to 0, and the header shows it as "index / 157".
         if (this.inCodeMode && this.codePanel != null) {
            this.codeIndex = this.codeIndex < 0 ? 156 : this.codeIndex > 156 ? 0 : this.codeIndex;
            this.codePanel.setItem(0, 1, (new StringBuffer(String.valueOf(this.codeIndex))).append(" / ").append(157).append("\\n\\n").append(Platform.getText(this.codeIndex)).toString(), null, -1);
            // The viewer stays open until '5' closes it, because the countdown in tick never
            // reaches zero from this value.
            this.codeTimeout = Integer.MAX_VALUE;
            this.codePanel.setBounds(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
            return;
         }

         // This is the plain notice panel, centred at three quarters of the screen size. It closes
         // itself once 2000 ms of elapsed time have counted down in tick.
         this.codeTimeout = 2000;
         this.codePanel = new Display2();
         this.codePanel.configure(1, 1, 3);
         this.codePanel.setSoftKey(1, 0);
         this.codePanel.setStyle(4);
      } while (this.inCodeMode);

      this.codePanel.setItem(0, 1, Platform.getText(19), null, -1);
      this.codePanel.setBounds(left, top, width, height);
   }

   public final void start() {
      this.keyPending = true;
      this.musicState = -1;
   }

   /**
    * Returns 0 while a key is being skipped and -1 to stay on the screen; any other value is
    * handed back to the caller.
    */
   public final int tick(int screen, int elapsed) {
      if (!this.acceptingInput) {
         DChocMIDlet.skipNextFrame();
      }

      if (this.skipNextKey) {
         this.skipNextKey = false;
         return 0;
      } else {
         if (this.keyPending) {
            this.keyPending = false;
            // On screen 26 the first tick after start returns before the music is updated.
            if (screen == 26) {
               return 7;
            }

            this.updateSoundState(screen);
         }

         if (this.bubbleMode != 0) {
            // The countdown runs only in bubble mode, so a highlight set outside it is never timed
            // out here.
            this.animTimer -= elapsed;
         }

         switch(screen) {
         case 17:
            if (this.dialog != null) {
               this.dialog.update(elapsed);
               return -1;
            }
            break;
         case 19:
            if (this.fireHeld) {
               this.fireHeld = false;
               return -2;
            }

            // Screen 19 plays the ring first, then the ball, and finishes once the ball is done.
            if (!this.ringSprite.isFinished()) {
               this.ringSprite.update(elapsed);
               break;
            }
            if (this.ballSprite.isFinished()) {
               return -2;
            }

            this.ballSprite.update(elapsed);
            break;
         case 21:
            if (InfoScreen.update(elapsed) != 0) {
               return -3;
            }
            break;
         case 26: {
            int result = state.update(elapsed);
            // GameScreen2 raises busy to ask for a save. The flag is cleared even when the save is
            // skipped, so a skipped request is not retried.
            if (GameScreen2.busy) {
               if (Platform.getProfiler().getState() != 4 && !this.inCodeMode) {
                  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                  DataOutputStream out = new DataOutputStream(bytes);

                  try {
                     // The record holds pairs of progress and best bytes for each level, then the
                     // flags int, the unlock, visited and cleared arrays, then one win byte.
                     // loadGameData reads back in this same order.
                     for(int i = 0; i < Display2.levelProgress.length; ++i) {
                        // DataOutputStream.write(int) stores only the low 8 bits of each value.
                        out.write(Display2.levelProgress[i]);
                        out.write(Display2.levelBest[i]);
                     }

                     out.writeInt(GameScreen2.getFlags());
                     // Array lengths are not stored, so reading back depends on the arrays having
                     // the same sizes as when they were saved.
                     out.write(GameScreen2.getUnlocks());
                     out.write(GameScreen2.getVisited());
                     out.write(GameScreen2.getCleared());
                     // Only the low byte of flawlessWins is stored, and loading reads it back as
                     // 0..255. For example, 300 would come back as 44.
                     out.write((byte)state.flawlessWins);
                     out.close();
                     Platform.saveRecord("gamedata_bubble", bytes.toByteArray(), 1);
                  } catch (IOException e) {
                  }
               }

               GameScreen2.busy = false;
            }

            if (result == 1) {
               return 7;
            }

            if (result == 2) {
               return 9;
            }

            // In mode 1 the score is submitted to the menu. If menu.query(1) holds, 8 is returned.
            // Otherwise the last action becomes 7 when a rank came back, 9 when the state has
            // something queued, and 5 when neither holds.
            if (result == 4) {
               if (GameScreen2.getMode() == 1) {
                  int score = GameScreen2.getScore();
                  int rank = this.menu.submit(0, new int[]{score}, null);
                  if (this.menu.query(1)) {
                     return 8;
                  }

                  if (rank != -1) {
                     GameScreen2.setLastAction(7);
                     break;
                  }

                  if (state.hasQueued()) {
                     GameScreen2.setLastAction(9);
                     break;
                  }

                  GameScreen2.setLastAction(5);
               }
               break;
            }

            if (result == 3) {
               return 9;
            }
            break;
         }
         case 27:
            if (this.menu.update(elapsed) != 0) {
               return -2;
            }
            break;
         case 23:
         case 24:
         case 25:
         case 28:
         case 29: {
            int result;
            if ((result = this.panel.update(elapsed)) != 0) {
               // The profiler's result value also refreshes isWide; screen 25 answers -3, the
               // other profiler screens -2.
               this.isWide = result == 4;
               return screen == 25 ? -3 : -2;
            }
            break;
         }
         case 20:
            if (this.menu.update(elapsed) != 0) {
               return -3;
            }
            break;
         case 35:
         case 36:
         case 18:
            // Screens 18, 35 and 36 run titleSprite until it finishes or fire is pressed, then
            // return -2.
            if (!this.fireHeld && !this.titleSprite.isFinished()) {
               this.titleSprite.update(elapsed);
               break;
            }

            this.fireHeld = false;
            return -2;
         default:
            break;
         }

         // The codePanel countdown runs after the switch, so screens that returned above skip it
         // for that tick. For example, 2000 ms at 50 ms per tick closes the notice after 40 ticks.
         if (this.codeTimeout > 0) {
            this.codeTimeout -= elapsed;
            if (this.codePanel != null) {
               this.codePanel.update(elapsed);
            }

            if (this.codeTimeout <= 0) {
               this.closeCodePanel();
            }
         }

         return -1;
      }
   }

   public final void drawNode(int screen, Graphics g) {
      Canvas canvas = Platform.getCanvas();
      canvas.setGraphics(g);
      switch(screen) {
      case 18:
         // Fills the whole screen with one colour and centres the title sprite on it.
         canvas.setColor(16777215);
         canvas.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
         this.titleSprite.draw(Platform.getScreenWidth() >> 1, Platform.getScreenHeight() >> 1);
         return;
      case 19:
         Platform.getCanvas();
         this.drawBackgroundTiles(Platform.getScreenWidth(), Platform.getScreenHeight());
         // The ring is drawn alone until it finishes. After that the outline and the ball take its
         // place, matching the update order in tick.
         if (!this.ringSprite.isFinished()) {
            this.ringSprite.draw(Platform.getScreenWidth() >> 1, Platform.getScreenHeight() >> 1);
            break;
         }

         this.outlineSprite.draw(Platform.getScreenWidth() >> 1, Platform.getScreenHeight() >> 1);
         this.ballSprite.draw(Platform.getScreenWidth() >> 1, Platform.getScreenHeight() >> 1);
         return;
      case 21:
         this.drawBackground(screen);
         InfoScreen.paint(g);
         return;
      case 20:
      case 27:
      case 30:
         this.drawBackground(screen);
         this.menu.paint(g);
         return;
      case 23:
      case 24:
      case 25:
      case 28:
      case 29:
      case 35:
      case 36:
         this.drawBackground(screen);
         this.panel.paint(g);
         return;
      case 26:
         state.paint(g);
         return;
      case 22:
      case 31:
      case 32:
      case 33:
      case 34:
         // These screens draw only a solid black fill.
         canvas.setColor(0);
         canvas.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
         break;
      default:
      }
   }

   public final void enterNode(int previous, int screen, Display2 display) {
      // Highlight and bubble mode are cleared on every entry and re-enabled only for display id
      // 101.
      this.highlightMask = 0;
      this.bubbleMode = 0;
      if (display != null && display.getId() == 101) {
         this.bubbleMode = 5;
      }

      switch(screen) {
      case 0:
      case 36:
         this.scrollDirection = 0;
         this.acceptingInput = false;
         // The saved selection is applied once and then forgotten.
         if (this.savedScroll != -1 && this.savedScroll != -1) {
            display.setSelection(this.savedScroll);
            this.savedScroll = -1;
         }
         break;
      case 4:
      case 10:
         this.acceptingInput = false;
         break;
      case 15:
         display.setSelection(this.scrollDirection);
         break;
      case 17:
         if (this.resetPending) {
            this.resetPending = false;
            // A single copy of the locked icon is shared by all 13 items.
            Sprite lockedIcon = Display2.levelIcons[13].copy();

            for(int i = 0; i < 13; ++i) {
               display.setItemSprite(i, lockedIcon);
            }
         }
         break;
      case 26:
         this.acceptingInput = true;
         break;
      case 34:
         DChocMIDlet.getInstance().quitting = true;
      }

      // Arriving from screen 4 stores the current volume.
      if (previous == 4) {
         saveSettings();
      }

      // Music is re-evaluated on every entry, and playback restarts only if the track id changes.
      this.updateSoundState(screen);
      this.currentPanel = display;
   }

   public final void keyEvent(int screen, int keyCode, int eventType) {
      int key = Platform.toKeyCode(keyCode);
      // Fire is either a press of key '5' or a command event of type 0.
      boolean fire = eventType == 0 && key == 53 || eventType == 3 && Platform.getCommandType(keyCode) == 0;
      if (eventType == 3) {
         Platform.getCommandType(keyCode);
      }

      // Keys '2' and '8' highlight only when bubbleMode is 3 or 4; '4', '6' and fire highlight in
      // any nonzero mode.
      if (this.bubbleMode != 0 && this.currentPanel != null) {
         if (eventType == 0 && key == 50) {
            if (this.bubbleMode == 3 || this.bubbleMode == 4) {
               this.highlightMask = 4;
               this.animTimer = 100;
            }
         } else if (eventType == 0 && key == 56) {
            if (this.bubbleMode == 3 || this.bubbleMode == 4) {
               this.highlightMask = 8;
               this.animTimer = 100;
            }
         } else if (eventType == 0 && key == 52) {
            this.highlightMask = 1;
            this.animTimer = 100;
         } else if (eventType == 0 && key == 54) {
            this.highlightMask = 2;
            this.animTimer = 100;
         } else if (fire) {
            this.highlightMask = 16;
            this.animTimer = 100;
         }
      }

      switch(screen) {
      case 17:
         if (this.dialog != null) {
            this.dialog.keyEvent(keyCode, eventType);
            // The dialog sees the key first; command 5 then closes it and gives focus back to the
            // list.
            if (eventType == 3 && keyCode == 5) {
               if (this.dialog != null) {
                  this.dialog.close();
                  this.dialog = null;
                  this.currentPanel.setActive(true);
               }
               return;
            }
            break;
         }

         // Fire opens a popup showing the selected step's text. Its width is three quarters of the
         // screen and its height is measured and capped. On 240x320 a measured height of 100 gives
         // left 30 and top (320-100)>>1=110.
         if (fire) {
            int step = this.currentPanel.getSelection();
            int width = Platform.getScreenWidth() - (Platform.getScreenWidth() >> 2);
            int maxHeight = Platform.getScreenHeight() - (Platform.getScreenHeight() >> 2) - Platform.getSoftKeyHeight();
            this.dialog = new Display2();
            this.dialog.configure(1, 1, 3);
            this.dialog.setSoftKey(5, 1);
            this.dialog.setStyle(4);
            this.dialog.setItem(0, 1, Platform.getText(stepTextIds[step]), null, -1);
            this.dialog.layout();
            int height = this.dialog.measureHeight(width, maxHeight);
            int left = Platform.getScreenWidth() - width >> 1;
            int top = Platform.getScreenHeight() - height >> 1;
            this.dialog.setBounds(left, top, width, height);
            this.currentPanel.setActive(false);
            return;
         }
         break;
      case 0:
         if (this.codePanel != null) {
            this.codePanel.keyEvent(keyCode, eventType);
         }

         // Code entry only reacts to press events and only when setting 16 is present.
         if (eventType == 0 && Platform.getSetting(16) != null) {
            if (this.inCodeMode && this.codePanel != null) {
               if (key == 52) {
                  --this.codeIndex;
                  this.rebuildCodePanel();
                  return;
               }

               if (key == 54) {
                  ++this.codeIndex;
                  this.rebuildCodePanel();
                  return;
               }

               if (key == 53) {
                  this.closeCodePanel();
               }
               return;
            }

            if (this.codeInput == null) {
               this.codeInput = new int[codeSequence.length];
            }

            // ring buffer of the last keys, compared against the expected sequence
            this.codeInput[this.codeIndex % codeSequence.length] = key;
            // The slot after the one just written holds the oldest key. After typing '1','1','2'
            // at counts 0, 1 and 2, the check at count 2 reads slots 0, 1 and 2 and matches.
            // Unfilled slots hold 0, so fewer keys than the sequence length never match.
            boolean mismatch = false;

            for(int i = 0; i < codeSequence.length && !mismatch; ++i) {
               int entered = this.codeInput[(this.codeIndex + i + 1) % codeSequence.length];
               if (!this.inCodeMode && entered != codeSequence[i] || this.inCodeMode && entered != altCodeSequence[i]) {
                  mismatch = true;
               }
            }

            if (!mismatch) {
               // inCodeMode is set only after rebuildCodePanel, so the first match shows the
               // notice text and later matches open the viewer.
               state.enableKeys();
               Display2.unlockAll();
               this.rebuildCodePanel();
               this.inCodeMode = true;
            }

            ++this.codeIndex;
         }
         break;
      case 8:
      case 23:
      case 24:
      case 25:
      case 28:
      case 29:
         // Profiler screens forward raw keys and skip the code and fire handling.
         this.panel.keyEvent(keyCode, eventType);
         return;
      case 19:
      case 18:
      case 35:
      case 36:
         if (fire) {
            this.fireHeld = true;
            return;
         }
         break;
      case 20:
      case 27:
      case 30:
         this.menu.keyEvent(keyCode, eventType);
         return;
      case 21:
         InfoScreen.keyEvent(keyCode, eventType);
         return;
      case 22:
      case 26:
      case 31:
      case 32:
      case 33:
         state.onKey(keyCode, eventType);
         return;
      default:
      }
   }

   /**
    * Answers fixed per option id. Options 38, 40 and 42 depend on the back option, the music
    * option and panel.query(5); 39 and 45 are always true; every other id is false.
    */
   public final boolean isBlocked(int option) {
      switch(option) {
      case 37:
         return false;
      case 38:
         if (this.hasBackOption) {
            return true;
         }

         return false;
      case 39:
         return true;
      case 40:
         if (this.hasMusicOption) {
            return true;
         }

         return false;
      case 42:
         if (this.panel.query(5)) {
            return true;
         }

         return false;
      case 43:
         return false;
      case 44:
         return false;
      case 45:
         return true;
      case 46:
      case 47:
      case 48:
         return false;
      default:
         return false;
      }
   }

   public final void drawPage(int screen, Graphics g, Display2 display) {
      // Styles 4 and 5 get a plain white fill instead of the tiled background.
      if (isWideLayout(display)) {
         Canvas canvas;
         (canvas = Platform.getCanvas()).setColor(16777215);
         canvas.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
      } else {
         this.drawBackground(screen);
      }

      display.paint(g);
      if (screen == 17 && this.dialog != null) {
         this.dialog.paint(g);
      }

      // The code panel is painted last, so it covers the page on screen 0.
      if (screen == 0 && this.codePanel != null) {
         this.codePanel.paint(g);
      }

   }

   private void drawBackgroundTiles(int width, int height) {
      if (this.tileSprite != null) {
         // Centres one row of tiles vertically. For a 320-high screen and 40-high tiles, y=140;
         // for a 240-wide screen and 64-wide tiles, tiles start at x 0, 64, 128 and 192.
         int y = height - this.tileSprite.getHeight() >> 1;

         for(int x = 0; x < width; x += this.tileSprite.getWidth()) {
            this.tileSprite.draw(x, y);
         }

      }
   }

   private void drawBackground(int screen) {
      Platform.getCanvas();
      int width = Platform.getScreenWidth();
      int height = Platform.getScreenHeight();
      this.drawBackgroundTiles(width, height);
      if (this.outlineSprite != null || this.ringSprites != null) {
         // Screen 16 draws the first ring sprite centred and a column of the second sprite along
         // the right edge, stepping by its height. Every other screen draws the outline sprite
         // centred.
         if (screen == 16) {
            this.ringSprites[0].draw(width >> 1, height >> 1);
            int step = this.ringSprites[1].getHeight();

            for(int y = 0; y < height; y += step) {
               this.ringSprites[1].draw(width, y);
            }

         } else {
            this.outlineSprite.draw(width >> 1, height >> 1);
         }
      }
   }

   public final void activate(int command) {
      switch(command) {
      case 3:
         this.scrollDirection = 0;
         break;
      case 4:
         this.scrollDirection = 1;
         break;
      case 5:
         this.scrollDirection = 2;
         break;
      case 6:
         // The list selection is kept so that returning to screen 0 or 36 restores it.
         this.savedScroll = this.currentPanel.getSelection();
         state.startGame();
         break;
      case 10:
         state.reset2();
         break;
      case 11:
      case 12:
      case 16:
      case 17:
         // Command 17 reads slider item 1, the others read item 2, matching the items spawnAt
         // fills on screens 4 and 10. A sample plays once at the new volume and the volume is
         // saved.
         int valueIndex = command == 17 ? 1 : 2;
         Platform.setVolume(this.currentPanel.getValue(valueIndex));
         Platform.playMusic(65582, 1);
         saveSettings();
         return;
      case 13:
      case 14:
      case 18:
      case 19:
      case 21:
         // All five commands wipe the saved progress in the same way.
         this.resetGameData();
         break;
      case 20:
      case 22:
      case 24:
         toggleSound(true);
         // the slider of 4 and 10 shows the new volume
         spawnAt(PageFlowPlayer.currentNode, this.currentPanel, 2);
         break;
      case 23:
         // Muting sets the volume to 0; re-enabling brings it back to 3 only when it was 0.
         toggleSound(false);
         break;
      default:
      }
   }

   public final String describeState(int screen, int textId, int item) {
      if (screen == 3) {
         // Screen 3 swaps item 0's text for id 18 when the wide profiler state is active.
         if (item == 0 && this.isWide) {
            textId = 18;
         }
      } else if (screen == 0) {
         if (item == 0) {
            return this.panel.getStatusText();
         }

         // Screen 0 items 0 and 3 show live status text from the panel and the menu instead of
         // fixed text.
         if (item != 11 && item == 3) {
            return this.menu.getStatusText();
         }
      }

      String text;
      // An empty text yields null; a text id with no text passes its null through to the caller.
      if ((text = Platform.getText(textId)) != null && text.length() == 0) {
         return null;
      } else {
         if (screen == 1) {
            switch(item) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
               // There is no break, so items 3 to 15 on screen 1 get the prefix and then fall into
               // the empty default.
               text = (new StringBuffer("\\n")).append(text).toString();
            default:
            }
         }

         return text;
      }
   }

   public final void spawnAt(int screen, Display2 display, int phase) {
      // Phase 1 sets the small font on screens 7 and 8; phase 2 loads the current volume into the
      // slider of screen 4 or 10. Phase 0 does nothing.
      if (phase != 0) {
         if (phase == 1) {
            switch(screen) {
            case 7:
            case 8:
               display.setFonts(null, this.smallFontText, this.smallFontText);
            default:
               return;
            }
         } else if (phase == 2) {
            int volume = Platform.getVolume();
            switch(screen) {
            case 4:
               display.setValue(1, volume);
               return;
            case 10:
               display.setValue(2, volume);
            default:
            }
         }
      }
   }

   public final boolean canEnter(int screen) {
      switch(screen) {
      case 9:
         return false;
      default:
         return true;
      }
   }

   public final boolean isVisibleAt(int first, int second) {
      // True when either argument is 1.
      if (second != 1 && first != 1) {
         return false;
      } else {
         return true;
      }
   }

   public final int getColumnHeight(int index) {
      switch(index) {
      case 0:
         // Reports 1 until the highlight resources of section 0 have been loaded.
         if (!this.highlightLoaded) {
            return 1;
         }

         return 0;
      case 1:
      default:
         return 0;
      case 2:
         return 10;
      case 3:
         return 3;
      case 4:
         return 20;
      case 5:
         return 0;
      case 6:
         return 1;
      }
   }

   public final void moveBy(int section, int step) {
      switch(section) {
      case 0:
         // Section 0 reloads the outline on each call; the highlight font and cursor load only on
         // step 0 and only once until scrollTo(0, …) clears the flag.
         this.outlineSprite = new Sprite(65587);
         if (step == 0 && !this.highlightLoaded) {
            // The fallback font stays in place if creating the red highlight font throws.
            this.highlightText = this.fallbackText;

            try {
               Font font = Font.getFont(32, 1, 8);
               this.highlightText = new Font2(font, 16711680, 0);
            } catch (IOException e) {
            }

            this.cursorSprite = new Sprite(65699);
            this.highlightLoaded = true;
         }
         return;
      case 2:
         state.loadState(step);
         break;
      case 3:
         // Step 0 shows the profiler only when the back option exists; step 1 shows the menu only
         // when the music option exists.
         if (step == 0 && this.hasBackOption) {
            this.panel.show();
         }

         if (step == 1) {
            if (this.hasMusicOption) {
               this.menu.show();
               return;
            }
            break;
         }

         if (step == 2) {
            return;
         }
         break;
      case 4:
         if (step == 0) {
            this.titleSprite = new Sprite(65586);
            return;
         }

         if (step == 1) {
            // These four sprites serve screen 19 and drawBackground, and are released again by
            // scrollTo(4, …).
            this.tileSprite = new Sprite(65621);
            this.ringSprite = new Sprite(65589);
            this.outlineSprite = new Sprite(65587);
            this.ballSprite = new Sprite(65588);
            return;
         }

         if (step == 2) {
            return;
         }
         break;
      case 5:
      case 6:
         // Sections 5 and 6 load the screen 16 background pair and the cursor.
         this.ringSprites = new Sprite[2];
         this.ringSprites[0] = new Sprite(65693);
         this.ringSprites[1] = new Sprite(65674);
         this.cursorSprite = new Sprite(65699);
         return;
      default:
      }
   }

   public final void scrollTo(int section, int step) {
      switch(section) {
      case 0:
         // The outline is released only on step 6, but the cursor is released on every call, so
         // moveBy(0, 0) must have loaded it first.
         if (this.outlineSprite != null && step == 6) {
            this.outlineSprite.release();
            this.outlineSprite = null;
         }

         this.highlightText = null;
         this.cursorSprite.release();
         this.highlightLoaded = false;
         return;
      case 2:
         state.release();
         break;
      case 4:
         // Expects titleSprite to have been loaded by moveBy(4, 0); the other sprites are checked
         // for null first.
         this.titleSprite.release();
         this.titleSprite = null;
         if (this.outlineSprite != null) {
            this.outlineSprite.release();
            this.outlineSprite = null;
         }

         if (this.ballSprite != null) {
            this.ballSprite.release();
            this.ballSprite = null;
         }

         if (this.ringSprite != null) {
            this.ringSprite.release();
            this.ringSprite = null;
            return;
         }
         break;
      case 6:
         if (this.ringSprites != null) {
            this.ringSprites[0].release();
            this.ringSprites[1].release();
            this.ringSprites = null;
         }

         this.cursorSprite.release();
         return;
      default:
      }
   }

   /**
    * Screens 20, 21, 22, 25 and 33 report 100; all others report 0.
    */
   public final int getDepth(int screen) {
      switch(screen) {
      case 20:
      case 21:
      case 22:
      case 25:
      case 33:
         return 100;
      default:
         return 0;
      }
   }

   public final void setPaused(boolean paused) {
      if (paused) {
         Platform.stopMusic();
         // Clearing musicState makes the next updateSoundState start the track again even if the
         // screen keeps the same id.
         this.musicState = -1;
      } else {
         DChocMIDlet.getInstance().resetTiming();
      }

   }

   public final void moveTo(int screen, int phase) {
      switch(screen) {
      case 20:
      case 22:
         if (phase == 1) {
            this.menu.query(0);
            // The flag is raised only around show so that the menu, info text or panel is built
            // without soft keys, and it is lowered again straight after.
            Display2.suppressSoftKeys = true;
            this.menu.show();
            Display2.suppressSoftKeys = false;
            return;
         }
         break;
      case 21:
         if (phase == 1) {
            InfoScreen.setMessageText(Platform.getText(-2));
            Display2.suppressSoftKeys = true;
            InfoScreen.build();
            Display2.suppressSoftKeys = false;
            return;
         }
         break;
      case 25:
         if (phase == 1) {
            this.panel.query(4);
            Display2.suppressSoftKeys = true;
            this.panel.show();
            Display2.suppressSoftKeys = false;
         }
         break;
      default:
      }
   }

   public final void leaveNode(int screen) {
      switch(screen) {
      case 15:
         // If the last level's progress is 0, the current level is forced to 44; otherwise it is
         // kept. The round is then started and its mode set from the chosen scroll direction.
         Display2.setCurrentLevel(Display2.levelProgress[Display2.levelProgress.length - 1] == 0 ? 44 : Display2.getCurrentLevel());
         state.startRound(1, 180);
         state.setMode(this.scrollDirection, Display2.getCurrentLevel());
         break;
      case 16:
         state.setLevel(Display2.getCurrentLevel());
      default:
      }
   }

   private static void toggleSound(boolean enabled) {
      int volume = Platform.getVolume();
      if (enabled) {
         if (volume == 0) {
            volume = 3;
         }
      } else {
         volume = 0;
      }

      Platform.setVolume(volume);
   }

   private void updateSoundState(int screen) {
      int music;
      // The listed screens play no music; screen 26 picks a track from GameScreen2.mode, and every
      // other screen shares one track, so moving between them does not restart it.
      if (screen != 7 && screen != 18 && screen != 10 && screen != 11 && screen != 6 && screen != 4 && screen != 9 && screen != 22 && screen != 12 && screen != 23 && screen != 28 && screen != 29 && screen != 24 && screen != 25) {
         if (screen == 26) {
            music = GameScreen2.mode == 0 ? 65583 : 65584;
         } else {
            music = 65581;
         }
      } else {
         music = -1;
      }

      if (music == -1) {
         Platform.stopMusic();
      } else if (music != this.musicState) {
         Platform.playMusic(music, -1);
      }

      this.musicState = music;
   }

   /**
    * Writes a four-byte record with the volume in byte 1, narrowed to a byte, and the other bytes
    * left at zero.
    */
   private static void saveSettings() {
      byte[] settings;
      (settings = new byte[4])[1] = (byte)Platform.getVolume();
      Platform.saveRecord("settings_bubble", settings, 1);
   }

   /**
    * Clears progress, best scores, menu data, flags and the game state, and sets resetPending so
    * that screen 17 redraws its icons as locked. It then writes null under the game data record
    * name.
    */
   private void resetGameData() {
      for(int i = 0; i < Display2.levelProgress.length; ++i) {
         Display2.levelProgress[i] = 0;
         Display2.levelBest[i] = 0;
      }

      this.menu.reset();
      Display2.setCurrentLevel(0);
      Display2.setHighestLevel(0);
      GameScreen2.setFlags(0);
      state.resetAll();
      state.setLevel(0);
      Display2.setCurrentLevel(0);
      this.resetPending = true;
      state.flawlessWins = 0;
      Platform.saveRecord("gamedata_bubble", null, 1);
   }

   /**
    * Reads the layout written in tick. DataInputStream.read() returns -1 at end of stream, which
    * is stored as the byte -1, while readInt throws at end of stream and sends control to
    * resetGameData.
    */
   private void loadGameData() {
      byte[] data;
      if ((data = Platform.loadRecord("gamedata_bubble")) != null) {
         try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            for(int i = 0; i < Display2.levelProgress.length; ++i) {
               Display2.levelProgress[i] = (byte)in.read();
               Display2.levelBest[i] = (byte)in.read();
            }

            GameScreen2.setFlags(in.readInt());
            in.read(GameScreen2.getUnlocks());
            in.read(GameScreen2.getVisited());
            in.read(GameScreen2.getCleared());
            state.flawlessWins = in.read();
            return;
         } catch (Exception e) {
            this.resetGameData();
            return;
         }
      }

      // With no record, only the progress bytes and the highest level are cleared; best scores
      // keep whatever values they already had.
      for(int i = 0; i < Display2.levelProgress.length; ++i) {
         Display2.levelProgress[i] = 0;
      }

      Display2.setHighestLevel(0);
   }

   public final void stop() {
      this.skipNextKey = true;
   }

   private static boolean isWideLayout(Display2 display) {
      if (display.getStyle() != 4 && display.getStyle() != 5) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Decides which items the add methods build. On screen 0, items 1 and 3 follow
    * GameMenu.animEnabled, 8 and 11 are always shown, 4 and 7 are hidden, and item 0 shows only
    * while the panel has status text. On screen 4 only item 1 among items 0 to 4 is kept; on
    * screen 10 items 1, 3 and 4 are hidden. Any other screen or item is shown.
    */
   private boolean isCommandAvailable(int screen, int item) {
      switch(screen) {
      case 0:
         if (item == 1) {
            return GameMenu.animEnabled;
         }
         if (item == 3) {
            return GameMenu.animEnabled;
         }
         if (item == 11) {
            return true;
         }
         if (item == 8) {
            return true;
         }
         if (item != 8) {
            if (item == 1) {
               return false;
            }
            if (item == 7) {
               return false;
            }
            if (item == 3) {
               if (this.menu.getStatusText() != null) {
                  return true;
               }

               return false;
            }
            if (item == 0) {
               if (this.panel.getStatusText() != null) {
                  return true;
               }

               return false;
            }
            if (item == 11) {
               return false;
            }
            if (item == 4) {
               return false;
            }
         }
         break;
      case 4:
         if (item == 0) {
            return false;
         } else if (item == 1) {
            return true;
         } else if (item == 2) {
            return false;
         } else if (item == 4) {
            return false;
         } else if (item == 3) {
            return false;
         }
         break;
      case 10:
         if (item == 1) {
            return false;
         } else if (item == 2) {
            return true;
         } else if (item == 3) {
            return false;
         } else if (item == 3) {
            return false;
         } else if (item == 4) {
            return false;
         }
         break;
      default:
         break;
      }

      return true;
   }

   public final void spawnWith(int screen, Display2 display, int id, int size, int flags) {
      // Screen 17 always gets 13 items. Unlocked levels get a copy of their own icon; locked ones
      // share one copy of icon 13.
      if (screen == 17) {
         display.configure(id, 13, 0);
         int[] nameIds = new int[]{96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108};
         Sprite lockedIcon = Display2.levelIcons[13].copy();

         for(int i = 0; i < 13; ++i) {
            if (GameScreen2.isUnlocked(i)) {
               display.setSpriteItem(i, 0, Platform.getText(nameIds[i]), Display2.levelIcons[i].copy(), -1);
            } else {
               display.setSpriteItem(i, 0, Platform.getText(nameIds[i]), lockedIcon, -1);
            }
         }
         return;
      }

      display.configure(id, size, flags);
   }

   public final void showDialog(Display2 display, String text, Sprite sprite, int style) {
      // Text is dropped whenever a sprite is supplied, so the title shows either text or sprite.
      text = sprite == null ? text : null;
      display.setTitle(text, sprite, style);
   }

   public final void showImageDialog(Display2 display, String text, Image image, int style) {
      text = image == null ? text : null;
      display.setTitleImage(text, image, style);
   }

   public final void setSoftKey(Display2 display, int command, int position) {
      display.setSoftKey(command, position);
   }

   public final void addEntity(int screen, Display2 display, int item, int column, String text, Sprite sprite, Image[] images, int style) {
      if (this.isCommandAvailable(screen, item)) {
         // The sprite form wins when a sprite is given; otherwise the image array form is used.
         if (sprite != null) {
            display.setSpriteItem(item, column, text, sprite, style);
         } else {
            display.setItem(item, column, text, images, style);
         }

      }
   }

   public final void addComplexEntity(int screen, Display2 display, int item, String text, Sprite sprite, Image[] images, String[] options, Sprite optionSprite, Image[] optionImages, int style) {
      if (this.isCommandAvailable(screen, item)) {
         // Either a main sprite or an option sprite selects the sprite form.
         if (sprite != null || optionSprite != null) {
            display.addSpriteOption(item, text, sprite, options, optionSprite, style);
         } else {
            display.addOption(item, text, images, options, optionImages, style);
         }

      }
   }

   public final void addAnimatedEntity(int screen, Display2 display, int item, String text, Sprite sprite, Image[] images, int value, int max, int style) {
      if (this.isCommandAvailable(screen, item)) {
         if (sprite != null) {
            display.addSpriteRange(item, text, sprite, value, max, style);
         } else {
            display.addRange(item, text, images, value, max, style);
         }

      }
   }

   public final void onSelect(Display2 display, int style) {
      display.setStyle(style);
   }

   public final void onEnter(Display2 display) {
      int width = Platform.getScreenWidth();
      int height = Platform.getScreenHeight();
      int left = 0;
      int top = 0;
      // Styles 4 and 5 are measured and centred in the area above the soft keys; all other styles
      // fill the screen. On 240x320 with 20-pixel soft keys, a measured 200x150 panel sits at left
      // 20 and top (300-150)>>1=75.
      if (isWideLayout(display)) {
         int screenWidth = Platform.getScreenWidth();
         int screenHeight = Platform.getScreenHeight() - Platform.getSoftKeyHeight();
         int panelWidth = display.measureWidth(screenWidth);
         int panelHeight = display.measureHeight(panelWidth, screenHeight);
         width = panelWidth;
         height = panelHeight;
         left = screenWidth - width >> 1;
         top = screenHeight - height >> 1;
      }

      display.setBounds(left, top, width, height);
   }

   public final boolean hasItem(int screen) {
      switch(screen) {
      case 7:
      case 8:
      case 18:
      case 19:
         return false;
      default:
         return true;
      }
   }

   // loading screen: a ring of ten dots filled according to progress (0..100)
   public final void drawLoading(int progress) {
      int width = Platform.getScreenWidth();
      int height = Platform.getScreenHeight();
      Canvas canvas;
      (canvas = Platform.getCanvas()).setColor(896739);
      canvas.fillRect(0, 0, width, height);
      canvas.setColor(16777215);
      int centerX = width >> 1;
      int centerY = height >> 1;
      int radius = Math.min(width, height) / 5;
      // For example, progress 45 gives 162 degrees, so the dots at 0, 36, 72, 108 and 144 are
      // filled and the other five are empty.
      int filledAngle = progress * 360 / 100;
      int bottom = Integer.MIN_VALUE;
      boolean firstEmpty = true;

      for(int angle = 0; angle < 360; angle += 36) {
         // Turns degrees into a fraction of a full turn out of 65536: 90 degrees becomes 16384.
         int turn = (angle << 16) / 360;
         int dx = MathUtil.cos(turn) * radius >> 15;
         int dy = MathUtil.sin(turn) * radius >> 15;
         if (bubbleSprite == null) {
            int size = radius >> 2;
            int half = size >> 1;
            if (filledAngle > angle) {
               canvas.fillOval(centerX + dx - half, centerY + dy - half, size, size);
            } else {
               canvas.fillOval(centerX + dx - (half >> 1), centerY + dy - (half >> 1), half, half);
            }
         } else if (filledAngle > angle) {
            bubbleSprite.setFrame(1);
            bubbleSprite.draw(centerX + dx, centerY + dy);
         } else {
            // The first empty dot uses frame 2 and later empty dots use frame 0.
            bubbleSprite.setFrame(firstEmpty ? 2 : 0);
            bubbleSprite.draw(centerX + dx, centerY + dy);
            firstEmpty = false;
         }

         // Tracks the lowest dot so the hint text is drawn below the ring.
         bottom = bottom < centerY + dy ? centerY + dy : bottom;
      }

      this.titleText.drawText(canvas.getGraphics(), this.hintText, centerX, bottom + (this.titleText.getHeight() >> 1), 17);
   }

   /**
    * Assumes the screen is at least 4 pixels wide and tall, since a quarter of 0 would make the %
    * operation throw ArithmeticException.
    */
   private static void fillDimmed(int color, int step, int steps) {
      int width = Platform.getScreenWidth();
      int height = Platform.getScreenHeight();
      Canvas canvas;
      (canvas = Platform.getCanvas()).setClip(0, 0, width, height);
      // The alpha grows with step: 125 of 250 gives 125*255/250=127 in the top byte.
      canvas.setAlphaColor(step * 255 / steps << 24 | color & 0xffffff);
      int quarterWidth;
      // Cells are a quarter of the size plus the remainder. A 250-wide screen gives quarter 62 and
      // cell 62+250%62=64, so the cells at 0, 64, 128 and 192 cover the full width.
      int cellWidth = (quarterWidth = width >> 2) + width % quarterWidth;
      int quarterHeight;
      int cellHeight = (quarterHeight = height >> 2) + height % quarterHeight;

      for(int y = 0; y < height; y += cellHeight) {
         for(int x = 0; x < width; x += cellWidth) {
            canvas.fillRect(x, y, cellWidth, cellHeight);
         }
      }

      // Restores a fully opaque version of the same colour after the fill.
      canvas.setAlphaColor(0xff000000 | color & 0xffffff);
   }

   public final void drawTile(int flags, int from, int to, int step, Graphics g) {
      boolean fadeOut = (flags & 1) != 0;
      boolean alternate = (flags & 2) != 0;
      int color = 896739;
      if (alternate) {
         color = 896739;
      }

      if (to == 34) {
         color = 0;
      }

      // Bit 1 of flags selects a fade out, counting 250-step so the alpha falls as step rises; a
      // move to screen 34 fades through black.
      if (fadeOut) {
         fillDimmed(color, 250 - step, 250);
         return;
      }

      fillDimmed(color, step, 250);
   }

   public final void drawTileOverlay(int flags, int from, int to, int step, Graphics g) {
      boolean fadeOut = (flags & 1) != 0;
      if (fadeOut) {
         fillDimmed(896739, 250 - step, 250);
         return;
      }

      // Fades in the same way whatever screen the move comes from.
      if (from == -1) {
         fillDimmed(896739, step, 250);
         return;
      }

      fillDimmed(896739, step, 250);
   }

   public final void drawCursor(Graphics g, int x, int y) {
      int width = Platform.getScreenWidth();
      int height = Platform.getScreenHeight();
      Sprite cursor = this.cursorSprite;
      // Needs cursorSprite loaded by moveBy; it is drawn centred at the bottom edge of the screen.
      if (this.highlightMask != 0) {
         switch(this.highlightMask) {
         case 1:
            cursor.setFrame(2);
            break;
         case 2:
            cursor.setFrame(3);
            break;
         case 4:
            cursor.setFrame(4);
            break;
         case 8:
            cursor.setFrame(5);
            break;
         case 16:
            cursor.setFrame(1);
            break;
         default:
            break;
         }

         // The pressed frame stays up until animTimer, counted down in tick, drops below
         // zero.
         if (this.animTimer < 0) {
            this.highlightMask = 0;
         }
      } else {
         cursor.setFrame(0);
      }

      Platform.getCanvas();
      cursor.drawTo(g, width >> 1, height);
   }
}
