/*
 * Writes extended attributes onto an inode. A key that begins with the system prefix has the
 * prefix stripped and is dispatched by name to setSystemXattr. That method handles retention
 * timestamps and locks, target replication factor, placement enforcement and reflinking, each
 * behind its own access check. Any other key is a user attribute stored directly on the inode
 * under create-or-replace flags. Retention values go through parseRetentionLock and
 * parseTimestamp, which reject malformed or past input with EINVAL, and the inode's times are
 * updated once either path finishes without throwing.
 */
package com.peldavik.metadata.ops;

import com.peldavik.common.XattrDataModel;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.RPC;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.protobuf.ByteString;
import com.peldavik.common.XattrDataModel.RetentionLockXattrValue;
import com.peldavik.maintenance.FilePlacementEnforcer;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.Clock;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema.CodingMethod;
import com.peldavik.proto.MRCDATAMODEL.FileRetentionLock;
import com.peldavik.proto.MRCDATAMODEL.FileRetentionLock.Builder;
import com.peldavik.proto.MRCLOWLEVEL.XATTR_FLAGS;
import com.peldavik.proto.RPC.POSIXErrno;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

public class XattrWriter {

  private final FilePlacementEnforcer placementLimiter;

  public XattrWriter(FilePlacementEnforcer placementLimiter) {
    this.placementLimiter = placementLimiter;
  }

  /**
   * Upper bound for target_replication_factor; values from 1 to 5 inclusive are accepted.
   */
  static final int MAX_REPLICATION_FACTOR = 5;

  /**
   * Set xattrs depending on {@code flags}:
   *
   * - 0: Adds new attr with key, overwrites value if the key exists already.
   * - XATTR_CREATE: Adds attr key. Fails if key already exists.
   * - XATTR_REPLACE: Overwrites already existing entry.
   */
  public void setXattr(AccessSession accessSession, AuthContext context,
      InodeMetadata metadata, ByteString key, ByteString value, int flags, long currentTimeSec)
      throws ErrorResponseException {

    // The prefix is removed before lookup, so the remainder must exactly match a SystemAttribute
    // constant name.
    if (key.startsWith(VolumeBackend.peldavikPrefix)) {
      setSystemXattr(
          accessSession, context, metadata, key.substring(VolumeBackend.peldavikPrefix.size()),
          value);
    } else {
      AclAccessChecker.checkTruncate(metadata, context, true);

      boolean exists = metadata.getXattr(key) != null;
      // Flags are compared for equality, so any value other than the create or replace number,
      // including both combined, behaves like 0 and simply overwrites.
      if (exists && flags == MRCLOWLEVEL.XATTR_FLAGS.XATTR_FLAGS_CREATE.getNumber()) {
        throw new ErrorResponseException(
            RPC.POSIXErrno.POSIX_ERROR_EEXIST, "Attribute '" + key.toStringUtf8() + "' exists already");
      }

      if (!exists && flags == MRCLOWLEVEL.XATTR_FLAGS.XATTR_FLAGS_REPLACE.getNumber()) {
        throw new ErrorResponseException(
            RPC.POSIXErrno.POSIX_ERROR_ENODATA,
            "Attribute '" + key.toStringUtf8() + "' does not exist. Therefore, cannot be replaced.");
      }

      metadata.setXattr(key, value);
    }

    // This also runs for system attributes, including the reflink and lock-clearing cases that
    // return early from setSystemXattr.
    EntryLookups.updateTimes(metadata, Clock.currentTimeSeconds());
  }

  private void setSystemXattr(AccessSession accessSession,
      AuthContext context, InodeMetadata metadata, ByteString key, ByteString value)
      throws ErrorResponseException {
    SystemAttribute attr;
    try {
      // valueOf throws IllegalArgumentException for a name that matches no constant, and that
      // becomes EINVAL naming the key.
      attr = SystemAttribute.valueOf(key.toStringUtf8());
    } catch (IllegalArgumentException e) {
      throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL,
        "unknown system attribute '" + key.toStringUtf8() + "'");
    }

