/*
 * Keeps two ranked five-entry tables, scores and times, each with a parallel name array and the
 * highest value at index 0. qualifies tests a value against the fifth entry. insertScore uses
 * findRank to pick a slot and shifts lower entries down, dropping the old last one. readFrom and
 * writeTo move saveVersion and both tables through data streams in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HighScores 
{
	public static int[] highScores = new int[5];
	public static int[] bestTimes = new int[5];
	public static String[] highScoreNames = new String[5];
	public static String[] bestTimeNames = new String[5];
	public static String saveName;

	private static int saveVersion = 0;
	
	// type 0 ranks against the high scores, any other type against the best times
	private static int findRank(int val, int type)
	{
		final int MIN_RANK = 0;
		final int MAX_RANK = 4;

		int pos = MAX_RANK;

		if (type == 0)
		{
			while (pos > MIN_RANK)
			{
				if (val > highScores[pos] && 
						val <= highScores[pos - 1])
				{
					return pos;
				}

				--pos;
			}
		}
		else
		{
			while (pos > MIN_RANK)
			{
				if (val > bestTimes[pos] && 
						val <= bestTimes[pos - 1])
				{
					return pos;
				}

				--pos;
			}
		}

		return 0;
	}

	public static void reset()
	{
		if (HighScores.saveName == null)
		{
			HighScores.saveName = ResourceLoader.getString(570360453);
		}

		for (int i = 0; i < 5; ++i)
		{
			highScores[i] = 0;
			highScoreNames[i] = " ";
			bestTimes[i] = 0;
			bestTimeNames[i] = " ";
		}
	}

	public static void insertScore(int inVal, String initials, int type)
	{
		final int MAX_RANK = 4;

		if (type == 0)
		{
			int rank = findRank(inVal, type);

			for (int i = MAX_RANK; i > rank; --i)
			{
				highScores[i] = highScores[i - 1];
				highScoreNames[i] = highScoreNames[i - 1];
			}

			highScores[rank] = inVal;
			highScoreNames[rank] = initials;
		}
		else
		{
			int rank = findRank(inVal, type);

			for (int i = MAX_RANK; i > rank; --i)
			{
				bestTimes[i] = bestTimes[i - 1];
				bestTimeNames[i] = bestTimeNames[i - 1];
			}

			bestTimes[rank] = inVal;
			bestTimeNames[rank] = initials;
		}
	}

	public static void readFrom(DataInputStream dis)
	throws IOException
	{
		HighScores.saveVersion = dis.readInt();

		for(int i = 0; i < 5; i++)
		{
			HighScores.highScoreNames[i] = dis.readUTF();
			HighScores.highScores[i] = dis.readInt();
		}

		for(int i = 0; i < 5; i++)
		{
			HighScores.bestTimeNames[i] = dis.readUTF();
			HighScores.bestTimes[i] = dis.readInt();
		}
		
	}

	public static void writeTo(DataOutputStream dos)
	throws IOException
	{
		dos.writeInt(HighScores.saveVersion);

		for(int i = 0; i < 5; i++)
		{
			dos.writeUTF(HighScores.highScoreNames[i]);
			dos.writeInt(HighScores.highScores[i]);
		}

		for(int i = 0; i < 5; i++)
		{
			dos.writeUTF(HighScores.bestTimeNames[i]);
			dos.writeInt(HighScores.bestTimes[i]);
		}
	}

	public static boolean qualifies(int score, int type)
	{
		return type == 0 ? 
				(score > highScores[4]) : (score > bestTimes[4]);
	}
}
