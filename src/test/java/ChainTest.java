/*
 * Checks MovementQueue's matching and removal directly on the first tower of level index 6. lay
 * writes a layout straight into the queue's parallel per-ball arrays through Phone's reflection
 * and sets its length and active count. Each case then calls destroySlot or update(16) and reads
 * the sizes, moveModes or startX back. All of this runs inside one serially block, so the game
 * does not change the arrays between writing and checking.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Chain matching and removal, on level 7 (a path that forks into segments 1 and 2): balls
 * that left the main chain (index >= activeCount), hidden balls, and a run that falls off its segment.
 */
public class ChainTest {

    /**
     * Colour codes stored in slotIndices.
     */
    private static final int B = 0, G = 1, R = 2;

    private MovementQueue q;

    /** Lays balls out: the first active are the main chain; per ball its slot, segment and progress in eighths (-1 hidden). */
    private void lay(int active, int[] slots, int[] segs, int[] eighths) throws Exception {
        // These per-ball fields are zeroed so nothing from the previous layout carries into the
        // next.
        String[] zeroed = {"moveModes", "combos", "pauseTicks", "startX"};
        for (int i = 0; i < slots.length; i++) {
            ((int[]) Phone.get(q, "slotIndices"))[i] = slots[i];
            ((byte[]) Phone.get(q, "terrainTypes"))[i] = (byte) segs[i];
            // A segment 800 long at 3 eighths puts the ball at 300; -1 keeps the ball hidden.
            int length = GameScreen.state.map.getSegment(segs[i]).getLength();
            ((int[]) Phone.get(q, "progress"))[i] = eighths[i] < 0 ? -1 : length * eighths[i] / 8;
            ((int[]) Phone.get(q, "moveKinds"))[i] = -1;
            ((int[]) Phone.get(q, "effectIds"))[i] = -1;
            for (String name : zeroed) {
                ((int[]) Phone.get(q, name))[i] = 0;
            }
        }
        Phone.set(q, "queueLength", slots.length);
        Phone.set(q, "activeCount", active);
        Phone.set(q, "state", 2); // no new balls enter
    }

    private int[] modes(int n) throws Exception {
        int[] m = new int[n];
        System.arraycopy((int[]) Phone.get(q, "moveModes"), 0, m, 0, n);
        return m;
    }

    @Test
    public void strandedHiddenAndFallingBalls() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.toLevel(6);
        q = GameScreen.state.towers[0];
        phone.serially(() -> {
            // A colour bomb takes a red ball aside from the chain: the main chain keeps its 3 balls.
            lay(3, new int[]{B, G, B, G, R, G}, new int[]{0, 0, 0, 1, 1, 1}, new int[]{1, 3, 5, 1, 3, 5});
            // The red ball at index 4 is removed, so 6 balls become 5, and activeCount stays 3
            // because the ball lay past the main chain.
            q.destroySlot(R);
            assertEquals(5, q.size());
            assertEquals(3, Phone.get(q, "activeCount"));

            // Aside from the chain a green shot lands just ahead of two blues (no match), a jammer just behind two greens (3 burst).
            lay(0, new int[]{B, B, G, R, B, G, G}, new int[]{1, 1, 1, 1, 1, 1, 1}, new int[]{0, 1, 2, 3, 4, 5, 6});
            ((int[]) Phone.get(q, "moveKinds"))[4] = 9;
            ((int[]) Phone.get(q, "moveModes"))[2] = 1;
            ((int[]) Phone.get(q, "moveModes"))[4] = 1;
            q.update(16);
            // The shot at index 2 ends in mode 0; the jammer at index 4 and the two greens behind
            // it end in modes 4, 2 and 2.
            assertArrayEquals(new int[]{0, 0, 0, 0, 4, 2, 2}, modes(7));

            // A red shot lands just ahead of two red balls: the hidden red ball behind them is not in the match (3, not 4).
            lay(5, new int[]{B, R, R, R, R}, new int[]{0, 0, 0, 0, 0}, new int[]{-1, -1, 2, 4, 6});
            ((int[]) Phone.get(q, "moveModes"))[4] = 1;
            q.update(16);
            // startX at the shot's index reads 3, a count that leaves out the hidden red at index
            // 1.
            assertEquals(3, ((int[]) Phone.get(q, "startX"))[4]);
            assertEquals(0, modes(2)[1]);

            // Three balls run off the end of segment 1; the two on segment 2 stay.
            lay(0, new int[]{B, G, R, B, G}, new int[]{1, 1, 1, 2, 2}, new int[]{8, 8, 8, 2, 4});
            q.update(16);
            // The 3 balls at 8 eighths of segment 1 are removed, and the 2 on segment 2 remain.
            assertEquals(2, q.size());
            return true;
        });
    }
}
