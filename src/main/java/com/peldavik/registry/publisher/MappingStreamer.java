package com.peldavik.registry.publisher;

import com.google.protobuf.Message;
import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.rpc.RpcContext;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.SystemStateProvider;

import java.util.concurrent.ExecutorService;

/**
 * Streams the volume mappings (uuid, name and tenant of each volume of the system state): a new subscriber gets
 * all of them, and all subscribers get all of them again after each change. A subscriber that
 * terminates its stream gets the empty response as its last one.
 */
public class MappingStreamer extends UpdateSender {
    private final SubscriptionManager subscriptions;

    public MappingStreamer(ExecutorService executorService) {
        // The empty response, which a subscriber gets last when its stream is terminated.
        super(DIRVOLUMES.GetVolumeMappingInfosResponse.getDefaultInstance());
        subscriptions = new SubscriptionManager("volume mappings", executorService);
    }

    public void stream(String streamId, RpcContext context) {
        // A new subscriber first gets buildDefaultMessage(), the full mapping list.
        subscriptions.publish(streamId, context, this, null);
    }

    public void terminate(String streamId) {
        subscriptions.closeWithError(streamId, null);
    }

    /** Sends the current mappings to all subscribers. */
    public void publishMappings() {
        // The update object is null; buildMessage ignores it and rebuilds all mappings from the
        // current system state.
        send(subscriptions, null);
    }

    @Override
    public Message buildMessage(Object update) {
        // Every update is the full list, so a subscriber that missed one still ends up with the
        // current mappings.
        return buildDefaultMessage();
    }

    @Override
    public Message buildDefaultMessage() {
        DIRVOLUMES.GetVolumeMappingInfosResponse.Builder response =
                DIRVOLUMES.GetVolumeMappingInfosResponse.newBuilder();
        for (AbstractVolume volume : SystemStateProvider.getCurrentSystemState().getVolumes()) {
            response.addVolumeMappingInfo(DIRVOLUMES.VolumeMappingInfo.newBuilder()
                    .setUuidBytes(volume.getUuidBytes())
                    .setNameBytes(volume.getNameBytes())
                    .setTenantIdBytes(volume.getTenantIdBytes()));
        }
        return response.build();
    }
}
