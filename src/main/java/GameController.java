/*
 * Drives the front end of a MIDP game as a numbered state machine: boot and loading, a splash
 * animation, the menus, and the confirmation and demo-limit prompts. Any state of 100 or more is
 * handed to GameScreen. update(delta) runs once per tick, reads the keys, works out an event
 * number and passes it to updateState. updateState runs exit work for the old state, may remap the
 * target, sets up the new screen and then stores it in state. Menus are built through
 * StateHandler.dispatch into renderState, which update and paint later pass back to dispatch to
 * tick and draw them. A stack of packed state and cursor pairs lets a back target return to the
 * previous menu with its cursor, and all of this state is static and shared by every method.
 */
import javax.microedition.lcdui.Graphics;

public final class GameController {

    /**
     * Handle returned by StateHandler.dispatch when a menu is built. Index 0 holds the item ids
     * and index 1 the int array whose slot 3 is the cursor; pushState and update read both. It is
     * only ever reassigned, so after a screen that builds no menu it still refers to the last menu
     * built.
     */
    private static Object[] renderState;

    /**
     * State entered when the state 40 confirmation is answered with item 570360461; leaving 40
     * resets it to 0.
     */
    private static int returnState;
    /**
     * Whether the last state 40 answer was item 570360461; states 7 and 8 read it to set the sound
     * flags.
     */
    private static boolean answeredYes;
    /**
     * Milliseconds counted during gameplay while KeyInput.activeBarHeight is positive; see the
     * gameplay branch of update.
     */
    private static int barHideTimer;

    /**
     * Where paint draws currentImage in states 9 to 11 and where the bands of state 13 start.
     * update resets both to originX and originY at the start of every tick.
     */
    private static int drawX, drawY;
    /**
     * Set on entering state 9. slideDistance is half of screen width plus splash width, and
     * splashTop is the top edge that centres the splash vertically.
     */
    private static int slideDistance, splashTop;

    /**
     * Milliseconds elapsed in states 9 and 13, but the index of the shown card in state 10.
     */
    private static int progress;

    private static int originX, originY;

    /**
     * Card sprites loaded so far by initGame; together with ResourceLoader.loadCount it gives the
     * percentage shown in state 12.
     */
    private static int loadedCount;
    /**
     * Set to 59 by initGame; state 12 divides by totalSteps + 1, so the divisor is 60.
     */
    private static int totalSteps;
    /**
     * Next entry of cards to show in state 14; it goes back to 0 once the cards run out.
     */
    private static int cardIndex;
    /**
     * Holds the three splash pieces during states 9 and 10. initGame then replaces them with the
     * sprites it loads, which state 14 shows one at a time.
     */
    private static Sprite[] cards;
    public static Sprite titleImage;
    public static GameFont font;

    /**
     * Text shown by state 43; whether it equals GameMain.timeExpiredText decides how that prompt
     * handles back and its answer.
     */
    private static String promptText;
    public static Sprite notice;

    /**
     * Text put in place of %0s in state 45, and the value copied to GameMain.platformUrl in state
     * 46. Entering the main menu clears it.
     */
    private static String messageArg;

    private static Sprite splash;

    private static Sprite currentImage;

    /**
     * Event sent when the upgrade prompt of target 42 gets the other answer. The main menu sets it
     * to 1, the back target, and state 43 sets it to 48.
     */
    private static int pendingReturn;

    private static Sprite logo;

    /**
     * Whether the main menu sound has been dealt with. resetMenuReady, state 5 and the quit item
     * of state 39 clear it, so the next entry to 18 plays the sound when effects are on.
     */
    private static boolean menuReady;

    /**
     * Prompt texts. Entry 0 is the raw message for state 40, entries 1 and 2 are its halves split
     * at '|', and entry 3 is the demo menu text read in state 4. resolveLabels turns a negative
     * item id -n into labels[n].
     */
    public static final String[] labels = new String[7];

    /**
     * Only the very first entry to state 18 skips the menu sound.
     */
    private static boolean firstMenuEntry = true;

    /**
     * Set when the time-expiry prompt of state 43 is answered. While set, back on a non-empty
     * stack gives no event, and the soft keys do not get the bit 2 that updateState adds for a
     * non-empty stack.
     */
    private static boolean cancelled = false;

    /**
     * Current state; values of 100 or more belong to GameScreen. It starts at 2, which paint shows
     * as the "..." screen and which update moves to 3 without loading anything.
     */
    public static int state = 2;

    /**
     * State entered when the state 40 confirmation gets the other answer. Leaving 40 resets it to
     * 1, the back target.
     */
    private static int nextState = 1;
    // Each entry holds the menu cursor in the high 16 bits and the state in the low 16 bits.
    private static int[] stateStack = new int[10];
    /**
     * Entries used in stateStack. Several targets set it to 0 or 1, and that decides whether back
     * pops or is handled by the state itself.
     */
    private static int stackDepth = 0;

    /**
     * World and level read from the save record in state 19, or 1 and 1 when there is none. They
     * bound which rows of states 20 and 24 can be picked.
     */
    private static int currentWorld = 0;
    private static int currentLevel = 0;

    /**
     * Argument arrays reused for the tick call (action 3) and the paint call (action 2) to
     * StateHandler.dispatch, so those calls create no new arrays. Slot 0 of the int array in
     * tickArgs receives the delta.
     */
    private static final Object[] tickArgs = new Object[] {new int[1]};
    private static final Object[] paintArgs = new Object[1];

    /**
     * soundPromptShown is set while the opening sound question is up and makes state 40 centre its
     * box. demoStarted is set by the cheat key on the main menu.
     */
    public static boolean soundPromptShown = false;
    public static boolean demoStarted = false;

    /**
     * The next entry to the main menu will then play its sound when effects are on.
     */
    public static final void resetMenuReady() {
        menuReady = false;
    }

