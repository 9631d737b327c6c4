/**
 * Keeps a single shared pool of 256 particles in one int array, eight ints per particle: x and y
 * in 12-bit fixed point, x and y velocity, kind, remaining life in milliseconds, type and a spare.
 * The emit methods write each new particle into the next ring slot, so once the pool is full, the
 * slot written longest ago is overwritten. updateParticles ages and moves each live particle
 * according to its kind. drawParticles turns remaining life into an animation frame and draws the
 * sprite chosen through typeSlots. loadSprites must run before drawFrameAt, and drawParticles
 * draws nothing while no sprites are loaded.
 */
public final class ParticleSystem {

    /**
     * Same array as particleStore; a particle is live while its life entry is above 0.
     */
    private int[] particleData;

    private int[] particleStore;

    /**
     * Velocity scale for the emitters: viewSize << 1 is 560 and viewSize >> 3 is 35.
     */
    private int viewSize;

    /**
     * Used as the downward acceleration factor for kind 1 particles.
     */
    private int particleLimit;

    private int nextSlot;

    /**
     * Maps particle types 0 to 10 to an index in sprites.
     */
    private int[] typeSlots;

    private Sprite[] sprites;

    private static final ParticleSystem instance = new ParticleSystem();


    private ParticleSystem() {
        ParticleSystem self = this;
        particleStore = new int[2048];
        self.viewSize = 280;
        self.particleLimit = 4;
        int[] store = particleStore;
        ParticleSystem self1 = self;
        self.particleData = store;
        self.clearParticles();
    }

    public static ParticleSystem getInstance() {
        return instance;
    }

    public final void loadSprites(int[] ids) {
        sprites = new Sprite[ids.length];
        // Types whose sprite id is absent from ids stay mapped to index 0, and if an id appears
        // twice, the later index wins. For ids {65624, 65623}, type 1 maps to 0 and type 0 maps to
        // 1.
        typeSlots = new int[11];
        // pairs of sprite id and particle type
        int[] pairs = {65623, 0, 65624, 1, 65625, 2, 65627, 3, 65626, 4, 65628, 5, 65629, 6, 65630, 7, 65631, 8, 65632, 9, 65633, 10};
        int[] lookup = pairs;
        for (int i = 0; i < ids.length; i++) {
            sprites[i] = new Sprite(ids[i]);
            for (int j = 0; j < lookup.length; j += 2) {
                if (ids[i] == lookup[j]) {
                    typeSlots[lookup[j + 1]] = i;
                    break;
                }
            }
        }
    }

    public final void clearParticles() {
        // Setting every life entry to 0 frees all 256 slots; the other seven ints are overwritten
        // on spawn.
        for (int i = 0; i < particleData.length; i += 8) {
            particleData[i + 5] = 0;
        }
        nextSlot = 0;
    }

