package util.collections;

/**
 * Shared empty arrays, array sizing and key search for SparseObjectArray.
 */
class SparseArrayHelper
{
	static final int[] EMPTY_INTS = new int[0];
	static final Object[] EMPTY_OBJECTS = new Object[0];

	/**
	 * Rounds a needed element count up so the array's bytes, at 4 per element, fill a power of two
	 * less 12 bytes of header. For example, 10 gives 13 and 14 gives 29.
	 */
	static int idealArraySize(int need)
	{
		int bytes = need * 4;
		for (int i = 4; i < 32; i++)
		{
			if (bytes <= (1 << i) - 12)
			{
				bytes = (1 << i) - 12;
				break;
			}
		}
		return bytes / 4;
	}

	/**
	 * Searches the first size entries of the sorted array for value. Returns its index, or the
	 * bitwise complement of the insertion point when it is absent.
	 */
	static int binarySearch(int[] array, int size, int value)
	{
		int lo = 0;
		int hi = size - 1;

		while (lo <= hi)
		{
			int mid = (lo + hi) >>> 1;
			int midVal = array[mid];

			if (midVal < value)
			{
				lo = mid + 1;
			} else if (midVal > value)
			{
				hi = mid - 1;
			} else
			{
				return mid;
			}
		}
		return ~lo;
	}
}
