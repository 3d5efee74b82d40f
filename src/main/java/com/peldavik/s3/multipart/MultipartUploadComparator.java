package com.peldavik.s3.multipart;

import java.util.Comparator;

/**
 * Orders multipart uploads as ListMultipartUploads returns them: by object key, and the uploads
 * of one key by their start (upload id).
 */
final class MultipartUploadComparator implements Comparator<MultipartUpload> {

    /**
     * Stateless, so one shared instance serves every sort.
     */
    static final MultipartUploadComparator INSTANCE = new MultipartUploadComparator();

    private MultipartUploadComparator() {
    }

    @Override
    public int compare(MultipartUpload a, MultipartUpload b) {
        // compareTo orders by UTF-16 code unit, so "B" sorts before "a".
        int byKey = a.getDestination().getObjectName().compareTo(b.getDestination().getObjectName());
        // Long.compare cannot overflow as a subtraction could; the sequence number breaks ties
        // within a key.
        return byKey != 0 ? byKey : Long.compare(a.getSequenceNumber(), b.getSequenceNumber());
    }
}
