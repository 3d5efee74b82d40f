/*
 * Handles the asynchronous reply to a getClusters poll of one remote cluster. It hands the
 * returned cluster list to FederationService.markLocal, together with the UUID the remote reports
 * for itself. If reading the response fails, the failure is logged at info level with the polled
 * cluster's UUID, and nothing is stored.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.FEDERATION;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.FEDERATION.GetClustersResponse;
import com.peldavik.proto.FEDERATION.RemoteClusterConfiguration;

import java.io.IOException;

class ClusterPollCallback implements ResponseCallback {
    final FEDERATION.RemoteClusterConfiguration configuration;
    final FederationService owner;

    ClusterPollCallback(FederationService owner,
            FEDERATION.RemoteClusterConfiguration configuration) {
        this.owner = owner;
        this.configuration = configuration;
    }

    @Override
    public void handleResponse(RpcControl rpcControl) {
        try {
            FEDERATION.GetClustersResponse response = (FEDERATION.GetClustersResponse) rpcControl
                    .getResponse();
            // Only the responder's own entry, whose UUID matches getThisClusterUuid, is saved with
            // the local flag set.
            owner.markLocal(response.getClusterList(),
                    response.getThisClusterUuid());
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Error while polling remote cluster %s: %s",
                    configuration.getUuid(), e.getMessage());
        }
    }
}
