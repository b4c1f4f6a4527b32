/*
 * Checks the demo, upsell and cheat behaviour that JAD lines switch on: a play count kept in
 * record store 2, time and stage limits, buy and upsell items that ask before they request their
 * address, and the cheat keys. Each test starts a fresh game at the main menu, moves through
 * screens by key presses and menu ids while it waits on controller states, and checks static
 * fields read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The demo limits, the upsell and the cheats, switched on by application properties. */
public class DemoJobsTest {
    /**
     * These JAD lines are shared by most tests; the WAP line matters, since without it the upsell
     * item is absent.
     */
    static final String DEMO = "Glu-Demo-Enabled: true", WAP = "Glu-Wap-Type: 2",
            URL = "Glu-Demo-URL: http://localhost/upgrade";
    /**
     * These are menu string ids for choose; BUY is negative but is matched in the menu's id array
     * like any other id.
     */
    static final int PLAY = 570360455, BUY = -3, YES = 570360461, NO = 570360390;

    /** From the main menu through the campaign to the start of a game. */
    static void startGame(Emulator game) throws Exception {
        // The final press is not awaited, because callers wait on the state they expect: 41 for
        // play, or 43 when a limit has been reached.
        game.choose(PLAY, 19);
        game.choose(570360201, 21);
        game.go(Emulator.FIRE, 22);
        game.press(Emulator.FIRE);
    }

