/*
 * Collects written bytes into pooled buffers: a first buffer taken at construction, then a chain
 * of further buffers added whenever a write does not fit in the current one. Each write goes whole
 * into one buffer, while totalBytes tracks the logical size. Callers may also splice in buffers
 * they filled themselves. Readers flip the buffers or use toByteString, and releaseAll hands every
 * buffer back to the pool.
 */
package com.peldavik.foundation.buffer;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.constants.IntegerConstant;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * OutputStream backed by a list of ReusableBuffer objects.
 */
public class ReusableBufferOutputStream extends OutputStream {
  private static final IntegerConstant defaultBufferSizeSetting = new IntegerConstant(
      "foundation.buffer.ReusableBufferOutputStream.defaultBufferSize",
      8192);

  private static final int initialChainCapacity = 15;
  private static final byte[] emptyBytes = new byte[0];

  private final int bufferSize;
  private final ReusableBuffer firstBuffer;
  /**
   * Holds the buffers after the first, in order; it stays null until a second buffer is needed.
   */
  private List chain;
  private ReusableBuffer currentBuffer;

  /**
   * Logical byte count, including bytes skipped by advance and the full limits of appended
   * buffers.
   */
  private int totalBytes;

  public ReusableBufferOutputStream() {
    this(defaultBufferSizeSetting.get());
  }

  public ReusableBufferOutputStream(int bufferSize) {
    this.bufferSize = bufferSize;
    firstBuffer = BufferPool.allocate(bufferSize);
    currentBuffer = firstBuffer;

    totalBytes = 0;
  }

  /**
   * Returns a buffer with room for the whole request. If the current one is short, its remaining
   * space is left unused and a new buffer is chained, sized to the larger of the default size and
   * the request. For example, bufferSize 8192 and a 20000-byte write give a 20000-byte buffer.
   */
  private ReusableBuffer ensureRemaining(int size) {
    if (currentBuffer.remaining() >= size) {
      return currentBuffer;
    }

    if (chain == null) {
      chain = new ArrayList(initialChainCapacity);
    }

    ReusableBuffer newBuffer;
    newBuffer = BufferPool
        .allocate((bufferSize >= size) ? bufferSize : size);
    assert (newBuffer != null);
    chain.add(newBuffer);
    currentBuffer = newBuffer;

    return currentBuffer;
  }

