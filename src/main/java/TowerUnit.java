/*
 * Runs one service station. attach checks a panel against the station kind and sets a score scaled
 * by the gauge and a service time from the table, mode and character type. tick counts that time
 * down, then passes the kind to the panel's handleKey. render draws the panel, bars, markers and
 * multiplier label, and cashOutScore pays the rounded score and starts the rising text. From level
 * 3 a station is elite and splits into two sides: this object takes variant 0 panels and a partner
 * built by init takes variant 1. init must run before setKind.
 */
import javax.microedition.lcdui.Graphics;

public class TowerUnit extends ScreenSlot {
  /**
   * Shared by every station; set once comboTimer reaches 30000 in a kind 5 tick, and cleared with
   * the timer when comboReset is raised.
   */
  public static boolean levelUpReady;
  private static Sprite selectSprite;
  private static Sprite hoverSprite;
  private static Sprite lockSprite;
  private static Sprite unlockSprite;
  private int spriteOffsetX;
  private int spriteOffsetY;
  /**
   * -1 means no kind is assigned; the constructor and reset both use it.
   */
  int kind;
  /**
   * Variant of the panel attached last, or -1; attach compares the next panel with it to grow
   * hitStreak.
   */
  int lastSide;
  int level;
  int maxLevel;
  public int remainingTime;
  public int pendingScore;
  private int hitStreak;
  public static int comboTimer;
  public static boolean comboReset;
  private int textTimer;
  public boolean showText;
  private int multiplier;
  private int spriteIndex;
  private int timeFactor;
  private int serviceTime;
  /**
   * Zero means not yet computed, so computeOffsetX recomputes on every call when the real offset
   * is 0, as for kind 2 at level 2.
   */
  private int cachedOffsetX;
  private int cachedOffsetY;
  private int anchorX;
  private int scoreStep;
  private int bonusScore;
  boolean isActive;
  /**
   * Sequence index given to progressBar when service starts; stays -1 for kinds that do not start
   * the bars.
   */
  private int pendingAction;
  private boolean startsBars;
  /**
   * Second side of an elite station, created by init; its own partner stays null, so forwarding
   * stops after one step.
   */
  public TowerUnit partner;
  private SpriteAnimator timerBar;
  private SpriteAnimator progressBar;
  private SpriteAnimator gaugeBar;
  /**
   * True when the attached panel matched the station and service started; render then shows the
   * lock sprite and gauge instead of the unlock sprite.
   */
  private boolean hasDrawnBar;
  private boolean isHighlighted;
  private boolean showTarget;
  /**
   * -1 makes renderFloatingText take the y it is given on its next draw; tickText then moves it up
   * one pixel per tick.
   */
  private int textY;
  private int labelOffsetX;
  private int labelOffsetY;
  private int barX;
  private int totalTime;
  private int barStep;
  private int multiplierBonus;

  /**
   * multiplier starts at 0 here while reset sets it to 1; render shows the label only above 1, so
   * neither value draws it.
   */
  public TowerUnit() {
    kind = -1;
    lastSide = -1;
    level = 0;
    maxLevel = 0;
    hitStreak = 1;
    textTimer = 0;
    showText = false;
    multiplier = 0;
    timeFactor = 0;
    serviceTime = 0;
    pendingAction = -1;
    startsBars = false;
    textY = -1;
    labelOffsetX = 0;
    labelOffsetY = 0;
    barX = 0;
    barStep = 0;
    multiplierBonus = 0;
  }

