/*
 * Calls the flow scene's navigate through Phone's reflection, inside serially, and reads its
 * historyDepth and pages fields. Key presses and waitNode move it between the real nodes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Flow history: a back move (action -3, as an unlinked back key or a host screen gives)
 * with an empty history, and a page that is built only on demand (9) entered from another group.
 */
public class FlowTest {

    @Test
    public void backWithEmptyHistoryAndPageOfAnotherGroup() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        final Object flow = Phone.get(phone.midlet(), "currentScene");
        assertEquals(0, Phone.get(flow, "historyDepth"));

        // The null comparison makes the check hold after one call, as navigate gives no value
        // back.
        phone.serially(() -> phone.call(flow, "navigate", -3) == null);
        // A back move on an empty history leaves the depth at 0.
        assertEquals(0, Phone.get(flow, "historyDepth"));
        // The next move pushes the main menu.
        phone.key(Phone.FIRE);
        phone.waitNode(15);
        assertEquals(1, Phone.get(flow, "historyDepth"));

        // From the level page (group 6) an action opens page 9 (group 0), which no group change builds.
        phone.choose(3);
        phone.waitNode(16);
        phone.serially(() -> phone.call(flow, "navigate", 28) == null);
        phone.waitNode(9);
        // Page 9 exists now, so the move itself built it.
        assertNotNull(((Object[]) Phone.get(flow, "pages"))[9]);
        assertNotNull(Phone.get(flow, "currentPage"));
    }
}
