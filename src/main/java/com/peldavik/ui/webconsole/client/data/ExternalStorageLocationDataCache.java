/*
 * Caches the external storage locations from rpcService.getExternalStorageLocation as an
 * ID-to-name map and answers ExternalStorageResolver name lookups from it. Each load rebuilds the
 * map and pushes a hash of the storage IDs into one CacheState, which hasDataStateChanged reads
 * for every caller. deleteConfiguration invalidates the cache and then sends one delete RPC per
 * configuration ID.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.configs.ConfigurationType;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExternalStorageLocationDataCache extends DataModelCache<String, List<ExternalStorageLocation>>
    implements ExternalStorageResolver, HasMaintainableDataState {

  /**
   * Used directly by deleteConfiguration, outside the model.
   */
  private XssuiServiceAsync rpcService;

  private static class ExternalStorageLocationDataModel extends AbstractDataModel<String, 
  List<ExternalStorageLocation>> implements HasMaintainableDataState {
    
    private final Map<String, String> storageIdToNameMap;
    
    private XssuiServiceAsync rpcService;
    /**
     * One state shared by all callers, so hasDataStateChanged ignores callerId and modelKey.
     */
    private CacheState cacheState;

    public ExternalStorageLocationDataModel(XssuiServiceAsync rpcService) {
      this.rpcService = rpcService;
      this.cacheState = new CacheState();
      storageIdToNameMap = new HashMap<>();
    }

    @Override
    public void sendInternalRequest(String requestContext, AsyncCallback<List<ExternalStorageLocation>> methodAsyncCallback) {
      Preconditions.checkNotNull(requestContext,
        "Error: (ExternalStorageLocationDataModel) sendInternalRequest method got an EMPTY request");
      // The request string is checked but not forwarded; the RPC takes only the callback.
      rpcService.getExternalStorageLocation(methodAsyncCallback);
    }

    @Override
    public boolean keysAreEqual(String requestContext1, String requestContext2) {
      Preconditions.checkArgument(requestContext1.equals(requestContext2));
      // we only have a single key, so we just always assume it's equal.
      return true;
    }

    @Override
    public boolean hasDataStateChanged(String callerId, String modelKey) {
      return cacheState.hasChanged();
    }

    @Nullable
    public String getStorageName(String storageId) {
      return storageIdToNameMap.get(storageId);
    }

    public Set<String> getStorageIds() {
      // A live view of the map's keys that changes on each reload.
      return storageIdToNameMap.keySet();
    }

    @Override
    protected void onDataAvailable(List<ExternalStorageLocation> result, String requestContext) {
      // Cleared before the null check, so a null result leaves no names and pushes 0.
      storageIdToNameMap.clear();
      if (result == null) {
        cacheState.push(0);
        return;
      }
      // Starting at 1, each ID folds in as h*31 + id.hashCode() through hashForJS, so the value
      // depends on the IDs and their order but not on the names. For example, the single ID "a"
      // gives 31 + 97 = 128.
      Hasher hasher = new Hasher();
      for (ExternalStorageLocation storageLocation : result) {
        storageIdToNameMap.put(storageLocation.getId(), storageLocation.getName());
        hasher.includeHashOf(storageLocation.getId());
      }
      cacheState.push(hasher.getHashCode());
    }

  }

  @Inject
  public ExternalStorageLocationDataCache(XssuiServiceAsync rpcService) {
    super(new ExternalStorageLocationDataModel(rpcService));
    this.rpcService = rpcService;
  }
  
  @Override
  public boolean hasDataStateChanged(String callerId, String modelKey) {
    return ((ExternalStorageLocationDataModel) dataModel).hasDataStateChanged(callerId, modelKey);
  }

  public void deleteConfiguration(List<String> configurationIds, AsyncCallback<Void> callback) {
    // A null or empty list returns without invalidating or calling the server.
    if (configurationIds == null || configurationIds.isEmpty()) {
      return;
    }
    invalidateCache();
    // Each ID gets its own RPC carrying the same callback. The cache is invalidated before any
    // delete is sent.
    for (String configId : configurationIds) {
      rpcService.deleteConfiguration(ConfigurationType.EXTERNAL_STORAGE_LOCATION, configId, callback);
    }
  }
  
  @Override
  public String getStorageName(String storageId) {
    return ((ExternalStorageLocationDataModel) dataModel).getStorageName(storageId);
  }

  public Set<String> getStorageIds() {
    return ((ExternalStorageLocationDataModel) dataModel).getStorageIds();
  }
  
}
