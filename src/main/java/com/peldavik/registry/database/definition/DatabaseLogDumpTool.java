/*
 * Reads one or more transaction log files, renders each readable entry as text and prints the
 * entries whose text contains any of the given filter strings, then prints totals of UPDATE
 * entries and of UPDATE entries with no records. main builds the file list, which is either a
 * single .dbl path or a directory's log files sorted by the recency comparator. It then walks each
 * file with a LogReader and writes each entry into its own buffer, so the filter is applied to the
 * complete rendered text. formatRecord turns each record of UPDATE and DB_CREATE entries into
 * "table: key -> payload", using a multimap from index id to table definitions and formatRecordKey
 * for the raw key text.
 */
package com.peldavik.registry.database.definition;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.peldavik.database.transaction.BatchUpdate;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.b.f.log.DatabaseCreateEntry;
import com.peldavik.b.f.log.EpochChangeEntry;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.ReplicaAddLogEntry;
import com.peldavik.b.f.log.ReplicaRemoveLogEntry;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.b.f.replica.LogReader;
import com.peldavik.b.f.replica.TransactionLogManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.registry.database.TableDefinition;
import com.peldavik.util.Codec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.StringTokenizer;

/**
 * Reads the contents of a database update log (.dbl file) or directory and dumps them.
 */
