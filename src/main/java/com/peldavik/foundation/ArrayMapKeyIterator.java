/*
 * Yields an ArrayMap's keys in storage order, reading its keys array through the wrapper held in
 * map and advancing index by one per next call.
 */
package com.peldavik.foundation;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Simple KeyIterator over a backing ArrayMap. */
class ArrayMapKeyIterator implements Iterator {
    int                    index;
    final ArrayMapKeys map;
    
    ArrayMapKeyIterator(ArrayMapKeys map) {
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
        return map.map.keys[index++];
    }
}
