import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.pelbelix.MIDletBridge;

/**
 * Stream and byte-level helpers: big-endian integer read/write, property
 * loading, and stream reading utilities.
 */
public final class StreamUtil
{
	public static int readInt(final byte[] data, final int offset)
	{
		// Masking after each shift stops sign extension. Bytes 00 00 01 FF give 511.
		return (((data[offset] << 24) & 0xFF000000) | ((data[offset + 1] << 16) & 0x00FF0000)
			| ((data[offset + 2] << 8) & 0x0000FF00) | (data[offset + 3] & 0x000000FF));
	}

	public static int writeInt(final byte[] data, final int dst, final int value)
	{
		// The value is stored big-endian, most significant byte first. It is returned unchanged.
		data[dst] = (byte) (value >> 24);
		data[dst + 1] = (byte) (value >> 16);
		data[dst + 2] = (byte) (value >> 8);
		data[dst + 3] = (byte) (value);
		return value;
	}

	/**
	 * Writes value in big endian order
	 */
	public static short writeShort(final byte[] data, final int offset, final short value)
	{
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) (value);
		return value;
	}

	public static void loadProperties(final Hashtable properties, final String filename)
	{
		final InputStream is = MIDletBridge.getResourceAsStream(properties.getClass(), filename);
		// A missing resource leaves the table unchanged.
		if (is != null)
		{
			final InputStreamReader reader = new InputStreamReader(is);
			final StringBuffer line = new StringBuffer();
			int ch;

			while (true)
			{
				try
				{
					ch = reader.read();
					if (ch == -1 && line.length() == 0)
					{
						break;
					}
					else if (ch == '\n' || ch == -1)
					{
						// Each line is "key:value" and is split at its first colon; a line with no
						// colon, such as a blank one, is skipped. Only the whole line is trimmed. A
						// final line without a newline is stored too.
						final String kv = line.toString().trim();
						final int sep = kv.indexOf(':');
						if (sep != -1)
						{
							final String key = kv.substring(0, sep);
							final String val = kv.substring(sep + 1);
							properties.put(key, val);
						}
						line.setLength(0);
					}
					else
					{
						line.append((char) ch);
					}
				}
				catch (final IOException ex)
				{
					// A read error ends the load and is passed on to the caller.
					throw new RuntimeException(ex.toString());
				}
			}
			try
			{
				reader.close();
			}
			catch (final IOException ex)
			{
			}
		}
	}

	public static byte[] readBytes(final DataInputStream is, final int count) throws IOException
	{
		final byte[] data = new byte[count];
		// readFully throws EOFException if the stream ends before count bytes.
		is.readFully(data);
		return data;
	}
}
