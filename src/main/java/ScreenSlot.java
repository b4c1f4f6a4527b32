/**
 * Keeps at most one StatusPanel and links the panel back to itself with setState. Each
 * updateScreen call advances the panel. Once its gauge is empty, it either pauses the panel or, if
 * consumeFinish succeeds, hands it back to LevelManager, empties the slot and adds a wave.
 */
class ScreenSlot {

	StatusPanel screen;

	private void releaseScreen() {
		if (screen != null) {
			screen.clearState();
			screen = null;
		}
	}
	
	public StatusPanel getScreen() { return screen; }
	public boolean clearScreen() {
		if (screen == null) { return false; }
		releaseScreen();
		return true;
	}

	public boolean canHandle(int value) { return true; }

	public boolean attach(StatusPanel value) {
		if (screen != null) { return false; }
		screen = value;
		if (screen.getCurrentState() != null) {
			// Releasing from the previous slot clears the panel's state and empties that slot, so
			// after setState below the panel is linked to this slot only.
			screen.getCurrentState().releaseScreen();
		}
		screen.setState(this);
		return true;
	}

	public boolean hasScreen() {
		return (screen != null);
	}

	public void updateScreen(int elapsed) {
		if (screen != null) {
			if (screen.getGauge() <= 0) {
				if (screen.consumeFinish()) {
					LevelManager.releasePanel(screen);
					clearScreen();
					GameScreen.addWave();
					return;
				} else {
					screen.pause();
				}
			}
			screen.update(elapsed);
		}
	}
}
