/*
 * Reads the NFS configuration over RPC through the shared cache base class. The data model checks
 * the request key for null and calls getNfsConfig with only the callback.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.configs.NfsConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NfsConfigDataCache extends DataModelCache<String, NfsConfig> {


    private static class NfsConfigDataModel extends AbstractDataModel<String, NfsConfig> {

        private final XssuiServiceAsync rpcService;

        public NfsConfigDataModel(XssuiServiceAsync rpcService) {
            this.rpcService = rpcService;
        }

        @Override
        public void sendInternalRequest(String request, AsyncCallback<NfsConfig> callback) {
            Preconditions.checkNotNull(request, "Error: (VirtualIpConfigDataModel) sendInternalRequest "
                                                + "method got an EMPTY request");
            rpcService.getNfsConfig(callback);
        }

        @Override
        public boolean keysAreEqual(String currentRequest, String newRequest) {
            // Returns true only for equal keys. Unequal strings throw IllegalArgumentException,
            // and a null current key throws NullPointerException.
            Preconditions.checkArgument(currentRequest.equals(newRequest));
            return true;
        }

    }

    private final XssuiServiceAsync rpcService;

    @Inject
    public NfsConfigDataCache(XssuiServiceAsync rpcService) {
        // The same service instance goes to the data model and to this class's own field.
        super(new NfsConfigDataModel(rpcService));
        this.rpcService = rpcService;
    }
}
