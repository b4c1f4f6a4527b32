/*
 * Starts the game through Emulator, from launch or from the main menu, and presses keys and menu
 * entries as a user would, waiting for numbered states between steps. Entries are named by string
 * ids, and screens are checked by comparing screenText with game.string of the same ids. Saved
 * settings are read back from record stores; where a second start must see what the first saved,
 * both share one temporary home directory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The jobs of the menus, run from the start as a user runs them. */
public class MenuJobsTest {
    /**
     * String ids: game.string turns each into its text, and choose takes them to pick a menu
     * entry.
     */
    static final int PLAY = 570360177, SCORES = 570360178, OPTIONS = 570360191, HELP = 570360192,
            ABOUT = 570360193, EXIT = 570360194, YES = 570360461, NO = 570360390, SOUND = 570360179,
            MUSIC = 570360185, RESET = 570360186;

    @Test
    public void startUpAsksForSoundThenShowsSplashLoadingCardsAndMenu() throws Exception {
        try (Emulator game = new Emulator()) {
            game.waitState(40, 10000);
            // A '|' in the string becomes a line break on screen.
            assertTrue(game.screenText().startsWith(game.string(570360372).replace('|', '\n')));
            // Yes enables sound effects; the game then passes states 10, 11 and 14, with
            // TextViewer in mode 4, before the menu at state 18.
            game.choose(YES, 9);
            assertTrue((Boolean) game.get("SoundPlayer", "sfxEnabled"));
            game.waitState(10, 3000);
            game.waitState(11, 3000);
            game.waitState(14, 10000);
            assertEquals(4, game.getInt("TextViewer", "mode"));
            game.waitState(18, 10000);
            String menu = game.screenText();
            for (int id : new int[] {PLAY, SCORES, OPTIONS, HELP, ABOUT, EXIT}) {
                assertTrue(menu.contains(game.string(id)));
            }
            assertFalse(menu.contains(game.string(570360251)));
        }
    }

    @Test
    public void okSkipsTheSplashAndNoTurnsSoundOff() throws Exception {
        try (Emulator game = new Emulator()) {
            game.waitState(40, 10000);
            game.choose(NO, 9);
            assertFalse((Boolean) game.get("SoundPlayer", "sfxEnabled"));
            // visited is called once to clear the list, so the check below sees only the states
            // FIRE passes through.
            game.visited();
            game.go(Emulator.FIRE, 14);
            assertEquals("12,13,14,", game.visited());
        }
    }

