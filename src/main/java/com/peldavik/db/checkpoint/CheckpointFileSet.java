/*
 * Serves key lookups and range iteration over one on-disk checkpoint. The checkpoint is a block
 * index file, whose entries map each block's first key to a location, plus a set of block files
 * holding the blocks. A lookup finds the last index entry at or below the key, decodes that entry
 * into a file number and offset, opens a reader on that block and searches it. switchCheckpoint
 * swaps all files under the write lock of a StampedLock, while lookups and iterator steps hold its
 * read lock. A switch also re-seeks every registered DiskIndexIterator, so open iterations
 * continue on the new files. Closing marks the set closed; after that, lookups and new iterators
 * fail with an error that says whether the database was closed or deleted.
 */
package com.peldavik.db.checkpoint;

import com.peldavik.db.kv.checkpoint.EntryIterator;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.common.collect.Sets;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.database.kv.BlockFormat;
import com.peldavik.database.kv.ByteBufferSlice;
import com.peldavik.db.overlay.CursorOptions;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.foundation.ChecksummedFrameChannel;
import com.peldavik.foundation.ChecksumStrategy;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.ByteBufferChannel;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetric;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.metrics.Metric;
import com.peldavik.metrics.Histogram;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader.Version;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import lombok.SneakyThrows;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.StampedLock;
import java.util.regex.Pattern;

public class CheckpointFileSet {

  /**
   * Bucket bounds in bytes for the block size histogram: 0, 1 KiB, 4 KiB, 16 KiB, 64 KiB, 1 MiB
   * and 8 MiB.
   */
  private static final long[] blockSizeBounds =
      {0L, 1024L, 4 * 1024L, 16 * 1024L, 64 * 1024L, 1024 * 1024L,
          8 * 1024 * 1024L };

  private static final Metric openIteratorsCountMetric =
      new GaugeMetric("/db/diskindex/open_iterators_count",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "number of open iterators");

  private static final Metric uncompressedBlockReadsMetric =
      new CounterMetric("/db/blockreader/uncompressed_block_reads",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "number of uncompressed blocks read");

