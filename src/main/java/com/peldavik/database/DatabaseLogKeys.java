package com.peldavik.database;

/**
 * The keys under which the metrics and logs of a database are kept: the database name and the
 * part of it they are about (device, replica, table, log), either joined into one key or as
 * separate label values.
 */
public final class DatabaseLogKeys {

    private DatabaseLogKeys() {
    }

    /**
     * One key for a database on a device, the metric qualifier of its logs, replicas and tables,
     * e.g. "device-id=17,db=registry".
     */
    public static String logKey(String databaseName, String deviceName) {
        // Gives the same value as forDatabase, since both delegate to MetricKeys.forDatabase.
        return MetricKeys.forDatabase(databaseName, deviceName);
    }

    /** The database and the part as separate label values. */
    public static String[] metricLabels(String databaseName, String part) {
        // The database comes first, then the part. forTask puts the device first.
        return new String[] { databaseName, part };
    }

    /** The metric label of a database, e.g. "db=registry" */
    public static String toDatabaseLabel(String databaseName) {
        return "db=" + databaseName;
    }

    /** The metric qualifier of a database on a device (see MetricKeys.forDatabase). */
    public static String forDatabase(String databaseName, String deviceName) {
        return MetricKeys.forDatabase(databaseName, deviceName);
    }

    /** The labels of the replication task metrics of a database on a device. */
    public static String[] forTask(String databaseId, String deviceId) {
        // The ids fill databaseLabels' name parameters, giving { "device-id=<deviceId>",
        // "db=<databaseId>" }.
        return MetricKeys.databaseLabels(databaseId, deviceId);
    }

    /** The metric label of a device, e.g. "device-id=17" */
    public static String deviceKey(String deviceId) {
        // Same format as MetricKeys.forDevice. Keep the two in step, or metrics of one device
        // split across labels.
        return "device-id=" + deviceId;
    }

    /** The device as the label values of a metric. */
    public static String[] deviceLabels(String deviceId) {
        return new String[] { deviceKey(deviceId) };
    }

    /** The metric label of a volume, e.g. "volume-uuid=..." */
    public static String volumeKey(String volumeUuid) {
        return "volume-uuid=" + volumeUuid;
    }
}
