/*
 * Steps through the intro nodes and checks when each one leaves. byItself and onFire read a sprite
 * from the host and use isFinished to tell whether a node waited for its sprite or cut it short.
 * The Service class is put in as the host's panel, with targetNode reset to 42, so that the flow
 * takes the service branches. Its update reports 1 once any key has reached it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The intro nodes 18, 19, 35 and 36 play their sprites and move on by themselves, or at once on fire. */
public class IntroTest {

    private Phone phone;
    private Object host;

    @Test
    public void introNodesPlayAndMoveOn() throws Exception {
        phone = Phone.start();
        // Fire is pressed only once node 7 is current and the splash is done, within 15 s.
        phone.waitFor(15000, new Phone.Check() {
            public boolean holds() {
                return PageFlowPlayer.currentNode == 7 && GameMenu.splashDone;
            }
        });
        phone.key(Phone.FIRE);
        host = Phone.get(Phone.get(phone.midlet(), "currentScene"), "host");

        // The splash 18 plays the title to its end by itself; fire on 19 leaves before the ring ends.
        byItself(18);
        onFire(19, "ringSprite");
        phone.waitNode(0);

        // After the sound question (branch node 42), a trial service offering at start (its query 5) leads to 36,
        // its back option (query 2, read at start) to 35, and its screen (24, 23) to the menu when the player
        // leaves it; the stand-in offers neither, so the flow is sent to 42 again with one that does.
        Phone.set(host, "panel", new Service(5));
        // Setting targetNode to 42 sends the flow back to the branch node with this panel in
        // place.
        PageFlowPlayer.targetNode = 42;
        phone.waitNode(24);
        phone.key(Phone.FIRE);
        phone.waitNode(0);
        Phone.set(host, "panel", new Service(2));
        Phone.set(host, "hasBackOption", Boolean.TRUE);
        PageFlowPlayer.targetNode = 42;
        onFire(35, "titleSprite");
        phone.waitNode(23);
        phone.key(Phone.FIRE);
        phone.waitNode(0);
    }

    /**
     * query is true only for the offer the panel was made with; update returns 0 until any key
     * reaches keyEvent, and 1 after that.
     */
    static class Service extends Profiler {
        int offer;
        boolean left;

        Service(int offer) {
            this.offer = offer;
        }

        public boolean query(int what) {
            return what == offer;
        }

        public int update(int ms) {
            return left ? 1 : 0;
        }

        public void keyEvent(int code, int type) {
            left = true;
        }
    }

    private void byItself(int node) throws Exception {
        phone.waitNode(node);
        Object title = Phone.get(host, "titleSprite");
        // The title is unfinished on arrival, so finding it finished after the node is left shows
        // the node waited for it.
        assertFalse(phone.call(title, "isFinished").equals(Boolean.TRUE));
        leaves(node, 4000);
        assertTrue(node + " left before its title ended", phone.call(title, "isFinished").equals(Boolean.TRUE));
    }

    private void onFire(int node, String sprite) throws Exception {
        phone.waitNode(node);
        Object s = Phone.get(host, sprite);
        phone.key(Phone.FIRE);
        // Fire must move the flow within 300 ms, while the sprite has not finished.
        leaves(node, 300);
        assertFalse(phone.call(s, "isFinished").equals(Boolean.TRUE));
    }

    private void leaves(final int node, long ms) throws Exception {
        phone.waitFor(ms, new Phone.Check() {
            // A node counts as left once another node is current or a move is pending.
            public boolean holds() {
                return PageFlowPlayer.currentNode != node || PageFlowPlayer.targetNode != -1;
            }
        });
    }
}
