package com.peldavik.metadata.dump;

import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.database2.IndexRecord2;

import java.io.PrintStream;

/**
 * A consistency check over the records of a database log: told of each record, and asked after
 * each log entry to report what does not add up.
 */
interface EntryHandler {

    void apply(IndexRecord2 record, PrintStream output) throws InvalidProtocolBufferException;

    void verify(PrintStream output);
}
