/*
 * Holds one file's replicated metadata: per-object versions with EC commit ids, the truncate log
 * and truncate epoch, file and allocated size, the EC commit flags, the lock list, the frozen flag
 * and the primary epoch. The first constructor merges the ReplicaState messages of several
 * replicas into one authoritative view; the other constructors start from given values. Backup
 * synchronisation compares this view with one replica's state and builds delta messages such as
 * BackupInitializationState, BackupResetState and ReplicatedEcState. Writes, truncates and EC
 * commits change the object-version map, truncate log and size. Every mutator except
 * advanceFileSize and applyAllocatedSize bumps modCount, so overlapping changes surface as
 * ConcurrentModificationException.
 */
package com.peldavik.data.replication2;

import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;

import com.google.common.base.Preconditions;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.data.EcMetadata;
import com.peldavik.data.metadata.BlockMetadataRecord;
import com.peldavik.data.metadata.FileSizeResponseBuilder;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.dispatch.ObjectVersionKey;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ObjectVersion;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicatedEcState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicatedFileLockList;
import com.peldavik.proto.STORAGESERVICEREPLICATION.TruncateRecord;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Most mutators follow one pattern. They take initalModCount = ++modCount, work inside try, and in
 * finally throw ConcurrentModificationException if modCount has moved, which means another
 * mutation overlapped. Readers such as isSameBlock and snapshotWriteResponse read modCount without
 * bumping it and check it the same way. The check detects overlap after the fact; it does not
 * block it.
 */
public class ReplicatedFileState {

    /**
     * Created with the key data.truncateLog.sizeThreshold and the value 10; trimTruncateLog
     * compares the log length against its get() before trimming anything.
     */
    final static IntegerConstant truncateLogSizeThreshold =
            new IntegerConstant("data.truncateLog.sizeThreshold", 10);

    /**
     * Incremented by the merging constructor each time the primary epoch is raised past a version
     * or lock list version that already carries an equal or higher primary epoch.
     */
    private final static Counter invalidPrimaryEpochMetric = new Counter(
            "/data/replication/invalid_primary_epoch_corrected",
            NO_UNIT,
            "number of times a primary epoch had to be corrected from file state");

    /**
     * Serves both as the zero epoch and as the "no EC commit id" value in the preconditions of the
     * write and truncate methods.
     */
    final static long ZERO_EPOCH = 0;
    final static long UNSET_VERSION = -1;
    /**
     * Returned by getLastObjectNumber for an empty object-version map, so getNextObjectNumber then
     * yields 0.
     */
    public final static long UNSET_OBJECT_NUMBER = -1;
    /**
     * Initial truncate epoch of a state built by the empty-state constructor.
     */
    private final static long ZERO_DEFAULT = 0;

    /**
     * Echoed in every write response built by buildWriteResponse.
     */
    private final GlobalTypes.DeviceClass deviceClass;
    /**
     * Bytes per object; maps file offsets to object numbers, as in objectNumberForSize and
     * advanceFileSize.
     */
    private final long objectSizeBytes;
    /**
     * Bytes per block; isSameBlock and isWriteUnaligned use it to test whether two sizes share a
     * block or whether a write ends on a block boundary.
     */
    private final long blockSizeBytes;
    /**
     * Only the EC_COMMIT_IDS value makes snapshots include EC state (see usesEcCommitIds).
     */
    private final FILEDATAMODEL.OnDiskFormat.Extensions onDiskExtensions;

    /**
     * Fixed for the life of this object; the merging constructor derives it from the replicas and
     * may raise it past versions and lock lists from a newer primary epoch.
     */
    private final int primaryEpoch;
    /*
     * object-number --> object-version
     */
    private final ConcurrentNavigableMap<Long, LongRange> objectVersions;
    /**
     * View over this state's commit ids built with LongRange.END_OF; buildState hands it to
     * EcMetadata only when commit ids are requested.
     */
    private final Iterable<Long> commitIds;
    /**
     * Atomic so advanceFileSize can raise the size without locking through setMaxAtomic; the
     * truncate methods set it directly.
     */
    final AtomicLong fileSize;

    /**
     * Overwritten by applyAllocatedSize and reported by buildWriteResponse; the merging
     * constructor takes the maximum over replicas that agree with the authoritative truncate log.
     */
    private volatile long allocatedSizeBytes;
    /**
     * True only when built from a primary whose non-empty authoritative log has the same last
     * version in every replica.
     */
    private boolean fromPrimary;

    /*
     * Truncate log which contains all entries since the last trim operation.
     * List is unmodifiable but the list reference can be updated. The list is newest entry last.
     */
    volatile List<STORAGESERVICEREPLICATION.TruncateRecord> truncateLog;
    /**
     * Replaced by the truncate and extend methods and merged as a maximum over replicas;
     * validateWriteResponse requires write responses to match it.
     */
    private volatile long truncateEpoch;
    /**
     * Set by updateEcState, verifyAndApplyCommit and resetEcCommitId; dirty is set by markDirty
     * and cleared by a successful commit or a reset.
     */
    private volatile long ecCommitId;
    private volatile boolean dirty;
    private volatile boolean allowRepairOnly;
    private volatile boolean frozen;
    /**
     * Newest lock list by lock version. It is null for states built by the non-merging
     * constructors, or when no replica had locks with a version above 0.
     */
    private STORAGESERVICEREPLICATION.ReplicatedFileLockList locks;
    /**
     * Number of merged replicas whose primary epoch equals the chosen one. It is 0 after an epoch
     * correction and -1 for states not built by merging.
     */
    private final int primaryEpochCount;
    /* Used to detect concurrent modifications */
    private volatile int modCount;

