/**
 * Item masks for the menus: bit i of a mask shows item i.
 */
public final class Flags {
    /** masks[i] is bit i, for the 32 items a mask can hold. */
    public static final int[] masks = new int[32];

    /** The mask with bit i set for every true entry; {true, false, true} gives 5. */
    public static int toMask(boolean[] shown) {
        int mask = 0;
        // Entries past index 31 are ignored, since a mask holds only 32 bits.
        for (int i = 0; i < shown.length && i < 32; i++) {
            if (shown[i]) {
                mask |= masks[i];
            }
        }
        return mask;
    }

    /** The mask of the first count items; 32 or more gives every bit. */
    public static int allSet(int count) {
        // The check is needed because Java keeps only the low five bits of a shift count, so 1 <<
        // 32 would be 1 and give 0; allSet(3) is 8 - 1 = 7.
        return count >= 32 ? -1 : (1 << count) - 1;
    }

    static {
        for (int i = 0; i < 32; i++) {
            masks[i] = 1 << i;
        }
    }
}
