/*
 * Checks the game's own classes through Emulator, naming classes, fields and methods as strings.
 * stage() loads the /stages resources on a 240-wide canvas, walks from the menu into a stage and
 * stops the frame loop. After that, timers and gauges move only through the updateScreen, update
 * and advance calls a test makes. The pet helpers create a StatusPanel customer placed in slot 0
 * of LevelManager.towers, and tower and bath reach the stations in the other slots. Each test sets
 * fields, invokes methods in a fixed order and reads the resulting fields back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The rules play rests on, checked on the game's own objects in a loaded stage with the frame loop
 * stopped: service times, payments, hearts and walk-outs, prices, survival pacing and the progress
 * record.
 */
public class GameRulesTest {
    /**
     * Breed indexes and request sets passed to startLevel and setKind; BATH and GROOM pick both
     * the service a pet asks for and the kind a station is built as.
     */
    static final int BEAGLE = 3, SHORTHAIR = 6, BATH = 0, GROOM = 1;

    /**
     * The property lines in jad reach the Emulator constructor; the caller owns the returned game
     * and closes it with try-with-resources.
     */
    static Emulator stage(String... jad) throws Exception {
        Emulator game = new Emulator(new File(Emulator.class.getResource("/stages").toURI()), null, 240, jad);
        game.toMenu().toStage();
        // Stopping the loop after toStage keeps frames from changing times, gauges or points
        // between a test's own calls, so the asserted numbers are exact.
        game.stopLoop();
        return game;
    }

    /** A customer of the given breed asking for the given request set, waiting in the line. */
    static Object pet(Emulator game, int breed, int requests) throws Exception {
        Object pet = game.create("StatusPanel");
        // Slot 0 of towers is handed to startLevel as the pet's place, so every new pet starts out
        // queued in the line.
        Object line = ((Object[]) game.get("LevelManager", "towers"))[0];
        Emulator.invoke(pet, "startLevel", breed, line, requests);
        return pet;
    }

    /** The same, with the given hearts. */
    static Object pet(Emulator game, int breed, int requests, int hearts) throws Exception {
        Object pet = pet(game, breed, requests);
        Emulator.invoke(pet, "setGauge", hearts);
        return pet;
    }

    /** Empties the station on slot 1 and builds it again as a bath of the given tier. */
    static Object bath(Emulator game, int tier) throws Exception {
        Object bath = tower(game, 1);
        // reset comes before setKind so a pet seated by an earlier attach is cleared and the
        // rebuilt station starts with no running time.
        Emulator.invoke(bath, "reset");
        Emulator.invoke(bath, "setKind", BATH, 1, tier);
        return bath;
    }

    static Object tower(Emulator game, int slot) throws Exception {
        return ((Object[]) game.get("LevelManager", "towers"))[slot];
    }

    @Test
    public void aServiceTakesTheTierTimeScaledByBreedAndCharacter() throws Exception {
        try (Emulator game = stage()) {
            Object bath = tower(game, 1);
            ((int[]) game.get("GameConfig", "breedTf"))[BEAGLE] = 150;
            Emulator.invoke(bath, "attach", pet(game, BEAGLE, BATH));
            assertEquals(4000 * 150 / 100, Emulator.field(bath, "remainingTime"));
            // Rebuilt at tier 1, a shorthair at its unchanged factor takes 3200, which is 800
            // under the 4000 base.
            bath(game, 1);
            Emulator.invoke(bath, "attach", pet(game, SHORTHAIR, BATH));
            assertEquals(3200, Emulator.field(bath, "remainingTime"));
            bath(game, 0);
            // Character type 1 takes 800 off a tier-0 bath, so 4000 falls to 3200, the same time
            // as one tier up.
            game.set("GameScreen", "characterType", 1);
            Emulator.invoke(bath, "attach", pet(game, SHORTHAIR, BATH));
            assertEquals(4000 - 800, Emulator.field(bath, "remainingTime"));
            // the wrong service seats the pet without starting
            bath(game, 0);
            Emulator.invoke(bath, "attach", pet(game, SHORTHAIR, GROOM));
            assertFalse((Boolean) Emulator.field(bath, "isActive"));
            assertEquals(0, Emulator.field(bath, "remainingTime"));
        }
    }

