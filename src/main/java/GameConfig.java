/*
 * Holds the game's tuning data in static fields and fills them from text resources read into a
 * Hashtable through StreamUtil.loadProperties. loadGameConfig reads the per-breed values and the
 * service time and cost tables. loadLocation reads one level's targets, breed and spawn list into
 * GameScreen, StatusPanel and LevelManager. loadStations sets that level's stations, tile ids and
 * levelBonus; it adds serviceBonus, which only loadGameConfig sets, so loadGameConfig should run
 * first. applyDifficulty points LevelManager at one of three pacing tables chosen by difficulty.
 * Every key these loaders read must be present, or the parse, charAt or equals call on it throws.
 */
import java.util.Hashtable;

public final class GameConfig 
{
	public static char uiMode; // read from the level file; 'p' makes the first entry the player breed

	public static int levelBonus;
	public static int[] tierPrices = {800, 1200, 1800};
	public static int startingMoney = 5000;

	public static int playerBreed = -1; // set only when uiMode is 'p'

	public static int difficulty; //	DIFFICULTY_EASY = 0 //DIFFICULTY_MEDIUM = 1 //DIFFICULTY_HARD = 2

	/**
	 * applyDifficulty hands one of these arrays to LevelManager.spawnPacing without copying it,
	 * so writes made through that field change the table here too.
	 */
	private static int easyTable[][] = {	
			{ 2500, 9000, 12000 },
			{ 5000, 7000, 10000 },
			{ 10000, 5000, 8000 },
			{ 20000, 3000, 6000 },
			{ 30000, 2000, 4000 },
			{ 45000, 1000, 3000 },
	};
	/**
	 * Same six-by-three layout as easyTable: on every row the first value is 1000 higher and the
	 * other two are lower than in easyTable.
	 */
	private static int mediumTable[][] = {	
			{ 3500, 8000, 11000 },
			{ 6000, 6000, 9000 },
			{ 11000, 4000, 7000 },
			{ 21000, 2000, 5000 },
			{ 31000, 1000, 3000 },
			{ 46000, 500, 2000 },
	};

	/**
	 * Row by row, the first value is at least as large as in mediumTable and the other two are
	 * smaller.
	 */
	private static int hardTable[][] = {	
			{ 4500, 7000, 10000 },
			{ 6000, 5000, 8000 },
			{ 12000, 3000, 6000 },
			{ 22000, 1000, 4000 },
			{ 32000, 500, 2000 },
			{ 47000, 250, 1000 },
	};

	/**
	 * Indexed by the breed numbers parseBreed returns, 0 for york through 9 for abyssinian, and
	 * filled from the matching _tf and _hf keys by loadGameConfig.
	 */
	public static int[] breedTf;
	public static int[] breedHf;
	/**
	 * Rows follow the service numbers 0 bath, 1 groom, 2 acc, 3 play, 4 massage and 5 jukebox,
	 * which are the same numbers loadStations gives station letters. Columns are tiers 1 to 4, and
	 * rows 3 to 5 fill only column 0.
	 */
	public static int timeTable[][];
	public static int costTable[][];
	private static int serviceTable[][];

	public static int[] lowerTileIds;
	public static int[] upperTileIds;
	public static int[] signTileIds;

	// Read once when the class initializes; a non-numeric delay throws NumberFormatException.
	public static final long    minDelay    = Integer.parseInt(GameMain.getProperty("Glu-Minimum-Delay", "60"));
	public static final boolean usePrefetch = StringUtil.parseBoolean(GameMain.getProperty("Glu-Sound-Use-Prefetch", null));
	public static final boolean useMediaTime= StringUtil.parseBoolean(GameMain.getProperty("Glu-Sound-Use-Media-Time", null));

	static
	{
		// colour values, never read
		int[] r1 = { 11497523, 16638859, 12627668, 15170950 };
		int[] r2 = { 5421551, 4956995, 13488486, 12615746 };
		int[] r3 = { 10057405, 8175544, 13610969, 8542912 };
		int[] r4 = { 2462136, 15449279, 12035562, 13681911 };
		int[] r5 = { 7113691, 12951468, 7460301, 5601225 };
		int[] r6 = { 10909512, 8828048, 11904696, 11841670 };
		int[] r7 = { 14200946, 12752729, 15454624, 14251643 };
		int[] r8 = { 10727119, 8234929, 14802859, 15252704 };
		int[] r9 = { 12491431, 10976954, 10658033, 9736922 };
		int[] r10 = { 12375032, 11903677, 12092375, 8871335 };
	}

