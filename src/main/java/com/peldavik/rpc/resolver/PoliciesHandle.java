package com.peldavik.rpc.resolver;

import com.peldavik.foundation.logging.Logging;

/** Periodic task: resolves every cached target that has servers again, in one batch. */
class PoliciesHandle implements Runnable {

    final RegistryResolver resolver;

    PoliciesHandle(RegistryResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void run() {
        try {
            // The first argument true picks the targets that already have endpoints;
            // EmptyTargetsRefresher passes false for the unresolved ones.
            resolver.resolveBatch(true, false);
        } catch (Throwable t) {
            // a failing run must not end the periodic refresh
            Logging.logMessage(Logging.LEVEL_WARN, resolver, "Refreshing resolved targets failed: %s", t.toString());
        }
    }
}
