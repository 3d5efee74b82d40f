package com.peldavik.data.copy;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.LabeledCounter;
import com.peldavik.proto.Metrics.MetricDescription;

import java.util.concurrent.TimeUnit;

/**
 * Accounts finished copies to the Peldavik volume and user of the copy: copies, bytes and copy
 * time per volume and user, reported as metrics qualified by "volume=" and "user=".
 */
enum CopyAccounting {
  /**
   * A single enum constant, so all copies of the worker add to the same counters.
   */
  INSTANCE;

  private final LabeledCounter copies = new LabeledCounter("/copyworker/accounting/copies",
      MetricDescription.Unit.NO_UNIT, "Finished file copies per volume and user");
  private final LabeledCounter copiedBytes = new LabeledCounter("/copyworker/accounting/copied_bytes",
      MetricDescription.Unit.BYTES, "Bytes copied per volume and user");
  private final LabeledCounter copyTime = new LabeledCounter("/copyworker/accounting/copy_time",
      MetricDescription.Unit.MILLISECONDS, "Time spent copying per volume and user");

  /**
   * The source and target paths go only into the log line, not into the metric labels.
   */
  void recordCopy(String volume, String user, String sourcePath, String targetPath, long bytes,
      long durationNanos) {
    String[] labels = {"volume=" + volume, "user=" + user};
    copies.add(labels, 1);
    copiedBytes.add(labels, bytes);
    // toMillis truncates: a copy of 1,999,999 ns is counted as 1 ms, and one under 1 ms as 0.
    copyTime.add(labels, TimeUnit.NANOSECONDS.toMillis(durationNanos));
    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Copied %s to %s: %d bytes in %d ms (volume %s, user %s)",
        sourcePath, targetPath, bytes, TimeUnit.NANOSECONDS.toMillis(durationNanos), volume, user);
  }
}
