/*
 * Periodically reads S.M.A.R.T. data from each scanned device and publishes it as metrics tagged
 * by device path and id. start schedules a SmartMonitorTask whose runs call acquireLockAndMonitor,
 * which holds a host-wide file lock and only then runs monitorDevices. monitorDevices sends block
 * devices whose names start with "nvme" to collectNvmeSmart and all others to collectAtaSmart.
 * Devices that fail go into sets and are skipped on every later pass. For non-NVMe devices it also
 * keeps a per-device due time for self tests, adding random jitter.
 */
package com.peldavik.health;

import static com.peldavik.foundation.logging.Logging.LEVEL_ERROR;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logMessage;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.BYTES;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.MILLISECONDS;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.common.device.AtaSmartLog;
import com.peldavik.common.device.DeviceScanner;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.common.device.NvmeSmartLog;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.metrics.Metric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/** Collects S.M.A.R.T. metrics from the hardware devices of this host. */
public class SmartMonitor {

  /**
   * Each NVMe data-unit counter step counts 512,000 bytes, so a reported 3 units becomes 1,536,000
   * bytes. The int is widened to long when it is multiplied by the Long counter value.
   */
  private final static int nvmeUnitBytes = 512 * 1000;

  // The sampling frequency of SMART data.
  static final TimeConstant updateInterval =
      new TimeConstant("common.updateSmartMetricsInterval", 10, TimeUnit.MINUTES);

  // Minimum time between two self tests of a device; a random delay of up to 20% is added.
  static final TimeConstant selfTestInterval =
      new TimeConstant("common.smartSelfTestInterval", 12, TimeUnit.HOURS);

  /**
   * Read only in start, so changing it has no effect on a loop that is already scheduled.
   */
  private final static BooleanConstant monitoringEnabled =
      new BooleanConstant("common.enableSmartMonitoring", true);
  /**
   * Unlike monitoringEnabled, this is checked on every pass for every non-NVMe device.
   */
  private final static BooleanConstant selfTestEnabled =
      new BooleanConstant("common.enableSmartSelftTests", true);
  /**
   * The parent directory of this path must exist before start, or monitoring is never scheduled.
   */
  private final static StringConstant lockFileName =
      new StringConstant(
          "common.smartMonitorlockFileName", "/var/lib/peldavik/smart_monitor.lock");

  // Collected SMART metrics
  static final Metric reallocatedSectors = new Metric(
      "/device/smart/reallocated_sector_ct", NO_UNIT,
      "device's count of reallocated sectors");
  static final Metric powerOnHours = new Metric(
      "/device/smart/power_on_hours", NO_UNIT,
      "device's total count of hours spent in the power-on state");
  static final Metric reportedUncorrect = new Metric(
      "/device/smart/reported_uncorrect", NO_UNIT,
      "device's count of errors that could not be recovered");
  static final Metric commandTimeout = new Metric(
      "/device/smart/command_timeout", NO_UNIT,
      "device's count of aborted operations due to timeout");
  static final Metric pendingSectors = new Metric(
      "/device/smart/current_pending_sector", NO_UNIT,
      "device's count of 'unstable' sectors");
  static final Metric offlineUncorrectable = new Metric(
      "/device/smart/offline_uncorrectable", NO_UNIT,
      "device's total number of uncorrectable errors");
  static final Metric bytesWritten = new Metric(
      "/device/smart/total_bytes_written", BYTES,
      "device's total number of bytes written");
  static final Metric deviceLifeLeft = new Metric(
      "/device/smart/device_life_left", NO_UNIT,
      "device's normalized wearout indicator, between 100(new) and 1(wear-out)");
  static final Metric availableSpare = new Metric(
      "/device/smart/available_spare", NO_UNIT,
      "device's remaining spare capacity available, a normalized percentage between 0 and 100)");
  static final Metric nvmePercentageUsed = new Metric(
      "/device/smart/nvme_percentage_used", NO_UNIT,
      "device's estimate of the percentage of NVM subsystem life used, " +
      "a value between 0 and 255 (more than 100 is allowed)");
  static final Metric bytesRead = new Metric(
      "/device/smart/total_bytes_read", BYTES,
      "device's total number of bytes read");
  static final Metric unsafeShutdowns = new Metric(
      "/device/smart/unsafe_shutdowns", NO_UNIT,
      "device's number of unsafe shutdowns");
  static final Metric mediaErrors = new Metric(
      "/device/smart/media_errors", NO_UNIT,
      "device's number of unrecovered data integrity error occurrences");
  static final ErrorEvent firmwareVersion = new ErrorEvent(
      "/device/firmware", "hardware device's firmware version");
  static final ErrorEvent criticalWarning = new ErrorEvent("/device/smart/nvme_critical_warning",
      "indicates critical warnings for the state of the controller");
  static final Metric criticalWarningIndicator = new Metric(
      "/device/smart/nvme_critical_warning_indicator", NO_UNIT,
      "is >0 if critical warnings are reported by the controller");
  static final Counter2 thermalTransitionsT1 = new Counter2(
      "/device/smart/nvme_thermal_transition_count_T1", NO_UNIT,
      "Thermal Management Temperature 1 Transition Count");
  static final Counter2 thermalTransitionsT2 = new Counter2(
      "/device/smart/nvme_thermal_transition_count_T2", NO_UNIT,
      "Thermal Management Temperature 2 Transition Count");
  static final Metric temperature = new Metric(
      "/device/smart/temperature_celsius", NO_UNIT,
      "device temperature in degree celsius as reported by smart");
  static final Metric crcErrorCount = new Metric(
      "/device/smart/crc_error_count", NO_UNIT,
      "Count of errors in data transfer via the interface cable as reported by smart");
  static final ErrorEvent selfTestError = new ErrorEvent(
      "/device/smart/self_test_error", "last error message of smart device self test");

