/*
 * Builds an HTML page about local storage devices from two sources. Device manager events, which
 * reach this object because the constructor registers it as a listener, keep two maps keyed by
 * device id: the directory of each device in use and its last registry status. On render those
 * maps are joined by id, and the inspector is queried directly for block devices, mount processes
 * and unformatted devices. The concurrent sorted maps let callbacks update them while a render
 * iterates, and keep rows ordered by device id.
 */
package com.peldavik.statusserver;

import com.peldavik.common.device.BlockDevice;
import com.peldavik.common.device.CheckAndMountDevice;
import com.peldavik.common.device.DeviceEventListener;
import com.peldavik.common.device.DeviceInspector;
import com.peldavik.common.device.DeviceManager;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.util.IsoTimestamp;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Status page of the local devices: the devices in use with their registry status (as the device
 * manager reports them), the block devices the inspector found, its mounts and unformatted
 * devices.
 */
public class DeviceStatusComponent extends StatusPage implements DeviceEventListener {

    /**
     * Read only during render; the block device, mount and unformatted sections all come straight
     * from it.
     */
    private final DeviceInspector inspector;
    /** Devices in use by id: directory and last registry status. */
    private final Map<Long, String> directories = new ConcurrentSkipListMap<>();
    /**
     * Kept apart from directories because a status can arrive for an id that has no directory, and
     * a device can be added without a status.
     */
    private final Map<Long, DIRDATAMODEL.StorageDevice.Status> statuses = new ConcurrentSkipListMap<>();

    public DeviceStatusComponent(DeviceInspector inspector, DeviceManager deviceManager) {
        this.inspector = inspector;
        deviceManager.addListener(this);
    }

    @Override
    public void onDeviceAdded(HardwareDevice device, DIRDATAMODEL.StorageDevice.Status status) {
        directories.put(device.getDeviceId(), device.getDirectory().getPath());
        // A null status leaves any status already stored for this id, so the row shows "unknown"
        // only if none was ever recorded.
        if (status != null) {
            statuses.put(device.getDeviceId(), status);
        }
    }

    @Override
    public void onDeviceStatusChanged(long deviceId, DIRDATAMODEL.StorageDevice.Status status) {
        // Stored even for an id with no directory; such a status is never shown, because render
        // walks only directories.
        statuses.put(deviceId, status);
    }

    @Override
    public void onDeviceRemoved(long deviceId) {
        directories.remove(deviceId);
        statuses.remove(deviceId);
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder html = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(html, getTitle());

        html.append("<h2>Devices in use</h2>\n<table class=\"mainTable\"><tr><th>device id</th><th>directory</th>"
                + "<th>registry status</th></tr>\n");
        for (Map.Entry<Long, String> entry : directories.entrySet()) {
            // A missing status prints "unknown"; each formatRow column count matches its header,
            // here 3.
            DIRDATAMODEL.StorageDevice.Status status = statuses.get(entry.getKey());
            html.append(HtmlTable.formatRow(Arrays.asList(entry.getKey().toString(), entry.getValue(),
                    status == null ? "unknown" : status.toString()), 3));
        }
        html.append("</table>\n");

        html.append("<h2>Block devices</h2>\n");
        html.append("Inspector initialized: ").append(inspector.isInitialized())
                .append(", last inspection: ").append(IsoTimestamp.getIsoTimestampWithSeconds(inspector.getLastInspectTime()))
                .append("<br>\n");
        html.append("<table class=\"mainTable\"><tr><th>name</th><th>type</th><th>model</th><th>serial</th>"
                + "<th>file system</th><th>error</th></tr>\n");
        for (BlockDevice device : inspector.getDevices().values()) {
            // The file system cell joins type and UUID with a space, and the error cell stays
            // empty unless the device reports an error.
            html.append(HtmlTable.formatRow(Arrays.asList(device.getDeviceName(), device.getDeviceTypeName(),
                    device.getModel(), device.getDeviceSerialNumber(),
                    device.getFsType() + " " + device.getFsUuid(),
                    device.hasError() ? device.getError() : ""), 6));
        }
        html.append("</table>\n");

        html.append("<h2>Mounts</h2>\n<table class=\"mainTable\"><tr><th>device</th><th>mount options</th>"
                + "<th>state</th></tr>\n");
        for (Map.Entry<String, CheckAndMountDevice> entry : inspector.getMountProcesses().entrySet()) {
            CheckAndMountDevice mount = entry.getValue();
            // A process still running shows "running"; once finished, exit code 0 means "mounted"
            // and any other code, say 32, gives "failed (32): " followed by its error report.
            String state = !mount.isFinished() ? "running"
                    : mount.getExitCode() == 0 ? "mounted"
                    : "failed (" + mount.getExitCode() + "): " + mount.getErrorReport();
            html.append(HtmlTable.formatRow(Arrays.asList(entry.getKey(), mount.getMountOptions(), state), 3));
        }
        html.append("</table>\n");

        html.append("<h2>Unformatted devices</h2>\n");
        for (BlockDevice device : inspector.getUnformattedDevices()) {
            html.append(device.getDeviceName()).append("<br>\n");
        }
        StatusPageTemplate.renderFooter(html);
        StatusPageTemplate.sendHtmlOrTextResponse(response, html.toString());
    }

    @Override
    public String getTitle() {
        return "Devices";
    }

    @Override
    public String getPath() {
        return "/devices";
    }
}
