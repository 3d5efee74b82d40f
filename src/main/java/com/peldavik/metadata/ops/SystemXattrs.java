/*
 * Serves reads of single extended attributes, including computed system attributes.
 * getSystemAttribute checks traverse permission. It then passes names that start with the internal
 * prefix to readSystemAttribute with the prefix stripped, and reads any other name from the
 * inode's stored xattrs; a null result becomes ENODATA. readSystemAttribute resolves the suffix to
 * a SystemAttribute and builds the value from the session, inode, auth context or the injected
 * services, mostly as Gson JSON or decimal text. Several volume-wide attributes answer only on
 * inode 1 and return null on every other inode.
 */
package com.peldavik.metadata.ops;

import static com.peldavik.rpc.ErrorResponses.errnoError;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.protobuf.ByteString;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.common.XattrDataModel;
import com.peldavik.common.XattrDataModel.VersionsXattrValue;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.device.DeviceDirectory;
import com.peldavik.maintenance.FilePlacementEnforcer;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.QuotaUsageClient;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.SnapshotVersion;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL.DeviceClass;
import com.peldavik.proto.MRCDATAMODEL.FileErrorDetails;
import com.peldavik.proto.MRCDATAMODEL.ReplicaSet;
import com.peldavik.proto.MRCDATAMODEL.Segment;
import com.peldavik.proto.MRCDATAMODEL.StorageLayout;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.util.IsoTimestamp;

import lombok.SneakyThrows;

