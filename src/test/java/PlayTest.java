/*
 * Plays level 0 with the phone keys and reads the game's fields directly, since Phone.start shares
 * the test's loader. The static phone is created by the first call to enter and kept for later
 * calls. play is a simple bot: it reads the chain's cached ball positions and either shoots or
 * turns toward the nearest ball above the launcher. playUntil repeats it and closes hint dialogs
 * along the way. shootAt aims frame by frame on the game's thread, and arrange sets up chain
 * colours and one special ball. The test goes through loading, turning, swapping, a win with its
 * summary and progress, then a loss with its retry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 0 played with the phone keys from the start to a win, and a level lost with its retry. */
public class PlayTest {

    /**
     * Set by enter on its first call and used by every helper.
     */
    static Phone phone;

    static GameScreen2 game() {
        return GameScreen.state;
    }

    static int get(Object o, String name) throws Exception {
        // Going through Number lets int, short and byte fields be read alike.
        return ((Number) Phone.get(o, name)).intValue();
    }

    static int ui() throws Exception {
        return get(game(), "uiState");
    }

    static String dialogText() throws Exception {
        return ((String[]) Phone.get(GameScreen2.dialog, "texts"))[0];
    }

    /** A dialog is shown and has finished opening, so it takes keys. */
    static boolean dialogOpen() throws Exception {
        // dialogProgress 500 is taken as a finished opening.
        return GameScreen2.dialog != null && (Integer) phone.get("GameScreen2", "dialogProgress") == 500;
    }

    /** Waits for the next dialog and closes it with 5; returns the dialog's uiState. */
    static int closeDialog() throws Exception {
        phone.waitFor(5000, () -> dialogOpen());
        // uiState is read before the key, while it still describes the dialog being closed.
        int shown = ui();
        Display2 dialog = GameScreen2.dialog;
        phone.key('5');
        // The wait ends when a different dialog, or none, is shown, or when the flow starts to
        // move to another node.
        phone.waitFor(3000, () -> GameScreen2.dialog != dialog || PageFlowPlayer.targetNode != -1);
        return shown;
    }

    /** Closes a hint dialog (uiState 11) once it has opened, so that play goes on. */
    static void closeHint() throws Exception {
        if (dialogOpen() && ui() == 11) {
            closeDialog();
        }
    }

    /** Closes the dialogs shown before play (level intro, hints) until none follows for 700 ms. */
    static void closeDialogs() throws Exception {
        phone.waitFor(5000, () -> dialogOpen());
        // end starts at 0, so the loop runs while a dialog exists. Each close sets a 700 ms window
        // in which a following dialog is still waited for.
        for (long end = 0; GameScreen2.dialog != null || System.currentTimeMillis() < end; Phone.sleep(20)) {
            if (dialogOpen()) {
                closeDialog();
                end = System.currentTimeMillis() + 700;
            }
        }
    }

    /**
     * One move of a player: with a ball on the launcher's line, takes its colour with 8 when the
     * next ball has it and shoots with 5; otherwise turns toward the ball nearest the line with 4/6.
     */
    static void play() throws Exception {
        GameScreen2 g = game();
        int sx = g.map.getStartX(), sy = g.map.getStartY();
        // 9 is a sentinel above any atan2 result, since |atan2| ≤ π, and it means no ball was seen
        // above the launcher.
        double turn = 9;
        int beam = Integer.MAX_VALUE, colour = -1;
        // Play is settled only with no units in flight and every ball in move mode 0.
        boolean settled = get(g, "unitCount") == 0;
        for (MovementQueue q : g.towers) {
            int[] progress = (int[]) Phone.get(q, "progress"), slot = (int[]) Phone.get(q, "slotIndices");
            int[] mode = (int[]) Phone.get(q, "moveModes");
            short[] x = (short[]) Phone.get(q, "cachedX"), y = (short[]) Phone.get(q, "cachedY");
            for (int i = 0; i < get(q, "queueLength"); i++) {
                // dy is positive for balls above the launcher, because screen y grows downward.
                int dx = x[i] - sx, dy = sy - y[i];
                settled &= mode[i] == 0;
                if (progress[i] >= 0 && dy > 0) {
                    // Among balls within 14 px of the launcher's vertical line, the lowest one
                    // sets the colour to shoot.
                    if (Math.abs(dx) < 14 && dy < beam) {
                        beam = dy;
                        colour = slot[i];
                    }
                    // The angle is measured from straight up and is positive for balls to the
                    // right: dx = 10, dy = 10 gives π/4.
                    double a = Math.atan2(dx, dy);
                    turn = Math.abs(a) < Math.abs(turn) ? a : turn;
                }
            }
        }
        if (colour >= 0 && settled) {
            int[] slots = (int[]) Phone.get(g, "slots");
            int si = get(g, "slotIndex");
            // 8 is pressed only when the next slot already has the wanted colour and the current
            // one does not.
            if (slots[si] != colour && slots[si + 1] == colour) {
                phone.key('8');
            }
            int shots = get(g, "shotCount");
            phone.key('5');
            // Waits up to 400 ms for shotCount to change, so the next call sees the ball in
            // flight.
            for (int i = 0; i < 20 && get(g, "shotCount") == shots; i++) {
                Phone.sleep(20);
            }
        } else if (colour < 0 && turn != 9) {
            // A ball to the right turns with 4, one to the left with 6.
            int key = turn > 0 ? '4' : '6';
            phone.press(key);
            // The hold time is |turn|·2/π·1024 ms clamped to 20–400: π/32 gives 64 ms, and π/4
            // gives 512, clamped to 400.
            Phone.sleep(Math.max(20, Math.min(400, (long) (Math.abs(turn) * 2 / Math.PI * 1024))));
            phone.release(key);
            Phone.sleep(40);
        } else {
            Phone.sleep(20);
        }
    }

