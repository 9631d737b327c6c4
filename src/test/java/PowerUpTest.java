/*
 * Every test enters a level with start(), then reads and writes the running GameScreen2 by field
 * name through Phone.get, Phone.set and PlayTest.get. Changes to live game state run inside
 * phone.serially, so the game thread never sees a half-written arrangement. entry() and object()
 * find field objects by their flag bits and aim shots at their current positions. fire() and
 * powerUp() drive the launcher the way a player or a burst ball would. Waits poll a condition with
 * a timeout instead of sleeping for a fixed time, so slow frames only stretch a test and do not
 * fail it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A special ball fires its power-up when it bursts; walls, switches, bombs, pickups and the freeze object act
 * on the shots that hit them; volleys and bombs in flight; a boss level has 20 shots; a bonus level runs the shooting
 * stage.
 */
public class PowerUpTest {

    /**
     * Enters the level through PlayTest.enter with 3, closes its opening dialogs, and returns
     * GameScreen.state as the instance the test inspects.
     */
    static GameScreen2 start(int level) throws Exception {
        PlayTest.enter(3, level);
        PlayTest.closeDialogs();
        return GameScreen.state;
    }

    @Test
    public void aBurstSpecialBallFiresItsPowerUp() throws Exception {
        GameScreen2 g = start(1);
        // a rainbow ball between two of the shot's colour; its burst puts rainbow balls (-1) in the launcher
        PlayTest.arrange(1, 1, 1, 1);
        PlayTest.shootAt(PlayTest::special);
        int[] slots = (int[]) Phone.get(g, "slots");
        // slotIndex is read again on every poll, so the wait passes as soon as the ball the
        // launcher points at is a rainbow ball.
        PlayTest.phone.waitFor(5000, () -> slots[PlayTest.get(g, "slotIndex")] == -1);
    }

    /** The last field object still in play (flag 65536) of the kind (flag 1048576 << kind). */
    static int entry(GameScreen2 g, int kind) throws Exception {
        int[] flags = (int[]) Phone.get(Phone.get(g, "renderer"), "flags");
        // Scanning down from the end returns the highest matching index. If nothing matches, the
        // index drops below zero and the array access throws, which fails the test.
        int i = flags.length - 1;
        // An object must have both bits set. For example, kind 3 tests bit 1048576 << 3 = 8388608
        // together with 65536.
        while ((flags[i] & (1048576 << kind)) == 0 || (flags[i] & 65536) == 0) {
            i--;
        }
        return i;
    }

    /** That object, where the game holds it. */
    static PlayTest.Point object(GameScreen2 g, int kind) throws Exception {
        Battlefield field = (Battlefield) Phone.get(g, "renderer");
        // For every kind other than 1, end equals o, so the mean below is simply the object's own
        // position.
        int o = entry(g, kind), end = kind == 1 ? field.getLinkedIndex(o) : o; // a wall runs from o to end, and is aimed at its middle
        // Addition binds before the shift, so ">> 13" takes the mean of two 12-bit fixed-point
        // values and turns it into pixels: 100 << 12 and 120 << 12 give 220 << 12, and 220 << 12
        // >> 13 = 110. Positions are read on each call, so a moving object is tracked.
        return () -> new int[]{field.getOutX()[o] + field.getOutX()[end] >> 13, field.getOutY()[o] + field.getOutY()[end] >> 13};
    }