    switch (attr) {
    case retention_timestamp:
      AclAccessChecker.checkTruncate(metadata, context, false);
      if (value.isEmpty()) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL, "no timestamp given");
      }
      // An empty value is rejected before parsing; parseTimestamp then requires a future time, and
      // setRetentionTimestamp requires an existing lock.
      setRetentionTimestamp(accessSession, context, metadata, parseTimestamp(value.toStringUtf8()));
      break;

    case retention_lock:
      AclAccessChecker.checkTruncate(metadata, context, false);
      MRCDATAMODEL.FileRetentionLock oldLock = metadata.getFileRetentionLock();
      // Bit 2 is the flag parseRetentionLock sets for delete_after_retention_time; the old and new
      // state of that bit are both passed to logSetFlags.
      boolean wasPossibleWorm = oldLock != null
          && (oldLock.getRetentionFlags() & 2L) != 0;
      MRCDATAMODEL.FileRetentionLock newLock = parseRetentionLock(value);
      boolean isPossibleWorm = newLock != null
          && (newLock.getRetentionFlags() & 2L) != 0;
      AclAccessChecker.checkRetentionChange(metadata, context, newLock);
      // An empty value parses to null and clears the lock; the change check above still runs
      // first, with the null lock.
      if (newLock == null) {
        metadata.clearFileRetentionLock();
        accessSession.logSetFlags(metadata, wasPossibleWorm, isPossibleWorm);
        return;
      }
      metadata.setFileRetentionLock(newLock);
      accessSession.logSetFlags(metadata, wasPossibleWorm, isPossibleWorm);
      break;

    case target_replication_factor:
      AclAccessChecker.checkTruncate(metadata, context, false);
      if (metadata.getFileType() != FileType.FILE) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL, metadata.getFileName().toStringUtf8() + " is not a regular file");
      }
      if (metadata.hasMixedSegmentCreation()) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL, metadata.getFileName().toStringUtf8() + " may have different replication factors accross segments");
      }
      if (metadata.getStorageLayout().getDistribution().getCodingMethod() != FILEDATAMODEL.DistributionSchema.CodingMethod.NONE) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL, metadata.getFileName().toStringUtf8() + " is not a replicated file");
      }
      if (value.isEmpty()) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL, "no replication factor given");
      }

      String strValue = value.toStringUtf8();
      int replF;
      try {
        // NumberFormatException is a subclass of IllegalArgumentException, so non-numeric and
        // out-of-range input share one catch: "3" sets factor 3, while "0", "6" or "x" give
        // EINVAL.
        replF = Integer.parseInt(strValue);
        Preconditions.checkArgument(replF > 0);
        Preconditions.checkArgument(replF <= MAX_REPLICATION_FACTOR);
      } catch (IllegalArgumentException e) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL, "invalid replication factor " + strValue);
      }

      // Only the replication factor changes; the rest of the storage layout is copied from the
      // current one through the protobuf builder.
      metadata.setStorageLayout(metadata.getStorageLayout().toBuilder()
          .setReplicationFactor(replF)
          .build());
      break;

    case enforce_placement:
      AclAccessChecker.checkTruncate(metadata, context, false);
      // A false return means the enforcer did not accept the inode; the caller gets EINVAL and is
      // asked to retry.
      if (!placementLimiter.enqueue(metadata)) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL,
          "Too many single file enforce placements in progress at the moment. Please retry later.");
      }
      break;

    case reflink_to_file_id:
      AclAccessChecker.checkAccess(metadata, context, 1);
      long parcelIdToMerge;
      try {
        // The value is parsed as a decimal long and passed to reflinkFile; a parse failure is
        // reported as EINVAL.
        parcelIdToMerge = Long.parseLong(value.toStringUtf8());
        accessSession.reflinkFile(metadata, parcelIdToMerge);
      } catch (NumberFormatException e) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL, "Value not a long");
      }
      return;

    default:
      throw new ErrorResponseException(
          RPC.POSIXErrno.POSIX_ERROR_EINVAL,
          "system attribute " + key.toStringUtf8() + " is immutable");
    }
  }

  private MRCDATAMODEL.FileRetentionLock parseRetentionLock(ByteString lock)
      throws ErrorResponseException {
    // Empty input means no lock, and setSystemXattr treats the null as a request to clear it.
    if (lock.isEmpty()) {
      return null;
    }

    JsonSyntaxException exception;
    try {
      XattrDataModel.RetentionLockXattrValue jsonRetention = new Gson().fromJson(
          lock.toStringUtf8(), XattrDataModel.RetentionLockXattrValue.class);
      // A manually set lock must be modifiable, must not name the extend or shorten rights
      // separately, and must be immutable if it retains until the retention time.
      if (!jsonRetention.may_modify_retention_lock) {
        throw new ErrorResponseException(
            RPC.POSIXErrno.POSIX_ERROR_EINVAL, "Manually set lock must be modifiable");
      }
      if (jsonRetention.may_extend_retention_time) {
        throw new ErrorResponseException(
            RPC.POSIXErrno.POSIX_ERROR_EINVAL, "Implied by modifiable");
      }
      if (jsonRetention.may_shorten_retention_time) {
        throw new ErrorResponseException(
            RPC.POSIXErrno.POSIX_ERROR_EINVAL, "Implied by modifiable");
      }
      if (jsonRetention.retain_until_retention_time && !jsonRetention.immutable) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL, "Retain must set immutable");
      }
      MRCDATAMODEL.FileRetentionLock.Builder protoRetention = MRCDATAMODEL.FileRetentionLock.newBuilder();
      // The lock's retention_time goes through parseTimestamp, so a missing or past time fails
      // with EINVAL.
      protoRetention.setRetentionTimestampS(parseTimestamp(jsonRetention.retention_time));
      // Flags are OR-ed from the JSON booleans; for example, a modifiable, immutable lock that
      // retains until its time gives 0x20 | 0x10 | 1 = 0x31.
      long retentionFlags = 0;
      if (jsonRetention.delete_after_retention_time) { retentionFlags |= 2L; }
      if (jsonRetention.retain_until_retention_time) { retentionFlags |= 1L; }
      if (jsonRetention.immutable) { retentionFlags |= 0x10L; }
      if (jsonRetention.may_extend_retention_time) {
        assert false; // All If() happen directly above
        retentionFlags |= 4L;
      }
      if (jsonRetention.may_shorten_retention_time) {
        assert false; // All If() happen directly above
        retentionFlags |= 8L;
      }
      if (jsonRetention.may_modify_retention_lock) { retentionFlags |= 0x20L; }
      protoRetention.setRetentionFlags(retentionFlags);
      return protoRetention.build();
    } catch (JsonSyntaxException e) {
      exception = e;
    }
    assert exception != null : "Would have returned";
    throw new ErrorResponseException(
            RPC.POSIXErrno.POSIX_ERROR_EINVAL, "Parse error: " + exception.getMessage());
  }

  /**
   * @return currently seconds since epoch
   */
  static long parseTimestamp(final String timestamp) throws ErrorResponseException {
    if (timestamp == null) {
      throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL, "No timestamp given");
    }
    try {
      // ZonedDateTime.parse needs ISO-8601 text with an offset or zone; the instant is truncated
      // to whole seconds and must be strictly later than now, so the current second itself is
      // rejected.
      Instant parsed = ZonedDateTime.parse(timestamp).toInstant();
      long secondsSinceEpoch = parsed.toEpochMilli() / 1000L;
      if (secondsSinceEpoch <= Clock.currentTimeSeconds()) {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL, "Timestamp in the past");
      }
      return secondsSinceEpoch;
    } catch (DateTimeParseException e) {
      throw new ErrorResponseException(
          RPC.POSIXErrno.POSIX_ERROR_EINVAL, "Cannot parse timestamp and timezone information: %s",
          e.getMessage());
    }
  }

  private static void setRetentionTimestamp(
      AccessSession accessSession, AuthContext context,
      InodeMetadata metadata, long retentionTimestampS)
      throws ErrorResponseException {
    // Changing the timestamp requires an existing lock; the new value is passed to
    // checkRetentionTimestamp before it is stored.
    MRCDATAMODEL.FileRetentionLock retentionLock = metadata.getFileRetentionLock();
    if (retentionLock == null) {
      throw new ErrorResponseException(
          RPC.POSIXErrno.POSIX_ERROR_EINVAL, "File has no retention lock");
    }
    AclAccessChecker.checkRetentionTimestamp(metadata, context, retentionTimestampS);
    metadata.setRetentionTimestampS(retentionTimestampS);
  }
}
