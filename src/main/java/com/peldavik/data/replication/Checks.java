package com.peldavik.data.replication;

import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.filelock.LockMode;
import com.peldavik.data.filelock.LockState;
import com.peldavik.data.filelock.SetLock;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/* Base-class of all storage service operations. */
public abstract class Checks {

    /**
     * Default one minute; the grace period derived below is a quarter of it, e.g. 60 s / 4 = 15 s,
     * so changing this also changes the redirect window.
     */
    public static final TimeConstant FILE_LOCK_TIMEOUT =
            new TimeConstant("data.fileLockTimeout", 1L, TimeUnit.MINUTES);

    /* After a device resume, requests for files with more than one replica
     * are sent to other devices until this period has passed. */
    public static final TimeConstant DEVICE_REDIRECT_GRACE_PERIOD =
            new TimeConstant("data.deviceRedirectGracePeriod",
                    FILE_LOCK_TIMEOUT.getInS() / 4, TimeUnit.SECONDS);

    /**
     * Read operations accept any mode; a new mode added to the enum is allowed here automatically.
     */
    final static Set ALL_ACCESS_MODES = Collections
            .unmodifiableSet(EnumSet.allOf(FILEDATAMODEL.FileAccessCapability.Mode.class));
    /**
     * Not referenced by the operations shown; reads use ALL_ACCESS_MODES.
     */
    final static Set READ_ACCESS_MODES = Collections
            .unmodifiableSet(EnumSet.of(FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY,
                    FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY_FROZEN,
                    FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY_REOPEN_ON_WRITE));
    /**
     * Used by reset: a read-only capability is rejected with CAPABILITY_INVALID before the file is
     * opened.
     */
    final static Set WRITE_ACCESS_MODES = Collections
            .unmodifiableSet(EnumSet.of(FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE,
                    FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE_NO_EXTEND));

    /**
     * One gauge for all operations; each subclass passes a child labelled with its own op name.
     */
    protected final static GaugeMetric inFlightOperations = new GaugeMetric(
            "/data/service_operations_in_flight", Metrics.MetricDescription.Unit.NO_UNIT,
            "number of storage operations qualified by type currently in flight");

    /**
     * RETRY_OTHER_IMMEDIATELY tells the client to retry elsewhere at once rather than waiting
     * here.
     */
    protected final static RPCHeader.ErrorResponse LOCK_RESTART_ERROR =
            ErrorResponses.getErrorResponse(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "Lock manager in restart period, retry later.");

    /**
     * Same retry type as the lock restart error, so clients treat both as a redirect.
     */
    private final static RPCHeader.ErrorResponse GRACE_PERIOD_ERROR = ErrorResponses
            .getErrorResponse(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY, "device is currently in grace period");

    /* separates the global file id from the segment offset in a storage file id */
    private static final byte SEGMENT_OFFSET_DELIMITER = 35;

    /**
     * Keyed by device id from the request; a missing key yields UNKNOWN_RPC_TARGET.
     */
    private final Map<Long, StorageDevice> devices;

    /**
     * Incremented once in handle and decremented once in sendResponse or sendError, so every path
     * must end in exactly one of those.
     */
    private final Counter activeRequests;

    /**
     * Chooses between openFileWithFormat, which also passes the on-disk format and the
     * initial-creation flag, and plain openFile.
     */
    private final boolean withOnDiskFormat;

    protected Checks(final Map<Long, StorageDevice> devices, boolean withOnDiskFormat,
            final Counter activeRequests) {
        this.devices = devices;
        this.withOnDiskFormat = withOnDiskFormat;
        this.activeRequests = activeRequests;
    }

    /**
     * @return true, if necessary, mandatory input arguments are set.
     */
    protected abstract boolean isApplicable(final STORAGESERVICE.StorageServiceRequest args);

    /** @return set of access modes for which this operation should be permitted. */
    protected abstract Set allowedAccessModes(final STORAGESERVICE.StorageServiceRequest args);

    /** @return kind of locking to be performed by this operation.*/
    protected abstract LockMode getLockMode();

