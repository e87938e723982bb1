package util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A sparse int-to-object map. */
public class SparseObjectArrayTest {

    @Test
    public void sparseObjectArray_keysInOrderGrowthCloneAndClear() {
        SparseObjectArray map = new SparseObjectArray(0);
        for (int key = 99; key >= 0; key -= 3) map.put(key, key * 2);
        for (int key = 100; key < 140; key++) map.put(key, key * 2);
        map.put(30, "c");
        assertEquals(74, map.size());
        assertEquals(0, map.keyAt(0));
        assertEquals(198, map.get(99));
        assertEquals("c", map.valueAt(10));
        assertNull(map.get(31));
        assertEquals("none", map.getOrDefault(31, "none"));
        assertEquals(-1, map.indexOfValue(new String("c")));
        SparseObjectArray copy = map.clone();
        copy.put(1, "one");
        map.put(2, map);
        assertNull(map.get(1));
        assertEquals("{0=0, 1=one, 3=6", copy.toString().substring(0, 16));
        assertEquals("{0=0, 2=(this Map)", map.toString().substring(0, 18));
        map.clear();
        assertEquals("{}", map.toString());
    }
}
