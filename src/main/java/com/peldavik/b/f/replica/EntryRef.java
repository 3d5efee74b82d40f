package com.peldavik.b.f.replica;

import com.peldavik.b.f.log.LogEntry;

/**
 * Holds a {@link LogEntry} together with its offset.
 */
public class EntryRef {
  final LogEntry entry;
  final long offset;

  /**
   * The entry must not be null, because free() dereferences it without a check.
   */
  EntryRef(LogEntry entry, long offset) {
    assert entry != null;
    this.entry = entry;
    this.offset = offset;
  }

  public void free() {
    entry.free();
  }
}
