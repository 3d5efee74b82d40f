/*
 * Holds one part's ETag and number, ordered by part number alone, so sorted sets treat equal
 * numbers as duplicates.
 */
package com.peldavik.metadata.copy;

class UploadedPart implements Comparable {
    String etag;
    int partNumber;
    public int comparePartNumber(UploadedPart other) {
        return Integer.compare(partNumber, other.partNumber);
    }
    @Override
    public int compareTo(Object other) {
        return comparePartNumber((UploadedPart) other);
    }
}
