/**
 * CooldownTimers — timer slots that tick down by the elapsed time. An expired slot either
 * reloads itself with its reload interval or stops.
 */
public final class CooldownTimers {
    private static boolean[] active = new boolean[5];      // per-slot running flag
    private static int[] reload = new int[5];       // per-slot reload interval (0 = one-shot)
    private static int[] remaining = new int[5];       // per-slot time left
    public static void initDefaults() {
        // start clears the reload interval, so it must run before reload is set.
        start(1, 250);          // slot 1 repeats every 250
        reload[1] = 250;
    }
    public static void start(int slot, int time) {
        reload[slot] = 0;           // one-shot unless a reload interval is set afterwards
        remaining[slot] = time;
        active[slot] = true;
    }
    public static boolean tick(int i, int elapsed) {
        if (!active[i]) return false;
        remaining[i] -= elapsed;
        if (remaining[i] <= 0) {
            // Expired: reload if an interval is set, otherwise stop.
            if (reload[i] > 0) remaining[i] += reload[i];
            else active[i]= false;
            return true;
        }
        return false;
    }
    /** Whether timer slot 0 is running. */
    public static boolean isFirstActive() { return active[0]; }
}
