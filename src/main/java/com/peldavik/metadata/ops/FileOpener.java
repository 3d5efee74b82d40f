/*
 * Opens or creates a regular file for a client and fills the open response with the storage
 * descriptor, access capability, stat, IO policy and underlay data. The core method first looks
 * the file up by id or by parent and name, then checks the open flags, file type and permissions.
 * It then decides whether to reuse the existing layout, create a new file, create an overlay over
 * the existing file, or redirect the client to an external location. Placement runs only when a
 * new layout is needed. Link and index updates, capability minting and response assembly follow in
 * a fixed order. All state lives in the injected services and the caller's session; the instance
 * fields are set once in a constructor.
 */
package com.peldavik.metadata.ops;

import com.google.protobuf.ByteString;
import com.peldavik.client.MaintenanceJniClient;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.EncryptionKeySource;
import com.peldavik.metadata.EncryptionService;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.HighLevelMetadataService;
import com.peldavik.metadata.IndexKind;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.OutOfQuotaChecker;
import com.peldavik.metadata.StorageDescriptorBuilder;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.FilePlacementEngine;
import com.peldavik.metadata.layout.PolicyHolder;
import com.peldavik.metadata.layout.SegmentLayoutConfig;
import com.peldavik.metadata.policy.LayoutOverride;
import com.peldavik.metadata.utils.ExternalStorageAccess;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.s3.auth.ExpiringValue;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Holds no per-request state, so one instance can serve many opens; each call works through the
 * AccessSession it is given.
 */
public class FileOpener {

  /**
   * Service identity bound to the loopback address, used only for maintenance opens; service
   * identities also skip the session last-access update in createOrOpenCore.
   */
  private static final AuthContext loopbackIdentity =
      AuthContext.forService(InetAddress.getLoopbackAddress());

  /**
   * Returned as the effective IO policy of maintenance opens, replacing whatever policy
   * createOrOpenCore set from the volume.
   */
  private static final FILEDATAMODEL.IoPolicy defaultIoPolicy = MaintenanceJniClient.ioPolicy;

  /** Marks an absent file id or parent id. */
  private static final int NO_ID = -1;

  private final ClusterContext serverContext;
  private final FilePlacementEngine placementComputer;
  private final FileLayoutFactory policyEngine;
  private final FileAccessCapabilityFactory capabilityFactory;
  private final OutOfQuotaChecker quotaChecker;
  /**
   * Wrapped into every EncryptionKeySource this class builds; the shorter constructor leaves it
   * null.
   */
  private final EncryptionService encryptionService;
  /**
   * Enables the extra lookup in createFileMetadata that rejects a freshly allocated id which
   * already has dynamic metadata.
   */
  private final boolean checkDuplicateFileIds;
  /**
   * When true, plain opens never refresh atime, whatever the per-request skipAtime flag says.
   */
  private final boolean atimeUpdatesDisabled;
  /**
   * Used only when an existing file without a layout has a remote stub, to mint the external
   * object URL.
   */
  private final ExternalStorageAccess externalStorageClients;

  public FileOpener(ClusterContext serverContext,
      FilePlacementEngine placementComputer,
      FileLayoutFactory policyEngine,
      FileAccessCapabilityFactory capabilityFactory,
      OutOfQuotaChecker quotaChecker,
      EncryptionService encryptionService,
      boolean enableDuplicateFileIdCheck,
      boolean atimeUpdatesDisabled,
      ExternalStorageAccess externalStorageClients) {

    this.serverContext = serverContext;
    this.placementComputer = placementComputer;
    this.policyEngine = policyEngine;
    this.capabilityFactory = capabilityFactory;
    this.quotaChecker = quotaChecker;
    this.encryptionService = encryptionService;
    this.checkDuplicateFileIds = enableDuplicateFileIdCheck;
    this.atimeUpdatesDisabled = atimeUpdatesDisabled;
    this.externalStorageClients = externalStorageClients;
  }

  /**
   * FileOpener without encryption service and external storage access, with atime updates disabled.
   */
  public FileOpener(ClusterContext serverContext,
      FilePlacementEngine placementComputer,
      FileLayoutFactory policyEngine,
      FileAccessCapabilityFactory capabilityFactory,
      OutOfQuotaChecker quotaChecker) {

    // Runs only with assertions enabled, and on every construction even though the identity is
    // static.
    assert loopbackIdentity
               .isService() : "necessary to keep transaction readonly on maintenance open";

    this.serverContext = serverContext;
    this.placementComputer = placementComputer;
    this.policyEngine = policyEngine;
    this.capabilityFactory = capabilityFactory;
    this.quotaChecker = quotaChecker;
    encryptionService = null;
    checkDuplicateFileIds = false;
    atimeUpdatesDisabled = true;
    externalStorageClients = null;
  }

  /**
   * Opens an existing file by id as the loopback service, with flags 2 and no create bit, so a
   * missing file fails with ENOENT. THIS_OVERLAY_ONLY keeps underlay data out of the response, and
   * skipAtime plus skipEncryptionContext leave atime and the descriptor's encryption context
   * untouched.
   */
  public MRCLOWLEVEL.openResponse openMaintenanceFile(
      long fileId, AccessSession session) {
    final MRCLOWLEVEL.openResponse.Builder response = MRCLOWLEVEL.openResponse.newBuilder();
    boolean isNew = createOrOpen(0L, fileId, 2, loopbackIdentity,
                                 LayoutOverride.NONE,
                                 /* createLayoutIfMissing */ false, /* snapshotVersion */ 0L,
                                 /* confirmFreeze */ false, /* skipEncryptionContext */ true,
                                 MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode.THIS_OVERLAY_ONLY,
                                 /* mode irrelevant */ 0, /* umask irrelevant */ 0, /* windowsAttributes */ 0L,
                                 /* timestamp irrelevant */ 0L, /* skipAtime */ true,
                                 false, session, response);
    // Checked only with assertions enabled: createNew stays false without O_CREAT unless an
    // overlay is created.
    assert !isNew : "maintenance file open must not create file";
    // Overwrites the volume IO policy that createOrOpenCore already put into the builder.
    response.setEffectiveIoPolicy(defaultIoPolicy);
    return response.build();
  }

