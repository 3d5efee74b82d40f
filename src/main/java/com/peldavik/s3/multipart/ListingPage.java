package com.peldavik.s3.multipart;

import com.peldavik.s3.acl.S3Object;

/**
 * One step of a bucket listing: an object, a common prefix (a directory reported in delimiter
 * mode, ending with the delimiter), or both.
 */
public class ListingPage {

    private final S3Object object;
    private final String commonPrefix;

    /**
     * Package-private; either argument may be null, as the getters state.
     */
    ListingPage(S3Object object, String commonPrefix) {
        this.object = object;
        this.commonPrefix = commonPrefix;
    }

    /** The object, null for a prefix-only page. */
    public S3Object getObject() {
        return object;
    }

    /** The common prefix, null when the page is an object only. */
    public String getCommonPrefix() {
        return commonPrefix;
    }
}
