/*
 * Dumps, filters, consistency-checks or summarizes deletions from database transaction log files.
 * main parses the mode: -c for a consistency check, --deletions, or otherwise a filter list. It
 * takes the log files from a single .dbl file or from a directory sorted by
 * TransactionLogManager.recencyComparator, and reads each with LogReader. Every entry goes to a
 * RecordFormatter: TimeRangeFilter for deletions, LogRecordDumper otherwise. Any non-null string
 * it returns is printed. The static describeKey overloads render index keys and values as text by
 * index ID and are shared with DatabaseIndexDumpTool and TimeRangeFilter. For --deletions,
 * collectDirectories first reads every log once to map directory IDs to their keys, and
 * resolvePath walks that map to rebuild paths.
 */
package com.peldavik.metadata.dump;

import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.LogEntryType;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.b.f.replica.LogReader;
import com.peldavik.b.f.replica.TransactionLogManager;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.accounting.IndexKind;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;
import com.peldavik.metadata.volume.FileErrorDetailsStore;
import com.peldavik.metadata.volume.VolumeAccounting;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.MRCDATAMODEL.DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.DynamicFileMetadata;
import com.peldavik.proto.MRCDATAMODEL.FileErrorDetails;
import com.peldavik.proto.MRCDATAMODEL.FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.PosixAttributes;
import com.peldavik.proto.MRCDATAMODEL.Usage;
import com.peldavik.proto.MRCMANAGEMENT.VolumeSnapshot;
import com.peldavik.util.ByteStrings;
import com.peldavik.util.Codec;
import com.peldavik.util.UnitFormatter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Helper class that processes and filters entries from database log files.
 * Modes:
 *
 * <li>--deletions: Outputs all file and directory deletions for a given set of log segments.
 * Furthermore, it builds up a map of all directory entries during the log scanning. This map is
 * used for a best-effort path reconstruction. The complete path of any deleted file is described,
 * if all parent directory paths are also included in the scanned log segments.</li>
 * <li>Filter/dump mode: This is used to filter and output entries based on a given string.
 * </li>
 */
public class DatabaseLogDumpTool {

  static {
    // PROPERTY_KEY must be a single byte, because describeKey compares only key[0] against it and
    // then skips exactly one byte; the assert runs only with -ea.
    assert VolumeAccounting.PROPERTY_KEY.length == 1;
  }

  private static final byte PATH_SEPARATOR = '/';
  static final String LOG_PREFIX = ">>> ";

  /**
   * 200 MiB, computed as 200 * 1048576; the L suffix keeps the multiplication in long.
   */
  private static final long MAX_CHECK_FILE_SIZE = 200 * 1048576L;

