/*
 * Splits one file copy into per-segment copyworker jobs that follow the file layout, and submits
 * them to the scheduler. All segment jobs from one createParts call share a single
 * SegmentCopyCallback and a remaining-segment counter, and each job uses this object as its cancel
 * handler. Cancelling, or a segment failure, leads to abortCopy, which tells the scheduler that
 * the copy of this file on the volume stopped.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.proto.COPYWORKER.CopyLocation;
import com.peldavik.proto.MRCDATAMODEL.FileLayout;
import com.peldavik.proto.MRCDATAMODEL.Segment;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FileCopyJob implements CopyTask {
  private final AccessContext mrcClient;
  private final String fileId;
  private final String volumeUuid;
  private final CopyScheduler manager;
  final Callback callback;
  private final MRCDATAMODEL.FileLayout layout;
  /**
   * The next segment number for copy ids; only createParts advances it.
   */
  private int nextSegmentIndex;
  /**
   * Volatile so a cancel made on one thread is seen by later abortCopy calls on other threads.
   */
  private volatile boolean cancelled;
  private final COPYWORKER.CopyLocation source;
  private final COPYWORKER.CopyLocation target;

  FileCopyJob(final AccessContext mrcClient, final String fileId,
              final String volumeUuid, COPYWORKER.CopyLocation source, COPYWORKER.CopyLocation target,
              final MRCDATAMODEL.FileLayout layout,
              CopyScheduler manager, final Callback callback) {
    this.source = source;
    this.target = target;
    this.mrcClient = mrcClient;
    this.fileId = fileId;
    this.volumeUuid = volumeUuid;
    assert layout != null;
    this.layout = layout;
    this.manager = manager;
    this.callback = callback;
  }

  @Override
  public List createParts() {
    final int nSegments = layout.getSegmentCount();
    // Starts at the segment count, for example 4 for a four-segment layout, and the shared
    // callback counts it down as segments finish.
    final AtomicInteger remaining = new AtomicInteger(nSegments);
    final SegmentCopyCallback segmentCallback = new SegmentCopyCallback(this, remaining);
    final List tasks = new LinkedList();
    for (int i = 0; i < nSegments; i++) {
      final MRCDATAMODEL.Segment seg = layout.getSegment(i);
      // Copy ids come from nextSegmentIndex, which keeps growing if createParts is called again, so
      // ids never repeat within this job.
      final CopyworkerJob task =
          createSegmentTask(nextSegmentIndex, seg.getStartOffset(), seg.getLength(), true, segmentCallback);
      task.setCancelHandler(this);
      tasks.add(task);
      nextSegmentIndex += 1;
    }
    return tasks;
  }

  final void abortCopy() {
    // Later calls return at once without notifying the scheduler again.
    if (this.cancelled) {
      return;
    }
    this.cancelled = true;

    // Catches exceptions from the scheduler so that they do not reach the segment callback or the
    // cancel caller.
    try {
      this.manager.onVolumeStopped(volumeUuid, fileId);
    } catch (Exception e) {
      // ignore
    }
  }

  @Override
  public void cancel() {
    abortCopy();
  }

  private CopyworkerJob createSegmentTask(int segmentIndex, long start, long length, boolean isSegment,
                                          Callback callback)
  {
    return new CopyworkerJob(
        CopyTask.buildCopyId(fileId, segmentIndex),
        volumeUuid, mrcClient, source, target, callback, start, length, false, isSegment);
  }

  @Override
  public void start() {
    // Every part goes to the scheduler in layout order; this method does not wait for any of them.
    final List tasks = createParts();
    final Iterator iter = tasks.iterator();
    while (iter.hasNext()) {
      this.manager.submitJob((CopyworkerJob) iter.next());
    }
  }
}
