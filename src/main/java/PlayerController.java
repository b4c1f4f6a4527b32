/*
 * Moves the player between tower slots and hands panels between the player and the tower at the
 * slot it reaches. Slot numbers are queued through flushSlot, and update() takes one when idle and
 * walks towards it in straight legs between label positions, one axis at a time, at moveSpeed
 * pixels per 100 ms. phase steps 1 to 4 pick each next waypoint. Phase 3 commits selectedSlot and
 * calls handleSelection, which swaps, takes or gives panels and clears the queue when nothing
 * changed hands. Position, slot, speed and queue are static and shared by all instances, while the
 * animation choice and repeat count belong to each instance.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerController
        extends ScreenSlot {
    private static int[] buffer;
    /**
     * 0 idle, 1 left, 2 right, 3 up, 4 down, as set by the step in update. A change restarts the
     * animation.
     */
    private static int moveState;
    private static int moveSpeed;
    private static int speedTier;
    /**
     * Current waypoint. update moves posX first and moves posY only once posX matches.
     */
    private static int targetX;
    private static int targetY;
    private static SpriteAnimator renderer;
    /**
     * When true at the end of handleSelection, the queue is kept. It is always reset to false
     * there.
     */
    private static boolean keepQueue;
    private static int mode;
    public static int selectedSlot;
    /**
     * Slot being walked to. targetSlot holds the same slot, except that slot 0 is routed as 8.
     */
    private static int goalSlot;
    public static int posX;
    public static int posY;
    /**
     * 0 idle, 1 and 2 walking legs, 3 arrived and about to select, 4 settling on the goal slot's
     * own label.
     */
    public static int phase;
    /**
     * Consecutive hand-ins to a ready partner whose lastSide matches the carried panel's variant.
     * A mismatch resets it to 0.
     */
    private int repeatCount;
    private int targetSlot = -1;
    private int prevState = 0;
    private int stepSize = 0;
    private int animIndex = 0;
    private int animSub = 0;
    private int animParam = 0;
    private boolean animDirty = false;

    public static int getSpeedTier() {
        return speedTier;
    }

    /**
     * mode is 0 only for characterType 0. The queue buffer is created once and cleared on later
     * calls, and speedTier is kept rather than reset.
     */
    public static void init() {
        mode = GameScreen.characterType == 0 ? 0 : 1;
        if (buffer == null) {
            buffer = IntQueue.newBuffer(20);
        } else {
            IntQueue.clear(buffer);
        }
        renderer = GameScreen.getScene(mode);
        PlayerController.posX = LevelManager.labelPositions[1][0];
        PlayerController.posY = LevelManager.labelPositions[1][1];
        selectedSlot = 1;
        // moveSpeed is pixels per 100 ms, scaled by screen width against 176. At width 240 the
        // scale is 136: speedTier 0 gives 136*12/100 = 16, and speedTier 1 gives 3*12*136/100/2 =
        // 24.
        moveSpeed = speedTier == 0 ? GameMain.screenWidth * 100 / 176 * 12 / 100 : (speedTier + 2) * 12 * (GameMain.screenWidth * 100 / 176) / 100 / 2;
    }

    /**
     * Negative counts are ignored.
     */
    public static void setSpeedTier(int count) {
        if (count >= 0) {
            PlayerController.speedTier = count;
            moveSpeed = count > 0 ? (speedTier + 2) * 12 * (GameMain.screenWidth * 100 / 176) / 100 / 2 : GameMain.screenWidth * 100 / 176 * 12 / 100;
        }
    }

    public static void playIdle() {
        renderer.setSequence(3, false, 0);
    }

    /**
     * There is no upper bound. At width 240, tier 2 gives 4*12*136/100/2 = 32 pixels per 100 ms.
     */
    public static void incrementSpeedTier() {
        PlayerController.speedTier++;
        moveSpeed = (speedTier + 2) * 12 * (GameMain.screenWidth * 100 / 176) / 100 / 2;
    }

    public static void flushSlot(int slot) {
        IntQueue.push(buffer, slot);
    }

    public static void resetSpeedTier() {
        speedTier = 0;
        moveSpeed = GameMain.screenWidth * 100 / 176 * 12 / 100;
    }

    public static void flushBuffer() {
        IntQueue.clear(buffer);
    }

    /**
     * Acts on the tower at selectedSlot. An empty slot or kind -1 does nothing, so the queue is
     * cleared unless it was preset to be kept, and kind 5 only handles tower events.
     */
    private void handleSelection() {
        if (LevelManager.towers[selectedSlot] != null && LevelManager.towers[selectedSlot].kind != -1) {
            if (LevelManager.towers[selectedSlot].kind == 5) {
                LevelManager.handleTowerEvents();
                keepQueue = true;
            } else if (this.hasScreen()) {
                // A carried panel is handed in only when its gauge is above 0 and the tower isn't
                // kind 6. Otherwise nothing changes hands.
                if (super.screen.getGauge() > 0 && LevelManager.towers[selectedSlot].kind != 6) {
                    if (LevelManager.towers[selectedSlot].findTarget() != null && LevelManager.towers[selectedSlot].canHandle(this.getScreen().getVariant())) {
                        ScreenSlot slot = LevelManager.towers[selectedSlot].findPartnerFor(super.screen.getVariant());
                        // When the ready partner's lastSide matches the carried panel's variant,
                        // repeatCount grows and is added as a bonus, so three matches in a row
                        // give bonuses 1, 2 and 3. A mismatch resets it to 0 with no bonus.
                        if (((TowerUnit)slot).isReady()) {
                            if (((TowerUnit)slot).lastSide == super.screen.getVariant()) {
                                ++this.repeatCount;
                            } else {
                                this.repeatCount = 0;
                            }
                            if (this.repeatCount > 0) {
                                ((TowerUnit)slot).addBonus(this.repeatCount);
                            }
                        }
                        StatusPanel slotPanel = slot.getScreen();
                        // Swaps panels with the partner: the partner's panel goes to the player
                        // and the player's goes to the partner. When this.clearScreen() returns
                        // false, the partner takes its own panel back instead.
                        if (slotPanel == null || slot.clearScreen()) {
                            StatusPanel ownPanel = this.getScreen();
                            if (ownPanel != null && !this.clearScreen()) {
                                if (slotPanel != null) {
                                    slot.attach(slotPanel);
                                }
                            } else if (slotPanel != null || ownPanel != null) {
                                if (slotPanel != null) {
                                    this.attach(slotPanel);
                                }
                                if (ownPanel != null) {
                                    slot.attach(ownPanel);
                                }
                            }
                        }
                        keepQueue = true;
                        // A ready partner's hit streak above 1 becomes its multiplier before the
                        // score is cashed out.
                        if (((TowerUnit)slot).isReady()) {
                            if (((TowerUnit)slot).getHitStreak() > 1) {
                                ((TowerUnit)slot).setMultiplier(((TowerUnit)slot).getHitStreak());
                            }
                            ((TowerUnit)slot).cashOutScore();
                            GameScreen.showDialog(256);
                        }
                    } else if (LevelManager.towers[selectedSlot].findTargetAt(super.screen.getVariant()) != null) {
                        ScreenSlot slot = LevelManager.towers[selectedSlot].findTargetAt(super.screen.getVariant());
                        slot.attach(this.getScreen());
                        keepQueue = true;
                        this.clearScreen();
                        if (((TowerUnit)slot).isReady()) {
                            if (((TowerUnit)slot).getHitStreak() > 1) {
                                ((TowerUnit)slot).setMultiplier(((TowerUnit)slot).getHitStreak());
                            }
                            ((TowerUnit)slot).cashOutScore();
                            GameScreen.showDialog(16);
                        }
                    }
                }
            } else if (LevelManager.towers[selectedSlot].findTarget() != null) {
                ScreenSlot slot = LevelManager.towers[selectedSlot].findTarget();
                this.attach(slot.getScreen());
                slot.clearScreen();
                keepQueue = true;
                GameScreen.showDialog(8);
            } else if (LevelManager.towers[selectedSlot].kind == 4 && LevelManager.towers[selectedSlot].hasScreen()) {
                this.attach(LevelManager.towers[selectedSlot].getScreen());
                LevelManager.towers[selectedSlot].clearScreen();
                keepQueue = true;
            }
        }
        // When nothing was handed over, the queue is dropped so queued moves don't outlive a no-op
        // selection. update() presets keepQueue when reselecting in place, which keeps the
        // queue.
        if (!keepQueue) {
            IntQueue.clear(buffer);
        }
        keepQueue = false;
    }

    /**
     * The carried panel is drawn 14 pixels below the player's position.
     */
    public final void render(Graphics g) {
        renderer.draw(g);
        if (super.screen != null) {
            super.screen.draw(g, posX, posY + 14);
        }
    }

    @Override
    public final boolean attach(StatusPanel panel) {
        panel.special = false;
        panel.exiting = false;
        if (mode == 0 && !panel.isPaused() && !panel.consumeFinish()) {
            panel.expand();
        }
        return super.attach(panel);
    }

    public final void update(int delta) {
        this.prevState = moveState;
        // A new goal is taken only while idle. The popped slot is dropped when its tower is null.
        if (phase == 0 && !IntQueue.isEmpty(buffer) && buffer[1] != 0) {
            goalSlot = IntQueue.peek(buffer);
            IntQueue.pop(buffer);
            if (LevelManager.towers[goalSlot] == null) {
                return;
            }
            // Choosing the current slot acts at once with keepQueue preset, so the rest of the
            // queue survives.
            if (goalSlot == selectedSlot) {
                keepQueue = true;
                this.handleSelection();
                return;
            }
            phase = 1;
            this.targetSlot = goalSlot;
            // First waypoint: slot 0 is reached through label 9, the label after slot 8, and
            // leaving slot 0 first moves sideways to label 9's x. A slot to the right that can't
            // connect is reached through the next column's x, and otherwise the player first
            // returns to its own slot's label.
            if (goalSlot == 0) {
                this.targetSlot = 8;
                targetX = LevelManager.labelPositions[this.targetSlot + 1][0];
                targetY = LevelManager.labelPositions[this.targetSlot + 1][1];
            } else if (selectedSlot == 0) {
                targetX = LevelManager.labelPositions[9][0];
                targetY = posY;
            } else if (LevelManager.labelPositions[this.targetSlot][0] > posX && !LevelManager.canConnect(this.targetSlot, selectedSlot)) {
                targetX = LevelManager.labelPositions[selectedSlot + 1][0];
                targetY = posY;
            } else {
                targetX = LevelManager.labelPositions[selectedSlot][0];
                targetY = LevelManager.labelPositions[selectedSlot][1];
            }
        }
        // Each arrival at a waypoint picks the next one. Phase 1 heads along x, or along y if x
        // already matches, phase 2 finishes y, phase 3 selects and heads to the goal's own label,
        // and phase 4 ends the walk.
        if (posX == targetX && posY == targetY) {
            switch (phase) {
                case 1: {
                    if (LevelManager.labelPositions[goalSlot][0] != posX) {
                        targetX = LevelManager.labelPositions[this.targetSlot][0] <= posX && (!LevelManager.canConnect(this.targetSlot, selectedSlot) || goalSlot == 0) ? LevelManager.labelPositions[this.targetSlot + 1][0] : LevelManager.labelPositions[this.targetSlot][0];
                        targetY = posY;
                        phase = 2;
                        break;
                    }
                    if (LevelManager.labelPositions[goalSlot][1] != posY) {
                        targetX = posX;
                        targetY = LevelManager.labelPositions[this.targetSlot][1];
                        phase = 2;
                        break;
                    }
                    phase = 3;
                    break;
                }
                case 2: {
                    if (LevelManager.labelPositions[goalSlot][1] != posY) {
                        targetX = posX;
                        targetY = LevelManager.labelPositions[goalSlot][1];
                        phase = 2;
                        break;
                    }
                    phase = 3;
                    break;
                }
                case 3: {
                    // selectedSlot changes before handleSelection so that it acts on the goal's
                    // tower.
                    selectedSlot = goalSlot;
                    phase = 4;
                    targetX = LevelManager.labelPositions[goalSlot][0];
                    targetY = LevelManager.labelPositions[goalSlot][1];
                    this.handleSelection();
                    break;
                }
                case 4: {
                    phase = 0;
                    moveState = 0;
                }
            }
        }
        if (phase != 0) {
            // Example: moveSpeed 16 and delta 50 give 8 pixels, while delta 5 gives 80/100 = 0, so
            // a very short frame doesn't move the player.
            this.stepSize = moveSpeed * delta / 100;
            // Only one axis moves per frame, x first, and each step is clamped so it never passes
            // the target.
            if (posX < targetX) {
                moveState = 2;
                posX += stepSize;
                if (posX > targetX) {
                    posX = targetX;
                }
            } else if (posX > targetX) {
                moveState = 1;
                posX -= stepSize;
                if (posX <= targetX) {
                    posX = targetX;
                }
            } else if (posY < targetY) {
                moveState = 4;
                posY += stepSize;
                if (posY > targetY) {
                    posY = targetY;
                }
            } else if (posY > targetY) {
                moveState = 3;
                posY -= stepSize;
                if (posY < targetY) {
                    posY = targetY;
                }
            }
            if (phase == 0) {
                moveState = 0;
            }
        }
        // Animations restart only when the direction changes.
        boolean changed = this.prevState != moveState;
        if (changed) {
            this.animIndex = 1;
            this.animSub = -1;
            this.animParam = 0;
            this.animDirty = true;
            // Sequences are 3 idle, 0 sideways with parameter 2 when moving left, 2 up and 1 down.
            // A carried panel gets 0, 4, 4, 6 or 5 to match.
            switch (moveState) {
                case 0: {
                    this.animIndex = 3;
                    if (this.hasScreen() && super.screen.variant == 0) {
                        this.animSub = 0;
                        break;
                    }
                    if (!this.hasScreen() || super.screen.variant != 1) break;
                    this.animSub = 0;
                    break;
                }
                case 1: {
                    this.animIndex = 0;
                    if (this.hasScreen() && super.screen.variant == 0) {
                        this.animSub = 4;
                    } else if (this.hasScreen() && super.screen.variant == 1) {
                        this.animSub = 4;
                    }
                    this.animParam = 2;
                    break;
                }
                case 2: {
                    this.animIndex = 0;
                    if (this.hasScreen() && super.screen.variant == 0) {
                        this.animSub = 4;
                        break;
                    }
                    if (!this.hasScreen() || super.screen.variant != 1) break;
                    this.animSub = 4;
                    break;
                }
                case 3: {
                    this.animIndex = 2;
                    if (this.hasScreen() && super.screen.variant == 0) {
                        this.animSub = 6;
                        break;
                    }
                    if (!this.hasScreen() || super.screen.variant != 1) break;
                    this.animSub = 6;
                    break;
                }
                case 4: {
                    this.animIndex = 1;
                    if (this.hasScreen() && super.screen.variant == 0) {
                        this.animSub = 5;
                        break;
                    }
                    if (!this.hasScreen() || super.screen.variant != 1) break;
                    this.animSub = 5;
                }
            }
            renderer.setSequence(this.animIndex, this.animDirty, this.animParam);
            if (this.hasScreen()) {
                super.screen.setAll(this.animSub, this.animParam);
            }
        }
        // The sprite origin is 5 pixels below posY.
        renderer.setOrigin(posX, posY + 5);
        renderer.advance(delta);
        if (super.screen != null) {
            super.screen.frameA.advance(delta);
            // frameB advances only while the panel's phase is 2.
            if (super.screen.phase == 2) {
                super.screen.frameB.advance(delta);
            }
            super.screen.frameC.advance(delta);
        }
    }

    static {
        // Before init the player sits on slot 2. This reads LevelManager.labelPositions when the
        // class loads.
        mode = -1;
        selectedSlot = 2;
        goalSlot = -1;
        posX = LevelManager.labelPositions[PlayerController.selectedSlot][0];
        posY = LevelManager.labelPositions[PlayerController.selectedSlot][1];
        phase = 0;
    }
}
