/*
 * Runs the path from the main menu to a game. selection reads the current page's getSelection, and
 * the arrow keys are pressed until the wanted mode is picked. drawnLocked paints the level page
 * into an offscreen image and looks for the lock icon's colour there. cursor checks the host's
 * cursor sprite against a copy set to the expected frame, so the live sprite is left alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.stream.IntStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * One path: the mode page (node 15) picks Endless, Time attack or Adventure for the level page (node 16),
 * which opens on the furthest open level, moves with 4/6 (the cursor showing the direction), will not start a locked level
 * and starts an open one into the game.
 */
public class LevelSelectTest {

    private Phone phone;

    @Test
    public void pickAModeAndALevel() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.waitNode(0);
        // Opens the level after level 0, so index 1 is the furthest open level and index 2 stays
        // locked.
        Display2.unlockNext(1);
        phone.choose(49);
        int last = 0;
        // The modes are picked in the order 1, 2, 0, each starting from the selection the previous
        // pick left, which is 0 at first.
        for (int mode : new int[]{1, 2, 0}) {
            phone.waitNode(15);
            assertEquals("the mode page keeps the mode picked", last, selection());
            last = mode;
            while (selection() != mode) {
                phone.keys(selection() < mode ? Phone.DOWN : Phone.UP);
            }
            phone.key(Phone.FIRE);
            phone.waitNode(16);
            assertEquals(mode, GameScreen2.getMode());
            // After modes 1 and 2 the flow goes back to the mode page; after mode 0 it stays on
            // the level page for the checks below.
            if (mode != 0) {
                phone.key(Phone.SOFT_RIGHT);
            }
        }

        // The page opens on the furthest open level (index 1, as a won level 0 leaves it); index 2 is locked and
        // marked with the lock icon.
        assertEquals(1, Display2.getCurrentLevel());
        assertFalse(drawnLocked());
        cursor(Phone.RIGHT, 3);
        assertEquals(2, Display2.getCurrentLevel());
        assertTrue(drawnLocked());
        // Fire on locked level 2 starts no move within 300 ms.
        phone.keys(Phone.FIRE);
        Phone.sleep(300);
        assertEquals(16, PageFlowPlayer.currentNode);
        assertEquals(-1, PageFlowPlayer.targetNode);
        cursor(Phone.LEFT, 2);
        phone.key(Phone.FIRE);
        phone.waitNode(26);
        assertEquals(1, GameScreen.state.getLevel());
        assertEquals(0, GameScreen2.getMode());
        assertTrue(Phone.get(GameScreen.state, "towers") != null);
    }

    /** Paints the level page as the game does and tells whether the lock icon (its colour) shows on it. */
    private boolean drawnLocked() throws Exception {
        Image icon = Image.createImage(20, 20), screen = Image.createImage(240, 320);
        Display2 page = (Display2) Phone.get(Phone.get(phone.midlet(), "currentScene"), "currentPage");
        phone.serially(() -> {
            // The icon is drawn alone so that its colour can be sampled at the centre pixel (10,
            // 10).
            Display2.levelIcons[13].drawTo(icon.getGraphics(), 0, 0);
            page.paint(screen.getGraphics());
            return true;
        });
        int[] lock = new int[1], pixels = new int[240 * 320];
        icon.getRGB(lock, 0, 1, 10, 10, 1, 1);
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        // True if any pixel of the 240 by 320 screen has exactly the sampled colour.
        return IntStream.of(pixels).anyMatch(p -> p == lock[0]);
    }

    private int selection() throws Exception {
        return (Integer) phone.call(Phone.get(Phone.get(phone.midlet(), "currentScene"), "currentPage"), "getSelection");
    }

    /** Presses key on the level page and sees the cursor sprite show frame while the press lasts. */
    private void cursor(int key, int frame) throws Exception {
        final Sprite cursor = (Sprite) Phone.get(Phone.get(Phone.get(phone.midlet(), "currentScene"), "host"), "cursorSprite");
        // Setting the frame on a copy gives the elapsed time at which that frame starts, without
        // moving the live cursor.
        Sprite shown = cursor.copy();
        shown.setFrame(frame);
        final int elapsed = shown.getElapsed();
        phone.key(key);
        // The live cursor must reach that time while the key is held, and then return to 0 within
        // another second.
        phone.waitFor(1000, new Phone.Check() {
            public boolean holds() {
                return cursor.getElapsed() == elapsed;
            }
        });
        phone.waitFor(1000, new Phone.Check() {
            public boolean holds() {
                return cursor.getElapsed() == 0;
            }
        });
    }
}
