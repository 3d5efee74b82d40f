/*
 * Command-line dump of an index checkpoint directory. It lists the directory's .idx block files;
 * if there are none but a .header file exists, it prints the header fields and replica set and
 * stops. Otherwise it needs a checkpoint version, sorts the block files, opens a CheckpointFileSet
 * and prints a summary. It then prints all entries, the block index, or one block, depending on
 * the optional third argument. Keys and values are turned into IndexRecord2 objects and formatted
 * by DatabaseLogDumpTool, using the directory tables grouped by index number.
 */
package com.peldavik.registry.database.definition;

import com.peldavik.proto.DBDATAMODEL;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.protobuf.TextFormat;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.database.kv.ByteBufferSlice;
import com.peldavik.database.kv.ByteComparators;
import com.peldavik.db.checkpoint.BlockEntry;
import com.peldavik.db.checkpoint.BlockLocation;
import com.peldavik.db.checkpoint.CheckpointBlock;
import com.peldavik.db.checkpoint.CheckpointFileSet;
import com.peldavik.db.kv.checkpoint.EntryIterator;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader.Version;
import com.peldavik.registry.database.TableDefinition;

import lombok.SneakyThrows;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseIndexDumpTool {
  private static final String HEADER_FILE_SUFFIX = ".header";
  private static final String REPLICA_SET_FILE_SUFFIX = ".replica-set";
  private static final String BLOCK_FILE_PATTERN = "blockfile_(\\d+)\\.idx";

  @SneakyThrows
  public static void main(String[] args) {
    // With no arguments the usage text is printed and the process exits with status 1. Only the
    // directory is checked here; a missing version is rejected later, and only on the block-file
    // path.
    if (args.length < 1) {
      System.err.println("usage: readdb RI <indexCpDir> <cpVersion> [<blockNumber>]");
      System.err.println("       readdb RI <rootCpDir>");
      System.err.println("  <indexCpDir>: path to index checkpoint directory (dir name is a number)");
      System.err.println("  <cpVersion>: checkpoint version. Either of: " +
              Arrays.toString(DBDATAMODEL.CheckpointHeader.Version.values()));
      System.err.println("  <blockNumber>: restrict dump to individual block (optional))");
      System.err.println("                 if -1, block index will be dumped");
      System.exit(1);
    }

    String indexCpDir = args[0];

    DBDATAMODEL.CheckpointHeader.Version version = null;
    if (args.length > 1) {
      // valueOf throws IllegalArgumentException for a name that is not exactly one of the enum
      // constants printed in the usage text.
      version = DBDATAMODEL.CheckpointHeader.Version.valueOf(args[1]);
    }

    // Integer.MIN_VALUE marks "no block argument", so that -1 (block index) and other numbers (one
    // block) remain distinct modes.
    int blockNumber = Integer.MIN_VALUE;
    if (args.length > 2) {
      blockNumber = Integer.parseInt(args[2]);
    }

    // listFiles returns null when the path is missing or is not a directory, so the null check
    // below covers both cases.
    File[] blockFiles = new File(indexCpDir).listFiles(
            (dir, name) -> name.endsWith(".idx"));
    boolean isValidIndexDir = blockFiles != null && blockFiles.length > 0;
    // A directory without block files is still accepted if it holds a header file; only the header
    // and replica set are shown then.
    if (!isValidIndexDir) {
      File headerFile = new File(indexCpDir, HEADER_FILE_SUFFIX);
      if (headerFile.exists()) {
        System.out.println("Checkpoint header: ");
        DBDATAMODEL.CheckpointHeader header = BlockCache.readCheckpointHeader(new File(indexCpDir));
        System.out.println(
                "      version: " + header.getVersion());
        System.out.println(
                "     checksum: " + (header.hasChecksum() ? TextFormat.shortDebugString(header
                        .getChecksum()) : "none"));
        System.out.println(
                "  compression: " + header.getCompression());
        System.out.println(
                "   source LSN: " + (header.hasLastSourceLsn() ?
                        new LogSequenceNumber(header.getLastSourceLsn()) :
                        "none"));
        File replicaSetFile = new File(indexCpDir, REPLICA_SET_FILE_SUFFIX);
        // A missing replica-set file is reported in the output, not raised as an error.
        if (!replicaSetFile.exists()) {
          System.out.println("\nReplica set file " + REPLICA_SET_FILE_SUFFIX + " is missing.");
        } else {
          ReplicaSet replicaSet =
                  BlockCache.readReplicaSet(replicaSetFile, new ReplicaFactory(""),
                          header.getVersion());
          System.out.println(
                  "  replica set: " + replicaSet);
        }
        // Returns early, so the version argument is never needed for a header-only directory.
        return;
      } else {
        // Thrown as a checked Exception; @SneakyThrows lets main throw it without declaring it.
        throw new Exception(indexCpDir + " does not exist, is empty, or is no valid index " +
                "directory.");
      }
    }

    // Numeric sorting of blockfiles
    final Pattern blockFilePattern = Pattern.compile(BLOCK_FILE_PATTERN);
    // Names matching blockfile_N.idx are ordered by N as a number, so blockfile_2.idx comes before
    // blockfile_10.idx, where plain string order would put 10 first. If either name does not
    // match, File.compareTo orders the two by path.
    Arrays.sort(blockFiles, (o1, o2) -> {
      Matcher matcher1 = blockFilePattern.matcher(o1.getName());
      boolean matches1 = matcher1.matches();
      Matcher matcher2 = blockFilePattern.matcher(o2.getName());
      boolean matches2 = matcher2.matches();

      if (matches1 && matches2) {
        Integer id1 = Integer.parseInt(matcher1.group(1));
        Integer id2 = Integer.parseInt(matcher2.group(1));
        return id1.compareTo(id2);
      } else {
        return o1.compareTo(o2);
      }
    });

    // The version is checked only after the header-only case has returned, because that path reads
    // the version from the header.
    if (version == null) {
      throw new Exception("Missing checkpoint version argument.");
    }

    CheckpointFileSet fileSet = new CheckpointFileSet(
            "", indexCpDir, "", version, ByteComparators.DEFAULT);
    // The index id comes from the last path component, e.g. "/cp/17" gives 17; a failed parse
    // gives -1.
    int indexId = parseIndexId(indexCpDir);
    String indexName = indexName(indexId);
    System.out.println(
            "              index: " + indexId + " (" + indexName + ")");
    System.out.println(
            "            " + fileSet.describe());
    System.out.println(
            "total size in bytes: " + fileSet.getSize());
    System.out.println(
            "  total block count: " + fileSet.getBlockCount());
    System.out.println();

    // Several table definitions may share one index number, so they are grouped in a multimap
    // keyed by index for the record formatter.
    Multimap<Integer, TableDefinition> tableDefinitions = HashMultimap.create();
    for (TableDefinition tableDefinition : DirectoryTables.TABLE_DEFINITIONS) {
      tableDefinitions.put(tableDefinition.index, tableDefinition);
    }

    if (blockNumber == Integer.MIN_VALUE) { // Dump all entries
      // The casts choose the byte[] overload of entryIterator; try-with-resources closes the
      // iterator even if formatting throws.
      try (EntryIterator entryIterator = fileSet.entryIterator((byte[]) null,
              (byte[]) null)) {
        while (entryIterator.hasNext()) {
          BlockEntry entry = entryIterator.nextEntry();
          byte[] key = entry.getKey();
          byte[] value = entry.getValue();
          IndexRecord2 record = new IndexRecord2(indexId, key, value);
          System.out.println(DatabaseLogDumpTool.formatRecord(record, tableDefinitions, false));
        }
      }
    } else if (blockNumber == -1) { // Dump block index
      // Walks the block index, not the data blocks; each entry maps a key to the location of a
      // block.
      Iterator<BlockEntry> blockEntryIterator = fileSet.blockIndex().iterator(null, false, null, false,
          true, new ByteBufferSlice());
      int textPosition = 0;
      while (blockEntryIterator.hasNext()) {
        BlockEntry entry = blockEntryIterator.next();
        String key = DatabaseLogDumpTool.formatRecordKey(
            new IndexRecord2(indexId, entry.getKey(), entry.getValue()), tableDefinitions);
        ByteBuffer value = ByteBuffer.wrap(entry.getValue());
        // ByteBuffer reads big-endian: a 4-byte int offset, then a 2-byte short file number. For
        // example, bytes 00 00 01 00 00 03 print as "ofs=256 file=3".
        String blockLocationInfo = "ofs=" + Integer.toString(value.getInt()) + " file=" + Short.toString(value.getShort());
        // textPosition is the entry's ordinal in the block index, counting from 0.
        System.out.println(Integer.toString(textPosition++) + " " + key + " -> " + blockLocationInfo);
      }
    } else { // Dump block
      // Any other value, including negatives other than -1, is treated as a block number.
      CheckpointBlock block = fileSet.openReader(blockNumber,
          new ByteBufferSlice());
      // The block's location gives the block file index and byte offset, which are printed as
      // "path:offset" before the entries.
      BlockLocation blockLocation = fileSet.locateBlock(blockNumber, new ByteBufferSlice());
      System.out.println(
              "Block " + blockNumber + " starts at " + fileSet.getBlockFilePath(blockLocation.blockIndex)
                      + ":" + blockLocation.blockOffset + ".");
      Iterator<BlockEntry> blockIterator = block.iterator(null, false, null,
              false, true, new ByteBufferSlice());
      while (blockIterator.hasNext()) {
        BlockEntry blockEntry = blockIterator.next();
        byte[] key = blockEntry.getKey();
        byte[] value = blockEntry.getValue();
        IndexRecord2 record = new IndexRecord2(indexId, key, value);
        System.out.println(DatabaseLogDumpTool.formatRecord(record, tableDefinitions, false));
      }
    }
  }

  /**
   * Splits on "/" and keeps the last token; empty tokens are skipped, so "/cp/17/" still yields
   * 17. An empty path leaves the token null, and parseInt then throws; that failure, like a
   * non-numeric name, is caught and returns -1 after a message on stderr.
   */
  private static int parseIndexId(String path) {
    try {
      StringTokenizer st = new StringTokenizer(path, "/");
      String lastToken = null;
      while (st.hasMoreTokens()) {
        lastToken = st.nextToken();
      }

      return Integer.parseInt(lastToken);
    } catch (Exception e) {
      System.err.println("Could not parse index ID from directory name: " + e.getMessage());
      return -1;
    }
  }

  /**
   * Returns the handle name of the first definition with a matching index; -1 or any unlisted id
   * gives "unknown index".
   */
  private static String indexName(int indexId) {
    for (TableDefinition tableDefinition : DirectoryTables.TABLE_DEFINITIONS) {
      if (tableDefinition.index == indexId) {
        return tableDefinition.handle.name();
      }
    }

    return "unknown index";
  }
}
