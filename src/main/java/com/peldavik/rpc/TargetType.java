package com.peldavik.rpc;

/** Supported types of targets. */
public enum TargetType {
  /**
   * Kinds of target named by RPC target strings.
   */
  DATA_DEVICE,
  METADATA_DEVICE,
  REGISTRY_DEVICE,
  SERVICE,
  VOLUME,
  REGISTRY,
  DIRECT,
  REMOTE
}
