package com.peldavik.statusserver;

import com.peldavik.flease.FleaseService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The lease services of the local devices, registered by each device once it is up; its status
 * page lists every device's lease cells with their state.
 */
public class DeviceStatusRegistry extends StatusPage {

    /**
     * Sorted by target, so devices are listed in name order. Both collections are concurrent
     * because registration, offline reports and rendering can run on different threads.
     */
    private final Map<String, FleaseService> devices = new ConcurrentSkipListMap<>();
    /** Devices that went offline since they registered; listed without leases. */
    private final Set<String> offlineDevices = new ConcurrentSkipListSet<>();

    public void registerDevice(String deviceTarget, FleaseService leaseService) {
        // Removed from the offline set before it is stored, so a device that comes back is listed
        // with its leases and not as offline.
        offlineDevices.remove(deviceTarget);
        devices.put(deviceTarget, leaseService);
    }

    /** The device went offline: its lease service is no longer asked. */
    public void recordOffline(String deviceTarget) {
        // Only a registered device becomes offline. An unknown or already offline target leaves
        // both collections unchanged.
        if (devices.remove(deviceTarget) != null) {
            offlineDevices.add(deviceTarget);
        }
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        StringBuilder html = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(html, getTitle());
        for (Map.Entry<String, FleaseService> entry : devices.entrySet()) {
            html.append("<h2>Device ").append(entry.getKey()).append(" (")
                    .append(entry.getValue().getLeaseCount()).append(" leases)</h2>");
            try {
                // Taken on the device's flease thread; blocks until it is there.
                html.append(HtmlTable.formatMap(entry.getValue().snapshotLeases(), false));
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the interrupt becomes an IOException.
                // render then throws and no page is sent.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted while taking the lease snapshot");
            }
        }
        // Offline devices are listed after all online ones and show no lease table.
        for (String deviceTarget : offlineDevices) {
            html.append("<h2>Device ").append(deviceTarget).append(" (offline)</h2>");
        }
        StatusPageTemplate.renderFooter(html);
        StatusPageTemplate.sendHtmlOrTextResponse(response, html.toString());
    }

    @Override
    public String getTitle() {
        return "Device Leases";
    }

    @Override
    public String getPath() {
        return "/device_leases";
    }
}
