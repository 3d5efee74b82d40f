/*
 * Receives the endpoint list that a target resolver produced for one flease recipient and sends
 * that single message as its own UDP request. The owning FleaseRequestBuilder supplies the request
 * template and, through its factory field, the transport. The lookup timer started before
 * resolution is stopped whenever a result arrives, even a null or empty one, but not on a resolve
 * failure. A failed resolution only logs a warning, so the message is dropped without retry.
 */
package com.peldavik.data.replication2;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEFLEASE;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEFLEASE.FleaseMessageRequest;
import com.peldavik.rpc.Endpoint;

import java.io.IOException;
import java.util.List;

/**
 * A callback notified once the RPC resolver resolved the endpoints
 * of a flease message target.
 */
class FleaseSendCallback extends Callback {

    final DeviceTarget target;
    final MetricTimer deviceLookup;
    final Message2 fleaseSource;
    final FleaseRequestBuilder owner;

    FleaseSendCallback(FleaseRequestBuilder owner, MetricTimer deviceLookup, DeviceTarget target, Message2 fleaseSource) {
        this.owner = owner;
        this.deviceLookup = deviceLookup;
        this.target = target;
        this.fleaseSource = fleaseSource;
    }

    public void sendToEndpoints(List results) {
        // Stopped before the null and empty checks, so the recorded latency also covers lookups
        // whose result is then discarded.
        this.deviceLookup.stop();
        List<Endpoint> endpoints = results;
        if (endpoints == null) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Flease message target %s is inaccessible", target);
            return;
        }
        if (endpoints.isEmpty()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Flease message target %s has an empty list of endpoints", target);
            return;
        }

        RPC.RPCHeader reqHeader = FleaseSenderFactory.REQUEST_HEADER;

        // The template is cloned so that the per-message device id and flease payload are set on a
        // copy and never carried into later messages built from the same template.
        STORAGESERVICEFLEASE.FleaseMessageRequest req =
                owner.requestTemplate.clone()
                .setDeviceId(target.getDeviceId())
                .setFleaseMessage(fleaseSource.toProto())
                .build();
        try {
            // Only the first resolved endpoint is used; an IOException is logged and the message
            // is not resent.
            owner.factory.transport.send(reqHeader, req, endpoints.get(0).getAddress());
        } catch (IOException e) {
            Logging.logError(this, "Sending flease message via UDP failed", e);
        }
    }

    public void onResolveFailed(RPC.RPCHeader.ErrorResponse error) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "Cannot resolve rpc target '%s', flease message dropped: %s",
                target.getPrefixedName(), error);
    }

    @Override
    public void handle(Object result) {
        sendToEndpoints((List) result);
    }

    @Override
    public void onError(Object error) {
        onResolveFailed((RPC.RPCHeader.ErrorResponse) error);
    }
}
