/*
 * Serves three extended metadata RPCs: get-or-create a directory, create a temporary file beside a
 * target, and overwrite a file's attributes. Each opens an isolated session on the volume, passing
 * a response callback that holds the response builder, and registers an operation metric. It then
 * authorizes the caller, does its lookups and writes, fills the builder and commits.
 * Try-with-resources closes the session on every exit. All attribute writes go through
 * applyMetadata and applyAttributes, which split the request's metadata into xattr, ACL, retention
 * and stat updates. Change events are published only after commit and only when the stream is
 * enabled.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.access.VolumeAccessController;
import com.peldavik.metadata.changestream.ChangeEvent;
import com.peldavik.metadata.changestream.ChangeType;
import com.peldavik.metadata.changestream.KafkaChangeStream;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.FilePlacementEngine;
import com.peldavik.metadata.layout.SegmentLayoutConfig;
import com.peldavik.metadata.ops.EntryLookups;
import com.peldavik.metadata.ops.EntryResult;
import com.peldavik.metadata.ops.FileDeleter;
import com.peldavik.metadata.ops.FileForgetter;
import com.peldavik.metadata.ops.MkdirOperation;
import com.peldavik.metadata.ops.SetAclOperation;
import com.peldavik.metadata.ops.SetAttrOperation;
import com.peldavik.metadata.ops.XattrWriter;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.maintenance.FilePlacementEnforcer;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCEXTENDED;
import com.peldavik.proto.MRCEXTENDEDServiceSkeleton;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import lombok.SneakyThrows;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

class MetadataRpcHandler extends MRCEXTENDEDServiceSkeleton {
    private final VolumeAccessController store;
    private final VolumeManager volumeContext;
    private final FileLayoutFactory ownershipPolicy;
    private final FilePlacementEngine deviceSelector;
    private final OutOfQuotaChecker quotaChecker;
    private final KafkaChangeStream changeNotifier;
    private final EncryptionService fileIdGenerator;
    private final MkdirOperation fileCreator;
    private final FileDeleter fileReplacer;
    private final FileForgetter aclResolver;
    private final SetAttrOperation statUpdater;
    private final XattrWriter xattrUpdater;
    private final SetAclOperation aclUpdater;

    /**
     * Builds the operation helpers from the shared collaborators and delegates; the second
     * constructor accepts the helpers ready-made.
     */
    MetadataRpcHandler(VolumeAccessController store, VolumeManager volumeContext, ClusterContext clusterContext,
                       FileAccessCapabilityFactory capabilityFactory, FileLayoutFactory ownershipPolicy, FilePlacementEngine deviceSelector,
                       OutOfQuotaChecker quotaChecker, KafkaChangeStream changeNotifier, EncryptionService fileIdGenerator,
                       FilePlacementEnforcer placementEnforcer) {
        this(store, volumeContext, ownershipPolicy, deviceSelector, quotaChecker, changeNotifier, fileIdGenerator,
                new MkdirOperation(ownershipPolicy), new FileDeleter(), new FileForgetter(capabilityFactory, clusterContext),
                new SetAttrOperation(quotaChecker), new XattrWriter(placementEnforcer), new SetAclOperation());
    }

    MetadataRpcHandler(VolumeAccessController store, VolumeManager volumeContext,
                       FileLayoutFactory ownershipPolicy, FilePlacementEngine deviceSelector, OutOfQuotaChecker quotaChecker,
                       KafkaChangeStream changeNotifier, EncryptionService fileIdGenerator, MkdirOperation fileCreator,
                       FileDeleter fileReplacer, FileForgetter aclResolver, SetAttrOperation statUpdater,
                       XattrWriter xattrUpdater, SetAclOperation aclUpdater) {
        this.store = store;
        this.volumeContext = volumeContext;
        this.ownershipPolicy = ownershipPolicy;
        this.deviceSelector = deviceSelector;
        this.quotaChecker = quotaChecker;
        this.changeNotifier = changeNotifier;
        this.fileIdGenerator = fileIdGenerator;
        this.fileCreator = fileCreator;
        this.fileReplacer = fileReplacer;
        this.aclResolver = aclResolver;
        this.statUpdater = statUpdater;
        this.xattrUpdater = xattrUpdater;
        this.aclUpdater = aclUpdater;
    }

    @Override
    public void getOrCreateDirectory(MRCEXTENDED .GetOrCreateDirectoryRequest request, RpcContext rpc)
            throws ErrorResponseException {
        // Only the flag's presence is checked. Its value, true or false, chooses how owner and
        // group are handled below.
        ErrorResponses.checkArgument(request.hasUseMetadataOwnership(), "Requires use_metadata_ownership flag");
        MRCEXTENDED .GetOrCreateDirectoryResponse .Builder builder = MRCEXTENDED .GetOrCreateDirectoryResponse .newBuilder();

        // The callback is given the same builder that this method fills before committing. The
        // session is closed on every exit, including the early return from the get path.
        try (AccessSession session = volumeContext.openOnlineVolumeForRpcWithCallback(rpc, request.getVolumeUuidBytes(),
                IsolationMode.ISOLATED, new RpcResponseCallback(builder, rpc))) {
            ByteString volumeUuidBytes = session.getTenantId();
            rpc.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.GET_OR_CREATE_DIRECTORY,
                    session.getTenantIdString(), session.getVolumeUuid()));

            AuthContext auth = resolveOwnerContext(volumeUuidBytes, request.getVolumeUuidBytes(), session, rpc);

            EntryResult dir = null;
            // Get path: if the child already exists, its metadata is rewritten and its ID
            // returned. Only ENOENT falls through to creation; any other lookup error propagates.
            try {
                InodeMetadata result = EntryLookups.getChildEntry(session, request.getParentId(), request.getName(),
                        session.getCurrentSnapshotVersion(), null);

                if (request.hasMetadata()) {
                    MRCEXTENDED .Metadata metadata = request.getMetadata();

                    if (!request.getUseMetadataOwnership()) {
                        // Replace posix_attributes.owner and posix_attributes.group with user infos
                        metadata = metadata.toBuilder().setPosixAttributes(metadata.getPosixAttributes().toBuilder()
                                .setOwnerBytes(auth.getUsername()).setGroupBytes(auth.getPrimaryGroup())).build();
                    }
                    // Both finalApply and detectOwnerChanges are true here. A differing owner or
                    // group is therefore flagged in the mask and logged. Example: stored owner u1,
                    // requested owner u2 gives mask 112|2 = 114 and a setOwner log entry.
                    applyMetadata(session, auth, result, metadata, true, true);
                    // Persists the entry after applyAttributes has changed it in memory.
                    session.updateMetadata(result);
                }
                builder.setFileId(result.getId());
                session.commit();
                // An existing directory returns without a change event; events are sent only for
                // newly created directories.
                return;
            } catch (ErrorResponseException pe) {
                if (pe.getErrorResponse().getPosixErrno() != POSIXErrno.POSIX_ERROR_ENOENT) {
                    throw pe;
                }
            }
            // Create path: the parent is fetched as a live entry, since the child lookup did not
            // load it.
            InodeMetadata parent = EntryLookups.getLiveEntry(session, request.getParentId());

            assert (!parent.isDeleted());
            // The mode is read even when has_metadata is false; the protobuf default instance then
            // yields 0.
            int mode = request.getMetadata().getPosixAttributes().getMode();
            // The session maps the mode to the batch size passed to createDirectory.
            int batchSize = session.getDirectoryMode(mode);
            dir = fileCreator.createDirectory(session, auth, parent, request.getName(), batchSize, 0, false, 0,
                    session.getCurrentSnapshotVersion(), false, rpc.getRequestId());

            assert (!dir.isExisting()) : dir.getEntry();
            InodeMetadata entry = dir.getEntry();

            if (request.hasMetadata()) {
                // Unlike the get path, finalApply is false and the ownership flag becomes
                // detectOwnerChanges. Owner or group differences can set mask bits but are never
                // logged here.
                applyMetadata(session, auth, entry, request.getMetadata(), false, request.getUseMetadataOwnership());
            }
            // Stores the new entry under its parent and name with null file metadata, whereas
            // createTmpFile stores a layout-backed FileMetadata.
            session.updateFileMetadata(entry, null /* fm */, parent.getId(), entry.getFileName());

            builder.setFileId(entry.getId());
            session.commit();

            // Published only after a successful commit, so no event is emitted for a directory
            // that was not stored.
            if (changeNotifier.isEnabled()) {
                changeNotifier.publish(new ChangeEvent(ChangeType.CREATE_DIRECTORY, request.getVolumeUuidBytes(), entry.getId(),
                        auth));
            }
        }
    }

    @Override
    @SneakyThrows
    public void createTmpFile(MRCEXTENDED .CreateTmpFileRequest request, RpcContext rpc) {
        ErrorResponses.checkArgument(request.hasUseMetadataOwnership(), "Requires use_metadata_ownership flag");
        MRCEXTENDED .CreateTmpFileResponse .Builder builder = MRCEXTENDED .CreateTmpFileResponse .newBuilder();

        try (AccessSession session = volumeContext.openOnlineVolumeForRpcWithCallback(rpc, request.getVolumeUuidBytes(),
                IsolationMode.ISOLATED, new RpcResponseCallback(builder, rpc))) {
            ByteString volumeUuidBytes = session.getTenantId();
            rpc.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.CREATE_TMP_FILE,
                    session.getTenantIdString(), session.getVolumeUuid()));

            AuthContext auth = resolveOwnerContext(volumeUuidBytes, request.getVolumeUuidBytes(), session, rpc);

            InetAddress clientIp = auth.getClientAddress();
            long currentTime = Clock.currentTimeSeconds();
            // This version is used for both the target lookup and the tmp-name lookup.
            long recoveryCount = session.getCurrentSnapshotVersion();

            InodeMetadata existingEntry = null;
            // An ordinary create may find no target. Recode and pull-from-external-location tasks
            // need one, so for them ENOENT is rethrown with an explicit message.
            try {
                existingEntry = EntryLookups.getChildEntry(session, request.getTargetParentId(), request.getName(), recoveryCount,
                        null);
            } catch (ErrorResponseException pe) {
                if (pe.getErrorResponse().getPosixErrno() != POSIXErrno.POSIX_ERROR_ENOENT) {
                    throw pe;
                }
                if (request.getForRecode() || request.getForPullFromExternalLocation()) {
                    throw new ErrorResponseException(POSIXErrno.POSIX_ERROR_ENOENT, "Missing target file " +
                            request.getName().toStringUtf8() + " with parent ID " + request.getTargetParentId() +
                            " for recode or pull from external location task.");
                }
            }

            // Stays NOT_EXISTING when no target was found.
            MRCEXTENDED .CreateTmpFileResponse .TargetFileState targetFileState =
                    MRCEXTENDED .CreateTmpFileResponse .TargetFileState.NOT_EXISTING;
            if (existingEntry != null) {
                if (!request.getForRecode() && !request.getForPullFromExternalLocation()) {
                    long srcMtime = request.getMetadata().getPosixAttributes().getMtime();
                    long dstMtime = existingEntry.getMtimeS();
                    long srcCtime = request.getMetadata().getPosixAttributes().getCtime();
                    long dstCtime = existingEntry.getCtimeS();

                    // The target counts as newer if either of its times is later, even when the
                    // other is older. Example: source mtime 130 and ctime 90 against target mtime
                    // 120 and ctime 100 gives EXISTING_TARGET_NEWER, because this branch is tested
                    // first.
                    if (srcMtime < dstMtime || srcCtime < dstCtime) {
                        targetFileState = MRCEXTENDED .CreateTmpFileResponse .TargetFileState.EXISTING_TARGET_NEWER;
                    } else if (dstMtime < srcMtime || dstCtime < srcCtime) {
                        targetFileState = MRCEXTENDED .CreateTmpFileResponse .TargetFileState.EXISTING_SOURCE_NEWER;
                    } else {
                        assert srcMtime == dstMtime && srcCtime == dstCtime;
                        // Both times are equal: no tmp file is created. The existing file's ID is
                        // returned as in sync, and the session is committed with no writes.
                        builder.setFileId(existingEntry.getId())
                                .setTargetFileState(MRCEXTENDED .CreateTmpFileResponse .TargetFileState.EXISTING_IN_SYNC).build();
                        session.commit();
                        return;
                    }
                } else {
                    // Recode and pull tasks skip the time comparison and always go on to create a
                    // tmp file.
                    targetFileState = MRCEXTENDED .CreateTmpFileResponse .TargetFileState.EXISTING_FOR_RECODING;
                }
            }

            // The tmp file's parent is taken from its own field and can differ from the target
            // parent.
            InodeMetadata tmpParentDir = EntryLookups.getLiveEntry(session, request.getTmpParentId());
            // Permission check on the tmp parent directory
            AclAccessChecker.checkAccess(tmpParentDir, auth, 2);

            ByteString group;
            if ((tmpParentDir.getMode() & 0x400) != 0) {
                // Set-group-ID bit: group inherited from parent
                group = tmpParentDir.getGroup();
            } else {
                // Without the set-group-ID bit, the group follows the same ownership flag as the
                // owner below.
                group = request.getUseMetadataOwnership() ?
                        request.getMetadata().getPosixAttributes().getGroupBytes() :
                        auth.getPrimaryGroup();
            }
            ByteString owner = request.getUseMetadataOwnership() ?
                    request.getMetadata().getPosixAttributes().getOwnerBytes() :
                    auth.getUsername();

            // Check that the quota is not exceeded for a creation of a new file.
            if (quotaChecker.checkUnit(QUOTADATAMODEL.Resource.Unit.FILE_COUNT, owner, group, session.getTenantId(),
                    session.getVolumeUuidBytes())) {
                // checkUnit returning true means the file-count limit is reached. Creation stops
                // here, before any leftover tmp entry is unlinked or an inode ID is allocated.
                throw new ErrorResponseException(ErrorType.OUT_OF_QUOTA, "File creation aborted because the file" +
                        " count quota limit has been exceeded.");
            }

            // The name is the target parent ID, a dot and the target name, plus an optional
            // suffix. This keeps targets from different directories apart in one tmp directory.
            // Example: parent 42, name a.txt, suffix .part gives 42.a.txt.part.
            ByteString tmpFileName = ByteString.copyFromUtf8(request.getTargetParentId() + ".").concat(request.getName());
            if (request.hasAddFileNameSuffix()) {
                tmpFileName = tmpFileName.concat(request.getAddFileNameSuffixBytes());
            }

            try {
                // A leftover entry with the same tmp name is unlinked first so the new inode can
                // take that name; ENOENT here only means there is none.
                InodeMetadata existingTmpEntry = EntryLookups.getChildEntry(session, request.getTmpParentId(),
                        tmpFileName, recoveryCount, null);
                if (existingTmpEntry != null) {
                    // A tmp file with the same name already exists and is unlinked first.
                    replaceTarget(session, auth, existingTmpEntry, tmpParentDir, currentTime);
                }
            } catch (ErrorResponseException pe) {
                if (pe.getErrorResponse().getPosixErrno() != POSIXErrno.POSIX_ERROR_ENOENT) {
                    throw pe;
                }
            }

            // Create a new inode for the tmp file
            long fileId = session.createInodeId();
            // The inode starts with the owner and group chosen above, the request's mode, the
            // current time, and a single link from the tmp parent under the tmp name.
            InodeMetadata tmpFile = InodeMetadata.newFileFromLinks(session.getTenantId(), session.getVolumeUuidBytes(),
                    Collections.singleton(tmpParentDir.getId()), Collections.singleton(tmpFileName),
                    fileId, currentTime, owner, group,
                    request.getMetadata().getPosixAttributes().getMode(), 0L, false,
                    0, 0, null);

            // Neither flag is set, so no owner or group bits enter the mask and nothing about
            // ownership is logged.
            applyMetadata(session, auth, tmpFile, request.getMetadata(), false, false /* detect_owner_changes */);
            tmpFile.markTmpFileOrDirectory();

            // A recode derives its layout from the existing target. Every other case, including
            // pull tasks, gets a fresh layout from the target name and estimated size. A recode
            // never reaches here without a target, because the ENOENT branch above throws.
            SegmentLayoutConfig newLayout = request.getForRecode()
                    ? ownershipPolicy.createRecodedLayout(session.getStore(), existingEntry)
                    : ownershipPolicy.createLayout(session.getStore(), tmpFile, request.getName(),
                    request.getEstimatedFileSize(), null);
            // A null layout aborts the RPC before anything is stored, and the session is closed
            // without commit.
            if (newLayout == null) {
                throw new ErrorResponseException(ErrorType.INVALID_STATE, "Recode tmp file create without recode " +
                        "policy rule");
            }
            EncryptionKeySource encryptionKeySrc = new EncryptionKeySource(fileIdGenerator, request.getVolumeUuidBytes());
            // The placement engine turns the chosen layout and client address into the file layout
            // kept in the FileMetadata stored with the inode.
            StorageDescriptorBuilder fmBuilder = deviceSelector.createFile(newLayout, tmpFile, clientIp, encryptionKeySrc, 1L);
            FileMetadata fm = new FileMetadata(tmpFile.getId(), fmBuilder.getFileLayout());
            if (!request.getForRecode() && !request.getForPullFromExternalLocation()) {
                // Tmp files that are neither for recoding nor for a pull get the final layout right away.
                tmpFile.setStorageLayout(newLayout.getStorageLayout());
            }

            // The inode and its file metadata are stored and the creation is logged in the same
            // session before commit. The reply carries the tmp ID, tmp name and target state.
            session.updateFileMetadata(tmpFile, fm, tmpFile.getParentId(), tmpFile.getFileName());
            session.logCreateFile(tmpFile, fm);
            builder.setFileId(tmpFile.getId()).setName(tmpFileName).setTargetFileState(targetFileState)
                    .build();

            session.commit();

            // Published only after commit, for the tmp file rather than the target.
            if (changeNotifier.isEnabled()) {
                changeNotifier.publish(new ChangeEvent(ChangeType.CREATE_FILE, request.getVolumeUuidBytes(),
                        tmpFile.getId(), auth));
            }
        }
    }

    /**
     * Unlinks target from targetParent at timestamp through the file deleter, then writes target's
     * changed metadata back into the session. The caller still has to commit.
     */
    private void replaceTarget(AccessSession session, AuthContext auth, InodeMetadata target,
                               InodeMetadata targetParent, long timestamp) throws ErrorResponseException {
        fileReplacer.unlink(session, auth, target.getFileName(), target, targetParent, timestamp, null);
        session.updateMetadata(target);
    }

    /**
     * Overwrites the attributes of one live file. finalApply is true but detectOwnerChanges is
     * false, so owner and group are put into the stat while mask bits 2 and 4 stay clear and no
     * ownership change is logged. No change event is published.
     */
    @Override
    public void setMetadata(MRCEXTENDED .SetMetadataRequest request, RpcContext rpc) throws ErrorResponseException {
        MRCEXTENDED .SetMetadataResponse .Builder builder = MRCEXTENDED .SetMetadataResponse .newBuilder();

        try (AccessSession session = volumeContext.openOnlineVolumeForRpcWithCallback(rpc, request.getVolumeUuidBytes(),
                IsolationMode.ISOLATED, new RpcResponseCallback(builder, rpc))) {

            rpc.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.APPLY_METADATA,
                    session.getTenantIdString(), session.getVolumeUuid()));

            InodeMetadata entry = EntryLookups.getLiveEntry(session, request.getFileId());
            assert (!entry.isDeleted());
            applyMetadata(session, resolveOwnerContext(session.getTenantId(), request.getVolumeUuidBytes(), session, rpc),
                    entry, request.getMetadata(), true, false);

            session.updateMetadata(entry);
            session.commit();
        }
    }

    /**
     * Turns each absent optional section into null so applyAttributes can skip it; the xattr list
     * is passed as is and is empty when there are none.
     */
    private void applyMetadata(AccessSession session, AuthContext auth, InodeMetadata entry,
                               MRCEXTENDED .Metadata metadata, boolean finalApply, boolean detectOwnerChanges) {
        applyAttributes(session, auth, entry,
                metadata.hasPosixAttributes() ? metadata.getPosixAttributes() : null,
                metadata.hasSystemAttributes() ? metadata.getSystemAttributes() : null,
                metadata.hasFileRetentionLock() ? metadata.getFileRetentionLock() : null,
                metadata.hasAcl() ? metadata.getAcl() : null,
                metadata.getXattrList(), finalApply, detectOwnerChanges);
    }

    /**
     * Applies xattrs first, then the ACL, then builds one Stat and a bit mask for setAttr. The
     * retention lock is changed directly on the entry and logged outside the mask. Example: a
     * detected owner change plus system attributes with immutable on a regular file gives
     * 112|2|0x80|0x100 = 498.
     */
    @SneakyThrows
    void applyAttributes(AccessSession session, AuthContext auth, InodeMetadata entry,
                         MRCDATAMODEL .PosixAttributes pa, MRCDATAMODEL .SystemAttributes sa,
                         MRCDATAMODEL .FileRetentionLock frl, GlobalTypes .AccessControlList acl,
                         List<GlobalTypes .XAttr> xattrs, boolean finalApply, boolean detectOwnerChanges) {
        // Missing POSIX attributes fall back to the entry's own, so the always-applied bits then
        // rewrite the current values.
        MRCDATAMODEL .PosixAttributes effectivePa = pa == null ? entry.getPosixAttrs() : pa;

        for (GlobalTypes .XAttr xattr : xattrs) {
            // Each xattr is stamped with the effective ctime.
            xattrUpdater.setXattr(session, auth, entry, xattr.getNameBytes(), xattr.getValue(),
                    3, effectivePa.getCtime());
        }
        if (acl != null) {
            aclUpdater.setAcl(session, auth, entry, acl);
        }

        MRCLOWLEVEL .PosixAttributes .Builder lowLevelPosixAttrs = MRCLOWLEVEL .PosixAttributes .newBuilder()
                .setMode(effectivePa.getMode()).setOwnerBytes(effectivePa.getOwnerBytes())
                .setGroupBytes(effectivePa.getGroupBytes()).setAtimeS(effectivePa.getAtime())
                .setCtimeS(effectivePa.getCtime()).setMtimeS(effectivePa.getMtime());

        MRCLOWLEVEL .Stat .Builder stat = MRCLOWLEVEL .Stat .newBuilder();
        stat.setPosixAttrs(lowLevelPosixAttrs);
        // Attribute bits that are always applied
        int setMask = 112;

        if (detectOwnerChanges) {
            if (!entry.getOwner().equals(effectivePa.getOwnerBytes())) {
                // Owner changed
                setMask |= 2;
            }
            if (!entry.getGroup().equals(effectivePa.getGroupBytes())) {
                // Group changed
                setMask |= 4;
            }
        }
        if (finalApply) {
            // Logging needs both finalApply and the mask bit. With detectOwnerChanges false,
            // nothing is logged even when the values differ.
            if ((setMask & 2) != 0 && !entry.getOwner().equals(effectivePa.getOwnerBytes())) {
                session.logSetOwner(entry, entry.getOwner(), effectivePa.getOwnerBytes());
            }
            if ((setMask & 4) != 0 && !entry.getGroup().equals(effectivePa.getGroupBytes())) {
                session.logSetGroup(entry, entry.getGroup(), effectivePa.getGroupBytes());
            }
        }

        if (sa != null) {
            MRCLOWLEVEL .SystemAttributes.Builder systemAttrs = MRCLOWLEVEL .SystemAttributes.newBuilder();

            systemAttrs.setWindowsAttributes(sa.getWindowsAttributes());
            // Windows attributes
            setMask |= 0x80;

            // Immutable is only ever set, never cleared, and only for regular files. A false flag
            // or a non-file entry leaves bit 0x100 clear.
            if (sa.getImmutable() && entry.getFileType() == FileType.FILE) {
                systemAttrs.setImmutable(sa.getImmutable());
                // Immutable flag
                setMask |= 0x100;
            }
            stat.setSystemAttrs(systemAttrs);
        }

        if (frl != null) {
            // The old lock state is read before the change so the log records both the old and new
            // state.
            boolean was = entry.isRetentionLocked();
            entry.setRetentionLock(frl.getRetentionFlags(), frl.getRetentionTimestampS());
            session.logSetFlags(entry, was, entry.isRetentionLocked());
        }

        // The mask decides which fields of the built stat setAttr applies.
        statUpdater.setAttr(session, auth, entry, setMask, stat.build(), false);
    }

    @SneakyThrows
    private AuthContext resolveOwnerContext(ByteString volumeUuidBytes, ByteString volumeNameBytes,
                                            AccessSession session, RpcContext rpc) {
        return store.authorize(rpc.getClientIdentity(), rpc, volumeUuidBytes, volumeNameBytes, false,
                session.hasMirroring(), session.getPrivilegedGroups());
    }

}
