package com.peldavik.registry.certificate;

import com.google.protobuf.Message;
import com.peldavik.common.streaming.UpdateSender;

/**
 * The virtual IP lease stream: a new subscriber starts with the empty response, and each update is
 * a lease response already built by the lease manager, sent as it is.
 */
class EmptyLeaseStream extends UpdateSender {
    private final Message emptyResponse;

    EmptyLeaseStream(Message emptyResponse) {
        super(emptyResponse);
        this.emptyResponse = emptyResponse;
    }

    @Override
    public Message buildMessage(Object update) {
        return (Message) update;
    }

    @Override
    public Message buildDefaultMessage() {
        return emptyResponse;
    }
}
