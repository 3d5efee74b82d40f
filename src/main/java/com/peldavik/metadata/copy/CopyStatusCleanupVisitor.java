/*
 * Visits every stored copy status of one volume during cleanupStatusDb. It deletes entries that
 * are stale, too old or obsolete, and counts the rest in the caller's shared counter. That count
 * becomes the volume's jobsInDatabaseMetric and also caps how many finished entries are kept.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.MRCDATAMODEL;

class CopyStatusCleanupVisitor implements CopyStatusVisitor {

    final long nowMillis;
    final long[] retryCounter;
    final String volumeUuid;
    final CopyDispatcher dispatcher;

    CopyStatusCleanupVisitor(CopyDispatcher dispatcher, long nowMillis,
                                    long[] retryCounter, String volumeUuid) {
        this.dispatcher = dispatcher;
        this.nowMillis = nowMillis;
        this.retryCounter = retryCounter;
        this.volumeUuid = volumeUuid;
    }

    @Override
    public void visitStatus(String copyId, MRCDATAMODEL.FileCopyStatus.CopyStatus copyStatus,
                            long lastUpdateNs) {
        boolean isToDelete = false;
        switch (copyStatus) {
            case QUEUED:
                // A QUEUED entry not refreshed within jobLease is dropped. handleResult refreshes
                // it on every RUNNING or QUEUED result.
                if ((nowMillis - lastUpdateNs)
                        > CopyworkerJob.jobLease.getInMs()) {
                    assert !dispatcher.jobsById.containsKey(copyId)
                            || ((CopyworkerJob) dispatcher.jobsById.get(copyId))
                                    .getServiceUuid() == null
                            :
                            dispatcher.jobsById.get(copyId);
                    isToDelete = true;
                }
                break;
            case FINISHED_COPIED:
            case FINISHED_ENOENT:
            case FAILED_DO_NOT_RETRY:
                assert (nowMillis - lastUpdateNs)
                        <= CopyDispatcher.orphanEntryMaxAge.getInMs()
                        || !dispatcher.jobsById.containsKey(copyId)
                        :
                        dispatcher.jobsById.get(copyId);
                        // Finished entries are dropped when older than orphanEntryMaxAge, or once
                        // more than finishedJobsToKeep kept entries have been counted. Which ones
                        // survive the cap depends on the order the store visits them. For example,
                        // after 30001 kept entries, every later finished entry is deleted, while
                        // later QUEUED ones are still kept.
                        if ((nowMillis - lastUpdateNs) > CopyDispatcher.orphanEntryMaxAge.getInMs()
                            || retryCounter[0] > CopyDispatcher.finishedJobsToKeep.get()) {
                    isToDelete = true;
                }
                break;
            case OBSOLETE_RUNNING:
                isToDelete = true;
                break;
            default:
                assert false : "Unknown status " + copyStatus + " for " + copyId;
        }
        // Only kept entries add to the count.
        if (isToDelete) {
            dispatcher.statusDb.deleteCopyStatus(volumeUuid, copyId);
        } else {
            retryCounter[0] += 1;
        }
    }
}
