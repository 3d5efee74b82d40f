/*
 * Scheduled after a lease timeout failed with a RETRY error; firing runs the same
 * handleLeaseTimeout path as a lease timeout, with the stored IP and owner.
 */
package com.peldavik.registry.certificate;

import com.peldavik.foundation.concurrent.Timer2;

class RetryTimeoutTask extends Timer2 {
  final String virtualIp;
  final String owner;
  final VirtualIpService service;

  RetryTimeoutTask(VirtualIpService service, String virtualIp, String gatewayServiceIdentity) {
    this.service = service;
    this.virtualIp = virtualIp;
    this.owner = gatewayServiceIdentity;
  }

  @Override
  public void fire(long now) {
    service.handleLeaseTimeout(virtualIp, owner, now);
  }
}
