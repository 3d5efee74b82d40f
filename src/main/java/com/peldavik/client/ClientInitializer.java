package com.peldavik.client;

import com.peldavik.foundation.logging.Logging;

/**
 * Loads the native file system client (the class JniAdapterBridge, which binds the native
 * library) when a service starts, so that a missing or broken library shows at start rather than
 * at the first file operation.
 */
public final class ClientInitializer {

  private ClientInitializer() {
  }

  public static void initialize() {
    try {
      // Initialization is forced, so the class's static setup, which binds the native library,
      // runs now.
      Class.forName(JniAdapterBridge.class.getName(), true, ClientInitializer.class.getClassLoader());
    } catch (ClassNotFoundException | LinkageError e) {
      Logging.logError(Logging.LEVEL_ERROR, ClientInitializer.class, e);
      // Start is aborted rather than going on without the native client.
      throw new IllegalStateException("The native file system client could not be loaded.", e);
    }
  }
}
