package com.peldavik.common.queryengine;

import com.google.protobuf.ByteString;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.AGGREGATES;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.MRCQUERYRUNNER;
import com.peldavik.proto.MRCQUERYRUNNERServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A query run on the metadata services of a set of volumes, one volume after another and page by
 * page, on its {@link QueryQueue}, with the caller's credentials. Subclasses choose the volumes,
 * build each volume's request and take the responses.
 */
public abstract class QueryRun implements QueryTask {

    /** Entries one page of a volume's query asks for. */
    static final int BATCH_SIZE = 10000;

    protected final ChannelFactory channelFactory;
    private final QueryQueue queue;

    /**
     * Written on the queue thread and read by polling callers, hence volatile.
     */
    private volatile String anyError;
    private volatile boolean finished;
    private volatile boolean cancelled;
    /**
     * Only the queue thread writes the counters, so the non-atomic += and ++ lose no updates.
     * Pollers see each value through volatile reads.
     */
    private volatile long itemsTotal;
    private volatile long itemsProcessed;
    private volatile long volumesTotal;
    private volatile long volumesDone;
    /**
     * Guarded by this: rows are added on the queue thread and copied by pollers.
     */
    private final List<AGGREGATES.TableRow> resultRows = new ArrayList<>();

    protected QueryRun(ChannelFactory channelFactory, QueryQueue queue) {
        this.channelFactory = channelFactory;
        this.queue = queue;
    }

    /** Starts the query on its queue and returns; poll {@link #isFinished()}. */
    public void runQuery() {
        // The credentials are captured on the calling thread, because the queue thread has none of
        // its own. They are reapplied around runVolumes.
        final RPC.UserCredentials credentials = RpcControl.getDelegationCredentialsForThread();
        queue.submit(new Runnable() {
            @Override
            public void run() {
                // Without credentials the run is explicitly undelegated; it does not inherit
                // whatever the queue thread had before.
                try (RpcControl.Scope scope = credentials == null
                        ? RpcControl.withNoDelegation() : RpcControl.withDelegation(credentials)) {
                    runVolumes();
                } catch (Exception e) {
                    Logging.logMessage(Logging.LEVEL_WARN, QueryRun.this, "Query failed: %s", e);
                    // An exception without a message is reported by its toString(), so anyError is
                    // never null after a failure.
                    anyError = e.getMessage() == null ? e.toString() : e.getMessage();
                } finally {
                    // Set last, in finally, so a poller that sees finished also sees anyError and
                    // the final counters.
                    finished = true;
                }
            }
        });
    }

    /** Asks the query to stop after the page it is at. */
    public void cancel() {
        // Checked before each volume and each page; a page already in flight is still handled.
        cancelled = true;
    }

    private void runVolumes() throws Exception {
        List<String> volumes = selectVolumes();
        volumesTotal = volumes.size();
        for (String volumeUuid : volumes) {
            // A cancel between volumes skips the rest, and volumesDone stays at the number
            // actually done.
            if (cancelled) {
                return;
            }
            queryVolume(volumeUuid);
            volumesDone++;
        }
        // complete() is skipped on cancel, so, for example, a CSV list is not flushed.
        if (!cancelled) {
            complete();
        }
    }

    private void queryVolume(String volumeUuid) throws Exception {
        // One channel per volume, addressed by its prefixed volume id.
        MRCQUERYRUNNERServiceClient client = new MRCQUERYRUNNERServiceClient(
                channelFactory.createChannel(
                        Collections.singletonList(VolumeId.toPrefixedString(volumeUuid)),
                        RetryOptions.RetryBehavior.INTERACTIVE));
        // An empty cursor asks for the first page. A null cursor, meaning the response had none,
        // ends the loop.
        ByteString cursor = ByteString.EMPTY;
        boolean firstPage = true;
        while (cursor != null && !cancelled) {
            MRCQUERYRUNNER.QueryResponse response = client.runQuery(buildRequest(volumeUuid)
                    .setVolumeUuid(volumeUuid)
                    .setBatchSize(BATCH_SIZE)
                    .setContinuationCursor(cursor)
                    .build());
            if (firstPage) {
                // Each volume's estimate is added once, from its first page, so the total grows as
                // volumes are reached. For example, volumes of 500 and 1200 items give 500, then
                // 1700.
                itemsTotal += response.getQueryProgress().getTotalItemsEstimate();
                firstPage = false;
            }
            itemsProcessed += response.getQueryProgress().getBatchItemsVisited();
            handleResponse(volumeUuid, response);
            // hasContinuationCursor tells a last page apart from one that carries a cursor.
            cursor = response.hasContinuationCursor() ? response.getContinuationCursor() : null;
        }
    }

    /** The volumes to query, in order. */
    protected abstract List<String> selectVolumes() throws Exception;

    /** The request for a volume, without the volume, page size and cursor. */
    protected abstract MRCQUERYRUNNER.QueryRequest.Builder buildRequest(String volumeUuid)
            throws Exception;

    /** Takes one page of a volume's results. */
    protected abstract void handleResponse(String volumeUuid, MRCQUERYRUNNER.QueryResponse response)
            throws Exception;

    /** Runs once all volumes were queried (not when cancelled). */
    protected void complete() throws Exception {
    }

    /**
     * The volumes (not deleted) of the registry that match the request, e.g. by uuid, tenant or
     * device.
     */
    protected List<DIRVOLUMES.RegisteredVolume> listVolumes(DIRVOLUMES.GetVolumesRequest request) {
        DIRVOLUMESServiceClient volumesClient = new DIRVOLUMESServiceClient(
                channelFactory.createChannel(ChannelFactory.REGISTRY_RPC_TARGET,
                        RetryOptions.RetryBehavior.INTERACTIVE));
        List<DIRVOLUMES.RegisteredVolume> volumes = new ArrayList<>();
        for (DIRVOLUMES.RegisteredVolume volume : volumesClient.getVolumes(request).getVolumeList()) {
            // Deleted volumes are dropped here, so subclasses never query them.
            if (!volume.getDeleted()) {
                volumes.add(volume);
            }
        }
        return volumes;
    }

    protected static List<String> uuidsOf(List<DIRVOLUMES.RegisteredVolume> volumes) {
        List<String> uuids = new ArrayList<>();
        for (DIRVOLUMES.RegisteredVolume volume : volumes) {
            uuids.add(volume.getUuid());
        }
        return uuids;
    }

    protected synchronized void addResultRow(AGGREGATES.TableRow row) {
        resultRows.add(row);
    }

    /** The output aggregate of the response with the name, null if it has none. */
    protected static MRCQUERYRUNNER.OutputAggregate findAggregate(
            MRCQUERYRUNNER.QueryResponse response, String name) {
        for (MRCQUERYRUNNER.OutputAggregate aggregate : response.getOutputAggregateList()) {
            // When names repeat, the first aggregate with the name wins.
            if (name.equals(aggregate.getName())) {
                return aggregate;
            }
        }
        return null;
    }

    @Override
    public String getAnyError() {
        return anyError;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public long getItemsTotal() {
        return itemsTotal;
    }

    @Override
    public long getItemsProcessed() {
        return itemsProcessed;
    }

    @Override
    public long getVolumesTotal() {
        return volumesTotal;
    }

    @Override
    public long getVolumesDone() {
        return volumesDone;
    }

    @Override
    public synchronized List<AGGREGATES.TableRow> getResultRows() {
        // Callers get a copy, so they can iterate while rows are still being added. The result is
        // null, not empty, while there are no rows.
        return resultRows.isEmpty() ? null : new ArrayList<>(resultRows);
    }
}
