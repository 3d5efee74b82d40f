package com.peldavik.registry.publisher;

import com.google.protobuf.Message;
import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.rpc.RpcContext;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.SystemStateCache;
import com.peldavik.systemstate.SystemStateProvider;

import java.util.concurrent.ExecutorService;

/**
 * Streams the registered volumes to the services that subscribe (the metadata services): a new
 * subscriber gets all volumes, and all subscribers get all volumes again whenever the volume table
 * changed; a subscriber compares them with the ones it has.
 */
public class VolumeInfoStreamer extends UpdateSender implements UpdateListener.TableListener {
    private final SubscriptionManager subscriptions;

    public VolumeInfoStreamer(ExecutorService executorService) {
        super(DIRVOLUMES.StreamVolumeInfoResponse.getDefaultInstance());
        subscriptions = new SubscriptionManager("volume info", executorService);
    }

    public void stream(String streamId, RpcContext context) {
        // A new subscriber first gets buildDefaultMessage(), all registered volumes.
        subscriptions.publish(streamId, context, this, null);
    }

    @Override
    public void onTableChanged(DIRDATAMODEL.TableHandle table) {
        // The table handle is ignored: any change resends all volumes, and the update object is
        // null.
        send(subscriptions, null);
    }

    @Override
    public Message buildMessage(Object update) {
        // The same full list a new subscriber gets; since subscribers compare it with what they
        // hold, a missed update is made up by the next one.
        return buildDefaultMessage();
    }

    @Override
    public Message buildDefaultMessage() {
        DIRVOLUMES.StreamVolumeInfoResponse.Builder response =
                DIRVOLUMES.StreamVolumeInfoResponse.newBuilder();
        SystemStateCache state = SystemStateProvider.getCurrentSystemState();
        // under the cache's lock: a volume commit whose table change started this send is in it
        synchronized (state) {
            for (AbstractVolume volume : state.getVolumes()) {
                // addVolume builds each volume's message here under the lock, so later volume
                // changes do not reach this response.
                response.addVolume(volume.toRegisteredVolumeBuilder());
            }
        }
        return response.build();
    }
}
