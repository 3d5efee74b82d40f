package com.peldavik.b.f.replica;

import com.peldavik.proto.RPC;
import com.peldavik.b.f.log.InvalidEntryException;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC.ErrorType;
import lombok.SneakyThrows;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Class to read serialized {@link LogEntry}s from a File. There
 * is no support for seeking on the file, only for finding the file offset of
 * the next entry that this reader reads from the file
 */
class LogFileReader implements AutoCloseable {
  /**
   * The header length of a serialized LogEntry (the size field)
   */
  static final int HEADER_LENGTH = 4;

  private final FileInputStream fileStream;
  private final FileChannel fileChannel;
  /**
   * The size of the {@link #fileChannel}
   */
  private final long fileSize;
  /**
   * Active read buffer, contains the serialized log entries that are currently
   * being read. {@link #readNextEntry()} returns views onto this buffer.
   */
  private ReusableBuffer readBuffer;
  /**
   * The offset of the next read from the {@link #fileChannel}. The next entry
   * to be read is at
   * <blockquote><pre>
   * {@code position = readOffset - (readBuffer.limit() - readBuffer.position())}
   * </pre></blockquote>
   */
  private long readOffset;

  /**
   * Create a new file reader
   *
   * @param readOffset The offset to start reading entries from in the file.
   * @param bufferSize The buffer size to use for reads.
   */
  @SneakyThrows
  LogFileReader(String fileName, long readOffset, int bufferSize) {
    FileInputStream f;
    try {
      f = new FileInputStream(fileName);
    } catch (IOException e) {
      throw new ErrorResponseException(e);
    }
    FileChannel fc = f.getChannel();
    try {
      this.fileSize = fc.size();
    } catch (IOException e) {
      try {
        fc.close();
        f.close();
      } catch (IOException e2) {
        // ignore
      }
      throw new ErrorResponseException(e);
    }
    this.readOffset = readOffset;
    this.fileStream = f;
    this.fileChannel = fc;
    this.readBuffer = allocateBuffer(bufferSize);
  }

  /**
   * Create a new file reader.
   *
   * @param f          Open file stream to read from.
   * @param fc         File channel of the file stream.
   * @param bufferSize The buffer size to use for reads
   */
  LogFileReader(FileInputStream f, FileChannel fc, int bufferSize)
      throws IOException {
    this.fileStream = f;
    this.fileChannel = fc;
    this.fileSize = fc.size();
    this.readBuffer = allocateBuffer(bufferSize);
  }

  /**
   * Every buffer starts with position equal to capacity, so it reads as fully consumed; the first
   * ensureAvailable call then refills from readOffset instead of parsing stale bytes.
   */
  private static ReusableBuffer allocateBuffer(int bufferSize) {
    ReusableBuffer buf = BufferPool.allocate(bufferSize);
    /*
     * Set the buffer position to capacity so that the next read actually
     * fills the buffer instead of having to reset the buffer range
     */
    buf.position(buf.capacity());
    return buf;
  }

  /**
   * Closes this reader.<p>
   *
   * This does not free the buffer returned from {@link #readNextEntry()}
   */
  @Override
  public void close() throws IOException {
    if (isOpen()) {
      fileChannel.close();
      fileStream.close();
    }
    if (readBuffer != null) {
      BufferPool.free(readBuffer);
      readBuffer = null;
    }
  }

  boolean isOpen() {
    return fileChannel.isOpen();
  }

  /**
   * @return The current position of this reader, i.e., the file offset at
   * which the next log entry is located.
   */
  long getFilePosition() {
    // Unconsumed buffer bytes were already read from the file, so they are subtracted from
    // readOffset. Example: readOffset 4096 with position 1000 and limit 4096 gives file position
    // 1000.
    return readOffset - (readBuffer.limit() - readBuffer.position());
  }

  /**
   * @return The next entry's serialized buffer or null if
   * no more entries remain or this reader is closed.
   */
  ReusableBuffer readNextEntry() {
    if (!isOpen()) {
      return null;
    }
    assert isOpen() : "Already closed.";
    // The reader is done only when the file is exhausted and the buffer has no unconsumed bytes
    // left; either one alone still leaves entries to return.
    if (readOffset >= fileSize && readBuffer.position() >= readBuffer.limit()) {
      // done reading
      return null;
    }

    int entrySize = readEntrySize();
    return sliceBytes(entrySize);
  }

  /**
   * Read the size of the next entry.
   *
   * @return The size
   */
  @SneakyThrows
  private int readEntrySize() {
    int pos;
    ensureAvailable(HEADER_LENGTH);
    pos = readBuffer.position();
    // The size is read without advancing the position, so sliceBytes returns a view that still
    // starts with the 4-byte header and covers the full frame.
    int size = LogEntry.readFrameLength(readBuffer.getBuffer(), pos);
    if (size < 0) {
      throw new InvalidEntryException(
          "Corrupted log entry: Size is negative: " + size);
    }
    // Sizes above 8388608 bytes (8 MiB) are treated as corruption, which also caps how large a
    // buffer a single refill has to provide.
    if (size > 8388608) {
      throw new InvalidEntryException("Corrupted log entry: Size of " + size +
          " is greater than 8388608.");
    }
    return size;
  }

  /**
   * @param size The amount to read from the buffer
   * @return A view onto the portion of the readBuffer that was just read
   */
  private ReusableBuffer sliceBytes(int size) {
    // A refill here can move the buffer contents, so position and limit must be read only after
    // this call.
    ensureAvailable(size);
    int available = readBuffer.limit() - readBuffer.position();
    assert available >= size :
    // If this happens, it means that the refill logic does not work.
    "Expected at least " + size + " bytes, but got only " +
        available + ".";

    // The view shares memory with readBuffer, so it is only valid until the next refill overwrites
    // the buffer; close() frees readBuffer but not this view.
    ReusableBuffer b = readBuffer.createViewBuffer();
    b.position(readBuffer.position());
    b.limit(b.position() + size);
    readBuffer.position(readBuffer.position() + size);
    return b;
  }

  /**
   * Ensure that the buffer has @needed available bytes. Refill the buffer if
   * needed.
   *
   * @param needed The bytes that will be used.
   */
  @SneakyThrows
  private void ensureAvailable(int needed) {
    if (readBuffer.position() + needed <= readBuffer.limit()) {
      // there are still enough bytes in the buffer
      return;
    }

    try {
      // The file position has to be computed before position and limit are reset, because it
      // depends on them.
      long position = getFilePosition();
      readBuffer.position(0);
      readBuffer.limit(readBuffer.capacity());

      // A positional read leaves the channel position alone and re-reads any partial entry left at
      // the end of the buffer, so an entry never straddles two refills. An entry larger than the
      // buffer capacity can never fit.
      int r =
          fileChannel.read(readBuffer.getBuffer(), position);
      // Getting fewer than the needed bytes, including -1 at end of file, means a truncated entry
      // and is reported as corruption instead of returning a short slice.
      if (r < needed) {
        throw new InvalidEntryException(
            "Expected to read " + needed + " bytes, but read only " + r + ".");
      }
      readOffset = position + r;
      readBuffer.position(0);
      readBuffer.limit(r);
    } catch (IOException e) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
    }

    assert readBuffer.position() + needed <=
        readBuffer.limit() : "Did not refill enough.";
  }
}
