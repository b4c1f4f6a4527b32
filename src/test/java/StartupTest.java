import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
    @Test
    public void reachesTheMainMenu() throws Exception {
        try (Emulator game = new Emulator()) {
            game.waitState(40, 10000);
            game.press(Emulator.FIRE);
            game.waitState(9, 3000);
            game.press(Emulator.FIRE);
            game.waitState(14, 5000);
            game.press(Emulator.FIRE);
            game.press(Emulator.FIRE);
            game.waitState(18, 5000);
            System.out.println(game.screenText());
            assertEquals(18, game.state());
        }
    }
}
