package com.peldavik.foundation;

import java.util.Iterator;

/** The values of an ArrayMap, as an Iterable. */
class ArrayMapValues implements Iterable {
    final ArrayMap map;

    ArrayMapValues(ArrayMap map) {
        this.map = map;
    }

    @Override
    public Iterator iterator() {
        // A new iterator on every call, so the values can be iterated again.
        return new ArrayMapValueIterator(this);
    }
}
