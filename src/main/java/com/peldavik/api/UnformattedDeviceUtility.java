package com.peldavik.api;

import com.peldavik.foundation.json.JSONException;
import com.peldavik.foundation.json.JSONParser;
import com.peldavik.foundation.json.JSONString;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MGMTAPI;

import java.util.Map;

/**
 * Reads the unformatted devices a service reports: one JSON object per device (name, type, size,
 * model, serial, hostname, as common.device.DeviceInspector writes them).
 */
final class UnformattedDeviceUtility {

    private UnformattedDeviceUtility() {
    }

    /**
     * The device of one report, or null when the text is no JSON object with a name. Its handle id
     * is "serviceUuid:diskName", the form makeDevice takes.
     */
    static MGMTAPI.UnformattedDevice convertJsonToUnformattedDevice(String serviceUuid, String json) {
        Object parsed;
        try {
            parsed = JSONParser.parseJSON(new JSONString(json));
        } catch (JSONException e) {
            Logging.logMessage(Logging.LEVEL_WARN, UnformattedDeviceUtility.class,
                    "Ignoring unreadable unformatted device report of service %s: %s", serviceUuid, json);
            return null;
        }
        // Valid JSON of another shape (an array, a number, an object without a string name) yields
        // null without a log message.
        if (!(parsed instanceof Map) || !(((Map<?, ?>) parsed).get("name") instanceof String)) {
            return null;
        }
        Map<?, ?> device = (Map<?, ?>) parsed;
        String diskName = (String) device.get("name");
        // Example: service "s1" and name "sdb" give handle id "s1:sdb". Of the other fields, only
        // hostname is read.
        MGMTAPI.UnformattedDevice.Builder builder = MGMTAPI.UnformattedDevice.newBuilder()
                .setDiskName(diskName)
                .setServiceUuid(serviceUuid)
                .setHandleId(serviceUuid + ":" + diskName);
        // A missing or non-string hostname leaves the field unset.
        if (device.get("hostname") instanceof String) {
            builder.setHostname((String) device.get("hostname"));
        }
        return builder.build();
    }
}
