package com.peldavik.db.checkpoint;

import com.peldavik.checkpoint2.CheckpointVersions;
import com.peldavik.foundation.ByteBufferSource;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DBDATAMODEL.CheckpointFileHeader;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader;
import com.peldavik.proto.RPC;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;

import lombok.SneakyThrows;

/**
 * Reads a checkpoint file with an arbitrary Version.
 */
public class CheckpointFile2 {

  /**
   * Open a checkpoint file from a given absolute path on the local file system, mapping it into
   * memory using mmap.
   */
  @SneakyThrows
  public static CheckpointFile2 open(String pathPrefix, CheckpointHeader.Version checkpointVersion) {
    File file = checkFile(pathPrefix);
    ByteBuffer map;
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      // The mapping stays valid after the file is closed; it is released only by the cleaner in
      // close().
      map =
          raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
    } catch (IOException e) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
    }
    return new CheckpointFile2(file.getAbsolutePath(), map, checkpointVersion,
        CheckpointVersions.headerSizeOf(checkpointVersion),
        BufferCleaner.BUFFER_CLEANER);
  }

  /**
   * Open a checkpoint file from a given absolute path on the local file system, reading it into a
   * heap buffer.
   * <li>The max block size determines the size of the buffer to allocate; if null, the file
   * size is used.</li>
   */
  public static CheckpointFile2 open(String pathPrefix, CheckpointHeader.Version checkpointVersion,
      Integer maxBlockSize) throws ErrorResponseException {
    File file = checkFile(pathPrefix);
    ByteBuffer map;
    try {
      // With a max block size smaller than the file, only that many bytes are read; read() is
      // repeated since a single call may return fewer bytes than requested.
      int bufferSize = maxBlockSize != null ? maxBlockSize : (int) file.length();
      try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
        map = ByteBuffer.allocate(bufferSize);
        try (FileChannel in = raf.getChannel()) {
          while (map.hasRemaining() && in.read(map) >= 0) {
            // Keep reading until the buffer is full or the end of the file is reached.
          }
        }
      }
      // flip() sets the limit to the bytes actually read, so the assert below fails when the read
      // came up short.
      map.flip();
    } catch (IOException e) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
    }
    assert (map.limit() == map.capacity()) : "unexpected buffer limit: " + map;
    return new CheckpointFile2(file.getAbsolutePath(), map, checkpointVersion,
        CheckpointVersions.headerSizeOf(checkpointVersion), null);
  }

  /** Check file for existence, type and size. */
  private static File checkFile(String path) throws ErrorResponseException {
    final File file = new File(path);
    if ( !file.isFile() ) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
          "Expected checkpoint file " + file.getAbsolutePath() + " is not a file.");
    }
    // ByteBuffer sizes and positions are ints, so larger files cannot be mapped or read into one
    // buffer.
    if ( file.length() > Integer.MAX_VALUE ) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
          "Checkpoint file " + file.getAbsolutePath() + " exceeds maximum processable size of " +
              Integer.MAX_VALUE + " bytes.");
    }
    return file;
  }

  private final static ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

  private final String path;
  private final CheckpointHeader.Version version;
  // The offset at which the data buffer starts within buffer.
  private final int dataOffset;
  private final ByteBuffer buffer; // Original buffer backing all access into the file.
  final private ByteBuffer dataBuffer; // Buffer containing the data returned by openChannel().
  private final BufferCleaner unmapper; // Cleaner to use, or null if buffer is not mapped.

  /**
   * Create a new instance backed by the given ByteBuffer.
   * @param path Path to the actual backing CheckpointFile2. Used for exception messages.
   * @param buffer A buffer containing the entire content of the checkpoint file on disk.
   * @param version File format version.
   * @param dataOffset For the given version, this is the offset at which the actual checkpoint
   * data starts (disregarding any headers, characterized by version).
   * @param unmapper The cleaner to use, only for mapped buffers. Can be null, in which case the
   * underlying buffer is not 'unmapped' on close.
   */
  CheckpointFile2(String path, ByteBuffer buffer, CheckpointHeader.Version version, int dataOffset,
      final BufferCleaner unmapper) {
    this.path = path;
    this.buffer = buffer;
    this.version = version;
    this.dataOffset = dataOffset;
    this.unmapper = unmapper;
    // All checkpoint fields are read little-endian; the slice does not inherit the order, so it is
    // set again below.
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    // A file no longer than its header yields an empty data buffer instead of a slice with a bad
    // position.
    if ( buffer.capacity() <= dataOffset ) {
      this.dataBuffer = EMPTY_BUFFER;  // No data beyond the header.
    } else {
      buffer.position(dataOffset);
      this.dataBuffer = buffer.slice();  // Offset to data block.
    }
    dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
  }

  /** Return the absolute path to the underlying file of this CheckpointFile. */
  public String getPath() {
    return path;
  }

  /** Return the size in bytes of data, disregarding headers. */
  public int getDataSize() {
    return dataBuffer.limit();
  }

  /**
   * Return a ByteBuffer containing only the data part of the checkpoint. Thus any headers
   * are excluded and the buffer is positioned at the first block.
   * <p>The buffer returned is only valid for the lifetime of this CheckpointFile, i.e. until
   * close() is called.
   */
  public ByteBuffer getDataBuffer() {
    return dataBuffer;
  }

  /**
   * Return a checkpoint data channel backed by the data buffer of this instance. This channel is
   * only valid for the lifetime of this CheckpointFile, i.e. until close() is called.
   */
  public SeekableByteChannel openChannel() {
    return new ByteBufferSource(dataBuffer);
  }

  /**
   * Unpack a header message depending on the version of this checkpoint file. Version must be
   * CHECKPOINT_FILE_CRC or newer, otherwise this method throws an assertion.
   * @return The checkpoint file header unpacked from the file.
   * @throws ErrorResponseException IO_ERROR If more bytes than allowed should be read from the
   * header, the header is corrupt, or the version or checksum is missing.
   */
  @SneakyThrows
  public CheckpointFileHeader readHeader() {
    assert (version != CheckpointHeader.Version.OBSOLETE_INITIAL &&
        version != CheckpointHeader.Version.INITIAL_WITH_HEADER) :
        "checkpointVersion must be CHECKPOINT_FILE_CRC or newer: " + version;
    buffer.position(0);
    int size = buffer.getInt();
    // The header length prefix uses four bytes, so the header body must fit in the rest of the
    // area before dataOffset.
    int limit = dataOffset - Integer.BYTES;
    if ( size > limit ) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
          path + ": Header is corrupt: Size of " + size + " exceeds allowed " + limit + " bytes.");
    }
    // Restrict access to a defined header size:
    ByteBuffer slice = buffer.slice();
    // Limiting the slice keeps the parser from reading into the checkpoint data after the header.
    slice.limit(size);
    CheckpointFileHeader header;
    try {
      header = CheckpointFileHeader.parseFrom(slice);
    } catch (IOException e) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
          path + ": Header of size " + size + " bytes is corrupt: " + e.getCause());
    }
    if ( !header.hasVersion() ) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
          path + ": Header of size " + size + " bytes is corrupt: Missing version.");
    }
    if ( !header.hasChecksum() || !header.getChecksum().hasType() ||
        !header.getChecksum().hasValue32Bit() ) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
          path + ": Header of size " + size + " bytes is corrupt: Missing or incomplete checksum.");
    }
    return header;
  }

  /** The path, version and data size, for status pages and dumps. */
  public String describe() {
    return path + " (" + version + ", " + getDataSize() + " data bytes)";
  }

  /**
   * Release the memory mapping of the underlying buffer, if it is mapped.
   */
  void close() throws ErrorResponseException {
    // Heap-read instances have no cleaner; their buffer is left to garbage collection.
    if ( unmapper != null ) {
      unmapper.clean(buffer);
    }
  }

  public String toString() {
    return path + " (" + version + ", " + (unmapper != null ? "mapped" : "buffered") + ")";
  }
}