    /**
     * Creates a new metric time for this operation.
     *
     * @return a new Timer or null if no timer will be needed.
     */
    protected abstract BucketedTimer createTimer();

    /**
     * Implementations must end in sendResponse or sendError (possibly through a callback) to close
     * the file and balance the active request counter.
     */
    protected abstract void execute(final ClientIdentity clientIdentity,
            final STORAGESERVICE.StorageServiceRequest args,
            final ReusableBuffer decodeBuffer, final RpcContext rpc, final OpenFileRef storageFile,
            final StorageDevice device, final BucketedTimer timer, final Task task);

    /**
     * Overwrite this method to support the execution of operations together
     * with locking.<br>
     * Default action is sending an error.
     *
     * @param clientIdentity
     *            identity of the requesting client
     * @param newLock
     *            the lock to set, created from the request
     * @param args
     *            the request
     * @param decodeBuffer
     *            reusable buffer holding the request data
     * @param rpc
     *            rpc context for that request
     * @param storageFile
     *            the opened storage file
     * @param device
     *            storage device for the file
     * @param timer
     *            timer measuring operation execution time; if set it has to be stopped in this method
     * @param task
     *            task with logging context information
     */
    protected void executeWithLock(final ClientIdentity clientIdentity, final SetLock newLock,
            final STORAGESERVICE.StorageServiceRequest args, final ReusableBuffer decodeBuffer,
            final RpcContext rpc, final OpenFileRef storageFile, final StorageDevice device,
            final BucketedTimer timer, final Task task) {
        // Goes through sendError so the file is closed and the counter decremented even though
        // nothing ran.
        sendError(rpc, ErrorResponses.getErrorResponse(RPC.ErrorType.NOT_IMPLEMENTED,
                "Piggy-backed file set lock is not supported"), storageFile, timer);
    }

    /**
     * Overwrite this method to support the execution of operations together
     * with unlocking.<br>
     * Default action is sending an error.
     *
     * @param clientIdentity
     *            identity of the requesting client
     * @param args
     *            the request
     * @param releaseLock
     *            the lock to release, created from the request
     * @param decodeBuffer
     *            reusable buffer holding the request data
     * @param rpc
     *            rpc context for that request
     * @param storageFile
     *            the opened storage file
     * @param device
     *            storage device for the file
     * @param timer
     *            timer measuring operation execution time; if set it has to be stopped in this method
     * @param task
     *            task with logging context information
     */
    protected void executeWithUnlock(final ClientIdentity clientIdentity,
            final STORAGESERVICE.StorageServiceRequest args, final LockState releaseLock,
            final ReusableBuffer decodeBuffer, final RpcContext rpc, final OpenFileRef storageFile,
            final StorageDevice device, final BucketedTimer timer, final Task task) {
        // Same cleanup duty as executeWithLock's default.
        sendError(rpc, ErrorResponses.getErrorResponse(RPC.ErrorType.NOT_IMPLEMENTED,
                "Piggy-backed file unlock is not supported"), storageFile, timer);
    }

