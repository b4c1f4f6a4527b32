/*
 * Loads resource bytes by id, where bits 24-28 give the type and bit 29 marks an entry inside a
 * grouped file. open picks the source (cache, grouped file or standalone file) and leaves
 * lastBytes or lastLength behind. getBytes, getString and getIntArray build on open and fill the
 * shared Hashtable cache. Grouped files are read forward through one open dataStream, with
 * dataOffset tracking the read position, so loadIndex and selectFile should run before grouped ids
 * are used.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.pelbelix.MIDletBridge;

// ResourceLoader — loads resources with type-encoded IDs, from a cache, grouped files or standalone files
public final class ResourceLoader
{
	public static boolean debugMode = false;
	/**
	 * Length of the cached data open last returned, or -1 when open read from a file.
	 */
	private static int lastLength;
	public static boolean releaseOnRead = false;
	public static int currentIndex;
	private static Hashtable cache = new Hashtable();
	public static int[] resourceIds;

	// Grouped file loading state
	private static DataInputStream dataStream;
	/**
	 * Bytes of the grouped entry open last read, or null; getBytes uses these instead of rereading
	 * the stream.
	 */
	private static byte[] lastBytes;
	private static int currentFile;
	public static String[] fileTitles;
	public static String[] fileNames;
	/**
	 * Byte position of dataStream within the current grouped file.
	 */
	private static int dataOffset;
	/**
	 * Index getAllBytes is loading now, readable from other threads as progress.
	 */
	public static int loadCount;
	private static byte[] copyBuffer = new byte[128];
	public static int[] idMap;
	private static int[] entryIds;
	private static int[] entryOffsets;
	public static boolean loadingPaused;

	public static DataInputStream open(int id)
	{
		if((id & 0x1f000000) == 0x06000000)
		{
			// Type-6 ids are indirections: the low 15 bits index idMap.
			id = idMap[id & 0x7fff];
		}
		lastLength = -1;
		lastBytes = null;
		try
		{
			byte[] cached_data = null;
			Integer key = new Integer(id);
			// Type 0x01 ids are never served from the cache, nor is a String that getString left
			// there.
			Object cached = cache.get(key);
			if((id & 0x1f000000) != 0x01000000 && cached instanceof byte[])
			{
				cached_data = (byte[]) cached;
			}

			if(releaseOnRead)
			{
				cache.remove(key);
			}

			if(cached_data != null)
			{
				lastLength = cached_data.length;
				return new DataInputStream(new ByteArrayInputStream(cached_data));
			}

			// Grouped file path
			if((id & 0x20000000) != 0)
			{
				// Bits 16-23 give the file id; 0xFF means the file selected through selectFile.
				int fileId = (id >>> 16) & 0xFF;
				int entryId = id & 0x7fff;
				int entryIndex;

				if(fileId == 0xFF)
				{
					fileId = resourceIds[currentIndex] & 0x7fff;
				}
				if(fileId != currentFile)
				{
					loadFileIndex(fileId);
				}

				// Find entry by ID
				for(entryIndex = 0; entryIndex < entryIds.length; entryIndex++)
				{
					if((entryIds[entryIndex] & 0x7fff) == entryId)
					{
						break;
					}
				}

				// entryOffsets has count + 1 items, so the entry's end is the next entry's start.
				int startOffset = entryOffsets[entryIndex];
				int endOffset = entryOffsets[entryIndex + 1];
				int length = endOffset - startOffset;

				// The stream only moves forward, so an entry lying behind the read position needs
				// the file reopened, which resets dataOffset.
				if(startOffset < dataOffset)
				{
					loadFileIndex(fileId);
				}

				int skip = startOffset - dataOffset;
				if(skip > 0)
				{
					dataStream.skip(skip);
				}

				if(length == 0)
				{
					// An empty entry still yields a non-null one-byte array, so getBytes takes it
					// from lastBytes.
					lastBytes = new byte[1];
				}
				else
				{
					lastBytes = StreamUtil.readBytes(dataStream, length);
				}

				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(lastBytes));
				// Counts both skipped and read bytes, so the next open knows where the stream
				// stands.
				dataOffset += skip + length;
				return stream;
			}

			// Standalone file path
			String fileName = "/" + Integer.toHexString(id & 0x7fff);
			InputStream is = MIDletBridge.getResourceAsStream(fileName.getClass(), fileName);
			if(is != null)
			{
				return new DataInputStream(is);
			}
		}
		catch(IOException ex)
		{
		}
		return null;
	}

	public static String getString(int id)
	{
		String str;
		// In debug mode, ids of the selected grouped file come back as their decimal number.
		if(debugMode && (id & 0x20000000) != 0 && ((id >> 16) & 0xFF) == 0xFF)
		{
			return "" + id;
		}
		if(id == 0 || id == 0x7FFF)
		{
			return null;
		}
		try
		{
			Integer key = new Integer(id);
			Object cached = cache.get(key);
			if(cached instanceof String)
			{
				str = (String) cached;
			}
			else
			{
				byte[] strBytes = (byte[]) cached;
				if(strBytes == null)
				{
					strBytes = getBytes(id);
				}
				// A single zero byte stands for the empty string.
				if(strBytes.length == 1 && strBytes[0] == 0)
				{
					str = "";
				}
				else
				{
					// readUTF expects a two-byte big-endian length first; three bytes b0 b1 b2
					// become the buffer 0, 3, b0, b1, b2.
					short length = (short) strBytes.length;
					byte[] bytestream = new byte[length + 2];
					StreamUtil.writeShort(bytestream, 0, length);
					System.arraycopy(strBytes, 0, bytestream, 2, length);
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytestream));
					str = dis.readUTF();
					dis.close();
				}
				if(releaseOnRead)
				{
					cache.remove(key);
				}
				else
				{
					// The decoded String replaces the bytes in the cache; open skips String
					// entries.
					cache.put(key, str);
				}
			}
		}
		catch(Exception ex)
		{
			return null;
		}
		return str;
	}

	public static void loadIndex()
	{
		// Load resource ID map from the index resource
		DataInputStream in;
		try
		{
			in = open(538116634);
			// The index holds an int count and that many idMap ints, then an unsigned byte n and n
			// records of name, title and resource id.
			idMap = new int[in.readInt()];
			for(int i = 0; i < idMap.length; i++)
			{
				idMap[i] = in.readInt();
			}

			// Load grouped file indices
			int n = in.readUnsignedByte();
			fileNames = new String[n];
			fileTitles = new String[n];
			resourceIds = new int[n];
			for(int i = 0; i < n; i++)
			{
				fileNames[i] = in.readUTF();
				fileTitles[i] = in.readUTF();
				resourceIds[i] = in.readInt();
			}

			in.close();
		}
		catch(IOException ex)
		{
		}
	}

	public static void evict(int id)
	{
		cache.remove(new Integer(id));
	}

	public static void selectFile(String name)
	{
		currentIndex = 0;
		// "multi" gives -1; an unknown name falls back to index 0.
		if(!"multi".equals(name))
		{
			for(int i = 0; i < fileNames.length; i++)
			{
				if(fileNames[i].equals(name))
				{
					currentIndex = i;
					break;
				}
			}
		}
		else
		{
			currentIndex = -1;
		}

		// Cached data may belong to the previous file, so the whole cache is dropped.
		cache.clear();
	}

	public static void evictAll(int[] ids)
	{
		for(int i = 0; i < ids.length; i++)
		{
			// Ids with bit 30 set stay cached.
			if((ids[i] & 0x40000000) == 0)
			{
				evict(ids[i]);
			}
		}
	}

	public static byte[] getBytes(int id)
	{
		if((id & 0x1f000000) == 0x06000000)
		{
			id = idMap[id & 0x7fff];
		}
		byte[] retval = null;
		Integer key = new Integer(id);
		Object cached = cache.get(key);
		if(cached instanceof byte[])
		{
			retval = (byte[]) cached;
		}

		if(retval == null)
		{
			DataInputStream is = open(id);
			if(is != null)
			{
				try
				{
					// Grouped entries were read whole by open.
					if(lastBytes != null)
					{
						retval = lastBytes;
						is.close();
					}
					else if(lastLength < 0)
					{
						ByteArrayOutputStream bin = new ByteArrayOutputStream();
						while(true)
						{
							int howMuch = is.read(copyBuffer);
							if(howMuch == -1)
							{
								break;
							}
							bin.write(copyBuffer, 0, howMuch);
						}
						retval = bin.toByteArray();
						bin.close();
						is.close();
					}
					else
					{
						// Otherwise the stream wraps cached data of lastLength bytes.
						retval = StreamUtil.readBytes(is, lastLength);
					}
					if(retval != null)
					{
						cache.put(key, retval);
					}
				}
				catch(IOException ex)
				{
				}
			}
		}
		if(releaseOnRead)
		{
			cache.remove(key);
		}
		return retval;
	}

	public static int[] getIntArray(int id)
	{
		if((id & 0x1f000000) == 0x05000000)
		{
			try
			{
				DataInputStream in = open(id);
				// A type-5 resource is a short count followed by that many ints.
				int[] data = new int[in.readShort()];
				for(int i = 0; i < data.length; i++)
				{
					data[i] = in.readInt();
				}
				in.close();
				return data;
			}
			catch(Exception ex)
			{
			}
		}
		if((id & 0x1f000000) == 0x08000000)
		{
			// For type 8 the result is the file's entry ids, each with the file id and bit 29 set.
			loadFileIndex(id);
			return entryIds;
		}
		return new int[]{ id };
	}

	public static byte[][] getAllBytes(int[] ids)
	{
		byte[][] data = new byte[ids.length][];

		// Load content
		for(loadCount = 0; loadCount < ids.length; loadCount++)
		{
			// Polled every 100 ms, so loading stalls between entries while loadingPaused is set.
			while(loadingPaused)
			{
				Utils.sleep(100);
			}
			data[loadCount] = getBytes(ids[loadCount]);
			if((loadCount % 5) == 0)
			{
				Thread.yield();
			}
		}

		return data;
	}

	private static void loadFileIndex(int indexId)
	{
		try
		{
			if(dataStream != null)
			{
				dataStream.close();
			}

			int fileId = indexId & 0x7fff;
			currentFile = fileId;
			dataStream = open(fileId);
			int flags = dataStream.readUnsignedShort();
			boolean sequentialIds = (flags & 0x8000) != 0;
			boolean data32Bit = (flags & 0x4000) != 0;
			int count = dataStream.readUnsignedShort();

			entryIds = new int[count];
			entryOffsets = new int[count + 1];
			// Header bytes before the data: flags and count (4), count 16-bit offsets, the final
			// 32-bit offset (4), and count more bytes per entry when offsets are 32-bit; with
			// count 3, 16-bit offsets and listed ids this gives 4 + 6 + 4 + 6 = 20.
			dataOffset = 4 + (count << 1) + 4;
			if(data32Bit)
			{
				dataOffset += count << 1;
			}

			int commonId = 0;
			if(sequentialIds)
			{
				commonId = dataStream.readUnsignedShort();
				dataOffset += 2;
			}
			for(int i = 0; i < count; i++)
			{
				if(sequentialIds)
				{
					entryIds[i] = commonId + i;
				}
				else
				{
					entryIds[i] = dataStream.readUnsignedShort();
					dataOffset += 2;
				}
				// Gives the entry id the same form open compares against.
				entryIds[i] |= fileId << 16 | 0x20000000;
				entryOffsets[i] = data32Bit ? dataStream.readInt() : dataStream.readUnsignedShort();
			}
			entryOffsets[count] = dataStream.readInt();
		}
		catch(IOException ex)
		{
		}
	}

	/**
	 * Loads a resource by id. Composite ids combine a base resource with an optional second one
	 * merged over it.
	 */
	public static byte[] loadResource(int srcId)
	{
		// The type-6 test from open, written in decimal; 16711680 selects bits 16-23.
		if((srcId & 0x1f000000) == 100663296)
		{
			int mapIndex = srcId & 32767;
			if((srcId & 16711680) == 0)
			{
				int baseId = idMap[mapIndex];
				// The overlay id is stored two idMap slots after the base id.
				mapIndex += 2;
				int overlayId = idMap[mapIndex];
				byte[] base = loadResource(baseId);
				byte[] overlay = getBytes(overlayId);
				return overlay == null ? base : ByteMerger.merge(base, overlay);
			}
		}
		return getBytes(srcId);
	}
}// ResourceLoader
