package com.peldavik.data.dispatch;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.foundation.buffer.ReusableBuffer;

/**
 * Writes the objects the object loader fetched onto a local device.
 */
public interface DeviceHandle {
  /**
   * Writes the loaded object; the sink receives the write's outcome. The buffer is owned by the
   * handle from here on.
   */
  void writeLoadedObject(ReplicatedFile file, ObjectWrite objectWrite, long objectCommitId,
      ReusableBuffer data, boolean urgent, ResponseSink sink);
}
