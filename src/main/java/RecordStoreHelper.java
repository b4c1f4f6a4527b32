import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Helpers for RMS (RecordStore) access. The store name is derived from an id,
 * and the data is always kept in record slot 1 of the store.
 */
public final class RecordStoreHelper
{
	private static String storeName(final int sceneId)
	{
		// The name is "dogdash_" plus the scene id, so scene 7 uses store "dogdash_7". categoryId
		// is never used, so every category of a scene shares one store.
		return new StringBuffer().append("dogdash").append("_").append(String.valueOf(sceneId)).toString();
	}

	public static void deleteStore(final int sceneId)
	{
		try
		{
			RecordStore.deleteRecordStore(storeName(sceneId));
		}
		catch (Exception ex)
		{
		}
	}

	private static void closeQuietly(final RecordStore rs)
	{
		if (rs != null)
		{
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * @return true if the record store contains any records (i.e. an existing
	 *         save) — does not read the record data.
	 */
	public static boolean hasRecords(final int sceneId)
	{
		RecordStore rs = null;
		int count = 0;
		try
		{
			// This opens with create set to false so a check never creates an empty store. A
			// missing store throws, which leaves count at 0 and returns false.
			rs = RecordStore.openRecordStore(storeName(sceneId), false);
			count = rs.getNumRecords();
		}
		catch (Exception ex)
		{
		}
		closeQuietly(rs);
		return count != 0;
	}

	/** Writes (or creates then writes) record slot 1 of the store with {@code data}. */
	public static boolean saveRecord(final int sceneId, final int categoryId, final byte[] data)
	{
		final String name = storeName(sceneId);
		RecordStore rs = null;
		boolean ok = false;
		try
		{
			try
			{
				// The first open does not create the store. Only if it fails is it opened again
				// with create set to true.
				rs = RecordStore.openRecordStore(name, false);
			}
			catch (Exception ex)
			{
				// the store does not exist yet; create it
				closeQuietly(rs);
				rs = RecordStore.openRecordStore(name, true);
			}
			try
			{
				// setRecord throws InvalidRecordIDException while slot 1 does not exist. In a
				// fresh store the first added record gets id 1.
				rs.setRecord(1, data, 0, data.length);
			}
			catch (InvalidRecordIDException e)
			{
				// slot 1 does not exist yet — create it
				rs.addRecord(data, 0, data.length);
			}
			// ok is set only after the write succeeds. Any exception raised while opening or
			// writing leaves it false.
			ok = true;
		}
		catch (Exception ex)
		{
		}
		// The store is closed on every path, whether the write succeeded or not.
		closeQuietly(rs);
		return ok;
	}

	/** Reads record slot 1 of the store, or null if it cannot be read. */
	public static byte[] loadRecord(final int sceneId, final int categoryId)
	{
		byte[] data = null;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(storeName(sceneId), false);
			data = rs.getRecord(1);
		}
		catch (Exception ex)
		{
		}
		closeQuietly(rs);
		return data;
	}
}
