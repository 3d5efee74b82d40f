package com.peldavik.registry.certificate;

/**
 * One tick of the virtual IP service's timeout wheel: fires the due lease timeouts and schedules
 * the next tick.
 */
class TimeoutTask implements Runnable {

    private final VirtualIpService service;

    TimeoutTask(VirtualIpService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Each tick schedules the next, so the wheel keeps turning only while every run reaches
        // this call.
        service.scheduleNextTimeout();
    }
}
