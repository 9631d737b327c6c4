/*
 * Opens levels 1 to 4 directly, starts level index 4 from the level page and wins it at once with
 * endTurn(true). A loop then closes dialogs until GameMenu's prompt takes over. The test confirms
 * the prompt, waits for the game's answer in uiState 17, and closes dialogs until the flow leaves
 * node 26. Level 5 must still be locked and the current level still 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Without a purchase, finishing level index 4 opens the payment prompt; confirming sends the
 * SMS request through the billing stand-in, which answers unpaid; the game says so, goes on, and the
 * next level stays locked.
 */
public class TrialGateTest {

    @Test
    public void unpaidPromptAfterLevelFourKeepsTheGate() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        // Levels 1-4 opened as winning them would; the gate is the win of level 4.
        for (int i = 1; i <= 4; i++) {
            Display2.unlockNext(i);
        }
        phone.choose(49);
        phone.waitNode(15);
        phone.choose(3);
        phone.waitNode(16);
        assertEquals(4, Display2.getCurrentLevel());
        phone.key(Phone.FIRE);
        // The game must be on node 26 with level 4 loaded before any dialog is handled.
        phone.waitFor(15000, () -> PageFlowPlayer.currentNode == 26 && (Integer) Phone.get(GameScreen.state, "level") == 4);
        // Close the opening dialogs; the level itself is won at once.
        final GameScreen2 game = GameScreen.state;
        boolean won = false;
        // The loop ends when GameMenu becomes active, that is, when the prompt shows. Each 200 ms
        // pass either wins the level once or closes a dialog, with a deadline of 20 s.
        for (long end = System.currentTimeMillis() + 20000; !GameMenu.menuActive; Phone.sleep(200)) {
            assertTrue("no prompt", System.currentTimeMillis() < end);
            // The win is fired once, only while no dialog is open and uiState is 0.
            if (!won && GameScreen2.dialog == null && (Integer) Phone.get(game, "uiState") == 0) {
                won = true;
                phone.serially(() -> {
                    game.endTurn(true);
                    return true;
                });
            } else {
                closeDialog(phone);
            }
        }
        assertEquals(1, GameMenu.menuState);
        assertEquals(1, GameMenu.selectedLevel);
        assertTrue(((String) Phone.get(GameMenu.messages, "text")).startsWith("试玩结束"));

        // SOFT_LEFT moves the prompt to state 2. The following FIRE hands control back to the
        // game, which shows its message in uiState 17.
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(3000, () -> (Integer) Phone.get(GameMenu.messages, "state") == 2);
        assertTrue(GameMenu.menuActive);
        phone.key(Phone.FIRE);
        phone.waitFor(3000, () -> (Integer) Phone.get(game, "uiState") == 17);
        assertFalse(GameMenu.menuActive);
        assertTrue(((String) phone.get("GameScreen2", "message")).startsWith("未能开通"));

        for (long end = System.currentTimeMillis() + 10000; PageFlowPlayer.currentNode == 26; Phone.sleep(200)) {
            assertTrue("stuck in the game", System.currentTimeMillis() < end);
            closeDialog(phone);
        }
        phone.waitNode(16);
        // A zero at index 5 shows the level after the gate is still locked.
        assertEquals(0, Display2.levelProgress[5]);
        assertEquals(4, Display2.getCurrentLevel());
        assertFalse(GameMenu.isFirstRun);
    }

    /** Closes the game's dialog with 5 once it is fully open. */
    static void closeDialog(Phone phone) throws Exception {
        // A key is sent only to a fully open dialog (progress 500), since one still opening may
        // not take it.
        if (GameScreen2.dialog != null && (Integer) phone.get("GameScreen2", "dialogProgress") == 500) {
            phone.key(Phone.FIRE);
        }
    }
}
