/*
 * Wraps one native client adapter handle behind Java methods for file, directory, attribute, ACL,
 * volume and erasure-coding operations. The main constructor turns its settings into command-line
 * style options and asks JniAdapterBridge for the handle. Most methods then check that the handle
 * is live, serialize credentials and paths to bytes, and call the bridge with the handle and this
 * instance's retry code. They pass the long or int result to checkResult, which turns a negative
 * code into a PosixErrorException. Calls that return structured data let the native side fill a
 * pooled buffer, parse a protobuf message from it and free the buffer in finally; copies made by
 * withRetryBehavior share the handle but keep their own retry code and closed flag.
 */
package com.peldavik.client;

import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_EIO;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_ENOENT;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_NONE;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.foundation.ByteBufferInputStream;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes.AccessControlList;
import com.peldavik.proto.JNI;
import com.peldavik.proto.JNI.EcRebuildState;
import com.peldavik.proto.JNI.JniEcError;
import com.peldavik.proto.JNI.ValidateFileSizeResponse;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode;
import com.peldavik.proto.MRCLOWLEVEL.Stat;
import com.peldavik.proto.MRCLOWLEVEL.StatFilter;
import com.peldavik.proto.REMOTECONFIGURATION.RemoteClientConfiguration;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.UserCredentials;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.util.ByteStrings;
import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

/**
 * JNI bridge into the native client; each instance wraps a native adapter
 * handle.
 */
public class JniClientAdapter {
  /** Size of buffers for the readdir command */
  private static final int LARGE_BUFFER_SIZE = 8 * 1024 * 1024;
  /**
   * Byte cap handed to native readdir, half of the readdir buffer: 4 MiB (4194304) against
   * LARGE_BUFFER_SIZE of 8 MiB (8388608).
   */
  private static final int READDIR_MAX_BYTES = 4 * 1024 * 1024;
  /** Small buffer used for stat, ACL and consistency check results */
  private static final int SMALL_BUFFER_SIZE = 64 * 1024;
  /** Buffer size for open responses */
  private static final int OPEN_BUFFER_SIZE = 50;
  /** Maximal number of attempts for the getxattr command */
  private static final int MAX_XATTR_ATTEMPTS = 3;

  /**
   * The leading zero makes these octal literals, so FLAG_CREATE (0100) is 64, FLAG_TRUNCATE
   * (01000) is 512 and FLAG_LARGE_BLOCK (040000) is 16384. Each non-zero flag is a distinct bit,
   * so they can be combined with | for the flags argument of create, open and openById.
   */
  public static final int FLAG_NONE = 00000000000000;
  public static final int FLAG_SYNC = 00000000000001;
  public static final int FLAG_DIRECT = 00000000000002;
  public static final int FLAG_CREATE = 00000000000100;
  public static final int FLAG_EXCLUSIVE = 00000000000200;
  public static final int FLAG_TRUNCATE = 00000000001000;
  public static final int FLAG_APPEND = 00000000002000;
  // Use large block size
  public static final int FLAG_LARGE_BLOCK = 00000000040000;

  /**
   * Native calls report errors as negated numbers, so these are compared against -returnCode; for
   * example readdir retries while -returnCode == POSIX_ENOMEM.
   */
  private static final int POSIX_ENOMEM = 12;
  private static final int POSIX_ERANGE = 34;
  private static final int POSIX_ENODATA = 61;

  /**
   * Native adapter handle; 0 means none was created or it has been released, and every
   * precondition check tests for that.
   */
  private long adapterHandle;
  /**
   * Volatile because the precondition checks read it without a lock while release writes it under
   * the instance monitor.
   */
  private volatile boolean closed;

  /**
   * Per-instance code passed as the retry argument of most native calls; setRetryBehavior and
   * withRetryBehavior are the only ways to change it after construction.
   */
  private int retryCode;

  /**
   * Values produced by retryBehaviorToCode; RETRY_NONE covers both a null behavior and any
   * behavior the switch does not list.
   */
  private static final int RETRY_NONE = 0;
  private static final int RETRY_INFINITELY = 1;
  private static final int RETRY_INTERACTIVE = 3;
  private static final int RETRY_ONCE_PER_TARGET = 4;
  private static final int RETRY_NEVER = 5;

  /**
   * A new JniClientAdapter sharing the native handle, with an updated retry
   * behavior.
   */
  public JniClientAdapter withRetryBehavior(RetryBehavior retryBehavior) {
    // The result uses the same native handle, so releasing either instance ends the handle for
    // both, while each keeps its own retry code.
    return new JniClientAdapter(this, retryBehavior);
  }

  /**
   * Changes only this instance; copies made earlier by withRetryBehavior keep the code they were
   * given.
   */
  public void setRetryBehavior(RetryBehavior retryBehavior) {
    this.retryCode = retryBehaviorToCode(retryBehavior);
  }

  /**
   * Copies only the handle. closed starts false here, and release on one instance zeroes only that
   * instance's adapterHandle, so the other still holds the old value.
   */
  private JniClientAdapter(JniClientAdapter original, RetryBehavior retryBehavior) {
    this.adapterHandle = original.adapterHandle;
    this.retryCode = retryBehaviorToCode(retryBehavior);
  }

