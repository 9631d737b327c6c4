/*
 * Every test shares one phone, started once and brought to node 7 so the game's resources are
 * loaded. Sprite and EffectManager checks run inside phone.serially, on the game's thread. The
 * maths checks call MathUtil directly, using a ball size read from a sprite.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the drawing and maths classes, on the game's own resources, run on the
 * game's thread of a started phone: sprite timing, EffectManager.createAt's reuse, collision and
 * reflection maths.
 */
public class SpriteRulesTest {

    private static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.start();
        phone.waitNode(7);
    }

    @Test
    public void spritesStopAtTheEndUnlessTheirMapLoops() throws Exception {
        phone.serially(() -> {
            // the title: two frames, not looping
            Sprite title = new Sprite(65586);
            int total = title.getDuration();
            // Stopping 1 ms short keeps the sprite running; the further 50 ms pass its end, yet
            // elapsed is held at total, not total + 49.
            title.update(total - 1);
            assertFalse(title.isFinished());
            title.update(50);
            assertTrue(title.isFinished());
            assertEquals("stops at its end", total, title.getElapsed());
            title.setFrame(1);
            TileMap map = SpriteCache.loadFileDefault(65586);
            // setFrame(1) moves elapsed to layer 1's offset in the map loaded under the same id,
            // and clears the finished state.
            assertEquals(map.getLayerOffset(1), title.getElapsed());
            assertFalse(title.isFinished());
            Sprite again = title.copy();
            assertEquals(0, again.getElapsed());
            assertEquals(total, again.getDuration());

            TileMap looping = new TileMap(65586, true);
            // The looping flag is set on the map after it is built, and the sprite is then made
            // from that map.
            Phone.set(looping, "looping", true);
            Sprite loop = new Sprite(new TileMap[]{looping});
            loop.update(total + 30);
            // A step of total + 30 wraps around to 30.
            assertEquals("wraps at its end", 30, loop.getElapsed());
            loop.update(total);
            assertFalse("a looping sprite never finishes", loop.isFinished());
            return true;
        });
    }

    @Test
    public void createAtReusesOnlyIdleOrFinishedPaintedInstances() throws Exception {
        phone.serially(() -> {
            EffectManager effects = EffectManager.getInstance();
            int a = effects.createAt(65720, 10, 10);
            int b = effects.createAt(65720, 20, 20);
            assertNotEquals("a is still playing", a, b);
            int owned = effects.create(65720, 0, 0);
            int duration = effects.get(a).getDuration();
            // One full duration finishes both the createAt instance a and the create instance
            // owned.
            effects.update(duration);
            assertTrue(effects.isFinished(a) && effects.isFinished(owned));

            Sprite old = effects.get(a);
            assertEquals("a finished painted instance is reused", a, effects.createAt(65720, 30, 30));
            // The same index comes back holding a new Sprite object, reset to 0 and running.
            assertTrue(effects.get(a) != old && effects.get(a).getElapsed() == 0 && !effects.isFinished(a));
            effects.setState(b, 2);
            assertEquals("an idle one is reused", b, effects.createAt(65720, 40, 40));
            int c = effects.createAt(65720, 50, 50);
            // owned came from create, not createAt, so even when finished it is not handed out
            // again.
            assertTrue("one its owner draws is not", c != owned && c != a && c != b);
            effects.remove(a);
            effects.remove(b);
            effects.remove(c);
            effects.remove(owned);
            return true;
        });
    }

    @Test
    public void collisionAndReflection() throws Exception {
        // The ball's size in 12-bit fixed point, used as the diameter below.
        int ball = new Sprite(65661).getSize() << 12;
        // two balls overlap when their centres are closer than one diameter; touching is no overlap
        assertTrue(MathUtil.circlesOverlap(0, 0, ball, ball - 1, 0, ball));
        assertFalse(MathUtil.circlesOverlap(0, 0, ball, ball, 0, ball));
        // An offset of (3/5, 4/5) of a diameter, plus 4096 on each axis, puts the centres more
        // than one diameter apart.
        assertFalse(MathUtil.circlesOverlap(0, 0, ball, 3 * ball / 5 + 4096, 4 * ball / 5 + 4096, ball));
        assertEquals(5 << 12, MathUtil.distance(3 << 12, 4 << 12));

        // a shot going up at a wall of level 31 (from (-115,-40) to (-80,-70)), with the wall normal
        // as GameScreen2.reflectUnit forms it
        int vy = -300 << 12;
        long nx = -30 << 12, ny = -35 << 12;
        int[] v = MathUtil.reflect(0, vy, nx, ny);
        // Expected result of v - 2(v·n / |n|²)n in doubles. With vx = 0 only vy·ny enters the dot
        // product, and the 4096 tolerance is one pixel.
        double dot = vy * (double) ny / (nx * (double) nx + ny * (double) ny);
        assertEquals(-2 * nx * dot, v[0], 4096);
        assertEquals(vy - 2 * ny * dot, v[1], 4096);
        // Shifting the length right by 12 gives pixels, so the reflected shot keeps its 300.
        assertEquals("keeps its speed", 300, MathUtil.distance(v[0], v[1]) >> 12);
    }
}
