package com.peldavik.client;

import com.peldavik.proto.RPC;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Java side (JNI) of the project's native file-system client library, which
 * can't be had here. Adapters are handed out, each with a client UUID of its own, so the services
 * that hold a client start; every file-system call answers that the library is absent: calls that
 * return a code return the negated errno EIO, calls that return a name return null, and the
 * asynchronous calls report an ERRNO/EIO error response to their callback.
 */
public final class JniAdapterBridge {

  private static final int EIO = RPC.POSIXErrno.POSIX_ERROR_EIO.getNumber();

  private static final String ABSENT = "the native client library is not part of this build";

  private JniAdapterBridge() {}

  private static final AtomicLong nextHandle = new AtomicLong(1);

  /** The client UUID of each adapter handed out and not yet released. */
  private static final Map<Long, String> adapters = new ConcurrentHashMap<>();

  public static long createAdapter(String[] staticRegistryConfig, String[] options,
      int serviceType, boolean syncWrites, byte[] remoteClientConfiguration) {
    long handle = nextHandle.getAndIncrement();
    adapters.put(handle, UUID.randomUUID().toString());
    return handle;
  }

  public static boolean releaseAdapter(long adapterHandle) {
    return adapters.remove(adapterHandle) != null;
  }

  public static long create(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] path, int flags, int filePermission, long xid, byte[] layoutUpdateBlock) {
    return -EIO;
  }

  public static long open(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] path, int flags, ByteBuffer response, boolean openForMaintenance,
      boolean useEcInsteadOfPartialReplication, byte[] layoutUpdateBlock,
      boolean createVolumeIfNotExists) {
    return -EIO;
  }

  public static long openById(long adapterHandle, int retryCode, byte[] userCredentials,
      String volumeName, long fileId, int flags, long xid,
      boolean useEcInsteadOfPartialReplication, boolean openForMaintenance,
      boolean createVolumeIfNotExists, ByteBuffer response, byte[] layoutUpdateBlock,
      boolean fileBelongsToGeoRemoteVolume, int openByIdMode) {
    return -EIO;
  }

  public static long close(long adapterHandle, int retryCode, byte[] userCredentials,
      long fileHandle) {
    return -EIO;
  }

  public static int read(long adapterHandle, int retryCode, long fileHandle, long offset,
      int length, ByteBuffer buffer) {
    return -EIO;
  }

  public static long nativeWrite(long adapterHandle, int retryCode, long fileHandle, long offset,
      ByteBuffer buffer, int position, int length) {
    return -EIO;
  }

  public static int nativeTruncate(long adapterHandle, int retryCode, long fileHandle,
      long offset) {
    return -EIO;
  }

  public static int nativeCatchUp(long adapterHandle, int retryCode, long inodeObjectId,
      long truncateEpoch, int[] segmentNumbers) {
    return -EIO;
  }

  public static int rebuildObject(long adapterHandle, int retryCode, long partitionId,
      long inodeObjectId, long truncateEpoch, int[] ecObjectNumbers) {
    return -EIO;
  }

  public static int fsync(long adapterHandle, int retryCode, long fileHandle, boolean onlyData) {
    return -EIO;
  }

  public static int rebuildStripes(long adapterHandle, int retryCode, long inodeObjectId,
      long truncateEpoch, int[] stripeNumbers) {
    return -EIO;
  }

  public static long checkConsistencyAndRepair(long adapterHandle, int retryCode, long xid,
      long segmentStartOffset, ByteBuffer response) {
    return -EIO;
  }

  public static void getRebuildStateAsync(long adapterHandle, byte[] openResponse, long xid,
      JniCallback callback) {
    callback.callOnError(absentError());
  }

  public static void validateFileSizeAsync(long adapterHandle, byte[] openResponse,
      JniCallback callback) {
    callback.callOnError(absentError());
  }

  public static boolean convertEcEncryption(long adapterHandle, int retryCode,
      long inodeObjectId, long rebuildDataEpoch) {
    return false;
  }

  public static long nativeMerge(long adapterHandle, long inodeObjectId, long offset, int length,
      long truncateEpoch) {
    return -EIO;
  }

  public static String clientUuid(long adapterHandle) {
    return adapters.get(adapterHandle);
  }

  public static String getVolumeName(long adapterHandle, int retryCode, byte[] userCredentials,
      String volumeId) {
    return null;
  }

  public static String resolveVolumeUuid(long adapterHandle, int retryCode,
      byte[] userCredentials, String volumeName) {
    return null;
  }

  public static String resolveVolumeTenantId(long adapterHandle, int retryCode,
      String volumeName) {
    return null;
  }

  public static long mkdir(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] path, int filePermission) {
    return -EIO;
  }

  public static long rmdir(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] path) {
    return -EIO;
  }

  public static long rmdirByParentAndName(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] parentPath, long parentVersion, byte[] name) {
    return -EIO;
  }

  public static long readdir(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] path, byte[] cookie, int maxEntries, int maxBytes, boolean excludePosixAttrs,
      boolean excludeXattrs, boolean excludeAcl, boolean volatileByDir, ByteBuffer response) {
    return -EIO;
  }

  public static long rename(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] oldPath, byte[] newPath) {
    return -EIO;
  }

  public static long prependAsVersion(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] oldPath, byte[] newPath) {
    return -EIO;
  }

  public static long conditionalRename(long adapterHandle, int retryCode,
      byte[] userCredentials, String volumeName, long parentId, byte[] name, long targetParentId,
      byte[] targetName, boolean overwriteExisting, long compareVersion, long compareNameVersion,
      boolean isLayoutPinned, boolean version, boolean msList) {
    return -EIO;
  }

  public static long link(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] oldPath, byte[] newPath) {
    return -EIO;
  }

  public static long symlink(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] oldPath, byte[] newPath) {
    return -EIO;
  }

  public static long unlink(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] path) {
    return -EIO;
  }

  public static long conditionalUnlink(long adapterHandle, int retryCode, byte[] userCredentials,
      String volumeName, long parentVersion, byte[] name, long targetVersion,
      long targetNameVersion, boolean forceIfStale) {
    return -EIO;
  }

  public static int deleteFileData(long adapterHandle, int retryCode, String volumeId,
      byte[] fileStorageDescriptor) {
    return -EIO;
  }

  public static int getXattr(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] path, String name, ByteBuffer value) {
    return -EIO;
  }

  public static long setXattr(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] path, byte[] setXattrRequest) {
    return -EIO;
  }

  public static long getAttr(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] path, boolean excludePosixAttrs, boolean excludeXattrs, boolean excludeAcl,
      ByteBuffer response) {
    return -EIO;
  }

  public static long getAttrById(long adapterHandle, int retryCode, byte[] userCredentials,
      String volumeId, long fileId, ByteBuffer response) {
    return -EIO;
  }

  public static long chown(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] path, String userName, String groupName) {
    return -EIO;
  }

  public static long setAcl(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] path, byte[] acl) {
    return -EIO;
  }

  public static long getAcl(long adapterHandle, int retryCode, byte[] userCredentials,
      byte[] path, ByteBuffer response) {
    return -EIO;
  }

  private static ByteBuffer absentError() {
    return ByteBuffer.wrap(RPC.RPCHeader.ErrorResponse.newBuilder()
        .setErrorType(RPC.ErrorType.ERRNO)
        .setPosixErrno(RPC.POSIXErrno.POSIX_ERROR_EIO)
        .setErrorMessage(ABSENT)
        .build().toByteArray());
  }
}