  /**
   * Opens the file with the given id. Returns true if this call created a new file.
   */
  public boolean createOrOpen(long rpcRequestId,
                              long fileId, int flags, AuthContext authContext,
                              LayoutOverride layoutOverride,
                              boolean createLayoutIfMissing, long snapshotVersion,
                              boolean confirmFreeze,
                              boolean skipEncryptionContext,
                              MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode modeForExistingFile,
                              int mode, int umask, long windowsAttributes, long placementTimestamp,
                              boolean skipAtime, boolean clearPrivilegeBits, AccessSession session,
                              MRCLOWLEVEL.openResponse.Builder response) {

    // A negative id would collide with NO_ID, which makes the core look the file up by name
    // instead.
    assert (fileId >= 0);
    return createOrOpenCore(rpcRequestId,
                            fileId, NO_ID, ByteString.EMPTY, flags, authContext,
                            layoutOverride,
                            createLayoutIfMissing, snapshotVersion, confirmFreeze, skipEncryptionContext,
                            modeForExistingFile, mode, umask, windowsAttributes, placementTimestamp, skipAtime,
                            clearPrivilegeBits, session, response);
  }

  /**
   * Creates or opens the file with the given name in the parent directory with the given id.
   * Returns true if this call created a new file.
   */
  public boolean createOrOpenInParent(long rpcRequestId, long parentId,
                                      ByteString fileName, int flags, AuthContext authContext,
                                      LayoutOverride layoutOverride, boolean createLayoutIfMissing,
                                      long snapshotVersion,
                                      boolean confirmFreeze, boolean skipEncryptionContext,
                                      int mode, int umask, long windowsAttributes,
                                      long placementTimestamp, boolean skipAtime, boolean clearPrivilegeBits,
                                      AccessSession session, MRCLOWLEVEL.openResponse.Builder response) {
    // The name path needs a real parent and a non-empty name, since the child lookup and any
    // create under that parent use both.
    assert (parentId >= 0);
    assert !fileName.isEmpty();
    // Name-based opens always use LATEST_OVERLAY_WITH_UNDERLAYS, so their responses always carry
    // underlay stats and descriptors.
    return createOrOpenCore(rpcRequestId, NO_ID, parentId, fileName, flags, authContext,
                            layoutOverride,
                            createLayoutIfMissing, snapshotVersion, confirmFreeze, skipEncryptionContext,
                            MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode.LATEST_OVERLAY_WITH_UNDERLAYS,
                            mode, umask, windowsAttributes, placementTimestamp, skipAtime, clearPrivilegeBits,
                            session, response);
  }

  /**
   * Read when a non-truncating open hits a visible or overlaid file: if true, an overlay that
   * reads through to the old data is created.
   */
  public static final BooleanConstant readThroughOverlaysEnabled =
      new BooleanConstant("metadata.enableReadThroughOverlays", false);
  /**
   * Read when a truncating open hits a visible or overlaid file: if true, an empty overlay
   * replaces the old content.
   */
  public static final BooleanConstant fullOverwriteOverlaysEnabled =
      new BooleanConstant("metadata.enableFullOverwriteOverlays", true);

  /**
   * If enabled, the underlay is frozen and the file is opened with a capability that requires a
   * reopen on the first write instead of creating the overlay right away.
   */
  public static final BooleanConstant freezeProtocolEnabled =
      new BooleanConstant("metadata.enableFreezeProtocol", false);

  /**
   * Incremented by createFileMetadata just before it aborts a create with EIO.
   */
  private static final Counter3 duplicateFileIdMetric = new Counter3("/metadata/potential_duplicate_file_id", Metrics
      .MetricDescription.Unit.NO_UNIT, "Number of aborted file creates due to potential duplicate file id");