  public void appendBuffer(ReusableBuffer buffer) {
    assert (buffer != null);

    currentBuffer = buffer;

    if (chain == null) {
      chain = new ArrayList(initialChainCapacity);
    }

    // Moving the position to the limit marks the buffer's contents as already written, so a later
    // flip exposes exactly those bytes.
    buffer.position(buffer.limit());
    chain.add(buffer);

    totalBytes += buffer.limit();
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public void appendBuffers(List buffers, int num_bytes) {
    // With no chain yet, the caller's list is adopted as is rather than copied, so later chain
    // additions also land in that list.
    if (chain == null) {
      chain = buffers;
    } else {
      chain.addAll(buffers);
    }

    // An empty list leaves the current buffer unchanged.
    if (!buffers.isEmpty()) {
      currentBuffer = (ReusableBuffer) buffers.get(buffers.size() - 1);
    }

    totalBytes += num_bytes;
  }

  /**
   * Switches every buffer to reading and points back at the first; toByteArray expects this to
   * have been called.
   */
  public void flip() {
    firstBuffer.flip();

    if (chain != null) {
      for (Object aChain : chain) {
        ReusableBuffer buf = (ReusableBuffer) aChain;

        buf.flip();
      }
    }

    currentBuffer = firstBuffer;
  }

  public void releaseAll() {
    // Frees the first buffer and each chained one; the stream must not be written to afterwards.
    BufferPool.free(firstBuffer);

    if (chain != null) {
      for (Object aChain : chain) {
        ReusableBuffer buf = (ReusableBuffer) aChain;

        BufferPool.free(buf);
      }
    }
  }

  /**
   * Implementation of the OutputStream method.
   *
   * @param b byte to write.
   */
  @Override
  public void write(int b) {
    ensureRemaining(1).put((byte) b);
    totalBytes++;
  }

  @Override
  public void write(byte[] data) {
    write(data, 0, data.length);
  }

  @Override
  public void write(byte[] data, int offset, int length) {
    ensureRemaining(length).put(data, offset, length);
    totalBytes += length;
  }

  public void writeBuffer(ByteBuffer buffer) {
    // Counted up front because put drains the source. ensureRemaining asks for the whole
    // remainder, so the loop normally runs once.
    totalBytes += buffer.remaining();
    while (buffer.hasRemaining()) {
      ensureRemaining(buffer.remaining()).put(buffer);
    }
  }

  public void writeInt(int value) {
    ensureRemaining(4).putInt(value);
    totalBytes += 4;
  }

  /**
   * Reserves space by moving the position without writing, which leaves whatever bytes the buffer
   * already held.
   */
  public void advance(int size) {
    ReusableBuffer buffer = ensureRemaining(size);

    buffer.position(buffer.position() + size);
    totalBytes += size;
  }

  public ByteBuffer getCurrentByteBuffer() {
    // The duplicate shares content with the current buffer but is cleared to cover its whole
    // capacity, independent of the stream's own position.
    ByteBuffer bb = currentBuffer.getBuffer().duplicate();
    bb.clear();
    return bb;
  }

  /**
   * The first buffer is always element 0, followed by the chain in order.
   */
  public ReusableBuffer[] getBuffers() {
    if (chain == null) {
      return new ReusableBuffer[] { firstBuffer };
    } else {
      ReusableBuffer[] buffers = new ReusableBuffer[chain.size() + 1];
      buffers[0] = firstBuffer;
      for (int i = 1; i <= chain.size(); i++) {
        buffers[i] = (ReusableBuffer) chain.get(i - 1);
        assert (buffers[i] != null);
      }
      return buffers;
    }
  }

  public List getBufferList() {
    if (chain == null) {
      return Lists.newArrayList(firstBuffer);
    } else {
      @SuppressWarnings({"rawtypes", "unchecked"})
      List buffers = new ArrayList(1 + chain.size());
      buffers.add(firstBuffer);
      buffers.addAll(chain);
      return buffers;
    }
  }

  /**
   * Return the overall size of this OutputStream.
   *
   * @return the size in bytes.
   */
  public int getSize() {
    return totalBytes;
  }

  public ByteString toByteString() {
    // Flips the first buffer and each chained buffer itself, so it expects them still in write
    // mode. Copying stops at the first chained buffer that has nothing readable.
    firstBuffer.flip();

    if (!firstBuffer.hasRemaining() && chain == null) {
      return ByteString.EMPTY;
    }

    ByteString result = ByteString.copyFrom(firstBuffer.getBuffer());

    if (chain == null) {
      return result;
    } else {
      for (Object aChain : chain) {
        ReusableBuffer buf = (ReusableBuffer) aChain;

        buf.flip();
        if (!buf.hasRemaining()) {
          break;
        }

        result = result.concat(ByteString.copyFrom((buf.getBuffer())));
      }
    }

    return result;
  }

  /**
   * Unlike toByteString, this does not flip, so flip must already have been called. With a single
   * buffer, it returns that buffer's backing array.
   */
  public byte[] toByteArray() {
    if (!firstBuffer.hasRemaining() && chain == null) {
      return emptyBytes;
    }

    if (chain == null) {
      return firstBuffer.array();
    }

    // Sums the readable bytes, stopping at the first empty chained buffer.
    int size = firstBuffer.remaining();
    for (Object aChain : chain) {
      ReusableBuffer buf = (ReusableBuffer) aChain;

      if (!buf.hasRemaining()) {
        break;
      }
      size += buf.remaining();
    }

    byte[] data = new byte[size];
    int pos = 0;
    firstBuffer.get(data, pos, firstBuffer.remaining());
    pos += firstBuffer.position();

    for (Object aChain : chain) {
      ReusableBuffer buf = (ReusableBuffer) aChain;

      buf.get(data, pos, buf.remaining());
      pos += buf.position();
    }

    return data;
  }

}
