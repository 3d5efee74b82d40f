/*
 * Builds the dynamic info message for a storage device from live metric values and from counters
 * kept in system state. Each gauge selects one metric path from the registry by the device-id
 * label and is registered as a consumer, so its values are keyed by the formatted device ID
 * string. fillDeviceInfo formats the ID once, then copies each metric into the builder only when
 * its gauge has a value for that ID, so absent metrics keep their protobuf defaults. The parse and
 * read helpers turn stored Double values into longs or a scaled double, and getDeviceDynamicInfo
 * looks up the device and delegates to fillDeviceInfo.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.constants.TimeConstant;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.monitoring2.MetricGauge;
import com.peldavik.health.values.MetricWindow;
import com.peldavik.proto.DIRREGISTRY.DynamicStorageDeviceInfo;
import com.peldavik.proto.DIRREGISTRY.DynamicStorageDeviceInfo.Builder;
import com.peldavik.systemstate.DeviceIdCodec;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.SystemState;

import java.util.concurrent.TimeUnit;

/** Given a device ID, return the device dynamic info (e.g. current capacity). */
public class DeviceDynamicInfoProvider implements DeviceIdCodec, SegmentLayout {
    /**
     * Time constant under the key shown, with a default of five minutes.
     */
    public static final TimeConstant dynamicInfoDropAfter = new TimeConstant(
            "device.dynamic_info.drop_after", 5, TimeUnit.MINUTES);

    /**
     * Label that every selected metric is keyed by; lookups pass the string from
     * DeviceIdCodec.formatDeviceId.
     */
    private static final String DEVICE_ID_KEY = "device-id";

    private final MetricGauge capacity;
    private final MetricGauge usage;
    private final MetricGauge objectLoaderBytes;
    private final MetricGauge mountPath;
    private final MetricGauge ioErrors;
    private final MetricGauge crcErrors;
    private final MetricGauge smartCrcErrors;
    private final MetricGauge busyTime;
    private final MetricGauge reallocatedSectors;
    private final MetricGauge reportedUncorrect;
    private final MetricGauge commandTimeout;
    private final MetricGauge pendingSectors;
    private final MetricGauge offlineUncorrectable;
    private final MetricGauge powerOnHours;
    private final MetricGauge bytesWritten;
    private final MetricGauge bytesRead;
    private final MetricGauge lifeLeft;
    private final MetricGauge temperature;
    private final MetricGauge availableSpare;
    private final MetricGauge percentageUsed;
    private final MetricGauge unsafeShutdowns;
    private final MetricGauge mediaErrors;
    private final MetricGauge criticalWarning;
    private final MetricGauge firmware;


    /**
     * All gauges are created here before any lookup, and each final field is set exactly once.
     */
    public DeviceDynamicInfoProvider(MetricRegistry metricRegistry) {
        capacity = createMetric(metricRegistry, "/device/capacity");
        usage = createMetric(metricRegistry, "/device/usage");
        objectLoaderBytes = createMetric(metricRegistry, "/device/object_loader_bytes");
        // Busy time is wrapped in a MetricWindow before it is gauged, unlike the other gauges,
        // which read the selected series directly.
        busyTime = new MetricGauge(new MetricWindow(metricRegistry.select(
                "/osd/storage/busy_time", DEVICE_ID_KEY), 60));
        metricRegistry.addConsumer(busyTime);
        // Mount path and firmware follow the same select-and-register steps as createMetric, but
        // their values are later read back as strings.
        mountPath = new MetricGauge(metricRegistry.select(
                "/device/mount", DEVICE_ID_KEY));
        metricRegistry.addConsumer(mountPath);
        firmware = new MetricGauge(metricRegistry.select(
                "/device/firmware", DEVICE_ID_KEY));
        metricRegistry.addConsumer(firmware);

        ioErrors = createMetric(metricRegistry,
                "/osd/storage/io_error");
        crcErrors = createMetric(metricRegistry,
                "/osd/storage/crc_error");
        smartCrcErrors = createMetric(metricRegistry,
                "/device/smart/crc_error_count");
        reallocatedSectors = createMetric(metricRegistry,
                "/device/smart/reallocated_sector_ct");
        reportedUncorrect = createMetric(metricRegistry,
                "/device/smart/reported_uncorrect");
        commandTimeout = createMetric(metricRegistry,
                "/device/smart/command_timeout");
        pendingSectors = createMetric(metricRegistry,
                "/device/smart/current_pending_sector");
        offlineUncorrectable = createMetric(metricRegistry,
                "/device/smart/offline_uncorrectable");
        powerOnHours = createMetric(metricRegistry,
                "/device/smart/power_on_hours");
        bytesWritten = createMetric(metricRegistry,
                "/device/smart/total_bytes_written");
        bytesRead = createMetric(metricRegistry,
                "/device/smart/total_bytes_read");
        lifeLeft = createMetric(metricRegistry,
                "/device/smart/device_life_left");
        temperature = createMetric(metricRegistry,
                "/device/smart/temperature_celsius");
        availableSpare = createMetric(metricRegistry,
                "/device/smart/nvme_available_spare");
        percentageUsed = createMetric(metricRegistry,
                "/device/smart/nvme_percentage_used");
        mediaErrors = createMetric(metricRegistry,
                "/device/smart/media_errors");
        unsafeShutdowns = createMetric(metricRegistry,
                "/device/smart/unsafe_shutdowns");
        criticalWarning = createMetric(metricRegistry,
                "/device/smart/nvme_critical_warning_indicator");
    }

