/*
 * Static helpers with no instance. The sine table is filled once when the class loads, configure
 * derives the screen scale from the real screen size, and the rest are pure integer routines for
 * interpolation, collision, visibility and reflection.
 */
import java.util.Random;

/**
 * Integer maths: 20.12 fixed point, random numbers, distances, screen tests and a sine table.
 */
public final class MathUtil {

    /**
     * 512 entries per full turn, sin times 16384. A quarter turn ahead gives the cosine.
     */
    public static final int[] trigTable = new int[512];

    private static final Random random = new Random();

    // Screen scale, 4096 = 1:1. Stays 1:1 until configure runs.
    private static int scale = 4096;

    static {
        // Rotates (cos, sin) by 1/512 turn in 2.30 fixed point for the first quarter, then mirrors.
        long c = 1L << 30;
        long s = 0;
        for (int i = 0; i <= 128; i++) {
            // Rounds s from 30 to 14 fraction bits; at i = 128, s is the sine of a quarter turn,
            // so v is about 16384.
            int v = (int) (s + 32768 >> 16);
            trigTable[i] = v;
            // One computed quarter fills all four: the second quarter mirrors the first and the
            // second half is the first negated, while & 511 wraps index 512 to 0.
            trigTable[256 - i] = v;
            trigTable[(256 + i) & 511] = -v;
            trigTable[(512 - i) & 511] = -v;
            long c2 = c * 1073660973L - s * 13176464L >> 30;
            s = s * 1073660973L + c * 13176464L >> 30;
            c = c2;
        }
    }

    private MathUtil() {
    }

    public static int one() {
        return 4096;
    }

    /**
     * A value in [0, n).
     */
    public static int random(int n) {
        // Random.nextInt throws IllegalArgumentException when n is not positive.
        return random.nextInt(n);
    }

    /**
     * Integer square root of dx * dx + dy * dy.
     */
    public static long distance(long dx, long dy) {
        long n = dx * dx + dy * dy;
        long r = 0;
        long bit = 1L << 62;
        // Bit-by-bit square root that starts at the highest power of four not above n and returns
        // the floor; dx 3 and dy 4 give 5, and a sum of 26 also gives 5.
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return r;
    }

    /**
     * t runs from 0 to 4096.
     */
    public static int lerp(int a, int b, int t) {
        // With a = 0, b = 100 and t = 2048, the result is 100 * 2048 >> 12 = 50.
        return a + ((b - a) * t >> 12);
    }

    /**
     * s1 and s2 are diameters. Circles that only touch do not overlap.
     */
    public static boolean circlesOverlap(int x1, int y1, int s1, int x2, int y2, int s2) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        // The halving truncates: diameters 3 and 4 give r = 3.
        long r = ((long) s1 + s2) / 2;
        return dx * dx + dy * dy < r * r;
    }

    /**
     * The point lies on the screen grown by margin m on every side.
     */
    public static boolean isVisible(int x, int y, int m) {
        return x >= -m && x < Platform.getScreenWidth() + m && y >= -m && y < Platform.getScreenHeight() + m;
    }

    /**
     * A w by h box centred on x, y meets the screen.
     */
    public static boolean isRectVisible(int x, int y, int w, int h) {
        return x + (w >> 1) >= 0 && x - (w >> 1) < Platform.getScreenWidth()
                && y + (h >> 1) >= 0 && y - (h >> 1) < Platform.getScreenHeight();
    }

    public static boolean inRect(int minX, int minY, int maxX, int maxY, int x, int y) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /**
     * v - 2n(v.n)/|n|^2; n need not be normalised.
     */
    public static int[] reflect(int vx, int vy, long nx, long ny) {
        // n must be non-zero, since its length divides twice; v (3, -4) and n (0, 2) give length
        // 2, dot -4 and result (3, 4).
        long length = distance(nx, ny);
        long dot = (vx * nx + vy * ny) / length;
        return new int[]{(int) (vx - 2L * nx * dot / length), (int) (vy - 2L * ny * dot / length)};
    }

    public static int getScale() {
        return scale;
    }

    /**
     * Sets the screen scale: level files are laid out for a 176x208 screen. The table is built
     * with 14 bits when the class loads, so bits and flag change nothing else.
     */
    public static void configure(int bits, boolean flag) {
        int sx = (Platform.getScreenWidth() << 12) / 176;
        int sy = (Platform.getScreenHeight() << 12) / 208;
        // The smaller ratio keeps the layout inside both axes: a 240x320 screen gives 5585 and
        // 6301, so scale is 5585.
        scale = sx < sy ? sx : sy;
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /**
     * The angle is in 65536 units per turn; the result is sin times 32768.
     */
    public static int sin(int a) {
        // a >> 7 maps 65536 units onto 512 entries, and & 511 wraps negative angles; a quarter
        // turn, a = 16384, gives index 128 and 16384 << 1 = 32768.
        return trigTable[(a >> 7) & 511] << 1;
    }

    public static int cos(int a) {
        return sin(a + 16384);
    }
}
