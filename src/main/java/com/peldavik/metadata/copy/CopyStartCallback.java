/*
 * Handles a copy worker's reply to a start-copy request for one job on one service. If the worker
 * did not create a copy job, the job is requeued. Otherwise the dispatcher turns the worker's
 * result into a CopyState, and the callback then retries the job, marks it for polling or frees
 * the service slot through CopyScheduler.handleCopyFinished. An RPC failure disables the service
 * and schedules a retry.
 */
package com.peldavik.metadata.copy;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.COPYWORKER.CopyResult;
import com.peldavik.proto.COPYWORKER.StartCopyResponse;

class CopyStartCallback implements ResponseCallback {

    final CopyworkerJob job;
    /**
     * Holds a service id: CopyScheduler.startCopyRpc passes in the chosen service, and it is used
     * for handleResult, handleCopyFinished and disableService.
     */
    final String copyId;
    final CopyScheduler scheduler;

    CopyStartCallback(CopyScheduler scheduler, CopyworkerJob job,
            String copyId) {
        this.scheduler = scheduler;
        this.job = job;
        this.copyId = copyId;
    }

    @Override
    public void handleResponse(RpcControl control) {
        try {
            StartCopyResponse response = (StartCopyResponse) control.getResponse();
            if (!response.getNewCopyJobCreated()) {
                // NO copy job created, try later on the backlog queue
                scheduler.requeueJob(job);
                assert !response.hasCopyResult() : "Unexpected copy result for rejected the job.";
                return;
            }

            // The dispatcher maps the worker's copy result to the CopyState that selects the next
            // step.
            CopyState result = scheduler.jobRunner.handleResult(job,
                    response.getCopyResult(), copyId);
            if (result == CopyState.RETRY) {
                // reschedule this task again
                scheduler.jobRunner.scheduleRetry(job);

                // notify copy finished
                scheduler.handleCopyFinished(copyId, job.getCopyLength());

            } else if (result == CopyState.IN_PROGRESS) {
                // the copy finishes later, mark the job for polling
                job.setPollable(true);

            } else if (result == CopyState.DONE) {
                // notify copy finished (over)
                scheduler.handleCopyFinished(copyId, job.getCopyLength());

            } else {
                assert false : "Unhandled copy state " + result;
            }

        } catch (PBRPCException ex) {
            // The service is disabled instead of having its slot returned, and the failure is
            // recorded as FAILED_RETRY before the retry is scheduled.
            scheduler.statusStore.disableService(copyId);

            CopyResult.Builder builder = CopyResult.newBuilder()
                    .setCopyStatus(CopyResult.CopyStatusType.FAILED_RETRY);
            if (ex.getMessage() != null) {
                builder.setFailureReason(ex.getMessage());
            }
            scheduler.jobRunner.handleResult(job, builder.build(), copyId);

            scheduler.jobRunner.scheduleRetry(job);

            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Error on starting copy task with copyId \"%s\", reason: \"%s\"",
                    job.getCopyId(), ex.getMessage());
        }
    }

}
