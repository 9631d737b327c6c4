import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9: special balls fire their power-up when they burst; walls, switches, bombs and pickups act
 * on the shots that hit them; a boss level has 20 shots; a bonus level runs the shooting stage.
 */
public class PowerUpTest {

    static GameScreen2 start(int level) throws Exception {
        PlayTest.enter(3, level);
        PlayTest.closeDialogs();
        return GameScreen.state;
    }

    /** The first field object still in play (flag 65536) with the kind flag 1048576 << kind. */
    static int object(GameScreen2 g, int kind) throws Exception {
        int[] flags = (int[]) Phone.get(Phone.get(g, "renderer"), "flags");
        for (int i = 0; ; i++) {
            if ((flags[i] & (1048576 << kind)) != 0 && (flags[i] & 65536) != 0) {
                return i;
            }
        }
    }

    /** Turns the field with 4/6 until the object is on the launcher's line, and shoots it with 5. */
    static void shootAt(GameScreen2 g, int object) throws Exception {
        Battlefield field = (Battlefield) Phone.get(g, "renderer");
        while (true) {
            int dx = (field.getOutX()[object] >> 12) - g.map.getStartX();
            int dy = g.map.getStartY() - (field.getOutY()[object] >> 12);
            double a = Math.atan2(dx, dy);
            if (Math.abs(dx) <= 4 && dy > 0) {
                break;
            }
            int key = a > 0 ? '4' : '6';
            PlayTest.phone.press(key);
            Phone.sleep(Math.max(10, Math.min(400, (long) (Math.abs(a) * 2 / Math.PI * 1024))));
            PlayTest.phone.release(key);
            Phone.sleep(60);
        }
        int shots = PlayTest.get(g, "shotCount");
        PlayTest.phone.key('5');
        PlayTest.phone.waitFor(1000, () -> PlayTest.get(g, "shotCount") > shots);
    }

    @Test
    public void bombsPickupsAndWallsActOnShots() throws Exception {
        GameScreen2 g = start(31);
        // the bomb is shot once a ball is inside its blast (Battlefield.baseTime across); the
        // pickup next, while no ball stands in the way
        int bomb = object(g, 3);
        Battlefield field = (Battlefield) Phone.get(g, "renderer");
        PlayTest.phone.waitFor(10000, () -> {
            short[] x = (short[]) Phone.get(g.towers[0], "cachedX"), y = (short[]) Phone.get(g.towers[0], "cachedY");
            int[] progress = (int[]) Phone.get(g.towers[0], "progress");
            for (int i = 0; i < PlayTest.get(g.towers[0], "queueLength"); i++) {
                long d = MathUtil.distance((x[i] << 12) - field.getOutX()[bomb], (y[i] << 12) - field.getOutY()[bomb]);
                if (progress[i] >= 0 && d < Battlefield.baseTime / 2 - (4 << 12)) {
                    return true;
                }
            }
            return false;
        });
        int gold = PlayTest.get(g, "gold");
        shootAt(g, bomb);
        PlayTest.phone.waitFor(2000, () -> PlayTest.get(g, "gold") > gold);

        PlayTest.phone.waitFor(3000, () -> PlayTest.get(g, "unitCount") == 0);
        int score = GameScreen2.getScore();
        shootAt(g, object(g, 4));
        PlayTest.phone.waitFor(2000, () -> GameScreen2.getScore() >= score + 500);

        // the wall comes last: the shot it sends back may fly anywhere
        shootAt(g, object(g, 1));
        int[] velX = (int[]) Phone.get(g, "velX");
        PlayTest.phone.waitFor(2000, () -> velX[0] != 0);
    }

    @Test
    public void aSwitchTurnsThePathAndASpecialBallFiresItsPowerUp() throws Exception {
        GameScreen2 g = start(6);
        StateNode junction = g.map.getSprite(0);
        assertEquals(2, junction.getUsedSlots());
        int way = junction.getCurrentSlot();
        shootAt(g, object(g, 0));
        PlayTest.phone.waitFor(2000, () -> junction.getCurrentSlot() != way);

        // every ball of the chain becomes a rainbow special (kind 0)
        int[] kinds = (int[]) Phone.get(g.towers[0], "moveKinds");
        java.util.Arrays.fill(kinds, 0);
        PlayTest.playUntil(() -> GameScreen2.getScore() > 0);
        PlayTest.phone.waitFor(2000, () -> PlayTest.get(g, "selectedUnit") == 0);
        int[] slots = (int[]) Phone.get(g, "slots");
        assertEquals("rainbow balls queued", -1, slots[PlayTest.get(g, "slotIndex")]);
    }

    @Test
    public void aBossLevelHasTwentyShots() throws Exception {
        GameScreen2 g = start(2);
        assertTrue(g.bossLevel);
        assertEquals("20", Phone.get(g, "levelDescription"));
        for (int i = 0; i < 21; i++) {
            PlayTest.phone.waitFor(3000, () -> {
                if (PlayTest.dialogOpen() && PlayTest.ui() == 11) {
                    PlayTest.closeDialog();
                }
                return PlayTest.get(g, "spawnCooldown") <= 0 && GameScreen2.dialog == null;
            });
            int shots = Math.min(i + 1, 20);
            PlayTest.phone.waitFor(5000, () -> {
                if (PlayTest.get(g, "shotCount") < shots) {
                    PlayTest.phone.key('5');
                }
                return PlayTest.get(g, "shotCount") >= shots;
            });
        }
        assertEquals(20, PlayTest.get(g, "shotCount"));
        assertEquals("00", Phone.get(g, "levelDescription"));
        PlayTest.phone.waitFor(5000, () -> PlayTest.dialogOpen());
        assertEquals("the level ends won", 3, PlayTest.ui());
    }

    @Test
    public void aBonusLevelRunsTheShootingStage() throws Exception {
        GameScreen2 g = start(4);
        assertTrue(g.bonusLevel);
        StageController stage = (StageController) Phone.get(g, "effects");
        int shots = PlayTest.get(stage, "numSeen");
        // the stage's 15 s lead-in is skipped
        Phone.set(stage, "tutPhaseTimer", 15000);
        PlayTest.phone.waitFor(5000, () -> PlayTest.get(stage, "tutDir") == 2);
        PlayTest.phone.key('5');
        PlayTest.phone.waitFor(3000, () -> PlayTest.get(stage, "numSeen") == shots - 1);
        PlayTest.phone.waitFor(5000, () -> PlayTest.get(stage, "projNum") > 0);

        Phone.set(stage, "numSeen", 1);
        PlayTest.phone.waitFor(2000, () -> PlayTest.get(g, "unitCount") == 0);
        PlayTest.phone.key('5');
        PlayTest.phone.waitFor(10000, () -> PlayTest.dialogOpen());
        assertEquals("the stage ends won", 3, PlayTest.ui());
        assertNotEquals(0, PlayTest.get(stage, "tutDir"));
    }
}
