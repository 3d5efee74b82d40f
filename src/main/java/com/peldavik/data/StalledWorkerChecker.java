/*
 * Checks for stalled worker threads once per run, then asks each registered StorageDevice to check
 * its own stalls. If threads were found stalled, it also reports each device's prefixed name to
 * the registry endpoint. The global check and each device's work sit in their own try blocks, with
 * any Throwable passed to FatalErrorHandler. If stalls were found and the shutdownOnStall flag is
 * set, it finally hands FatalErrorHandler a new Throwable.
 */
package com.peldavik.data;

import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.StalledThreadDetector;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRTYPES;

import java.util.Collection;

class StalledWorkerChecker implements Runnable {
    final DataService2 service;

    StalledWorkerChecker(DataService2 service) {
        this.service = service;
    }

    @Override
    public void run() {
        boolean stalledThreads = false;
        try {
            // Thread stall detection is not tied to any device, so it runs once before the loop.
            stalledThreads = StalledThreadDetector.checkStalledThreads();
        } catch (Throwable ex) {
            FatalErrorHandler.handle(ex);
        }
        for (StorageDevice d : (Collection<StorageDevice>) service.devices.values()) {
            try {
                d.checkStalls();
                // The thread check gives one global flag and does not name a device, so when it is
                // set every device in the map is reported.
                if (stalledThreads) {
                    assert (d.getConfig().getType() == DIRTYPES.ServiceOrDeviceType.DATA_DEVICE);
                    // report the stalled device to the registry
                    service.rpcEndpoint.reportStall(d.getConfig().getPrefixedName());
                }
            } catch (Throwable ex) {
                FatalErrorHandler.handle(ex);
            }
        }
        // The flag is read on every run, so a change to it takes effect on the next run.
        if (stalledThreads && DataService2.shutdownOnStall.get()) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Detected that a (broken) device stalls all its worker threads, shutting down service for restart");
            FatalErrorHandler.handle(new Throwable("All threads of one executor stalled"));
        }
    }
}
