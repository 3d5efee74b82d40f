/*
 * Downloads a checkpoint's files chunk by chunk over RPC, with at most a configured number of
 * chunk requests outstanding at once. fetchCheckpoint walks the files, and fetchFile sends one
 * GetChunk request per chunk after taking a semaphore permit. Each response goes through a
 * ChunkResponseHandler to onChunkFetched, which checks the CRC, stores the data in the chunk cache
 * and returns the permit. The first failure from any chunk is kept in a shared field, and issuing
 * stops once it is set. awaitChunks waits until every permit is back and then rethrows that
 * failure, while reset clears it for the next use.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.database.MetricKeys;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.foundation.Checksums;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcResponse;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DBDATAMODEL.CheckpointFileDescriptor;
import com.peldavik.proto.DBDATAMODEL.ReplicaSet;
import com.peldavik.proto.DBREPLICATION.GetChunkRequest;
import com.peldavik.proto.DBREPLICATION.GetChunkResponse;
import com.peldavik.proto.DBREPLICATION.GetStateResponse.CheckpointDescriptor;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;

import java.util.concurrent.Semaphore;

public class CheckpointChunkFetcher {
    /**
     * This limit sizes the semaphore, and awaitChunks acquires the same count, so both read this
     * constant.
     */
    private static final IntegerConstant concurrentChunkFetches = new IntegerConstant(
            "db.concurrentCheckpointChunkFetch", 5);

    private static final Metric chunksInProgressMetric = new Metric(
            "/db/checkpoint/get_chunk_in_progress", Metrics.MetricDescription.Unit.NO_UNIT,
            "Current checkpoint fetch RPCs in progress");

    private static final Counter2 bytesFetchedMetric = new Counter2(
            "/db/checkpoint/get_chunk_data_received", Metrics.MetricDescription.Unit.BYTES,
            "Checkpoint fetch bytes fetched");

    /**
     * Fair semaphore holding one permit per outstanding chunk request: fetchFile takes a permit
     * and onChunkFetched returns it.
     */
    private final Semaphore chunkPermits = new Semaphore(concurrentChunkFetches.get(), true);
    /**
     * Holds the first error from any chunk. It is volatile because response handlers write it and
     * the issuing thread reads it.
     */
    private volatile ErrorResponseException firstError;

    public void reset() {
        // The error is cleared only when no chunk is outstanding, which the assertion checks by
        // counting the free permits.
        assert chunkPermits.availablePermits() == concurrentChunkFetches.get();
        firstError = null;
    }

    public boolean fetchCheckpoint(CheckpointSyncContext context,
            DBREPLICATION.GetStateResponse.CheckpointDescriptor checkpoint,
            DBDATAMODEL.ReplicaSet replicaSet)
            throws ErrorResponseException {
        // A checkpoint with no files is skipped without opening a fetch, and false tells the
        // caller that nothing was done.
        if (checkpoint.getFilesList().isEmpty()) {
            return false;
        }

        CheckpointFetch fetch = context.beginCheckpoint(checkpoint);
        boolean succeeded = false;
        try {
            for (DBDATAMODEL.CheckpointFileDescriptor file : checkpoint
                    .getFilesList()) {
                fetchFile(fetch, file);
            }
            awaitChunks();
            succeeded = true;
        } finally {
            // Commit runs only when every file was issued and every chunk came back without error.
            // Any exception from fetchFile or awaitChunks leaves succeeded false, so the fetch is
            // aborted before the exception propagates. A null replica set is simply not applied.
            if (succeeded) {
                if (replicaSet != null) {
                    fetch.setReplicaSet(replicaSet);
                }
                fetch.commit();
            } else {
                fetch.abort();
            }
        }
        assert succeeded;
        return true;
    }

    public void fetchFile(CheckpointFetch fetch,
            DBDATAMODEL.CheckpointFileDescriptor file)
            throws ErrorResponseException {
        CheckpointSyncContext context = fetch.getContext();
        // Chunks are numbered from 0, but the log shows them from 1, so chunk 0 of 3 appears as
        // 1/3.
        for (int i = 0; i < file.getNumChunks(); i++) {
            // Cancellation is checked before each chunk, so a cancelled sync throws here without
            // sending further requests.
            context.checkCancelled();
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "(d:%s) Fetching next checkpoint chunk for database %s "
                                + "at %s from device %s: file=%s, chunk=%d/%d.",
                        context.getSourceDevice(), context.getDatabaseName(),
                        fetch.getLsn(), context.getTargetDevice(),
                        file.getHandle(), i + 1, file.getNumChunks());
            }
            RpcControl control = new RpcControl(
                    DBREPLICATION.GetChunkResponse.getDefaultInstance());

            DBREPLICATION.GetChunkRequest request = DBREPLICATION.GetChunkRequest
                    .newBuilder()
                    .setDatabaseName(context.getReplicatedDatabaseName())
                    .setCheckpointLsn(fetch.getLsn().toProto()).setHandle(file.getHandle())
                    .setNumber(i)
                    .setTargetDevice(context.getTargetDevice())
                    .build();
            // The handler carries the file and chunk index, so the response can be verified and
            // written at the right offset.
            control.setDefaultExecutorListener(new ChunkResponseHandler(this, fetch, file, i));

            try {
                // Once any chunk has failed, no more requests are sent. The method returns
                // normally, and awaitChunks later throws the stored error.
                if (firstError != null) {
                    return;
                }
                // Blocks while the maximum number of chunk requests are outstanding. The permit
                // comes back in onChunkFetched.
                chunkPermits.acquire();
                chunksInProgressMetric.add(MetricKeys.databaseLabels(context.getDatabaseName(),
                                context.getSourceDevice().toString()), 1.0);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports the interruption as an IO error.
                Thread.currentThread().interrupt();
                throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                        "database system was shut down");
            }
            // The response is delivered to the handler set on control, and that handler is what
            // returns the permit.
            context.getReplicationClient().getChunk(request, control);
        }
    }

    /**
     * Always decrements the in-progress metric and releases the permit, even on CRC or RPC errors;
     * any other runtime exception is recorded as an IO error, so awaitChunks still returns and
     * reports it.
     */
    final void onChunkFetched(CheckpointFetch fetch,
            DBDATAMODEL.CheckpointFileDescriptor file, int i, long chunkSize,
            RpcControl control) {
        CheckpointSyncContext context = fetch.getContext();
        String[] labels = MetricKeys.databaseLabels(context.getDatabaseName(),
                context.getSourceDevice().toString());
        try {
            // An RPC failure surfaces as a PBRPCException from this block and is wrapped below
            // into an ErrorResponseException.
            RpcResponse rpcResponse = control.getResponseObject();
            DBREPLICATION.GetChunkResponse response = (DBREPLICATION.GetChunkResponse) rpcResponse.getMessage();
            ReusableBuffer data = rpcResponse.getResponseBuffer();

            // Received bytes are counted before the CRC check, so corrupt chunks still add to the
            // metric.
            bytesFetchedMetric.add(labels, data.remaining());

            int crc = response.getCrc();
            // The CRC must cover the whole chunk from its start, so the buffer is expected to be
            // at position 0.
            assert data.position() == 0;
            int newCrc = Checksums.crcOf(data);
            if (crc != newCrc) {
                throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "CRC error on chunk "
                        + i + " of checkpoint " + file.getHandle()
                        + ": expected=" + crc + ", actual=" + newCrc
                        + " (chunk size = " + data.limit() + ")");
            }
            // Chunk i is written at byte offset i times the chunk size. For example, with
            // 1,048,576-byte chunks, chunk 3 starts at 3,145,728. The product is computed as a
            // long because chunkSize is long.
            context.getChunkCache().writeChunk(fetch.getCheckpointId(), file,
                    i * chunkSize, data);

            Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) Fetched and stored checkpoint chunk %d/%d for file %s, database=%s at %s",
                    context.getSourceDevice(), i + 1,
                    file.getNumChunks(), file.getHandle(),
                    context.getDatabaseName(), fetch.getLsn());
        } catch (ErrorResponseException e) {
            recordError(e);
        } catch (PBRPCException e) {
            recordError(new ErrorResponseException(e));
        } catch (RuntimeException e) {
            recordError(new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "failed to store checkpoint chunk " + i + " of " + file.getHandle() + ": " + e));
        }

        // The permit is returned only after any error is recorded. This way awaitChunks, once it
        // holds every permit, sees the errors of all chunks.
        chunksInProgressMetric.add(labels, -1.0);
        chunkPermits.release();
    }

    /**
     * Synchronized so that concurrent failing chunks keep only the earliest error; later ones are
     * dropped.
     */
    private synchronized void recordError(ErrorResponseException e) {
        if (firstError == null) {
            firstError = e;
        }
    }

    public void awaitChunks() throws ErrorResponseException {
        try {
            // Taking all permits waits until every outstanding chunk fetch has returned its permit.
            chunkPermits.acquire(concurrentChunkFetches.get());
            // The permits are given back at once, so the semaphore is full again for the next
            // fetch and for the check in reset.
            chunkPermits.release(concurrentChunkFetches.get());
            // The error is thrown only after all chunks have returned, so no chunk is still being
            // written when the caller aborts.
            if (firstError != null) {
                throw firstError;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "database system was shut down");
        }
    }

    /**
     * Removes the per-database metric series for a device, using the same label keys as when they
     * were added.
     */
    public static void clearMetrics(String deviceId, String databaseName) {
        chunksInProgressMetric.remove(MetricKeys.databaseLabels(databaseName, deviceId));
        bytesFetchedMetric.remove(MetricKeys.databaseLabels(databaseName, deviceId));
    }
}
