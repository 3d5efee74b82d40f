/*
 * Splits a global file identifier of the form <volume>:<local id>, held as bytes, into its volume
 * part and numeric local id, and formats the reverse. A malformed identifier surfaces as an
 * ErrorResponseException with EINVAL.
 */
package com.peldavik.common;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.util.ByteStrings;

import lombok.SneakyThrows;

public class CapabilityFactory {
  /**
   * Separates the volume UUID from the file ID in a global identifier for file system objects.
   * The global file identifier has the form <volume_UUID>:<file_id>
   */
  public static final byte SEPARATOR = 0x3a;

  /**
   * Same colon byte as SEPARATOR, in the ByteString form that concat needs when formatting.
   */
  private static final ByteString SEPARATOR_BYTES =
      ByteString.copyFromUtf8(":");

  /** Global file ID */
  @SneakyThrows
  public CapabilityFactory(ByteString globalFileId) {
    try {
      final int separatorIndex = ByteStrings.indexOf(globalFileId, CapabilityFactory.SEPARATOR);
      // A missing separator is raised as NumberFormatException so that the single catch below maps
      // it to EINVAL, like an unparsable number.
      if (separatorIndex < 0) {
        throw new NumberFormatException("Global file Id doesn't contain the separator byte.");
      }
      this.volumeUuidBytes = globalFileId.substring(0, separatorIndex);
      this.localFileId = ByteStrings.toLong(globalFileId.substring(separatorIndex + 1));
    } catch (NumberFormatException e) {
      throw new ErrorResponseException(
          RPC.POSIXErrno.POSIX_ERROR_EINVAL, "invalid global file ID: %s; expected pattern: <volume_ID>%s<local_file_ID>",
          globalFileId.toStringUtf8(), String.valueOf(':'));
    }
  }

  private final ByteString volumeUuidBytes;
  private final long localFileId;

  public ByteString getVolumeUuidBytes() {
    return volumeUuidBytes;
  }

  public long getFileId() {
    return localFileId;
  }

  public static ByteString formatGlobalFileId(ByteString volumeUuid, long localFileId) {
    // The volume bytes are copied unchanged and the id is written in decimal, e.g. volume "vol1"
    // with id 42 gives "vol1:42".
    return volumeUuid.concat(SEPARATOR_BYTES).concat(ByteString.copyFromUtf8(Long.toString(localFileId)));
  }
}
