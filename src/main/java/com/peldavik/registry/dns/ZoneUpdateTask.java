/*
 * Periodic job that DnsService.startDnsServer schedules; each run rebuilds the zone from the
 * service's current hostnames and domain, and a failed run is logged and retried next period.
 */
package com.peldavik.registry.dns;

import com.peldavik.foundation.logging.Logging;

import java.io.IOException;

class ZoneUpdateTask implements Runnable {
    final DnsService service;

    ZoneUpdateTask(DnsService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            service.updateZone(service.hostnames, service.domain);
        } catch (IOException ex) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Could not update DNS zone: %s", ex.toString());
        }
    }
}