  /**
   * At least two arguments are required, since every mode needs a log path after its first
   * argument.
   */
  public static void main(String[] args) throws Exception {
    if (args.length <= 1) {
      System.err.println("usage:");
      System.err.println("readdb M -c [<dbLogFileName>.dbl | <dbLogDirectoryName>]");
      System.err.println("  Verifies database log consistency by checking various invariants.");
      System.err.println("readdb M --deletions [<dbLogFileName>.dbl | <dbLogDirectoryName>] [<from-timestamp> [<to-timestamp>]]");
      System.err.println("  Prints a summary of file deletions with full path names and timestamps instead of log records.");
      System.err.println("  Example: readdb M --deletions dblogdir 1514764800 prints all file deletions recorded in 'dblogdir' in ascending order since January 1 2018.");
      System.err.println("readdb M <filterStringList> <dbLogDirectoryName> [<from-timestamp> [<to-timestamp>]]");
      System.err.println("  Prints a human-readable dump of log records.");
      System.err.println("  <filterStringList> defines a '|' or '&'-separated list of filter strings per record, where '&' represents a logical AND and '|' a non-exclusive OR. \n" +
              "    The list may either contain '&' or '|', not both.");
      System.err.println("    Example: \"fileId=37234 |id: 37234 \" prints the complete history of updates on the file with file ID (inode number) 37234.");
      System.err.println("<from-timestamp> represents an optional Unix timestamp, which provides a lower bound for the time at which the update took place. \n" +
              "  Any updates exclusively including POSIX timestamp updates that are smaller than this argument will be excluded from the output.");
      System.err.println("<to-timestamp> represents an optional Unix timestamp, which provides an upper bound for the time at which the update took place. \n" +
              "  Any records exclusively including POSIX timestamp updates that are greater than this argument will be excluded from the output.");
      System.exit(1);
    }
    final String filterString;
    final String dbLogFileName;
    final long fromTimestamp;
    final long toTimestamp;
    final ConsistencyChecker checker;
    final boolean onlyDeletions;
    // Only the filter branch advances pos, so there the log name and optional timestamps sit one
    // position later than in the other modes.
    int pos = 0;
    if (args[pos].equals("-c")) {
      checker = new ConsistencyChecker(new CountVerifier(), new UsageVerifier());
      onlyDeletions = false;
      dbLogFileName = args[pos + 1];
      // File.length() measures only the named path, and a path that does not exist reports 0.
      if ((new File(dbLogFileName).length() > MAX_CHECK_FILE_SIZE)) {
        System.err.println("It is not allowed to run consistency checks on log files > " + UnitFormatter.formatBinaryBytes(MAX_CHECK_FILE_SIZE) + " because of performance implications.");
        System.exit(1);
      }
      filterString = null;
      // The check mode takes no timestamps; the range 0 to Long.MAX_VALUE lets every record
      // through.
      fromTimestamp = 0;
      toTimestamp = Long.MAX_VALUE;
    } else if (args[pos].equals("--deletions")) {
      checker = null;
      onlyDeletions = true;
      dbLogFileName = args[pos + 1];
      filterString = null;
      // Timestamps are Unix seconds; "--deletions dir 1000" gives from=1000 and to=Long.MAX_VALUE.
      fromTimestamp = args.length > pos + 2 ? Long.parseLong(args[pos + 2]) : 0;
      toTimestamp = args.length > pos + 3 ? Long.parseLong(args[pos + 3]) : Long.MAX_VALUE;
    } else {
      filterString = args[pos++];
      checker = null;
      onlyDeletions = false;
      dbLogFileName = args[pos];
      fromTimestamp = args.length > pos + 1 ? Long.parseLong(args[pos + 1]) : 0;
      toTimestamp = args.length > pos + 2 ? Long.parseLong(args[pos + 2]) : Long.MAX_VALUE;
    }
    final String[] filters;
    final boolean combineAnd;
    if (filterString == null) {
      filters = new String[0];
      combineAnd = false;
    } else {
      // '|' is tested first, so "a|b&c" yields OR-filters "a" and "b&c" with the '&' kept inside a
      // filter. StringTokenizer drops empty tokens, so "a||b" yields two filters.
      if (filterString.contains("|")) {
        StringTokenizer st = new StringTokenizer(filterString, "|");
        filters = new String[st.countTokens()];
        pos = 0;
        while (st.hasMoreTokens()) {
          filters[pos++] = st.nextToken();
        }
        combineAnd = false;
      } else if (filterString.contains("&")) {
        final StringTokenizer st = new StringTokenizer(filterString, "&");
        filters = new String[st.countTokens()];
        pos = 0;
        while (st.hasMoreTokens()) {
          filters[pos++] = st.nextToken();
        }
        combineAnd = true;
      } else {
        if (filterString.isEmpty()) {
          filters = new String[0];
        } else {
          filters = new String[]{filterString};
        }
        combineAnd = false;
      }
    }
    final File[] logFiles;
    // A name ending in .dbl is taken as a single file without checking that it exists; any other
    // name is listed as a directory through TransactionLogManager.logFileFilter.
    if (dbLogFileName.endsWith(".dbl")) {
      logFiles = new File[]{new File(dbLogFileName)};
    } else {
      logFiles = new File(dbLogFileName).listFiles(TransactionLogManager.logFileFilter);
      if ((logFiles == null) || (logFiles.length == 0)) {
        throw new Exception(dbLogFileName + " is not a log file or an empty or non-existing directory");
      }

      Arrays.sort(logFiles, TransactionLogManager.recencyComparator);
    }

    final Map<Long, NamedValue> directoryMap;

    // Every log is read once before any deletion is formatted, so a directory recorded in any
    // segment can resolve the path of a deletion in any other.
    if (onlyDeletions) {

      directoryMap = collectDirectories(logFiles);
    } else {
      directoryMap = Maps.newHashMap();
    }

    for (File logFile : logFiles) {
      // Reader position after the last record that was read successfully; it anchors the
      // byte-by-byte resync after a bad record.
      long offset = 0;
      long skippedBytes = 0;

      LogReader reader = new LogReader(logFile.getAbsolutePath(), "", new ReplicaFactory(""));
      // Only in -c mode must the first entry be LSN 1:1; any other first LSN ends the program with
      // exit code 1.
      boolean firstEntry = checker != null;

      while (reader.hasNext()) {
        try {
          final LogEntry entry = reader.nextEntry();
          if (firstEntry) {
            if ((entry.getLsn().getEpochNo() != 1) || (entry.getLsn().getSequenceNo() != 1)) {
              System.err.println("The given db log does not start with LSN 1:1L but with " + entry.getLsn() + ". The requested consistency check cannot be applied.");
              System.exit(1);
            }
            firstEntry = false;
          }
          final RecordFormatter formatter;

          // A formatter is built for each entry; the deletion filter shares directoryMap, and the
          // dumper gets the same checker instance every time, across all files.
          if (onlyDeletions) {
            formatter = new TimeRangeFilter(directoryMap, fromTimestamp, toTimestamp);
          } else {
            formatter = new LogRecordDumper(filters, combineAnd, fromTimestamp, toTimestamp, checker);
          }
          String formatted = formatter.format(offset, entry);
          if (formatted != null) {
            System.out.println(formatted);
          }
          // offset advances only after a record succeeds, and resetting skippedBytes lets the next
          // bad record be reported again.
          offset = reader.getOffset();
          skippedBytes = 0;
        } catch (ErrorResponseException e) {
          // Only the first failure after a good record is printed; the failures during the
          // byte-by-byte search that follows stay silent.
          if (skippedBytes == 0L) {
            System.out.println("invalid log record at " + logFile + ":" + offset + ": " + e.getMessage());
            System.out.println("----------------------------------------------");
          }
          // Each failure moves the restart point one byte further: after a bad record at offset
          // 500, retries start at 501, 502 and so on until a record parses, while offset stays
          // 500.
          skippedBytes++;

          // Reopen one byte further on to search for the next readable record.
          reader.close();
          reader = new LogReader(logFile.getAbsolutePath(), offset + skippedBytes, "",
                  new ReplicaFactory(""));
        }
      }
    }
  }

