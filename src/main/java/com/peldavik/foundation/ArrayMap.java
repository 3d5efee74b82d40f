package com.peldavik.foundation;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A simple map structure backed by two parallel arrays for keys and values, with linear lookup.
 * It does not implement the Map interface.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "unused", "UnnecessaryLabelOnContinueStatement",
	"UnnecessaryLabelOnBreakStatement" })
public class ArrayMap<K, V> implements Iterable<Map.Entry<K, V>> {

    /** Dummy zero length ArrayMap instance. */
    private final static ArrayMap EMPTY = new ArrayMap(0);

    // Only indices below size hold entries; slots beyond it are unused.
    final Object[] keys;
    final Object[] values;

    /** The current number of list entries. */
    int            size;

    /** Create a new list with a given capacity. */
    public ArrayMap(int capacity) {
        // The capacity is fixed. Once it is reached, put() throws ArrayIndexOutOfBoundsException,
        // and the capacity-0 EMPTY instance can never take an entry.
        this.keys = new Object[capacity];
        this.values = new Object[capacity];
    }

    /** Create a new list and add the passed list entries. */
    public ArrayMap(Map fromMap) {
        // Sized exactly to the source map, so nothing can be added after it is copied.
        this(fromMap.size());
        for (Map.Entry entry : ((Set<Map.Entry>) fromMap.entrySet())) {
            put((K) entry.getKey(), (V) entry.getValue());
        }
    }

    /**
     * Store the given key & value to the list. This will not update any existing entries with the
     * same key, but assume that there are no duplicates.
     * 
     * @param key The new map key to store.
     * @param value The new value for the key.
     */
    public void put(K key, V value) {
        // For debugging and testing, check for duplicates
        for (int i = 0; i < size; ++i) {
            // This check runs only when assertions are enabled. Without them a duplicate is
            // stored, and lookups return the first match.
            assert !key.equals(keys[i]) : "Key '" + key
                    + "' is already present in this ArrayMap";
        }
        // There is no bounds check; writing past the capacity throws.
        this.keys[this.size] = key;
        this.values[this.size] = value;
        ++size;
    }

    /**
     * Get the value stored for given key.
     * 
     * @param key The key to search for.
     * 
     * @return The value for the searched key or null. Note that the stored value could actually
     *         be null.
     */
    public V get(Object key) {
        int index = indexOf(key);
        // A missing key and a key mapped to null both return null here.
        return index < 0 ? null : (V) values[index];
    }

    /**
     * Get the value stored for given key or return the given default value.
     * 
     * @param key The key to search for.
     * @param defaultValue The value to return if key is not found.
     * 
     * @return The value for the searched key or the default value.
     */
    public Object getOrDefault(Object key, Object defaultValue) {
        int index = indexOf(key);
        return index < 0 ? defaultValue : values[index];
    }

    /** Return the map value at index 0. */
    public Object first() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return values[0];
    }

    /** Return true if this map is empty. */
    public boolean isEmpty() {
        return size == 0;
    }

    /** Return the number of entries in this map. */
    public int size() {
        return size;
    }

    /** Return an iterator over all keys of this ArrayMap. */
    public Iterable keys() {
        return new ArrayMapKeys(this);
    }

    /** Return an iterator over all values of this ArrayMap. */
    public Iterable<V> values() {
        return new ArrayMapValues(this);
    }

    /**
     * Search the index of a given key.
     * 
     * @param key The key to search for.
     * 
     * @return The index of the found key or (-1) if nothing was found.
     */
    private int indexOf(Object key) {
        for (int i = 0; i < size; ++i) {
            // Calls equals on the stored key, so a null key stored in the map makes every later
            // lookup reaching it throw NullPointerException.
            if (keys[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /** {@inheritDoc} */
    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return new ArrayMapEntryIterator(this);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        for (int i = 0; i < size; ++i) {
            // Prints a placeholder when the map contains itself, so toString does not recurse
            // forever.
            builder.append(keys[i] == this ? "(this Map)" : keys[i]);
            builder.append('=');
            builder.append(values[i] == this ? "(this Map)" : values[i]);
        }
        builder.append('}');
        return builder.toString();
    }

    /** Return an empty ArrayMap. */
    public static <K, V> ArrayMap<K, V> empty() {
        // Shared instance, so nothing may be put into it.
        return EMPTY;
    }
}