    /**
     * Order matters here. Input is locked until the next paint, exit work for the old state runs,
     * the target may be remapped, and then the new screen is set up. state is assigned last, so
     * setup code can still test the old state, as 31 and 32 do for 38. Targets of 100 or more go
     * to GameScreen.enterState with the stack cleared and skip the soft-key update.
     */
    public static void updateState(int target) {
        KeyInput.inputLocked = true;

        if (GameScreen.exitRequested) {
            GameScreen.clean();
        }

        switch (state) {
            // Leaving the options menu stores whatever it toggled through GameMain.saveState.
            case 33:
                GameMain.saveState();
                break;

            // Leaving a confirmation clears its message and restores the defaults, so a later
            // prompt that sets only returnState sends its other answer to back (1).
            case 40:
                labels[0] = null;
                returnState = 0;
                nextState = 1;
                break;
        }

        // Cursor for the menu built below; it stays 0 unless a back pop restores one.
        int cursor = 0;
        switch (target) {
            // Target 6 is the opening sound question. It reuses the state 40 confirmation: item
            // 570360461 leads to 7 and the other item to 8.
            case 6:
                // The answer to this first question is kept in answeredYes. States 7 and 8 then
                // use it to switch effects on or off.
                returnState = 7;
                nextState = 8;
                labels[0] = ResourceLoader.getString(570360372);
                soundPromptShown = true;
                target = 40;
                break;

            // Starting a game in demo mode (featureFlags[2]) checks the play limit first. If there
            // is a limit and no plays are left, the expiry prompt 43 is shown; otherwise the demo
            // info 41 is shown. Without demo mode the target stays 37, and the next update sends
            // it on to 100.
            case 37:
                if (GameMain.featureFlags[2]) {

                    if (GameMain.demoPlayLimit != 0 && GameMain.demoPlaysLeft <= 0) {
                        promptText = GameMain.playExpiredText;
                        target = 43;
                        break;
                    }
                    target = 41;
                }
                break;

            // Upgrade prompt. Item 570360461 leads to 46, which hands demoUrl to
            // GameMain.platformUrl, and the other item leads to pendingReturn. The stack is set to
            // one entry, so back pops stateStack[0].
            case 42:
                messageArg = GameMain.demoUrl;

                labels[0] = GameMain.upgradePrompt;
                returnState = 46;
                nextState = pendingReturn;
                target = 40;
                stackDepth = 1;
                break;

            // When GameMain.wapType is "2", the link is confirmed first and then stored by 46. Any
            // other value goes straight to message 45.
            case 44:

                if ("2".equals(GameMain.wapType)) {
                    messageArg = GameMain.upsellUrl;
                    labels[0] = ResourceLoader.getString(570360253);
                    returnState = 46;
                    target = 40;
                    break;
                }

                target = 45;
                break;

            // Target 1 means back. Leaving the MenuScreen states 21 and 22 closes MenuScreen
            // first.
            case 1:
                if (state == 22 || state == 21)
                    MenuScreen.close();
                if (stackDepth > 0) {
                    // A pop restores the stored state as the target. The high half becomes
                    // cursor, which every menu built below passes at index 3, so the cursor
                    // comes back where it was. The unsigned shift keeps the cursor from picking up
                    // the sign bit.
                    int entry = stateStack[--stackDepth];
                    target = 0xFFFF & entry;
                    cursor = entry >>> 16;
                }
                break;

            // Each entry to 14 moves to the next card, and after the last card the cards are
            // released and the flow goes to 17. With two cards, the first two entries show
            // cards[0] and cards[1] and the third goes to 17.
            case 14:
                if (cardIndex < cards.length) {
                    currentImage = cards[cardIndex];
                    cardIndex++;
                    break;
                }
                cards = null;
                cardIndex = 0;
                currentImage = null;
                TextViewer.ready = false;
                target = 17;
                break;

            // Reached when the reset is confirmed in the options menu. Record stores 0 to 3 are
            // deleted, scores are reset, and progress returns to world 1 stage 1. The flow then
            // goes back through target 1.
            case 34:
                for (int i = 0; i < 4; i++) {
                    RecordStoreHelper.deleteStore(i);
                }
                HighScores.reset();
                GameScreen.bestStage = 1;
                GameScreen.bestWorld = 1;
                currentLevel = 1;
                currentWorld = 1;
                GameScreen.levelCleared = null;
                target = 1;
                break;

        }

        if (target >= 100) {
            stackDepth = 0;
            GameScreen.enterState(target);
        } else {

            // Titles use selectedFont by default; in this method only targets 7, 8, 23 and 40
            // switch to textFont.
            TextViewer.titleFont = TextViewer.selectedFont;
            if (target == 8 || target == 7) {
                TextViewer.titleFont = TextViewer.textFont;
            }

            // Chooses the soft key labels passed to KeyInput.updateLabels; every case below sets
            // it.
            int keyMode;
            switch (target) {
                // File picker. It lists ResourceLoader.resourceIds with mode -1, so resolveLabels
                // shows ResourceLoader.fileTitles by position, and update applies the choice.
                case 4:
                    buildView(GameMain.halfWidth, GameMain.halfHeight, 0, 240);
                    renderState = StateHandler.dispatch(0, 0, new Object[] {ResourceLoader.resourceIds, new int[] {Flags.allSet(ResourceLoader.resourceIds.length), Flags.allSet(ResourceLoader.resourceIds.length), -1, cursor}, null}, null);
                    keyMode = 1;
                    break;

                // Splash intro. cards gets two pieces cut from the splash plus the whole splash,
                // and state 10 shows them in that order after state 9 slides in the first one.
                case 9:
                    TextViewer.ready = false;
                    int splashH = splash.getHeight();
                    cards = new Sprite[3];
                    cards[0] = new Sprite(splash, 0, 60, splashH);
                    cards[1] = new Sprite(splash, 0, 79, splashH);
                    cards[2] = splash;
                    progress = 0;

                    // + binds tighter than >>, so this is half of the sum. With a screen 176 wide
                    // and a splash 120 wide, (176 + 120) >> 1 = 148.
                    slideDistance = GameMain.screenWidth + splash.getWidth() >> 1;
                    // splashTop and originX centre the splash. originY equals splashTop.
                    splashTop = (GameMain.screenHeight - splashH) / 2;
                    originX = (GameMain.screenWidth - splash.getWidth()) / 2;
                    originY = splashTop;
                    SoundPlayer.play(184549966, false);
                    keyMode = 0;
                    break;

                // Card sequence: progress becomes the index into cards and moves on each time
                // timer 1 fires.
                case 10:
                    progress = 0;
                    drawX = originX;
                    drawY = originY;
                    CooldownTimers.initDefaults();
                    keyMode = 0;
                    break;

                // The whole splash stays up for 800 ms on timer 1, or until action.
                case 11:
                    currentImage = splash;
                    CooldownTimers.start(1, 800);
                    keyMode = 0;
                    break;

                // Loading screen. The message sits one line plus 10 pixels below the splash, and
                // thread 0 is started; state 12 in update waits for it to finish.
                case 12:
                    TextViewer.setBounds(GameMain.halfWidth, originY + splash.getHeight() + font.getHeight() + 10, splash.getWidth(), 10, 16);
                    TextViewer.showMessage(ResourceLoader.getString(570360184));
                    GameMain.startThread(0);
                    keyMode = 0;
                    break;

                // Wipe. Timer 1 runs for 1000 ms while progress counts milliseconds for the bands
                // that paint draws over the splash.
                case 13:
                    progress = 0;
                    TextViewer.ready = false;
                    CooldownTimers.start(1, 1000);
                    SoundPlayer.stop();
                    SoundPlayer.play(184549962, false);
                    keyMode = 0;
                    break;

                // Shows the card picked by the remap above; when the cards have run out, the
                // target is already 17.
                case 14:
                    if (currentImage != null) {
                        TextViewer.setBounds(GameMain.halfWidth, GameMain.halfHeight, 0, 0, 816);
                        TextViewer.showPage(currentImage);
                    }
                    keyMode = 0;
                    break;

                case 17:
                    keyMode = 0;
                    break;

                // Main menu. The logo and notice sprites are loaded once and kept, and
                // releaseOnRead is on only around those two loads.
                case 18:
                    if (logo == null) {
                        ResourceLoader.releaseOnRead = true;
                        logo = new Sprite(ResourceLoader.loadResource(33555044));
                        notice = new Sprite(ResourceLoader.loadResource(587137617));
                        ResourceLoader.releaseOnRead = false;
                    }
                    TextViewer.setOverlay(logo);
                    buildView(GameMain.halfWidth, GameMain.screenHeight - KeyInput.getBarHeight() * 2, 0, 408);
                    // The booleans line up with the eight ids below. The flag of the -3 entry
                    // follows featureFlags[2] and the flag of the third entry follows
                    // featureFlags[0].
                    int menuFlags = Flags.toMask(new boolean[] {GameMain.featureFlags[2], true, GameMain.featureFlags[0], true, true, true, true, true});
                    // In demo mode the second entry uses id 570360455 instead of 570360177, and
                    // update handles both the same way. -3 shows labels[3].
                    renderState = StateHandler.dispatch(0, 0, new Object[] {new int[] {-3, GameMain.featureFlags[2] ? 570360455 : 570360177, 570360251, 570360178, 570360191, 570360192, 570360193, 570360194}, new int[] {menuFlags, menuFlags, -2, cursor}, new int[] {32767, 32767}}, null);
                    messageArg = null;
                    keyMode = 3;
                    // The main menu is the root, so the stack is emptied here.
                    stackDepth = 0;
                    // On a later entry the sound plays when menuReady was cleared and effects are
                    // on. The very first entry only marks the menu ready.
                    if (!firstMenuEntry && !menuReady && SoundPlayer.sfxEnabled) {
                        SoundPlayer.play(184549962, false);
                        menuReady = true;
                        break;
                    }
                    if (firstMenuEntry) {
                        firstMenuEntry = false;
                        menuReady = true;
                    }
                    break;

                // Mode select. Record 1 of store 1 must begin with an int equal to 1. In that case
                // the world is at byte 12, the level at byte 16, and 25 cleared counts follow from
                // byte 20, 4 bytes each, read as 5 rows of 5. For example, row 2 column 3 sits at
                // 20 + (2 * 5 + 3) * 4 = 72 and lands in levelCleared[13].
                case 19:
                    if (RecordStoreHelper.hasRecords(1)) {
                        byte[] header = RecordStoreHelper.loadRecord(1, 1);
                        if (StreamUtil.readInt(header, 0) == 1) {
                            currentWorld = StreamUtil.readInt(header, 12);
                            currentLevel = StreamUtil.readInt(header, 16);
                            int offset = 12 + 4 + 4;
                            if (GameScreen.levelCleared == null) {
                                GameScreen.levelCleared = new boolean[25];
                            }
                            for (int row = 0; row < 5; row++) {
                                int base = row * 5;
                                for (int col = 0; col < 5; col++) {
                                    int completed = StreamUtil.readInt(header, offset);
                                    GameScreen.levelCleared[base + col] = completed > 0;
                                    offset += 4;
                                }

                            }
                        } else {
                            currentWorld = 1;
                            currentLevel = 1;
                        }
                    } else {
                        currentWorld = 1;
                        currentLevel = 1;
                    }
                    buildView(GameMain.halfWidth, GameMain.screenHeight - KeyInput.activeBarHeight * 2, 0, 408);
                    int modeFlags = Flags.toMask(new boolean[] {true, true});
                    renderState = StateHandler.dispatch(0, 0, new Object[] {new int[] {570360201, 570360202}, new int[] {modeFlags, modeFlags, -2, cursor}, new int[] {570360177, 32767}}, null);
                    keyMode = 1;
                    TextViewer.resetPointer();
                    break;

                // World list with five rows. The cursor starts on currentWorld - 1, so the last
                // reached world is preselected.
                case 20:

                    int selectedWorld = currentWorld - 1;
                    TextViewer.setBounds(0, GameMain.screenHeight - KeyInput.activeBarHeight * 2, 0, 0, 393);

                    TextViewer.showListAt(new String[] {ResourceLoader.getString(570360211), ResourceLoader.getString(570360212), ResourceLoader.getString(570360213), ResourceLoader.getString(570360214), ResourceLoader.getString(570360215)}, Flags.toMask(new boolean[] {true, true, true, true, true}), ResourceLoader.getString(570360203), selectedWorld);
                    TextViewer.skipGroupRows = false;
                    keyMode = 1;
                    TextViewer.ready = true;
                    break;

                // MenuScreen text screen; in update any choice moves on to 22 and back returns.
                case 21:
                    TextViewer.ready = false;
                    MenuScreen.loadSprites();
                    MenuScreen.showText(570360221, false);
                    keyMode = 1;
                    break;

                // Two-column MenuScreen choice; update turns the answer into
                // GameScreen.characterType.
                case 22:
                    TextViewer.ready = false;
                    MenuScreen.loadSprites();
                    MenuScreen.showColumns(ResourceLoader.getString(570360208), new int[] {570360209, 570360210});
                    keyMode = 3;
                    break;

                // Difficulty list. update maps row 0 to difficulty 0, row 1 to 1 and any other row
                // to 2.
                case 23:
                    buildView(GameMain.halfWidth, GameMain.screenHeight - KeyInput.activeBarHeight * 2, 0, 408);
                    int diffFlags = Flags.toMask(new boolean[] {true, true, true});
                    renderState = StateHandler.dispatch(0, 0, new Object[] {new int[] {570360205, 570360206, 570360207}, new int[] {diffFlags, diffFlags, -2, cursor}, new int[] {570360204, 32767}}, null);
                    keyMode = 3;
                    TextViewer.titleFont = TextViewer.textFont;
                    break;

                // Stage list of 30 rows in five groups of six, each a world title followed by five
                // stage names. The cursor starts on (currentWorld - 1) * 6 + currentLevel, so
                // world 2 level 3 gives row 9, the third stage row of the second group. Only this
                // list sets skipGroupRows.
                case 24:
                    int worldStageIdx = (currentWorld - 1) * 6 + currentLevel;
                    TextViewer.setBounds(0, GameMain.screenHeight - font.getHeight(), 0, GameMain.screenHeight - KeyInput.activeBarHeight * 2 - 3, 264);

                    TextViewer.showListAt(new String[] {ResourceLoader.getString(570360211), ResourceLoader.getString(570360216), ResourceLoader.getString(570360217), ResourceLoader.getString(570360218), ResourceLoader.getString(570360219), ResourceLoader.getString(570360220), ResourceLoader.getString(570360212), ResourceLoader.getString(570360216), ResourceLoader.getString(570360217), ResourceLoader.getString(570360218), ResourceLoader.getString(570360219), ResourceLoader.getString(570360220), ResourceLoader.getString(570360213), ResourceLoader.getString(570360216), ResourceLoader.getString(570360217), ResourceLoader.getString(570360218), ResourceLoader.getString(570360219), ResourceLoader.getString(570360220), ResourceLoader.getString(570360214), ResourceLoader.getString(570360216), ResourceLoader.getString(570360217), ResourceLoader.getString(570360218), ResourceLoader.getString(570360219), ResourceLoader.getString(570360220), ResourceLoader.getString(570360215), ResourceLoader.getString(570360216), ResourceLoader.getString(570360217), ResourceLoader.getString(570360218), ResourceLoader.getString(570360219), ResourceLoader.getString(570360220)}, Flags.toMask(new boolean[] {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true}), ResourceLoader.getString(570360203), worldStageIdx);
                    TextViewer.skipGroupRows = true;
                    keyMode = 1;
                    TextViewer.ready = true;
                    break;

                case 30:
                    buildView(GameMain.halfWidth, GameMain.screenHeight - KeyInput.activeBarHeight * 2, 0, 408);
                    int boardFlags = Flags.toMask(new boolean[] {true, true});
                    renderState = StateHandler.dispatch(0, 0, new Object[] {new int[] {570360198, 570360199}, new int[] {boardFlags, boardFlags, -2, cursor}, new int[] {570360197, 32767}}, null);
                    keyMode = 1;
                    break;

                // Score table. When it is reached from 38 after a game, the stack is cleared, so
                // action in update returns to the main menu.
                case 31:
                    TextViewer.setBounds(GameMain.halfWidth, GameMain.screenHeight - font.getHeight(), GameMain.screenWidth * 3 / 4, 0, 152);
                    TextViewer.showNumbered(HighScores.highScoreNames, HighScores.highScores, ResourceLoader.getString(570360178));
                    if (state == 38) {
                        stackDepth = 0;
                        keyMode = 1;
                        break;
                    }
                    keyMode = 0;
                    break;

                case 32:
                    TextViewer.setBounds(GameMain.halfWidth, GameMain.screenHeight - font.getHeight(), GameMain.screenWidth * 3 / 4, 0, 152);
                    TextViewer.showNumbered(HighScores.bestTimeNames, HighScores.bestTimes, ResourceLoader.getString(570360178));
                    if (state == 38) {
                        stackDepth = 0;
                        keyMode = 1;
                        break;
                    }
                    keyMode = 0;
                    break;

                case 33:
                    buildMenu(-5, cursor);
                    keyMode = 4;
                    break;

                // The help and about notices share one box, which ends one selectedFont line above
                // the screen bottom.
                case 35:
                    TextViewer.setBounds(0, GameMain.screenHeight - TextViewer.selectedFont.getHeight(), 0, GameMain.screenHeight - TextViewer.selectedFont.getHeight() * 3, 264);
                    TextViewer.showNotice(StringUtil.format(ResourceLoader.getString(570360190), new String[] {ResourceLoader.getString(570360249)}), ResourceLoader.getString(570360192));
                    keyMode = 0;
                    break;

                case 36:
                    String infoText = StringUtil.format(ResourceLoader.getString(570360489), new String[] {ResourceLoader.getString(570360409), GameMain.version, ResourceLoader.getString(570360465), ResourceLoader.getString(570360180), ResourceLoader.getString(570360181), ""});
                    TextViewer.setBounds(0, GameMain.screenHeight - TextViewer.selectedFont.getHeight(), 0, GameMain.screenHeight - TextViewer.selectedFont.getHeight() * 3, 264);

                    TextViewer.showNotice(infoText, ResourceLoader.getString(570360193));
                    keyMode = 0;
                    break;

                // Game start. A notice is shown and the stack and pending keys are cleared; the
                // next update sends 100.
                case 37:
                    TextViewer.showNotice(ResourceLoader.getString(570360184), null);
                    TextViewer.setBounds(GameMain.halfWidth, GameMain.halfHeight + 20, 0, 0, 240);
                    stackDepth = 0;
                    KeyInput.pendingKeys = 0;
                    keyMode = 0;
                    break;

                // Pause menu with mode -3; update handles its items, and a resume pops back to the
                // stored game state.
                case 39:
                    buildView(GameMain.halfWidth, GameMain.screenHeight - KeyInput.getBarHeight() * 2, 0, 408);
                    int statusFlags = Flags.toMask(new boolean[] {true, true, true, true});
                    renderState = StateHandler.dispatch(0, 0, new Object[] {new int[] {570360195, 570360191, 570360192, 570360182}, new int[] {statusFlags, statusFlags, -3, cursor}, new int[] {570360183, 32767}}, null);
                    keyMode = 1;
                    break;

                case 40:
                    // The message is split at '|' into two lines.
                    String label = labels[0];
                    String right = null;
                    String left;
                    int sep;
                    // label is null when no message was set. "A|B" gives labels[1] = "A" and
                    // labels[2] = "B"; without a '|', labels[2] stays null.
                    if (label != null && (sep = label.indexOf(124)) != -1) {
                        left = label.substring(0, sep);
                        right = label.substring(sep + 1);
                    } else {
                        left = label;
                    }
                    labels[1] = left;
                    labels[2] = right;

                    if (labels[1] != null && labels[1].length() != 0) {
                        char[] chars = labels[1].toCharArray();
                        TextViewer.selectedFont.getCharsWidth(chars);
                    }
                    if (labels[2] != null && labels[2].length() != 0) {
                        char[] chars = labels[2].toCharArray();
                        TextViewer.selectedFont.getCharsWidth(chars);
                    }
                    TextViewer.titleFont = TextViewer.textFont;
                    if (soundPromptShown) {
                        // A message raised by soundPromptShown is centred on the screen. Others sit
                        // above the soft key bar.
                        buildView(GameMain.halfWidth, GameMain.halfHeight, GameMain.screenWidth, 408);
                    } else {
                        buildView(GameMain.halfWidth, GameMain.screenHeight - KeyInput.activeBarHeight * 2, 0, 408);
                    }

                    // update treats item 570360461 as the yes answer. Read by resolveLabels action
                    // 1, the third array {-1, -2} refers to labels[1] and labels[2].
                    renderState = StateHandler.dispatch(0, 0, new Object[] {new int[] {570360390, 570360461}, new int[] {3, 3, -6, cursor}, new int[] {-1, -2}}, null);
                    // String 570360187 is the exit question set from the main menu; it and
                    // "Upgrade Options" get soft key mode 3, and every other prompt gets mode 1.
                    if (!label.equals("Upgrade Options") && !label.equals(ResourceLoader.getString(570360187))) {
                        keyMode = 1;
                        break;
                    }
                    keyMode = 3;
                    break;

                // Demo info. Each limit above 0 adds one line with %U replaced. The time limit is
                // in milliseconds and is shown divided by 1000, so 300000 shows 300.
                case 41:
                    String msg = "";
                    if (GameMain.demoPlayLimit > 0) {
                        msg = msg + "\n" + StringUtil.replace(ResourceLoader.getString(570360499), "%U", "" + GameMain.demoPlaysLeft);
                    }
                    if (GameMain.demoTimeLimit > 0) {
                        msg = msg + "\n" + StringUtil.replace(ResourceLoader.getString(570360469), "%U", "" + (GameMain.demoTimeLimit / 1000));
                    }
                    if (GameMain.demoGameLimit > 0) {
                        msg = msg + "\n" + StringUtil.replace(ResourceLoader.getString(570360389), "%U", "" + GameMain.demoGameLimit);
                    }
                    TextViewer.setBounds(GameMain.halfWidth, GameMain.halfHeight, 0, 0, 240);
                    TextViewer.showNotice(msg, ResourceLoader.getString(570360466));
                    stackDepth = 1;
                    keyMode = 3;
                    break;

                // Demo expiry; '|' becomes a line break. The time-expiry text leaves the stack
                // empty, and any other text keeps one entry so back pops it.
                case 43:
                    String displayText = StringUtil.replace(promptText, "|", "\n");
                    TextViewer.setBounds(GameMain.halfWidth, GameMain.halfHeight, 0, 0, 240);
                    TextViewer.showNotice(displayText, ResourceLoader.getString(570360471));
                    if (GameMain.timeExpiredText.equals(promptText)) {
                        stackDepth = 0;
                        keyMode = 3;
                        break;
                    }
                    stackDepth = 1;
                    keyMode = 3;
                    break;

                // '|' becomes a line break first, then %0s is replaced with messageArg.
                case 45:
                    String msgText = StringUtil.replace(StringUtil.replace(ResourceLoader.getString(570360252), "|", "\n"), "%0s", messageArg);
                    TextViewer.setBounds(GameMain.halfWidth, GameMain.halfHeight, 0, 0, 240);
                    TextViewer.showNotice(msgText, null);
                    keyMode = 0;
                    break;

                // End states: the viewer stops and the stack is cleared.
                case 46:
                case 48:
                    TextViewer.ready = false;
                    stackDepth = 0;
                    keyMode = 0;
                    break;

                default:
                    keyMode = 0;
                    break;
            }

            // Bit 2 is added to the key mode while the stack holds an entry and cancelled is not
            // set.
            KeyInput.updateLabels(!cancelled && stackDepth > 0 ? keyMode | 2 : keyMode);
            TextViewer.paintEnabled = true;
            GameMain.needsFullRedraw = true;
        }
        if (target == 1) {
            updateState(target);
        } else {
            state = target;
        }
    }

