package com.peldavik.foundation;

import java.util.Map;

/** Simple immutable Entry containing references back to the backing ArrayMap and the entry index. */
class ArrayMapEntry implements Map.Entry {
    /**
     * Keys and values are read through the iterator's map on every call, so they are never copied.
     */
    final ArrayMapEntryIterator iterator;
    int                         index;

    ArrayMapEntry(ArrayMapEntryIterator iterator) {
        this.iterator = iterator;
        // Captures the position and moves the iterator forward in one step. Each entry therefore
        // keeps its own fixed index.
        this.index = iterator.index++;
    }

    /** {@inheritDoc} */
    @Override
    public Object getKey() {
        return iterator.map.keys[index];
    }

    /** {@inheritDoc} */
    @Override
    public Object getValue() {
        return iterator.map.values[index];
    }

    /**
     * {@inheritDoc}
     * 
     * This operation is unsupported for these entries.
     * 
     * @throws UnsupportedOperationException Always thrown as this Entry is immutable.
     */
    @Override
    public Object setValue(Object value) {
        throw new UnsupportedOperationException();
    }

}