import java.net.InetAddress;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class SystemXattrs {
  /**
   * Prepended to each non-empty snapshot path in the versions attribute.
   */
  public static final char xattrPrefix = VolumeBackend.getDelimiter();

  /**
   * These three services are set once in the constructor and only passed through to
   * readSystemAttribute; the class holds no other state.
   */
  private final ClusterContext deviceRegistry;
  private final QuotaUsageClient quotaService;
  private final FilePlacementEnforcer placementService;

  public SystemXattrs(ClusterContext deviceRegistry, QuotaUsageClient quotaService,
      FilePlacementEnforcer placementService) {
    this.deviceRegistry = deviceRegistry;
    this.quotaService = quotaService;
    this.placementService = placementService;
  }

  /**
   * Lombok's SneakyThrows lets the checked ErrorResponseException propagate without a throws
   * clause.
   */
  @SneakyThrows
  public ByteString getSystemAttribute(AccessSession session,
      AuthContext authContext, InodeMetadata inode, ByteString name)  {
    assert inode != null;
    assert name != null;
    // check traverse permissions, no read required for system attributes
    AclAccessChecker.checkTraverse(inode, authContext);

    ByteString value = null;
    // For example, a name made of the prefix followed by "file_id" passes just "file_id" on for
    // lookup.
    if (name.startsWith(VolumeBackend.peldavikPrefix)) {
      value = readSystemAttribute(session, authContext, deviceRegistry, quotaService,
          placementService, inode,
          name.substring(VolumeBackend.peldavikPrefix.size()));
    } else {
      // Ordinary xattrs are read straight from the inode and need only the traverse check above.
      value = inode.getXattr(name);
    }
    // A null from either branch, whether an unset xattr or a system attribute that doesn't apply
    // to this inode, reaches the client as ENODATA.
    if (null == value) {
      throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENODATA, "XAttr not set.");
    } else {
      return value;
    }
  }

  /**
   * Static, with every collaborator passed in, so it depends on no instance state. It returns null
   * when an attribute doesn't apply, and getSystemAttribute turns that null into ENODATA.
   */
  @SneakyThrows
  static ByteString readSystemAttribute(AccessSession session,
      AuthContext authContext, ClusterContext deviceRegistry, QuotaUsageClient quotaService,
      FilePlacementEnforcer placementService, InodeMetadata inode,
      ByteString attribute) {
    SystemAttribute systemAttribute;
    // An unknown name is turned into an EINVAL error response instead of letting the
    // IllegalArgumentException escape.
    try {
      systemAttribute = SystemAttribute.valueOf(attribute);
    } catch (IllegalArgumentException ioe) {
      throw new ErrorResponseException(
                errnoError(POSIXErrno.POSIX_ERROR_EINVAL,
                    "unknown system attribute '" + attribute.toStringUtf8() + "'"));
    }
    switch (systemAttribute) {
      case file_id: {
        return CapabilityFactory.formatGlobalFileId(session.getVolumeUuidBytes(), inode.getId());
      }
      case versions: {
        List<SnapshotVersion> volumeSnapshots =
            session.listFileVersions(inode);
        List<XattrDataModel.VersionsXattrValue> versions = new ArrayList<>();
        for (SnapshotVersion volumeSnapshot : volumeSnapshots) {
          VersionsXattrValue sv;
          // Entries with a snapshot path get the delimiter prepended. Entries without one keep an
          // empty path.
          if (!volumeSnapshot.snapshotPath.isEmpty()) {
            sv = new VersionsXattrValue(xattrPrefix + volumeSnapshot.snapshotPath,
                      volumeSnapshot.startVersion,
                      volumeSnapshot.endVersion);
          } else {
            sv = new VersionsXattrValue("", volumeSnapshot.startVersion,
                      volumeSnapshot.endVersion);
          }
          // A zero timestamp and a null or empty snapshot name leave those fields unset on the
          // entry.
          if (volumeSnapshot.snapshotTimestampS > 0) {
            sv.setSnapshotTimestamp(IsoTimestamp
                .getIsoTimestampWithSeconds(volumeSnapshot.snapshotTimestampS));
          }
          if (!Strings.isNullOrEmpty(volumeSnapshot.snapshotName)) {
            sv.setSnapshotName(volumeSnapshot.snapshotName);
          }
          versions.add(sv);
        }
        // Serialized as a JSON array with one object per snapshot version. A file with no versions
        // yields "[]".
        Gson gson = new Gson();
        return ByteString.copyFromUtf8(gson.toJson(versions));
      }
      // Sums the volume's HDD, SSD and NVMe byte counts and returns them as decimal text; for
      // example, 100 + 200 + 0 gives "300".
      case used_space: {
        // only available for root
        return inode.getId() != 1 ? null : ByteString
            .copyFromUtf8(String
                .valueOf(session.getDeviceBytes(DeviceClass.HDD)
                    + session.getDeviceBytes(DeviceClass.SSD)
                    + session.getDeviceBytes(DeviceClass.NVME)));
      }
      // num_files, num_dirs and num_specialfiles follow the same inode-1 rule; the special-file
      // count comes from the session's symlink count.
      case num_files: {
        return inode.getId() != 1 ? null :
                ByteString.copyFromUtf8(String.valueOf(session.getFileCount()));
      }
      case num_dirs: {
        return inode.getId() != 1 ? null :
                ByteString.copyFromUtf8(String.valueOf(session.getDirectoryCount()));
      }
      case num_specialfiles: {
        return inode.getId() != 1 ? null :
                ByteString.copyFromUtf8(String.valueOf(session.getSymlinkCount()));
      }
      case info: {
        // Concatenates the inode's text form, the file metadata with its layout cleared, and, when
        // a layout exists, the layout resolved against the device directory. The layout therefore
        // appears only once, in resolved form.
        FileMetadata fileMetadata = session.getFileMetadata(inode.getId());
        return ByteString.copyFromUtf8(inode.toString()
                + fileMetadata.buildMetadata().toBuilder().clearFileLayout().build().toString()
                + (fileMetadata.getFileLayout() == null ? ""
                : fileMetadata.getFileLayoutFor(deviceRegistry.getDeviceDirectory())
                .toString()));
      }
      case target_replication_factor: {
        // Non-files raise EINVAL here, whereas physical_layout returns null for them.
        if (inode.getFileType() != FileType.FILE) {
          throw new ErrorResponseException(POSIXErrno.POSIX_ERROR_EINVAL,
                  inode.getFileName().toStringUtf8() + " is not a regular file");
        }
        return ByteString.copyFromUtf8(String.valueOf(inode.getStorageLayout().getReplicationFactor()));
      }
      case physical_layout: {
        if (inode.getFileType() != FileType.FILE) {
          return null;
        }
        FileMetadata fileMetadata = session.getFileMetadata(inode.getId());
        // A file without a layout yields null, and so ENODATA.
        if (fileMetadata.getFileLayout() == null) {
          return null;
        }
        StorageLayout globalStorageLayout = inode.getStorageLayout();
        XattrDataModel.PhysicalLayoutXattrValue physicalLayout =
            new XattrDataModel.PhysicalLayoutXattrValue();
        // Without mixed segment creation, the inode's single layout applies to the whole file, so
        // its sizes and stripe count go at the top level. With it, each segment carries its own
        // values below.
        if (!inode.hasMixedSegmentCreation()) {
          physicalLayout.object_size = globalStorageLayout.getOnDiskFormat().getObjectSizeBytes();
          physicalLayout.block_size = globalStorageLayout.getOnDiskFormat().getBlockSizeBytes();
          physicalLayout.stripe_count =
              globalStorageLayout.getDistribution().getDataStripeCount();
        }
        List<XattrDataModel.PhysicalLayoutXattrValue.Segment> segments = new ArrayList<>();
        DeviceDirectory deviceDirectory = deviceRegistry.getDeviceDirectory();
        // Each segment becomes a list of stripes, and each stripe a list of host names, one per
        // replica device.
        for (Segment segment : fileMetadata.getFileLayout().getSegmentList()) {
          XattrDataModel.PhysicalLayoutXattrValue.Segment segmentDm = new XattrDataModel
                  .PhysicalLayoutXattrValue.Segment();
          List<List<String>> stripes =
                  Lists.newArrayListWithCapacity(segment.getStripeCount());
          for (ReplicaSet replicaSet : segment.getStripeList()) {
            List<String> replicaHosts =
                    Lists.newArrayListWithCapacity(replicaSet.getDeviceIdCount());
            for (long deviceId : replicaSet.getDeviceIdList()) {
              InetAddress address = deviceDirectory.getDevice(deviceId)
                      .getFirstAddress();
              // Devices with no address are skipped, so a stripe's host list can be shorter than
              // its device count, or even empty.
              if (null != address) {
                replicaHosts.add(address.getHostName());
              }
            }
            stripes.add(replicaHosts);
          }
          segmentDm.start = segment.getStartOffset();
          segmentDm.length = segment.getLength();
          segmentDm.stripes = stripes;
          if (inode.hasMixedSegmentCreation()) {
            StorageLayout storageLayout;
            // A segment without its own layout falls back to the inode's layout.
            if (segment.hasStorageLayout()) {
              storageLayout = segment.getStorageLayout();
            } else {
              storageLayout = globalStorageLayout;
            }
            segmentDm.object_size = storageLayout.getOnDiskFormat().getObjectSizeBytes();
            // The block size goes through Integer to widen it to long.
            segmentDm.block_size = Integer.valueOf(storageLayout.getOnDiskFormat().
                    getBlockSizeBytes()).longValue();
            segmentDm.stripe_count = storageLayout.getDistribution().getDataStripeCount();
          }
          segments.add(segmentDm);
        }
        physicalLayout.segments = segments;
        Gson gson = new Gson();
        return ByteString.copyFromUtf8(gson.toJson(physicalLayout));
      }

      case current_snapshot_version: {
        // Like the counters above, this answers only on inode 1.
        return inode.getId() == 1 ? ByteString.copyFromUtf8(String.valueOf(session
                        .getCurrentSnapshotVersion())) : null;
      }
      case quotas: {
        // Usage is looked up for the caller's user and groups within the session's tenant and
        // volume, not for this inode. The assert only runs when assertions are enabled.
        assert authContext.getGroups().size() > 0 : "Empty group list for quota request";
        List<QUOTADATAMODEL.QuotaResourceUsage> quotaUsages =
            quotaService.getResourceUsage(
                session.getTenantId(),
                session.getVolumeUuidBytes(),
                authContext.getUsername(),
                authContext.getGroups());
        List<XattrDataModel.QuotasXattrValue> quotas = new ArrayList<>();
        for (QUOTADATAMODEL.QuotaResourceUsage quotaUsage : quotaUsages) {
          XattrDataModel.QuotasXattrValue xattrQuotaUsage =
              new XattrDataModel.QuotasXattrValue();
          // Enum fields are emitted by their constant names so the JSON stays readable.
          xattrQuotaUsage.usage = quotaUsage.getCurrentUsage().getValue();
          xattrQuotaUsage.limit = quotaUsage.getLimit().getValue();
          xattrQuotaUsage.type = quotaUsage.getLimit().getUnit().name();
          xattrQuotaUsage.consuming_entity = quotaUsage.getConsumingEntity().getIdentifier();
          xattrQuotaUsage.entity_type = quotaUsage.getConsumingEntity().getType().name();
          quotas.add(xattrQuotaUsage);
        }
        Gson gson = new Gson();
        return ByteString.copyFromUtf8(gson.toJson(quotas));
      }
      case retention_lock: {
        XattrDataModel.RetentionLockXattrValue lock = new XattrDataModel.RetentionLockXattrValue();
        MRCDATAMODEL.FileRetentionLock retentionLock = inode.getFileRetentionLock();
        if (retentionLock == null) {
          return null;
        }
        // Each flag bit sets one boolean: 1 retain, 2 delete, 4 extend, 8 shorten, 0x10 immutable,
        // 0x20 modify. For example, flags 0x11 set retain_until_retention_time and immutable and
        // leave the rest false.
        lock.delete_after_retention_time = (retentionLock.getRetentionFlags() & 2L) != 0;
        lock.retain_until_retention_time = (retentionLock.getRetentionFlags() & 1L) != 0;
        lock.immutable = (retentionLock.getRetentionFlags() & 0x10L) != 0;
        lock.may_extend_retention_time = (retentionLock.getRetentionFlags() & 4L) != 0;
        lock.may_shorten_retention_time = (retentionLock.getRetentionFlags() & 8L) != 0;
        lock.may_modify_retention_lock = (retentionLock.getRetentionFlags() & 0x20L) != 0;
        // retention_time is set only when a timestamp is present, formatted as an ISO-8601 instant
        // in UTC.
        if (retentionLock.hasRetentionTimestampS()) {
          lock.retention_time = DateTimeFormatter.ISO_INSTANT.format(
              Instant.ofEpochSecond(retentionLock.getRetentionTimestampS()));
        }
        Gson gson = new Gson();
        return ByteString.copyFromUtf8(gson.toJson(lock));
      }
      case retention_timestamp: {
        // Unlike retention_lock and retention_policy, this case treats a zero timestamp as absent.
        if (inode.getFileRetentionLock() == null ||
            !inode.getFileRetentionLock().hasRetentionTimestampS() ||
            inode.getFileRetentionLock().getRetentionTimestampS() == 0) {
          return null;
        }
        long pathRetentionTime = inode.getFileRetentionLock().getRetentionTimestampS();
        return ByteString.copyFromUtf8(
            java.time.Instant.ofEpochSecond(pathRetentionTime).toString());
      }
      case retention_policy: {
        // A timestamp must be present but may be zero. The result names each RetentionProperty
        // whose number shares a bit with the flags, joined by ", ". If none match, it is the empty
        // string rather than null.
        if (inode.getFileRetentionLock() == null ||
            !inode.getFileRetentionLock().hasRetentionTimestampS()) {
          return null;
        }
        StringJoiner retentionFlags = new StringJoiner(", ");
        for (POLICIESDATAMODEL.FileRetentionPolicy.RetentionProperty property :
                POLICIESDATAMODEL.FileRetentionPolicy.RetentionProperty.values()) {
          if ((inode.getFileRetentionLock().getRetentionFlags() & property.getNumber()) != 0) {
            retentionFlags.add(property.name());
          }
        }
        return ByteString.copyFromUtf8(retentionFlags.toString());
      }
      case minority_repaired:
        if (inode.getFileType() != FileType.FILE) {
          throw new ErrorResponseException(POSIXErrno.POSIX_ERROR_EINVAL,
              "%s is not a regular file", inode.getFileName().toStringUtf8());
        }

        // Returned as decimal text with no null case, so this attribute never yields ENODATA for a
        // regular file.
        long timestamp = session.getFileMetadata(inode.getId()).getRepairedFromMinorityTimestampS();
        return ByteString.copyFromUtf8(Long.toString(timestamp));
      case enforce_placement:
        // A null status from the placement service yields ENODATA.
        String placementStatus = placementService.getPlacementStatus(inode);
        return placementStatus == null ? null : ByteString.copyFromUtf8(placementStatus);
      case whoami: {
        // Describes the caller from the auth context; the inode plays no part beyond the traverse
        // check.
        XattrDataModel.WhoAmiXattrValue whoami = new XattrDataModel.WhoAmiXattrValue();
        whoami.username = authContext.getUsername().toStringUtf8();
        for (ByteString group : authContext.getGroups()) {
          whoami.groups.add(group.toStringUtf8());
        }
        for (ByteString tenantId : authContext.getTenants()) {
          whoami.tenants.add(tenantId.toStringUtf8());
        }
        whoami.privileged_access = authContext.isPrivileged();
        whoami.authentication_source = authContext.getSource().toString();

        Gson gson = new Gson();
        return ByteString.copyFromUtf8(gson.toJson(whoami));
      }
      case error_status: {
        // Missing error details raise EINVAL instead of returning null.
        FileErrorDetails errorDetails = session.getFileErrorDetails(inode.getId());
        if (errorDetails == null) {
          throw new ErrorResponseException(POSIXErrno.POSIX_ERROR_EINVAL,
              "unknown system attribute error_status");
        }
        XattrDataModel.FileErrorDetailsXattrValue fileErrors =
          new XattrDataModel.FileErrorDetailsXattrValue(errorDetails);

        Gson gson = new Gson();
        return ByteString.copyFromUtf8(gson.toJson(fileErrors));
      }

      // Constants without a case here, namely chown_non_root, reflink_to_file_id and
      // tiering_filter_policy, read as null and therefore as ENODATA.
      default: {
        return null;
      }
    }
  }
}