    /**
     * Builds the options menu (mode -5) at the given cursor. It reads the most recently pushed
     * entry, the state the options were opened from, so stackDepth must be at least 1. showBack,
     * the flag of the third item, is false when that state was the pause menu 39 or in demo mode.
     * The second item's flag follows !noGameplaySounds.
     */
    private static void buildMenu(int mode, int cursor) {
        boolean showBack = (stateStack[stackDepth - 1] & 0xFFFF) != 39 && !GameMain.featureFlags[2];

        int flags = Flags.toMask(new boolean[] {true, !GameMain.noGameplaySounds, showBack});
        buildView(0, GameMain.screenHeight - KeyInput.getBarHeight() * 2, 0, 392);
        renderState = StateHandler.dispatch(0, 0, new Object[] {new int[] {570360179, 570360185, 570360186}, new int[] {flags, flags, -5, cursor}, new int[] {570360191, 32767}}, null);
    }

    /**
     * Draws states of 100 or more through GameScreen and the others through the switch, then draws
     * the text viewer and the built menu on top. The lock set by updateState is released here, so
     * keys count again only after the new screen has been painted once.
     */
    public static void paint(Graphics graphics) {

        if (state >= 100) {
            GameScreen.paint(graphics);
        } else {
            switch (state) {
                // States 2, 3 and 5 fall through to the loading screen. Anchor 17 is HCENTER |
                // TOP, so the white text is centred horizontally with its top at mid screen.
                case 2:

                case 3:

                case 5:
                    ClipStack.resetClip(graphics);
                    ClipStack.fillBackground(graphics, 0);
                    graphics.setColor(16777215);
                    graphics.drawString("...", GameMain.halfWidth, GameMain.screenHeight / 2, 17);
                    break;

                // The cards move every tick, so each frame asks for a full redraw.
                case 9:

                case 10:

                case 11:
                    GameMain.needsFullRedraw = true;
                    if (currentImage != null) {
                        currentImage.draw(graphics, drawX, drawY);
                    }
                    break;

                case 12:
                    GameMain.needsFullRedraw = true;
                    splash.draw(graphics, originX, originY);
                    break;

                // Each of 10 bands of the splash gets sliceH black lines drawn from its top.
                // Because * binds before <<, sliceH = splashH * progress * 4 / 1000 / 10 / 3 + 1.
                // A splash 100 high at 500 ms gives 200000 / 1000 / 10 / 3 + 1 = 7 lines.
                case 13:
                    GameMain.needsFullRedraw = true;

                    graphics.setColor(0);
                    splash.draw(graphics, originX, originY);
                    int sliceH = ((splash.getHeight() * progress << 2) / 1000 / 10) / 3 + 1;
                    for (int row = 0; row < 10; row++) {
                        int splashW = splash.getWidth();
                        int rowY = drawY + splash.getHeight() * row / 10;
                        for (int line = 0; line < sliceH; line++) {
                            graphics.drawLine(drawX, rowY + line, drawX + splashW, rowY + line);
                        }
                    }
                    break;

                case 17:
                    ClipStack.resetClip(graphics);
                    ClipStack.fillBackground(graphics, 2854116);

                    graphics.setColor(16777215);
                    graphics.drawString(ResourceLoader.getString(570360184), GameMain.halfWidth, GameMain.screenHeight / 2, 17);
                    break;

                // The logo is drawn at the top centre, and the notice over it only when the logo
                // exists.
                case 21:
                    ClipStack.fillBackground(graphics, 2854116);
                    if (logo != null) {
                        logo.drawAt(graphics, GameMain.halfWidth, 0, 17);
                        if (notice != null) {
                            notice.drawAt(graphics, GameMain.halfWidth, 0, 17);
                        }
                    }

                    MenuScreen.paint(graphics);
                    break;

                case 22:
                    MenuScreen.paint(graphics);
                    break;
            }

        }
        TextViewer.paint(graphics);
        if (KeyInput.inputLocked) {
            KeyInput.inputLocked = false;
        }
        // The built menu is drawn by dispatch action 2, with the graphics passed in the reused
        // paintArgs.
        if (renderState != null) {
            paintArgs[0] = graphics;
            StateHandler.dispatch(0, 2, paintArgs, renderState);
        }

        // In demo mode, while the second card of state 14 is up, string 570360466 is drawn at the
        // bottom centre; anchor 33 is HCENTER | BOTTOM.
        if (state == 14
                && GameMain.featureFlags[2]
                && cardIndex == 2)
        {
            TextViewer.titleFont.drawStringAligned(graphics, ResourceLoader.getString(570360466), GameMain.halfWidth, GameMain.screenHeight, 33);
        }
    }