  /**
   * Test constructor: uses a fixed uuid, sync writes on and no remote client configuration.
   */
  public JniClientAdapter(String staticRegitryConfig[], SslOptions sslOptions,
      RetryBehavior retryBehavior, boolean metadataCacheEnabled, boolean noVolumeList) {
    // 128 * 1024 * 1024L is a 134217728-byte cache; the L keeps the product a long.
    this(staticRegitryConfig, sslOptions, "jniadapterfortests", ServiceOrDeviceType.CLIENT,
        128 * 1024 * 1024L, retryBehavior, true, metadataCacheEnabled, null, noVolumeList);
  }

  /**
   * Same as the test constructor but with a caller-chosen uuid, service type and cache size, and
   * with sync writes off.
   */
  public JniClientAdapter(String staticRegistryConfig[], SslOptions sslOptions, String uuid,
      ServiceOrDeviceType serviceType, long cacheSize, RetryBehavior retryBehavior,
      boolean metadataCacheEnabled, boolean noVolumeList) {
    this(staticRegistryConfig, sslOptions, uuid, serviceType, cacheSize, retryBehavior, false,
        metadataCacheEnabled, null, noVolumeList);
  }

  @SneakyThrows
  public JniClientAdapter(String staticRegistryConfig[], SslOptions sslOptions, String uuid,
      ServiceOrDeviceType serviceType, long cacheSize, RetryBehavior retryBehavior,
      boolean syncWrites, boolean metadataCacheEnabled,
      RemoteClientConfiguration remoteClientConfiguration, boolean noVolumeList) {
    // Options go to the native side in this order: volume-list switch, SSL arguments, uuid, cache
    // size, optional metadata cache size, then the retry-logging switch.
    List<String> options = Lists.newArrayList();
    if (noVolumeList) {
      options.add("--no-volume-list");
    }
    if (sslOptions != null) {
      options.addAll(sslOptions.toArgs());
    }
    // An empty or null uuid leaves the --uuid option out.
    if (!Strings.isNullOrEmpty(uuid)) {
      options.add("--uuid");
      options.add(uuid);
    }
    options.add("--cache-size");
    options.add(Long.toString(cacheSize));
    // Turning the metadata cache off passes a size of 0, and the option is left out entirely when
    // the cache is on, so the default cache is used.
    if (!metadataCacheEnabled) {
      options.add("--metadata-cache-size");
      options.add(Long.toString(0));
    }
    // String concatenation yields the single token "--log-rpc-retries=false".
    options.add("--log-rpc-retries=" + false);

    this.retryCode = retryBehaviorToCode(retryBehavior);

    // Checked only when assertions are enabled; with them on, an empty array fails here with
    // ArrayIndexOutOfBoundsException.
    assert !staticRegistryConfig[0].equals("registry:");

    try {
      // The remote configuration crosses as serialized protobuf bytes, or as null when none is
      // given.
      adapterHandle = JniAdapterBridge.createAdapter(
          staticRegistryConfig,
          options.toArray(new String[options.size()]),
          serviceType.getNumber(),
          syncWrites,
          remoteClientConfiguration == null ? null : remoteClientConfiguration.toByteArray());
      // A zero handle means creation failed; the exception thrown here is caught just below and
      // rethrown with the option list added.
      if (adapterHandle == 0) {
        throw new PosixErrorException(POSIX_ERROR_EIO, "Failed to create JNI adapter");
      }
    } catch (Exception e) {
      // Any failure, native or the zero-handle case, is logged with the options and surfaces as
      // POSIX_ERROR_EIO.
      Logging.logMessage(Logging.LEVEL_ERROR, this, "Failed to create JNI adapter: %s %s",
          e.getMessage(), String.join(" ", options));
      throw new PosixErrorException(POSIX_ERROR_EIO, "Failed to create JNI adapter "
          + e.getMessage() + " " + String.join(" ", options));
    }
  }

  /**
   * Maps a RetryBehavior to the numeric code the native side expects; INFINITELY gives 1,
   * INTERACTIVE 3, ONCE_PER_TARGET 4 and NEVER 5.
   */
  private static int retryBehaviorToCode(RetryBehavior retryBehavior) {
    if (retryBehavior != null) {
      switch (retryBehavior) {
        case INFINITELY:
          return RETRY_INFINITELY;
        case INTERACTIVE:
          return RETRY_INTERACTIVE;
        case NEVER:
          return RETRY_NEVER;
        case ONCE_PER_TARGET:
          return RETRY_ONCE_PER_TARGET;
        default:
          Logging.logMessage(Logging.LEVEL_INFO, JniClientAdapter.class,
              "Unsupported JNI retry behavior %s.", retryBehavior);
          return RETRY_NONE;
      }
    } else {
      return RETRY_NONE;
    }
  }

  /**
   * Synchronized so two threads cannot both release the same handle through this instance.
   */
  public synchronized boolean release() {
    if (!closed && adapterHandle != 0) {
      // The handle is zeroed even when releaseAdapter returns false, so later calls skip the
      // native side and keep returning false.
      closed = JniAdapterBridge.releaseAdapter(adapterHandle);
      adapterHandle = 0;
    }
    return closed;
  }

