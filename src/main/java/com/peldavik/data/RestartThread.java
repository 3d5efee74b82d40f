/*
 * A named thread that, when run, asks the given DataService2 to remove the device with the stored
 * id.
 */
package com.peldavik.data;

class RestartThread extends Thread {

    final DataService2 service;
    final Long deviceId;

    RestartThread(DataService2 service, String name, Long deviceId) {
        super(name);
        this.service = service;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        service.removeDevice(deviceId);
    }
}
