package com.peldavik.s3.request;

import java.util.TreeMap;

/**
 * Query parameters or headers of a request by name, the name's case ignored (the callers look
 * headers up as "Authorization", "host" or "x-amz-date", whatever case the client sent); a
 * flag-style parameter maps to null.
 */
public class ParsedQuery extends TreeMap<String, String> {

    public ParsedQuery() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public void addParameter(String name, String value) {
        // A repeated name, in any case, replaces the earlier value, and the key keeps its first
        // spelling.
        put(name, value);
    }
}