    static boolean requested(Emulator game, String url) throws Exception {
        // The sleep gives the host time to report the request; the list is read under its lock
        // because the listener adds to it from another thread.
        Thread.sleep(500);
        synchronized (game.messages) {
            for (String m : game.messages) {
                // This is a suffix match, so "upgrade" also matches the full upgrade address.
                if (m.endsWith(url)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aDemoCountsItsPlaysInStoreTwoAndThenOffersTheUpgrade() throws Exception {
        // A home folder switches the emulator to file record stores, so the count that one run
        // stores is read by the next.
        File home = Files.createTempDirectory("home").toFile();
        String[] jad = {DEMO, WAP, URL, "Glu-Demo-Play-Limit: 2"};
        for (int left = 2; left > 0; left--) {
            try (Emulator game = new Emulator(null, home, 240, jad).toMenu()) {
                assertTrue(game.screenText().contains(game.string(570360412)));
                startGame(game);
                game.waitState(41, 3000);
                assertTrue(game.screenText().contains(game.string(570360499).replace("%U", "" + left)));
                game.go(Emulator.FIRE, 103);
                // The record already holds the lowered count while the field keeps the starting
                // one: for left = 2 the record gives 1 and the field 2.
                assertEquals(left - 1, game.record(2)[0]);
                assertEquals(left, game.getInt("GameMain", "demoPlaysLeft"));
            }
        }
        // With no plays left, starting a game leads to 43 instead of 41, and FIRE then leads to
        // the buy question in 40.
        try (Emulator game = new Emulator(null, home, 240, jad).toMenu()) {
            startGame(game);
            game.waitState(43, 3000);
            assertTrue(game.screenText().contains(game.string(570360482).replace('|', '\n')));
            game.go(Emulator.FIRE, 40);
            assertTrue(game.screenText().startsWith(game.string(570360481).replace('|', '\n')));
            game.choose(YES, 48);
            assertTrue(requested(game, "http://localhost/upgrade"));
            assertTrue(game.destroyed());
        }
    }

    @Test
    public void theDemoTimeLimitCountsOnlyPlayAndNoEndsTheMidlet() throws Exception {
        try (Emulator game = new Emulator(DEMO, WAP, URL, "Glu-Demo-Time-Limit: 4000").toMenu()) {
            // A second spent on a menu screen leaves retryCount at 0, since only play time counts.
            game.choose(570360178, 30);
            Thread.sleep(1000);
            assertEquals(0, game.getInt("GameMain", "retryCount"));
            game.go(Emulator.SOFT_RIGHT, 18);
            startGame(game);
            game.waitState(41, 3000);
            assertTrue(game.screenText().contains(game.string(570360469).replace("%U", "4")));
            game.go(Emulator.FIRE, 103);
            game.go(Emulator.FIRE, 107);
            game.go(Emulator.FIRE, 104);
            game.closeHints();
            game.waitState(43, 8000);
            // Play ran without input until the limit stopped it, so retryCount has passed 4000.
            assertTrue(game.getInt("GameMain", "retryCount") > 4000);
            assertTrue(game.screenText().contains(game.string(570360496).replace('|', '\n')));
            game.go(Emulator.FIRE, 40);
            // SOFT_RIGHT does not dismiss the question; the state stays 40 until the question is
            // answered.
            game.press(Emulator.SOFT_RIGHT);
            Thread.sleep(300);
            assertEquals(40, game.state());
            game.choose(NO, 48);
            assertFalse(requested(game, "upgrade"));
            assertTrue(game.destroyed());
        }
    }

    @Test
    public void withNoLimitSetADemoAllowsOneStageThenSavesAndExpires() throws Exception {
        // The short test stages shadow the game's own, so serve can pass a stage within its
        // timeout.
        File stages = new File(Emulator.class.getResource("/stages").toURI());
        try (Emulator game = new Emulator(stages, null, 240, DEMO, WAP, URL).toMenu()) {
            // With no limit line the demo's stage limit is 1.
            assertEquals(1, game.getInt("GameMain", "demoGameLimit"));
            startGame(game);
            game.waitState(41, 3000);
            String limits = game.screenText();
            assertTrue(limits.contains(game.string(570360389).replace("%U", "1")));
            assertFalse(limits.contains(game.string(570360499).replace("%U", "0")));
            game.go(Emulator.FIRE, 103);
            game.go(Emulator.FIRE, 107);
            game.go(Emulator.FIRE, 104);
            game.closeHints();
            // serve ends in 108 when the stage is passed; after the results, FIRE leads to 43
            // instead of to the next stage.
            assertEquals(108, game.serve(60000));
            game.go(Emulator.FIRE, 106);
            game.go(Emulator.FIRE, 43);
            // Progress was saved to store 0, and the message names the next stage, 1-2, with the
            // total score kept.
            assertTrue(game.record(0) != null);
            assertEquals(game.string(570360459) + " 1-2", game.get("GameScreen", "message"));
            assertEquals(game.getInt("GameScreen", "totalScore"), game.getInt("GameScreen", "lastScore"));
        }
    }

    @Test
    public void aStageLimitOfFiveCountsStagesAcrossWorlds() throws Exception {
        try (Emulator game = new Emulator(DEMO, WAP, URL, "Glu-Demo-Game-Limit: 5", "Glu-Cheats-Enable: true").toMenu()) {
            startGame(game);
            game.waitState(41, 3000);
            game.go(Emulator.FIRE, 103);
            // Each pass adds cheat gold with '#' and wins the stage with '*'; the fifth win leads
            // to 43 instead of 103.
            for (int won = 1; won <= 5; won++) {
                game.go(Emulator.FIRE, 107);
                if (won > 1) {
                    // the gold of the cheat opens the shop
                    game.go(Emulator.FIRE, 110);
                    game.go(Emulator.SOFT_RIGHT, 104);
                } else {
                    game.go(Emulator.FIRE, 104);
                }
                game.closeHints();
                game.press('#');
                game.go('*', 108);
                game.go(Emulator.FIRE, 106);
                game.go(Emulator.FIRE, won < 5 ? 103 : 43);
            }
            // Five wins reach stage 2-1, so the limit counts stages across worlds.
            assertEquals(game.string(570360459) + " 2-1", game.get("GameScreen", "message"));
        }
    }

    @Test
    public void aDemoOffersNoSurvivalAndTheBuyItemAsksWithTheAddress() throws Exception {
        try (Emulator game = new Emulator(DEMO, WAP, URL).toMenu()) {
            game.choose(PLAY, 19);
            // The item that leads to state 20 without a demo leaves a demo in state 19.
            game.choose(570360202);
            Thread.sleep(300);
            assertEquals(19, game.state());
            game.go(Emulator.SOFT_RIGHT, 18);
            game.choose(570360191, 33);
            assertFalse(game.screenText().contains(game.string(570360186)));
            game.go(Emulator.SOFT_RIGHT, 18);
            // NO returns to the main menu; asking again and answering YES requests the upgrade
            // address and leads to 48.
            game.choose(BUY, 40);
            game.choose(NO, 18);
            game.choose(BUY, 40);
            game.choose(YES, 48);
            assertTrue(requested(game, "http://localhost/upgrade"));
        }
        // With WAP type 1 the third feature flag is off and the main menu shows item 570360177.
        try (Emulator game = new Emulator(DEMO, "Glu-Wap-Type: 1").toMenu()) {
            assertFalse((Boolean) ((boolean[]) game.get("GameMain", "featureFlags"))[2]);
            assertTrue(game.screenText().contains(game.string(570360177)));
        }
    }

    @Test
    public void theUpsellItemAsksAndRequestsItsAddress() throws Exception {
        try (Emulator game = new Emulator("Glu-Upsell-Enabled: true", WAP, "Glu-Upsell-URL: http://localhost/more").toMenu()) {
            assertTrue(game.screenText().contains(game.string(570360251)));
            game.choose(570360251, 40);
            assertTrue(game.screenText().startsWith(game.string(570360253).replace('|', '\n')));
            game.choose(YES, 48);
            assertTrue(requested(game, "http://localhost/more"));
        }
        // Without a WAP line the upsell item is absent even with upsell enabled.
        try (Emulator game = new Emulator("Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://localhost/more").toMenu()) {
            assertFalse(game.screenText().contains(game.string(570360251)));
        }
    }

    @Test
    public void cheatsAddMoneyWinAStageAndOpenEveryStage() throws Exception {
        // One home serves all three runs, so the progress from the cheat win is seen by the later
        // runs.
        File home = Files.createTempDirectory("home").toFile();
        try (Emulator game = new Emulator(null, home, 240, "Glu-Cheats-Enable: true").toMenu().toStage()) {
            int gold = game.getInt("GameScreen", "gold");
            // '#' adds 1000 gold and brings points to 1000; '*' then wins the stage at once.
            game.press('#');
            assertEquals(gold + 1000, game.getInt("GameScreen", "gold"));
            assertEquals(1000, game.getInt("GameScreen", "points"));
            game.go('*', 108);
            game.go(Emulator.FIRE, 106);
            game.go(Emulator.FIRE, 103);
        }
        try (Emulator game = new Emulator(null, home, 240, "Glu-Cheats-Enable: true").toMenu()) {
            game.press('*');
            game.choose(570360177, 19);
            game.choose(570360201, 24);
            game.press(Emulator.DOWN, 6);
            assertEquals(9, game.getInt("TextViewer", "selectedLine"));
            game.go(Emulator.FIRE, 103);
            assertEquals(2, game.getInt("GameScreen", "worldId"));
            assertEquals(3, game.getInt("GameScreen", "stage"));
        }
        // Without cheats the same line cannot be started, so the state stays at 24, the stage
        // list.
        try (Emulator game = new Emulator(null, home, 240).toMenu()) {
            game.press('*');
            game.choose(570360177, 19);
            game.choose(570360201, 24);
            game.press(Emulator.DOWN, 6);
            game.press(Emulator.FIRE);
            Thread.sleep(300);
            assertEquals(24, game.state());
        }
    }
}
