package com.peldavik.placement;

import com.peldavik.maintenance.VolumeRef;
import com.peldavik.f.volumeprogress.PlacementEvent;

/**
 * Result of enforcing the placement of a single file.
 */
public class FileTaskState {

  /**
   * Flag to indicate that the file can't be found currently and will be skipped
   * from the statistics.
   */
  boolean volumeUnknown;
  /** Set if a segment was skipped; the file is counted as skipped. */
  boolean deferred;
  /** Set if a segment reported an incomplete result. */
  boolean skipDelete;
  /** Set if a segment could not be processed, so the file is read and processed again. */
  boolean failed;
  /** Status of the entire task. */
  PlacementEvent status;
  /** Human readable status of the entire task. */
  String statusMessage;
  /** Whether a file error was already recorded for the file. */
  boolean reported;

  /** The enforcer this state belongs to. */
  final FilePlacementEnforcer enforcer;

  FileTaskState(FilePlacementEnforcer enforcer) {
    this.enforcer = enforcer;
    // Starts as OK, so only a segment, the correction status or a validation failure changes it.
    status = PlacementEvent.OK;
  }

  public VolumeRef getFile() {
    return enforcer.file;
  }

  public boolean isReported() {
    return reported;
  }

  public boolean isSkipDelete() {
    return skipDelete;
  }

  public void setVolumeUnknown(boolean volumeUnknown) {
    this.volumeUnknown = volumeUnknown;
  }

  public boolean isVolumeUnknown() {
    return volumeUnknown;
  }

  public boolean isDeferred() {
    return deferred;
  }

  public boolean isFailed() {
    return failed;
  }

  public PlacementEvent getStatus() {
    return status;
  }

  public String getStatusMessage() {
    return statusMessage;
  }
}
