/**
 * Merges a patch over resource bytes.
 */
public final class ByteMerger {
    /**
     * XORs the patch over the start of data, in place, and returns data. Merging the same patch a
     * second time gives the original bytes back, so a cached array can be patched for one use and
     * restored after it.
     */
    public static byte[] merge(byte[] data, byte[] patch) {
        // Only the first min(data.length, patch.length) bytes change, so a longer patch is cut
        // short and an empty patch returns data untouched.
        for (int i = Math.min(data.length, patch.length) - 1; i >= 0; i--) {
            data[i] ^= patch[i];
        }
        return data;
    }
}
