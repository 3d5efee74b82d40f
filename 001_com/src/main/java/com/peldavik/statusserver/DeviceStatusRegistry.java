package com.peldavik.statusserver;

import com.peldavik.flease.FleaseService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The lease services of the local devices, registered by each device once it is up; its status
 * page lists every device's lease cells with their state.
 */
public class DeviceStatusRegistry extends StatusPage {

    private final Map<String, FleaseService> devices = new ConcurrentSkipListMap<>();

    public void registerDevice(String deviceTarget, FleaseService leaseService) {
        devices.put(deviceTarget, leaseService);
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
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted while taking the lease snapshot");
            }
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