  static final ErrorEvent smartctlError = new ErrorEvent(
      "/device/smart/smartctl_error", "latest error message for smartctl exit code");
  static final Metric smartctlExitCode = new Metric(
      "/device/smart/smartctl_exit_code", NO_UNIT, "latest smartctl exit code");

  static final Metric selfTestTriggeredTime = new Metric(
      "/device/smart/self_test_triggered_ts", MILLISECONDS,
      "last timestamp (ms) smart short self test was triggered for device");

  static final Metric healthStatusNotOk = new Metric(
      "/device/smart/smart_health_status_not_ok", NO_UNIT, "health status of the device");

  /**
   * Holds the size of failedMonitorDevices. That set only grows, so the value also counts devices
   * that are no longer scanned.
   */
  static final Metric devicesWithoutSmartData = new Metric(
      "/service/smart/devices_without_smart_data", NO_UNIT,
      "number of devices which cannot be fully monitored by smart");

  /**
   * Once acquired, the lock is kept across passes, so later runs skip tryLock and go straight to
   * monitoring.
   */
  private FileLock lock;
  private FileChannel lockChannel;

  private final DeviceScanner deviceSource;
  private final NamedThreadPool scheduler;

  private final String[] serviceTags;
  // The next time a self test is scheduled, per device id
  private Map lastSelfTestTimes = Maps.newHashMap();

  /**
   * Stays null when monitoring is disabled or the lock directory is missing, and shutdown checks
   * for that.
   */
  private ScheduledFuture updateTask;
  // Devices for which SMART monitoring or self tests failed; they are skipped from then on
  private final Set failedMonitorDevices = Sets.newHashSet();
  /**
   * Keyed by block device name, like failedMonitorDevices. A device in this set still has its
   * metrics collected; only its self-test handling is skipped.
   */
  private final Set failedSelfTestDevices = Sets.newHashSet();

  /** Create a new SMART monitoring service. */
  public SmartMonitor(String serviceUuid, DeviceScanner deviceSource, NamedThreadPool scheduler) {
    this.deviceSource = deviceSource;
    this.scheduler = scheduler;
    // Device metrics use per-device tags; these service-level tags are used only for the
    // devicesWithoutSmartData count.
    this.serviceTags = new String[] { "service-uuid=" + serviceUuid };
  }

