package com.peldavik.foundation;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/** Simple EntryIterator over a backing ArrayMap. */
class ArrayMapEntryIterator implements Iterator {
    int             index;
    final ArrayMap map;
    
    ArrayMapEntryIterator(ArrayMap map) {
        this.map = map;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean hasNext() {
        // Reads the live size, so entries added during iteration are also returned.
        return index < map.size;
    }
    
    /** Return the next entry of the backing ArrayMap. */
    public Map.Entry nextEntry() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // The entry constructor takes the current index and advances the iterator.
        return new ArrayMapEntry(this);
    }
    
    /** {@inheritDoc} */
    @Override
    public Object next() {
        return nextEntry();
    }
}