    /**
     * Sends layout action 1 with the centre, width and flags, together with the current
     * renderState. Every caller in this file builds a menu right after it and ignores the result.
     */
    private static Object[] buildView(int cx, int cy, int width, int flags) {
        return StateHandler.dispatch(0, 1, new Object[] {new int[] {cx, cy, width, 0, flags}}, renderState);
    }

    /**
     * Turns item ids into display strings. Action 0 reads params[0] as the ids and params[1][2] as
     * the mode, the same layout as the menus built here. Mode -1 lists ResourceLoader.fileTitles
     * by position, and mode -5 adds the on or off word to the first two items. Action 1 returns
     * two strings for the ids in params[5], or null when that is null. Any other action returns
     * null.
     */
    public static Object[] resolveLabels(int nodeId, int action, Object[] params) {
        int i;

        if (action == 0) {
            int mode = ((int[]) params[1])[2];
            int[] ids = (int[]) params[0];
            int n = ids.length;
            String[] result = new String[n];
            for (i = 0; i < n; i++) {
                String text = null;

                if (mode == -1) {
                    text = ResourceLoader.fileTitles[i];
                } else if (mode == -5) {
                    if (i == 0) {
                        text = ResourceLoader.getString(570360179) + " " + (SoundPlayer.sfxEnabled ? ResourceLoader.getString(570360175) : ResourceLoader.getString(570360176));
                    } else if (i == 1) {
                        text = ResourceLoader.getString(570360185) + " " + (SoundPlayer.musicEnabled ? ResourceLoader.getString(570360175) : ResourceLoader.getString(570360176));
                    }
                }
                if (text == null) {
                    int id = ids[i];
                    // Negative ids refer to entries of labels.
                    text = (id >= 0) ? ResourceLoader.getString(id) : labels[-id];
                }

                result[i] = text;
            }
            return result;
        }

        if (action == 1) {
            Object spec = params[5];
            if (spec == null) {
                return null;
            }
            int[] ids = (int[]) spec;
            int id0 = ids[0];
            int id1 = ids[1];
            // Same rule as above, so {-1, -2} gives the two halves of a split confirmation
            // message.
            return new String[] {(id0 >= 0) ? ResourceLoader.getString(id0) : labels[-id0], (id1 >= 0) ? ResourceLoader.getString(id1) : labels[-id1]};
        }

        return null;
    }

