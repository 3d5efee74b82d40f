package com.peldavik.f.repeats;

import com.google.protobuf.ByteString;

/**
 * The name under which the health manager records what it changes (audit events, volume
 * updates, device mode changes).
 */
public final class HealthManagerNames {

  /**
   * Kept as UTF-8 bytes, built once, because the records take the name as a ByteString.
   */
  public static final ByteString HEALTH_MANAGER_NAME =
      ByteString.copyFromUtf8("HealthManager");

  private HealthManagerNames() {
  }
}
