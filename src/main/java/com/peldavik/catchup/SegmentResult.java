package com.peldavik.catchup;

import com.peldavik.maintenance.VolumeRef;

/**
 * The outcome of the catch-up of a segment ({@link SegmentCatchUpTask}) or of a whole file
 * ({@link SegmentGroupTask}): no layout when it succeeded, else the kind of failure and its
 * message.
 */
class SegmentResult {
  final VolumeRef volume;
  SegmentLayout layout;
  String errorMessage;

  /**
   * Both constructors take only the owner's file. Layout and error message stay null until they
   * are set, and null layout means success.
   */
  SegmentResult(SegmentCatchUpTask owner) {
    this.volume = owner.file;
  }

  SegmentResult(SegmentGroupTask owner) {
    this.volume = owner.file;
  }

  VolumeRef getVolume() {
    return volume;
  }

  SegmentLayout getLayout() {
    return layout;
  }

  String getErrorMessage() {
    return errorMessage;
  }
}
