package com.peldavik.maintenance;

import com.peldavik.common.ids.ServerContext;

import com.google.common.base.Function;

/** A service as the RPC target string recorded with a tracked operation. */
class ServerContextFunction implements Function<ServerContext, String> {

    @Override
    public String apply(ServerContext service) {
        // Prefixed name, the same target string form used for devices.
        return service.getPrefixedName();
    }
}