    /**
     * Merges the states reported by several replicas. The authoritative truncate log is chosen
     * first, because file and allocated size are taken only from replicas whose last truncate
     * version matches it. Object versions, epochs, locks and EC state are then merged as maxima,
     * stale object versions are dropped against the log, and the primary epoch is corrected.
     * Throws IllegalArgumentException if a replica lacks a file size or the chosen log is out of
     * order.
     */
    ReplicatedFileState(final GlobalTypes.DeviceClass deviceClassArg,
                        final String fileId,
                        final BlockMetadataRecord metadata,
                        final Iterable<STORAGESERVICEREPLICATION.ReplicaState> replicaStates,
                        final boolean fromPrimaryArg) {

        this.deviceClass = deviceClassArg;
        this.objectSizeBytes = metadata.getObjectSizeBytes();
        this.blockSizeBytes = metadata.getBlockSizeBytes();
        this.onDiskExtensions = metadata.getExtensions();
        // Sorted by object number; each LongRange stores the object version in start and the
        // object's EC commit id in end.
        this.objectVersions = new ConcurrentSkipListMap<>();
        this.commitIds = new CommitIdIterable(this, LongRange.END_OF);

        // maxVersion collects the highest version from the log and from object versions so the
        // primary epoch can be checked against it. truncateLogVersion stays 0 when no log exists,
        // which then matches replicas with empty logs.
        long maxFileSize = 0;
        long maxVersion = 0;
        long truncateLogVersion = 0;

        this.fileSize = new AtomicLong();
        this.truncateLog = selectAuthoritativeTruncateLog(replicaStates);
        if (!this.truncateLog.isEmpty()) {
            // The log is ordered oldest first, so the last record carries the newest version and
            // truncate epoch.
            final STORAGESERVICEREPLICATION.TruncateRecord last = this.truncateLog.get(this.truncateLog.size() - 1);
            maxVersion = truncateLogVersion = last.getVersion();
            this.truncateEpoch = last.getTruncateEpoch();
            this.fromPrimary = fromPrimaryArg;
            if (fromPrimaryArg) {
                // stays set only if all replicas have the same truncate log version
                for (final STORAGESERVICEREPLICATION.ReplicaState r : replicaStates) {
                    // Any replica whose last log version differs, including one with an empty log,
                    // clears the flag.
                    if (getLastVersion(r.getTruncateLogList()) != last.getVersion()) {
                        this.fromPrimary = false;
                        break;
                    }
                }
            }
        }
        int maxPrimaryEpoch = 0;
        long lockListVersion = 0;
        for (final STORAGESERVICEREPLICATION.ReplicaState r : replicaStates) {
            Preconditions.checkArgument(r.hasFileSize());
            // The truncate epoch ends as the maximum of the last log record's epoch and every
            // replica's own epoch.
            this.truncateEpoch = Math.max(this.truncateEpoch, r.getTruncateEpoch());
            maxPrimaryEpoch = Math.max(maxPrimaryEpoch, r.getPrimaryEpoch());
            // A missing lock list counts as version 0 and so never replaces a chosen one; on equal
            // versions the earlier replica's list is kept.
            final long locksVersion = r.hasLocks() ? r.getLocks().getVersion() : 0;
            if (locksVersion > lockListVersion) {
                lockListVersion = locksVersion;
                this.locks = r.getLocks();
            }
            // Replicas with another truncate state may report sizes from before or after a
            // truncate, so only those agreeing with the authoritative log count. Example: logs
            // ending at versions 7, 7 and 5 with sizes 100, 120 and 500 give 120.
            if (truncateLogVersion == getLastVersion(r.getTruncateLogList())) {
                maxFileSize = Long.max(maxFileSize, r.getFileSize().getSizeInBytes());
                this.allocatedSizeBytes = Long.max(this.allocatedSizeBytes, r.getAllocatedSizeBytes());
            }
            for (final ObjectVersion o : r.getObjectVersionsList()) {
                final LongRange existingOV = this.objectVersions.get(o.getObjectNumber());
                // Keeps, per object, the highest version across replicas together with its commit
                // id. A reported version of 0 is never stored, since it is not above the 0 used
                // for absent objects.
                if ((existingOV == null ? 0L : existingOV.start) < o.getObjectVersion()) {
                    maxVersion = Math.max(maxVersion, o.getObjectVersion());
                    objectVersions.put(o.getObjectNumber(), new LongRange(o.getObjectVersion(), o.getObjectCommitId()));
                }
            }
            if (r.hasReplicatedEcState()) {
                // A higher EC commit id replaces all three values. An equal commit id can only
                // switch dirty on, taking that replica's repair-only flag with it. Lower commit
                // ids are ignored.
                if (r.getReplicatedEcState().getCommitId() > this.ecCommitId) {
                    this.ecCommitId = r.getReplicatedEcState().getCommitId();
                    this.dirty = r.getReplicatedEcState().getDirty();
                    this.allowRepairOnly = r.getReplicatedEcState().getAllowRepairOnly();
                } else if ((this.ecCommitId == r.getReplicatedEcState().getCommitId())
                        && r.getReplicatedEcState().getDirty()) {
                    this.dirty = true;
                    this.allowRepairOnly = r.getReplicatedEcState().getAllowRepairOnly();
                }
            }
            // The merged state is frozen if any replica is frozen.
            this.frozen |= r.getFrozen();
        }

        fileSize.set(maxFileSize);

        /*
         * discard all object versions that are not in sync with the authoritative truncate log
         */
        final Iterator<Entry<Long, LongRange>> it = objectVersions.entrySet().iterator();
        // Each object is checked against the log from the oldest record to the newest. Objects
        // below a record's last object number survive that record. Objects beyond it with a
        // version older than the record's version were cut by that truncate and are removed.
        // Example: a record with last object 3 and version 10 drops object 5 at version 8, but
        // keeps object 5 at version 12, which was written after the truncate.
        while (it.hasNext()) {
            final Entry<Long, LongRange> entry = it.next();
            for (STORAGESERVICEREPLICATION.TruncateRecord tr : truncateLog) {
                if (entry.getKey() < tr.getLastObjectNumber()) {
                    // keep all object up until the last object number
                    continue;
                } else if (entry.getKey() == tr.getLastObjectNumber()) {
                    // A truncate gives its last object the truncate version, so a surviving entry
                    // for that object is expected to be at least that version.
                    assert tr.getVersion() <= entry.getValue().start : "Unexpected object version " + entry.getValue().start + " for truncate " + tr;
                } else if (entry.getValue().start < tr.getVersion()) {
                    /*
                     * any version that is part of the truncate log but older than the truncate version is not valid anymore
                     */
                    it.remove();
                    break;
                }
            }
        }

        // Counts the replicas already at the chosen primary epoch; it is reset to 0 below if the
        // epoch has to be raised, because then no replica holds it.
        int numPrimaryEpoch = 0;
        for (final STORAGESERVICEREPLICATION.ReplicaState r : replicaStates) {
            if (r.getPrimaryEpoch() == maxPrimaryEpoch) {
                numPrimaryEpoch++;
            }
        }

        // a version from a newer primary epoch was seen, move the primary epoch past it
        if (EpochCounter.primaryEpochOf(maxVersion) >= maxPrimaryEpoch) {
            // Reached when the highest object or log version carries a primary epoch no lower than
            // the replicas' maximum, for example version epoch 4 with replicas at 4. The epoch
            // becomes that value plus one, or stays at it when EpochCounter reports it exhausted,
            // so the file's epoch lies above the one already used.
            Logging.logMessage(Logging.LEVEL_INFO, this, "Corrected file primary state: version > primary epoch (f:%s v_max:%d pe:%d).",
                    fileId, EpochCounter.primaryEpochOf(maxVersion), maxPrimaryEpoch);
            invalidPrimaryEpochMetric.increment();
            maxPrimaryEpoch = EpochCounter.primaryEpochOf(maxVersion);

            maxPrimaryEpoch = EpochCounter.isExhausted(maxPrimaryEpoch) ? maxPrimaryEpoch : maxPrimaryEpoch + 1;

            numPrimaryEpoch = 0;
        }

        // a lock list from a newer primary epoch was seen, move the primary epoch past it
        if (EpochCounter.primaryEpochOf(lockListVersion) >= maxPrimaryEpoch) {
            // Same correction for the lock list version. It runs after the version check, so the
            // result lies above both unless the epoch is exhausted.
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Corrected file primary state: lock_list_version > primary epoch (f:%s v_lock:%d pe:%d).",
                    fileId, EpochCounter.primaryEpochOf(lockListVersion), maxPrimaryEpoch);
            invalidPrimaryEpochMetric.increment();
            maxPrimaryEpoch = EpochCounter.primaryEpochOf(lockListVersion);

            maxPrimaryEpoch = EpochCounter.isExhausted(maxPrimaryEpoch) ? maxPrimaryEpoch : maxPrimaryEpoch + 1;

            numPrimaryEpoch = 0;
        }

