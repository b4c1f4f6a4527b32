/*
 * Runs the in-level part of the game. updateState is called once per frame with the elapsed time t
 * and returns the next state number. enterState prepares each state when it is entered, and paint
 * draws it. States 101 and 102 load assets and level data one step per call, 104 is play, 105 to
 * 108 show results and texts, and 109 to 117 are the build, shop and scenery menus. All data sits
 * in static fields shared by these calls: score counters, the selected grid slot and the hint
 * bitmasks. saveLevel writes progress to record 1 and loadLevel step 0 reads it back, both using
 * one fixed byte layout.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
	/**
	 * Milliseconds left to keep the slot labels visible. handleDialog sets it to 3000 when the
	 * last hint of the 8192 chain closes, and play reduces it by t each frame.
	 */
	private static int labelCountdown;
	/**
	 * Cached y of the build-screen status text. 0 means it has not been computed yet; see
	 * getMessageY.
	 */
	private static int messageY;
	private static LevelManager board;
	public static int lastScore;
	public static Sprite cursor;
	private static Sprite backdrop;
	private static Sprite backdropLower;
	private static Sprite headerBar;
	private static Sprite frame;
	private static Sprite fastForwardButton;
	private static Sprite shortageIcon;
	private static Sprite surplusIcon;
	private static Sprite infoBox;
	private static Sprite nextButton;
	private static Sprite levelIcon;
	private static Sprite goldIcon;
	private static int nextState;
	private static Sprite backButton;
	private static Sprite slideArrow;
	private static Sprite slideTab;
	private static Sprite cancelButton;
	private static Sprite footer;
	private static Sprite sideBar;
	private static Sprite lifeBar;
	private static Sprite lifeIcon;
	private static Sprite purchaseIcon;
	public static PlayerController player;
	public static int characterType;
	public static Sprite[] slotSprites;
	/**
	 * Rows are indexed by station type and columns by image stage. Column 0 is the image for an
	 * empty unlocked slot and column level+1 the image for a built unit. Rows 0 to 2 get five
	 * images, rows 3 to 5 get two, and rows 6 to 8 stay empty.
	 */
	private static Sprite[][] unitSprites;
	public static BattleScene assistant;
	public static GameFont font;
	public static String message;
	/**
	 * Ten strings loaded in asset step 1. Index 0 labels the item bar and indices 1 to 9 label the
	 * grid slots while showNumbers is set.
	 */
	private static String[] labels;
	/**
	 * One flag per level, indexed (world-1)*5+stage-1 over 25 levels. A flag is set when a level
	 * ends with points at or above maxTarget.
	 */
	public static boolean[] levelCleared;
	/**
	 * Only indices 6 and 7 are used. They hold the screen width and height for centering the
	 * notice at the end of enterState.
	 */
	private static int[] screenBounds;
	/**
	 * For each level: nine unit levels, with -1 for an empty slot, followed by the two speed
	 * tiers. Rebuilt on every saveLevel call.
	 */
	private static byte[][] savedSlots;
	private static byte[] saveBuffer;
	public static boolean exitRequested;
	private static SpriteAnimator bank0Scene;
	public static Sprite menuButton;
	public static Sprite homeButton;
	private static GameFont numberFont;
	private static int[] savedGold;
	private static SpriteAnimator bank1Scene;
	public static boolean stopRequested;
	/**
	 * Index 0 means a notice from enterState is waiting for a key. Index 1 is set when that notice
	 * closes, so that the next updateState call clears TextViewer.ready.
	 */
	private static boolean[] pendingFlags;
	private static String dialogText;
	public static int goldEarned;
	public static int goldSpent;
	public static int totalScore;
	public static int minTarget;
	public static int maxTarget;
	public static int bestStage;
	public static int bestWorld;
	private static Sprite scoreBadge;
	/**
	 * Level points in normal difficulty, compared with minTarget and maxTarget. addScore raises
	 * this together with gold and totalScore.
	 */
	private static int points;
	private static int gold;
	/**
	 * Captured by loadLevel when a level starts and restored when the level is failed.
	 */
	private static int checkpointPoints;
	private static int checkpointScore;
	private static Sprite selector;
	private static Sprite upgradeIcon = null;
	private static int waveNumber = 0;
	public static int bonusCounter = 0;
	public static boolean redrawNeeded = true;
	public static int difficulty = 0;
	private static int worldId = 1;
	private static int stage = 1;
	public static int savedWorld = 0;
	public static int savedStage = 0;
	/**
	 * Number of waves in the other difficulty. Play ends once waveNumber reaches this value, and
	 * paintHud draws one icon per remaining wave.
	 */
	private static int totalWave = 5;
	/**
	 * Loading step counter. Reset in enterState 101 and 102, and advanced once per updateState
	 * call while loading.
	 */
	private static int assetIndex = 0;
	/**
	 * Bitmask of hints already shown. It is stored in the save record, so each hint opens at most
	 * once across sessions.
	 */
	private static int shownDialogs = 0;
	/**
	 * Flag of the hint now open, or 0 when none is open. showDialog never opens a second hint
	 * while this is set, except hint 65536.
	 */
	private static int pendingDialog = 0;
	private static int dialogTimer = 0;
	public static boolean showNumbers = false;
	public static boolean cheatsEnabled = false;
	private static boolean firstLevelLoad = true;
	public static boolean needMusic = true;
	private static int lastWorldId = 1;
	/**
	 * Values 1 to 9 address the 3x3 grid row by row (1 to 3 is the top row). 0 is the item bar.
	 */
	public static int selectedSlot = 1;
	public static int slotState = 0;
	/**
	 * True on a frame where slot 8 was picked by its number key. This stops the bottom-row move
	 * below from also dropping the cursor onto the item bar in the same frame.
	 */
	private static boolean keyEightPressed = false;
	public static boolean hasSound = true;
	/**
	 * x origin of the bottom bar counters, computed once on the first HUD redraw from the soft key
	 * layout. -1 means not computed yet.
	 */
	private static int panelX = -1;

	/**
	 * @return the total score
	 */
	public static int getScore() {
		return totalScore;
	}

	/**
	 * Advances the screen by one frame of t milliseconds and returns the state to switch to; 0 is
	 * returned wherever no switch is chosen. When stopRequested is set, the current state is
	 * pushed and 39 is returned before anything else runs.
	 */
	public static int updateState(int t) {
		int newState = GameController.state;
		if (stopRequested) {
			pushState(newState);
			newState = 39;
		} else {
			// Second half of closing a notice: the flag set when a key dismissed it is consumed on
			// the following call.
			if (pendingFlags[1]) {
				TextViewer.ready = false;
				pendingFlags[1] = false;
			}
			if (pendingFlags[0]) {
				// A dialog is shown: wait for a key before moving on
				boolean keyPressed = KeyInput.lastFrameKeys != 0;
				// State 103 accepts only two specific keys instead of any key.
				if (GameController.state == 103) {
					keyPressed = KeyInput.wasKeyDown(16777216) || KeyInput.wasKeyDown(32768);
				}

				if (keyPressed) {
					// nextState was chosen by enterState when the notice was posted. The values 38
					// and 18 also raise exitRequested.
					newState = nextState;
					if (newState == 38 || newState == 18) {
						exitRequested = true;
					}
					dialogText = null;
					pendingFlags[0] = false;
					pendingFlags[1] = true;
				} else {
					newState = 0;
				}
			} else {
				// With cheatsEnabled, one key adds 1000 to points, gold and totalScore. In normal
				// difficulty another key jumps straight to the completion text 108, dropping the
				// pending hint if a menu is open.
				if (cheatsEnabled) {
					if (KeyInput.wasKeyDown(1024)) {
						points += 1000;
						gold += 1000;
						totalScore += 1000;
						redrawNeeded = true;
					}
					if (difficulty == 0 && KeyInput.wasKeyDown(512)) {
						if (MenuScreen.isActive()) {
							pendingDialog = 0;
						}
						return 108;
					}
				}

				switch (newState) {
				case 100:
					newState = 101;
					break;

				case 101:
					// Each call runs one of the fourteen loading steps (0 to 13), then collects
					// garbage and advances the counter. For example, after step 6 assetIndex is 7
					// and progress is 7*100/14 = 50.
					switch (assetIndex) {
					case 0:
						GameConfig.loadGameConfig();
						TileData.init();
						break;

					case 1:
						MenuScreen.loadSprites();
						StatusPanel.loadAssets();
						labels = new String[10];
						for (int i = 0; i < 10; i++) {
							labels[i] = ResourceLoader.getString(570360165 + i);
							ResourceLoader.evict(570360165 + i);
						}
						break;

					case 2:
						if (backdrop == null) {
							// releaseOnRead is switched on only around a batch of getBytes calls
							// and switched off again afterwards.
							ResourceLoader.releaseOnRead = true;
							backdrop = new Sprite(ResourceLoader.getBytes(33554878));
							backdropLower = new Sprite(ResourceLoader.getBytes(33554898));
							headerBar = new Sprite(ResourceLoader.getBytes(33554918));
							ResourceLoader.releaseOnRead = false;
						}
						break;

					case 3:
						// The whole batch is created only while lifeBar is still null, so running
						// the loader again keeps the existing sprites.
						if (lifeBar == null) {
							ResourceLoader.releaseOnRead = true;
							backButton = new Sprite(ResourceLoader.getBytes(33555060));
							homeButton = new Sprite(ResourceLoader.getBytes(33555055));
							nextButton = new Sprite(ResourceLoader.getBytes(587137578));
							cancelButton = new Sprite(ResourceLoader.getBytes(587137608));
							levelIcon = new Sprite(ResourceLoader.getBytes(587137704));
							goldIcon = new Sprite(ResourceLoader.getBytes(587137569));
							scoreBadge = new Sprite(ResourceLoader.getBytes(587137593));
							slideTab = new Sprite(ResourceLoader.getBytes(33555058));
							slideArrow = new Sprite(ResourceLoader.getBytes(33555092));
							lifeBar = new Sprite(ResourceLoader.getBytes(33555094));
							lifeIcon = new Sprite(ResourceLoader.getBytes(33555028));
							selector = new Sprite(ResourceLoader.getBytes(33554874));
							ResourceLoader.releaseOnRead = false;
						}
						break;

					case 4:
						// releaseOnRead stays on until the end of step 5, so it covers this batch
						// and the loads of the next call.
						ResourceLoader.releaseOnRead = true;
						if (unitSprites == null) {
							// Nine rows are allocated but only rows 0 to 5 are filled below;
							// getSpriteAt and getNextSprite map unit levels to columns.
							unitSprites = new Sprite[9][5];

							unitSprites[0][0] = new Sprite(ResourceLoader.getBytes(33555110));
							unitSprites[0][1] = new Sprite(ResourceLoader.getBytes(33555027));
							unitSprites[0][2] = new Sprite(ResourceLoader.getBytes(33554999));
							unitSprites[0][3] = new Sprite(ResourceLoader.getBytes(33554983));
							unitSprites[0][4] = new Sprite(ResourceLoader.getBytes(33554976));

							unitSprites[1][0] = new Sprite(ResourceLoader.getBytes(33555053));
							unitSprites[1][1] = new Sprite(ResourceLoader.getBytes(33555051));
							unitSprites[1][2] = new Sprite(ResourceLoader.getBytes(33555068));
							unitSprites[1][3] = new Sprite(ResourceLoader.getBytes(33555023));
							unitSprites[1][4] = new Sprite(ResourceLoader.getBytes(33555035));

							unitSprites[2][0] = new Sprite(ResourceLoader.getBytes(33555024));
							unitSprites[2][1] = new Sprite(ResourceLoader.getBytes(33555021));
							unitSprites[2][2] = new Sprite(ResourceLoader.getBytes(33555067));
							unitSprites[2][3] = new Sprite(ResourceLoader.getBytes(33555098));
							unitSprites[2][4] = new Sprite(ResourceLoader.getBytes(33554971));

							unitSprites[3][0] = new Sprite(ResourceLoader.getBytes(33555109));
							unitSprites[3][1] = new Sprite(ResourceLoader.getBytes(33554981));

							unitSprites[4][0] = new Sprite(ResourceLoader.getBytes(33554984));
							unitSprites[4][1] = new Sprite(ResourceLoader.getBytes(33555111));

							unitSprites[5][0] = new Sprite(ResourceLoader.getBytes(33555096));
							unitSprites[5][1] = new Sprite(ResourceLoader.getBytes(33555008));
						}
						break;

					case 5:
						if (footer == null) {
							footer = new Sprite(ResourceLoader.getBytes(33555052));
						}
						if (frame == null) {
							frame = new Sprite(ResourceLoader.getBytes(33554899));
						}
						if (menuButton == null) {
							menuButton = new Sprite(ResourceLoader.getBytes(33555066));
							fastForwardButton = new Sprite(ResourceLoader.getBytes(33555004));
							shortageIcon = new Sprite(ResourceLoader.getBytes(587137629));
							surplusIcon = new Sprite(ResourceLoader.getBytes(587137621));
						}
						if (infoBox == null) {
							infoBox = new Sprite(ResourceLoader.getBytes(33555065));
						}
						ResourceLoader.releaseOnRead = false;
						break;

					case 6: {
						// Initialize playing field
						waveNumber = 0;
						bonusCounter = 0;
						gold = 0;
						totalScore = 0;
						points = 0;
						goldSpent = 0;
						goldEarned = 0;

						// Needs footer and menuButton, both loaded in step 5. For example, a
						// 320-pixel screen with 30- and 20-pixel bars leaves 270 for the field.
						int backdropHeight = GameMain.screenHeight - footer.getHeight() - menuButton.getHeight();

						// The manager is built and sized once; later loads only reset it.
						if (board == null) {
							board = new LevelManager();
							LevelManager.startLevel(GameMain.screenWidth, backdropHeight);
						} else {
							LevelManager.reset();
						}
						break;
					}

					case 7:
						loadLevel(0);
						break;

					case 8:
						loadLevel(1);
						break;

					case 9:
						loadLevel(2);
						break;

					case 10:
						loadLevel(3);
						break;

					case 11:
						// The objects are created only once, but PlayerController.init and
						// BattleScene.reset run on every load.
						if (player == null) {
							player = new PlayerController();
						}
						if (assistant == null) {
							assistant = new BattleScene();
						}
						PlayerController.init();
						BattleScene.reset();

						// Speed tiers restart in the other difficulty and on the first stage of a
						// world. Otherwise they keep what loadLevel step 0 set from the save.
						if (difficulty == 1 || stage == 1) {
							PlayerController.resetSpeedTier();
							BattleScene.clearSpeedTier();
						}
						break;

					case 12:
						ResourceLoader.releaseOnRead = true;
						if (cursor == null) {
							cursor = new Sprite(ResourceLoader.getBytes(33554992), 15);
						}
						if (upgradeIcon == null) {
							upgradeIcon = new Sprite(ResourceLoader.getBytes(33555026));
						}
						ResourceLoader.releaseOnRead = false;
						break;

					case 13:
						if (numberFont == null) {
							numberFont = new GameFont(144118130178785841L);
							font = new GameFont(144117898250551926L);
						}
						break;
					}

					// Memory is reclaimed after every step, before the counter moves on.
					System.gc();

					assetIndex++;
					// After step 13 the result is 103, the start notice. Otherwise the progress
					// bar is updated and 0 is returned so the next call runs the next step.
					if (assetIndex == 14) {
						newState = 103;
						KeyInput.clearPending();
					} else {
						TextViewer.progress = assetIndex * 100 / 14;
						newState = 0;
					}
					break;

				case 102:
					// Reloading a level runs only the four loadLevel steps. Progress shows 25, 50
					// and 75, then the state switches to 103.
					loadLevel(assetIndex);

					assetIndex++;
					if (assetIndex == 4) {
						newState = 103;
						KeyInput.clearPending();
					} else {
						TextViewer.progress = assetIndex * 100 / 4;
						newState = 0;
					}
					break;

				case 104: {
					// Play continues unless the menu key is pressed while no menu in mode 5 or 7
					// is open, or a stop was requested. In those cases 104 is pushed, sound stops
					// and 39 is returned.
					boolean menuPressed = KeyInput.wasKeyDown(2097152);
					boolean selectPressed = KeyInput.wasKeyDown(4194304);
					if ((MenuScreen.isActive() && MenuScreen.getMode() == 5
							|| MenuScreen.isActive() && MenuScreen.getMode() == 7
							|| !menuPressed) && !stopRequested) {
						// In the other difficulty the select key opens the in-level menu 110.
						if (selectPressed && difficulty == 1) {
							newState = 110;
						} else {
							// While a hint is pending, play is frozen and only the hint receives
							// input.
							if (handleDialog(t)) {
								newState = 0;
								break;
							}
							if (!MenuScreen.isActive() && !stopRequested) {
								// Number keys pick a slot directly
								int focus = -1;
								keyEightPressed = false;
								if (KeyInput.wasKeyDown(524288)) {
									selectedSlot = 1;
									clearSlot();
									focus = 1;
								} else if (KeyInput.wasKeyDown(262144)) {
									selectedSlot = 2;
									clearSlot();
									focus = 2;
								} else if (KeyInput.wasKeyDown(131072)) {
									selectedSlot = 3;
									clearSlot();
									focus = 3;
								} else if (KeyInput.wasKeyDown(65536)) {
									focus = 4;
									selectedSlot = 4;
									clearSlot();
								} else if (KeyInput.wasKeyDown(32768)) {
									focus = 5;
									selectedSlot = 5;
									clearSlot();
								} else if (KeyInput.wasKeyDown(16384)) {
									focus = 6;
									selectedSlot = 6;
									clearSlot();
								} else if (KeyInput.wasKeyDown(8192)) {
									focus = 7;
									selectedSlot = 7;
									clearSlot();
								} else if (KeyInput.wasKeyDown(4096)) {
									focus = 8;
									selectedSlot = 8;
									clearSlot();
									keyEightPressed = true;
								} else if (KeyInput.wasKeyDown(2048)) {
									focus = 9;
									selectedSlot = 9;
									clearSlot();
								} else if (KeyInput.wasKeyDown(1048576)) {
									// Pressing the bar key while already on the bar moves the
									// bar's index instead of reselecting it.
									if (selectedSlot == 0) {
										ItemBar.moveIndex(1, true);
									}
									selectedSlot = 0;
									slotState = 1;
									focus = 0;
								}

								// Cursor keys move inside the 3x3 grid; moving down off the grid goes to the item bar
								if ((selectedSlot != 1 && selectedSlot != 4 && selectedSlot != 7 || !KeyInput.wasKeyDown(64))
										&& (selectedSlot != 1 && selectedSlot != 2 && selectedSlot != 3 || !KeyInput.wasKeyDown(256))
										&& (selectedSlot != 3 && selectedSlot != 6 && selectedSlot != 9 || !KeyInput.wasKeyDown(32))) {
									// Reached only when the pressed key would not move off the
									// grid to the left, top or right; such presses are ignored. On
									// the bottom row (7, 8, 9), key 128 moves to the item bar
									// instead of adding 3, since for example 8+3 = 11 is off the
									// grid.
									if (selectedSlot != 7 && selectedSlot != 8 && selectedSlot != 9 || !KeyInput.wasKeyDown(128)) {
										// On the item bar, key 256 returns to slot 8 and keys 32
										// and 64 step through the bar items.
										if (selectedSlot == 0) {
											if (KeyInput.wasKeyDown(256)) {
												selectedSlot = 8;
												slotState = 0;
											} else if (KeyInput.wasKeyDown(32)) {
												ItemBar.moveNext(0);
											} else if (KeyInput.wasKeyDown(64)) {
												ItemBar.moveNext(1);
											}
										} else if (KeyInput.wasKeyDown(64)) {
											selectedSlot--;
										} else if (KeyInput.wasKeyDown(32)) {
											selectedSlot++;
										} else if (KeyInput.wasKeyDown(256)) {
											selectedSlot -= 3;
										} else if (KeyInput.wasKeyDown(128)) {
											selectedSlot += 3;
										}
									} else if (!keyEightPressed) {
										selectedSlot = 0;
										slotState = 1;
									}
								}

								// Key 16777216 acts on the slot already selected, while a number
								// key acts on the slot it just picked.
								if (KeyInput.wasKeyDown(16777216)) {
									focus = selectedSlot;
								}
								if (focus != -1) {
									PlayerController.flushSlot(focus);
								}

								// All model updates run before the screen updates. Towers 1 to 10
								// tick, while the updateScreen loop also covers tower 0.
								player.update(t);
								assistant.update(t);
								LevelManager.update(t);

								for (int i = 1; i < 11; i++) {
									if (LevelManager.towers[i] != null && LevelManager.towers[i].kind != -1) {
										LevelManager.towers[i].tick(t);
									}
								}

								player.updateScreen(t);
								assistant.updateScreen(t);

								for (int i = 0; i < LevelManager.towers.length; i++) {
									if (LevelManager.towers[i] != null && LevelManager.towers[i].kind != -1) {
										LevelManager.towers[i].updateScreen(t);
									}
								}

								// labelCountdown is set to 3000 when the last tutorial hint closes;
								// while it counts down, the slot labels stay visible. Once it is
								// spent, or if it was never set, the labels are hidden each frame.
								if (labelCountdown > 0 && labelCountdown <= 3000) {
									labelCountdown -= t;
									newState = 0;
								} else {
									showNumbers = false;
									newState = 0;
								}
							} else {
								newState = 0;
							}
						}
					} else {
						pushState(104);
						SoundPlayer.stop();
						newState = 39;
					}

					// End of play. The other difficulty finishes after totalWave waves and records
					// lastScore. Normal difficulty finishes when the level reports game over and
					// is idle: it wins with points at or above minTarget and fails otherwise.
					if (difficulty == 1 && waveNumber >= totalWave) {
						lastScore = totalScore;
						newState = 105;
						break;
					}
					if (difficulty == 0 && LevelManager.gameOver && LevelManager.isIdle()) {
						if (points >= minTarget) {
							newState = 108;
						} else {
							newState = 106;
						}
					}
					break;
				}

				case 105:
				case 106:
					// Results screens: only when handleInput returns 0, closing the screen, is the
					// next state decided.
					if (stopRequested) {
						pushState(newState);
						SoundPlayer.stop();
						newState = 39;
						break;
					}

					if (MenuScreen.handleInput() == 0) {
						if (difficulty == 0) {
							// Below the target, the level is replayed from the points and
							// totalScore captured in loadLevel.
							if (points < minTarget) {
								// Restore the level checkpoint
								points = checkpointPoints;
								totalScore = checkpointScore;
								nextState = 102;
							} else {
								if (points >= maxTarget) {
									// Index example: world 3, stage 2 marks levelCleared[11].
									levelCleared[(worldId - 1) * 5 + stage - 1] = true;
								}
								int oldWorldId = worldId;
								int oldStage = stage;
								// Stage 5 rolls over to stage 1 of the next world, so 2-5 becomes
								// 3-1, and finishing 5-5 makes worldId 6.
								stage++;
								if (stage > 5) {
									worldId++;
									stage = 1;
								}

								// After the last level the position is clamped back to 5-5 and
								// saved, and the ending state 117 follows.
								if (worldId > 5) {
									worldId = 5;
									stage = 5;
									saveLevel();
									nextState = 117;
								} else {
									// The high-score entry names the level just finished, using
									// the values captured before the advance.
									if (points >= minTarget && HighScores.qualifies(totalScore, difficulty)) {
										message = ResourceLoader.getString(570360459) + " " + oldWorldId + '-' + oldStage;
										HighScores.insertScore(totalScore, message, difficulty);
										GameMain.saveState();
									}
									// saveLevel runs after the advance, so the gold and slot
									// levels it stores are filed under the level about to be
									// played.
									saveLevel();
									nextState = 102;
								}
							}
						}
						// In the other difficulty, nextState keeps the value chosen by enterState
						// 105 or 106.
						newState = nextState;
						if (newState == 38 || newState == 18) {
							exitRequested = true;
						}
					} else {
						newState = 0;
					}
					break;

				case 107:
					if (stopRequested) {
						pushState(newState);
						SoundPlayer.stop();
						newState = 39;
						break;
					}
					if (MenuScreen.handleInput() == 0) {
						// After the level text, stage 1 starts play directly and later stages open
						// the menu 110 first.
						if (stage == 1) {
							newState = 104;
						} else {
							newState = 110;
						}
					} else {
						newState = 0;
					}
					break;

				case 108:
					if (stopRequested) {
						pushState(newState);
						SoundPlayer.stop();
						newState = 39;
						break;
					}
					if (MenuScreen.handleInput() == 0) {
						// The completion text leads on to the results screen 106.
						newState = 106;
					} else {
						newState = 0;
					}
					break;

				case 109: {
					boolean menuPressed = KeyInput.wasKeyDown(2097152);
					// Either of two keys confirms a purchase on the build screen.
					boolean selectPressed = KeyInput.wasKeyDown(4194304) || KeyInput.wasKeyDown(16777216);
					if (stopRequested) {
						pushState(109);
						SoundPlayer.stop();
						newState = 39;
						break;
					}

					if (handleDialog(t)) {
						newState = 0;
						break;
					}

					// Hint requests are ignored while another hint is pending or once their bit is
					// set. Repeating them on every call therefore opens each hint at most once.
					showDialog(4096);
					if (worldId == 2) {
						showDialog(512);
					} else if (worldId == 3) {
						showDialog(2048);
					} else if (worldId == 4) {
						showDialog(1024);
					}

					if (menuPressed) {
						newState = 110;
						break;
					}

					if (selectPressed) {
						newState = 0;
						// Buying needs an unlocked slot (stationTypes not -1) and enough gold, and
						// an existing unit must be below its max level. purchaseIcon holds the
						// sprite shown in the purchase dialog.
						if (LevelManager.stationTypes[selectedSlot] != -1) {
							if (LevelManager.towers[selectedSlot] != null && LevelManager.towers[selectedSlot].kind != -1) {
								if (LevelManager.towers[selectedSlot].getLevel() < LevelManager.towers[selectedSlot].getMaxLevel()
										&& gold >= getPrice(selectedSlot)) {
									// A null next-stage image leaves purchaseIcon at its previous
									// value, and the purchase dialog still opens.
									if (getNextSprite(selectedSlot) != null) {
										purchaseIcon = getNextSprite(selectedSlot);
									}
									newState = 114;
								}
							} else if (selectedSlot >= 1 && selectedSlot <= 9 && gold >= getPrice(selectedSlot)) {
								if (getNextSprite(selectedSlot) != null) {
									purchaseIcon = getNextSprite(selectedSlot);
								}
								newState = 114;
							}
						}
						break;
					}

					if (KeyInput.wasKeyDown(524288)) {
						selectedSlot = 1;
					} else if (KeyInput.wasKeyDown(262144)) {
						selectedSlot = 2;
					} else if (KeyInput.wasKeyDown(131072)) {
						selectedSlot = 3;
					} else if (KeyInput.wasKeyDown(65536)) {
						selectedSlot = 4;
					} else if (KeyInput.wasKeyDown(32768)) {
						selectedSlot = 5;
					} else if (KeyInput.wasKeyDown(16384)) {
						selectedSlot = 6;
					} else if (KeyInput.wasKeyDown(8192)) {
						selectedSlot = 7;
					} else if (KeyInput.wasKeyDown(4096)) {
						selectedSlot = 8;
					} else if (KeyInput.wasKeyDown(2048)) {
						selectedSlot = 9;
					}

					// Same grid edges as in play, but without the item bar. Results above 9 are
					// clamped to 9 and results below 1 to 0; for example, slot 8 moved by key 128
					// becomes 11, then 9.
					if ((selectedSlot != 1 && selectedSlot != 4 && selectedSlot != 7 || !KeyInput.wasKeyDown(64))
							&& (selectedSlot != 1 && selectedSlot != 2 && selectedSlot != 3 || !KeyInput.wasKeyDown(256))
							&& (selectedSlot != 3 && selectedSlot != 6 && selectedSlot != 9 || !KeyInput.wasKeyDown(32))) {
						if (KeyInput.wasKeyDown(64)) {
							selectedSlot--;
						} else if (KeyInput.wasKeyDown(32)) {
							selectedSlot++;
						} else if (KeyInput.wasKeyDown(256)) {
							selectedSlot -= 3;
						} else if (KeyInput.wasKeyDown(128)) {
							selectedSlot += 3;
						}

						if (selectedSlot > 9) {
							selectedSlot = 9;
						}
						if (selectedSlot < 1) {
							selectedSlot = 0;
						}
					}
					newState = 0;
					break;
				}

				case 110:
					if (stopRequested) {
						pushState(110);
						SoundPlayer.stop();
						newState = 39;
						break;
					}
					// handleInput returns 0 on close, or else the id of the chosen option,
					// matching the ids passed to showOptions in enterState 110.
					switch (MenuScreen.handleInput()) {
					case 0:
					case 570360445:
						newState = 104;
						// In normal difficulty, resuming play restarts the level's points from 0.
						if (difficulty == 0) {
							points = 0;
						}
						break;
					case 570360370:
						newState = 112;
						break;
					case 570360423:
						newState = 109;
						break;
					case 570360440:
						newState = 111;
						break;
					default:
						newState = 0;
						break;
					}
					break;

				case 111:
					if (stopRequested) {
						pushState(111);
						SoundPlayer.stop();
						newState = 39;
						break;
					}
					switch (MenuScreen.handleInput()) {
					case 0:
					case 570360391:
						newState = 110;
						break;
					case 570360374:
						// Each option opens the list of tile ids for one part of the scenery;
						// state 113 applies the choice.
						MenuScreen.showIconList(ResourceLoader.getString(570360452), GameConfig.upperTileIds);
						newState = 113;
						break;
					case 570360381:
						MenuScreen.showIconList(ResourceLoader.getString(570360452), GameConfig.signTileIds);
						newState = 113;
						break;
					case 570360415:
						MenuScreen.showIconList(ResourceLoader.getString(570360452), GameConfig.lowerTileIds);
						newState = 113;
						break;
					default:
						newState = 0;
						break;
					}
					break;

				case 112:
					if (stopRequested) {
						pushState(112);
						SoundPlayer.stop();
						newState = 39;
						break;
					}
					switch (MenuScreen.handleInput()) {
					case 0:
					case 570360391:
						newState = 110;
						break;
					case 570360433:
						newState = 116;
						break;
					case 570360464:
						newState = 115;
						break;
					default:
						newState = 0;
						break;
					}
					break;

				case 113: {
					if (stopRequested) {
						pushState(113);
						SoundPlayer.stop();
						newState = 39;
						break;
					}
					int choice = MenuScreen.handleInput();
					if (choice == 0) {
						newState = 111;
						break;
					}
					// A lower tile also replaces backdrop, whose id is 20 lower: the same offset
					// as between the backdrop and backdropLower ids loaded in asset step 2.
					if (choice == GameConfig.lowerTileIds[0] || choice == GameConfig.lowerTileIds[1]
							|| choice == GameConfig.lowerTileIds[2] || choice == GameConfig.lowerTileIds[3]) {
						backdropLower = new Sprite(ResourceLoader.getBytes(choice));
						backdrop = new Sprite(ResourceLoader.getBytes(choice + 33554878 - 33554898));
						newState = 111;
					} else if (choice == GameConfig.upperTileIds[0] || choice == GameConfig.upperTileIds[1]
							|| choice == GameConfig.upperTileIds[2] || choice == GameConfig.upperTileIds[3]) {
						headerBar = new Sprite(ResourceLoader.getBytes(choice));
						newState = 111;
					} else if (choice == GameConfig.signTileIds[0] || choice == GameConfig.signTileIds[1]
							|| choice == GameConfig.signTileIds[2]) {
						sideBar = new Sprite(ResourceLoader.getBytes(choice));
						newState = 111;
					} else {
						newState = 0;
					}
					break;
				}

				case 114: {
					if (stopRequested) {
						pushState(114);
						SoundPlayer.stop();
						newState = 39;
						break;
					}
					int choice = MenuScreen.handleInput();
					if (choice == 0) {
						newState = 109;
					} else if (choice == 1) {
						// The price is taken before upgrading, because getPrice reads the unit's
						// current level.
						gold -= getPrice(selectedSlot);
						if (LevelManager.towers[selectedSlot] != null && LevelManager.towers[selectedSlot].kind != -1) {
							LevelManager.towers[selectedSlot].upgradeTo(LevelManager.towers[selectedSlot].getLevel() + 1);
						} else {
							// An empty slot receives the slot's station type at level 0.
							LevelManager.towers[selectedSlot].setKind(LevelManager.stationTypes[selectedSlot], selectedSlot, 0);
						}
						// The slot image and labels are refreshed so the build screen shows the
						// new unit.
						loadSprite(selectedSlot);
						LevelManager.layoutLabels();
						newState = 109;
					} else {
						newState = 0;
					}
					break;
				}

				case 115:
				case 116: {
					if (stopRequested) {
						pushState(newState);
						SoundPlayer.stop();
						newState = 39;
						break;
					}
					int choice = MenuScreen.handleInput();
					if (choice == 0) {
						newState = 112;
						break;
					}
					if (choice == 1) {
						// Screen 116 with characterType 1, or 115 with characterType 0, buys a
						// PlayerController tier; the other pairings buy a BattleScene tier. A
						// counter above 2 buys nothing, so tierPrices is read at 0 to 2 only.
						if (newState == 116 && characterType != 1 || newState == 115 && characterType != 0) {
							// Example: at tier 1 the price is tierPrices[1]. The purchase goes
							// through only when gold covers it, and then 112 is returned.
							// Otherwise newState keeps 115 or 116.
							if (BattleScene.getSpeedTier() <= 2 && GameConfig.tierPrices[BattleScene.getSpeedTier()] <= gold) {
								gold -= GameConfig.tierPrices[BattleScene.getSpeedTier()];
								BattleScene.incrementSpeedTier();
								newState = 112;
							}
							break;
						}
						if (PlayerController.getSpeedTier() <= 2 && GameConfig.tierPrices[PlayerController.getSpeedTier()] <= gold) {
							gold -= GameConfig.tierPrices[PlayerController.getSpeedTier()];
							PlayerController.incrementSpeedTier();
							newState = 112;
						}
						break;
					}
					newState = 0;
					break;
				}

				case 117:
					if (stopRequested) {
						pushState(newState);
						SoundPlayer.stop();
						newState = 39;
						break;
					}
					if (MenuScreen.handleInput() == 0) {
						// Final score check. A qualifying score leads to 38, with a label chosen
						// by characterType in message; otherwise the result is 18.
						lastScore = totalScore;
						if (HighScores.qualifies(lastScore, difficulty)) {
							if (characterType == 0) {
								message = ResourceLoader.getString(570360464);
							} else {
								message = ResourceLoader.getString(570360433);
							}
							newState = 38;
						} else {
							newState = 18;
							GameController.resetMenuReady();
						}
					} else {
						newState = 0;
					}
					break;

				default:
					newState = 0;
					break;
				}

				// Whenever play is the next state, the soft key labels are set for the difficulty:
				// 8 for normal and 24 otherwise.
				if (newState == 104) {
					if (difficulty == 0) {
						KeyInput.updateLabels(8);
					} else {
						KeyInput.updateLabels(24);
					}
				}
			}
		}
		return newState;
	}

	/**
	 * Image for the slot as it stands: column 0 for an empty unlocked slot and column level+1 for
	 * a built unit. Returns null for a locked slot, a position past the tower array, or a level
	 * above the maximum. For example, a type-1 unit at level 2 uses unitSprites[1][3].
	 */
	public static Sprite getSpriteAt(int pos) {
		if (pos > LevelManager.towers.length - 1)
			return null;
		if (LevelManager.stationTypes[pos] == -1)
			return null;

		if (LevelManager.towers[pos] != null && LevelManager.towers[pos].kind != -1) {
			if (LevelManager.towers[pos].getLevel() > LevelManager.towers[pos].getMaxLevel())
				return null;
			return unitSprites[LevelManager.stationTypes[pos]][LevelManager.towers[pos].getLevel() + 1];
		}
		return unitSprites[LevelManager.stationTypes[pos]][0];
	}

	/**
	 * Each animator is built once, and every call re-anchors it and restarts sequence 3. Bank 0
	 * is anchored at label position 2; any other value uses bank 1 at position 1.
	 */
	public static SpriteAnimator getScene(int bank) {
		SpriteAnimator scene;
		if (bank == 0) {
			if (bank0Scene == null) {
				bank0Scene = new SpriteAnimator();
				// Tile bank data is loaded only when the animator is first built.
				TileData.load(0, 0);
				bank0Scene.setBankAndFrame(0, 0);
			}
			bank0Scene.setOrigin(LevelManager.labelPositions[2][0], LevelManager.labelPositions[2][1]);
			bank0Scene.setSequence(3, false, 0);
			scene = bank0Scene;
		} else {
			if (bank1Scene == null) {
				bank1Scene = new SpriteAnimator();
				TileData.load(1, 0);
				bank1Scene.setBankAndFrame(1, 0);
			}
			bank1Scene.setOrigin(LevelManager.labelPositions[1][0], LevelManager.labelPositions[1][1]);
			bank1Scene.setSequence(3, false, 0);
			scene = bank1Scene;
		}
		return scene;
	}

	/**
	 * Each call removes one remaining-wave icon from paintHud. In the other difficulty, play ends
	 * once the count reaches totalWave.
	 */
	public static void addWave() {
		waveNumber++;
		redrawNeeded = true;
	}

	/**
	 * The same amount goes to level points, spendable gold and the running score, and the HUD is
	 * marked for redraw.
	 */
	public static void addScore(int amount) {
		points += amount;
		gold += amount;
		totalScore += amount;
		redrawNeeded = true;
	}

	/**
	 * Draws only in states 104 and above. Order: tiled scenery, then the content for the current
	 * group of states, then the HUD, the level bar and any open menu.
	 */
	public static void paint(Graphics g) {
		if (GameController.state >= 104) {
			// The clip leaves out the height of the bottom bar, measured by menuButton.
			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight - menuButton.getHeight());
			GraphicsUtil.drawTiled(g, backdrop, 0, headerBar.getHeight(), GameMain.screenWidth, backdrop.getHeight());
			GraphicsUtil.drawTiled(g, backdropLower, 0, backdrop.getHeight() + headerBar.getHeight(), GameMain.screenWidth,
					backdrop.getHeight() + (GameMain.screenHeight - headerBar.getHeight()));
			GraphicsUtil.drawTiled(g, headerBar, 0, 0, GameMain.screenWidth, headerBar.getHeight());

			// Play and result states: units, cursor, both actors, the level's towers, footer and
			// endpoints.
			if (GameController.state >= 104 && GameController.state <= 108) {
				paintUnits(g);
				if (selectedSlot != 0) {
					paintSlotMarkers(g);
				}
				// The actor with the smaller posY is drawn first, so the other one overlaps it.
				if (PlayerController.posY < BattleScene.posY) {
					player.render(g);
					assistant.render(g);
				} else {
					assistant.render(g);
					player.render(g);
				}
				LevelManager.drawTowerBodies(g);
				paintFooter(g);
				LevelManager.drawEndpoints(g);
				LevelManager.drawFinalTower(g);
				g.setClip(GameMain.screenWidth - 36, GameMain.screenHeight - menuButton.getHeight(), GameMain.screenWidth, GameMain.screenHeight);
				g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight - menuButton.getHeight());
			} else if (GameController.state != 109 && GameController.state != 114) {
				if (GameController.state >= 110) {
					paintUnits(g);
					paintFooter(g);
				}
			} else {
				// Build screen: show every slot and the price of the selected one
				for (int i = 1; i <= 9; i++) {
					if (slotSprites[i] != null) {
						slotSprites[i].drawAt(g, LevelManager.slotPositions[i][0], LevelManager.slotPositions[i][1], Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				// The price is printed over the selected slot only when the slot has a next-stage
				// image.
				if (getNextSprite(selectedSlot) != null) {
					int x = LevelManager.slotPositions[selectedSlot][0];
					int y = LevelManager.slotPositions[selectedSlot][1];
					GameController.font.drawStringAligned(g, "$" + getPrice(selectedSlot), x, y, Graphics.HCENTER | Graphics.VCENTER);
				}
				String text;
				// Status text, in order of precedence: no slot image, maximum level reached,
				// affordable, not affordable.
				if (slotSprites[selectedSlot] == null) {
					text = ResourceLoader.getString(570360424);
				} else if (LevelManager.towers[selectedSlot].kind != -1
						&& LevelManager.towers[selectedSlot].level >= LevelManager.towers[selectedSlot].maxLevel) {
					text = ResourceLoader.getString(570360351);
				} else if (gold >= getPrice(selectedSlot)) {
					text = ResourceLoader.getString(570360393);
				} else {
					text = ResourceLoader.getString(570360456);
				}
				g.setColor(3972349);
				// The box is the text width plus 4, centered on the screen. For example, text 60
				// pixels wide on a 240-pixel screen fills x 88 to 152.
				int boxWidth = GameController.font.getCharsWidth(text.toCharArray()) + 4;
				g.fillRect(GameMain.screenWidth / 2 - boxWidth / 2, getMessageY() - (GameController.font.getHeight() >> 1), boxWidth, GameController.font.getHeight());
				GameController.font.drawStringAligned(g, text, GameMain.screenWidth / 2, getMessageY(), Graphics.HCENTER | Graphics.VCENTER);
				paintFooter(g);
				if (selectedSlot != 0) {
					paintSlotMarkers(g);
				}
			}
			paintHud(g);
			LevelManager.drawBar(g);
			if (MenuScreen.isActive()) {
				MenuScreen.paint(g);
			}
			ClipStack.resetClip(g);
		}
	}

	/**
	 * Draws a soft key graphic in a bottom corner; softKeysSwapped mirrors left and right. When
	 * framed, slideArrow is drawn first and the graphic is centered on it.
	 */
	private static void drawSideButton(Graphics g, Sprite graphic, boolean left, boolean framed) {
		int r = GameMain.screenWidth;
		if ((!KeyInput.softKeysSwapped && left) || (KeyInput.softKeysSwapped && !left)) {
			if (framed) {
				slideArrow.drawAt(g, 0, GameMain.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				graphic.drawAt(g, slideArrow.getWidth() / 2 + 0, GameMain.screenHeight - slideArrow.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			else
				graphic.drawAt(g, 0, GameMain.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		}
		else {	// Right button
			if (framed) {
				slideArrow.drawAt(g, r, GameMain.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
				graphic.drawAt(g, r - slideArrow.getWidth() / 2, GameMain.screenHeight - slideArrow.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			else
				graphic.drawAt(g, r, GameMain.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * Returns true while a hint is pending, after giving it this frame's input, so the caller
	 * skips its normal work for the frame. When the hint closes (input 0), the next hint in its
	 * chain opens: 1 leads to 2, and 8192 leads to 131072 and then 262144, after which
	 * labelCountdown starts at 3000.
	 */
	private static boolean handleDialog(int t) {
		if (pendingDialog == 0) {
			return false;
		}
		int selected = MenuScreen.handleInput();
		dialogTimer -= t;

		if (selected == 0) {
			// Dialog closed by user: chain the follow-up hint
			redrawNeeded = true;
			// pendingDialog is cleared before the follow-up is requested, because showDialog will
			// not open a hint while one is pending.
			int bits = pendingDialog;
			pendingDialog = 0;
			if (bits == 8192) {
				showDialog(131072);
			}
			else if (bits == 131072) {
				showDialog(262144);
			}
			else if (bits == 262144) {
				labelCountdown = 3000;
			}
			else if (bits == 1) {
				showDialog(2);
			}
		}
		// Any input other than -1 resets the soft key labels: 8 in normal difficulty outside
		// states 109 to 116, and 24 otherwise.
		if (selected != -1) {
			if (difficulty == 0 && (GameController.state < 109 || GameController.state > 116)) {
				KeyInput.updateLabels(8);
			}
			else {
				KeyInput.updateLabels(24);
			}
		}

		// An open mode-5 menu in normal difficulty clears the labels again.
		if (difficulty == 0 && MenuScreen.isActive() && MenuScreen.getMode() == 5)
			KeyInput.updateLabels(0);

		// Dialog is being shown
		return true;
	}

	/**
	 * Computed on the first call and cached; needs menuButton and footer to be loaded. Example:
	 * screen 320, menuButton 20, footer 30 gives 320-20-10-30 = 260.
	 */
	public static int getMessageY() {
		if (messageY == 0) {
			messageY = GameMain.screenHeight - menuButton.getHeight() - menuButton.getHeight() / 2;
			messageY -= footer.getHeight();
		}
		return messageY;
	}

	/**
	 * Returns -1 for positions outside 1 to 9 or for locked slots. A built unit's price is its
	 * upgrade cost; an empty slot's price is the first entry of its type's cost row.
	 */
	private static int getPrice(int slot) {
		if (slot > 9 || slot < 1)
			return -1;
		if (LevelManager.stationTypes[slot] == -1)
			return -1;
		if (LevelManager.towers[slot] != null && LevelManager.towers[slot].kind != -1)
			return LevelManager.towers[slot].getUpgradeCost();
		return GameConfig.costTable[LevelManager.stationTypes[slot]][0];
	}

	/**
	 * Image of the next stage: column 1 for an empty slot, column level+2 for a built unit, and
	 * null at maximum level. For example, a level-0 unit of type 4 asks for column 2, which the
	 * loader leaves null for rows 3 to 5.
	 */
	private static Sprite getNextSprite(int pos) {
		if (pos > LevelManager.towers.length - 1)
			return null;
		if (LevelManager.stationTypes[pos] == -1)
			return null;

		if (LevelManager.towers[pos] != null && LevelManager.towers[pos].kind != -1) {
			if (LevelManager.towers[pos].getLevel() >= LevelManager.towers[pos].getMaxLevel())
				return null;
			return unitSprites[LevelManager.stationTypes[pos]][LevelManager.towers[pos].getLevel() + 2];
		}
		return unitSprites[LevelManager.stationTypes[pos]][1];
	}

	/**
	 * Drops the screen bounds and the notice text and clears exitRequested. enterState 100 must
	 * run again before a notice can be centered.
	 */
	public static void clean() {
		screenBounds = null;
		dialogText = null;
		exitRequested = false;
		GameMain.collectGarbage();
	}

	/**
	 * Also sets StatusPanel.level: 1 for difficulty 0 and 9 for any other value.
	 */
	public static void setDifficulty(int newDifficulty) {
		if (newDifficulty == 0) {
			StatusPanel.level = 1;
		} else {
			StatusPanel.level = 9;
		}
		difficulty = newDifficulty;
	}

	/**
	 * Draws each built unit in slots 1 to 9, centered on its slot position. Kind 5 adds
	 * upgradeIcon while levelUpReady is set, and kinds other than 0 to 5 draw no image. With
	 * showNumbers, a selector and a label are placed up and to the left by half the size of slot
	 * 1's image, so slotSprites[1] must exist.
	 */
	private static void paintUnits(Graphics g) {
		for (int i = 1; i <= 9; i++) {
			TowerUnit unit = LevelManager.towers[i];
			if (unit != null && unit.kind != -1) {
				int rx = slotSprites[1].getWidth() / 2;
				int ry = slotSprites[1].getHeight() / 2;

				if (unit.kind == 0) {
					slotSprites[i].drawAt(g, LevelManager.slotPositions[i][0], LevelManager.slotPositions[i][1], Graphics.HCENTER | Graphics.VCENTER);
				}
				else if (unit.kind == 1) {
					slotSprites[i].drawAt(g, LevelManager.slotPositions[i][0], LevelManager.slotPositions[i][1], Graphics.HCENTER | Graphics.VCENTER);
				}
				else if (unit.kind == 2) {
					slotSprites[i].drawAt(g, LevelManager.slotPositions[i][0], LevelManager.slotPositions[i][1], Graphics.HCENTER | Graphics.VCENTER);
				}
				else if (unit.kind == 5) {
					slotSprites[i].drawAt(g, LevelManager.slotPositions[i][0], LevelManager.slotPositions[i][1], Graphics.HCENTER | Graphics.VCENTER);
					if (TowerUnit.levelUpReady) {
						upgradeIcon.drawAt(g, LevelManager.slotPositions[i][0], LevelManager.slotPositions[i][1], Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				else if (unit.kind == 4) {
					slotSprites[i].drawAt(g, LevelManager.slotPositions[i][0], LevelManager.slotPositions[i][1], Graphics.HCENTER | Graphics.VCENTER);
				}
				else if (unit.kind == 3) {
					slotSprites[i].drawAt(g, LevelManager.slotPositions[i][0], LevelManager.slotPositions[i][1], Graphics.HCENTER | Graphics.VCENTER);
				}

				if (showNumbers) {
					selector.drawAt(g, LevelManager.slotPositions[i][0] - rx, LevelManager.slotPositions[i][1] - ry, Graphics.HCENTER | Graphics.VCENTER);
					font.drawStringAligned(g, labels[i], LevelManager.slotPositions[i][0] - rx + 1, LevelManager.slotPositions[i][1] - ry + 2, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}

		LevelManager.drawTowers(g);
	}

	/**
	 * Stores the progress record: header ints, cleared flags, dialog flags,
	 * unit counts, a pad byte, the gold of every level and the slot levels of every level.
	 */
	private static void saveLevel() {
		// Every slot starts at -1, so levels without stored data stay empty.
		savedSlots = new byte[25][11];
		for (int levelIndex = 0; levelIndex < 25; levelIndex++) {
			for (int i = 0; i < 11; i++) {
				savedSlots[levelIndex][i] = -1;
			}
		}
		savedGold = new int[25];
		// Index of the level now held in worldId and stage; the callers advance these before
		// saving.
		int current = (worldId - 1) * 5 + stage - 1;

		// An existing version-1 record supplies the entries of all other levels, so only the
		// current level's entries change.
		if (RecordStoreHelper.hasRecords(1)) {
			byte[] data = RecordStoreHelper.loadRecord(1, 1);
			int version = StreamUtil.readInt(data, 0);
			int from = 0 + 4;
			if (version == 1) {
				// Offset 137 = 20 header bytes (version, gold, score, world, stage) + 100 bytes of
				// cleared flags + four ints + one pad byte.
				int pos = from + 4 + 100 + 4 + 4 + 4 + 4 + 1 + 4 + 4 + 4;
				for (int levelIndex = 0; levelIndex < 25; levelIndex++) {
					savedGold[levelIndex] = StreamUtil.readInt(data, pos);
					pos += 4;
				}
				// Slot bytes are laid out with a stride of two, interleaved with the next level
				for (int levelIndex = 0; levelIndex < 25; levelIndex++) {
					for (int i = 0; i < 11; i++) {
						savedSlots[levelIndex][i] = data[pos + i];
						pos++;
					}
				}
			}
		}

		// Slot bytes 0 to 8 hold units 1 to 9, and bytes 9 and 10 hold the two speed tiers.
		for (int i = 0; i < 9; i++) {
			if (LevelManager.towers[i + 1] != null && LevelManager.towers[i + 1].kind != -1) {
				savedSlots[current][i] = (byte) LevelManager.towers[i + 1].getLevel();
			} else {
				savedSlots[current][i] = -1;
			}
		}
		savedSlots[current][9] = (byte) PlayerController.getSpeedTier();
		savedSlots[current][10] = (byte) BattleScene.getSpeedTier();
		savedGold[current] = gold;

		if (saveBuffer == null) {
			// The highest index written below is 521, which fits in the 540 bytes.
			saveBuffer = new byte[540];
		} else {
			for (int i = 0; i < saveBuffer.length; i++) {
				saveBuffer[i] = 0;
			}
		}

		StreamUtil.writeInt(saveBuffer, 0, 1);
		StreamUtil.writeInt(saveBuffer, 4, gold);
		StreamUtil.writeInt(saveBuffer, 8, totalScore);
		int pos = 0 + 4 + 4 + 4;
		// The header world and stage keep the furthest level reached: they change only if the
		// current index passes the saved one. For example, a saved 2-3 (index 7) is kept when
		// saving 1-4 (index 3).
		int reached = (savedWorld - 1) * 5 + savedStage - 1;
		if (current > reached) {
			StreamUtil.writeInt(saveBuffer, 12, worldId);
		} else {
			StreamUtil.writeInt(saveBuffer, 12, savedWorld);
		}
		pos += 4;
		if (current > reached) {
			StreamUtil.writeInt(saveBuffer, 16, stage);
		} else {
			StreamUtil.writeInt(saveBuffer, 16, savedStage);
		}
		pos += 4;

		// The cleared flags are stored as 25 ints of 0 or 1, starting at offset 20.
		for (int w = 0; w < 5; w++) {
			int row = w * 5;
			for (int s = 0; s < 5; s++) {
				int cleared = levelCleared[row + s] ? 1 : 0;
				StreamUtil.writeInt(saveBuffer, pos, cleared);
				pos += 4;
			}
		}
		StreamUtil.writeInt(saveBuffer, pos, shownDialogs);
		pos += 4;
		StreamUtil.writeInt(saveBuffer, pos, characterType);
		pos += 4;
		StreamUtil.writeInt(saveBuffer, pos, PlayerController.getSpeedTier());
		pos += 4;
		StreamUtil.writeInt(saveBuffer, pos, BattleScene.getSpeedTier());
		pos += 4;
		// The pad byte at 136 puts the gold entries at 137, matching the offsets read here and in
		// loadLevel.
		saveBuffer[pos] = 0;
		pos++;
		for (int levelIndex = 0; levelIndex < 25; levelIndex++) {
			StreamUtil.writeInt(saveBuffer, pos, savedGold[levelIndex]);
			pos += 4;
		}
		// Written with the same two-byte stride as the read: byte i of level L lands at 237 + 11L
		// + 2i.
		for (int levelIndex = 0; levelIndex < 25; levelIndex++) {
			for (int i = 0; i < 11; i++) {
				saveBuffer[i + pos] = savedSlots[levelIndex][i];
				pos++;
			}
		}
		RecordStoreHelper.saveRecord(1, 1, saveBuffer);
	}

	/**
	 * The index formulas (worldId-1)*5+stage-1 stay inside the 25 levels only for worlds 1 to 5.
	 */
	public static void setWorld(int world) {
		worldId = world;
	}

	/**
	 * Draws the footer centered above the bottom bar and sideBar at its left edge. With
	 * showNumbers, label 0 marks the item bar row at slotPositions[0].
	 */
	private static void paintFooter(Graphics g) {
		footer.drawAt(g, GameMain.screenWidth / 2, GameMain.screenHeight - menuButton.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
		sideBar.drawAt(g, 0, GameMain.screenHeight - menuButton.getHeight() - footer.getHeight(), Graphics.LEFT | Graphics.BOTTOM);

		if (showNumbers) {
			selector.drawAt(g, selector.getWidth(), LevelManager.slotPositions[0][1], Graphics.HCENTER | Graphics.VCENTER);
			font.drawStringAligned(g, labels[0], selector.getWidth() + 1, LevelManager.slotPositions[0][1] + 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Leaves item-bar mode when a grid slot is picked with its number key.
	 */
	private static void clearSlot() {
		if (slotState == 1)
			slotState = 0;
	}

	public static void setStage(int stageId) {
		stage = stageId;
	}

	/**
	 * In the other difficulty, outside states 109 to 116, remaining-wave icons are drawn every
	 * frame from x 6, 10 pixels apart; for example, waveNumber 2 of 5 gives icons at 6, 16 and 26.
	 * The rest of the bar is drawn only when redrawNeeded is set, and that flag is consumed here.
	 */
	private static void paintHud(Graphics g) {
		if ((GameController.state < 109 || GameController.state > 116) && difficulty == 1) {
			lifeBar.drawAt(g, 0, GameMain.screenHeight - menuButton.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
			for (int i = 0; i < totalWave - waveNumber; i++) {
				lifeIcon.drawAt(g, i * 10 + 6, GameMain.screenHeight - menuButton.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		if (redrawNeeded) {
			redrawNeeded = false;
			ClipStack.resetClip(g);

			// Computed once: 0 with swapped soft keys, otherwise the width of slideArrow minus the
			// width of slideTab.
			if (panelX == -1) {
				if (KeyInput.softKeysSwapped)
					panelX = 0;
				else
					panelX = slideArrow.getWidth() - slideTab.getWidth();
			}

			if (KeyInput.softKeysSwapped)
			{
				slideArrow.drawAt(g, GameMain.screenWidth, GameMain.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
				slideArrow.drawAt(g, 0, GameMain.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				g.setClip(slideTab.getWidth() - slideTab.getWidth() / 2, 0, GameMain.screenWidth, GameMain.screenHeight);
				slideArrow.drawAt(g, slideTab.getWidth(), GameMain.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
				g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			}
			else
			{
				slideArrow.drawAt(g, 0, GameMain.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				slideArrow.drawAt(g, GameMain.screenWidth, GameMain.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
				g.setClip(GameMain.screenWidth - slideTab.getWidth(), 0, GameMain.screenWidth - slideTab.getWidth() + slideTab.getWidth() / 2, GameMain.screenHeight);
				slideArrow.drawAt(g, GameMain.screenWidth - slideTab.getWidth(), GameMain.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			}

			// Results and ending states show the home button. Other states show the tab or back
			// button unless a menu in a blocking mode is open.
			if (GameController.state != 106 && GameController.state != 117 && GameController.state != 105) {
				if (GameController.state < 109) {
					if (!MenuScreen.isActive() || (MenuScreen.getMode() != 5 &&
												   MenuScreen.getMode() != 3 &&
												   MenuScreen.getMode() != 7))
						drawSideButton(g, slideTab, false, false);
				}
				else if (!MenuScreen.isActive() || MenuScreen.getMode() != 5) {
					drawSideButton(g, backButton, false, false);
				}
			}
			else {
				drawSideButton(g, homeButton, true, false);
			}

			if (KeyInput.softKeysSwapped) {
				if (difficulty == 0) {
					menuButton.drawAt(g, slideTab.getWidth(), GameMain.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				} else {
					fastForwardButton.drawAt(g, slideTab.getWidth(), GameMain.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
					drawSideButton(g, cancelButton, true, true);
				}
			} else {
				if (difficulty == 0) {
					menuButton.drawAt(g, slideArrow.getWidth(), GameMain.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				} else {
					fastForwardButton.drawAt(g, slideArrow.getWidth(), GameMain.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
					drawSideButton(g, cancelButton, true, true);
				}
			}

			// Normal difficulty shows the level as world-stage at panelX+70. The other difficulty
			// shows totalScore at +120 and gold at +170.
			if (difficulty == 0) {
				levelIcon.drawAt(g, panelX + 70, GameMain.screenHeight - menuButton.getHeight() + 10, Graphics.HCENTER | Graphics.TOP);
				numberFont.drawStringAligned(g, String.valueOf(bestWorld) + "-" + String.valueOf(bestStage), panelX + 70, GameMain.screenHeight - 9, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (difficulty == 1) {
				scoreBadge.drawAt(g, panelX + 120, GameMain.screenHeight - menuButton.getHeight() + 10, Graphics.HCENTER | Graphics.TOP);
				numberFont.drawStringAligned(g, "" + totalScore, panelX + 120, GameMain.screenHeight - 9, Graphics.HCENTER | Graphics.VCENTER);

				goldIcon.drawAt(g, panelX + 170, GameMain.screenHeight - menuButton.getHeight() + 10, Graphics.HCENTER | Graphics.TOP);
				numberFont.drawStringAligned(g, "" + gold, panelX + 170, GameMain.screenHeight - 9, Graphics.HCENTER | Graphics.VCENTER);
			}
			else
				if (GameController.state < 109) {
					goldIcon.drawAt(g, panelX + 120, GameMain.screenHeight - menuButton.getHeight() + 10, Graphics.HCENTER | Graphics.TOP);
					numberFont.drawStringAligned(g, "" + points, panelX + 120, GameMain.screenHeight - 9, Graphics.HCENTER | Graphics.VCENTER);
					// The target shown is minTarget until it is reached, then maxTarget, with the
					// shortage or surplus icon. For example, minTarget 500, maxTarget 800 and 600
					// points shows 800.
					int value = minTarget;

					if (points >= minTarget) {
						value = maxTarget;
						surplusIcon.drawAt(g, panelX + 170, GameMain.screenHeight - menuButton.getHeight() + 10, Graphics.HCENTER | Graphics.TOP);
					} else {
						shortageIcon.drawAt(g, panelX + 170, GameMain.screenHeight - menuButton.getHeight() + 10, Graphics.HCENTER | Graphics.TOP);
					}
					numberFont.drawStringAligned(g, "" + value, panelX + 170, GameMain.screenHeight - 9, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					goldIcon.drawAt(g, panelX + 120, GameMain.screenHeight - menuButton.getHeight() + 10, Graphics.HCENTER | Graphics.TOP);
					numberFont.drawStringAligned(g, "" + gold, panelX + 120, GameMain.screenHeight - 9, Graphics.HCENTER | Graphics.VCENTER);
				}

			// Side buttons by state: the build screen gets back and next; 114 and above get back
			// and next, or home in 117 mode 8; 110 to 113 get back and home.
			if (GameController.state == 109) {
				if (!MenuScreen.isActive() || MenuScreen.getMode() != 5) {
					drawSideButton(g, backButton, false, false);
					drawSideButton(g, nextButton, true, true);
				}
			} else if (GameController.state >= 114) {
				if (GameController.state == 117 && MenuScreen.getMode() == 8)
					drawSideButton(g, homeButton, true, false);
				else {
					drawSideButton(g, backButton, false, false);
					drawSideButton(g, nextButton, true, true);
				}
			} else if (GameController.state >= 110) {
				drawSideButton(g, backButton, false, false);
				drawSideButton(g, homeButton, true, false);
			}

			if (MenuScreen.isActive() && MenuScreen.getMode() == 3) {
				drawSideButton(g, homeButton, true, false);
			}

			if (difficulty == 1 && GameController.state == 105 && MenuScreen.getMode() == 4) {
				drawSideButton(g, homeButton, true, false);
			}
		}
	}

	/**
	 * Prepares the given state on entry.
	 */
	public static void enterState(int newState) {
		// Every entry clears stopRequested and forces a HUD redraw.
		stopRequested = false;
		redrawNeeded = true;

		switch (newState) {
		case 100:
			// Only indices 6 and 7 are read, by the notice block at the end of this method.
			screenBounds = new int[10];
			screenBounds[6] = GameMain.screenWidth;
			screenBounds[7] = GameMain.screenHeight;
			pendingFlags = new boolean[2];
			// levelCleared survives re-entry; loadLevel fills it from the save.
			if (levelCleared == null) {
				levelCleared = new boolean[25];
			}
			break;

		case 101:
			assetIndex = 0;
			KeyInput.updateLabels(0);
			// Both loading states show the same centered progress message, starting at 0.
			TextViewer.setBounds(GameMain.halfWidth, GameMain.halfHeight, (GameMain.screenWidth << 1) / 3, 10, 16);
			TextViewer.showMessage(ResourceLoader.getString(570360184));
			TextViewer.progress = 0;
			TextViewer.ready = true;
			break;

		case 102:
			assetIndex = 0;
			SoundPlayer.stop();
			KeyInput.updateLabels(0);
			TextViewer.setBounds(GameMain.halfWidth, GameMain.halfHeight, (GameMain.screenWidth << 1) / 3, 10, 16);
			TextViewer.showMessage(ResourceLoader.getString(570360184));
			TextViewer.progress = 0;
			TextViewer.ready = true;
			break;

		case 103:
			KeyInput.clearPending();
			// Setting dialogText triggers the block at the end, which shows the notice and sets
			// pendingFlags[0]. updateState then waits for a key and moves to nextState.
			dialogText = ResourceLoader.getString(570360378);
			if (difficulty == 0) {
				nextState = 107;
			} else {
				nextState = 104;
			}
			KeyInput.updateLabels(1);
			break;

		case 104:
			TextViewer.ready = false;
			// Music starts once per level load, because loadLevel step 3 sets needMusic again.
			if (needMusic) {
				playSound(184550041);
				needMusic = false;
			}
			if (difficulty == 0) {
				KeyInput.updateLabels(8);
			} else {
				KeyInput.updateLabels(24);
			}
			KeyInput.activeBarHeight = -20;
			redrawNeeded = true;

			// Hint 1 is requested each time play starts. Hint 8192 is requested only on level 1-2
			// and opens only if no hint is pending; otherwise it stays unshown and is requested
			// again on a later entry.
			showDialog(1);
			if (worldId == 1 && stage == 2) {
				showDialog(8192);
			}

			if ((MenuScreen.isActive() && MenuScreen.getMode() == 5)
					|| (MenuScreen.isActive() && MenuScreen.getMode() == 7)) {
				KeyInput.updateLabels(0);
			}
			break;

		case 105:
			TextViewer.ready = false;
			KeyInput.updateLabels(1);
			KeyInput.activeBarHeight = -20;
			redrawNeeded = true;

			// Shows the run's stats. A qualifying score in the other difficulty leads to 38 with a
			// label chosen by characterType; everything else leads to 18.
			MenuScreen.showStats(worldId, stage, points, totalScore, bonusCounter, waveNumber);
			if (difficulty == 1 && HighScores.qualifies(lastScore, difficulty)) {
				if (characterType == 0) {
					message = ResourceLoader.getString(570360464);
				} else {
					message = ResourceLoader.getString(570360433);
				}
				nextState = 38;
				break;
			}
			nextState = 18;
			GameController.resetMenuReady();
			break;

		case 106: {
			TextViewer.ready = false;
			playSound(-1);
			message = " " + lastScore;
			int oldWorldId = worldId;
			int oldStage = stage;
			int oldPoints = points;
			int oldScore = totalScore;
			// In the other difficulty a qualifying score is entered at once. In normal difficulty,
			// 102 is only a default that updateState replaces after a success.
			if (difficulty == 1) {
				if (HighScores.qualifies(lastScore, difficulty)) {
					HighScores.insertScore(lastScore, message, difficulty);
					GameMain.saveState();
					nextState = 38;
				} else {
					nextState = 18;
					GameController.resetMenuReady();
				}
			} else {
				nextState = 102;
			}
			MenuScreen.showStats(oldWorldId, oldStage, oldPoints, oldScore, bonusCounter, waveNumber);
			break;
		}

		case 107:
			TextViewer.ready = false;
			KeyInput.updateLabels(3);
			KeyInput.activeBarHeight = -20;
			redrawNeeded = true;
			// The text id is a base plus two per level index; for example, world 2 stage 3 (index
			// 7) uses base + 14. State 108 uses a second base the same way.
			MenuScreen.showTwoPageText(570360064 + ((worldId - 1) * 5 + stage - 1) * 2);
			break;

		case 108:
			TextViewer.ready = false;
			KeyInput.updateLabels(3);
			KeyInput.activeBarHeight = -20;
			redrawNeeded = true;
			MenuScreen.showTwoPageText(570360114 + ((worldId - 1) * 5 + stage - 1) * 2);
			break;

		case 109:
			TextViewer.ready = false;
			KeyInput.updateLabels(3);
			KeyInput.activeBarHeight = -20;
			redrawNeeded = true;
			slotState = 0;
			if (selectedSlot == 0) {
				// A cursor on the item bar (0) is moved to slot 8.
				selectedSlot = 8;
			}
			break;

		case 110:
			TextViewer.ready = false;
			KeyInput.updateLabels(3);
			KeyInput.activeBarHeight = -20;
			redrawNeeded = true;
			// The option ids passed here are the values that updateState 110 matches on.
			MenuScreen.showOptions(ResourceLoader.getString(570360452), new int[]{570360423, 570360370, 570360440});
			break;

		case 111:
			TextViewer.ready = false;
			KeyInput.updateLabels(3);
			KeyInput.activeBarHeight = -20;
			redrawNeeded = true;
			MenuScreen.showOptions(ResourceLoader.getString(570360452), new int[]{570360374, 570360415, 570360381});
			break;

		case 112:
			TextViewer.ready = false;
			KeyInput.updateLabels(6);
			KeyInput.activeBarHeight = -20;
			redrawNeeded = true;
			MenuScreen.showOptions(ResourceLoader.getString(570360452), new int[]{570360464, 570360433});
			break;

		case 113:
			TextViewer.ready = false;
			break;

		case 114: {
			TextViewer.ready = false;
			KeyInput.updateLabels(3);
			KeyInput.activeBarHeight = -20;
			redrawNeeded = true;
			// The prefix string is added only when upgrading an existing unit of station type 0, 1
			// or 2.
			String sign = (LevelManager.stationTypes[selectedSlot] == 0 || LevelManager.stationTypes[selectedSlot] == 2
					|| LevelManager.stationTypes[selectedSlot] == 1)
					&& LevelManager.towers[selectedSlot] != null && LevelManager.towers[selectedSlot].kind != -1
					? ResourceLoader.getString(570360385) : "";
			MenuScreen.showIconMessage(purchaseIcon, ResourceLoader.getString(LevelManager.stationNameIds[LevelManager.stationTypes[selectedSlot]]),
					sign + ResourceLoader.getString(570360457) + "$" + getPrice(selectedSlot));
			break;
		}

		case 115:
			TextViewer.ready = false;
			if (characterType == 0) {
				String visualMessage;
				// Shows the next tier's price with an affordable or not-affordable line, or the
				// maximum message once the tier passes the end of tierPrices. States 115 and 116
				// pick the controller by characterType the same way updateState buys.
				if (PlayerController.getSpeedTier() < GameConfig.tierPrices.length) {
					int key = gold >= GameConfig.tierPrices[PlayerController.getSpeedTier()] ? 570360393 : 570360456;
					visualMessage = ResourceLoader.getString(570360385) + ResourceLoader.getString(570360457) + "$"
							+ GameConfig.tierPrices[PlayerController.getSpeedTier()] + "\n" + ResourceLoader.getString(key);
				} else {
					visualMessage = "\n\n" + ResourceLoader.getString(570360351);
				}
				MenuScreen.showIconMessage(null, ResourceLoader.getString(570360464), visualMessage);
				break;
			}
			if (characterType == 1) {
				String visualMessage;
				if (BattleScene.getSpeedTier() < GameConfig.tierPrices.length) {
					int key = gold >= GameConfig.tierPrices[BattleScene.getSpeedTier()] ? 570360393 : 570360456;
					visualMessage = ResourceLoader.getString(570360385) + ResourceLoader.getString(570360457) + "$"
							+ GameConfig.tierPrices[BattleScene.getSpeedTier()] + "\n" + ResourceLoader.getString(key);
				} else {
					visualMessage = "\n\n" + ResourceLoader.getString(570360351);
				}
				MenuScreen.showIconMessage(null, ResourceLoader.getString(570360464), visualMessage);
			}
			break;

		case 116:
			TextViewer.ready = false;
			if (characterType == 1) {
				String visualMessage;
				if (PlayerController.getSpeedTier() < GameConfig.tierPrices.length) {
					int key = gold >= GameConfig.tierPrices[PlayerController.getSpeedTier()] ? 570360393 : 570360456;
					visualMessage = ResourceLoader.getString(570360385) + ResourceLoader.getString(570360457) + "$"
							+ GameConfig.tierPrices[PlayerController.getSpeedTier()] + "\n" + ResourceLoader.getString(key);
				} else {
					visualMessage = "\n\n" + ResourceLoader.getString(570360351);
				}
				MenuScreen.showIconMessage(null, ResourceLoader.getString(570360433), visualMessage);
				break;
			}
			if (characterType == 0) {
				String visualMessage;
				if (BattleScene.getSpeedTier() < GameConfig.tierPrices.length) {
					int key = gold >= GameConfig.tierPrices[BattleScene.getSpeedTier()] ? 570360393 : 570360456;
					visualMessage = ResourceLoader.getString(570360385) + ResourceLoader.getString(570360457) + "$"
							+ GameConfig.tierPrices[BattleScene.getSpeedTier()] + "\n" + ResourceLoader.getString(key);
				} else {
					visualMessage = "\n\n" + ResourceLoader.getString(570360351);
				}
				MenuScreen.showIconMessage(null, ResourceLoader.getString(570360433), visualMessage);
			}
			break;

		case 117:
			TextViewer.ready = false;
			// The ending leads to 18 unless updateState 117 finds a qualifying score.
			nextState = 18;
			GameController.resetMenuReady();
			MenuScreen.showCenteredText(570360437);
			break;

		default:
			break;
		}

		// Any state that set dialogText gets a centered notice; pendingFlags[0] makes updateState
		// wait for a key.
		if (dialogText != null) {
			TextViewer.ready = true;
			TextViewer.setBounds(screenBounds[6] >>> 1, screenBounds[7] >>> 1, 0, 0, 432);
			TextViewer.showNotice(dialogText, null);
			KeyInput.updateLabels(0);
			pendingFlags[0] = true;
		}
	}

	/**
	 * Draws four cursor corners around the selected slot. Half extents: a built unit's sprite
	 * size; otherwise one sixth of slot 1's image outside the build screens or for a slot without
	 * an image; otherwise half of the slot image. The top-left corner uses drawAt, and the other
	 * corners use frames 2, 1 and 3.
	 */
	private static void paintSlotMarkers(Graphics g) {
		int x, y;

		if (LevelManager.towers[selectedSlot] != null && LevelManager.towers[selectedSlot].kind != -1) {
			x = LevelManager.towers[selectedSlot].getSpriteWidth() / 2;
			y = LevelManager.towers[selectedSlot].getSpriteHeight() / 2;
		}
		else if (GameController.state != 109 && GameController.state != 114 || slotSprites[selectedSlot] == null) {
			x = slotSprites[1].getWidth() / 6;
			y = slotSprites[1].getHeight() / 6;
		}
		else {
			x = slotSprites[selectedSlot].getWidth() / 2;
			y = slotSprites[selectedSlot].getHeight() / 2;
		}

		cursor.drawAt(g, LevelManager.slotPositions[selectedSlot][0] - x - 1, LevelManager.slotPositions[selectedSlot][1] - y - 1, Graphics.HCENTER | Graphics.VCENTER);
		cursor.drawFrame(g, LevelManager.slotPositions[selectedSlot][0] + x, LevelManager.slotPositions[selectedSlot][1] - y, Graphics.HCENTER | Graphics.VCENTER, 2);
		cursor.drawFrame(g, LevelManager.slotPositions[selectedSlot][0] - x, LevelManager.slotPositions[selectedSlot][1] + y, Graphics.HCENTER | Graphics.VCENTER, 1);
		cursor.drawFrame(g, LevelManager.slotPositions[selectedSlot][0] + x, LevelManager.slotPositions[selectedSlot][1] + y, Graphics.HCENTER | Graphics.VCENTER, 3);
	}

	/**
	 * Shows the in-game hint for the given flag unless it was shown before.
	 * @param messageSet single-bit flag of the requested hint
	 */
	public static void showDialog(int messageSet) {
		// A hint opens only if its bit is unseen and no hint is pending; 65536 bypasses both
		// checks. Opening sets the bit at once, so the hint never returns. redrawNeeded is set
		// whether or not a hint opens.
		if (((shownDialogs & messageSet) == 0 && pendingDialog == 0) || messageSet == 65536) {
			shownDialogs |= messageSet;
			pendingDialog = messageSet;
			dialogTimer = 3000;
			switch (pendingDialog) {
			case 1:
				MenuScreen.showMessage(StringUtil.format(ResourceLoader.getString(570360231),
						new String[] {ResourceLoader.getString(570360164)}), false);
				break;
			case 2:
				MenuScreen.showMessage(StringUtil.format(ResourceLoader.getString(570360232),
						new String[] {ResourceLoader.getString(570360164)}), false);
				break;
			case 4:
				MenuScreen.showText(570360233, true);
				break;
			case 8:
				MenuScreen.showMessage(StringUtil.format(ResourceLoader.getString(570360234),
						new String[] {ResourceLoader.getString(570360164)}), false);
				break;
			case 16:
				MenuScreen.showText(570360235, false);
				break;
			case 32:
				MenuScreen.showText(570360236, true);
				break;
			case 64:
				MenuScreen.showText(570360237, true);
				break;
			case 128:
				MenuScreen.showText(570360238, false);
				break;
			case 256:
				MenuScreen.showText(570360239, false);
				break;
			case 512:
				MenuScreen.showText(570360240, false);
				break;
			case 1024:
				MenuScreen.showText(570360241, false);
				break;
			case 2048:
				MenuScreen.showText(570360242, false);
				break;
			case 4096:
				MenuScreen.showText(570360243, false);
				break;
			case 8192:
				// Hint 8192 turns the slot labels on; the end of its chain starts labelCountdown,
				// which later hides them.
				showNumbers = true;
				MenuScreen.showText(570360244, false);
				break;
			case 16384:
				MenuScreen.showText(570360245, true);
				break;
			case 32768:
				MenuScreen.showText(570360246, true);
				break;
			case 65536:
				// The text pair is shown only when a breed is set.
				if (GameConfig.playerBreed != -1) {
					MenuScreen.showTextPair(570360222, StatusPanel.idFor(GameConfig.playerBreed));
					KeyInput.updateLabels(0);
				}
				redrawNeeded = true;
				break;
			case 131072:
				MenuScreen.showMessage(StringUtil.format(ResourceLoader.getString(570360247),
						new String[] {labels[0], labels[1], labels[1], labels[4]}), false);
				break;
			case 262144:
				MenuScreen.showText(570360248, false);
				break;
			default:
				break;
			}
		}
		redrawNeeded = true;
	}

	/**
	 * Step 0 sets scores, stations and scenery from the save, step 1 fills the slot images, and
	 * steps 2 and 3 update the item states. bestWorld and bestStage copy the level being loaded
	 * for the HUD.
	 */
	private static void loadLevel(int step) {
		bestStage = stage;
		bestWorld = worldId;
		switch (step) {
		case 0:
			LevelManager.resetGame();
			pendingDialog = 0;
			if (difficulty == 1) {
				GameConfig.loadStations(worldId, true);
				GameConfig.applyDifficulty();
				sideBar = new Sprite(ResourceLoader.getBytes(GameConfig.signTileIds[0]));
				backdropLower = new Sprite(ResourceLoader.getBytes(GameConfig.lowerTileIds[0]));
				backdrop = new Sprite(ResourceLoader.getBytes(GameConfig.lowerTileIds[0] + 33554878 - 33554898));
				headerBar = new Sprite(ResourceLoader.getBytes(GameConfig.upperTileIds[0]));
				// 16777215 has every bit up to 8388608 set, so all hint flags count as shown and
				// showDialog opens none except 65536.
				shownDialogs = 16777215;
				break;
			}
			if (RecordStoreHelper.hasRecords(1)) {
				byte[] data = RecordStoreHelper.loadRecord(1, 1);
				int version = StreamUtil.readInt(data, 0);
				int from = 0 + 4;
				if (version == 1) {
					// Header fields at offsets 4, 8, 12 and 16 are read back in the order
					// saveLevel writes them.
					gold = StreamUtil.readInt(data, 4);
					totalScore = StreamUtil.readInt(data, 8);
					savedWorld = StreamUtil.readInt(data, 12);
					savedStage = StreamUtil.readInt(data, 16);
					int pos = from + 4 + 4 + 4 + 4;
					for (int w = 0; w < 5; w++) {
						for (int s = 0; s < 5; s++) {
							int cleared = StreamUtil.readInt(data, pos);
							levelCleared[w * 5 + s] = cleared > 0;
							pos += 4;
						}
					}
					shownDialogs = StreamUtil.readInt(data, pos);
					pos += 4;
					characterType = StreamUtil.readInt(data, pos);
					pos += 4;
					PlayerController.setSpeedTier(StreamUtil.readInt(data, pos));
					pos += 4;
					BattleScene.setSpeedTier(StreamUtil.readInt(data, pos));
					pos += 4 + 1;
					// Example: a save at 2-2 (index 6) restores when loading 2-3 (index 7),
					// because 7 <= 6 + 1. Stage 1 of any world starts fresh.
					int current = (worldId - 1) * 5 + stage - 1;
					int reached = (savedWorld - 1) * 5 + savedStage - 1;
					if (stage != 1 && current <= reached + 1) {
						// Continuing inside a world: restore this level's gold and slots
						GameConfig.loadStations(worldId, false);
						// All 25 gold ints are walked to keep pos in step; only the current
						// level's value is used.
						for (int levelIndex = 0; levelIndex < 25; levelIndex++) {
							if (current == levelIndex) {
								gold = StreamUtil.readInt(data, pos);
							}
							pos += 4;
						}
						for (int levelIndex = 0; levelIndex < 25; levelIndex++) {
							for (int i = 0; i < 9; i++) {
								if (current == levelIndex) {
									// Read with the same stride saveLevel writes: byte i sits at
									// the level start plus 2i, and the two tier bytes at plus 18
									// and plus 20. The other levels advance pos by 11.
									byte level = data[pos + i];
									if (level != -1) {
										LevelManager.towers[i + 1].setKind(LevelManager.stationTypes[i + 1], i + 1, level);
									} else {
										LevelManager.towers[i + 1].reset();
									}
								}
								pos++;
							}
							if (current == levelIndex) {
								PlayerController.setSpeedTier(data[pos + 9]);
								pos++;
								BattleScene.setSpeedTier(data[pos + 10]);
								pos++;
							} else {
								pos = pos + 1 + 1;
							}
						}
						// A restored level starts with an empty item bar.
						ItemBar.clearItems();
					} else {
						GameConfig.loadStations(worldId, true);
					}
				} else {
					// A record of another version restarts the game at 1-1.
					stage = 1;
					worldId = 1;
					GameConfig.loadStations(1, true);
				}
			} else {
				// Without a record, a new game starts at 1-1 with no hints seen.
				stage = 1;
				worldId = 1;
				shownDialogs = 0;
				GameConfig.loadStations(worldId, true);
			}
			GameConfig.loadLocation(worldId, stage);
			// The first stage of a world resets gold, points and speed tiers; totalScore resets
			// only at 1-1.
			if (stage == 1) {
				gold = 0;
				points = 0;
				goldSpent = 0;
				goldEarned = 0;
				PlayerController.resetSpeedTier();
				BattleScene.clearSpeedTier();
				if (worldId == 1) {
					totalScore = 0;
				}
			}
			waveNumber = 0;
			bonusCounter = 0;
			// Checkpoint for a failed level: totalScore and the starting gold, which updateState
			// restores into points.
			checkpointScore = totalScore;
			checkpointPoints = gold;
			// Scenery is reloaded for a new world, a first stage or the first load. Otherwise the
			// tiles picked in menu 113 are kept.
			if (lastWorldId != worldId || stage == 1 || firstLevelLoad) {
				firstLevelLoad = false;
				sideBar = new Sprite(ResourceLoader.getBytes(GameConfig.signTileIds[0]));
				backdropLower = new Sprite(ResourceLoader.getBytes(GameConfig.lowerTileIds[0]));
				backdrop = new Sprite(ResourceLoader.getBytes(GameConfig.lowerTileIds[0] + 33554878 - 33554898));
				headerBar = new Sprite(ResourceLoader.getBytes(GameConfig.upperTileIds[0]));
			}
			lastWorldId = worldId;
			break;

		case 1:
			// Eleven entries, 0 to 10, matching the slot positions; loadSprite leaves entries null
			// where no image applies.
			if (slotSprites == null) {
				slotSprites = new Sprite[11];
			} else {
				for (int i = 0; i < slotSprites.length; i++) {
					slotSprites[i] = null;
				}
			}
			for (int i = 0; i < 11; i++) {
				loadSprite(i);
			}
			break;

		case 2:
			StatusPanel.lockUnownedItems();
			break;

		case 3:
			StatusPanel.activateOwned();
			needMusic = true;
			break;

		default:
			break;
		}
		System.gc();
	}

	private static void loadSprite(int pos) {
		Sprite image = getSpriteAt(pos);
		if (image != null) {
			slotSprites[pos] = image;
		}
	}

	/**
	 * Stops the current sound first; a negative id, as enterState 106 passes, leaves silence.
	 */
	private static void playSound(int soundId) {
		SoundPlayer.stop();
		if (soundId >= 0) {
			SoundPlayer.play(soundId, false);
		}
	}

	/**
	 * Sets GameController.state to the given value just for the GameController.pushState call and
	 * then restores it, so a state other than the current one can be pushed.
	 */
	private static void pushState(int newState) {
		int oldState = GameController.state;
		GameController.state = newState;
		GameController.pushState();
		GameController.state = oldState;
	}
}
