/*
 * Turns the result of a target resolution into a list of addresses for a wrapped callback, one per
 * endpoint and in endpoint order. Every path ends in onSuccess: a null endpoint list or a
 * resolution error both give null, while an empty endpoint list gives an empty list, so null alone
 * marks a target that could not be resolved.
 */
package com.peldavik.registryclient;

import com.google.common.collect.Lists;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.Endpoint;

import java.util.List;

class UuidResolveCallback extends Callback {

    UuidResolveCallback(StorageDeviceLookup owner, Callback callback, String uuid) {
        this.owner = owner;
        this.callback = callback;
        this.uuid = uuid;
    }

    public void completeWithAddresses(List<Endpoint> endpoints) {
        if (endpoints == null) {
            callback.onSuccess(null);
        } else {
            List addresses = Lists.newArrayList();
            for (final Endpoint endpoint : endpoints) {
                // Each endpoint adds getAddress().getAddress(); duplicates are kept.
                addresses.add(endpoint.getAddress().getAddress());
            }
            callback.onSuccess(addresses);
        }
    }

    public void logResolveFailure(final RPC.RPCHeader.ErrorResponse errorDetail) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "UUID target %s could not be resolved because %s / %s",
                uuid, errorDetail.getErrorMessage(), errorDetail.getErrorType());

        // The error is logged with the uuid, message and type, then turned into a null success
        // rather than a failure.
        callback.onSuccess(null);
    }

    @Override
    public void handle(Object o) {
        completeWithAddresses((List<Endpoint>) o);
    }

    @Override
    public void onError(Object o) {
        logResolveFailure((RPC.RPCHeader.ErrorResponse) o);
    }

    final StorageDeviceLookup owner;

    final Callback callback;

    final String uuid;
}
