/*
 * Collapses repeats of one event key into a count with first and last timestamps. addOccurrence
 * accepts only an equal key and returns false otherwise. toString prints one timestamp for a
 * single occurrence, or text such as 3x between first and last for repeats, with the key on the
 * next line.
 */
package com.peldavik.f.repeats;

import com.peldavik.util.IsoTimestamp;

class RepeatedEventRecord {
  private long firstTimestamp;
  private long lastTimestamp;
  private int count;
  private String key;

  public RepeatedEventRecord(long firstTimestamp, String key) {
    this.firstTimestamp = firstTimestamp;
    this.lastTimestamp = firstTimestamp;
    this.count = 1;
    this.key = key;
  }

  public boolean addOccurrence(long timestamp, String key) {
    if (!this.key.equals(key)) {
      return false;
    }

    lastTimestamp = timestamp;
    count++;
    return true;
  }

  @Override
  public String toString() {
    if (count == 1) {
      return IsoTimestamp.getIsoTimestampWithSeconds(firstTimestamp) +
          "\n" + key;
    }
    return count +
        "x between " + IsoTimestamp.getIsoTimestampWithSeconds(firstTimestamp) +
        " and " + IsoTimestamp.getIsoTimestampWithSeconds(lastTimestamp) + "\n" + key;
  }
}
