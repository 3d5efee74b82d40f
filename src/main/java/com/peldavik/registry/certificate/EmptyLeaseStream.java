package com.peldavik.registry.certificate;

import com.google.protobuf.Message;
import com.peldavik.common.streaming.UpdateSender;

/**
 * The error source of the virtual IP lease streams: a stream the registry ends gets the empty
 * response, which tells the gateway to subscribe again. The leases themselves are sent by the
 * {@link LeaseManager} to each gateway.
 */
class EmptyLeaseStream extends UpdateSender {

    EmptyLeaseStream(Message emptyResponse) {
        super(emptyResponse);
    }

    /**
     * Updates and the first message alike are the error message, so any send tells the gateway to
     * subscribe again.
     */
    @Override
    public Message buildMessage(Object update) {
        return getErrorMessage();
    }

    @Override
    public Message buildDefaultMessage() {
        return getErrorMessage();
    }
}
