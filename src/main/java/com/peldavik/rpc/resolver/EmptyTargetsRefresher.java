package com.peldavik.rpc.resolver;

import com.peldavik.foundation.logging.Logging;

/** Periodic task: resolves the targets still without endpoints, in one batch. */
class EmptyTargetsRefresher implements Runnable {

    final RegistryResolver resolver;

    EmptyTargetsRefresher(RegistryResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void run() {
        try {
            // The first argument false picks the targets still without endpoints; PoliciesHandle
            // passes true for the resolved ones.
            resolver.resolveBatch(false, false);
        } catch (Throwable t) {
            // a failing run must not end the periodic refresh
            Logging.logMessage(Logging.LEVEL_WARN, resolver, "Resolving unresolved targets failed: %s", t.toString());
        }
    }
}