	/**
	 * Set from service_bonus by loadGameConfig and used by loadStations as the base of levelBonus.
	 */
	private static int serviceBonus;

	/**
	 * Maps a level-file breed key to an index 0..9, in the same order as breedTf and breedHf. The
	 * match is case-sensitive. "cat"/"c", "dog"/"d" and "-" defer to StatusPanel.pickMode with 1,
	 * 0 and 2. Any other key gives -1.
	 */
	private static int parseBreed(String key)
	{
		int breed = -1;

		if (key.equals("york"))
		{
			breed = 0;
		}
		else if (key.equals("shitzu"))
		{
			breed = 1;
		}
		else if (key.equals("german"))
		{
			breed = 2;
		}
		else if (key.equals("beagle"))
		{
			breed = 3;
		}
		else if (key.equals("poodle"))
		{
			breed = 4;
		}
		else if (key.equals("siam"))
		{
			breed = 5;
		}
		else if (key.equals("shorthair"))
		{
			breed = 6;
		}
		else if (key.equals("manx"))
		{
			breed = 7;
		}
		else if (key.equals("persian"))
		{
			breed = 8;
		}
		else if (key.equals("abyssinian"))
		{
			breed = 9;
		}
		else if (key.equals("cat") || key.equals("c"))
		{
			breed = StatusPanel.pickMode(1);
		}
		else if (key.equals("dog") || key.equals("d"))
		{
			breed = StatusPanel.pickMode(0);
		}
		else if (key.equals("-"))
		{
			breed = StatusPanel.pickMode(2);
		}

		return breed;
	}

