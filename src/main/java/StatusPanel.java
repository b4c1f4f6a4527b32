import javax.microedition.lcdui.Graphics;

/**
 * Per-level state behind the status bar: a small FIFO of item codes drawn above the bar,
 * the gauge that runs down over time, and the animators that draw the bar itself.
 */
public final class StatusPanel {
    /**
     * Modes in the order they become available. {@link #pickMode} draws from the (at most eleven)
     * entries that end at index {@link #level}.
     */
    public static final int[] order = { 3, 6, 5, 4, 9, 2, 8, 1, 0, 7 };
    /** Index of the last available entry in {@link #order}. */
    public static int level = 1;
    /** Upper bound of the gauge. */
    public static int maxGauge = 10;

    /**
     * Per-mode vertical offset (pixels) above the given row at which the item queue is drawn.
     */
    public static final int[] rowOffsets = { 26, 30, 44, 33, 29, 24, 24, 24, 24, 24 };

    // ---- item-queue icons, one per item code drawn by drawSlots ----
    private static SpriteAnimator pauseScreen;            // pause overlay
    private static Sprite dotSprite;                      // item code 0
    private static Sprite dashSprite;                     // item code 1
    private static Sprite slashSprite;                    // item code 2
    private static Sprite pipeSprite;                     // item code 3
    private static Sprite markSprite;                     // item code 7
    private static Sprite digitSprite;                    // only its width is used to place the gauge

    int mode;                              // mode index into the tables above
    int variant;                            // 0 for modes 0-4, 1 for the others
    private int stateId;                           // current stage (0..3), see setStage
    private int accumulator;                       // time accumulated toward the next gauge step
    private int lastEvent;                           // last event code
    /** The slot this panel belongs to. */
    private ScreenSlot currentState;
    boolean special;                            // set by beginExit when the slot's kind is 4
    /** Set when a level starts. */
    public boolean active;

    public SpriteAnimator frameA;
    public SpriteAnimator frameB;
    public SpriteAnimator frameC;
    private SpriteAnimator valueFrame;
    private SpriteAnimator frameD;
    private int[] queue;                           // item-code FIFO, see IntQueue
    private boolean ticking;
    public int labelWidth;
    private int secondaryHidden = 1;              // 0 = frameC is drawn
    /**
     * Pseudo-random side selector: returns a mode (0-9) from the order table.
     * Picks randomly among the entries from {@code level - 10} to {@link #level}, then, if the pick
     * belongs to the other side than the one asked for, steps to a neighbour.
     */
    public static int pickMode(int side) {
        // Entries below level - 10 are never picked. For level 1 the pick is order[0] or order[1],
        // which is mode 3 or mode 6.
        int base = level - 10;
        if (base < 0) base = 0;
        int slot = Utils.randomRange(base, level);
        int candidate = order[slot];
        // Index pairs (0,1), (2,3), (4,5), (6,7) and (8,9) each hold one mode of each side, so
        // stepping within the pair flips the side. At slot == level the step goes back to slot - 1
        // instead, which for an even level leaves the pair. The neighbour is not checked again.
        // Example: level 1, side 0 and slot 1 give mode 6 (side 1), so mode 3 from order[0] is
        // returned.
        if ((side == 0 && sideOf(candidate) == 1) || (side == 1 && sideOf(candidate) == 0)) {
            if (slot == level) candidate = order[slot - 1];
            else if (slot % 2 > 0) candidate = order[slot - 1];
            else candidate = order[slot + 1];
        }
        return candidate;
    }

    /**
     * A random request set with the given number of services, in the codes startLevel takes: one
     * gives 0 to 2 (b, g, a), two give 3 to 5 (bg, ba, ga).
     */
    public static int pickRequestSet(int services) {
        return services == 1 ? Utils.randomRange(0, 2) : Utils.randomRange(3, 5);
    }

