/*
 * Runs the MIDlet's frame loop and holds its global settings. loadSettings reads application
 * properties in two passes: the first (preload) reads the key remap table and the demo flag, and
 * the second reads everything else and tests the demo flag the first pass set. init builds the
 * canvas and sizes the screen, resumeApp starts renderThread on the canvas, and run() keeps
 * looping only for the thread that renderThread names. run() updates the game under the midlet
 * lock, which paint also takes. pauseApp clears renderThread so the loop exits, and loadState and
 * saveState keep the music flag and scores in record store 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMain {
    /**
     * Set together by resize. screenHeight is the canvas height minus canvasVariance, and each
     * half is its value shifted right once, so 175 gives 87.
     */
    public static int screenHeight;
    public static int screenWidth;
    public static int halfHeight;
    public static int halfWidth;
    /**
     * Set by the Use-Double-Buffer property. When true, the loop draws into buffer and paint on
     * the screen only copies it.
     */
    private static boolean useDoubleBuffer;
    public static int demoGameLimit;
    /**
     * Pixels that resize cuts off the bottom of the canvas, read from the Canvas-Variance
     * property.
     */
    private static int canvasVariance;
    public static GameCanvas canvas;
    public static DogDash20100827115736921 midlet;
    /**
     * Thread allowed to run the loop. pauseApp sets it to null and resumeApp replaces it, and
     * run() leaves once it no longer equals loopThread.
     */
    private static Thread renderThread;
    public static int threadIndex;
    public static Display display;
    private static long lastFrameTime;
    /**
     * Thread currently inside the loop of run(), or null when none is. A thread that arrives while
     * this is set waits.
     */
    private static Thread loopThread;
    public static String demoUrl;
    /**
     * Elapsed milliseconds of the last frame, reused when a frame gap exceeds one second.
     */
    private static long frameDelta;
    private static long totalTime;
    public static String upgradePrompt;
    public static String playExpiredText;
    public static String timeExpiredText;
    public static String wapType;
    public static int demoPlayLimit;
    public static String upsellUrl;
    public static int demoPlaysLeft;
    public static String version;
    public static int demoTimeLimit;
    public static int retryCount;
    /**
     * Index 0 is the upsell switch and index 2 the demo switch, both set in loadSettings.
     */
    public static final boolean[] featureFlags;
    private static boolean clearKeysOnLoop = false;
    private static int idleThreshold = 0;
    public static Thread[] threads;
    /**
     * Set by the loop before each repaint and cleared by paint, so a repaint with nothing new
     * skips drawing.
     */
    private static boolean needsPaint;
    /**
     * While true, the loop sleeps instead of updating or painting.
     */
    private static boolean paused;
    /**
     * Set by pauseApp. The next loop pass resets key state, and paint covers the drawn frame with
     * a background fill.
     */
    private static boolean pendingRefresh;
    private static Image buffer;
    private static Graphics bufferGraphics;
    public static String platformUrl;
    public static int skipDelay;
    public static boolean renderEnabled;
    public static boolean ignoreNotify;
    public static boolean needsFullRedraw;
    public static boolean debugFlag;
    public static boolean releaseAllKeys;
    public static boolean demoCounted;
    public static boolean noGameplaySounds;

    /**
     * Reads an attribute of the MIDlet, trimmed, or returns fallback untrimmed when the attribute
     * is absent. midlet must be set first.
     */
    public static String getProperty(String key, String fallback) {
        String value = midlet.getAppProperty(key);
        return value == null ? fallback : value.trim();
    }

    /**
     * Needs midlet set. The canvas is sized before it is returned, so screenWidth and screenHeight
     * are already valid for callers.
     */
    public static GameCanvas init() {
        canvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        canvasVariance = Integer.parseInt(GameMain.getProperty("Glu-Canvas-Variance", "0"));
        GameMain.resize(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Records the index in threadIndex and starts a thread on the midlet. index must be below 5,
     * the length of threads.
     */
    public static void startThread(int index) {
        threadIndex = index;
        threads[threadIndex] = new Thread(midlet);
        threads[threadIndex].start();
    }

    public static void resize(int width, int height) {
        int usableHeight = height - canvasVariance;
        // The offscreen image is rebuilt only when it is absent or the new size is larger in
        // either direction, so shrinking keeps the bigger image.
        if (useDoubleBuffer && (buffer == null || usableHeight > screenHeight || width > screenWidth)) {
            buffer = null;
            buffer = Image.createImage(width, usableHeight);
            bufferGraphics = buffer.getGraphics();
        }
        screenWidth = width;
        halfWidth = screenWidth >>> 1;
        screenHeight = usableHeight;
        halfHeight = screenHeight >>> 1;
        // In state 4, the state is entered again through updateState so it sees the new size.
        if (GameController.state == 4) {
            GameController.updateState(4);
        }
    }

    public static void paint(Graphics graphics) {
        try {
            // Takes the same lock as the update step in run(), so a frame is never drawn while the
            // game state is being updated.
            synchronized (midlet) {
                // With double buffering, any Graphics other than the buffer's just receives the
                // finished image. The buffer's own Graphics falls through to the real drawing.
                if (useDoubleBuffer && graphics != bufferGraphics) {
                    graphics.drawImage(buffer, 0, 0, 0);
                } else {
                    // When nothing is new since the last paint, only input is unlocked.
                    if (!needsPaint) {
                        KeyInput.inputLocked = false;
                        return;
                    }
                    if (needsFullRedraw) {
                        ClipStack.resetClip(graphics);
                        ClipStack.fillBackground(graphics, 0);
                        needsFullRedraw = false;
                    }
                    GameController.paint(graphics);
                    KeyInput.paintSoftKeys(graphics);
                    // While a refresh is pending after a pause, the frame just drawn is covered by
                    // fillBackground until the loop clears pendingRefresh.
                    if (pendingRefresh) {
                        ClipStack.resetClip(graphics);
                        ClipStack.fillBackground(graphics, 0);
                    }
                }
                needsPaint = false;
                KeyInput.inputLocked = false;
            }
        }
        catch (Exception exception) {
            // Any exception while drawing is swallowed, but input is still unlocked so key
            // handling isn't left blocked.
            KeyInput.inputLocked = false;
        }
    }

    /**
     * Called once with true and once with false. The demo flag read in the first call gates the
     * demo settings in the second.
     */
    public static void loadSettings(boolean preload) {
        if (preload) {
            GameMain.getProperty("Glu-Orientation-Text", null);
            String keyTrans = GameMain.getProperty("Glu-Key-Trans", null);
            // Key-Trans is a list of integers split on each single space, and the table is kept
            // only for an even count, so "-6 21 -7 22" gives four codes. Any part that isn't a
            // number, including the empty part between two spaces, drops the whole table.
            if (keyTrans != null && !keyTrans.equals("")) {
                try {
                    Vector<String> vector = new Vector<String>();
                    int start = 0;
                    do {
                        int space;
                        if ((space = keyTrans.indexOf(32, start)) == -1) break;
                        vector.addElement(keyTrans.substring(start, space));
                        start = space + 1;
                    } while (true);
                    vector.addElement(keyTrans.substring(start));
                    String[] parts = new String[vector.size()];
                    vector.copyInto(parts);
                    if ((parts.length & 1) == 0) {
                        int[] codes = new int[parts.length];
                        for (int i = 0; i < codes.length; ++i) {
                            codes[i] = Integer.parseInt(parts[i]);
                        }
                        KeyInput.keyRemapTable = codes;
                    }
                }
                catch (Exception exception) {
                    // a malformed key table is ignored
                }
            }
            GameMain.featureFlags[2] = StringUtil.parseBoolean(GameMain.getProperty("Glu-Demo-Enabled", null));
        } else {
            version = GameMain.getProperty("MIDlet-Version", "1.0.0");
            releaseAllKeys = StringUtil.parseBoolean(GameMain.getProperty("Glu-Release-All-Keys", null));
            ResourceLoader.selectFile(GameMain.getProperty("Glu-Locale", null));
            // Soft key codes default to -6, -7 and -11 when their properties are absent. A
            // non-numeric value makes parseInt throw out of this method.
            KeyInput.leftSoftKeyCode = Integer.parseInt(GameMain.getProperty("Glu-Left-Key-Code", String.valueOf(-6)));
            KeyInput.rightSoftKeyCode = Integer.parseInt(GameMain.getProperty("Glu-Right-Key-Code", String.valueOf(-7)));
            KeyInput.backKeyCode = Integer.parseInt(GameMain.getProperty("Glu-Back-Key-Code", String.valueOf(-11)));
            KeyInput.initSoftKeys(StringUtil.parseBoolean(GameMain.getProperty("Glu-Softkey-Reverse", null)));
            noGameplaySounds = StringUtil.parseBoolean(GameMain.getProperty("Glu-No-Gameplay-Sounds", "false"));
            KeyInput.rightMargin = Integer.parseInt(GameMain.getProperty("Glu-Right-Softkey-Offset", String.valueOf(0)));
            KeyInput.leftMargin = Integer.parseInt(GameMain.getProperty("Glu-Left-Softkey-Offset", String.valueOf(0)));
            KeyInput.softKeyFallback = StringUtil.parseBoolean(GameMain.getProperty("Glu-Walkman-Button-Kill", "false"));
            MenuScreen.yOffset = Integer.parseInt(GameMain.getProperty("Glu-Win-Screen-Height", String.valueOf(0)));
            clearKeysOnLoop = StringUtil.parseBoolean(GameMain.getProperty("Glu-Clear-All-Keys", "false"));
            if (featureFlags[2]) {
                demoUrl = GameMain.getProperty("Glu-Demo-URL", null);
                GameController.labels[3] = GameMain.getProperty("Glu-Demo-Menu", ResourceLoader.getString(570360412));
                demoPlayLimit = Integer.parseInt(GameMain.getProperty("Glu-Demo-Play-Limit", "0"));
                demoTimeLimit = Integer.parseInt(GameMain.getProperty("Glu-Demo-Time-Limit", "0"));
                demoGameLimit = Integer.parseInt(GameMain.getProperty("Glu-Demo-Game-Limit", "0"));
                GameMain.getProperty("Glu-Demo-Info-Text", ResourceLoader.getString(570360418));
                playExpiredText = GameMain.getProperty("Glu-Demo-Play-Exp", ResourceLoader.getString(570360482));
                timeExpiredText = GameMain.getProperty("Glu-Demo-Time-Exp-Prompt", ResourceLoader.getString(570360496));
                upgradePrompt = GameMain.getProperty("Glu-Demo-Upgrade-Prompt", ResourceLoader.getString(570360481));
                GameMain.getProperty("Glu-Demo-Upgrade-URL-Text", null);
                GameMain.getProperty("Glu-Demo-Unavailable-Text", ResourceLoader.getString(570360478));
                // When no demo limit is configured, the demo is limited to one game.
                if (demoPlayLimit == 0 && demoTimeLimit == 0 && demoGameLimit == 0) {
                    demoGameLimit = 1;
                }
            }
            ignoreNotify = StringUtil.parseBoolean(GameMain.getProperty("Glu-Ignore-Notify", null));
            featureFlags[0] = StringUtil.parseBoolean(GameMain.getProperty("Glu-Upsell-Enabled", null));
            if (featureFlags[0]) {
                upsellUrl = GameMain.getProperty("Glu-Upsell-URL", null);
            }
            // Any Wap-Type other than "2" turns off both the demo and the upsell, even when their
            // own properties enabled them.
            if (!(wapType = GameMain.getProperty("Glu-Wap-Type", "0")).equals("2")) {
                featureFlags[2] = false;
                featureFlags[0] = false;
            }
            useDoubleBuffer = StringUtil.parseBoolean(GameMain.getProperty("Glu-Use-Double-Buffer", null));
            GameScreen.cheatsEnabled = StringUtil.parseBoolean(GameMain.getProperty("Glu-Cheats-Enable", null));
            ResourceLoader.debugMode = StringUtil.parseBoolean(GameMain.getProperty("Glu-Test-Localisation", null));
            idleThreshold = Integer.parseInt(GameMain.getProperty("Glu-Idle-Threshold", "0"));
        }
    }

    /**
     * Reads the music flag and then the high scores from record 1 of store 0, in the order
     * saveState writes them. On a read failure the store is deleted and defaults are used instead.
     */
    public static void loadState() {
        boolean loaded = false;
        if (RecordStoreHelper.hasRecords(0)) {
            try {
                byte[] data = RecordStoreHelper.loadRecord(0, 1);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                SoundPlayer.musicEnabled = dataInputStream.readBoolean();
                HighScores.readFrom(dataInputStream);
                loaded = true;
            }
            catch (IOException iOException) {
                RecordStoreHelper.deleteStore(0);
            }
        }
        if (!loaded) {
            SoundPlayer.musicEnabled = false;
            HighScores.saveName = ResourceLoader.getString(570360453);
            HighScores.reset();
        }
        if (featureFlags[2]) {
            if (RecordStoreHelper.hasRecords(2)) {
                // The remaining demo plays are the first byte of record 1 of store 2, read as a
                // signed byte, or demoPlayLimit when that store is empty.
                demoPlaysLeft = RecordStoreHelper.loadRecord(2, 1)[0];
            } else {
                demoPlaysLeft = demoPlayLimit;
            }
        }
    }

    public static void saveState() {
        try {
            int padding;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(512);
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(SoundPlayer.musicEnabled);
            HighScores.writeTo(dataOutputStream);
            // pad the record to a fixed 512 bytes
            for (padding = 512 - byteArrayOutputStream.size(); padding-- > 0; byteArrayOutputStream.write(0)) {
            }
            byteArrayOutputStream.close();
            // A record already over 512 bytes gets no padding and is saved at full length. An
            // IOException is swallowed, so callers see no failure.
            RecordStoreHelper.saveRecord(0, 1, byteArrayOutputStream.toByteArray());
        }
        catch (IOException iOException) {
        }
    }

    public static void run() {
        Thread thread = Thread.currentThread();
        // A thread that arrives while another is in the loop waits, and gives up if renderThread
        // no longer names it. Otherwise it becomes loopThread once the old loop clears that field.
        synchronized (canvas) {
            while (loopThread != null) {
                if (renderThread != thread) {
                    return;
                }
                Utils.sleep(50L);
            }
            loopThread = thread;
        }
        while (true) {
            long now;
            long elapsed;
            // Key state left from before a pause is dropped on the first pass after it.
            if (pendingRefresh) {
                KeyInput.reset();
                KeyInput.clearPending();
            }
            pendingRefresh = false;
            // Spins until at least 10 ms have passed since the last frame.
            do {
                now = System.currentTimeMillis();
                elapsed = now - lastFrameTime;
            } while (elapsed < 10L);
            lastFrameTime = now;
            // A gap longer than the Idle-Threshold property in milliseconds sends the canvas a
            // hide notification and then a show notification.
            if (idleThreshold > 0 && elapsed > idleThreshold) {
                canvas.hideNotify();
                canvas.showNotify();
            }
            // A gap over one second is replaced by the previous frame's delta, so a stall doesn't
            // become one huge step. resumeApp presets that delta to 1000.
            if (elapsed > 1000L) {
                elapsed = frameDelta;
            }
            frameDelta = elapsed;
            if (paused) {
                Utils.sleep(50L);
            } else {
                synchronized (midlet) {
                    // On a small screen, the game only updates while state is 4 or below.
                    if (!GameCanvas.smallScreen || GameController.state <= 4) {
                        KeyInput.endFrame();
                        GameController.update((int)elapsed);
                        if (clearKeysOnLoop) {
                            KeyInput.reset();
                        }
                    }
                }
                // State 48 ends the app. Clearing renderThread makes this loop exit after the
                // frame, and then either a thread is started in slot 3 and the platformUrl request
                // is made, or the MIDlet is destroyed.
                if (GameController.state == 48) {
                    renderThread = null;
                    if (platformUrl != null) {
                        MIDlet app = midlet;
                        String url = platformUrl;
                        try {
                            GameMain.startThread(3);
                            app.platformRequest(url);
                        }
                        catch (Exception exception) {
                        }
                    } else {
                        midlet.notifyDestroyed();
                    }
                }
            }
            if (!paused) {
                // needsPaint lets paint draw this frame. With double buffering, the frame goes
                // into the buffer here and the repaint only copies it to the screen.
                needsPaint = true;
                if (useDoubleBuffer && bufferGraphics != null) {
                    GameMain.paint(bufferGraphics);
                }
                canvas.repaint();
                // serviceRepaints blocks until the pending paint has run, so drawing finishes
                // before the sleep.
                canvas.serviceRepaints();
            }
            KeyInput.inputLocked = false;
            long delay = 100L;
            if (skipDelay == 0) {
                // 0 - elapsed is never positive, so the sleep is GameConfig.minDelay when that is
                // positive. A non-zero skipDelay uses 100 ms.
                delay = Math.max(0L - elapsed, GameConfig.minDelay);
            }
            // totalTime adds each frame's elapsed milliseconds, including reused deltas.
            GameMain.totalTime = elapsed + GameMain.totalTime;
            if (delay > 0L) {
                Utils.sleep(delay);
            }
            // stop when another thread has taken over the loop
            if (renderThread != loopThread) break;
        }
        loopThread = null;
    }

    /**
     * Repeated calls only stop sound and set the redraw flags. pendingRefresh is set on every
     * call, so the next pass clears keys and the screen.
     */
    protected static void pauseApp() {
        SoundPlayer.stop();
        GameScreen.redrawNeeded = true;
        if (!paused) {
            // With renderThread null, the loop leaves at the end of its current pass.
            renderThread = null;
            paused = true;
            ResourceLoader.loadingPaused = true;
            if (GameController.state != 101) {
                GameScreen.stopRequested = true;
            }
            KeyInput.clearPending();
            needsFullRedraw = true;
            TextViewer.paintEnabled = true;
        }
        pendingRefresh = true;
    }

    /**
     * Only the text paint flag changes unless the app is paused.
     */
    protected static void resumeApp() {
        TextViewer.paintEnabled = true;
        if (paused) {
            paused = false;
            ResourceLoader.loadingPaused = false;
            // States 2, 3 and 5 resume without the full-screen clear or refresh and are marked for
            // painting instead.
            if (GameController.state == 2 || GameController.state == 3 || GameController.state == 5) {
                needsFullRedraw = false;
                pendingRefresh = false;
                needsPaint = true;
            }
            // Restarting the frame clock keeps the pause out of the first elapsed value.
            lastFrameTime = System.currentTimeMillis();
            frameDelta = 1000L;
            // A thread is started only when none is set. pauseApp clears the field, so each resume
            // after a pause starts one.
            if (renderThread == null) {
                GameMain.renderThread = new Thread(canvas);
                renderThread.start();
            }
        }
    }

    static {
        threads = new Thread[5];
        needsPaint = true;
        // The app starts paused, so the first resumeApp call starts the loop.
        paused = true;
        pendingRefresh = false;
        buffer = null;
        bufferGraphics = null;
        platformUrl = null;
        skipDelay = 0;
        renderEnabled = true;
        ignoreNotify = true;
        needsFullRedraw = true;
        debugFlag = false;
        releaseAllKeys = false;
        featureFlags = new boolean[3];
    }
}
