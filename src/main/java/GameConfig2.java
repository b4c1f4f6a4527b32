/**
 * Read once when the interface initializes; a non-numeric delay throws NumberFormatException.
 */
public interface GameConfig2 {
	long    minDelay    = Integer.parseInt(GameMain.getProperty("Glu-Minimum-Delay", "60"));
	boolean usePrefetch = StringUtil.parseBoolean(GameMain.getProperty("Glu-Sound-Use-Prefetch", null));
	boolean useMediaTime= StringUtil.parseBoolean(GameMain.getProperty("Glu-Sound-Use-Media-Time", null));
}