    @Test
    public void languageListSelectsTheLocaleFile() throws Exception {
        try (Emulator game = new Emulator("Glu-Locale: multi")) {
            game.waitState(4, 10000);
            // Until a language is chosen, currentIndex is -1 and the list shows the one locale;
            // FIRE selects index 0 and loads its strings.
            assertEquals(-1, game.getInt("ResourceLoader", "currentIndex"));
            assertEquals("English\n", game.screenText());
            game.go(Emulator.FIRE, 40);
            assertEquals(0, game.getInt("ResourceLoader", "currentIndex"));
            assertEquals("Play", game.string(PLAY));
        }
    }

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        try (Emulator game = new Emulator().toMenu()) {
            game.choose(EXIT, 40);
            assertTrue(game.screenText().startsWith(game.string(570360187).replace('|', '\n')));
            // No returns to the menu at 18; the right soft key there asks again, and Yes leads to
            // state 48 and ends the MIDlet.
            game.choose(NO, 18);
            game.go(Emulator.SOFT_RIGHT, 40);
            game.choose(YES, 48);
            Thread.sleep(500);
            assertTrue(game.destroyed());
        }
    }

    @Test
    public void optionsFlipSoundAndMusicAndAreSavedForTheNextStart() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        try (Emulator game = new Emulator(null, home, 240).toMenu()) {
            game.choose(OPTIONS, 33);
            String on = game.string(570360175), off = game.string(570360176);
            assertTrue(game.screenText().contains(game.string(SOUND) + " " + off));
            assertTrue(game.screenText().contains(game.string(MUSIC) + " " + off));
            assertTrue(game.screenText().contains(game.string(RESET)));
            game.choose(SOUND);
            assertTrue(game.screenText().contains(game.string(SOUND) + " " + on));
            assertTrue((Boolean) game.get("SoundPlayer", "sfxEnabled"));
            game.choose(MUSIC);
            assertTrue(game.screenText().contains(game.string(MUSIC) + " " + on));
            assertTrue((Boolean) game.get("SoundPlayer", "musicEnabled"));
            // Store 0 stays empty while the options screen is open and is written on leaving it
            // with the right soft key.
            assertNull(game.record(0));
            game.go(Emulator.SOFT_RIGHT, 18);
            assertTrue(game.record(0)[0] == 1);
        }
        // A second start on the same home reads music back on.
        try (Emulator game = new Emulator(null, home, 240)) {
            game.waitState(40, 10000);
            assertTrue((Boolean) game.get("SoundPlayer", "musicEnabled"));
        }
    }

    @Test
    public void resetProgressAsksThenDeletesTheStores() throws Exception {
        try (Emulator game = new Emulator().toMenu()) {
            // Stores 0 to 3 all hold a record, so the reset must clear every one.
            for (int store = 0; store < 4; store++) {
                game.call("RecordStoreHelper", "saveRecord", store, 1, new byte[] {1});
            }
            game.set("GameScreen", "bestWorld", 3);
            game.choose(OPTIONS, 33);
            game.choose(RESET, 40);
            assertTrue(game.screenText().startsWith(game.string(570360188).replace('|', '\n')));
            game.choose(YES, 33);
            for (int store = 0; store < 4; store++) {
                assertNull(game.record(store));
            }
            // After the reset, bestWorld and bestStage both start again at 1.
            assertEquals(1, game.getInt("GameScreen", "bestWorld"));
            assertEquals(1, game.getInt("GameScreen", "bestStage"));
        }
    }

    @Test
    public void helpAndAboutShowTheirPagesAndBackReturns() throws Exception {
        try (Emulator game = new Emulator("MIDlet-Version: 2.3.4").toMenu()) {
            game.choose(HELP, 35);
            String help = game.screenText();
            assertTrue(help.startsWith(game.string(HELP)));
            // Only the first word of the page text is compared, because the viewer wraps lines
            // differently from the stored string.
            assertTrue(help.replace("\n", " ").contains(game.string(570360249).replace("\n", " ").trim().split(" ")[0]));
            // the page's font measures a fixed space as wide as it draws it
            assertEquals(8, Emulator.invoke(game.get("TextViewer", "textFont"), "getStringWidth", "\u00a0"));
            game.go(Emulator.SOFT_RIGHT, 18);
            game.choose(ABOUT, 36);
            assertTrue(game.screenText().startsWith(game.string(ABOUT)));
            // The about page shows the MIDlet-Version property.
            assertTrue(game.screenText().contains("2.3.4"));
            game.go(Emulator.SOFT_RIGHT, 18);
        }
    }

    @Test
    public void highScoresShowFiveRowsOfEachTableFromStoreZero() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        try (Emulator game = new Emulator(null, home, 240).toMenu()) {
            // One score goes into each of tables 0 and 1, and saveState writes them so the second
            // start reads them back.
            game.call("HighScores", "insertScore", 700, "Stage 1-2", 0);
            game.call("HighScores", "insertScore", 900, "Groomer B", 1);
            game.call("GameMain", "saveState");
        }
        try (Emulator game = new Emulator(null, home, 240).toMenu()) {
            game.choose(SCORES, 30);
            game.choose(570360198, 31);
            String[] rows = game.screenText().split("\n");
            // Each table shows a heading and five numbered rows; a row with no saved score ends in
            // 0.
            assertEquals(6, rows.length);
            assertTrue(rows[1].startsWith("1. Stage 1-2") && rows[1].endsWith("700"));
            assertTrue(rows[5].startsWith("5.") && rows[5].endsWith("0"));
            game.go(Emulator.SOFT_RIGHT, 30);
            game.choose(570360199, 32);
            rows = game.screenText().split("\n");
            assertEquals(6, rows.length);
            assertTrue(rows[1].startsWith("1. Groomer B") && rows[1].endsWith("900"));
        }
    }

    @Test
    public void backPopsToTheMenuItCameFromWithItsCursor() throws Exception {
        try (Emulator game = new Emulator().toMenu()) {
            game.choose(SCORES, 30);
            game.choose(570360199, 32);
            game.go(Emulator.SOFT_RIGHT, 30);
            Object[] menu = (Object[]) game.get("GameController", "renderState");
            // After popping back, entry 3 of renderState[1] holds the cursor, still on the second
            // entry that was chosen.
            assertEquals(1, ((int[]) menu[1])[3]);
            game.go(Emulator.SOFT_RIGHT, 18);
            menu = (Object[]) game.get("GameController", "renderState");
            // Popping once more shows the main menu with the cursor on Scores and an empty stack.
            assertEquals(SCORES, ((int[]) menu[0])[((int[]) menu[1])[3]]);
            assertEquals(0, game.getInt("GameController", "stackDepth"));
        }
    }

    @Test
    public void optionsFromThePauseMenuHideTheReset() throws Exception {
        try (Emulator game = new Emulator().toMenu().toStage()) {
            // The right soft key during a stage opens the pause menu at 39; options reached from
            // there offer sound but no reset.
            game.go(Emulator.SOFT_RIGHT, 39);
            game.choose(OPTIONS, 33);
            assertFalse(game.screenText().contains(game.string(RESET)));
            assertTrue(game.screenText().contains(game.string(SOUND)));
        }
    }
}