  /** Start the monitoring loop. */
  public void start() {
    if (monitoringEnabled.get()) {
      File lockFile = new File(lockFileName.get());
      // Only the directory's existence is checked here. A directory that cannot be written shows
      // up later as a locking error that is logged on each pass.
      if (!lockFile.getParentFile().exists()) {
        logMessage(LEVEL_ERROR, this,
            "Directory %s does not exist, disabling smart monitoring. " +
            "Create the directory, make it writable and restart service to enable SMART monitoring.",
            new File(lockFileName.get()).getParent());
        return;
      }
      // With an initial delay of 0 the first pass runs at once, then once per updateInterval (10
      // minutes by default).
      updateTask = scheduler.schedulePeriodic(
          new SmartMonitorTask(this), 0, updateInterval.getInMs());
    }
  }

  // Takes the host-wide lock file so that only one process on the host monitors SMART data,
  // then collects the SMART metrics of all devices.
  final void acquireLockAndMonitor() {
    try {
      // The channel is opened once and reused. If opening throws, lockChannel stays null and the
      // next pass tries again.
      if (lockChannel == null) {
        lockChannel = new RandomAccessFile(lockFileName.get(), "rw").getChannel();
      }
      // tryLock is retried on every pass until it succeeds, so a waiting process becomes active
      // once the lock is free.
      if (lockChannel != null && lock == null) {
        // tryLock returns null while another process on this host holds the lock
        lock = lockChannel.tryLock();
        if (lock != null) {
          // We can run SMART checks from now on
          logMessage(LEVEL_INFO, this, "SMART Monitor acquired lock %s and is now active", lockFileName.get());
        }
      }
      // Processes that do not hold the lock do nothing on this pass.
      if (lockChannel != null && lock != null) {
        monitorDevices();
      }
    } catch (OverlappingFileLockException e) {
      // The lock is already held within this JVM
    } catch (FileNotFoundException e) {
      // Raised when the lock file cannot be opened; the pass is skipped and logged, and the next
      // pass retries.
      logMessage(LEVEL_ERROR, this, "Cannot start SMART Monitor. File not found: %s", e.getMessage());
    } catch (IOException e) {
      logMessage(LEVEL_ERROR, this, "Cannot start SMART Monitor. Locking failed: %s", e.getMessage());
    }
  }

  void monitorDevices() throws IOException {
    // Devices are filtered in order: no block device name, no device id, already marked failed, no
    // device path. Only devices that pass every check are read.
    for (HardwareDevice device : deviceSource.getScannedDevices()) {
      String blockDeviceName = device.getBlockDeviceName();
      if (blockDeviceName == null) {
        // Devices without a block device name are skipped
        continue;
      }

      // The device id is required because it keys the self-test due times and appears in the tags.
      if (!device.hasDeviceId()) {
        continue;
      }
      long deviceId = device.getDeviceId();

      // Failure is remembered by block device name, not device id.
      if (failedMonitorDevices.contains(blockDeviceName)) {
        // This device does not support SMART or fetching SMART data caused error -
        // never monitor again.
        continue;
      }

      if (!device.hasDeviceId() || device.getDevicePath() == null) {
        // Skip devices without a device path
        continue;
      }
      // For a device path "/dev/sda" with id 7, this gives the tags "device=/dev/sda" and
      // "device-id=7".
      String[] tags = { "device=" + device.getDevicePath(), "device-id=" + device.getDeviceId() };

      if (blockDeviceName.startsWith("nvme")) {
        NvmeSmartLog nvmeLog = new NvmeSmartLog(device.getDevicePath());
        if (!collectNvmeSmart(nvmeLog, tags)) {
          // A single failed read disables the device for the rest of the process lifetime, and it
          // is then counted in devicesWithoutSmartData.
          failedMonitorDevices.add(blockDeviceName);
          logMessage(LEVEL_WARN, this,
              "Disabled SMART Monitoring for device %s (%d) due to errors while executing smartctl.",
              blockDeviceName, deviceId);
        }
      } else {
        // Uses the package-private, non-final openAtaDevice, so a subclass can supply the log
        // object.
        AtaSmartLog ataLog = openAtaDevice(device.getDevicePath());
        if (!collectAtaSmart(ataLog, tags)) {
          failedMonitorDevices.add(blockDeviceName);
          logMessage(LEVEL_WARN, this,
              "Disabled SMART Monitoring for device %s (%d) due to errors while executing smartctl.",
              blockDeviceName, deviceId);
        } else {
          // Self tests are only run on non-NVMe devices
          if (selfTestEnabled.get() && !failedSelfTestDevices.contains(blockDeviceName)) {
            long now = Clock.currentTimeMillis();
            // On first sight no test is due. The first due time is set one interval plus jitter
            // into the future, so newly seen devices are not tested right away.
            if (!lastSelfTestTimes.containsKey(deviceId)) {
              lastSelfTestTimes.put(deviceId, nextSelfTestTime());
            } else if ((long) lastSelfTestTimes.get(deviceId) < now) {
              // Support is checked only once a test is due. An unsupported device is marked once
              // and never reaches this point again.
              if (!ataLog.isSelfTestSupported()) {
                logMessage(LEVEL_WARN, this,
                 "Disabled SMART Self tests for device %s (%d) due to errors while executing smartctl.",
                 blockDeviceName, deviceId);
                failedSelfTestDevices.add(blockDeviceName);
              } else {
                // Publishes the current time as the trigger timestamp. Moving the due time forward
                // ensures this branch runs at most once per interval for each device.
                selfTestTriggeredTime.set(tags, Clock.currentTimeMillis());
                // Schedule the next self test
                lastSelfTestTimes.put(deviceId, nextSelfTestTime());
              }
            }
          }
        }
      }
    }

    // Published after the loop, so it includes devices that failed during this pass.
    devicesWithoutSmartData.set(serviceTags, failedMonitorDevices.size());
  }

