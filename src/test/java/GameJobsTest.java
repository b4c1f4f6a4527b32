/*
 * Plays the game's jobs end to end, each from the main menu of a fresh Emulator: a campaign stage
 * won or failed, the shop, the last stage with its score, saved progress, the pause menu, survival
 * and the waiting line. Short stages and test levels come from resource folders that shadow the
 * game's own, serve plays a stage to its end, and states, fields and record stores are checked by
 * reflection. Tests that need progress to survive a restart share a temporary home between two
 * runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The jobs of play, run from the main menu as a user plays them (the stages come from test data). */
public class GameJobsTest {
    static final int BACK = Emulator.SOFT_RIGHT, FIRE = Emulator.FIRE;

    static File data(String name) throws Exception {
        // This is a folder on the test classpath, given to Emulator so that its files replace the
        // game's stages.
        return new File(Emulator.class.getResource("/" + name).toURI());
    }

    /** Plays the first stage to its end and returns to play of the next one, past its shop. */
    static void winFirstStage(Emulator game) throws Exception {
        game.toStage();
        // State 108 follows a passed stage; FIRE leaves the results for 106 and then reaches the
        // next stage in 103.
        assertEquals(108, game.serve(60000));
        game.go(FIRE, 106);
        game.go(FIRE, 103);
    }

    @Test
    public void aCampaignStageIsWonByServingThePetsAndTheNextOneFollows() throws Exception {
        try (Emulator game = new Emulator(data("stages"), null, 240).toMenu()) {
            game.choose(570360177, 19);
            game.choose(570360201, 21);
            game.go(FIRE, 22);
            game.press(Emulator.RIGHT);
            game.go(FIRE, 103);
            assertEquals(1, game.getInt("GameScreen", "characterType"));
            game.go(FIRE, 107);
            game.go(FIRE, 104);
            assertEquals(108, game.serve(60000));
            // Serving the short stage earns at least 150 points, and the next stage, 2, starts
            // with levelCleared[0] set.
            assertTrue(game.getInt("GameScreen", "points") >= 150);
            game.go(FIRE, 106);
            game.go(FIRE, 103);
            assertEquals(2, game.getInt("GameScreen", "stage"));
            assertTrue(((boolean[]) game.get("GameScreen", "levelCleared"))[0]);
        }
    }

    @Test
    public void aStageBelowItsTargetIsPlayedAgain() throws Exception {
        try (Emulator game = new Emulator(data("lose"), null, 240).toMenu().toStage()) {
            // The lose stage ends in 106 with some points but below its target, and FIRE restarts
            // stage 1 with points back at 0.
            assertEquals(106, game.serve(60000));
            assertTrue(game.getInt("GameScreen", "points") > 0);
            game.go(FIRE, 103);
            assertEquals(1, game.getInt("GameScreen", "stage"));
            assertEquals(0, game.getInt("GameScreen", "points"));
        }
    }

