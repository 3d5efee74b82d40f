package com.peldavik.health.capacity;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * Orders the tag sets of a {@link TagDeviceIndex}: element by element in tag order, a set that is
 * a prefix of another first.
 */
class TagSetComparator implements Comparator<SortedSet<String>> {

    @Override
    public int compare(SortedSet<String> left, SortedSet<String> right) {
        Iterator<String> l = left.iterator();
        Iterator<String> r = right.iterator();
        while (l.hasNext() && r.hasNext()) {
            int result = l.next().compareTo(r.next());
            if (result != 0) {
                return result;
            }
        }
        // When all compared tags are equal, the shorter set comes first and equal sets give 0;
        // e.g. {a} sorts before {a, b}.
        return Boolean.compare(l.hasNext(), r.hasNext());
    }
}
