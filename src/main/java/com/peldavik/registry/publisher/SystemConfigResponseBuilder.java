/*
 * Turns system configurations into stream responses for the sender machinery. An update handed to
 * a send must be the changed configuration itself. A new subscriber's full state is read from the
 * publisher's database on each call, so it reflects the store at that moment.
 */
package com.peldavik.registry.publisher;

import com.google.protobuf.Message;
import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.proto.GLOBALCONFIGURATION;

import lombok.SneakyThrows;

/**
 * Builds the system configuration stream's responses from the stored configuration (full state)
 * or from the changed configuration (update).
 */
class SystemConfigResponseBuilder extends UpdateSender {
    private final SystemConfigPublisher publisher;

    SystemConfigResponseBuilder(SystemConfigPublisher publisher, Message emptyResponse) {
        super(emptyResponse);
        this.publisher = publisher;
    }

    @Override
    public Message buildMessage(Object update) {
        // Any update that is not a SystemConfiguration fails here with a ClassCastException.
        return SystemConfigPublisher.toStreamResponse((GLOBALCONFIGURATION.SystemConfiguration) update);
    }

    @Override
    @SneakyThrows
    public Message buildDefaultMessage() {
        return SystemConfigPublisher.toStreamResponse(
                publisher.systemConfigDatabase.getSystemConfiguration());
    }
}
