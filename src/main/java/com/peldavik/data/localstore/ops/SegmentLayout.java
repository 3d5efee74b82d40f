/*
 * Keeps per-device storage bookkeeping: it turns failures from file operations into RPC error
 * responses and counts them, and it records read, write, delete, latency, busy-time and stall
 * metrics. Most metrics are static definitions shared by all instances, and the constructor binds
 * a handle for each one under the device path as the key. removeMetrics drops those same keys, so
 * the two lists must stay in step. A concurrent set of file names tracks which files are open and
 * drives the open-files gauge. Each error branch in toErrorResponse picks its own counters, log
 * level and response type.
 */
package com.peldavik.data.localstore.ops;

import static com.peldavik.foundation.logging.Logging.LEVEL_ERROR;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logError;
import static com.peldavik.foundation.logging.Logging.logMessage;
import static com.peldavik.proto.RPC.ErrorType.DEVICE_FULL;
import static com.peldavik.proto.RPC.ErrorType.DEVICE_IO_ERROR;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_EROFS;
import static com.peldavik.rpc.ErrorResponses.fromInternalError;
import static com.peldavik.rpc.ErrorResponses.fromThrowable;
import static com.peldavik.rpc.ErrorResponses.getErrorResponse;
import static com.peldavik.rpc.ErrorResponses.objectChecksumMismatch;
import static com.peldavik.rpc.ErrorResponses.storageError;
import static com.peldavik.rpc.ErrorResponses.storageErrorWithErrno;

import com.peldavik.bridge.PlatformException;
import com.peldavik.data.metadata.ChecksumException;
import com.peldavik.data.localstore.CommitIdMismatchException;
import com.peldavik.data.metadata.FileDeleteException;
import com.peldavik.data.metadata.FileLoadException;
import com.peldavik.foundation.ChecksumMismatchException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FrameFormatException;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.scheduler.SchedulingLatencyProvider;
import com.peldavik.health.HostMetricsCollector;
import com.peldavik.metrics.BusyTimeMetric;
import com.peldavik.metrics.BusyTimeTracker;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetric;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.RPC;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/*
 * This class contains storage-specific operations around devices on which data is stored
 * that is used by the data service, e.g. error handling.
 */
