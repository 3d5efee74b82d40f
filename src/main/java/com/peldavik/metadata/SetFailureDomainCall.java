/*
 * A queued RPC request that asks the store for size and file count in a named failure domain and
 * answers synchronously. On success the callback gets the store's result. An
 * ErrorResponseException sends its own error response, and a RetryableException sends the
 * limiter's overload response.
 */
package com.peldavik.metadata;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;

import java.util.Set;

/**
 * Calls store.getSizeAndFileCountInDomain with the spec, data centers and type, and returns its result.
 */
class SetFailureDomainCall extends RpcRequest {

    /**
     * Holds the failureDomainName argument; the constructor's name argument is the request name
     * passed to super.
     */
    final ByteString name;
    final DemandType domains;
    /**
     * A raw Set, forwarded to the store without any check of its element type.
     */
    final Set dataCenters;
    final GLOBALCONFIGURATION.FailureDomainType type;
    final MetadataRequests service;

    SetFailureDomainCall(MetadataRequests service, String name,
            int priority, TrackedOperation trackedOperation,
            ByteString failureDomainName, DemandType domains,
            Set dataCenters, GLOBALCONFIGURATION.FailureDomainType type) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.name = failureDomainName;
        this.domains = domains;
        this.dataCenters = dataCenters;
        this.type = type;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        try {
            delegateCallback.onSuccess(service.store.getSizeAndFileCountInDomain(name,
                    domains, dataCenters, type));
        } catch (ErrorResponseException exception) {
            delegateCallback.onFailure(exception.getErrorResponse());
        } catch (RetryableException exception) {
            delegateCallback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}
