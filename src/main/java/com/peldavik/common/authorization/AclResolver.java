package com.peldavik.common.authorization;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RpcContext;

/**
 * Resolves what a request that acts for a user through delegation credentials may see: the
 * resources of the tenant the credentials name. A request without such credentials (or without a
 * tenant in them) is denied.
 */
public class AclResolver {

    public AccessFilter resolveAccessFilter(RpcContext context) throws AccessDeniedException {
        RPC.UserCredentials credentials = context.getDelegationCredentials();
        // An unset protobuf string field reads as empty, so credentials without a tenant are
        // denied here, just like a request without delegation credentials.
        if (credentials == null || credentials.getTenantDomain().isEmpty()) {
            throw new AccessDeniedException("The request carries no delegation credentials with a tenant.");
        }
        final ByteString tenant = credentials.getTenantDomainBytes();
        // The tenant is captured once per request. A resource passes only if its tenant id bytes
        // equal it exactly.
        return resource -> tenant.equals(resource.getTenantIdBytes());
    }
}
