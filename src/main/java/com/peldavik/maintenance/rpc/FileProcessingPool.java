package com.peldavik.maintenance.rpc;

import com.peldavik.constants.IntegerConstant;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps track of the files currently being processed and requests further
 * batches from a {@link FileRequestSink} once the number of files in
 * progress runs low.
 */
public class FileProcessingPool {

    /** Preferred minimal number of files fetched per batch; at most half of
     * the parallel limit is used. */
    static final IntegerConstant PREFERRED_BATCH_SIZE =
        new IntegerConstant("task.fileProcessingPool.preferredMinimalBatchSize",
            5000);

    /** Maximum number of files processed at a time. */
    public static final IntegerConstant PARALLEL_LIMIT =
        new IntegerConstant("task.parallelFilesProcessingLimit", 10000);

    // Originating source
    private final FileRequestSink source;
    final CorrectionListener listener;

    // Files currently being processed.
    final SortedSet processing;
    /**
     * Always positive: a value of 0 or less given to the constructor falls back to PARALLEL_LIMIT.
     */
    private final int maxParallel;

    // Set while a batch of files has been requested from the source.
    boolean requested;
    /**
     * Only reported in describe().
     */
    boolean sourceExhausted;

    public FileProcessingPool(FileRequestSink source,
            CorrectionListener listener,
            Comparator comparator) {
        this(source, listener, PARALLEL_LIMIT.get(), comparator);
    }

    /**
     * Creates a new pool that fetches files from the given source. A
     * non-positive maxParallel falls back to {@link #PARALLEL_LIMIT}; without
     * a comparator the files are ordered naturally.
     */
    public FileProcessingPool(FileRequestSink source,
            CorrectionListener listener,
            int maxParallel,
            Comparator comparator) {
        this.source = source;
        this.listener = listener;
        // A maxParallel of 0 or less uses PARALLEL_LIMIT instead.
        this.maxParallel = maxParallel > 0 ? maxParallel :
            PARALLEL_LIMIT.get();
        if (comparator == null) {
            processing = new TreeSet();
        } else {
            processing = new TreeSet(comparator);
        }
    }

    public synchronized Comparable first() {
        return (Comparable) this.processing.first();
    }

    public synchronized void markFinished(Comparable file) {
        boolean removed = this.processing.remove(file);
        assert removed
            : "File " + file + " could not be marked as finished, " +
            "since it was not registered as processing.";

        // Refill point: maxParallel minus the smaller of half of maxParallel and the preferred
        // batch size. With 10000 and 5000 it is 5000; with 100 it is 50.
        int batchWatermark = this.maxParallel - Math.min(
            this.maxParallel / 2, PREFERRED_BATCH_SIZE.get());
        // Prefetch another batch of files if the processing queue runs low
        if (this.processing.size() <= batchWatermark) {
            this.requestMore();
        }
    }

    public boolean isRequested() {
        return this.requested;
    }

    /**
     * Not synchronized. While a batch is outstanding, further calls return without asking the
     * source again.
     */
    public void requestMore() {
        // Ignore request for more files if one is still in progress
        if (this.requested) {
            return;
        }

        this.requested = true;
        // Asks for just enough files to fill the pool, for example 10000 - 5000 = 5000.
        int batchSize = this.maxParallel - this.processing.size();
        this.source.requestFiles(batchSize, new FileBatchCallback(this));
    }

    // Registers a file as being processed.
    synchronized void markStarted(Comparable file) {
        boolean added = this.processing.add(file);
        assert added
            : "File " + file + " was already registered as processing.";
    }

    public synchronized String describe(boolean verbose) {
        StringBuilder result = new StringBuilder();
        result.append("Files in progress: ");
        result.append(this.processing.size() + " / " +
                      this.maxParallel + "<br>\n");
        result.append("File source has more files? " +
                (!this.sourceExhausted) + "<br>\n");
        if (verbose) {
            result.append("<br>\n");
            Iterator iterator = this.processing.iterator();
            while (iterator.hasNext()) {
                result.append(iterator.next() + "<br>\n");
            }
        }
        return result.toString();
    }

    @Override
    public synchronized String toString() {
        StringBuilder result = new StringBuilder();
        result.append("processing files:\n");
        Iterator iterator = this.processing.iterator();
        while (iterator.hasNext()) {
            result.append(iterator.next() + "\n");
        }
        return result.toString();
    }
}
