/*
 * Chooses the access mode of file access capabilities and rebuilds the storage descriptors that
 * carry them. renewOpenResponse refreshes an open response only once its capability nears expiry,
 * working in a fresh non-isolated session. renewCredentials works in the caller's session, may
 * also write the atime, and fills a RenewedCredentials builder. Both pass a new capability, a file
 * layout and inode storage settings to a StorageDescriptorBuilder. The mode is picked by
 * computeCapability and newCapabilityForDevices, both of which consult the volume quota for disk
 * space units.
 */
package com.peldavik.metadata.ops;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCHIGHLEVEL;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.client.OpenResponseRenewer;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.metadata.EncryptionKeySource;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.OutOfQuotaChecker;
import com.peldavik.metadata.StorageDescriptorBuilder;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability.Mode;
import com.peldavik.proto.MRCDATAMODEL.FileLayout;
import com.peldavik.proto.MRCHIGHLEVEL.RenewedCredentials.Builder;
import com.peldavik.proto.MRCHIGHLEVEL.RenewedCredentialsError;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL.openResponse;
import com.peldavik.proto.QUOTADATAMODEL.Resource.Unit;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Renews open responses and file access credentials.
 */
public class OpenCapabilityHandler implements OpenResponseRenewer {

  /**
   * Minimum age of an inode's atime before renewCredentials rewrites it.
   */
  private static final TimeConstant atimeUpdatePeriod = new TimeConstant("metadata.highLevel.aTimeUpdateTimePeriodForCapabilityRenew", 5, TimeUnit.MINUTES);

  /**
   * Margin before a capability's global expiration at which renewOpenResponse starts renewing.
   */
  private static final TimeConstant openResponseExpiry = new TimeConstant(
      "metadata.maintenance.openResponseExpiryThreshold", 1, TimeUnit.MINUTES);

  /**
   * Units given to both volume quota checks, so any of these space limits counts.
   */
  private static final Set<QUOTADATAMODEL.Resource.Unit> spaceUnits = Collections.unmodifiableSet(
      EnumSet.of(
          QUOTADATAMODEL.Resource.Unit.LOGICAL_DISK_SPACE,
          QUOTADATAMODEL.Resource.Unit.PHYSICAL_DISK_SPACE,
          QUOTADATAMODEL.Resource.Unit.HDD_PHYSICAL_DISK_SPACE,
          QUOTADATAMODEL.Resource.Unit.HDD_ALLOCATED_DISK_SPACE,
          QUOTADATAMODEL.Resource.Unit.SSD_PHYSICAL_DISK_SPACE,
          QUOTADATAMODEL.Resource.Unit.SSD_ALLOCATED_DISK_SPACE));

  /**
   * Old modes treated as write access when no explicit flags are given.
   */
  private static final Set<FILEDATAMODEL.FileAccessCapability.Mode> readWriteModes = Collections.unmodifiableSet(
      EnumSet.of(
          FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE,
          FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE_NO_EXTEND));

  /**
   * Its device directory resolves file layouts and maps device ids to device classes for quota
   * checks.
   */
  private final ClusterContext config;

  private final FileAccessCapabilityFactory capabilityFactory;
  private final VolumeManager store;
  private final OutOfQuotaChecker quotaManager;
  private final long atimeUpdateSeconds;

  public OpenCapabilityHandler(
      ClusterContext config,
      FileAccessCapabilityFactory capabilityFactory,
      VolumeManager store,
      OutOfQuotaChecker quotaManager) {
    this.config = config;
    this.capabilityFactory = capabilityFactory;
    this.store = store;
    this.quotaManager = quotaManager;
    atimeUpdateSeconds = atimeUpdatePeriod.getInS();
  }