	public static void loadGameConfig()
	{
		// Arrays are allocated on the first call only; later calls zero them in place, so anything
		// holding a reference to these arrays sees the new values.
		if (GameConfig.breedTf == null)
		{
			GameConfig.breedTf = new int[10];
			GameConfig.breedHf = new int[10];
			GameConfig.timeTable = new int[6][4];
			GameConfig.costTable = new int[6][4];
			GameConfig.serviceTable = new int[6][4];
		}
		else
		{
			for (int i = 0; i < GameConfig.breedTf.length; ++i)
			{
				GameConfig.breedHf[i] = 0;
				GameConfig.breedTf[i] = 0;
			}

			// timeTable has 6 rows, and the inner bound 4 matches the column count allocated
			// above, which costTable and serviceTable share.
			for (int i = 0; i < GameConfig.timeTable.length; ++i)
			{
				for (int j = 0; j < 4; ++j)
				{
					GameConfig.timeTable[i][j] = 0;
					GameConfig.costTable[i][j] = 0;
					GameConfig.serviceTable[i][j] = 0;
				}
			}
		}

		Hashtable h = new Hashtable();

		// Each lookup below casts the value to String and parses it, so a missing key reaches
		// Integer.parseInt as null and throws NumberFormatException, leaving the tables partly
		// filled.
		StreamUtil.loadProperties(h, "/gameconfig.txt");

		// Breed stats
		GameConfig.breedTf[0] = Integer.parseInt((String)h.get("york_tf"));
		GameConfig.breedTf[1] = Integer.parseInt((String)h.get("shitzu_tf"));
		GameConfig.breedTf[2] = Integer.parseInt((String)h.get("german_tf"));
		GameConfig.breedTf[3] = Integer.parseInt((String)h.get("beagle_tf"));
		GameConfig.breedTf[4] = Integer.parseInt((String)h.get("poodle_tf"));
		GameConfig.breedTf[5] = Integer.parseInt((String)h.get("siam_tf"));
		GameConfig.breedTf[6] = Integer.parseInt((String)h.get("shorthair_tf"));
		GameConfig.breedTf[7] = Integer.parseInt((String)h.get("manx_tf"));
		GameConfig.breedTf[8] = Integer.parseInt((String)h.get("persian_tf"));
		GameConfig.breedTf[9] = Integer.parseInt((String)h.get("abyssinian_tf"));

		GameConfig.breedHf[0] = Integer.parseInt((String)h.get("york_hf"));
		GameConfig.breedHf[1] = Integer.parseInt((String)h.get("shitzu_hf"));
		GameConfig.breedHf[2] = Integer.parseInt((String)h.get("german_hf"));
		GameConfig.breedHf[3] = Integer.parseInt((String)h.get("beagle_hf"));
		GameConfig.breedHf[4] = Integer.parseInt((String)h.get("poodle_hf"));
		GameConfig.breedHf[5] = Integer.parseInt((String)h.get("siam_hf"));
		GameConfig.breedHf[6] = Integer.parseInt((String)h.get("shorthair_hf"));
		GameConfig.breedHf[7] = Integer.parseInt((String)h.get("manx_hf"));
		GameConfig.breedHf[8] = Integer.parseInt((String)h.get("persian_hf"));
		GameConfig.breedHf[9] = Integer.parseInt((String)h.get("abyssinian_hf"));

		// Times
		GameConfig.timeTable[0][0] = Integer.parseInt((String)h.get("bath_time_1"));
		GameConfig.timeTable[0][1] = Integer.parseInt((String)h.get("bath_time_2"));
		GameConfig.timeTable[0][2] = Integer.parseInt((String)h.get("bath_time_3"));
		GameConfig.timeTable[0][3] = Integer.parseInt((String)h.get("bath_time_4"));

		GameConfig.timeTable[1][0] = Integer.parseInt((String)h.get("groom_time_1"));
		GameConfig.timeTable[1][1] = Integer.parseInt((String)h.get("groom_time_2"));
		GameConfig.timeTable[1][2] = Integer.parseInt((String)h.get("groom_time_3"));
		GameConfig.timeTable[1][3] = Integer.parseInt((String)h.get("groom_time_4"));

		GameConfig.timeTable[2][0] = Integer.parseInt((String)h.get("acc_time_1"));
		GameConfig.timeTable[2][1] = Integer.parseInt((String)h.get("acc_time_2"));
		GameConfig.timeTable[2][2] = Integer.parseInt((String)h.get("acc_time_3"));
		GameConfig.timeTable[2][3] = Integer.parseInt((String)h.get("acc_time_4"));

		// Play, massage and jukebox have one tier each, so only column 0 of rows 3 to 5 is set,
		// and columns 1 to 3 keep the 0 from the allocation or the reset above.
		GameConfig.timeTable[3][0] = Integer.parseInt((String)h.get("play_time"));
		GameConfig.timeTable[4][0] = Integer.parseInt((String)h.get("massage_time"));
		GameConfig.timeTable[5][0] = Integer.parseInt((String)h.get("jukebox_time"));

		// Costs
		GameConfig.costTable[0][0] = Integer.parseInt((String)h.get("bath_cost_1"));
		GameConfig.costTable[0][1] = Integer.parseInt((String)h.get("bath_cost_2"));
		GameConfig.costTable[0][2] = Integer.parseInt((String)h.get("bath_cost_3"));
		GameConfig.costTable[0][3] = Integer.parseInt((String)h.get("bath_cost_4"));

		GameConfig.costTable[1][0] = Integer.parseInt((String)h.get("groom_cost_1"));
		GameConfig.costTable[1][1] = Integer.parseInt((String)h.get("groom_cost_2"));
		GameConfig.costTable[1][2] = Integer.parseInt((String)h.get("groom_cost_3"));
		GameConfig.costTable[1][3] = Integer.parseInt((String)h.get("groom_cost_4"));

		GameConfig.costTable[2][0] = Integer.parseInt((String)h.get("acc_cost_1"));
		GameConfig.costTable[2][1] = Integer.parseInt((String)h.get("acc_cost_2"));
		GameConfig.costTable[2][2] = Integer.parseInt((String)h.get("acc_cost_3"));
		GameConfig.costTable[2][3] = Integer.parseInt((String)h.get("acc_cost_4"));

		GameConfig.costTable[3][0] = Integer.parseInt((String)h.get("play_cost"));
		GameConfig.costTable[4][0] = Integer.parseInt((String)h.get("massage_cost"));
		GameConfig.costTable[5][0] = Integer.parseInt((String)h.get("jukebox_cost"));

		GameConfig.serviceBonus = Integer.parseInt((String)h.get("service_bonus"));
	}