public class DatabaseLogDumpTool {
    /**
     * Used both to encode the output file and to encode and decode each entry's buffer, so the
     * bytes written and read back agree.
     */
    private final static java.nio.charset.Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public static void main(String[] args) {
        // At least two arguments are required: args[0] is the filter list, args[1] the log file or
        // directory, and the optional args[2] the output file.
        if (args.length <= 1) {
            System.err.println("usage: readdb R <filterStringList> <dbLogFileName>.dbl [<target file>]");
            System.err.println("       readdb R <filterStringList> <dbLogDirectoryName> [<target file>]");
            System.err.println("  <filterStringList> describes a '|'-separated list of filter strings per record (non-exclusive 'or'; example: \"TASKS|ALERTS\").");
            System.exit(1);
        }

        String filename = null;
        // StringTokenizer returns no empty tokens, so "A||B" yields two filters and an argument
        // made only of '|' yields none, which turns filtering off.
        StringTokenizer st = new StringTokenizer(args[0], "|");
        String[] filterStrings = new String[st.countTokens()];

        int i = 0;
        while (st.hasMoreTokens()) {
            filterStrings[i] = st.nextToken();
            i += 1;
        }

        String inputDbLog = args[1];
        String outputFile = null;
        if (args.length > 2) {
            outputFile = args[2];
        }
        try {
            File[] dbLogFiles;
            // Only a path ending in .dbl is read as a single file; any other path is treated as a
            // directory, and listFiles returns null when it is not one.
            if (inputDbLog.endsWith(".dbl")) {
                dbLogFiles = new File[] { new File(inputDbLog) };
            } else {
                File dir = new File(inputDbLog);
                dbLogFiles = dir.listFiles(TransactionLogManager.logFileFilter);
                if (dbLogFiles == null || dbLogFiles.length == 0) {
                    throw new Exception(inputDbLog + " is not a directory or empty");
                }

                // The comparator from TransactionLogManager decides the order in which the
                // directory's files are dumped.
                Arrays.sort(dbLogFiles, TransactionLogManager.recencyComparator);
            }

            // Output goes to standard output unless a target file is given, in which case the file
            // is written as UTF-8.
            PrintStream fileStream = (outputFile == null) ? System.out
                    : new PrintStream(outputFile, UTF8_CHARSET.name());
            // These counters are not reset per file, so the final totals cover every input file.
            int n_updates = 0;
            int n_nonops = 0;
            for (File dbLogFile : dbLogFiles) {

                LogReader dbLogReader = new LogReader(dbLogFile.getAbsolutePath(), "", new ReplicaFactory(""));

                // Several tables can share one index id, hence a multimap; formatRecord tells them
                // apart by key prefix.
                Multimap<Integer, TableDefinition> indexToTableMap = HashMultimap.create();
                for (TableDefinition table : DirectoryTables.TABLE_DEFINITIONS) {
                    indexToTableMap.put(table.index, table);
                }
                // lastGoodOffset is the reader offset after the last entry that parsed;
                // badZeroCounter counts consecutive failures since then and sets how far past that
                // offset the reader is reopened.
                long lastGoodOffset = 0;
                long badZeroCounter = 0;

                while (dbLogReader.hasNext()) {

                    try {
                        LogEntry logEntry = dbLogReader.nextEntry();
                        // Rendering into a private buffer lets the filter see the whole entry,
                        // including its record lines, before anything is written.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        PrintStream printer = new PrintStream(out, false, UTF8_CHARSET.name());
                        // The printed offset is the reader's current offset minus the entry's
                        // serialized size, e.g. 1200 − 200 prints offset=1000.
                        printer.println("offset=" + (dbLogReader.getOffset() - logEntry.getSerializedSize()) + "  LSN="
                                + logEntry.getLsn() + (logEntry.getSourceLsn() != null ? "  source LSN=" + logEntry.getSourceLsn() : "") + "  type="
                                + logEntry.getEntryType() + (logEntry.hasPrimaryDeviceId()
                                        ? " primary_device_id=" + logEntry.getPrimaryDeviceId() : ""));
                        // Each case casts to the subtype matching the entry type; any other type
                        // prints only the header line.
                        switch (logEntry.getEntryType()) {
                        case EPOCH_CHANGE:
                            EpochChangeEntry epochChangeEntry = (EpochChangeEntry) logEntry;
                            if (epochChangeEntry.getPrimaryDeviceId2() != null) {
                                printer.println("primaryDeviceId=" + epochChangeEntry.getPrimaryDeviceId2());
                            }
                            if (epochChangeEntry.getTimestampMs() != null) {
                                printer.println("timestampMs=" + epochChangeEntry.getTimestampMs());
                            }
                            printer.println("lastLsnFromPreviousEpoch=" + epochChangeEntry.getLastLsn());
                            break;

                        case UPDATE:
                            UpdateLogEntry updateLogEntry = (UpdateLogEntry) logEntry;
                            if (updateLogEntry.isCheckpoint()) {
                                printer.println("triggered checkpoint");
                            }
                            BatchUpdate b = updateLogEntry.getRecords();
                            n_updates += 1;
                            // An UPDATE with an empty batch is counted in both n_updates and
                            // n_nonops.
                            if (b.getEntries().isEmpty()) {
                                n_nonops += 1;
                            }
                            for (IndexRecord2 write : b.getEntries()) {
                                // A record that fails to format prints an error and stack trace
                                // into the entry's buffer, so the remaining records and the entry
                                // itself still print, and the error text is also subject to the
                                // filters.
                                try {
                                    printer.println(formatRecord(write, indexToTableMap, true));
                                } catch (Exception e) {
                                    printer.println("ERROR: could not parse record: " + e);
                                    e.printStackTrace(printer);
                                }
                            }
                            break;
                        case REPLICA_ADD:
                            ReplicaAddLogEntry replicaAddLogEntry = (ReplicaAddLogEntry) logEntry;
                            printer.println("d=" + replicaAddLogEntry.getAddedReplicaUuid());
                            break;
                        case REPLICA_REMOVE:
                            ReplicaRemoveLogEntry replicaRemoveLogEntry = (ReplicaRemoveLogEntry) logEntry;
                            printer.println("d=" + replicaRemoveLogEntry.getRemovedReplicaUuid());
                            break;
                        case DB_CREATE:
                            DatabaseCreateEntry databaseCreateEntry = (DatabaseCreateEntry) logEntry;
                            printer.println("replicaSet=" + databaseCreateEntry.getReplicaSet());
                            for (IndexRecord2 write : databaseCreateEntry.getInitialRecords().getEntries()) {
                                try {
                                    printer.println(formatRecord(write, indexToTableMap, true));
                                } catch (Exception e) {
                                    printer.println("ERROR: could not parse record: " + e);
                                    e.printStackTrace(printer);
                                }
                            }
                            break;
                        default:
                            break;
                        }
                        // All fields of the entry are read before free() is called.
                        logEntry.free();
                        printer.println("----------------------------------------------");
                        printer.flush();

                        String logEntryDump = new String(out.toByteArray(), UTF8_CHARSET.name());

                        // An entry is printed once if it contains any filter string; the break
                        // stops a second print when several filters match. With no filters, every
                        // entry is printed.
                        if (filterStrings.length != 0) {
                            for (String filterString : filterStrings) {
                                if (logEntryDump.contains(filterString)) {
                                    fileStream.print(logEntryDump);
                                    break;
                                }
                            }
                        } else {
                            fileStream.print(logEntryDump);
                        }

                        // A successful read resets the failure run, so the next failure is
                        // reported again and the scan restarts just past this new offset.
                        lastGoodOffset = dbLogReader.getOffset();
                        badZeroCounter = 0;
                    } catch (ErrorResponseException e) {
                        // Only the first failure in a run is reported. Each failure reopens the
                        // reader at lastGoodOffset + badZeroCounter, stepping forward one offset
                        // per failure: after a good read ending at 500, failures reopen at 501,
                        // 502, 503 and so on until an entry parses.
                        if (badZeroCounter == 0) {
                            fileStream.println("invalid log record at " + dbLogFile + ":" + lastGoodOffset + ": "
                                    + e.getMessage());
                            fileStream.println("----------------------------------------------");
                        }
                        badZeroCounter += 1;
                        dbLogReader.close();
                        dbLogReader = new LogReader(dbLogFile.getAbsolutePath(), lastGoodOffset + badZeroCounter, "",
                                new ReplicaFactory(""));
                    }
                }

            }
            // Totals are printed after all files and are not filtered.
            fileStream.println("# of UPDATEs: " + n_updates);
            fileStream.println("# of NoOp UPDATEs: " + n_nonops);

        } catch (Throwable e) {
            // sneakyThrow rethrows any throwable, checked ones included, without main having to
            // declare it.
            throw sneakyThrow(e);
        }
    }

