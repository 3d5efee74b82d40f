package com.peldavik.copy;

/**
 * Data holder class representing one item of an object list from an S3 source bucket.
 *
 * <p>Such lists should be obtained through {@link S3BucketListingTask#parseListing} calls.
 */
public class S3ObjectEntry {
  public final String key;
  public final long lastModified;
  public final long size;

  /**
   * lastModified is in milliseconds since the epoch when built from a listing; 0 means the field
   * was absent.
   */
  public S3ObjectEntry(String key, long lastModified, long size) {
    this.key = key;
    this.lastModified = lastModified;
    this.size = size;
  }
}