  AtaSmartLog openAtaDevice(String pathOfBlockDevice) {
    return new AtaSmartLog(pathOfBlockDevice);
  }

  /**
   * With the default 12 hours (43,200,000 ms), the jitter bound is 432,000 × 20 = 8,640,000 ms.
   * The result therefore falls between 12 and 14.4 hours from now. An interval below 100 ms gives
   * a bound of 0, and nextLong then throws.
   */
  long nextSelfTestTime() {
    return Clock.currentTimeMillis() + selfTestInterval.getInMs() +
        ThreadLocalRandom.current().nextLong(0, (selfTestInterval.getInMs() / 100) * 20);
  }

  /**
   * Returns false only when SMART is unsupported. Any other smartctl error is published, and the
   * device still counts as monitored.
   */
  boolean collectAtaSmart(AtaSmartLog ataLog, String[] tags) {
    if (!ataLog.isSmartSupported()) {
      return false;
    }

    firmwareVersion.set(tags, ataLog.getFirmwareVersion());

    // Removing the tagged value when there is no error keeps an earlier self-test message from
    // being reported forever.
    if (ataLog.getSelfTestError() != null) {
      selfTestError.set(tags, ataLog.getSelfTestError());
    } else {
      // Only this device's text is dropped, leaving the errors of other devices reported.
      selfTestError.remove(tags);
    }

    if (ataLog.getSmartctlError() != null) {
      smartctlError.set(tags, ataLog.getSmartctlError());
    } else {
      smartctlError.remove(tags);
    }
    // The exit code is published on every successful pass, even when it is 0 and no error text
    // exists.
    smartctlExitCode.set(tags, ataLog.getSmartctlExitCode());

    // Keys are attribute ids (Integer) and values are raw counts that must be Long, or the casts
    // throw. Ids without a case are ignored.
    Iterator itr = ataLog.getAttributes().entrySet().iterator();
    while (itr.hasNext()) {
      Map.Entry entry = (Map.Entry) itr.next();
      switch ((Integer) entry.getKey()) {
        case 5:
          reallocatedSectors.set(tags, (Long) entry.getValue());
          break;
        case 9:
          powerOnHours.set(tags, (Long) entry.getValue());
          break;

        case 187:
          reportedUncorrect.set(tags, (Long) entry.getValue());
          break;
        case 188:
          commandTimeout.set(tags, (Long) entry.getValue());
          break;
        case 197:
          pendingSectors.set(tags, (Long) entry.getValue());
          break;
        case 198:
          offlineUncorrectable.set(tags, (Long) entry.getValue());
          break;
        case 241:
          bytesWritten.set(tags, (Long) entry.getValue());
          break;
        case 242:
          bytesRead.set(tags, (Long) entry.getValue());
          break;
        // Several attribute ids feed the same wear metric. If a device reports more than one, the
        // last entry iterated decides the published value.
        case 177:
        case 231:
        case 232:
        case 233:
          deviceLifeLeft.set(tags, (Long) entry.getValue());
          break;
        case 194:
          temperature.set(tags, (Long) entry.getValue());
          break;
        case 199:
          crcErrorCount.set(tags, (Long) entry.getValue());
          break;
        // Integer.MAX_VALUE is outside the one-byte SMART attribute id range, so this key cannot
        // collide with a real attribute. Its value is published as healthStatusNotOk.
        case Integer.MAX_VALUE:
          healthStatusNotOk.set(tags, (Long) entry.getValue());
          break;
      }
    }

    return true;
  }

