/*
 * MIDlet that registers itself with GameMain, builds the first screen, re-shows it on start and
 * runs a background task picked by GameMain.threadIndex.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class DogDash20100827115736921 extends MIDlet implements Runnable {

	private static GameCanvas	initialScreen;

	private static Displayable	currentDisplayable;

	public DogDash20100827115736921() {
		GameMain.midlet = this;
		GameMain.loadSettings(true);
		currentDisplayable = initialScreen = GameMain.init();
	}

	@Override
	public void destroyApp(boolean unconditional) {
	}

	@Override
	public void pauseApp() {
		GameMain.pauseApp();
	}

	@Override
	public void run() {
		GameMain.skipDelay++;
		try {
			// The task to run is chosen by the current thread slot
			switch (GameMain.threadIndex) {
				case 0:
					GameController.initGame();
					break;
				case 2:
					// Case 2 has no break, so after the sleep it falls into case 3 and the MIDlet
					// also ends.
					platformRequest(null);
					Utils.sleep(100);
				case 3:
					notifyDestroyed();
					break;
			}
		} catch (Exception e) {
		}
		// Reached even when the task throws, since the catch is empty, so the counter stays
		// balanced.
		GameMain.skipDelay--;
		GameMain.threads[GameMain.threadIndex] = null;
	}

	@Override
	public void startApp() {
		Displayable disp = currentDisplayable;
		if (disp != null) {
			currentDisplayable = disp;
			if (GameMain.display.getCurrent() != disp)
				GameMain.display.setCurrent(disp);
		}
		// The resume call happens only while the initial canvas is the current screen.
		if (currentDisplayable == initialScreen)
			GameMain.resumeApp();
	}
}
