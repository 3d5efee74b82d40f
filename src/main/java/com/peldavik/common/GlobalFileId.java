package com.peldavik.common;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.rpc.ErrorResponses;

public class GlobalFileId {
  /**
   * Separates the volume ID from the file ID in a global identifier for file system objects.
   * The global file identifier has the form <volume_ID>:<file_id>
   */
  public static final char SEPARATOR = ':';

  /** Global file ID */
  public GlobalFileId(final String globalFileId) throws ErrorResponseException {
    try {
      // With no ':' indexOf gives -1 and substring throws; the catch-all reports that as EINVAL
      // too.
      final int separatorIndex = globalFileId.indexOf(GlobalFileId.SEPARATOR);
      this.volumeId = globalFileId.substring(0, separatorIndex);
      this.localFileId = Long.parseLong(globalFileId.substring(separatorIndex + 1));
    } catch (Exception e) {
      throw new ErrorResponseException(ErrorResponses.errnoError(
          RPC.POSIXErrno.POSIX_ERROR_EINVAL, "invalid global file ID: "
              + globalFileId + "; expected pattern: <volume_ID>:<local_file_ID>"));
    }
  }

  private final String volumeId;
  private final long localFileId;

  public String getVolumeId() {
    return volumeId;
  }

  public long getLocalFileId() {
    return localFileId;
  }

  /**
   * Inverse of the constructor, e.g. ("v1", 7) gives "v1:7".
   */
  public static String formatGlobalFileId(String volumeId, long localFileId) {
    return volumeId + ":" + String.valueOf(localFileId);
  }
}
