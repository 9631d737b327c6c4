/*
 * Plays one level through PlayTest and checks the awards from the game to the award list. The
 * private closeUntil helper drives the game's dialogs by reading GameScreen2's dialog field
 * through Phone's reflection and pressing fire until the wanted text has shown. The test then
 * moves through the flow's nodes with the soft keys and reads the list page's sprites, texts and
 * active fields, and the host's dialog, to check the icons, the names and the description dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first game in a mode and the first use of a power-up show their hints; an award won in play
 * shows its dialog; node 17 lists the 13 awards, the locked ones sharing the locked icon, and 5 opens a description.
 */
public class AwardsTest {

    private Phone phone;

    @Test
    public void hintsAwardDialogAndTheAwardList() throws Exception {
        PlayTest.enter(3, 1);
        phone = PlayTest.phone;
        // Closes the opening dialogs up to and including the one showing text 79.
        closeUntil(79);

        // A rainbow ball bursts with two of the shot's colour: its hint. The chain around it is set so that
        // each gap the bursts leave closes on a match: combos of 2 to 5, and the combo of 5 wins award 2.
        PlayTest.arrange(4, 1, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1);
        PlayTest.shootAt(PlayTest::special);
        closeUntil(61);
        // Each poll closes any hint that is up and succeeds once unlocks[2] reads 1, within 20 s.
        phone.waitFor(20000, () -> {
            PlayTest.closeHint();
            return GameScreen2.getUnlocks()[2] == 1;
        });

        // Winning the level shows award 2.
        final GameScreen2 game = GameScreen.state;
        // endTurn runs inside serially, and the check returns true, so it runs exactly once.
        phone.serially(new Phone.Check() {
            public boolean holds() {
                game.endTurn(true);
                return true;
            }
        });
        // With -1, every dialog is closed until the game leaves node 26; the texts seen must hold
        // the award's three texts joined by a literal backslash-n.
        String award = closeUntil(-1);
        assertTrue(award, award.contains(Platform.getText(138) + "\\n" + Platform.getText(98) + "\\n" + Platform.getText(111)));
        phone.waitNode(16);
        // The right soft key goes from level page 16 to mode page 15, then to main menu 0.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitNode(15);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitNode(0);

        phone.choose(25);
        phone.waitNode(17);
        Object page = Phone.get(Phone.get(phone.midlet(), "currentScene"), "currentPage");
        Object[] icons = (Object[]) Phone.get(page, "sprites");
        String[] names = (String[]) Phone.get(page, "texts");
        assertEquals(13, icons.length);
        for (int i = 0; i < 13; i++) {
            assertEquals(Platform.getText(96 + i), names[i]);
            // Every other entry shares the very icon object of entry 0, and only entry 2, the
            // award just won, has its own.
            if (i != 2) {
                assertSame(icons[0], icons[i]);
            }
        }
        assertNotSame(icons[0], icons[2]);
        // Two downs and fire open a description whose first text is 111, the same text the award
        // dialog showed.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Object host = Phone.get(Phone.get(phone.midlet(), "currentScene"), "host");
        Object dialog = Phone.get(host, "dialog");
        assertEquals(Platform.getText(111), ((String[]) Phone.get(dialog, "texts"))[0]);
        // The list is inactive while the dialog is open; closing the dialog with the right soft
        // key leaves it on node 17 and active again.
        assertFalse((Boolean) Phone.get(page, "active"));
        phone.keys(Phone.SOFT_RIGHT);
        assertNull(Phone.get(host, "dialog"));
        assertEquals(17, PageFlowPlayer.currentNode);
        assertTrue((Boolean) Phone.get(page, "active"));
    }

    /**
     * Closes the game's dialogs with 5 until one shows text id (which is closed too); with -1, until the game leaves
     * node 26. Returns the texts seen.
     */
    private String closeUntil(int text) throws Exception {
        String seen = "";
        // The loop runs only while the game is on node 26 with no move pending, for at most 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (PageFlowPlayer.currentNode == 26 && PageFlowPlayer.targetNode == -1 && System.currentTimeMillis() < end) {
            Object dialog = phone.get("GameScreen2", "dialog");
            if (dialog != null) {
                String shown = ((String[]) Phone.get(dialog, "texts"))[0];
                seen += shown + " | ";
                // Presses fire every 200 ms until that dialog object is replaced or a node move
                // starts, for up to 3 s.
                phone.waitFor(3000, new Phone.Check() {
                    public boolean holds() throws Exception {
                        phone.key(Phone.FIRE);
                        Phone.sleep(200);
                        return phone.get("GameScreen2", "dialog") != dialog || PageFlowPlayer.targetNode != -1;
                    }
                });
                // The matching dialog has already been closed above before the texts are returned.
                if (text >= 0 && shown.equals(Platform.getText(text))) {
                    return seen;
                }
            }
            Phone.sleep(20);
        }
        // Running out while a text id is still unseen fails, with the texts seen as the message;
        // with -1, leaving node 26 is the goal.
        assertTrue(seen, text < 0);
        return seen;
    }
}
