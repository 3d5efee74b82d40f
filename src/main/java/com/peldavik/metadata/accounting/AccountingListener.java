package com.peldavik.metadata.accounting;

/**
 * Told of the usage changes of a volume as they are logged: usage values merged under a usage
 * index key, and deltas added to a count of the volume index.
 */
public interface AccountingListener {

  void addUsage(byte[] key, AccountingValue value);

  /**
   * A delta, so value may be negative.
   */
  void addDelta(byte[] key, long value);
}
