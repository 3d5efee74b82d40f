/*
 * Polls the kernel log on a fixed schedule, counts known error messages into metrics, and keeps a
 * bounded window of recent lines for a status page. Each run fetches text through Bridge:
 * unbounded on the first poll, and after that since the previous poll time. It then trims lines
 * already stored, matches the rest against every pattern, and appends it. Patterns with a capture
 * group yield a block device name, which the map filled by device-added events turns into
 * device-id labels. The poll thread and status readers share the window under the instance lock;
 * start begins polling and shutdown cancels it.
 */
package com.peldavik.health;

import com.google.common.base.Strings;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.peldavik.bridge.Bridge;
import com.peldavik.common.device.DeviceEventListener;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.Metrics;
import com.peldavik.statusserver.LogStatusProvider;

import java.util.ArrayDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the scheduled task itself through run, as a device listener that maps block device
 * names to ids, and as the provider of log text and the last poll time.
 */
public class KernelLogMonitor implements DeviceEventListener, LogStatusProvider, Runnable {

    /**
     * When false, start schedules nothing, so no polls run and the window stays empty.
     */
    final private static BooleanConstant kernelLogEnabled = new BooleanConstant(
            "monitoring.kernelLog.enable", true);
    /**
     * start passes it as both timing arguments of schedulePeriodic; the default is seven seconds.
     */
    final private static TimeConstant pollInterval = new TimeConstant(
            "monitoring.kernelLog.pollInterval", 7, TimeUnit.SECONDS);

    /**
     * Upper bound on the lines held in recentLines, and also its initial capacity.
     */
    final private static IntegerConstant numLines = new IntegerConstant(
            "monitoring.kernelLog.numLines", 10000);
    final private static String numLinesString = Integer.toString(10000);
    final private static String dmesgCommand = "dmesg";
    final private static String sinceFormat = "since=%s";

    /**
     * Evaluates to "dmesg/10000", which is sent as is for an unbounded fetch; the since form below
     * appends "/since=%s", and readJournal fills that in with microseconds.
     */
    final private static String dmesgFullCommand = String.join("/",
            dmesgCommand, numLinesString);
    /**
     * `dmesg` command to retrieve kernel logs since the last time the logs were
     * fetched.
     */
    final private static String sinceCommandFormat = dmesgFullCommand + "/" +
             sinceFormat;
    /**
     * Matches one CR or one LF, so a CRLF pair splits into an extra empty piece; appendLines skips
     * empty pieces, and newLinesSince removes only the first such character.
     */
    final private static String lineSplitRegex = "[\r\n]";

