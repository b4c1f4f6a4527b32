/*
 * Moves the player sprite between numbered slots, walking along straight horizontal or vertical
 * legs between positions taken from LevelManager.labelPositions, and picks up or drops off a
 * carried StatusPanel screen when it arrives. All movement state is static, so every instance
 * shares one position, slot and walk state, while the instance fields are scratch values for
 * update(). When idle, each update() chooses a target: slot 10 when carrying a screen, otherwise a
 * tower slot from 1 to 9. It then steps through states 1, 2 and 3 as waypoints are reached, moves
 * by moveStep scaled by dt, and restarts animations when the walking direction changes. reset()
 * must run before update() or render(), because it is what sets sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScene extends ScreenSlot {
    /**
     * Walk state: 0 is idle and choosing a target, 1 heads to the first waypoint, 2 is on the leg
     * toward the target label and 3 is on the last leg; arriving in state 3 returns it to 0.
     */
    private static int state;
    /**
     * Slot the player stands at; 1 to 9 are tower slots and 10 is the slot where a carried screen
     * is handed over.
     */
    private static int currentSlot = 1;
    /**
     * Slot being walked to, or -1 when the last scan found none.
     */
    private static int targetSlot = -1;

    /**
     * The player sprite, chosen by reset() from the character type. It is drawn under any carried
     * screen.
     */
    private static SpriteAnimator sprite;
    /**
     * Pixels moved per 100 units of dt. For screenWidth 176 it is 12 at speedTier 0, 18 at 1 and 24
     * at 2.
     */
    private static int moveStep;
    private static int speedTier = 0;
    private static int posX;
    public static int posY;
    /**
     * Current waypoint; update() moves posX and posY toward it along one axis at a time, x before
     * y.
     */
    private static int targetX, targetY;
    /**
     * Walking direction: 0 standing, 1 left, 2 right, 3 up (y shrinking), 4 down.
     */
    private static int direction;

    /**
     * Stays -1 until reset() runs.
     */
    private static int sceneIndex = -1;

    static {
        // start on the waypoint of the initial slot
        posX = LevelManager.labelPositions[currentSlot][0];
        // Runs at class load, so LevelManager.labelPositions must already be filled by then.
        posY = LevelManager.labelPositions[currentSlot][1];
        state = 0;
    }

    public static int getSpeedTier() {
        return speedTier;
    }

    /**
     * Puts the player back at slot 1 with no target and state 0, and recomputes moveStep for the
     * current speedTier, which reset() keeps. For example, at screenWidth 240 the width factor is
     * 24000 / 176 = 136, so tier 0 gives 136 * 12 / 100 = 16 pixels.
     */
    public static void reset() {
        if (GameScreen.characterType == 0) {
            BattleScene.sceneIndex = 1;
        } else {
            BattleScene.sceneIndex = 0;
        }
        // sceneIndex is 1 for character type 0 and 0 for any other type. It picks the scene used as the
        // player sprite.
        BattleScene.sprite = GameScreen.getScene(BattleScene.sceneIndex);
        posX = LevelManager.labelPositions[1][0];
        posY = LevelManager.labelPositions[1][1];
        if (speedTier == 0) {
            BattleScene.moveStep = ((GameMain.screenWidth * 100) / 176) * (12) / 100;
        } else {
            // Each tier adds half the base step. The formula is ((speedTier + 2) * base) / 2, with
            // base 12 at width 176.
            BattleScene.moveStep = ((speedTier + 2) * 12 * ((GameMain.screenWidth * 100) / 176) / 100) / 2;
        }
        BattleScene.currentSlot = 1;
        BattleScene.targetSlot = -1;
        BattleScene.state = 0;
    }

    /**
     * Uses the same two moveStep formulas as reset().
     */
    public static void setSpeedTier(int count) {
        // A negative count leaves speedTier as it was, but moveStep is still recomputed.
        if (count >= 0) {
            speedTier = count;
        }
        if (speedTier > 0) {
            moveStep = ((speedTier + 2) * 12 * ((GameMain.screenWidth * 100) / 176) / 100) / 2;
        } else {
            moveStep = ((GameMain.screenWidth * 100) / 176) * (12) / 100;
        }
    }

    /**
     * Sequence 3 is the same standing sequence that update() picks for direction 0.
     */
    public static void playIdle() {
        sprite.setSequence(3, false, 0);
    }

    /**
     * From tier 0 this gives tier 1, which at width 176 is a moveStep of 3 * 12 / 2 = 18.
     */
    public static void incrementSpeedTier() {
        speedTier++;
        moveStep = ((speedTier + 2) * 12 * ((GameMain.screenWidth * 100) / 176) / 100) / 2;
    }

    public static void clearSpeedTier() {
        speedTier = 0;
        moveStep = ((GameMain.screenWidth * 100) / 176) * (12) / 100;
    }

    /**
     * Does the hand-off at currentSlot once the player stands there. At slot 10, a carried screen
     * with gauge above 0 goes to that slot's tower if the tower has none, and the tower then
     * cashes out its score; a screen with gauge 0 stays carried. Elsewhere, or at slot 10 with
     * nothing carried, the player takes the tower's own screen, or else an elite tower's partner's
     * screen, when that screen reports currentSlot() 7 and its holder is not active.
     */
    private void tryAutoSelect() {
        // Empty slots and towers of kind -1 get no hand-off.
        if (LevelManager.towers[currentSlot] == null) {
            return;
        }
        if (LevelManager.towers[currentSlot].kind == -1) {
            return;
        }
        if ((currentSlot == 10) && hasScreen()) {
            if ((super.screen.getGauge() > 0) && (!LevelManager.towers[currentSlot].hasScreen())) {
                LevelManager.towers[currentSlot].attach(getScreen());
                // Drops the player's reference so the screen has a single holder.
                super.screen = null;
                LevelManager.towers[currentSlot].cashOutScore();
                GameScreen.bonusCounter++;
                GameScreen.showDialog(32);
            }
            // Returns even when the hand-off is refused, so the player never picks up at slot 10
            // while carrying a screen.
            return;
        }
        if (LevelManager.towers[currentSlot].hasScreen() && (!LevelManager.towers[currentSlot].isActive)
                && (LevelManager.towers[currentSlot].getScreen().currentSlot() == 7)) {
            attach(LevelManager.towers[currentSlot].getScreen());
            LevelManager.towers[currentSlot].clearScreen();
        } else if (LevelManager.towers[currentSlot].isElite() && LevelManager.towers[currentSlot].partner
                .hasScreen() && (!LevelManager.towers[currentSlot].partner.isActive)
                && (LevelManager.towers[currentSlot].partner.getScreen().currentSlot() == 7)) {
            attach(LevelManager.towers[currentSlot].partner.getScreen());
            LevelManager.towers[currentSlot].partner.clearScreen();
        }
    }

    /**
     * The carried screen is drawn 14 pixels below posY, while update() places the sprite origin 5
     * pixels below it.
     */
    public final void render(Graphics g) {
        sprite.draw(g);
        if (super.screen != null) {
            super.screen.drawAll(g, (posX), (posY + 14), false);
        }
    }

    /**
     * Runs one frame: choose a target when idle, plan the first waypoint, advance the state
     * machine on reaching a waypoint, move by step pixels, then update the animations.
     * prevDirection is captured first, so a direction change anywhere in this frame restarts the
     * sprite sequence.
     */
    public final void update(int dt) {
        this.prevDirection = direction;
        this.moved = false;
        // Carrying a screen always sends the player to slot 10.
        if ((state == 0) && hasScreen()) {
            targetSlot = 10;
            this.moved = true;
            state = 1;
        } else if ((state == 0) && (!hasScreen())) {
            // bestSlot stays -1 unless an active holder's screen qualifies with remainingTime
            // below 10000.
            this.bestSlot = -1;
            this.minRemaining = 10000;
            int i = 1;
            // stop at the first slot whose screen is idle, else take the active one with the least time left
            while (i <= 9) {
                if (LevelManager.towers[i] == null) {
                    i++;
                    continue;
                }
                if (LevelManager.towers[i].kind == -1) {
                    i++;
                    continue;
                }
                // An inactive holder falls out of this if-else to the break below, which ends the
                // scan at slot i.
                if (LevelManager.towers[i].hasScreen() && (LevelManager.towers[i].getScreen().currentSlot() == 7)) {
                    if (LevelManager.towers[i].isActive) {
                        if (LevelManager.towers[i].remainingTime < this.minRemaining) {
                            this.minRemaining = LevelManager.towers[i].remainingTime;
                            this.bestSlot = i;
                        }
                        i++;
                        continue;
                    }
                } else if (LevelManager.towers[i].isElite() && LevelManager.towers[i].partner.hasScreen() && (LevelManager.towers[i].partner.getScreen().currentSlot() == 7)) {
                    if (LevelManager.towers[i].partner.isActive) {
                        if (LevelManager.towers[i].partner.remainingTime < this.minRemaining) {
                            this.minRemaining = LevelManager.towers[i].partner.remainingTime;
                            this.bestSlot = i;
                        }
                        i++;
                        continue;
                    }
                } else {
                    i++;
                    continue;
                }
                break;
            }
            // i is at most 9 only when the loop broke. For example, if slots 2 and 5 hold active
            // screens with remainingTime 300 and 120 and no holder is inactive, the loop ends with
            // i at 10, so targetSlot becomes 5.
            targetSlot = (i <= 9) ? i : this.bestSlot;
            if ((targetSlot != -1) && (currentSlot != targetSlot)) {
                this.moved = true;
                state = 1;
            } else if ((targetSlot != -1) && (currentSlot == targetSlot)) {
                tryAutoSelect();
            }
        }
        // Plans the first waypoint of a new trip. Going to slot 10, it is slot 9's label; leaving
        // slot 10, it is slot 9's x on the current row. Between tower slots, it is the current
        // slot's label when the target's x is at or left of posX, otherwise slot currentSlot + 1's
        // x on the current row.
        if (this.moved) {
            if (targetSlot == 10) {
                targetX = LevelManager.labelPositions[9][0];
                targetY = LevelManager.labelPositions[9][1];
            } else if (currentSlot == 10) {
                targetX = LevelManager.labelPositions[9][0];
                targetY = posY;
            } else {
                if (LevelManager.labelPositions[targetSlot][0] <= posX) {
                    targetX = LevelManager.labelPositions[currentSlot][0];
                    targetY = LevelManager.labelPositions[currentSlot][1];
                } else {
                    targetX = LevelManager.labelPositions[currentSlot + 1][0];
                    targetY = posY;
                }
            }
            this.moved = false;
        }
        // Reaching a waypoint advances the state machine; states 1 and 2 set the next leg, and
        // state 3 finishes the trip.
        if ((posX == targetX) && (posY == targetY)) {
            switch (state) {
                case 1:
                    if (LevelManager.labelPositions[targetSlot][0] != posX) {
                        // When the target is at or left of posX and either cannot be connected to
                        // from currentSlot or is slot 10, the horizontal leg stops at slot
                        // targetSlot + 1's x instead of the target's own x.
                        if ((LevelManager.labelPositions[targetSlot][0] <= posX) && ((!LevelManager.canConnect(targetSlot, currentSlot)) || (targetSlot == 10))) {
                            targetX = LevelManager.labelPositions[targetSlot + 1][0];
                        } else {
                            targetX = LevelManager.labelPositions[targetSlot][0];
                        }
                        targetY = posY;
                        state = 2;
                    } else if (LevelManager.labelPositions[targetSlot][1] != posY) {
                        targetX = posX;
                        targetY = LevelManager.labelPositions[targetSlot][1];
                        state = 2;
                    } else {
                        state = 3;
                    }
                    break;
                case 2:
                    if (LevelManager.labelPositions[targetSlot][1] != posY) {
                        targetX = posX;
                        targetY = LevelManager.labelPositions[targetSlot][1];
                        state = 2;
                    } else {
                        if (posX == LevelManager.labelPositions[targetSlot][0]) {
                            if (targetSlot == 10) {
                                // At slot 10 the last leg goes 10 pixels further right.
                                targetX = posX + 10;
                            } else {
                                // A targetX equal to posX lets state 3 complete on the next frame.
                                targetX = posX;
                            }
                        } else {
                            // Ends the last leg 5 pixels left of the label; with label x 100 and
                            // posX 130, diff is 30 and targetX is 130 - 30 - 5 = 95.
                            int diff = posX - LevelManager.labelPositions[targetSlot][0];
                            targetX = posX - diff - 5;
                        }
                        state = 3;
                    }
                    break;
                case 3:
                    // Trip done: currentSlot takes the target's value and the hand-off runs at
                    // once.
                    state = 0;
                    direction = 0;
                    currentSlot = targetSlot;
                    tryAutoSelect();
                    break;
            }
        }
        if (state != 0) {
            // Integer step for this frame; a moveStep of 12 with dt 50 gives 6 pixels, while any
            // dt below 9 gives 0, so the player does not move that frame.
            this.step = ((moveStep) * dt) / 100;
            // Only one axis moves per frame, x first, and each branch clamps at the waypoint so
            // the equality test above is met exactly.
            if (posX < targetX) {
                direction = 2;
                posX += this.step;
                if (posX > targetX) {
                    posX = targetX;
                }
            } else if (posX > targetX) {
                direction = 1;
                posX -= this.step;
                if (posX <= targetX) {
                    posX = targetX;
                }
            } else if (posY < targetY) {
                direction = 4;
                posY += this.step;
                if (posY > targetY) {
                    posY = targetY;
                }
            } else if (posY > targetY) {
                direction = 3;
                posY -= this.step;
                if (posY < targetY) {
                    posY = targetY;
                }
            }
            if (state == 0) {
                direction = 0;
            }
        }
        // The sequence and the carried screen's animation are restarted only when the direction
        // changes, not every frame.
        if ((this.prevDirection != direction)) {
            this.animId = 1;
            this.animDirty = (1 != 0) ? true : false;
            // animArg stays -1 unless a screen of variant 0 or 1 is carried, and both variants get
            // the same value in each case below.
            this.animArg = -1;
            this.animParam = 0;
            // animId is 3 for standing, 0 for horizontal, 2 for up and 1 for down; animParam is 2
            // only for left.
            switch (direction) {
                case 0:
                    this.animId = 3;
                    if (hasScreen() && (super.screen.variant == 0)) {
                        this.animArg = 0;
                    } else if (hasScreen() && (super.screen.variant == 1)) {
                        this.animArg = 0;
                    }
                    break;
                case 1:
                    this.animId = 0;
                    if (hasScreen() && (super.screen.variant == 0)) {
                        this.animArg = 4;
                    } else if (hasScreen() && (super.screen.variant == 1)) {
                        this.animArg = 4;
                    }
                    this.animParam = 2;
                    break;
                case 2:
                    this.animId = 0;
                    if (hasScreen() && (super.screen.variant == 0)) {
                        this.animArg = 4;
                    } else if (hasScreen() && (super.screen.variant == 1)) {
                        this.animArg = 4;
                    }
                    break;
                case 3:
                    this.animId = 2;
                    if (hasScreen() && (super.screen.variant == 0)) {
                        this.animArg = 6;
                    } else if (hasScreen() && (super.screen.variant == 1)) {
                        this.animArg = 6;
                    }
                    break;
                case 4:
                    this.animId = 1;
                    if (hasScreen() && (super.screen.variant == 0)) {
                        this.animArg = 5;
                    } else if (hasScreen() && (super.screen.variant == 1)) {
                        this.animArg = 5;
                    }
                    break;
            }
            sprite.setSequence(this.animId, this.animDirty, this.animParam);
            if (hasScreen()) {
                super.screen.setAll(this.animArg, this.animParam);
            }
        }
        sprite.setOrigin(posX, (posY + 5));
        sprite.advance(dt);
        // The carried screen's frames advance each frame, with frameB advancing only while its
        // phase is 2.
        if (super.screen != null) {
            super.screen.frameA.advance(dt);
            if (super.screen.phase == 2) {
                super.screen.frameB.advance(dt);
            }
            super.screen.frameC.advance(dt);
        }
    }

    /**
     * Scratch values for update(); prevDirection holds direction as it was at the start of the
     * current call.
     */
    private int prevDirection = 0;
    private boolean moved = false;
    private int step = 0;
    private int bestSlot = 0;
    private int minRemaining = 0;
    private int animId = 0;
    private int animArg = 0;
    private int animParam = 0;
    private boolean animDirty = false;
}