  /**
   * Returns the response untouched while expiry is still beyond the threshold. For example, with a
   * global expiration of 600000 ms and the one-minute threshold, renewal starts only once the
   * clock reaches 540000 ms. It then issues a read-write capability that keeps the old global file
   * id and uses the current layout keys and version. A remote stub without a layout yields null; a
   * missing inode or a missing layout yields ENOENT.
   */
  @Override
  public MRCLOWLEVEL.openResponse renewOpenResponse(
      ByteString volumeUuid, long fileId, MRCLOWLEVEL.openResponse openResp) throws ErrorResponseException {
    long timePassedAlreadyAfterExpStartMs =
        openResp.getFileStorageDescriptor().getAccessCapability().getGlobalExpirationTimestampMs()
            - openResponseExpiry.getInMs();
    if (timePassedAlreadyAfterExpStartMs > Clock.currentTimeMillis()) {
      return openResp;
    }
    try (AccessSession isolatedTxnSession =
        store.openOnlineVolume(volumeUuid, IsolationMode.NON_ISOLATED)) {
      InodeMetadata inode = isolatedTxnSession.getFile(fileId);
      if (inode == null) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT, "file does not exist in file id index");
      }
      FileMetadata fileMetadata = isolatedTxnSession.getFileMetadata(fileId);