    /**
     * Each counter gains 1 per pattern match; matches that capture a device name go under a
     * device-id or block-device label, and the rest are unlabeled.
     */
    final static Counter2 unrecoveredReadError = new Counter2(
            "/device/kernel/unrecovered_read_error",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of unrecovered read errors found from the kernel log");

    final static Counter2 corruptedInMemoryData = new Counter2(
            "/device/kernel/corrupted_in_memory_data",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of corruption of in-memory data found from the kernel log");

    final static Counter2 ext4EndBioIoError = new Counter2(
            "/device/kernel/ext4_end_bio_io_error",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of I/O errors with 'ext4_end_bio' reported by EXT4-fs warning");

    final static Counter2 blkUpdateError = new Counter2(
            "/device/kernel/blk_update_error",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of I/O errors with blk_update_request");

    final static Counter2 deviceReset = new Counter2(
            "/device/kernel/device_reset",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of device resets");

    final static Counter2 memoryError = new Counter2(
            "/device/kernel/memory_error",
            Metrics.MetricDescription.Unit.NO_UNIT, "Number of memory errors");

    final static Counter2 metadataIoError = new Counter2(
            "/device/kernel/metadata_io_error",
            Metrics.MetricDescription.Unit.NO_UNIT, "Number of metadata IO errors");;

    final static Counter2 xfsDoForceShutdown = new Counter2(
            "/device/kernel/xfs_do_force_shutdown",
            Metrics.MetricDescription.Unit.NO_UNIT, "Number of xfs_do_force_shutdown errors");;

    final static Counter2 shutdownFsOnIoError = new Counter2(
            "/device/kernel/shutdown_fs_on_io_error",
            Metrics.MetricDescription.Unit.NO_UNIT, "Number of shutting down filesystem error messages");;

    final static Counter2 unmountFsError = new Counter2(
            "/device/kernel/unmount_fs_error",
            Metrics.MetricDescription.Unit.NO_UNIT, "Number of unmount the file system error messages");;

    final static Counter2 printReqError = new Counter2(
            "/device/kernel/print_req_error",
            Metrics.MetricDescription.Unit.NO_UNIT, "Number of print_req_error messages");;

    final static Counter2 bufferIoError = new Counter2(
            "/device/kernel/buffer_io_error",
            Metrics.MetricDescription.Unit.NO_UNIT, "Number of buffer IO errors");;

    final static Counter2 corruptionWarning = new Counter2(
            "/device/kernel/corruption_warning",
            Metrics.MetricDescription.Unit.NO_UNIT, "Number of corruption warnings");;

    final static Counter2 writebackError = new Counter2(
            "/device/kernel/writeback_error",
            Metrics.MetricDescription.Unit.NO_UNIT, "Number of writeback errors");;

    final static Counter2 nmiReceivedError = new Counter2(
            "/device/kernel/nmi_received_error",
            Metrics.MetricDescription.Unit.NO_UNIT, "Number of NMI received errors");;

    final static Counter2 nvmeIoTimeoutWarning = new Counter2(
            "/device/kernel/nvme_io_timeout_warning",
            Metrics.MetricDescription.Unit.NO_UNIT, "NVME I/O timeout warnings");;

    final static Counter2 deviceIoTimeoutWarning = new Counter2(
            "/device/kernel/device_io_timeout_warning",
            Metrics.MetricDescription.Unit.NO_UNIT, "Device I/O timeout warnings");;

    final static Counter2 hardwareErrorWarning = new Counter2(
            "/device/kernel/hardware_error_warning",
            Metrics.MetricDescription.Unit.NO_UNIT, "Hardware error warnings");;

    final static Counter2 pageAllocationFailure = new Counter2(
            "/kernel/page_allocation_failure",
            Metrics.MetricDescription.Unit.NO_UNIT, "Page allocation failures");;

    final static Counter2 softLockupError = new Counter2(
            "/kernel/soft_lockup_error",
            Metrics.MetricDescription.Unit.NO_UNIT, "Soft lockup errors");;

    final static Counter2 memoryAllocationDeadlockError = new Counter2(
            "/kernel/memory_allocation_deadlock_error",
            Metrics.MetricDescription.Unit.NO_UNIT, "Memory allocation deadlock errors");;

    final static Counter2 corruptedStackError = new Counter2(
            "/kernel/corrupted_stack_error",
            Metrics.MetricDescription.Unit.NO_UNIT, "Memory allocation deadlock errors");

    final static Counter2 linkDownError = new Counter2(
            "/kernel/link_down_error",
            Metrics.MetricDescription.Unit.NO_UNIT, "Link down errors");

    final static Counter2 oomKilledJavaError = new Counter2(
            "/kernel/oom_killed_java_error",
            Metrics.MetricDescription.Unit.NO_UNIT, "Java process was killed by out of memory (OOM) killer errors");

    /**
     * Unlike the counters, this value is set, not added: it holds the latest error count ext4
     * reported for each device label, and is reset to 0 when a device is removed.
     */
    final static Metric ext4FsErrorCount = new Metric(
        "/device/kernel/ext4_fs_error_count",
            Metrics.MetricDescription.Unit.NO_UNIT, "ext4 file system errors");

    /**
     * The class [:| ] accepts a colon, a bar or a space after "kernel", and case-insensitive
     * matching also accepts "Kernel". Group 1 is the bracketed text before the sense message,
     * which is used as the block device name: "kernel: sd 1:0:0:0: [sdc] tag#0 Add. Sense:
     * Unrecovered read error" gives "sdc".
     */
    final private static Pattern unrecoveredReadPattern = Pattern.compile(
            "kernel[:| ].*\\[(.*)\\].* Add. Sense: Unrecovered read error",
            Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is the text between the parentheses before the message, so "kernel: XFS (dm-3):
     * Corruption of in-memory data detected" gives "dm-3".
     */
    final private static Pattern corruptionPattern = Pattern.compile(
            "kernel[:| ].*\\((.*)\\): Corruption of in-memory data detected",
            Pattern.CASE_INSENSITIVE);

    /** Match messages of: EXT4-fs warning (device dm-4): ext4_end_bio:323:  I/O error -5 writing to inode 33374720 (offset 262144 size 20480 starting block 4172576) */
    final private static Pattern ext4EndBioPattern = Pattern.compile(
            "\\(device (.*)\\).+ext4_end_bio:.+: I\\/O error -5.+",
            Pattern.CASE_INSENSITIVE);

    /** Match messages of: blk_update_request: 1 callbacks suppressed; corruption: I/O error, dev dm-22, sector 0 */
    final private static Pattern blkUpdatePattern = Pattern.compile(
            "blk_update_request: .* error, dev ([a-zA-Z_0-9-]*),",
            Pattern.CASE_INSENSITIVE);

    /**
     * Match power-on or device reset messages of a device.
     */
    final private static Pattern powerOnResetPattern = Pattern.compile(
            "kernel[:| ].* ([a-z]*) .:.:.:.: Power-on or device reset",
            Pattern.CASE_INSENSITIVE);


    // kernel: EDAC MC0: 1 CE on mc#1channel#0dimm#0(channel:0 slot:0 page:0x400b3c offset:0x990 grain:32 syndrome:0x0)
    final private static Pattern edacCePattern = Pattern.compile(
            "kernel[:| ].* EDAC .* CE on mc", Pattern.CASE_INSENSITIVE);

    /**
     * EDAC is a kernel framework for detecting HW errors e.g. memory issues
     * Match messages of: kernel: [467226.206209] EDAC MC1: 1 MEMORY ERROR on CPU_SrcID#1_Ha#0_Chan#0_DIMM#1 (channel:0 slot:1 page:0x418777 offset:0x4b8 grain:64 syndrome:0x0) some memory issue
     */
    final private static Pattern edacMemoryErrorPattern = Pattern.compile(
            "kernel[:| ].* EDAC .* MEMORY ERROR", Pattern.CASE_INSENSITIVE);

    /**
     * EDAC is a kernel framework for detecting HW errors e.g. memory issues
     */
    final private static Pattern edacMemoryPattern = Pattern.compile(
            "kernel[:| ].* EDAC .* memory .* error", Pattern.CASE_INSENSITIVE);

    /** Examples:
     * kernel: Hardware memory corruption in system
     * kernel: [ 6508.502678] Hardware memory error
     */
    final private static Pattern hardwareMemoryErrorPattern = Pattern.compile(
            "kernel[:| ].* hardware memory error", Pattern.CASE_INSENSITIVE);

    /**
     * Has no capture group, so each match adds an unlabeled 1 to memoryError, which four other
     * patterns also feed; a line that matches several of them counts once per matching pattern.
     */
    final private static Pattern hardwareMemoryCorruptionPattern = Pattern.compile(
            "kernel[:| ].* hardware memory corruption", Pattern.CASE_INSENSITIVE);

    /** Match XFS metadata I/O error messages. */
    final private static Pattern metadataIoPattern = Pattern.compile(
            "\\((.*)\\): metadata I/O error:", Pattern.CASE_INSENSITIVE);

    /** Matching messages of:
     * kernel: [4323008.956913] XFS (dm-17): xfs_do_force_shutdown(0x1) called from line 1184 of file fs/xfs/xfs_bmap_util.c
     */
    final private static Pattern xfsShutdownPattern = Pattern.compile(
            "\\((.*)\\): xfs_do_force_shutdown", Pattern.CASE_INSENSITIVE);

    /**
     * Matching messages of:
     * XFS (xvde): I/O Error Detected. Shutting down filesystem
     * XFS: (xvde): I/O Error Detected. Shutting down filesystem ""
     */
    final private static Pattern fsShutdownPattern = Pattern.compile(
            "\\((.*)\\):.*I/O Error Detected. Shutting down filesystem",
            Pattern.CASE_INSENSITIVE);

    /**
     * Matching messages of:
     * XFS (xvde): Please umount the filesystem and rectify the problem(s)
     */
    final private static Pattern umountPattern = Pattern.compile(
            "\\((.*)\\): Please umount the filesystem and rectify the problem",
            Pattern.CASE_INSENSITIVE);

    /** Match print_req_error
    kernel: blk_update_request: print_req_error: I/O error, dev sdl, sector 4272043968
    kernel: print_req_error: critical medium error, dev sdc, sector 766681104
    kernel: print_req_error: critical target error, dev sdc, sector 2263456784
    kernel: print_req_error: critical nexus error, dev sdc, sector 822092544
    kernel: print_req_error: critical reservation conflict error, dev sdc, sector 256
    kernel: print_req_error: critical context error, dev sdc, sector 801676912
*/
    final private static Pattern printReqPattern = Pattern.compile(
            "print_req_error: .*, dev ([a-zA-Z_0-9-]*), ", Pattern.CASE_INSENSITIVE);

    /**
     * Match: Buffer I/O error on dev nvme1n1, logical block 529150, lost sync page write */
    final private static Pattern bufferIoPattern = Pattern
            .compile("Buffer I/O error on dev ([a-zA-Z_0-9-]*), ", Pattern.CASE_INSENSITIVE);

    /**
     * The group is greedy: it spans from the leftmost "(" on the line to the last ")" that is
     * followed by the message. So "XFS (dm-3): Corruption warning" gives "dm-3", but extra
     * parentheses earlier on the line widen the captured name.
     */
    final private static Pattern corruptionWarningPattern = Pattern
            .compile("\\((.*)\\): Corruption warning", Pattern.CASE_INSENSITIVE);

    /**
     * Same capture shape as the corruption warning pattern; "XFS (dm-5): writeback error" gives
     * "dm-5".
     */
    final private static Pattern writebackPattern = Pattern.compile(
            "\\((.*)\\): writeback error", Pattern.CASE_INSENSITIVE);

    // Kernel [1427844.058264] NMI received for unknown reason 00 on CPU 15.
    final private static Pattern nmiPattern = Pattern.compile(
        "NMI received", Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is the controller name, so "nvme nvme0: I/O 12 QID 3 timeout, aborting" gives
     * "nvme0"; the character class also allows an empty name.
     */
    final private static Pattern nvmeTimeoutPattern = Pattern.compile(
        "nvme ([a-zA-Z_0-9-]*): I/O .* timeout", Pattern.CASE_INSENSITIVE);

    /**
     * This pattern and the ones down to the OOM pattern have no group, so they add unlabeled
     * increments.
     */
    final private static Pattern pageAllocationPattern = Pattern.compile(
        "page allocation failure", Pattern.CASE_INSENSITIVE);

    final private static Pattern softLockupPattern = Pattern.compile(
        "soft lockup", Pattern.CASE_INSENSITIVE);

    final private static Pattern deadlockPattern = Pattern.compile(
        "possible memory allocation deadlock", Pattern.CASE_INSENSITIVE);

    final private static Pattern badRipPattern = Pattern.compile(
        "Bad RIP value", Pattern.CASE_INSENSITIVE);

    /**
     * Case-insensitive and unanchored, so any line where "link" is later followed by "down"
     * counts, for example "eth0: Link is Down".
     */
    final private static Pattern linkDownPattern = Pattern.compile(
        "Link.*Down", Pattern.CASE_INSENSITIVE);

    /**
     * A kill line counts only when "(java)" follows "Killed process" somewhere on it.
     */
    final private static Pattern oomKilledPattern = Pattern.compile(
        "Killed process.*\\(java\\)", Pattern.CASE_INSENSITIVE);

    /**
     * The only pattern with two groups, and it is handled by updateMultiCounter: "EXT4-fs (dm-46):
     * error count since last fsck: 13" gives the device "dm-46" and the value 13.
     */
    final private static Pattern ext4ErrorCountPattern = Pattern.compile(
        "EXT4-fs \\((.*)\\): error count since last fsck: (\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * \S+ absorbs the SCSI address and group 1 takes the bracketed disk name, so "sd 0:0:0:0:
     * [sdb] ... hostbyte=DID_TIME_OUT" gives "sdb".
     */
    final private static Pattern scsiTimeoutPattern = Pattern.compile(
        "sd \\S+ \\[(.*)\\].*hostbyte=DID_TIME_OUT", Pattern.CASE_INSENSITIVE);

    /**
     * Has no group and no kernel prefix, so any line containing "hardware error" in any case adds
     * an unlabeled 1.
     */
    final private static Pattern hardwareErrorPattern = Pattern.compile(
        "hardware error", Pattern.CASE_INSENSITIVE);

    /**
     * Prefix to be added to the value of Peldavik Device Id to get 'device-id' label value
     */
    final private static String deviceIdPrefix = "device-id=";

    /**
     * Set only by start when monitoring is enabled; it stays null otherwise, and shutdown checks
     * for that.
     */
    private ScheduledFuture pollTask;
    final private NamedThreadPool scheduler;

    /** Peldavik device ids by block device name. */
    final private Multimap<String, Long> deviceIdsByBlockDevice;

    /** The most recent lines read from kernel log. */
    final private ArrayDeque<String> recentLines;

    /** Retrieval time of the last poll. */
    volatile private long lastRetrievalTime;

    /**
     * The new monitor is idle; nothing is fetched until start schedules run.
     */
    public KernelLogMonitor(NamedThreadPool scheduler) {
        this.scheduler = scheduler;
        // The capacity matches the line cap, which appendLines enforces.
        this.recentLines = new ArrayDeque<String>(numLines.get());
        // Uses hash-set values: one block device name may map to several ids, and adding the same
        // pair twice keeps a single entry, so one match is never counted twice for one id.
        this.deviceIdsByBlockDevice = MultimapBuilder.hashKeys().hashSetValues().build();
    }

    public void start() {
        if (kernelLogEnabled.get()) {
            this.pollTask = scheduler.schedulePeriodic(this,
                    pollInterval.getInMs(), pollInterval.getInMs());
        }
    }

    @Override
    public void run() {
        final long fetchTime = Clock.currentTimeMillis();
        // lastRetrievalTime is zero before the first completed poll, which makes readJournal fetch
        // without a since bound.
        final var content = readJournal(lastRetrievalTime);
        final String fetchedLines;
        // A first fetch that returns nothing is replaced by a placeholder line. That line is
        // stored, and getLogContent shows it instead of the empty-log text. Later polls skip this
        // branch because lastRetrievalTime has by then been set to a fetch time.
        if (lastRetrievalTime == 0 && content.isEmpty()) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Initial retrieval of kernel log did not return any log lines");
            fetchedLines = "<Initial unbounded retrieval of kernel log did not return any log lines>";
        } else {
            fetchedLines = content;
        }
        // Trimming must run before appendLines, because it compares against the last line stored
        // by the previous poll.
        final var newLines = newLinesSince(fetchedLines);
        // Only the trimmed text is matched, so when the stored last line is found, lines
        // overlapping two fetches are counted once.
        matchAndUpdateMetrics(newLines);
        appendLines(newLines);
        // The timestamp is taken before the fetch, so lines logged while fetching and matching are
        // included in the next "since" query; lines already stored are trimmed by newLinesSince.
        lastRetrievalTime = fetchTime;
    }

    /**
     * Does nothing if start never scheduled a task; otherwise it cancels the task and interrupts a
     * run in progress.
     */
    public void shutdown() {
        if (pollTask != null) {
            pollTask.cancel(/*interruptWhenRunning=*/ true);
        }
    }

    /**
     * Each pattern scans the whole batch. Without DOTALL, '.' does not cross line terminators, so
     * every match lies within one line, and one line can add to several counters.
     */
    void matchAndUpdateMetrics(String lines) {
        // Empty text, for example when newLinesSince trimmed everything, updates no metric.
        if (lines.isEmpty()) {
            return;
        }
        updateCounter(lines, corruptionPattern, corruptedInMemoryData);
        updateCounter(lines, unrecoveredReadPattern, unrecoveredReadError);
        updateCounter(lines, ext4EndBioPattern, ext4EndBioIoError);
        updateCounter(lines, blkUpdatePattern, blkUpdateError);
        updateCounter(lines, powerOnResetPattern, deviceReset);
        updateCounter(lines, hardwareMemoryErrorPattern, memoryError);
        updateCounter(lines, hardwareMemoryCorruptionPattern, memoryError);
        updateCounter(lines, edacCePattern, memoryError);
        updateCounter(lines, edacMemoryErrorPattern, memoryError);
        updateCounter(lines, edacMemoryPattern, memoryError);
        updateCounter(lines, metadataIoPattern, metadataIoError);
        updateCounter(lines, xfsShutdownPattern, xfsDoForceShutdown);
        updateCounter(lines, fsShutdownPattern, shutdownFsOnIoError);
        updateCounter(lines, umountPattern, unmountFsError);
        updateCounter(lines, printReqPattern, printReqError);
        updateCounter(lines, bufferIoPattern, bufferIoError);
        updateCounter(lines, corruptionWarningPattern, corruptionWarning);
        updateCounter(lines, writebackPattern, writebackError);
        updateCounter(lines, nmiPattern, nmiReceivedError);
        updateCounter(lines, pageAllocationPattern, pageAllocationFailure);
        updateCounter(lines, softLockupPattern, softLockupError);
        updateCounter(lines, deadlockPattern, memoryAllocationDeadlockError);
        updateCounter(lines, badRipPattern, corruptedStackError);
        updateCounter(lines, oomKilledPattern, oomKilledJavaError);
        updateCounter(lines, linkDownPattern, linkDownError);
        updateCounter(lines, nvmeTimeoutPattern, nvmeIoTimeoutWarning);
        // ext4 reports a running total, so its value replaces the metric instead of adding to it.
        updateMultiCounter(lines, ext4ErrorCountPattern, ext4FsErrorCount);
        updateCounter(lines, scsiTimeoutPattern, deviceIoTimeoutWarning);
        updateCounter(lines, hardwareErrorPattern, hardwareErrorWarning);
    }

    /**
     * Returns the time taken just before the last completed fetch, or 0 until the first poll
     * finishes; it is read without the instance lock.
     */
    @Override
    public long getLastRetrievalTime() {
        return lastRetrievalTime;
    }

    @Override
    synchronized public String getLogContent() {
        if (recentLines.isEmpty()) {
            return "Kernel log empty, or not retrieved yet";
        }
        StringBuilder sb = new StringBuilder();
        for (String line : recentLines) {
            sb.append(line);
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    public void onDeviceAdded(HardwareDevice device,
            Status deviceStatus) {
        // Fills the map that updateCounter and updateMultiCounter use to turn a captured block
        // device name into device-id labels; matches seen before this call get block-device labels
        // instead.
        deviceIdsByBlockDevice.put(device.getBlockDeviceName(),
                device.getDeviceId());
    }

    /**
     * Status changes touch neither the name-to-id map nor any metric.
     */
    @Override
    public void onDeviceStatusChanged(long deviceId, Status deviceStatus) {
    }

    /**
     * Only the ext4 error value under the device-id label is reset; the counters keep their
     * totals.
     */
    @Override
    public void onDeviceRemoved(long deviceId) {
        // Reset the metric of the removed device
        ext4FsErrorCount.set(deviceIdPrefix + deviceId, 0.0);
    }

    /**
     * Sets the metric instead of incrementing it, so when one batch holds several matches for a
     * device the last one wins. The pattern needs at least one group, because group(1) is always
     * read; with exactly one group the value is 1. Example: the line shown below, with dm-46
     * mapped to ids 5 and 9, sets device-id=5 and device-id=9 to 13.0; if dm-46 is unmapped, it
     * sets block-device=dm-46 and logs at info.
     */
    private void updateMultiCounter(String lines, Pattern pattern, Metric multiCounter) {
        Matcher matcher = pattern.matcher(lines);
        while (matcher.find()) {
            //System log:2022-07-10T12:40:17.319+0000 kernel: EXT4-fs (dm-46): error count since last fsck: 13
            double value;
            if (matcher.groupCount() == 1) {
                value = 1;
            } else {
                value = parseValue(matcher.group(2));
            }
            String blockDeviceName = matcher.group(1);
            if (deviceIdsByBlockDevice.containsKey(blockDeviceName)) {
                for (Long peldavikDeviceId: deviceIdsByBlockDevice.get(blockDeviceName)) {
                    multiCounter.set(deviceIdPrefix+peldavikDeviceId, value);
                }
            } else {
                Logging.logMessage(
                    Logging.LEVEL_INFO,
                    this,
                    "Could not find Peldavik Device Id for block device '%s' to update metric %s",
                    blockDeviceName, multiCounter.getName());
                multiCounter.set(
                    "block-device=" + blockDeviceName,
                    value);
            }
        }
    }

    /**
     * Adds 1 per match: unlabeled when the pattern has no group, otherwise once for each id mapped
     * to the captured name. Example: "blk_update_request: I/O error, dev sdb," with sdb mapped to
     * id 3 increments device-id=3; with no mapping, it increments block-device=sdb and logs at
     * info.
     */
    private void updateCounter(String lines, Pattern pattern, Counter2 counter) {
        Matcher matcher = pattern.matcher(lines);
        while (matcher.find()) {
            if (matcher.groupCount() == 0) {
                counter.increment(1);
                continue;
            }
            String blockDeviceName = matcher.group(1);
            if (deviceIdsByBlockDevice.containsKey(blockDeviceName)) {
                for (Long peldavikDeviceId: deviceIdsByBlockDevice.get(blockDeviceName)) {
                    counter.incrementLabeled(deviceIdPrefix+peldavikDeviceId, 1);
                }
            } else {
                Logging.logMessage(
                    Logging.LEVEL_INFO,
                    this,
                    "Could not find Peldavik Device Id for block device '%s' to update metric %s",
                    blockDeviceName, counter.getName());
                counter.incrementLabeled(
                    "block-device=" + blockDeviceName,
                    1);
            }
        }
    }

    static private double parseValue(String group) {
        double value;
        try {
            value = Double.parseDouble(group);
        } catch (NumberFormatException e) {
            // It is possible that pattern matches, but number is parsed incorrectly.
            // Accounting error using default value 1
            value = 1;
        }
        return value;
    }

    /**
     * @param linesInDmesg Fetched lines since a certain time in kernel log format
     * @return lines from {@code linesInDmesg} that occurred after the last
     *      appended record in {@link #appendLines(String)}
     */
    synchronized String newLinesSince(String linesInDmesg) {
        // With nothing stored yet, as on the first poll, the whole fetch counts as new.
        if (recentLines.isEmpty()) {
            return linesInDmesg;
        }
        // The last stored line serves as a bookmark; lastIndexOf picks its latest occurrence, so
        // an identical earlier line does not move the cut point back.
        final var lastRead = recentLines.getLast();
        int idxOfPreviousLastLine;
        // A result of 0 means the stored line starts the fetched text, and only the lines after it
        // are returned.
        if ((idxOfPreviousLastLine = linesInDmesg.lastIndexOf(lastRead)) < 0) {
            // Last read line not found: keep all lines
            return linesInDmesg;
        }
        // Cuts at the bookmark, drops its text, then drops the first CR or LF. Example: bookmark
        // "b" and fetch "a\nb\nc\nd" give index 2, then "b\nc\nd", then "\nc\nd", then "c\nd".
        return linesInDmesg.substring(idxOfPreviousLastLine)
            .replace(lastRead, "").replaceFirst(lineSplitRegex, "");
    }

    /**
     * Splits on a single CR or LF; String.split drops trailing empty pieces and the check below
     * skips the rest, so blank lines are never stored. The oldest line is removed whenever the
     * window is full, so it holds at most numLines lines.
     */
    synchronized void appendLines(final String newLines) {
        for (var newLine : newLines.split(lineSplitRegex)) {
            if (recentLines.size() >= numLines.get()) {
                recentLines.removeFirst();
            }
            if (!Strings.isNullOrEmpty(newLine)) {
                recentLines.add(newLine);
            }
        }
    }

    /**
     * @return lines returned by kernel log command, restricted to those since
     *      {@code since_} if it is positive.
     */
    String readJournal(long since_) {
        final String commandLine;
        // A positive time means a previous poll has finished, and the since bound is given in
        // microseconds: 1500 ms becomes "dmesg/10000/since=1500000". Zero or less fetches without
        // a bound.
        if (since_ > 0) {
            commandLine = String.format(sinceCommandFormat, toMicros(since_));
        } else {
            commandLine = dmesgFullCommand;
        }
        return Bridge.getJournalctlContent(commandLine, false);
    }

    private static String toMicros(long ts) {
        return Long.toString(ts * 1000);
    }
}
