package com.peldavik.foundation.pbrpc.server;

import static com.peldavik.foundation.pbrpc.server.LayoutMismatchType.*;

import com.google.common.collect.Queues;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * Writes the execution times of requests into a CSV file if
 * rpc.tracing.timer_log_file is set.
 */
public class RequestTraceWriter {
  private static StringConstant timerLogFile =
      new StringConstant("rpc.tracing.timer_log_file", "");

  private static TimeConstant flushInterval =
      new TimeConstant("rpc.tracing.timer_flush_interval", 5555, TimeUnit.MILLISECONDS);

  /**
   * The writer stays null unless init() runs with a file configured, so callers must handle a null
   * instance.
   */
  private static volatile RequestTraceWriter instance;

  /**
   * Request time records waiting to be written, flushed by a timer task.
   */
  private Queue<long[]> queue;

  private OutputStream output;
  private final long startNanos;

  private RequestTraceWriter(OutputStream stream) {
    startNanos = System.nanoTime();
    queue = Queues.newConcurrentLinkedQueue();
    this.output = stream;

    // The queue is written out every flushInterval, by a daemon timer.
    new Timer(true).schedule(new TraceFlushTask(this), flushInterval.getInMs(), flushInterval.getInMs());
  }

  public static void init() throws IOException {
    // An empty path turns tracing off entirely.
    if (timerLogFile.get().isEmpty()) {
      return;
    }

    OutputStream stream =
        new BufferedOutputStream(new FileOutputStream(timerLogFile.get(), false));
    stream
        .write(("interface_id,proc_id,start,end,queuing,io,socket_read,socket_write\n")
            .getBytes());
    stream.flush();

    instance = new RequestTraceWriter(stream);
  }

  public static RequestTraceWriter getInstance() {
    return instance;
  }

  private static byte[] toBytes(long[] entries, LayoutMismatchType type) {
    long convertedInitially = entries[type.getIndex()];
    String entryName = Long.toString(convertedInitially);
    return entryName.getBytes();
  }

  /**
   * This dequeues all contents of the queue and writes them to the output
   * stream.
   */
  final void flushQueue() {
    long[] entries;
    while ((entries = queue.poll()) != null) {
      // This changes the queued array in place, so each record may be flushed only once.
      setStartAndEndRelative(entries);

      try {
        output.write(toBytes(entries, INTERFACE_ID));
        output.write('/');

        output.write(toBytes(entries, PROC_ID));
        output.write(',');

        output.write(toBytes(entries, START));
        output.write(',');

        output.write(toBytes(entries, END));
        output.write(',');

        output.write(toBytes(entries, LayoutMismatchType.OTHER_QUEUING));
        output.write(',');

        output.write(toBytes(entries, LayoutMismatchType.IO_QUEUE));
        output.write(',');

        output.write(toBytes(entries, LayoutMismatchType.SOCKET_READ));
        output.write(',');

        output.write(toBytes(entries, LayoutMismatchType.SOCKET_WRITE));
        output.write('\n');
      } catch (IOException e) {
        // A write error drops only the current record, and it may leave a partial line in the
        // file; the loop then goes on with the next one.
        Logging.logError(this, "Could not serialize request times", e);
      }
    }
    try {
      output.flush();
    } catch (IOException e) {
      Logging.logError(this, "Could not flush request times", e);
    }
  }

  private void setStartAndEndRelative(final long[] entries) {
    final int startIndex = START.getIndex();
    // Example: writer created at 1000ns and a request that starts at 5000ns gives start=4000.
    entries[startIndex] -= startNanos;
    final int endIndex = END.getIndex();
    entries[endIndex] -= startNanos;
  }

  /**
   * This enqueues a request time record for later writing to the file. Start
   * and end are made relative to the creation time of this writer when the
   * queue is flushed.
   */
  void enqueue(final long[] entries) {
    queue.offer(entries);
  }
}