        this.primaryEpoch = maxPrimaryEpoch;
        this.primaryEpochCount = numPrimaryEpoch;
    }

    /**
     * Creates an empty state for the given primary epoch.
     */
    ReplicatedFileState(final GlobalTypes.DeviceClass deviceClass,
                        final BlockMetadataRecord metadata,
                        final int truncatePrimaryEpoch) {
        // Starts with no objects, an empty truncate log, truncate epoch 0, EC commit id 0 and all
        // flags false.
        this(deviceClass, metadata, truncatePrimaryEpoch, new ConcurrentSkipListMap<>(),
                Collections.emptyList(), ZERO_DEFAULT, 0, false, false, false);
    }

    /**
     * Keeps the given object-version map and truncate log as they are passed, with no copy, so
     * later changes through this state act on them. File size starts at 0, locks at null and
     * primaryEpochCount at -1; allocated size and fromPrimary keep their zero defaults.
     */
    ReplicatedFileState(final GlobalTypes.DeviceClass deviceClass,
                        final BlockMetadataRecord metadata,
                        final int truncatePrimaryEpoch,
                        final ConcurrentNavigableMap<Long, LongRange> existingObjectVersions,
                        final List<STORAGESERVICEREPLICATION.TruncateRecord> newTruncateLog,
                        final long primaryTruncateEpoch,
                        final long ecCommitId,
                        final boolean dirty,
                        final boolean allowRepairOnly,
                        final boolean frozen) {
        // The primary epoch must be positive.
        assert truncatePrimaryEpoch > 0;

        this.deviceClass = deviceClass;
        this.objectSizeBytes = metadata.getObjectSizeBytes();
        this.blockSizeBytes = metadata.getBlockSizeBytes();
        this.onDiskExtensions = metadata.getExtensions();
        this.primaryEpoch = truncatePrimaryEpoch;
        this.objectVersions = existingObjectVersions;
        this.commitIds = new CommitIdIterable(this, LongRange.END_OF);
        this.truncateLog = newTruncateLog;
        this.truncateEpoch = primaryTruncateEpoch;
        this.ecCommitId = ecCommitId;
        this.dirty = dirty;
        this.allowRepairOnly = allowRepairOnly;
        this.frozen = frozen;
        this.fileSize = new AtomicLong();
        this.locks = null;
        this.primaryEpochCount = -1;
    }

    /**
     * Creates a BackupInitializationState only with differences to the given replica state.
     *
     * @param replicaState
     *            the state of the corresponding replica
     * @return a minimal state
     */
    BackupInitializationState createBackupInitState(final ReplicaState replicaState) {
        // Only fields where the replica lags are set, except the truncate log, which is always
        // sent in full.
        assert (this.primaryEpoch > 0);

        final BackupInitializationState.Builder b = BackupInitializationState.newBuilder();

        if (replicaState.getPrimaryEpoch() < this.primaryEpoch) {
            b.setPrimaryEpoch(this.primaryEpoch);
        }
        if (replicaState.getTruncateEpoch() < this.truncateEpoch) {
            b.setTruncateEpoch(this.truncateEpoch);
        }

        b.addAllTruncateLog(this.truncateLog);

        // A lock list the replica does not have reads as the protobuf default with version 0, so
        // any stored list with a positive version is sent.
        if ((this.locks != null) && this.locks.getVersion() > replicaState.getLocks().getVersion()) {
            b.setLocks(this.locks);
        }

        // null means the replica's EC state needs no change.
        final STORAGESERVICEREPLICATION.ReplicatedEcState ecState = buildEcStateDelta(replicaState);
        if (ecState != null) {
            b.setReplicatedEcState(ecState);
        }

        // Freezing only goes one way: a frozen state asks an unfrozen replica to freeze, never the
        // reverse.
        if (this.frozen && !replicaState.getFrozen()) {
            b.setFreeze(true);
        }

        return b.build();
    }

    MissingObjectsState buildResetView(final ReplicaState replicaState) {
        // Uses this state's own lock list as the primary's lock list.
        return new MissingObjectsState(this.createBackupResetState(replicaState, getLocks()));
    }

    BackupResetState createBackupResetState(final ReplicaState replicaState,
                                            final ReplicatedFileLockList locksOnPrimary) {
        // maxObjectNumber stays Long.MAX_VALUE while the replica's truncate log is current, which
        // lets every object be compared.
        assert (replicaState != null);
        assert (this.primaryEpoch > 0);

        BackupResetState.Builder b = BackupResetState.newBuilder();
        long maxObjectNumber = Long.MAX_VALUE;

        if (replicaState.getTruncateEpoch() < this.truncateEpoch) {
            b.setTruncateEpoch(this.truncateEpoch);
        }

        if (replicaState.getPrimaryEpoch() < this.primaryEpoch) {
            b.setPrimaryEpoch(this.primaryEpoch);
        }

        if ((locksOnPrimary != null) && locksOnPrimary.getVersion() > replicaState.getLocks().getVersion()) {
            b.setLocks(locksOnPrimary);
        }

        // If the replica's last truncate version is behind, it missed at least one truncate, so
        // its object versions are comparable only up to the smallest truncate it missed. Among the
        // records newer than its version, the one with the smallest file size is chosen. Example:
        // a replica at version 5 with newer records of sizes 3000 and 1000 selects the 1000-byte
        // record and its last object number.
        final long replicaLastTruncateVer = getLastVersion(replicaState.getTruncateLogList());
        final List<STORAGESERVICEREPLICATION.TruncateRecord> truncateLog = this.truncateLog;
        final long primaryLastTruncateVer = getLastVersion(truncateLog);
        if (replicaLastTruncateVer < primaryLastTruncateVer) {
            /*
             * if the backup is in an old state, send our current truncate state to the backup
             */
            b.addAllTruncateLog(truncateLog);

            /*
             * find the smallest truncate after the replica version
             */
            long latestObjectTruncated = Long.MAX_VALUE;
            TruncateRecord latestCommonTruncateOfBackup = null;
            for (final STORAGESERVICEREPLICATION.TruncateRecord tr : truncateLog) {
                if ((tr.getVersion() > replicaLastTruncateVer) && (tr.getFileSizeInBytes() < latestObjectTruncated)) {
                    latestObjectTruncated = tr.getFileSizeInBytes();
                    latestCommonTruncateOfBackup = tr;
                }
            }
            maxObjectNumber = latestCommonTruncateOfBackup.getLastObjectNumber();
        }

        // Two-pointer merge: objectVersions iterates in ascending object number while the replica
        // index only moves forward, which relies on the replica list also being sorted by object
        // number.
        final List<ObjectVersion> replicaState_ObjectVersions = replicaState.getObjectVersionsList();
        int replicaObjectVersionIndex = 0;

        /*
         * Backup state is compared to versionList for every object
         */
        for (final Entry<Long, LongRange> entry : objectVersions.entrySet()) {
            // Objects above maxObjectNumber, or past the end of the replica's list, keep
            // replicaStateObjectVersion 0 and are reported missing whenever their version is
            // positive.
            final long objectNumber = entry.getKey();
            long replicaStateObjectVersion = 0L;
            if ((objectNumber <= maxObjectNumber) && (replicaObjectVersionIndex < replicaState_ObjectVersions.size())) {
                ObjectVersion replicaOV;
                do {
                    // Skips replica entries with smaller object numbers. The entry that stops the
                    // loop is consumed as well, and its version is used only when its object
                    // number matches.
                    replicaOV = replicaState.getObjectVersions(replicaObjectVersionIndex++);
                } while (((replicaOV.getObjectNumber() < objectNumber)
                        && (replicaObjectVersionIndex < replicaState_ObjectVersions.size())));

                if (replicaOV.getObjectNumber() == objectNumber) {
                    replicaStateObjectVersion = replicaOV.getObjectVersion();
                }
            }

            /*
             * An object is in sync with the backup if the replica version is higher or equal.
             */
            final long objectVersion = entry.getValue().start;
            // Missing objects carry this state's version. Example: object 2 at version 7 here and
            // 5 on the replica is listed with version 7; at version 7 or above on the replica it
            // is left out.
            if (replicaStateObjectVersion < objectVersion) {
                b.addMissingObjects(ObjectVersion.newBuilder().setObjectNumber(objectNumber)
                        .setObjectVersion(objectVersion).build());
            }
        }

        STORAGESERVICEREPLICATION.ReplicatedEcState ecState = buildEcStateDelta(replicaState);
        if (ecState != null) {
            b.setReplicatedEcState(ecState);
        }

        if (this.frozen && !replicaState.getFrozen()) {
            b.setFreeze(true);
        }

        return b.build();
    }

    boolean isFromPrimary() {
        return this.fromPrimary;
    }

    /**
     * Returns the ReplicatedEcState the replica should adopt, or null when it already agrees.
     */
    STORAGESERVICEREPLICATION.ReplicatedEcState buildEcStateDelta(ReplicaState replicaState) {

        // With no commit and not dirty, only the repair-only flag can differ. A replica without EC
        // state gets a message carrying just that flag; a replica with EC state gets a copy of its
        // own state with the flag set.
        if ((this.ecCommitId <= 0) && !this.dirty) {
            // EC data was not used, send back only the repair only flag if needed
            if (this.allowRepairOnly && !replicaState.hasReplicatedEcState()) {
                return ReplicatedEcState.newBuilder().setAllowRepairOnly(true).build();
            } else if (this.allowRepairOnly && !replicaState.getReplicatedEcState().getAllowRepairOnly()) {
                return replicaState.getReplicatedEcState().toBuilder().setAllowRepairOnly(true).build();
            } else {
                return null;
            }
        } else if (!replicaState.hasReplicatedEcState()
                || (replicaState.getReplicatedEcState().getCommitId() < this.ecCommitId)
                || ((replicaState.getReplicatedEcState().getCommitId() == this.ecCommitId)
                        && !replicaState.getReplicatedEcState().getDirty() && this.dirty)) {
            // Reached when the replica has no EC state, an older commit id, or the same commit id
            // but clean while this state is dirty. Example: local commit 9 dirty and replica
            // commit 9 clean sends commit 9 dirty, whereas a replica at commit 10 falls through to
            // the repair-only check.
            return ReplicatedEcState.newBuilder().setCommitId(this.ecCommitId).setDirty(this.dirty)
                    .setAllowRepairOnly(this.allowRepairOnly).build();
        } else if (this.allowRepairOnly && !replicaState.getReplicatedEcState().getAllowRepairOnly()) {
            // Otherwise only the repair-only flag is pushed onto the replica's own EC state.
            return replicaState.getReplicatedEcState().toBuilder().setAllowRepairOnly(true).build();
        } else {
            return null;
        }
    }

    ReplicaLocation createSnapshot(final boolean useCommitIds) {
        // Only valid for files with the EC_COMMIT_IDS extension.
        assert usesEcCommitIds();
        return new ReplicaLocation(this.buildState(useCommitIds), this.frozen);
    }

    FileSizeResponseBuilder snapshotWriteResponse() {
        // Reads modCount without bumping it. If a mutation ran while the response and EC state
        // were built, the two may disagree, so the finally block throws
        // ConcurrentModificationException instead of returning them.
        int snapshotModCount = modCount;
        try {
            return new FileSizeResponseBuilder(this.buildWriteResponse(),
                    usesEcCommitIds() ? this.buildState(true) : null);
        } finally {
            if (modCount != snapshotModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    long getEcCommitId() {
        return ecCommitId;
    }

    boolean isDirty() {
        return dirty;
    }

    boolean isAllowRepairOnly() {
        return allowRepairOnly;
    }

    void updateEcState(final ReplicatedEcState ecState) {
        // Older commit ids are ignored, while an equal or newer one replaces all three values. The
        // early return still passes through the modCount check.
        int initalModCount = ++modCount;
        try {
            if (ecCommitId > ecState.getCommitId()) {
                return;
            }
            ecCommitId = ecState.getCommitId();
            dirty = ecState.getDirty();
            allowRepairOnly = ecState.getAllowRepairOnly();
        } finally {
            if (modCount != initalModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    void markDirty() {
        // Counts as a modification for concurrent readers, but performs no overlap check of its
        // own.
        modCount++;
        dirty = true;
    }

    void verifyAndApplyCommit(long ecCommitId,
                              boolean clearRepairOnly,
                              List<Long> objectCommitIds,
                              long expectedSize)
            throws ErrorResponseException {
        int initalModCount = ++modCount;
        try {
            // An expectedSize of -1 skips the size check.
            if (expectedSize != -1L && expectedSize != getFileSize()) {
                throw new ErrorResponseException(RPC.ErrorType.CONCURRENT_MODIFICATION,
                        "Unexpected stripe file size (expected: %d, actual: %d)", expectedSize, getFileSize());
            }

            // The caller must supply one commit id for each object from 0 up to the last object
            // number; for example, last object 2 needs 3 ids.
            if (objectCommitIds.size() != getNextObjectNumber()) {
                throw new ErrorResponseException(RPC.ErrorType.CONCURRENT_MODIFICATION,
                        "Unexpected number of objects (expected: %d, actual: %d)", objectCommitIds.size(),
                        getNextObjectNumber());
            }

            for (int o = 0; o < objectCommitIds.size(); o++) {
                // Each id is unboxed and compared with the stored commit id of that object; the
                // first mismatch aborts without changing any state.
                if (objectCommitIds.get(o) != this.getObjectCommitId(o)) {
                    throw new ErrorResponseException(RPC.ErrorType.CONCURRENT_MODIFICATION,
                            "Unexpected object commit Id (o: %d, expected: %d, actual: %d)", o, objectCommitIds.get(o),
                            getObjectCommitId(o));
                }
            }

            // The commit is applied and dirty cleared only after every check has passed;
            // repair-only is cleared only on request.
            this.ecCommitId = ecCommitId;
            this.dirty = false;
            if (clearRepairOnly) {
                this.allowRepairOnly = false;
            }
        } finally {
            if (modCount != initalModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Sets the commit id unconditionally, even to a lower value, and clears both flags.
     */
    void resetEcCommitId(long commitId) {
        int initalModCount = ++modCount;
        try {
            this.ecCommitId = commitId;
            this.dirty = false;
            this.allowRepairOnly = false;
        } finally {
            if (modCount != initalModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    void replaceObjectVersion(long objectNumber, long newObjectVersion, long newObjectCommitId, long oldObjectCommitId,
            boolean ecForced) {
        // A real EC commit id is required, and the state must be dirty unless ecForced is set.
        Preconditions.checkArgument(newObjectCommitId != ZERO_EPOCH);
        Preconditions.checkState(dirty || ecForced);
        modCount++;

        final LongRange newOV = new LongRange(newObjectVersion, newObjectCommitId);
        final LongRange prevOV = objectVersions.get(objectNumber);
        // Compare-and-swap on the commit id: the caller names the commit id it expects to replace,
        // and the identity check after put detects a replacement made between get and put.
        if (prevOV.end != oldObjectCommitId) {
            throw new ConcurrentModificationException();
        }
        LongRange committedOV = objectVersions.put(objectNumber, newOV);
        if (committedOV != prevOV) {
            throw new ConcurrentModificationException();
        }
    }

    long objectNumberForSize(final long fileSize) {
        assert (fileSize >= 0) : "invalid file size " + fileSize;
        // Gives the number of the object holding the last byte, or -1 for an empty file. Example
        // with 4096-byte objects: size 4096 gives 0 and size 4097 gives 1.
        return (fileSize == 0L) ? -1 : (fileSize - 1L) / objectSizeBytes;
    }

    boolean isSameBlock(final long newFileSize) {
        // Requires a shrink and compares the block index of the last byte before and after it.
        // Example with 4096-byte blocks and old size 10000 (block 2): 8193 gives true, while 8192
        // gives false because it ends in block 1. This method is read-only, so it checks modCount
        // without bumping it.
        int initalModCount = modCount;
        long oldFileSize = fileSize.get();
        try {
            Preconditions.checkArgument(newFileSize < oldFileSize);
            return (newFileSize - 1L) / blockSizeBytes == (oldFileSize - 1L) / blockSizeBytes;
        } finally {
            if (modCount != initalModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Grows the file to newSize and records objectVersion for lastObjectNumber, which must not lie
     * below the current last object. Only the truncate epoch is replaced; the truncate log itself
     * is left unchanged.
     */
    void extendTruncateLog(long lastObjectNumber,
                           long objectVersion,
                           long commitId,
                           long newSize,
                           long newTruncateEpochArg,
                           boolean ecForced) {
        Preconditions.checkArgument(newSize >= fileSize.get());
        Preconditions.checkArgument(lastObjectNumber >= getLastObjectNumber());
        Preconditions.checkArgument(objectVersion > 0L);
        // A non-zero EC commit id is only allowed while dirty or when ecForced is set.
        Preconditions.checkState((commitId == ZERO_EPOCH) || dirty || ecForced);
        int initalModCount = ++modCount;
        try {
            fileSize.set(newSize);
            truncateEpoch = newTruncateEpochArg;
            LongRange prev = this.objectVersions.put(lastObjectNumber, new LongRange(objectVersion, commitId));
            // The new version must exceed any earlier one for that object, and no higher-numbered
            // object may remain after it.
            assert (prev == null) || (prev.start < objectVersion) : "Not an extend! Prev: " + prev.start;
            assert this.objectVersions.tailMap(lastObjectNumber).size() == 1 : "New truncate extend last object "
                    + lastObjectNumber + " is superseeded: " + this.objectVersions.tailMap(lastObjectNumber).keySet();
        } finally {
            if (modCount != initalModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Sets a smaller size that ends in the same block as the current size and records a new
     * version for the unchanged last object. isSameBlock rejects any newSize not below the current
     * size.
     */
    void appendTruncateExtend(long lastObjectNumber,
                              long objectVersion,
                              long commitId,
                              long newSize,
                              long newTruncateEpochArg,
                              boolean ecForced) {
        Preconditions.checkArgument(isSameBlock(newSize));
        Preconditions.checkArgument(lastObjectNumber == getLastObjectNumber());
        Preconditions.checkArgument(objectVersion > 0L);
        Preconditions.checkState((commitId == ZERO_EPOCH) || dirty || ecForced);

        int initalModCount = ++modCount;
        try {
            fileSize.set(newSize);
            truncateEpoch = newTruncateEpochArg;
            final LongRange prev = this.objectVersions.put(lastObjectNumber, new LongRange(objectVersion, commitId));
            assert (prev == null) || (prev.start < objectVersion);
        } finally {
            if (modCount != initalModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Shrinks the file to size, records the truncate in the log and gives the new last object
     * truncateVersion. Size 0 empties the map and replaces the log with a single record; any other
     * size must lie below the current size.
     */
    void truncateTo(final long truncateVersion, final long size, final long newTruncateEpochArg,
            final EcCommitOptions ecCommit) {
        Preconditions.checkArgument(truncateVersion > 0L);
        Preconditions.checkArgument(size >= 0L);

        int initalModCount = ++modCount;
        try {
            long lastObjectNumber = objectNumberForSize(size);
            // For size 0, lastObjectNumber is -1 and the truncated object version is 0, and all
            // older records are dropped.
            if (size == 0L) {
                objectVersions.clear();
                fileSize.set(size);
                this.truncateEpoch = newTruncateEpochArg;

                final TruncateRecord.Builder b = TruncateRecord.newBuilder().setLastObjectNumber(lastObjectNumber)
                        .setVersion(truncateVersion).setFileSizeInBytes(size).setTruncateEpoch(newTruncateEpochArg)
                        .setTruncatedObjectVersion(0L);
                if (ecCommit != null) {
                    b.setEcCommitId(ecCommit.getCommitId());
                }
                this.truncateLog = Collections.singletonList(b.build());
            } else {
                Preconditions.checkState(size < this.getFileSize(), "truncate must not be used for extending a file");
                // Read before the map is cut and overwritten, so the record keeps the version the
                // last object had before the truncate.
                final long truncatedObjectVersion = getObjectVersion(lastObjectNumber);
                final Iterator<Entry<Long, LongRange>> iterator = this.objectVersions.descendingMap().entrySet()
                        .iterator();
                // Walks from the highest object downward and removes objects above the new last
                // one. The loop stops at the first key not above it, which next() has already
                // returned but which is not removed.
                while (iterator.hasNext() && (iterator.next().getKey() > lastObjectNumber)) {
                    iterator.remove();
                }
                // Records of truncates to a smaller size stay, and those to an equal or larger
                // size are superseded. Example: with log sizes 500 and 2000, truncating to 1000
                // keeps the 500 record and then appends the new one.
                List<TruncateRecord> newTruncateLog = filterTruncateLog(newTruncateEpochArg, size);

                final TruncateRecord.Builder b = TruncateRecord.newBuilder().setLastObjectNumber(lastObjectNumber)
                        .setVersion(truncateVersion).setFileSizeInBytes(size).setTruncateEpoch(newTruncateEpochArg)
                        .setTruncatedObjectVersion(truncatedObjectVersion);
                long truncateCommitId = ZERO_EPOCH;
                if (ecCommit != null) {
                    truncateCommitId = ecCommit.getCommitId();
                    b.setEcCommitId(truncateCommitId);
                }
                newTruncateLog.add(b.build());

                this.truncateEpoch = newTruncateEpochArg;
                // The volatile log reference is swapped only after the new list is complete, so
                // readers see either the old list or the new unmodifiable one.
                this.truncateLog = Collections.unmodifiableList(newTruncateLog);
                this.objectVersions.put(lastObjectNumber, new LongRange(truncateVersion, truncateCommitId));
                fileSize.set(size);
            }
        } finally {
            if (modCount != initalModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Truncate that also writes the new last object. Map and log are handled as in truncateTo, but
     * the last object's version and commit id come from the write. Returns the new last object
     * number.
     */
    long truncateToObject(final long truncateVersion, final long size, final long newTruncateEpochArg,
            final ObjectWrite write, long objectCommitId,
            boolean ecForced) {
        // modCount is bumped before the preconditions run, and the overlap check covers only the
        // try block.
        int initalModCount = ++modCount;
        Preconditions.checkArgument(size > 0L);
        Preconditions.checkArgument(size < fileSize.get());
        Preconditions.checkState((objectCommitId == ZERO_EPOCH) || dirty || ecForced);

        final long lastObjectNumber = write.getObjectNumber();
        // The write must target the object holding the new last byte; for example, size 5000 with
        // 4096-byte objects means object 1.
        Preconditions.checkArgument(lastObjectNumber == (size - 1L) / objectSizeBytes);
        // Unlike appendTruncateExtend, the new size must end in a different block from the current
        // one.
        assert (!isSameBlock(size));

        final long truncatedObjectVersion = getObjectVersion(lastObjectNumber);
        Preconditions.checkArgument(write.getObjectVersion() > 0L);

        try {
            Iterator<Entry<Long, LongRange>> objectVersionIterator = this.objectVersions.descendingMap().entrySet()
                    .iterator();
            while (objectVersionIterator.hasNext() && (objectVersionIterator.next().getKey() > lastObjectNumber)) {
                objectVersionIterator.remove();
            }
            final List<TruncateRecord> newTruncateLog = filterTruncateLog(newTruncateEpochArg, size);

            final TruncateRecord.Builder b = TruncateRecord.newBuilder().setLastObjectNumber(lastObjectNumber)
                    .setVersion(truncateVersion).setFileSizeInBytes(size).setTruncateEpoch(newTruncateEpochArg)
                    .setTruncatedObjectVersion(truncatedObjectVersion);
            if (objectCommitId > 0L) {
                // Records whose object carries a commit id get EC commit id -1 in the log.
                b.setEcCommitId(-1L);
            }
            newTruncateLog.add(b.build());
            this.truncateLog = Collections.unmodifiableList(newTruncateLog);
            this.truncateEpoch = newTruncateEpochArg;
            this.objectVersions.put(lastObjectNumber, new LongRange(write.getObjectVersion(), objectCommitId));
            fileSize.set(size);

            return lastObjectNumber;
        } finally {
            if (modCount != initalModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Returns the new log, or null when nothing was trimmed.
     */
    List<STORAGESERVICEREPLICATION.TruncateRecord> trimTruncateLog(final long trimVersion) {
        int initalModCount = ++modCount;
        try {
            /*
             * Only trim once the truncate log has reached the size threshold.
             */
            if (truncateLog.size() < truncateLogSizeThreshold.get()) {
                // Example with threshold 10: a 12-record log whose oldest version is 3, trimmed at
                // 8, keeps the records with version 8 and above. A trimVersion at or below the
                // oldest record changes nothing.
                return null;
            } else if (truncateLog.get(0).getVersion() >= trimVersion) {
                return null;
            }
            /*
             * Keep only the records at or after the trim version.
             */
            List<STORAGESERVICEREPLICATION.TruncateRecord> newTruncateLog = new ArrayList<>();
            for (final STORAGESERVICEREPLICATION.TruncateRecord tr : truncateLog) {
                if (tr.getVersion() >= trimVersion) {
                    newTruncateLog.add(tr);
                }
            }
            // At least one record at or after trimVersion must remain; the exception is thrown
            // inside try, so the modCount check still runs.
            Preconditions.checkArgument(!newTruncateLog.isEmpty(),
                    "Truncate log does not contain the record " + "of the latest confirmed truncate.");

            this.truncateLog = Collections.unmodifiableList(newTruncateLog);
            return newTruncateLog;
        } finally {
            if (modCount != initalModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Tells whether a write ends inside existing file data away from a block boundary.
     * getWrittenSize() + 1 is treated as the end of the write within its object, as in
     * advanceFileSize.
     */
    boolean isWriteUnaligned(final ObjectWrite write) {
        if (write.isAllDeallocated()) {
            // a write that only frees blocks merges no data: never treated as unaligned
            return false;
        }
        final long writtenSize = write.getWrittenSize();
        // A write ending exactly on a block boundary, such as written size 4095 with 4096-byte
        // blocks, is aligned.
        if (((writtenSize + 1) % blockSizeBytes) == 0) {
            return false;
        }
        assert (!write.isEmpty()) : "empty write must not be unaligned";
        final long lastObjectNumber = getLastObjectNumber();
        final long fileSize = this.fileSize.get();
        // Writes to an object before the last one always end inside data, while writes past the
        // last object never do.
        if (lastObjectNumber > write.getObjectNumber()) {
            // the write is in an old segment
            return true;
        } else if (lastObjectNumber < write.getObjectNumber()) {
            return false;
        }
        assert (lastObjectNumber >= 0);
        assert (lastObjectNumber == write.getObjectNumber());
        // In the last object, the write is unaligned if it ends before the file's end within that
        // object. Example with 8192-byte objects and file size 10000: object 1 holds 1808 bytes,
        // so an end of 1000 is unaligned and an end of 2000 is not.
        return writtenSize + 1 < fileSize - lastObjectNumber * objectSizeBytes;
    }

    /**
     * Counterpart of isWriteUnaligned: true for writes past the last object, or for writes in the
     * last object that end beyond the current size.
     */
    boolean isWriteExtendingFile(final ObjectWrite write) {
        if (write.isEmpty()) {
            return false;
        }
        final long lastObjectNumber = getLastObjectNumber();
        final long fileSize = this.fileSize.get();
        if (lastObjectNumber > write.getObjectNumber()) {
            // the write is in an old segment
            return false;
        } else if (lastObjectNumber < write.getObjectNumber()) {
            return true;
        }
        assert (lastObjectNumber >= 0);
        assert (lastObjectNumber == write.getObjectNumber());
        // Using the example above, an end of 2000 extends the file, while an end of 1808 does not.
        return write.getWrittenSize() + 1 > fileSize - lastObjectNumber * objectSizeBytes;
    }

    boolean isObjectVersionCurrent(final ObjectWrite write) {
        final long objectNumber = write.getObjectNumber();
        // Exact match only; a newer write version also yields false.
        return write.getObjectVersion() == getObjectVersion(objectNumber);
    }

    /**
     * Records a write's version and commit id for one object; the version may repeat but never go
     * back.
     */
    void writeObjectVersion(final long objectNumber, final long newObjectVersion, long newEcCommitId,
            boolean ecForced) {
        Preconditions.checkState((newEcCommitId == ZERO_EPOCH) || dirty || ecForced);
        modCount++;
        Preconditions.checkArgument(newObjectVersion >= getObjectVersion(objectNumber),
                "Invalid write object version %s, is smaller than the current local %s", newObjectVersion,
                getObjectVersion(objectNumber));
        // With a commit id, it must not be below the stored one unless ecForced. Without one (0 or
        // negative), the object must not already carry a positive commit id, and 0 is stored.
        if (newEcCommitId > 0L) {
            Preconditions.checkArgument(ecForced || !isCommitIdStale(objectNumber, newEcCommitId),
                    "Invalid write object commit ID %s, is smaller than the current local %s", newEcCommitId,
                    getObjectCommitId(objectNumber));
        } else {
            Preconditions.checkArgument(getObjectCommitId(objectNumber) <= 0L,
                    "Object commit ID missing for object %s with current current local commit ID %s", objectNumber,
                    getObjectCommitId(objectNumber));
            newEcCommitId = 0L;
        }
        final LongRange newOV = new LongRange(newObjectVersion, newEcCommitId);
        final LongRange prevOV = objectVersions.get(objectNumber);

        final LongRange current = objectVersions.put(objectNumber, newOV);
        /*
         * The object version map must not have changed between reading the previous and writing the new object version.
         */
        if (current != prevOV) {
            throw new ConcurrentModificationException();
        }
    }

    boolean isFrozen() {
        return frozen;
    }

    void freeze() {
        // Freezing happens once; the flag is never cleared here and merges across replicas as a
        // logical OR.
        assert (!frozen);
        modCount++;
        frozen = true;
    }

    boolean hasPrimaryEpoch() {
        // 0 means no primary epoch has been established; the explicit constructors assert a
        // positive one.
        return primaryEpoch > 0;
    }

    int getPrimaryEpoch() {
        return primaryEpoch;
    }

    int getPrimaryEpochCount() {
        // -1 for states not built by merging replica states.
        return primaryEpochCount;
    }

    ReplicatedFileLockList getLocks() {
        return this.locks;
    }

    long getObjectVersion(final long objectNumber) {
        // START_OF takes the object version from the entry; END_OF in getObjectCommitId takes the
        // commit id.
        return LongRange.START_OF.apply(getObjectEntry(objectNumber));
    }

    ObjectVersionKey objectVersionEntry(final long objectNumber) {
        return new ObjectVersionKey(objectNumber, getObjectVersion(objectNumber));
    }

    List<ObjectVersionKey> toObjectVersionEntries(final Collection<Long> objectNumbers) {
        // Keeps the order of objectNumbers and looks each one up separately, so duplicates appear
        // twice.
        final List<ObjectVersionKey> l = new ArrayList<>(objectNumbers.size());
        for (Iterator<Long> itr = objectNumbers.iterator(); itr.hasNext();) {
            l.add(objectVersionEntry(itr.next()));
        }
        return l;
    }

    List<STORAGESERVICE.GetObjectVersionsResponse.ObjectVersion> listNewerObjectVersions(final long minTruncateVersion) {
        // Lists, in ascending object order, the objects whose version is strictly above
        // minTruncateVersion.
        final List<STORAGESERVICE.GetObjectVersionsResponse.ObjectVersion> objectVersionList =
                new ArrayList<>(objectVersions.size());
        for (final Entry<Long, LongRange> entry : objectVersions.entrySet()) {
            final long objectVersion = entry.getValue().start;
            if (objectVersion > minTruncateVersion) {
                objectVersionList.add(STORAGESERVICE.GetObjectVersionsResponse.ObjectVersion.newBuilder()
                        .setObjectNumber(entry.getKey()).setObjectVersion(objectVersion).build());
            }
        }
        return objectVersionList;
    }

    boolean isCommitIdStale(final long objectNumber, final long commitId) {
        // Only a strictly lower id counts as stale, so an equal commit id is accepted.
        return commitId < getObjectCommitId(objectNumber);
    }

    long getObjectCommitId(final long objectNumber) {
        return LongRange.END_OF.apply(getObjectEntry(objectNumber));
    }

    LongRange getObjectEntry(final long objectNumber) {
        return this.objectVersions.get(objectNumber);
    }

    ErrorResponse validateWriteResponse(final OSDWriteResponse writeResponse) {
        // A null response means there is nothing to check. The truncate epoch is checked before
        // the size, and the size only if the response carries one.
        if (writeResponse == null) {
            return null;
        }
        if (writeResponse.getTruncateEpoch() != getTruncateEpoch()) {
            return ErrorResponses.getErrorResponse(RPC.ErrorType.INCONSISTENT_FILESIZE,
                    "Expected truncate epoch %d but was %d", writeResponse.getTruncateEpoch(), getTruncateEpoch());
        }
        if (writeResponse.hasSizeInBytes() && (getFileSize() != writeResponse.getSizeInBytes())) {
            return ErrorResponses.getErrorResponse(RPC.ErrorType.INCONSISTENT_FILESIZE,
                    "Expected size %d but was %d", writeResponse.getSizeInBytes(), getFileSize());
        }
        return null;
    }

    long getFileSize() {
        return this.fileSize.get();
    }

    OSDWriteResponse buildWriteResponse() {
        // Fields are read one at a time without locking; snapshotWriteResponse detects mutations
        // that overlap this.
        return OSDWriteResponse.newBuilder().setTruncateEpoch(this.truncateEpoch).setSizeInBytes(fileSize.get())
                .setDeviceClass(this.deviceClass).setAllocatedSizeInBytes(this.allocatedSizeBytes).build();
    }

    void advanceFileSize(long objectNumber, long maxWrittenObjectByte) {
        // maxWrittenObjectByte is the last offset written in the object. Example with 4096-byte
        // objects: object 2 at offset 99 gives 2*4096+100 = 8292 bytes. The size only grows, even
        // when concurrent writes finish out of order.
        long writtenSizeOfObject = maxWrittenObjectByte + 1;
        Preconditions.checkArgument(writtenSizeOfObject <= objectSizeBytes,
                "Write to large! The object write size of %d bytes exceeds the object size limit %d bytes",
                writtenSizeOfObject, objectSizeBytes);

        long maxWrittenFileByte = objectNumber * objectSizeBytes + writtenSizeOfObject;

        setMaxAtomic(fileSize, maxWrittenFileByte);
    }

    void applyAllocatedSize(final OSDWriteResponse writeResponse) {
        // Replaces the allocated size rather than taking a maximum.
        if ((writeResponse == null) || !writeResponse.hasAllocatedSizeInBytes()) {
            return;
        }
        this.allocatedSizeBytes = writeResponse.getAllocatedSizeInBytes();
    }

    long getTruncateEpoch() {
        return truncateEpoch;
    }

    long getTruncateLogVersion() {
        // 0 for an empty log.
        return getLastVersion(truncateLog);
    }

    List<STORAGESERVICEREPLICATION.TruncateRecord> getTruncateLog() {
        return this.truncateLog;
    }

    List<STORAGESERVICEREPLICATION.TruncateRecord> getTruncateLogSince(final long lastTLogVersion) {
        // read the volatile reference only once
        final List<STORAGESERVICEREPLICATION.TruncateRecord> t = this.truncateLog;

        // A caller already holding a newer log version than this state cannot get a delta.
        // Otherwise the whole current list is returned, not only the newer records.
        if (lastTLogVersion > getLastVersion(t)) {
            // no delta update is possible
            return null;
        }
        return t;
    }

    long getLastObjectNumber() {
        // The map is sorted, so its last entry holds the highest object number.
        final Entry<Long, LongRange> lastEntry = this.objectVersions.lastEntry();
        return (lastEntry == null) ? UNSET_OBJECT_NUMBER : lastEntry.getKey();
    }

    private long getNextObjectNumber() {
        return getLastObjectNumber() + 1;
    }

    /**
     * @return a mutable list with all truncate records with a smaller filesize.
     */
    private List<TruncateRecord> filterTruncateLog(long newTruncateEpoch, long newSize) {
        // Sized with one extra slot for the record the caller appends. A record with the same
        // truncate epoch is logged as a duplicate, but records are still filtered only by size.
        final List<TruncateRecord> newTruncateLog = new ArrayList<>(this.truncateLog.size() + 1);
        for (final TruncateRecord truncate : this.truncateLog) {
            if (truncate.getTruncateEpoch() == newTruncateEpoch) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Duplicate truncate detected in TLog, current TE:%d, size:%d record:%s", newTruncateEpoch,
                        newSize, TextFormat.shortDebugString(truncate));
            }
            if (truncate.getFileSizeInBytes() < newSize) {
                newTruncateLog.add(truncate);
            }
        }
        return newTruncateLog;
    }

    private boolean usesEcCommitIds() {
        return this.onDiskExtensions == FILEDATAMODEL.OnDiskFormat.Extensions.EC_COMMIT_IDS;
    }

    private EcMetadata buildState(final boolean useCommitIds) {
        // Commit ids are passed only on request; the last argument reports a truncate-to-zero
        // record carrying EC commit id -2.
        return new EcMetadata(this.ecCommitId, this.dirty, useCommitIds ? this.commitIds : null,
                this.allowRepairOnly, hasEmptyEcTruncate(this.truncateLog));
    }

    static long getLastVersion(final List<STORAGESERVICEREPLICATION.TruncateRecord> truncateLog) {
        return truncateLog.isEmpty() ? 0 : truncateLog.get(truncateLog.size() - 1).getVersion();
    }

    /**
     * Picks the log whose last record has the highest version, with ties going to the longer log,
     * then checks that truncate epochs never decrease and versions strictly increase. Example:
     * logs ending at versions 4, 6 and 6 with lengths 2, 1 and 3 select the third. With no
     * replicas, or only empty logs, the empty list is returned.
     */
    private static List<STORAGESERVICEREPLICATION.TruncateRecord> selectAuthoritativeTruncateLog(
            final Iterable<STORAGESERVICEREPLICATION.ReplicaState> replicas) {
        long versionSeen = 0;
        List<STORAGESERVICEREPLICATION.TruncateRecord> maxLog = Collections.emptyList();

        // first pass select replica with the largest version
        for (final STORAGESERVICEREPLICATION.ReplicaState r : replicas) {
            final long newVersion = getLastVersion(r.getTruncateLogList());
            if (newVersion > versionSeen) {
                versionSeen = newVersion;
                maxLog = r.getTruncateLogList();
            } else if ((newVersion == versionSeen) && (maxLog.size() < r.getTruncateLogCount())) {
                maxLog = r.getTruncateLogList();
            }
        }

        // second pass - validate that we have a valid log
        long epochSeen = 0;
        versionSeen = 0;
        for (final STORAGESERVICEREPLICATION.TruncateRecord tr : maxLog) {
            Preconditions.checkArgument((epochSeen <= tr.getTruncateEpoch()),
                    "invalid authoritative truncate log (epoch ordering): %s", maxLog);
            epochSeen = tr.getTruncateEpoch();
            Preconditions.checkArgument((versionSeen < tr.getVersion()),
                    "invalid authoritative truncate log (version ordering): %s", maxLog);
            versionSeen = tr.getVersion();
        }
        return maxLog;
    }

    private static void setMaxAtomic(final AtomicLong atomicLong, final long newValue) {
        // Compare-and-set loop: it retries when another thread changed the value between get and
        // compareAndSet, and stops once the stored value is at least newValue.
        do {
            final long current = atomicLong.get();
            if (current >= newValue) {
                return;
            } else if (atomicLong.compareAndSet(current, newValue)) {
                return;
            }
        } while (true);
    }

    private static boolean hasEmptyEcTruncate(List<STORAGESERVICEREPLICATION.TruncateRecord> log) {
        for (final STORAGESERVICEREPLICATION.TruncateRecord l : log) {
            // Looks for a size-zero record carrying EC commit id -2.
            if ((l.getFileSizeInBytes() == 0) && (l.getEcCommitId() == -2L)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TLog={");
        for (final STORAGESERVICEREPLICATION.TruncateRecord tr : truncateLog) {
            b.append("{").append(TextFormat.shortDebugString(tr)).append("}");
        }
        b.append("} OVs={");
        for (final Entry<Long, LongRange> ov : this.objectVersions.entrySet()) {
            b.append(ov.getKey());
            b.append("=");
            b.append(ov.getValue().start);
            // Commit ids are printed only when positive.
            if (ov.getValue().end > 0) {
                b.append(" (").append(ov.getValue().end).append(")");
            }
            b.append(",");
        }
        b.append("}");

        return b.toString();
    }
}