    /* Validates the request, opens the target file, checks the file locks and
     * passes the request to the operation-specific execute method.
     */
    public void handle(final STORAGESERVICE.StorageServiceRequest request,
            final ReusableBuffer decodeBuffer, final RpcContext rpc, final Task task) {

        // Traces start; sendResponse and sendError trace the matching done or failed.
        ExecutionContext.logTraced("StorageService:start");

        // Null until the file is opened; earlier failures pass null and sendError skips close.
        OpenFileRef storageFile = null;
        // Null until createTimer runs, and createTimer may also return null; sendError accepts
        // both.
        BucketedTimer timer = null;
        // The increment is inside the try, so a failure after it still reaches a catch that
        // decrements.
        try {
            activeRequests.increment();

            /* check input parameters for mandatory arguments */
            ErrorResponses.checkArgument(isApplicable(request),
                    "Mandatory arguments not set: %s", new Object[] {request});

            /* check capability contents */
            checkCapability(request.getAccessCapability(), allowedAccessModes(request));
            // An empty global file id would let the prefix check below accept any storage file id.
            ErrorResponses.checkArgument(
                    !request.getAccessCapability().getGlobalFileIdBytes().isEmpty(),
                    "Incomplete access capability. Global file id missing.", new Object[0]);

            /* the request's storage file id must match the access capability's global file id */
            if (request.hasStorageFileId()) {
                // Only checked if the field is set; isApplicable in the shown subclasses already
                // requires it.
                ErrorResponses.checkArgument(!request.getStorageFileIdBytes().isEmpty(),
                        "Storage file id must not be empty.", new Object[0]);
                // The storage file id is the global file id, then the delimiter, then the segment
                // offset; e.g. a 10-byte global id needs byte 10 to be the delimiter.
                ErrorResponses.checkArgument(request.getStorageFileIdBytes()
                        .startsWith(request.getAccessCapability().getGlobalFileIdBytes()),
                        "The target storage file id and issued access capability do not match.",
                        new Object[0]);
                // Needed before byteAt below: an id equal to the global id would index one past
                // its end.
                ErrorResponses.checkArgument(request.getStorageFileIdBytes().size() > request
                        .getAccessCapability().getGlobalFileIdBytes().size(),
                        "The target storage file id is too short.", new Object[0]);
                // Requires the byte right after the prefix to be the delimiter, so a different
                // global id that happens to start with this one is rejected.
                ErrorResponses.checkArgument(request.getStorageFileIdBytes().byteAt(
                        request.getAccessCapability().getGlobalFileIdBytes().size()) == SEGMENT_OFFSET_DELIMITER,
                        "The target storage file id is missing the segment offset delimiter.", new Object[0]);
            }

            /* retrieve the target device */
            final StorageDevice device = getDevice(request);

            // Created after the device lookup, so requests for unknown or refusing devices are not
            // timed.
            timer = createTimer();

            /* while the device is in its grace period, requests for files with
             * more than one replica are sent to another device */
            if (device.getLastResumeTime() + DEVICE_REDIRECT_GRACE_PERIOD.getInMs() >
            Clock.currentTimeMillis() && request.getReplicaSet().getDeviceIdCount() > 1) {
                // storageFile is still null here; nothing needs closing.
                sendError(rpc, GRACE_PERIOD_ERROR, storageFile, timer);
                return;
            }

            final ClientIdentity clientIdentity = rpc.getClientIdentity();

            /* open the target file */
            storageFile = withOnDiskFormat
                    ? device.getLeaseManager()
                    .openOrCreateFile(clientIdentity, request.getStorageFileIdBytes(),
                            request.getOnDiskFormat(), request.getReplicaSet(),
                            request.getAccessCapability(),
                            request.hasWriteRequest() && request.getInitialRpcAfterCreation(),
                            task.getContext())
                    : device.getLeaseManager().acquireExistingFile(clientIdentity,
                            request.getStorageFileIdBytes(), request.getReplicaSet(),
                            request.getAccessCapability(), task.getContext());

            /* piggy-backed lock and unlock requests need the file entry */
            final ReplicatedFile replicatedFile = storageFile == null ? null : storageFile.getFile();
            // At most one of newLock and releaseLock is set; a set-lock request wins over an
            // unlock request.
            SetLock newLock = null;
            LockState releaseLock = null;

            // Without an open file no lock object is made, and the request falls through to plain
            // execute.
            if (replicatedFile != null && request.hasSetLockRequest()) {

                /* a lock renew must not wait for the lock */
                final boolean isLockRenew = request.getSetLockRequest().getIsLockRenew();
                // A renew and a wait together are rejected as invalid arguments before any lock is
                // built.
                final boolean waitForLock = request.getSetLockRequest().getWaitForLock();
                ErrorResponses.checkArgument(!isLockRenew || !waitForLock,
                        "Set lock must not wait for lock renew!", new Object[0]);
                // The same one-minute timeout bounds both the restart window and the lock's
                // lifetime.
                final long lockTimeout = FILE_LOCK_TIMEOUT.getInMs();
                // True during the first lock timeout after a device resume, when locks from before
                // the resume may still be held by clients.
                final boolean isExpiring = device.getLastResumeTime() + lockTimeout > Clock.currentTimeMillis();

                /* within the lock timeout after a device resume only lock renewals
                 * and initial requests after creation may set locks */
                if (isExpiring && !isLockRenew && !request.getInitialRpcAfterCreation()) {
                    // Thrown rather than sent: the catch below sends it and does the cleanup.
                    throw new ErrorResponseException(LOCK_RESTART_ERROR);
                }

                /* create a lock object from request */
                newLock = new SetLock(replicatedFile.getFileId(), Clock.currentTimeMillis(),
                        request.getSetLockRequest().getLockList(), isLockRenew, waitForLock,
                        isExpiring, lockTimeout);
            } else if (replicatedFile != null && request.hasUnlockRequest()) {

                /* create the lock to release from request */
                releaseLock = new LockState(request.getUnlockRequest().getLock());
            }

            /* Operations needing more than read access require a registered lock
             * if a lock owner is given or the file is locked. */
            if (getLockMode() != LockMode.NONE && getLockMode() != LockMode.READ
                    && !request.getLockOwnerIdBytes().isEmpty()
                    && (replicatedFile == null || !replicatedFile.hasPendingSetLocks())) {
                // A write with a lock owner but no registered locks on the file means the owner's
                // lock is gone.
                sendError(rpc, ErrorResponses.getErrorResponse(RPC.ErrorType.LOCK_EXPECTED,
                        "File %s has no locks registered for requesting user %s",
                        request.getStorageFileId(),
                        request.getLockOwnerId()),
                        storageFile, timer);
                // Each early return follows exactly one sendError; returning without one leaks the
                // file and the counter.
                return;
            }
            // Applies only when the file has locks and the owner's lock does not permit this lock
            // mode; reads (READ) and NONE skip both lock checks.
            if (getLockMode() != LockMode.NONE && getLockMode() != LockMode.READ
                    && (replicatedFile != null && replicatedFile.hasPendingSetLocks())
                    && !replicatedFile.getFileData().canAcquireLock(
                    request.getLockOwnerId(), getLockMode())) {

                /* without a lock owner the file is in use by someone else */
                if (request.getLockOwnerIdBytes().isEmpty()) {
                    // No owner given, so the lock must belong to another client.
                    sendError(rpc, ErrorResponses.getErrorResponse(
                            RPC.ErrorType.ENTITY_IN_USE,
                            "File %s is currently locked by an other application. Make sure to lock the file first.",
                            request.getStorageFileId()), storageFile, timer);
                } else {
                    // An owner was given but holds no lock that covers this mode.
                    sendError(
                            rpc,
                            ErrorResponses.getErrorResponse(
                                    RPC.ErrorType.LOCK_EXPECTED,
                                    "File %s has no locks registered for requesting user %s",
                                    request.getStorageFileId(),
                                    request.getLockOwnerId()), storageFile, timer);
                }

                // Both branches sent an error; execution must stop here.
                return;
            }

            /* execute the operation, together with a piggy-backed lock or unlock if given */
            if (newLock != null) {
                // Each execute variant takes over the file and timer and must finish them.
                executeWithLock(clientIdentity, newLock, request, decodeBuffer, rpc, storageFile,
                        device, timer, task);
            } else if (releaseLock != null) {
                executeWithUnlock(clientIdentity, request, releaseLock, decodeBuffer, rpc,
                        storageFile, device, timer, task);
            } else {
                execute(clientIdentity, request, decodeBuffer, rpc, storageFile, device, timer,
                        task);
            }
        } catch (final ErrorResponseException e) {
            // Errors expected from checks are sent as given without logging.
            sendError(rpc, e.getErrorResponse(), storageFile, timer);
        } catch (final Throwable e) {
            // Anything else is logged and turned into an internal error reply, so the client
            // always gets an answer.
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            // storageFile may be null if the failure came before or during opening.
            sendError(rpc, ErrorResponses.fromInternalError(e), storageFile, timer);
        }
    }

