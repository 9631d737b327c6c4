/*
 * Checks text wrapping on three pages and scrolling on the help page. The wrapped helper reads the
 * current page's lines for one item and measures each line with the font's stringWidth. The scroll
 * part presses down until the scroll field reaches the largest value the content allows, then once
 * more to see the wrap. Node changes go through the main menu, options and the service page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help (node 1) and the small-font text pages 7 and 8 show their paragraphs wrapped, and scroll when long. */
public class HelpTest {

    private Phone phone;
    private Object page;

    @Test
    public void paragraphsWrapAndScroll() throws Exception {
        phone = Phone.start();
        phone.waitNode(7);
        // The small font belongs to the host; pages 7 and 8 must use that same object as their
        // item font.
        Object small = Phone.get(Phone.get(Phone.get(phone.midlet(), "currentScene"), "host"), "smallFontText");
        wrapped(0, 17, small);
        phone.toMainMenu();

        phone.choose(27);
        phone.waitNode(1);
        wrapped(3, 34, null);
        // 8 goes down the three entries, then scrolls the paragraphs below them in up to the end; then it wraps.
        int end = (Integer) Phone.get(page, "contentHeight") - (Integer) phone.call(page, "viewHeight");
        assertTrue("the help is longer than the screen", end > 0);
        // At most 40 presses, 50 ms apart, so a page that never reaches the end fails below
        // instead of looping on.
        for (int i = 0; i < 40 && (Integer) Phone.get(page, "scroll") < end; i++) {
            phone.key(Phone.DOWN);
            Phone.sleep(50);
        }
        assertEquals(end, Phone.get(page, "scroll"));
        // At the end the selection rests on the last entry, 2; one more press wraps both selection
        // and scroll back to 0.
        assertEquals(2, Phone.get(page, "selection"));
        phone.keys(Phone.DOWN);
        assertEquals(0, Phone.get(page, "selection"));
        assertEquals(0, Phone.get(page, "scroll"));

        // Options, the service page, its trial note: page 8.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitNode(0);
        phone.choose(26);
        phone.waitNode(4);
        phone.choose(53);
        phone.waitNode(3);
        phone.choose(55);
        phone.waitNode(8);
        wrapped(0, 83, small);
    }

    /** The current page's item shows text id in font (null: the page's own), cut into lines that fit the page and lose nothing. */
    private void wrapped(int item, int text, Object font) throws Exception {
        page = Phone.get(Phone.get(phone.midlet(), "currentScene"), "currentPage");
        if (font == null) {
            font = Phone.get(page, "itemFont");
        }
        assertSame(font, Phone.get(page, "itemFont"));
        String[] lines = ((String[][]) Phone.get(page, "lines"))[item];
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            int w = (Integer) phone.call(font, "stringWidth", lines[i]);
            // Each line must leave 8 pixels of the page width free.
            assertTrue(lines[i], w <= (Integer) Phone.get(page, "width") - 8);
            all.append(lines[i]);
        }
        // The text's literal backslash-n markers are dropped, since the joined lines hold no such
        // marker.
        String want = Platform.getText(text).replace("\\n", "");
        assertEquals(want, all.toString());
        // A text of 10 characters or more must have been split into more than one line.
        assertTrue(lines.length > 1 || want.length() < 10);
    }
}
