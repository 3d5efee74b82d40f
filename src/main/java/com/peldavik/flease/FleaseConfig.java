package com.peldavik.flease;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.logging.Logging;

/**
 * Configuration settings for the Flease system.
 */
public class FleaseConfig {
  final static private IntegerConstant cellTimeoutMultiplier =
      new IntegerConstant("flease.acceptor.cellTimeoutMultiplier", 4);

  /** Maximal lease period until it must be renewed. */
  private final int maxLeaseTimeoutMs;
  /** Clock skew. */
  private final int dMaxMs; // maximum epsilon of clock skew
  private final int messageTimeoutMs;
  private final int twiceMessageTimeoutMs;
  private final int cellTimeoutMs;
  private final int totalTimeoutMs;
  private final int nameHash;
  private final Membership membership;
  private final String name;
  private final int maxRetries;
  private final boolean ordered;
  private final int priority;
  private final String label;

  /**
   * Creates an ordered configuration with priority 0 and an empty label.
   */
  public FleaseConfig(int maxLeaseTimeoutMs, int dMaxMs,
      int messageTimeout, Membership membership, String name, int maxRetries) {
    this(maxLeaseTimeoutMs, dMaxMs, messageTimeout, membership, name, maxRetries, true, 0);
  }


  public FleaseConfig(int maxLeaseTimeoutMs, int dMaxMs,
      int messageTimeout, Membership membership, String name, int maxRetries,
      boolean ordered, int priority) {
    this(maxLeaseTimeoutMs, dMaxMs, messageTimeout, membership, name, maxRetries, ordered, priority, "");
  }

  /**
   * Creates a configuration instance.
   *
   * @param membership the group membership
   * @param name the flease name
   * @param maxRetries the maximum number of retries
   * @param ordered whether requests are processed in order
   * @param priority priority of the flease.
   * @param label a label of the flease
   */
  public FleaseConfig(int maxLeaseTimeoutMs, int dMaxMs, int messageTimeoutMs,
      Membership membership, String name, int maxRetries, boolean ordered,
      int priority, String label) {
    this.maxLeaseTimeoutMs = maxLeaseTimeoutMs;
    this.dMaxMs = dMaxMs;
    this.messageTimeoutMs = messageTimeoutMs;
    // With the default multiplier of 4, a 10000 ms lease keeps idle acceptor state for 40000 ms.
    cellTimeoutMs = maxLeaseTimeoutMs * cellTimeoutMultiplier.get();
    twiceMessageTimeoutMs = messageTimeoutMs * 2;
    // For example, a 10000 ms lease, 500 ms skew and 1000 ms message timeout give 12000 ms.
    totalTimeoutMs = maxLeaseTimeoutMs + dMaxMs * 2 + messageTimeoutMs;
    this.membership = membership;
    // The name hash is taken before validation, so a null name fails with NullPointerException
    // before any timeout check.
    nameHash = name.hashCode();

    // check that the params make sense
    validateTimeouts();
    this.name = name;
    this.maxRetries = maxRetries;
    this.ordered = ordered;
    this.priority = priority;
    this.label = label;
  }

  private void validateTimeouts() {
    // The first check is implied by the second whenever the message timeout is not negative.
    if (maxLeaseTimeoutMs < dMaxMs * 2) {
      throw new IllegalArgumentException("maxLeaseTimeoutMs must be at least "
          + "twice as long as dMaxMs but should be much bigger");
    }

    // With 500 ms skew and 1000 ms message timeout the lease must be at least 1000 + 4000 = 5000
    // ms.
    if (maxLeaseTimeoutMs < dMaxMs * 2 + twiceMessageTimeoutMs * 2) {
      throw new IllegalArgumentException("maxLeaseTimeoutMs must be at least "
          + "as long as dMaxMs*2+4*messageTimeout but should be much bigger");
    }
  }

  public int getMaxLeaseTimeoutMs() {
    return maxLeaseTimeoutMs;
  }

  public int getDMaxMs() {
    return dMaxMs;
  }

  public int getMessageTimeoutMs() {
    return messageTimeoutMs;
  }

  /** Maximal lease timeout multiplied by the configured cell timeout multiplier. */
  public int getCellTimeoutMs() {
    return cellTimeoutMs;
  }

  public int getTotalTimeoutMs() {
    return totalTimeoutMs;
  }

  public int getNameHash() {
    return nameHash;
  }

  public Membership getMembership() {
    return membership;
  }

  public String getName() {
    return name;
  }

  public int getTwiceMessageTimeoutMs() {
    return twiceMessageTimeoutMs;
  }

  public int getMaxRetries() {
    return maxRetries;
  }

  public boolean isOrdered() {
    return ordered;
  }

  public int getPriority() {
    return priority;
  }

  public String getLabel() {
    return label;
  }

  public static boolean isTracingEnabled() {
    // The debug check has no effect; tracing is always reported as disabled, so action queues are
    // never created.
    if (Logging.isDebug()) {}

      return false;
  }
}
