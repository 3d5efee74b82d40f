package com.peldavik.s3.acl2;

/**
 * One object a DeleteObjects request names: its key and, for a single version, the version id.
 */
public class ObjectIdentifier {
    private final String key;
    private final String versionId;

    /**
     * Package-private; the key is kept as given and versionId may be null.
     */
    ObjectIdentifier(String key, String versionId) {
        this.key = key;
        this.versionId = versionId;
    }

    public String getKey() {
        return key;
    }

    /** Null for the object itself rather than one of its versions. */
    public String getVersionId() {
        return versionId;
    }
}
