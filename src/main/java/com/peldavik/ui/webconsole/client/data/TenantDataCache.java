/*
 * Caches the tenant data fetched over RPC and derives two lookup tables from it: tenant ID to
 * name, and volume UUID to the access entries tenants hold on that volume. The outer cache serves
 * these lookups through TenantResolver by casting the inherited model, and it sends create, update
 * and delete calls to the RPC service after invalidating the cache. Each response rebuilds the
 * tables and pushes the hash of the current tenant ID set into a single CacheState, which is what
 * hasDataStateChanged reports for every caller and identifier.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.volumes.CreateTenantRequest;
import com.peldavik.ui.webconsole.shared.volumes.GetTenantResponse;
import com.peldavik.ui.webconsole.shared.volumes.TenantConfig;
import com.peldavik.ui.webconsole.shared.volumes.TenantDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.TenantDomainRequest;
import com.peldavik.ui.webconsole.shared.volumes.TenantInfoMapping;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TenantDataCache extends DataModelCache<TenantDomainRequest, GetTenantResponse>
    implements TenantResolver, HasMaintainableDataState {

  private static class TenantDataModel extends AbstractDataModel<TenantDomainRequest, GetTenantResponse>
      implements HasMaintainableDataState {
    /**
     * Filled by both response types; the keys are the tenant IDs whose set is hashed for change
     * tracking.
     */
    private final Map<String, String> tenantIdToNameMap;
    /**
     * Filled only by TENANT_LIST responses.
     */
    private final Map<String, List<TenantConfig.VolumeAccess>> volumeAccessByVolumeUuidMap;
    /**
     * One state shared by all callers, unlike the per-caller maps used by the other caches.
     */
    private final CacheState cacheState;
    private final XssuiServiceAsync rpcService;


    public TenantDataModel(XssuiServiceAsync rpcService) {
      this.rpcService = rpcService;
      this.cacheState = new CacheState();
      tenantIdToNameMap = new HashMap<>();
      volumeAccessByVolumeUuidMap = new HashMap<>();
    }

    @Override
    public void sendInternalRequest(TenantDomainRequest request, AsyncCallback<GetTenantResponse> callback) {
      // The request is forwarded unchanged, so its content decides what the server returns.
      Preconditions.checkNotNull(request, "Error: (TenantDomainConfigDataModel) sendInternalRequest method got an EMPTY request");
      rpcService.getTenants(request, callback);
    }

    @Override
    public boolean keysAreEqual(TenantDomainRequest key1, TenantDomainRequest key2) {
      Preconditions.checkNotNull(key1);
      Preconditions.checkNotNull(key2);
      // Key equality relies entirely on TenantDomainRequest.equals.
      return key1.equals(key2);
    }

    @Override
    public boolean hasDataStateChanged(String callerKey, String identifier) {
      // this is a hack, currently we just check whether there has been a change in tenant IDs
      return cacheState.hasChanged();
    }

    @Override
    protected void onDataAvailable(GetTenantResponse response, String callerKey) {
      // The response type selects which tables are rebuilt.
      switch (response.getResponseType()) {
        case RESOLVED_NAMES:
          // RESOLVED_NAMES replaces only the names; the volume access table keeps whatever the
          // last TENANT_LIST left in it.
          tenantIdToNameMap.clear();
          if (response.getTenantInfoMappings() != null) {
            for (TenantInfoMapping mapping : response.getTenantInfoMappings()) {
              tenantIdToNameMap.put(mapping.getTenantId(), mapping.getTenantName());
            }
          }
          break;
        case TENANT_LIST:
          // A full tenant list replaces both tables, so entries for removed tenants disappear.
          tenantIdToNameMap.clear();
          volumeAccessByVolumeUuidMap.clear();
          if (response.getTenants() != null) {
            for (TenantDescriptor tenant : response.getTenants()) {
              tenantIdToNameMap.put(tenant.getTenant().getTenantId(), tenant.getTenant().getName());
              List<TenantConfig.VolumeAccess> volumeAccessList = tenant.getTenant().getVolumeAccess();
              if (volumeAccessList != null && !volumeAccessList.isEmpty()) {
                for (TenantConfig.VolumeAccess volumeAccess : volumeAccessList) {
                  if (volumeAccess == null) {
                    continue;
                  }
                  final String uuid = volumeAccess.getVolumeUuid();
                  // volumes can be accessed by any number of tenants, so this structure must be a list
                  List<TenantConfig.VolumeAccess> tenantsWithAccess = volumeAccessByVolumeUuidMap.get(uuid);
                  // The first access entry for a UUID creates a mutable list and later ones
                  // append; for example, two tenants granting access to volume v1 give v1 ->
                  // [accessA, accessB].
                  if (tenantsWithAccess == null) {
                    volumeAccessByVolumeUuidMap.put(uuid, Lists.newArrayList(volumeAccess));
                  } else {
                    tenantsWithAccess.add(volumeAccess);
                  }
                }
              }
            }
          }
          break;
        default:
          // An unknown type throws before the state push below, so the CacheState is not updated
          // for it.
          throw new IllegalStateException("Unknown tenant request type: " + response.getResponseType());
      }
      // Only the ID set is hashed; Set.hashCode sums element hashes, so {"a","b"} gives
      // "a".hashCode() + "b".hashCode() in any order, and a renamed tenant with an unchanged ID
      // gives the same hash.
      cacheState.push(tenantIdToNameMap.keySet().hashCode());
    }

    @Nullable
    String getTenantName(String tenantId) {
      // Returns null for an unknown ID or before any data has arrived.
      return tenantIdToNameMap.get(tenantId);
    }

    @Nullable
    List<TenantConfig.VolumeAccess> getVolumeAccessByUuid(String volumeUuid) {
      // Returns the stored list itself, or null when no tenant grants access to that UUID.
      return volumeAccessByVolumeUuidMap.get(volumeUuid);
    }

    Set<String> getTenantIds() {
      // Returns the map's live key view, which changes when the next response clears and refills
      // the map.
      return tenantIdToNameMap.keySet();
    }

    Set<String> getTenantNames() {
      // A copy, so tenants sharing one name collapse into a single entry.
      return new HashSet<>(tenantIdToNameMap.values());
    }
  }

  private final XssuiServiceAsync rpcService;

  @Inject
  public TenantDataCache(XssuiServiceAsync rpcService) {
    super(new TenantDataModel(rpcService));
    this.rpcService = rpcService;
  }

  @Override
  public boolean hasDataStateChanged(String callerKey, String identifier) {
    return ((TenantDataModel) dataModel).hasDataStateChanged(callerKey, identifier);
  }

  public void deleteTenant(String tenantId, AsyncCallback<Void> callback) {
    // The cache is invalidated before the RPC is sent, and the callback goes straight to the RPC
    // service.
    invalidateCache();
    rpcService.deleteTenant(tenantId, callback);
  }

  public void updateTenantConfiguration(TenantConfig tenantConfig, AsyncCallback<Void> callback) {
    invalidateCache();
    rpcService.setTenant(tenantConfig, callback);
  }

  public void createTenant(CreateTenantRequest createTenantRequest, AsyncCallback<Void> callback) {
    invalidateCache();
    rpcService.createTenant(createTenantRequest, callback);
  }

  @Override
  @Nullable
  public String getTenantName(String tenantId) {
    // Reads from whatever the last response loaded; nothing here triggers a fetch.
    return ((TenantDataModel) dataModel).getTenantName(tenantId);
  }

  @Override
  @Nullable
  public List<TenantConfig.VolumeAccess> getVolumeAccessByUuid(String volumeUuid) {
    return ((TenantDataModel) dataModel).getVolumeAccessByUuid(volumeUuid);
  }

  @Override
  public Set<String> getTenantIds() {
    return ((TenantDataModel) dataModel).getTenantIds();
  }

  @Override
  public Set<String> getTenantNames() {
    return ((TenantDataModel) dataModel).getTenantNames();
  }
}
