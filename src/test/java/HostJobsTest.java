/*
 * Starts the game through Emulator and calls the MIDlet's and canvas's lifecycle methods by
 * reflection, as a host would, then checks the GameMain flags, timers and screen they leave
 * behind. Key settings reach the game as application-property lines passed to the Emulator
 * constructor, and state numbers are awaited before each check so the running loop has caught up.
 * Every emulator is closed by try-with-resources.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Host pause and resume, the screen width, and the key settings from application properties. */
public class HostJobsTest {
    @Test
    public void hostPauseStopsTheLoopAndResumeComesBackThroughThePauseMenu() throws Exception {
        try (Emulator game = new Emulator().toMenu().toStage()) {
            Object midlet = game.get("GameMain", "midlet");
            // After pauseApp a 600 ms sleep changes neither timeRemaining nor totalTime, paused is
            // set, and no sound player is left.
            midlet.getClass().getMethod("pauseApp").invoke(midlet);
            int time = game.getInt("LevelManager", "timeRemaining");
            long frames = (Long) game.get("GameMain", "totalTime");
            Thread.sleep(600);
            assertEquals(time, game.getInt("LevelManager", "timeRemaining"));
            assertEquals(frames, game.get("GameMain", "totalTime"));
            assertTrue((Boolean) game.get("GameMain", "paused"));
            assertNull(game.get("SoundPlayer", "currentPlayer"));
            // startApp comes back on state 39; the right soft key there leads to state 104, and
            // totalTime grows again.
            midlet.getClass().getMethod("startApp").invoke(midlet);
            game.waitState(39, 2000);
            game.go(Emulator.SOFT_RIGHT, 104);
            assertTrue((Long) game.get("GameMain", "totalTime") > frames);
        }
    }

    @Test
    public void hideAndShowNoticesPauseAndResume() throws Exception {
        try (Emulator game = new Emulator().toMenu()) {
            Object canvas = game.get("GameMain", "canvas");
            // hideNotify sets paused and showNotify clears it; the menu entry chosen afterwards
            // shows the menu still takes input.
            canvas.getClass().getMethod("hideNotify").invoke(canvas);
            assertTrue((Boolean) game.get("GameMain", "paused"));
            canvas.getClass().getMethod("showNotify").invoke(canvas);
            assertFalse((Boolean) game.get("GameMain", "paused"));
            game.choose(570360191, 33);
        }
    }

    @Test
    public void aCanvasNot240WideShowsOnlyTheRotateMessageUntilItIs() throws Exception {
        // On a 176-wide canvas the game waits in state 5; at least 50 lit pixels in rows 130 to
        // 189 show the message is drawn.
        try (Emulator game = new Emulator(null, null, 176)) {
            game.waitState(5, 10000);
            Thread.sleep(500);
            assertEquals(5, game.state());
            int[] screen = game.paint(null, null);
            int lit = 0;
            for (int y = 130; y < 190; y++) {
                for (int x = 0; x < 176; x++) {
                    lit += (screen[y * 176 + x] & 0xFFFFFF) != 0 ? 1 : 0;
                }
            }
            assertTrue(lit > 50);
            Object canvas = game.get("GameMain", "canvas");
            // Once sizeChanged reports 240 wide, the game moves on to state 40 and screenWidth
            // becomes 240.
            canvas.getClass().getMethod("sizeChanged", int.class, int.class).invoke(canvas, 240, 320);
            game.waitState(40, 5000);
            assertEquals(240, game.getInt("GameMain", "screenWidth"));
        }
    }

    @Test
    public void keysAreRemappedInChainsAndSoftKeyCodesComeFromProperties() throws Exception {
        try (Emulator game = new Emulator("Glu-Key-Trans: 35 49 49 -5", "Glu-Left-Key-Code: -21",
                "Glu-Left-Softkey-Offset: 30")) {
            game.waitState(40, 10000);
            int[] bar = game.paint("KeyInput", "paintSoftKeys");
            // The left soft key offset of 30 puts the bar colour 0x303030 at x 31 of row 316,
            // while x 29 differs.
            assertEquals(0x303030, bar[316 * 240 + 31] & 0xFFFFFF);
            assertTrue((bar[316 * 240 + 29] & 0xFFFFFF) != 0x303030);
            // Key code -21, named in the properties as the left soft key, moves the game to state
            // 9.
            game.go(-21, 9);
            game.visited();
            // '#' goes through the remapping chain before it is handled, and the visited states
            // then begin with 12.
            game.go('#', 13);
            assertTrue(game.visited().startsWith("12,"));
        }
    }

    @Test
    public void softKeyReverseSwapsOkAndBack() throws Exception {
        try (Emulator game = new Emulator("Glu-Softkey-Reverse: true")) {
            game.waitState(40, 10000);
            game.go(Emulator.SOFT_RIGHT, 9);
        }
    }

    @Test
    public void theKillKeyEndsTheMidletAtOnce() throws Exception {
        try (Emulator game = new Emulator("Glu-Walkman-Button-Kill: true").toMenu()) {
            // Key -22 destroys the MIDlet only when the kill property is true; without it the
            // MIDlet survives.
            game.press(-22);
            Thread.sleep(500);
            assertTrue(game.destroyed());
        }
        try (Emulator game = new Emulator().toMenu()) {
            game.press(-22);
            Thread.sleep(500);
            assertFalse(game.destroyed());
        }
    }
}
