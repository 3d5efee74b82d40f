package com.peldavik.registry.publisher;

import com.peldavik.common.subscription.StreamErrorSource;
import com.peldavik.common.subscription.SubscriptionEvent;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.rpc.RpcContext;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Streams the changes of the devices a subscriber names: each stored device record the device
 * registry reports changed is sent to the streams that subscribed to its id.
 */
public class DeviceStateStreamer implements DeviceListener {
    /**
     * Supplies the empty device record as the end-of-stream message.
     */
    private static final StreamErrorSource END_OF_STREAM =
            DIRDATAMODEL.StorageDevice::getDefaultInstance;

    private final SubscriptionManager subscriptions;

    public DeviceStateStreamer(ExecutorService executorService) {
        subscriptions = new SubscriptionManager("device state", executorService);
    }

    /** A new stream under the same id replaces the old one. */
    public void stream(String streamId, List<Long> deviceIds, RpcContext context) {
        // Each listed device id is a key that onDeviceUpdate sends under.
        subscriptions.subscribe(streamId, deviceIds, context, END_OF_STREAM, null);
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Stream %s subscribed to the state of devices %s",
                streamId, deviceIds);
    }

    @Override
    public void onDeviceUpdate(DIRDATAMODEL.StorageDevice device,
                               DIRTYPES.DatabaseSequenceNumber sequenceNumber) {
        // Sent under the device's id only, so streams that did not list it never get it; the
        // sequence number is not passed on.
        subscriptions.send(device.getDeviceId(), new SubscriptionEvent(device, false));
    }
}
