package util.collections;

/**
 * SparseObjectArrays map integers to Objects. Unlike a normal array of Objects,
 * there can be gaps in the indices.
 * <p>
 * <p>Note that this container keeps its mappings in an array data structure,
 * using a binary search to find keys. Slots holding the deleted marker are
 * skipped and compacted lazily.</p>
 * <p>
 * <p>It is possible to iterate over the items in this container using
 * {@link #valueAt(int)} and {@link #keyAt(int)}. Iterating over the keys using
 * <code>keyAt(int)</code> with ascending values of the index will return the
 * keys in ascending order, or the values corresponding to the keys in ascending
 * order in the case of <code>valueAt(int)</code>.</p>
 */
public class SparseObjectArray implements Cloneable
{
	/**
	 * Marks removed values; it is compared by identity, so no caller value can ever equal it.
	 */
	private static final Object deletedMarker = new Object();
	/**
	 * While true, slots may hold deletedMarker, so every index-based read compacts first to keep
	 * positions aligned with live entries.
	 */
	private boolean gcPending = false;
	private int[] keys;
	private Object[] values;
	private int size;

	/**
	 * Creates a new SparseObjectArray containing no mappings.
	 */
	public SparseObjectArray()
	{
		this(10);
	}

	/**
	 * Creates a new SparseObjectArray containing no mappings, with arrays sized
	 * from the given capacity. If you supply an initial capacity of 0, the
	 * shared empty arrays are used instead of allocating new ones.
	 */
	public SparseObjectArray(int initialCapacity)
	{
		if (initialCapacity == 0)
		{
			this.keys = SparseArrayHelper.EMPTY_INTS;
			this.values = SparseArrayHelper.EMPTY_OBJECTS;
		} else
		{
			initialCapacity = SparseArrayHelper.idealArraySize(initialCapacity);
			this.keys = new int[initialCapacity];
			this.values = new Object[initialCapacity];
		}
	}

	/**
	 * Slides live entries down over deleted slots while keeping key order. For example, keys 1, 3,
	 * 5 with 3 deleted become 1, 5 and size 2. Slots that are vacated have their values nulled.
	 */
	private void compact()
	{
		int n = this.size;
		int[] keys = this.keys;
		Object[] values = this.values;
		int o = 0;

		for (int i = 0; i < n; i++)
		{
			Object val = values[i];
			if (val != deletedMarker)
			{
				if (i != o)
				{
					keys[o] = keys[i];
					values[o] = val;
					values[i] = null;
				}

				o++;
			}
		}

		this.gcPending = false;
		this.size = o;
	}

	/**
	 * Puts a key/value pair into the array, optimizing for the case where the key
	 * is greater than all existing keys in the array.
	 */
	public void put(int key, Object value)
	{
		// Fast path: a key above the last one can be appended, and the keys stay sorted without a
		// search.
		if (this.size == 0 || key > this.keys[size - 1])
		{
			// Compacts only when the arrays are full, since freeing slots may avoid growing them.
			if (this.gcPending && this.size >= this.keys.length)
			{
				this.compact();
			}

			int pos = this.size;
			if (pos >= this.keys.length)
			{
				// Grows to idealArraySize(pos + 1) and copies the whole old arrays.
				int n = SparseArrayHelper.idealArraySize(pos + 1);

				int[] nkeys = new int[n];
				Object[] nvalues = new Object[n];

				System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
				System.arraycopy(this.values, 0, nvalues, 0, this.values.length);

				this.keys = nkeys;
				this.values = nvalues;
			}

			this.keys[pos] = key;
			this.values[pos] = value;
			this.size = pos + 1;
		} else
		{
			// Keys not above the last, including one equal to it, go through insert, which
			// replaces an existing mapping.
			this.insert(key, value);
		}
	}

	/**
	 * Removes all key-value mappings from this SparseObjectArray.
	 */
	public void clear()
	{
		// Only value slots below size are nulled; keys stay as they are because size bounds every
		// search.
		int n = this.size;
		Object[] values = this.values;

		for (int i = 0; i < n; i++)
		{
			values[i] = null;
		}

		this.size = 0;
		this.gcPending = false;
	}

