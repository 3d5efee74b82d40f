/*
 * Receives the buffer from a block read, cuts out the byte range this callback was built for and
 * forwards that slice to the next sink. The slice uses the file lock manager's block size and
 * block-format flag. Errors bypass slicing and go straight to the next sink. deliver casts its
 * argument to ChunkBuffer, so only chunk buffers may be delivered here.
 */
package com.peldavik.data.dispatch;

import com.peldavik.proto.RPC;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class BlockReadCallback extends ResponseSink {

  private final ReplicatedFile file;
  private final ResponseSink next;
  private final long offset;
  private final int length;
  private final ObjectLoaderImpl owner;

  BlockReadCallback(ObjectLoaderImpl owner, long offset, int length,
                    ReplicatedFile file, ResponseSink next) {
    this.owner = owner;
    this.offset = offset;
    this.length = length;
    this.file = file;
    this.next = next;
  }

  public void onBlockRead(ChunkBuffer data, ExecutionPolicy policy) {
    ChunkBuffer sliced = data.slice(
        offset, length, file.getLockManager().getBlockSizeBytes(),
        file.getLockManager().hasBlockFormat());
    // The incoming buffer is freed once the slice has been taken; from here on only the slice
    // travels to next.
    data.free();

    next.submit(sliced, policy);
  }

  @Override
  public void deliverError(
      RPC.RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
    next.submitError(error, policy);
  }

  @Override
  public void deliver(Object o, ExecutionPolicy policy) {
    onBlockRead((ChunkBuffer) o, policy);
  }
}
