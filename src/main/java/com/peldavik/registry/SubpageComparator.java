package com.peldavik.registry;

import com.peldavik.statusserver.StatusPage;

import java.util.Comparator;

/**
 * Orders the subpages of a DatabaseTablesPage by title (ignoring case), the order its index lists
 * them in.
 */
class SubpageComparator implements Comparator<StatusPage> {
    final DatabaseTablesPage page;

    SubpageComparator(DatabaseTablesPage page) {
        this.page = page;
    }

    /**
     * Titles that differ only in case compare as equal, so their relative order is not defined by
     * this comparator.
     */
    @Override
    public int compare(StatusPage a, StatusPage b) {
        return a.getTitle().compareToIgnoreCase(b.getTitle());
    }
}
