/*
 * Supplies the current time to TimeAuthority callers by asking a remote time service over RPC on
 * every call, rather than reading the local clock.
 */
package com.peldavik.registry.service;

import com.peldavik.foundation.TimeAuthority;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.proto.TIMESOURCE;
import com.peldavik.proto.TIMESOURCEServiceClient;

public class GlobalTimeSource implements TimeAuthority {
    private TIMESOURCEServiceClient client;

    public GlobalTimeSource(TIMESOURCEServiceClient client) {
        this.client = client;
    }

    @Override
    public long currentTimeMillis() {
        // The RPC runs inside a scope from ExecutionContext.enterWithPriority; try-with-resources
        // closes it even when getGlobalTime throws, and no result is cached between calls.
        try(ContextScope scope = ExecutionContext.enterWithPriority(3)) {
            TIMESOURCE.GetGlobalTimeRequest request = TIMESOURCE.GetGlobalTimeRequest.newBuilder().build();
            TIMESOURCE.GetGlobalTimeResponse response = client.getGlobalTime(request);
            return response.getTimeInMilliseconds();
        }
    }
}
