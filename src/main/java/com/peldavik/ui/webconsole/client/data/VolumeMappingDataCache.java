/*
 * Fetches volume mapping infos over RPC with one fixed request that includes mirrored volumes. It
 * indexes them by volume UUID, by tenant id, by configuration name and as a set of volume names.
 * Each public getter first calls updateCache(false), which sends that request through the base
 * class with a callback that does nothing. The getter then reads the model straight away, so it
 * sees only what onDataAvailable had already indexed. Getters return the model's live collections
 * rather than copies.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.volumes.GetVolumeMappingInfosRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VolumeMappingDataCache extends DataModelCache<GetVolumeMappingInfosRequest,
    List<VolumeMappingInfo>> implements VolumeResolver {

  private static class VolumeMappingDataModel
      extends AbstractDataModel<GetVolumeMappingInfosRequest, List<VolumeMappingInfo>> {

    private final XssuiServiceAsync rpcService;
    private final Map<String, VolumeMappingInfo> volumeUuidToInfoMap;
    /**
     * Both multimaps keep duplicates and insertion order; a tenant with three volumes maps to a
     * list of three UUIDs.
     */
    private final ListMultimap<String, String> tenantDomainToVolumeUuidMap;
    private final ListMultimap<String, String> configNameToVolumeUuidMap;
    private final Set<String> volumeNameSet;

    public VolumeMappingDataModel(XssuiServiceAsync rpcService) {
      this.rpcService = rpcService;
      this.volumeUuidToInfoMap = Maps.newHashMap();
      this.tenantDomainToVolumeUuidMap = ArrayListMultimap.create();
      this.configNameToVolumeUuidMap = ArrayListMultimap.create();
      this.volumeNameSet = new HashSet<>();
    }

    @Override
    public void sendInternalRequest(GetVolumeMappingInfosRequest request,
        AsyncCallback<List<VolumeMappingInfo>> callback) {
      Preconditions.checkNotNull(request, "Error: VolumeMappingDataCache sendInternalRequest method got an EMPTY request");
      rpcService.getVolumeMappingInfo(request, callback);
    }

    @Override
    public boolean keysAreEqual(GetVolumeMappingInfosRequest requestKey,
        GetVolumeMappingInfosRequest cacheKey) {
      Preconditions.checkNotNull(requestKey);
      Preconditions.checkNotNull(cacheKey);
      return requestKey.equals(cacheKey);
    }

    public @Nullable String getVolumeName(String volumeUuid) {
      VolumeMappingInfo info = volumeUuidToInfoMap.get(volumeUuid);
      return info == null ? null : info.getVolumeName();
    }

    public @Nullable VolumeMappingInfo getVolumeMappingInfo(String volumeUuid) {
      return volumeUuidToInfoMap.get(volumeUuid);
    }

    public Set<String> getVolumeUuidSet() {
      return volumeUuidToInfoMap.keySet();
    }

    public Collection<VolumeMappingInfo> getVolumeMappingInfos(){
      return volumeUuidToInfoMap.values();
    }

    public List<String> getVolumeUuidsForTenantId(String tenantId) {
      // Guava's ArrayListMultimap.get returns an empty list, never null, for an unknown tenant,
      // and that list is a live view of the multimap.
      return tenantDomainToVolumeUuidMap.get(tenantId);
    }

    public ListMultimap<String, String> getTenantToVolumesMap() {
      return tenantDomainToVolumeUuidMap;
    }

    public @Nullable String getTenantIdByVolumeUuid(String volumeUuid) {
      VolumeMappingInfo info = volumeUuidToInfoMap.get(volumeUuid);
      return info == null ? null : info.getTenantId();
    }

    public List<String> getVolumeUuidsForConfigName(String configName) {
      // An unknown configuration name likewise yields an empty live list.
      return configNameToVolumeUuidMap.get(configName);
    }

    public Set<String> getTenantDomainSet() {
      // Only tenants with at least one volume appear in this key set.
      return tenantDomainToVolumeUuidMap.keySet();
    }

    /**
     * After having received a successful server response in the onSuccess
     * method of response callback object, call onDataAvailable to update
     * the cached instance.
     * <p>
     * Overwriting the {@link AbstractDataModel#onDataAvailable} method
     * in order to perform some custom caching logic.
     * <p>
     * Filter/ Map the data, limit its state to what it actually
     * needs to hold.
     */
    @Override
    protected void onDataAvailable(List<VolumeMappingInfo> volumeMappingInfos,
        String cacheKey) {
      // All four indexes are cleared first. A null list has no guard, so iterating it throws
      // NullPointerException after the clearing.
      volumeUuidToInfoMap.clear();
      tenantDomainToVolumeUuidMap.clear();
      configNameToVolumeUuidMap.clear();
      volumeNameSet.clear();

      for (VolumeMappingInfo info : volumeMappingInfos) {
        // A repeated UUID keeps the last info here, but the multimap puts below append it again,
        // so a tenant's list can hold that UUID twice.
        volumeUuidToInfoMap.put(info.getVolumeUuid(), info);
        tenantDomainToVolumeUuidMap.put(info.getTenantId(), info.getVolumeUuid());
        configNameToVolumeUuidMap.put(info.getConfigurationName(), info.getVolumeUuid());
        volumeNameSet.add(info.getVolumeName());
      }
    }

    public Collection<String> getVolumeNames() {
      return volumeNameSet;
    }
  }

  /**
   * The simple class name is the caller id passed to sendRequest on each update.
   */
  private static final String CALLER_ID = VolumeMappingDataCache.class.getSimpleName();

  /**
   * One request instance is shared by every update, so keysAreEqual always compares a key with the
   * same request.
   */
  public static final GetVolumeMappingInfosRequest VOLUME_MAPPING_REQUEST =
      new GetVolumeMappingInfosRequest.Builder().includeMirrored(true).build();

  @Inject
  public VolumeMappingDataCache(XssuiServiceAsync rpcService) {
    super(new VolumeMappingDataModel(rpcService));
  }

  @Override
  public @Nullable String getVolumeName(String volumeUuid) {
    // Every getter, including the ones below, follows this order: trigger a non-forced update,
    // then read whatever the model currently holds.
    runAsyncLazyCacheUpdate();
    return ((VolumeMappingDataModel) dataModel).getVolumeName(volumeUuid);
  }

  @Override
  public @Nullable VolumeMappingInfo getVolumeMappingInfo(String volumeUuid) {
    runAsyncLazyCacheUpdate();
    return ((VolumeMappingDataModel) dataModel).getVolumeMappingInfo(volumeUuid);
  }

  @Override
  public Set<String> getVolumeUuidSet() {
    runAsyncLazyCacheUpdate();
    return ((VolumeMappingDataModel) dataModel).getVolumeUuidSet();
  }

  @Override
  public Collection<VolumeMappingInfo> getVolumeMappingInfos(){
    runAsyncLazyCacheUpdate();
    return ((VolumeMappingDataModel) dataModel).getVolumeMappingInfos();
  }

  @Override
  public @Nullable List<String> getVolumeUuidsForTenantId(String tenantId) {
    runAsyncLazyCacheUpdate();
    return ((VolumeMappingDataModel) dataModel).getVolumeUuidsForTenantId(tenantId);
  }

  @Override
  public Set<String> getTenantDomainSet() {
    runAsyncLazyCacheUpdate();
    return ((VolumeMappingDataModel) dataModel).
        getTenantDomainSet();
  }

  @Override
  public List<String> getVolumeUuidsForConfigName(String configurationName) {
    runAsyncLazyCacheUpdate();
    return ((VolumeMappingDataModel) dataModel).getVolumeUuidsForConfigName
        (configurationName);
  }

  @Override
  public String getTenantIdByVolumeUuid(String volumeUuid) {
    runAsyncLazyCacheUpdate();
    return ((VolumeMappingDataModel) dataModel).getTenantIdByVolumeUuid
        (volumeUuid);
  }

  public ListMultimap<String, String> getTenantToVolumesMap() {
    runAsyncLazyCacheUpdate();
    return ((VolumeMappingDataModel) dataModel).getTenantToVolumesMap();
  }

  @Override
  public Collection<String> getVolumeNames() {
    runAsyncLazyCacheUpdate();
    return ((VolumeMappingDataModel) dataModel).getVolumeNames();
  }

  /**
   * runAsyncLazyCacheUpdate is called internally whenever data
   * is requested of the model (e.g. getVolumeName) and triggers
   * a non-forced cache update.
   */
  private void runAsyncLazyCacheUpdate() {
    // Passes force=false; whether a request is actually sent is left to sendRequest in the base
    // class.
    updateCache(false);
  }

  /**
   * Send a request for a cache update to the data handler.
   */
  public void updateCache(boolean force) {
    // Each handler is empty. Data reaches the indexes only through onDataAvailable, and nothing is
    // done on failure or cancellation.
    sendRequest(force, CALLER_ID, VOLUME_MAPPING_REQUEST, new AbstractDataModel.ResponseCallback<List<VolumeMappingInfo>>() {
      @Override
      public void onSuccess(List<VolumeMappingInfo> volumeMappingInfos) {
      }

      @Override
      public void onFailure(Throwable caught) {
      }

      @Override
      public void onCancelled() {
      }

    });
  }
}
