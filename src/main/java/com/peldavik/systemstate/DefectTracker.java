package com.peldavik.systemstate;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.monitoring.EvalEngine;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.DeviceHealthMetricSample;

import java.util.concurrent.TimeUnit;

/**
 * Tracks the health of the storage devices from the error and stall counters they report: a
 * device whose I/O errors or corrupted on-disk data grew within the window, or whose data or
 * database threads stall, counts as defective.
 */
public class DefectTracker {
    /** The health of a device that has no health record. */
    static final DeviceHealth DEFAULT_HEALTH = DeviceHealth.newBuilder()
            .setHealthStatus(DeviceHealth.DeviceHealthStatus.HEALTHY)
            .build();

    /** The window over which growing device error counts are checked against their thresholds. */
    static final TimeConstant window =
            new TimeConstant("healthManager.defectTracker.window", 24L, TimeUnit.HOURS);

    /**
     * With each threshold at 1, a single I/O error, one corrupted-data count or one stalled thread
     * is enough to mark a device defective.
     */
    private static final IntegerConstant ioErrorThreshold =
            new IntegerConstant("healthManager.defectTracker.ioErrorThreshold", 1);
    private static final IntegerConstant corruptedDataThreshold =
            new IntegerConstant("healthManager.defectTracker.corruptedDataThreshold", 1);
    private static final IntegerConstant stalledThreadThreshold =
            new IntegerConstant("healthManager.defectTracker.stalledThreadThreshold", 1);

    private final ThresholdViolationCheck ioErrors;
    private final ThresholdViolationCheck corruptedData;
    private final ThresholdViolationCheck dataStalledThreads;
    private final ThresholdViolationCheck dbStalledThreads;

    public DefectTracker(EvalEngine evalEngine) {
        // I/O errors and corrupted data are judged by their growth within the window. The stall
        // counts below are judged against their threshold without a window.
        ioErrors = ThresholdViolationCheck.forDeviceWithinWindow(evalEngine, "/osd/storage/io_error",
                ioErrorThreshold.get(), "I/O errors");
        corruptedData = ThresholdViolationCheck.forDeviceWithinWindow(evalEngine,
                "/osd/storage/corrupted_on_disk_data", corruptedDataThreshold.get(), "Corrupted on-disk data");
        // Data and database stalls share one threshold, so changing it moves both checks.
        dataStalledThreads = ThresholdViolationCheck.forDevice(evalEngine, "/osd/storage/stalled_threads",
                stalledThreadThreshold.get(), "Stalled data threads");
        dbStalledThreads = ThresholdViolationCheck.forDevice(evalEngine, "/db/storage/stalled_threads",
                stalledThreadThreshold.get(), "Stalled database threads");
    }

    /**
     * @return DEFECTIVE with the violations as error report, or the default health if the
     *     device violates no threshold.
     */
    public DeviceHealth getDeviceHealth(long deviceId) {
        // The id is formatted once so that all four checks look up the same device key.
        String id = DeviceIdCodec.formatDeviceId(deviceId);
        StringBuilder report = new StringBuilder();
        // This order fixes the order in which violations appear in the error report.
        for (ViolationDescriber check : new ViolationDescriber[] {
                ioErrors, corruptedData, dataStalledThreads, dbStalledThreads}) {
            String violation = check.describeViolation(id);
            if (violation != null) {
                // Adds a space only between violations, so the report has no leading or trailing
                // space.
                if (report.length() > 0) {
                    report.append(' ');
                }
                report.append(violation);
            }
        }
        // No violation yields the shared default instance, which has no error report.
        if (report.length() == 0) {
            return DEFAULT_HEALTH;
        }
        return DeviceHealth.newBuilder()
                .setHealthStatus(DeviceHealth.DeviceHealthStatus.DEFECTIVE)
                .setErrorReport(report.toString())
                .build();
    }

    /**
     * @return true if any counter of the device is above the value in the given sample, i.e. the
     *     device went on degrading since the sample was taken.
     */
    public boolean isHealthDegrading(long deviceId, DeviceHealthMetricSample sample) {
        // Without a sample there is nothing to compare against, so the device counts as not
        // degrading.
        if (sample == null) {
            return false;
        }
        String id = DeviceIdCodec.formatDeviceId(deviceId);
        // The comparison is strict, so unchanged counts mean not degrading. Evaluation stops at
        // the first counter that grew, and later counters are not read.
        return ioErrors.readValue(id) > sample.getIoErrorCount()
                || corruptedData.readValue(id) > sample.getCorruptedOnDiskDataCount()
                || dataStalledThreads.readValue(id) > sample.getDataStalledThreadCount()
                || dbStalledThreads.readValue(id) > sample.getDbStalledThreadCount();
    }

    /**
     * The status that keeps the data of a defective device safe: its data is regenerated on other
     * devices (draining would keep reading from the defective device).
     */
    public StorageDevice.Status getDefect(long deviceId) {
        return StorageDevice.Status.REGENERATE;
    }
}