    /** Plays, closing hint dialogs, until the check holds. */
    static void playUntil(Phone.Check check) throws Exception {
        // The whole attempt has 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            assertTrue("the level did not get there", System.currentTimeMillis() < end);
            // Other dialogs are left alone; the loop spins until the check holds or time runs out.
            if (GameScreen2.dialog != null && ui() == 11) {
                closeDialog();
            } else if (GameScreen2.dialog == null) {
                play();
            }
        }
    }

    /** A point of the field where the game holds it now, in pixels. */
    interface Point {
        int[] at() throws Exception;
    }

    /**
     * Turns the field with 4/6 until the point is straight above the launcher, to within half of one frame's turn,
     * and shoots it with 5. It looks between every two frames, on the game's thread, and hands the keys to the
     * game's canvas there, so no frame turns unseen.
     */
    static void shootAt(Point target) throws Exception {
        GameScreen2 g = game();
        phone.waitFor(10000, () -> {
            closeHint();
            // Aims only when no shot is cooling down or in flight and no dialog is open.
            return get(g, "spawnCooldown") <= 0 && get(g, "unitCount") == 0 && GameScreen2.dialog == null;
        });
        int shots = get(g, "shotCount");
        Object display = phone.call("javax.microedition.lcdui.Display", "getDisplay", phone.midlet());
        // held keeps the key held (0 for none), the rotation at the last look and the number of
        // looks, shared between the serial runs.
        int[] held = {0, get(g.map, "rotation"), 0}; // key held, rotation at the last look, looks
        phone.call(display, "callSerially", new Runnable() {
            public void run() {
                try {
                    int[] p = target.at();
                    // the turn still to go, in the game's steps (512 a circle); 4 turns the field left of the launcher
                    double a = Math.atan2(p[0] - g.map.getStartX(), g.map.getStartY() - p[1]) * 256 / Math.PI;
                    // step is the rotation made since the last look, wrapped into −256..255 and
                    // made positive. With r = 5 and a last rotation of 510, (5 − 510 + 256) & 511
                    // = 263 and |263 − 256| = 7.
                    int r = get(g.map, "rotation"), step = Math.abs(((r - held[1] + 256) & 511) - 256), key = a > 0 ? '4' : '6';
                    held[1] = r;
                    // With no key held it shoots within one step. While turning it stops when the
                    // direction flips or when the rest is at most half the last frame's turn.
                    boolean on = held[0] == 0 ? Math.abs(a) < 1 : key != held[0] || Math.abs(a) * 2 <= step;
                    // The held key is released when it is time to shoot, or after 500 looks
                    // without reaching the point.
                    if (held[0] != 0 && (on || ++held[2] > 500)) {
                        phone.call(Platform.current, "keyReleased", held[0]);
                        held[0] = 0;
                    }
                    if (on) {
                        phone.call(Platform.current, "keyPressed", (int) '5');
                        phone.call(Platform.current, "keyReleased", (int) '5');
                    } else if (held[2] <= 500) {
                        if (held[0] == 0) {
                            phone.call(Platform.current, "keyPressed", key);
                            held[0] = key;
                        }
                        phone.call(display, "callSerially", this);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The shot counts as made once shotCount rises.
        phone.waitFor(20000, () -> get(g, "shotCount") > shots);
    }

    /**
     * Setup no key can make: waits until a ball t of chain 0 stands near the launcher's line, with nothing in the
     * way and room around it, then gives balls t - before on the colours of pattern (1 the shot's colour, 0 the
     * other of the level's two) and makes ball t the chain's only special ball, a rainbow (kind 0). The chain rolls
     * at a third of its speed, so a shot meets the ball it was aimed at.
     */
    static void arrange(int before, int... pattern) throws Exception {
        GameScreen2 g = game();
        MovementQueue q = g.towers[0];
        // Slows the chain so that the pattern stays near the launcher while the shot flies.
        q.setSpeed(10);
        boolean[] done = {false};
        phone.waitFor(30000, () -> {
            closeHint();
            // Each poll runs the search on the game's thread, so positions and colours cannot
            // change halfway through.
            phone.serially(() -> {
                int[] progress = (int[]) Phone.get(q, "progress"), slots = (int[]) Phone.get(q, "slotIndices");
                int[] kinds = (int[]) Phone.get(q, "moveKinds");
                short[] x = (short[]) Phone.get(q, "cachedX"), y = (short[]) Phone.get(q, "cachedY");
                int n = get(q, "activeCount"), sx = g.map.getStartX(), sy = g.map.getStartY();
                // t starts at before and stops where pattern.length balls from t − before would
                // pass the active count.
                for (int t = before; !done[0] && t + pattern.length - before <= n; t++) {
                    // Ball t must be on the track and within 30 px of the launcher's line.
                    done[0] = progress[t] >= 0 && Math.abs(x[t] - sx) < 30;
                    for (int i = 0; i < n && done[0]; i++) {
                        // Every other ball except t's direct neighbours must be off the track or
                        // more than 20 px from the segment from the launcher to ball t.
                        done[0] = Math.abs(i - t) < 2 || progress[i] < 0
                                || java.awt.geom.Line2D.ptSegDist(sx, sy, x[t], y[t], x[i], y[i]) > 20;
                    }
                    if (done[0]) {
                        int shot = ((int[]) Phone.get(g, "slots"))[get(g, "slotIndex")];
                        java.util.Arrays.fill(kinds, -1);
                        kinds[t] = 0;
                        for (int i = 0; i < pattern.length; i++) {
                            // 1 − shot as the other colour holds only for two colours numbered 0
                            // and 1.
                            slots[t - before + i] = pattern[i] == 1 ? shot : 1 - shot;
                        }
                    }
                }
                return true;
            });
            return done[0];
        });
    }

    /** The special ball arrange made, where the game holds it. */
    static int[] special() throws Exception {
        MovementQueue q = game().towers[0];
        int[] kinds = (int[]) Phone.get(q, "moveKinds");
        int i = get(q, "queueLength") - 1;
        // Scans down from the last queued ball until kind 0; it counts on arrange having left one.
        while (kinds[i] != 0) {
            i--;
        }
        return new int[]{((short[]) Phone.get(q, "cachedX"))[i], ((short[]) Phone.get(q, "cachedY"))[i]};
    }

    /** From the main menu, through the mode page (its entry of action mode: 3, 4, 5) and the level page, into level. */
    static void enter(int mode, int level) throws Exception {
        // The first call starts the phone and walks it to the main menu.
        if (phone == null) {
            phone = Phone.start();
            phone.toMainMenu();
        } else if (PageFlowPlayer.currentNode == 26) {
            // leaves through the in-game menu (its soft key) and the main-menu entry with its confirmation
            phone.key(GameScreen2.dialog == null ? Phone.SOFT_LEFT : Phone.SOFT_RIGHT);
            phone.waitNode(10);
            phone.choose(63);
            phone.waitNode(12);
            phone.choose(64);
            phone.waitNode(0);
        }
        phone.key(Phone.FIRE);
        phone.waitNode(15);
        phone.choose(mode);
        phone.waitNode(16);
        // Marks the level unlocked so that the level page can select it.
        Display2.levelProgress[level] = 1;
        while (Display2.getCurrentLevel() != level) {
            int at = Display2.getCurrentLevel();
            phone.key(at < level ? Phone.RIGHT : Phone.LEFT);
            // Each key waits for the level to change before the next, so no press is lost.
            phone.waitFor(1000, () -> Display2.getCurrentLevel() != at);
        }
        phone.key(Phone.FIRE);
        phone.waitNode(26);
    }

    @Test
    public void aLevelIsWonAndLost() throws Exception {
        enter(3, 0);
        GameScreen2 g = game();
        // every loading step ran: field, chain, shot queue, HUD
        assertTrue(g.map != null && g.towers.length == 1 && Phone.get(g, "slots") != null && Phone.get(g, "buttons") != null);
        // The first dialog has uiState 1, as the intro after the retry also has.
        assertEquals(1, closeDialog());
        closeDialogs();
        MovementQueue chain = g.towers[0];
        int[] progress = (int[]) Phone.get(chain, "progress");
        // The progress of the last active ball must grow, which shows that the chain rolls.
        int head = progress[get(chain, "activeCount") - 1];
        phone.waitFor(2000, () -> progress[get(chain, "activeCount") - 1] > head);

        int rotation = get(g.map, "rotation");
        phone.press('6');
        phone.waitFor(2000, () -> get(g.map, "rotation") != rotation);
        phone.release('6');
        Phone.sleep(200);
        int turned = get(g.map, "rotation");
        phone.press('4');
        phone.waitFor(2000, () -> get(g.map, "rotation") != turned);
        phone.release('4');
        // 6 raises the rotation, and 4 brings it back by less than half a circle (512 steps).
        assertTrue(turned > rotation && ((turned - get(g.map, "rotation")) & 511) < 256);

        int[] slots = (int[]) Phone.get(g, "slots");
        int current = slots[0], next = slots[1];
        phone.key('2');
        // 2 swaps the current and the next slot.
        phone.waitFor(1000, () -> slots[0] == next && slots[1] == current);

        // The chain rolls faster here so that the bot's play reaches a win sooner.
        chain.setSpeed(60);
        playUntil(() -> GameScreen2.getScore() > 0);
        phone.waitFor(2000, () -> get(g, "ballsCleared") >= 3);
        playUntil(() -> GameScreen2.dialog != null && ui() != 11);
        // After play, uiState 3 comes first, then the summary in uiState 6.
        assertEquals(3, closeDialog());
        phone.waitFor(5000, () -> dialogOpen());
        assertEquals(6, ui());
        String summary = dialogText();
        // The summary holds texts 82 and 81, the shot count and a time starting with "00:".
        assertTrue(summary, summary.contains(Platform.getText(82)) && summary.contains("" + get(g, "shotCount"))
                && summary.contains(Platform.getText(81)) && summary.contains("00:"));
        closeDialog();
        phone.waitFor(5000, () -> dialogOpen());
        assertEquals("a new best", 8, ui());
        // Dialogs are closed until the flow moves off the level.
        while (PageFlowPlayer.currentNode == 26 && PageFlowPlayer.targetNode == -1) {
            phone.waitFor(5000, () -> dialogOpen() || PageFlowPlayer.targetNode != -1);
            if (PageFlowPlayer.targetNode == -1) {
                closeDialog();
            }
        }
        phone.waitNode(16);
        // Winning level 0 unlocked level 1 and recorded a best score for level 0.
        assertEquals(1, Display2.levelProgress[1]);
        assertTrue(Display2.levelBest[0] > 0);

        // played again, the chains reaching the end cost the lives and lose the level
        phone.key('5');
        phone.waitNode(26);
        closeDialogs();
        // counterText "05" is the lives shown at the start.
        assertEquals("05", Phone.get(g, "counterText"));
        // the chain rolls ten times faster, to skip the wait
        g.towers[0].setSpeed(300);
        phone.waitFor(20000, () -> !"05".equals(Phone.get(g, "counterText")));
        // A chain at the end costs one life.
        assertEquals("04", Phone.get(g, "counterText"));
        phone.waitFor(20000, () -> {
            closeHint();
            // Waits, closing hints, for the dialog with uiState 2, which shows text 87.
            return dialogOpen() && ui() == 2;
        });
        assertEquals(Platform.getText(87), dialogText());
        closeDialog();
        phone.waitFor(5000, () -> dialogOpen());
        // uiState 5 follows. On it the left soft key starts the level again, with its intro, all
        // lives and a new chain.
        assertEquals(5, ui());
        phone.key(Phone.SOFT_LEFT);
        // retry: the level starts again with its intro and all lives
        phone.waitFor(5000, () -> dialogOpen() && ui() == 1);
        assertEquals("05", Phone.get(g, "counterText"));
        assertNotEquals(0, get(g.towers[0], "queueLength"));
    }
}