  private static final LatencyMetric lookupLatencyMetric =
      new LatencyMetric("/db/blockreader/lookup_latency",
          "latency for lookups on database checkpoint files",
          LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

  private static final Histogram blockSizeMetric =
      new Histogram("/db/blockreader/block_size",
          "sizes of blocks read from database files", blockSizeBounds,
          Metrics.MetricDescription.Unit.BYTES);

  public static final String blockFilePrefix = "blockfile_";
  public static final String indexSuffix = ".idx";
  /**
   * Matches block file names such as blockfile_3.idx and captures the file number;
   * blockIndexFileName below resolves to blockindex.idx.
   */
  public static final Pattern blockFilePattern =
      Pattern.compile("blockfile_(\\d+)\\.idx");
  public static final String blockIndexFileName = "blockindex" + indexSuffix;

  final static int maxOpenBlockFiles = 4;

  /**
   * These references and totalSize are replaced only in switchCheckpoint and closeInternal, both
   * under the write lock; volatile lets the accessors that take no lock see the latest reference.
   */
  private volatile CheckpointFile2 blockIndexFile;
  private volatile CheckpointBlock reader;
  private volatile BlockFileSet blockFiles;
  private volatile long totalSize;
  private volatile boolean closed;
  private volatile boolean deleted;

  private final BlockFormat blockFormat;
  private final String databaseName;
  private final String deviceId;
  /**
   * Holds every live DiskIndexIterator over this set. It is a concurrent set because closeInternal
   * walks it while each iterator's close removes itself through unregisterIterator.
   */
  private final Set openIterators;
  private final Counter openIteratorsGauge;
  private final Counter uncompressedBlockReadsCounter;
  private final LatencyMetricInstance lookupLatencyTimer;
  private final ByteBufferChannel blockSizeRecorder;

  // Seek of the iterators performs on references that may change during
  // re-linking of the checkpoint.
  private final StampedLock lock;
  /**
   * Checksum strategy handed to every block reader; it is chosen from the checkpoint version here
   * and again on each switch.
   */
  private ChecksumStrategy checksumType;


  public CheckpointFileSet(String databaseName, String checkpointDirPath,
      String deviceId, DBDATAMODEL.CheckpointHeader.Version checkpointVersion,
      BlockFormat blockFormat) {

    this.databaseName = databaseName;
    this.deviceId = deviceId;
    this.blockFormat = blockFormat;


    // Only the CHECKPOINT_FILE_CRC_RECORD_ISCSI version uses the alternate checksum; every other
    // version, including null, gets the default.
    if (checkpointVersion == DBDATAMODEL.CheckpointHeader.Version
        .CHECKPOINT_FILE_CRC_RECORD_ISCSI) {
      checksumType = ChecksummedFrameChannel.alternateChecksum;
    } else {
      checksumType = ChecksummedFrameChannel.defaultChecksum;
    }
    lock = new StampedLock();
    this.openIterators = Sets.newConcurrentHashSet();
    // All metric instances share the label device-id=<deviceId>, and the open-iterator gauge adds
    // the database. For example, device id d1 and database users give device-id=d1,db=users.
    String metricLabels = "device-id=" + deviceId;
    this.openIteratorsGauge =
        openIteratorsCountMetric.counter(metricLabels + ",db=" + databaseName);
    this.uncompressedBlockReadsCounter =
        uncompressedBlockReadsMetric.counter(metricLabels);

    this.lookupLatencyTimer = lookupLatencyMetric.instanceFor(metricLabels);
    this.blockSizeRecorder = blockSizeMetric.forLabels(metricLabels);

    // Without a directory nothing is linked: reader stays null, so lookups return null or false
    // and getBlockCount returns 0 until switchCheckpoint is called.
    if (checkpointDirPath != null) {
      assert checkpointVersion != null : "checkpointVersion must be set to " +
          "link checkpoint.";
      // switchCheckpoint runs even when assertions are disabled; only the checks on its result and
      // on the version depend on them.
      boolean linked = switchCheckpoint(checkpointDirPath, checkpointVersion);
      assert linked : "Could not link disk index to checkpoint "
          + checkpointDirPath + ".";
    }

  }

  /**
   * Links the set to the checkpoint in checkpointDirPath, replacing any files already open. It
   * returns false without changes when the directory does not exist or the set is closed. Any
   * failure while opening closes the whole set: an ErrorResponseException is rethrown as is, and
   * anything else is wrapped as INTERNAL_SERVER_ERROR.
   */
  @SneakyThrows
  public boolean switchCheckpoint(String checkpointDirPath,
      DBDATAMODEL.CheckpointHeader.Version checkpointVersion) {
    boolean success = true;

    // Ensures a trailing separator so file names can be appended directly; for example, /data/cp1
    // becomes /data/cp1/ where the separator is /.
    if (!checkpointDirPath.endsWith(System.getProperty("file.separator"))) {
      checkpointDirPath += System.getProperty("file.separator");
    }
    // This check runs before the lock is taken, so a missing directory leaves the current
    // checkpoint in use.
    if (!new File(checkpointDirPath).exists()) {
      return false;
    }

    // The write lock waits for every lookup and iterator step that holds the read lock, so none of
    // them sees a half-replaced set of files.
    long stamp = lock.writeLock();
    try {
      if (closed) {
        Logging.logMessage(
            6, this,
            "Aborting index checkpoint switch to " + "%s because database" +
                " " +
                "has already been shut down.", checkpointDirPath);
        return false;
      }
      if (checkpointVersion == DBDATAMODEL.CheckpointHeader.Version
          .CHECKPOINT_FILE_CRC_RECORD_ISCSI) {
        checksumType = ChecksummedFrameChannel.alternateChecksum;
      } else {
        checksumType = ChecksummedFrameChannel.defaultChecksum;
      }
      // Old resources are released before the new ones are opened; blockFiles is closed but not
      // nulled because it is reassigned below.
      if (reader != null) {
        reader.free();
        reader = null;
      }
      if (blockIndexFile != null) {
        blockIndexFile.close();
        blockIndexFile = null;
      }
      if (blockFiles != null) {
        this.blockFiles.close();
      }

      String blockindexFilePath = checkpointDirPath + blockIndexFileName;
      blockIndexFile =
          CheckpointFile2.open(blockindexFilePath, checkpointVersion);

      // The block index is read with the same reader type as data blocks, as file 0 at offset 0,
      // with the flag that openVerifiedReader also sets.
      reader = new CheckpointBlock(blockIndexFile.getDataBuffer(), (short) 0,
          0, true, this.blockFormat, checksumType,
          uncompressedBlockReadsCounter, blockSizeRecorder);
      blockFiles = new BlockFileSet(checkpointDirPath, checkpointVersion);
      totalSize = blockFiles.getTotalSize();

      // Each open iterator rebuilds its cursor on the new files from the last key it returned.
      // This happens while the write lock is still held, so no iterator step interleaves with it.
      for (Object o : openIterators) {
        ((DiskIndexIterator) o).refresh();
      }
      // success is never set to false, so reaching this line always returns true.
      return success;

    } catch (ErrorResponseException e) {
      // closeInternal is called directly rather than close, since StampedLock is not reentrant and
      // the write lock is already held here.
      closeInternal(false);
      throw e;
    } catch (Throwable e) {
      closeInternal(false);
      throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, e);
    } finally {
      lock.unlockWrite(stamp);
    }

  }

