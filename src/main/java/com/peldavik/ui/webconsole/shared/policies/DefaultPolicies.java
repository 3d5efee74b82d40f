/*
 * Supplies one default instance of each policy type as a public static final constant, each
 * assembled through that type's Builder once, when the class is initialized, plus binary size
 * units used to express the byte sizes below. The class has no instance state; callers read the
 * constants directly, and since each constant is a single object it is shared by every caller that
 * reads it.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class DefaultPolicies implements Serializable {

  private static final long serialVersionUID = 1;

  /**
   * Binary units, each 1024 times the previous: KIB 1,024, MIB 1,048,576, GIB 1,073,741,824, TIB
   * 1,099,511,627,776. The L suffix keeps each product in long arithmetic; TIB does not fit in an
   * int.
   */
  public static final long KIB_IN_BYTES = 1024L;
  public static final long MIB_IN_BYTES = 1024L * 1024L;
  public static final long GIB_IN_BYTES = 1024L * 1024L * 1024L;
  public static final long TIB_IN_BYTES = 1024L * 1024L * 1024L * 1024L;

  public static final MetadataReplicationPolicy METADATA_REPLICATION =
      new MetadataReplicationPolicy.Builder().replicationFactor(3).build();
  /**
   * Built with no options set, whereas FILE_TAG_BASED_PLACEMENT below sets automaticConstraints to
   * NONE explicitly.
   */
  public static final TagBasedPlacementPolicy METADATA_TAG_BASED_PLACEMENT =
      new TagBasedPlacementPolicy.Builder().build();
  /**
   * Metadata and file placement both use MACHINE failure domains but are built as separate
   * objects, so neither constant aliases the other.
   */
  public static final FailureDomainPlacementPolicy METADATA_FAILURE_DOMAIN_PLACEMENT =
      new FailureDomainPlacementPolicy.Builder()
          .type(FailureDomainPlacementPolicy.Type.MACHINE)
          .build();
  public static final UserAndGroupMappingSecurityPolicy USER_AND_GROUP_MAPPING_SECURITY =
      new UserAndGroupMappingSecurityPolicy.Builder()
          .mappingPolicy(UserAndGroupMappingSecurityPolicy.MappingPolicy.DENY_UNKNOWN)
          .build();
  public static final OrdinaryUserPrivilegePolicy ORDINARY_USER_PRIVILEGE =
      new OrdinaryUserPrivilegePolicy.Builder()
          .canSetSuid(false)
          .canChown(false)
          .canChgrp(false)
          .build();
  /**
   * Octal literals: 0600 gives the owner read and write only, and 0700 gives the owner read, write
   * and search on directories.
   */
  public static final WindowsSpecificSecurityPolicy WINDOWS_SPECIFIC_SECURITY =
      new WindowsSpecificSecurityPolicy.Builder()
          .createMode(0600)
          .directoryMode(0700)
          .groupSelection(WindowsSpecificSecurityPolicy.GroupSelectionPolicy.USERNAME)
          .defaultGroup("")
          .build();
  public static final OverrideCreateModePolicy OVERRIDE_CREATE_MODE =
      new OverrideCreateModePolicy.Builder().build();
  public static final VolumeSnapshotFrequencyPolicy VOLUME_SNAPSHOT_FREQUENCY =
      new VolumeSnapshotFrequencyPolicy.Builder().intervalInSec(0).build();
  public static final VolumeSnapshotRetentionPolicy VOLUME_SNAPSHOT_RETENTION =
      new VolumeSnapshotRetentionPolicy.Builder().lifetimeInSec(0).build();
  public static final TagBasedPlacementPolicy FILE_TAG_BASED_PLACEMENT =
      new TagBasedPlacementPolicy.Builder()
          .automaticConstraints(TagBasedPlacementPolicy.AutomaticConstraints.NONE)
          .build();
  public static final FailureDomainPlacementPolicy FILE_FAILURE_DOMAIN_PLACEMENT =
      new FailureDomainPlacementPolicy.Builder()
          .type(FailureDomainPlacementPolicy.Type.MACHINE)
          .build();
  public static final FileRetentionPolicy FILE_RETENTION = new FileRetentionPolicy.Builder().build();
  /**
   * Recoding is off by default: the target redundancy is DO_NOT_RECODE, while FILE_REDUNDANCY
   * keeps files replicated.
   */
  public static final FileRecodePolicy FILE_RECODE =
      new FileRecodePolicy.Builder()
          .targetRedundancy(FileRecodePolicy.TargetRedundancy.DO_NOT_RECODE)
          .build();
  public static final FileRedundancyPolicy FILE_REDUNDANCY =
      new FileRedundancyPolicy.Builder()
          .redundancy(FileRedundancyPolicy.Redundancy.REPLICATION)
          .build();
  public static final InternalOnDiskFormatPolicy INTERNAL_ON_DISK_FORMAT =
      new InternalOnDiskFormatPolicy.Builder()
          .crcMethod(InternalOnDiskFormatPolicy.CrcMethod.CRC_32_ISCSI)
          .persistentFormat(InternalOnDiskFormatPolicy.PersistentFormat.V2_METADATA_HEADER_4K)
          .build();
  /**
   * Sizes trace as 4 * 1,024 = 4,096 bytes per block, narrowed from long to int by the cast; 8 *
   * 1,048,576 = 8,388,608 bytes per object; and 10 * 1,073,741,824 = 10,737,418,240 bytes per
   * segment, which only fits a long. Data goes to one stripe, striped at object level, with three
   * replicas.
   */
  public static final ReplicationRedundancyDetailsPolicy REPLICATION_REDUNDANCY_DETAILS =
      new ReplicationRedundancyDetailsPolicy.Builder()
          .fileStructure(
              new FileStructureReplication.Builder()
                  .blockSizeBytes((int) (4 * KIB_IN_BYTES))
                  .objectSizeBytes(8 * MIB_IN_BYTES)
                  .segmentSizeBytes(10 * GIB_IN_BYTES)
                  .build())
          .distributionSchema(
              new DistributionSchemaReplication.Builder()
                  .dataStripeCount(1)
                  .stripingMethod(DistributionSchemaReplication.StripingMethod.OBJECT_LEVEL)
                  .build())
          .replicationFactor(3)
          .build();
  /**
   * Same pattern with 64 * 1,024 = 65,536-byte blocks, 8,388,608-byte objects and 16 *
   * 1,073,741,824 = 17,179,869,184-byte segments, using two data stripes plus one coding stripe,
   * striped at block level.
   */
  public static final EcRedundancyDetailsPolicy EC_REDUNDANCY_DETAILS =
      new EcRedundancyDetailsPolicy.Builder()
          .fileStructure(
              new FileStructureEc.Builder()
                  .blockSizeBytes((int) (64 * KIB_IN_BYTES))
                  .objectSizeBytes(8 * MIB_IN_BYTES)
                  .segmentSizeBytes(16 * GIB_IN_BYTES)
                  .build())
          .distributionSchema(
              new DistributionSchemaEc.Builder()
                  .dataStripeCount(2)
                  .codingStripeCount(1)
                  .stripingMethod(DistributionSchemaEc.StripingMethod.BLOCK_LEVEL)
                  .build())
          .ecMetadataFormat(EcRedundancyDetailsPolicy.EcMetadataFormat.EC_COMMIT_IDS)
          .build();
  public static final SpecialFilePlacementPolicy SPECIAL_FILE_PLACEMENT =
      new SpecialFilePlacementPolicy.Builder()
          .preferClientLocalDevices(false)
          .tryToPlaceStripesInSameMachine(false)
          .build();
  public static final FilePrefetchPolicy FILE_PREFETCH =
      new FilePrefetchPolicy.Builder().fileNameRegex("").regexMatchIndex(0).build();
  /**
   * TimeUnit turns 10 seconds into 10,000 milliseconds as a long, then the cast narrows it to int,
   * so both the positive and the negative TTL are 10,000 ms.
   */
  public static final FileMetadataCachePolicy FILE_METADATA_CACHE =
      new FileMetadataCachePolicy.Builder()
          .cacheTtlMs((int) TimeUnit.SECONDS.toMillis(10))
          .negativeCacheTtlMs((int) TimeUnit.SECONDS.toMillis(10))
          .enableWriteBackCache(false)
          .build();
  public static final TimestampUpdatePolicy TIMESTAMP_UPDATE =
      new TimestampUpdatePolicy.Builder()
          .updateFileAtimeAfterSeconds(30)
          .updateDirectoryAtimeAfterSeconds(30)
          .build();
  public static final PageCachePolicy PAGE_CACHE =
      new PageCachePolicy.Builder()
          .mode(PageCachePolicy.Mode.USE_HEURISTIC)
          .enableDirectWritebacks(true)
          .build();
  public static final DeferredWritebackPolicy DEFERRED_WRITEBACK =
      new DeferredWritebackPolicy.Builder().deferWritebackAfterCloseUpToS(0L).build();
  /**
   * Zero disables deferred close per DeferredClosePolicy, so close notifications are sent as soon
   * as possible; it is also the value getDeferCloseUpToSAsPrimitive returns when the field is
   * null.
   */
  public static final DeferredClosePolicy DEFERRED_CLOSE =
      new DeferredClosePolicy.Builder().deferCloseUpToS(0L).build();
  public static final RpcRetryOperationsPolicy RPC_RETRY_OPERATIONS =
      new RpcRetryOperationsPolicy.Builder()
          .mode(RpcRetryOperationsPolicy.Mode.RETRY_FOREVER_UNLESS_FULL)
          .build();
  public static final FileLockPolicy FILE_LOCK =
      new FileLockPolicy.Builder()
          .lockScope(FileLockPolicy.LockScope.GLOBAL)
          .lostLockBehavior(FileLockPolicy.LostLockBehavior.LOST_LOCK_IO_ERROR)
          .implicitLockingMode(FileLockPolicy.ImplicitLockingMode.NO_LOCKING)
          .build();
  public static final DiskIoPolicy DISK_IO =
      new DiskIoPolicy.Builder().priority(DiskIoPolicy.Priority.NORMAL).build();
  public static final OSyncBehaviorPolicy O_SYNC_BEHAVIOR =
      new OSyncBehaviorPolicy.Builder().mode(OSyncBehaviorPolicy.Mode.AS_REQUESTED).build();
  /**
   * Prefetching is set to true explicitly, the same value getEnablePrefetchingOrDefault returns
   * when enablePrefetching is null.
   */
  public static final ClientCachePolicy CLIENT_CACHE =
      new ClientCachePolicy.Builder()
          .mode(ClientCachePolicy.Mode.ENABLE_ALWAYS)
          .enablePrefetching(true)
          .build();
  public static final FsyncBehaviorPolicy FSYNC_BEHAVIOR =
      new FsyncBehaviorPolicy.Builder().mode(FsyncBehaviorPolicy.Mode.NEVER_FLUSH_METADATA).build();
  /**
   * Only server-side verification after read is off. Each toggle is set, although the AsPrimitive
   * getters would read a null one as false.
   */
  public static final ChecksumPolicy CHECKSUM =
      new ChecksumPolicy.Builder()
          .enableServerChecksumComputationBeforeWrite(true)
          .enableServerChecksumVerificationAfterRead(false)
          .enableClientChecksumComputationBeforeWrite(true)
          .enableClientChecksumVerificationAfterRead(true)
          .build();
  /**
   * False equals the null fallback of getNotifyOnCloseAsPrimitive, so getNotifyOnClose and the
   * primitive getter agree here.
   */
  public static final DataServiceCachePolicy DATA_SERVICE_CACHE =
      new DataServiceCachePolicy.Builder().notifyOnClose(false).build();
  public static final EcParityPolicy EC_PARITY =
      new EcParityPolicy.Builder().mode(EcParityPolicy.Mode.RELAXED).build();
  /**
   * IO_ERROR makes a second concurrent open of a file for append fail with an IO error instead of
   * starting a read-modify-write.
   */
  public static final ConcurrentAppendHandlingPolicy CONCURRENT_APPEND_HANDLING =
      new ConcurrentAppendHandlingPolicy.Builder()
          .behavior(ConcurrentAppendHandlingPolicy.Behavior.IO_ERROR)
          .build();
  public static final VolumeEncryptionPolicy VOLUME_ENCRYPTION =
      new VolumeEncryptionPolicy.Builder().profile(VolumeEncryptionPolicy.Profile.NONE).build();
}
