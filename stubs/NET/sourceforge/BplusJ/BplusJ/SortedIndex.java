// Part of the stand-in for BplusJ (no registry serves it): the sorted key map shared by BplusTree and
// BplusTreeLong. Keys are ordered by String.compareTo and limited to the key length given.
package NET.sourceforge.BplusJ.BplusJ;

import java.util.NoSuchElementException;
import java.util.TreeMap;

abstract class SortedIndex<V> implements ITreeIndex {
    protected final TreeMap<String, V> map = new TreeMap<>();
    protected final int keyLength;

    SortedIndex(int keyLength) {
        this.keyLength = keyLength;
    }

    protected void put(String key, V value) {
        if (key.length() > keyLength)
            throw new IllegalArgumentException("key longer than " + keyLength + ": " + key);
        map.put(key, value);
    }

    protected V lookup(String key) {
        V v = map.get(key);
        if (v == null)
            throw new NoSuchElementException("no such key: " + key);
        return v;
    }

    public boolean ContainsKey(String key) {
        return map.containsKey(key);
    }

    public String FirstKey() {
        return map.isEmpty() ? null : map.firstKey();
    }

    public String NextKey(String afterThis) {
        return map.higherKey(afterThis);
    }

    public int Compare(String left, String right) {
        return left.compareTo(right);
    }
}
