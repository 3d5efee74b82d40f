/*
 * An immutable pair of object number and version that names one object to load; loadObjects
 * expects lists of these with strictly ascending object numbers.
 */
package com.peldavik.data.dispatch;

/**
 * Object number and version of an object to load.
 */
public class ObjectVersionKey {
    private final long objectNumber;
    private final long objectVersion;

    public ObjectVersionKey(long objectNumber, long objectVersion) {
        this.objectNumber = objectNumber;
        this.objectVersion = objectVersion;
    }

    public long getObjectNumber() {
        return objectNumber;
    }

    public long getObjectVersion() {
        return objectVersion;
    }
}