    /**
     * Pushes the current state with the current menu's cursor. State 18 at cursor 3 stores 18 | 3
     * << 16 = 196626. renderState must hold a built menu, and the stack has room for 10 entries.
     */
    public static void pushState() {
        stateStack[stackDepth++] = state | (((int[]) renderState[1])[3] << 16);
    }

    /**
     * One tick of delta milliseconds. Keys are read once at the start. Gameplay states are ticked,
     * may return an event, and then leave early. Otherwise back, list and menu actions may each
     * set event; the old state is pushed when a menu action sets one, and the timed states run.
     * The last event found goes to updateState before the menu is ticked.
     */
    public static void update(int delta) {
        TextViewer.update(delta);
        int textEvent = TextViewer.mode;

        boolean back = KeyInput.wasKeyDown(8388608);
        boolean action = KeyInput.wasKeyDown(16809984);
        boolean star = KeyInput.wasKeyDown(512);

        // Animations start from the centred spot each tick; state 9 overrides both values.
        drawX = originX;
        drawY = originY;

        // With cheats on, '*' (flag 512) on the main menu sets demoStarted. In state 24 this lifts
        // the unlocked-stage limit.
        if (GameScreen.cheatsEnabled && star && state == 18) {
            demoStarted = true;
        }

        if (state >= 100) {
            // While the bar height is positive, it is set to -20 every 500 ms of gameplay.
            // Subtracting keeps the remainder, so 620 ms leaves 120.
            if (KeyInput.activeBarHeight > 0) {
                barHideTimer += delta;
                if (barHideTimer > 500) {
                    barHideTimer -= 500;
                    KeyInput.activeBarHeight = -20;
                }
            }
            int gameEvent = GameScreen.updateState(delta);

            // Demo mode: time spent in state 104 adds to retryCount, and going past demoTimeLimit
            // turns the event into the expiry prompt 43.
            if (GameMain.featureFlags[2]) {
                if (state == 104) {
                    GameMain.retryCount += delta;
                }

                if (GameMain.demoTimeLimit > 0 && GameMain.retryCount > GameMain.demoTimeLimit) {
                    promptText = GameMain.timeExpiredText;
                    gameEvent = 43;
                }

                // Passing the game limit (stages counted across worlds) records the score and message
                // and saves before the expiry prompt. Both limits set the time expiry text.
                if (GameMain.demoGameLimit > 0 && (GameScreen.savedWorld - 1) * 5 + GameScreen.savedStage > GameMain.demoGameLimit) {
                    GameScreen.lastScore = GameScreen.totalScore;
                    // Difficulty 0 records the world and stage reached; the other difficulties
                    // record a text chosen by characterType.
                    if (GameScreen.difficulty == 0) {
                        GameScreen.message = "" + ResourceLoader.getString(570360459) + " " + GameScreen.savedWorld + "-" + GameScreen.savedStage;
                    } else {
                        GameScreen.message = GameScreen.characterType == 0 ? ResourceLoader.getString(570360464) : ResourceLoader.getString(570360433);
                    }
                    GameMain.saveState();
                    promptText = GameMain.timeExpiredText;
                    gameEvent = 43;
                }
            }
            if (gameEvent != 0) {
                updateState(gameEvent);
            }

            if (renderState != null) {
                ((int[]) tickArgs[0])[0] = delta;
                StateHandler.dispatch(0, 3, tickArgs, renderState);
            }
            return;
        }

        int event = 0;

        // Back with a stack goes from 23 to the world list 20 and pops in other states, unless
        // cancelled is set. On an empty stack the main menu asks the exit question, whose yes
        // leads to 48, and state 43 returns to the main menu.
        if (back) {
            if (stackDepth > 0) {

                if (state == 23) {
                    event = 20;
                } else {
                    event = cancelled ? 0 : 1;
                }
            } else if (state == 18) {
                labels[0] = ResourceLoader.getString(570360187);
                returnState = 48;
                event = 40;
                pushState();
            } else if (state == 43) {
                event = 18;
            }
        }

        // skipConfirm stops the list states from also running the menu action code below.
        boolean skipConfirm = false;
        if (state == 24) {
            int selectedIdx = TextViewer.getSelectedLine();
            // Row index / 6 + 1 is the world and index % 6 is the stage, so row 14 is world 3,
            // stage 2. Rows past the unlocked one are ignored unless cheats are on and demoStarted
            // is set.
            if (GameScreen.cheatsEnabled && demoStarted && action) {
                GameScreen.setWorld(selectedIdx / 6 + 1);
                GameScreen.setStage(selectedIdx % 6);
                event = 37;
            } else if (action) {
                // With world 2 level 3, rows up to 9 can be picked.
                int maxIdx = (currentWorld - 1) * 6 + currentLevel;
                if (selectedIdx <= maxIdx) {
                    GameScreen.setWorld(selectedIdx / 6 + 1);
                    GameScreen.setStage(selectedIdx % 6);
                    event = 37;
                }
            }

            skipConfirm = true;
        } else if (state == 20) {
            int worldIdx = TextViewer.getSelectedLine() + 1;
            if (action && worldIdx <= currentWorld) {
                GameScreen.setWorld(worldIdx);
                GameScreen.setStage(1);
                event = 23;
            }

            skipConfirm = true;
        } else if (state == 22) {
            // Back goes to the difficulty list in difficulty 1 and through back otherwise; a
            // MenuScreen choice then overrides it.
            event = KeyInput.wasKeyDown(8388608) ? ((GameScreen.difficulty == 1) ? 23 : 1) : 0;

            int choice = MenuScreen.handleInput();
            // -1 means no choice, and 0 means back. Id 570360464 or 1 selects character type 0, and
            // anything else type 1.
            if (choice != -1) {
                if (choice == 0) {
                    event = (GameScreen.difficulty == 1) ? 23 : 1;
                } else if (choice == 570360464 || choice == 1) {
                    GameScreen.characterType = 0;
                    event = 37;
                } else {
                    GameScreen.characterType = 1;
                    event = 37;
                }
            }
        } else if (state == 21) {
            int backEvent = KeyInput.wasKeyDown(8388608) ? 1 : 0;
            event = MenuScreen.handleInput() != -1 ? 22 : backEvent;
        } else if (state == 23 && action) {
            int row = TextViewer.getSelectedLine();
            if (row == 0) {
                GameConfig.difficulty = 0;
            } else if (row == 1) {
                GameConfig.difficulty = 1;
            } else {
                GameConfig.difficulty = 2;
            }
            event = 22;
            skipConfirm = true;
        }

        // Menu action: the chosen id is looked up by the menu's cursor.
        if (action && !skipConfirm && renderState != null) {
            int[] view = (int[]) renderState[1];
            int cursor = view[3];

            // The ids and cursor share the layout given to StateHandler.dispatch when the menu was
            // built. A cursor past the ids yields 0, which matches no item.
            int selected = 0;
            int[] ids = (int[]) renderState[0];
            if (ids.length > cursor) {
                selected = ids[cursor];
            }

            switch (state) {
                case 18:
                    GameScreen.showNumbers = false;
                    cancelled = false;
                    // Both ids of the first entry open mode select 19.
                    if (selected == 570360455 || selected == 570360177) {
                        event = 19;
                        break;
                    }
                    if (selected == 570360178) {
                        event = 30;
                        break;
                    }
                    if (selected == 570360191) {
                        event = 33;
                        break;
                    }
                    if (selected == 570360192) {
                        event = 35;
                        break;
                    }
                    if (selected == 570360193) {
                        event = 36;
                        break;
                    }
                    if (selected == 570360251) {
                        event = 44;
                        break;
                    }
                    // The -3 entry opens the upgrade prompt with back (1) as its other answer.
                    if (GameMain.featureFlags[2] && selected == -3) {
                        pendingReturn = 1;
                        event = 42;
                        break;
                    }
                    // Any other id, including the last entry, opens the same exit question as back
                    // on the main menu.
                    labels[0] = ResourceLoader.getString(570360187);
                    returnState = 48;
                    pushState();
                    event = 40;
                    break;

                case 19:
                    // This mode goes to the stage list when a save exists and to MenuScreen state
                    // 21 otherwise. The other mode is ignored in demo mode and otherwise goes to
                    // the world list.
                    if (selected == 570360201) {
                        GameScreen.setDifficulty(0);
                        if (RecordStoreHelper.hasRecords(1)) {
                            event = 24;
                            break;
                        }
                        if (RecordStoreHelper.hasRecords(1)) {
                            event = 22;
                            break;
                        }
                        event = 21;
                        break;
                    }
                    if (selected == 570360202 && !GameMain.featureFlags[2]) {
                        GameScreen.setDifficulty(1);
                        event = 20;
                    }
                    break;

                case 20:
                    int worldIdx = TextViewer.getSelectedLine() + 1;
                    if (worldIdx > currentWorld) {
                        GameScreen.setWorld(worldIdx);
                        event = 23;
                    }
                    break;

                case 22:
                    event = 37;
                    break;

                case 23:
                    event = 37;
                    break;

                case 24:
                    int stageIdx = TextViewer.getSelectedLine();

                    GameScreen.setWorld(stageIdx / 6 + 1);
                    GameScreen.setStage(stageIdx % 6);
                    event = 37;
                    break;

                case 25:
                    GameScreen.setWorld(0);
                    // The offset from id 570360216 gives the stage, so 570360216 is stage 1.
                    GameScreen.setStage(selected - 570360216 + 1);
                    event = 37;
                    break;

                case 30:
                    if (selected == 570360198) {
                        event = 31;
                        break;
                    }
                    if (selected == 570360199) {
                        event = 32;
                    }
                    break;

                case 31:
                case 32:
                    // After a game the stack is empty and action returns to the main menu;
                    // otherwise back is used to leave.
                    if (stackDepth == 0) {
                        event = 18;
                    }
                    break;

                case 33:
                    // Reset is confirmed first, and yes leads to 34.
                    if (selected == 570360186) {
                        labels[0] = ResourceLoader.getString(570360188);
                        returnState = 34;
                        event = 40;
                        break;
                    }
                    if (selected == 570360179 || selected == 570360185) {
                        boolean sfx = SoundPlayer.sfxEnabled;
                        boolean music = SoundPlayer.musicEnabled;
                        // Toggles effects or music, whichever item was chosen. Switching effects on
                        // plays a sound and, when opened from 39, sets GameScreen.needMusic.
                        SoundPlayer.sfxEnabled = sfx ^ (selected == 570360179);
                        SoundPlayer.musicEnabled = music ^ (selected == 570360185);
                        // sfx holds the value before the toggle. So sound stops when effects were
                        // on before, even if music was the item toggled, and otherwise the sound
                        // plays.
                        if (sfx) {
                            SoundPlayer.stop();
                        } else {

                            int prevContext = stateStack[stackDepth - 1] & 0xFFFF;
                            SoundPlayer.play(184549962, false);
                            if (prevContext == 39) {
                                GameScreen.needMusic = true;
                            }
                        }
                    }

                    // The menu is rebuilt at the same cursor so the on and off words refresh.
                    buildMenu(-5, cursor);
                    break;

                case 39:
                    cancelled = false;
                    if (selected == 570360196) {
                        labels[0] = ResourceLoader.getString(570360189);
                        LevelManager.resetGame();
                        returnState = 100;
                        event = 40;
                    } else if (selected == 570360192) {
                        event = 35;
                    } else if (selected == 570360191) {
                        event = 33;
                    } else if (selected == 570360182) {
                        labels[0] = ResourceLoader.getString(570360189);
                        if (GameMain.featureFlags[2]) {
                            promptText = GameMain.playExpiredText;
                            event = 43;
                        } else {
                            returnState = 18;
                            event = 40;
                        }
                        menuReady = false;
                    } else {
                        event = stateStack[--stackDepth] & 0xFFFF;
                        stackDepth = 0;
                    }
                    KeyInput.clearPending();
                    break;
            }

            // The old state and cursor are saved before the move, so back from the new screen
            // returns to this item.
            if (event != 0) {
                pushState();
            }

            switch (state) {
                // The chosen file is selected and loading goes on in 5. In demo mode the demo
                // limits and texts are read from app properties, with resource strings as
                // defaults.
                case 4:
                    ResourceLoader.selectFile(ResourceLoader.fileNames[((int[]) renderState[1])[3]]);
                    event = 5;
                    if (GameMain.featureFlags[2]) {

                        GameMain.demoUrl = GameMain.getProperty("Glu-Demo-URL", null);
                        labels[3] = GameMain.getProperty("Glu-Demo-Menu", ResourceLoader.getString(570360412));
                        GameMain.demoPlayLimit = Integer.parseInt(GameMain.getProperty("Glu-Demo-Play-Limit", "0"));
                        GameMain.demoTimeLimit = Integer.parseInt(GameMain.getProperty("Glu-Demo-Time-Limit", "0"));
                        GameMain.demoGameLimit = Integer.parseInt(GameMain.getProperty("Glu-Demo-Game-Limit", "0"));
                        GameMain.getProperty("Glu-Demo-Info-Text", ResourceLoader.getString(570360418));
                        GameMain.playExpiredText = GameMain.getProperty("Glu-Demo-Play-Exp", ResourceLoader.getString(570360482));
                        GameMain.timeExpiredText = GameMain.getProperty("Glu-Demo-Time-Exp-Prompt", ResourceLoader.getString(570360496));
                        GameMain.upgradePrompt = GameMain.getProperty("Glu-Demo-Upgrade-Prompt", ResourceLoader.getString(570360481));
                        GameMain.getProperty("Glu-Demo-Upgrade-URL-Text", null);
                        GameMain.getProperty("Glu-Demo-Unavailable-Text", ResourceLoader.getString(570360478));

                        // When no limit is set at all, a game limit of 1 applies.
                        if (GameMain.demoPlayLimit == 0 && GameMain.demoTimeLimit == 0 && GameMain.demoGameLimit == 0) {
                            GameMain.demoGameLimit = 1;
                        }
                    }
                    break;

                // Item 570360461 leads to returnState; any other item leads to nextState and
                // clears cancelled.
                case 40:
                    if (selected == 570360461) {
                        event = returnState;
                    } else {
                        event = nextState;
                        cancelled = false;
                    }

                    answeredYes = (selected == 570360461);
                    break;

                case 41:
                    SoundPlayer.stop();
                    // When a play limit applies and this run has not been counted, store 2 record
                    // 1 gets demoPlaysLeft minus one as a single byte, while the value in memory
                    // stays the same. With 3 left, 2 is stored. demoCounted is then set, so later
                    // starts in the same run skip the write.
                    if (GameMain.featureFlags[2] && GameMain.demoPlayLimit > 0 && !GameMain.demoCounted) {
                        GameMain.demoPlaysLeft--;
                        byte[] data = new byte[1];
                        data[0] = (byte) GameMain.demoPlaysLeft;
                        GameMain.demoPlaysLeft++;
                        RecordStoreHelper.saveRecord(2, 1, data);
                    }
                    GameMain.demoCounted = true;
                    event = 100;
                    break;

                case 42:
                    event = 48;
                    break;

                case 43:
                    // The upgrade prompt follows, with 48 as its other answer. For the time
                    // expiry, cancelled is set, which blocks back.
                    pendingReturn = 48;
                    event = 42;
                    if (promptText.equals(GameMain.timeExpiredText)) {
                        cancelled = true;
                    }
                    break;
            }
        }

        // These timed steps run whether or not a menu action happened this tick.
        switch (state) {
            case 2:
                state = 3;
                break;

            // Boot: index, settings, screen size and saved state, then fonts and the title image.
            // Without a selected resource file the picker 4 is shown.
            case 3:
                ResourceLoader.loadIndex();
                GameMain.loadSettings(false);
                GameMain.resize(GameMain.canvas.getWidth(), GameMain.canvas.getHeight());
                GameMain.loadState();
                TextViewer.startMode(0);
                TextViewer.textFont = font = new GameFont(-65536L);
                TextViewer.listFont = new GameFont(144117803761271434L);
                TextViewer.selectedFont = new GameFont(144117657732383278L);
                titleImage = new Sprite(ResourceLoader.getBytes(33555075), 5);
                event = (ResourceLoader.currentIndex == -1) ? 4 : 5;
                break;

            // Loads a resource group and the splash, then the soft key label texts. The fonts made
            // in state 3 are replaced here, and the sound question 6 follows.
            case 5:
                ResourceLoader.getAllBytes(ResourceLoader.getIntArray(622002700));
                splash = new Sprite(ResourceLoader.loadResource(33555072));
                ResourceLoader.evict(33555072);
                menuReady = false;
                KeyInput.okLabelChars = ResourceLoader.getString(570360477).toCharArray();
                KeyInput.rightLabelChars = ResourceLoader.getString(570360463).toCharArray();
                KeyInput.leftAltLabelChars = ResourceLoader.getString(570360391).toCharArray();
                KeyInput.rightAltLabelChars = ResourceLoader.getString(570360498).toCharArray();
                KeyInput.leftLabelChars = ResourceLoader.getString(570360492).toCharArray();
                KeyInput.centerLabelChars = ResourceLoader.getString(570360490).toCharArray();
                TextViewer.textFont = font = new GameFont(144117760811598462L);
                TextViewer.listFont = new GameFont(144117803761271434L);
                TextViewer.selectedFont = new GameFont(144117657732383278L);

                event = 6;
                break;

            case 7:

            // Yes turns effects on and music off; no turns effects off and leaves music as it was.
            case 8:
                SoundPlayer.sfxEnabled = answeredYes;
                if (answeredYes) {
                    SoundPlayer.musicEnabled = false;
                }
                soundPromptShown = false;
                event = 9;
                break;

            case 9:
                // Each tick adds at most 200 ms, so a long stall moves the animation by 200 ms at
                // most. Action skips to loading.
                progress += Math.min(delta, 200);

                if (action) {
                    event = 12;
                    break;
                }

                if (progress > 1500) {
                    event = 10;
                    break;
                }

                // Bouncing slide-in of the first card.
                int curve = progress % 500 - 250;
                // curve runs from -250 to 249, and curve² is at most 62500. So drawY falls from
                // splashTop to 0 and back every 500 ms.
                drawY = curve * curve * splashTop / 62500;
                // drawX moves from screenWidth at progress 0 to screenWidth - slideDistance at 1500.
                // With 176 and 120 that is 28, the same as originX.
                drawX = GameMain.screenWidth - slideDistance + (slideDistance * (1500 - progress)) / 1500;
                currentImage = cards[0];
                break;

            // Each time timer 1 fires the next card shows; once progress reaches cards.length, 11
            // follows.
            case 10:
                if (action) {
                    event = 12;
                    break;
                }
                if (CooldownTimers.tick(1, delta)) {
                    progress++;
                }
                if (progress < cards.length) {
                    currentImage = cards[progress];
                    break;
                }

                event = 11;
                break;

            case 11:
                if (action || CooldownTimers.tick(1, delta)) {
                    event = 12;
                }
                break;

            case 12:
                // Thread 0 is done when its slot is null. With 30 steps done, 30 * 100 / 60 = 50
                // percent.
                if (GameMain.threads[0] == null) {
                    TextViewer.progress = 100;
                    event = 13;
                    break;
                }
                TextViewer.progress = (loadedCount + ResourceLoader.loadCount) * 100 / (totalSteps + 1);
                break;

            case 13:
                // The wipe runs until timer 1 fires or action; the splash is dropped before the
                // cards are shown.
                if (action || CooldownTimers.tick(1, delta)) {
                    splash = null;
                    event = 14;
                    break;
                }
                progress += delta;
                break;

            case 14:
                // Mode 6 of the text viewer moves on to the next card.
                if (textEvent == 6) {
                    event = 14;
                }
                break;

            case 17:
                event = 18;
                break;

            case 37:
                SoundPlayer.stop();
                event = 100;
                break;

            case 38:

                // Difficulty 0 sets the message to world 5 stage 5. The score then goes into the
                // table for its difficulty, and that table is shown.
                if (GameScreen.difficulty == 0) {
                    GameScreen.message = ResourceLoader.getString(570360459) + " " + "" + 5 + "-" + 5;
                }

                HighScores.insertScore(GameScreen.lastScore, GameScreen.message, GameScreen.difficulty);
                GameMain.saveState();
                event = GameScreen.difficulty == 0 ? 31 : 32;
                break;

            case 46:
                GameMain.platformUrl = messageArg;
                event = 48;
                break;
        }

        if (event != 0) {
            updateState(event);
        }

        if (renderState != null) {
            ((int[]) tickArgs[0])[0] = delta;
            StateHandler.dispatch(0, 3, tickArgs, renderState);
        }
    }

    /**
     * Loading work whose counters state 12 turns into a percentage. It sleeps 20 ms, preloads a
     * list of resources, and loads two card sprites with releaseOnRead on, adding one to
     * loadedCount for each. It then touches more resources and loads the MenuScreen sprites.
     */
    public static void initGame() {
        Utils.sleep(20L);

        int[] preloadList = ResourceLoader.getIntArray(622002701);
        int[] cardIds = {33554979, 587137572};
        totalSteps = 59;

        loadedCount = 0;
        ResourceLoader.getAllBytes(preloadList);

        ResourceLoader.releaseOnRead = true;
        cards = new Sprite[cardIds.length];
        for (int i = 0; i < cardIds.length; i++) {
            cards[i] = new Sprite(ResourceLoader.loadResource(cardIds[i]));
            loadedCount++;
        }
        ResourceLoader.releaseOnRead = false;

        ResourceLoader.getIntArray(622002697);
        ResourceLoader.getString(570360453);
        MenuScreen.loadSprites();
    }
}
