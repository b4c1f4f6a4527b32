/*
 * Holds the static state of one level: eleven slot units at fixed screen points, a pool of status
 * panels handed to spawned entries, and the spawn and countdown logic. startLevel must run first,
 * because it builds the towers, slot and label positions, the bar sprite and the pool that update,
 * the draw methods and resetGame all read. update runs each frame. With difficulty 1 it spaces
 * spawns by score, and otherwise it walks a fixed wave list against a countdown. Each panel it
 * obtains is attached to towers[0]. Panels return to the pool through releasePanel, reset or
 * resetGame.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelManager {
	/**
	 * Each entry is {x, y}. Index 0 is the start point, 1 to 9 form a three-by-three grid in row
	 * order, and 10 is the end point.
	 */
	public static int[][] slotPositions  = null; //P1-P9,시작P,종료P
	/**
	 * Filled by layoutLabels. The entries for slots 0 and 10 are set only when the array is first
	 * created.
	 */
	public static int[][] labelPositions = null;

	/**
	 * Twenty panels, created once and kept across levels. The active flag marks a panel in use.
	 */
	private static StatusPanel[] panelPool = null;

	/**
	 * Both arrays are indexed by slot and hold 11 entries, set in startLevel.
	 */
	public static int[] stationTypes = null;
	public static int[] stationMaxLevels = null; 
	public static int[] spawnTypes = null;
	public static int[] spawnServices = null;
	public static int[] spawnIntervals = null;
	public static int[] stationNameIds;

	/**
	 * Must hold at least one row before update runs with difficulty 1, since pacingRow starts at
	 * 0.
	 */
	public static int[][] spawnPacing = null;

	public static TowerUnit[] towers = null;//공격타워 목록

	private static int mapWidth; //맵 너비
	private static int height; //맵 높이

	public static boolean levelOver    = false;

	/**
	 * Milliseconds since the last spawn. In universal mode it is compared with nextSpawnTime, and
	 * otherwise with spawnIntervals[waveIndex].
	 */
	private static int spawnTimer      = 0;
	private static int nextSpawnTime   = 0;
	private static int pacingRow   = 0;
	public  static boolean gameOver    = false;
	private static boolean allSpawned  = false;
	/**
	 * Indexes spawnTypes, spawnServices and spawnIntervals in step, and wraps to 0 after the last
	 * wave.
	 */
	private static int waveIndex       = 0;
	/**
	 * A value of 0 means not yet captured, so the next chapter-mode update copies timeRemaining
	 * into it.
	 */
	private static int initialTime;
	private static int elapsedMs;
	private static boolean breedHintPending;
	private static boolean breedHintShown;
	/**
	 * A value of -1 makes drawMessage start again at the vertical middle of the screen.
	 */
	private static int labelY = -1;
	private static int minDelay;
	private static int maxDelay;
	private static int scoreLimit;
	private static int stepDelta;
	private static int barAdvance;
	public  static int timeRemaining;
	private static SpriteAnimator bar;
	private static Sprite banner;

	/**
	 * Scans the pool in order and marks the first free panel active. It returns null when all 20
	 * are in use, and callers then skip that spawn's panel.
	 */
	private static StatusPanel acquirePanel() {
		int i = 0;
		for (i = 0; i < panelPool.length; i++) {
			if (!panelPool[i].active) {
				panelPool[i].active = true;
				return panelPool[i];
			}
		}
		return null;
	}

	/**
	 * Resets the existing units, then puts fresh ItemBar units in slots 0 and 10 and frees every
	 * panel. Timers and wave counters are left alone, and resetGame clears those.
	 */
	public static void reset() {
		gameOver = allSpawned = false;		
		for (int i = 0; i < towers.length; i++) {
			if (towers[i] != null)
				towers[i].reset();
		}		
		levelOver = false;
		towers[0] = new ItemBar();
		((ItemBar)towers[0]).setMode(6);
		ItemBar.initItems();
		towers[10] = new ItemBar();
		((ItemBar)towers[10]).setMode(7);				
		elapsedMs  = 0;
		if (panelPool != null) {
			for (int i = 0; i < panelPool.length; i++){
				(panelPool[i]).active = false;
			}
		}
	}	

	/**
	 * delta is in milliseconds. The spawn timer only runs while MenuScreen is not active, so an
	 * open menu pauses spawning.
	 */
	public static void update(int delta) {
		if (GameScreen.difficulty == 1) { //유니버설 모드
			// Universal mode paces spawns by score, using spawnPacing rows of {scoreLimit, minDelay,
			// maxDelay}.
			if (spawnTimer > nextSpawnTime) {
				StatusPanel panel = acquirePanel();
				if (panel != null) {
					panel.begin(StatusPanel.pickMode(2), towers[0]);
					towers[0].attach(panel);
				}
				// The row is read before scoreLimit is compared, so a row switch below only takes
				// effect on the next spawn.
				minDelay = spawnPacing[pacingRow][1];
				maxDelay = spawnPacing[pacingRow][2];
				scoreLimit = spawnPacing[pacingRow][0];
				// Multiplying before dividing keeps integer precision. E.g. scoreLimit 1000, minDelay
				// 1000, maxDelay 3000, score 250: 750 * 2000 / 1000 = 1500.
				stepDelta = (scoreLimit - GameScreen.getScore()) 
				* (maxDelay - minDelay) / scoreLimit;
				// Once the score passes the row's scoreLimit, the full range is used and the next
				// row is taken. The last row is kept for good.
				if (stepDelta < 0) {
					stepDelta = maxDelay - minDelay;
					if (pacingRow < spawnPacing.length - 1) {
						++pacingRow;
					}
				}				
				// As the score rises, stepDelta shrinks and the upper bound moves toward minDelay.
				// With the example above, the first call gets the bounds 999 and 2500.
				nextSpawnTime = Utils.randomRange(minDelay - 1, minDelay + stepDelta) + Utils.randomRange(0, 500);
				// Zeroed so that the next wait is counted from this spawn.
				spawnTimer = 0;
			}
		} else { //챕터 모드
			// The hint is shown once, on the update after a spawn in 'p' UI mode sets the pending
			// flag.
			if (breedHintPending && !breedHintShown) {
				GameScreen.showDialog(65536);
				breedHintShown = true;
			}
			if (initialTime == 0) { 
				initialTime = timeRemaining; 
			}
			// Once time runs out, gameOver is set, and that blocks the wave spawning below.
			if (timeRemaining <= 0) { 
				timeRemaining = 0; 
				gameOver = true; 
			} else if ((elapsedMs += delta) > 1000) { 
				barAdvance = elapsedMs;
				if (timeRemaining > 0) {
					// The bar moves by its share of elapsed over initial time. E.g. total length
					// 200, initialTime 60000 and elapsedMs 1016 give 203200 / 60000 = 3.
					barAdvance = bar.getTotalLength() * elapsedMs / initialTime;
				}
				bar.advance(barAdvance); 
				elapsedMs = 0; 
			}
			if (!gameOver && !allSpawned
			&& spawnTimer > spawnIntervals[waveIndex]) { //타이머가 lv별시간을 넘기면 적생성
				// spawnIntervals must be at least as long as spawnTypes, because waveIndex only
				// stays below spawnTypes.length.
				spawnTimer = 0;
				StatusPanel panel = acquirePanel();
				if (panel != null) {
					panel.startLevel(spawnTypes[waveIndex], towers[0], spawnServices[waveIndex]);
					towers[0].attach(panel);
				}
				if (GameConfig.uiMode == 'p' && breedHintShown == false) {
					breedHintPending = true;
				}
				// After the last wave, allSpawned stops any further spawns until reset or
				// resetGame clears it.
				if (++waveIndex >= spawnTypes.length) {
					waveIndex = 0;
					allSpawned = true;
				}
				// Shown at every wave spawn, even when the pool had no free panel.
				GameScreen.showDialog(4);
			}
			// The countdown also pauses while the menu is active.
			if (!MenuScreen.isActive()) timeRemaining -= delta;
		}
		if (!MenuScreen.isActive()) spawnTimer += delta;
	}

	/**
	 * Rebuilds the slot arrays and towers on every call. The banner, bar and panel pool are
	 * created only on the first call.
	 */
	public static void startLevel(int w, int h) { //맵 w,h
		gameOver = allSpawned = false;
		stationTypes = new int[] {6, 0, 4, 0, 1, 5, 1, 2, 3, 2, 7};
		stationMaxLevels = new int[] {0, 3, 0, 3, 3, 0, 3, 3, 0, 3, 0};
		stationNameIds = new int[] {570360495, 570360419, 570360354, 570360462, 570360363, 570360476, 570360414, 570360421};
		towers = new TowerUnit[11];
		for (int i = 0; i < towers.length; ++i) {
			towers[i] = new TowerUnit();
			towers[i].init();
		}
		mapWidth = w;
		height = h;		
		slotPositions = new int[11][2];
		// E.g. w 240 and h 320 give a start point of (160, 326), below the map, grid columns at x
		// 45, 122 and 200, and rows at y 80, 160 and 256.
		slotPositions[0][0] = mapWidth / 3 * 2; // 시작좌표
		slotPositions[0][1] = height + 6;
		slotPositions[1][0] = mapWidth / 6 + 5; //1,4,7 (좌열)
		slotPositions[1][1] = height / 4;  
		slotPositions[2][0] = mapWidth / 2 + 2; //2,5,8 (중열)
		slotPositions[2][1] = height / 4;
		slotPositions[3][0] = mapWidth / 6 * 5; //3,6,9 (우열)
		slotPositions[3][1] = height / 4;
		slotPositions[4][0] = mapWidth / 6 + 5;
		slotPositions[4][1] = height / 2;
		slotPositions[5][0] = mapWidth / 2 + 2;
		slotPositions[5][1] = height / 2;
		slotPositions[6][0] = mapWidth / 6 * 5;
		slotPositions[6][1] = height / 2;
		slotPositions[7][0] = mapWidth / 6 + 5;
		// Division binds tighter than shift, so this is (height / 5) * 4, e.g. 64 << 2 = 256.
		slotPositions[7][1] = height / 5 << 2;
		slotPositions[8][0] = mapWidth / 2 + 2;
		slotPositions[8][1] = height / 5 << 2;
		slotPositions[9][0] = mapWidth / 6 * 5;
		slotPositions[9][1] = height / 5 << 2;
		// With w 240 this gives 240 / 8 * 7 + 10 = 220.
		slotPositions[10][0] = mapWidth / 8 * 7 + 10; //종료점
		slotPositions[10][1] = height + 6;
		// Must follow the slot assignments, because label positions are derived from them.
		layoutLabels();
		levelOver = false;
		// Replaces the plain units that the loop above placed in slots 0 and 10.
		towers[0] = new ItemBar();
		((ItemBar)towers[0]).setMode(6);
		ItemBar.initItems();
		towers[10] = new ItemBar();
		((ItemBar)towers[10]).setMode(7);
		if (banner == null) {
			banner = new Sprite(ResourceLoader.loadResource(587137663));
		}
		if (bar == null) {
			bar = new SpriteAnimator();
			TileData.load(7, 0);
			bar.setBankAndFrame(7, 0);
			// The bar sits half a button width in from the left edge, or from the right edge when
			// the soft keys are swapped. Vertically it sits half a menu-button height above the
			// bottom.
			int rightX = GameMain.screenWidth - GameScreen.homeButton.getWidth() / 2;
			int barX = 0;
			if (!KeyInput.softKeysSwapped) {barX = GameScreen.homeButton.getWidth() / 2;} 
			else {barX = rightX;}
			bar.setOrigin(barX, GameMain.screenHeight - GameScreen.menuButton.getHeight() / 2);
			bar.setSequence(0, true, 0);
		}
		if (panelPool == null) {
			panelPool = new StatusPanel[20];
			for (int i = 0; i < panelPool.length; i++) {
				panelPool[i] = new StatusPanel();
			}
		}
	}

	/**
	 * Matches by reference, so a panel that is not in the pool is ignored.
	 */
	public static void releasePanel(StatusPanel panel) {
		for (int i = 0; i < panelPool.length; i++) {
			if (panelPool[i] == panel)
				panelPool[i].active = false;
		}		
	}

	/**
	 * Draws only grid slots 1 to 9 and skips empty ones, meaning null or kind -1.
	 */
	public static void drawTowers(Graphics g) {
		if (gameOver) {
			banner.drawAt(g, GameMain.screenWidth / 2, 0, 17);
		}
		for (int i = 1; i <= 9; ++i) {
			if (towers[i] == null || towers[i].kind == -1) continue;
			towers[i].render(g, slotPositions[i][0], slotPositions[i][1]);
		}
	}

	/**
	 * Each call draws the text one pixel higher, until resetMessage sends it back to the middle.
	 */
	public static void drawMessage(Graphics g, String text) {
		if (labelY < 0) { labelY = GameMain.screenHeight / 2;}
		GameScreen.font.drawStringAligned(g, text, GameMain.screenWidth / 2, labelY, 3);
		labelY--;
	}

	/**
	 * Returns true only when the player, the assistant, every occupied slot and each slot's
	 * partner all lack a screen.
	 */
	public static boolean isIdle() {
		int busy = GameScreen.player.hasScreen() ? 1 : 0;
		busy = busy | (GameScreen.assistant.hasScreen() ? 1 : 0);
		for (int i = 0; i < towers.length; ++i) {
			if (towers[i] == null || towers[i].kind == -1) continue;
			if (towers[i].hasScreen()) { busy = 1; }
			if (towers[i].hasPartner() && towers[i].partner.hasScreen()) { busy = 1; }
		}
		return (busy == 0);
	}

	/**
	 * Allows links within one grid column, and the right column may also link to the endpoints.
	 * The check is one-way: canConnect(3, 10) is true but canConnect(10, 3) is false.
	 */
	public static boolean canConnect(int from, int to) {
		if ((from == 1 || from == 4 || from == 7) && (to == 1 || to == 4 || to == 7)) return true;
		if ((from == 2 || from == 5 || from == 8) && (to == 2 || to == 5 || to == 8)) return true;
		return ((from == 3 || from == 6 || from == 9) && (to == 0 || to == 10 || to == 3 || to == 6 || to == 9));
	}

	/**
	 * Needs the bar from startLevel. Player state is reset only when player exists.
	 */
	public static void resetGame() {
		gameOver = allSpawned = false;
		// Restarts the wave list and score pacing at their first entries.
		spawnTimer = waveIndex = pacingRow = nextSpawnTime = 0;
		bar.resetPosition();
		// Makes the next chapter-mode update capture the new timeRemaining as the full time.
		initialTime = 0;
		breedHintPending = false;
		breedHintShown = false;
		if (GameScreen.player != null) {
			PlayerController.flushBuffer();
			PlayerController.selectedSlot = 1;
			PlayerController.phase = 0;
			GameScreen.player.screen = null;
			PlayerController.playIdle();
			GameScreen.assistant.screen = null;
			BattleScene.playIdle();
		}
		// Set even when player is null, unlike the player state above.
		GameScreen.selectedSlot = 1;
		GameScreen.slotState = 0;
		levelOver = false;
		TowerUnit.levelUpReady = false;
		TowerUnit.comboTimer = 0;
		if (panelPool != null) {
			for (int i = 0; i < panelPool.length; i++){
				(panelPool[i]).active = false;
			}
		}
	}

	/**
	 * The endpoints are drawn separately from the grid in drawTowers.
	 */
	public static void drawEndpoints(Graphics g) {
		towers[0].render(g, slotPositions[0][0], slotPositions[0][1]);
		towers[10].render(g, slotPositions[10][0], slotPositions[10][1]);
	}

	/**
	 * Labels are aligned per column by the widest sprite and per row by the tallest. A slot with
	 * no sprite keeps its previous label value.
	 */
	public static void layoutLabels() {
		int i;
		// Created only once, so a later startLevel with another map size leaves the endpoint
		// labels where they were.
		if (labelPositions == null) {
			labelPositions = new int[11][2];
			labelPositions[0][0] = slotPositions[0][0] + 30;
			labelPositions[0][1] = slotPositions[0][1] - 18;
			labelPositions[10][0] = slotPositions[10][0] - 5;
			labelPositions[10][1] = slotPositions[10][1] - 10;
		}
		
		// Columns: x = slot x - (maxWidth / 2 + 7). E.g. widths 40 and 30 give an offset of 27, so
		// a slot at x 45 gets a label at x 18.
		for (i = 1; i < 4; i++) {
			int maxWidth = 0;
			if (GameScreen.getSpriteAt(i) != null) { maxWidth = GameScreen.getSpriteAt(i).getWidth(); }

			if (GameScreen.getSpriteAt(i + 3) != null &&
			maxWidth < GameScreen.getSpriteAt(i + 3).getWidth()) { maxWidth = GameScreen.getSpriteAt(i + 3).getWidth(); }

			if (GameScreen.getSpriteAt(i + 6) != null &&
			maxWidth < GameScreen.getSpriteAt(i + 6).getWidth()) { maxWidth = GameScreen.getSpriteAt(i + 6).getWidth(); }

			if (GameScreen.getSpriteAt(i) != null) { labelPositions[i][0] = slotPositions[i][0] - (maxWidth / 2 + 7); }

			if (GameScreen.getSpriteAt(i + 3) != null) { labelPositions[(i + 3)][0] =
			slotPositions[(i + 3)][0] - (maxWidth / 2 + 7); }

			if (GameScreen.getSpriteAt(i + 6) != null) { labelPositions[(i + 6)][0] =
			slotPositions[(i + 6)][0] - (maxWidth / 2 + 7); }
		}

		// Rows: y = slot y + maxHeight / 2 - 10. E.g. tallest 36 and slot y 80 give 88.
		for (i = 1; i < 8; i += 3) {
			int maxHeight = 0;
			if (GameScreen.getSpriteAt(i) != null) { maxHeight = GameScreen.getSpriteAt(i).getHeight(); }

			if (GameScreen.getSpriteAt(i + 1) != null &&
			maxHeight < GameScreen.getSpriteAt(i + 1).getHeight()) { maxHeight = GameScreen.getSpriteAt(i + 1).getHeight(); }

			if (GameScreen.getSpriteAt(i + 2) != null &&
			maxHeight < GameScreen.getSpriteAt(i + 2).getHeight()) { maxHeight = GameScreen.getSpriteAt(i + 2).getHeight(); }

			if (GameScreen.getSpriteAt(i) != null) { labelPositions[i][1] =
			slotPositions[i][1] + maxHeight / 2 - 10; }

			if (GameScreen.getSpriteAt(i + 1) != null) { labelPositions[(i + 1)][1] =
			slotPositions[(i + 1)][1] + maxHeight / 2 - 10; }

			if (GameScreen.getSpriteAt(i + 2) != null) { labelPositions[(i + 2)][1] =
			slotPositions[(i + 2)][1] + maxHeight / 2 - 10; }
		}
	}

	/**
	 * Drawn only with difficulty 0. It is hidden after game over, at controller state 109 or
	 * above, while the menu is active in mode 3, and in menu mode 4.
	 */
	public static void drawBar(Graphics g) {
		if (GameScreen.difficulty == 0) { //챕터모드
		if (!gameOver && GameController.state < 109
		&& (!MenuScreen.isActive() || MenuScreen.getMode() != 3)
		&& MenuScreen.getMode() != 4) {
			bar.draw(g);
			}
		}
	}

	/**
	 * Does nothing unless levelUpReady is set, and it never clears that flag itself. Occupied
	 * slots with a screen gain 2 gauge, but a kind 6 slot passes the gain to every panel in
	 * ItemBar.items instead. Kind 5 slots without a screen cash out their score.
	 */
	public static void handleTowerEvents() {
		if (TowerUnit.levelUpReady) {
			for (int i = 0; i < towers.length; ++i) {
				if (towers[i] != null && towers[i].kind != -1 && towers[i].hasScreen()) {
					if (towers[i].kind != 6) {
						towers[i].getScreen().addGauge(2);
					} else {
						for (int j = 0; j < ItemBar.items.size(); ++j) {
							if (ItemBar.items.elementAt(j) != null) {
								((StatusPanel)ItemBar.items.elementAt(j)).addGauge(2);
							}
						}
					}
				} else if (towers[i] != null && towers[i].kind != -1 && towers[i].kind == 5) {
					towers[i].cashOutScore();
				}
			}
			if (GameScreen.player.hasScreen()) {
				GameScreen.player.getScreen().addGauge(2);
			}
			if (GameScreen.assistant.hasScreen()) {
				GameScreen.assistant.getScreen().addGauge(2);
			}
			TowerUnit.comboReset = true;
		}
	}

	/**
	 * Covers slots 0 to 9. Slot 10 is drawn by drawFinalTower.
	 */
	public static void drawTowerBodies(Graphics g) {
		for (int i = 0; i < 10; ++i) {
			if (towers[i] == null || towers[i].kind == -1) continue;
			towers[i].renderFloatingText(g, slotPositions[i][0], slotPositions[i][1]);
		}
	}

	/**
	 * The next drawMessage then starts again at the middle of the screen.
	 */
	public static void resetMessage() {
		labelY = -1;
	}	

	public static void drawFinalTower(Graphics g) {
		towers[10].renderFloatingText(g, slotPositions[10][0], slotPositions[10][1]);
	}	
}