  /**
   * Flow: decode the flags, find the inode, reject a missing or non-regular file, and pick the
   * capability mode. Then choose between reuse, create, overlay and external redirect. Build or
   * place the layout, bump the truncate epoch, mint the capability, update mtime, atime and links,
   * and fill the response. The return value is true only when this call, not an earlier attempt of
   * the same RPC, made a new file.
   */
  @SneakyThrows
  boolean createOrOpenCore(long rpcRequestId, long fileId, long parentId, ByteString fileName, int flags,
                           AuthContext authContext, LayoutOverride layoutOverride,
                           boolean createLayoutIfMissing, long snapshotVersion,
                           boolean confirmFreeze, boolean skipEncryptionContext,
                           MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode modeForExistingFile,
                           int mode, int umask, long windowsAttributes, long placementTimestamp, boolean skipAtime,
                           boolean clearPrivilegeBits, AccessSession session,
                           MRCLOWLEVEL.openResponse.Builder response) {
    // truncate (0x200) implies write access
    if ((flags & 0x200) != 0) {
      // For example, flags 0x200 become 0x201, so modeFromFlags sees a write request for any
      // truncating open.
      flags = flags | 1;
    }
    InodeMetadata inodeMetadata;
    // The create, exclusive and truncate bits are tested after the truncate adjustment; only
    // create and exclusive are read from the caller's raw bits.
    boolean oCreate = (flags & 0x100) != 0;
    boolean oExcl = (flags & 0x400) != 0;
    boolean oTrunc = (flags & 0x200) != 0;

    StorageDescriptorBuilder descriptorBuilder = null;
    // Mirroring sessions never create files or overlays here; createNew stays false because the
    // overlay block is skipped, and stub redirection is refused.
    final boolean isMirroring = session.hasMirroring();
    boolean createNew = false;

    // Stays READ_WRITE for a retried request that already created the file, because the permission
    // check is skipped in that case.
    FILEDATAMODEL.FileAccessCapability.Mode capabilityMode =
        FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE;
    // set when the file was created by an earlier attempt of the same RPC request
    boolean createdByThisRequest = false;

    InodeMetadata previousFileMetadata = null;
    FileMetadata transaction = null;
    List addedLinks = null;
    // Starts as createLayoutIfMissing; it is set again for creates and overlays, and cleared once
    // a usable stored layout is found.
    boolean needsPlacement = createLayoutIfMissing;
    boolean redirectedToExternal = false;

    // The snapshot version is validated before any lookup. For example, snapshotVersion 0 with
    // current version 17 gives effectiveVersion 17, so the snapshot writability checks below are
    // skipped.
    session.verifyVolumeSnapshotVersion(snapshotVersion);
    final long currentVersion = session.getCurrentVersion();
    final long effectiveVersion = snapshotVersion > 0L ? snapshotVersion : currentVersion;

    if (fileId != NO_ID) {
      // At the current version in latest-overlay mode, the raw record is read and a
      // deleted-and-unlinked inode counts as absent; every other by-id open goes through getFile.
      if (snapshotVersion <= 0 && modeForExistingFile == MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode
          .LATEST_OVERLAY_WITH_UNDERLAYS) {
        inodeMetadata = session.getFileRaw(fileId);
        if (inodeMetadata != null && inodeMetadata.isDeletedAndUnlinked()) {
          inodeMetadata = null;
        }
      } else {
        inodeMetadata = session.getFile(fileId);
      }
    } else {
      // Name lookup resolves the child as seen at the effective version, so a snapshot open finds
      // the snapshot's entry.
      inodeMetadata = session.getChildFile(parentId, fileName, effectiveVersion, null);
    }
    RequestTrace.logLine("LowLevel:createOrOpen:lookupFile");

    long now = Clock.currentTimeMillis();
    // Only non-service callers refresh the session's last access time.
    if (!authContext.isService()) {
      session.updateLastAccess(now);
    }
    // A missing file is an error when confirming a freeze or when O_CREAT is absent. Creating
    // inside a snapshot must pass the writability check with mode 2.
    if (inodeMetadata == null /* === enoent */) {
      RequestTrace.logLine("LowLevel:createOrOpen:fileDoesNotExist");
      if (confirmFreeze) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT, "file does not exist");
      } else if (!oCreate) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT, "file does not exist");
      } else if (effectiveVersion != currentVersion) {
        AclAccessChecker.checkSnapshotWritable(2);
      }
      createNew = true;
      needsPlacement = true;
    } else {
      // A file stamped with this RPC id was created by an earlier attempt of the same request. A
      // retry then skips the O_EXCL failure, the permission check, the overlay decision and the
      // truncate epoch bump.
      final Long rpcRequestIdOfFile = inodeMetadata.getCreatedByRpcRequestId();
      if (rpcRequestIdOfFile != null && rpcRequestIdOfFile.longValue() == rpcRequestId) {
        createdByThisRequest = true;
      }

      if (oCreate) {
        if (oExcl && !createdByThisRequest) {
          throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EEXIST,
                  "file cannot be created because it exists already");
        }
      }
      // Only regular files open here: directories get EISDIR and every other type gets EOPNOTSUPP.
      final FileType fileType = inodeMetadata.getFileType();
      if (fileType == FileType.DIRECTORY) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EISDIR, "open on directory is not supported");
      } else if (fileType != FileType.FILE) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EOPNOTSUPP, "open on special file not supported");
      }
      final int requestedMode = AclAccessChecker.modeFromFlags(flags);
      // Opening a snapshot version requires it to be writable for the requested mode.
      if (effectiveVersion != currentVersion) {
        AclAccessChecker.checkSnapshotWritable(requestedMode);
      }
      // Missing permission does not fail here; it downgrades the capability to READ_ONLY. A frozen
      // inode always gets READ_ONLY_FROZEN, whatever the permission result.
      if (!createdByThisRequest) {
        final boolean hasPermission =
            AclAccessChecker.checkAccess(inodeMetadata, authContext, requestedMode);

        capabilityMode = !inodeMetadata.isFrozen() ?
                         (hasPermission ?
                          FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE :
                          FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY) :
                         FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY_FROZEN;
      }
      RequestTrace.logLine("LowLevel:createOrOpen:checkOpenPermissions");

      assert currentVersion > 0;
      // The overlay decision runs only for linked files on the primary path: not mirroring, not a
      // retry, and not a layout-only request.
      if (!isMirroring && !createdByThisRequest && !createLayoutIfMissing && currentVersion > 0
          && inodeMetadata.getPosixAttrs().getNlinks() > 0) {

        // A confirmFreeze open is the second step of the freeze protocol; it creates the overlay
        // now and hands out a writable capability.
        if (confirmFreeze) {
          createNew = true;
          needsPlacement = true;
          capabilityMode = FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE;
          RequestTrace.logLine("LowLevel:createOrOpen:confirmFreezeAndCreateNew");
        } else if (
            session.isVisibleAtVersion(inodeMetadata.getCreatedAtSnapshotVersion(), currentVersion) ||
            inodeMetadata.isOverlaid()) {

          // With the defaults (full overwrite on, read-through off), only O_TRUNC opens create
          // overlays; non-truncating opens keep the existing file. Temporary files and directories
          // never get an overlay.
          final boolean fullOw = (oTrunc && fullOverwriteOverlaysEnabled.get()) ||
              (!oTrunc && readThroughOverlaysEnabled.get());
          boolean createOverlay = fullOw && !inodeMetadata.isTmpFileOrDirectory();

          if (createOverlay) {
            // The freeze protocol defers creation: the client gets READ_ONLY_REOPEN_ON_WRITE and
            // must reopen with confirmFreeze before writing.
            if (freezeProtocolEnabled.get()) {
              // the client reopens the file on its first write
              createNew = false;
              capabilityMode = FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY_REOPEN_ON_WRITE;
            } else {
              createNew = true;
              needsPlacement = true;
              capabilityMode = FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE;
            }
          }
        }
      }
      // Reuse path: the descriptor starts from the stored storage layout and the mixed-segment
      // flag, and the layout and capability are added later.
      if (!createNew) {
        final EncryptionKeySource encryptionKeySource = new EncryptionKeySource(encryptionService, session.getVolumeUuidBytes());
        descriptorBuilder = new StorageDescriptorBuilder(encryptionKeySource)
                                .withStorageLayout(inodeMetadata.getStorageLayout())
                                .withIgnoreSegmentStorage(inodeMetadata.hasMixedSegmentCreation());

        // Maintenance opens pass skipEncryptionContext, so their descriptor carries no encryption
        // context.
        if (!skipEncryptionContext) {
          descriptorBuilder.withEncryptionContext(inodeMetadata.getEncryptionContext());
        }

        transaction = session.getFileMetadata(inodeMetadata.getId());
        // A file without layout but with a remote stub is served from its external location
        if (!createLayoutIfMissing && transaction.getFileLayout() == null && transaction.getRemoteFileStub() != null) {
          // A stub found on a mirroring session fails with ENXIO. Otherwise a deleted or unknown
          // external location fails, and a live one yields a time-limited object URL with its
          // expiry and bucket URL. The stat size is later replaced with the stub size.
          if (isMirroring) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENXIO, "Cannot open mirroring stub for read");
          }
          MRCDATAMODEL.RemoteFileStub stub = transaction.getRemoteFileStub();
          GLOBALCONFIGURATION.ExternalStorageLocation externalStorageLocation = session.getExternalStorageLocation(stub.getVolumeConnectionId());
          if (externalStorageLocation == null || externalStorageLocation.getDeleted()) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENXIO, "Cannot open external file due to deleted external location");
          }
          ExpiringValue externalUrl = externalStorageClients.createExternalClient(externalStorageLocation, stub);

          String bucketUrl = externalLocationBucketUrl(externalStorageLocation);
          response.setExternalLocation(MRCLOWLEVEL.openResponse.ExternalLocation.newBuilder().setObjectUrl(externalUrl.getValue()).setExpirationTimestampMs(externalUrl.getTimestamp()).setLocationType(toOpenLocationType(externalStorageLocation.getLocationType())).setLocationId(externalStorageLocation.getId()).setBucketUrl(bucketUrl).build());
          redirectedToExternal = true;
        }
        // A stored layout counts only if it has segments or a version. Using it clears
        // needsPlacement; a request that needs no placement but finds no usable layout only logs a
        // warning.
        final MRCDATAMODEL.FileLayout fileLayout = transaction.getFileLayoutFor(serverContext.getDeviceDirectory());

        if (fileLayout != null && (fileLayout.getSegmentCount() != 0 || fileLayout.hasVersion())) {
          descriptorBuilder.withFileLayout(fileLayout);

          if (transaction.hasEcVersion()) {
            response.setEcVersion(transaction.getEcVersion());
          }
          needsPlacement = false; // existing layout, no placement needed
        } else if (!needsPlacement) {
          Logging.logMessage(Logging.LEVEL_WARN, this, "Opening file w/o file layout: %s", inodeMetadata);
        }
        RequestTrace.logLine("LowLevel:createOrOpen:getFileLayout");
      }
    }

    boolean isOverlay = false;
    // A create either makes a brand-new file when no inode was found, or makes an overlay over the
    // existing inode, which becomes previousFileMetadata.
    if (createNew) {
      assert !isMirroring : "mirroring should never trigger createNew";
      if (inodeMetadata == null) {
        assert !confirmFreeze : "cannot confirm freeze on deleted file";
        assert oCreate : "unexpected createNew msg";

        // A new file needs write permission (mode 2) on its parent. Creating directly in the
        // snapshots directory also requires a writable snapshot.
        InodeMetadata parent = EntryLookups.lookupVersion(session, parentId, snapshotVersion);
        RequestTrace.logLine("LowLevel:createOrOpen:retrieveParent");
        AclAccessChecker.checkAccess(parent, authContext, 2);

        if (parent.getId() == session.getSnapshotsDirectoryId()) {
          AclAccessChecker.checkSnapshotWritable(2);
        }
        RequestTrace.logLine("LowLevel:createOrOpen:checkParentPerms");
        inodeMetadata = createFile(session, authContext, parent, fileName,
                    mode, umask, windowsAttributes, now, rpcRequestId);
      } else {
        assert inodeMetadata != null : "previous inode does not exist";
        // An underlay that is already frozen cannot take another overlay, so the open fails with
        // FILE_IS_FROZEN.
        if (inodeMetadata.isFrozen()) {
          throw new ErrorResponseException(RPC.ErrorType.FILE_IS_FROZEN, "underlay is already frozen, overlay cannot be created");
        }
        previousFileMetadata = inodeMetadata;
        // Truncating opens pass a read-through limit of 0, so the overlay exposes no old bytes.
        // Non-truncating opens pass null, which keeps the underlay's full size readable.
        inodeMetadata = createOverlay(session, previousFileMetadata, freezeProtocolEnabled.get(), now,
            oTrunc ? 0L : null, rpcRequestId);
        assert inodeMetadata.getPosixAttrs().getId() != previousFileMetadata.getPosixAttrs().getId() :
            "Overlay has same file id " + inodeMetadata + ", previous " + previousFileMetadata;
        isOverlay = true;
      }
      assert needsPlacement;
    }

    PolicyHolder volumeLocator;
    // Placement builds a fresh layout. An overlay must reuse its underlay's encryption context.
    // The layout version is 1 for a new file, otherwise the stored next version.
    if (needsPlacement) {
      ForgetContext context = placeFile(session.getStore(), inodeMetadata, placementTimestamp, authContext.getClientAddress(), layoutOverride,
          new EncryptionKeySource(encryptionService, session.getVolumeUuidBytes()),
          isOverlay, previousFileMetadata == null ? null : previousFileMetadata.getEncryptionContext(),
          transaction == null ? 1L : transaction.getNextLayoutVersion());
      volumeLocator = context.getVolumeLocator();
      // keep an existing remote stub on the new file metadata
      MRCDATAMODEL.RemoteFileStub remoteFileStubToUse = transaction != null && transaction.getRemoteFileStub() != null
          ? transaction.getRemoteFileStub() : null;

      // The fresh FileMetadata replaces the stored one; only the remote stub saved above is
      // carried over.
      transaction = context.getTransaction();
      if (remoteFileStubToUse != null) {
        transaction.setRemoteFileStub(remoteFileStubToUse);
      }
      descriptorBuilder = context.getDescriptorBuilder();
      inodeMetadata.setEncryptionContext(volumeLocator.getEncryptionContext());
    } else {
      RequestTrace.logLine("LowLevel:createOrOpen:policiesForExistingFiles");
      // Without placement, the policies come from the store for the existing inode, honoring any
      // layout override.
      volumeLocator = policyEngine.createPoliciesHandle(session.getStore(), inodeMetadata, layoutOverride);
    }
    assert volumeLocator != null;

    // Each truncating open of an existing file, except a retry, raises the epoch by one (for
    // example 4 becomes 5), and the response returns the new value.
    if (oTrunc && !createNew && !createdByThisRequest) {
      inodeMetadata.setIssuedTruncateEpoch(inodeMetadata.getIssuedTruncateEpoch() + 1L);
    }
    // The capability is minted after placement so it reflects the final layout keys and layout
    // version.
    descriptorBuilder.withAccessCapability(createAccessCapability(session.getTenantId(), session.getVolumeUuidBytes(), inodeMetadata, transaction, capabilityMode));

    // newMtimeS defaults to now; the branches below reset it to 0 where the client should not set
    // a new mtime.
    long newMtimeS = now;
    boolean linkNew = false;
    // Layout-only placement stores the metadata and logs an xattr update right away, and reports 0
    // for mtime.
    if (createLayoutIfMissing && needsPlacement) {
      session.putFileMetadata(inodeMetadata, transaction);
      linkNew = true;
      session.logXattrUpdate(inodeMetadata, transaction);
      newMtimeS = 0;
    } else if (isMirroring) {
      newMtimeS = 0;
      if (oTrunc && !createNew) {
        linkNew = true;
      }
    } else if (createNew) {
      if (previousFileMetadata == null) {
        assert oCreate : "Unexpected oCreat - file: " + inodeMetadata;
        linkNew = true;
      } else {
        linkNew = true;
        addedLinks = inodeMetadata.getHardLinks();
      }
      session.logCreateFile(inodeMetadata, transaction);
    } else if (oTrunc) {
      EntryLookups.updateTimesAndCtime(inodeMetadata, now);
      linkNew = true;
      if (createdByThisRequest && inodeMetadata.isHardLinked()) {
        addedLinks = inodeMetadata.getHardLinks();
      }
    } else if (!atimeUpdatesDisabled && !skipAtime && effectiveVersion == currentVersion) {
      if (EntryLookups.shouldUpdateAtime(inodeMetadata, now,
              volumeLocator.getTimestampUpdatePolicy().getUpdateFileAtimeAfterSeconds())) {
        session.updateAtime(inodeMetadata, now);
      }
    } else if (!createdByThisRequest) {
      newMtimeS = 0;
    }

    // Link order for an overlay: the links move from the underlay to the overlay, the overlay is
    // stored, and then the underlay is unlinked and indexed by file id. A brand-new file (UNKNOWN
    // location) is written under the parent and name. Otherwise the existing inode is re-indexed,
    // with privilege bits cleared if requested.
    if (linkNew) {
      if (previousFileMetadata != null) {
        assert inodeMetadata != null;
        session.copyLinks(previousFileMetadata, inodeMetadata);

        session.putFileMetadata(inodeMetadata, transaction);
        session.logUnlinkVolumeFile(previousFileMetadata);
        session.moveToFileIdIndex(previousFileMetadata);
      } else if (inodeMetadata.getLocation() == IndexKind.UNKNOWN) {
        assert createNew;
        session.updateFileMetadata(inodeMetadata, transaction, parentId, fileName);
      } else {
        if (clearPrivilegeBits) {
          inodeMetadata.clearPrivilegeBits();
        }
        session.moveToFileIdIndex(inodeMetadata);
      }
    }
    RequestTrace.logLine("LowLevel:createOrOpen:updateMetadata");

    // The stat is computed after all inode changes, so it shows the new times, epoch and links.
    MRCLOWLEVEL.Stat stat = AclAccessChecker.getStat(inodeMetadata, authContext);

    // A redirected open reports the remote stub's size. A layout-only placement clears the size
    // field.
    if (redirectedToExternal) {
      MRCLOWLEVEL.Stat.Builder statCopy = stat.toBuilder();
      statCopy.setPosixAttrs(stat.getPosixAttrs().toBuilder().setSize(inodeMetadata.getRemoteFileStubSize()));
      stat = statCopy.build();
    } else if (createLayoutIfMissing && needsPlacement) {
      MRCLOWLEVEL.Stat.Builder statCopy = stat.toBuilder();
      statCopy.setPosixAttrs(stat.getPosixAttrs().toBuilder().clearSize());
      stat = statCopy.build();
    }

    // fileWasCreated is also true on a retry that finds its own file, while the return value stays
    // false for that retry.
    response.setFileStorageDescriptor(descriptorBuilder.buildStorageDescriptor())
            .setEffectiveIoPolicy(volumeLocator.getIoPolicy())
            .setOBSOLETENewMtimeS(newMtimeS)
            .setFileWasCreated(createNew || createdByThisRequest)
            .setStat(stat)
            .setIssuedTruncateEpoch(inodeMetadata.getIssuedTruncateEpoch())
            .addAllAllocatedSizeRecord(HighLevelMetadataService.toLowLevelAllocatedSizeRecords(inodeMetadata.getAllocatedSizeRecords()));

    // Name-based opens echo the requested parent and name; id-based opens report the inode's
    // stored name and parent.
    if (parentId != NO_ID) {
      assert !fileName.isEmpty() : fileName.toStringUtf8();
      response.setFileName(fileName).setParentId(parentId);
    } else {
      response.setFileName(inodeMetadata.getFileName()).setParentId(inodeMetadata.getParentId());
    }
    if (inodeMetadata.getEncryptionContext() != null) {
      response.setEncryptionContext(inodeMetadata.getEncryptionContext());
    }
    if (addedLinks != null) {
      response.addAllLinks(addedLinks);
    }

    // Only THIS_OVERLAY_ONLY omits underlay data; the other two modes attach every underlay's
    // stat, descriptor and capability.
    if (modeForExistingFile != MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode.THIS_OVERLAY_ONLY) {
      assert modeForExistingFile == MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode
                 .LATEST_OVERLAY_WITH_UNDERLAYS
          || modeForExistingFile ==
          MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode.THIS_OVERLAY_WITH_UNDERLAYS;

      addUnderlayStats(session, session.getVolumeUuidBytes(), inodeMetadata, response);
    }

    response.setHasSpecialCapabilites(inodeMetadata.hasPrivilegeBits());

    // For example, a retry gets createNew false (the overlay logic is skipped), so it returns
    // false even though fileWasCreated is true.
    return createNew && !createdByThisRequest;
  }

  /**
   * Picks the S3 bucket URL or the Azure container URL; any other location yields null.
   */
  private static String externalLocationBucketUrl(GLOBALCONFIGURATION.ExternalStorageLocation externalStorageLocation) {
    String bucketUrl;
    if (externalStorageLocation.hasS3()) {
      bucketUrl = externalStorageLocation.getS3().getBucketUrl();
    } else if (externalStorageLocation.hasAzure()) {
      bucketUrl = externalStorageLocation.getAzure().getContainerUrl();
    } else {
      assert false : "Unknown external location";
      bucketUrl = null;
    }
    return bucketUrl;
  }

  /**
   * Only S3 and AZURE map to response types; any other type throws IllegalArgumentException.
   */
  private static MRCLOWLEVEL.openResponse.ExternalLocation.LocationType toOpenLocationType(GLOBALCONFIGURATION.ExternalStorageLocation.LocationType locationType) {
    switch(locationType) {
      case S3: return MRCLOWLEVEL.openResponse.ExternalLocation.LocationType.S3;
      case AZURE: return MRCLOWLEVEL.openResponse.ExternalLocation.LocationType.AZURE;
      default: throw new IllegalArgumentException("Unsupported external location type " + locationType);
    }
  }

  /**
   * The underlay is frozen only under the freeze protocol. The overlay is an empty copy linked to
   * the underlay, with read-through limit min(request, max(old limit, size)). For example, size
   * 4096 and limit 0 give 4096, or 0 when truncating. The underlay is persisted here; the overlay
   * is left for the caller to store.
   */
  public InodeMetadata createOverlay(AccessSession session, InodeMetadata inodeMetadata, boolean freezeProtocolEnabled, long now, Long oTruncReadThroughLimit, long rpcRequestId) throws ErrorResponseException {
    assert !inodeMetadata.isFrozen() : inodeMetadata + " has already been frozen";
    assert !inodeMetadata.getImmutable() : inodeMetadata + " is immutable, overlay creation is unexpected";

    if (freezeProtocolEnabled) {
      inodeMetadata.freeze();
    }

    InodeMetadata overlay = createTruncatedCopy(session, inodeMetadata, now, rpcRequestId);
    overlay.linkUnderlay(inodeMetadata);
    long oldSize = Math.max(inodeMetadata.getReadThroughLimit(),
                            inodeMetadata.getSize());

    overlay.setReadThroughLimit(oTruncReadThroughLimit == null ? oldSize : Math
        .min(oTruncReadThroughLimit.longValue(), oldSize));
    // An underlay already in the file id index is re-indexed there; any other location is updated
    // in place.
    if (inodeMetadata.getLocation() != IndexKind.FILE_ID_INDEX) {
      session.updateMetadata(inodeMetadata);
    } else {
      session.moveToFileIdIndex(inodeMetadata);
    }
    return overlay;
  }

  // Creates a new empty file with the links, mode, acl, owner, xattrs, retention lock and atime
  // of the given file, and marks the given file as deleted at the current version.
  private InodeMetadata createTruncatedCopy(AccessSession session, InodeMetadata inodeMetadata, long now, long rpcRequestId) throws ErrorResponseException {
    // Only linked regular files can be copied, since the copy takes over their parent ids and
    // names.
    assert inodeMetadata.getFileType() ==
        FileType.FILE :
        "Can't truncate non-FILE " + inodeMetadata;
    assert inodeMetadata.hasLinks() : "truncateNew on unlinked file " + inodeMetadata;

    InodeMetadata copy = createFileMetadata(session,
                                            inodeMetadata.getParentIds(),
                                            inodeMetadata.getFileNames(),
                                            inodeMetadata.getMode(),
                                            inodeMetadata.getAcl(), inodeMetadata.getOwner(), inodeMetadata.getGroup(), inodeMetadata.getWindowsAttributes(),
                                            now, rpcRequestId);
    copy.setXattrs(inodeMetadata.getXattrs());
    copy.setFileRetentionLock(inodeMetadata.getFileRetentionLock());
    copy.setAtimeS(inodeMetadata.getAtimeS());
    // The copy is built first, and then the source is marked deleted at the session's current
    // version.
    inodeMetadata.setDeletedAtSnapshotVersion(session.getCurrentVersion());
    return copy;
  }

  /**
   * Must only be used to create regular files.
   *
   * @param parent      the parent that the new file will be created in.
   */
  public InodeMetadata createFile(AccessSession session, final AuthContext authContext,
                                  InodeMetadata parent, ByteString fileName,
                                  int mode, int umask, long windowsAttributes, long now, long rpcRequestId) {
    // The requested mode is adjusted by the session and validated. The ACL is then derived from
    // the parent, and the umask is applied to the mode bits.
    final int adjustedMode = session.getCreateMode(mode);
    EntryLookups.checkCreateMode(FileType.FILE, adjustedMode, fileName);

    final GlobalTypes.AccessControlList acl =
        AclAccessChecker.deriveAcl(parent, adjustedMode, FileType.FILE);

    final int modeBits = AclAccessChecker.computeModeBits(acl, adjustedMode, umask);

    assert authContext != null : "user/groups unknown at volume " + session.getVolumeUuidBytes().toStringUtf8();
    // setgid on the parent directory: inherit the parent's group
    final ByteString group =
        (parent.getMode() & 0x400) != 0 ? parent.getGroup()
                                        : authContext.getPrimaryGroup();
    // The owner is always the caller; the group follows the setgid rule above.
    final ByteString owner = authContext.getUsername();

    // The parent's ctime and mtime are bumped before the quota check in createFileMetadata runs.
    session.updateCtimeAndMtime(parent, now);
    return createFileMetadata(session,
            Collections.singleton(parent.getId()),
            Collections.singleton(fileName),
            modeBits, acl, owner, group, windowsAttributes, now, rpcRequestId);
  }

  /**
   * Builds an unpersisted inode with a new id. It throws OUT_OF_QUOTA when the file count check
   * reports true, and EIO when the duplicate-id probe finds existing metadata. It stamps the RPC
   * id and the current version that createOrOpenCore reads later for retry detection and
   * visibility.
   */
  @SneakyThrows
  private InodeMetadata createFileMetadata(AccessSession session,
                                           Collection parentId, Collection fileName, int mode,
                                           GlobalTypes.AccessControlList acl, ByteString owner,
                                           ByteString group, long windowsAttributes, long now,
                                           long rpcRequestId) {
    if (quotaChecker.checkUnit(QUOTADATAMODEL.Resource.Unit.FILE_COUNT, owner,
        group, session.getTenantId(),
        session.getVolumeUuidBytes())) {
      throw new ErrorResponseException(RPC.ErrorType.OUT_OF_QUOTA, "File creation aborted because the file " +
          "count quota limit has been exceeded.");
    }
    RequestTrace.logLine("checkFileCountQuota");
    long fileId = session.createInodeId();
    RequestTrace.logLine("createFileId");
    InodeMetadata inodeMetadata = InodeMetadata.newFileFromLinks(
            session.getTenantId(), session.getVolumeUuidBytes(),
            parentId, fileName, fileId, now,
            owner,
            group,
            mode, windowsAttributes, false, 0, 0,
            acl);
    RequestTrace.logLine("createFileMetadata");
    // A non-empty FileMetadata under the new id is counted in the metric, logged together with the
    // old inode, and aborts the create.
    if (checkDuplicateFileIds) {
      // A newly allocated file id must not have dynamic metadata yet
      FileMetadata oldFileMetadata = session.getFileMetadata(fileId);
      if (!oldFileMetadata.isEmpty()) {
        final InodeMetadata inodeMetadataOfOldFile = session.getFile(fileId);
        duplicateFileIdMetric.increment();
        Logging.logMessage(Logging.LEVEL_ERROR, this,
            "Potential duplicate file id allocation detected. New file id %d with metadata\n" +
                "%s\n\nExisting file\n" +
                "%s\n" +
                "with dynamic metadata\n" +
                "%s.",
            fileId, inodeMetadata.toFileMetadata(), inodeMetadataOfOldFile, oldFileMetadata);
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EIO,
            "Unexpected existing dynamic metadata for file id " + fileId);
      }
    }
    // This stamp is what lets a retried request recognize the file as its own in createOrOpenCore.
    inodeMetadata.setCreatedByRpcRequestId(rpcRequestId);
    inodeMetadata.setCreatedAtSnapshotVersion(session.getCurrentVersion());
    return inodeMetadata;
  }

  /**
   * Creates the layout config, computes placement for the client address, wraps the resulting
   * layout in a new FileMetadata and adds the device-directory layout to the descriptor. It stores
   * the storage layout on the inode and bundles the transaction, descriptor and config. Nothing is
   * persisted here.
   */
  public ForgetContext placeFile(VolumeBackend store, InodeMetadata inodeMetadata,
                                 long timestamp, InetAddress clientAddress,
                                 LayoutOverride layoutOverride,
                                 EncryptionKeySource encryptionKeySource,
                                 boolean isOverlay,
                                 FILEDATAMODEL.FileEncryptionContext requiredEncryptionContext,
                                 long layoutVersion) {
    SegmentLayoutConfig volumeLocator = policyEngine.createEncryptedLayout(store, inodeMetadata, timestamp, layoutOverride, isOverlay, requiredEncryptionContext);

    StorageDescriptorBuilder descriptorBuilder = placementComputer.createFile(volumeLocator, inodeMetadata, clientAddress, encryptionKeySource, layoutVersion);
    RequestTrace.logLine("computePlacement");

    FileMetadata transaction = new FileMetadata(inodeMetadata.getId(), descriptorBuilder.getFileLayout());
    MRCDATAMODEL.FileLayout fileLayout = transaction.getFileLayoutFor(serverContext.getDeviceDirectory());
    RequestTrace.logLine("getFileLayout");

    if (fileLayout != null) {
      descriptorBuilder.withFileLayout(fileLayout);
    } else {
      Logging.logMessage(Logging.LEVEL_WARN, this, "Opening file w/o file layout: %s", inodeMetadata);
    }

    inodeMetadata.setStorageLayout(volumeLocator.getStorageLayout());

    return new ForgetContext(this, transaction, descriptorBuilder, volumeLocator);
  }

  /**
   * Only READ_WRITE can change: if the disk-space quota check reports true for the device classes
   * behind the layout keys, it becomes READ_WRITE_NO_EXTEND. The capability id comes from
   * formatGlobalFileId with the second argument and the inode id, and it carries the layout
   * version.
   */
  public FILEDATAMODEL.FileAccessCapability createAccessCapability(ByteString volumeUuid, ByteString volumeName,
                                                                   InodeMetadata fileMetadata, FileMetadata transaction,
                                                                   FILEDATAMODEL.FileAccessCapability.Mode capabilityMode) {
    Set impactedDeviceClasses = transaction.getLayoutKeys();

    // out of disk space quota: the file may still be written but not extended
    if (capabilityMode == FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE &&
           quotaChecker.checkVolume(diskSpaceUnits, fileMetadata.getOwner(), fileMetadata.getGroup(),
               volumeUuid, volumeName,
               serverContext.getDeviceDirectory().getDeviceClasses(impactedDeviceClasses))) {
      capabilityMode = FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE_NO_EXTEND;
    }
    FILEDATAMODEL.FileAccessCapability capability = capabilityFactory.createWithMode(CapabilityFactory.formatGlobalFileId(volumeName, fileMetadata.getId()), capabilityMode, impactedDeviceClasses, transaction.getFileLayoutVersion());
    RequestTrace.logLine("createOrOpen:createCapability");
    if (Logging.isDebug()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "issued credentials for %s:%d with mode %s", volumeName.toStringUtf8(), fileMetadata.getId(), capabilityMode);
    }
    return capability;
  }

  /**
   * The six logical, physical and allocated disk-space units checked before a writable capability
   * is issued.
   */
  private static final Set diskSpaceUnits = Collections.unmodifiableSet(
      EnumSet.of(QUOTADATAMODEL.Resource.Unit.LOGICAL_DISK_SPACE,
          QUOTADATAMODEL.Resource.Unit.PHYSICAL_DISK_SPACE,
          QUOTADATAMODEL.Resource.Unit.HDD_PHYSICAL_DISK_SPACE,
          QUOTADATAMODEL.Resource.Unit.HDD_ALLOCATED_DISK_SPACE,
          QUOTADATAMODEL.Resource.Unit.SSD_PHYSICAL_DISK_SPACE,
          QUOTADATAMODEL.Resource.Unit.SSD_ALLOCATED_DISK_SPACE)
  );

  /**
   * Walks down the chain while the current inode reports overlays, fetching each underlay by id,
   * nearest first. For each one it adds a stat, allocated-size records, the encryption context if
   * present, and a descriptor with a READ_ONLY_FROZEN capability.
   */
  public void addUnderlayStats(AccessSession session, ByteString volumeName, InodeMetadata inodeMetadata, MRCLOWLEVEL.openResponse.Builder response) {
    InodeMetadata eldestOverlaidAttributes = inodeMetadata;
    EncryptionKeySource encryptionKeySource = new EncryptionKeySource(encryptionService, volumeName);
    while (eldestOverlaidAttributes.hasOverlays()) {
      InodeMetadata underlay = session.getFile(eldestOverlaidAttributes.getUnderlayFileId());

      assert underlay.hasUnderlay() : "Broken chain to predecessor " + underlay;
      eldestOverlaidAttributes = underlay;
      if (eldestOverlaidAttributes == null) break;

      // Snapshot version 0 reads each underlay's stat as currently stored.
      response.addUnderlayStat(AclAccessChecker.getStatAt(eldestOverlaidAttributes, /* snapshotVersion */ 0L, null, true, false, false));
      response.addAllUnderlayAllocatedSizeRecord(HighLevelMetadataService.toLowLevelAllocatedSizeRecords(eldestOverlaidAttributes.getAllocatedSizeRecords()));

      if (eldestOverlaidAttributes.getEncryptionContext() != null) {
        response.addUnderlayEncryptionContext(eldestOverlaidAttributes.getEncryptionContext());
      }
      StorageDescriptorBuilder descriptorBuilder =
          new StorageDescriptorBuilder(encryptionKeySource)
              .withEncryptionContext(eldestOverlaidAttributes.getEncryptionContext())
              .withStorageLayout(eldestOverlaidAttributes.getStorageLayout())
              .withIgnoreSegmentStorage(eldestOverlaidAttributes.hasMixedSegmentCreation());

      FileMetadata transaction = session.getFileMetadata(eldestOverlaidAttributes.getId());
      MRCDATAMODEL.FileLayout fileLayout = transaction.getFileLayoutFor(serverContext.getDeviceDirectory());
      // The layout test matches the one used on the open path: a layout needs segments or a
      // version to be included.
      if (fileLayout != null && (fileLayout.getSegmentCount() != 0 || fileLayout.hasVersion())) {
        descriptorBuilder.withFileLayout(fileLayout);
      }
      descriptorBuilder.withAccessCapability(createAccessCapability(session.getTenantId(), volumeName, eldestOverlaidAttributes, transaction,
          FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY_FROZEN));
      response.addUnderlayFileStorageDescriptor(descriptorBuilder.buildStorageDescriptor());

    }
  }

}
