/*
 * Merge function for a map's compute that combines a fixed AccountingValue with the stored one.
 * The new value is used as-is when the key is absent, and otherwise it is merged through
 * current.add.
 */
package com.peldavik.metadata.accounting;

import java.util.function.BiFunction;

class UsageMerger implements BiFunction<byte[], AccountingValue, AccountingValue> {
  final AccountingValue value;
  final UsageAccumulator owner;

  UsageMerger(UsageAccumulator owner, AccountingValue value) {
    this.owner = owner;
    this.value = value;
  }

  public AccountingValue mergeValue(byte[] key, AccountingValue current) {
    return current == null ? value : current.add(value);
  }

  @Override
  public AccountingValue apply(byte[] key, AccountingValue current) {
    return mergeValue(key, current);
  }
}