    /**
     * An index with no tables shows the key and value as debug strings. With one table, the value
     * is parsed with the table's protobuf message, or read as UTF-8 text if it has none, and the
     * key is decoded with its codec when present. With several tables, the first whose prefix
     * starts the raw key is used. The result is "name: decoded (raw) -> payload", or "name: raw ->
     * payload" when no decoded key is available.
     */
    static String formatRecord(IndexRecord2 r, Multimap<Integer, TableDefinition> indexToTableMap,
            boolean showIndexNames) throws InvalidProtocolBufferException {
        String tableName;
        String payload = null;
        String keyString = null;
        String keyRawString;

        Collection<TableDefinition> matchingTables = indexToTableMap.get(r.getIndexId());

        if (matchingTables.isEmpty()) {
            tableName = "unknown index #" + r.getIndexId();
            keyRawString = formatRecordKey(r, indexToTableMap);
            payload = r.getValue() == null ? null : Codec.toDebugString(r.getValue());
        } else {
            // If there are multiple tables, try matching by configured prefix
            tableName = String.valueOf(matchingTables.iterator().next().handle);
            keyRawString = formatRecordKey(r, indexToTableMap);
            // A null value skips all decoding, so only the raw key is shown and the payload prints
            // as "null".
            if (r.getValue() != null) {
                if (matchingTables.size() > 1) {
                    for (TableDefinition table : matchingTables) {
                        // Tables are matched against the raw UTF-8 key text and the first match
                        // wins; if none matches, the payload stays null.
                        if (!keyRawString.startsWith(table.prefix)) {
                            continue;
                        }
                        tableName = String.valueOf(table.handle);

                        if (table.message == null) {
                            payload = new String(r.getValue(), UTF8_CHARSET);
                        } else {
                            // parseFrom throws InvalidProtocolBufferException when the bytes do
                            // not fit the message; the exception reaches main, which prints it as
                            // an unparsable record.
                            payload = TextFormat.shortDebugString(table.message.getDefaultInstanceForType()
                                    .getParserForType().parseFrom(r.getValue()));
                        }

                        if (table.codec != null) {
                            keyString = table.codec.decode(r.getKey());
                        }
                        break;
                    }
                } else {
                    TableDefinition table = matchingTables.iterator().next();
                    if (table.message == null) {
                        payload = new String(r.getValue(), UTF8_CHARSET);
                    } else {
                        payload = TextFormat.shortDebugString(table.message.getDefaultInstanceForType()
                                .getParserForType().parseFrom(r.getValue()));
                    }

                    if (table.codec != null) {
                        keyString = table.codec.decode(r.getKey());
                    }
                }
            }
        }
        // The decoded key is shown with the raw key in parentheses only when the codec returned
        // non-empty text.
        return (showIndexNames ? tableName + ": " : "")
                + (Strings.isNullOrEmpty(keyString) ? keyRawString : keyString + " (" + keyRawString + ")")
                + " -> " + payload;
    }

    /**
     * Produces the raw key text that formatRecord displays and compares against table prefixes.
     */
    static String formatRecordKey(IndexRecord2 r, Multimap<Integer, TableDefinition> indexToTableMap) {
        Collection<TableDefinition> matchingTables = indexToTableMap.get(r.getIndexId());
        if (matchingTables == null) {
            return r.getKey() == null ? null : Codec.toDebugString(r.getKey());
        } else {
            return new String(r.getKey(), UTF8_CHARSET);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked, so the compiler treats the throw as unchecked;
        // the RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
