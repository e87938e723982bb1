package util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J27: a sparse int-to-object map. */
public class SparseObjectArrayTest {

    @Test
    public void sparseObjectArray_mapsKeysInOrder() {
        SparseObjectArray map = new SparseObjectArray();
        map.put(50, "e");
        map.put(10, "a");
        map.put(30, "c");
        map.put(30, "c2");
        assertEquals(3, map.size());
        assertEquals("c2", map.get(30));
        assertNull(map.get(20));
        assertEquals("none", map.getOrDefault(20, "none"));
        assertEquals(10, map.keyAt(0));
        assertEquals("e", map.valueAt(2));
        assertEquals(1, map.indexOfValue("c2"));
        assertEquals(-1, map.indexOfValue(new String("c2")));
        assertEquals("{10=a, 30=c2, 50=e}", map.toString());
    }

    @Test
    public void sparseObjectArray_growsClonesAndClears() {
        SparseObjectArray map = new SparseObjectArray(0);
        for (int key = 99; key >= 0; key -= 3) map.put(key, key * 2);
        for (int key = 100; key < 140; key++) map.put(key, key * 2);
        assertEquals(74, map.size());
        assertEquals(0, map.keyAt(0));
        assertEquals(198, map.get(99));
        assertEquals(278, map.get(139));
        SparseObjectArray copy = map.clone();
        copy.put(1, "one");
        map.put(2, map);
        assertNull(map.get(1));
        assertEquals("one", copy.get(1));
        assertEquals("{0=0, 2=(this Map)", map.toString().substring(0, 18));
        map.clear();
        assertEquals(0, map.size());
        assertEquals("{}", map.toString());
        assertEquals(75, copy.size());
    }
}