  /**
   * Builds the "key -> value" text and takes the PosixAttributes from index IDs 1, 2, 5 and 6 when
   * their entry has metadata; attrs is null otherwise. A null value, as in a removal, prints "->
   * null" through string concatenation. Parse failures propagate as
   * InvalidProtocolBufferException.
   */
  static FormattedRecord describeKey(int indexId, byte[] keyArray, byte[] valueArray, boolean appendIndexName)
          throws InvalidProtocolBufferException {
    final String value;
    final String indexName;
    final NamedValue name = describeKey(indexId, keyArray);
    final PosixAttributes attrs;

    switch (indexId) {
      case 0:
        indexName = "VOLUME_INDEX";
        attrs = null;
        // Volume-index values are decoded by their key, tested in this order: timestamp key, mode
        // key, file-error key, property prefix. Any other key is read as a big-endian long, which
        // needs at least 8 value bytes; Ints.fromByteArray likewise needs 4.
        if (Arrays.equals(keyArray, VolumeAccounting.TIMESTAMP_KEY)) {
          value = valueArray == null ? null : new String(valueArray, StandardCharsets.UTF_8);
        } else if (Arrays.equals(keyArray, VolumeAccounting.VOLUME_MODE_KEY)) {
          value = valueArray == null ? null : Integer.toString(Ints.fromByteArray(valueArray));
        } else if (FileErrorDetailsStore.isKey(keyArray)) {
          value = valueArray == null
                  ? null
                  : "FileError { " + TextFormat.shortDebugString(FileErrorDetails.parseFrom(
                          valueArray)) + " }";
        } else if (keyArray[0] == VolumeAccounting.PROPERTY_KEY[0]) {
          value = valueArray == null
                  ? null
                  : "VolumeSnapshot { " + TextFormat.shortDebugString(VolumeSnapshot.parseFrom(
                          valueArray)) + " }";
        } else {
          value = valueArray == null ? null : Long.toString(Longs.fromByteArray(valueArray));
        }
        break;
      case 1:
        indexName = "DIRECTORY_TREE_INDEX_V1";
        if (valueArray == null) {
          value = null;
          attrs = null;
        } else {
          final DirectoryTreeIndexEntry entry = DirectoryTreeIndexEntry.parseFrom(valueArray);
          attrs = entry.hasMetadata() ? entry.getMetadata().getPosixAttrs() : null;
          value = TextFormat.shortDebugString(entry);
        }
        break;
      case 2:
      // Both order variants store FileIdIndexEntry values, so they share one branch and one
      // printed name.
      case 6:
        indexName = "FILE_ID_INDEX";
        if (valueArray == null) {
          value = null;
          attrs = null;
        } else {
          final FileIdIndexEntry entry = FileIdIndexEntry.parseFrom(valueArray);
          attrs = entry.hasMetadata() ? entry.getMetadata().getPosixAttrs() : null;
          value = TextFormat.shortDebugString(entry);
        }
        break;
      case 3:
      case 7:
        indexName = "DYNAMIC_METADATA_INDEX";
        value = valueArray == null ? null : TextFormat.shortDebugString(
                DynamicFileMetadata.parseFrom(valueArray));
        attrs = null;
        break;
      case 4:
        indexName = "USAGE_ACCOUNTING_INDEX";
        value = valueArray == null ? null : TextFormat.shortDebugString(
                Usage.parseFrom(valueArray));
        attrs = null;
        break;
      case 5:
        indexName = "DIRECTORY_TREE_INDEX_V2";
        if (valueArray == null) {
          value = null;
          attrs = null;
        } else {
          final DirectoryTreeIndexEntry entry = DirectoryTreeIndexEntry.parseFrom(valueArray);
          attrs = entry.hasMetadata() ? entry.getMetadata().getPosixAttrs() : null;
          value = TextFormat.shortDebugString(entry);
        }
        break;
      default:
        indexName = "unknown index";
        attrs = null;
        value = valueArray == null ? null : Codec.encode(valueArray);
        break;
    }
    // The index-name prefix is added only when asked; the NamedValue is returned as well, so
    // callers can reach the key's number and suffix.
    return new FormattedRecord((appendIndexName ? indexName + ": " : "") + name + " -> " + value, attrs, name);
  }

