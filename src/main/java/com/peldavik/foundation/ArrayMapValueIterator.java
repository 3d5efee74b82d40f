/*
 * Yields an ArrayMap's values in storage order, matching the key order, by reading its values
 * array through the wrapper held in map and advancing index per next call.
 */
package com.peldavik.foundation;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Simple ValueIterator over a backing ArrayMap. */
class ArrayMapValueIterator implements Iterator {
    int                        index;
    final ArrayMapValues map;
    
    ArrayMapValueIterator(ArrayMapValues map) {
        this.map = map;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean hasNext() {
        // Size is reread on every call.
        return index < map.map.size;
    }
    
    /** {@inheritDoc} */
    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return map.map.values[index++];
    }
}
