/*
 * Prints the contents of an index checkpoint directory, or the header and replica set of a
 * checkpoint root directory, to standard output. main lists the given directory through
 * IndexFileFilter to decide which case applies. If that yields at least one file, it opens a
 * CheckpointFileSet over the directory and prints a summary. It then prints all entries, the block
 * index, or a range of blocks, depending on the optional block arguments. Keys and values are
 * rendered by DatabaseLogDumpTool.describeKey, so entries look as they do in the log dump.
 * Otherwise it reads the .header file and, if present, the .replica-set file.
 */
package com.peldavik.metadata.dump;

import com.google.protobuf.TextFormat;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.database.kv.ByteBufferSlice;
import com.peldavik.db.checkpoint.BlockEntry;
import com.peldavik.db.kv.checkpoint.EntryIterator;
import com.peldavik.db.checkpoint.BlockLocation;
import com.peldavik.db.checkpoint.CheckpointBlock;
import com.peldavik.db.checkpoint.CheckpointFileSet;
import com.peldavik.database.kv.ByteComparators;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader.Version;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class DatabaseIndexDumpTool {

  /**
   * Regex with one captured digit group, handed to IndexFileComparator to order the listed index
   * files.
   */
  private static final String BLOCK_FILE_PATTERN = "blockfile_(\\d+)\\.idx";
  private static final String HEADER_FILE_NAME = ".header";
  private static final String REPLICA_SET_FILE_NAME = ".replica-set";

  /**
   * Arguments are positional: directory, checkpoint version, first block number, last block
   * number. Each later one is read only when all earlier ones are present.
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: readdb MI <indexCpDir> <cpVersion> [<firstBlockNumber> [<lastBlockNumber>]]");
      System.err.println("       readdb MI <rootCpDir>");
      System.err.println("  <indexCpDir>: path to index checkpoint directory (dir name is a number)");
      System.err.println("  <cpVersion>: checkpoint version. Either of: " + Arrays.toString(CheckpointHeader.Version.values()));
      System.err.println("  <blockNumber>: restrict dump to individual block (optional))");
      System.err.println("                 if -1, block index will be dumped");
      System.exit(1);
    }
    final String dir = args[0];
    Version cpVersion = null;
    if (args.length > 1) {
      cpVersion = Version.valueOf(args[1]);
    }

    // Integer.MIN_VALUE marks that no block argument was given, -1 selects the block index, and
    // any other value starts a block range.
    int blockNumberFilterStart = Integer.MIN_VALUE;
    if (args.length > 2) {
      blockNumberFilterStart = Integer.parseInt(args[2]);
    }
    // With only a start given, the end defaults to it, so "5" dumps just block 5 and "3 6" dumps
    // blocks 3 through 6 inclusive; an end below the start runs the loop zero times.
    int blockNumberFilterEnd = blockNumberFilterStart;
    if (args.length > 3) {
      blockNumberFilterEnd = Integer.parseInt(args[3]);
    }

    boolean isIndexDirectory = false;
    // listFiles returns null when dir is not a readable directory; null and an empty array both
    // lead to the header branch.
    final File[] indexDirectories = new File(dir).listFiles(new IndexFileFilter());
    if ((indexDirectories != null) && (indexDirectories.length > 0)) {
      isIndexDirectory = true;
    }

    if (isIndexDirectory) {
      final Pattern pattern = Pattern.compile(BLOCK_FILE_PATTERN);
      Arrays.sort(indexDirectories, new IndexFileComparator(pattern));
      // The version is demanded only here, so the header branch works without it.
      if (cpVersion == null) {
        throw new Exception("Missing checkpoint version argument.");
      }
      CheckpointFileSet blockCache = new CheckpointFileSet("", dir, "", cpVersion,
              ByteComparators.DEFAULT);
      // A directory name that is not a number gives -1, which indexName reports as "unknown index"
      // and describeKey renders with Codec.encode.
      int indexId = parseIndexId(dir);
      String indexName = indexName(indexId);

      System.out.println("              index: " + indexId + " (" + indexName + ")");
      System.out.println("            " + blockCache.describe());
      System.out.println("total size in bytes: " + blockCache.getSize());
      System.out.println("  total block count: " + blockCache.getBlockCount());
      System.out.println();

      if (blockNumberFilterStart == Integer.MIN_VALUE) {
        // No block given: dump all entries.
        try (EntryIterator blockIterator = blockCache.entryIterator((byte[]) null, (byte[]) null)) {
          // Both key bounds are null here, for the dump-all case; try-with-resources closes the
          // iterator even when describeKey throws on a value that fails to parse.
          while (blockIterator.hasNext()) {
            BlockEntry blockEntry = blockIterator.nextEntry();
            byte[] keyArray = blockEntry.getKey();
            byte[] valueArray = blockEntry.getValue();
            System.out.println(DatabaseLogDumpTool.describeKey(indexId, keyArray, valueArray, false));
          }
        }
      } else if (blockNumberFilterStart == -1) {
        // Dump the block index.
        final Iterator<BlockEntry> it = blockCache.blockIndex().iterator(null, false, null, false, true, new ByteBufferSlice());
        // Running counter of printed block-index entries, starting at 0.
        int blockNo = 0;
        while (it.hasNext()) {
          final BlockEntry blockEntry = it.next();
          final NamedValue key = DatabaseLogDumpTool.describeKey(indexId, blockEntry.getKey());
          // Each block-index value is read as a 4-byte int offset and then a 2-byte short file
          // number, big-endian by ByteBuffer default; bytes 00 00 10 00 00 02 print "ofs=4096
          // file=2".
          final ByteBuffer wrap = ByteBuffer.wrap(blockEntry.getValue());
          final String value = "ofs=" + Integer.toString(wrap.getInt()) + " file=" + Short.toString(wrap.getShort());
          System.out.println(Integer.toString(blockNo++) + " " + key + " -> " + value);
        }
      } else {

        for (int blockNumber = blockNumberFilterStart; blockNumber <= blockNumberFilterEnd; blockNumber++) {
          // The block is opened for its entries and located separately so the header line can name
          // the block file and the byte offset where the block starts.
          final CheckpointBlock block = blockCache.openReader(blockNumber, new ByteBufferSlice());
          BlockLocation blockLocation = blockCache.locateBlock(blockNumber, new ByteBufferSlice());

          System.out.println("Block " + blockNumber + " starts at " + blockCache.getBlockFilePath(blockLocation.blockIndex) + ":" + blockLocation.blockOffset + ".");
          final Iterator<BlockEntry> it = block.iterator(null, false, null, false, true, new ByteBufferSlice());
          while (it.hasNext()) {
            final BlockEntry blockEntry = it.next();
            byte[] keyArray = blockEntry.getKey();
            byte[] valueArray = blockEntry.getValue();
            System.out.println(DatabaseLogDumpTool.describeKey(indexId, keyArray, valueArray, false));
          }
          // Releases the block's memory after its entries are printed, before the next block is
          // opened.
          block.freeWithMadvise();
        }
      }
    } else {
      // Without matching index files the directory is treated as a checkpoint root; a missing
      // .header ends the tool with an exception.
      File f = new File(dir, HEADER_FILE_NAME);
      if (f.exists()) {
        System.out.println("Checkpoint header: ");
        CheckpointHeader header = BlockCache.readCheckpointHeader(new File(dir));
        System.out.println("      version: " + header.getVersion());
        System.out.println("     checksum: " + (header.hasChecksum() ? TextFormat.shortDebugString(header.getChecksum()) : "none"));
        System.out.println("  compression: " + header.getCompression());
        System.out.println("   source LSN: " + (header.hasLastSourceLsn() ? new LogSequenceNumber(header.getLastSourceLsn()) : "none"));
        File replicaSetFile = new File(dir, REPLICA_SET_FILE_NAME);
        if (!replicaSetFile.exists()) {
          System.out.println("\nReplica set file " + REPLICA_SET_FILE_NAME + " is missing.");
        } else {
          // The replica set is parsed with the version from the header, so the header must be read
          // first.
          ReplicaSet replicaSet = BlockCache.readReplicaSet(replicaSetFile,
                  new ReplicaFactory(""), header.getVersion());
          System.out.println("  replica set: " + replicaSet);
        }

      } else {
        throw new Exception(dir + " does not exist, is empty, or is no valid index directory.");
      }
    }
  }

  /**
   * StringTokenizer on "/" keeps the last non-empty segment, so "/cp/3/" and "/cp/3" both give 3.
   * An empty path leaves indexIdStr null, parseInt throws, and the catch returns -1.
   */
  private static int parseIndexId(String indexDirectory) {
    try {
      StringTokenizer st = new StringTokenizer(indexDirectory, "/");
      String indexIdStr = null;
      while (st.hasMoreTokens()) {
        indexIdStr = st.nextToken();
      }
      return Integer.parseInt(indexIdStr);
    } catch (Exception e) {
      System.err.println("Could not parse index ID from directory name: " + e.getMessage());
      return -1;
    }
  }

  /**
   * Uses the same numbering that describeKey switches on, but keeps the signed and unsigned order
   * variants (2/6, 3/7) apart, where describeKey gives each pair one name.
   */
  private static String indexName(int indexId) {
    switch (indexId) {
      case 0:
        return "VOLUME_INDEX";
      case 1:
        return "DIRECTORY_TREE_INDEX_V1";
      case 2:
        return "FILE_ID_INDEX_SIGNED_ORDER";
      case 3:
        return "DYNAMIC_METADATA_INDEX_SIGNED_ORDER";
      case 4:
        return "USAGE_ACCOUNTING_INDEX";
      case 5:
        return "DIRECTORY_TREE_INDEX_V2";
      case 6:
        return "FILE_ID_INDEX_UNSIGNED_ORDER";
      case 7:
        return "DYNAMIC_METADATA_INDEX_UNSIGNED_ORDER";
      default:
        return "unknown index";
    }
  }
}
