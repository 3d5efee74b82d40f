/*
 * Streams the byte range [start, limit) of an already opened handle through one pooled buffer,
 * fetching at most bufferSize bytes per owner.read call. position holds the file offset just past
 * the bytes currently in the buffer, so the logical read offset is position minus
 * buffer.remaining(). Reads refill the buffer only once it is empty. close releases the handle
 * through the owner and returns the buffer to the pool; after that, reads, available, seek and
 * getPosition throw IOException. Reads and closes are timed under their FileOperation name.
 */
package com.peldavik.client;

import com.peldavik.proto.RPC;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC.UserCredentials;

import java.io.EOFException;
import java.io.IOException;

import lombok.SneakyThrows;

class JniFileInputStream extends ClientInputStream
{
  private final int chunkSize;
  private final int bufferSize;
  private final long limit;
  private final RPC.UserCredentials credentials;
  private final JniClientAdapter owner;

  /**
   * NO_HANDLE (-1) marks a closed stream and is the only closed check used by every public method.
   */
  private long handle;

  ReusableBuffer buffer;

  /**
   * Offset just past the last byte fetched into the buffer, not the caller's read offset.
   */
  private long position;

  private static final int NO_HANDLE = -1;

  JniFileInputStream(
      RPC.UserCredentials credentials,
      JniClientAdapter owner,
      long handle,
      int chunkSize,
      long start,
      long limit)
  {
    this.owner = owner;
    this.handle = handle;
    this.chunkSize = chunkSize;
    this.credentials = credentials;
    this.position = start;
    this.limit = limit;
    // The buffer never exceeds the range being read, e.g. chunkSize 65536 with start 0 and limit
    // 1000 gives a 1000-byte buffer.
    this.bufferSize = (int) Math.min(chunkSize, limit - start);
    this.buffer = BufferPool.allocate(bufferSize);
    // Setting limit equal to position makes remaining() zero, so the first read triggers a fetch
    // instead of returning pool garbage.
    resetBuffer();
  }

  private void resetBuffer()
  {
    buffer.limit(buffer.position()); // empty the buffer
  }

  @Override
  public int read(byte[] bytes) throws IOException
  {
    return read(bytes, 0, bytes.length);
  }

  @Override
  public int read(byte[] bytes, int offset, int length) throws IOException
  {
    if (handle == NO_HANDLE)
    {
      throw new IOException("File already closed");
    }
    if (length == 0)
    {
      return 0;
    }

    // Filling once before the loop lets an exhausted range return -1 rather than 0.
    if (buffer.remaining() <= 0)
    {
      if (!fillBuffer()) {
        return -1;
      }
    }
    int readSum = 0;
    do
    {
      int readLen = Math.min(buffer.remaining(), length);
      buffer.get(bytes, offset, readLen);
      offset += readLen;
      length -= readLen;
      readSum += readLen;
    } while (length > 0 && (buffer.remaining() > 0 || fillBuffer()));
    return readSum;
  }

  @Override
  public int read() throws IOException
  {
    if (handle == NO_HANDLE)
    {
      throw new IOException("File already closed");
    }
    if (buffer.remaining() <= 0 &&
        !fillBuffer())
    {
      return -1;
    }
    // The unsigned conversion makes byte 0xFF return 255, so only a real end of range yields -1.
    return Byte.toUnsignedInt(buffer.get());
  }

  @Override
  @SneakyThrows
  public void close()
  {
    BucketedTimer timer = ClientConfig.metrics.startTimer();
    try {
      if (handle != NO_HANDLE)
      {
        owner.close(credentials, handle);
        // The buffer is freed only while the handle is still open, so a repeated close does
        // nothing but run the timer.
        BufferPool.free(buffer);
      }
      handle = NO_HANDLE;
      buffer = null;
    } finally
    {
      timer.stopQualified(FileOperation.CLOSE.toString());
    }
  }

  @Override
  public int available() throws IOException
  {
    if (handle == NO_HANDLE)
    {
      throw new IOException("File already closed");
    }

    try
    {
      if (buffer.remaining() <= 0 && !fillBuffer()) {
        return 0;
      }
      return buffer.remaining();
    } catch (PosixErrorException ex) {
      return 0;
    }
  }

  private boolean fillBuffer() throws IOException {
    if (limit <= position) {
      return false;
    }
    BucketedTimer timer = ClientConfig.metrics.startTimer();
    try
    {
      // The request is capped at the bytes left in the range, e.g. bufferSize 1000, position 2000
      // and limit 2500 asks for 500; position then advances by whatever remaining() shows
      // afterwards.
      owner.read(handle, buffer, position, (int) Math.min(bufferSize, limit - position));
    } finally
    {
      timer.stopQualified(FileOperation.READ.toString());
    }
    position += buffer.remaining();
    return buffer.remaining() > 0;
  }

  @Override
  public void seek(long position) throws IOException
  {
    if (handle == NO_HANDLE)
    {
      throw new IOException("File already closed");
    }
    if (position < 0)
    {
      throw new EOFException("position < 0");
    }
    if (position >= limit) {
      throw new EOFException("Seeking beyond the stream limit.");
    }
    this.position -= buffer.remaining();
    // Seeking always refetches at the target offset and discards buffered bytes, even if the
    // target lies inside the current buffer.
    owner.read(handle, buffer, position, (int) Math.min(bufferSize, limit - position));
    this.position = position + buffer.remaining();
  }

  @Override
  public long getPosition() throws IOException
  {
    if (handle == NO_HANDLE)
    {
      throw new IOException("File already closed");
    }
    // Example: position 4096 with 1000 unread bytes in the buffer reports offset 3096.
    return position - buffer.remaining();
  }
}
