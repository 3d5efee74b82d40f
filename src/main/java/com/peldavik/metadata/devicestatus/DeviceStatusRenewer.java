package com.peldavik.metadata.devicestatus;

import com.peldavik.common.streaming.RefreshingService;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Keeps the stream of the data devices for placement open at the registry and hands each response
 * to the repository: the first response of a stream holds all devices, later ones the changes.
 */
class DeviceStatusRenewer extends RefreshingService<DIRREGISTRY.StreamDevicesForPlacementRequest,
        DIRREGISTRY.StreamDevicesForPlacementResponse> {

    private final DIRREGISTRYServiceClient dirClient;
    private final DeviceStatusRepository repository;
    private final DIRREGISTRY.StreamDevicesForPlacementRequest request;
    /** A stream was (re)opened and its full response has not arrived yet. */
    private boolean renewing;
    /** The devices were reset and must be fetched again. */
    private boolean stale;

    DeviceStatusRenewer(String clientName, DIRREGISTRYServiceClient dirClient,
            DeviceStatusRepository repository, ScheduledExecutorService executor) {
        super("devices", clientName, DIRREGISTRY.StreamDevicesForPlacementResponse.getDefaultInstance(), executor);
        this.dirClient = dirClient;
        this.repository = repository;
        // The stream id is fixed per client name and reused for every reopen.
        this.request = DIRREGISTRY.StreamDevicesForPlacementRequest.newBuilder()
                .setStreamId("devices#" + clientName)
                .build();
    }

    synchronized void start() {
        // start marks a full response as awaited but leaves stale as it is.
        renewing = true;
        startStreaming(request);
    }

    /**
     * Opens the stream again, so the next response holds all devices; does nothing while such a
     * response is awaited.
     */
    synchronized void renew() {
        // While a full response is awaited, another renew would only reopen the stream a second
        // time.
        if (!renewing) {
            renewing = true;
            // stale is cleared here, but isFresh stays false until the full response clears
            // renewing.
            stale = false;
            startStreaming(request);
        }
    }

    /** Whether the devices held are those of an open stream (not awaiting a full response). */
    synchronized boolean isFresh() {
        return !renewing && !stale;
    }

    /** Marks the devices held as outdated: the next reader renews them. */
    synchronized void reset() {
        // renewing is cleared so that the next renew reopens the stream even while a full response
        // is awaited.
        renewing = false;
        stale = true;
    }

    @Override
    protected void sendStreamRequest(DIRREGISTRY.StreamDevicesForPlacementRequest streamRequest, RpcControl control) {
        dirClient.streamDevicesForPlacement(streamRequest, control);
    }

    @Override
    protected void handleResponse(DIRREGISTRY.StreamDevicesForPlacementResponse response, boolean full) {
        // The repository is updated before renewing is cleared, so isFresh turns true only once
        // the full device list is in.
        repository.update(response, full);
        if (full) {
            // Only the flag is set under the lock; the repository update runs outside it.
            synchronized (this) {
                renewing = false;
            }
        }
    }

    @Override
    protected String getServiceDescription() {
        return "the registry";
    }
}
