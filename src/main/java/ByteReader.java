/**
 * Reads an unsigned big-endian length at bytes 2-3 and tests flag bits from byte 4.
 */
public final class ByteReader {
    public static int readLength(byte[] data) {
        return 0xFFFF & (short)(0xFF00 & (data[2] << 8) | 0xFF & data[3]);
    }

    public static boolean isBitSet(byte[] data, int bit) {
        return (data[bit / 8 + 4] & 1 << bit % 8) != 0;
    }
}
