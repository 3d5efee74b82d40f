package com.peldavik.registry.usage;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.placement.failuredomain.FailureDomain;
import com.peldavik.proto.ACCOUNTING;
import com.peldavik.proto.ACCOUNTINGServiceSkeleton;
import com.peldavik.registry.database.accounting.UsageCache;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * The registry's ACCOUNTING service over the accounting the services report ({@link UsageCache}):
 * the usage of the system, a tenant, a volume, a volume's snapshots, a user, a group, a failure
 * domain or an external storage location (of the system, a tenant or within a volume; a volume's
 * external storage without a location answers each location it uses), and the top consumers of a
 * tenant or of the system. UsageCache's names differ from what they read: each is called for what
 * it reads (e.g. getSnapshotsOf the external storage of a tenant, getUsers the snapshots of a volume).
 */
public class AccountingService extends ACCOUNTINGServiceSkeleton {

    private final UsageCache usage;

    public AccountingService(UsageCache usage) {
        this.usage = usage;
    }

    @Override
    public void getAccounting(ACCOUNTING.GetAccountingRequest request, RpcContext ctx) {
        // Only services may read accounting; anyone else is turned away before any lookup.
        ServiceAccessControl.allowOnlyServices(ctx);
        ACCOUNTING.GetAccountingResponse.Builder response = ACCOUNTING.GetAccountingResponse.newBuilder();
        for (ACCOUNTING.Entity entity : request.getEntityScopeList()) {
            // Only an external storage entity with a volume and no identifier is expanded here;
            // one with an identifier is looked up in findUsage. A volume with no accounted
            // locations adds no entries at all.
            if (entity.getType() == ACCOUNTING.Entity.Type.EXTERNAL_STORAGE && entity.hasVolumeUuid()
                    && !entity.hasIdentifier()) {
                // The external storage locations the volume uses, one usage each.
                Map<ByteString, FileCountStats> locations = usage.getAccounts(entity.getVolumeUuidBytes());
                if (locations != null) {
                    for (Map.Entry<ByteString, FileCountStats> location : locations.entrySet()) {
                        // Each entry carries the requested entity with the location id filled in,
                        // so callers can tell the locations apart.
                        addUsage(response, entity.toBuilder().setIdentifierBytes(location.getKey()).build(),
                                location.getValue());
                    }
                }
                continue;
            }
            // An entity with nothing accounted still gets an entry, with the default usage (all
            // counters zero).
            addUsage(response, entity, findUsage(entity));
        }
        ctx.sendResponse(response.build(), null);
    }

    private static void addUsage(ACCOUNTING.GetAccountingResponse.Builder response, ACCOUNTING.Entity entity,
                                 FileCountStats stats) {
        response.addEntityUsage(ACCOUNTING.GetAccountingResponse.EntityUsage.newBuilder()
                .setEntity(entity)
                .setUsage(stats == null ? ACCOUNTING.Usage.getDefaultInstance() : stats.toProto()));
    }

    /** The usage of the entity, null where nothing was accounted for it. */
    private FileCountStats findUsage(ACCOUNTING.Entity entity) {
        // Both are empty when unset. The tenant id is read only for users, groups and
        // tenant-scoped lookups.
        ByteString id = entity.getIdentifierBytes();
        ByteString tenantId = entity.getTenantIdBytes();
        switch (entity.getType()) {
            case SYSTEM:
                return usage.getTotals();
            case TENANT:
                return usage.getTotalsByKey(id);
            case VOLUME:
                return usage.getTotalsOf(id);
            case USER:
                return usage.getUsageOf(tenantId, id);
            case GROUP:
                return usage.getVolumeUsage(tenantId, id);
            case VOLUME_SNAPSHOT:
                // the volume's snapshots, accounted under one key
                Map<ByteString, FileCountStats> snapshots = usage.getUsers(id);
                // An empty map reads as no usage. Otherwise only the first value is answered.
                return snapshots == null || snapshots.isEmpty() ? null : snapshots.values().iterator().next();
            case FAILURE_DOMAIN:
                Map<FailureDomain, FileCountStats> domains = entity.hasVolumeUuid()
                        ? usage.getFailureDomainUsage(entity.getVolumeUuidBytes())
                        : usage.getFailureDomains(entity.hasTenantId() ? tenantId : null);
                // Only the requested failure domain type is answered; the other types in the map
                // are dropped.
                return domains == null ? null : domains.get(FailureDomain.getForType(entity.getFailureDomainType()));
            case EXTERNAL_STORAGE:
                if (entity.hasVolumeUuid()) {
                    return usage.getFailureDomainUsageOf(entity.getVolumeUuidBytes(), id);
                }
                // the tenant's locations, without a tenant the system's
                Map<ByteString, FileCountStats> locations = usage.getSnapshotsOf(entity.hasTenantId() ? tenantId : null);
                return locations == null ? null : locations.get(id);
            default:
                // Any other type fails the request as an argument error.
                ErrorResponses.checkArgument(false, "Accounting of %s is not kept", entity.getType());
                return null;
        }
    }

    @Override
    public void getTopConsumer(ACCOUNTING.GetTopConsumerRequest request, RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        // Rejects an empty consumer or resource type list and a maxEntries of 0 or less.
        ErrorResponses.checkArgument(request.getConsumerTypeCount() > 0 && request.getResourceTypeCount() > 0
                        && request.getMaxEntries() > 0,
                "Consumer types, resource types and a number of entries above 0 are required");
        // Volume scope wins over tenant scope; with neither, the whole system is ranked.
        Multimap consumers = request.hasVolumeUuid()
                ? usage.getTopConsumers(request.getVolumeUuidBytes(), request.getConsumerTypeList(),
                        request.getResourceTypeList(), request.getMaxEntries())
                : request.hasTenantId()
                ? usage.getTopConsumersByKey(request.getTenantIdBytes(), request.getConsumerTypeList(),
                        request.getResourceTypeList(), request.getMaxEntries())
                : usage.getSystemTopConsumers(request.getConsumerTypeList(), request.getResourceTypeList(),
                        request.getMaxEntries());
        ACCOUNTING.GetTopConsumerResponse.Builder response = ACCOUNTING.GetTopConsumerResponse.newBuilder();
        // Each consumer and resource type has its own list, ordered by usage: the largest first.
        for (Collection<ACCOUNTING.GetTopConsumerResponse.Consumer> top
                : (Collection<Collection<ACCOUNTING.GetTopConsumerResponse.Consumer>>) consumers.asMap().values()) {
            // A reversed copy, so the multimap keeps its own order. All groups are appended one
            // after another to a single flat list, in the multimap's key order.
            response.addAllConsumer(Lists.reverse(new ArrayList<>(top)));
        }
        ctx.sendResponse(response.build(), null);
    }
}
