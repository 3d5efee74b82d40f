package com.peldavik.data.copy;

/**
 * The kind of system a copy endpoint lies in.
 */
enum CopyLocationType {
  /**
   * Reordering these constants changes the values ordinal() returns.
   */
  PELDAVIK,
  S3,
  AZURE,
  /** A configured external cloud location, named by its id. */
  EXTERNAL_LOCATION
}
