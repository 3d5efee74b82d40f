package com.peldavik.common.device;

/** One periodic run of the {@link DeviceInspector}. */
class InspectTask implements Runnable {

    private final DeviceInspector inspector;

    /**
     * Holds no state; each run calls runInspection once.
     */
    InspectTask(DeviceInspector inspector) {
        this.inspector = inspector;
    }

    @Override
    public void run() {
        inspector.runInspection();
    }
}
