/*
 * Gathers raw metrics for one device and turns them into separate metadata and registry
 * DeviceServiceMetrics. The four size and count metrics are kept as they are and shared by both
 * outputs, while each rate metric goes to the metadata builder, the registry builder or both
 * according to its two flags. The getters then feed the shared metrics into their builder, where
 * database qualifiers decide which entries each side keeps, so all add and rate calls must come
 * before the getters.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;

import javax.annotation.Nullable;

public class DeviceServiceDetails {

    private DeviceServiceMetrics.Builder metadataBuilder;
    private DeviceServiceMetrics.Builder registryBuilder;

    private SystemMetric totalCheckpointSize;
    private SystemMetric curentCheckpointSize;
    private SystemMetric checkpointCount;
    private SystemMetric currentLogSize;

    /**
     * Builders are created lazily, so a side exists only after a rate call with its flag set;
     * isLogMetric selects the metadata side and isCheckpointMetric the registry side.
     */
    private void initMetricBuilderIfNeeded(boolean isLogMetric, boolean isCheckpointMetric) {
        if (isLogMetric && metadataBuilder == null) {
            metadataBuilder = new DeviceServiceMetrics.Builder(DeviceContent.ContentType.METADATA_DEVICE);
        }
        if (isCheckpointMetric && registryBuilder == null) {
            registryBuilder = new DeviceServiceMetrics.Builder(DeviceContent.ContentType.DIR_DEVICE);
        }
    }

    /**
     * Only the last metric passed is kept, and nothing is parsed until a getter runs.
     */
    public void addTotalCheckpointSize(SystemMetric totalCheckpointSize) {
        this.totalCheckpointSize = totalCheckpointSize;
    }

    public void addCurrentCheckpointSize(SystemMetric curentCheckpointSize) {
        this.curentCheckpointSize = curentCheckpointSize;
    }

    public void addCheckpointCount(SystemMetric checkpointCount) {
        this.checkpointCount = checkpointCount;
    }

    public void addCurrentLogSize(SystemMetric currentLogSize) {
        this.currentLogSize = currentLogSize;
    }

    /**
     * Example: (m, true, false) creates only the metadata builder and sets its rate, leaving
     * getRegistryMetrics null unless another call sets the other flag.
     */
    public void logBatchesWriteRate(SystemMetric logBatchesWriteRate, boolean isLogMetric, boolean isCheckpointMetric) {
        initMetricBuilderIfNeeded(isLogMetric, isCheckpointMetric);

        if (isLogMetric) {
            metadataBuilder.logBatchesWriteRate(logBatchesWriteRate);
        }
        if (isCheckpointMetric) {
            registryBuilder.logBatchesWriteRate(logBatchesWriteRate);
        }
    }

    public void logBytesWriteRate(SystemMetric logBytesWriteRate, boolean isLogMetric, boolean isCheckpointMetric) {
        initMetricBuilderIfNeeded(isLogMetric, isCheckpointMetric);

        if (isLogMetric) {
            metadataBuilder.logBytesWriteRate(logBytesWriteRate);
        }
        if (isCheckpointMetric) {
            registryBuilder.logBytesWriteRate(logBytesWriteRate);
        }
    }

    public void checkpointBytesWriteRate(SystemMetric checkpointBytesWriteRate, boolean isLogMetric, boolean isCheckpointMetric) {
        initMetricBuilderIfNeeded(isLogMetric, isCheckpointMetric);

        if (isLogMetric) {
            metadataBuilder.checkpointBytesWriteRate(checkpointBytesWriteRate);
        }
        if (isCheckpointMetric) {
            registryBuilder.checkpointBytesWriteRate(checkpointBytesWriteRate);
        }
    }

    @Nullable
    public DeviceServiceMetrics getMetadataMetrics() {
        // Null when no rate call targeted this side. Each call pushes the stored metrics into the
        // same builder again: per-database checkpoint values are overwritten, but log-size entries
        // are appended a second time.
        return metadataBuilder == null ? null :
                metadataBuilder
                        .addTotalCheckpointSize(totalCheckpointSize)
                        .addCurrentCheckpointSize(curentCheckpointSize)
                        .addCheckpointCount(checkpointCount)
                        .addCurrentLogSize(currentLogSize)
                        .build();
    }

    @Nullable
    public DeviceServiceMetrics getRegistryMetrics() {
        return registryBuilder == null ? null :
                registryBuilder
                        .addTotalCheckpointSize(totalCheckpointSize)
                        .addCurrentCheckpointSize(curentCheckpointSize)
                        .addCheckpointCount(checkpointCount)
                        .addCurrentLogSize(currentLogSize)
                        .build();
    }
}
