/*
 * Wraps a caller's callback so that a resolved result is written into the resolver's shared cache
 * before it is forwarded: a null result invalidates the target's entry, and a list replaces its
 * endpoints. Errors are forwarded without touching the cache. handle and onError cast the generic
 * messages to these two typed paths.
 */
package com.peldavik.rpc.resolver;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.Endpoint;

import java.util.List;

/**
 * Caches resolved targets in the target-to-endpoints map and forwards
 * the targets to the wrapped callback.
 */
class TargetCallback extends Callback {
    final String target;
    final Callback callback;
    final RegistryResolver resolver;

    TargetCallback(
            RegistryResolver resolver, String target, Callback callback) {
        this.resolver = resolver;
        this.target = target;
        this.callback = callback;
    }

    public void onTargets(List<Endpoint> targets) {
        if (targets == null) {
            resolver.cache.invalidate(target);
        } else {
            resolver.cache.setTargets(target, targets);
        }
        callback.onSuccess(targets);
    }

    public void onErrorResponse(RPC.RPCHeader.ErrorResponse response) {
        callback.onFailure(response);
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
