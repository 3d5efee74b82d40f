package com.peldavik.database;

/**
 * The qualifiers of a database's metrics: its device as "device-id=...", and for metrics of one
 * database also its name as "db=...", the labels the registry's sensors and charts select on.
 */
public final class MetricKeys {

    private MetricKeys() {
    }

    /** The qualifier of a device, e.g. "device-id=17". */
    public static String forDevice(String deviceName) {
        return "device-id=" + deviceName;
    }

    /** The labels of a database on a device: device id and database name. */
    public static String[] databaseLabels(String databaseName, String deviceName) {
        // The device comes first, then the database: ("registry", "17") gives { "device-id=17",
        // "db=registry" }.
        return new String[] { forDevice(deviceName), DatabaseLogKeys.toDatabaseLabel(databaseName) };
    }

    /** The same labels as one qualifier string, e.g. "device-id=17,db=registry". */
    public static String forDatabase(String databaseName, String deviceName) {
        // Joined with a comma and no spaces, which is the form DatabaseLogKeys.logKey returns.
        return String.join(",", databaseLabels(databaseName, deviceName));
    }
}
