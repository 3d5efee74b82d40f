/*
 * Schedules copy jobs onto copy worker services that have free slots, and keeps jobs that find no
 * slot in a shared concurrent backlog queue. Jobs enter through scheduleCopy, which builds a job
 * id and then either starts a task from the multipart factory or submits a CopyworkerJob to
 * startJob. startJob picks a service from the slot pool, assigns it through the CopyDispatcher and
 * starts the copy; jobs that touch an external cloud location are first handed to a CopyStartTask
 * on the maintenance executor. dispatchBacklog and handleCopyFinished take jobs back off the
 * backlog, while slot reports and volume events update the slot pool, the dispatcher, the status
 * page and the per-volume metrics.
 */
package com.peldavik.metadata.copy;

import static com.peldavik.proto.Metrics.MetricDescription.Unit.MILLISECONDS;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.COPYWORKER.CopyLocation;
import com.peldavik.proto.COPYWORKER.CopyResult;
import com.peldavik.proto.COPYWORKER.CopyworkerSlots;
import com.peldavik.proto.COPYWORKER.StartCopyResponse;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.MRCDATAMODEL.FileLayout;
import com.peldavik.proto.RPC.ErrorType;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CopyScheduler implements CopySlotListener {

    /**
     * Separates the client copy id from the rest of a job id; scheduleCopy asserts that copyId
     * never contains it, so the id's first field can be split off.
     */
    final static String fieldSeparator = ";";
    /**
     * Separates the source part (the source key followed by pathAt) from the target key in a job
     * id.
     */
    private final static String locationSeparator = "|";

    /**
     * Serves as both the initial delay and the fixed delay of the backlog tick task, with a
     * default of 10 seconds.
     */
    private final static TimeConstant backlogInterval = new TimeConstant(
            "copyScheduler.scheduleBacklogInterval", 10, TimeUnit.SECONDS);
    /**
     * Upper bound on queue polls in one dispatchBacklog pass; polls that hit cancelled or requeued
     * jobs count toward it too.
     */
    private final static IntegerConstant backlogBatchSize = new IntegerConstant(
            "copyScheduler.backlogBatchSize", 100000);
    public final static CounterMetric deletedLocationAccessMetric = new CounterMetric(
            "/copydispatcher/deleted_external_location_access", NO_UNIT,
            "Number of accesses to deleted external location");

    /**
     * Per-volume backlog count under the label "volume-uuid=<id>". requeueJob increments it, and
     * it is decremented when a non-cancelled job is taken off the queue.
     */
    private static final Metric copyBacklogMetric = new Metric(
            "/copyworker_scheduler/copy_backlog", NO_UNIT,
            "Number of copy jobs waiting for copy worker service execution slot");

    /**
     * Incremented once for each pass that found jobs queued but started none of them.
     */
    private static final Counter2 zeroDispatchLoopsMetric = new Counter2(
            "/copyworker_scheduler/zero_job_dispatch_loops", NO_UNIT,
            "Number of times copy scheduler could not schedule any copy job");

    final static GaugeMetric lastDispatchTimeMetric = new GaugeMetric(
            "/copyworker_scheduler/last_job_dispatch_ts", MILLISECONDS,
            "Last copy job dispatch timestamp");

    /**
     * Backlog of jobs waiting for a free slot. It is a ConcurrentLinkedQueue, so polls and adds
     * from different callers need no extra locking.
     */
    final Queue jobQueue;
    /**
     * jobRunner and statusStore are package-private because CopyStartCallback calls them directly.
     */
    final CopyDispatcher jobRunner;
    final CopyworkerSlotPool statusStore;
    final CopyWorkerClientPool workerPool;
    private final ScheduledExecutorService executor;
    private final CopyDispatcherStatusPage tracker;
    private final MultipartCopyFactory jobFactory;
    private final CopyStatusStore dispatchState;
    private final MaintenanceTaskExecutor dispatchExecutor;

    /**
     * Null until start() runs; shutdown() checks for that.
     */
    private ScheduledFuture scheduledTask;

    public CopyScheduler(CopyworkerSlotPool statusStore,
                         CopyWorkerClientPool workerPool,
                         ScheduledExecutorService executor,
                         MultipartCopyFactory jobFactory,
                         MaintenanceTaskExecutor dispatchExecutor,
                         CopyStatusStore dispatchState) {

        this.statusStore = statusStore;
        this.workerPool = workerPool;
        this.jobFactory = jobFactory;
        this.executor = executor;
        this.jobQueue = new ConcurrentLinkedQueue();
        this.dispatchState = dispatchState;
        // Builds its own CopyDispatcher on the same executor, then a status page over that
        // dispatcher and the slot pool.
        this.jobRunner = new CopyDispatcher(executor, dispatchState, workerPool, this, dispatchExecutor);
        this.tracker = new CopyDispatcherStatusPage(jobRunner, statusStore);
        this.dispatchExecutor = dispatchExecutor;
    }

    /**
     * Creates a scheduler with the given dispatcher and without a status page.
     */
    CopyScheduler(CopyworkerSlotPool statusStore,
                  CopyWorkerClientPool workerPool,
                  ScheduledExecutorService executor,
                  MultipartCopyFactory jobFactory,
                  MaintenanceTaskExecutor dispatchExecutor,
                  CopyStatusStore dispatchState,
                  CopyDispatcher jobRunner) {

        this.statusStore = statusStore;
        this.workerPool = workerPool;
        this.jobFactory = jobFactory;
        this.executor = executor;
        this.jobQueue = new ConcurrentLinkedQueue();
        this.dispatchState = dispatchState;
        this.jobRunner = jobRunner;
        this.dispatchExecutor = dispatchExecutor;
        // getTracker returns null for an instance built this way, and both onRegistryUpdate and
        // onVolumeDeleted dereference the tracker.
        this.tracker = null;
    }

    public void start() {

        // The tick task first runs one interval after start, and each later run begins one
        // interval after the previous run ends, so runs never overlap.
        this.scheduledTask = executor.scheduleWithFixedDelay(
                new BacklogTickTask(this),
                backlogInterval.getInS(), backlogInterval.getInS(), TimeUnit.SECONDS);

        jobRunner.start();
    }

    /**
     * Stops the copy scheduler.
     */
    public void shutdown() {

        // Cancelling without interruption lets a run already in progress complete.
        if (scheduledTask != null) {
            // shutdown the ticker task
            scheduledTask.cancel(/*mayInterruptIfRunning=*/false);
        }

        jobRunner.stop();
    }

    /**
     * Takes up to backlogBatchSize jobs off the backlog and starts each one on a service with a
     * free slot.
     */
    void dispatchBacklog() {

        // jobs is the queue size when the pass begins; it is used only to tell an empty backlog
        // from one in which nothing could start.
        int count = 0, jobs = jobQueue.size(), started = 0;

        // The batch bound also ends the loop when no slot is free. A requeued job goes to the tail
        // of the queue and would otherwise be polled again without end.
        while (count < backlogBatchSize.get()) {
            count++;
            CopyworkerJob job = (CopyworkerJob) jobQueue.poll();
            if (job == null) {
                // queue is empty
                break;
            }

            // Cancelled jobs are dropped from the queue rather than requeued.
            if (job.getCopyStatus() == CopyResult.CopyStatusType.CANCELLED) {
                continue;
            }

            String volumeId = job.getVolumeUuid();
            // Decremented before the slot check; if requeueJob then runs it increments the count
            // again, so the count is unchanged.
            copyBacklogMetric.decrement("volume-uuid=" + volumeId);

            String copyWorkerId = statusStore.selectService(job.getCopyLength());
            if (Strings.isNullOrEmpty(copyWorkerId)) {
                // no free copy worker service, put the job back
                requeueJob(job);
                continue;
            }

            started++;
            // mustStart is true because the job has already waited in the backlog, so it skips the
            // dispatcher check and takes the selected service.
            startJob(job, /*mustStart=*/true, copyWorkerId);
        }

        // For example, three queued jobs that are all requeued for lack of slots count one
        // zero-dispatch loop, while an empty queue counts none.
        if (jobs > 0 && started == 0)  {
            zeroDispatchLoopsMetric.add(1);
        }
    }

    /**
     * Submits a copy job.
     */
    public void submitJob(CopyworkerJob job) {

        // A fresh job has mustStart false and no service, so it goes through jobRunner.dispatch
        // unless it has retries.
        startJob(job, /*mustStart=*/false, null);
    }

    /**
     * Ends the job in the dispatcher before putting it at the tail of the backlog.
     * CopyStartCallback also calls this when a worker rejects a job.
     */
    final void requeueJob(CopyworkerJob job) {

        jobRunner.endJob(job);

        String volumeId = job.getVolumeUuid();
        copyBacklogMetric.increment("volume-uuid=" + volumeId);

        jobQueue.add(job);
    }

    /**
     * Called when a copy on a service is over. The freed slot goes straight to the next backlog
     * job if there is one; otherwise it is returned to the pool through registerService.
     */
    public void handleCopyFinished(String serviceId, long copyLength) {

        assert serviceId != null;

        statusStore.resetIfIdle(serviceId);

        CopyworkerJob queuedJob = (CopyworkerJob) jobQueue.poll();
        // Only one job is polled. A cancelled job is dropped, and the slot is registered again
        // instead of being offered to the job behind it.
        if (queuedJob != null && queuedJob.getCopyStatus() != CopyResult.CopyStatusType.CANCELLED) {
            String volumeId = queuedJob.getVolumeUuid();
            copyBacklogMetric.decrement("volume-uuid=" + volumeId);

            // The job has already waited in the backlog, so it skips the dispatch check and takes
            // this service directly.
            startJob(queuedJob, /*mustStart=*/true, serviceId);
        } else {
            // no queued copy job for this service, register it as ready again
            statusStore.registerService(serviceId, copyLength);
        }
    }

    /**
     * Starts a copy job on a copy worker service, or puts it into the backlog
     * if no service is available.
     *
     * @param job the copy job to start
     * @param mustStart whether the job skips the dispatch check
     * @param copyWorkerId the service to run the job on, or null to select one
    **/
    private void startJob(CopyworkerJob job, boolean mustStart,
            String copyWorkerId) {

        String serviceId;
        try {
            // A job whose task can no longer run gives back any slot it was handed and is dropped
            // without being requeued.
            if (!job.getTask().isRunnable()) {
                // the task must not run anymore
                if (copyWorkerId != null) {
                    statusStore.registerService(copyWorkerId, job.getCopyLength());
                }
                return;
            }

            // With mustStart false and no retries, the dispatcher decides; when dispatch returns
            // false, startJob ends here without taking a slot.
            if (!mustStart && !job.hasRetries() && !jobRunner.dispatch(job)) {
                // Jobs with retries will always jump the queue
                return;
            }

            if (copyWorkerId == null) {
                // might have space in some already running copy worker service
                copyWorkerId = statusStore.selectService(job.getCopyLength());
            }

            if (copyWorkerId == null) {
                // no free copy worker service, put the job into the backlog
                requeueJob(job);
                return;
            }
            serviceId = copyWorkerId;

            // The job must not be pollable yet; CopyStartCallback sets that only after the worker
            // reports the copy as in progress.
            assert !job.isPollable() : job;
            jobRunner.assignService(job, serviceId);

        } catch (ErrorResponseException ex) {
            // On failure, any slot already chosen is returned to the pool, the job is removed from
            // the dispatcher and the error is passed to the job's transaction context.
            if (copyWorkerId != null) {
                statusStore.registerService(copyWorkerId, job.getCopyLength());
            }
            jobRunner.removeJob(job);
            job.getTransactionContext().onFailure(ex.getErrorResponse());
            return;
        }
        assert serviceId != null;
        // serviceId always equals copyWorkerId at this point; both are passed on.
        startCopyRpc(job, copyWorkerId, serviceId);
    }

    /**
     * Prepares an RpcControl whose response handler is a CopyStartCallback for the chosen service,
     * then runs the job through executeCopy with a StartCopyCallback that carries that control.
     */
    private void startCopyRpc(final CopyworkerJob job,
                              String copyWorkerId, String serviceId) {

        final RpcControl control = new RpcControl(StartCopyResponse.getDefaultInstance());
        control.setDefaultExecutorListener(new CopyStartCallback(
            this, job, serviceId));

        executeCopy(job, new StartCopyCallback(
            this, copyWorkerId, job, control));
    }

    /**
     * Either invokes the callback at once or hands the job to the maintenance executor as a
     * CopyStartTask.
     */
    private void executeCopy(CopyworkerJob job, Callback callback) {

        // jobs without an external cloud location start right away
        if (!job.getSource().hasExternalCloudLocationId() &&
            !job.getTarget().hasExternalCloudLocationId()) {
             // The callback runs synchronously on the caller's thread with a null result.
             callback.onSuccess(null);
             return;
        }

        ByteString externalLocationUuid;
        boolean isCopyInbound;
        ByteString volumeUuid;
        // Only one end is expected to be external: the other end is asserted to be a Peldavik
        // location, and its volume is passed to the task.
        if (job.getSource().hasExternalCloudLocationId()) {
            // copy OUT (of the cloud)
            externalLocationUuid =
                    job.getSource().getExternalCloudLocationIdBytes();
            isCopyInbound = true;
            assert job.getTarget().hasLocationPeldavik();
            volumeUuid = job.getTarget().getLocationPeldavik().getVolumeBytes();

        } else {
            // copy IN (to the cloud)
            externalLocationUuid =
                    job.getTarget().getExternalCloudLocationIdBytes();
            isCopyInbound = false;
            assert job.getSource().hasLocationPeldavik();
            volumeUuid = job.getSource().getLocationPeldavik().getVolumeBytes();
        }

        // scheduleCopy sets the queue entry before it submits a job, so jobs created there meet
        // this assertion.
        assert job.getQueueEntry() != null;
        dispatchExecutor.execute(new CopyStartTask(this, job, volumeUuid, externalLocationUuid, callback, isCopyInbound));
    }

    /**
     * Returns a copy of the location with the external location's access keys written into its S3
     * bucket or Azure container. Protobuf messages are immutable, so the location passed in is
     * left unchanged.
     */
    static CopyLocation
            applyExternalCredentials(CopyLocation location,
            ExternalStorageLocation externalLocation) {

        switch (externalLocation.getLocationType()) {
            case S3:
                location = location.toBuilder()
                    .setLocationS3Bucket(
                        location.getLocationS3Bucket().toBuilder()
                            .setAccessKeyIdBytes(
                                externalLocation.getS3().getAccessKeyIdBytes())
                            .setAccessKeySecretBytes(
                                externalLocation.getS3().getAccessKeySecretBytes()))
                    .build();
                break;

            case AZURE:
                location = location.toBuilder()
                        .setLocationAzureContainer(
                            location.getLocationAzureContainer().toBuilder()
                                .setAccessKeyBytes(
                                    externalLocation.getAzure().getAccessKeyBytes()))
                    .build();
                break;

            // Other location types fail the assertion; with assertions disabled, the location is
            // returned unchanged.
            default:
                assert false : "Unexpected external location type "+externalLocation.getLocationType();
        }

        return location;
    }

    /**
     * Registers the volume's accessor and adds the volume to the status page and the last-dispatch
     * gauge, keyed by its UUID decoded as UTF-8.
     */
    public void onRegistryUpdate(VolumeBackend volume) {

        lastDispatchTimeMetric.counter(volume.getVolumeUuid().toStringUtf8());
        tracker.addVolume(volume.getVolumeUuid().toStringUtf8());
        dispatchState.registerAccessor(volume);
    }

    public void onVolumeDeleted(String volumeID) {

        dispatchState.unregisterVolume(volumeID);
        tracker.removeVolume(volumeID);
        lastDispatchTimeMetric.remove(volumeID);
        // The backlog label is set to 0 rather than removed.
        copyBacklogMetric.set("volume-uuid=" + volumeID, 0);
    }

    /**
     * Reads the same "volume-uuid=" label that requeueJob and the dequeue paths update, and
     * narrows the value to int.
     */
    public int getBacklogCount(String volumeUuid) {
        return (int) copyBacklogMetric.get("volume-uuid=" + volumeUuid);
    }

    public void onVolumeAvailable(String copyWorkId) {
        jobRunner.cancelJobById(copyWorkId);
    }

    public void onVolumeStopped(String copyWorkId, String volDcexId) throws ErrorResponseException {
        // Only volDcexId is passed on, and the dispatcher uses it as a job id prefix.
        jobRunner.cancelJobsWithPrefix(volDcexId);
    }

    public void onVolumeFailed(String copyWorkId, String volDcexId) throws ErrorResponseException {
        jobRunner.clearVolumeRecords(volDcexId, copyWorkId);
    }

    /**
     * Schedules a copy operation on a copy worker service. The copy job may
     * or may not start immediately, depending on the backlog and on the free
     * slots of the copy worker services.
     *
     * @param xctx context/transaction
     * @param accessCtx user + client info for this operation
     * @param message descriptive string of this copy operation
     * @param copyId id of the client job related to this copy procedure
     * @param pathAt path part of the resulting job id
     * @param copySrc source location
     * @param copyTgt target location
     * @param totalCopyLength number of bytes to copy
     * @param isRetry whether this is a retry of an earlier copy operation
     * @param layout file layout passed to the copy task factory
     * @param callback notified about the result
     * @return the id of the scheduled job
    **/
    public String scheduleCopy(
        MetadataRequests xctx,
        AccessContext accessCtx,
        String message,
        String copyId,
        String pathAt,
        CopyLocation copySrc,
        CopyLocation copyTgt,
        long totalCopyLength,
        boolean isRetry,
        FileLayout layout,
        Callback callback) throws ErrorResponseException {

        // Both checks apply only when assertions are enabled; the second keeps the copy id's field
        // separator out of copyId.
        assert totalCopyLength >= 0;
        assert !copyId.contains(fieldSeparator);

        // For example, copyId "c1", pathAt "/a", a Peldavik source with file id 42 and an S3
        // target object "obj" give "c1;42/a|obj". An unknown location type throws here, before any
        // job is created.
        String jobId = buildCopyId(copyId, pathAt, copySrc, copyTgt);

        CopyTask copyTask = jobFactory.createCopyTask(xctx, jobId, accessCtx, message,
                copySrc, copyTgt, totalCopyLength, dispatchState, this, layout, callback);
        // A task returned by the factory is started directly and never enters the backlog; retries
        // are expected only on the single-job path.
        if (copyTask != null) {
            assert !isRetry;
            copyTask.start();

        } else {
            CopyworkerJob job = new CopyworkerJob(
                    jobId, message, accessCtx, copySrc, copyTgt,
                    callback, 0, totalCopyLength, isRetry, false);

            // executeCopy later asserts this queue entry for jobs that touch an external location.
            job.setQueueEntry(xctx);

            submitJob(job);
        }

        return jobId;
    }

    /**
     * Reduces a location to its key in job ids: the file id in decimal for a Peldavik location,
     * the object name for S3 and the blob name for Azure.
     */
    private static String locationKey(CopyLocation location) throws ErrorResponseException {
        if (location.hasLocationPeldavik()) {
            return String.valueOf(location.getLocationPeldavik().getFileId());
        } else if (location.hasLocationS3Bucket()) {
            return location.getLocationS3Bucket().getObjectName();
        } else if (location.hasLocationAzureContainer()) {
            return location.getLocationAzureContainer().getBlobName();
        } else {
            // Any other location type is rejected with INVALID_ARGUMENTS.
            throw new ErrorResponseException(ErrorType.INVALID_ARGUMENTS,
                "Unknown copy location type for %s", location);
        }
    }

    static String buildCopyId(String copyId, String pathAt,
            CopyLocation copySrc, CopyLocation copyTgt) throws ErrorResponseException {

        final String srcKey = locationKey(copySrc);
        final String dstKey = locationKey(copyTgt);
        return joinCopyId(copyId, pathAt, srcKey, dstKey);
    }

    private static String joinCopyId(String copyId, String pathAt,
            String srcObject, String tgtObject) {
        // No separator is placed between srcObject and pathAt, so pathAt directly follows the
        // source key.
        return copyId + fieldSeparator + srcObject + pathAt + locationSeparator + tgtObject;
    }

    /**
     * Builds a job id without a path part.
     *
     * @return jobId without pathAt
     */
    static String buildCopyIdNoSuffix(String copyId,
                                   String srcPath, String dstPath) {

        // For example, ("c1", "src", "dst") gives "c1;src|dst".
        return joinCopyId(copyId, "", srcPath, dstPath);
    }
    /**
     * Reports the free slots of a copy worker service.
    **/
    private void reportSlots(String copyWorkerId, CopyworkerSlots slots) {

        statusStore.updateSlots(copyWorkerId, slots);
    }

    /**
     * Slot reports from copy workers are passed straight to the slot pool.
     */
    @Override
    public void onSlotsReported(String copyWorkerId, CopyworkerSlots slots) {

        reportSlots(copyWorkerId, slots);
    }

    /**
     * @return the page which prints the dispatcher status
     */
    public CopyDispatcherStatusPage getTracker() {
        // Null when the scheduler was built with the constructor that takes a dispatcher.
        return tracker;
    }
}