    /** One-time creation of the item sprites. */
    public static void loadAssets() {
        // Each sprite is built only while its field is null, so repeated calls reuse the first
        // instances.
        if (dotSprite == null) dotSprite = new Sprite(ResourceLoader.getBytes(33555121));
        if (dashSprite == null) dashSprite = new Sprite(ResourceLoader.getBytes(33555115));
        if (slashSprite == null) slashSprite = new Sprite(ResourceLoader.getBytes(33555012));
        if (pipeSprite == null) pipeSprite = new Sprite(ResourceLoader.getBytes(33554988));
        if (markSprite == null) markSprite = new Sprite(ResourceLoader.getBytes(33554989));
        if (digitSprite == null) digitSprite = new Sprite(ResourceLoader.getBytes(33555050));
        if (pauseScreen == null) {
            pauseScreen = new SpriteAnimator();
            pauseScreen.setBankAndFrame(5, 0);
        }
    }

    /** Whether the given mode is among the entries {@link #pickMode} can pick. */
    private static boolean isPickable(int mode) {
        // Must scan the same window as pickMode, or the banks of a pickable mode get unloaded.
        int i = level - 10;
        if (i < 0) {
            i = 0;
        }
        for (; i <= level; i++) {
            if (order[i] == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unloads the banks of every mode that cannot be picked at the current level.
     */
    public static void lockUnownedItems() {
        // Each mode owns four banks, as assigned in startLevel: frameA's bank (two frames),
        // frameB's and frameD's. Modes 5, 6, 7 and 9 share banks 23 and 27 and are told apart by
        // frame. frameC's banks are shared and never unloaded here.
        if (!isPickable(4)) {
            TileData.unload(11, 0);
            TileData.unload(11, 1);
            TileData.unload(13, 0);
            TileData.unload(34, 0);
        }
        if (!isPickable(0)) {
            TileData.unload(20, 0);
            TileData.unload(20, 1);
            TileData.unload(22, 0);
            TileData.unload(38, 0);
        }
        if (!isPickable(2)) {
            TileData.unload(14, 0);
            TileData.unload(14, 1);
            TileData.unload(16, 0);
            TileData.unload(36, 0);
        }
        if (!isPickable(5)) {
            TileData.unload(23, 2);
            TileData.unload(23, 3);
            TileData.unload(27, 2);
            TileData.unload(33, 0);
        }
        if (!isPickable(6)) {
            TileData.unload(23, 0);
            TileData.unload(23, 1);
            TileData.unload(27, 0);
            TileData.unload(32, 0);
        }
        if (!isPickable(8)) {
            TileData.unload(24, 0);
            TileData.unload(24, 1);
            TileData.unload(28, 0);
            TileData.unload(30, 0);
        }
        if (!isPickable(7)) {
            TileData.unload(23, 6);
            TileData.unload(23, 7);
            TileData.unload(27, 6);
            TileData.unload(31, 0);
        }
        if (!isPickable(9)) {
            TileData.unload(23, 4);
            TileData.unload(23, 5);
            TileData.unload(27, 4);
            TileData.unload(29, 0);
        }
        if (!isPickable(3)) {
            TileData.unload(8, 0);
            TileData.unload(8, 1);
            TileData.unload(10, 0);
            TileData.unload(35, 0);
        }
        if (!isPickable(1)) {
            TileData.unload(17, 0);
            TileData.unload(17, 1);
            TileData.unload(19, 0);
            TileData.unload(37, 0);
        }
        // Asks the VM to reclaim the released banks before anything new is loaded.
        System.gc();
    }

    /** Resource id for the given mode. */
    public static int idFor(int mode) {
        int id;
        if (mode == 0) {
            id = 570360229;
        } else if (mode == 1) {
            id = 570360228;
        } else if (mode == 2) {
            id = 570360226;
        } else if (mode == 7) {
            id = 570360230;
        } else if (mode == 8) {
            id = 570360227;
        } else if (mode == 9) {
            id = 570360225;
        } else if (mode == 4) {
            id = 570360224;
        } else {
            id = 570360223;
        }
        return id;
    }

    /**
     * Loads the banks of every mode that can be picked at the current level and is not loaded yet,
     * then the shared banks. The reverse of {@link #lockUnownedItems()}.
     */
    public static void activateOwned() {
        // Only the mode's first bank is tested. The four banks of a mode are loaded and unloaded
        // together, so one stands for all.
        if (isPickable(4) && !TileData.isLoaded(11, 0)) {
            System.gc();
            TileData.load(11, 0);
            TileData.load(11, 1);
            TileData.load(13, 0);
            TileData.load(34, 0);
            System.gc();
        }
        if (isPickable(0) && !TileData.isLoaded(20, 0)) {
            TileData.load(20, 0);
            TileData.load(20, 1);
            TileData.load(22, 0);
            TileData.load(38, 0);
        }
        if (isPickable(2) && !TileData.isLoaded(14, 0)) {
            TileData.load(14, 0);
            TileData.load(14, 1);
            TileData.load(16, 0);
            TileData.load(36, 0);
            System.gc();
        }
        if (isPickable(5) && !TileData.isLoaded(23, 2)) {
            TileData.load(23, 2);
            TileData.load(23, 3);
            TileData.load(27, 2);
            TileData.load(33, 0);
            System.gc();
        }
        if (isPickable(6) && !TileData.isLoaded(23, 0)) {
            TileData.load(23, 0);
            TileData.load(23, 1);
            TileData.load(27, 0);
            TileData.load(32, 0);
            System.gc();
        }
        if (isPickable(8) && !TileData.isLoaded(24, 0)) {
            TileData.load(24, 0);
            TileData.load(24, 1);
            TileData.load(28, 0);
            TileData.load(30, 0);
            System.gc();
        }
        if (isPickable(7) && !TileData.isLoaded(23, 6)) {
            TileData.load(23, 6);
            TileData.load(23, 7);
            TileData.load(27, 6);
            TileData.load(31, 0);
            System.gc();
        }
        if (isPickable(9) && !TileData.isLoaded(23, 4)) {
            TileData.load(23, 4);
            TileData.load(23, 5);
            TileData.load(27, 4);
            TileData.load(29, 0);
            System.gc();
        }
        if (isPickable(3) && !TileData.isLoaded(8, 0)) {
            TileData.load(8, 0);
            TileData.load(8, 1);
            TileData.load(10, 0);
            TileData.load(35, 0);
            System.gc();
        }
        if (isPickable(1) && !TileData.isLoaded(17, 0)) {
            TileData.load(17, 0);
            TileData.load(17, 1);
            TileData.load(19, 0);
            TileData.load(37, 0);
            System.gc();
        }
        // shared banks, loaded every time
        TileData.load(12, 0);
        TileData.load(15, 0);
        TileData.load(25, 2);
        TileData.load(18, 0);
        TileData.load(9, 0);
        TileData.load(26, 0);
        TileData.load(21, 0);
        System.gc();
        TileData.load(5, 0);
        TileData.load(6, 0);
    }

    /** Coin flip (the dice run 0..1). */
    private static boolean randomFlag() {
        return Utils.randomRange(0, 1) > 0;
    }

    /** The side the given mode belongs to: 0 for modes 0-4, 1 for modes 5-9. */
    private static int sideOf(int mode) {
        return mode < 5 ? 0 : 1;
    }

    /** Switches to the given stage and starts its sequence on the animators (stage 0 keeps the current one). */
    private void setStage(int stage) {
        if (stateId != stage) {
            // stateId is set before setAll runs, since setAll reads it to pick frameD's sequence.
            stateId = stage;
            // Same stage-to-sequence mapping as replayStage (1 to 2, 2 to 3, 3 to 1); keep the two
            // in step.
            switch (stage) {
                case 1: setAll(2, 0); break;
                case 2: setAll(3, 0); break;
                case 3: setAll(1, 0); break;
                default: break;
            }
        }
    }

    /**
     * Re-pick the frame of frameA according to the mode and the phase.
     */
    private void updateFrame() {
        // Phase 0 uses frame 3, 5 or 7 for modes 5, 9 and 7, and frame 1 for every other mode.
        // Phases 1 and 2 use frame 2, 4 or 6 for those modes, and frame 0 for every other mode.
        frameIndex = 0;
        if (phase == 0) {
            if (mode == 5) frameIndex = 3;
            else if (mode == 9) frameIndex = 5;
            else if (mode == 7) frameIndex = 7;
            else frameIndex = 1;
        } else {
            if (mode == 5) frameIndex = 2;
            else if (mode == 9) frameIndex = 4;
            else if (mode == 7) frameIndex = 6;
        }
        frameA.setFrame(frameIndex);
    }

    /** First item code in the FIFO, or -1 if the FIFO is empty. */
    final int currentSlot() {
        return IntQueue.isEmpty(queue) ? -1 : IntQueue.peek(queue);
    }

    /** The slot this panel belongs to. */
    public final ScreenSlot getCurrentState() {
        return currentState;
    }

    /** Appends an item code to the FIFO. */
    final void pushSlot(int slot) {
        // Code 0 sets phase 0 only when it is the first code. Code 1 always makes frameC visible,
        // and also sets phase 0 when other codes are already queued. The flags change even when
        // the FIFO is full and push drops the code.
        if (IntQueue.isEmpty(queue)) {
            if (slot == 0) phase = 0;
            else if (slot == 1) secondaryHidden = 0;
        } else if (slot == 1) {
            phase = 0;
            secondaryHidden = 0;
        }
        IntQueue.push(queue, slot);
    }

    /** Starts playing the given sequence on the four visual animators. */
    public final void setAll(int sequence, int direction) {
        frameA.setSequence(sequence, true, direction);
        frameB.setSequence(sequence, true, direction);
        frameC.setSequence(sequence, true, direction);
        // frameD follows the stage rather than the requested sequence, and is only driven when the
        // slot is an ItemBar.
        if (currentState instanceof ItemBar) {
            if (stateId == 2 && ((TowerUnit)currentState).kind == 7) {
                frameD.setSequence(2, true, direction);
            }
            else if (stateId == 3) {
                frameD.setSequence(3, true, direction);
            }
            else {
                frameD.setSequence(0, true, direction);
            }
        }
    }

    /**
     * Initialises the panel for a new level.
     */
    public final void begin(int mode, ScreenSlot state) {
        startLevel(mode, state, -1);
    }

    public final void startLevel(int mode, ScreenSlot state, int requestSet) {
        // Every per-level field is reset here, so a reused panel carries nothing over from the
        // previous level.
        currentState = null;
        stateId = 0;
        gauge = 7;
        threshold = 10000;
        accumulator = 0;
        finished = false;
        special = false;
        exiting = false;
        lastEvent = 0;
        ticking = false;
        secondaryHidden = 1;
        phase = 1;
        frameC = null; frameB = null; frameA = null;
        valueFrame = null;
        frameD = null;
        bumped = false;
        paused = false;
        active = true;
        this.mode = mode;
        frameA = new SpriteAnimator();
        frameB = new SpriteAnimator();
        frameC = new SpriteAnimator();
        frameD = new SpriteAnimator();
            switch (this.mode) {
                case 0:
                    frameA.setBankAndFrame(20, 0);
                    frameB.setBankAndFrame(22, 0);
                    frameC.setBankAndFrame(21, 0);
                    frameD.setBankAndFrame(38, 0);
                    break;
                case 1:
                    frameA.setBankAndFrame(17, 0);
                    frameB.setBankAndFrame(19, 0);
                    frameC.setBankAndFrame(18, 0);
                    frameD.setBankAndFrame(37, 0);
                    break;
                case 2:
                    frameA.setBankAndFrame(14, 0);
                    frameB.setBankAndFrame(16, 0);
                    frameC.setBankAndFrame(15, 0);
                    frameD.setBankAndFrame(36, 0);
                    break;
                case 3:
                    frameA.setBankAndFrame(8, 0);
                    frameB.setBankAndFrame(10, 0);
                    frameC.setBankAndFrame(9, 0);
                    frameD.setBankAndFrame(35, 0);
                    break;
                case 4:
                    frameA.setBankAndFrame(11, 0);
                    frameB.setBankAndFrame(13, 0);
                    frameC.setBankAndFrame(12, 0);
                    frameD.setBankAndFrame(34, 0);
                    break;
                case 5:
                    frameA.setBankAndFrame(23, 2);
                    frameB.setBankAndFrame(27, 2);
                    frameC.setBankAndFrame(25, 2);
                    frameD.setBankAndFrame(33, 0);
                    break;
                case 6:
                    frameA.setBankAndFrame(23, 0);
                    frameB.setBankAndFrame(27, 0);
                    frameC.setBankAndFrame(25, 2);
                    frameD.setBankAndFrame(32, 0);
                    break;
                case 7:
                    frameA.setBankAndFrame(23, 6);
                    frameB.setBankAndFrame(27, 6);
                    frameC.setBankAndFrame(25, 2);
                    frameD.setBankAndFrame(31, 0);
                    break;
                case 8:
                    frameA.setBankAndFrame(24, 0);
                    frameB.setBankAndFrame(28, 0);
                    frameC.setBankAndFrame(25, 2);
                    frameD.setBankAndFrame(30, 0);
                    break;
                case 9:
                    frameA.setBankAndFrame(23, 4);
                    frameB.setBankAndFrame(27, 4);
                    frameC.setBankAndFrame(25, 2);
                    frameD.setBankAndFrame(29, 0);
                    break;
                default:
                    break;
            }
        // currentState is still null here, so setAll leaves frameD without a sequence.
        setAll(0, 0);
        // Layout variant: 0 for modes 0-4, 1 otherwise.
            switch (mode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    variant = 0;
                    break;
            default:
                variant = 1;
                break;
            };
        currentState = state;
        // Capacity 5. The array is reused across levels and only emptied.
        if (queue == null) { queue = IntQueue.newBuffer( 5); }
        else IntQueue.clear(queue);
        // Codes are pushed in ascending order, so the rightmost icon is the highest code. If every
        // flip fails, code 2 is pushed alone.
        if (requestSet < 0) {                                 // random set of item codes, at least code 2
            boolean pushedAny = false;
            if (randomFlag()) { pushSlot(0); pushedAny = true; }
            if (randomFlag()) { pushSlot(1); pushedAny = true; }
            if (randomFlag()) { pushSlot(2); pushedAny = true; }
            if (!pushedAny) pushSlot(2);
        }
        else switch (requestSet) {
                case 0:
                    pushSlot(0);
                    break;
                case 1:
                    pushSlot(1);
                    break;
                case 2:
                    pushSlot(2);
                    break;
                case 3:
                    pushSlot(0);
                    pushSlot(1);
                    break;
                case 4:
                    pushSlot(0);
                    pushSlot(2);
                    break;
                case 5:
                    pushSlot(1);
                    pushSlot(2);
                    break;
                case 6:
                    pushSlot(0);
                    pushSlot(1);
                    pushSlot(2);
                    break;
                default:
                    break;
            }
        // Runs after the pushes because pushSlot can set phase to 0.
        updateFrame();
            switch (variant) {
                case 1:
                    labelWidth = 19;
                    break;
                case 0:
                    labelWidth = 24;
                    break;
            }
        // Replaces the 10000 set above. The threshold depends on the mode, so this must follow the
        // assignment of this.mode.
        computeSpeed( 1);
        if (valueFrame == null) {
            valueFrame = new SpriteAnimator();
            valueFrame.setBankAndFrame( 6, 0);
        }
        // The gauge is rounded up to even. Gauge 7 gives val 8 and index 4 - 1 + 12 = 15; the
        // range 0..10 maps to 11..16.
        int val = gauge;
        if (gauge % 2 == 1) val = gauge + 1;
        valueFrame.setSequenceIndex((val / 2 - 1) + 12);
    }

    public final void setState(ScreenSlot state) {
        currentState = state;
        accumulator = 0;
    }

    public final void draw(Graphics g, int x, int y) {
        drawAll(g, x, y, true);
    }

    /**
     * Draws the panel anchored at (x, y), or the pause overlay while paused. The item queue and the
     * gauge are left out for {@code LevelManager.towers[10]}.
     */
    public final void drawAll(Graphics g, int x, int y, boolean showFifo) {
        if (paused) {
            pauseScreen.setOrigin(x, y);
            pauseScreen.draw(g);
            return;
        }
        // The FIFO and the gauge are skipped for LevelManager.towers[10].
        if (currentState != LevelManager.towers[10])drawSlots(g, x, y, showFifo);
        frameA.setOrigin(x, y);
        // frameB is positioned and drawn only in phase 2, matching update, which advances it only
        // then.
        if (phase == 2) frameB.setOrigin(x, y);
        frameA.draw(g);
        if (phase == 2) frameB.draw(g);
        frameC.setOrigin(x, y);
        if (secondaryHidden == 0) {
                frameC.draw(g);
        }
        if (currentState != LevelManager.towers[10])drawValue(g, x, y);
        if (currentState instanceof ItemBar) {
            // frameD sits 3 pixels left of and 55 pixels below the anchor.
            frameD.setOrigin(x - 3, y + 55);
            frameD.draw(g);
        }
    }

    /**
     * Reports and clears the end of the pause overlay.
     */
    public final boolean consumeFinish() {
        // Returns true only once per pause. Clearing paused also lets update run the gauge timer
        // again.
        if (paused && pauseScreen.isAtEnd()) {
            paused = false;
            return true;
        }
        return false;
    }

    /** The current gauge value (0..maxGauge). */
    public final int getGauge() {
        return gauge;
    }

    /**
     * Applies an input event to the phase and re-picks the frame (not once the exit is special).
     */
    public final void handleKey(int event) {
        // Any key ends an exit, special or not, so update starts counting the gauge timer again.
        exiting = false;
        lastEvent = event;
        int slot = currentSlot();
                // Once special is set, keys no longer change phase or frameC.
                if (special == false) {
                    // Event 0 shows frameC only when code 1 heads the FIFO. Event 2 brings in
                    // frameB via phase 2. Any other event hides frameC.
                    if (event == 0) {
                        phase = 1;
                        if (slot == 1) {
                            secondaryHidden = 0;
                        }
                        else {
                            phase = 1;
                        }
                    }
                    else if (event == 2) {
                        phase = 2;
                    }
                    else {
                        secondaryHidden = 1;
                        phase = 1;
                    }
                    updateFrame();
                }
    }

    public final void drawValue(Graphics g, int x, int y) {
        // Example: labelWidth 24 and a 10-pixel-wide digit sprite put the gauge 12 + 5 = 17 pixels
        // right of x.
        labelX = x + (labelWidth / 2) + (digitSprite.getWidth() / 2);
        labelY = y;
        valueFrame.setOrigin(labelX, labelY);
        valueFrame.draw(g);
    }

    /**
     * Paints one icon per item code in the FIFO, centred on x and raised by the mode's row offset,
     * from the last code leftwards. Code 7 is only drawn when {@code showFifo} is set.
     */
    public final void drawSlots(Graphics g, int x, int y, boolean showFifo) {
        drawX = x;
        // During an ordinary exit the row offset of mode 5 (24 pixels) is used instead of the
        // mode's own.
        drawY = y - rowOffsets[mode] - (dotSprite.getHeight() / 2);
        if (exiting && !special) drawY = y - rowOffsets[5] - (dotSprite.getHeight() / 2);
        // Reads the IntQueue layout directly: queue[0] is the head index and queue[1] the count.
        if (queue == null || queue[1] <= 0) return;           // FIFO empty
            if (queue[1] > 1) {
            // Shifts the start right so the row spreads around x; icons are half a dot width
            // apart. Example: two codes and a 16-pixel dot give x + 8 - 4, so icons land at x + 4
            // and x - 4.
            drawX += (dotSprite.getWidth() / 2) * queue[1] / 2;
            if (queue[1] % 2 == 0) drawX -= dotSprite.getWidth() / 4;
        }
            // Walks from the last code to the first, so the head of the FIFO ends up leftmost.
            for (int i = queue[1] - 1; i >= 0; i--) {
                int slot;
                    if (queue[1] == 0) {
                        slot = -1;
                    } else {
                        slot = queue[queue[0] + 2 + i];
                    }
                if (slot == 0) {
                    dotSprite.drawAt(g, drawX, drawY, 3);
                }
                else if (slot == 1) {
                    dashSprite.drawAt(g, drawX, drawY, 3);
                }
                else if (slot == 2) {
                    slashSprite.drawAt(g, drawX, drawY, 3);
                }
                else if (slot == 3) {
                    pipeSprite.drawAt(g, drawX, drawY, 3);
                }
                if (slot == 7 && showFifo) {
                        markSprite.drawAt(g, drawX, drawY, 3);
                }
                // drawX advances for every code, so a code without an icon, or code 7 with
                // showFifo false, leaves a gap.
                drawX -= dotSprite.getWidth() / 2;
            }
    }

    public final boolean isPaused() {
        return paused;
    }

    public final int getVariant() {
        return variant;
    }

    public final void setGauge(int newGauge) {
        // Out-of-range values are clamped to 0..maxGauge before comparing.
        if (newGauge > maxGauge) newGauge = maxGauge;
        if (newGauge < 0) newGauge = 0;
        if (gauge < newGauge) {
            // When rising, only even values change the frame. 8 gives index 8 / 2 + 1 = 5, so
            // indices 2..6 cover values 2..10.
            if (newGauge % 2 == 0) {
                valueFrame.setSequenceIndex((newGauge / 2 - 1) + 2);
            }
        }
        else if (gauge > newGauge) {
            if (newGauge % 2 == 0) {
                // When falling to an even value, 6 gives 5 - 3 - 1 + 7 = 8, and 0 gives 11, the
                // same index as falling to 1. Falling to 3, 5, 7 or 9 keeps the frame.
                valueFrame.setSequenceIndex((5 - newGauge / 2 - 1) + 7);
            }
            else if (newGauge == 1) {
                valueFrame.setSequenceIndex(11);
            }
            // Every drop shows dialog 64, odd values included; an unchanged value does nothing.
            GameScreen.showDialog(64);
        }
        gauge = newGauge;
    }

    /** Clears the current slot. */
    public final void clearState() {
        currentState = null;
        accumulator = 0;
    }

    /** Adds the given delta to the gauge. */
    public final void addGauge(int amount) {
        setGauge(this.gauge + amount);
    }

    /** Removes the first item code from the FIFO. */
    public final void clearQueue() {
        IntQueue.pop(queue);
    }

    /** Recomputes the time per gauge step: {@code max(hf, 1) × startingMoney × breedHf[mode] ÷ 50}. */
    public final void computeSpeed(int hf) {
        if (hf <= 0) hf = 1;
        // Integer maths, multiplied before dividing. Example: hf 1, startingMoney 500 and breedHf
        // 20 give 10000 / 50 = 200.
        threshold = (hf * (GameConfig.startingMoney * GameConfig.breedHf[mode])) / 50;
    }

    /** Marks the panel as exiting; stage 1 is entered unless the slot's kind is 3. */
    public final void beginExit() {
        exiting = true;
        // special is fixed when the exit starts, and decides whether update keeps the gauge timer
        // and the stage running.
        special = ((TowerUnit) currentState).kind == 4;
        // setStage ignores a repeat, so if the gauge had already put the panel in stage 1, its
        // sequence is not restarted.
        if (!(currentState != null && currentState instanceof TowerUnit && ((TowerUnit) currentState).kind == 3)) {
            setStage(1);
        }
    }

    /** Advances the gauge timer, the stage and the animators by the elapsed time. */
    public final void update(int elapsed) {
        if (paused) {
            pauseScreen.advance(elapsed);
        } else {
            // ticking is recomputed on every call. During an ordinary exit the timer is held at 0,
            // so the gauge stops falling.
            ticking = true;
            if (exiting && !special) {
                accumulator = 0;
                ticking = false;
            }
            if (ticking) {
                accumulator += elapsed;
                // The test is strictly greater than, and the excess is discarded, so one update
                // lowers the gauge by at most one step however large elapsed is.
                if (accumulator > threshold) {
                    setGauge(gauge - 1);
                    accumulator = 0;
                }
            }
            if (exiting && !special && lastEvent == 3) {
                finished = true;
            }
            // the stage follows the gauge
            if (currentState != null && (special || !exiting)) {
                if (gauge >= 6) {
                    setStage(2);
                } else if (gauge <= 2) {
                    setStage(3);
                } else if (gauge <= 4) {
                    setStage(1);
                } else {
                    setStage(0);
                }
            }
            frameA.advance(elapsed);
            if (currentState instanceof ItemBar) {
                frameD.advance(elapsed);
            }
            if (phase == 2) {
                frameB.advance(elapsed);
            }
            frameC.advance(elapsed);
            valueFrame.advance(elapsed);
        }
    }

    /** Shows the pause overlay. */
    public final void pause() {
        if (!paused) {
            // Guarded so a repeated pause neither re-shows the dialog nor restarts the overlay.
            GameScreen.showDialog(16384);
            paused = true;
            pauseScreen.setSequenceIndex(0);
        }
    }

    /** Plays sequence 4 when the event is 3 and the FIFO starts with code 3, else sequence 0. */
    public final void resetSequence(int event) {
        // Sequence 4 needs both event 3 and code 3 at the head of the FIFO.
        if (event == 3 && currentSlot() == 3) {
            setAll(4, 0);
        } else {
            setAll(0, 0);
        }
    }

    /** Restarts the sequence of the current stage. */
    public final void replayStage() {
        switch (stateId) {
            case 1:
                setAll(2, 0);
                break;
            case 2:
                setAll(3, 0);
                break;
            case 3:
                setAll(1, 0);
                break;
            default:
                break;
        }
    }

    /** Raises the gauge by one, once per level. */
    public final void expand() {
        // bumped is reset only by startLevel, so later calls in the same level do nothing.
        if (!bumped) {
            addGauge(1);
            bumped = true;
        }
    }

    public int phase = 1;                      // 0, 1 or 2; frameB is only drawn in phase 2
    private int gauge = 7;                    // the gauge value: 0..maxGauge
    private int threshold = 10000;               // recomputed by computeSpeed
    boolean exiting;                  // set by beginExit, cleared by handleKey
    boolean finished = false;                   // set once an exit has completed
    private boolean paused = false;                     // pause overlay shown by pause()
    private boolean bumped = false;                             // only one expand() per level
    private int drawX = 0;                                 // x of the next queue icon
    private int drawY = 0;                                 // y of the queue icons
    private int labelX = 0;                 // x of the gauge
    private int labelY = 0;
    private int frameIndex = 0;                             // frame picked by updateFrame
}