  /**
   * Starts from a clean state via reset. When the level makes the station elite and deferred is
   * false, the partner is configured with deferred true, which ends the recursion after one step.
   * The main side then gets the hover marker and the partner the select marker. partner and both
   * bars must already exist, so init has to run first.
   */
  private void applyKind(int kind, int spriteIndex, int level, boolean deferred) {
    reset();
    this.kind = kind;
    this.spriteIndex = spriteIndex;
    this.level = level;
    isHighlighted = false;
    showTarget = false;
    maxLevel = LevelManager.stationMaxLevels[this.spriteIndex];
    if (isElite()) {
      if (!deferred) {
        partner.applyKind(kind, spriteIndex, level, true);
        showTarget = true;
      } else {
        isHighlighted = true;
      }
    }
    // Marks the level as ending; attach checks this before sending a panel to slot 3.
    if (kind == 3) {
      LevelManager.levelOver = true;
    }
    progressBar.setOrigin(LevelManager.slotPositions[spriteIndex][0], LevelManager.slotPositions[spriteIndex][1]);
    timerBar.setOrigin(LevelManager.slotPositions[spriteIndex][0], LevelManager.slotPositions[spriteIndex][1]);
  }

  /**
   * Builds this station's three bar animators, each after loading its tile bank. The four marker
   * sprites are static, so only the first station to get here loads them and later ones share
   * them. Only the main side passes true, so a partner gets no partner of its own.
   */
  private void initSprites(boolean withPartner) {
    progressBar = new SpriteAnimator();
    timerBar = new SpriteAnimator();
    gaugeBar = new SpriteAnimator();
    TileData.load(3, 0);
    progressBar.setBankAndFrame(3, 0);
    TileData.load(2, 0);
    timerBar.setBankAndFrame(2, 0);
    TileData.load(4, 0);
    gaugeBar.setBankAndFrame(4, 0);
    gaugeBar.setSequence(0, true, 0);
    if (selectSprite == null) {
      selectSprite = new Sprite(ResourceLoader.getBytes(33554997));
      hoverSprite = new Sprite(ResourceLoader.getBytes(33555074));
    }
    if (lockSprite == null) {
      lockSprite = new Sprite(ResourceLoader.getBytes(33555073));
      unlockSprite = new Sprite(ResourceLoader.getBytes(33554974));
    }
    if (withPartner) {
      partner = new TowerUnit();
      partner.initSprites(false);
    }
  }

  /**
   * Picks a per-kind, per-level pixel offset for drawing the panel and keeps it in cachedOffsetX
   * until reset or upgradeTo clears it. Only level 3 with a partner gives -8; any other level
   * above 2 gives 8. Kinds outside 0 to 4 give 0.
   */
  private int computeOffsetX() {
    spriteOffsetX = 0;
    if (cachedOffsetX != 0) {
      spriteOffsetX = cachedOffsetX;
    } else if (kind == 0) {
      if (level == 0) spriteOffsetX = 8;
      else if (level == 1) spriteOffsetX = 4;
      else if (level == 2) spriteOffsetX = 9;
      else if (level == 3 && hasPartner()) spriteOffsetX = -8;
      else spriteOffsetX = 8;
    } else if (kind == 1) {
      if (level == 0) spriteOffsetX = 1;
      else if (level == 1) spriteOffsetX = 7;
      else if (level == 2) spriteOffsetX = 9;
      else if (level == 3 && hasPartner()) spriteOffsetX = -8;
      else spriteOffsetX = 8;
    } else if (kind == 2) {
      if (level == 0) spriteOffsetX = 10;
      else if (level == 1) spriteOffsetX = 9;
      else if (level == 2) spriteOffsetX = 0;
      else if (level == 3 && hasPartner()) spriteOffsetX = -8;
      else spriteOffsetX = 8;
    } else if (kind == 4) {
      spriteOffsetX = -5;
    } else if (kind == 3) {
      spriteOffsetX = -1;
    }
    cachedOffsetX = spriteOffsetX;
    return spriteOffsetX;
  }