  /**
   * Returns false only when refresh fails, which makes the caller disable the device. NVMe devices
   * skip the error, exit-code and self-test handling used for ATA.
   */
  boolean collectNvmeSmart(NvmeSmartLog nvmeLog, String[] tags) {
    if (!nvmeLog.refresh()) {
      return false;
    }

    firmwareVersion.set(tags, nvmeLog.getFirmwareVersion());

    Iterator itr = nvmeLog.getAttributes().entrySet().iterator();
    while (itr.hasNext()) {
      Map.Entry entry = (Map.Entry) itr.next();
      switch ((Integer) entry.getKey()) {
        case 1:
          // The critical warning is a bit field, and each of bits 0 to 4 maps to the message with
          // the same index.
          long warning = (long) entry.getValue();

          long warningBit = 1;
          StringBuilder messageBuilder = new StringBuilder();
          String[] warningMessages = new String[5];
          warningMessages[0] = "available spare capacity has fallen below the threshold";
          warningMessages[1] = "temperature is above max threshold or below min threshold";
          warningMessages[2] = "subsystem reliability has been degraded due to media related errors or any internal error";
          warningMessages[3] = "media is placed in read only mode";
          warningMessages[4] = "volatile memory backup device has failed";
          for (int i = 0; i < 5; i++) {
            // Shift binds tighter than &, so this tests bit i alone. For example, warning 5
            // (binary 101) selects messages 0 and 2. Higher bits produce no message but still
            // affect the indicator.
            if ((warning & warningBit << i) == (1L << i)) {
              messageBuilder.append(warningMessages[i]).append("; ");
            }
          }
          // With warning 0 the message is an empty string, so the event is set to "" rather than
          // removed.
          criticalWarning.set(tags, messageBuilder.toString());
          criticalWarningIndicator.set(tags, warning);
          break;
        case 23:
          temperature.set(tags, (Long) entry.getValue());
          break;
        case 3:
          availableSpare.set(tags, (Long) entry.getValue());
          break;
        case 5:
          nvmePercentageUsed.set(tags, (Long) entry.getValue());
          break;
        case 12:
          powerOnHours.set(tags, (Long) entry.getValue());
          break;
        case 13:
          unsafeShutdowns.set(tags, (Long) entry.getValue());
          break;
        case 14:
          mediaErrors.set(tags, (Long) entry.getValue());
          break;

        case 7:
          // Converts data units to bytes. For example, 2,000,000 units becomes 1,024,000,000,000
          // bytes.
          bytesWritten.set(tags, (Long) entry.getValue() * nvmeUnitBytes);
          break;

        case 6:
          bytesRead.set(tags, (Long) entry.getValue() * nvmeUnitBytes);
          break;
        case 24:
          thermalTransitionsT1.set(tags, (Long) entry.getValue());
          break;
        case 25:
          thermalTransitionsT2.set(tags, (Long) entry.getValue());
          break;
      }
    }

    return true;
  }

  /**
   * cancel(true) also interrupts a pass that is running. When start never scheduled a task, this
   * does nothing.
   */
  public void shutdown() {
    if (updateTask != null) {
      updateTask.cancel(true);
    }
  }
}
