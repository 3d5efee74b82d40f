package com.peldavik.db.overlay;

import com.google.protobuf.Message;
import com.peldavik.database2.IndexRecord;
import com.peldavik.foundation.buffer.ReusableBufferOutputStream;

import java.util.Arrays;

/**
 * A deleted entry of an {@link OverlayMap}: it hides older values of its key. The layers store the
 * shared {@link #TOMBSTONE}; a cursor hands out one carrying the key of the deleted entry.
 */
public class BucketRequest implements IndexRecord {

  /** The deletion marker the overlay layers store as a value. */
  public static final BucketRequest TOMBSTONE = new BucketRequest(null);

  /**
   * This is null only in TOMBSTONE, whose key methods would throw NullPointerException.
   */
  private final byte[] key;

  /**
   * The given array is kept as is.
   */
  BucketRequest(byte[] key) {
    this.key = key;
  }

  @Override
  public boolean isDeleted() {
    return true;
  }

  @Override
  public boolean isExpired() {
    return false;
  }

  @Override
  public int getKeyLength() {
    return key.length;
  }

  @Override
  public byte[] getKey() {
    return key;
  }

  @Override
  public int getValueLength() {
    return 0;
  }

  @Override
  public byte[] getValue() {
    // The value is null rather than an empty array. Callers check isDeleted first.
    return null;
  }

  @Override
  public boolean isMessageBacked() {
    return false;
  }

  @Override
  public Message getMessage(Message prototype) {
    // A tombstone has no message, so this returns null.
    return null;
  }

  @Override
  public int writeKeyTo(ReusableBufferOutputStream buffer) {
    buffer.write(key);
    return key.length;
  }

  @Override
  public int writeValueTo(ReusableBufferOutputStream buffer) {
    return 0;
  }

  @Override
  public IndexRecord copy() {
    // Nothing here is pooled or reused, so the entry returns itself.
    return this;
  }

  @Override
  public String toString() {
    return Arrays.toString(key) + " -> (deleted)";
  }
}