	public static void loadLocation(int world, int level)
	{
		Hashtable h = new Hashtable();

		// The resource name is built from both numbers: world 2 and level 3 give /loc2_lev3.txt.
		StreamUtil.loadProperties(h, "/loc" + 
				String.valueOf(world) + 
				"_lev" + 
				String.valueOf(level) + 
		".txt");

		GameScreen.minTarget = Integer.parseInt((String)h.get("gl"));
		GameScreen.maxTarget = Integer.parseInt((String)h.get("ex"));

		char ui = 'p';

		// ui select
		GameConfig.uiMode = ((String)h.get("ui")).charAt(0);

		// A missing lnb key makes parseBreed throw NullPointerException. The loop stores in
		// StatusPanel.level the position of that breed in StatusPanel.order, taking the last match
		// if it appears twice and leaving level unchanged if it is absent.
		int lnb = GameConfig.parseBreed((String)h.get("lnb"));

		for (int b = 0; b < StatusPanel.order.length; ++b)
		{
			if (StatusPanel.order[b] == lnb)
			{
				StatusPanel.level = b;
			}
		}

		// pnum sets the length of the three spawn arrays, which are replaced rather than reused,
		// and the keys t1 to tN, p1 to pN and s1 to sN must all exist.
		int pnum = Integer.parseInt((String)h.get("pnum"));

		LevelManager.spawnTypes = new int[pnum];
		LevelManager.spawnIntervals = new int[pnum];
		LevelManager.spawnServices = new int[pnum];		
		// timeRemaining starts at 1000 and gains each interval: t1=5 and t2=10 give 1000 + 5000 +
		// 10000 = 16000.
		LevelManager.timeRemaining = 1000;

		for (int i = 0; i < pnum; ++i)
		{
			// Intervals are read in whole units from the file and multiplied by 1000 before
			// storing.
			LevelManager.spawnIntervals[i] = Integer.parseInt((String)h.get("t" + 
					(i + 1))) * 1000;

			LevelManager.timeRemaining += LevelManager.spawnIntervals[i];

			String aBreed = (String)h.get("p" + (i + 1));
			LevelManager.spawnTypes[i] = GameConfig.parseBreed(aBreed);


			String aServices = (String)h.get("s" + (i + 1));

			// Single letters give 0 to 2, pairs 3 to 5, and "bga" or "***" gives 6. "*" and "**"
			// defer to StatusPanel.pickRequestSet with 1 and 2. Anything else gives -1.
			LevelManager.spawnServices[i] = aServices.equals("b") ? 0 : 
				aServices.equals("g") ? 1 : 
					aServices.equals("a") ? 2 : 
						aServices.equals("bg") ? 3 : 
							aServices.equals("ba") ? 4 : 
								aServices.equals("ga") ? 5 : 
									(aServices.equals("bga") || aServices.equals("***")) ? 6 :
										aServices.equals("*") ? StatusPanel.pickRequestSet(1) :
											aServices.equals("**") ? StatusPanel.pickRequestSet(2) : -1;
		}

		// playerBreed takes the first spawn's breed, so with uiMode 'p' pnum must be at least 1,
		// or indexing spawnTypes[0] throws.
		if (GameConfig.uiMode == ui)
		{
			GameConfig.playerBreed = LevelManager.spawnTypes[0];
		}
		else
		{
			GameConfig.playerBreed = -1;
		}
	}