    public final void release() {
        clearParticles();
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].release();
                sprites[i] = null;
            }
        }
        sprites = null;
        typeSlots = null;
    }

    private void spawnParticle(int x, int y, int velX, int velY, int kind, int life, int type, int extra) {
        // Ring allocation: after slot 255 the next is 0, and 256 matches the 2048-int store
        // divided by eight ints per particle.
        int slot = nextSlot;
        nextSlot++;
        nextSlot %= 256;
        int base = slot << 3;
        particleData[base] = x;
        particleData[base + 1] = y;
        particleData[base + 2] = velX;
        particleData[base + 3] = velY;
        particleData[base + 4] = kind;
        particleData[base + 5] = life;
        particleData[base + 6] = type;
        particleData[base + 7] = 0;
    }

    public final void emitBurst(int x, int y) {
        // Sixteen kind 1 particles with 1200 ms of life, each velocity component 280 minus
        // MathUtil.random(560). Kind 1 is neither moved nor drawn until its life drops to 600, so
        // the burst appears after about 600 ms.
        int span = viewSize << 1;
        for (int n = 0; n < 16; n++) {
            spawnParticle(x << 12,
                    y << 12,
                    (span >> 1) - MathUtil.random(span),
                    (span >> 1) - MathUtil.random(span),
                    1, 1200, 0, 0);
        }
    }

    public final void emitSpark(int x, int y, int power) {
        // Power is also the particle type and indexes the 11-entry typeSlots, so values 0 to 10
        // are drawn as sparks; above 10, an explosion is emitted instead.
        if (power > 10) {
            emitExplosion(x, y);
            return;
        }
        int span = viewSize << 1;
        for (int i = 0; i < 16; i++) {
            spawnParticle(x << 12,
                    y << 12,
                    (span >> 1) - MathUtil.random(span),
                    (span >> 1) - MathUtil.random(span),
                    1, 600, power, 0);
        }
    }

    public final void emitExplosion(int x, int y) {
        for (int i = 0; i < 16; i++) {
            // Half the velocity spread of emitSpark (140 minus MathUtil.random(280)), with type 3
            // and no delay.
            spawnParticle(x << 12,
                    y << 12,
                    (viewSize >> 1) - MathUtil.random(viewSize),
                    (viewSize >> 1) - MathUtil.random(viewSize),
                    1, 600, 3, 0);
        }
    }

    public final void emitSmoke(int y) {
        for (int i = 0; i < 16; i++) {
            // Smoke starts at rest at random x across the screen and y offset by
            // MathUtil.random(35). Kind 5 is only aged by updateParticles, not moved, and draws
            // frames 0 to 12.
            int dx = MathUtil.random(Platform.getScreenWidth());
            int dy = MathUtil.random(35);
            spawnParticle(dx << 12,
                    (y + dy) << 12,
                    0, 0, 5, 800,
                    4, 0);
        }
    }

    public final void emitFlow(int x, int y, int type, int amount, int mode) {
        // One particle plus one per 128 of amount: amount 300 gives 1 + 2 = 3.
        int count = 1 + (amount >> 7);
        int half = viewSize >> 3;
        int kind = 2;
        int life = 400;
        // Mode 3 spawns one still particle of kind 3 and type 1, ignoring amount and the passed
        // type.
        if (mode == 3) {
            spawnParticle(x << 12,
                    y << 12,
                    0, 0, 3, 400, 1, 0);
            return;
        }
        // Mode 4 overrides the passed type with 2 and uses kind 4 with 150 ms of life; modes other
        // than 2, 3 and 4 spawn nothing.
        if (mode == 4) {
            kind = 4;
            life = 150;
            type = 2;
        }
        // Modes 2 and 4 spawn the spread of count particles.
        if (mode == 2 || mode == 4) {
            for (int n = 0; n < count; n++) {
                // Jitter is MathUtil.random(17) in x and random(8) in y, and each velocity
                // component is 35 minus random(280).
                spawnParticle((x + MathUtil.random(viewSize >> 4)) << 12,
                        (y + MathUtil.random(viewSize >> 5)) << 12,
                        half - MathUtil.random(viewSize),
                        half - MathUtil.random(viewSize),
                        kind, life, type, 0);
            }
            return;
        }
    }

    public final void drawFrameAt(int x, int y, int spare, int frame) {
        // Always uses the sprite mapped to type 0, so loadSprites must have run first.
        sprites[typeSlots[0]].setFrame(frame);
        sprites[typeSlots[0]].draw(x, y);
    }

    public final void updateParticles(int dt) {
        // Truncated to int; the & 511 below keeps table indices in 0 to 511 even if this is
        // negative.
        int now = (int) System.currentTimeMillis();
        int unused = 0;
        for (int i = 0; i < particleData.length; i += 8) {
            if (particleData[i + 5] > 0) {
                // Life is lowered first; a particle at 0 or below is skipped on later updates and
                // draws.
                particleData[i + 5] -= dt;
                switch (particleData[i + 4]) {
                    case 1:
                        if (particleData[i + 5] <= 600) {
                            // Velocity is in 1/4096-pixel units per millisecond: dt 40 with
                            // velocity 100 moves 4000 units, just under one pixel.
                            particleData[i] += dt * particleData[i + 2];
                            particleData[i + 1] += dt * particleData[i + 3];
                            // Multiplication binds before the shift: with particleLimit 4 and dt
                            // 40, the y velocity grows by 160 >> 4 = 10.
                            particleData[i + 3] += dt * particleLimit >> 4;
                        }
                        break;
                    case 2:
                        // Life drops by at most 80 per call: dt 120 gives -120 + 120 - 80, a net
                        // -80.
                        if (dt > 80) {
                            particleData[i + 5] += dt;
                            particleData[i + 5] -= 80;
                        }
                        int phase = particleData[i + 5];
                        // x and y sample the table 128 entries apart, on a phase set by remaining
                        // life and the clock, scaled by the stored velocities and shifted down by
                        // 15.
                        particleData[i] += dt * MathUtil.trigTable[phase + (now >> 2) + 128 & 511] * particleData[i + 2] >> 15;
                        particleData[i + 1] += dt * MathUtil.trigTable[phase + (now >> 2) & 511] * particleData[i + 3] >> 15;
                        break;
                    case 3:
                    case 4:
                        // Kinds 3 and 4 only age, with the same 80 ms cap per call.
                        if (dt > 80) {
                            particleData[i + 5] += dt;
                            particleData[i + 5] -= 80;
                            break;
                        } else {
                            break;
                        }
                }
            }
        }
    }

    public final void drawParticles() {
        if (sprites != null) {
            int frame = -1;
            int unusedA = 0;
            int unusedB = 0;
            int unusedC = 0;
            for (int i = 0; i < particleData.length; i += 8) {
                int remaining;
                if ((remaining = particleData[i + 5]) > 0) {
                    int x;
                    int cellX = (x = particleData[i]) >> 12;
                    int y;
                    int cellY = (y = particleData[i + 1]) >> 12;
                    // Life maps to a frame by kind. Kinds 0 and 1 give 0 to 7 over their last 600
                    // ms (remaining 300 gives 2400 / 600 = 4). Kind 2 gives 4 to 7, kind 3 gives 0
                    // to 3, kind 4 gives 0 to 2, and kind 5 gives 0 to 12.
                    switch (particleData[i + 4]) {
                        case 0:
                            frame = (600 - remaining << 3) / 600;
                            break;
                        case 1:
                            if (particleData[i + 5] <= 600) {
                                frame = (600 - remaining << 3) / 600;
                                break;
                            } else {
                                // Kind 1 above 600 ms is the hidden delay of a burst, so it is not
                                // drawn.
                                continue;
                            }
                        case 2:
                            frame = 4 + (400 - remaining << 2) / 400;
                            break;
                        case 3:
                            frame = (400 - remaining << 2) / 400;
                            break;
                        case 4:
                            frame = (150 - remaining) * 3 / 150;
                            break;
                        case 5:
                            frame = (800 - remaining) * 13 / 800;
                            break;
                    }
                    // Passes the pixel position and half the sprite size to MathUtil.isVisible
                    // before drawing the sprite for the particle's type.
                    if (frame != -1 && MathUtil.isVisible(cellX, cellY, sprites[typeSlots[particleData[i + 6]]].getSize() >> 1)) {
                        sprites[typeSlots[particleData[i + 6]]].setFrame(frame);
                        sprites[typeSlots[particleData[i + 6]]].draw(cellX, cellY);
                    }
                }
            }
        }
    }

}
