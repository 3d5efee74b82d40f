/*
 * Response callback for a notification RPC to another keystore replica. It reads the response only
 * to surface a PBRPCException, which is logged at info level and otherwise ignored.
 */
package com.peldavik.registry.keystore;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;

class KeystoreNotifier implements ResponseCallback {

    final KeyStoreManager keystore;

    KeystoreNotifier(KeyStoreManager keystore) {
        this.keystore = keystore;
    }

    @Override
    public void handleResponse(RpcControl pbrpcResult) {
        try {
            pbrpcResult.getResponse();
        } catch (PBRPCException ex) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Could not send notification to unlock other keystore replica: %s", ex);
        }
    }
}
