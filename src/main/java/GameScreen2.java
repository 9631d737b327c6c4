/*
 * Runs the play screen for one level. Shots leave the launcher, fly each tick and hit the chains
 * held in `towers`, power-ups change what is fired, and a numeric `uiState` steps through a series
 * of modal dialogs. Input comes in through `onKey`, which sets held-key flags, swaps queue entries
 * and fires. `update` first opens any dialog requested in the static `nextMode`, then runs the
 * simulation in steps of at least 16 ms, then resolves the open dialog, returning a code to its
 * caller. `loadState` must run its stages in order from 2 to 8, because later stages use the
 * `renderer`, `map` and `towers` built by earlier ones. Score, hint flags, unlocks and per-level
 * records are static, so they outlive any one instance.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {

  /**
   * Text for dialogs 13 to 20. It is set through `setMessage`, which keeps the old text when
   * passed null.
   */
  private static String message;

  /**
   * Read when prompt dialog 16 or 17 is confirmed: if true, `update` returns 2 instead of opening
   * `pendingState`. Dialog 16 also uses it to decide whether to unlock the next level.
   */
  private boolean canAdvance;

  private static boolean submitted = false;

  /**
   * Set when dialog 16 is shown. The level-4 checks in `update` use it to tell whether that prompt
   * was already seen.
   */
  private boolean hasVisited = false;

  /**
   * The dialog to open after prompt 16 or 17 is confirmed while `canAdvance` is false.
   */
  private int pendingState;

  // velocities are 20.12 fixed point
  private static int straightVelX = 0 * MathUtil.one();

  private static int straightVelY = -300 * MathUtil.one();

  private static int spreadVelX = 60 * MathUtil.one();

  private static int spreadVelY = -280 * MathUtil.one();

  private static int airStrikeVelY = -1000 * MathUtil.one();

  /**
   * Indexed by a unit's position `j` within a volley, in the same order as `spawnDy` and
   * `columnOffsets`.
   */
  private static final int[] spawnDx = new int[] {
          straightVelX, spreadVelX, -spreadVelX
      };

  private static final int[] spawnDy = new int[] {
          straightVelY, spreadVelY, spreadVelY
      };

  /**
   * Horizontal pixel offsets of the three launch columns, added to the map's start X.
   */
  private static final int[] columnOffsets = new int[] {
          0, 5, -5
      };

  /**
   * `*` binds tighter than `>>`, so this is `(30 * one()) >> 12`. When `one()` is `1 << 12` the
   * tower speeds are plain integers 30, 80 and 10.
   */
  private static int startSpeed = 30 * MathUtil.one() >> 12;

  private static int maxSpeed = 80 * MathUtil.one() >> 12;

  private static int speedStep = 10 * MathUtil.one() >> 12;

  /**
   * Mode 1 only: the interval after which every tower speeds up by `speedStep`.
   */
  private static final int SPEED_UP_INTERVAL_MS = 60000;

  private int speedUpTimer;

  public boolean bossLevel;

  public boolean bonusLevel;

  /**
   * Shots fired so far on a boss level, compared with `BOSS_SHOT_LIMIT`.
   */
  private int bossShotsFired;

  private int elapsedTime;

  /**
   * Remaining ms of the closing countdown on a boss level. 0 means it has not started.
   */
  private int timerCountdown;

  private static final int BOSS_SHOT_LIMIT = 20;

  /**
   * Bits of `inputFlags` for held keys. `onKey` also uses bits 4 and 8, which have no named
   * constant.
   */
  private static final int INPUT_LEFT = 1;

  private static final int INPUT_RIGHT = 2;

  private static final int INPUT_BUTTON = 16;

  private int inputFlags;

  /**
   * `0xFFFFFFFF` is -1 and means no key is waiting. `clearInput` restores this value.
   */
  private int pendingKey = 0xFFFFFFFF;

  /**
   * Number of the dialog now shown, as last taken from `nextMode`. 0 means plain play with no
   * dialog.
   */
  private int uiState;

  /**
   * Dialog requested for the next `update`; -1 means none. It starts at 0, so the first `update`
   * runs case 0 and settles on `uiState` 0.
   */
  private static int nextMode;

  /**
   * Collects elapsed ms until at least 16 ms have passed, so the simulation never steps by less.
   */
  private int tickAccumulator;

  public static Display2 dialog = null;

  /**
   * Ms since the current dialog opened, clamped at `DIALOG_ANIM_DURATION`. `paint` scales the
   * dialog by it.
   */
  private static int dialogProgress;

  private static final int DIALOG_ANIM_DURATION = 500;

  /**
   * Makes `paint` draw the play field even while a dialog is open. `flushRender` and `reset2` set
   * it.
   */
  private boolean needsRedraw;

  /**
   * Gates the two key codes in `onKey` that end the turn directly.
   */
  private boolean keysEnabled;

  /**
   * Result of `Display2.recordResult` for this level. The stats dialog moves to dialog 8 when it
   * is true.
   */
  private boolean unlockedNext;

  private boolean resetPending;

  /**
   * Game mode: 0, 1 or 2. `loadState`, `update` and `endTurn` branch on it.
   */
  public static int mode = 0;

  private int targetRound;

  private int currentRound;

  private int timeLimit;

  private int timeSpent;

  /**
   * Mode 2 score for each round, indexed by `currentRound` when `endTurn` runs.
   */
  private int[] roundScores = new int[4];

  private static final int ROUND_TIME_LIMIT_MS = 180000;

  /**
   * Bit set of hints already shown. `setFlag` maps bit i to the i-th hint text.
   */
  private static int progressFlags;

  private static String hintText;

  /**
   * A hint flag put off by `setFlag` while a dialog was open. It is applied on the next play tick
   * with no dialog.
   */
  private static boolean pendingOpen;

  private static int pendingFlag;

  private static boolean dialogOpen;

  /**
   * One byte per achievement (13 in all), set to 1 by `unlock`.
   */
  private static byte[] unlockedFlags = new byte[13];

  /**
   * Achievement shown by dialog 9. `paint` uses it to pick the icon.
   */
  private short selectedIndex;

  private int consecutiveWins;

  public int flawlessWins;

  public int totalBallsCleared;

  private int frozenShotCount;

  /**
   * Per-level records (44 levels) for mode 1 scores and mode 2 wins, checked for the all-levels
   * achievements.
   */
  private static byte[] visitedLevels;

  private static byte[] clearedLevels;

  /**
   * `history` is a queue of achievement ids waiting to be announced, with -1 marking free places.
   * `unlock` pushes at the front and dialog 9 takes the front.
   */
  private byte historySize = 16;

  private short[] history = new short[historySize];

  /**
   * Blinking status line: the text, when it was shown, and its blink timers and position.
   */
  private String statusText;

  private long statusStartMs;

  private int statusTimer;

  private int blinkTimer;

  private boolean blinkOn;

  private boolean arrowOn;

  private boolean statusVisible;

  private int statusX;

  private int statusY;

  private static final int STATUS_REFRESH_MS = 250;

  private static final int STATUS_BLINK_MS = 150;

  /**
   * Dialog frame sprite. Frames 0 to 8 are used as three rows (top, middle, bottom) of left,
   * middle and right pieces by `drawTiles`.
   */
  private static Sprite hudSprite;

  private static final int DIALOG_SPRITE_ID = 65622;

  public Creature map;

  public MovementQueue[] towers;

  private Battlefield renderer;

  private Sprite[] buttons;

  private StageController effects;

  /**
   * Parallel arrays for shots in flight, 15 entries each and valid up to `unitCount`. Positions
   * and velocities are 20.12 fixed point, shifted right by 12 for drawing.
   */
  private int[] posX;

  private int[] posY;

  private int[] velX;

  private int[] velY;

  private boolean[] frozen;

  private int unitCount;

  /**
   * Shot queue of 7 entries: colour ids (0 or more) or negative power-up codes. Entries before
   * `slotIndex` belong to shots still in flight; `slotIndex` is the current one and `slotIndex +
   * 1` the next.
   */
  private int[] slots;

  /**
   * For each unit, the index in `slots` of the queue entry it was fired from. All units of one
   * volley share an entry.
   */
  private int[] unitSlot;

  private int slotIndex;

  /**
   * Ms until the launcher may fire again. `paint` hides the launcher preview while it is positive.
   */
  private int spawnCooldown;

  private static final int GRID_SPRITE_ID = 65719;

  private static final int TARGET_SPRITE_ID = 65715;

  private static final int AIR_STRIKE_SPRITE_ID = 65716;

  private static final int AIM_BEAM_SPRITE_ID = 65717;

  private int gridSpriteId;

  private int groundSpriteId;

  public int aimBeamEffect;

  private int frozenSpriteId;

  private int targetSpriteId;

  private int airStrikeSpriteId;

  private int level;

  private static int score = 0;

  private int backgroundColor;

  private String levelName;

  private String counterText;

  /**
   * Images per unit index. Index 6 has no image and is disabled. `unitEnabled` and
   * `unitUnlockLevels` cover indices 0 to 8, and index 9 is the magic-mirror icon loaded on its
   * own.
   */
  private static final int[] unitImageIds = new int[] {
          65652, 65653, 65654, 65655, 65656, 65657, -1, 65658, 65659, 65660
      };

  private static final boolean[] unitEnabled = new boolean[] {
          true, true, true, true, true, true, false, true, true
      };

  private Sprite[] unitSprites;

  /**
   * Level from which each unit index 0 to 8 is available, in ascending order as `pickUnitFor`
   * expects.
   */
  private static final int[] unitUnlockLevels = new int[] {
          1, 3, 4, 7, 8, 10, 11, 14, 16
      };

  /**
   * Chance out of 1000, per group of levels, that `pickUnitFor` returns a unit.
   */
  private static final int[] unitSpawnChances = new int[] {
          30, 45, 60, 60
      };

  /**
   * Power-up timers in ms, counted down by `update` only while no dialog is open. `reinforcements`
   * counts the three-shot volleys left.
   */
  private int freezeTimer;

  private int reinforcements;

  private int stunTimer;

  private int airStrikeTimer;

  /**
   * Power-up codes kept in `slots`. They are negative so they never clash with colour ids, which
   * are 0 or more.
   */
  private static final int MAGIC_BOMB = -2;

  private static final int FROST_GLOBE = -4;

  private static final int MAGIC_MIRROR = -1;

  private static final int AIR_STRIKE = -3;

  private static final int WIND_WALL = -5;

  private Font2 textRenderer;

  private static Font2 smallFont;

  /**
   * Index of the last power-up activated, or -1. The HUD draws its icon while the effect lasts.
   */
  private int selectedUnit;

  private int turnsUsed;

  private int turnLimit;

  public int ballsCleared;

  private int bestCombo;

  private int shotCount;

  private int playTime;

  /**
   * Set when dialogs 2, 3 and 11 open, and by dialog 8 only when it unlocked something.
   */
  public static boolean busy;

  private static final int SPAWN_INTERVAL_MS = 400;

  /**
   * Requests dialog `state` for the next `update`.
   */
  public static void setLastAction(int state) {
    nextMode = state;
  }

  /**
   * Closes any dialog before changing mode. Every mode sets the level, and mode 2 also restarts
   * the round count and clears the round scores.
   */
  public void setMode(int newMode, int levelId) {
    release2();
    mode = newMode;
    if (newMode == 0) {
      setLevel(levelId);
    } else if (mode == 1) {
      setLevel(levelId);
    } else if (mode == 2) {
      setLevel(levelId);

      currentRound = 0;
      for (int i = 0; i < roundScores.length; i++) {
        roundScores[i] = 0;
      }
    }
  }

  /**
   * Sets a match of one round with a limit of `ROUND_TIME_LIMIT_MS` (180 s), which mode 2 checks
   * in `update`.
   */
  public void startRound(int opponent, int round) {
    targetRound = 1;
    timeLimit = ROUND_TIME_LIMIT_MS;
  }

  public GameScreen2(Font2 textRenderer, Font2 smallFont) {
    this.textRenderer = textRenderer;
    GameScreen2.smallFont = smallFont;

    // The record arrays must exist before `resetAll`, which loops over them.
    visitedLevels = new byte[44];
    clearedLevels = new byte[44];

    resetAll();
  }

  public void setLevel(int levelId) {
    this.level = levelId;
    Display2.setCurrentLevel(levelId);
  }

  public int getLevel() {
    return level;
  }

  /**
   * Clears the power-up timers. Any negative entry from `slotIndex` onward is replaced by a
   * colour, so power-up placeholders are dropped while entries of shots in flight stay as they
   * are. For example, slots `[2, -2, -2, 1, ...]` with `slotIndex` 1 become `[2, c, c, 1, ...]`,
   * where `c` comes from `pickBestTowerId`.
   */
  void reset() {
    freezeTimer = 0;
    reinforcements = 0;
    stunTimer = 0;
    if (slots != null) {
      for (int i = slotIndex; i < slots.length; i++) {
        if (slots[i] < 0) {
          slots[i] = pickBestTowerId();
        }
      }
    }
    airStrikeTimer = 0;
    if (towers != null) {
      for (int i = 0; i < towers.length; i++) {
        towers[i].clearTimers();
      }
    }
  }

  /**
   * Staged loading: each `stateId` builds one part. Stage 4 needs `renderer` from stage 2, stage 5
   * needs `map`, and stage 6 needs `towers` and `map`.
   */
  public void loadState(int stateId) {
    if (stateId == 0) {
      startSpeed = 30 * MathUtil.one() >> 12;
      maxSpeed = 80 * MathUtil.one() >> 12;
      speedStep = 10 * MathUtil.one() >> 12;
      straightVelX = 0 * MathUtil.one();
      straightVelY = -300 * MathUtil.one();
      spreadVelX = 60 * MathUtil.one();
      spreadVelY = -280 * MathUtil.one();
      airStrikeVelY = -1000 * MathUtil.one();
      // Stage 0 restores the default speeds and velocities. It also marks a dialog as open, so
      // hint flags raised during loading are put off until later.
      dialogOpen = true;
      return;
    } else if (stateId == 2) {
      renderer = new Battlefield(this);
      hudSprite = new Sprite(DIALOG_SPRITE_ID);
    } else if (stateId == 3) {
      // Stage 3 collects the particle sprite ids this level needs: four guide sprites, one bonus
      // sprite on bonus levels, and a share of `itemSet` that grows with the level.
      Battlefield.clearIds();

      final int[] guideSprites = new int[] {
              65623, 65624, 65625, 65626
          };
      int[] itemSet = new int[] {
              65628, 65629, 65630, 65631, 65632, 65633
          };

      int spriteCount = guideSprites.length;

      if (level == 4) {
        spriteCount++;
      } else if (level > 11 && level % Display2.groupSize == 10) {
        spriteCount++;
      }

      final int BONUS_STAGE_SPRITE_ID = 65627;

      // `levelDifficulty` runs from 20 at level 0 to 20 + 43*80/44 = 98 at level 43. With 8 tile
      // ids, level 0 gives `variety` 5*20/100 + 2 = 3. The loop below reads `itemSet[variety -
      // 1]`, so `variety` is expected to be at most six.
      int levelDifficulty = 20 + level * 80 / 44;
      int variety = (MovementQueue.tileIds.length - 1 - 2) * levelDifficulty / 100;
      variety += 2;
      spriteCount += variety;

      int[] needed = null;
      int slot = 0;

      if (spriteCount > 0) {
        needed = new int[spriteCount];
      }

      if (needed != null) {
        for (int i = 0; i < guideSprites.length; i++) {
          needed[slot] = guideSprites[i];
          slot++;
        }
      }

      if (level == 4) {
        needed[slot++] = BONUS_STAGE_SPRITE_ID;
      } else if (level > 11 && level % Display2.groupSize == 10) {
        needed[slot++] = BONUS_STAGE_SPRITE_ID;
      }

      for (int i = 0; i < variety; i++) {
        needed[slot] = itemSet[i];
        slot++;
      }

      if (needed != null) {
        ParticleSystem.getInstance().loadSprites(needed);
      }
    } else if (stateId == 4) {
      // Stage 4: a two-digit, 1-based level name (level 0 becomes "01"), the map, and the unit
      // icons for enabled units this level has reached.
      levelName = formatNumber(level + 1, 2);

      map = new Creature(renderer, level);

      map.load(65537 + level);
      backgroundColor = map.getTag();

      unitSprites = new Sprite[unitImageIds.length];

      // Stops before the last index. Index 9, the mirror icon, depends only on the first unlock
      // level.
      for (int i = 0; i < unitSprites.length - 1; i++) {
        if (unitEnabled[i]) {
          if (level >= unitUnlockLevels[i]) {
            unitSprites[i] = new Sprite(unitImageIds[i]);
          }
        }
      }

      if (level >= unitUnlockLevels[0]) {
        unitSprites[9] = new Sprite(unitImageIds[9]);
      }

    } else if (stateId == 5) {
      // Stage 5: one `MovementQueue` per active map segment, so `towers` has as many entries as
      // there are active segments.
      int towerCount = 0;
      for (int i = 0; i < map.getSegmentCount(); i++) {
        if (map.getSegment(i).isActive()) {
          towerCount++;
        }
      }
      towers = new MovementQueue[towerCount];

      int levelOffsetInCycle = level % Display2.groupSize;
      // In the first group only level 2 is a boss level; after that, position 5 in each group is.
      // Bonus levels are level 4 below 13, then position 10 in each group.
      bossLevel = (level < Display2.groupSize
                   ? level == 2
                   : levelOffsetInCycle == 5);
      bonusLevel = (level < 13
                   ? level == 4
                   : levelOffsetInCycle == 10);

      if (bonusLevel) {
        effects = new StageController(this);

        // Each first-time flag shows a hint dialog once. `setFlag` puts it off while `dialogOpen`
        // is set.
        if (!hasFlag(131072)) {
          setFlag(131072);
        }
      }

      int t = 0;
      for (int i = 0; i < map.getSegmentCount(); i++) {
        if (map.getSegment(i).isActive()) {
          // In mode 0, ordinary levels pass the map's ball limit, boss and bonus levels pass -1
          // for it, and boss levels also pass -1 for turns. Other modes never pass a ball limit.
          if (mode == 0) {
            towers[t++] = new MovementQueue(i, startSpeed, this,
                                        !bossLevel && !bonusLevel
                                        ? map.getBallLimit() : -1,
                                        bossLevel
                                        ? -1 : map.getTurns());
          } else {
            towers[t++] = new MovementQueue(i, startSpeed, this, -1,
                                        map.getTurns());
          }
        }
      }

      // On boss levels the counter shows shots left, starting at 20, instead of turns.
      if (bossLevel) {
        map.deactivate();
        setCounterText(BOSS_SHOT_LIMIT);
      }

      if (mode == 2) {
        if (!hasFlag(524288)) {
          setFlag(524288);
        }
      }

      if (mode == 1) {
        if (!hasFlag(262144)) {
          setFlag(262144);
        }
      }

      if (mode == 0) {
        if (!hasFlag(1048576)) {
          setFlag(1048576);
        }
      }
    } else if (stateId == 6) {
      // Stage 6: effect instances anchored at the launcher. The target and air-strike sprites
      // exist only from `unitUnlockLevels[3]`, which is the level where `paint` and `updateUnits`
      // may use them.
      groundSpriteId = EffectManager.getInstance().create(65714,
          map.getStartX(), map.getStartY());
      EffectManager.getInstance().setState(groundSpriteId, 2);

      if (level >= unitUnlockLevels[3]) {
        targetSpriteId = EffectManager.getInstance().create(TARGET_SPRITE_ID,
                map.getStartX(), map.getStartY());
        EffectManager.getInstance().setState(targetSpriteId, 2);
        airStrikeSpriteId = EffectManager.getInstance().create(AIR_STRIKE_SPRITE_ID,
                map.getStartX(), map.getStartY());
        EffectManager.getInstance().setState(airStrikeSpriteId, 2);
      }

      aimBeamEffect = EffectManager.getInstance().create(AIM_BEAM_SPRITE_ID,
              map.getStartX(), map.getStartY());
      EffectManager.getInstance().setState(aimBeamEffect, 2);

      if (Battlefield.getStoredId(2) != -1) {
        frozenSpriteId = EffectManager.getInstance().create(65718, 0, 0);
        EffectManager.getInstance().setState(frozenSpriteId, 2);
      }

      // Room for 15 shots and 7 queue entries. `fillQueue` must come before `reset`, which reads
      // `slots`.
      posX = new int[15];
      posY = new int[15];
      unitCount = 0;
      slots = new int[7];
      velX = new int[15];
      velY = new int[15];
      frozen = new boolean[15];
      unitSlot = new int[15];
      slotIndex = 0;

      fillQueue();
      reset();

      selectedUnit = -1;

    } else if (stateId == 7) {
      EffectManager emx = EffectManager.getInstance();
      // Stage 7: the grid sprite and pools of effect instances, then `prepare` on the effect
      // manager.
      gridSpriteId = emx.create(GRID_SPRITE_ID, 10, 10);
      emx.setState(gridSpriteId, 2);

      // pairs of sprite id and number of instances to create
      final int[] levelMissileSets = new int[] {
              65720, 16, 65721, 8
          };

      for (int i = 0; i < levelMissileSets.length; i += 2) {
        for (int j = 0; j < levelMissileSets[i + 1]; j++) {
          emx.setState(emx.create(levelMissileSets[i], 0, 0), 2);
        }
      }

      EffectManager.getInstance().prepare();

    } else if (stateId == 8) {
      // Stage 8: the two top-bar buttons (the right one differs on boss levels). Mode 2 adds a
      // third, which `update` advances each tick and `startGame` rewinds with `setTime(0)`.
      buttons = new Sprite[mode == 2 ? 3 : 2];
      buttons[0] = new Sprite(65722);
      buttons[1] = new Sprite(bossLevel ? 65724 : 65723);

      if (mode == 2)
        buttons[2] = new Sprite(65725);
    }
  }

  private void setCounterText(int turns) {
    // -1 means no limit, and the current text is kept.
    if (turns == -1) return;
    counterText = formatNumber(turns, 2);
  }

  /**
   * Finds the tower with the most entries (the first one wins ties, because of the strict `<`) and
   * lets it pick a colour. Returns 0 when every tower is empty. For sizes `{3, 5, 5}` it asks
   * tower 1.
   */
  private int pickBestTowerId() {
    int maxCount = 0;
    int towerIndex = 0;

    for (int i = 0; i < towers.length; i++) {
      if (maxCount < towers[i].size()) {
        maxCount = towers[i].size();
        towerIndex = i;
      }
    }

    if (maxCount > 0) {
      return towers[towerIndex].pickSlot();
    }

    return 0;
  }

  /**
   * Removes unit `index` by shifting the later units down one place. The queue entry is released
   * only when no other unit still uses it. For a three-unit volley sharing entry 2, only the third
   * removal shifts `slots` left from entry 3, appends a new colour at the end, lowers `slotIndex`
   * and renumbers the `unitSlot` values above 2.
   */
  private void removeUnit(int index) {
    int slot = unitSlot[index];
    for (int i = index + 1; i < unitCount; i++) {
      frozen[i - 1] = frozen[i];
      velX[i - 1] = velX[i];
      velY[i - 1] = velY[i];
      posX[i - 1] = posX[i];
      posY[i - 1] = posY[i];
      unitSlot[i - 1] = unitSlot[i];
    }
    unitCount--;

    boolean stillUsed = false;
    for (int i = 0; i < unitCount; i++) {
      if (unitSlot[i] == slot) {
        stillUsed = true;
        break;
      }
    }
    if (! stillUsed) {
      for (int i = slot + 1; i < slots.length; i++) {
        slots[i - 1] = slots[i];
      }

      slots[slots.length - 1] = pickBestTowerId();
      slotIndex--;

      for (int i = 0; i < unitCount; i++) {
        if (unitSlot[i] > slot) {
          unitSlot[i]--;
        }
      }
    }

    if (unitCount < 0) {
      unitCount = 0;
    }
  }

  /**
   * Moves and resolves every shot, walking backwards so that units shifted down by `removeUnit`
   * have already been handled. Velocity times ms is shifted right by 10, which divides by 1024.
   * While `freezeTimer` runs, the shift of 1 doubles each step.
   */
  private void updateUnits(int deltaTime) {
    for (int i = unitCount - 1; i >= 0; i--) {
      int xx = posX[i];
      int yy = posY[i];

      int vx = (velX[i] * deltaTime) >> 10;
      int vy = (velY[i] * deltaTime) >> 10;

      int shift = 0;
      if (freezeTimer > 0) {
        shift = 1;
      }

      posX[i] += vx << shift;
      posY[i] += vy << shift;

      int towerType = slots[unitSlot[i]];

      boolean isNull = towerType == MAGIC_MIRROR;

      // Power-up codes other than air strike use the size of colour 0 for collision. The air
      // strike uses its sprite width converted to 20.12.
      int sizeType = towerType;
      if ((towerType < 0) && (sizeType != AIR_STRIKE)) {
        sizeType = 0;
      }

      int toward = (sizeType == AIR_STRIKE)
          ? EffectManager.getInstance().get(airStrikeSpriteId).getWidth() << 12
          : MovementQueue.getSlotSize(sizeType);

      // `sweepHit` may remove units through callbacks such as `clearUnit` or `switchSegment`. If
      // the count changed, index `i` no longer means this shot, so the shot is skipped.
      int origUnits = unitCount;

      renderer.sweepHit(xx, yy, posX[i], posY[i], toward, i);
      if (origUnits != unitCount) {
        continue;
      }

      // A frozen shot is handled as a magic bomb, whatever its queue entry holds.
      int unitType = frozen[i] ? MAGIC_BOMB : towerType;

      switch (unitType) {
      case WIND_WALL:
      case FROST_GLOBE: {
        // -1248 marks that no chain was hit
        int hit = -1248;
        for (int j = 0; j < towers.length; j++) {
          // Both cases stop at the first tower whose chain the shot path crosses. The frost globe
          // recolours around the shot in every tower and makes the hit tower's pick the next queue
          // entry. The wind wall destroys the hit slot in every tower. Either way the unit is then
          // removed below.
          if ((hit = towers[j].findHitSlot(xx, yy, posX[i], posY[i], 0)) != -1248) {
            if (unitType == FROST_GLOBE) {
              int color = towers[j].pickSlot();
              for (int k = 0; k < towers.length; k++) {
                towers[k].recolor(posX[i], posY[i], color);
              }
              slots[slotIndex + 1] = color;
              break;
            }
            for (int k = 0; k < towers.length; k++) {
              towers[k].destroySlot(hit);
            }
            break;
          }
        }

        // With no hit, the shot keeps flying and leaves a trail while within one slot size of the
        // screen edges. Otherwise it is removed.
        if ((hit == -1248) &&
            (posY[i] >= -MovementQueue.getSlotSize(0)) &&
            (posX[i] >= -MovementQueue.getSlotSize(0)) &&
            (posY[i] <= (Platform.getScreenHeight() << 12) + MovementQueue.getSlotSize(0)) &&
            (posX[i] <= (Platform.getScreenWidth() << 12) + MovementQueue.getSlotSize(0))) {
          ParticleSystem.getInstance().emitFlow(posX[i] >> 12, posY[i] >> 12, 0, deltaTime, 2);
          break;
        }
        removeUnit(i);
        break;
      }

      case AIR_STRIKE: {
        Platform.playSound(-1, 1);

        // Air strikes exist only while airStrikeTimer runs, and any left when it expires are removed.
        if (airStrikeTimer <= 0) {
          removeUnit(i);
          break;
        }

        // The first tower that reports a hit along the air strike's path stops the search. That
        // shot is removed; a shot that missed stays while on screen.
        boolean collected = false;

        for (int j = 0; j < towers.length; j++) {
          if (collected = towers[j].destroyAlong(velX[i], velY[i],
                                       xx, yy, posX[i], posY[i],
                                       EffectManager.getInstance().get(airStrikeSpriteId).getWidth() << 12)) {
            break;
          }
        }

        if ((!collected) &&
            (posY[i] >= -MovementQueue.getSlotSize(0)) &&
            (posX[i] >= -MovementQueue.getSlotSize(0)) &&
            (posY[i] <= (Platform.getScreenHeight() << 12) + MovementQueue.getSlotSize(0)) &&
            (posX[i] <= (Platform.getScreenWidth() << 12) + MovementQueue.getSlotSize(0))) {
          break;
        }
        removeUnit(i);
        break;
      }

      // A non-frozen bomb lasts only while `stunTimer` runs. A frozen one trails particles.
      // Leaving the screen by more than one slot size removes it, and the first tower that returns
      // a bounce replaces its velocity and position.
      case MAGIC_BOMB: {
        if (frozen[i]) {
          ParticleSystem.getInstance().emitFlow(posX[i] >> 12, posY[i] >> 12, 0, deltaTime, 4);
        } else if (stunTimer <= 0) {
          removeUnit(i);
          break;
        }

        for (int j = 0; j < towers.length; j++) {
          int[] newSpeed = towers[j].bounce(velX[i], velY[i],
                                          xx, yy, posX[i], posY[i],
                                          MovementQueue.getSlotSize(0),
                                          frozen[i]);
          if ((posY[i] < -MovementQueue.getSlotSize(0)) ||
              (posX[i] < -MovementQueue.getSlotSize(0)) ||
              (posY[i] > (Platform.getScreenHeight() << 12) + MovementQueue.getSlotSize(0)) ||
              (posX[i] > (Platform.getScreenWidth() << 12) + MovementQueue.getSlotSize(0))) {
            removeUnit(i);
            break;
          }

          if ((newSpeed != null) && (!frozen[i])) {
            velX[i] = newSpeed[0];
            velY[i] = newSpeed[1];
            posX[i] = newSpeed[2];
            posY[i] = newSpeed[3];
            break;
          }
        }
        break;
      }

      // The mirror falls through and is inserted as colour 0, with `isNull` passed to the tower.
      case MAGIC_MIRROR:
        towerType = 0;

      default: {
        boolean collected = false;
        for (int j = 0; j < towers.length; j++) {
          if (collected = towers[j].insertShot(xx, yy, posX[i], posY[i], towerType,
                                       isNull)) {
            break;
          }
        }

        if ((!collected) &&
            (posY[i] >= -MovementQueue.getSlotSize(towerType)) &&
            (posX[i] >= -MovementQueue.getSlotSize(towerType)) &&
            (posY[i] <= (Platform.getScreenHeight() << 12) + MovementQueue.getSlotSize(towerType)) &&
            (posX[i] <= (Platform.getScreenWidth() << 12) + MovementQueue.getSlotSize(towerType))) {
          ParticleSystem.getInstance().emitFlow(posX[i] >> 12, posY[i] >> 12, 0, deltaTime, 2);
          break;
        }
        removeUnit(i);
        break;
      }
      }

      // On bonus stages the `StageController` gets a chance to take a shot that is still alive
      // after this step.
      if ((origUnits == unitCount) && (effects != null) &&
          (effects.tryShoot(posX[i], posY[i]))) {

        removeUnit(i);
      }
    }
  }

  public boolean insertIntoChain(int xx, int yy) {
    for (int i = 0; i < towers.length; i++) {
      if (towers[i].insertSpecial(xx, yy)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Starts at `slotIndex + 2`, so the current and next entries the player can see never change. A
   * later colour that no tower still contains is replaced; power-up codes are left alone.
   */
  public void replaceLostColors() {
    for (int currentSlot = slotIndex + 2; currentSlot < slots.length; currentSlot++) {
      if (slots[currentSlot] >= 0) {
        boolean occupied = false;

        for (int j = 0; j < towers.length; j++) {
          if (towers[j].containsSlot(slots[currentSlot])) {
            occupied = true;

            break;
          }
        }

        if (!occupied) {
          slots[currentSlot] = pickBestTowerId();
        }
      }
    }
  }

  public void fillQueue() {
    for (int currentSlot = 0; currentSlot < slots.length; currentSlot++) {
      slots[currentSlot] = pickBestTowerId();
    }
  }

  /**
   * Returns 0 to keep running. Returns 1 when key 9 arrives as a type-3 event, and 2, 3 or 4 when
   * a closed dialog hands control back.
   */
  public int update(int deltaTime) {
    // When a dialog is requested, builds it from `nextMode` and returns at once, without a
    // simulation step in this call.
    if (nextMode != -1) {
      GameScreen2 combat = this;

      switch (nextMode) {
      case 0:
        release2();
        break;

      case 1: {
        String lText;
        if (combat.bossLevel) {
          // After the first boss intro, the text with the shot count is used. The bit is set
          // directly, so no hint dialog is raised for it.
          if (hasFlag(65536)) {
            lText = Platform.format(Platform.getText(86),
                              new String[]{Integer.toString(BOSS_SHOT_LIMIT)});
          } else {
            lText = Platform.getText(75);
          }

          progressFlags |= 0x10000;
        } else {
          lText = Platform.format(Platform.getText(85),
                            new String[]{combat.levelName});
        }

        showDialog(lText, 0);

        Platform.playSound(-1, 1);
        break;
      }

      case 2:
        Platform.stopSound();
        showDialog(Platform.getText(87), 0);
        Platform.playSound(-1, 1);

        busy = true;
        break;

      case 3:
        Platform.stopSound();
        showDialog(Platform.getText(88), 0);
        Platform.playSound(-1, 1);

        // In mode 0 the result is recorded. The next level is unlocked when it has no progress yet
        // and this level was visited, this is the first run, or the level is below 4.
        if (mode == 0) {
          combat.unlockedNext = Display2.recordResult(combat.level, combat.getProgressPercent());

          if ((combat.level + 1) < 44
              && Display2.levelProgress[combat.level + 1] == 0
              && (combat.hasVisited || GameMenu.isFirstRun || combat.level < 4)) {
            Display2.unlockNext(combat.level + 1);
          }
        }

        busy = true;
        break;

      case 4:
        showDialog(Platform.format(Platform.getText(95),
            new String[] {Integer.toString(180)}), 0);
        Platform.playMusic(mode == 0 ? 65583 : 65584, -1);
        Platform.playSound(-1, 1);
        break;

      case 5:
        showDialog(Platform.getText(89), 0);
        break;

      case 6: {
        // `playTime` is turned into seconds in place, for example 125000 ms → 125 → "02:05".
        combat.playTime /= 1000;
        int minutes = combat.playTime / 60;
        int seconds = combat.playTime % 60;
        String time = (minutes > 9 ? Integer.toString(minutes) : "0" + minutes) + ":"
            + (seconds > 9 ? Integer.toString(seconds) : "0" + seconds);

        String text = Platform.format(Platform.getText(93),
            new String[] {
            Integer.toString(combat.level + 1),
            Platform.getText(80), Integer.toString(combat.ballsCleared),
            Platform.getText(81), Integer.toString(combat.bestCombo),
            Platform.getText(82), Integer.toString(combat.shotCount),
            Platform.getText(84), time
        });

        showDialog(text, 2);
        break;
      }

      case 8: {
        showDialog(Platform.format(Platform.getText(91), new String[] {" "}), 0);

        boolean unlocked = false;
        // Achievement 3 needs above 99 percent on this level. Achievement 4 fails when any level
        // has progress 0, or progress 1 with a best below 100.
        if ((!isUnlocked(3)) && (combat.getProgressPercent() > 99)) {
          combat.unlock(3);
          unlocked = true;
        }

        if (! isUnlocked(4)) {
          boolean all100 = true;
          for (int k = 0; k < 44; k++) {
            if ((Display2.levelProgress[k] == 0)
                || ((Display2.levelProgress[k] == 1) && (Display2.levelBest[k] < 100))) {
              all100 = false;
              break;
            }
          }

          if (all100) {
            combat.unlock(4);
            unlocked = true;
          }
        }

        busy = unlocked;
        break;
      }

      case 9: {
        // Takes the front achievement id and shifts the queue left, freeing the last place. Ids 0
        // to 12 get their title at `nameIds[k]` and their description at `nameIds[13 + k]`. Any
        // other id leaves the text empty.
        short i = combat.history[0];

        if (combat.history[0] != -1) {
          for (int k = 0; k < combat.historySize - 1; k++) {
            combat.history[k] = combat.history[k + 1];
          }
        }

        combat.history[(combat.historySize - 1)] = -1;

        String text = "";
        // first half holds the titles, second half the descriptions
        final int[] nameIds = {
          96, 97, 98, 99, 100, 101, 102, 103,
          104, 105, 106, 107, 108, 109, 110, 111,
          112, 113, 114, 115, 116, 117, 118, 119,
           120, 121
        };

        for (int k = 0; k < 13; k++) {
          if (i == k) {
            text = Platform.format(Platform.getText(94),
                                       new String[] {
                                       Platform.getText(138),
                                       Platform.getText(nameIds[k]),
                                       Platform.getText(nameIds[(nameIds.length >> 1) + k])});
            combat.selectedIndex = (short) k;
            break;
          }
        }

        showDialog(text, 3);
        break;
      }

      case 10:
        showDialog(Platform.getText(92), 0);
        break;

      case 11:
        showDialog(hintText, 1);

        busy = true;
        break;

      case 12:
        // Empty dialog in style 4 (full height); `paint` draws the map preview in it.
        showDialog("", 4);
        break;

      case 13:
      case 14:
      case 15:
        showDialog(message, 0);
        break;

      case 16:
        showDialog(message, 0);

        // Like dialog 3, but the next level is unlocked only when `canAdvance` is set.
        if (mode == 0) {
          combat.unlockedNext = Display2.recordResult(combat.level, combat.getProgressPercent());

          if (((combat.level + 1) < 44) &&
              (Display2.levelProgress[combat.level + 1] == 0) &&
              combat.canAdvance) {
            Display2.unlockNext(combat.level + 1);
          }
        }

        combat.hasVisited = true;
        break;

      case 17:
        showDialog(message, 0);
        break;

      case 18:
        showDialog(message, 2);
        break;

      case 19:
      case 20:
        showDialog(message, 0);
        break;

      default:
        break;
      }

      // The dialog becomes current, and `nextMode` is cleared so it opens only once. Held keys are
      // dropped so they do not carry over into the dialog.
      combat.uiState = nextMode;

      nextMode = -1;

      combat.clearInput();

      if (combat.uiState == 0) {
        combat.flushRender();
      }

      return 0;
    }

    if (resetPending) {
      flushRender();
      resetPending = false;
    }

    if (pendingKey != 0xFFFFFFFF) {
      int key = pendingKey;

      clearInput();

      if (key == 9) {
        return 1;
      }
    }

    // Calls less than 16 ms apart add up: two calls of 10 ms step once by 20. After a long pause
    // the step is capped at 333 ms.
    tickAccumulator += deltaTime;
    if (tickAccumulator < 16) {
      return 0;
    }

    if (tickAccumulator > 333) {
      deltaTime = 333;
    } else {
      deltaTime = tickAccumulator;
    }
    tickAccumulator = 0;

    GameScreen2 combat = this;
    // Launcher cooldown runs even during dialogs, but the power-up timers pause.
    combat.spawnCooldown -= deltaTime;
    if (dialog == null) {
      combat.freezeTimer -= deltaTime;
      combat.stunTimer -= deltaTime;
      combat.airStrikeTimer -= deltaTime;
    }
    combat.updateUnits(deltaTime);
    ParticleSystem.getInstance().updateParticles(deltaTime);
    EffectManager.getInstance().update(deltaTime);
    combat.map.updateRotation();
    combat.renderer.tickTimers(deltaTime);

    if (dialog == null) {
      combat.playTime += deltaTime;

      // Left takes priority when both rotation keys are held.
      if ((combat.inputFlags & INPUT_LEFT) != 0) {
        combat.map.rotateBack(deltaTime);
      } else if ((combat.inputFlags & INPUT_RIGHT) != 0) {
        combat.map.rotate(deltaTime);
      }

      for (int j = 0; j < combat.towers.length; j++) {
        combat.towers[j].update(deltaTime);
      }

      if (combat.effects != null) {
        combat.effects.update(deltaTime);
      }

      if (combat.statusVisible) {
        combat.statusTimer += deltaTime;
      }

      combat.blinkTimer += deltaTime;

      // Mode 2 ends the turn as a success once the time spent passes `timeLimit`.
      if (mode == 2) {
        if (mode == 2) {
          combat.buttons[2].update(deltaTime);
        }

        combat.timeSpent += deltaTime;
        if (combat.timeSpent > combat.timeLimit) {
          combat.endTurn(true);
        }
      } else if (mode == 1) {
        // In mode 1, every SPEED_UP_INTERVAL_MS of play raises each tower's speed by
        // speedStep, capped at maxSpeed.
        combat.speedUpTimer += deltaTime;
        // Starting at 30, speeds go 40, 50, 60, 70, 80 on five intervals and then stay at 80.
        if (combat.speedUpTimer > SPEED_UP_INTERVAL_MS) {
          combat.speedUpTimer = 0;

          for (int i = 0; i < combat.towers.length; i++) {
            int speed = combat.towers[i].getSpeed() +
                speedStep;

            if (speed > maxSpeed) {
              speed = maxSpeed;
            }

            combat.towers[i].setSpeed(speed);
          }
        }
      }

      if (combat.bossLevel) {
        if (combat.timerCountdown > 0) {
          // While the countdown runs, shot counting stops. When it reaches zero the turn ends as a
          // success.
          combat.timerCountdown -= deltaTime;
          if (combat.timerCountdown <= 0) {
            combat.endTurn(true);
          }
        } else {
          combat.elapsedTime += deltaTime;

          // On a boss level, once all BOSS_SHOT_LIMIT shots are used and nothing is in flight, a
          // 1000 ms countdown starts and then ends the turn as a success.
          if ((combat.bossShotsFired >= BOSS_SHOT_LIMIT) &&
              (combat.unitCount == 0)) {
            combat.timerCountdown = 1000;
          }
        }
      }

      if (pendingOpen) {
        // Applies a hint flag that was put off while a dialog was open. This requests dialog 11
        // for the next call.
        pendingOpen = false;
        setFlag(pendingFlag);
      }

      return 0;
    }

    // Dialog phase: the opening animation runs for 500 ms. Pressing the button jumps to the end.
    int previousTick = dialogProgress;
    dialogProgress += deltaTime;

    DChocMIDlet.skipNextFrame();
    if ((combat.inputFlags & INPUT_BUTTON) != 0) {
      dialogProgress = DIALOG_ANIM_DURATION;
    }

    if (dialogProgress >= DIALOG_ANIM_DURATION) {
      dialogProgress = DIALOG_ANIM_DURATION;

      // Soft keys are set once, on the first frame after the dialog is fully open.
      if (previousTick < DIALOG_ANIM_DURATION) {
        combat.flushRender();
      }

      int[] args;
      // When the dialog reports a result whose first value is 0, `uiState` decides the next dialog
      // or the code to return.
      if (((args = dialog.update(deltaTime)) != null) && (args[0] == 0)) {
        if (combat.uiState == 1 || combat.uiState == 4) {
          nextMode = 12;
        } else if (combat.uiState == 12 || combat.uiState == 11) {
          nextMode = 0;
        } else if (combat.uiState == 3) {
          nextMode = 6;
        } else if (combat.uiState == 16 || combat.uiState == 17) {
          if (combat.canAdvance) {
            return 2;
          }

          nextMode = combat.pendingState;
        } else if (combat.uiState == 2) {
          // After a failure in mode 0, the first failure on level 4 goes through `handleStart`,
          // which returns 2 on first run; otherwise it queues prompt 13 with `pendingState` 5.
          if (mode == 0) {
            if (!combat.hasVisited && combat.level == 4) {
              combat.pendingState = 5;
              combat.canAdvance = false;
              if (handleStart() == 2) nextMode = 5;
            } else {
              nextMode = 5;
            }
          } else {
            nextMode = 6;
          }
        } else if (combat.uiState == 6) {
          // Mode 1 submits a nonzero score to the ranking and shows dialog 18. Without that it
          // returns 4 on ordinary levels and 2 on boss or bonus levels.
          if (mode == 1) {
            // submitted tells whether this result was sent to the ranking.
            submitted = false;
            if (GameMenu.ranking != null && score != 0) {
              submitted = true;
              nextMode = 18;
              GameMenu.ranking.submitScore(score);
              GameMenu.ranking.setUser(GameMenu.account.userId);
              GameMenu.resetKeyTimers();
              Platform.stopAll();
            }

            if (!submitted) {
              if (!bossLevel && !bonusLevel) {
                return 4;
              }
              return 2;
            }
          } else if (mode == 0) {
            // Mode 0 order after the stats: newly unlocked levels (8), queued achievements (9),
            // the final level (10). Otherwise levels above 4 return 2, while levels 0 to 4 set
            // `canAdvance` and go through `handleStart`.
            if (combat.unlockedNext) {
              nextMode = 8;
            } else if (combat.hasQueued()) {
              nextMode = 9;
            } else if (combat.level == 43) {
              nextMode = 10;
            } else {
              if (combat.level > 4) {
                return 2;
              }

              combat.canAdvance = true;
            }

            // The prompt's answer (16/17) goes on to the dialog queued above.
            combat.pendingState = nextMode;
            int r = handleStart();
            // When `handleStart` returns 2 but a dialog is queued, 0 is returned so the dialog can
            // still open.
            return (r == 2 && nextMode != -1) ? 0 : r;
          } else {
            if (bossLevel || bonusLevel) {
              return 2;
            }

            // Mode 2 shows achievements first, then the summary once `currentRound` reaches
            // `targetRound`, else it starts the next round.
            if (combat.hasQueued()) {
              nextMode = 9;
            } else if (currentRound == targetRound) {
              nextMode = 5;
            } else {
              startGame();
            }
          }
        } else if (combat.uiState == 8) {
          if (combat.hasQueued()) {
            nextMode = 9;
          } else {
            if (combat.level != 43) {
              return 2;
            }
            nextMode = 10;
          }
        } else if (combat.uiState == 10) {
          return 2;
        } else if (combat.uiState == 7) {
          if (combat.hasQueued()) {
            nextMode = 9;
          } else {
            nextMode = 5;
          }
        } else if (combat.uiState == 18) {
          // the state is left unchanged
        } else if (combat.uiState == 19 || combat.uiState == 20) {
          if (!bossLevel && !bonusLevel) {
            return 4;
          }

          return 2;
        } else if (combat.uiState == 9) {
          if (combat.hasQueued()) {
            nextMode = 9;
          } else if (mode == 0) {
            if (combat.level != 43) {
              return 2;
            }
            nextMode = 10;
          } else {
            nextMode = 5;
          }
        } else if (combat.uiState == 5) {
          // Dialog 5 returns 3 unless its second result is 2, which restarts the level: music,
          // mode and level are set again and `startGame` runs.
          if (args[1] != 2) {
            return 3;
          }

          Platform.playMusic(mode == 0 ? 65583 : 65584, -1);
          combat.setMode(mode, combat.level);
          combat.startGame();
        }
      }
    }

    return 0;
  }

  public void paint(Graphics graphics) {
    int screenW = Platform.getScreenWidth();
    int screenH = Platform.getScreenHeight();

    Canvas buffer = Platform.getCanvas();
    buffer.setColor(backgroundColor);
    buffer.fillRect(0, 0, screenW, screenH);

    // The world is drawn while playing, or under a dialog once `needsRedraw` is set.
    if ((needsRedraw) || (dialog == null)) {
      map.draw();

      ParticleSystem.getInstance().drawParticles();

      for (int i = 0; i < towers.length; i++) {
        towers[i].draw();
      }

      EffectManager.getInstance().paint();

      if (effects != null) {
        effects.render();
      }

      // During an air strike every shot is drawn as the strike sprite and the target appears at
      // the launcher. The usual launcher and shot drawing is skipped.
      if (airStrikeTimer > 0) {
        for (int i = 0; i < unitCount; i++) {
          int x = posX[i] >> 12;
          int y = posY[i] >> 12;

          EffectManager.getInstance().get(airStrikeSpriteId).draw(x, y);
        }

        EffectManager.getInstance().get(targetSpriteId).draw(map.getStartX(), map.getStartY());
      } else {
        buffer = Platform.getCanvas();

        // The loaded shot is previewed only when the launcher can fire: one column, or three while
        // `reinforcements` remain, all showing the current entry.
        if (spawnCooldown <= 0) {
          int count = reinforcements > 0 ? 3 : 1;

          int rx = map.getStartX() + columnOffsets[0];
          int ry = map.getStartY() -
              EffectManager.getInstance().get(groundSpriteId).getOriginY();

          EffectManager.getInstance().get(gridSpriteId).draw(rx, ry);

          for (int i = count - 1; i >= 0; i--) {
            rx = map.getStartX() + columnOffsets[i];
            ry = map.getStartY() -
                EffectManager.getInstance().get(groundSpriteId).getOriginY();

            int towerId = slots[slotIndex];
            // Power-up codes map to the unit icons 9, 7, 5 and 2. Air strikes draw nothing here.
            if (towerId == MAGIC_MIRROR) {
              showUnitAt(9, rx, ry, false);
            } else if (towerId == MAGIC_BOMB) {
              showUnitAt(7, rx, ry, false);
            } else if (towerId == FROST_GLOBE) {
              showUnitAt(5, rx, ry, false);
            } else if (towerId == WIND_WALL) {
              showUnitAt(2, rx, ry, false);
            } else if (towerId != AIR_STRIKE) {
              MovementQueue.drawSlot(towerId, rx, ry);
            }
          }
        }

        // Shots in flight are drawn from their own queue entry, or with the frozen sprite.
        for (int i = unitCount - 1; i >= 0; i--) {
          int towerId = slots[unitSlot[i]];

          int x = posX[i] >> 12;
          int y = posY[i] >> 12;

          if (frozen[i]) {
            EffectManager.getInstance().get(frozenSpriteId).draw(x, y);
          } else if (towerId == MAGIC_MIRROR) {
            showUnitAt(9, x, y, false);
          } else if (towerId == MAGIC_BOMB) {
            showUnitAt(7, x, y, false);
          } else if (towerId == FROST_GLOBE) {
            showUnitAt(5, x, y, false);
          } else if (towerId == WIND_WALL) {
            showUnitAt(2, x, y, false);
          } else if (towerId != AIR_STRIKE) {
            MovementQueue.drawSlot(towerId, x, y);
          }
        }

        EffectManager.getInstance().get(groundSpriteId).setFrame(0);
        EffectManager.getInstance().get(groundSpriteId)
            .draw(map.getStartX(), map.getStartY());

        // The ground sprite frame comes from slots[slotIndex + 1]. Colours use their id plus one, and
        // power-ups use fixed frames.
        int nextTowerId = slots[slotIndex + 1];

        if (nextTowerId == MAGIC_MIRROR) {
          nextTowerId = 16;
        } else if (nextTowerId == MAGIC_BOMB) {
          nextTowerId = 17;
        } else if (nextTowerId == FROST_GLOBE) {
          nextTowerId = 13;
        } else if (nextTowerId == WIND_WALL) {
          nextTowerId = 8;
        } else {
          nextTowerId++;
        }

        EffectManager.getInstance().get(groundSpriteId)
            .setFrame(nextTowerId);

        EffectManager.getInstance().get(groundSpriteId)
            .draw(map.getStartX(), map.getStartY());
      }
    }

    // Prompt dialogs 13 to 17 and 18 to 20 get a 30-pixel title bar. The text is placed by fixed
    // offsets from the centre.
    if (   uiState == 13
       || uiState == 14
       || uiState == 15
       || uiState == 16
       || uiState == 17
    ) {
        graphics.setColor(195, 190, 255);
        graphics.fillRect(0, 0, Platform.getScreenWidth(), 30);
        graphics.setColor(255, 255, 255);

        String titleText = "*温馨提示*";

        graphics.drawString(titleText, Platform.getScreenWidth() / 2 - 30, 5, 20);

    }

    if (   uiState == 18
      ||  uiState == 19
      ||  uiState == 20
    ) {
        graphics.setColor(195, 190, 255);
        graphics.fillRect(0, 0, Platform.getScreenWidth(), 30);
        graphics.setColor(255, 255, 255);

        String titleText = "*积分火爆PK*";

        graphics.drawString(titleText, Platform.getScreenWidth() / 2 - 40, 5, 20);

    }

    graphics.setColor(0xFF, 0x00, 0);

    int x = 0;
    int y = 0;
    int w = 0;
    int h = 0;

    if (dialog != null) {
      // The dialog grows from the centre: a 200-wide dialog at 250 of 500 ms is 100 wide, at x =
      // 70 on a 240-wide screen.
      w = dialog.getWidth() * dialogProgress / DIALOG_ANIM_DURATION;
      h = dialog.getHeight() * dialogProgress / DIALOG_ANIM_DURATION;

      x = (screenW - w) >> 1;
      y = (screenH - h) >> 1;

      Canvas frameSurface = Platform.getCanvas();
      boolean bFrameDrawed = false;
      // Without `hudSprite`, a plain bordered box is drawn. With it, the frame is built from tiles
      // only when at least two frame widths wide and two top heights tall; smaller sizes draw no
      // frame this frame.
      if (hudSprite == null)
      {
        frameSurface.setColor(0);

        frameSurface.drawRect(x - 1, y - 1, w + 1, h + 1);

        frameSurface.setColor(backgroundColor);
        frameSurface.fillRect(x, y, w, h);

        bFrameDrawed = true;
      }
      else {

        hudSprite.setFrame(6);
        int endH = hudSprite.getFrameHeight();
        hudSprite.setFrame(0);
        int topH = hudSprite.getFrameHeight();
        if (w >= (hudSprite.getFrameWidth() << 1) &&
            h >= (topH << 1)) {
          drawTiles(frameSurface, 0, x, y, w,
                         hudSprite.getFrameHeight());

          // The middle band is tiled in rows of `middleH`, with the last row cut to what is left.
          // With 50 px and 16 px rows, rows start at 0, 16, 32 and 48, the last being 2 px tall.
          int middleTotal = h - topH - endH;
          int middleY = y + topH;

          hudSprite.setFrame(3);

          int middleH = hudSprite.getFrameHeight();

          for (int i = 0; i < middleTotal; i += middleH) {
            drawTiles(frameSurface, 3, x, middleY + i, w,
                             i + middleH > middleTotal ? middleTotal - i : middleH);
          }

          drawTiles(frameSurface, 6, x, y + (middleTotal + topH), w, endH);

          // `drawTiles` leaves a narrow clip set, so the full screen is restored here.
          frameSurface.setClip(0, 0, Platform.getScreenWidth(),
                        Platform.getScreenHeight());
          bFrameDrawed = true;
        }
      }

      if ((bFrameDrawed) && (uiState == 12)) {
        // Map preview in dialog 12. The box is inset by a sixteenth of the screen width, and the
        // bounding box of all segment points is scaled into it by one integer divisor.
        int screenInset = Platform.getScreenWidth() >> 4;
        if ((w > screenInset * 2) &&
            (h > screenInset * 2)) {
          int newH = h - screenInset * 2;
          int newW = w - screenInset * 2;

          int newY = y + screenInset;
          int newX = x + screenInset;

          if (map != null) {
            int mapMinX = Integer.MAX_VALUE;
            int mapMinY = Integer.MAX_VALUE;
            int mapMaxX = Integer.MIN_VALUE;
            int mapMaxY = Integer.MIN_VALUE;

            for (int i = 0; i < map.getSegmentCount(); i++) {
              int[] segmentsX = map.getSegment(i).getOutX();
              int[] segmentsY = map.getSegment(i).getOutY();

              for (int j = 0; j < segmentsX.length; j++) {
                if (mapMinX > segmentsX[j]) {
                  mapMinX = segmentsX[j];
                }

                if (mapMaxX < segmentsX[j]) {
                  mapMaxX = segmentsX[j];
                }

                if (mapMinY > segmentsY[j]) {
                  mapMinY = segmentsY[j];
                }

                if (mapMaxY < segmentsY[j]) {
                  mapMaxY = segmentsY[j];
                }
              }
            }

            int mapW = mapMaxX - mapMinX;
            int mapH = mapMaxY - mapMinY;

            // The larger of the two divisors is used, so the map fits both ways, and it is centred
            // along the axis that has room to spare. The 2048 added before each division shifts
            // every coordinate by the same amount.
            int ratioX = mapW / newW;
            int ratioY = mapH / newH;

            int ratio;
            if (ratioX > ratioY) {
              ratio = ratioX;
              newY += (newH - ((mapH + 2048) / ratio)) >> 1;
            } else {
              ratio = ratioY;
              newX += (newW - ((mapW + 2048) / ratio)) >> 1;
            }

            buffer = Platform.getCanvas();

            // first point is drawn with style 4, the rest with style 6
            int id = 4;
            for (int i = 0; i < map.getSegmentCount(); i++) {
              int[] segmentsX = map.getSegment(i).getOutX();
              int[] segmentsY = map.getSegment(i).getOutY();

              // Only every 32nd point is plotted.
              for (int j = 0; j < segmentsX.length; j += 32) {
                int toX = ((segmentsX[j] - mapMinX + 2048) /
                           ratio) + newX;
                int toY = ((segmentsY[j] - mapMinY + 2048) /
                           ratio) + newY;

                ParticleSystem.getInstance().drawFrameAt(toX, toY, 0, id);
                id = 6;
              }
            }
          }
        }
      }

      if (dialogProgress == DIALOG_ANIM_DURATION) {
        dialog.paint(graphics, x, y);

        // Dialog 9 adds the achievement icon at the dialog's top. Dialog 8 draws the level rating
        // under the text, centring five icons spaced three quarters of an icon width apart.
        if (uiState == 9) {
          Display2.levelIcons[selectedIndex]
              .draw(
                  x +
                  (Display2.levelIcons[selectedIndex].getWidth() >>
                   2), y);
        } else if (uiState == 8) {
          int frameX = 0;
          int frameY = y + h - (smallFont.getHeight() >> 2);

          int iconD = 0;
          if (Display2.ratingIcon != null) {
            iconD = 3 * Display2.ratingIcon.getWidth() >> 2;
            frameX = (screenW - (iconD * 5) +
                      (Display2.ratingIcon.getWidth() >> 1)) >> 1;
          } else {
            frameY -= smallFont.getHeight() >> 1;
          }

          Display2.drawLevelRating(buffer.getGraphics(), frameX, frameY,
                                         iconD, level);
        }
      }
    }

    if (statusVisible) {
      if (blinkOn) {
        textRenderer.drawText(graphics, statusText, statusX, statusY, 17);
      }

      // `statusTimer` advances only during play, so the text blinks every 250 ms of play and hides
      // 2 s of wall-clock time after `showStatus`.
      if (statusTimer > STATUS_REFRESH_MS) {
        blinkOn = !blinkOn;
        statusTimer = 0;
      }

      statusVisible = System.currentTimeMillis() - statusStartMs > 2000L
          ? false : statusVisible;
    }
    // Prompt dialogs cover the top bar, so no HUD is drawn for them.
    if (   uiState == 13
       || uiState == 14
       || uiState == 15
       || uiState == 16
       || uiState == 17
       || uiState == 18
       || uiState == 20
       || uiState == 19
    ) {
        return;
    }
    GameScreen2 combat = this;

    String scoreText = formatNumber(score, 5);

    // The score is padded to five digits on the left. The counter is right-aligned with a margin
    // of a quarter of its own width.
    int displayW = combat.textRenderer.stringWidth(combat.counterText);

    combat.buttons[0].draw(0, 0);
    combat.buttons[1].draw(Platform.getScreenWidth() -
                       combat.buttons[1].getWidth(), 0);

    // Mode 2 shows its third button near the bottom-left corner while playing.
    if ((mode == 2) && (dialog == null)) {
      x = (Platform.getScreenWidth() >> 6) +
          (combat.buttons[2].getWidth() >> 1);
      y = ((63 * Platform.getScreenHeight()) >> 6) -
          (combat.buttons[2].getHeight() >> 1) -
          Platform.getSoftKeyHeight();

      combat.buttons[2].draw(x, y);
    }

    x = combat.buttons[0].getWidth() >> 2;
    y = (combat.buttons[1].getHeight() -
         combat.textRenderer.getHeight()) >> 1;
    combat.textRenderer.drawText(buffer.getGraphics(), scoreText, x, y, 20);

    x = Platform.getScreenWidth() - displayW - (displayW >> 2);
    combat.textRenderer.drawText(buffer.getGraphics(), combat.counterText,
                             x, y, 20);

    // the selected power-up icon blinks while its effect is still running
    boolean showIcon = combat.selectedUnit != -1
        && (combat.reinforcements > 0
            || combat.freezeTimer > 0
            || combat.airStrikeTimer > 0
            || (combat.slots[combat.slotIndex] == MAGIC_BOMB && combat.stunTimer > 0)
            || combat.towers[0].isFrozen()
            || combat.towers[0].isBoosted()
            || combat.slots[combat.slotIndex] == MAGIC_MIRROR
            || combat.slots[combat.slotIndex] == FROST_GLOBE
            || combat.slots[combat.slotIndex] == WIND_WALL);

    if (showIcon) {
      // The icon toggles every 150 ms. It is centred between the two top buttons, and moved down
      // to 3/5 of its height when centring would push it above the screen.
      if (combat.blinkTimer > STATUS_BLINK_MS) {
        combat.arrowOn = !combat.arrowOn;
        combat.blinkTimer = 0;
      }

      if (combat.arrowOn) {
        int iconX = ((Platform.getScreenWidth() -
              combat.buttons[1].getWidth() -
              combat.buttons[0].getWidth()) >> 1) + combat.buttons[0].getWidth();
        int centerY = y + (combat.buttons[1].getHeight() >> 1);
        int iconY = centerY - (combat.unitSprites[combat.selectedUnit].getFrameHeight() >> 1) < 0
            ? 3 * combat.unitSprites[combat.selectedUnit].getFrameHeight() / 5
            : centerY;
        combat.showUnitAt(combat.selectedUnit, iconX, iconY, false);
      }
    }
  }

  /**
   * Frame 0 is highlighted and frame 1 normal. The sprite for `index` must have been loaded in
   * stage 4.
   */
  public void showUnitAt(int index, int x, int y,
                                boolean highlighted) {
    Sprite sprite = unitSprites[index];

    sprite.setFrame(highlighted ? 0 : 1);
    sprite.draw(x, y);
  }

  /**
   * Returns a random unlocked unit index with the chance for this level's group, else -1. At level
   * 5 `lastUnlock` falls to 2 (unlock levels 1, 3, 4), and picks are redrawn until an index with a
   * loaded sprite comes up.
   */
  public int pickUnitFor(int level) {
    int chance = unitSpawnChances[level / Display2.groupSize];

    if ((level >= unitUnlockLevels[0]) &&
        (MathUtil.random(1000) < chance)) {
      int lastUnlock = unitUnlockLevels.length - 1;
      while ((lastUnlock >= 0) && (level < unitUnlockLevels[lastUnlock])) {
        lastUnlock--;
      }

      boolean foundAny = false;
      for (int i = 0; i <= lastUnlock; i++) {
        if (unitSprites[i] != null) {
          foundAny = true;
        }
      }

      if (!foundAny) {
        return -1;
      }

      int pick;
      do {
        pick = MathUtil.random(lastUnlock + 1);
      } while (unitSprites[pick] == null);

      return pick;
    }

    return -1;
  }

  public static void addScore(int score) {
    GameScreen2.score += score;
  }

  public static int getScore() {
    return score;
  }

  /**
   * Percent of a target score derived from ball limits. If the group's limits average 40 and this
   * level's is 50: `complete` = 50*4096/40 = 5120, `full` = (50*10*5120 >> 12) + 1 = 626, and a
   * score of 313 gives 50. Boss and bonus levels with a positive score always give 100.
   */
  private int getProgressPercent() {
    if ((!bossLevel && !bonusLevel) || score <= 0) {
      int timeSeq = 0;
      int levelBlock = level / Display2.groupSize * Display2.groupSize;

      // The average covers the first groupSize - 1 levels of this level's group, leaving out
      // unlimited (-1) levels.
      int counted = 0;
      for (int i = 0; i < Display2.groupSize - 1; i++) {
        if (Creature.ballLimits[levelBlock + i] < 0) continue;
        timeSeq += Creature.ballLimits[levelBlock + i];
        counted++;
      }
      timeSeq /= counted;

      // ratio of this level's limit to the group average, 20.12 fixed point
      int complete = (Creature.ballLimits[level] << 12) / timeSeq;
      int full = ((Creature.ballLimits[level] * 10 * complete) >> 12) + 1;
      int percent = score * 100 / full;

      if (score > full) {
        return 100;
      }
      return percent;
    }

    return 100;
  }

  /**
   * Left-pads with zeros to `digits` characters. For 42 with 5 digits, `power` is 9999, and 9999,
   * 999 and 99 each add a zero, giving "00042". Zero gives `digits - 1` zeros before "0", and
   * wider numbers are not cut.
   */
  private static String formatNumber(int amount, int digits) {
    String result = "";

    if (amount > 0) {
      int tens = 10;
      for (int i = 1; i < digits; i++) {
        tens *= 10;
      }

      // For 5 with 2 digits, (100 - 1) / 10 = 9, and the loop adds one zero while the
      // remainder is at least amount.
      int power = tens - 1;

      power /= 10;

      for (int remainder = power; remainder >= amount; remainder /= 10) {
        result += "0";
      }
    } else {
      for (int i = 1; i < digits; i++) {
        result += "0";
      }
    }

    result += Integer.toString(amount);

    return result;
  }

  /**
   * `command` matches the unit icon index later drawn by the HUD. Each power-up stops sound, calls
   * `reset`, shows its label, records `selectedUnit` and raises its hint flag the first time.
   */
  public void activatePowerUp(int command, int[] args) {
    switch (command) {
    case 0:
      Platform.stopSound();
      Platform.playSound(-1, 1);

      showLabel(57);

      // The three entries from the current one become mirror shots (-1), after `reset` has cleared
      // older placeholders.
      reset();
      for (int i = slotIndex; (i < slotIndex + 3) &&
           (i < slots.length); i++) {
        slots[i] = -1;
      }
      this.selectedUnit = command;

      if (! hasFlag(2)) {
        setFlag(2);
      }

      break;

    case 1:
      Platform.stopSound();
      Platform.playSound(-1, 1);
      reset();
      for (int i = 0; i < towers.length; i++) {
        towers[i].startFreeze();
      }

      showLabel(53);
      this.selectedUnit = command;

      if (! hasFlag(32)) {
        setFlag(32);
      }

      break;

    case 2:
      Platform.stopSound();
      Platform.playSound(-1, 1);
      reset();
      slots[slotIndex] = WIND_WALL;
      this.selectedUnit = command;
      showLabel(50);

      if (! hasFlag(8)) {
        setFlag(8);
      }

      break;

    case 3:
      Platform.stopSound();
      Platform.playSound(-1, 1);
      reset();
      // Air strikes last 5 s. Firing in that time turns the current entry into `AIR_STRIKE`.
      airStrikeTimer = 5000;
      for (int i = slotIndex; slots[i] < 0; i++) {
        slots[i] = pickBestTowerId();
      }
      showLabel(52);
      this.selectedUnit = command;

      if (! hasFlag(1)) {
        setFlag(1);
      }

      break;

    case 4:
      Platform.stopSound();
      Platform.playSound(-1, 1);

      reset();
      // The next three shots fire three-unit volleys.
      reinforcements = 3;
      for (int i = slotIndex; (i < slotIndex + 3) &&
           (i < slots.length); i++) {
        slots[i] = -1;
      }

      showLabel(51);
      this.selectedUnit = command;

      if (! hasFlag(16)) {
        setFlag(16);
      }

      break;

    case 5:
      Platform.stopSound();
      Platform.playSound(-1, 1);
      reset();
      slots[slotIndex] = FROST_GLOBE;
      this.selectedUnit = command;
      showLabel(54);

      if (! hasFlag(64)) {
        setFlag(64);
      }

      break;

    case 6:

      return;

    case 7: {
      Platform.stopSound();
      Platform.playSound(-1, 1);
      reset();
      int slot = slotIndex;
      // The next three entries become magic bombs, as far as the queue reaches.
      for (int i = 0; (i < 3) && (slot + i < slots.length); i++) {
        slots[(slot + i)] = -2;
      }
      showLabel(56);
      this.selectedUnit = command;

      if (! hasFlag(256)) {
        setFlag(256);
      }

      break;
    }

    case 8:
      Platform.stopSound();
      Platform.playSound(-1, 1);
      reset();
      for (int i = 0; i < towers.length; i++) {
        towers[i].startBoost();
      }
      showLabel(49);
      this.selectedUnit = command;

      if (! hasFlag(4)) {
        setFlag(4);
      }

      break;

    case 9:
      return;

    default:
      break;
    }
  }

  /**
   * Counts frozen shots over the whole session. The 30th unlocks achievement 7; the `==` test
   * fires only once.
   */
  public void freezeUnit(int unit) {
    frozen[unit] = true;

    Platform.stopSound();
    Platform.playSound(-1, 1);

    frozenShotCount++;

    if (frozenShotCount == 30) {
      if (! isUnlocked(7)) {
        unlock(7);
      }
    }
  }

  public void explodeAt(int x, int y) {
    for (int i = 0; i < towers.length; i++) {
      towers[i].explodeAt(x, y);
    }

    Platform.stopSound();
    Platform.playSound(-1, 1);
  }

  public void clearUnit(int unit) {
    // Each cleared shot adds 500 points.
    GameScreen2.addScore(500);
    removeUnit(unit);
  }

  /**
   * A segment that no tower moves along advances its current slot cyclically; with 3 used slots,
   * slot 2 becomes 0. Towers then reorder and the shot is consumed.
   */
  public void switchSegment(int segmentIndex, int unit) {
    StateNode segment = map.getSegment(segmentIndex);
    boolean used = false;
    for (int i = 0; i < towers.length; i++) {
      if (towers[i].usesPath(segment)) {
        used = true;
        break;
      }
    }

    if (used) {
      return;
    }

    int frameCount = map.getSegment(segmentIndex).getUsedSlots();
    int frame = map.getSegment(segmentIndex).getCurrentSlot();
    frame++;
    map.getSegment(segmentIndex).setCurrent(frame % frameCount);

    for (int i = 0; i < towers.length; i++) {
      towers[i].reorder();
    }

    removeUnit(unit);

    Platform.stopSound();
    Platform.playSound(-1, 1);
  }

  public void reflectUnit(int wall, int unit) {
    int x1 = renderer.getOutX()[wall];
    int y1 = renderer.getOutY()[wall];
    int x2 = renderer.getOutX()[renderer.getLinkedIndex(wall)];
    int y2 = renderer.getOutY()[renderer.getLinkedIndex(wall)];

    // normal of the wall, turned against the velocity
    long nx = y2 - y1;
    long ny = -(x2 - x1);
    if (velX[unit] * nx + velY[unit] * ny > 0L) {
      nx = -nx;
      ny = -ny;
    }

    int[] reflected = MathUtil.reflect(velX[unit], velY[unit], nx, ny);
    velX[unit] = reflected[0];
    velY[unit] = reflected[1];

    Platform.playSound(-1, 1);
  }

  public void setUnitPosition(int x, int y, int unit) {
    posX[unit] = x;
    posY[unit] = y;
  }

  private void showLabel(int textId) {
    showStatus(Platform.getText(textId));
  }

  /**
   * Restarts the blink cycle and places the text centred horizontally just under the top buttons,
   * which must already be loaded.
   */
  public void showStatus(String text) {
    statusText = text;
    statusStartMs = System.currentTimeMillis();
    statusTimer = 0;
    blinkOn = true;
    statusVisible = true;
    statusX = Platform.getScreenWidth() >> 1;
    statusY = textRenderer.getHeight();
    statusY = buttons[1].getHeight();
  }

  public void showResult(int pos, int combo) {
    // Keeps the best combo for the stats dialog. Combos above 3 add smoke, and a combo of exactly
    // 5 unlocks achievement 2.
    bestCombo = bestCombo < combo ? combo : bestCombo;

    showStatus(Platform.getText(59) + combo);

    Platform.stopSound();
    Platform.playSound(-1, 1);

    if (combo > 3) {
      ParticleSystem.getInstance().emitSmoke(statusY);
    }

    if (! isUnlocked(2)) {
      if (combo == 5) {
        unlock(2);
      }
    }
  }

  /**
   * Replaces any dialog with a new one. Its width is 80 or 90 percent of the screen by `state`.
   * Its height is the measured text plus one top-frame height, capped at the screen minus two
   * soft-key heights, and at least two top-frame heights. State 4 is always at least the full
   * available height. `hudSprite` must be loaded.
   */
  private static void showDialog(String text, int state) {
    release2();

    dialogOpen = true;

    dialogProgress = 0;

    dialog = new Display2();

    dialog.setFonts(smallFont, smallFont, smallFont);

    dialog.configure(1, 1, 3);

    dialog.setStyle(2);
    dialog.setItem(0, 1, text, null, 0);

    final int[] PREFERRED_WIDTHS = new int[] {
        (Platform.getScreenWidth() * 8) / 10, (Platform.getScreenWidth() * 9) / 10,
        (Platform.getScreenWidth() * 9) / 10, (Platform.getScreenWidth() * 8) / 10, (Platform.getScreenWidth() * 8) / 10};

    int contentH = dialog.measureHeight(PREFERRED_WIDTHS[state],
        Platform.getScreenHeight() - (Platform.getSoftKeyHeight() << 1));

    smallFont.getHeight();
    int maxH = Platform.getScreenHeight() - (Platform.getSoftKeyHeight() << 1);

    hudSprite.setFrame(0);
    int buttonH = hudSprite.getFrameHeight() << 1;

    if (state == 4) {
      buttonH = Platform.getScreenHeight() - (Platform.getSoftKeyHeight() << 1);
    } else {
      contentH += buttonH >> 1;
    }

    int h = contentH > maxH ? maxH : contentH;

    if (h < buttonH) {
      h = buttonH;
    }

    dialog.setSize(PREFERRED_WIDTHS[state], h);

    DChocMIDlet.getInstance().resetTiming();
  }

  /**
   * Closes the current dialog and clears `dialogOpen`, so `setFlag` applies flags at once again.
   */
  private static void release2() {
    if (dialog != null) {
      dialog.close();
      dialog = null;
      dialogOpen = false;
    }
  }

  private static void drawTiles(Canvas buffer, int pos, int x, int y, int requestedD,
                                    int h) {
    // Draws a left piece (frame `pos`) and a right piece (`pos + 2`), then tiles the middle piece
    // (`pos + 1`) across the width minus two left-piece widths, clipped to that band.
    hudSprite.setFrame(pos);
    int baseX = hudSprite.getFrameWidth();

    int d = requestedD - (hudSprite.getFrameWidth() << 1);

    buffer.setClip(x, y, requestedD, h);

    hudSprite.draw(x, y);
    hudSprite.setFrame(pos + 2);
    hudSprite.draw(x + requestedD, y);

    int barX = x + baseX;

    hudSprite.setFrame(pos + 1);
    int capW = hudSprite.getFrameWidth();

    buffer.setClip(barX, y, d, h);
    for (int i = 0; i < d; i += capW) {
      hudSprite.draw(barX + i, y);
    }
  }

  public void onKey(int key, int type) {
    // Keys drive play while there is no dialog or it is still opening: type 0 sets a held flag,
    // type 1 clears it, and type 3 is stored for `update`. Once the dialog is fully open it gets
    // the key, and key 9 is also stored so `update` returns 1.
    if ((dialog == null) || (dialogProgress != DIALOG_ANIM_DURATION)) {
      if ((type == 0) || (type == 1)) {
        int mask = 0;
        switch (Platform.toKeyCode(key)) {
        case 50:
          mask = 4;
          break;

        case 52:
          mask = INPUT_LEFT;
          break;

        case 53:
          mask = INPUT_BUTTON;
          break;

        case 54:
          mask = INPUT_RIGHT;
          break;

        case 56:
          mask = 8;
          break;

        default:
          break;
        }

        if (type == 0) {
          inputFlags |= mask;
        } else {
          inputFlags &= ~mask;
        }
      } else if (type == 3) {
        pendingKey = key;
      }
    } else {
      dialog.keyEvent(key, type);

      if ((type == 3) && (key == 9)) {
        pendingKey = key;
      }

      return;
    }

    if (keysEnabled) {
      if (type == 0) {
        if (Platform.toKeyCode(key) == 35) {
          endTurn(false);
        }

        if (Platform.toKeyCode(key) == 42) {
          // With a zero score, this ending first sets the score to twice the level's ball limit
          // times 10.
          if (score <= 0) {
            score = (Creature.ballLimits[level] * 10) << 1;
          }

          endTurn(true);
        }
      }
    }

    if ((type == 0) &&
        ((Platform.toKeyCode(key) == 50) ||
         (Platform.toKeyCode(key) == 56))) {
      // Swaps the current and next queue entries.
      int slot = slots[slotIndex];
      slots[slotIndex] = slots[slotIndex + 1];
      slots[slotIndex + 1] = slot;
    } else if ((type == 0) && (Platform.toKeyCode(key) == 53)) {
      GameScreen2 combat2 = this;
      if ((dialog == null) &&
          ((!combat2.bossLevel) ||
           (BOSS_SHOT_LIMIT !=
            combat2.bossShotsFired))) {
        // a shot is only fired when every chain is ready
        boolean ready = true;
        for (int i = 0; i < combat2.towers.length; i++) {
          if (!combat2.towers[i].isRunning()) {
            ready = false;
            break;
          }
        }

        // A shot takes the next queue entry, and the current and next entries must stay inside it.
        if (ready && combat2.spawnCooldown <= 0 &&
            combat2.slotIndex + 2 < combat2.slots.length) {
          combat2.shotCount++;

          combat2.spawnCooldown = SPAWN_INTERVAL_MS;

          if (combat2.bossLevel) {
            combat2.bossShotsFired++;

            combat2.setCounterText(BOSS_SHOT_LIMIT -
                                        combat2.bossShotsFired);
          }

          int count = combat2.reinforcements > 0 ? 3 : 1;

          // One volley uses one reinforcement: 3 gives three three-unit volleys, after which
          // single shots return.
          combat2.reinforcements--;

          for (int j = 0; j < count; j++) {
            // Unit j of a volley takes spawnDx[j], spawnDy[j] and columnOffsets[j]. Unit 0 goes
            // straight with vertical speed straightVelY, and units 1 and 2 fan out to either side
            // with spreadVelY. All of them share one queue slot through unitSlot.
            combat2.velX[combat2.unitCount + j] = spawnDx[j];
            combat2.velY[combat2.unitCount + j] = spawnDy[j];
            combat2.posX[(combat2.unitCount + j)] =
                (combat2.map.getStartX() + columnOffsets[j]) <<
                12;
            combat2.posY[(combat2.unitCount + j)] = combat2.map.getStartY() <<
                12;
            combat2.posY[(combat2.unitCount + j)] -=
                EffectManager.getInstance().get(combat2.groundSpriteId).
                getOriginY() << 12;
            combat2.frozen[(combat2.unitCount + j)] = false;

            combat2.unitSlot[(combat2.unitCount + j)] =
                combat2.slotIndex;
          }

          if ((combat2.slots[combat2.slotIndex] == MAGIC_BOMB) &&
              (combat2.stunTimer <= 0)) {
            combat2.stunTimer = 10000;
          }

          // While airStrikeTimer runs the slot becomes an air strike, and only one unit is fired,
          // straight along straightVelX and airStrikeVelY.
          if (combat2.airStrikeTimer > 0) {
            combat2.slots[combat2.slotIndex] = AIR_STRIKE;
            combat2.velX[combat2.unitCount] = straightVelX;
            combat2.velY[combat2.unitCount] = airStrikeVelY;

            EffectManager.getInstance().start(combat2.targetSpriteId);

            count = 1;
          }

          // At most five queue entries are in flight, each with up to three units, so unitCount
          // stays within the 15-entry unit arrays.
          combat2.unitCount += count;
          combat2.slotIndex++;
        }
      }
      Platform.playSound(-1, 1);
    }
  }

  public void enableKeys() {
    keysEnabled = true;
  }

  /**
   * Resumes after an interruption. The next `update` refreshes soft keys through `resetPending`,
   * and the field is redrawn under any dialog.
   */
  public void reset2() {
    clearInput();

    resetPending = true;
    needsRedraw = true;
    if (dialog != null) {
      dialog.update(0);
    }
    DChocMIDlet.getInstance().resetTiming();
  }

  /**
   * Restarts the level: queues the intro dialog (4 in mode 2, else 1), zeroes the score and
   * counters, resets the map, towers and effects, and refills the shot queue.
   */
  public void startGame() {
    resetPending = true;
    nextMode = mode == 2 ? 4 : 1;

    unitCount = 0;
    slotIndex = 0;
    spawnCooldown = 0;
    score = 0;
    timeSpent = 0;
    bossShotsFired = 0;
    timerCountdown = 0;
    elapsedTime = 0;
    speedUpTimer = 0;
    turnsUsed = 0;

    reset();

    ballsCleared = 0;
    bestCombo = 0;
    shotCount = 0;
    playTime = 0;

    for (int i = 0; i < historySize; i++) {
      history[i] = -1;
    }

    if ((mode == 2) && (buttons != null) && (buttons.length > 2)) {
      buttons[2].setTime(0);
    }

    ParticleSystem.getInstance().clearParticles();
    while (unitCount > 0) {
      removeUnit(unitCount - 1);
    }

    if (effects != null) {
      effects.reset();
    }
    if (renderer != null)
      renderer.reactivateAll();
    if (map != null) {
      map.reset();
    }
    if (towers != null) {
      for (int i = 0; i < towers.length; i++) {
        if (towers[i] != null) {
          towers[i].reset();
        }
      }
    }
    if (slots != null) fillQueue();

    // Restores the turn counter, or the shot counter on a boss level. -1 means no limit and leaves
    // the text as it is.
    setCounterText(bossLevel ? BOSS_SHOT_LIMIT : this.turnLimit);
  }

  public static int getMode() {
    return mode;
  }

  public void setTurns(int turns) {
    turnLimit = turns;

    setCounterText(turns);
  }

  /**
   * Each turn lowers the counter. Using the last one ends the turn as a failure.
   */
  public void tickTurn() {
    turnsUsed++;

    setCounterText((turnLimit - turnsUsed));

    Platform.playSound(-1, 1);

    if (turnsUsed >= turnLimit) {
      endTurn(false);
    }
  }

  /**
   * Records the result, grants achievements, queues dialog 3 on success or 2 on failure, and
   * explodes every tower's chain.
   */
  public void endTurn(boolean success) {
    if (success) {
      // Achievement 8 needs a success with exactly one turn left.
      if ((turnLimit != -1) &&
          ((turnLimit - turnsUsed) == 1)) {
        if (! isUnlocked(8)) {
          unlock(8);
        }
      }
    }

    if (success) {
      consecutiveWins++;

      if (consecutiveWins == 5) {
        if (!isUnlocked(5)) {
          unlock(5);
        }
      }

      // Achievement 6 counts mode-0, non-boss wins with no turns used; the tenth one unlocks it.
      if (turnsUsed == 0) {
        if ((mode == 0) && (!bossLevel)) {
          flawlessWins++;

          if (flawlessWins == 10) {
            if (!isUnlocked(6)) {
              unlock(6);
            }
          }
        }
      }
    } else {
      consecutiveWins = 0;
    }

    if (mode == 0) {
      if (level == 4) {
        if ((success) &&
            (level == 4)) {
          if (! isUnlocked(0)) {
            unlock(0);
          }
        }
      } else if ((level > 11) && (success) &&
                 (level % Display2.groupSize == 10)) {
        if (!isUnlocked(0)) {
          unlock(0);
        }
      }

      if ((success) && (level == 43)) {
        if (!isUnlocked(1)) {
          unlock(1);
        }
      }

      nextMode = success ? 3 : 2;

    } else if (mode == 1) {
      if (score > 0) {
        // Mode 1 marks levels scored on. Achievement 10 needs every level whose type (`levelTypes`
        // repeating) is not 2 or 3.
        visitedLevels[level] = 1;
      }

      if (!isUnlocked(10)) {
        boolean allLevels = true;

        for (int i = 0; i < 44; i++) {
          int type = i % Display2.levelTypes.length;

          if ((Display2.levelTypes[type] == 2) ||
              (Display2.levelTypes[type] == 3)) {
            continue;
          }

          if (visitedLevels[i] != 0) {
            continue;
          }

          allLevels = false;
          break;
        }

        if (allLevels) {
          unlock(10);
        }
      }
      nextMode = success ? 3 : 2;

    } else if (mode == 2) {
      if (success) {
        clearedLevels[level] = 1;
      }

      if (! isUnlocked(9)) {
        boolean allLevels = true;

        for (int i = 0; i < 44; i++) {
          int type = i % Display2.levelTypes.length;

          if ((Display2.levelTypes[type] == 2) ||
              (Display2.levelTypes[type] == 3)) {
            continue;
          }

          if (clearedLevels[i] != 0) {
            continue;
          }

          allLevels = false;
          break;
        }

        if (allLevels) {
          unlock(9);
        }
      }

      // `currentRound` jumps straight to `targetRound`, so `update` treats the match as finished
      // after the stats.
      roundScores[currentRound] = score;

      currentRound = targetRound;

      nextMode = success ? 3 : 2;
    }

    // Achievement 11 follows once both all-level achievements are held.
    if ((! isUnlocked(11)) && (isUnlocked(9)) &&
        (isUnlocked(10))) {
      unlock(11);
    }

    if (towers != null) {
      for (int i = 0; i < towers.length; i++) {
        towers[i].explodeAll();
      }
    }
  }

  private void clearInput() {
    pendingKey = 0xFFFFFFFF;
    inputFlags = 0;
  }

  /**
   * Sets soft keys for `uiState`. Dialogs 1 and 12 fall through to the default keys once fully
   * open; play state 0 sets them on the platform, since there is no dialog.
   */
  private void flushRender() {
    Platform.clearSoftKeys();

    switch (uiState) {
    case 0:
      Platform.setSoftKey(9, 0);
      break;

    case 1:
    case 12:
      if (dialogProgress != DIALOG_ANIM_DURATION) {
        Platform.setSoftKey(9, 0);
        break;
      }

    default:
      dialog.setSoftKey(9, 1);
      dialog.setSoftKey(1, 0);
      dialog.refresh();
      break;

    case 5:
      dialog.setSoftKey(2, 0);
      dialog.setSoftKey(7, 1);
      dialog.refresh();

      break;
    }

    needsRedraw = true;
  }

  /**
   * Frees sprites, towers and effects. `towers` and `buttons` must have been loaded, since they
   * are walked without a null check.
   */
  public void release() {
    if (hudSprite != null) {
      hudSprite.release();
      hudSprite = null;
    }

    if (map != null) {
      map.dispose();
      map = null;
    }

    for (int i = 0; i < towers.length; i++) {
      towers[i].release();
      towers[i] = null;
    }
    towers = null;

    if (renderer != null) {
      renderer.reset();
      renderer = null;
    }

    for (int i = 0; i < buttons.length; i++) {
      buttons[i].release();
      buttons[i] = null;
    }
    buttons = null;

    if (effects != null) {
      effects.release();
      effects = null;
    }

    if (unitSprites != null) {
      for (int i = 0; i < unitSprites.length; i++) {
        if (unitSprites[i] != null) {
          unitSprites[i].release();
          unitSprites[i] = null;
        }
      }
      unitSprites = null;
    }

    EffectManager.getInstance().clear();
    ParticleSystem.getInstance().release();

    posX = null;
    posY = null;
    velX = null;
    velY = null;
    slots = null;
    unitSlot = null;
  }

  /**
   * True if any bit of the mask is set.
   */
  public static boolean hasFlag(int level) {
    if ((progressFlags & level) != 0) {
      return true;
    }
    return false;
  }

  /**
   * While a dialog is open the flag is stored, and a later call replaces the earlier one.
   * Otherwise the bit is set and hint dialog 11 is requested. The text comes from the index of the
   * single set bit: 131072 is `1 << 17`, so entry 17. Masks with more than one bit keep the old
   * text.
   */
  public static void setFlag(int flag) {
    if (dialogOpen) {
      pendingOpen = true;
      pendingFlag = flag;
    } else {
      progressFlags |= flag;

      nextMode = 11;

      // hint text for each flag bit
      final int[] levelTexts = new int[] {
          60, 61, 62, 63, 64, 65, 66, -2, 67, 68, 69, 70,
          71, 72, 73, 74, 75, 76, 77, 78, 79};

      for (int i = 0; i < levelTexts.length; i++) {
        if (flag == (1 << i)) {
          hintText = Platform.getText(levelTexts[i]);
          return;
        }
      }
    }
  }

  public static int getFlags() {
    return progressFlags;
  }

  public static void setFlags(int level) {
    progressFlags = level;
  }

  /**
   * Pushes the id at the front of `history`. When the queue is full the oldest id at the end is
   * dropped.
   */
  public void unlock(int id) {
    if (history[0] != -1) {
      for (int i = historySize - 1; i > 0; i--) {
        history[i] = history[i - 1];
      }
    }
    history[0] = (short) id;

    unlockedFlags[id] = 1;
  }

  public static byte[] getUnlocks() {
    return unlockedFlags;
  }

  public boolean hasQueued() {
    if (history[0] != -1) {
      return true;
    }
    return false;
  }

  public static boolean isUnlocked(int id) {
    if (unlockedFlags[id] == 1) {
      return true;
    }
    return false;
  }

  /**
   * Clears session achievement counters, level records and unlocks. The hint flags and score are
   * not reset here.
   */
  public void resetAll() {
    consecutiveWins = 0;
    flawlessWins = 0;
    totalBallsCleared = 0;
    frozenShotCount = 0;

    for (int i = 0; i < visitedLevels.length; i++) {
      visitedLevels[i] = 0;
    }

    for (int i = 0; i < clearedLevels.length; i++) {
      clearedLevels[i] = 0;
    }

    for (int i = 0; i < 13; i++) {
      unlockedFlags[i] = 0;
    }
  }

  public static byte[] getVisited() {
    return visitedLevels;
  }

  public static byte[] getCleared() {
    return clearedLevels;
  }

  public static void setMessage(String text, int state) {
    if (text != null) {
      message = text;
    }

    // A state of 0 leaves any pending dialog request as it is.
    if (state != 0) {
      nextMode = state;
    }
  }

  /**
   * Outside the first run, level 4 shows the menu prompt, stops all sound, queues dialog 13 and
   * returns 0. Every other case returns 2.
   */
  private int handleStart() {
    System.out.println("mode " + GameMenu.isFirstRun);
    if (!(GameMenu.isFirstRun)) {
      if (level == 4) {
        GameMenu.menuActive = true;
        GameMenu.showPayPrompt(1);
        GameMenu.resetKeyTimers();
        Platform.stopAll();

        nextMode = 13;

        return 0;
      }

      return 2;
    }

    return 2;
  }
}
