/**
 * Selects the entries whose mask from Flags.masks is fully contained in value, checking at most
 * the first 32. It counts the matches first, then fills arrays of exact size, and returns the
 * selected entries and their original indices as a two-element array.
 */
public final class MaskFilter {
    public static Object[] splitByMask(Object[] entries, int value) {
        int limit = Math.min(entries.length, 32);
        int matches = 0;
        int i = 0;
        while (i < limit) {
            int mask = Flags.masks[i];
            if ((value & mask) == mask) {
                ++matches;
            }
            ++i;
        }
        Object[] selected = new Object[matches];
        int[] indices = new int[matches];
        i = 0;
        int index = 0;
        while (i < limit) {
            int mask = Flags.masks[i];
            if ((value & mask) == mask) {
                selected[index] = entries[i];
                indices[index] = i;
                ++index;
            }
            ++i;
        }
        return new Object[]{selected, indices};
    }
}
