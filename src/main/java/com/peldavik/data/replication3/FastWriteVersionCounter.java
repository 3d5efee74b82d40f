/*
 * Hands out consecutive versions from its own counter, starting at the owner's stride times the
 * base and failing once the counter reaches Integer.MAX_VALUE.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.replication2.ChecksumProvider;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;

import lombok.SneakyThrows;

class FastWriteVersionCounter implements ChecksumProvider {
  final long base;
  private long counter;
  final FastWriteVersions owner;

  FastWriteVersionCounter(FastWriteVersions owner, long base) {
    this.owner = owner;
    this.base = base;
    // The first version is stride times base, for example stride 4 and base 10 give 40, then 41,
    // 42 and so on.
    this.counter = owner.stride * base;
  }

  @Override
  @SneakyThrows
  public long nextVersion() {
    // The check runs before the increment, so the largest value ever returned is Integer.MAX_VALUE
    // minus one.
    if (counter >= Integer.MAX_VALUE) {
      throw new ErrorResponseException(
          RPC.ErrorType.INTERNAL_SERVER_ERROR, "Initial fast write version could not be created.");
    }
    return counter++;
  }
}
