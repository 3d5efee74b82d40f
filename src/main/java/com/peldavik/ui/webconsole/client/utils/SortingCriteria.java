/*
 * Holds a sort key and a direction, and converts them to and from a query string of the form
 * key$asc or key$dsc. toQueryString and parseQuery round-trip for keys without a "$".
 */
package com.peldavik.ui.webconsole.client.utils;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.shared.ParseException;

/**
 * A simple sorting criteria. Can be converted into a query string and back
 */
public class SortingCriteria {

    private static final String SEPARATOR = "$";

    private static final String ASCENDING = "asc";
    private static final String DESCENDING = "dsc";

    private boolean isAscending;
    private String sortKey;

    public SortingCriteria(final String sortKey, final boolean isAscending) {
        this.sortKey = sortKey;
        this.isAscending = isAscending;

    }

    public boolean isAscending() {
        return isAscending;
    }

    public String getSortKey() {
        return sortKey;
    }

    public String toQueryString() {
        return sortKey + SEPARATOR + (isAscending ? ASCENDING : DESCENDING);
    }

    public static SortingCriteria parseQuery(String query) throws ParseException {
        // Only the first "$" splits the query, so for "a$b$asc" the key is "a" and the order is
        // "b$asc", which is rejected below.
        int separatorIndex = query.indexOf(SEPARATOR);

        if (separatorIndex == -1) {
            throw new ParseException("Unsupported syntax: missing separator: " + SEPARATOR);
        }

        final String sortKey = query.substring(0, separatorIndex);

        // A query such as "$asc" leaves an empty key and fails here.
        if (Strings.isNullOrEmpty(sortKey)) {
            throw new ParseException("Unsupported syntax: sorting key is missing");
        }

        final String sortOrder = query.substring(separatorIndex + 1);

        if (Strings.isNullOrEmpty(sortOrder)
                || !(sortOrder.equals(ASCENDING) || sortOrder.equals(DESCENDING))) {

            throw new ParseException("Unsupported syntax for sorting order: " + sortOrder);
        }

        // "name$dsc" gives key "name" with isAscending false; matching is case-sensitive, so "ASC"
        // is rejected above.
        return new SortingCriteria(sortKey, sortOrder.equals(ASCENDING));
    }
}
