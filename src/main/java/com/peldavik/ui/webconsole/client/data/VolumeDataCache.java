/*
 * Fetches the volume list over RPC for a GetVolumeRequest and indexes it by UUID, alongside flat
 * sets of volume and bucket names. On each response, the model clears and rebuilds all three
 * indexes, then pushes a hash of the UUID key set into a CacheState. hasDataStateChanged reads
 * only that CacheState. The outer cache casts dataModel back to the model for each call. Getters
 * hand out the model's live collections, so callers see later rebuilds, and any change a caller
 * makes alters the cache itself.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.volumes.GetVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VolumeDataCache extends DataModelCache<GetVolumeRequest,
    List<VolumeDescriptor>> implements VolumeRepository,
    HasMaintainableDataState {

  private static class VolumeDataModel
      extends AbstractDataModel<GetVolumeRequest, List<VolumeDescriptor>>
      implements HasMaintainableDataState {

    private final XssuiServiceAsync rpcService;
    private final Map<String, VolumeDescriptor> volumeByUuidMap;
    private final Set<String> volumeNameSet;
    private final Set<String> bucketNameSet;
    private final CacheState cacheState;

    public VolumeDataModel(XssuiServiceAsync rpcService) {
      this.rpcService = rpcService;
      this.cacheState = new CacheState();
      this.volumeByUuidMap = new HashMap<>();
      this.volumeNameSet = new HashSet<>();
      this.bucketNameSet = new HashSet<>();
    }

    /**
     * Custom implementation of sendInternalRequest method.
     *
     * @param req - custom request implementation, which transports various
     *            parameters associated with the request.
     */
    @Override
    public void sendInternalRequest(
        GetVolumeRequest req,
        AsyncCallback<List<VolumeDescriptor>> callback) {
      Preconditions.checkNotNull(req, "Error: DeviceDataCache sendInternalRequest method got an EMPTY request");
      // The request object is passed to getVolumeList unchanged.
      rpcService.getVolumeList(req, callback);
    }

    /**
     * Check if two the incoming caller requests are equal.
     * Prevent the request from sending again to server.
     */
    @Override
    public boolean keysAreEqual(GetVolumeRequest requestKey,
        GetVolumeRequest cacheKey) {
      Preconditions.checkNotNull(requestKey);
      Preconditions.checkNotNull(cacheKey);
      // Whether cached data can serve a caller depends on GetVolumeRequest.equals.
      return requestKey.equals(cacheKey);
    }

    @Override
    public boolean hasDataStateChanged(String previousCacheState,
        String currentCacheState) {
      // Both string arguments are ignored; the answer depends only on what onDataAvailable has
      // pushed into cacheState.
      return cacheState.hasChanged();
    }

    /**
     * After having received a successful server response in the onSuccess
     * method of response callback object, call onDataAvailable to update
     * the cached instance.
     *
     * Overwriting the {@link AbstractDataModel#onDataAvailable} method
     * in order to perform some custom caching logic.
     *
     * Filter/ Map the data, limit its state to what it actually
     * needs to hold.
     */
    @Override
    protected void onDataAvailable(List<VolumeDescriptor> volumeDescriptors,
        String cacheKey) {
      // Clearing happens before the null check, so a null response empties every index, and no new
      // state is pushed for it.
      volumeByUuidMap.clear();
      volumeNameSet.clear();
      bucketNameSet.clear();

      if (volumeDescriptors == null) return;

      for (VolumeDescriptor volumeDescriptor : volumeDescriptors) {
        // A repeated UUID keeps the last descriptor, and equal names are stored once, so two
        // volumes sharing a name add one entry.
        volumeByUuidMap.put(volumeDescriptor.getUuid(), volumeDescriptor);
        volumeNameSet.add(volumeDescriptor.getVolumeName());
        // Null and empty bucket lists are skipped, and bucket names from all volumes merge into
        // one set without duplicates.
        if (volumeDescriptor.getBucketNames() != null
            && !volumeDescriptor.getBucketNames().isEmpty()) {
          bucketNameSet.addAll(volumeDescriptor.getBucketNames());
        }
      }
      // By the Set.hashCode contract, this value is the sum of the UUID hashes. It therefore
      // changes with the set of UUIDs but not with their order, names or buckets; renaming a
      // volume pushes the same value.
      cacheState.push(volumeByUuidMap.keySet().hashCode());
    }

    Map<String, VolumeDescriptor> getDataMap() {
      // Returns the live map, not a copy.
      return volumeByUuidMap;
    }

    Set<String> getVolumeUuidSet() {
      // The key set is a view backed by the map, so it follows each rebuild.
      return volumeByUuidMap.keySet();
    }

    Set<String> getVolumeNames() {
      return volumeNameSet;
    }

    Set<String> getBucketNames() {
      return bucketNameSet;
    }

    public String getVolumeNameByUuid(String uuid) {
      final VolumeDescriptor vol = volumeByUuidMap.get(uuid);
      // Returns null for a UUID absent from the last response.
      return vol != null ? vol.getVolumeName() : null;
    }
  }

  @Inject
  public VolumeDataCache(XssuiServiceAsync rpcService) {
    super(new VolumeDataModel(rpcService));
  }

  @Override
  public boolean hasDataStateChanged(String previousCacheState,
      String currentCacheState) {
    return ((VolumeDataModel)dataModel).hasDataStateChanged(
        previousCacheState, currentCacheState);
  }

  public Map<String, VolumeDescriptor> getDataMap() {
    return ((VolumeDataModel)dataModel).getDataMap();
  }

  @Override
  public Set<String> getVolumeUuids() {
    return ((VolumeDataModel)dataModel).getVolumeUuidSet();
  }

  @Override
  public Set<String> getVolumeNames() {
    return ((VolumeDataModel)dataModel).getVolumeNames();
  }

  @Nullable @Override
  public String getVolumeNameByUuid(String uuid) {
    return ((VolumeDataModel)dataModel).getVolumeNameByUuid(uuid);
  }

  @Override
  public Collection<String> getBucketNames() {
    return ((VolumeDataModel)dataModel).getBucketNames();
  }
}
