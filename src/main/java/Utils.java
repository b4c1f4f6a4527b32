import java.util.Random;

public final class Utils {

	private static Random random = new Random(System.currentTimeMillis());
  
	/**
	 * With min 1 and max 3, the divisor is 715827883, so results run 1 to 3.
	 */
	public static int randomRange(int min, int max) {
		return (random.nextInt() & Integer.MAX_VALUE) 
		/ (Integer.MAX_VALUE / (max - min + 1) + 1) + min;
	}
  
	public static int binarySearch(int[] arr, int target, int low, int high) {
		// A negative low or high searches from the start or to the end of the array, which must
		// be sorted ascending.
		if (high < 0) {
			high = arr.length - 1;
		}
		int start = low < 0 ? 0 : low;
		while (start <= high) {
			int middle = start + high >> 1;
			if (target < arr[middle]) {
				high = middle - 1;
			} else if (target <= arr[middle]) {
				return middle;
			} else {
				start = middle + 1;
			}
		}
		return -1;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) { }
	}
}
