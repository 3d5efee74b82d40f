package com.peldavik.common.queryengine;

/** How the value of a query property is read: its type. */
public enum PropertyReader {
    /**
     * RAW_STRING is used by the *_RAW name and path properties, STRING by all other text.
     */
    STRING,
    RAW_STRING,
    LONG,
    BOOLEAN,
    DEVICE_REFERENCES
}