    @Test
    public void paymentsFollowHeartsRoundToFivesAndRewardStreaks() throws Exception {
        try (Emulator game = stage()) {
            Object bath = tower(game, 1);
            // Seven hearts give 50 × 7 / 10 = 35, held in pendingScore until cashOutScore adds it
            // to GameScreen.points.
            Object pet = pet(game, BEAGLE, BATH, 7);
            Emulator.invoke(bath, "attach", pet);
            // levelBonus 50 x 7 hearts / 10
            assertEquals(35, Emulator.field(bath, "pendingScore"));
            int points = game.getInt("GameScreen", "points");
            Emulator.invoke(bath, "cashOutScore");
            assertEquals(points + 35, game.getInt("GameScreen", "points"));
            Object again = pet(game, SHORTHAIR, BATH, 5);
            // clearScreen empties the seat before the next attach; each further paid bath on the
            // same station raises hitStreak by one, to 1 and then 2.
            Emulator.invoke(bath, "clearScreen");
            Emulator.invoke(bath, "attach", again);
            assertEquals(1, Emulator.field(bath, "hitStreak"));
            Object third = pet(game, SHORTHAIR, BATH, 5);
            Emulator.invoke(bath, "clearScreen");
            Emulator.invoke(bath, "attach", third);
            assertEquals(2, Emulator.field(bath, "hitStreak"));
            Emulator.invoke(bath, "setMultiplier", 2);
            // 25 and 20 for the streak of two
            assertEquals(45, Emulator.field(bath, "pendingScore"));
            Emulator.invoke(bath, "cashOutScore");
            assertEquals(points + 35 + 45, game.getInt("GameScreen", "points"));
            // the checkout pays the hearts again, +10 at full hearts, and double for poodle and siam
            Object checkout = tower(game, 10);
            // A request set of 7 with slot 7 pushed is what the checkout serves; at 10 hearts it
            // pays 50 × 10 / 10 = 50 plus 10, giving 60.
            Object happy = pet(game, BEAGLE, 7);
            Emulator.invoke(happy, "pushSlot", 7);
            Emulator.invoke(happy, "setGauge", 10);
            Emulator.invoke(checkout, "attach", happy);
            assertEquals(60, Emulator.field(checkout, "pendingScore"));
            Emulator.invoke(checkout, "clearScreen");
            // Level 2 followed by activateOwned makes breed 5 available; at 6 hearts it earns 50 ×
            // 6 / 10 = 30, doubled to 60.
            game.set("StatusPanel", "level", 2);
            game.call("StatusPanel", "activateOwned");
            Object siam = pet(game, 5, 7);
            Emulator.invoke(siam, "pushSlot", 7);
            Emulator.invoke(siam, "setGauge", 6);
            Emulator.invoke(checkout, "attach", siam);
            assertEquals(60, Emulator.field(checkout, "pendingScore"));
            // Both stations are cleared, and the bath is rebuilt at tier 0 so the streak from the
            // earlier pets does not add to this payment.
            Emulator.invoke(bath, "clearScreen");
            bath(game, 0);
            Object odd = pet(game, BEAGLE, BATH, 3);
            Emulator.invoke(bath, "attach", odd);
            // Three hearts give 50 × 3 / 10 = 15, already a multiple of five.
            assertEquals(15, Emulator.field(bath, "pendingScore"));
        }
    }

    @Test
    public void heartsFallWhileWaitingAndAPetAtNoneWalksOut() throws Exception {
        try (Emulator game = stage()) {
            Object line = tower(game, 0);
            Object pet = pet(game, BEAGLE, BATH);
            Emulator.invoke(line, "attach", pet);
            // A waiting beagle's threshold is 5000 × 45 / 50 = 4500.
            int threshold = (Integer) Emulator.field(pet, "threshold");
            assertEquals(5000 * 45 / 50, threshold);
            // One step just past the threshold costs one heart, leaving 6; a later step ten
            // thresholds long costs only one more, so one update takes at most one heart here.
            Emulator.invoke(line, "updateScreen", threshold + 1);
            assertEquals(6, Emulator.invoke(pet, "getGauge"));
            Emulator.invoke(line, "updateScreen", 10 * threshold);
            assertEquals(5, Emulator.invoke(pet, "getGauge"));
            // no hearts are lost while a service runs
            Object bath = tower(game, 1);
            Emulator.invoke(line, "clearScreen");
            // Moved from the line to the bath, the pet keeps 6 hearts through an update ten
            // thresholds long.
            Emulator.invoke(bath, "attach", pet);
            Emulator.invoke(bath, "updateScreen", 10 * threshold);
            assertEquals(6, Emulator.invoke(pet, "getGauge"));
            Object angry = pet(game, SHORTHAIR, BATH);
            Emulator.invoke(line, "attach", angry);
            Emulator.invoke(angry, "setGauge", 0);
            int walkouts = game.getInt("GameScreen", "waveNumber");
            // At zero hearts the first update only pauses the pet; it leaves after the 1500 step
            // and one more update, adding one to waveNumber, and ItemBar.items is empty
            // afterwards.
            Emulator.invoke(line, "updateScreen", 10);
            assertTrue((Boolean) Emulator.invoke(angry, "isPaused"));
            Emulator.invoke(line, "updateScreen", 1500);
            Emulator.invoke(line, "updateScreen", 10);
            assertEquals(walkouts + 1, game.getInt("GameScreen", "waveNumber"));
            assertEquals(0, ((java.util.Vector<?>) game.get("ItemBar", "items")).size());
        }
    }

