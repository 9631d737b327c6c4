/*
 * Base MIDlet that runs the game as a chain of run calls, each queued through Display.callSerially
 * by the one before. run initialises timing and reports first start once, then applies a pending
 * resume. It then times the frame over an eight-slot window and passes the average to update.
 * startApp and pauseApp only set flags and queue work. repaintQueued, read and written under the
 * object's lock, keeps startApp from queuing a second run while one is still pending. Quitting,
 * set by destroyApp, stops the chain; after a conditional destroy, the last run releases the
 * platform and calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the game loop by re-queuing run through callSerially. Lifecycle events
 * reach lifecycleEvent as 2 (first run), 1 (resume), 0 (pause) and 3 (destroy).
 */
public abstract class DChocMIDlet extends MIDlet implements Runnable {


    /**
     * Time of the previous frame; startApp resets it on resume so the pause is not measured as one
     * long frame.
     */
    private long lastTime;

    private int frameIndex;

    /**
     * Ring of the last eight raw frame deltas, indexed by frameIndex; totalFrameTime holds their
     * sum with each entry capped at 500 ms.
     */
    private int[] frameTimes;

    private int totalFrameTime;

    private boolean started;

    private boolean initialized;

    protected boolean quitting;

    private boolean destroyFlag;

    private boolean paused;

    private boolean resumePending;

    /**
     * True while a run is queued or running; run clears it only when it stops re-queuing.
     */
    private boolean repaintQueued;

    /** current */
    private static DChocMIDlet instance;

    /**
     * Set by skipNextFrame; the next timed frame is not passed to the profiler, and then the flag
     * clears.
     */
    private static boolean skipTiming;

    private boolean unusedFlag = false;

    /** display */
    public static Display display;
    /** engine */
    public static Platform engine;

    /**
     * Registers this object as the shared instance before Platform.init, so the static helpers
     * work once construction has run.
     */
    protected DChocMIDlet() {
        instance = this;
        Platform.init(this);
    }

    public static DChocMIDlet getInstance() {
        return instance;
    }

    /**
     * Runs one frame per call. The finally block queues the next frame, or clears repaintQueued
     * when paused (with no resume pending) or quitting so startApp can queue again.
     */
    public void run() {
        try {
            DChocMIDlet self;
            // First frame only: frameTimes must exist before resetTiming, which writes into it.
            if (!initialized) {
                frameTimes = new int[8];
                resetTiming();
                Platform.beginFrame();
                lifecycleEvent(2);
                initialized = true;
            }

            // The resume is applied on the UI thread at the start of a frame, before that frame is
            // timed.
            if (resumePending) {
                lifecycleEvent(1);
                Platform.setPhase(1);
                paused = false;
                resumePending = false;
                Platform.present();
            }

            if (!paused && !quitting) {
                // frame timing: running sum of the last 8 frame deltas, each capped at 500 ms
                self = this;
                long now = System.currentTimeMillis();
                int frameDelta = (int) (now - self.lastTime);
                self.lastTime = now;
                // The old delta is capped the same way it was when added, so the sum stays the
                // capped total. Eight 40 ms frames sum to 320; a 2000 ms stall then adds 500 and
                // removes 40, giving 780 and an average of 97.
                self.totalFrameTime -= Math.min(self.frameTimes[self.frameIndex], 500);
                self.totalFrameTime += Math.min(frameDelta, 500);
                self.frameTimes[self.frameIndex] = frameDelta;
                // Addition binds before &, so the index wraps from 7 to 0.
                self.frameIndex = self.frameIndex + 1 & 7;
                int avgFrameTime = self.totalFrameTime >> 3;

                if (!skipTiming) {
                    Profiler profiler = Platform.getProfiler();
                    DChocMIDlet self1 = this;
                    int last;
                    // Index of the slot just written, wrapping 0 back to 7.
                    if ((last = this.frameIndex - 1) < 0) {
                        last = 7;
                    }
                    profiler.record(self1.frameTimes[last]);
                }

                skipTiming = false;
                Platform.endFrame();
                update(avgFrameTime);

                Platform.setPhase(2);
                Platform.present();
            }
            Thread.sleep(1L);
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
        } finally {
            // Decided under the lock, so a startApp that found the frame still queued is not lost.
            synchronized (this) {
                if (quitting || (paused && !resumePending)) {
                    repaintQueued = false;
                } else {
                    Display.getDisplay(this).callSerially(this);
                }
            }
        }
        
        // Only a conditional destroy reaches here with destroyFlag false; an unconditional one has
        // already sent event 3 and set destroyFlag.
        if (quitting && !destroyFlag) {
            Platform.release();
            Platform.finish();
            lifecycleEvent(3);
            notifyDestroyed();
        }
    }

    protected void destroyApp(boolean unconditional) {
        Platform.release();
        Platform.finish();
        this.destroyFlag = unconditional;
        quitting = true;
        if (unconditional) {
            // A conditional destroy leaves the final lifecycleEvent(3) to the next run.
            lifecycleEvent(3);
            return;
        }
    }

    protected void pauseApp() {
        // Guarded so repeated pauseApp calls report the pause only once; once paused is set, run
        // stops re-queuing.
        if (!paused) {
            Platform.suspend();
            Platform.release();
            lifecycleEvent(0);
            Platform.setPhase(0);
            this.paused = true;
        }
    }

    protected void startApp() {
        engine = Platform.current;
        display = Display.getDisplay(this);
        // A later startApp while paused marks the resume for run to apply and restarts the chain
        // if run has stopped.
        if (started && paused) {
            lastTime = System.currentTimeMillis();
            resumePending = true;
            synchronized (this) {
                if (paused && !repaintQueued) {
                    repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
                return;
            }
        } else if (!started) {
            Platform.setActive(true);
            synchronized (this) {
                if (!repaintQueued) {
                    repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    public abstract void render(Graphics graphics);

    public abstract void update(int elapsed);

    public abstract void keyEvent(int keyCode, int eventType);

    public abstract void lifecycleEvent(int event);

    public abstract String[][] getStrings();

    public abstract String formatNumber(int value);

    /**
     * frameTimes must already be allocated; run does that before its first call.
     */
    public final void resetTiming() {
        lastTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 0;
        }
        totalFrameTime = 0;
    }

    public void paint(Graphics graphics) {
    }

    public static void setScreen(Displayable displayable) {
        Display.getDisplay(instance).setCurrent(displayable);
    }

    public static boolean openUrl(String url) {
        boolean success = true;
        try {
            boolean platformRequest;
            // platformRequest returning true means the MIDlet must exit before the request is
            // handled, so a conditional destroy follows. The method returns false only when an
            // exception is thrown.
            if (platformRequest = instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    public static void skipNextFrame() {
        skipTiming = true;
    }
}
