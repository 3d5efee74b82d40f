package com.peldavik.metadata.layout;

import com.peldavik.common.policies.ConfigurationFactory;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.VOLUMECONFIGURATION;

/**
 * The policies resolved for one inode. Directories and special files get only these; files get a
 * {@link SegmentLayoutConfig}, which adds their layout.
 */
public class PolicyHolder {

  private final POLICIESDATAMODEL.Policies policies;

  public PolicyHolder(POLICIESDATAMODEL.Policies policies) {
    this.policies = policies;
  }

  public POLICIESDATAMODEL.Policies getPolicies() {
    return policies;
  }

  public POLICIESDATAMODEL.TimestampUpdatePolicy getTimestampUpdatePolicy() {
    return policies.getTimestampUpdatePolicy();
  }

  /** The layout the policies give a new file (their file redundancy). */
  public VOLUMECONFIGURATION.FileLayoutConfiguration getFileLayout() {
    // Built anew on each call from the policies; build() calls it again.
    return ConfigurationFactory.createDefaultLayoutBuilder(policies).build();
  }

  /** The storage layout of {@link #getFileLayout()}: format, distribution, replication factor. */
  public MRCDATAMODEL.StorageLayout build() {
    VOLUMECONFIGURATION.FileLayoutConfiguration layout = getFileLayout();
    // Only these three fields are taken from the layout configuration.
    return MRCDATAMODEL.StorageLayout.newBuilder()
        .setOnDiskFormat(layout.getOnDiskFormat())
        .setDistribution(layout.getDistribution())
        .setReplicationFactor(layout.getReplicationFactor())
        .build();
  }

  /**
   * The encryption context of a file created under these policies: one when the volume encryption
   * policy names a profile other than NONE, else null (an unencrypted file).
   */
  public FILEDATAMODEL.FileEncryptionContext getEncryptionContext() {
    // No encryption policy at all and profile NONE both mean an unencrypted file.
    if (!policies.hasVolumeEncryption()
        || policies.getVolumeEncryption().getProfile()
        == POLICIESDATAMODEL.VolumeEncryptionPolicy.Profile.NONE) {
      return null;
    }
    // An empty default context; being non-null is what marks the file as encrypted here.
    return FILEDATAMODEL.FileEncryptionContext.getDefaultInstance();
  }

  /**
   * The I/O policy a client applies to the file, from the policies that set it: sync writes,
   * checksums, deferred writeback, page cache, prefetching, locking, RPC retries, disk I/O
   * priority and close notification. A policy value the I/O policy has no counterpart for is left
   * unset.
   */
  public FILEDATAMODEL.IoPolicy getIoPolicy() {
    FILEDATAMODEL.IoPolicy.Builder io = FILEDATAMODEL.IoPolicy.newBuilder();
    // Each field is copied only when the policy sets it, so an unset policy leaves the I/O field
    // unset rather than defaulted.
    if (policies.getOSyncBehavior().hasMode()) {
      // Enum values are matched by constant name across the two message types; a name with no
      // counterpart returns null and is skipped.
      FILEDATAMODEL.ModeOverride syncWrites = sameName(FILEDATAMODEL.ModeOverride.class,
          policies.getOSyncBehavior().getMode().name());
      if (syncWrites != null) {
        io.setSyncWrites(syncWrites);
      }
    }
    POLICIESDATAMODEL.ChecksumPolicy checksum = policies.getChecksum();
    if (checksum.hasEnableClientChecksumComputationBeforeWrite()) {
      io.setEnableClientChecksumComputationBeforeWrite(
          checksum.getEnableClientChecksumComputationBeforeWrite());
    }
    if (checksum.hasEnableClientChecksumVerificationAfterRead()) {
      io.setEnableClientChecksumVerificationAfterRead(
          checksum.getEnableClientChecksumVerificationAfterRead());
    }
    if (checksum.hasEnableServerChecksumComputationBeforeWrite()) {
      io.setEnableServerChecksumComputationBeforeWrite(
          checksum.getEnableServerChecksumComputationBeforeWrite());
    }
    if (checksum.hasEnableServerChecksumVerificationAfterRead()) {
      io.setEnableServerChecksumVerificationAfterRead(
          checksum.getEnableServerChecksumVerificationAfterRead());
    }
    if (policies.getDeferredWriteback().hasDeferWritebackAfterCloseUpToS()) {
      io.setDeferWritebackAfterCloseUpToS(
          (int) policies.getDeferredWriteback().getDeferWritebackAfterCloseUpToS());
    }
    POLICIESDATAMODEL.PageCachePolicy pageCache = policies.getPageCache();
    if (pageCache.hasEnableDirectWritebacks()) {
      io.setEnableDirectWritebacks(pageCache.getEnableDirectWritebacks());
    }
    if (pageCache.hasMode()) {
      FILEDATAMODEL.PageCacheMode mode = sameName(FILEDATAMODEL.PageCacheMode.class,
          pageCache.getMode().name());
      if (mode != null) {
        // The page cache mode goes into the keep-page-cache-mode field.
        io.setKeepPageCacheMode(mode);
      }
    }
    if (policies.getClientCache().hasEnablePrefetching()) {
      io.setEnablePrefetching(policies.getClientCache().getEnablePrefetching());
    }
    POLICIESDATAMODEL.FileLockPolicy lock = policies.getFileLock();
    if (lock.hasImplicitLockingMode()) {
      FILEDATAMODEL.ImplicitLockingMode mode = sameName(FILEDATAMODEL.ImplicitLockingMode.class,
          lock.getImplicitLockingMode().name());
      if (mode != null) {
        io.setImplicitLockingMode(mode);
      }
    }
    if (lock.hasLockScope()) {
      FILEDATAMODEL.IoPolicy.LockScope scope = sameName(FILEDATAMODEL.IoPolicy.LockScope.class,
          lock.getLockScope().name());
      if (scope != null) {
        io.setLockScope(scope);
      }
    }
    if (lock.hasLostLockBehavior()) {
      FILEDATAMODEL.LostLockBehavior behavior = sameName(FILEDATAMODEL.LostLockBehavior.class,
          lock.getLostLockBehavior().name());
      if (behavior != null) {
        io.setLostLockBehavior(behavior);
      }
    }
    if (policies.getRpcRetryOperations().hasMode()) {
      FILEDATAMODEL.RpcRetryMode mode = sameName(FILEDATAMODEL.RpcRetryMode.class,
          policies.getRpcRetryOperations().getMode().name());
      if (mode != null) {
        io.setRpcRetryMode(mode);
      }
    }
    if (policies.getDiskIo().hasPriority()) {
      FILEDATAMODEL.IoPolicy.IoPriority priority = sameName(FILEDATAMODEL.IoPolicy.IoPriority.class,
          policies.getDiskIo().getPriority().name() + "_PRIORITY");
      if (priority != null) {
        io.setIoPriority(priority);
      }
    }
    if (policies.getDataServiceCache().hasNotifyOnClose()) {
      // The data service cache's notify-on-close setting is copied as the close notification.
      io.setNotifyDataserviceOnClose(policies.getDataServiceCache().getNotifyOnClose());
    }
    return io.build();
  }

  /** The constant of the type with this name, or null when it has none. */
  private static <E extends Enum<E>> E sameName(Class<E> type, String name) {
    // A linear scan rather than Enum.valueOf, which throws IllegalArgumentException on an unknown
    // name; here an unknown name gives null.
    for (E constant : type.getEnumConstants()) {
      if (constant.name().equals(name)) {
        return constant;
      }
    }
    return null;
  }
}
