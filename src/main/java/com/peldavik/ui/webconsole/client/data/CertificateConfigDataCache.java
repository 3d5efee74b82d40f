/*
 * Caches the server's certificate records keyed by fingerprint and keeps one change flag for the
 * whole set. Requests go through the base class's queuing and fetch the full list every time. Each
 * response replaces the map and pushes a hash of all fingerprints into a single CacheState.
 * hasDataStateChanged reports that flag whatever arguments it receives, and getCompleteDataMap
 * exposes the map itself.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.certificates.CertificateRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CertificateConfigDataCache extends DataModelCache<String, List<CertificateRecord>> implements HasMaintainableDataState {
  private static class CertificateConfigDataModel extends AbstractDataModel<String, List<CertificateRecord>> implements HasMaintainableDataState {
    /**
     * Keyed by fingerprint; when a response has several records with the same fingerprint, only
     * the last one is kept.
     */
    private final Map<String, CertificateRecord> dataMap;
    private final XssuiServiceAsync rpcService;
    private final CacheState cacheState;

    public CertificateConfigDataModel(XssuiServiceAsync rpcService) {
      this.rpcService = rpcService;
      cacheState = new CacheState();
      dataMap = new HashMap<>();
    }

    @Override
    public void sendInternalRequest(String requestParams, AsyncCallback<List<CertificateRecord>> respCallback) {
      // The request string is only null-checked; the RPC takes no parameters, so every request
      // fetches the same full list.
      Preconditions.checkNotNull(requestParams, "Error: (CertificateConfigDataModel) sendInternalRequest method got an EMPTY request");
      rpcService.getCertificates(respCallback);
    }

    /**
     * The base class checks each new request against the pending one, so a different string throws
     * IllegalArgumentException here instead of being queued.
     */
    @Override
    public boolean keysAreEqual(String requestParams1, String requestParams2) {
      // Since one instance of this class can only support retrieving the same set of data, the
      // requests are expected to be equal and the keys are always considered equal.
      Preconditions.checkArgument(requestParams1.equals(requestParams2));
      return true;
    }

    @Override
    public boolean hasDataStateChanged(String cacheDescriptor, String identifier) {
      return cacheState.hasChanged();
    }

    @Override
    protected void onDataAvailable(List<CertificateRecord> certificates, String callerId) {
      // The map is cleared before the null check. A null response therefore empties the map but
      // pushes no hash, leaving hasDataStateChanged with its previous answer.
      dataMap.clear();
      if (certificates == null) {
        return;
      }

      // The hash covers fingerprints only, so a record edited under the same fingerprint does not
      // count as a change.
      Hasher hasher = new Hasher();
      for (CertificateRecord cert : certificates) {
        hasher.includeHashOf(cert.getFingerprint());
        dataMap.put(cert.getFingerprint(), cert);
      }

      cacheState.push(hasher.getHashCode());
    }

    /**
     * Returns the live map, which each response clears and refills.
     */
    public Map<String, CertificateRecord> getCompleteDataMap() {
      return dataMap;
    }
  }

  @Inject
  public CertificateConfigDataCache(XssuiServiceAsync rpcService) {
    super(new CertificateConfigDataModel(rpcService));
  }

  @Override
  public boolean hasDataStateChanged(String cacheDescriptor, String identifier) {
    return ((CertificateConfigDataModel)dataModel).hasDataStateChanged(cacheDescriptor, identifier);
  }

  public Map<String, CertificateRecord> getCompleteDataMap() {
    return ((CertificateConfigDataModel)dataModel).getCompleteDataMap();
  }
}
