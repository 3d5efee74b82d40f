package com.peldavik.data.copy;

import com.peldavik.client.ClientContext;
import com.peldavik.client.JniClientAdapter;
import com.peldavik.proto.COPYWORKER;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The embedded clients of the copy worker, one per cluster (registries and certificates of a
 * location), kept for later copies; each copy gets a context with its location's credentials.
 */
public class ClientPool {

  private final PooledClient factory;
  private final Map<List<Object>, JniClientAdapter> clients = new ConcurrentHashMap<>();

  ClientPool(PooledClient factory) {
    this.factory = factory;
  }

  public ClientContext clientFor(COPYWORKER.CopyLocation location) {
    COPYWORKER.CopyLocationPeldavik peldavik = location.getLocationPeldavik();
    // The key holds the registries and certificates only, not the user credentials, so users of
    // the same cluster share one client. Lists compare by their elements, so equal settings find
    // the same client.
    List<Object> key = List.of(peldavik.getRegistryList(), peldavik.getCertificateCa(),
        peldavik.getCertificatePkcs12(), peldavik.getCertificateCert(), peldavik.getCertificateKey());
    // computeIfAbsent on the concurrent map creates at most one client per key, even when copies
    // to a new cluster start at the same time.
    JniClientAdapter adapter = clients.computeIfAbsent(key, k -> factory.create(peldavik));
    // Every call returns a new context, so the credentials of one copy do not carry over to
    // another copy sharing the client.
    return new ClientContext(adapter).withCredentials(peldavik.getUserCredentials());
  }

  /**
   * Clients are never removed, so this counts every cluster seen since start.
   */
  public int getActiveClientCount() {
    return clients.size();
  }
}
