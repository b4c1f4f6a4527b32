/*
 * Starts the game inside MicroEmulator's headless host, in a fresh class loader, and gives tests
 * key presses, state waits, and reflective reads and calls on the game's statics. The constructor
 * writes a temporary JAD, routes the host's messages into messages, launches the MIDlet and starts
 * a sampler thread that logs controller states for visited. press and paint call into the canvas
 * while they hold the lock of the game's midlet object. Higher steps such as toMenu, toStage,
 * choose and serve are built from press and waitState, and close pauses the game and stops the
 * sampler.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Runs the real MIDlet in MicroEmulator's headless main, in a class loader of its own, so every
 * run starts from fresh statics (the game keeps all its state in static fields). The game's
 * classes are reached by name through reflection.
 */
final class Emulator implements AutoCloseable {
    /**
     * These key codes go to keyPressed; letters and digits are sent as their characters, such as
     * '*' or '0' + n.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = '*', POUND = '#';

    private final URLClassLoader loader;
    private final File jad;

    /** Starts the game with the given JAD lines added to the shipped attributes. */
    Emulator(String... jadLines) throws Exception {
        this(null, null, 240, jadLines);
    }

    /**
     * resources: a folder searched before the game's own, for test data such as short stages;
     * home: a folder whose record stores outlive this run (else they are kept in memory).
     */
    Emulator(File resources, File home, int width, String... jadLines) throws Exception {
        // The set is ordered, so the resources folder stays first and shadows the game's files,
        // and a jar that holds several marker classes is listed only once.
        Set<URL> urls = new LinkedHashSet<URL>();
        if (resources != null) {
            urls.add(resources.toURI().toURL());
        }
        for (String marker : new String[] {"GameMain", "org.microemu.app.Headless", "org.microemu.app.Common",
                "javax.microedition.midlet.MIDlet", "org.microemu.cldc.ClosedConnection", "org.objectweb.asm.ClassVisitor"}) {
            // Each marker class finds, through its code source, the jar or folder that holds it on
            // the test classpath.
            urls.add(Class.forName(marker).getProtectionDomain().getCodeSource().getLocation());
        }
        // The parent is the system loader's parent, so none of these classes are shared with the
        // test's own loader and every run loads them anew.
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Pet Salon\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Pet Salon Team\n"
                + "MIDlet-1: Pet Salon, , DogDash20100827115736921\n");
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        Thread.currentThread().setContextClassLoader(loader);
        // With the system class loader MicroEmulator leaves its resource loader unset; it is the
        // loader that holds the game.
        loader.loadClass("org.microemu.app.util.MIDletResourceLoader").getField("classLoader").set(null, loader);
        if (home != null) {
            // The property is JVM-wide and stays set after the run; the file record stores are
            // kept under this folder.
            System.setProperty("user.home", home.getAbsolutePath());
        }
        Class<?> listener = loader.loadClass("org.microemu.app.ui.MessageListener");
        loader.loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null,
                java.lang.reflect.Proxy.newProxyInstance(loader, new Class<?>[] {listener}, (proxy, m, args) -> {
                    if (m.getName().equals("showMessage")) {
                        synchronized (messages) {
                            messages.add(args[2] + "");
                        }
                    }
                    return null;
                }));
        // Runs the host with memory or file record stores, chosen by home, a resizable device that
        // is width wide and 320 high, and the JAD just written.
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                (Object) new String[] {"--appclassloader", "system", "--rms", home != null ? "file" : "memory",
                        "--resizableDevice", "" + width, "320", "DogDash20100827115736921", "--propertiesjad",
                        jad.getAbsolutePath()});
        // sampler, visited and messages were created by field initializers before this body ran;
        // the daemon flag keeps the sampler from holding the JVM open.
        sampler.setDaemon(true);
        sampler.start();
    }

    /** From the start, answers no to the sound question and skips to the main menu. */
    Emulator toMenu() throws Exception {
        // Each press is followed by a wait, since press returns before the game has moved on;
        // state 40 is the sound question and 18 is the main menu.
        waitState(40, 10000);
        press(FIRE);
        waitState(9, 3000);
        press(FIRE);
        waitState(14, 10000);
        press(FIRE, 2);
        waitState(18, 5000);
        return this;
    }

    /** From the main menu, starts the first campaign stage and waits for play. */
    Emulator toStage() throws Exception {
        choose(570360177);
        waitState(19, 2000);
        choose(570360201);
        waitState(21, 2000);
        press(FIRE);
        waitState(22, 2000);
        press(FIRE);
        waitState(103, 10000);
        press(FIRE);
        waitState(107, 2000);
        press(FIRE);
        waitState(104, 2000);
        closeHints();
        return this;
    }

    /**
     * Plays as a customer-minded player until play (state 104) ends or the time is up: takes
     * waiting pets from the line to a free station that offers their next service, and moves
     * served pets on to their next station. Returns the state play ended in.
     */
    int serve(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Hints are closed on every pass so that no move key is sent while a hint is open; the
        // loop stops as soon as play leaves 104 or the time runs out.
        while (state() == 104 && System.currentTimeMillis() < end) {
            closeHints();
            int key = nextMove();
            if (key >= 0) {
                // A slot is sent as its digit key: a nextMove of 4 presses '4', and 0 presses '0'
                // for the waiting line.
                press('0' + key);
            } else {
                Thread.sleep(100);
            }
        }
        return state();
    }

    /** The slot the player should walk to next, or -1 to wait. */
    private int nextMove() throws Exception {
        Object player = get("GameScreen", "player");
        int[] queue = (int[]) get("PlayerController", "buffer");
        if (getInt("PlayerController", "phase") != 0 || queue[1] != 0) {
            return -1;
        }
        Object[] towers = (Object[]) get("LevelManager", "towers");
        // The player's screen field holds the carried pet; null means the player is empty-handed.
        Object carried = field(player, "screen");
        for (int i = 1; i <= 9; i++) {
            Object tower = towers[i];
            int kind = (Integer) field(tower, "kind");
            // A negative kind marks a slot with no station; slots 1 to 9 match the digit keys.
            if (kind < 0) {
                continue;
            }
            if (carried != null) {
                int code = (Integer) invoke(carried, "currentSlot");
                Method free = tower.getClass().getMethod("findTargetAt", int.class);
                // A carried pet goes to a station whose kind equals its currentSlot and whose
                // findTargetAt returns non-null for its variant.
                if (kind == code && free.invoke(tower, field(carried, "variant")) != null) {
                    return i;
                }
            } else {
                for (Object seat : new Object[] {tower, field(tower, "partner")}) {
                    // The partner seat counts only from level 3 on: && binds tighter than ||, so
                    // this reads seat == null || (level < 3 && seat != tower), and the tower
                    // itself is never rejected for its level.
                    Object pet = seat == null || (Integer) field(seat, "level") < 3 && seat != tower ? null : field(seat, "screen");
                    if (pet != null && !(Boolean) field(seat, "isActive")) {
                        int code = (Integer) invoke(pet, "currentSlot");
                        // An idle pet whose currentSlot is a service from 0 to 3, other than this
                        // station's kind, is fetched for its next service.
                        if (code >= 0 && code <= 3 && code != kind) {
                            return i;
                        }
                    }
                }
            }
        }
        // With nothing carried and no station to visit, slot 0 takes the next pet from the line if
        // the line holds any.
        return carried == null && ((java.util.Vector<?>) get("ItemBar", "items")).size() > 0 ? 0 : -1;
    }

    /** Closes the tutorial hints shown in play, if any. */
    void closeHints() throws Exception {
        // There are at most eight presses, so a dialog that does not close cannot hang the test.
        for (int i = 0; i < 8 && getInt("GameScreen", "pendingDialog") != 0; i++) {
            press(FIRE);
        }
    }

    /** Paints with the game's own painter into an image of the canvas size; returns its pixels. */
    int[] paint(String cls, String method) throws Exception {
        Class<?> image = loader.loadClass("javax.microedition.lcdui.Image");
        Object canvas = get("GameMain", "canvas");
        int w = (Integer) canvas.getClass().getMethod("getWidth").invoke(canvas);
        // The height of 320 matches the device height given to the host, so the image covers the
        // whole canvas.
        Object img = image.getMethod("createImage", int.class, int.class).invoke(null, w, 320);
        Object g = image.getMethod("getGraphics").invoke(img);
        // The painter runs under the same lock that press uses, so no key event from press runs
        // during it.
        synchronized (get("GameMain", "midlet")) {
            if (cls == null) {
                canvas.getClass().getMethod("paint", loader.loadClass("javax.microedition.lcdui.Graphics")).invoke(canvas, g);
            } else {
                call(cls, method, g);
            }
        }
        int[] rgb = new int[w * 320];
        image.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(img, rgb, 0, w, 0, 0, w, 320);
        return rgb;
    }

    /** Moves the cursor of the menu on screen to the item with this string id and chooses it. */
    void choose(int id) throws Exception {
        for (int i = 0; i < 12; i++) {
            // renderState[0] holds the items' string ids and renderState[1][3] the cursor index;
            // the menu is read again after each DOWN, and an id not reached within 12 fails the
            // test.
            Object[] menu = (Object[]) get("GameController", "renderState");
            int[] ids = (int[]) menu[0];
            if (ids[((int[]) menu[1])[3]] == id) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no menu item " + id);
    }

    /** Moves the cursor of the in-game option dialog to the item with this string id and chooses it. */
    void pick(int id) throws Exception {
        for (int i = 0; i < 6; i++) {
            // The same search runs over MenuScreen's values, for at most six items.
            if (((int[]) get("MenuScreen", "values"))[getInt("MenuScreen", "selectedIndex")] == id) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no option " + id);
    }

    /** What the host has reported so far, such as the addresses of platform requests. */
    final java.util.List<String> messages = new java.util.ArrayList<String>();

    /** Whether the MIDlet has ended and the host shows its launcher again. */
    boolean destroyed() throws Exception {
        Object midlet = loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
        // Once the game has ended the host runs its launcher, so a current MIDlet of any other
        // class, or none at all, counts as ended.
        return midlet == null || !midlet.getClass().getName().equals("DogDash20100827115736921");
    }

    /** Reads record 1 of the game's record store n, or null. */
    byte[] record(int n) throws Exception {
        return (byte[]) call("RecordStoreHelper", "loadRecord", n, 1);
    }

    Object get(String cls, String field) throws Exception {
        // Only static fields can be read this way, since null is passed as the receiver; private
        // fields are opened with setAccessible.
        Field f = loader.loadClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    void set(String cls, String field, Object value) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    Object call(String cls, String method, Object... args) throws Exception {
        // Takes the first declared static method with this name and argument count; overloads with
        // the same count are not told apart, and inherited methods are not searched.
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + method);
    }

    /** An instance field, looked up in the object's class and its superclasses. */
    static Object field(Object obj, String name) throws Exception {
        // The search walks up from the runtime class, so private fields declared in superclasses
        // are found too.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls an instance method, found by its name and number of arguments. */
    static Object invoke(Object obj, String method, Object... args) throws Exception {
        // Each class is searched from the runtime class upward, and the first method with the same
        // name and argument count is taken.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** A new object of one of the game's classes. */
    Object create(String cls) throws Exception {
        java.lang.reflect.Constructor<?> c = loader.loadClass(cls).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** Stops the game loop, so a test can drive the game's objects itself. */
    void stopLoop() throws Exception {
        call("GameMain", "pauseApp");
        Thread.sleep(300);
        set("ResourceLoader", "loadingPaused", false);
    }

    int state() throws Exception {
        return getInt("GameController", "state");
    }

    /** Waits until the controller reaches the state, failing after the timeout. */
    void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 10 ms; the failure message names the state the game is in.
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + state);
            }
            Thread.sleep(10);
        }
        // A further 120 ms lets the new state settle before the caller acts on it.
        Thread.sleep(120);
    }

    /** Presses and releases a key on the canvas, as the host does, and lets a few frames run. */
    void press(int keyCode) throws Exception {
        Object canvas = get("GameMain", "canvas");
        Method pressed = canvas.getClass().getMethod("keyPressed", int.class);
        Method released = canvas.getClass().getMethod("keyReleased", int.class);
        // Each event is delivered under the midlet's lock, which is released in between, so other
        // work that holds that lock can run during the 150 ms hold.
        synchronized (get("GameMain", "midlet")) {
            pressed.invoke(canvas, keyCode);
        }
        Thread.sleep(150);
        synchronized (get("GameMain", "midlet")) {
            released.invoke(canvas, keyCode);
        }
        Thread.sleep(100);
    }

    /** Presses a key and waits for the state it leads to. */
    void go(int keyCode, int state) throws Exception {
        press(keyCode);
        waitState(state, 10000);
    }

    /** Chooses a menu item and waits for the state it leads to. */
    void choose(int id, int state) throws Exception {
        choose(id);
        waitState(state, 10000);
    }

    void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** The texts of the lines the text viewer shows, one string per line. */
    String screenText() throws Exception {
        // lineData holds all the characters in [0], the start of each line in [1] and its length
        // in [2]; starts {0, 5} and lengths {5, 3} give two lines.
        char[][] lines = (char[][]) get("TextViewer", "lineData");
        StringBuilder text = new StringBuilder();
        for (String title : new String[] {"primaryText", "secondaryText"}) {
            if (get("TextViewer", title) != null) {
                text.append(new String((char[]) get("TextViewer", title))).append('\n');
            }
        }
        for (int i = 0; lines != null && i < lines[1].length; i++) {
            text.append(new String(lines[0], lines[1][i], lines[2][i])).append('\n');
        }
        // Control characters 1 to 3, 11 and 12 are dropped, so comparisons see only the printable
        // text.
        return text.toString().replaceAll("[\\x01-\\x03\\x0b\\x0c]", "");
    }

    String string(int id) throws Exception {
        return (String) call("ResourceLoader", "getString", id);
    }

    /** Every state the controller passed through since the last call, sampled every few ms. */
    synchronized String visited() {
        // Returns the log and clears it, so each call sees only the states since the previous
        // call; a first call might return ",40,9,14,".
        String states = visited.toString();
        visited.setLength(0);
        return states;
    }

    private final StringBuilder visited = new StringBuilder(",");

    private final Thread sampler = new Thread() {
        @Override
        public void run() {
            int last = -1;
            while (!isInterrupted()) {
                try {
                    // With sampling every 3 ms, a state held for less time than that can be
                    // missed; the log grows only when the state changes.
                    int now = state();
                    if (now != last) {
                        synchronized (Emulator.this) {
                            visited.append(now).append(',');
                        }
                        last = now;
                    }
                    Thread.sleep(3);
                } catch (Exception e) {
                    // Any failure ends sampling, including the interrupt from close when it
                    // arrives during the sleep.
                    return;
                }
            }
        }
    };

    /** Stops the game loop; the loader stays open for the host's own threads to finish. */
    @Override
    public void close() throws IOException {
        sampler.interrupt();
        try {
            call("GameMain", "pauseApp");
        } catch (Exception e) {
            // the game had stopped already
        }
    }
}