    /**
     * Selects the path by the device-id label and registers the new gauge as a consumer of the
     * registry before returning it.
     */
    private MetricGauge createMetric(
            MetricRegistry metricRegistry,
            String path) {

        MetricGauge metric = new MetricGauge(metricRegistry.select(path, DEVICE_ID_KEY));
        metricRegistry.addConsumer(metric);

        return metric;
    }

    @Override
    public long parseLocationId(String value) {
        // Returns the object loader byte count, or 0 when absent; the Double is truncated toward
        // zero, so 1536.9 becomes 1536.
        return ((Double) objectLoaderBytes.getOrDefault(value, 0d)).longValue();
    }


    @Override
    public long parseDeviceId(String value) {
        // Returns the usage gauge value, with 0 as the default when no value is present.
        return ((Double) usage.getOrDefault(value, 0d)).longValue();
    }


    @Override
    public long parseServiceId(String value) {
        // Reads the same usage value as parseDeviceId but defaults to -1, which fillDeviceInfo
        // uses to tell a missing value from a real zero.
        return ((Double) usage.getOrDefault(value, -1d)).longValue();
    }

    private long readCapacity(String value) {
        return ((Double) capacity.getOrDefault(value, 0d)).longValue();
    }

    @Override
    public double parseWeight(String value) {
        // Divides busy time by 10, so a value of 250 yields 25.0; with no value the result is 0.0.
        return (Double) busyTime.getOrDefault(value, 0d) / 10;
    }

    @Override
    public DIRREGISTRY.DynamicStorageDeviceInfo getDeviceDynamicInfo(
            SystemState stateManager,
            long deviceId)
    {
        DIRREGISTRY.DynamicStorageDeviceInfo.Builder info =
                DIRREGISTRY.DynamicStorageDeviceInfo.newBuilder();
        // An unknown device leaves the builder untouched, so the caller receives a message with
        // only default field values.
        DeviceView device = stateManager.getDevice(deviceId);
        if (device != null) {
            fillDeviceInfo(info, device);
        }

        return info.build();
    }

