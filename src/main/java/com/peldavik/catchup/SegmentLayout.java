package com.peldavik.catchup;

/**
 * How the catch-up of a segment failed.
 */
enum SegmentLayout {
  /** A replicated stripe could not be reset to its consistent replicas. */
  REPLICA_RESET_FAILED,
  /** Marking erasure coded stripes for catch-up failed. */
  EC_CATCHUP_FAILED,
  /** Rebuilding erasure coded stripes failed. */
  EC_STRIPE_REBUILD_FAILED
}