public class SegmentLayout implements SchedulingLatencyProvider {
    /**
     * Each static metric below is one definition shared by every instance; the constructor takes a
     * handle from it under devicePath, and removeMetrics removes that same key.
     */
    private static final Metric openFiles =
            new GaugeMetric(
                    "/osd/storage/open_files", MetricDescription.Unit.NO_UNIT, "number of open "
                    + "files in the storage stage");
    private static final Metric crcErrors =
            new CounterMetric(
                    "/osd/storage/crc_error", MetricDescription.Unit.NO_UNIT, "CRC errors while "
                    + "accessing data on device");
    private final Counter crcErrorsHandle;
    private static final Metric fileMetadataErrors =
            new CounterMetric(
                    "/osd/storage/file_metadata_error", MetricDescription.Unit.NO_UNIT, "CRC or "
                    + "framing errors while accessing internal file metadata on device");
    private final Counter fileMetadataErrorsHandle;
    private static final CounterMetric ioErrors = new CounterMetric("/osd/storage/io_error",
            MetricDescription.Unit.NO_UNIT, "IO errors on a device");
    private final Counter ioErrorsHandle;
    private static final Metric internalIoErrors =
            new CounterMetric(
                    "/osd/storage/internal_io_error", MetricDescription.Unit.NO_UNIT, "Internal IO"
                    + " errors on data access");
    private final Counter internalIoErrorsHandle;
    private static final Metric readOnlyFilesystemErrors =
            new CounterMetric(
                    "/osd/storage/read_only_filesystem_error", MetricDescription.Unit.NO_UNIT,
                    "Internal IO errors on data access");
    private final Counter readOnlyFilesystemErrorsHandle;
    private static final Metric noSpaceErrors =
            new CounterMetric(
                    "/osd/storage/no_space", MetricDescription.Unit.NO_UNIT, "No space left on a "
                    + "device");
    private final Counter noSpaceErrorsHandle;
    private static final Metric fdExhaustedErrors =
            new CounterMetric(
                    "/osd/storage/fd_exhausted", MetricDescription.Unit.NO_UNIT,
                    "Cannot create file descriptors (too many open " + "files)");
    private final Counter fdExhaustedErrorsHandle;
    private static final Metric dataRead = new CounterMetric("/osd/storage/data_read",
            MetricDescription.Unit.BYTES, "Total data read (any purpose)");
    private final Counter dataReadHandle;
    private static final Metric readOperations = new CounterMetric("/osd/storage/read_operations",
            MetricDescription.Unit.NO_UNIT, "Total data write operations");
    private final Counter readOperationsHandle;
    private static final Metric dataReadScrub = new CounterMetric("/osd/storage/data_read_scrub",
            MetricDescription.Unit.BYTES, "Total data read for scrubbing");
    private final Counter dataReadScrubHandle;
    private static final Metric dataReadMaintenance = new CounterMetric("/osd/storage/data_read_maintenance",
        MetricDescription.Unit.BYTES, "Total data read by maintenance operations");
    private final Counter dataReadMaintenanceHandle;
    private static final Metric dataWrittenMaintenance = new CounterMetric("/osd/storage/data_written_maintenance",
        MetricDescription.Unit.BYTES, "Total data written by maintenance operations");
    private final Counter dataWrittenMaintenanceHandle;
    private static final CounterMetric dataWritten = new CounterMetric("/osd/storage/data_written",
            MetricDescription.Unit.BYTES, "Total data written");
    private final Counter dataWrittenHandle;
    private static final Metric writeOperations = new CounterMetric("/osd/storage/write_operations",
            MetricDescription.Unit.NO_UNIT, "Total data write operations");
    private final Counter writeOperationsHandle;
    private static final Metric deleteOperations =
            new CounterMetric(
                    "/data/storage/delete_operations", MetricDescription.Unit.NO_UNIT,
                    "Total delete operations");
    private final Counter deleteOperationsHandle;
    /**
     * The Counter3 metrics here and below are used straight from the static field with no
     * devicePath handle, so their counts are class-wide and removeMetrics leaves them alone.
     */
    private static final Counter3 quotaLimitExceeded =
            new Counter3(
                    "/osd/storage/quota_limit_exceeded", MetricDescription.Unit.NO_UNIT, "An "
                    + "append write failed because the users quota limit has been exceeded.");
    private static final Counter3 concurrentInitialFastWrite =
            new Counter3(
                    "/data/storage/concurrent_initial_fast_write", MetricDescription.Unit.NO_UNIT,
                    "An initial fast write failed because of another " + "preceding initial fast " +
                            "write.");
    /**
     * Busy time is tracked through a BusyTimeTracker fetched with getOrCreate rather than through
     * a counter handle; removeMetrics does not remove its entry.
     */
    private static final BusyTimeMetric deviceBusyTime =
            new BusyTimeMetric("/osd/storage/busy_time", "Total device busy time");
    private static final LatencyMetric write4kLatency =
            new LatencyMetric(
                    "/osd/storage/4k_write_latency", "Latency of 4k write operations",
                    LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
    private final LatencyMetricInstance write4kLatencyHandle;
    private static final LatencyMetric read4kLatency =
            new LatencyMetric(
                    "/osd/storage/4k_read_latency", "Latency of 4k read operations",
                    LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
    private final LatencyMetricInstance read4kLatencyHandle;
    private static final Metric truncateExtendRepairs =
            new CounterMetric(
                    "/osd/storage/truncate_extend_repair", MetricDescription.Unit.NO_UNIT,
                    "Repair of missed truncate extend epochs.");
    private final Counter truncateExtendRepairsHandle;
    private static final Metric scrubCrcErrors =
            new CounterMetric(
                    "/osd/storage/scrub_crc_error", MetricDescription.Unit.NO_UNIT, "CRC errors "
                    + "while scrubbing data on device");
    private final Counter scrubCrcErrorsHandle;
    private static final Metric wrongCrcReceived =
            new CounterMetric(
                    "/osd/storage/wrong_crc_received", MetricDescription.Unit.NO_UNIT, "CRC errors"
                    + " in data to be written");
    private final Counter wrongCrcReceivedHandle;
    private static final LatencyMetric deviceReadLatency =
            new LatencyMetric(
                    "/osd/storage/device_read_latency", "Total latency of all device read "
                    + "operations for a read request", LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
    private final LatencyMetricInstance deviceReadLatencyHandle;
    private static final LatencyMetric deviceWriteLatency =
            new LatencyMetric(
                    "/osd/storage/device_write_latency", "Total latency of all device write " +
                    "operations for a write request (w/o sync_range)",
                    LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
    private final LatencyMetricInstance deviceWriteLatencyHandle;
    private static final LatencyMetric deviceTruncateLatency =
            new LatencyMetric(
                    "/data/storage/device_truncate_latency", "Total latency of all device truncate"
                    + " operations for truncate requests (w/o sync_range)",
                    LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
    private final LatencyMetricInstance deviceTruncateLatencyHandle;
    private static final LatencyMetric deleteInternalLatency = // latency of the actual file delete operation
            new LatencyMetric(
                    "/osd/delete/internalLatency", "latency of the actual file delete operation",
                    LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
    private final LatencyMetricInstance deleteInternalLatencyHandle;
    private static final LatencyMetric fileCloseLatency =
            new LatencyMetric(
                    "/osd/storage/file_close", "Latency of closes of file on disk",
                    LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
    private final LatencyMetricInstance fileCloseLatencyHandle;
    private static final LatencyMetric syncLatency = new LatencyMetric(
            "/osd/storage/sync_latency",
            "total latency of sync operations", LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
    private final LatencyMetricInstance syncLatencyHandle;
    private static final LatencyMetric replicaStateLatency =
            new LatencyMetric(
                    "/osd/storage/get_replica_state_latency", "total latency of get replica state " +
                    "operations", LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
    private final LatencyMetricInstance replicaStateLatencyHandle;
    /**
     * One definition gives two instances, whose keys are the device path plus a priority suffix;
     * see getSchedulingLatency for how a priority picks one.
     */
    private static final LatencyMetric schedulingLatency =
            new LatencyMetric(
                    "/data/io_executor/scheduling_latency", "Latency of requests spend in the IO "
                    + "executor queue, before scheduled for execution.",
                    LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
    private final LatencyMetricInstance schedulingLatencyNormal;
    private final LatencyMetricInstance schedulingLatencyLow;
    private static final Metric stalledThreads =
            new GaugeMetric(
                    "/osd/storage/stalled_threads", MetricDescription.Unit.NO_UNIT, "Incremented "
                    + "whenever a storage thread is stalled for too long, indicator for malfunctioning disks");
    private final Counter stalledThreadsHandle;
    private static final Metric stalledDevices =
            new GaugeMetric(
                    "/osd/storage/stalled_device", MetricDescription.Unit.NO_UNIT, "Incremented"
                    + " whenever all threads of a device are stalled, i.e. the device is unusable");
    private final Counter stalledDevicesHandle;
    private static final Counter3 discardedObjects =
            new Counter3(
                    "/data/object_loader/discarded_objects", MetricDescription.Unit.NO_UNIT,
                    "Number of objects discarded because they were truncated away before they were "
                            + "loaded.");
    private static final Counter3 truncateEpochUpdates =
            new Counter3(
                    "/osd/storage/truncate_epoch_updates", MetricDescription.Unit.NO_UNIT,
                    "Truncate epochs taken over from the primary");
    private static final Counter3 rejectLocalTlog =
            new Counter3(
                    "/data/backup/reject_local_tlog", MetricDescription.Unit.NO_UNIT, "number of "
                    + "times a request is rejected due to a newer truncate log at the backup");

    /**
     * Used only as the "(d:%s)" tag in log lines and error texts, while devicePath is the key for
     * every metric handle.
     */
    private final String deviceId;
    private final String devicePath;
    private final BusyTimeTracker deviceBusyTimeHandle;
    private final Counter openFilesHandle;
    /**
     * Concurrent skip-list set of file names, so registration and lookups from several I/O threads
     * need no extra locking; its size stays in step with openFilesHandle.
     */
    private final Set openFileNames;

    /**
     * Binds every per-device handle once, so later record and timer calls only touch fields and
     * never look up metrics again.
     */
    public SegmentLayout(String deviceId, String devicePath) {
        this.deviceId = deviceId;
        this.devicePath = devicePath;
        this.openFileNames = new ConcurrentSkipListSet<String>();

        this.deviceBusyTimeHandle = deviceBusyTime.getOrCreate(devicePath);
        this.openFilesHandle = openFiles.counter(devicePath);
        this.crcErrorsHandle = crcErrors.counter(devicePath);
        this.fileMetadataErrorsHandle = fileMetadataErrors.counter(devicePath);
        this.ioErrorsHandle = ioErrors.counter(devicePath);
        this.internalIoErrorsHandle = internalIoErrors.counter(devicePath);
        this.readOnlyFilesystemErrorsHandle = readOnlyFilesystemErrors.counter(devicePath);
        this.noSpaceErrorsHandle = noSpaceErrors.counter(devicePath);
        this.fdExhaustedErrorsHandle = fdExhaustedErrors.counter(devicePath);
        this.dataReadHandle = dataRead.counter(devicePath);
        this.readOperationsHandle = readOperations.counter(devicePath);
        this.dataReadScrubHandle = dataReadScrub.counter(devicePath);
        this.dataReadMaintenanceHandle = dataReadMaintenance.counter(devicePath);
        this.dataWrittenMaintenanceHandle = dataWrittenMaintenance.counter(devicePath);
        this.dataWrittenHandle = dataWritten.counter(devicePath);
        this.writeOperationsHandle = writeOperations.counter(devicePath);
        this.deleteOperationsHandle = deleteOperations.counter(devicePath);
        this.truncateExtendRepairsHandle = truncateExtendRepairs.counter(devicePath);
        this.read4kLatencyHandle = read4kLatency.instanceFor(devicePath);
        this.write4kLatencyHandle = write4kLatency.instanceFor(devicePath);
        this.scrubCrcErrorsHandle = scrubCrcErrors.counter(devicePath);
        this.wrongCrcReceivedHandle = wrongCrcReceived.counter(devicePath);
        this.deviceReadLatencyHandle = deviceReadLatency.instanceFor(devicePath);
        this.deviceWriteLatencyHandle = deviceWriteLatency.instanceFor(devicePath);
        this.deviceTruncateLatencyHandle = deviceTruncateLatency.instanceFor(devicePath);
        this.deleteInternalLatencyHandle = deleteInternalLatency.instanceFor(devicePath);
        this.fileCloseLatencyHandle = fileCloseLatency.instanceFor(devicePath);
        this.syncLatencyHandle = syncLatency.instanceFor(devicePath);
        this.replicaStateLatencyHandle = replicaStateLatency.instanceFor(devicePath);
        // The key is the device path with ",priority=normal" or ",priority=low" appended;
        // removeMetrics must build exactly these strings or the entries stay registered.
        this.schedulingLatencyNormal =
                schedulingLatency.instanceFor(devicePath + ",priority=normal");
        this.schedulingLatencyLow = schedulingLatency.instanceFor(devicePath + ",priority=low");
        this.stalledThreadsHandle = stalledThreads.counter(devicePath);
        this.stalledDevicesHandle = stalledDevices.counter(devicePath);
    }

    /**
     * Clears only the two stall gauges, so a device can start a new stall count after recovery
     * while every error and traffic counter keeps its value.
     */
    public void resetStalledCounters() {
        stalledThreadsHandle.reset();
        stalledDevicesHandle.reset();
    }

    /**
     * Removes every key the constructor registered, including both scheduling-latency keys with
     * their priority suffixes; the handle fields still point at the old objects after this call.
     */
    public void removeMetrics() {
        openFiles.remove(devicePath);
        crcErrors.remove(devicePath);
        fileMetadataErrors.remove(devicePath);
        ioErrors.remove(devicePath);
        internalIoErrors.remove(devicePath);
        readOnlyFilesystemErrors.remove(devicePath);
        noSpaceErrors.remove(devicePath);
        fdExhaustedErrors.remove(devicePath);
        dataRead.remove(devicePath);
        readOperations.remove(devicePath);
        dataReadScrub.remove(devicePath);
        dataReadMaintenance.remove(devicePath);
        dataWrittenMaintenance.remove(devicePath);
        dataWritten.remove(devicePath);
        writeOperations.remove(devicePath);
        deleteOperations.remove(devicePath);
        truncateExtendRepairs.remove(devicePath);
        read4kLatency.remove(devicePath);
        write4kLatency.remove(devicePath);
        scrubCrcErrors.remove(devicePath);
        wrongCrcReceived.remove(devicePath);
        deviceReadLatency.remove(devicePath);
        deviceWriteLatency.remove(devicePath);
        deviceTruncateLatency.remove(devicePath);
        deleteInternalLatency.remove(devicePath);
        fileCloseLatency.remove(devicePath);
        syncLatency.remove(devicePath);
        replicaStateLatency.remove(devicePath);
        schedulingLatency.remove(devicePath + ",priority=normal");
        schedulingLatency.remove(devicePath + ",priority=low");
        stalledThreads.remove(devicePath);
        stalledDevices.remove(devicePath);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDevicePath() {
        return devicePath;
    }

    /**
     * Must be paired with stopBusyTimer on the same instance, since enter and exit on the shared
     * tracker bound each busy interval.
     */
    public void startBusyTimer() {
        deviceBusyTimeHandle.enter();
    }

    public void stopBusyTimer() {
        deviceBusyTimeHandle.exit();
    }

    /**
     * Increments the device I/O error counter; toErrorResponse also calls it for metadata-check
     * failures, EIO-like errnos, read-only or denied access, and delete failures.
     */
    public void recordIoErrorCorruption() {
        ioErrorsHandle.increment();
    }

    /**
     * Maps a failure during opName on filename to an ErrorResponse, first counting it and logging
     * it where the branch does so. The instanceof checks run in order, so a type matched early
     * wins over any supertype tested later, such as IOException near the end. RuntimeException and
     * AssertionError are rethrown rather than converted. Any other Throwable falls to the final
     * branch.
     */
    public RPC.RPCHeader.ErrorResponse toErrorResponse(String filename,
                                                       String opName,
                                                       Throwable error) {
        if (error instanceof FileLoadException) {
            // A failed metadata consistency check is logged as a corrupt replica and answered with
            // DEVICE_IO_ERROR carrying the exception text.
            recordIoErrorCorruption();
            logMessage(
                    LEVEL_WARN,
                    this,
                    "(d:%s) Metadata consistency check during %s at file %s failed, replica is " +
                            "considered corrupt: %s",
                    deviceId,
                    opName,
                    filename,
                    String.valueOf(error));
            return getErrorResponse(
                    DEVICE_IO_ERROR,
                    error.toString());
        } else if (error instanceof ChecksumMismatchException) {
            // Checksum and frame errors in internal metadata go to the metadata-error counter, are
            // logged at info level, and come back as a generic storage error.
            recordFileMetadataError();
            logMessage(
                    LEVEL_INFO,
                    this,
                    "(d:%s) CRC mismatch for internal file metadata during %s at file %s: %s",
                    deviceId,
                    opName,
                    filename,
                    String.valueOf(error));
            return storageError(error.toString());
        } else if (error instanceof FrameFormatException) {
            recordFileMetadataError();
            logMessage(
                    LEVEL_INFO,
                    this,
                    "(d:%s) Corrupt frame for internal file metadata during %s at file %s: %s",
                    deviceId,
                    opName,
                    filename,
                    String.valueOf(error));
            return storageError(error.toString());
        } else if (error instanceof CommitIdMismatchException) {
            // The next three branches neither log nor count, and return the matching typed
            // response directly.
            return getErrorResponse(RPC.ErrorType.COMMIT_ID_MISMATCH, error.getMessage());
        } else if (error instanceof ChecksumException) {
            return objectChecksumMismatch(error.getMessage());
        } else if (error instanceof ErrorResponseException) {
            // An ErrorResponseException already holds a finished response, which is passed through
            // unchanged.
            return ((ErrorResponseException) error).getErrorResponse();
        } else if (error instanceof PlatformException) {
            PlatformException pe =
                    (PlatformException) error;
            // The errno picks the branch. For example, errno 28 (ENOSPC) increments the no-space
            // counter, logs a warning and returns DEVICE_FULL built from the throwable.
            int errno = pe.getErrno();
            switch (errno) {
                case 5:   // EIO
                case 61:  // ENODATA
                case 121: // EREMOTEIO
                    // EIO, ENODATA and EREMOTEIO count as device I/O errors; the returned text has
                    // the device, errno, operation and file but not the exception message, which
                    // goes only to the log.
                    recordIoErrorCorruption();
                    logMessage(
                            LEVEL_WARN,
                            this,
                            "(d:%s) Platform IO Error #%d during %s at file %s: %s",
                            deviceId,
                            errno,
                            opName,
                            filename,
                            String.valueOf(error));
                    return getErrorResponse(
                            DEVICE_IO_ERROR,
                            "(d:%s) Platform IO Error #%d during %s at file %s",
                            deviceId,
                            errno,
                            opName,
                            filename);
                case 28:  // ENOSPC
                case 122: // EDQUOT
                    // ENOSPC and EDQUOT share one counter, so a quota hit looks the same as a full
                    // device in this metric.
                    recordNoSpaceError();
                    logMessage(
                            LEVEL_WARN, this, "(d:%s) No space left during %s at file %s: %s", deviceId,
                            opName, filename, String.valueOf(error));
                    return fromThrowable(DEVICE_FULL, error);
                case 13:  // EACCES
                case 30:  // EROFS
                    // EACCES and EROFS both increment the I/O error and read-only counters and
                    // return errno POSIX_ERROR_EROFS, so a permission failure reaches the caller
                    // as a read-only filesystem.
                    recordIoErrorCorruption();
                    recordReadOnlyFilesystemError();
                    logMessage(
                            LEVEL_WARN,
                            this,
                            "(d:%s) Read-only file system during %s at file %s: %s",
                            deviceId,
                            opName,
                            filename,
                            String.valueOf(error));
                    return storageErrorWithErrno(POSIX_ERROR_EROFS, error.toString());
                case 24:  // EMFILE
                    // The log line reads the host-wide open and maximum file counts at the time of
                    // failure; the message has no operation or file name.
                    recordFdExhausted();
                    logMessage(
                            LEVEL_WARN,
                            this,
                            "(d:%s) File descriptor limit exceeded (%d of %d files or sockets " +
                                    "currently open), please adjust system and user limits. " +
                                    "(error: %s)",
                            deviceId,
                            HostMetricsCollector.openFiles.get(),
                            HostMetricsCollector.maxOpenFiles.get(),
                            String.valueOf(error));
                    return storageError(error.toString());
                default:
                    // An errno not listed above is logged but increments no counter, and comes
                    // back as a plain storage error.
                    logMessage(
                            LEVEL_WARN,
                            this,
                            "(d:%s) Unknown IO Error during %s at file %s: %s",
                            deviceId,
                            opName,
                            filename,
                            String.valueOf(error));
                    return storageError(error.toString());
            }
        } else if (error instanceof FileDeleteException) {
            // Delete failures count as device I/O errors and return DEVICE_IO_ERROR; the response
            // includes the exception text, unlike the errno-based I/O branch.
            recordIoErrorCorruption();
            logMessage(
                    LEVEL_WARN, this, "(d:%s) Platform IO Error during %s at file %s: %s", deviceId,
                    opName, filename, String.valueOf(error));
            return getErrorResponse(
                    DEVICE_IO_ERROR,
                    "(d:%s) Platform IO Error %s",
                    deviceId,
                    String.valueOf(error));
        }
        else if (error instanceof IOException) {
            // Reached only by IOException types not matched earlier; counted as internal I/O
            // errors rather than device errors.
            recordInternalIoError();
            logMessage(
                    LEVEL_WARN,
                    this,
                    "(d:%s) IO exception during %s at file %s: %s",
                    deviceId,
                    opName,
                    filename,
                    String.valueOf(error));
            return storageError(error.toString());
        } else if (error instanceof RuntimeException) {
            // Unchecked exceptions and assertion failures go back to the caller instead of
            // becoming a response.
            throw (RuntimeException) error;
        } else if (error instanceof AssertionError) {
            throw (AssertionError) error;
        } else {
            // Any other Throwable, such as a checked exception that is not an IOException, is
            // logged at error level and turned into an internal-error response.
            logError(LEVEL_ERROR, this, error);
            return fromInternalError(error);
        }
    }

    public void recordConcurrentInitialFastWrite() {
        // Class-wide count with no device label; callers record it when a concurrent initial fast
        // write is rejected.
        concurrentInitialFastWrite.increment();
    }


    public void recordQuotaLimitExceeded() {
        // Class-wide count, not split by device, of appends rejected because a quota limit was
        // exceeded.
        quotaLimitExceeded.increment();
    }

    public void recordWrongCrcReceived() {
        // Counts CRC mismatches in incoming write data, which is kept apart from crcErrors for
        // data already on the device.
        wrongCrcReceivedHandle.increment();
    }

    public void recordCrcError() {
        crcErrorsHandle.increment();
    }

    void recordTruncateExtendRepair() {
        // Package-private counter for repairs of missed truncate-extend epochs on this device.
        truncateExtendRepairsHandle.increment();
    }

    public void recordScrubCrcError() {
        // Kept separate from recordCrcError so that CRC failures found by scrubbing can be told
        // apart from those hit by client reads.
        scrubCrcErrorsHandle.increment();
    }

    void recordDiscardedObject() {
        // Adds 1.0 because Counter3 takes a double increment; like the other Counter3 metrics,
        // this count is class-wide.
        discardedObjects.add(1.0);
    }


    void recordRejectLocalTlog() {
        // Class-wide count of requests rejected because of a newer local truncate log.
        rejectLocalTlog.add(1.0);
    }


    /**
     * Counts one operation and size bytes; when the current execution priority is below -1, the
     * bytes also go to the maintenance counter. For example, a 4096-byte write at priority -2 adds
     * 4096 to both data_written and data_written_maintenance, while at priority -1 it adds only to
     * data_written.
     */
    public void recordWrite(long size) {
        writeOperationsHandle.increment();
        dataWrittenHandle.add(size);
        if (ExecutionContext.currentPriority() < -1) dataWrittenMaintenanceHandle.add(size);
    }

    /**
     * Same scheme as recordWrite: one read operation and size bytes, plus the maintenance byte
     * counter when the current priority is below -1.
     */
    public void recordRead(long size) {
        readOperationsHandle.increment();
        dataReadHandle.add(size);
        if (ExecutionContext.currentPriority() < -1) dataReadMaintenanceHandle.add(size);
    }

    /**
     * Goes through recordRead first, so scrub reads also appear in the total read bytes and
     * operations, and in maintenance bytes at low enough priority, before being added to the
     * scrub-only counter.
     */
    void recordScrubRead(long size) {
        recordRead(size);
        dataReadScrubHandle.add(size);
    }

    /**
     * Only deletes that actually removed something are counted; a false argument records nothing.
     */
    public void recordDelete(boolean isDeleted) {
        if (isDeleted) {
            deleteOperationsHandle.increment();
        }
    }

    /**
     * Each getter below starts a timer on this device's histogram; the caller keeps the returned
     * timer to end the measurement.
     */
    public MetricTimer getFileCloseLatency() {
        return fileCloseLatencyHandle.start();
    }

    public MetricTimer getDeleteInternalLatency() {
        return deleteInternalLatencyHandle.start();
    }

    MetricTimer getReplicaStateLatency() {
        return replicaStateLatencyHandle.start();
    }

    public MetricTimer getSyncLatency() {
        return syncLatencyHandle.start();
    }

    /**
     * A negative priority selects the low-priority histogram and zero or above the normal one; for
     * example, -1 goes to low and 0 to normal. This threshold differs from the below -1
     * maintenance check in recordRead and recordWrite.
     */
    @Override
    public MetricTimer getSchedulingLatency(int priority) {
        return priority < 0 ? schedulingLatencyLow.start() : schedulingLatencyNormal.start();
    }

    /**
     * Returns a timer only when length is exactly 4096 bytes and null for every other length, so
     * callers must check for null; a 4096-byte write is timed, an 8192-byte one is not.
     */
    public HistogramTimer getWrite4kLatencyTracker(int length) {
        return isPageSized(length) ? write4kLatencyHandle.start() : null;
    }

    /**
     * Same 4096-byte rule as the write tracker: any other length gives null and no sample is
     * taken.
     */
    public HistogramTimer getRead4kLatencyTracker(int length) {
        return isPageSized(length) ? read4kLatencyHandle.start() : null;
    }

    /**
     * Uses the accumulating timer, matching the metric's meaning of total device time spent on one
     * request, which may cover several device writes.
     */
    public MetricTimer getDeviceWriteLatency() {
        return deviceWriteLatencyHandle.startAccumulatedTimer();
    }

    public MetricTimer getDeviceTruncateLatency() {
        return deviceTruncateLatencyHandle.startAccumulatedTimer();
    }

    public MetricTimer getDeviceReadLatency() {
        return deviceReadLatencyHandle.startAccumulatedTimer();
    }

    /**
     * Set.add returns false for a name already present, so registering the same file twice
     * increments the gauge only once.
     */
    public void registerOpenFile(String fileName) {
        if (openFileNames.add(fileName)) {
            openFilesHandle.increment();
        }
    }

    /**
     * A lookup on the concurrent set only; the gauge is not read.
     */
    public boolean isFileOpen(String fileName) {
        return openFileNames.contains(fileName);
    }

    /**
     * The gauge is decremented before the name is removed; the assert checks that the name was
     * present, but only when assertions are enabled.
     */
    public void unregisterOpenFile(String fileName) {
        openFilesHandle.decrement();
        boolean removed = openFileNames.remove(fileName);
        assert removed;
    }

    /**
     * Adds the given thread count to the stall gauge, which only resetStalledCounters sets back to
     * zero.
     */
    public void recordStalledThread(int numberOfThreads) {
        stalledThreadsHandle.add(numberOfThreads);
    }

    public void recordStalledDevice() {
        stalledDevicesHandle.increment();
    }

    private void recordFdExhausted() {
        fdExhaustedErrorsHandle.increment();
    }

    private void recordReadOnlyFilesystemError() {
        readOnlyFilesystemErrorsHandle.increment();
    }

    private void recordInternalIoError() {
        internalIoErrorsHandle.increment();
    }

    /** Logs a failed file operation that is not reported to a caller. */
    void logFileError(String fileName, String action, Throwable error) {
        // Logs at warning level only: no counter is changed and no response is built, unlike
        // toErrorResponse.
        logMessage(LEVEL_WARN, this, "%s failed (d:%s f:%s): %s", action, deviceId, fileName, error);
    }

    /** Counts truncate epochs a file took over from its primary. */
    void recordTruncateEpoch() {
        // Adds 1.0 to a class-wide counter with no device label.
        truncateEpochUpdates.add(1.0);
    }

    public void recordNoSpaceError() {
        noSpaceErrorsHandle.increment();
    }

    private void recordFileMetadataError() {
        fileMetadataErrorsHandle.increment();
    }

    /**
     * True only for a length of exactly 0x1000 (4096) bytes, the size the 4k latency metrics
     * describe.
     */
    private static boolean isPageSized(int length) {
        return length == 0x1000;
    }

}
