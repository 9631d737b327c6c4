/*
 * Drives the game from tests mostly by reflection and by name, so the same calls work whichever
 * class loader holds the game. Keys go through MIDletBridge's DisplayAccess. Lifecycle calls and
 * blocks are queued with Display.callSerially so they run on the game's thread between frames.
 * waitFor polls a Check every 20 ms until it holds or time runs out. The navigation helpers
 * (toMainMenu, choose, toLevel, skipToMenu, closeDialogs) build on these and on the flow statics
 * currentNode and targetNode.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Starts DCBubble headless in MicroEmulator inside the test JVM and drives it with phone keys. start()
 * runs the game in the test's own class loader, so a test reads the game's classes directly;
 * startApart() loads the emulator and the game in a class loader of their own, for a run that a later
 * start() follows as the next start of the phone: that one begins with fresh statics and finds only
 * what the record store (on disk, under the test JVM's user.home) kept.
 */
public class Phone {

    /**
     * Negative codes for the arrow, fire and soft keys. Digit keys are passed as their characters,
     * such as '5'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Unlike Runnable, holds may throw checked exceptions, so waits and serial blocks can use
     * reflection directly.
     */
    public interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Every by-name lookup goes through this loader, so a phone from startApart reads its own
     * copies of the game's statics.
     */
    private final ClassLoader loader;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Deleting the emulator's directory under user.home removes the record store, so the next
     * start finds no records.
     */
    private static void wipeRecords() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    /**
     * Children go first because File.delete fails on a directory that is not empty. listFiles
     * gives null for plain files and missing paths, which ends the recursion. Failed deletes are
     * ignored.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** Starts the MIDlet on a phone it never ran on, as the README's start command does. */
    public static Phone start() throws Exception {
        wipeRecords();
        return startAgain();
    }

    /** Starts the MIDlet again on the same record store. */
    public static Phone startAgain() throws Exception {
        // Uses the test's own loader, so the game's statics are the ones the test classes see.
        return start(Phone.class.getClassLoader());
    }