	public static void loadStations(int lev, boolean revertRocks)
	{
		// Each level adds 20 on top of serviceBonus: with serviceBonus 50, level 3 gives 50 + 2 *
		// 20 = 90.
		GameConfig.levelBonus = GameConfig.serviceBonus + ((lev - 1) * 20);

		Hashtable h = new Hashtable();
		StreamUtil.loadProperties(h, "/stations.txt");

		// Keys are built per station: for level 3 and station 4 they read l3_s4 for the type
		// letter, l3_up_s4 for the max level and l3_start_s4 for the start flag.
		String kStation = new StringBuffer().append("l")
		.append(lev)
		.append("_s").toString();

		String kStart = new StringBuffer().append("l")
		.append(lev)
		.append("_start_s").toString();

		String kTier = new StringBuffer().append("l")
		.append(lev)
		.append("_up_s").toString();

		// Stations are numbered 1 to 9 and stored at that index, so the LevelManager arrays
		// need at least 10 entries; index 0 is never written here.
		for (int s = 1; s <= 9; ++s)
		{
			String aStation = new StringBuffer().append(kStation)
			.append(s).toString();

			String val = (String)h.get(aStation);

			// Station letters map to the same numbers as the timeTable and costTable rows: b 0, g
			// 1, a 2, p 3, m 4, j 5. Any other value gives -1, and a missing key throws
			// NullPointerException at val.equals.
			int aType = val.equals("b") ? 0 : 
				val.equals("g") ? 1 : 
					val.equals("a") ? 2 : 
						val.equals("j") ? 5 : 
							val.equals("p") ? 3 : 
								val.equals("m") ? 4 : -1;

								LevelManager.stationTypes[s] = aType;

								LevelManager.stationMaxLevels[s] = Integer.parseInt((String)h.get(new StringBuffer().append(kTier)
										.append(s)
										.toString()));

								// Without revertRocks the towers keep their current state, and
								// only the type and max-level arrays are refreshed.
								if (revertRocks)
								{
									aStation = new StringBuffer().append(kStart)
									.append(s).toString();

									// A station flagged y with a known type gets setKind(aType, s,
									// 0). An unknown type or any other flag resets the tower, so
									// -1 is never passed to setKind.
									if (((String)h.get(aStation)).equals("y") && aType != -1)
									{
										LevelManager.towers[s].setKind(aType, s, 0);
									}
									else
									{
										LevelManager.towers[s].reset();
									}
								}
		}
		
		ItemBar.clearItems();
		// tile ids for the level's upper, lower and sign tiles
		switch (lev) {
		case 1:
			GameConfig.upperTileIds = new int [] {
				33554918,
				33554919,
				33554920,
				33554921,
			};
			
			GameConfig.lowerTileIds = new int [] {
				33554898,
				33554899,
				33554900,
				33554901,
			};
			
			GameConfig.signTileIds = new int [] {
				33554938,
				33554939,
				33554940,
			};
			
			break;
			
		case 2:
			GameConfig.upperTileIds = new int [] {
				33554922,
				33554923,
				33554924,
				33554925,
			};
			
			GameConfig.lowerTileIds = new int [] {
				33554902,
				33554903,
				33554904,
				33554905,
			};
			
			GameConfig.signTileIds = new int [] {
				33554941,
				33554942,
				33554943,
			};
			
			break;
			
		case 3:
			GameConfig.upperTileIds = new int [] {
				33554926,
				33554927,
				33554928,
				33554929,
			};
			
			GameConfig.lowerTileIds = new int [] {
				33554906,
				33554907,
				33554908,
				33554909,
			};
			
			GameConfig.signTileIds = new int [] {
				33554944,
				33554945,
				33554946,
			};
			
			break;
			
		case 4:
			GameConfig.upperTileIds = new int [] {
				33554930,
				33554931,
				33554932,
				33554933,
			};
			
			GameConfig.lowerTileIds = new int [] {
				33554910,
				33554911,
				33554912,
				33554913,
			};
			
			GameConfig.signTileIds = new int [] {
				33554947,
				33554948,
				33554949,
			};
			
			break;
			
		case 5:
			GameConfig.upperTileIds = new int [] {
				33554934,
				33554935,
				33554936,
				33554937,
			};
			
			GameConfig.lowerTileIds = new int [] {
				33554914,
				33554915,
				33554916,
				33554917,
			};
			
			GameConfig.signTileIds = new int [] {
				33554950,
				33554951,
				33554952,
			};
			
			break;
		}
	}

	public static void applyDifficulty()
	{
		// Any difficulty other than 0 or 1, including out-of-range values, selects hardTable.
		if(GameConfig.difficulty == 0)
		{
			LevelManager.spawnPacing = easyTable ;
		}
		else if (GameConfig.difficulty == 1)
		{
			LevelManager.spawnPacing = mediumTable;
		}
		else
		{
			LevelManager.spawnPacing = hardTable;
		}
	}
}
