/**
 * Sprite instances addressed by small ids (at most 256, so an id fits in a byte), each with a
 * resource id, a position and a state: 0 drawn by paint until finished, 1 drawn by its owner,
 * 2 idle (not drawn, reusable by createAt).
 */
public final class EffectManager {

    /**
     * The one shared manager; every caller uses its 256 slots through getInstance.
     */
    private static final EffectManager instance = new EffectManager();

    /**
     * The six arrays below are parallel and indexed by id. A slot counts only while used[id] is
     * true, and sprites keeps its entry after remove until add overwrites it or clear nulls it.
     */
    private Sprite[] sprites = new Sprite[256];

    private boolean[] used = new boolean[256];

    private int[] resIds = new int[256];

    private int[] xs = new int[256];

    private int[] ys = new int[256];

    /**
     * Each id's state is 0, 1 or 2, as the class comment describes, and add always starts it at 1.
     */
    private int[] states = new int[256];

    private EffectManager() {
    }

    public static EffectManager getInstance() {
        return instance;
    }

    public final int load(int res) {
        return create(res, 0, 0);
    }

    /**
     * A new instance of res in state 1, playing from 0.
     */
    public final int create(int res, int x, int y) {
        return add(new Sprite(res), res, x, y);
    }

    /**
     * Restarts an instance of res that is idle or drawn by paint and finished, or makes one,
     * and lets paint draw it at x, y until it finishes.
     */
    public final int createAt(int res, int x, int y) {
        // Reuse is tried first, scanning ids upward, so the lowest matching id wins. A state-1
        // instance is never taken from its owner.
        for (int i = 0; i < 256; i++) {
            if (used[i] && resIds[i] == res
                    && (states[i] == 2 || (states[i] == 0 && sprites[i].isFinished()))) {
                // The slot gets a copy in place of the old Sprite, so a caller still holding the
                // earlier object from get is not disturbed.
                sprites[i] = sprites[i].copy();
                states[i] = 0;
                xs[i] = x;
                ys[i] = y;
                return i;
            }
        }
        // With no reusable slot, create fills the lowest free id in state 1, and the state is then
        // set to 0 so paint takes it over.
        int id = create(res, x, y);
        states[id] = 0;
        return id;
    }

    /**
     * A new instance on the maps of instance id, in state 1, playing from 0.
     */
    public final int createInstance(int id, int x, int y) {
        return add(sprites[id].copy(), resIds[id], x, y);
    }

    public final Sprite get(int id) {
        return sprites[id];
    }

    public final void setState(int id, int state) {
        states[id] = state;
    }

    /**
     * Plays from 0; an idle instance goes back to its owner.
     */
    public final void start(int id) {
        sprites[id].setTime(0);
        sprites[id].setStopped(false);
        // Only state 2 changes: a state-0 instance stays with paint and a state-1 one stays with
        // its owner.
        if (states[id] == 2) {
            states[id] = 1;
        }
    }

    public final void reset(int id) {
        sprites[id].setTime(0);
    }

    public final boolean isFinished(int id) {
        // A freed or idle id counts as finished whatever its sprite reports.
        return !used[id] || states[id] == 2 || sprites[id].isFinished();
    }

    public final boolean isStopped(int id) {
        return sprites[id].isStopped();
    }

    public final void setPosition(int id, int x, int y) {
        xs[id] = x;
        ys[id] = y;
    }

    /**
     * Decodes every queued image.
     */
    public final void prepare() {
        while (SpriteCache.getPendingCount() > 0) {
            SpriteCache.loadNextPending();
        }
    }

    public final void update(int dt) {
        for (int i = 0; i < 256; i++) {
            // Freed slots are skipped, so a removed sprite still held by its owner stops advancing
            // here.
            if (used[i]) {
                sprites[i].update(dt);
            }
        }
    }

    public final void paint() {
        for (int i = 0; i < 256; i++) {
            if (used[i] && states[i] == 0 && !sprites[i].isFinished()) {
                sprites[i].draw(xs[i], ys[i]);
            }
        }
    }

    /**
     * Frees the id for a later instance. get still returns the sprite until then, since the
     * owner may keep drawing it.
     */
    public final void remove(int id) {
        used[id] = false;
    }

    public final void clear() {
        for (int i = 0; i < 256; i++) {
            used[i] = false;
            sprites[i] = null;
        }
    }

    /**
     * First fit takes the lowest unused id. With all 256 in use, the scan runs past the array and
     * throws ArrayIndexOutOfBoundsException.
     */
    private int add(Sprite sprite, int res, int x, int y) {
        int id = 0;
        while (used[id]) {
            id++;
        }
        used[id] = true;
        sprites[id] = sprite;
        resIds[id] = res;
        xs[id] = x;
        ys[id] = y;
        states[id] = 1;
        return id;
    }
}