    /**
     * Sends the response and all data buffers, then releases the storage file
     * and stops the timer.
     */
    protected void sendResponse(final RpcContext rpc, final Message response,
            final List<ReusableBuffer> dataBuffers, final OpenFileRef storageFile,
            final BucketedTimer timer) {
        // Cleanup below runs even if sending fails, so the file and counter are never left held.
        ExecutionContext.logTraced("StorageService:done");

        // A send failure is only logged; the caller cannot send a second reply.
        try {
            rpc.sendResponse(response, dataBuffers);
        } catch (final Throwable e) {
            Logging.logError(Logging.LEVEL_ERROR, null, e);
        }
        if (storageFile != null) {
            storageFile.close();
        }
        // Pairs with the increment in handle.
        activeRequests.decrement();

        if (timer != null) {
            timer.stop();
        }
    }

    /**
     * Sends an error, then releases the storage file and stops the timer.
     */
    protected void sendError(final RpcContext rpc, final RPCHeader.ErrorResponse errorResponse,
            final OpenFileRef storageFile, final BucketedTimer timer) {
        // Same cleanup order as sendResponse.
        ExecutionContext.logTraced("StorageService:failed");

        try {
            rpc.sendErrorResponse(errorResponse);
        } catch (final Throwable e) {
            Logging.logError(Logging.LEVEL_ERROR, null, e);
        }
        if (storageFile != null) {
            storageFile.close();
        }
        activeRequests.decrement();

        if (timer != null) {
            timer.stop();
        }
    }

