package com.peldavik.s3.request;

import java.util.HashMap;

/**
 * Query parameters or headers of a request by name; a flag-style parameter maps to null.
 */
public class ParsedQuery extends HashMap<String, String> {

    public void addParameter(String name, String value) {
        put(name, value);
    }
}
