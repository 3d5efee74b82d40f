package com.peldavik.metadata.dump;

import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.database2.IndexRecord2;

import java.io.PrintStream;

/**
 * Told of the records of each log entry the dumper prints, and of the end of each entry.
 */
interface RecordDumpListener {

    /**
     * Called per record; may fail when a record payload does not parse.
     */
    void onRecord(IndexRecord2 record, PrintStream output) throws InvalidProtocolBufferException;

    void onEntryEnd(PrintStream output);
}
