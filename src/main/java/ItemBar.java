/*
 * Acts as a special tower slot whose behaviour depends on kind. With kind 6 it is a bar of up to
 * five StatusPanel screens in the static items vector, with a static cursor index: the panels are
 * drawn in a row with a corner cursor, updated each frame, and removed with a new wave once a
 * spent panel finishes. With kind 7 it holds one screen that tick() releases after a 2000 ms
 * countdown. Other kinds defer to TowerUnit, with score bonuses added on attach. items and index
 * are static, so initItems() must run first and every ItemBar shares one bar.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemBar extends TowerUnit {

    /**
     * Drawing position reused within render().
     */
    private int slotX, slotY;
    /**
     * Whether the bar's own cursor may be drawn this frame; it is false while the cursor follows
     * the player.
     */
    private boolean highlight;
    public static Vector items;
    private static int index = 0;
    /**
     * Milliseconds left before a kind-7 bar releases its screen; being static, it is one countdown
     * shared by all ItemBar objects.
     */
    private static int cooldown = 2000;

    public static void initItems() {
        items = new Vector(5);
    }

    /**
     * dir 0 moves left only when there are at least two items; any other dir, or dir 0 with one
     * item or none, moves right. Out-of-range values wrap or clamp: with 3 items and index 2,
     * moving right gives 0 with wrap and 2 without. With no items both paths end at 0, since index
     * 1 either wraps to 0 or clamps to -1 and then to 0.
     */
    public static void moveIndex(int dir, boolean wrap) {
        if ((items.size() > 1) && (dir == 0)) {
            index--;
        } else {
            index++;
        }
        if (index >= items.size()) {
            if (wrap) {
                index = 0;
            } else {
                index = items.size() - 1;
            }
        }
        if (index < 0) {
            if (wrap) {
                index = items.size() - 1;
            } else {
                index = 0;
            }
        }
    }

    public static void clearItems() {
        items.removeAllElements();
        index = 0;
    }

    public static void moveNext(int dir) {
        moveIndex(dir, false);
    }

    /**
     * For kind 6 this clears the panel's state, removes it and moves the cursor back to 0; other
     * kinds clear their single screen. Vector.elementAt throws when i is outside items.
     */
    private boolean removeItem(int i) {
        if (super.kind == 6) {
            if (items.elementAt(i) == null) {
                return false;
            }
            ((StatusPanel) items.elementAt(i)).clearState();
            items.removeElementAt(i);
            index = 0;
            return true;
        }
        if (super.screen == null) {
            return false;
        }
        return super.clearScreen();
    }

    @Override
    public final StatusPanel getScreen() {
        if (super.kind == 6) {
            if (items.elementAt(index) != null) {
                return (StatusPanel) items.elementAt(index);
            }
            return null;
        }
        return super.screen;
    }

    @Override
    public final ScreenSlot findTarget() {
        if (super.kind == 7) {
            return this;
        }
        if ((items != null) && (items.size() > 0)) {
            return this;
        }
        return null;
    }

    @Override
    public final ScreenSlot findTargetAt(int slot) {
        if (super.kind == 7) {
            return super.findTargetAt(slot);
        }
        return null;
    }

    public final void setMode(int mode) {
        super.kind = mode;
    }

    @Override
    public final void render(Graphics g, int x, int y) {
        // The cursor is drawn as four corner pieces: drawAt for the top left, then frames 2, 1 and
        // 3 for the top right, bottom left and bottom right.
        if (super.kind == 6) {
            this.highlight = (1 != 0) ? true : false;
            // the cursor follows the player while it carries a screen
            if ((GameScreen.slotState == 1)
                    && (PlayerController.selectedSlot == 0)
                    && GameScreen.player.hasScreen()
                        && (PlayerController.phase == 0)) {
                this.highlight = (0 != 0) ? true : false;
                this.slotX = PlayerController.posX;
                this.slotY = PlayerController.posY;
                GameScreen.cursor.drawAt(g, this.slotX - (GameScreen.player.getScreen()).labelWidth / 2, this.slotY - (StatusPanel.rowOffsets[GameScreen.player.getScreen().mode]), 3);
                GameScreen.cursor.drawFrame(g, this.slotX + (GameScreen.player.getScreen()).labelWidth / 2, this.slotY - (StatusPanel.rowOffsets[GameScreen.player.getScreen().mode]), 3, 2);
                GameScreen.cursor.drawFrame(g, this.slotX - (GameScreen.player.getScreen()).labelWidth / 2, this.slotY, 3, 1);
                GameScreen.cursor.drawFrame(g, this.slotX + (GameScreen.player.getScreen()).labelWidth / 2, this.slotY, 3, 3);
            }
            // Right-aligns the row, with panels 39 pixels apart and centred in their cells; with 2
            // items, the first panel drawn is at 3 * 39 + 19 = 136 and the next at 175.
            this.slotX = (5 - items.size()) * 39 + (39 / 2);
            this.slotY = LevelManager.slotPositions[0][1];
            // Drawn from the last item backwards, so the most recently added panel is leftmost.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.elementAt(i) != null) {
                    ((StatusPanel) items.elementAt(i)).draw(g, this.slotX, this.slotY);
                    if (this.highlight
                        && (GameScreen.slotState == 1)
                        && (i == index)) {
                        GameScreen.cursor.drawAt(g, this.slotX - (((StatusPanel) items.elementAt(i)).labelWidth / 2), this.slotY - (StatusPanel.rowOffsets[((StatusPanel) items.elementAt(i)).mode]), 3);
                        GameScreen.cursor.drawFrame(g, this.slotX + (((StatusPanel) items.elementAt(i)).labelWidth / 2), this.slotY - (StatusPanel.rowOffsets[((StatusPanel) items.elementAt(i)).mode]), 3, 2);
                        GameScreen.cursor.drawFrame(g, this.slotX - (((StatusPanel) items.elementAt(i)).labelWidth / 2), this.slotY, 3, 1);
                        GameScreen.cursor.drawFrame(g, this.slotX + (((StatusPanel) items.elementAt(i)).labelWidth / 2), this.slotY, 3, 3);
                    }
                    this.slotX += 39;
                }
            }
            // With an empty bar, the cursor box is drawn at a fixed spot around x 182.
            this.slotX = 182;
            if ((items.size() == 0)
                && (GameScreen.selectedSlot == 0)
                && this.highlight) {
                GameScreen.cursor.drawAt(g, this.slotX - 4, this.slotY - 19, 3);
                GameScreen.cursor.drawFrame(g, this.slotX + 13, this.slotY - 19, 3, 2);
                GameScreen.cursor.drawFrame(g, this.slotX - 4, this.slotY, 3, 1);
                GameScreen.cursor.drawFrame(g, this.slotX + 13, this.slotY, 3, 3);
            }
        } else if (hasScreen()) {
            super.screen.draw(g, LevelManager.slotPositions[10][0], LevelManager.slotPositions[10][1]);
        }
    }

    @Override
    public final boolean clearScreen() {
        return removeItem(index);
    }

    @Override
    public final boolean attach(StatusPanel panel) {
        // replayStage() runs even when the panel is then refused.
        panel.replayStage();
        if (super.kind == 6) {
            if (items.size() < 5) {
                items.addElement(panel);
                panel.setState(this);
                return (1 != 0) ? true : false;
            }
            return (0 != 0) ? true : false;
        }
        // For example, with pendingScore 15 and a mode 4 panel with a full gauge, doubling gives
        // 30 and the full gauge adds 10 for 40. The +10 is added whether or not super.attach
        // succeeded.
        boolean result = super.attach(panel);
        if (result) {
            if ((panel.mode == 4) || (panel.mode == 5)) {
                pendingScore = pendingScore << 1;
            }
        }
        if (panel.getGauge() == StatusPanel.maxGauge) {
            pendingScore += 10;
        }
        return result;
    }

    @Override
    public final void renderFloatingText(Graphics g, int x, int y) {
        if ((super.kind == 7) && (super.showText)) {
            if (super.screen != null) {
                if (super.screen.getGauge() == StatusPanel.maxGauge) {
                    LevelManager.drawMessage(g, ResourceLoader.getString(570360454));
                }
            }
        }
        super.renderFloatingText(g, x, y);
    }

    @Override
    public final boolean hasScreen() {
        if (super.kind == 6) {
            return items.size() != 0;
        }
        return super.hasScreen();
    }

    @Override
    final void tick(int dt) {
        if (super.kind == 7) {
            // cooldown counts down only while a screen is held, because && skips the subtraction
            // otherwise, and it resets to 2000 after each release.
            if (hasScreen()
                && (cooldown -= dt) <= 0) {
                LevelManager.releasePanel(super.screen);
                // For kind 7, removeItem goes on to TowerUnit.clearScreen.
                removeItem(index);
                cooldown = 2000;
            }
        }
        tickText(dt);
    }

    @Override
    public final void updateScreen(int dt) {
        if (super.kind == 6) {
            for (int i = 0; i < items.size(); i++) {
                if (items.elementAt(i) != null) {
                    // A spent panel either finishes, and is then released, removed and counted as
                    // a wave, or is paused and still updated below.
                    if (((StatusPanel) items.elementAt(i)).getGauge() <= 0) {
                        if (((StatusPanel) items.elementAt(i)).consumeFinish()) {
                            LevelManager.releasePanel((StatusPanel) items.elementAt(i));
                            removeItem(i);
                            GameScreen.addWave();
                            // removeItem shifts later panels down, so i is stepped back to visit
                            // the panel now at i.
                            i--;
                            continue;
                        }
                        ((StatusPanel) items.elementAt(i)).pause();
                    }
                    ((StatusPanel) items.elementAt(i)).update(dt);
                }
            }
        } else {
            super.updateScreen(dt);
        }
    }
}