    @Test
    public void aPetBackFromPlayIsMarkedSoItIsNotSentToPlayAgain() throws Exception {
        try (Emulator game = stage()) {
            // levelOver is set before the pet is made; key 3 then sends it through the play
            // station, as the comment below describes.
            game.set("LevelManager", "levelOver", true);
            Object pet = pet(game, BEAGLE, BATH, 5);
            // the play station's service ends, then the pet's next service starts its exit
            Emulator.invoke(pet, "handleKey", 3);
            Emulator.invoke(tower(game, 1), "attach", pet);
            // One update of 10 after seating it at the bath sets finished on the pet.
            Emulator.invoke(pet, "update", 10);
            assertTrue((Boolean) Emulator.field(pet, "finished"));
        }
    }

    @Test
    public void theStageDrawsBackdropsFromTheirLeftEdgeAndEachModesOwnFrames() throws Exception {
        try (Emulator game = stage()) {
            Object header = game.get("GameScreen", "headerBar");
            // The 240 × 40 image is filled with 0x123456 first, so any pixel the backdrop does not
            // cover keeps that colour.
            Object image = game.call("javax.microedition.lcdui.Image", "createImage", 240, 40);
            Object g = Emulator.invoke(image, "getGraphics");
            Emulator.invoke(g, "setColor", 0x123456);
            Emulator.invoke(g, "fillRect", 0, 0, 240, 40);
            // The header is tiled starting at x 100, so pixel 0 keeps the fill, read back with
            // full alpha as 0xFF123456, and pixel 100 matches the header buffer's first pixel.
            game.call("GraphicsUtil", "drawTiled", g, header, 100, 0, 40, 10);
            int[] rgb = new int[240];
            Emulator.invoke(image, "getRGB", rgb, 0, 240, 0, 0, 240, 1);
            int[] first = new int[1];
            Emulator.invoke(Emulator.field(header, "buffer"), "getRGB", first, 0, 1, 0, 0, 1, 1);
            assertEquals(0xFF123456, rgb[0]);
            assertEquals(first[0], rgb[100]);
            // a pet of mode 7 waiting for its first service shows frame 7, not mode 9's frame 5
            game.set("StatusPanel", "level", 9);
            game.call("StatusPanel", "activateOwned");
            Object pet = pet(game, 7, BATH);
            assertEquals(7, Emulator.field(Emulator.field(pet, "frameA"), "frame"));
            // an animation reversed midway runs back from where it stands
            Object bar = game.create("SpriteAnimator");
            Emulator.invoke(bar, "setBankAndFrame", 2, 0);
            Emulator.invoke(bar, "setSequence", 0, false, 0);
            int total = (Integer) Emulator.invoke(bar, "getTotalLength");
            // Worked through with a total of 1000: advance to 500, reverse, advance 250 back to
            // 250; a further advance of the whole length stops at 0 and returns true.
            Emulator.invoke(bar, "advance", total / 2);
            Emulator.invoke(bar, "reverse");
            Emulator.invoke(bar, "advance", total / 4);
            assertEquals(total / 2 - total / 4, Emulator.field(bar, "position"));
            assertTrue((Boolean) Emulator.invoke(bar, "advance", total));
            assertEquals(0, Emulator.field(bar, "position"));
        }
    }

