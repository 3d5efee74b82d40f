/*
 * Holds one listing page: entries, a cookie byte array and children, set once by the constructor
 * without copying.
 */
package com.peldavik.metadata;

import java.util.Collections;
import java.util.List;

public class ListingPage {
    /**
     * Shared empty page with a null cookie and two empty immutable lists. Adding to its lists
     * throws UnsupportedOperationException.
     */
    public static final ListingPage EMPTY = new ListingPage(Collections.emptyList(), null, Collections.emptyList());

    private final List entries;
    private final byte[] cookie;
    private final List children;

    public ListingPage(List entries, byte[] cookie, List children) {
        this.entries = entries;
        this.cookie = cookie;
        this.children = children;
    }

    public List getEntries() {
        return entries;
    }

    public byte[] getCookie() {
        return cookie;
    }

    public List getChildren() {
        return children;
    }
}