  /**
   * Same scheme as computeOffsetX for the vertical offset, cached in cachedOffsetY; here the
   * partnered level 3 case gives the same value as the fallback for each kind.
   */
  private int computeOffsetY() {
    spriteOffsetY = 0;
    if (cachedOffsetY != 0) {
      spriteOffsetY = cachedOffsetY;
    } else if (kind == 0) {
      if (level == 0) spriteOffsetY = 5;
      else if (level == 1) spriteOffsetY = 7;
      else if (level == 2) spriteOffsetY = 9;
      else if (level == 3 && hasPartner()) spriteOffsetY = 5;
      else spriteOffsetY = 5;
    } else if (kind == 1) {
      if (level == 0) spriteOffsetY = 5;
      else if (level == 1) spriteOffsetY = 8;
      else if (level == 2) spriteOffsetY = 5;
      else if (level == 3 && hasPartner()) spriteOffsetY = 8;
      else spriteOffsetY = 8;
    } else if (kind == 2) {
      if (level == 0) spriteOffsetY = 11;
      else if (level == 1) spriteOffsetY = 5;
      else if (level == 2) spriteOffsetY = 9;
      else if (level == 3 && hasPartner()) spriteOffsetY = 8;
      else spriteOffsetY = 8;
    } else if (kind == 4) {
      spriteOffsetY = -3;
    } else if (kind == 3) {
      spriteOffsetY = -4;
    }
    cachedOffsetY = spriteOffsetY;
    return spriteOffsetY;
  }

  public final int getLevel() {
    return level;
  }

  /**
   * Returns the slot holding a panel ready for pickup. Kind 4 returns itself whenever it holds a
   * panel; other kinds need an idle panel whose current slot is not 7. An elite main side with
   * nothing to offer asks its partner.
   */
  public ScreenSlot findTarget() {
    if (kind == 4) return hasScreen() ? this : null;
    if (!isActive && hasScreen() && !(super.screen.currentSlot() == 7)) return this;
    if (isElite() && hasPartner()) {
      return partner.findTarget();
    }
    return null;
  }

  /**
   * Returns this slot when a new panel can be placed on the given side. For an elite main side,
   * index 0 means its own side and any other index goes to the partner, which answers only for
   * index 1. A non-elite station ignores the index.
   */
  public ScreenSlot findTargetAt(int index) {
    if (isElite()) {
      if (hasPartner()) {
        if (index == 0) {
          if (!isActive && !hasScreen()) return this;
          return null;
        }
        return partner.findTargetAt(index);
      }
      if (isActive || hasScreen()) return null;
      if (index == 1) return this;
      return null;
    }
    if (isActive || hasScreen()) return null;
    return this;
  }

  public final void setKind(int kind, int spriteIndex, int level) {
    applyKind(kind, spriteIndex, level, false);
  }