    /**
     * @return the related device in good shape
     * @throws ErrorResponseException
     *             if the device is unknown or refuses access
     */
    private StorageDevice getDevice(final STORAGESERVICE.StorageServiceRequest args)
            throws ErrorResponseException {
        // The device must be known and accept access, or an ErrorResponseException is thrown.
        ErrorResponses.checkArgument(args.hasDeviceId(),
                "Invalid request with missing/empty device uuid", new Object[0]);

        final StorageDevice device = devices.get(args.getDeviceId());
        // An unknown device is logged at debug level only.
        if (device == null) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "request for unknown storage device %d", args.getDeviceId());
            }
            throw new ErrorResponseException(RPC.ErrorType.UNKNOWN_RPC_TARGET,
                    "Requested device %s is not registered with this service.", args.getDeviceId());
        }

        // the device may refuse access with an error
        final RPCHeader.ErrorResponse response = device.checkAccess();
        // A non-null result from checkAccess is the device's refusal, passed on to the client
        // unchanged.
        if (response != null) {
            throw new ErrorResponseException(response);
        }

        return device;
    }

    /**
     * Checks for null first, then a missing mode, then a mode outside allowedModes; all fail with
     * CAPABILITY_INVALID.
     */
    static void checkCapability(final FILEDATAMODEL.FileAccessCapability accessCapability,
            final Set allowedModes) throws ErrorResponseException {

        if (accessCapability == null) {
            throw new ErrorResponseException(RPC.ErrorType.CAPABILITY_INVALID,
                    "Capability invalid: Missing capability");
        } else if (!accessCapability.hasAccessMode()) {
            throw new ErrorResponseException(RPC.ErrorType.CAPABILITY_INVALID,
                    "Capability invalid: Incomplete capability: %s", accessCapability);
        }

        if (!allowedModes.contains(accessCapability.getAccessMode())) {
            throw new ErrorResponseException(
                    RPC.ErrorType.CAPABILITY_INVALID,
                    "Capability invalid %s: Only access modes %s are permitted.",
                    accessCapability, allowedModes);
        }
    }

    /**
     * True for an empty collection.
     */
    protected static boolean allLocksValid(final Collection<STORAGESERVICE.Lock> locks) {
        for (final STORAGESERVICE.Lock lock : locks) {
            if (!isValidLock(lock)) {
                return false;
            }
        }
        return true;
    }

    protected static boolean isValidLock(final STORAGESERVICE.Lock lock) {
        // A length of -1 is allowed as a special value; any smaller length or a negative offset is
        // invalid.
        return lock.getOffset() >= 0 && lock.getLength() >= -1;
    }
}