    @Test
    public void theShopBuildsUpgradesDecoratesAndHiresAndItCarriesOver() throws Exception {
        try (Emulator game = new Emulator(data("stages"), null, 240, "Glu-Cheats-Enable: true").toMenu()) {
            game.toStage();
            // Each cheat press adds 1000 gold, enough for the 1400 spent below.
            game.press('#');
            game.press('#');
            assertEquals(108, game.serve(60000));
            game.go(FIRE, 106);
            game.go(FIRE, 103);
            game.go(FIRE, 107);
            // State 110 is the shop; gold is read here so that each purchase can be checked as a
            // drop from this value.
            game.go(FIRE, 110);
            int gold = game.getInt("GameScreen", "gold");
            Object[] towers = (Object[]) game.get("LevelManager", "towers");
            // build a bath on slot 4
            game.pick(570360423);
            game.waitState(109, 2000);
            game.closeHints();
            game.press('4');
            // The slot's key selects it, FIRE opens the choice in 114, and FIRE again buys and
            // returns to 109.
            game.go(FIRE, 114);
            game.go(FIRE, 109);
            assertEquals(0, Emulator.field(towers[4], "kind"));
            assertEquals(gold - 200, game.getInt("GameScreen", "gold"));
            // upgrade the bath on slot 1 to its second tier
            game.press('1');
            game.go(FIRE, 114);
            game.go(FIRE, 109);
            assertEquals(1, Emulator.field(towers[1], "level"));
            // The bath cost 200 and the upgrade 400, which gives gold - 600.
            assertEquals(gold - 600, game.getInt("GameScreen", "gold"));
            game.go(BACK, 110);
            // a new wall
            game.pick(570360440);
            game.waitState(111, 2000);
            // This is the current wall object; after buying, headerBar is a different object,
            // compared by reference.
            Object wall = game.get("GameScreen", "headerBar");
            game.pick(570360374);
            game.waitState(113, 2000);
            game.press(Emulator.RIGHT);
            game.go(FIRE, 111);
            assertTrue(wall != game.get("GameScreen", "headerBar"));
            game.go(BACK, 110);
            // a faster character for 800
            game.pick(570360370);
            game.waitState(112, 2000);
            game.pick(570360464);
            game.waitState(115, 2000);
            game.go(FIRE, 112);
            assertEquals(1, game.getInt("PlayerController", "speedTier"));
            // The character costs 800, so 200 + 400 + 800 makes 1400 in all.
            assertEquals(gold - 1400, game.getInt("GameScreen", "gold"));
            game.go(BACK, 110);
            game.go(BACK, 104);
            // the next stage of the world keeps the stations and the gold
            assertEquals(108, game.serve(60000));
            gold = game.getInt("GameScreen", "gold");
            game.go(FIRE, 106);
            game.go(FIRE, 103);
            // The towers are read again, since the next stage may hold a new array; the built bath
            // and the upgrade must carry over.
            towers = (Object[]) game.get("LevelManager", "towers");
            assertEquals(0, Emulator.field(towers[4], "kind"));
            assertEquals(1, Emulator.field(towers[1], "level"));
            // The gold after serving is exactly the gold the next stage starts with.
            assertEquals(gold, game.getInt("GameScreen", "gold"));
            assertEquals(1, game.getInt("PlayerController", "speedTier"));
        }
    }