    @Override
    public void fillDeviceInfo(
            DIRREGISTRY.DynamicStorageDeviceInfo.Builder info,
            DeviceView device) {
        // Formatted once so every gauge lookup below uses the same key string.
        String deviceId = DeviceIdCodec.formatDeviceId(device.getDeviceId());

        // Capacity is set only when reported; checking hasValue keeps an absent metric distinct
        // from a capacity of zero.
        if (capacity.hasValue(deviceId)) {
            info.setCapacityBytes(this.readCapacity(deviceId));
        }

        // A result of -1 means no usage value; a reported usage of exactly -1 is skipped in the
        // same way.
        long usedBytes = parseServiceId(deviceId);
        if (usedBytes != -1) {
            info.setUsedBytes(usedBytes);
        }

        if (objectLoaderBytes.hasValue(deviceId)) {
            info.setObjectLoaderFetchingBytes(this.parseLocationId(deviceId));
        }

        if (busyTime.hasValue(deviceId)) {
            info.setCurrentUtilization(this.parseWeight(deviceId));
        }

        if (mountPath.hasValue(deviceId)) {
            // Mount path is stored as a string, so it is cast without any numeric conversion.
            info.setCurrentMountPath((String) mountPath.getOrDefault(deviceId, ""));
        }

        long filesPlaced = device.getFileCount();
        long errorFiles = device.getErrorCount();
        int volumesPlaced = device.getVolumeDatabaseCount();
        int registryEntries = device.getEntryCount();

        // File and error counts are set only when positive, leaving the field at its default
        // otherwise, while the volume and registry counts below are set even when zero.
        if (filesPlaced > 0) {
            info.setFileCount(filesPlaced);
        }
        if (errorFiles > 0) {
            info.setErrorFileCount(errorFiles);
        }

        info.setVolumeDatabaseCount(volumesPlaced);
        info.setRegistryDatabaseCount(registryEntries);

        // Error files do not count against emptiness. Example: files 0, volumes 0, entries 0 gives
        // true even with 3 error files, while files 0, volumes 1, entries 0 gives false.
        boolean isEmpty = filesPlaced <= 0
                && volumesPlaced == 0
                && registryEntries == 0;
        info.setIsEmpty(isEmpty);

        // Each error and SMART gauge below follows one pattern: skip when absent, else truncate
        // the Double to a long, so a temperature of 41.7 is sent as 41.
        if (ioErrors.hasValue(deviceId)) {
            info.setIoErrorCount(((Double) ioErrors.getOrDefault(deviceId, 0d)).longValue());
        }

        if (crcErrors.hasValue(deviceId)) {
            info.setCrcErrorCount(((Double) crcErrors.getOrDefault(deviceId, 0d)).longValue());
        }

        if (smartCrcErrors.hasValue(deviceId)) {
            info.setSmartCrcErrorCount(((Double) smartCrcErrors.getOrDefault(deviceId, 0d)).longValue());
        }

        if (reallocatedSectors.hasValue(deviceId)) {
            info.setReallocatedSectorCt(((Double) reallocatedSectors.getOrDefault(deviceId, 0d)).longValue());
        }

        if (reportedUncorrect.hasValue(deviceId)) {
            info.setReportedUncorrect(((Double) reportedUncorrect.getOrDefault(deviceId, 0d)).longValue());
        }

        if (commandTimeout.hasValue(deviceId)) {
            info.setCommandTimeout(((Double) commandTimeout.getOrDefault(deviceId, 0d)).longValue());
        }

        if (pendingSectors.hasValue(deviceId)) {
            info.setCurrentPendingSector(((Double) pendingSectors.getOrDefault(deviceId, 0d)).longValue());
        }

        if (offlineUncorrectable.hasValue(deviceId)) {
            info.setOfflineUncorrectable(((Double) offlineUncorrectable.getOrDefault(deviceId, 0d)).longValue());
        }

        if (powerOnHours.hasValue(deviceId)) {
            info.setPowerOnHours(((Double) powerOnHours.getOrDefault(deviceId, 0d)).longValue());
        }

        if (bytesWritten.hasValue(deviceId)) {
            info.setTotalBytesWritten(((Double) bytesWritten.getOrDefault(deviceId, 0d)).longValue());
        }

        if (bytesRead.hasValue(deviceId)) {
            info.setTotalBytesRead(((Double) bytesRead.getOrDefault(deviceId, 0d)).longValue());
        }

        if (lifeLeft.hasValue(deviceId)) {
            info.setDeviceLifeLeft(((Double) lifeLeft.getOrDefault(deviceId, 0d)).longValue());
        }

        if (temperature.hasValue(deviceId)) {
            info.setDeviceTemperatureInC(((Double) temperature.getOrDefault(deviceId, 0d)).longValue());
        }

        if (availableSpare.hasValue(deviceId)) {
            info.setAvailableSpare(((Double) availableSpare.getOrDefault(deviceId, 0d)).longValue());
        }

        if (percentageUsed.hasValue(deviceId)) {
            info.setPercentageUsed(((Double) percentageUsed.getOrDefault(deviceId, 0d)).longValue());
        }

        if (unsafeShutdowns.hasValue(deviceId)) {
            info.setUnsafeShutdowns(((Double) unsafeShutdowns.getOrDefault(deviceId, 0d)).longValue());
        }

        if (mediaErrors.hasValue(deviceId)) {
            info.setMediaErrors(((Double) mediaErrors.getOrDefault(deviceId, 0d)).longValue());
        }

        if (criticalWarning.hasValue(deviceId)) {
            info.setCriticalWarningIndicator(((Double) criticalWarning.getOrDefault(deviceId, 0d)).longValue());
        }

        if (firmware.hasValue(deviceId)) {
            // Firmware is the only value in this block read as a string rather than a number.
            info.setFirmwareVersion((String) firmware.getOrDefault(deviceId, ""));
        }
    }
}
