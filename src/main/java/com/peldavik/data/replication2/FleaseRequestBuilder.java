package com.peldavik.data.replication2;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.flease.Membership;
import com.peldavik.flease.MessageSender;
import com.peldavik.flease.message.Message2;
import com.peldavik.proto.STORAGESERVICEFLEASE;

/**
 * Sends the flease messages of one local device, each as a single UDP request, once the
 * recipient's endpoints are resolved.
 */
class FleaseRequestBuilder implements MessageSender {

    final FleaseSenderFactory factory;

    /** Holds the sender device id; cloned for every message. */
    final STORAGESERVICEFLEASE.FleaseMessageRequest.Builder requestTemplate;

    FleaseRequestBuilder(FleaseSenderFactory factory,
            STORAGESERVICEFLEASE.FleaseMessageRequest.Builder requestTemplate) {
        this.factory = factory;
        this.requestTemplate = requestTemplate;
    }

    @Override
    public void sendMessage(Message2 message, Membership recipient) {
        // Only DeviceTarget members are accepted here; any other Membership type throws
        // ClassCastException.
        DeviceTarget target = (DeviceTarget) recipient;
        // Resolution runs asynchronously; the callback sends the message once the endpoints are
        // known, and the lookup timer starts before resolution begins.
        factory.rpcClient.resolve(target.getPrefixedName(), new FleaseSendCallback(this,
                FleaseSenderFactory.startLookupTimer(), target, message));
    }
}
