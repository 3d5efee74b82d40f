/*
 * Caches the certificate signing request list, which is fetched with a parameterless RPC. The
 * String request key only has to be non-null, and every key is treated as the same request.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CsrConfigDataCache extends DataModelCache<String, List<CertificateSigningRequest>> {
  private final XssuiServiceAsync rpcService;

  private static class CsrConfigDataModel extends
      AbstractDataModel<String, List<CertificateSigningRequest>> {

    private final XssuiServiceAsync rpcService;

    public CsrConfigDataModel(XssuiServiceAsync rpcService) {
      this.rpcService = rpcService;
    }

    @Override
    public void sendInternalRequest(String request,
        final AsyncCallback<List<CertificateSigningRequest>> callback) {

      // The request text is never passed to getCsrList; only a null value is rejected here.
      Preconditions.checkNotNull(request, "Error: (CsrConfigDataModel) sendInternalRequest method "
          + "got an EMPTY request");
      rpcService.getCsrList(callback);
    }

    /**
     * checkArgument throws IllegalArgumentException when the two keys differ, so true is the only
     * value this method returns.
     */
    @Override
    public boolean keysAreEqual(String request, String otherRequest) {
      // The request is never set, hence it will always be the same.
      Preconditions.checkArgument(request.equals(otherRequest));
      return true;
    }
  }

  @Inject
  public CsrConfigDataCache(XssuiServiceAsync rpcService) {
    super(new CsrConfigDataModel(rpcService));
    this.rpcService = rpcService;
  }
}
