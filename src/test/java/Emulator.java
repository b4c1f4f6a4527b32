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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = '*', POUND = '#';

    private final URLClassLoader loader;
    private final File jad;

    /** Starts the game with the given JAD lines added to the shipped attributes. */
    Emulator(String... jadLines) throws Exception {
        this(null, 240, jadLines);
    }

    /** A resources folder searched before the game's own, for test data such as short stages. */
    Emulator(File resources, int width, String... jadLines) throws Exception {
        Set<URL> urls = new LinkedHashSet<URL>();
        if (resources != null) {
            urls.add(resources.toURI().toURL());
        }
        for (String marker : new String[] {"GameMain", "org.microemu.app.Headless", "org.microemu.app.Common",
                "javax.microedition.midlet.MIDlet", "org.microemu.cldc.ClosedConnection", "org.objectweb.asm.ClassVisitor"}) {
            urls.add(Class.forName(marker).getProtectionDomain().getCodeSource().getLocation());
        }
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
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                (Object) new String[] {"--appclassloader", "system", "--resizableDevice", "" + width, "320",
                        "DogDash20100827115736921", "--propertiesjad", jad.getAbsolutePath()});
    }

    Object get(String cls, String field) throws Exception {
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
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + method);
    }

    int state() throws Exception {
        return getInt("GameController", "state");
    }

    /** Waits until the controller reaches the state, failing after the timeout. */
    void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + state);
            }
            Thread.sleep(10);
        }
        Thread.sleep(120);
    }

    /** Presses and releases a key on the canvas, as the host does, and lets a few frames run. */
    void press(int keyCode) throws Exception {
        Object canvas = get("GameMain", "canvas");
        Method pressed = canvas.getClass().getMethod("keyPressed", int.class);
        Method released = canvas.getClass().getMethod("keyReleased", int.class);
        synchronized (get("GameMain", "midlet")) {
            pressed.invoke(canvas, keyCode);
        }
        Thread.sleep(150);
        synchronized (get("GameMain", "midlet")) {
            released.invoke(canvas, keyCode);
        }
        Thread.sleep(100);
    }

    void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** The texts of the lines the text viewer shows, one string per line. */
    String screenText() throws Exception {
        char[][] lines = (char[][]) get("TextViewer", "lineData");
        StringBuilder text = new StringBuilder();
        Object title = get("TextViewer", "primaryText");
        if (title != null) {
            text.append(new String((char[]) title)).append('\n');
        }
        for (int i = 0; lines != null && i < lines[1].length; i++) {
            text.append(new String(lines[0], lines[1][i], lines[2][i])).append('\n');
        }
        return text.toString();
    }

    String string(int id) throws Exception {
        return (String) call("ResourceLoader2", "getString", id);
    }

    @Override
    public void close() throws IOException {
        try {
            call("GameMain", "pauseApp");
        } catch (Exception e) {
            // the game had stopped already
        }
        loader.close();
    }
}
