package com.peldavik.rpc.resolver;

import com.peldavik.foundation.Clock;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RESOLVER;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.Endpoint;
import com.peldavik.rpc.ErrorResponses;

import java.util.List;

/**
 * Takes the registry's answer to the resolve of one target: caches the endpoints (a target the
 * registry does not know is invalidated) and notifies everyone waiting for the target.
 */
class SingleResponseCallback implements ResponseCallback {

    final RegistryResolver resolver;
    final BucketedTimer timer;
    final String target;

    SingleResponseCallback(RegistryResolver resolver, BucketedTimer timer, String target) {
        this.resolver = resolver;
        this.timer = timer;
        this.target = target;
    }

    @Override
    public void handleResponse(RpcControl control) {
        // Stopped first, so the timer records the round trip for failed calls as well.
        timer.stop();
        RESOLVER.ResolveTargetResponse response;
        try {
            response = (RESOLVER.ResolveTargetResponse) control.getResponse();
        } catch (Exception e) {
            // getResponse raises an error response as PBRPCException
            resolver.store.notifyError(target, e instanceof PBRPCException
                    ? ((PBRPCException) e).getErrorResponse()
                    : ErrorResponses.getErrorResponse(RPC.ErrorType.IO_ERROR, e.toString()));
            return;
        }
        // null stays for NO_ENTITY; updateTargets is handed null to invalidate a target the
        // registry does not know.
        List<Endpoint> endpoints = null;
        if (response.getResult() != RESOLVER.ResolveTargetResult.NO_ENTITY) {
            endpoints = RegistryResolver.toEndpoints(target, response.getAddressList());
            RegistryResolver.removeUnresolved(endpoints, null);
        }
        // Set only when an answer arrived; the error path above returns without touching it.
        resolver.lastRefreshTime = Clock.currentTimeMillis();
        resolver.updateTargets(target, endpoints);
    }
}