      if (fileMetadata.getFileLayout() == null) {
        if (fileMetadata.getRemoteFileStub() != null) {
          return null;
        }
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT, "file has no file layout");
      }
      // first update access capability
      MRCDATAMODEL.FileLayout fileLayout = fileMetadata.getFileLayoutFor(config.getDeviceDirectory());
      FILEDATAMODEL.FileAccessCapability accessCap = capabilityFactory.createReadWrite(
          openResp.getFileStorageDescriptorOrBuilder().getAccessCapabilityOrBuilder()
              .getGlobalFileIdBytes(), // reuse existing globalFileId
          fileMetadata.getLayoutKeys(),
          fileLayout.getVersion(),
          false
      );
      StorageDescriptorBuilder extendedFileLocationBuilder = new StorageDescriptorBuilder(null)
          .withAccessCapability(accessCap)
          .withFileLayout(fileLayout)
          .withIgnoreSegmentStorage(inode.hasMixedSegmentCreation())
          .withStorageLayout(inode.getStorageLayout());
      return openResp.toBuilder()
          .setFileStorageDescriptor(extendedFileLocationBuilder.buildStorageDescriptor())
          .build();
    } catch (ErrorResponseException e) {
      // Only ENOENT reaches the caller; any other error response falls through to returning the
      // old response.
      if (e.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_ENOENT) {
        throw e;
      }
    } catch (Exception e) {
      // the session throws RetryableException undeclared
      if (!(e instanceof RetryableException)) {
        throw e;
      }
      // Only a RetryableException gets here; if FatalErrorHandler returns, the old response is
      // returned unchanged.
      FatalErrorHandler.handle(e);
    }
    return openResp;
  }

  /**
   * Devices and layout version start from the old capability and switch to the file's current
   * layout when it has one. With both an inode and a layout, computeCapability picks the mode from
   * the flags. Without a layout, newCapabilityForDevices renews for the known devices; with a
   * layout but no inode, the old mode is kept. A copy-file tombstone sets DELETED_FILE and returns
   * before the builder fills result.
   */
  public void renewCredentials(
      AccessSession session,
      long id,
      FileMetadata fileMetadata,
      FILEDATAMODEL.FileAccessCapability oldCapability,
      int flags,
      ClientIdentity identity,
      boolean markAsAccessed,
      EncryptionKeySource keySource,
      MRCHIGHLEVEL.RenewedCredentials.Builder result) {
    
    assert fileMetadata.getRemoteFileStub() == null;
    InodeMetadata inode = session.getFile(id);
    assert fileMetadata != null;

    StorageDescriptorBuilder fileLocationBuilder =
        new StorageDescriptorBuilder(keySource);
    long fileLayoutVersion = oldCapability.getFileLayoutVersion();
    Collection<String> allowedDevices = oldCapability.getAllowedDeviceIdList();
    if (fileMetadata.getFileLayout() != null) {
      // recreate capability of file's layout's set of devices
      fileLayoutVersion = fileMetadata.getFileLayoutVersion();
      allowedDevices = fileMetadata.getLayoutKeys();
    }

    FILEDATAMODEL.FileAccessCapability newCapability;
    if (inode != null && fileMetadata.getFileLayout() != null) {
      if (inode.isCopyFileTombstone()) {
        result.setPermanentError(MRCHIGHLEVEL.RenewedCredentialsError.DELETED_FILE);
        return;
      }
      fileLocationBuilder.withEncryptionContext(inode.getEncryptionContext());
      fileLocationBuilder.withStorageLayout(inode.getStorageLayout());
      newCapability =
          computeCapability(inode, oldCapability, fileLayoutVersion, session, allowedDevices, flags);
      fileLocationBuilder.withIgnoreSegmentStorage(inode.hasMixedSegmentCreation());
    } else if (fileMetadata.getFileLayout() == null) {
      // no layout: renew the capability for the known devices only
      newCapability = newCapabilityForDevices(session, oldCapability, allowedDevices, fileLayoutVersion);
    } else {
      // no inode: keep the old access mode
      newCapability = capabilityFactory.createWithMode(oldCapability.getGlobalFileIdBytes(),
          oldCapability.getAccessMode(), allowedDevices, fileLayoutVersion);
    }
    fileLocationBuilder.withAccessCapability(newCapability);
    long currentTime;
    // currentTime is assigned only inside this condition, and short-circuit evaluation makes sure
    // it is set whenever the body runs. With a 300 s period and atime 1000, the atime is rewritten
    // only once the clock passes 1300.
    if (markAsAccessed
        && inode != null
        && ((currentTime = Clock.currentTimeSeconds()) > inode.getAtimeS() + atimeUpdateSeconds)) {
      // update atime
      try (AccessSession isolatedTxnSession = session.forMode(IsolationMode.ISOLATED)) {
        // The inode is read again in an isolated session. If it has gone, or was deleted and
        // unlinked meanwhile, no atime is written and the capability is renewed for the known
        // devices only.
        InodeMetadata isolatedTxnFile = isolatedTxnSession.getFile(id);
        if (isolatedTxnFile == null || isolatedTxnFile.isDeletedAndUnlinked()) {
          fileLocationBuilder.withAccessCapability(
              newCapabilityForDevices(isolatedTxnSession, oldCapability, allowedDevices, fileLayoutVersion));
        } else {
          isolatedTxnFile.setAtimeS(currentTime);
          isolatedTxnSession.updateMetadata(isolatedTxnFile);
          isolatedTxnSession.commit();
        }
      }
    }
    // A layout goes into the descriptor only when the version moved away from the old
    // capability's.
    if (fileMetadata.getFileLayout() != null && fileLayoutVersion != oldCapability.getFileLayoutVersion()) {
      MRCDATAMODEL.FileLayout fileLayout = fileMetadata.getFileLayoutFor(config.getDeviceDirectory());
      assert fileLayout != null;
      fileLocationBuilder.withFileLayout(fileLayout);
    }
    // Fails only when neither the old nor the new capability names any device.
    ErrorResponses.checkArgument(
        !oldCapability.getAllowedDeviceIdList().isEmpty()
        || (fileLocationBuilder.getAccessCapability() != null
            && !fileLocationBuilder.getAccessCapability().getAllowedDeviceIdList().isEmpty()),
        "Invalid old capability %s", oldCapability);
    assert (fileLocationBuilder.getAccessCapability() != null
            && !fileLocationBuilder.getAccessCapability().getAllowedDeviceIdList().isEmpty())
        || fileMetadata.getLayoutKeys().isEmpty()
        : "Invalid empty allowed device list " +
        fileLocationBuilder.buildStorageDescriptor().toString();
    assert fileLocationBuilder.getFileLayout() == null
        || fileLocationBuilder.getFileLayout().getVersion()
           == fileLocationBuilder.getAccessCapability().getFileLayoutVersion()
        : fileLocationBuilder.buildStorageDescriptor().toString();

    fileLocationBuilder.fillRenewedCredentials(result);
  }

  /**
   * Renews a capability for the given devices without consulting the inode. A READ_WRITE_NO_EXTEND
   * capability is replaced through createReadWrite when the volume check on the devices' classes
   * gives false, which is the result that selects plain read-write in computeCapability. In every
   * other case updateCapability is applied with the new devices and version. Null devices fall
   * back to the old capability's list, but only for the device class lookup.
   */
  private FILEDATAMODEL.FileAccessCapability newCapabilityForDevices(
      AccessSession session,
      FILEDATAMODEL.FileAccessCapability oldCapability,
      Collection<String> devices,
      long layoutVersion) {
    if (oldCapability.getAccessMode() == FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE_NO_EXTEND
        && !quotaManager.checkVolume(spaceUnits, null, null,
          session.getTenantId(), session.getVolumeUuidBytes(),
          config.getDeviceDirectory().getDeviceClasses(devices == null
              ? oldCapability.getAllowedDeviceIdList() : devices))) {
      return capabilityFactory.createReadWrite(oldCapability.getGlobalFileIdBytes(),
          devices, layoutVersion, true);
    }
    return capabilityFactory.updateCapability(oldCapability, devices, layoutVersion, true);
  }

  /**
   * Mode choice for callers without flags: passing -1 makes computeCapability follow the old
   * capability's mode.
   */
  public FILEDATAMODEL.FileAccessCapability capabilityFor(
      InodeMetadata inode,
      FILEDATAMODEL.FileAccessCapability oldCapability,
      long fileLayoutVersion,
      AccessSession session,
      Collection<String> allowedDevices) {
    return computeCapability(inode, oldCapability, fileLayoutVersion, session, allowedDevices, -1);
  }


  /**
   * Branches are tried in order. A frozen inode whose old capability is READ_ONLY_FROZEN stays
   * frozen read-only. With the freeze protocol on, an inode visible at the current snapshot
   * version gets READ_ONLY_REOPEN_ON_WRITE. Write access follows for flags exactly 2, or for
   * negative flags with an old read-write mode; anything else is read-only. Example: flags -1 with
   * old READ_WRITE reaches the write branch, while flags 0 never does.
   */
  private FILEDATAMODEL.FileAccessCapability computeCapability(
      InodeMetadata inode,
      FILEDATAMODEL.FileAccessCapability oldCapability,
      long fileLayoutVersion,
      AccessSession session,
      Collection<String> allowedDevices,
      int fileioFlags)  {

    FILEDATAMODEL.FileAccessCapability newCapability;
    ByteString globalFileId = oldCapability.getGlobalFileIdBytes();
    if (inode.isFrozen()
        && oldCapability.getAccessMode() == FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY_FROZEN) {
      newCapability =
          capabilityFactory.createReadOnlyFrozen(globalFileId, allowedDevices, fileLayoutVersion);
    } else if (FileOpener.freezeProtocolEnabled.get() && session.isVisibleAtVersion(
            inode.getCreatedAtSnapshotVersion(), session.getCurrentSnapshotVersion())) {
      newCapability = capabilityFactory.createWithMode(globalFileId,
          FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY_REOPEN_ON_WRITE, allowedDevices,
          fileLayoutVersion);
    } else if ( fileioFlags == 2 ||
          (fileioFlags < 0 && readWriteModes.contains(oldCapability.getAccessMode()))) {
      // A true result selects createReadWriteNoExtend and false the plain read-write capability;
      // unlike newCapabilityForDevices, owner and group are part of the check.
      if (quotaManager.checkVolume(spaceUnits, inode.getOwner(), inode.getGroup(),
              session.getTenantId(), session.getVolumeUuidBytes(),
              config.getDeviceDirectory().getDeviceClasses(allowedDevices))) {
        newCapability =
            capabilityFactory.createReadWriteNoExtend(globalFileId, allowedDevices, fileLayoutVersion);
      } else {
        newCapability = capabilityFactory.createReadWrite(globalFileId,
            allowedDevices, fileLayoutVersion, false);
      }
    } else {
      newCapability =
          capabilityFactory.createReadOnly(globalFileId, allowedDevices, fileLayoutVersion);
    }
    return newCapability;
  }
}