  /**
   * Reports what the reader of the block that could hold key answers from mayContain. It returns
   * false when no checkpoint is linked or the key sorts before the first block. The timer starts
   * before the read lock is taken, so lock waits count toward lookup latency.
   */
  @SneakyThrows
  public boolean contains(byte[] key) {
    HistogramTimer timer = lookupLatencyTimer.start();
    long stamp = lock.readLock();
    try {
      checkOpen();
      if (this.reader == null) {
        return false;
      }
      ByteBufferSlice currentValue = new ByteBufferSlice();
      // This is the index of the last block whose first key is at or below key, or -1 when every
      // block starts after it.
      int currentBlock =
          searchBlock(key, this.reader, currentValue);

      if (currentBlock == -1) {
        return false;
      }

      // locateBlock overwrites currentValue with the block's index entry, and the same slice is
      // then reused by the block reader.
      BlockLocation location = locateBlock(currentBlock, currentValue);
      CheckpointBlock blockReader =
          openVerifiedReader(location.blockIndex, location.blockOffset);
      boolean success =
          blockReader.mayContain(key, currentValue);
      blockReader.free();
      return success;
    } finally {
      lock.unlockRead(stamp);
      timer.stop();
    }
  }

  /**
   * Returns the value stored for key, or null when no checkpoint is linked, the key sorts before
   * every block, or the block does not hold it. It follows the same path as contains, but calls
   * lookup, which leaves the value in currentValue for toBytes.
   */
  @SneakyThrows
  public byte[] get(byte[] key) {
    HistogramTimer timer = lookupLatencyTimer.start();
    long stamp = lock.readLock();
    try {
      checkOpen();
      if (this.reader == null) {
        return null;
      }
      ByteBufferSlice currentValue = new ByteBufferSlice();
      int currentBlock =
          searchBlock(key, this.reader, currentValue);

      if (currentBlock == -1) {
        return null;
      }
      BlockLocation location = locateBlock(currentBlock, currentValue);
      CheckpointBlock blockReader =
          openVerifiedReader(location.blockIndex, location.blockOffset);

      byte[] value = null;
      if (blockReader.lookup(key, currentValue)) {
        value = currentValue.toBytes();
      }
      blockReader.free();

      return value;
    } finally {
      lock.unlockRead(stamp);
      timer.stop();
    }
  }

  /**
   * Works like get, but parses the found value with prototype; the block reader is freed in a
   * finally block even when parsing throws.
   */
  @SneakyThrows
  public Message getMessage(byte[] key, Message prototype) {
    HistogramTimer timer = lookupLatencyTimer.start();
    long stamp = lock.readLock();
    try {
      checkOpen();
      if (this.reader == null) {
        return null;
      }
      ByteBufferSlice currentValue = new ByteBufferSlice();
      int currentBlock = searchBlock(key, this.reader, currentValue);

      if (currentBlock == -1) {
        return null;
      }

      CheckpointBlock blockReader = null;
      try {
        BlockLocation location = locateBlock(currentBlock, currentValue);
        blockReader = openVerifiedReader(location.blockIndex, location
            .blockOffset);
        if (blockReader.lookup(key, currentValue)) {
          return currentValue.parseMessage(prototype);
        }
        return null;
      } finally {
        if (blockReader != null) {
          blockReader.free();
        }
      }
    } finally {
      lock.unlockRead(stamp);
      timer.stop();
    }
  }

  /**
   * Iterates with no message prototype and no value filter, so the records carry raw value bytes.
   */
  public DirectoryTreeIterator iterator(byte[] start,
      boolean includeStart,
      byte[] end, boolean includeEnd, boolean ascending) {
    return iteratorWithMessageFilter(start, includeStart, end, includeEnd,
        ascending, null, null);
  }

