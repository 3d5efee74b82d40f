/*
 * Answers the QUOTA RPCs by reading the QuotaManager, and every handler runs allowOnlyServices
 * before doing any work. It also keeps a stream of out-of-quota entities that holds no state of
 * its own. outOfQuotaSender rebuilds the complete list across all units from the quota manager for
 * every message, both for a new subscriber and for each refresh. Subscribers therefore get the
 * whole current set each time, not a delta. refresh is the ResourceManager callback that pushes
 * that rebuilt list to every subscription in outOfQuotaStreams.
 */
package com.peldavik.registry.quota;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.proto.QUOTA;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.QUOTAServiceSkeleton;
import com.peldavik.registry.certificate.QuotaManager;
import com.peldavik.registry.publisher.ResourceManager;
import com.peldavik.rpc.RpcContext;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The registry's QUOTA service over the {@link QuotaManager}: the default quota pools, the quota
 * limits with their usage, and the out-of-quota entities, also as a stream that is sent again each
 * time the quota manager reports limits crossed.
 */
public class QuotaService extends QUOTAServiceSkeleton implements ResourceManager {

    private final QuotaManager quotaManager;
    private final SubscriptionManager outOfQuotaStreams;
    /**
     * buildMessage ignores the update object. Whatever send is given, each message is the same
     * full list a new subscriber gets.
     */
    private final UpdateSender outOfQuotaSender =
            new UpdateSender(QUOTA.StreamOutOfQuotaEntitiesResponse.getDefaultInstance()) {
                @Override
                public Message buildMessage(Object update) {
                    return buildDefaultMessage();
                }

                @Override
                public Message buildDefaultMessage() {
                    return QUOTA.StreamOutOfQuotaEntitiesResponse.newBuilder()
                            .addAllEntitiesByResource(getOutOfQuotaEntities(EnumSet.allOf(QUOTADATAMODEL.Resource.Unit.class)))
                            .build();
                }
            };

    public QuotaService(QuotaManager quotaManager, Executor executor) {
        this.quotaManager = quotaManager;
        this.outOfQuotaStreams = new SubscriptionManager("out of quota entities", executor);
    }

    @Override
    public void getQuotaPools(QUOTA.GetQuotaPoolsRequest request, RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        ctx.sendResponse(QUOTA.GetQuotaPoolsResponse.newBuilder()
                .addAllQuotaPool(quotaManager.getDefaultPools()).build(), null);
    }

    @Override
    public void getQuotaResourceUsage(QUOTA.GetQuotaResourceUsageRequest request, RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        // hasOnlyTenantId tells an unset field from a set one. An unset tenant reaches the quota
        // manager as null.
        ByteString tenantId = request.hasOnlyTenantId() ? request.getOnlyTenantIdBytes() : null;
        ctx.sendResponse(QUOTA.GetQuotaResourceUsageResponse.newBuilder()
                .addAllQuotaResourceUsage(quotaManager.getResourceUsage(request.getOnlyEntityList(),
                        request.getOnlyResourceUnitList(), tenantId))
                .build(), null);
    }

    @Override
    public void getOutOfQuotaEntities(QUOTA.GetOutOfQuotaEntitiesRequest request, RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        // An empty unit filter means every unit. copyOf is reached only with a non-empty list,
        // because EnumSet.copyOf throws on an empty plain collection.
        Set<QUOTADATAMODEL.Resource.Unit> units = request.getOnlyResourceUnitList().isEmpty()
                ? EnumSet.allOf(QUOTADATAMODEL.Resource.Unit.class)
                : EnumSet.copyOf(request.getOnlyResourceUnitList());
        ctx.sendResponse(QUOTA.GetOutOfQuotaEntitiesResponse.newBuilder()
                .addAllEntitiesByResource(getOutOfQuotaEntities(units)).build(), null);
    }

    @Override
    public void streamOutOfQuotaEntities(QUOTA.StreamOutOfQuotaEntitiesRequest request, RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        outOfQuotaStreams.publish(request.getStreamId(), ctx, outOfQuotaSender, null);
    }

    /** Quota limits were crossed: the subscribers get the out-of-quota entities anew. */
    @Override
    public void refresh() {
        outOfQuotaSender.send(outOfQuotaStreams, null);
    }

    /**
     * The entities over a limit of one of the units, and the system as an entity for the system
     * limits the licence enforces.
     */
    private Collection<QUOTA.EntitiesByResource> getOutOfQuotaEntities(Set<QUOTADATAMODEL.Resource.Unit> units) {
        // The enforced system entries are appended to the collection the quota manager returned,
        // so that collection has to be modifiable. Example: with units {X}, only enforced entries
        // whose resource unit is X are added.
        Collection<QUOTA.EntitiesByResource> result = quotaManager.getResourceEntities(units);
        // getEnforcedUsage returns a raw Collection, and this cast takes its elements to be
        // EntitiesByResource.
        for (QUOTA.EntitiesByResource systemLimit : (Collection<QUOTA.EntitiesByResource>) quotaManager.getEnforcedUsage()) {
            if (units.contains(systemLimit.getResourceUnit())) {
                result.add(systemLimit);
            }
        }
        return result;
    }
}
