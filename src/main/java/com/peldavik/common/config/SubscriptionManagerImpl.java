package com.peldavik.common.config;

import com.peldavik.common.streaming.RefreshingService;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATIONServiceClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Follows the system configuration the registry streams and hands each version to the subscribed
 * components, the first one before {@link #awaitReady()} returns.
 */
public class SubscriptionManagerImpl extends RefreshingService<
        CONFIGURATION.StreamSystemConfigurationRequest, CONFIGURATION.StreamSystemConfigurationResponse> {
    private final String streamId;
    private final CONFIGURATIONServiceClient client;
    /**
     * Copy-on-write, so handleResponse iterates over a snapshot while subscribers may still be
     * added from another thread.
     */
    private final List<SystemConfigListener> subscribers = new CopyOnWriteArrayList<>();

    public SubscriptionManagerImpl(String uuid, ScheduledExecutorService executor,
                                   CONFIGURATIONServiceClient client) {
        super("system configuration", uuid,
                CONFIGURATION.StreamSystemConfigurationResponse.getDefaultInstance(), executor);
        // One stream id per service uuid: "abc" gives "sysconfig#abc".
        this.streamId = "sysconfig#" + uuid;
        this.client = client;
    }

    /** Adds a component that receives the configuration; add it before {@link #start()}. */
    public void addSubscriber(SystemConfigListener subscriber) {
        // A subscriber added after start receives only the versions that arrive after it was
        // added.
        subscribers.add(subscriber);
    }

    public void start() {
        startStreaming(CONFIGURATION.StreamSystemConfigurationRequest.newBuilder()
                .setStreamId(streamId)
                .build());
    }

    @Override
    protected void sendStreamRequest(CONFIGURATION.StreamSystemConfigurationRequest request,
                                     RpcControl control) {
        client.streamSystemConfiguration(request, control);
    }

    @Override
    protected void handleResponse(CONFIGURATION.StreamSystemConfigurationResponse response,
                                  boolean full) {
        // Each response carries the whole configuration, so every subscriber gets it as it is.
        for (SystemConfigListener subscriber : subscribers) {
            // An exception from one subscriber leaves the later subscribers without this response.
            subscriber.onSystemConfigurationChanged(response.getSystemConfiguration());
        }
    }

    @Override
    protected String getServiceDescription() {
        // The peer is described by the client's string form.
        return client.toString();
    }
}
