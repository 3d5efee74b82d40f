/*
 * Caches per-device view data in a map keyed by device ID. Each put method creates an entry only
 * when the value passed is non-null; a null value for a device that is already cached is still
 * passed to the setter. removeOutdated prunes the cache against the current device list. get
 * returns null for a device with no entry.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptorDetails;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceViewCacheMap {

    /**
     * Each device ID has at most one DeviceEntryData, which the put methods create on demand.
     */
    private final Map<String /* deviceId */, DeviceEntryData> map = new HashMap<>();

    public DeviceEntryData get(String deviceId) {
        return map.get(deviceId);
    }

    public void putDetails(String deviceId, DeviceDescriptorDetails details) {
        // A null value never creates an entry. If the device is already cached, the null is still
        // handed to the setter below.
        DeviceEntryData entry = getEntry(deviceId, details != null);
        if (entry == null) {
            return;
        }
        entry.setDetails(details);
    }

    public void putTask(String deviceId, TaskInfo task) {
        DeviceEntryData entry = getEntry(deviceId, task != null);
        if (entry == null) {
            return;
        }
        entry.setTask(task);
    }

    public void putEvent(String deviceId, AuditEvent event) {
        DeviceEntryData entry = getEntry(deviceId, event != null);
        if (entry == null) {
            return;
        }
        entry.setEvent(event);
    }

    public void putUsageRate(String deviceId, Double usageRate) {
        DeviceEntryData entry = getEntry(deviceId, usageRate != null);
        if (entry == null) {
            return;
        }
        entry.setUsageRate(usageRate);
    }

    public void putPlotSet(String deviceId, PlotDataSet plotData, DeviceListEntry.PlotSetName plotSetName) {
        // Wraps the data with its set name and stores it through the private overload, which adds
        // it to the entry instead of replacing a single field.
        putPlotSet(deviceId, new DeviceEntryData.PlotSet(plotSetName, plotData));
    }

    public void putMetadataMetrics(String deviceId, DeviceServiceMetrics metadataMetrics) {
        DeviceEntryData entry = getEntry(deviceId, metadataMetrics != null);
        if (entry == null) {
            return;
        }
        entry.setMetadataMetrics(metadataMetrics);
    }

    public void putRegistryMetrics(String deviceId, DeviceServiceMetrics registryMetrics) {
        DeviceEntryData entry = getEntry(deviceId, registryMetrics != null);
        if (entry == null) {
            return;
        }
        entry.setRegistryMetrics(registryMetrics);
    }

    public void putPolicyRules(String deviceId, List<PolicyRule> rules) {
        DeviceEntryData entry = getEntry(deviceId, rules != null);
        if (entry == null) {
            return;
        }
        entry.setPolicyRules(rules);
    }

    public Set<Map.Entry<String, DeviceEntryData>> entrySet() {
        // Returns the HashMap's live view, so removals through its iterator change the cache, as
        // removeOutdated relies on.
        return map.entrySet();
    }

    public void clear() {
        map.clear();
    }

    public void remove(String deviceId) {
        map.remove(deviceId);
    }

    public void removeOutdated(Set<String> latestDeviceIds) {
        // The iterator's remove is used so entries can be dropped while looping without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, DeviceEntryData>> iterator = entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DeviceEntryData> entry = iterator.next();
            // Entries with no data are always dropped; entries holding details-view data are kept
            // even for devices missing from latestDeviceIds; all others are kept only for listed
            // devices.
            if (entry.getValue().hasData()) {
                // Retain cached details data
                if (!entry.getValue().hasDetailsViewData()) {
                    // Retain entry only if corresponding alive device is present
                    if (!latestDeviceIds.contains(entry.getKey())) {
                        iterator.remove();
                    }
                }
            } else {
                // Remove empty data sets
                iterator.remove();
            }
        }
    }

    private void putPlotSet(String deviceId, DeviceEntryData.PlotSet plotSet) {
        DeviceEntryData entry = getEntry(deviceId, plotSet != null);
        if (entry == null) {
            return;
        }
        entry.addPlotSet(plotSet);
    }

    private DeviceEntryData getEntry(String deviceId, boolean createIfMissing) {
        DeviceEntryData entry = map.get(deviceId);
        // With createIfMissing false, a missing device yields null and callers return without
        // storing anything.
        if (entry == null && createIfMissing) {
            entry = new DeviceEntryData();
            map.put(deviceId, entry);
        }
        return entry;
    }
}
