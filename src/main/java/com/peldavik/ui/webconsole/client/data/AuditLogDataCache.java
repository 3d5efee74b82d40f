/*
 * Fetches the audit log for a request through the base class's queuing and keeps a single change
 * flag for the result. Each response is reduced to a hash of its event fingerprints and pushed
 * into one CacheState. hasDataStateChanged reports that flag whatever caller or descriptor it is
 * given. The events themselves reach callers only through their callbacks, because this cache
 * stores none of them.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.events.AuditLogRequest;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuditLogDataCache extends DataModelCache<AuditLogRequest, List<AuditEvent>> implements HasMaintainableDataState {
  private static class AuditLogDataModel extends AbstractDataModel<AuditLogRequest, List<AuditEvent>> implements HasMaintainableDataState {
    private final XssuiServiceAsync rpcService;
    private final CacheState cacheState;

    public AuditLogDataModel(XssuiServiceAsync rpcService) {
      this.rpcService = rpcService;
      cacheState = new CacheState();
    }

    @Override
    public void sendInternalRequest(AuditLogRequest request,
        AsyncCallback<List<AuditEvent>> respCallback) {
      Preconditions.checkNotNull(request, "Error: (ClientDataCache) sendInternalRequest method got an EMPTY request");
      rpcService.getAuditLog(request, respCallback);
    }

    /**
     * If a request is not equal to the pending one, the base class cancels all pending callbacks
     * before sending the new request.
     */
    @Override
    public boolean keysAreEqual(AuditLogRequest requestParams1, AuditLogRequest requestParams2) {
      Preconditions.checkNotNull(requestParams1);
      Preconditions.checkNotNull(requestParams2);
      return requestParams1.equals(requestParams2);
    }

    @Override
    public boolean hasDataStateChanged(String cacheDescriptor, String identifier) {
      // This model does not discriminate 'cacheDescriptor' and 'identifier', in the sense that
      // there is only ever one value. Please refer to 'CacheStateMap' for a different implementation
      // that does discriminate these fields.
      return cacheState.hasChanged();
    }

    /**
     * The second argument is the caller id supplied by the base class. A null result returns
     * without pushing, so the change flag keeps its previous answer.
     */
    @Override
    protected void onDataAvailable(List<AuditEvent> resultSet, String cacheDescriptor) {
      if (resultSet == null) {
        return;
      }

      // Only event-key fingerprints enter the hash. A response whose events keep the same
      // fingerprints therefore reports no change.
      Hasher hasher = new Hasher();
      for (AuditEvent auditEvent : resultSet) {
        hasher.includeHashOf(auditEvent.getEventKey().getFingerprint());
      }

      cacheState.push(hasher.getHashCode());
    }
  }

  @Inject
  public AuditLogDataCache(XssuiServiceAsync rpcService) {
    super(new AuditLogDataModel(rpcService));
  }

  @Override
  public boolean hasDataStateChanged(String cacheDescriptor, String identifier) {
    return ((AuditLogDataModel)dataModel).hasDataStateChanged(cacheDescriptor, identifier);
  }
}
