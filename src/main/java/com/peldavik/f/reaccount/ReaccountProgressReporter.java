/*
 * Extends the generic task progress with a reaccounting step and a processed-file count taken from
 * the live usage accumulator. The setters and fillProgress all synchronize on the reporter, so a
 * report does not interleave with a step or counter change.
 */
package com.peldavik.f.reaccount;

import com.peldavik.f.volumeprogress.TaskProgressRecorder;
import com.peldavik.metadata.accounting.UsageAccumulator;
import com.peldavik.proto.MAINTENANCEDATAMODEL.ReaccountVolumeProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskFileProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;

public class ReaccountProgressReporter extends TaskProgressRecorder {
  private final ReaccountVolumeProgress.Builder reaccountProgress =
      ReaccountVolumeProgress.newBuilder();
  private final TaskFileProgress.Builder fileProgress = TaskFileProgress.newBuilder();
  private UsageAccumulator fileCounter;

  public ReaccountProgressReporter(TaskProgress initial) {
    super(initial);
  }

  @Override
  public synchronized TaskProgress.Builder fillProgress() {
    // Before setFileCounter is called there is no accumulator, so zero is reported. After that,
    // the checkpoint entry count is read on every call and reported as both processed and ok,
    // since no per-file failures are tracked here.
    long processedFiles = (fileCounter == null) ? 0 : fileCounter.getCheckpointEntryCount();
    return super.fillProgress().setReaccountVolumeProgress(reaccountProgress)
        .setFileProgress(
            fileProgress.setFilesProcessed(processedFiles).setFilesOk(processedFiles));
  }

  synchronized void setFileCounter(UsageAccumulator counter) {
    this.fileCounter = counter;
  }

  synchronized void setStep(ReaccountVolumeProgress.Step step) {
    this.reaccountProgress.setStep(step);
  }
}
