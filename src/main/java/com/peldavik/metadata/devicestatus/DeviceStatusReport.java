/*
 * Builds an HTML status page from the device data of a ClusterContext. refresh copies the
 * context's last update time, device directory and placeable devices into volatile fields.
 * toString reads each field once, sorts the directory's devices with DEVICE_ORDER, writes a short
 * summary and a header row, and then adds one colored row per device through appendRow. Until
 * refresh has run, the page shows zero devices and "n.a." as the last update.
 */
package com.peldavik.metadata.devicestatus;

import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.device.DeviceDirectory;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.monitoring.metrics.StatusProvider;
import com.peldavik.proto.DIRREGISTRY.FailureDomainInfo;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Renders the device status known to a {@link ClusterContext} as an HTML
 * table.
 */
public class DeviceStatusReport implements StatusProvider {
    private static final Comparator<DeviceInfo> DEVICE_ORDER = new DeviceComparator();

    /**
     * Row colors: green marks a placeable device the directory reports healthy, yellow a placeable
     * device it does not, and red any device missing from the placeable collection.
     */
    private static final String COLOR_GREEN = "#BCF5A9";
    private static final String COLOR_YELLOW = "#F3F781";
    private static final String COLOR_RED = "#F78181";

    private final ClusterContext source;
    /**
     * These fields start empty and keep that state until the first refresh, so toString works
     * before any data has arrived.
     */
    private volatile DeviceDirectory devices;
    private volatile Collection<DeviceInfo> placeable;
    private volatile long lastUpdate;

    public DeviceStatusReport(ClusterContext source) {
        this.source = source;
        this.devices = DeviceDirectory.EMPTY;
        this.placeable = Collections.emptySet();
    }

    @Override
    public void refresh() {
        this.lastUpdate = source.getLastUpdate();
        this.devices = source.getDeviceDirectory();
        this.placeable = source.getSuitableDevices();
    }

    @Override
    public String toString() {
        // Each volatile field is read exactly once into a local, so a concurrent refresh cannot
        // change a value partway through this rendering.
        long lastUpdate = this.lastUpdate;
        DeviceDirectory devices = this.devices;
        Collection<DeviceInfo> placeable = this.placeable;

        // The devices are copied into a new list because sorting needs a mutable list, and this
        // leaves the directory's own collection untouched.
        List<DeviceInfo> ordered = new ArrayList<>(devices.getDevices());
        Collections.sort(ordered, DEVICE_ORDER);

        StringBuilder html = new StringBuilder();
        html.append("Total known device: ").append(ordered.size());
        html.append("<br>\n").append("Suitable for placement: ").append(placeable.size());
        // A lastUpdate of 0, its value before any refresh, is printed as "n.a." rather than as a
        // 1970 date.
        html.append("<br>\n").append("Last update: ")
                .append(lastUpdate > 0 ? new Date(lastUpdate).toString() : "n.a.");
        html.append("<br><br>\n");

        html.append("<br>\n").append(
                "<table class=\"mainTable\"><tr>\n");
        html.append("<th>Service Uuid</th>\n");
        html.append("<th>Device Id</th>\n");
        html.append("<th>Available</th>\n");
        html.append("<th>Mode</th>\n");
        html.append("<th>Free Space</th>\n");
        html.append("<th>Outstanding Object Loading</th>\n");
        html.append("<th>Hardware Type</th>\n");
        html.append("<th>Tags</th>\n");
        // One column is added per FailureDomainType constant, in declaration order; appendRow
        // loops over the same values(), so each cell lines up under its header.
        for(GLOBALCONFIGURATION.FailureDomainType fdc : GLOBALCONFIGURATION.FailureDomainType.values()) {
            html.append("<th>FD-").append(fdc.name()).append("</th>\n");
        }

        for(DeviceInfo d : ordered) {
            appendRow(d, placeable.contains(d) ? (
                    devices.isHealthy(d) ? COLOR_GREEN : COLOR_YELLOW) : COLOR_RED,
                    html);
        }
        html.append("</table>\n");
        return html.toString();
    }

    private void appendRow(DeviceInfo d, String bgColor, StringBuilder html) {
        // The cells must follow the header order written in toString: host, device key,
        // availability, mode, free bytes, loading bytes, hardware type, tags, then the failure
        // domains.
        html.append("<tr bgcolor=\"" + bgColor + "\"><td>");
        html.append(d.getHost().toString());
        html.append("</td><td>");
        html.append("id:" + d.getDeviceKey());
        html.append("</td><td>");
        html.append(Boolean.toString(d.isAvailable()));
        html.append("</td><td>");
        html.append(d.getDeviceStatus().name());
        html.append("</td><td>");
        html.append(UnitFormatter.formatBinaryBytes(d.getFreeBytes()));
        html.append("</td><td>");
        html.append(UnitFormatter.formatBinaryBytes(d.getObjectLoadingBytes()));
        html.append("</td><td>");
        html.append(d.getHardwareType().name());
        html.append("</td><td>");
        // Tags are rendered in Arrays.toString form, for example "[ssd, rack1]".
        html.append(Arrays.toString(d.getTags().toArray()));
        for(GLOBALCONFIGURATION.FailureDomainType fdc : GLOBALCONFIGURATION.FailureDomainType.values()) {
            html.append("</td><td>");
            DIRREGISTRY.FailureDomainInfo fdi = d.getFailureDomain(fdc);
            // A device with no entry for this failure domain type shows "n.a." instead of a name.
            html.append(fdi == null ? "n.a." : fdi.getName());
        }
        html.append("</td></tr>\n");
    }
}