    /** Starts the MIDlet on a phone it never ran on, in a class loader apart (see above). */
    public static Phone startApart() throws Exception {
        wipeRecords();
        // Prefers surefire.test.class.path when it is set and otherwise falls back to
        // java.class.path.
        String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String[] parts = path.split(File.pathSeparator);
        URL[] urls = new URL[parts.length];
        for (int i = 0; i < parts.length; i++) {
            urls[i] = new File(parts[i]).toURI().toURL();
        }
        // The system loader's parent is the parent here, so the test path's classes are loaded
        // again by this loader instead of being delegated. That gives fresh statics apart from
        // those of the test's loader.
        return start(new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent()));
    }

    private static Phone start(final ClassLoader loader) throws Exception {
        // Headless.main runs on its own thread, since the emulator keeps running while the test
        // drives it.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                            (Object) new String[]{"--rms", "file", "--resizableDevice", "240", "320", "--appclassloader", "system",
                                    "--propertiesjad", "DCBubble.jad", "DCBubble"});
                } catch (Exception e) {
                    // A failed start is only printed; the wait below then fails after 10 s.
                    e.printStackTrace();
                }
            }
        });
        // The emulator thread gets the same loader as its context loader.
        t.setContextClassLoader(loader);
        t.start();
        Phone phone = new Phone(loader);
        phone.waitFor(10000, new Check() {
            public boolean holds() throws Exception {
                // Until the MIDlet class has loaded and set its instance field, midlet() returns
                // null or throws ClassNotFoundException, which waitFor treats as not yet.
                return phone.midlet() != null;
            }
        });
        return phone;
    }

    public Object midlet() throws Exception {
        return get("DChocMIDlet", "instance");
    }

    private Object access() throws Exception {
        Object midlet = midlet();
        // Fetched again on every call, so keys always reach the MIDlet's current access object.
        return call("org.microemu.MIDletBridge", "getMIDletAccess", midlet);
    }

    /** Presses and releases a key as the emulator's keypad does. */
    public void key(int code) throws Exception {
        press(code);
        release(code);
    }

    public void press(int code) throws Exception {
        display("keyPressed", code);
    }

    public void release(int code) throws Exception {
        display("keyReleased", code);
    }

    /** Presses keys one by one, letting a few frames run after each. */
    public void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
            sleep(150);
        }
    }

    private void display(String name, int code) throws Exception {
        Object display = call(access(), "getDisplayAccess");
        // The method is looked up on the DisplayAccess interface from the phone's loader, so it
        // matches the display object of that same loader.
        Method m = loader.loadClass("org.microemu.DisplayAccess").getMethod(name, int.class);
        m.invoke(display, code);
    }

    /** The phone ends the MIDlet, as when it is switched off. */
    public void destroyApp() throws Exception {
        lifecycle("destroyApp");
    }

    /** The phone pauses the MIDlet (a call comes in) and later starts it again. */
    public void pauseApp() throws Exception {
        lifecycle("pauseApp");
    }

    public void startApp() throws Exception {
        lifecycle("startApp");
    }

    private void lifecycle(final String name) throws Exception {
        // The access object is taken on the test thread before queuing, and the call itself runs
        // on the game's thread.
        final Object access = access();
        Object display = call("javax.microedition.lcdui.Display", "getDisplay", midlet());
        call(display, "callSerially", new Runnable() {
            public void run() {
                try {
                    if (name.equals("destroyApp")) {
                        // destroyApp is passed TRUE as its single argument; the other lifecycle
                        // methods take none.
                        call(access, name, Boolean.TRUE);
                    } else {
                        call(access, name);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The queued call is not awaited; 300 ms is left for it and a few frames to run.
        sleep(300);
    }

    /** Reads a static field, such as get("PageFlowPlayer", "currentNode"). */
    public Object get(String cls, String name) throws Exception {
        return field(loader.loadClass(cls), name).get(null);
    }

    /** Reads a field of an object of the game's. */
    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public void set(String cls, String name, Object value) throws Exception {
        field(loader.loadClass(cls), name).set(null, value);
    }

    private static Field field(Class c, String name) throws Exception {
        // Walks up through superclasses so inherited private fields are found, and makes each
        // accessible.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method by name: on a class given by name (static), or on an object. */
    public Object call(Object target, String name, Object... args) throws Exception {
        // A String target is read as a class name for a static call; any other target is the
        // receiver.
        Class c = target instanceof String ? loader.loadClass((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (; c != null; c = c.getSuperclass()) {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                // The first declared method with this name and argument count wins, private ones
                // included, searching from the class upward. Overloads with equal counts are not
                // told apart.
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    ms[i].setAccessible(true);
                    return ms[i].invoke(self, args);
                }
            }
        }
        // After the class chain, the target class's own interfaces are tried with exact parameter
        // types.
        Class[] is = target.getClass().getInterfaces();
        for (int i = 0; i < is.length; i++) {
            try {
                return is[i].getMethod(name, classes(args)).invoke(self, args);
            } catch (NoSuchMethodException e) {
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Class[] classes(Object[] args) {
        Class[] cs = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            // An Integer argument is matched as int so that interface methods such as
            // keyPressed(int) are found.
            cs[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        }
        return cs;
    }

    /** Lets the game run until the check holds; fails after ms milliseconds. */
    public void waitFor(long ms, Check check) throws Exception {
        // The check runs before the deadline test, so it is tried at least once.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (ClassNotFoundException e) {
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not get there in " + ms + " ms");
            }
            sleep(20);
        }
    }

    /** Waits for the splash, answers the sound question (start node 7) with 5, and lets the intro run to node 0. */
    public void toMainMenu() throws Exception {
        // Node 7 is the start node with the sound question. The check below also waits for the
        // splash to finish, and only then does FIRE answer it.
        waitNode(7);
        waitFor(15000, new Check() {
            public boolean holds() throws Exception {
                return (Integer) get("PageFlowPlayer", "currentNode") == 7 && (Boolean) get("GameMenu", "splashDone");
            }
        });
        key(FIRE);
        waitNode(0);
    }

    /** Moves down the current page with 8 to the entry whose action is given and picks it with 5. */
    public void choose(int action) throws Exception {
        // At most 30 steps: a page whose selection never reaches the action ends in an
        // AssertionError.
        for (int i = 0; i < 30; i++) {
            // The scene and page are read again after every DOWN, so the check follows the page
            // the game currently shows.
            Object page = get(get(midlet(), "currentScene"), "currentPage");
            if (((int[]) get(page, "actions"))[(Integer) get(page, "selection")] == action) {
                key(FIRE);
                return;
            }
            key(DOWN);
            sleep(60);
        }
        throw new AssertionError("no entry with action " + action);
    }

    /** From the main menu, plays (its first entry) level (marked unlocked) in mode 0 through the level page. */
    public void toLevel(int level) throws Exception {
        // FIRE takes the main menu's first entry to the mode page, node 15. Action 3 picks mode 0
        // and leads to the level page, node 16.
        key(FIRE);
        waitNode(15);
        choose(3);
        waitNode(16);
        ((byte[]) get("Display2", "levelProgress"))[level] = 1;
        for (int i = 0; i < level; i++) {
            // One RIGHT per level index, pressed without waiting between keys.
            key(RIGHT);
        }
        key(FIRE);
        waitNode(26);
    }

    /** Lets the game run until the flow rests on node: no move pending, no fade. */
    public void waitNode(final int node) throws Exception {
        waitFor(15000, new Check() {
            public boolean holds() throws Exception {
                Object scene = get(midlet(), "currentScene");
                // The flow rests on node only when currentNode is node, no target is pending (-1)
                // and the scene's mode is 0. The class doc reads mode 0 as no fade.
                return (Integer) get("PageFlowPlayer", "currentNode") == node && (Integer) get("PageFlowPlayer", "targetNode") == -1
                        && (Integer) get(scene, "mode") == 0;
            }
        });
    }

    /** Answers the sound question with the entry of action answer (20 on, 23 off) and skips the intro with 5. */
    public void skipToMenu(int answer) throws Exception {
        waitNode(7);
        waitFor(15000, new Check() {
            public boolean holds() throws Exception {
                // The entries are chosen only once GameMenu.canDraw has turned false.
                return !(Boolean) get("GameMenu", "canDraw");
            }
        });
        choose(answer);
        // Nodes 18 and 19 are each passed with FIRE on the way to the main menu, node 0.
        waitNode(18);
        key(FIRE);
        waitNode(19);
        key(FIRE);
        waitNode(0);
    }

    /** In a level (node 26), closes its dialogs with 5 until the game runs. */
    public void closeDialogs() throws Exception {
        // The game object is read once, so the check follows the level that is open now.
        final Object game = get("GameScreen", "state");
        waitFor(15000, new Check() {
            public boolean holds() throws Exception {
                if ((Integer) get(game, "uiState") == 0 && get("GameScreen2", "dialog") == null) {
                    return true;
                }
                // Pressing inside the check, with 300 ms between presses, keeps closing dialogs
                // until uiState is 0 and none is left.
                key(FIRE);
                sleep(300);
                return false;
            }
        });
    }

    /** Runs block on the game's thread between two frames and waits for it; its failure is rethrown. */
    public void serially(final Check block) throws Exception {
        final Throwable[] failed = new Throwable[1];
        final boolean[] done = new boolean[1];
        Object display = call("javax.microedition.lcdui.Display", "getDisplay", midlet());
        // The block's failure is caught on the game's thread and carried back in failed, so the
        // game loop does not see it.
        call(display, "callSerially", new Runnable() {
            public void run() {
                try {
                    block.holds();
                } catch (Throwable e) {
                    failed[0] = e;
                }
                done[0] = true;
            }
        });
        // done is set after the block, whether it failed or not, and is awaited for at most 5 s.
        waitFor(5000, new Check() {
            public boolean holds() {
                return done[0];
            }
        });
        // Rethrown on the test thread with its own type, so assertion errors inside a block fail
        // the test normally.
        if (failed[0] instanceof Exception) {
            throw (Exception) failed[0];
        } else if (failed[0] != null) {
            throw (Error) failed[0];
        }
    }

    /** Sets a field of an object of the game's. */
    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    public static void sleep(long ms) {
        try {
            // An interrupt is swallowed and only ends that sleep early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
