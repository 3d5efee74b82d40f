package com.peldavik.rpc.resolver;

import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RESOLVER;
import com.peldavik.rpc.Endpoint;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Takes the registry's answer to a batch resolve: caches each target's endpoints (targets the
 * registry does not know are invalidated). A failed batch is only logged here; a synchronous
 * caller reads the error from the control once the latch is released.
 */
class BatchResponseCallback implements ResponseCallback {

    final RegistryResolver resolver;
    final BucketedTimer timer;
    final boolean forceAll;
    final CountDownLatch latch;

    BatchResponseCallback(RegistryResolver resolver, BucketedTimer timer, boolean forceAll,
                          CountDownLatch latch) {
        this.resolver = resolver;
        this.timer = timer;
        this.forceAll = forceAll;
        this.latch = latch;
    }

    @Override
    public void handleResponse(RpcControl control) {
        // Stopped first so the timer covers only the round trip, on failure as well.
        timer.stop();
        try {
            RESOLVER.ResolveTargetBatchResponse response =
                    (RESOLVER.ResolveTargetBatchResponse) control.getResponse();
            for (RESOLVER.ResolveTargetBatchResponse.ResolvedTarget resolved : response.getResolvedTargetList()) {
                List<Endpoint> endpoints = null;
                // NO_ENTITY leaves endpoints null, which updateTargets takes as invalidating the
                // target.
                if (resolved.getResult() != RESOLVER.ResolveTargetResult.NO_ENTITY) {
                    endpoints = RegistryResolver.toEndpoints(resolved.getTarget(), resolved.getEndpointsList());
                    // Unresolved endpoints are removed before the list is cached.
                    RegistryResolver.removeUnresolved(endpoints, null);
                }
                resolver.updateTargets(resolved.getTarget(), endpoints);
            }
            // Set only after the whole batch was processed; a failure leaves the last refresh time
            // unchanged.
            resolver.lastBatchRefreshTime = Clock.currentTimeMillis();
        } catch (Exception e) {
            // getResponse raises an error response as PBRPCException
            Logging.logMessage(Logging.LEVEL_WARN, resolver, "Resolving %s targets via the registry failed: %s",
                    forceAll ? "all" : "unresolved", e.toString());
        } finally {
            // latch is null for asynchronous callers; counting down in finally releases a waiting
            // caller on any outcome.
            if (latch != null) {
                latch.countDown();
            }
        }
    }
}
