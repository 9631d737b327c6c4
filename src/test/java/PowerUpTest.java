import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9: a boss level has 20 shots; a bonus level runs the shooting stage.
 */
public class PowerUpTest {

    static GameScreen2 start(int level) throws Exception {
        PlayTest.enter(3, level);
        PlayTest.closeDialogs();
        return GameScreen.state;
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
        PlayTest.phone.waitFor(5000, () -> {
            if (PlayTest.dialogOpen() && PlayTest.ui() == 11) {
                PlayTest.closeDialog();
            }
            return PlayTest.dialogOpen() && PlayTest.ui() != 11;
        });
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