  public DirectoryTreeIterator iteratorWithMessageFilter(byte[] start,
      boolean includeStart,
      byte[] end, boolean includeEnd, boolean ascending,
      Message filter, CursorOptions valueFilter) {
    // The read lock covers construction, during which the iterator registers itself. It is
    // therefore either registered before a switch and refreshed by it, or built after the switch
    // on the new files.
    long stamp = lock.readLock();
    try {
      checkOpen();
      return new DiskIndexIterator(this, start, includeStart, end, includeEnd,
          ascending, filter, valueFilter);
    } finally {
      lock.unlockRead(stamp);
    }
  }

  /**
   * Unlike iterator, this takes no lock and skips checkOpen; only the assert guards against a
   * closed set.
   */
  public DiskCursorState rangeIterator(byte[] start, byte[] end) {
    assert !closed;
    return new DiskCursorState(this, start, end);

  }

  /** The entries from start (inclusive) to end (exclusive); null for both: all of them. */
  public EntryIterator entryIterator(byte[] start, byte[] end) {
    // Adapts the range cursor to EntryIterator by passing each call straight through; close closes
    // the cursor.
    DiskCursorState cursor = rangeIterator(start, end);
    return new EntryIterator() {
      @Override
      public boolean hasNext() {
        return cursor.hasNext();
      }

      @Override
      public BlockEntry nextEntry() {
        return cursor.next();
      }

      @Override
      public void close() {
        cursor.close();
      }
    };
  }

  /** The block index: per block, its first key and its location. */
  public CheckpointBlock blockIndex() {
    assert !closed;
    return reader;
  }

  /**
   * The read lock makes this wait for a running switch, so the size belongs to the checkpoint that
   * is linked once it finishes.
   */
  public long getSize() {
    long stamp = lock.readLock();
    try {
      return totalSize;
    } finally {
      lock.unlockRead(stamp);
    }
  }

  /**
   * Takes the write lock so in-flight lookups finish first. deleted selects the error that later
   * calls get and decides whether the open-iterator gauge is cleared.
   */
  public void close(boolean deleted) throws ErrorResponseException {
    long stamp = lock.writeLock();
    try {
      closeInternal(deleted);
    } finally {
      lock.unlockWrite(stamp);
    }
  }

  /**
   * Reads entry blockNumber from the index reader's end index into currentValue and decodes it: a
   * 4-byte int offset at the slice start, then a 2-byte short file index. For example, a slice
   * starting at buffer position 10 yields the offset from bytes 10 to 13 and the file index from
   * bytes 14 to 15. No lock is taken here; the lookups call it under the read lock.
   */
  public BlockLocation locateBlock(int blockNumber, ByteBufferSlice currentValue) {
    assert !closed;
    reader.getEndIndex().readEntry(blockNumber, currentValue);

    ByteBuffer buffer = currentValue.getBuffer();
    int offset = currentValue.getStartOffset();
    int blockOffset = buffer.getInt(offset);
    short blockIndex = buffer.getShort(offset + 4);
    return new BlockLocation(blockIndex, blockOffset);
  }

  public String getBlockFilePath(short blockIndex) {
    assert !closed;
    return blockFiles.getBlockFile(blockIndex).getPath();
  }

  /**
   * Returns 0 before any checkpoint is linked; otherwise it returns what the index reader reports
   * from getRestartInterval.
   */
  public int getBlockCount() {
    assert !closed;
    if (reader == null) {
      return 0;
    }
    return reader.getRestartInterval();
  }

  /**
   * Locates and opens block blockNumber under the read lock. The lock is released on return, so
   * the caller owns the returned reader and frees it, as the lookups here do with theirs.
   */
  @SneakyThrows
  public CheckpointBlock openReader(int blockNumber, ByteBufferSlice
      currentValue) {
    long stamp = lock.readLock();
    try {
      BlockLocation location = locateBlock(blockNumber, currentValue);
      CheckpointBlock blockReader =
          openVerifiedReader(location.blockIndex, location.blockOffset);
      return blockReader;
    } finally {
      lock.unlockRead(stamp);
    }
  }

  public CheckpointBlock next() {
    assert !closed;
    return reader;
  }

  /**
   * Takes no lock itself and reads reader once, searching whichever block index is linked at that
   * moment.
   */
  int seekBlock(byte[] key, ByteBufferSlice resultBuff) {
    assert !closed;
    return searchBlock(key, reader, resultBuff);

  }