	/**
	 * Creates a copy of this SparseObjectArray.
	 */
	@Override
	public SparseObjectArray clone()
	{
		SparseObjectArray clone = null;
		try
		{
			clone = (SparseObjectArray) super.clone();
			// The arrays are copied so the clone has its own storage; the stored values themselves
			// are shared.
			clone.keys = this.keys.clone();
			clone.values = this.values.clone();
		} catch (CloneNotSupportedException cnse)
		{
			// Cannot occur, since this class implements Cloneable.
			throw new AssertionError(cnse);
		}
		return clone;
	}

	/**
	 * Gets the Object mapped from the specified key, or <code>null</code>
	 * if no such mapping has been made.
	 */
	public Object get(int key)
	{
		return this.getOrDefault(key, null);
	}

	/**
	 * Gets the Object mapped from the specified key, or the specified Object
	 * if no such mapping has been made.
	 */
	public Object getOrDefault(int key, Object valueIfKeyNotFound)
	{
		int i = SparseArrayHelper.binarySearch(this.keys, this.size, key);
		// A slot that holds the marker counts as absent.
		return i < 0 || this.values[i] == deletedMarker ? valueIfKeyNotFound : this.values[i];
	}

	/**
	 * Given a value, returns the index of the first corresponding key.
	 * This is potentially a slow operation because it does a linear search.
	 */
	public int indexOfValue(Object value)
	{
		if (this.gcPending)
		{
			this.compact();
		}

		for (int i = 0; i < this.size; i++)
		{
			// Matches by identity, not equals().
			if (this.values[i] == value)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Given an index in the range <code>0...size()-1</code>, returns
	 * the key from the <code>index</code>th key-value mapping that this
	 * SparseObjectArray stores.
	 */
	public int keyAt(int index)
	{
		if (this.gcPending)
		{
			this.compact();
		}

		return this.keys[index];
	}

	/**
	 * Given a key, associates it with the specified value.
	 */
	public void insert(int key, Object value)
	{
		int i = SparseArrayHelper.binarySearch(this.keys, this.size, key);
		if (i >= 0)
		{
			this.values[i] = value;
		} else
		{
			// A miss returns ~insertionPoint. For example, -3 becomes index 2.
			i = ~i;
			// Reuses a deleted slot at the insertion point without shifting, because key order is
			// still correct there.
			if (i < this.size && this.values[i] == deletedMarker)
			{
				this.keys[i] = key;
				this.values[i] = value;
			} else
			{
				if (this.gcPending && this.size >= this.keys.length)
				{
					this.compact();
					// Compaction moves entries, so the insertion point must be searched again.
					i = ~SparseArrayHelper.binarySearch(this.keys, this.size, key);
				}

				if (this.size >= this.keys.length)
				{
					int n = SparseArrayHelper.idealArraySize(this.size + 1);

					int[] nkeys = new int[n];
					Object[] nvalues = new Object[n];

					System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
					System.arraycopy(this.values, 0, nvalues, 0, this.values.length);

					this.keys = nkeys;
					this.values = nvalues;
				}

				// Shifts the tail right by one to open slot i. For example, with size 4 and i at
				// 1, three entries move.
				if (this.size - i != 0)
				{
					System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
					System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
				}

				this.keys[i] = key;
				this.values[i] = value;
				this.size++;
			}
		}
	}

	/**
	 * Returns the number of key-value mappings that this SparseObjectArray
	 * currently stores.
	 */
	public int size()
	{
		if (this.gcPending)
		{
			this.compact();
		}

		return this.size;
	}

	/**
	 * Given an index in the range <code>0...size()-1</code>, returns
	 * the value from the <code>index</code>th key-value mapping that this
	 * SparseObjectArray stores.
	 */
	public Object valueAt(int index)
	{
		if (this.gcPending)
		{
			this.compact();
		}

		return this.values[index];
	}

	/**
	 * Returns a string representation of the stored key/value pairs.
	 */
	@Override
	public String toString()
	{
		// size() compacts first, so the loop below sees only live entries.
		if (this.size() <= 0)
		{
			return "{}";
		}

		// Presized at 28 characters per entry.
		StringBuilder buffer = new StringBuilder(this.size * 28);
		buffer.append('{');
		for (int i = 0; i < this.size; i++)
		{
			if (i > 0)
			{
				buffer.append(", ");
			}
			int key = this.keyAt(i);
			buffer.append(key);
			buffer.append('=');
			Object value = this.valueAt(i);
			// A map that contains itself prints a placeholder instead of recursing without end.
			if (value != this)
			{
				buffer.append(value);
			} else
			{
				buffer.append("(this Map)");
			}
		}
		buffer.append('}');
		return buffer.toString();
	}
}
