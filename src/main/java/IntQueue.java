/**
 * IntQueue — a FIFO over an int array. Layout: [head, count, slots × capacity],
 * with capacity = length - 2. Element i is stored at ((head + i) % capacity) + 2.
 */
public final class IntQueue {
    /** A fresh empty buffer of the given capacity, or null if the capacity is not positive. */
    public static int[] newBuffer(int capacity) {
        return capacity > 0 ? new int[capacity + 2] : null;
    }

    /** Head of the queue without removing it, or -1 if it's empty. */
    public static int peek(int[] dq) {
        return dq[1] == 0 ? -1 : dq[dq[0] + 2];
    }

    /** Appends a value; does nothing when the queue is full. */
    public static void push(int[] dq, int t) {
        if (dq[1] < dq.length - 2) {
            // With capacity 5, head 3 and count 4, the next value goes to (4 + 3) % 5 + 2 = 4.
            dq[(dq[1] + dq[0]) % (dq.length - 2) + 2] = t;
            dq[1]++;
        }
    }

    public static boolean isEmpty(int[] dq) {
        return dq[1] == 0;
    }

    public static void clear(int[] dq) {
        dq[0] = 0;
        dq[1] = 0;
    }

    /** Pops the head (advancing the read index), or -1 if empty. */
    public static int pop(int[] dq) {
        int t = peek(dq);
        // A stored -1 reads as empty, so pop leaves it at the head.
        if (t != -1) {
            dq[0]++;
            if (dq[0] == dq.length - 2) {
                dq[0] = 0;
            }
            dq[1]--;
        }
        return t;
    }
}
