package com.peldavik.data.copy;

import com.peldavik.client.ClientConnection;
import com.peldavik.client.JniClientAdapter;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.SslRole;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.rpc.RetryOptions.RetryBehavior;

/**
 * Creates the embedded clients the copy worker reads and writes files with: one of this service's
 * own cluster when a location names no registries, else one of the cluster the location names
 * (with the location's TLS certificates).
 */
class PooledClient {

  private final ClientConnection parentConn;

  PooledClient(ClientConnection parentConn) {
    this.parentConn = parentConn;
  }

  JniClientAdapter create(COPYWORKER.CopyLocationPeldavik location) {
    // No registries: the client belongs to this service's own cluster and retries without limit.
    if (location.getRegistryCount() == 0) {
      return parentConn.createClient(RetryBehavior.INFINITELY);
    }
    // TLS material comes only from the location; own-cluster clients never use it.
    SslOptions ssl = SslOptions.create(location.getCertificateCa(), location.getCertificatePkcs12(),
        location.getCertificateCert(), location.getCertificateKey(), SslRole.CLIENT);
    // A client of another cluster is built from the location's registry list and certificates.
    return parentConn.createAdapter("copy", location.getRegistryList(), ssl);
  }
}
