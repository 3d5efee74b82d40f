/*
 * Splits a listed batch of stripes into groups by the key KEY_MAPPER derives and hands all groups
 * to the run at once, with the caller's callback; a listing error goes straight to that callback.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Receives a batch of stripes listed from the device and has their placement verified, one request
 * per volume.
 */
class ListFilesCallback extends Callback<Collection<FileStripe>, RPC.RPCHeader.ErrorResponse> {
    private final FileRebalanceRun run;
    private final Callback callback;

    ListFilesCallback(FileRebalanceRun run, Callback callback) {
        this.run = run;
        this.callback = callback;
    }

    @Override
    public void handle(Collection<FileStripe> stripes) {
        // A TreeMap hands the groups to placeFiles in key order, so the keys must be comparable
        // with each other.
        SortedMap<Object, List<FileStripe>> batch = new TreeMap<>();
        for (FileStripe stripe : stripes) {
            Object key = FileRebalanceRun.KEY_MAPPER.apply(stripe);
            batch.computeIfAbsent(key, k -> new ArrayList<>()).add(stripe);
        }
        run.placeFiles(batch, callback);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        callback.onFailure(error);
    }
}