  /**
   * Directory-tree keys (index IDs 1 and 5) carry their parent ID as number and their name as
   * suffix; unknown index IDs are printed encoded by Codec.
   */
  static NamedValue describeKey(int indexId, byte[] key) {
    final NamedValue name;
    switch (indexId) {
      case 0:
        assert VolumeAccounting.PROPERTY_KEY.length == 1;
        // An empty volume-index key throws ArrayIndexOutOfBoundsException at key[0].
        if (key[0] == VolumeAccounting.PROPERTY_KEY[0]) {
          // Property keys are one prefix byte followed by an 8-byte big-endian version; extra
          // bytes are ignored, and a key shorter than 9 bytes throws BufferUnderflowException.
          ByteBuffer bb = ByteBuffer.wrap(key);
          bb.get();
          final long version = bb.getLong();

          name = new NamedValue(new String(VolumeAccounting.PROPERTY_KEY, StandardCharsets.UTF_8) + " version=" + version);
        } else if (FileErrorDetailsStore.isKey(key)) {
          name = new NamedValue("fileId=" + FileErrorDetailsStore.idFromKey(key));
        } else {
          name = new NamedValue(new String(key, StandardCharsets.UTF_8));
        }
        break;
      case 2:
      case 6: {
        // The first 8 key bytes are read big-endian, so 00 00 00 00 00 00 00 2A gives fileId=42;
        // shorter keys throw IllegalArgumentException.
        final long value = Longs.fromByteArray(key);
        name = new NamedValue("fileId=" + value);
        break;
      }
      case 3:
      case 7: {
        final long value = Longs.fromByteArray(key);
        name = new NamedValue("fileId=" + value);
        break;
      }
      case 4:
        name = new NamedValue(IndexKind.keyToString(key));
        break;
      case 1:
      case 5:
        // The parent ID and the file name let resolvePath walk up the directory map.
        name = new NamedValue(DirectoryTreeKeys.decodeKey(key), DirectoryTreeKeys.parentIdOf(key),
                DirectoryTreeKeys.nameOf(key).toStringUtf8());
        break;
      default:
        // Keys of unknown indexes are shown through Codec.encode.
        name = new NamedValue(Codec.encode(key));
        break;
    }

    return name;
  }

