package com.peldavik.s3.acl2;

/**
 * One part a CompleteMultipartUpload request names: its number and the ETag its upload returned
 * (without quotes).
 */
public class CompletedPart {
    private final int number;
    private final String eTag;

    /**
     * Package-private, so parts are created only within this package, as
     * CompleteMultipartUploadRequest does.
     */
    CompletedPart(int number, String eTag) {
        this.number = number;
        this.eTag = eTag;
    }

    public int getNumber() {
        return number;
    }

    public String getETag() {
        return eTag;
    }
}