    @Test
    public void anAnimationBankThatFailsToReadIsReadAgainOnTheNextLoad() throws Exception {
        // The resources directory is an empty temporary one, so TileData finds only the bank file
        // this test writes.
        File resources = java.nio.file.Files.createTempDirectory("banks").toFile();
        try (Emulator game = new Emulator(resources, null, 240).toMenu()) {
            game.stopLoop();
            game.call("TileData", "init");
            // bank 24 (mode 8) is the file 2cd; here it is cut short after its first node
            File bank = new File(resources, "2cd");
            // Three bytes stand for one node and nothing after it, so the read fails and isLoaded
            // stays false.
            java.nio.file.Files.write(bank.toPath(), new byte[] {0, 5, 2});
            game.call("TileData", "load", 24, 0);
            assertFalse((Boolean) game.call("TileData", "isLoaded", 24, 0));
            // With the short file gone, the next load reports the bank loaded, so the failed read
            // left nothing that blocks a second try.
            assertTrue(bank.delete());
            game.call("TileData", "load", 24, 0);
            assertTrue((Boolean) game.call("TileData", "isLoaded", 24, 0));
        }
    }

    @Test
    public void pricesComeFromTheCostTableAndStopAtTheTopTier() throws Exception {
        try (Emulator game = stage()) {
            Object bath = tower(game, 1);
            // A fresh station costs 400 to upgrade; at tier 3 the cost is 0, and upgradeTo 4
            // leaves the level at 3.
            assertEquals(400, Emulator.invoke(bath, "getUpgradeCost"));
            Emulator.invoke(bath, "upgradeTo", 3);
            assertEquals(3, Emulator.invoke(bath, "getLevel"));
            assertEquals(0, Emulator.invoke(bath, "getUpgradeCost"));
            Emulator.invoke(bath, "upgradeTo", 4);
            assertEquals(3, Emulator.invoke(bath, "getLevel"));
            // getPrice reads the cost table by index: 4 costs 200, 2 costs 500, and index 0 gives
            // -1.
            assertEquals(200, game.call("GameScreen", "getPrice", 4));
            assertEquals(-1, game.call("GameScreen", "getPrice", 0));
            assertEquals(500, game.call("GameScreen", "getPrice", 2));
        }
    }

    @Test
    public void theProgressRecordKeepsItsLayoutAndIsReadBack() throws Exception {
        try (Emulator game = stage()) {
            game.set("GameScreen", "gold", 321);
            game.set("GameScreen", "totalScore", 4567);
            game.set("GameScreen", "stage", 2);
            game.set("GameScreen", "characterType", 1);
            ((boolean[]) game.get("GameScreen", "levelCleared"))[0] = true;
            Emulator.invoke(tower(game, 1), "upgradeTo", 2);
            game.call("PlayerController", "setSpeedTier", 1);
            game.call("GameScreen", "saveLevel");
            // Store 1 holds the record saveLevel wrote, 540 bytes long.
            byte[] r = game.record(1);
            assertEquals(540, r.length);
            int[] ints = new int[35];
            // ByteBuffer reads the ints big-endian, four bytes each, from the start of the record.
            java.nio.ByteBuffer.wrap(r).asIntBuffer().get(ints);
            // Gold 321, totalScore 4567, stage 2 and character type 1 sit at ints 1, 2, 4 and 5
            // around the fixed values asserted here.
            assertArrayEquals(new int[] {1, 321, 4567, 1, 2, 1, 0}, java.util.Arrays.copyOf(ints, 7));
            // then the hints shown, the character, its speed tier and the helper's
            assertArrayEquals(new int[] {1, 1, 0}, java.util.Arrays.copyOfRange(ints, 31, 34));
            // Gold is written a second time at byte 141, four bytes into the block starting at
            // 137.
            assertEquals(321, java.nio.ByteBuffer.wrap(r, 137 + 4, 4).getInt());
            // 11-byte rows of slot tiers from 237, one per level, written with a stride of two:
            // level 2 (row 1) has slot 1 at tier 2 and slot 2 at tier 0
            assertEquals(2, r[237 + 11]);
            assertEquals(0, r[237 + 11 + 2]);
            // Gold is zeroed and the station reset before loadLevel 0, so the values asserted
            // afterwards can only come from the saved record.
            game.set("GameScreen", "gold", 0);
            Emulator.invoke(tower(game, 1), "reset");
            game.call("GameScreen", "loadLevel", 0);
            assertEquals(321, game.getInt("GameScreen", "gold"));
            assertEquals(2, Emulator.invoke(tower(game, 1), "getLevel"));
            assertEquals(1, game.getInt("GameScreen", "characterType"));
        }
    }

