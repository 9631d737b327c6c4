/**
 * Runs one shooting stage. phase steps through 0 (waiting for the tutorial), 1 (hand moving in),
 * 2 (play) and 3 (ending), and the stage is finished after phase 3 has lasted 1000 ms.
 */
public final class StageController {

    /**
     * Runs one shooting stage for a GameScreen2 host. update advances the timers, moves up to two
     * falling projectiles that start at the number's position, and steps through the phases.
     * render draws the shot gauge, the projectiles, the number and the hit flash, and tryShoot
     * checks a shot against the current target line. All positions are 12-bit fixed point. The
     * numbers sprites are static and shared by all instances: reset loads them only when they are
     * null, and release clears them. The caller constructs the stage, calls update and render each
     * frame and tryShoot on input, and calls release when finished.
     */
    public StageController(GameScreen2 parent) {
        this.host = parent;
        // Integer division truncates, so if level + 1 is below Display2.groupSize there are no shots
        // and the gauge is never drawn. For example, level 21 gives 20 * 2 = 40 shots.
        this.maxShots = 20 * ((host.getLevel() + 1) / Display2.groupSize);
        reset();
    }

    /**
     * Because numbers is static, the set of number sprites is chosen by level parity only on the
     * first load after release. Later stages keep that set.
     */
    public final void reset() {
        if (numbers == null) {
            int[] arr = host.getLevel() % 2 == 0
                    ? new int[]{65700, 65701, 65702, 65703, 65704, 65705}
                    : new int[]{65706, 65707, 65708, 65709, 65710, 65711};
            numbers = new Sprite[arr.length];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = new Sprite(arr[i]);
            }
        }
        if (projX == null) {
            projX = new int[2];
            projY = new int[2];
            projVX = new int[2];
            projVY = new int[2];
        }
        projNum = 0;
        // The first projectile appears 3333 ms into play.
        projTimer = 3333;
        numCamX = 0;
        numCamY = 0;
        showNumber(random());
        numAnimEnd = false;
        if (host.getLevel() != 4) {
            shotsLeft = maxShots;
        } else {
            // Level 4 ignores the level-based count. With a groupSize of 4, for example, it gets
            // 20 * 3 = 60 shots.
            shotsLeft = maxShots = 20 * (12 / Display2.groupSize);
        }
        numCamDir = 1;
        phase = 0;
        phaseTimer = 0;
        if (bullet == null) {
            bullet = new Sprite(65713);
        }
        if (targetHit == null) {
            targetHit = new Sprite(65712);
        }
        // Setting the hit sprite to its full duration means it starts out finished, so render
        // shows no hit flash until a shot lands.
        targetHit.setTime(targetHit.getDuration());
    }

    /**
     * numShowIndex picks the sprite render draws, and numToShow picks the one update animates.
     * Both start from this index at time 0.
     */
    private void showNumber(int s) {
        numShowIndex = s;
        numToShow = numShowIndex;
        numbers[numShowIndex].setTime(0);
    }

    private static int random() {
        return MathUtil.random(numbers.length - 1);
    }

    public final void release() {
        for (int i = 0; i < numbers.length; i++) {
            numbers[i].release();
            numbers[i] = null;
        }
        numbers = null;
        projVX = projVY = projX = projY = null;
        if (bullet != null) {
            bullet.release();
            bullet = null;
        }
        if (targetHit != null) {
            targetHit.release();
            targetHit = null;
        }
    }

    public final void render() {
        Canvas g = Platform.getCanvas();
        // The gauge sits 1/64 of the screen width from the left, near the bottom edge and above
        // the soft keys.
        int sx = (Platform.getScreenWidth() >> 6) + (bullet.getWidth() >> 1);
        int sy = (63 * Platform.getScreenHeight() >> 6) - (bullet.getHeight() >> 1) - Platform.getSoftKeyHeight();
        // draw gun number count
        if (shotsLeft > 0) {
            bullet.setFrame(1);
            // For example, with a bullet height of 23 and 20 of 40 shots left, 20 * 20 / 40 = 10,
            // plus 3 gives 13 rows of filled frame.
            int fillHeight = (bullet.getHeight() - 3) * shotsLeft / maxShots;
            if (shotsLeft > 0) {
                fillHeight += 3;
            }
            // reveal the filled frame in proportion to the shots left
            g.setClip(0, sy + bullet.getHeight() - fillHeight - (bullet.getHeight() >> 1), Platform.getScreenWidth(), fillHeight);
            bullet.draw(sx, sy);
            g.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        }
        bullet.setFrame(0);
        bullet.draw(sx, sy);
        for (int i = 0; i < projNum; i++) {
            // Positions are 12-bit fixed point, so shifting right by 12 gives pixels.
            int px = projX[i] >> 12;
            int py = projY[i] >> 12;
            MovementQueue.drawSlot(6, px, py);
        }
        if (phase == 0) return;
        if (shotsLeft > 0 || numToShow != -1) {
            int y;
            if (phase == 1) {
                // During phase 1 the number slides down from -HAND_TRAVEL pixels to 0 over 2000
                // ms. A 320-pixel-high screen gives a travel of 160, so at 1000 ms y is -80.
                y = -(HAND_TRAVEL >> 12) + (HAND_TRAVEL >> 12) * phaseTimer / 2000;
            } else {
                y = 0;
            }
            numbers[numShowIndex].draw((numCamX >> 12) + (Platform.getScreenWidth() >> 1), y);
        }
        if (!targetHit.isFinished()) {
            targetHit.draw(hitX, hitY);
        }
    }

    private int numCamX;
    private int numCamY;
    private int numCamDir;
    private boolean numAnimEnd;
    private int numShowIndex;
    private static final int CAM_SPEED = 40 << 12;
    private int delayTimer;
    private int numToShow;
    private int[] projX;
    private int[] projY;
    private int[] projVX;
    private int[] projVY;
    private int projNum;
    private int projTimer;
    private int shotsLeft;
    private int maxShots;
    private Sprite bullet;
    private Sprite targetHit;
    private int hitX;
    private int hitY;
    private int phase;
    private int phaseTimer;
    private static final int HAND_TRAVEL = (Platform.getScreenHeight() >> 1) << 12;
    private static final int TUTORIAL_DELAY = 15000;
    private GameScreen2 host;

    public final void update(int dt) {
        // The loop runs backwards so that shifting later entries down does not skip any.
        // Velocities are scaled by dt >> 10, which is about per second when dt is in milliseconds.
        for (int i = projNum - 1; i >= 0; i--) {
            projX[i] += projVX[i] * dt >> 10;
            projY[i] += projVY[i] * dt >> 10;
            // A projectile is removed when the host accepts it into the chain or when it falls 100
            // pixels below the screen.
            if (host.insertIntoChain(projX[i], projY[i]) || projY[i] >> 12 > Platform.getScreenHeight() + 100) {
                //--start-----remove particle-----
                int j;
                for (j = i + 1; j < projNum; j++) {
                    projX[j - 1] = projX[j];
                    projY[j - 1] = projY[j];
                    projVX[j - 1] = projVX[j];
                    projVY[j - 1] = projVY[j];
                }
                --projNum;
                //--end-----
            }
        }
        // The hit flash keeps running in every phase, including the waiting and ending phases.
        targetHit.update(dt);
        if (phase == 0) {
            phaseTimer += dt;
            if (phaseTimer >= TUTORIAL_DELAY) {
                phase = 1;
                phaseTimer = 0;
            }
            return;
        }
        if (phase == 1) {
            phaseTimer += dt;
            if (phaseTimer >= 2000) {
                // phaseTimer is not reset here. Phase 2 does not read it, and tryShoot uses it
                // only in phase 1.
                phase = 2;
            }
            return;
        }
        if (phase == 3) {
            phaseTimer += dt;
            if (phaseTimer >= 1000) {  
                host.endTurn(true);
            }
            return;
        }
        if (shotsLeft > 0 || numToShow != -1) {
            // numToShow of -1 means no number is animating. After 1000 ms a new random number is
            // shown.
            if (numToShow == -1) {
                delayTimer -= dt;
                if (delayTimer < 0) {
                    showNumber(random());
                }
            } else {
                numbers[numToShow].update(dt);
                if (numbers[numToShow].isFinished()) {
                    numToShow = -1;
                    delayTimer = 1000;
                }
            }
            // numCamDir 0 moves the number left and 1 moves it right, turning back at one eighth
            // of the screen width either side of centre. At 40 pixels per second, a dt of 16 moves
            // it 2560 / 4096 = 0.625 pixels.
            if (numCamDir == 0) {
                numCamX -= (CAM_SPEED * dt) >> 10;
                if (numCamX < -(Platform.getScreenWidth() << 12) >> 3) {
                    numCamDir = 1;
                }
            } else {
                numCamX += (CAM_SPEED * dt) >> 10;
                if (numCamX > (Platform.getScreenWidth() << 12) >> 3) {
                    numCamDir = 0;
                }
            }
        }
        if (shotsLeft > 0) {
            projTimer -= dt;
            if (projTimer <= 0) {
                // The timer resets even when two projectiles already exist, so that spawn is
                // skipped, not delayed.
                projTimer = 1666 + MathUtil.random(1666);
                if (projNum == 2) return;
                // A new projectile starts at the number's current x and 50 pixels down, with a
                // random horizontal and downward velocity.
                projX[projNum] = (Platform.getScreenWidth() >> 1 << 12) + numCamX;
                projY[projNum] = 50 << 12;
                projVX[projNum] = (MathUtil.random(201) - 100) << 12;
                projVY[projNum] = (MathUtil.random(201) + 100) << 12;
                projNum++;
            }
        } else if (numbers[numShowIndex].isFinished() && !numAnimEnd) {
            numAnimEnd = true;
            for (int i = 0; i < 10; i++) {
                ParticleSystem.getInstance().emitExplosion(MathUtil.random(Platform.getScreenWidth()), MathUtil.random(Platform.getScreenHeight()) >> 1);
            }
            phase = 3;
            phaseTimer = 0;
        }
    }

    /**
     * x and y are 12-bit fixed point. Phase 1 hits show the flash without using a shot. Hits in
     * later phases use a shot and switch to number sprite 5.
     */
    public final boolean tryShoot(int x, int y) {
        if (phase == 0) return false;
        if (shotsLeft <= 0) return false;
        if (phase == 1) {
            // The target line moves from a quarter of the screen height minus HAND_TRAVEL up to a
            // quarter over 2000 ms. long arithmetic keeps the product from overflowing: a
            // 640-pixel screen gives 1310720 * 2000, about 2.6 billion.
            int hy = (int) ((((Platform.getScreenHeight() >> 2) << 12) - HAND_TRAVEL) + HAND_TRAVEL * (long) phaseTimer / 2000);
            if (y < hy) {
                targetHit.setTime(0);
                hitX = x >> 12;
                hitY = y >> 12;
                return true;
            }
            return false;
        }
        // Only shots above the top quarter of the screen count as hits.
        if (y < (Platform.getScreenHeight() >> 2) << 12) {
            showNumber(5);
            targetHit.setTime(0);
            hitX = x >> 12;
            hitY = y >> 12;
            shotsLeft--;
            return true;
        }
        return false;
    }

    /**
     * Shared by every StageController, so releasing one stage also clears the sprites for any
     * other.
     */
    private static Sprite[] numbers;
}
