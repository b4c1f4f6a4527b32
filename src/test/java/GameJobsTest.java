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
        return new File(Emulator.class.getResource("/" + name).toURI());
    }

    /** Plays the first stage to its end and returns to play of the next one, past its shop. */
    static void winFirstStage(Emulator game) throws Exception {
        game.toStage();
        assertEquals(108, game.serve(60000));
        game.press(FIRE);
        game.waitState(106, 2000);
        game.press(FIRE);
        game.waitState(103, 5000);
    }

    @Test
    public void aCampaignStageIsWonByServingThePetsAndTheNextOneFollows() throws Exception {
        try (Emulator game = new Emulator(data("stages"), null, 240).toMenu()) {
            game.choose(570360177);
            game.waitState(19, 2000);
            game.choose(570360201);
            game.waitState(21, 2000);
            game.press(FIRE);
            game.waitState(22, 2000);
            game.press(Emulator.RIGHT);
            game.press(FIRE);
            game.waitState(103, 10000);
            assertEquals(1, game.getInt("GameScreen", "towerType"));
            game.press(FIRE);
            game.waitState(107, 2000);
            game.press(FIRE);
            game.waitState(104, 2000);
            assertEquals(108, game.serve(60000));
            assertTrue(game.getInt("GameScreen", "points") >= 150);
            game.press(FIRE);
            game.waitState(106, 2000);
            game.press(FIRE);
            game.waitState(103, 5000);
            assertEquals(2, game.getInt("GameScreen", "stage"));
            assertTrue(((boolean[]) game.get("GameScreen", "levelCleared"))[0]);
        }
    }

    @Test
    public void aStageBelowItsTargetIsPlayedAgain() throws Exception {
        try (Emulator game = new Emulator(data("lose"), null, 240).toMenu().toStage()) {
            assertEquals(106, game.serve(60000));
            assertTrue(game.getInt("GameScreen", "points") > 0);
            game.press(FIRE);
            game.waitState(103, 5000);
            assertEquals(1, game.getInt("GameScreen", "stage"));
            assertEquals(0, game.getInt("GameScreen", "points"));
        }
    }

    @Test
    public void theShopBuildsUpgradesDecoratesAndHiresAndItCarriesOver() throws Exception {
        try (Emulator game = new Emulator(data("stages"), null, 240, "Glu-Cheats-Enable: true").toMenu()) {
            game.toStage();
            game.press('#');
            game.press('#');
            assertEquals(108, game.serve(60000));
            game.press(FIRE);
            game.waitState(106, 2000);
            game.press(FIRE);
            game.waitState(103, 5000);
            game.press(FIRE);
            game.waitState(107, 2000);
            game.press(FIRE);
            game.waitState(110, 2000);
            int gold = game.getInt("GameScreen", "gold");
            Object[] towers = (Object[]) game.get("LevelManager", "towers");
            // build a bath on slot 4
            game.pick(570360423);
            game.waitState(109, 2000);
            game.closeHints();
            game.press('4');
            game.press(FIRE);
            game.waitState(114, 2000);
            game.press(FIRE);
            game.waitState(109, 2000);
            assertEquals(0, Emulator.field(towers[4], "kind"));
            assertEquals(gold - 200, game.getInt("GameScreen", "gold"));
            // upgrade the bath on slot 1 to its second tier
            game.press('1');
            game.press(FIRE);
            game.waitState(114, 2000);
            game.press(FIRE);
            game.waitState(109, 2000);
            assertEquals(1, Emulator.field(towers[1], "level"));
            assertEquals(gold - 600, game.getInt("GameScreen", "gold"));
            game.press(BACK);
            game.waitState(110, 2000);
            // a new wall
            game.pick(570360440);
            game.waitState(111, 2000);
            Object wall = game.get("GameScreen", "headerBar");
            game.pick(570360374);
            game.waitState(113, 2000);
            game.press(Emulator.RIGHT);
            game.press(FIRE);
            game.waitState(111, 2000);
            assertTrue(wall != game.get("GameScreen", "headerBar"));
            game.press(BACK);
            game.waitState(110, 2000);
            // a faster character for 800
            game.pick(570360370);
            game.waitState(112, 2000);
            game.pick(570360464);
            game.waitState(115, 2000);
            game.press(FIRE);
            game.waitState(112, 2000);
            assertEquals(1, game.getInt("PlayerController", "stepCount"));
            assertEquals(gold - 1400, game.getInt("GameScreen", "gold"));
            game.press(BACK);
            game.waitState(110, 2000);
            game.press(BACK);
            game.waitState(104, 2000);
            // the next stage of the world keeps the stations and the gold
            assertEquals(108, game.serve(60000));
            gold = game.getInt("GameScreen", "gold");
            game.press(FIRE);
            game.waitState(106, 2000);
            game.press(FIRE);
            game.waitState(103, 5000);
            towers = (Object[]) game.get("LevelManager", "towers");
            assertEquals(0, Emulator.field(towers[4], "kind"));
            assertEquals(1, Emulator.field(towers[1], "level"));
            assertEquals(gold, game.getInt("GameScreen", "gold"));
            assertEquals(1, game.getInt("PlayerController", "stepCount"));
        }
    }

    @Test
    public void theLastStageEndsTheGameAndEntersTheScore() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        try (Emulator game = new Emulator(null, home, 240).toMenu()) {
            byte[] progress = new byte[540];
            progress[3] = 1;
            progress[15] = 5;
            progress[19] = 5;
            progress[11] = 100;
            game.call("RecordStoreHelper", "saveRecord", 1, 1, progress);
        }
        try (Emulator game = new Emulator(data("stages"), home, 240).toMenu()) {
            game.choose(570360177);
            game.waitState(19, 2000);
            game.choose(570360201);
            game.waitState(24, 2000);
            assertEquals(29, game.getInt("TextViewer", "selectedLine"));
            game.press(FIRE);
            game.waitState(103, 10000);
            game.press(FIRE);
            game.waitState(107, 2000);
            game.press(FIRE);
            game.waitState(110, 2000);
            game.press(BACK);
            game.waitState(104, 2000);
            assertEquals(108, game.serve(60000));
            game.press(FIRE);
            game.waitState(106, 2000);
            game.press(FIRE);
            game.waitState(117, 2000);
            game.press(FIRE);
            game.waitState(31, 2000);
            String[] rows = game.screenText().split("\n");
            assertTrue(rows[1], rows[1].startsWith("1. " + game.string(570360459) + " 5-5"));
            game.press(FIRE);
            game.waitState(18, 2000);
        }
    }

    @Test
    public void savedProgressOpensTheStageListAfterARestart() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        try (Emulator game = new Emulator(data("stages"), home, 240).toMenu()) {
            winFirstStage(game);
            byte[] progress = game.record(1);
            assertEquals(540, progress.length);
            assertEquals(2, progress[19]);
        }
        try (Emulator game = new Emulator(data("stages"), home, 240).toMenu()) {
            game.choose(570360177);
            game.waitState(19, 2000);
            game.choose(570360201);
            game.waitState(24, 2000);
            assertEquals(2, game.getInt("TextViewer", "selectedLine"));
            String list = game.screenText();
            game.press(Emulator.DOWN);
            game.press(FIRE);
            Thread.sleep(300);
            assertEquals(24, game.state());
            game.press(Emulator.UP);
            game.press(Emulator.UP);
            game.press(FIRE);
            game.waitState(103, 10000);
            assertEquals(1, game.getInt("GameScreen", "stage"));
            assertTrue(list.contains(game.string(570360211)) && list.contains(game.string(570360220)));
        }
    }

    @Test
    public void thePauseMenuResumesOffersOptionsAndHelpAndQuitsAfterAsking() throws Exception {
        try (Emulator game = new Emulator(data("stages"), null, 240).toMenu().toStage()) {
            game.press(BACK);
            game.waitState(39, 2000);
            game.press(BACK);
            game.waitState(104, 2000);
            game.press(BACK);
            game.waitState(39, 2000);
            int time = game.getInt("LevelManager", "timeRemaining");
            game.choose(570360191);
            game.waitState(33, 2000);
            game.press(BACK);
            game.waitState(39, 2000);
            game.choose(570360192);
            game.waitState(35, 2000);
            game.press(BACK);
            game.waitState(39, 2000);
            assertEquals(time, game.getInt("LevelManager", "timeRemaining"));
            game.choose(570360195);
            game.waitState(104, 2000);
            game.press(BACK);
            game.waitState(39, 2000);
            game.choose(570360182);
            game.waitState(40, 2000);
            assertTrue(game.screenText().startsWith(game.string(570360189).replace('|', '\n')));
            game.choose(570360390);
            game.waitState(39, 2000);
            game.choose(570360182);
            game.waitState(40, 2000);
            game.choose(570360461);
            game.waitState(18, 2000);
        }
    }

    @Test
    public void survivalRunsUntilFiveWalkOutsAndEntersTheScore() throws Exception {
        try (Emulator game = new Emulator(data("survival"), null, 240, "Glu-Cheats-Enable: true").toMenu()) {
            game.choose(570360177);
            game.waitState(19, 2000);
            game.choose(570360202);
            game.waitState(20, 2000);
            game.press(FIRE);
            game.waitState(23, 2000);
            game.choose(570360207);
            game.waitState(22, 2000);
            assertEquals(2, game.getInt("GameConfig", "difficulty"));
            game.press(FIRE);
            game.waitState(103, 10000);
            game.press(FIRE);
            game.waitState(104, 2000);
            assertEquals(9, game.getInt("StatusPanel", "level"));
            assertEquals(4500, ((int[][]) game.get("LevelManager", "pathWaypoints"))[0][0]);
            game.press('#');
            assertEquals(1000, game.getInt("GameScreen", "totalScore"));
            game.waitState(105, 90000);
            assertEquals(5, game.getInt("GameScreen", "waveNumber"));
            game.press(FIRE);
            game.waitState(32, 2000);
            String[] rows = game.screenText().split("\n");
            assertTrue(rows[1], rows[1].startsWith("1. " + game.string(570360464)) && rows[1].endsWith("1000"));
            game.press(FIRE);
            game.waitState(18, 2000);
        }
    }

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
            game.press(Emulator.DOWN, 3);
            game.press(Emulator.LEFT);
            assertEquals(1, game.getInt("ItemBar", "index"));
            game.press(BACK);
            game.waitState(39, 2000);
            game.choose(570360182);
            game.waitState(40, 2000);
            game.choose(570360461);
            game.waitState(18, 2000);
            game.toStage();
            assertEquals(1, line(game, 1, 5000));
            Thread.sleep(300);
            game.closeHints();
            game.press('0');
            Thread.sleep(3000);
            assertEquals(0, line(game, 0, 0));
            assertNotNull(Emulator.field(game.get("GameScreen", "primaryTowers"), "screen"));
        }
    }
}