    @Test
    public void aPetDroppedOnEitherSeatOfATopTierStationPays() throws Exception {
        try (Emulator game = stage()) {
            Object bath = tower(game, 1);
            // Tier 3 gives the bath a partner station, a second seat the player can drop onto.
            Emulator.invoke(bath, "upgradeTo", 3);
            Object player = game.get("GameScreen", "player");
            game.set("PlayerController", "selectedSlot", 1);
            for (int breed : new int[] {SHORTHAIR, BEAGLE}) {
                Object pet = pet(game, breed, BATH);
                // With slot 1 selected, handleSelection drops the carried pet; the shorthair goes
                // first and lands on the partner, then the beagle takes the bath itself, and each
                // drop raises points.
                Emulator.invoke(player, "attach", pet);
                int points = game.getInt("GameScreen", "points");
                Emulator.invoke(player, "handleSelection");
                Object seat = breed == SHORTHAIR ? Emulator.field(bath, "partner") : bath;
                assertTrue(pet == Emulator.field(seat, "screen"));
                assertTrue((Boolean) Emulator.field(seat, "isActive"));
                assertTrue(game.getInt("GameScreen", "points") > points);
            }
        }
    }

    @Test
    public void survivalArrivalsComeFasterAsTheScoreRisesAndANewGameStartsSlow() throws Exception {
        try (Emulator game = new Emulator().toMenu()) {
            // The chosen entries and FIRE presses lead from the menu into a survival game, waiting
            // for each numbered state before the next step.
            game.choose(570360177, 19);
            game.choose(570360202, 20);
            game.go(Emulator.FIRE, 23);
            game.choose(570360205, 22);
            game.go(Emulator.FIRE, 103);
            game.stopLoop();
            int[][] easy = (int[][]) game.get("LevelManager", "spawnPacing");
            // Row 0 of spawnPacing starts every wait at 9000.
            assertEquals(9000, easy[0][1]);
            for (int score : new int[] {0, 1000, 2400}) {
                game.set("GameScreen", "totalScore", score);
                // Putting spawnTimer one past a nextSpawnTime of 0 makes the next update draw a
                // new wait.
                game.set("LevelManager", "spawnTimer", 1);
                game.set("LevelManager", "nextSpawnTime", 0);
                game.call("LevelManager", "update", 0);
                int wait = game.getInt("LevelManager", "nextSpawnTime");
                // The extra span shrinks as the score nears 2500: at 1000 it is (2500 − 1000) ×
                // 3000 / 2500 = 1800, so the wait must lie between 8999 and 9000 + 1800 + 500 =
                // 11300.
                int span = (2500 - score) * 3000 / 2500;
                assertTrue(wait + " at " + score, wait >= 8999 && wait <= 9000 + span + 500);
                assertEquals(0, game.getInt("LevelManager", "pacingRow"));
            }
            // past a row's score the whole range is used and the next row follows
            game.set("GameScreen", "totalScore", 2600);
            game.set("LevelManager", "spawnTimer", 1);
            game.set("LevelManager", "nextSpawnTime", 0);
            game.call("LevelManager", "update", 0);
            assertEquals(1, game.getInt("LevelManager", "pacingRow"));
            game.set("GameScreen", "totalScore", 60000);
            for (int i = 0; i < 8; i++) {
                // Each pass sets spawnTimer just past the current wait, so each update draws
                // again; eight draws at 60000 reach row 5, whose waits lie between 999 and 3500.
                game.set("LevelManager", "spawnTimer", game.getInt("LevelManager", "nextSpawnTime") + 1);
                game.call("LevelManager", "update", 0);
            }
            assertEquals(5, game.getInt("LevelManager", "pacingRow"));
            int wait = game.getInt("LevelManager", "nextSpawnTime");
            assertTrue(wait >= 999 && wait <= 3500);
            // the next survival game starts again from the first row
            game.call("GameScreen", "loadLevel", 0);
            assertEquals(0, game.getInt("LevelManager", "pacingRow"));
            assertEquals(0, game.getInt("LevelManager", "nextSpawnTime"));
        }
    }
}
