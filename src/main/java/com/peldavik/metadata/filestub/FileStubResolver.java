package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.peldavik.database2.DataStore;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.copy.CopyScheduler;
import com.peldavik.metadata.volume.ExternalStorageLocations;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Resolves the file stubs of one mirrored volume: from the log position stored in the volume
 * ({@link LsnStore}) it follows the volume database's log ({@link StubLogEntryProcessor}, first the
 * logs already written, then the stream) and has the data of the stubs it finds copied in
 * ({@link StubCopyDispatcher}); {@link StubResolutionState} persists the position up to which all
 * stubs are resolved. Built with the volume's backend (FileStubResolverFactory), started once the
 * mirror's volume database is ready, stopped with the mirror.
 */
public class FileStubResolver {

    private final ByteString volumeUuid;
    private final DataStore dataStore;
    private final ScheduledExecutorService executor;
    private final RemoteStubClient stubClient;
    private final LsnStore lsnStore;
    private final ExternalStorageLocations externalStorageLocations;
    private final CopyScheduler copyScheduler;

    private ReplicaManager database;
    private StubResolutionState state;
    private StubCopyDispatcher dispatcher;
    private StubLogEntryProcessor processor;
    /**
     * Starts requested but not yet run on the executor. stop() zeroes it, so starts still queued
     * then do nothing.
     */
    private int pendingStarts;

    public FileStubResolver(ByteString volumeUuid, DataStore dataStore, ScheduledExecutorService executor,
                            RemoteStubClient stubClient, LsnStore lsnStore,
                            ExternalStorageLocations externalStorageLocations, CopyScheduler copyScheduler) {
        this.volumeUuid = volumeUuid;
        this.dataStore = dataStore;
        this.executor = executor;
        this.stubClient = stubClient;
        this.lsnStore = lsnStore;
        this.externalStorageLocations = externalStorageLocations;
        this.copyScheduler = copyScheduler;
    }

    /**
     * Starts resolving from the stored log position, on the resolver's executor: the mirror stream
     * reports its database ready (AsyncDeleteTask.markReady) while the volume's backend may still
     * be in creation, and reading the position opens the volume. Does nothing while started.
     * The processor is registered for the stream before it reads the written logs, so changes
     * arriving meanwhile wait in its queue. forceSync: the volume may hold only a pulled
     * checkpoint, whose logs start after it.
     */
    public void start(boolean forceSync) {
        synchronized (this) {
            // Counted before queueing, so a stop() between here and the task's run cancels this
            // start.
            pendingStarts++;
        }
        executor.execute(() -> startResolving(forceSync));
    }

    private void startResolving(boolean forceSync) {
        final String uuid = volumeUuid.toStringUtf8();
        final LogSequenceNumber startLsn;
        final StubLogEntryProcessor started;
        synchronized (this) {
            // A stop() since this start was queued cleared the count.
            if (pendingStarts == 0) {
                return;
            }
            pendingStarts--;
            // Already resolving: a repeated start only uses up its count.
            if (processor != null) {
                return;
            }
            try {
                // The whole setup runs under the lock, so stop() sees either no processor or a
                // complete set of processor, dispatcher, state and database.
                startLsn = lsnStore.readLsn(volumeUuid);
            } catch (Exception e) {
                // LsnStore opens the volume through VolumeManager, which throws its
                // ErrorResponseException undeclared (@SneakyThrows).
                if (!(e instanceof ErrorResponseException)) {
                    throw e;
                }
                Logging.logMessage(Logging.LEVEL_ERROR, this, "File stub resolver of volume %s cannot read its log position: %s",
                        uuid, e);
                return;
            }
            database = dataStore.getDatabase(uuid);
            state = new StubResolutionState(lsnStore, uuid, "volume-uuid=" + uuid);
            // Resolution resumes from the stored position, not from the log's start.
            state.setInitialLsn(startLsn);
            dispatcher = new StubCopyDispatcher(uuid, executor, externalStorageLocations, copyScheduler, state,
                    stubClient);
            processor = new StubLogEntryProcessor(dispatcher, state, database);
            database.registerDevice(processor);
            // Kept in a local: once the lock is released, stop() may null the field.
            started = processor;
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "File stub resolver of volume %s starting at %s", uuid, startLsn);
        // Outside the lock, so that stop() can cancel a long catch-up.
        started.catchUp(startLsn, forceSync);
    }

    /** Stops resolving; the position reached stays stored. */
    public synchronized void stop() {
        pendingStarts = 0;
        if (processor == null) {
            return;
        }
        // The processor is cancelled and unregistered before the dispatcher and state it was built
        // with are shut down.
        processor.cancel();
        database.unregisterDevice(processor);
        dispatcher.shutdown();
        state.shutdown();
        // Cleared so a later start() builds a fresh processor, dispatcher and state.
        processor = null;
        dispatcher = null;
        state = null;
        database = null;
    }
}