  /**
   * The lock sprite and gauge mark a waiting panel that was served, the unlock sprite one that did
   * not match. An elite main side draws 10 left and its partner, given that x, adds 20, so with x
   * 100 the sides land at 90 and 110.
   */
  public void render(Graphics g, int positionX, int positionY) {
    if (hasScreen() && !isActive) {
      if (hasDrawnBar) {
        lockSprite.drawAt(g, anchorX, LevelManager.slotPositions[spriteIndex][1] - 15, 3);
        gaugeBar.setOrigin(positionX, positionY);
        gaugeBar.draw(g);
      } else {
        unlockSprite.drawAt(g, anchorX, LevelManager.slotPositions[spriteIndex][1] - 15, 3);
      }
    }
    if (isElite()) {
      if (hasPartner()) {
        positionX -= 10;
      } else if (level >= 3 && partner == null) {
        positionX += 20;
      }
    }
    if (super.screen != null) {
      // Kinds 3 and 4 keep drawing the panel while it exits; other kinds switch to the slots,
      // value and progress bar view.
      if (!super.screen.exiting || kind == 4 || kind == 3) {
        super.screen.draw(g, computeOffsetX() + positionX, computeOffsetY() + positionY);
      }
      if (super.screen.exiting && kind != 4 && kind != 3) {
        super.screen.drawSlots(g, computeOffsetX() + positionX, computeOffsetY() + positionY, true);
        super.screen.drawValue(g, computeOffsetX() + positionX, computeOffsetY() + positionY);
        progressBar.draw(g);
      }
      if (super.screen.exiting && kind != 4) timerBar.draw(g);
    }
    labelOffsetX = GameScreen.slotSprites[spriteIndex].getWidth() / 2 - 5;
    labelOffsetY = GameScreen.slotSprites[spriteIndex].getHeight() / 2;
    // With a sprite 40 wide the offset starts at 15. The main side takes 5 off, giving 10, while
    // the partner side turns it into -15 + 5 = -10, which moves its marker right of x instead of
    // left.
    if (isElite()) {
      if (hasPartner()) labelOffsetX -= 5;
      else labelOffsetX -= (labelOffsetX << 1) - 5;
    }
    if (isHighlighted) {
      selectSprite.drawAt(g, positionX - labelOffsetX, labelOffsetY + positionY, Graphics.HCENTER | Graphics.BOTTOM);
    } else if (showTarget) {
      hoverSprite.drawAt(g, positionX - labelOffsetX, labelOffsetY + positionY, Graphics.HCENTER | Graphics.BOTTOM);
    }
    if (multiplier > 1) {
      // The label sits above the marker, lifted by the select sprite's height even when the hover
      // sprite is the one shown.
      GameScreen.font.drawStringAligned(g, "x" + multiplier, positionX - labelOffsetX, labelOffsetY + positionY - selectSprite.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
    }
    if (isElite() && hasPartner()) partner.render(g, positionX, positionY);
  }

  /**
   * Kind 4 sets its panel's speed to 3 in attach, so before the base class detaches, this restores
   * speed 1 and clears the special and exiting flags.
   */
  @Override
  public boolean clearScreen() {
    if (kind == 4) {
      if (super.screen != null) {
        super.screen.computeSpeed(1);
        super.screen.special = false;
        super.screen.exiting = false;
      }
      isActive = false;
    }
    return super.clearScreen();
  }

  /**
   * Kind 4 accepts any variant. For an elite main side, either its own idle panel or the partner's
   * waiting one must have the variant; the partner checks only its own panel.
   */
  @Override
  public final boolean canHandle(int variant) {
    if (kind == 4) return true;
    if (!isElite()) return super.canHandle(variant);
    if (hasPartner()) {
      if (!isActive && hasScreen() && super.screen.getVariant() == variant) return true;
      return partner.findTarget() != null && partner.screen.getVariant() == variant;
    }
    return findTarget() != null && super.screen != null && super.screen.getVariant() == variant;
  }

  /**
   * An elite main side keeps variant 0 panels and hands the rest to the partner, which rejects
   * anything but variant 1. Once the panel is attached, the result is true whether or not service
   * started.
   */
  @Override
  public boolean attach(StatusPanel screen) {
    if (isElite()) {
      if (hasPartner()) {
        if (screen.getVariant() != 0) return partner.attach(screen);
        if (!super.attach(screen)) return false;
      } else {
        if (screen.getVariant() != 1) return false;
        if (!super.attach(screen)) return false;
      }
    } else if (!super.attach(screen)) return false;
    super.screen.replayStage();
    remainingTime = 0;
    totalTime = 0;
    // Service starts only when the panel's current slot equals the kind; kind 4 serves any panel.
    if (screen.currentSlot() == kind || kind == 4) {
      if (kind == 3) super.screen.resetSequence(kind);
      isActive = true;
      pendingAction = -1;
      startsBars = false;
      // Kinds 0 to 3 run the bars, though kind 3 animates only the timer bar.
      if (kind == 0 || kind == 1 || kind == 2 || kind == 3) {
        pendingAction = 0;
        startsBars = true;
      }
      if (startsBars) {
        timerBar.setSequence(0, true, 0);
        if (kind != 3) progressBar.setSequence(pendingAction, true, 0);
      }
      pendingScore = 0;
      if (kind == 4) {
        super.screen.computeSpeed(3);
      } else {
        scoreStep = GameConfig.levelBonus;
        // The reward is scaled by the gauge before the increment below. For example, with
        // rewardBase 100, gauge 2 and maxGauge 4, the reward is 50.
        scoreStep = scoreStep * super.screen.getGauge() / StatusPanel.maxGauge;
        pendingScore += scoreStep;
        int animTime = 0;
        // Kinds below 6 take their time from timeTable by kind and level; other kinds use a fixed
        // 5000.
        if (kind < 6) {
          timeFactor = 100;
          if (super.screen != null) timeFactor = GameConfig.breedTf[super.screen.mode];
          // For example, a time of 3000 with timeFactor 100 gives 3000, and characterType 1 then
          // removes a fifth, giving 2400.
          serviceTime = GameConfig.timeTable[kind][level] * timeFactor / 100;
          if (GameScreen.characterType == 1) {
            serviceTime -= serviceTime / 5;
          }
          animTime = serviceTime;
        } else {
          animTime = 5000;
        }
        remainingTime = animTime;
        totalTime = animTime;
        // Each served panel raises its gauge by one, except under kind 7; the gauge is compared
        // with maxGauge below when choosing slot 3.
        if (kind != 7) {
          super.screen.setGauge(super.screen.getGauge() + 1);
        }
        // A non-elite station marks the side by variant: hover marker for variant 0, select marker
        // for any other.
        if (!isElite()) {
          if (super.screen.getVariant() == 0) {
            isHighlighted = false;
            showTarget = true;
          } else {
            isHighlighted = true;
            showTarget = false;
          }
        }
        // Serving the same variant twice in a row grows hitStreak and shows dialog 128; a switch
        // resets the streak and multiplier to 1.
        if (lastSide == super.screen.getVariant()) {
          hitStreak++;
          GameScreen.showDialog(128);
        } else {
          hitStreak = 1;
          multiplier = 1;
        }
      }
      hasDrawnBar = true;
      lastSide = super.screen.getVariant();
      // Kind 4 keeps its panel's queue.
      if (kind != 4) super.screen.clearQueue();
      super.screen.beginExit();
      // When the panel's current slot is -1, it goes to slot 3 if the level is over and its gauge
      // is full, at most once per panel through finished, and to slot 7 otherwise, which
      // findTarget skips.
      if (screen.currentSlot() == -1) {
        if (LevelManager.levelOver && !screen.finished && super.screen.getGauge() >= StatusPanel.maxGauge) {
          screen.pushSlot(3);
          screen.finished = true;
        } else {
          screen.pushSlot(7);
        }
      }
    } else {
      // A panel that does not match stays attached but idle; render shows it with the unlock
      // sprite.
      hasDrawnBar = false;
    }
    return true;
  }

  public final int getMaxLevel() {
    return maxLevel;
  }

  /**
   * Finds which side of an elite station holds a waiting panel of the given variant. The main side
   * answers only for its own matching panel; the partner's panel counts only when the partner has
   * a kind. The partner itself always returns null.
   */
  public final ScreenSlot findPartnerFor(int variant) {
    if (!isElite()) return findTarget();
    if (hasPartner()) {
      if (super.screen != null && super.screen.getVariant() == variant) {
        if (!isActive && hasScreen()) return this;
        return null;
      }
      if (partner.screen != null && partner.kind != -1 && partner.screen.getVariant() == variant) {
        return partner.findTarget();
      }
      return null;
    }
    return null;
  }

  /**
   * Kind 5 shows a fixed text instead of the score. The score text's centre is kept at most 20
   * pixels from the right edge by clamping x.
   */
  public void renderFloatingText(Graphics g, int x, int y) {
    if (showText) {
      if (textY < 0) textY = y;
      if (kind == 5) {
        String label = ResourceLoader.getString(570360396);
        GameScreen.font.drawStringAligned(g, label, x, textY, Graphics.HCENTER | Graphics.VCENTER);
      } else {
        GameScreen.font.drawStringAligned(g, "+" + pendingScore, GraphicsUtil.min(x, GameMain.screenWidth - 20), textY, Graphics.HCENTER | Graphics.VCENTER);
      }
    }
  }

  /**
   * Returns 0 at the top level and for kinds 6 and up; otherwise the cost of the next level, so
   * level 1 reads costTable[kind][2].
   */
  public final int getUpgradeCost() {
    if (!(level == maxLevel) && kind < 6) return GameConfig.costTable[kind][level + 1];
    return 0;
  }

  public final void init() {
    initSprites(true);
  }

  /**
   * Recomputes bar positions on every call: an elite main side moves the progress bar 10 and the
   * timer 30 left of the slot, the partner side moves them right, and a plain station moves the
   * timer 20 right. While active it counts remainingTime down by deltaCs and, on reaching zero,
   * goes idle and passes the kind to the panel's handleKey.
   */
  void tick(int deltaCs) {
    barX = LevelManager.slotPositions[spriteIndex][0];
    anchorX = barX;
    if (isElite()) {
      if (hasPartner()) {
        barX -= 10;
        anchorX -= 30;
      } else {
        barX += 10;
        anchorX += 30;
      }
    } else {
      anchorX += 20;
    }
    if (isActive && kind != 4) {
      if (kind != 3) {
        progressBar.setOrigin(barX, LevelManager.slotPositions[spriteIndex][1] + 10);
        progressBar.advance(deltaCs);
      }
      timerBar.setOrigin(anchorX, LevelManager.slotPositions[spriteIndex][1] - 15);
      barStep = deltaCs;
      // Scale the bar animation so it spans the whole active time
      if (totalTime > 0) {
        // Scales the bar step so the timer bar reaches its end just as remainingTime hits zero.
        // For example, with length 1000, totalTime 5000 and deltaCs 50, the step is 10. Integer
        // division truncates, so very short ticks can give a step of 0.
        barStep = timerBar.getTotalLength() * deltaCs / totalTime;
      }
      timerBar.advance(barStep);
      if (kind != 4) {
        remainingTime -= deltaCs;
        if (remainingTime <= 0) {
          isActive = false;
          remainingTime = 0;
          super.screen.handleKey(kind);
        }
      }
    } else if (hasScreen() && hasDrawnBar) {
      gaugeBar.advance(deltaCs);
    }
    tickText(deltaCs);
    if (kind == 5) {
      // Flag becomes ready once 30000 time units have accumulated
      if (comboTimer < 30000 && (comboTimer += deltaCs) >= 30000) {
        levelUpReady = true;
      }
      // A raised comboReset clears the timer and flag in the same tick, even right after the flag
      // was set.
      if (comboReset) {
        comboTimer = 0;
        levelUpReady = false;
        comboReset = false;
      }
    }
    // The partner ticks after the main side, with the same delta.
    if (isElite() && hasPartner()) partner.tick(deltaCs);
  }

  public final boolean isReady() {
    return hasDrawnBar;
  }

  public final int getHitStreak() {
    return hitStreak;
  }

  /**
   * Clears the service state of this side and of the partner but keeps level, maxLevel,
   * spriteIndex and the bars. The panel reference is dropped without clearScreen, and cached
   * offsets are cleared so the next kind recomputes them.
   */
  public final void reset() {
    kind = -1;
    if (super.screen != null) super.screen = null;
    lastSide = -1;
    remainingTime = 0;
    totalTime = 0;
    isActive = false;
    hitStreak = 1;
    pendingScore = 0;
    textTimer = 0;
    showText = false;
    multiplier = 1;
    isHighlighted = false;
    showTarget = false;
    cachedOffsetX = 0;
    cachedOffsetY = 0;
    if (hasPartner()) {
      partner.kind = -1;
      if (partner.screen != null) partner.screen = null;
      partner.lastSide = -1;
      partner.remainingTime = 0;
      partner.totalTime = 0;
      partner.isActive = false;
      partner.hitStreak = 1;
      partner.pendingScore = 0;
      partner.textTimer = 0;
      partner.showText = false;
      partner.multiplier = 1;
      partner.isHighlighted = false;
      partner.showTarget = false;
      partner.cachedOffsetX = 0;
      partner.cachedOffsetY = 0;
    }
  }

  @Override
  public void updateScreen(int deltaCs) {
    super.updateScreen(deltaCs);
    // The partner updates after the main side.
    if (isElite() && hasPartner()) partner.updateScreen(deltaCs);
  }

  public final boolean isElite() {
    // Elite status depends only on level; whether a partner exists is checked separately by
    // hasPartner.
    return level >= 3;
  }

  final int getSpriteWidth() {
    return GameScreen.slotSprites[spriteIndex].getWidth();
  }

  /**
   * Rounds pendingScore to a multiple of 5 before paying it: 12 becomes 15, 11 becomes 10. Kind 5
   * pays nothing and only starts its text, and a score of zero shows nothing.
   */
  final void cashOutScore() {
    if (kind == 5) {
      showText = true;
      textY = -1;
    } else if (pendingScore > 0) {
      pendingScore = pendingScore / 5 * 5 + (pendingScore % 5 >= 2 ? 5 : 0);
      GameScreen.addScore(pendingScore);
      showText = true;
      textY = -1;
      LevelManager.resetMessage();
    }
  }

  /**
   * Levels above maxLevel are ignored. Any rise that ends at 3 or above reconfigures the partner;
   * if this side holds a variant 1 panel, the panel with its timers, streak and score moves to the
   * partner, which owns variant 1 in attach, and this side is cleared. Cached offsets are cleared
   * because they depend on level.
   */
  public final void upgradeTo(int level) {
    if (level > maxLevel) return;
    if (level > this.level && level >= 3) {
      isHighlighted = false;
      showTarget = true;
      partner.applyKind(kind, spriteIndex, level, true);
      if (hasScreen() && super.screen.getVariant() == 1) {
        partner.lastSide = lastSide;
        partner.remainingTime = remainingTime;
        partner.totalTime = totalTime;
        partner.isActive = isActive;
        partner.hitStreak = hitStreak;
        partner.pendingScore = pendingScore;
        partner.textTimer = textTimer;
        partner.showText = showText;
        partner.multiplier = multiplier;
        partner.isHighlighted = true;
        partner.showTarget = false;
        showTarget = true;
        isHighlighted = false;
        // Read before the partner's bar is restarted, so the partner can resume at this bar's
        // segment.
        int timerSegment = timerBar.getSegmentIndex();
        partner.timerBar.setSequence(0, true, 0);
        // Seeking to the same segment keeps the moved timer bar at its current progress.
        partner.timerBar.seek(timerSegment);
        partner.hasDrawnBar = hasDrawnBar;
        partner.progressBar.setSequence(0, true, 0);
        partner.screen = super.screen;
        super.screen = null;
        lastSide = -1;
        remainingTime = 0;
        isActive = false;
        hitStreak = 1;
        pendingScore = 0;
        textTimer = 0;
        showText = false;
        multiplier = 1;
        timerBar.reverse();
        progressBar.reverse();
      }
    }
    this.level = level;
    cachedOffsetX = 0;
    cachedOffsetY = 0;
  }

  public final boolean hasPartner() {
    return level >= 3 && partner != null;
  }

  final int getSpriteHeight() {
    return GameScreen.slotSprites[spriteIndex].getHeight();
  }

  /**
   * The text lives until textTimer reaches 1500, rising one pixel per tick; the tick that crosses
   * 1500 still leaves it shown and the next hides it.
   */
  protected final void tickText(int deltaCs) {
    if (showText) {
      if (textTimer >= 1500) {
        showText = false;
        textTimer = 0;
      } else {
        textTimer += deltaCs;
        textY--;
      }
    }
  }

  /**
   * Always adds 10 points and 10 gold earned whatever the amount; amount only counts toward
   * goldSpent.
   */
  public final void addBonus(int amount) {
    bonusScore = 10;
    GameScreen.goldSpent += amount;
    GameScreen.goldEarned += bonusScore;
    pendingScore += bonusScore;
  }

  /**
   * Adds 10 points per multiplier step, so 3 adds 30; the stored value shows as a label once above
   * 1.
   */
  public final void setMultiplier(int multiplier) {
    multiplierBonus = multiplier * 10;
    pendingScore += multiplierBonus;
    this.multiplier = multiplier;
  }

  static {
    levelUpReady = false;
    comboTimer = 0;
    comboReset = false;
  }
}
