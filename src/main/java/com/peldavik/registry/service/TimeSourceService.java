package com.peldavik.registry.service;

import com.peldavik.foundation.Clock;
import com.peldavik.proto.TIMESOURCE;
import com.peldavik.proto.TIMESOURCEServiceSkeleton;
import com.peldavik.rpc.RpcContext;

/**
 * The registry's side of {@link GlobalTimeSource}: answers with the registry's clock, the cluster
 * time the other services sync their clocks to.
 */
public class TimeSourceService extends TIMESOURCEServiceSkeleton {

    @Override
    public void getGlobalTime(TIMESOURCE.GetGlobalTimeRequest request, RpcContext ctx) {
        // The clock is read when the request is handled, so the caller gets a time already behind
        // by the transfer.
        ctx.sendResponse(TIMESOURCE.GetGlobalTimeResponse.newBuilder()
                .setTimeInMilliseconds(Clock.globalNowMillis()).build(), null);
    }
}