  /**
   * Asks the block's start index for the last entry whose key is at or below key, leaving that
   * entry in resultBuff. With block first keys b, f and m, key g gives 1, key m gives 2 and key a
   * gives -1, which callers treat as not found.
   */
  int searchBlock(byte[] key, CheckpointBlock blockReader, ByteBufferSlice
      resultBuff) {
    assert !closed;
    return blockReader.getStartIndex().lastLessOrEqual(key, resultBuff);
  }

  /**
   * Each reader gets a duplicate of the file's buffer, so its position and limit are its own while
   * the bytes are shared with other readers of the same file.
   */
  CheckpointBlock openVerifiedReader(short file, int pos) throws ErrorResponseException {
    assert !closed;
    ByteBuffer blockSource = blockFiles.getBlockFile(file).getDataBuffer()
        .duplicate();
    return new CheckpointBlock(blockSource, file, pos, true, blockFormat,
        checksumType, uncompressedBlockReadsCounter,
        blockSizeRecorder);

  }

  /**
   * Same as openVerifiedReader, except that the fourth constructor argument is false instead of
   * true.
   */
  CheckpointBlock openUnverifiedReader(short file, int pos) throws ErrorResponseException {
    assert !closed;
    ByteBuffer blockSource = blockFiles.getBlockFile(file).getDataBuffer()
        .duplicate();
    return new CheckpointBlock(blockSource, file, pos, false, blockFormat,
        checksumType, uncompressedBlockReadsCounter,
        blockSizeRecorder);
  }

  CheckpointFile2 getBlockFile(short fileIndex) {
    assert !closed;
    return blockFiles.getBlockFile(fileIndex);
  }

  int getBlockFileCount() {
    assert !closed;
    return this.blockFiles != null ? this.blockFiles.getBlockFileCount() : 0;
  }

  StampedLock getLock() {
    return lock;
  }

  /**
   * Tracks the iterator so it is refreshed on a switch and invalidated on close, and counts it in
   * the per-database gauge.
   */
  void registerIterator(DiskIndexIterator it) {
    assert !closed;
    this.openIterators.add(it);
    openIteratorsGauge.increment();
  }

  void unregisterIterator(DiskIndexIterator it) {
    this.openIterators.remove(it);
    openIteratorsGauge.decrement();
  }

  Set getIterators() {
    return openIterators;
  }

  Iterator seekIterator(byte[] key, byte[] end, ByteBufferSlice val) {
    return reader.iterator(key, true, end, false, true, val);
  }

  /**
   * Idempotent: the first call marks the set closed and records deleted, which checkOpen reports
   * from then on. When no checkpoint was ever linked it stops there. Otherwise it frees the index
   * reader, closes the block files, and invalidates and closes every open iterator.
   */
  private void closeInternal(boolean deleted) throws ErrorResponseException {
    if (closed) {
      return;
    }
    closed = true;
    this.deleted = deleted;

    if (reader == null) {
      return;
    }

    this.reader.free();
    this.reader = null;
    if (this.blockFiles != null) {
      this.blockFiles.close();
      this.blockFiles = null;
    }

    // Each iterator is marked invalidated before close, so it closes its cursor with that flag.
    // Its close also unregisters it, which the concurrent set tolerates during this loop.
    for (Object o : openIterators) {
      DiskIndexIterator it = (DiskIndexIterator) o;
      it.markInvalidated();
      it.close();
    }
    this.openIterators.clear();

    // The open-iterator gauge for this database is cleared only when the database is being
    // deleted.
    if (deleted) {
      this.openIteratorsGauge.clear();
    }
  }

  @SneakyThrows
  private void checkOpen() {
    if (closed) {
      throw new ErrorResponseException(deleted ?
          RPC.ErrorType.UNKNOWN_RPC_TARGET :
          RPC.ErrorType.RETRY_OTHER_IMMEDIATELY, "Cannot access index because " +
          "database has been " + (deleted ? "deleted." : "closed."));
    }
  }

  public String getDeviceId() {
    return deviceId;
  }

  public Object getDatabaseName() {
    return databaseName;
  }

  /**
   * Builds the text form of the block index header followed by one line per block file, each
   * prefixed with "- B"; it needs a linked checkpoint.
   */
  public String describe() {
    StringBuilder description = new StringBuilder(TextFormat.shortDebugString(
        blockIndexFile.readHeader()));
    for (short b = 0; b < blockFiles.getBlockFileCount(); b++) {
      description.append("\n      - B" +
          blockFiles.getBlockFile(b).describe());
    }
    return description.toString();
  }


}
