package com.peldavik.foundation;

import java.util.Iterator;

/** The keys of an ArrayMap, as an Iterable. */
class ArrayMapKeys implements Iterable {
    final ArrayMap map;

    ArrayMapKeys(ArrayMap map) {
        this.map = map;
    }

    @Override
    public Iterator iterator() {
        // A new iterator on every call, so the keys can be iterated again.
        return new ArrayMapKeyIterator(this);
    }
}
