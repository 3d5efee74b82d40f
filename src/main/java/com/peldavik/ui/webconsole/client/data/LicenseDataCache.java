/*
 * Fetches the license over RPC for the shared cache base class and keeps it on the client. The
 * data model only issues the request and compares keys.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.configs.License;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class delivers the license information and maintains them on the client side.
 *
 */
@Singleton
public class LicenseDataCache extends DataModelCache<String, License> {

    /**
     * This the data model that is the actual interface for the XSSUI-Service
     */
    private static class LicenseDataModel extends AbstractDataModel<String, License> {

        private final CacheStateMap cacheStateMap;

        private XssuiServiceAsync rpcService;

        public LicenseDataModel(XssuiServiceAsync rpcService) {
            this.rpcService = rpcService;
            this.cacheStateMap = new CacheStateMap();
        }

        @Override
        public void sendInternalRequest(String request, AsyncCallback<License> callback) {
            // The request string is only checked for null and is not sent, because getLicense
            // takes just the callback.
            Preconditions.checkNotNull(request, "Error: (LicenseDataModel) sendInternalRequest method "
                    + "got an EMPTY request");
            rpcService.getLicense(callback);
        }

        @Override
        public boolean keysAreEqual(String currentRequest, String newRequest) {
            // Equal strings return true. Unequal ones throw IllegalArgumentException, and a null
            // current key throws NullPointerException.
            Preconditions.checkArgument(currentRequest.equals(newRequest));
            return true;
        }

    }

    @Inject
    public LicenseDataCache(XssuiServiceAsync rpcService) {
        super(new LicenseDataModel(rpcService));
    }

}
