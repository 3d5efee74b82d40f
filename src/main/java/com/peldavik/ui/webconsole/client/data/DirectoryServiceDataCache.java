/*
 * Caches the single string returned by rpcService.getDirectoryServiceAddress, through a model that
 * treats every request as the same key.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DirectoryServiceDataCache extends DataModelCache<String, String> {

  public static class DirectoryServiceModel extends AbstractDataModel<String, String> {

    private final XssuiServiceAsync rpcService;

    public DirectoryServiceModel(XssuiServiceAsync rpcService) {
      this.rpcService = rpcService;
    }

    @Override
    public void sendInternalRequest(String requestContext, AsyncCallback<String> methodAsyncCallback) {
      // The request string is only checked for null; it is not sent, since the RPC takes just the
      // callback.
      Preconditions.checkNotNull(requestContext,
        "Error: (DirectoryServiceModel) sendInternalRequest method got an EMPTY request");
      rpcService.getDirectoryServiceAddress(methodAsyncCallback);
    }

    @Override
    public boolean keysAreEqual(String requestContext1, String requestContext2) {
      // Keys that differ throw IllegalArgumentException, and a null first key throws
      // NullPointerException, so true comes back only for equal strings.
      Preconditions.checkArgument(requestContext1.equals(requestContext2));
      // we only have a single key, so we just always assume it's equal.
      return true;
    }

  }

  @Inject
  public DirectoryServiceDataCache(XssuiServiceAsync rpcService) {
    super(new DirectoryServiceModel(rpcService));
  }

}
