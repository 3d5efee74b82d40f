/*
 * Joins the two reads of a reaccount, checkpoint and database log, into one continuation. pending
 * starts at two and each success or failure counts it down. The new accounting is written only
 * when both reads succeed. If one read fails, a later success still counts down but then returns
 * early.
 */
package com.peldavik.f.reaccount;

import static com.peldavik.f.reaccount.ReadSource.CHECKPOINT;
import static com.peldavik.f.reaccount.ReadSource.DATABASE_LOG;
import static com.peldavik.proto.MAINTENANCEDATAMODEL.ReaccountVolumeProgress.Step.READING_CHECKPOINT;
import static com.peldavik.proto.MAINTENANCEDATAMODEL.ReaccountVolumeProgress.Step.READING_LOG;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReadCompletionCounter extends Callback {
  int pending = 2;
  boolean failed;
  final ReaccountTask owner;

  ReadCompletionCounter(ReaccountTask owner) {
    this.owner = owner;
  }

  public synchronized void onReadDone(ReadSource src) {
    assert pending > 0;
    this.pending--;

    if (failed) {
      // a previous callback has indicated an error, nothing to do
      return;
    }

    // The first success only moves the step to the read still outstanding; for example, checkpoint
    // done first sets READING_LOG. The second success, with pending at zero, triggers the write.
    if (this.pending == 0) {
      this.owner.writeNewAccounting();
    } else if (src == CHECKPOINT) {
      ((ReaccountProgressReporter) this.owner.context.getProgressTracker()).setStep(
          READING_LOG);
    } else {
      assert src == DATABASE_LOG;
      ((ReaccountProgressReporter) this.owner.context.getProgressTracker()).setStep(
          READING_CHECKPOINT);
    }
  }

  public synchronized void onReadFailed(ErrorResponse error) {
    assert pending > 0;
    this.pending--;

    if (failed) {
      return;
    }

    // Only the first failure reaches the task's error handler; any later outcome just counts down.
    this.failed = true;

    this.owner.handleError(error);
  }

  @Override
  public void handle(Object result) {
    onReadDone((ReadSource) result);
  }

  @Override
  public void onError(Object error) {
    onReadFailed((ErrorResponse) error);
  }
}
