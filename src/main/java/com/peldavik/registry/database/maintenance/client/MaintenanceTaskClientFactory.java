/*
 * Picks a MaintenanceTaskService implementation from the RPC target id. Registry targets are
 * served in-process by RegistryTaskClient through the StatusComponentWrapper. Volume targets get
 * an RpcTaskClient that holds the volume's client and the volume registry. Any other target gets
 * an RpcTaskClient with a generic client and no volume registry.
 */
package com.peldavik.registry.database.maintenance.client;

import com.google.common.base.Strings;
import com.peldavik.common.lookup.MaintenanceFactory;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.maintenance.StatusComponentWrapper;
import com.peldavik.registry.certificate.VolumeRegistryService;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetType;

import java.util.concurrent.Executor;

public class MaintenanceTaskClientFactory {
  private final MaintenanceFactory clientFactory;
  private final StatusComponentWrapper registryClient;
  private final VolumeRegistryService volumeRegistry;
  private final Executor executor;

  public MaintenanceTaskClientFactory(StatusComponentWrapper registryClient, MaintenanceFactory clientFactory,
      VolumeRegistryService volumeRegistry, Executor executor) {
    this.registryClient = registryClient;
    this.clientFactory = clientFactory;
    this.volumeRegistry = volumeRegistry;
    this.executor = executor;
  }

  public MaintenanceTaskService createTaskClient(String targetId) {
    // Only enforced when assertions are enabled; otherwise a null or empty id falls through to the
    // target-type checks.
    assert !Strings.isNullOrEmpty(targetId) : "Not a valid RPC target UUID.";
    if (RpcTargets.hasTargetType(targetId, TargetType.REGISTRY)) {
      return new RegistryTaskClient(targetId, registryClient);
    } else if (RpcTargets.hasTargetType(targetId, TargetType.VOLUME)) {
      return new RpcTaskClient(targetId,
          clientFactory.getClientForVolume(new VolumeId(RpcTargets.stripTargetPrefix(targetId))), volumeRegistry,
          executor);
    } else {
      return new RpcTaskClient(targetId, clientFactory.getClient(targetId), executor);
    }
  }
}