  /**
   * Walks recursively from a parent ID up to the root ID 1, joining names with "/". With map {7 ->
   * (number 1, "docs"), 9 -> (number 7, "img")}, resolvePath(9) is resolvePath(7) + "/img", which
   * is "" + "/docs" + "/img", or "/docs/img". A missing ancestor makes the prefix "<unresolvable
   * path>".
   */
  static String resolvePath(long parentId, Map<Long, NamedValue> dirMap) {
    // 1 is the root directory
    if (parentId == 1L) {
      return "";
    }

    NamedValue dir = dirMap.get(parentId);
    if (dir == null) {
      return "<unresolvable path>";
    }
    return resolvePath(dir.number, dirMap) + "/" + dir.suffix;
  }

  private static boolean hasShortName(byte[] keyArray) {
    ByteString key = ByteString.copyFrom(keyArray, 8, keyArray.length - 8);
    int slashIndex = ByteStrings.lastIndexOf(key, PATH_SEPARATOR);
    return (key.size() - slashIndex) < 4;
  }

  /**
   * Reads every log fully before the main pass. A later record for the same directory ID
   * overwrites the earlier one, so the map keeps the last key seen for each directory. Removals
   * are skipped, so deleted directories stay resolvable. Unlike main, this pass does not resync:
   * an unreadable record throws out of the method.
   */
  private static Map<Long, NamedValue> collectDirectories(File[] logFiles) throws Exception {
    final Map<Long, NamedValue> directoryMap = Maps.newHashMap();
    for (File logFile : logFiles) {
      final LogReader reader = new LogReader(logFile.getAbsolutePath(), "", new ReplicaFactory(""));
      while (reader.hasNext()) {
        final LogEntry entry = reader.nextEntry();
        // Only UPDATE entries carry index records; this check makes the cast below sound.
        if (entry.getEntryType() != LogEntryType.UPDATE) {
          continue;
        }

        for (IndexRecord2 record : ((UpdateLogEntry) entry).getRecords().getEntries()) {
          // Only directory tree (v1 or v2) entries are collected; null values are removals and
          // carry no metadata.
          if (((record.getIndexId() == 1) || (record.getIndexId() == 5)) && (record.getValue() != null)) {
            DirectoryTreeIndexEntry e = DirectoryTreeIndexEntry.parseFrom(record.getValue());
            if (e.hasMetadata()) {
              FileType type = InodeMetadata.fileTypeOf(e.getMetadata().getPosixAttrs().getMode());
              // Index ID 1 is passed for both v1 and v5 records, since describeKey decodes both
              // the same way through DirectoryTreeKeys.
              NamedValue name = describeKey(1, record.getKey());

              if (type == FileType.DIRECTORY) {

                // Keyed by the directory's own inode ID, with its key as value: number is its
                // parent and suffix its name, which is exactly what resolvePath follows.
                directoryMap.put(e.getMetadata().getPosixAttrs().getId(), name);
              }
            }
          }
        }
      }
    }
    return directoryMap;
  }

}
