package com.peldavik.metadata;

import com.peldavik.proto.QUOTA;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcControl.Scope;
import com.peldavik.proto.QUOTA.GetQuotaResourceUsageRequest;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity.Type;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.proto.RPC.UserCredentials;

import java.io.IOException;
import java.util.List;

/**
 * Sends requests to the quota manager to get the quota resource usage.
 */
public class QuotaUsageClient {
    private final QUOTAServiceClient client;

    public QuotaUsageClient(QUOTAServiceClient client) {
        this.client = client;
    }

    /**
     * One request fetches usage for the volume, the user, the tenant and each group. gids must
     * hold ByteString elements; each one is cast, and another type throws ClassCastException.
     */
    public List getResourceUsage(ByteString tenantDomain,
            ByteString volumeUuid, ByteString uid, List gids) throws ErrorResponseException {
        // Request the quota resource usage of the user, groups, volume and tenant.
        QUOTA.GetQuotaResourceUsageRequest.Builder req = QUOTA.GetQuotaResourceUsageRequest.newBuilder()
                // request the resource units of the volume
                .addOnlyEntity(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                        .setType(QUOTADATAMODEL.ConsumingEntity.Type.VOLUME)
                        .setIdentifierBytes(volumeUuid)
                        .setTenantIdBytes(tenantDomain))
                // request the resource units of the user
                .addOnlyEntity(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                        .setType(QUOTADATAMODEL.ConsumingEntity.Type.USER)
                        .setIdentifierBytes(uid)
                        .setTenantIdBytes(tenantDomain))
                // request the resource units of the tenant
                .addOnlyEntity(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                        .setType(QUOTADATAMODEL.ConsumingEntity.Type.TENANT)
                        .setIdentifierBytes(tenantDomain));
        // request the resource units of all groups of the user
        for (ByteString gid : (List<ByteString>) gids) {
            req.addOnlyEntity(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                    .setType(QUOTADATAMODEL.ConsumingEntity.Type.GROUP)
                    .setIdentifierBytes(gid)
                    .setTenantIdBytes(tenantDomain));
        }
        // Set credentials for delegated quota retrievals
        RPC.UserCredentials.Builder credentials = RPC.UserCredentials.newBuilder()
                .setUsernameBytes(uid)
                .setTenantDomainBytes(tenantDomain);
        // The groups are added to the credentials in the same order as the requested group
        // entities.
        for (ByteString gid : (List<ByteString>) gids) {
            credentials.addGroupsBytes(gid);
        }
        // send the request
        try (RpcControl.Scope ctx = RpcControl.withDelegation(credentials.build())) {
            // The call is made while the delegation scope is open, so it carries the user's
            // credentials. The scope closes on return and on exception.
            RpcControl control = RpcControl.create(QUOTA.GetQuotaResourceUsageResponse.getDefaultInstance());
            client.getQuotaResourceUsage(req.build(), control);
            return ((QUOTA.GetQuotaResourceUsageResponse) control.getResponse()).getQuotaResourceUsageList();
        } catch (IOException e) {
            // IOException is wrapped so that callers handle only ErrorResponseException.
            throw new ErrorResponseException(e);
        }
    }
}
