package com.peldavik.rpc.resolver;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.Endpoint;

import java.util.List;

/**
 * A callback for resolving a registry device via broadcast that falls back to
 * the local registry database.
 */
class LocalDbCallback extends Callback {
    final Callback callback;
    final String target;
    final RegistryResolver registry;

    LocalDbCallback(
            RegistryResolver registry, Callback callback, String target) {
        this.registry = registry;
        this.callback = callback;
        this.target = target;
    }

    /**
     * An empty list is not passed on. It triggers the local-database fallback, the same as an
     * error would.
     */
    public void onTargets(List<Endpoint> targets) {
        if (targets.isEmpty()) {
            // Fall back to the local registry database.
            onFailure(null);
        } else {
            callback.onSuccess(targets);
        }
    }

    /**
     * The response argument may be null here when the fallback comes from an empty result. In that
     * case a lookup failure reports null to the callback.
     */
    public void onErrorResponse(RPC.RPCHeader.ErrorResponse response) {
        // Ignore the error here. If resolver targets are available, use them.
        try {
            RegistryResolver.localDbResolveCounter.increment();
            // A null from the database lookup is forwarded as a success. The cache entry is
            // invalidated, so later resolves return null until the entry is refreshed.
            List<Endpoint> endpoints =
                    registry.targets.resolveDevice(target);
            if (endpoints == null) {
                // Do as told and pass on the null.
                registry.cache.invalidate(target);
            } else {
                registry.cache.setTargets(target, endpoints);
            }
            callback.onSuccess(endpoints);
        } catch (ErrorResponseException e) {
            // Report the original error.
            callback.onFailure(response);
        }
    }

    @Override
    public void handle(Object message) {
        onTargets((List<Endpoint>) message);
    }

    @Override
    public void onError(Object message) {
        onErrorResponse((RPC.RPCHeader.ErrorResponse) message);
    }
}
