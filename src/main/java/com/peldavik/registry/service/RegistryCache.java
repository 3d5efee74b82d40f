/*
 * Keeps a periodically refreshed map of external storage locations by id, fetched from the
 * configuration service. start schedules refresh at once and then with a fixed delay. Each refresh
 * only issues an asynchronous request, and handleResponse, as the callback, swaps in a newly built
 * map. Readers take the volatile reference without locking, so they see either the old map or the
 * new one whole.
 */
package com.peldavik.registry.service;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A copy of the registry's external storage locations, fetched again every refresh interval.
 * Until the first answer arrives, no location is known.
 */
public class RegistryCache implements ResponseCallback {

    private static final TimeConstant refreshInterval =
            new TimeConstant("registry.cache.refreshInterval", 30, TimeUnit.SECONDS);

    private final String uuid;
    private final ScheduledExecutorService executor;
    private final CONFIGURATIONServiceClient client;

    /**
     * The map is replaced, never changed in place. A map returned by getExternalStorageLocations
     * is not altered by later refreshes.
     */
    private volatile Map<String, GLOBALCONFIGURATION.ExternalStorageLocation> locations =
            Collections.emptyMap();
    private ScheduledFuture<?> refreshTask;

    public RegistryCache(String uuid, ScheduledExecutorService executor, CONFIGURATIONServiceClient client) {
        this.uuid = uuid;
        this.executor = executor;
        this.client = client;
    }

    /**
     * start is synchronized with shutdown, so at most one task is scheduled. A second start while
     * running does nothing, and start after shutdown schedules anew.
     */
    public synchronized void start() {
        if (refreshTask == null) {
            // The delay counts from the end of refresh, which returns once the request is sent,
            // not when the answer arrives.
            refreshTask = executor.scheduleWithFixedDelay(this::refresh, 0,
                    refreshInterval.getInMs(), TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void shutdown() {
        if (refreshTask != null) {
            // cancel(false) lets a refresh already running finish. A response still in flight can
            // replace the map after shutdown.
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }

    /** @return the location with this id, or null if the registry has none (or none is known yet) */
    public GLOBALCONFIGURATION.ExternalStorageLocation getExternalStorageLocation(String id) {
        return locations.get(id);
    }

    public Map<String, GLOBALCONFIGURATION.ExternalStorageLocation> getExternalStorageLocations() {
        return locations;
    }

    void refresh() {
        RpcControl control = new RpcControl(CONFIGURATION.GetGlobalConfigurationResponse.getDefaultInstance());
        // The response, successful or failed, comes back through handleResponse on this object.
        control.setDefaultExecutorListener(this);
        client.getGlobalConfiguration(CONFIGURATION.GetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(CONFIGURATION.GlobalConfigurationType.EXTERNAL_STORAGE_LOCATION)
                .build(), control);
    }

    @Override
    public void handleResponse(RpcControl rpcControl) {
        try {
            CONFIGURATION.GetGlobalConfigurationResponse response =
                    (CONFIGURATION.GetGlobalConfigurationResponse) rpcControl.getResponse();
            Map<String, GLOBALCONFIGURATION.ExternalStorageLocation> byId = new HashMap<>();
            for (GLOBALCONFIGURATION.ExternalStorageLocation location : response.getExternalStorageLocationList()) {
                // Locations sharing an id overwrite each other, so the last one in the response
                // wins.
                byId.put(location.getId(), location);
            }
            // The map is wrapped read-only before publishing, so no reader can modify the shared
            // copy.
            locations = Collections.unmodifiableMap(byId);
        } catch (PBRPCException e) {
            // The last known locations stay in place until the next refresh succeeds.
            Logging.logMessage(Logging.LEVEL_NOTICE, this, "Service %s could not refresh the external storage locations: %s",
                    uuid, e.getMessage());
        }
    }
}
