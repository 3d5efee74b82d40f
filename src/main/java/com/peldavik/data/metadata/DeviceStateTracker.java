/*
 * Keeps the folder of each started device, keyed by device id, and serves them as a status page.
 * addDevice and removeDevice change the shared map while render walks it. Each render stats every
 * device anew, so the page shows the current used bytes, total bytes and file count.
 */
package com.peldavik.data.metadata;

import com.peldavik.bridge.DeviceStat;
import com.peldavik.statusserver.HtmlTable;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;
import com.peldavik.util.UnitFormatter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The folders of the started devices; its status page shows each device's folder with the space
 * and files used on its file system.
 */
public class DeviceStateTracker extends StatusPage {
    /**
     * A concurrent sorted map, so devices may be added or removed while a page renders, and rows
     * come out in ascending device id.
     */
    private final Map<Long, DeviceDirectory> devices = new ConcurrentSkipListMap<>();

    public void addDevice(long deviceId, DeviceDirectory directory) {
        // Adding an id that is already present replaces its directory.
        devices.put(deviceId, directory);
    }

    public void removeDevice(long deviceId) {
        devices.remove(deviceId);
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder sb = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(sb, getTitle());
        // Keeps the rows in iteration order, that is ascending device id.
        Map<String, String> rows = new LinkedHashMap<>();
        for (Map.Entry<Long, DeviceDirectory> entry : devices.entrySet()) {
            DeviceDirectory directory = entry.getValue();
            String state;
            // A device whose stat fails gets the error text as its row, so one failing device does
            // not stop the page.
            try {
                DeviceStat stat = directory.stat();
                state = UnitFormatter.formatBinaryBytes(directory.usedBytes(stat)) + " used of "
                        + UnitFormatter.formatBinaryBytes(stat.totalBytes) + ", "
                        + directory.fileCount(stat) + " files";
            } catch (IOException e) {
                state = "cannot stat: " + e.getMessage();
            }
            // Each row is labelled with the device id and its folder path.
            rows.put(entry.getKey() + " (" + directory.getPaths() + ")", state);
        }
        sb.append(HtmlTable.formatMap(rows, false));
        StatusPageTemplate.renderFooter(sb);
        StatusPageTemplate.sendHtmlOrTextResponse(response, sb.toString());
    }

    @Override
    public String getTitle() {
        return "Device Folders";
    }

    @Override
    public String getPath() {
        return "/devicefolders";
    }
}
