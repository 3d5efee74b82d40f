/*
 * Polls each copyworker service for the status of its dispatched jobs and feeds the answers back
 * into the dispatcher. For every service uuid it builds one status request from the still-active
 * pollable jobs, drops inactive ones from the dispatcher, sends the request, and matches results
 * to jobs by position or by copy id. Reported free slots are forwarded to the slot listener.
 * stop() makes the loop return at the next service or after the current RPC returns.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.Metrics;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.COPYWORKER.CopyResult;
import com.peldavik.proto.COPYWORKER.GetCopyStatusRequest;
import com.peldavik.proto.COPYWORKER.GetCopyStatusRequest.Builder;
import com.peldavik.proto.COPYWORKER.GetCopyStatusResponse;
import com.peldavik.proto.COPYWORKERServiceClient;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

import java.util.List;
import java.util.Set;

class CopyStatusPoller {
  /**
   * Checked between services and right after each RPC returns; a call already in progress is not
   * interrupted.
   */
  private boolean stopped;
  private final CopySlotListener slotTracker;
  private final CopyDispatcher jobs;
  private final CopyResultHandler resultHandler;
  private final CopyWorkerClientPool clients;

  private final static Counter2 pollRequestsMetric
      = new Counter2("/copyworker_dispatcher/poll_requests", Metrics.MetricDescription.Unit.NO_UNIT,
      "The number of performed poll requests");
  private static final Metric lastPollMetric
      = new Metric("/copyworker_dispatcher/last_status_poll_ts", Metrics.MetricDescription.Unit.MILLISECONDS,
          "Last copy jobs status poll timestamp");

  CopyStatusPoller(CopyWorkerClientPool clients, CopyDispatcher jobs,
                   CopySlotListener slotTracker) {
    this.clients = clients;
    this.jobs = jobs;
    // The dispatcher itself handles results, so result handling and job lookup go to the same
    // object.
    this.resultHandler = jobs;
    this.slotTracker = slotTracker;
  }

  void stop() {
    this.stopped = true;
  }

  void pollCopyStatus() {
    for (final String serviceUuid : (Set<String>) this.jobs.getServiceUuids()) {
      if (stopped) {
        return;
      }
      if (serviceUuid.isEmpty()) {
        continue;
      }

      // Query each service for the status of its jobs
      final List pollable = this.jobs.getPollableJobs(serviceUuid);
      if (pollable.isEmpty()) {
        continue;
      }

      final COPYWORKER.GetCopyStatusRequest.Builder request = COPYWORKER.GetCopyStatusRequest.newBuilder();

      // Copy Ids must be added in the same order as they are iterated so that
      // the response can be handled correctly.
      for (int i = 0; i < pollable.size(); i++) {
        final CopyworkerJob job = (CopyworkerJob) pollable.get(i);
        // Inactive tasks are removed from the dispatcher instead of being polled, so their ids
        // never enter the request.
        if (!job.getTask().isActive()) {
          this.jobs.removeJob(job);
        } else {
          request.addCopyId(job.getCopyId());
        }
      }

      final COPYWORKERServiceClient client = this.clients.getClient(serviceUuid);

      try {
        // Counts attempted polls, including ones that later fail with an RPC error.
        pollRequestsMetric.add(1.0);

        final COPYWORKER.GetCopyStatusResponse response = client.getCopyStatus(request.build());
        if (stopped) {
          return;
        }
        assert (response.getCopyResultCount() == request.getCopyIdCount()) : serviceUuid;
        // Results are matched to copy ids by index below, so an answer of a different length
        // cannot be paired and the service is skipped for this round.
        if (response.getCopyResultCount() != request.getCopyIdCount()) {
          Logging.logMessage(Logging.LEVEL_ERROR, this, "Unable to get CopyStatus from copyworker on %s for %d copy ids,"
                  + " received incomplete answer (%d entries)", serviceUuid.toString(),
              request.getCopyIdCount(), (response != null ? response.getCopyResultCount() : 0));
          continue;
        }

        if (response.hasAvailableCopyworkerSlots()) {
          this.slotTracker.onSlotsReported(serviceUuid, response.getAvailableCopyworkerSlots());
        }

        for (int i = 0; i < response.getCopyResultCount(); i++) {
          final COPYWORKER.CopyResult result = response.getCopyResult(i);
          // Fall back to the requested copy id if the result carries none
          final String copyId;
          if (result.hasCopyId()) {
            copyId = result.getCopyId();
          } else {
            copyId = request.getCopyId(i);
          }
          // A job may have been removed since the request was built; its result is then dropped.
          final CopyworkerJob job = this.jobs.getJob(copyId);
          if (job == null) {
            continue;
          }
          this.resultHandler.onCopyResult(job, result, serviceUuid);
        }
      } catch (final PBRPCException e) {
        // RPC failures are only logged at debug level, and the loop moves on to the next service.
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Unable to get CopyStatus from copyworker on %s for %d copy ids, reason: \"%s\"", serviceUuid,
            request.getCopyIdCount(), e);
      }

      // Set after each service's poll, including ones that ended in an RPC error.
      lastPollMetric.set(System.currentTimeMillis());
    }
  }
}