    @Test
    public void theLastStageEndsTheGameAndEntersTheScore() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        try (Emulator game = new Emulator(null, home, 240).toMenu()) {
            // The first run only writes a hand-built 540-byte progress record to store 1 in the
            // shared home.
            byte[] progress = new byte[540];
            progress[3] = 1;
            progress[15] = 5;
            progress[19] = 5;
            progress[11] = 100;
            game.call("RecordStoreHelper", "saveRecord", 1, 1, progress);
        }
        try (Emulator game = new Emulator(data("stages"), home, 240).toMenu()) {
            game.choose(570360177, 19);
            game.choose(570360201, 24);
            assertEquals(29, game.getInt("TextViewer", "selectedLine"));
            game.go(FIRE, 103);
            game.go(FIRE, 107);
            game.go(FIRE, 110);
            game.go(BACK, 104);
            assertEquals(108, game.serve(60000));
            game.go(FIRE, 106);
            // After the last stage the results lead to 117 and then to the score entry in 31,
            // instead of to the next stage.
            game.go(FIRE, 117);
            game.go(FIRE, 31);
            String[] rows = game.screenText().split("\n");
            // Row 1, below the title, holds the first score together with the stage it reached,
            // 5-5.
            assertTrue(rows[1], rows[1].startsWith("1. " + game.string(570360459) + " 5-5"));
            game.go(FIRE, 18);
        }
    }

    @Test
    public void savedProgressOpensTheStageListAfterARestart() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        try (Emulator game = new Emulator(data("stages"), home, 240).toMenu()) {
            winFirstStage(game);
            byte[] progress = game.record(1);
            // Winning stage 1 writes the 540-byte progress record, and its byte 19 becomes 2.
            assertEquals(540, progress.length);
            assertEquals(2, progress[19]);
        }
        try (Emulator game = new Emulator(data("stages"), home, 240).toMenu()) {
            game.choose(570360177, 19);
            game.choose(570360201, 24);
            assertEquals(2, game.getInt("TextViewer", "selectedLine"));
            String list = game.screenText();
            game.press(Emulator.DOWN);
            game.press(FIRE);
            Thread.sleep(300);
            assertEquals(24, game.state());
            game.press(Emulator.UP);
            game.press(Emulator.UP);
            game.go(FIRE, 103);
            assertEquals(1, game.getInt("GameScreen", "stage"));
            assertTrue(list.contains(game.string(570360211)) && list.contains(game.string(570360220)));
        }
    }

    @Test
    public void thePauseMenuResumesOffersOptionsAndHelpAndQuitsAfterAsking() throws Exception {
        try (Emulator game = new Emulator(data("stages"), null, 240).toMenu().toStage()) {
            game.go(BACK, 39);
            game.go(BACK, 104);
            game.go(BACK, 39);
            int time = game.getInt("LevelManager", "timeRemaining");
            game.choose(570360191, 33);
            game.go(BACK, 39);
            game.choose(570360192, 35);
            game.go(BACK, 39);
            // Time spent in the options and help screens is not taken from timeRemaining.
            assertEquals(time, game.getInt("LevelManager", "timeRemaining"));
            // This item resumes play; 570360182 asks first, and NO returns to the pause menu while
            // YES quits to the main menu.
            game.choose(570360195, 104);
            game.go(BACK, 39);
            game.choose(570360182, 40);
            assertTrue(game.screenText().startsWith(game.string(570360189).replace('|', '\n')));
            game.choose(570360390, 39);
            game.choose(570360182, 40);
            game.choose(570360461, 18);
        }
    }

    @Test
    public void survivalRunsUntilFiveWalkOutsAndEntersTheScore() throws Exception {
        try (Emulator game = new Emulator(data("survival"), null, 240, "Glu-Cheats-Enable: true").toMenu()) {
            game.choose(570360177, 19);
            game.choose(570360202, 20);
            game.go(FIRE, 23);
            game.choose(570360207, 22);
            // The choice in state 23 sets difficulty 2, and play then starts at StatusPanel level
            // 9 with a first spawnPacing value of 4500.
            assertEquals(2, game.getInt("GameConfig", "difficulty"));
            game.go(FIRE, 103);
            game.go(FIRE, 104);
            assertEquals(9, game.getInt("StatusPanel", "level"));
            assertEquals(4500, ((int[][]) game.get("LevelManager", "spawnPacing"))[0][0]);
            game.press('#');
            // In survival, '#' adds its 1000 to totalScore, the score that is entered.
            assertEquals(1000, game.getInt("GameScreen", "totalScore"));
            // Play has up to 90 s to end by itself in 105, with waveNumber at 5.
            game.waitState(105, 90000);
            assertEquals(5, game.getInt("GameScreen", "waveNumber"));
            game.go(FIRE, 32);
            String[] rows = game.screenText().split("\n");
            assertTrue(rows[1], rows[1].startsWith("1. " + game.string(570360464)) && rows[1].endsWith("1000"));
            game.go(FIRE, 18);
        }
    }

    /**
     * Polls the line until it holds at least size pets or the time is up, closing hints meanwhile,
     * and returns the size either way so callers can assert it; with size 0 it returns at once.
     */
    static int line(Emulator game, int size, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int now;
        while ((now = ((java.util.Vector<?>) game.get("ItemBar", "items")).size()) < size && System.currentTimeMillis() < end) {
            game.closeHints();
            Thread.sleep(50);
        }
        return now;
    }

    @Test
    public void aStageLeftWithTheLineCursorOnALaterPetStartsAgainFromTheFirst() throws Exception {
        try (Emulator game = new Emulator(data("line"), null, 240).toMenu().toStage()) {
            assertEquals(2, line(game, 2, 20000));
            // Three DOWNs and a LEFT leave the line cursor on the second pet, index 1.
            game.press(Emulator.DOWN, 3);
            game.press(Emulator.LEFT);
            assertEquals(1, game.getInt("ItemBar", "index"));
            game.go(BACK, 39);
            // Quitting through the pause menu and starting the stage again must reset the cursor.
            game.choose(570360182, 40);
            game.choose(570360461, 18);
            game.toStage();
            assertEquals(1, line(game, 1, 5000));
            Thread.sleep(300);
            game.closeHints();
            // With one pet in line, '0' takes it: the line empties and the player carries the pet,
            // so the cursor has been set back to the first pet.
            game.press('0');
            Thread.sleep(3000);
            assertEquals(0, line(game, 0, 0));
            assertNotNull(Emulator.field(game.get("GameScreen", "player"), "screen"));
        }
    }
}
