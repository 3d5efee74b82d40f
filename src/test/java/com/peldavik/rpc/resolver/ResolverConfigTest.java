/*
 * Resolves the registry name from a fixed address list twice. The first call passes a null
 * callback, after which the store must hold no pending counts. The second passes a callback, which
 * must receive the configured address.
 */
package com.peldavik.rpc.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.rpc.Endpoint;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** Resolving the registry from a fixed list of addresses. */
class ResolverConfigTest {

    @Test
    void resolveWithoutCallbackStillReleasesTheWaiters() {
        ResolveStore store = new ResolveStore();
        ResolverConfig config = new ResolverConfig(new String[] {"127.0.0.1:7861"}, "", store, null, false);
        config.resolve("registry:", null);
        assertTrue(store.getPendingCounts().isEmpty());

        AtomicReference<List<Endpoint>> resolved = new AtomicReference<>();
        // resolved is read as soon as resolve returns, so the callback must have run by then.
        config.resolve("registry:", new Callback<List<Endpoint>, Object>() {
            public void handle(List<Endpoint> endpoints) { resolved.set(endpoints); }
            public void onError(Object error) { }
        });
        assertEquals(new InetSocketAddress("127.0.0.1", 7861), resolved.get().get(0).getAddress());
    }
}
