/*
 * Tracks copy jobs handed to copyworker services, keeps a per-job status record in a
 * CopyStatusStore, and turns worker results into job state. Jobs enter through dispatch, which
 * first checks the store for earlier state, or through addJob. assignService binds a job to a
 * worker, and results arrive through onCopyResult and handleResult. Those update the store,
 * metrics and the job's callback, and then finish the job, keep it in progress, or schedule a
 * retry with exponential backoff. jobsById and serviceUuidToJobs are the shared state, and every
 * write to serviceUuidToJobs happens under the instance lock. start schedules periodic polling and
 * store cleanup on the executor, and stop cancels both.
 */
package com.peldavik.metadata.copy;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.COPYWORKER.CopyResult.CopyStatusType;
import com.peldavik.proto.COPYWORKERServiceClient;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * This class is responsible for dispatching jobs to copyworkers, and
 * purging dead jobs. This class internally uses a database to record the state
 * of the copyworker jobs, which is cleaned up periodically.
 */
class CopyDispatcher
        implements CopyResultHandler {

    /**
     * Backoff settings used by retryDelay: delay is min(floor(base^retries) * factor, maximum),
     * that is floor(1.5^n) times 2 s, capped at 60 s.
     */
    private static final TimeConstant retryBackoffFactor =
        new TimeConstant("copyDispatcher.retryExpBackoffFactor", 2,
                         TimeUnit.SECONDS);
    private static final DoubleConstant retryBackoffBase =
        new DoubleConstant("copyDispatcher.retryExpBackoffBase", 1.5);
    private static final TimeConstant retryBackoffMaximum =
        new TimeConstant("copyDispatcher.retryExpBackoffMaximum", 60,
                         TimeUnit.SECONDS);

    /**
     * Metric tags take the form volume-uuid=<uuid> (see volumeTag).
     */
    static private final String volumeUuidPrefix = "volume-uuid=";
    final static public TimeConstant copyworkerPollPeriod =
            new TimeConstant("asyncCopyDispatcher.copyworkerPollPeriod",
                             10, TimeUnit.SECONDS);
    /**
     * The first cleanup runs after jobLease plus this delay, so workers can report on queued jobs
     * before their store entries are judged stale.
     */
    private final static TimeConstant cleanupStartDelay =
            new TimeConstant("copyDispatcher.cleanupCopyStatusDbStartAfterBecomingPrimary",
                             5, TimeUnit.MINUTES);
    /**
     * Cleanup uses a fixed delay, so the next pass starts this long after the previous one ends.
     */
    private final static TimeConstant cleanupInterval =
            new TimeConstant("copyDispatcher.cleanupCopyStatusDbInterval",
                             10, TimeUnit.MINUTES);
    /**
     * CopyStatusCleanupVisitor deletes finished entries whose last update is older than this.
     */
    final static TimeConstant orphanEntryMaxAge =
            new TimeConstant("copyDispatcher.removeOrphanedCopyStatusEntryAfter",
                             48, TimeUnit.HOURS);
    /**
     * After more than this many entries of one volume have been kept in a cleanup pass, further
     * finished entries are deleted.
     */
    final static IntegerConstant finishedJobsToKeep =
            new IntegerConstant("copyDispatcher.numberOfFinishedJobsToKeep",
                                30000);

    private static final Metric dispatchedJobsMetric =
            new Metric("/copyworker_dispatcher/dispatched_copy_jobs",
                       Metrics.MetricDescription.Unit.NO_UNIT,
                       "Number of copy jobs currently dispatched to copy workers");
    private static final Metric jobsInDatabaseMetric =
            new Metric("/copyworker_dispatcher/copy_jobs_in_database",
                       Metrics.MetricDescription.Unit.NO_UNIT,
                       "Number of copy jobs in database");
    final static Counter2 enoentErrors =
            new Counter2("/copyworker_dispatcher/enoent_errors",
                         Metrics.MetricDescription.Unit.NO_UNIT,
                         "Number of ENOENT errors on source or target volume");
    final static Counter2 retryErrors =
            new Counter2("/copyworker_dispatcher/retry_errors",
                         Metrics.MetricDescription.Unit.NO_UNIT,
                         "Number of retriable errors on source or target volume");
    final static Counter2 invalidIdErrors =
            new Counter2("/copyworker_dispatcher/invalid_id_errors",
                         Metrics.MetricDescription.Unit.NO_UNIT,
                         "Number of invalid id errors on source or target volume");
    private final static Counter2 cancelledErrors =
            new Counter2("/copyworker_dispatcher/cancelled_errors",
                         Metrics.MetricDescription.Unit.NO_UNIT,
                         "Number of copy jobs that returned cancelled state");

    final static Counter2 copiedBytes =
            new Counter2("/copyworker_dispatcher/copied_bytes",
                         Metrics.MetricDescription.Unit.BYTES,
                         "Counter for number of copied bytes");

    private final static Counter2 copiedFiles =
            new Counter2("/copyworker_dispatcher/copied_files",
                         Metrics.MetricDescription.Unit.NO_UNIT,
                         "Counter for number of successfully finished file copies");


    /**
     * Used by hasPollableJobs and getPollableJobs to pick jobs out of serviceUuidToJobs.
     */
    private static final Predicate pollableJobFilter =
            new PollableJobFilter();

    private static final Predicate serviceAssignedFilter =
            new ServiceAssignedFilter();

    /**
     * Worker service uuid to the jobs assigned to it. ArrayListMultimap is not thread-safe, so it
     * is only modified inside synchronized methods. remove(key, job) drops a single occurrence.
     */
    private final Multimap serviceUuidToJobs;

    /**
     * Every known job by copy id. As a concurrent map, jobIterator can walk it without the lock
     * while other threads add or remove jobs.
     */
    final ConcurrentMap jobsById = new ConcurrentHashMap();
    private final CopyScheduler copyScheduler;

    private final ScheduledExecutorService executor;
    private final CopyWorkerClientPool copyWorkerClients;
    final CopyStatusStore statusDb;
	private final MaintenanceTaskExecutor volumeLookup;

    private ScheduledFuture cleanupFuture;
    private ScheduledFuture pollFuture;
    /**
     * Created in start; stop only calls it when polling was scheduled.
     */
    CopyStatusPoller poller;

    CopyDispatcher(ScheduledExecutorService executor,
                   CopyStatusStore statusDb,
                   CopyWorkerClientPool copyWorkerClients,
                   CopyScheduler copyScheduler,
				   MaintenanceTaskExecutor volumeLookup) {
        this.executor = executor;
        this.copyWorkerClients = copyWorkerClients;
        serviceUuidToJobs = ArrayListMultimap.create();
        this.copyScheduler = copyScheduler;
        this.statusDb = statusDb;
		this.volumeLookup = volumeLookup;
    }

    synchronized void addJob(CopyworkerJob job) {
        // A job is indexed under a service only if it already carries a service uuid.
        assert !jobsById.containsKey(job.getCopyId())
                : "already dispatched: " + job;
        jobsById.put(job.getCopyId(), job);

        if (job.getServiceUuid() != null) {
            serviceUuidToJobs.put(job.getServiceUuid(), job);
        }
    }

    boolean containsJob(String jobId) {
        return jobsById.containsKey(jobId);
    }

    /**
     * This method will fail if a copy job of the same copy ID is passed in.
     * Returns true only if the job is new and has to be dispatched.
     */
    synchronized public boolean dispatch(CopyworkerJob job) throws ErrorResponseException {
        // Callers pass a job that is not yet assigned and that has a callback to receive the
        // outcome.
        assert job.getServiceUuid() == null : job;
        assert job.getTransactionContext() != null : job;

        CopyworkerJob current = (CopyworkerJob) jobsById.get(job.getCopyId());
        assert current == null;
        // With assertions off, a duplicate copy id is reported to the new job's callback as
        // ENTITY_IN_USE, and the running job is left untouched.
        if (current != null) {
            job.getTransactionContext().onFailure(ErrorResponses
                    .getErrorResponse(ErrorType.ENTITY_IN_USE,
                                      "A copy job with id %s is already in progress (%s, service %s, pollable %s, equal %s)."
                                      + " A new job with the same job id is not allowed.", job.getCopyId(),
                                      current.getCopyStatus(), current.getServiceUuid(),
                                      current.isPollable(), current.sameSourceAndTarget(job)));
            return false;
        }

        /** query database for errors/status if this is a known job */
        MRCDATAMODEL.FileCopyStatus status =
                statusDb.getFileCopyStatus(job.getVolumeUuid(), job.getCopyId());
        // No stored status means the job is new. It is registered by id only, and the true return
        // tells the caller to schedule it.
        if (status == null) {
            // new job inform the dispatcher to take care of it
            jobsById.put(job.getCopyId(), job);
            return true;
        }
        switch (status.getCopyStatus()) {
        // The store says a worker already holds this job, so the job is re-adopted as pollable on
        // that worker and the poller collects its result without dispatching again.
        case QUEUED:
            assert !Strings.isNullOrEmpty(status.getCopyWorkerServiceUuid()) : job;
            // Already queued to the given copyworker, add dispatcher state to collect results
            jobsById.put(job.getCopyId(), job);
            serviceUuidToJobs.put(status.getCopyWorkerServiceUuid(), job);
            dispatchedJobsMetric.add(volumeTag(job.getVolumeUuid()), 1);
            job.assignPollableService(status.getCopyWorkerServiceUuid());
            break;
        // Not expected here; the job is not registered and false is returned.
        case OBSOLETE_RUNNING:
            assert false : job;
            break;
        // Final states are not re-run: the job is not registered, and a result is rebuilt from the
        // stored status and delivered through onSuccess.
        case FINISHED_COPIED:
        case FINISHED_ENOENT:
        case FAILED_DO_NOT_RETRY:
            assert !CopyTask.isS3UploadId(job.getCopyId()) :
                "S3 Upload Id should not be created as chunk job and"
                    + " should not be dispatched";

            COPYWORKER.CopyResult.Builder builder =
                    COPYWORKER.CopyResult.newBuilder();
            // Recovered S3 part copies get their part number and stored etag back, when an etag
            // was saved.
            if (CopyTask.isS3PartCopy(job.getCopyId())
                 && status.hasS3PartEtag()) {
                builder.setS3PartUploadResponse(
                    COPYWORKER.CopyResult.S3PartUploadResponse.newBuilder()
                    .setPartNumber(CopyTask.getPartNumber(job.getCopyId()))
                    .setEtag(status.getS3PartEtag()).build());
            }
            builder.setCopyStatus(CopyStatusStore.fromDbStatus(status.getCopyStatus()))
                   .setFailureReason("Recovered from database, from "
                                     + status.getCopyWorkerServiceUuid());
            job.getTransactionContext().onSuccess(builder.build());
            break;
        default:
            break;
        }
        // False on every path except a new job, so the caller dispatches nothing for a recovered
        // job.
        return false;
    }

    /**
     * Detaches the job from its worker but keeps it in jobsById, so it can still be retried. It
     * does nothing for a job that was never assigned.
     */
    public synchronized void endJob(CopyworkerJob job) {
        // pre-condition: this job was dispatched to the given service before
        if (job.getServiceUuid() == null) {
            return;
        }
        serviceUuidToJobs.remove(job.getServiceUuid(), job);
        job.clearServiceUuid();
        job.setPollable(false);
    }

    /**
     * Will remove the job and decrement the metrics for the job
     * queue.
     */
    synchronized void removeJob(CopyworkerJob job) {
        serviceUuidToJobs.remove(job.getServiceUuid(), job);
        // The metric drops only if the job was still present, so calling removeJob twice lowers it
        // once.
        if (jobsById.remove(job.getCopyId()) != null) {
            dispatchedJobsMetric.add(volumeTag(job.getVolumeUuid()), -1);
        }
        job.setPollable(false);
    }

    private synchronized void scheduleCleanup() {
        cleanupFuture = executor.scheduleWithFixedDelay(new CleanupTask(this),
                      CopyworkerJob.jobLease.getInMs() + cleanupStartDelay.getInMs(),
                      cleanupInterval.getInMs(), TimeUnit.MILLISECONDS);
    }

    synchronized void schedulePolling() {
        pollFuture = executor.scheduleWithFixedDelay(new PollTask(this),
                                     copyworkerPollPeriod.getInMs(),
                                     copyworkerPollPeriod.getInMs(),
                                     TimeUnit.MILLISECONDS);
    }

    /**
     * Retries stale jobs and resubmits jobs whose retry is due.
     */
    void requeueExpiredJobs() {
        // Runs without the lock over the concurrent map. A stale job is detached and given a
        // backoff time. A job whose retry time has arrived goes back to the scheduler. The stale
        // check comes first, so a stale job is not also resubmitted in the same pass.
        long now = Clock.currentTimeMillis();

        for (Iterator it = jobIterator(); it.hasNext();) {
            CopyworkerJob job = (CopyworkerJob) it.next();

            if (job.isStale(now)) {
                scheduleRetry(job);
            } else if (job.isRetryDue(now)) {
                assert job.hasRetries();
                copyScheduler.submitJob(job);
            }
        }
    }

    public int size() {
        return jobsById.size();
    }

    public CopyworkerJob getJob(String copyId) {
        return (CopyworkerJob) jobsById.get(copyId);
    }

    public Iterator jobEntries() {
        return  jobsById.entrySet().iterator();
    }

    public Iterator jobIterator() {
        return  jobsById.values().iterator();
    }

    synchronized public Set getServiceUuids() {
        // Returns a copy, so callers can iterate without holding the lock.
        return new HashSet(serviceUuidToJobs.keySet());
    }

    public boolean hasServiceAssignedJobs() {
        // Not synchronized; it streams the shared multimap directly.
        return serviceUuidToJobs.values()
                .stream()
                .filter(serviceAssignedFilter)
                .count() > 0;
    }

    public boolean hasPollableJobs() {
        return serviceUuidToJobs.values()
                .stream()
                .filter(pollableJobFilter)
                .count() > 0;
    }

    synchronized public List getPollableJobs(String serviceUuid) {
        // Returns a fresh list of the service's pollable jobs, or an empty list for an unknown
        // service.
        return (List) serviceUuidToJobs.get(serviceUuid).stream()
                .filter(pollableJobFilter)
                .collect(Collectors.toList());
    }

    /**
     * Returns the uuid strings of every service with the fewest jobs in serviceUuidToJobs, keeping
     * input order. For example, counts A=2, B=0, C=0 give [B, C]. Empty input gives an empty list.
     */
    synchronized public List leastLoadedServices(Collection services) {
        ArrayList leastLoaded = new ArrayList();
        int currentMinimum = Integer.MAX_VALUE;

        for (Iterator it = services.iterator(); it.hasNext();) {
            ServerContext service = (ServerContext) it.next();
            int newCount = serviceUuidToJobs.get(service.toString()).size();

            if (newCount < currentMinimum) {
                leastLoaded.clear();
                leastLoaded.add(service.toString());
                currentMinimum = newCount;
            } else if (newCount == currentMinimum) {
                leastLoaded.add(service.toString());
            }
        }
        return leastLoaded;
    }

    ConcurrentMap getJobMap() {
        return jobsById;
    }

    /**
     * Runs a synthetic CANCELLED result through handleResult, which deletes the store entry,
     * removes the job and calls onSuccess.
     */
    public void cancelJob(CopyworkerJob job, String reason) {
        handleResult(job,
                     COPYWORKER.CopyResult.newBuilder()
                     .setCopyStatus(CopyStatusType.CANCELLED)
                     .setFailureReason(reason)
                     .build(),
                     job.getServiceUuid());
    }

    /**
     * Process and record the result from the copy worker and return the
     * resulting state of the job.
     */
    synchronized CopyState handleResult(CopyworkerJob job,
                                        COPYWORKER.CopyResult copyResult,
                                        String serviceUuid) {
        // A job that is already finished returns DONE without touching metrics, the store or the
        // callback, so a late or duplicate result is ignored.
        if (job.isFinished()) {
            return CopyState.DONE;
        }

        assert copyResult.hasCopyStatus() : "Missing copy status: " + copyResult;

        CopyStatusType copyStatus = copyResult.getCopyStatus();

        Callback callback = job.getTransactionContext();
        long now = Clock.currentTimeMillis();
        if (copyResult.hasBytesCopied()) {
            // Counts only the growth over the bytes the job held before this result. For example,
            // 100 recorded and 250 reported adds 150.
            long bytesDelta = copyResult.getBytesCopied() - job.getBytesCopied();
            copiedBytes.add(volumeTag(job.getVolumeUuid()), bytesDelta);
        }
        try {
            // RUNNING is stored as QUEUED with a new timestamp. That refresh keeps the cleanup
            // visitor, which deletes QUEUED entries older than jobLease, from dropping a live job.
            if (copyStatus == CopyStatusType.RUNNING) {

                job.recordResult(copyResult, now, null);
                statusDb.updateCopyStatus(job.getVolumeUuid(), job.getCopyId(),
                        CopyStatusType.QUEUED, now);
                return CopyState.IN_PROGRESS;
            } else if (copyStatus == CopyStatusType.QUEUED) {
                // Still queued on the copyworker.
                job.recordResult(copyResult, now, null);
                statusDb.updateCopyStatus(job.getVolumeUuid(), job.getCopyId(),
                        CopyStatusType.QUEUED, now);
                return CopyState.IN_PROGRESS;
            } else if (copyStatus == CopyStatusType.FINISHED_COPIED) {
                copiedFiles.add(volumeTag(job.getVolumeUuid()), 1);
                job.recordResult(copyResult, now, null);
                if (copyResult.hasS3PartUploadResponse()) {
                    // S3 part copies also record the etag of the part
                    statusDb.finishS3PartCopy(job.getVolumeUuid(), job.getCopyId(), now,
                              copyResult.getS3PartUploadResponse().getEtag());
                } else {
                    statusDb.updateCopyStatus(job.getVolumeUuid(), job.getCopyId(),
                               copyStatus, now);
                }
                removeJob(job);
                callback.onSuccess(copyResult);

                return CopyState.DONE;
            } else if ((copyStatus == CopyStatusType.FINISHED_ENOENT) ||
                       (copyStatus == CopyStatusType.FAILED_DO_NOT_RETRY)) {

                if (copyStatus == CopyStatusType.FINISHED_ENOENT) {
                    enoentErrors.add(volumeTag(job.getVolumeUuid()), 1);
                }
                // Only logs when the job has been retried before.
                if (job.getRetryCounter().get() > 0) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Failed to copy (state %s) "
                                                  + "file with copyId \"%s\" of %s, after %d retries",
                               copyStatus, job.getCopyId(),
                               job.getVolumeUuid(),
                               job.getRetryCounter().get());
                }
                job.recordResult(copyResult, now, null);
                statusDb.updateCopyStatus(job.getVolumeUuid(), job.getCopyId(),
                                                     copyStatus, now);
                removeJob(job);
                callback.onSuccess(copyResult);
                return CopyState.DONE; // Deliver final result to caller
            } else if (copyStatus == CopyStatusType.FAILED_RETRY) {
                retryErrors.add(volumeTag(job.getVolumeUuid()), 1);
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Copyworker on %s failed to copy "
                                               + "file with copyId \"%s\" of the volume %s due to error: %s. "
                                               + "Will retry file copy again.", job.getServiceUuid(),
                           job.getCopyId(), job.getVolumeUuid(), copyResult.getFailureReason());
                job.recordResult(copyResult, now, copyResult.getFailureReason());
                statusDb.deleteCopyStatus(job.getVolumeUuid(), job.getCopyId());
                return CopyState.RETRY; // Re-enqueue job
            } else if (copyStatus == CopyStatusType.INVALID_ID) {
                assert job.getServiceUuid() != null : job; // assignment came from a copyworker
                invalidIdErrors.add(volumeTag(job.getVolumeUuid()), 1);
                statusDb.deleteCopyStatus(job.getVolumeUuid(), job.getCopyId());
                return CopyState.RETRY; // Re-enqueue job
            } else if (copyStatus == CopyStatusType.CANCELLED) {
                cancelledErrors.add(volumeTag(job.getVolumeUuid()), 1);
                job.setCopyStatus(CopyStatusType.CANCELLED);
                statusDb.deleteCopyStatus(job.getVolumeUuid(), job.getCopyId());
                removeJob(job);
                callback.onSuccess(copyResult);
                return CopyState.DONE;
            } else {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Copyjob failed: Copyworker at %s"
                        + " returned unknown status %s"
                        + " for copyId %s of %s.",
                       serviceUuid, copyStatus, job.getCopyId(),
                       job.getVolumeUuid());
                job.recordResult(copyResult, now, null);
                removeJob(job);
                callback.onSuccess(copyResult);
                return CopyState.DONE; // Deliver final result to caller
            }
        } catch (ErrorResponseException err) {
            removeJob(job);
            job.getTransactionContext().onFailure(err.getErrorResponse());
            return CopyState.DONE;
        }
    }

    /**
     * Each volume gets its own pass. An ErrorResponseException on one volume does not stop the
     * others, and retryable errors are not logged. The finally block publishes the number of
     * entries kept so far even when the pass fails partway.
     */
    void cleanupStatusDb() {
        for (String volumeUuid : statusDb.getVolumeUuids()) {
            // A one-element array, so the visitor can add to a count this method reads afterwards.
            long[] retryCounter = new long[]{0};
            try {
                long nowMillis = Clock.currentTimeMillis();
                statusDb.countCopyStatuses(volumeUuid,
                                             new CopyStatusCleanupVisitor(this,
                                                                          nowMillis,
                                                                          retryCounter,
                                                                          volumeUuid));
            } catch (ErrorResponseException ex) {
                if (!ErrorClassifier.isRetryableException(ex)) {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "Cannot cleanup copy status "
                                                 + "database of the volume %s due to: %s", volumeUuid,
                                 ex.getMessage());
                }
            } catch (Throwable t) {
                FatalErrorHandler.handle(t);
            } finally {
                jobsInDatabaseMetric.set(volumeTag(volumeUuid), retryCounter[0]);
            }
        }
    }

    synchronized public void clearVolumeRecords(String volumeOwnerUuid, String volumeUuid)
            throws ErrorResponseException {
        // The volume's metric is reset to zero only after the visitor pass returns without an
        // exception.
        statusDb.countCopyStatuses(volumeUuid,
                                   new CopyStatusVisitorAdapter(this, volumeUuid));
        jobsInDatabaseMetric.set(volumeTag(volumeUuid), 0);
    }

    /**
     * Detaches the job from its worker, raises its retry counter and sets the next attempt time.
     * requeueExpiredJobs resubmits the job once isRetryDue reports true.
     */
    public void scheduleRetry(CopyworkerJob job) {
        assert job.getSource()        != null
            && job.getTarget()        != null;

        endJob(job);

        long delayToRetry = retryDelay(job.getRetryCounter().incrementAndGet());
        job.scheduleRetry(Clock.currentTimeMillis() + delayToRetry,
                          CopyStatusType.FAILED_RETRY);
    }

    private static long retryDelay(long retries) {
        // The power is truncated before it is multiplied. Retries 1, 2, 3 give 1, 2, 3 times 2000
        // ms, that is 2, 4, 6 s. Retries 10 gives 57 × 2000 = 114000 ms, capped to 60000.
        return Math.min((long)Math.pow(retryBackoffBase.get(), retries)
                       * retryBackoffFactor.getInMs(),
                        retryBackoffMaximum.getInMs());
    }

    private static String volumeTag(String volumeUuid) {
        return volumeUuidPrefix + volumeUuid;
    }


    public boolean isEmpty() {
        return jobsById.isEmpty();
    }

    /**
     * Cancellation is sent to the worker, or done locally, first; then the job's chunking is
     * cancelled. A chunking failure is only logged.
     */
    public void cancelJobById(String copyId) {
        CopyworkerJob job = getJob(copyId);
        if (job != null) {
            sendCancel(job);
            try {
                job.cancel();
            } catch (ErrorResponseException ex) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Could not cancel copy job chunking for %s due to %s",
                               job.getCopyId(), ex.getMessage());
            }
        }
    }

    void clearJobs() {
        jobsById.clear();
    }

    boolean sendCancel(CopyworkerJob job) {
        // An unassigned job is cancelled locally through handleResult and counts as success.
        String targetServiceUuid = job.getServiceUuid();
        if (targetServiceUuid == null) {
            cancelJob(job, "Cancelled copy job upon cancel request");
            return true;
        }
        COPYWORKERServiceClient client = copyWorkerClients.getClient(targetServiceUuid);
        try {
            // Returns the worker's own answer on whether the cancel succeeded.
            return client.cancelCopy(COPYWORKER.CancelCopyRequest.newBuilder()
                                     .setCopyId(job.getCopyId()).build())
                    .getSuccessfulCancel();
        } catch (PBRPCException ex) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                       "Unable to cancel copytask %s on copyworker %s, reason: \"%s\"",
                       job.getCopyId(), job.getServiceUuid(), ex);
            // When the RPC fails, the job is cancelled locally anyway, and false is returned for
            // the caller's tally.
            cancelJob(job, "Failed to cancel on worker: " + job.getServiceUuid()
                    + " : " + ex);
            return false;
        }
    }

    public void cancelJobsWithPrefix(String copyIdPrefix) {
        int jobCount = 0, failedToCancel = 0;
        // Walks the concurrent map without the lock and cancels every job whose copy id starts
        // with the prefix.
        for (Iterator it = jobIterator(); it.hasNext();) {
            CopyworkerJob job = (CopyworkerJob) it.next();
            if (!job.getCopyId().startsWith(copyIdPrefix)) {
                continue;
            }
            jobCount++;
            if (!sendCancel(job)) {
                failedToCancel++;
            }
            try {
                // Also cancel the chunking of the job.
                job.cancel();
            } catch (ErrorResponseException ex) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Could not cancel copy job chunking for %s due to %s",
                               job.getCopyId(), ex.getMessage());
            }
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "Canceled %d Copyworker jobs "
                                           + "(%d unsuccesfully) for the copy id prefix %s",
                       jobCount, failedToCancel, copyIdPrefix);
    }

    synchronized public void assignService(CopyworkerJob job,
                                           String serviceUuid) throws ErrorResponseException {
        // The assignment to the service is stored in the database.

        assert jobsById.get(job.getCopyId()) == null
                || jobsById.get(job.getCopyId()) == job
                : job + " vs " + jobsById.get(job.getCopyId());

        // The job must be unassigned and either unregistered by id or registered as this same
        // object.
        assert job.getServiceUuid() == null : job;
        job.assignService(serviceUuid);
        assert job.getServiceUuid().equals(serviceUuid) : job;
        serviceUuidToJobs.put(serviceUuid, job);
        // The store gets the worker assignment only after the in-memory index is updated.
        statusDb.enqueueCopy(job.getVolumeUuid(), job.getCopyId(), job.getServiceUuid());
    }


    /**
     * A RETRY result is turned into a backoff. DONE and RETRY both tell the scheduler that the
     * worker's slot and the job's copy length are released, using the serviceUuid argument because
     * scheduleRetry clears the job's own.
     */
    @Override
    public void onCopyResult(CopyworkerJob job, COPYWORKER.CopyResult result, String serviceUuid) {
        CopyState state = handleResult(job, result, serviceUuid);
        if (state == CopyState.RETRY) {
            scheduleRetry(job);
        }
        if (state != CopyState.IN_PROGRESS) {
            this.copyScheduler.handleCopyFinished(serviceUuid, job.getCopyLength());
        }
    }

    /**
     * Starts polling the copyworkers and the periodic cleanup of the
     * copy status database.
     */
    public void start() {
        // The poller is built before polling is scheduled.
        poller = new CopyStatusPoller(copyWorkerClients, this, copyScheduler);
        this.schedulePolling();
        this.scheduleCleanup();
    }

    /**
     * Stops the polling and the periodic cleanup.
     */
    public void stop() {
        if (cleanupFuture != null) {
            // cancel(false) lets a pass that is already running finish.
            cleanupFuture.cancel(false);
            cleanupFuture = null;
        }
        if (pollFuture != null) {
            poller.stop();
            pollFuture.cancel(false);
            pollFuture = null;
        }
    }
}