  @SneakyThrows
  private void checkResult(long returnCode, String message, Object... args) {
    // Positive codes such as file handles or byte counts map to null and pass; so does a negative
    // code with no POSIXErrno value.
    POSIXErrno error = toPosixErrno(returnCode);
    if (error != null && error != POSIX_ERROR_NONE) {
      // The enum name is appended to the format string before formatting, so "Failed to open file
      // %s" becomes "Failed to open file %s [POSIX_ERROR_ENOENT]" for that error.
      message += " [" + error + "]";
      throw new PosixErrorException(error, message, args);
    }
  }

  public long create(UserCredentials userCredentials, ByteString path, int flags,
      int filePermission) {
    // Path is checked before the handle state, so an invalid name fails with
    // IllegalArgumentException even on a released adapter.
    Preconditions.checkArgument(!ByteStrings.isInvalidName(path));
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);

    // Passes -1 as the xid and null as the last argument; createWithXid differs only in passing
    // its caller's xid.
    long returnCode = JniAdapterBridge.create(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null,
        path.toByteArray(),
        flags, filePermission, -1, null);
    checkResult(returnCode, "Failed to create file %s", path.toStringUtf8());
    // A non-negative result is returned as is to the caller, who uses it as the file handle for
    // later calls.
    return returnCode;
  }

  public long createWithXid(UserCredentials userCredentials, ByteString path, int flags,
      int filePermission, long passedXid) {
    Preconditions.checkArgument(!ByteStrings.isInvalidName(path));
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);

    // Same call as create, but with passedXid in place of -1.
    long returnCode = JniAdapterBridge.create(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null,
        path.toByteArray(),
        flags, filePermission, passedXid, null);
    checkResult(returnCode, "Failed to create file %s", path.toStringUtf8());
    return returnCode;
  }

  @SneakyThrows
  public JNI.OpenResponse open(UserCredentials userCredentials, ByteString path, int flags,
      boolean useEcInsteadOfPartialReplication, boolean createVolumeIfNotExists) {
    Preconditions.checkArgument(!ByteStrings.isInvalidName(path));
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);

    ReusableBuffer buffer = null;
    try {
      // Pooled buffer of OPEN_BUFFER_SIZE bytes that the native open fills with a serialized
      // OpenResponse.
      buffer = BufferPool.allocate(OPEN_BUFFER_SIZE);
      long returnCode = JniAdapterBridge.open(adapterHandle, retryCode,
          userCredentials != null ? userCredentials.toByteArray() : null,
          path.toByteArray(), flags,
          buffer.getBuffer(),
          false, useEcInsteadOfPartialReplication, null, createVolumeIfNotExists);

      // Checking first means a failed open never reaches parsing, so an error code cannot be
      // misread as a message.
      checkResult(returnCode, "Failed to open file %s", path.toStringUtf8());
      try {
        // InvalidProtocolBufferException and other IOExceptions both become POSIX_ERROR_EIO
        // carrying the parser's message.
        return JNI.OpenResponse.parseFrom(new ByteBufferInputStream(buffer.getBuffer()));
      } catch (InvalidProtocolBufferException e) {
        throw new PosixErrorException(POSIX_ERROR_EIO, e.getMessage());
      } catch (IOException e) {
        throw new PosixErrorException(POSIX_ERROR_EIO, e.getMessage());
      }
    } finally {
      // Runs on success, on error codes and on parse failures, returning the buffer to the pool
      // each time.
      BufferPool.free(buffer);
    }
  }

  public JNI.OpenResponse openById(UserCredentials userCredentials, String volumeName,
      long fileId, int flags, boolean useEcInsteadOfPartialReplication, boolean createVolumeIfNotExists,
      boolean fileToBeOpenedBelongsToGeoRemoteVolume,
      OpenByIdMode openByIdMode) throws PosixErrorException {
    // Delegates with xid 0L and no layout update block.
    return openByIdWithXid(userCredentials, volumeName, fileId, flags, 0L,
        useEcInsteadOfPartialReplication, createVolumeIfNotExists, null,
        fileToBeOpenedBelongsToGeoRemoteVolume, openByIdMode);
  }

  @SneakyThrows
  public JNI.OpenResponse openByIdWithXid(UserCredentials userCredentials, String volumeName,
      long fileId, int flags, long passedXid,
      boolean useEcInsteadOfPartialReplication,
      boolean createVolumeIfNotExists, byte[] layoutUpdateBlock,
      boolean fileToBeOpenedBelongsToGeoRemoteVolume, OpenByIdMode openByIdMode)
      throws PosixErrorException {
    // The volume name must be non-empty and fileId non-zero; openByIdMode must not be null because
    // its number is read for the native call.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeName));
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(fileId != 0);

    ReusableBuffer buffer = null;
    try {
      buffer = BufferPool.allocate(OPEN_BUFFER_SIZE);
      long returnCode = JniAdapterBridge.openById(adapterHandle, retryCode,
          userCredentials != null ? userCredentials.toByteArray() : null, volumeName,
          fileId, flags, passedXid,
          useEcInsteadOfPartialReplication,
          false,
          createVolumeIfNotExists,
          buffer.getBuffer(),
          layoutUpdateBlock,
          fileToBeOpenedBelongsToGeoRemoteVolume,
          openByIdMode.getNumber());

      // The message shows the volume and numeric id, since no path is known here.
      checkResult(returnCode, "Failed to open file on volume %s with id %d",
          volumeName, fileId);
      try {
        return JNI.OpenResponse.parseFrom(new ByteBufferInputStream(buffer.getBuffer()));
      } catch (InvalidProtocolBufferException e) {
        throw new PosixErrorException(POSIX_ERROR_EIO, e.getMessage());
      } catch (IOException e) {
        throw new PosixErrorException(POSIX_ERROR_EIO, e.getMessage());
      }
    } finally {
      BufferPool.free(buffer);
    }
  }

  /**
   * Releases a file handle obtained from create or open; a negative native result becomes a
   * PosixErrorException.
   */
  public void close(UserCredentials userCredentials, long fileHandle) throws PosixErrorException {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);

    long returnCode = JniAdapterBridge.close(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null, fileHandle);
    checkResult(returnCode, "Failed to close file handle %d", fileHandle);
  }

  /**
   * Reads into the given direct buffer; on return its limit is the number of
   * bytes read.
   */
  public void read(long fileHandle, ReusableBuffer cachedBuffer, long offset,
      int length) throws PosixErrorException {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(length >= 0);
    Preconditions.checkArgument(offset >= 0);
    // The native read writes into the buffer's memory directly, so only direct buffers are
    // accepted.
    Preconditions.checkArgument(cachedBuffer.isDirect(), "JNI reads work only on direct buffers.");

    // Resets position to 0 and limit to capacity so the native side may fill from the start.
    cachedBuffer.clear();
    // Returns the number of bytes read, or a negated POSIX error.
    int returnCode = JniAdapterBridge.read(adapterHandle, retryCode, fileHandle, offset, length,
        cachedBuffer.getBuffer());
    // On error the limit drops to the position, 0, so a caller that catches the exception sees an
    // empty buffer instead of stale bytes.
    cachedBuffer.limit(cachedBuffer.position());
    checkResult(returnCode, "Failed to read from file offset %d", offset);
    // Success path: a return of 4096 leaves position 0 and limit 4096, exactly the bytes read.
    cachedBuffer.limit(returnCode);
    // The native side must not move the position; only the limit carries the result.
    assert cachedBuffer.position() == 0;
  }

  public void write(long fileHandle, long offset, ByteBuffer buffer) {
    Preconditions.checkArgument(offset >= 0);

    // The native side reads straight from direct memory, so a heap buffer (WriteStream wraps byte
    // arrays) is copied into a direct one first.
    if (!buffer.isDirect()) {
      // duplicate() leaves the caller's buffer position unchanged; a heap buffer at position 10
      // with limit 110 becomes a direct buffer of capacity 100 that flip sets to position 0, limit
      // 100.
      buffer = ByteBuffer.allocateDirect(buffer.remaining()).put(buffer.duplicate()).flip();
    }

    // Start position and length are passed explicitly, so the native side writes exactly the
    // remaining bytes.
    long returnCode = JniAdapterBridge.nativeWrite(adapterHandle,
        retryCode, fileHandle, offset, buffer, buffer.position(), buffer.remaining());
    checkResult(returnCode, "Failed to write to file offset %d", offset);
  }

  public void truncate(long fileHandle, long offset) {
    Preconditions.checkArgument(offset >= 0);

    // Sets the file length through the open file handle; negative offsets are rejected above.
    int returnCode = JniAdapterBridge.nativeTruncate(adapterHandle, retryCode,
        fileHandle, offset);
    checkResult(returnCode, "Failed to truncate to file offset %d", offset);
  }

  /**
   * Ints.toArray copies the segment numbers into an int[] in collection iteration order; a null
   * element throws NullPointerException.
   */
  void catchUp(long inodeObjectId, long truncateEpoch, Collection<Integer> segmentNumbers) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);

    JniAdapterBridge.nativeCatchUp(adapterHandle, retryCode, inodeObjectId, truncateEpoch,
        Ints.toArray(segmentNumbers));
  }

  /**
   * Same argument handling as catchUp, with a partition id and EC object numbers in place of
   * segment numbers.
   */
  void rebuildObject(long partitionId, long inodeObjectId, long truncateEpoch,
      Collection<Integer> ecObjectNumbers) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);

    JniAdapterBridge.rebuildObject(adapterHandle, retryCode, partitionId, inodeObjectId,
        truncateEpoch, Ints.toArray(ecObjectNumbers));
  }

  /**
   * onlyData is handed to the native fsync unchanged; a negative result becomes a
   * PosixErrorException.
   */
  void fsync(long fileHandle, boolean onlyData) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);

    int returnCode = JniAdapterBridge.fsync(adapterHandle, retryCode, fileHandle, onlyData);
    checkResult(returnCode, "Failed to sync file with file handle: %d", fileHandle);
  }

  /**
   * Stripe numbers are copied to an int[] in iteration order before the native call.
   */
  void rebuildStripes(long inodeObjectId, long truncateEpoch, Collection<Integer> stripeNumbers) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);

    JniAdapterBridge.rebuildStripes(adapterHandle, retryCode, inodeObjectId, truncateEpoch,
        Ints.toArray(stripeNumbers));
  }

  /**
   * An EPERM result is reported as an inconsistent-segment JniEcError instead of an exception; any
   * other error code still throws.
   */
  @SneakyThrows
  JniEcError checkConsistencyAndRepair(long xid, long segmentStartOffset) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    // Allocated before the try so the finally block always has a buffer to free.
    ReusableBuffer buffer = BufferPool.allocate(SMALL_BUFFER_SIZE);
    try {
      long returnCode = JniAdapterBridge.checkConsistencyAndRepair(
          adapterHandle, retryCode, xid, segmentStartOffset, buffer.getBuffer());
      checkResult(returnCode, "Failed to check consistency segmentStartOffset: %d",
          segmentStartOffset);
      // On success the native side has written a serialized JniEcError into the buffer.
      return JniEcError.parseFrom(new ByteBufferInputStream(buffer.getBuffer()));
    } catch (PosixErrorException e) {
      // The PosixErrorException caught here is the one checkResult just threw.
      if (e.getPosixError() == RPC.POSIXErrno.POSIX_ERROR_EPERM) {
        return JniEcError.newBuilder()
            .setEcErrorCode(JniEcError.EcErrorCode.CONSISTENCY_CHECK_SEGMENT_INCONSISTENT)
            .setMessage(e.getErrorMessage()).build();
      } else {
        throw e;
      }
    } catch (IOException e) {
      // Parse failures, including InvalidProtocolBufferException, become POSIX_ERROR_EIO.
      throw new PosixErrorException(POSIX_ERROR_EIO, e.getMessage());
    } finally {
      BufferPool.free(buffer);
    }
  }

  /**
   * Returns right away; the outcome reaches onComplete through a JniCallback built with the
   * default EcRebuildState instance.
   */
  void getRebuildStateAsync(
      MRCLOWLEVEL.openResponse openResponse, long xid,
      Callback<EcRebuildState, RPC.RPCHeader.ErrorResponse> onComplete) {
    JniAdapterBridge.getRebuildStateAsync(
        adapterHandle, openResponse.toByteArray(),
        xid, new JniCallback<>(onComplete, JNI.EcRebuildState.getDefaultInstance()));
  }

  /**
   * Asynchronous like getRebuildStateAsync; the result type for the callback is
   * ValidateFileSizeResponse.
   */
  void validateFileSizeAsync(
      MRCLOWLEVEL.openResponse openResponse,
      Callback<ValidateFileSizeResponse, RPC.RPCHeader.ErrorResponse> onComplete) {
    JniAdapterBridge.validateFileSizeAsync(
        adapterHandle, openResponse.toByteArray(),
        new JniCallback<>(onComplete, JNI.ValidateFileSizeResponse.getDefaultInstance()));
  }

  /**
   * Returns the native boolean directly; there is no return code for checkResult to inspect.
   */
  boolean convertEcEncryption(long inodeObjectId, long rebuildDataEpoch) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    return JniAdapterBridge.convertEcEncryption(adapterHandle, retryCode, inodeObjectId,
        rebuildDataEpoch);
  }

  void merge(long inodeObjectId, long offset, int length,
      long truncateEpoch) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);

    // Unlike most calls here, no retry code is passed to the native merge.
    long returnCode = JniAdapterBridge.nativeMerge(adapterHandle, inodeObjectId,
        offset, length, truncateEpoch);
    checkResult(returnCode, "Failed to merge underlay data to overlay at offset %d, " +
        "length %d with expected truncate epoch %d", offset, length, truncateEpoch);
  }

  /**
   * Returns whatever the native side reports for this adapter's client uuid.
   */
  public String getClientUuid() {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    return JniAdapterBridge.clientUuid(adapterHandle);
  }

  @SneakyThrows
  public String getVolumeName(UserCredentials userCredentials, String volumeId) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeId));

    // A null result from the native side means the volume id is unknown and becomes
    // POSIX_ERROR_ENOENT below.
    String volumeName = JniAdapterBridge.getVolumeName(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null, volumeId);
    if (volumeName == null) {
      throw new PosixErrorException(POSIX_ERROR_ENOENT, "No such volume " + volumeId);
    }
    return volumeName;
  }

  @SneakyThrows
  public String resolveVolumeUuid(UserCredentials userCredentials, String volumeName) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeName));

    // Null from the native lookup is turned into POSIX_ERROR_ENOENT, as in getVolumeName.
    String volumeUuid = JniAdapterBridge.resolveVolumeUuid(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null, volumeName);
    if (volumeUuid == null) {
      throw new PosixErrorException(POSIX_ERROR_ENOENT, "No such volume " + volumeName);
    }
    return volumeUuid;
  }

  @SneakyThrows
  public String resolveVolumeTenantId(String volumeName) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeName));

    // Takes no user credentials, unlike the other volume lookups; null again means ENOENT.
    String tenantId = JniAdapterBridge.resolveVolumeTenantId(adapterHandle, retryCode, volumeName);
    if (tenantId == null) {
      throw new PosixErrorException(POSIX_ERROR_ENOENT, "No such volume " + volumeName);
    }
    return tenantId;
  }

  public void mkdir(UserCredentials userCredentials, ByteString path, int filePermission) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(path));

    // The permission value is passed through unchanged to the native mkdir.
    long returnCode = JniAdapterBridge.mkdir(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null,
        path.toByteArray(), filePermission);
    checkResult(returnCode, "Failed to create directory %s", path.toStringUtf8());
  }

  public void rmdir(UserCredentials userCredentials, ByteString path) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(path));

    long returnCode = JniAdapterBridge.rmdir(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null, path.toByteArray());
    checkResult(returnCode, "Failed to remove directory %s", path.toStringUtf8());
  }

  /**
   * Only name is name-checked; parentPath is passed as given, and parentVersion must be positive.
   */
  public void rmdirByParentAndName(UserCredentials userCredentials, ByteString parentPath,
      long parentVersion, ByteString name) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(name));
    Preconditions.checkArgument(parentVersion > 0);

    long returnCode = JniAdapterBridge.rmdirByParentAndName(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null,
        parentPath.toByteArray(), parentVersion, name.toByteArray());
    checkResult(returnCode, "Failed to remove directory %d:%s", parentVersion, name.toStringUtf8());
  }

  @SneakyThrows
  public MRCLOWLEVEL.DirectoryEntries readdir(UserCredentials userCredentials,
      ByteString path, byte[] cookie, int maxEntries, StatFilter statsFilter,
      boolean volatileByDir) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(path));

    // Allocated before the try so finally frees it even if the native call throws.
    ReusableBuffer buffer = BufferPool.allocate(LARGE_BUFFER_SIZE);
    long returnCode = 0;
    try {
      // Credentials are serialized once and reused on every retry of the loop.
      byte[] authorizationData =
          userCredentials != null ? userCredentials.toByteArray() : null;
      // Halve the number of requested entries while the result does not fit
      do {
        // Each pass reuses the same buffer and cookie; only maxEntries shrinks.
        returnCode = JniAdapterBridge.readdir(adapterHandle, retryCode,
            authorizationData,
            path.toByteArray(), cookie, maxEntries, READDIR_MAX_BYTES,
            statsFilter.getExcludePosixAttrs(), statsFilter.getExcludeXattrs(),
            statsFilter.getExcludeAcl(), volatileByDir, buffer.getBuffer());
        maxEntries /= 2;
      } while (maxEntries > 0 && -returnCode == POSIX_ENOMEM);

      // Any other error, or ENOMEM once maxEntries reaches 0, is reported here.
      checkResult(returnCode, "Failed to readdir %s", path.toStringUtf8());
      try {
        // Parses the directory entries from the same buffer the last native call filled.
        return MRCLOWLEVEL.DirectoryEntries.parseFrom(new ByteBufferInputStream(buffer
            .getBuffer()));
      } catch (IOException e) {
        throw new PosixErrorException(POSIX_ERROR_EIO, e.getMessage());
      }
    } finally {
      BufferPool.free(buffer);
    }
  }

  public void rename(UserCredentials userCredentials, ByteString oldPath,
      ByteString newPath) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(oldPath));

    // Only oldPath goes through isInvalidName; newPath is passed as given.
    long returnCode = JniAdapterBridge.rename(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null,
        oldPath.toByteArray(), newPath.toByteArray());
    checkResult(returnCode, "Failed to rename %s to %s", oldPath.toStringUtf8(), newPath
        .toStringUtf8());
  }

  public void prependAsVersion(UserCredentials userCredentials, ByteString oldPath,
      ByteString newPath) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(oldPath));

    // Reuses the rename failure message, so errors from this call read as a failed rename.
    long returnCode = JniAdapterBridge.prependAsVersion(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null,
        oldPath.toByteArray(), newPath.toByteArray());
    checkResult(returnCode, "Failed to rename %s to %s", oldPath.toStringUtf8(), newPath
        .toStringUtf8());
  }

  public void conditionalRename(UserCredentials userCredentials, String volumeName,
      long parentId, ByteString name, long targetParentId, ByteString targetName,
      boolean overwriteExisting, long compareVersion, long compareNameVersion,
      boolean isLayoutPinned, boolean version, boolean msList) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(name));
    Preconditions.checkArgument(!ByteStrings.isInvalidName(targetName));

    // Version and flag arguments are forwarded unchanged; both names are checked above.
    long returnCode = JniAdapterBridge.conditionalRename(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null,
        volumeName, parentId, name.toByteArray(), targetParentId, targetName.toByteArray(),
        overwriteExisting, compareVersion, compareNameVersion, isLayoutPinned, version, msList);
    checkResult(returnCode, "Failed to rename %d/%s to %d/%s",
        parentId, name.toStringUtf8(), targetParentId, targetName.toStringUtf8());
  }

  public void link(UserCredentials userCredentials, ByteString oldPath,
      ByteString newPath) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(oldPath));

    // Same argument handling as rename, with only oldPath validated.
    long returnCode = JniAdapterBridge.link(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null,
        oldPath.toByteArray(), newPath.toByteArray());
    checkResult(returnCode, "Failed to link %s to %s", oldPath.toStringUtf8(), newPath
        .toStringUtf8());
  }

  public void symlink(UserCredentials userCredentials, ByteString oldPath,
      ByteString newPath) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(oldPath));

    // oldPath is validated while newPath is sent as given.
    long returnCode = JniAdapterBridge.symlink(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null,
        oldPath.toByteArray(), newPath.toByteArray());
    checkResult(returnCode, "Failed to symlink %s to %s", oldPath.toStringUtf8(), newPath
        .toStringUtf8());
  }

  public void unlink(UserCredentials userCredentials, ByteString path) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(path));

    // A negative native result becomes a PosixErrorException carrying the path.
    long returnCode = JniAdapterBridge.unlink(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null, path.toByteArray());
    checkResult(returnCode, "Failed to unlink %s", path.toStringUtf8());
  }

  public void conditionalUnlink(UserCredentials userCredentials, String volumeName,
      long parentVersion, ByteString name) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeName));
    Preconditions.checkArgument(parentVersion > 0);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(name));

    // Calls the same native unlink as conditionalUnlinkWithVersions, with both target versions 0
    // and forceIfStale false.
    long returnCode = JniAdapterBridge.conditionalUnlink(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null,
        volumeName, parentVersion, name.toByteArray(), 0, 0, false);
    checkResult(returnCode, "Failed to unlink %d:%s", parentVersion, name.toStringUtf8());
  }

  public void conditionalUnlinkWithVersions(UserCredentials userCredentials, String volumeName,
      long parentVersion, ByteString name, long targetVersion, long targetNameVersion,
      boolean forceIfStale) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(name));

    // Unlike conditionalUnlink, volumeName and parentVersion are not checked here; only name is.
    long returnCode = JniAdapterBridge.conditionalUnlink(adapterHandle,
        retryCode, userCredentials != null ? userCredentials.toByteArray() : null,
        volumeName, parentVersion, name.toByteArray(), targetVersion, targetNameVersion,
        forceIfStale);
    checkResult(returnCode, "Failed to unlink %d:%s", parentVersion, name.toStringUtf8());
  }

  /** Deletes the file of the volume with the given id, if it still has the given version. */
  public void deleteFile(UserCredentials userCredentials, String volumeName, long fileId,
      long version) throws PosixErrorException {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);

    // The volume name is passed without a check and formatted with the file id in the error
    // message.
    long returnCode = JniAdapterBridge.deleteFile(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null, volumeName, fileId,
        version);
    checkResult(returnCode, "Failed to delete %s:%d", volumeName, fileId);
  }

  public void deleteFileData(String volumeId, FILEDATAMODEL.FileStorageDescriptor fileStorageDescriptor)
      throws PosixErrorException {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);

    // The descriptor crosses as serialized protobuf bytes.
    int returnCode = JniAdapterBridge.deleteFileData(adapterHandle, retryCode, volumeId,
        fileStorageDescriptor.toByteArray());
    // The descriptor's toString output goes into the message.
    checkResult(returnCode, "Failed to deleteFileData, for data: %s, volume: %s",
        fileStorageDescriptor, volumeId);
  }

  /**
   * Returns a pooled buffer holding the value, or null when the attribute is absent or empty; the
   * caller then holds the buffer, which is not freed here.
   */
  public ReusableBuffer getXattr(UserCredentials userCredentials,
      ByteString path, String name) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(path));

    int returnCode = 0;
    // Up to MAX_XATTR_ATTEMPTS rounds of size-then-fetch; only an ERANGE on the fetch starts
    // another round.
    for (int attempt = 0; attempt < MAX_XATTR_ATTEMPTS; attempt++ ) {
      // A null buffer asks only for the value's size, returned as a positive number.
      returnCode = JniAdapterBridge.getXattr(adapterHandle, retryCode,
          userCredentials != null ? userCredentials.toByteArray() : null,
          path.toByteArray(), name, null);
      if (returnCode > 0) {
        // Sized exactly to the probed length.
        ReusableBuffer buffer = BufferPool.allocate(returnCode);
        returnCode = JniAdapterBridge.getXattr(adapterHandle, retryCode,
            userCredentials != null ? userCredentials.toByteArray() : null,
            path.toByteArray(), name, buffer.getBuffer());
        // Zero or more bytes fetched counts as success.
        if (returnCode >= 0) {
          return buffer;
        }
        // Freed before deciding whether to retry, so a failed fetch does not keep the buffer.
        BufferPool.free(buffer);
        if (-returnCode == POSIX_ENODATA) {
          // No XAttr
          return null;
        }
        // ERANGE on the fetch means the value outgrew the probed size; for example a probe of 100
        // followed by a fetch returning -34 frees the buffer and probes again.
        if (-returnCode != POSIX_ERANGE) {
          break;
        }
      } else if (returnCode == 0) {
        return null;
      } else {
        // A negative probe result ends the loop and is reported below.
        break;
      }
    }
    // returnCode is negative whenever the loop ends here, so this throws for any code with a
    // POSIXErrno value, including the final ERANGE after three rounds.
    checkResult(returnCode, "Failed to get extended attribute for %s:%s", path
        .toStringUtf8(), name);
    // Reached only when the negative code matches no POSIXErrno value.
    return null;
  }

  public void setXattr(UserCredentials userCredentials, ByteString path,
      List xattrs) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(path));

    // The raw list is handed to addAllKeyValue, so its elements must be of the request's key-value
    // type.
    JNI.SetXattrRequest setXattrRequest = JNI.SetXattrRequest.newBuilder()
        .addAllKeyValue(xattrs).build();
    long returnCode = JniAdapterBridge.setXattr(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null,
        path.toByteArray(), setXattrRequest.toByteArray());
    checkResult(returnCode, "Failed to set extended attribute for %s", path.toStringUtf8());
  }

  @SneakyThrows
  public Stat getAttr(UserCredentials userCredentials, ByteString path, StatFilter statFilter) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(path));

    // 64 KiB (65536 bytes) for the serialized Stat, allocated before the try so finally frees it.
    ReusableBuffer buffer = BufferPool.allocate(SMALL_BUFFER_SIZE);
    try {
      // The three StatFilter flags are passed separately to the native call.
      long returnCode = JniAdapterBridge.getAttr(adapterHandle, retryCode,
          userCredentials != null ? userCredentials.toByteArray() : null,
          path.toByteArray(), statFilter.getExcludePosixAttrs(), statFilter.getExcludeXattrs(),
          statFilter.getExcludeAcl(), buffer.getBuffer());
      checkResult(returnCode, "Failed to retrieve stat of %s", path.toStringUtf8());
      try {
        return Stat.parseFrom(new ByteBufferInputStream(buffer.getBuffer()));
      } catch (IOException e) {
        throw new PosixErrorException(POSIX_ERROR_EIO, e.getMessage());
      }
    } finally {
      BufferPool.free(buffer);
    }
  }

  @SneakyThrows
  public Stat getAttrById(UserCredentials userCredentials, String volumeId, long fileId) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);

    // volumeId and fileId are passed without checks.
    ReusableBuffer buffer = BufferPool.allocate(SMALL_BUFFER_SIZE);
    try {
      long returnCode = JniAdapterBridge.getAttrById(adapterHandle, retryCode,
          userCredentials != null ? userCredentials.toByteArray() : null, volumeId,
          fileId, buffer.getBuffer());
      checkResult(returnCode, "Failed to retrieve stat of %s:%d", volumeId, fileId);
      try {
        return Stat.parseFrom(new ByteBufferInputStream(buffer.getBuffer()));
      } catch (IOException e) {
        throw new PosixErrorException(POSIX_ERROR_EIO, e.getMessage());
      }
    } finally {
      BufferPool.free(buffer);
    }
  }

  public void chown(UserCredentials userCredentials, ByteString path, String userName,
      String groupName) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(path));
    // At least one of user name or group name must be non-empty; the other may be null.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(userName) || !Strings.isNullOrEmpty
        (groupName));

    long returnCode = JniAdapterBridge.chown(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null,
        path.toByteArray(), userName, groupName);
    checkResult(returnCode, "Failed to chown %s", path.toStringUtf8());
  }

  public void setAcl(UserCredentials userCredentials, ByteString path,
      AccessControlList acl) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(path));

    // The ACL crosses as serialized protobuf bytes.
    long returnCode = JniAdapterBridge.setAcl(adapterHandle, retryCode,
        userCredentials != null ? userCredentials.toByteArray() : null,
        path.toByteArray(), acl.toByteArray());
    checkResult(returnCode, "Failed to setAcl %s", path.toStringUtf8());
  }

  @SneakyThrows
  public AccessControlList getAcl(UserCredentials userCredentials, ByteString path) {
    Preconditions.checkState(adapterHandle != 0);
    Preconditions.checkState(!closed);
    Preconditions.checkArgument(!ByteStrings.isInvalidName(path));

    // Same buffer handling as getAttr, parsing an AccessControlList instead of a Stat.
    ReusableBuffer buffer = BufferPool.allocate(SMALL_BUFFER_SIZE);
    try {
      long returnCode = JniAdapterBridge.getAcl(adapterHandle, retryCode,
          userCredentials != null ? userCredentials.toByteArray() : null,
          path.toByteArray(), buffer.getBuffer());
      checkResult(returnCode, "Failed to getAcl %s", path.toStringUtf8());
      try {
        return AccessControlList.parseFrom(new ByteBufferInputStream(buffer.getBuffer()));
      } catch (IOException e) {
        throw new PosixErrorException(POSIX_ERROR_EIO, e.getMessage());
      }
    } finally {
      BufferPool.free(buffer);
    }
  }

  /**
   * -N becomes POSIXErrno.forNumber(N); zero and positive codes give null, as does a number with
   * no enum value.
   */
  private static POSIXErrno toPosixErrno(long returnCode) {
    return returnCode < 0 ? POSIXErrno.forNumber((int) -returnCode) : null;
  }
}
