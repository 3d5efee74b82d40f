/*
 * Reads the network configuration over RPC through the shared cache base class. It writes a new
 * configuration by first calling invalidateCache and then sending the configuration to the server
 * with the caller's callback.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.configs.NetworkConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkConfigDataCache extends DataModelCache<String, NetworkConfig> {

    private static class NetworkConfigDataModel extends AbstractDataModel<String, NetworkConfig> {

        private final XssuiServiceAsync rpcService;

        public NetworkConfigDataModel(XssuiServiceAsync rpcService) {
            this.rpcService = rpcService;
        }

        @Override
        public void sendInternalRequest(String request, AsyncCallback<NetworkConfig> callback) {
            // The request value is only checked for null and is not forwarded to getNetworkConfig.
            Preconditions.checkNotNull(request, "Error: (NetworkConfigDataModel) sendInternalRequest "
                                               + "method got an EMPTY request");
            rpcService.getNetworkConfig(callback);
        }

        @Override
        public boolean keysAreEqual(String currentRequest, String newRequest) {
            // Returns true only for equal keys. Any other pair throws IllegalArgumentException.
            Preconditions.checkArgument(currentRequest.equals(newRequest));
            return true;
        }
    }

    private final XssuiServiceAsync rpcService;

    @Inject
    public NetworkConfigDataCache(XssuiServiceAsync rpcService) {
        super(new NetworkConfigDataModel(rpcService));
        this.rpcService = rpcService;
    }

    public void setConfiguration(NetworkConfig config, AsyncCallback<Void> callback) {
        // invalidateCache runs before the RPC is issued rather than in its callback, so it happens
        // whether or not the write later succeeds.
        invalidateCache();
        rpcService.setNetworkConfig(config, callback);
    }

}