    @Test
    public void switchesBombsPickupsAndWallsActOnShots() throws Exception {
        // the chains roll at a third of their speed, so the shots find their way clear
        GameScreen2 g = start(6);
        g.towers[0].setSpeed(10);
        StateNode junction = g.map.getSegment(0);
        // The switch state is recorded before the shot, so the wait can only pass if the shot
        // flips it.
        int way = junction.getCurrentSlot();
        PlayTest.shootAt(object(g, 0));
        PlayTest.phone.waitFor(3000, () -> junction.getCurrentSlot() != way);

        GameScreen2 f = start(29);
        f.towers[0].setSpeed(10);
        // the wall sends the shot back out of the field below, and can be hit again once its hit effect is over
        int wall = entry(f, 1);
        PlayTest.shootAt(object(f, 1));
        int[] velX = (int[]) Phone.get(f, "velX");
        // A horizontal velocity on the first unit is taken as the sign that the wall changed the
        // shot's course.
        PlayTest.phone.waitFor(3000, () -> velX[0] != 0);
        int[] flags = (int[]) Phone.get(Phone.get(f, "renderer"), "flags");
        // Bit 33554432 is set while the wall's hit effect runs; waiting for it to clear means the
        // wall can be hit again before the test goes on.
        PlayTest.phone.waitFor(3000, () -> (flags[wall] & 33554432) == 0);
        // a shot whose sweep starts on a wall's line
        PlayTest.phone.serially(() -> {
            // A new Battlefield with room for two entries keeps this check apart from the live
            // level. Its wall lies on y = 100 from x = 20 to 120. The sweep runs from (70, 100) up
            // to (70, 80) with radius 4, all in 12-bit fixed point, so it starts exactly on the
            // line.
            Battlefield field = new Battlefield(f);
            field.allocate(2);
            field.spawnWall(20, 100, 120, 100, 0, 0);
            assertTrue(field.sweepHit(70 << 12, 100 << 12, 70 << 12, 80 << 12, 4 << 12, 0));
            return true;
        });

        int score = GameScreen2.getScore();
        PlayTest.shootAt(object(f, 4));
        // The check uses >= because other scoring during the wait may add more than the pickup's
        // 500.
        PlayTest.phone.waitFor(3000, () -> GameScreen2.getScore() >= score + 500);

        // the bomb, once a ball of the chain is well inside its blast (Battlefield.blastRadius across)
        PlayTest.Point bomb = object(f, 3);
        MovementQueue chain = f.towers[0];
        PlayTest.phone.waitFor(20000, () -> {
            short[] x = (short[]) Phone.get(chain, "cachedX"), y = (short[]) Phone.get(chain, "cachedY");
            int[] progress = (int[]) Phone.get(chain, "progress"), at = bomb.at();
            for (int i = 0; i < PlayTest.get(chain, "activeCount"); i++) {
                // Only balls with non-negative progress count. Cached positions and the bomb's
                // point are both in pixels, and blastRadius >> 13 turns the fixed-point width into
                // a radius in pixels. For example, a width of 96 << 12 gives 48 - 8 = 40 pixels.
                if (progress[i] >= 0 && Math.hypot(x[i] - at[0], y[i] - at[1]) < (Battlefield.blastRadius >> 13) - 8) {
                    return true;
                }
            }
            return false;
        });
        // The count is taken just before the shot, so any rise must come from the bomb.
        int cleared = PlayTest.get(f, "ballsCleared");
        PlayTest.shootAt(bomb);
        PlayTest.phone.waitFor(3000, () -> PlayTest.get(f, "ballsCleared") > cleared);

        // the freeze object (level 8) sends the shot on frozen, trailing frost (particles of kind 4)
        GameScreen2 h = start(8);
        h.towers[0].setSpeed(10);
        PlayTest.shootAt(object(h, 2));
        // Each particle takes 8 ints: slot 4 holds its kind and slot 5 must be positive for it to
        // count as live.
        int[] particles = (int[]) Phone.get(ParticleSystem.getInstance(), "particleData");
        PlayTest.phone.waitFor(3000, () -> {
            for (int i = 0; i < particles.length; i += 8) {
                if (particles[i + 4] == 4 && particles[i + 5] > 0) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Presses 5 once the launcher is ready; returns whether a shot went. */
    static boolean fire(GameScreen2 g) throws Exception {
        // Each poll closes any hint first, because an open hint keeps the dialog non-null and
        // would stall the wait.
        PlayTest.phone.waitFor(5000, () -> {
            PlayTest.closeHint();
            return PlayTest.get(g, "spawnCooldown") <= 0 && GameScreen2.dialog == null;
        });
        int shots = PlayTest.get(g, "shotCount");
        PlayTest.phone.key('5');
        // The 200 ms pause lets the key be handled before shotCount is compared.
        Phone.sleep(200);
        return PlayTest.get(g, "shotCount") > shots;
    }

    /** Fires power-up n as a burst special ball does, and closes its hint, shown while its flag is not yet set. */
    static void powerUp(GameScreen2 g, int n, int flag) throws Exception {
        // This is read before the power-up fires, so the hint dialog is closed only when this
        // power-up had not been seen yet.
        boolean first = !GameScreen2.hasFlag(flag);
        PlayTest.phone.serially(() -> {
            g.activatePowerUp(n, null);
            return true;
        });
        if (first) {
            PlayTest.closeDialog();
        }
    }

    @Test
    public void volleysAndBombsInFlight() throws Exception {
        GameScreen2 g = start(15);
        // the chain stands at its entry, so nothing meets the shots, which fly on slowly as bouncing bombs do
        g.towers[0].setSpeed(0);
        int[] velX = (int[]) Phone.get(g, "velX"), velY = (int[]) Phone.get(g, "velY");
        // This check is reused after every shot and sets each unit in flight to a slow climb of 60
        // px in 12-bit fixed point, with no sideways drift.
        Phone.Check slow = () -> {
            for (int i = 0; i < PlayTest.get(g, "unitCount"); i++) {
                velX[i] = 0;
                velY[i] = -60 << 12;
            }
            return true;
        };
        // two volleys of three (the reinforcement power-up), then bombs (the bomb power-up)
        powerUp(g, 4, 16);
        // Power-up 7 is fired just before shot index 2, so that shot carries the bomb and
        // stunTimer is checked right after it.
        for (int shot = 0; shot < 5; shot++) {
            if (shot == 2) {
                powerUp(g, 7, 256);
            }
            assertTrue(fire(g));
            PlayTest.phone.serially(slow);
            if (shot == 2) {
                assertTrue("the bomb is live", PlayTest.get(g, "stunTimer") > 0);
            }
        }
        // five queue entries are in flight: the launcher waits for them, and its current and next balls stay in the queue
        assertEquals(9, PlayTest.get(g, "unitCount"));
        // Because && short-circuits, the second press happens only if the first one fired nothing.
        assertTrue(!fire(g) && !fire(g));
        // One slot is used per trigger press, so five presses leave the index at 5.
        assertEquals(5, PlayTest.get(g, "slotIndex"));
        PlayTest.phone.serially(() -> {
            for (int i = 0; i < PlayTest.get(g, "unitCount"); i++) {
                // At ten times the climb speed the units leave the field quickly, and the launcher
                // comes back to slot 0 within the 3 s wait.
                velY[i] = -600 << 12;
            }
            return true;
        });
        PlayTest.phone.waitFor(3000, () -> PlayTest.get(g, "slotIndex") == 0);
        assertTrue(fire(g));
    }

    @Test
    public void aBossLevelHasTwentyShots() throws Exception {
        GameScreen2 g = start(2);
        assertTrue(g.bossLevel);
        assertEquals("20", Phone.get(g, "counterText"));
        // There are 21 rounds but the target is capped at 20. On the last round the inner wait
        // passes without a press, so a 21st shot would show up in the shotCount check.
        for (int i = 0; i < 21; i++) {
            PlayTest.phone.waitFor(3000, () -> {
                PlayTest.closeHint();
                return PlayTest.get(g, "spawnCooldown") <= 0 && GameScreen2.dialog == null;
            });
            int shots = Math.min(i + 1, 20);
            PlayTest.phone.waitFor(5000, () -> {
                // The key is pressed again on each poll while the count lags, so a press lost
                // during cooldown is retried.
                if (PlayTest.get(g, "shotCount") < shots) {
                    PlayTest.phone.key('5');
                }
                return PlayTest.get(g, "shotCount") >= shots;
            });
        }
        assertEquals(20, PlayTest.get(g, "shotCount"));
        assertEquals("00", Phone.get(g, "counterText"));
        PlayTest.phone.waitFor(5000, () -> {
            PlayTest.closeHint();
            // Dialogs in UI state 11 are passed over, so the wait ends only on the next dialog,
            // which must be state 3.
            return PlayTest.dialogOpen() && PlayTest.ui() != 11;
        });
        assertEquals("the level ends won", 3, PlayTest.ui());
    }

    @Test
    public void aBonusLevelRunsTheShootingStage() throws Exception {
        GameScreen2 g = start(4);
        assertTrue(g.bonusLevel);
        StageController stage = (StageController) Phone.get(g, "effects");
        // The shot count is taken before any shot, so the check after one press expects exactly
        // one fewer.
        int shots = PlayTest.get(stage, "shotsLeft");
        // the stage's 15 s lead-in is skipped
        Phone.set(stage, "phaseTimer", 15000);
        PlayTest.phone.waitFor(5000, () -> PlayTest.get(stage, "phase") == 2);
        PlayTest.phone.key('5');
        PlayTest.phone.waitFor(3000, () -> PlayTest.get(stage, "shotsLeft") == shots - 1);
        // After the shot is counted, the stage must also show at least one projectile.
        PlayTest.phone.waitFor(5000, () -> PlayTest.get(stage, "projNum") > 0);

        // With one shot left and no units in flight, the next press uses the last shot, and that
        // ends the stage.
        Phone.set(stage, "shotsLeft", 1);
        PlayTest.phone.waitFor(2000, () -> PlayTest.get(g, "unitCount") == 0);
        PlayTest.phone.key('5');
        PlayTest.phone.waitFor(10000, () -> PlayTest.dialogOpen());
        assertEquals("the stage ends won", 3, PlayTest.ui());
        assertNotEquals(0, PlayTest.get(stage, "phase"));
    }
}
