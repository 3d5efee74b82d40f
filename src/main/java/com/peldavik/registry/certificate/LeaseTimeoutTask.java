/*
 * Holds one virtual IP and the gateway that owned it; when the timer wheel fires the task, it
 * hands them and the fire time to VirtualIpService.handleLeaseTimeout.
 */
package com.peldavik.registry.certificate;

import com.peldavik.foundation.concurrent.Timer2;

class LeaseTimeoutTask extends Timer2 {
  final String virtualIp;
  final String owner;
  final VirtualIpService service;

  LeaseTimeoutTask(VirtualIpService service, String virtualIp, String gatewayServiceIdentity) {
    this.service = service;
    this.virtualIp = virtualIp;
    this.owner = gatewayServiceIdentity;
  }

  @Override
  public void fire(long now) {
    service.handleLeaseTimeout(virtualIp, owner, now);
  }
}
