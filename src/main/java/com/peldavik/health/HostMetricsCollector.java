/*
 * Gathers host, process, JVM and network health figures from management beans, /proc files and
 * lspci, and publishes them into static metric objects. The start method records values that do
 * not change, such as OS, Java, CPU topology and NIC names, and then schedules a repeating task.
 * That task calls updateMetrics, which refreshes NTP, load, package version, memory, process and
 * kernel network counters. Each group of readings sits in its own try block, so one failing source
 * does not stop the rest. The static parsers take a File argument, so they can also read copies of
 * the /proc formats.
 */
package com.peldavik.health;

import com.peldavik.bridge.Bridge;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.MemoryInfo;
import com.peldavik.foundation.CpuTopology;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Gauge;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.util.Subprocess;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * All metric objects are static, so every instance writes the same metrics; per-instance state is
 * only the scheduler, the helper objects and the scheduled future.
 */
public class HostMetricsCollector {

    /**
     * The constructor does not read this; start converts it with getInMs when it schedules the
     * update task, so a change takes effect only on the next start.
     */
    private static final TimeConstant metricsUpdateInterval =
        new TimeConstant("common.updateServerMetricsInterval", 29, TimeUnit.SECONDS);
    /**
     * Read once in the constructor; when it yields false no watcher is created and updateMetrics
     * skips the restart check.
     */
    private static final BooleanConstant restartOnJvmUpdate =
        new BooleanConstant("common.restartOnJvmUpdate", true);
    private static final double defaultThreshold = 10.0;
    private final NamedThreadPool scheduler;
    /**
     * Kernel clock ticks per second, used in updateMetrics to turn the tick counts from
     * /proc/self/stat into seconds.
     */
    private final long clockTicksPerSecond;
    /**
     * Built from the OS description and asked on every update for repository and package version
     * data.
     */
    private final ReleaseDetector hostInfoReader;

    private static final Gauge
            containerMemoryLimit = new Gauge("/service/memory_container_limit",
                    Unit.BYTES, "service's container memory limit");
    private static final Gauge
            memoryUsed = new Gauge("/service/memory_used", Unit.BYTES,
                    "service's current memory usage");
    private static final Gauge
            memoryRss = new Gauge("/service/memory_rss", Unit.BYTES,
                    "service's resident memory");
    private static final Gauge
            memoryVirtual = new Gauge("/service/memory_virtual", Unit.BYTES,
                    "service's virtual memory size");
    public static final Gauge openFiles =
            new Gauge("/service/open_files", Unit.NO_UNIT,
                    "number of open file descriptors");
    public static final Gauge maxOpenFiles =
            new Gauge("/service/max_open_files", Unit.NO_UNIT,
                    "maximum number of file descriptors");
    private static final Metric
            freeMemory = new Metric("/server/memory_free", Unit.BYTES,
                    "server's free memory");
    private static final Metric
            totalMemory = new Metric("/server/memory_total", Unit.BYTES,
                    "server's total memory");
    private static final Metric
            availableMemory = new Metric("/server/memory_available", Unit.BYTES,
                    "server's total available memory");
    private static final Metric
            swapFreeMemory = new Metric("/server/memory_swap_free", Unit.BYTES,
                    "server's free swap memory");
    private static final Metric
            swapTotalMemory = new Metric("/server/memory_swap_total", Unit.BYTES,
                    "server's total swap memory");
    private static final Metric
            cpuLoad = new Metric("/server/cpu_load", Unit.NO_UNIT,
                    "server's current CPU load");
    private static final Metric
            cpuCount = new Metric("/server/num_cpus", Unit.NO_UNIT,
                    "number of cpus on the server");
    private static final Metric
            coresPerSocket = new Metric("/server/num_cores_per_socket", Unit.NO_UNIT,
                    "number of cores per socket on the server");
    private static final Metric
            coreCount = new Metric("/server/num_cores", Unit.NO_UNIT,
                    "number of cores on the server");
    private static final Metric
            threadsPerCore = new Metric("/server/num_threads_per_core", Unit.NO_UNIT,
                    "number of threads per core on the server");
    private static final Metric
            socketCount = new Metric("/server/num_sockets", Unit.NO_UNIT,
                    "number of sockets on the server");
    private static final ErrorEvent
            cpuModelName =
            new ErrorEvent("/server/cpuinfo/model_name", "CPU name");
    private static final ErrorEvent
            nicModelName =
            new ErrorEvent("/server/nic_model_name", "NIC model name");
    private static final ErrorEvent repoHash = new ErrorEvent("/server/repo_hash",
            "hashed repository id of server package");
    private static final Metric ntpStatus =
            new Metric("/server/ntp/status", Unit.NO_UNIT,
                    "0 synchronized, 1 not synchronized, 2 no NTP daemon");
    private static final Metric ntpTimeDiff =
            new Metric("/server/ntp/time_diff", Unit.MILLISECONDS,
                    "Server NTP time delta");
    private static final ErrorEvent
            osVersion =
            new ErrorEvent("/server/os_version", "server's operating system version");
    private static final ErrorEvent
            releaseVersion =
            new ErrorEvent("/service/release_version", "service's release version");
    private static final ErrorEvent
            availableVersion =
            new ErrorEvent("/service/available_version",
                    "release version of server package updatable on the host of the service");
    private static final ErrorEvent
            installedVersion =
            new ErrorEvent("/service/installed_version",
                    "release version of server package installed on the host of the service");
    private static final Metric installedVersionNumber =
            new Metric("/service/installed_version_number", Unit.NO_UNIT,
                    "release version as double with format major.minor"
                            + " of server package installed on the host of the service");
    private static final Metric
            packageUpdateAvailable = new Metric(
            "/service/package_update_is_available", Unit.NO_UNIT,
            "There is a package update for peldavik-server available");
    private static final ErrorEvent
            osType =
            new ErrorEvent("/server/os_type", "server's operating system type");
    private static final ErrorEvent
            osName =
            new ErrorEvent("/server/os_name", "server's operating system descriptive name");
    private static final ErrorEvent
            javaVendor =
            new ErrorEvent("/server/java_vendor", "server's JRE vendor name");
    private static final ErrorEvent
            javaVersion =
            new ErrorEvent("/server/java_version", "server's JRE version");

    /**
     * The cast needs the JVM's operating system bean to implement the Unix interface; otherwise
     * the class fails during static initialisation with a ClassCastException, before any instance
     * exists.
     */
    private static final UnixOperatingSystemMXBean osMxBean =
            (UnixOperatingSystemMXBean) ManagementFactory
                    .getOperatingSystemMXBean();
    private static final Counter
            majorPageFaults =
            new Counter("/service/major_page_fault_count", Unit.NO_UNIT,
                    "Number of major page faults");
    private static final Counter
            userCpuTime =
            new Counter("/service/user_cpu_time", Unit.SECONDS,
                    "Number of seconds of user CPU time consumed by process");
    private static final Counter
            systemCpuTime =
            new Counter("/service/system_cpu_time", Unit.SECONDS,
                    "Number of seconds of system CPU time consumed by process");
    static final Metric tcpRtoCount =
            new Metric("/network/tcp/rto_count", Unit.NO_UNIT,
                    "Number of TCP timeout retries");
    static final Gauge netlinkRuntime =
            new Gauge("/monitoring/netlink/runtime", Unit.MILLISECONDS,
                    "Time for a round");
    static final Counter3 tcpConnectionsWithHighRto =
            new Counter3("/network/tcp/total_connections_with_high_rto",
                    Unit.NO_UNIT,
                    "Total number of connections that have seen several TCP retry timeouts");
    static final Counter
            tcpInChecksumErrors =
            new Counter("/network/tcp/in_checksum_errors", Unit.NO_UNIT,
                    "Number of TCP checksum errors");
    static final Counter
            tcpInErrors =
            new Counter("/network/tcp/in_errors", Unit.NO_UNIT, "Number of TCP in errors");
    public static final Counter
            tcpRetransmitSegments =
            new Counter("/network/tcp/retransmit_segments", Unit.NO_UNIT,
                    "Number of TCP segment retransmits");
    static final Counter
            tcpPfMemallocDrops =
            new Counter("/network/tcp/pf_memalloc_drop", Unit.NO_UNIT, "Number of UDP sndbuf errors");
    static final Counter
            tcpAbortOnTimeout =
            new Counter("/network/tcp/abort_on_timeout", Unit.NO_UNIT,
                    "Number of TCP-level connect timeouts");
    static final Counter
            tcpFackReorders =
            new Counter("/network/tcp/fack_reorder", Unit.NO_UNIT,
                    "Number of TCP-level packet reorders");
    static final Counter
            tcpSackReorders =
            new Counter("/network/tcp/sack_reorder", Unit.NO_UNIT,
                    "Number of TCP-level packet reorders");
    static final Counter
            tcpRenoReorders =
            new Counter("/network/tcp/reno_reorder", Unit.NO_UNIT,
                    "Number of TCP-level packet reorders");
    static final Counter
            tcpTsReorders =
            new Counter("/network/tcp/ts_reorder", Unit.NO_UNIT,
                    "Number of TCP-level packet reorders");
    public static final Counter
            tcpReorderedPackets =
            new Counter("/network/tcp/reordered_packets", Unit.NO_UNIT,
                    "Number of TCP-level packet reorders");
    static final Counter
            udpInChecksumErrors =
            new Counter("/network/udp/in_checksum_errors", Unit.NO_UNIT,
                    "Number of UDP checksum errors");
    static final Counter
            udpInErrors =
            new Counter("/network/udp/in_errors", Unit.NO_UNIT, "Number of UDP in errors");
    static final Counter
            udpRcvbufErrors =
            new Counter("/network/udp/rcvbuf_errors", Unit.NO_UNIT, "Number of UDP rcvbuf errors");
    static final Counter
            udpSndbufErrors =
            new Counter("/network/udp/sndbuf_errors", Unit.NO_UNIT, "Number of UDP sndbuf errors");
    public static final Metric buddyInfoOrder4 =
            new Metric("/network/buddyinfo", Unit.NO_UNIT, "Number order-4 buffers");
    static final Metric
            ipPacketsWithoutEcn =
            new Metric("/network/ip/packets_without_ecn", Unit.NO_UNIT,
                    "Pakets without ECN");
    static final Metric
            ipPacketsWithEcn =
            new Metric("/network/ip/packets_with_ecn", Unit.NO_UNIT,
                    "Pakets with ECN");
    // Indices of the whitespace separated fields in /proc/self/stat
    private final static int majorFaultField = 11;
    /**
     * Indices are zero based after whitespace splitting, so 11, 13 and 14 are the twelfth,
     * fourteenth and fifteenth fields: major faults, user ticks and system ticks.
     */
    private final static int userTimeField = 13;
    private final static int systemTimeField = 14;
    /**
     * Index 22 is the virtual size in bytes and index 23 is the resident set in pages, which is
     * why only the latter is multiplied by pageSizeBytes.
     */
    private final static int virtualSizeField = 22;
    private final static int residentPagesField = 23;
    /**
     * Fixed page size for converting resident pages to bytes; for example, 25,000 pages become
     * 102,400,000 bytes.
     */
    private static final long pageSizeBytes = 4096;
    /**
     * Null until start runs; shutdown checks it, so calling shutdown before start does nothing.
     */
    private ScheduledFuture scheduledUpdate;
    private final TcpRetransmitCollector processStatsTracker;
    private final JvmBinaryWatcher jvmUpdateRestarter;
    private final NtpSyncChecker ntpSyncChecker;

    /**
     * Creates the helpers but schedules nothing; metrics flow only after start is called. The OS
     * description is looked up here, before start has published it.
     */
    public HostMetricsCollector(String databaseDir, String networkProperties,
                             NamedThreadPool metricsUpdateScheduler) {
        this.scheduler = metricsUpdateScheduler;
        hostInfoReader = new ReleaseDetector(getOsDescription());
        clockTicksPerSecond = Bridge.getKernelClockTickRate();
        processStatsTracker = new TcpRetransmitCollector();
        // Null when the restart constant is off; updateMetrics tests for null before using it.
        jvmUpdateRestarter = restartOnJvmUpdate.get() ? new JvmBinaryWatcher() : null;
        ntpSyncChecker = new NtpSyncChecker();
    }

    /**
     * Sets the one-time values first, then schedules the repeating update, so the static values
     * are in place by the time the first update runs.
     */
    public void start() {
        osVersion.set(getOsVersion());
        osType.set(getOsType());
        osName.set(getOsDescription());
        javaVendor.set(getJavaVendor());
        javaVersion.set(getJavaVersion());
        // The topology is read once, so CPU counts and the model name reflect the host as it was
        // at start.
        CpuTopology topology = MemoryInfo.getCpuTopology();
        cpuCount.set(topology.getNumberOfLogicalCpus());
        coresPerSocket.set(topology.getNumberOfCoresPerSocket());
        coreCount.set(topology.getNumberOfPhysicalCores());
        threadsPerCore.set(topology.getNumberOfThreadsPerCore());
        socketCount.set(topology.getNumberOfSockets());
        cpuModelName.set(topology.getModelName());
        nicModelName.set(getNicModelName());
        maxOpenFiles.set(getMaxOpenFileCount());
        releaseVersion.set(getReleaseVersion());
        // An initial delay of zero runs the first update at once; later runs follow at the
        // configured interval in milliseconds.
        scheduledUpdate =
                scheduler.schedulePeriodic(new MetricsUpdateTask(this), 0, metricsUpdateInterval.getInMs());
        // Only a warning is logged; the service keeps running with swap enabled.
        if (osMxBean.getTotalSwapSpaceSize() > 0) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Linux swap space must not be enabled on machines running Peldavik services.");
        }
    }

    /**
     * cancel(true) may interrupt an update that is in progress; the metrics keep their last
     * values.
     */
    public void shutdown() {
        if (scheduledUpdate != null) {
            scheduledUpdate.cancel(true);
        }
    }

    /**
     * Update metrics on the host
     */
    final void updateMetrics() {
        // Runs before the metric reads and outside any try block, so an exception thrown here
        // escapes updateMetrics and skips the whole round.
        if (jvmUpdateRestarter != null) {
            jvmUpdateRestarter.restartIfUpdated();
        }
        // The readings are split into four try blocks so that a Throwable in one group is logged
        // and the later groups still update.
        try {
            // A non-negative result is the clock offset in milliseconds; a negative result is
            // negated into the status code. For example, 15 gives status 0 and diff 15, while -2
            // gives status 2 and diff -1.
            int deltaTime = ntpSyncChecker.checkClockOffset();
            ntpStatus.set(deltaTime >= 0 ? 0.0 : -deltaTime);
            ntpTimeDiff.set(deltaTime >= 0 ? deltaTime : -1.0);
            cpuLoad.set(getSystemLoadAverage());
            // The repository, version and update flag come from the release reader on every round,
            // so package upgrades show up without a restart.
            repoHash.set(hostInfoReader.getRepositoryId());
            installedVersion.set(hostInfoReader.getInstalledVersion());
            installedVersionNumber.set(hostInfoReader.getInstalledVersionNumber());
            availableVersion.set(hostInfoReader.getAvailableVersion());
            packageUpdateAvailable.set(hostInfoReader.isUpdateAvailable() ? 1.0 : 0.0);
        } catch (Throwable err) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "An error occurred while updating host metrics: %s",  err.getMessage());
        }
        try {
            // The container limit metric takes the OS bean's total physical memory, and memoryUsed
            // takes only JVM heap usage, not process RSS.
            containerMemoryLimit.set(getTotalPhysicalMemory());
            memoryUsed.set(getHeapMemoryUsed());
            openFiles.set(getOpenFileCount());
        } catch (Throwable err) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "An error occurred while updating service metrics: %s", err.getMessage());
        }
        try {
            // readMemInfo handles its own read and parse errors and returns a partly filled
            // result, so this catch sees mostly failures from setting the metrics.
            MemInfo memInfo = readMemInfo(new File("/proc/meminfo"));
            freeMemory.set(memInfo.memFree);
            totalMemory.set(memInfo.memTotal);
            availableMemory.set(memInfo.memAvailable);
            swapFreeMemory.set(memInfo.swapFree);
            swapTotalMemory.set(memInfo.swapTotal);
        } catch (Throwable err) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "An error occurred while updating meminfo metrics: %s", err.getMessage());
        }
        try {
            // readProcStat also swallows its own errors, so after a failed read the metrics below
            // take whatever the returned ProcStat holds.
            ProcStat procStat = readProcStat(new File("/proc/self/stat"));
            majorPageFaults.set(procStat.majorFaults);
            // Ticks are divided by the kernel tick rate; for example, 1234 ticks at 100 ticks per
            // second is about 12 seconds.
            systemCpuTime.set(procStat.systemTime / clockTicksPerSecond);
            userCpuTime.set(procStat.userTime / clockTicksPerSecond);
            // The resident size arrives in pages and is scaled here, while the virtual size is
            // already in bytes.
            memoryRss.set(procStat.residentPages * pageSizeBytes);
            memoryVirtual.set(procStat.virtualSize);
            // Runs between the process stats and the /proc/net parsers on every round; a throw
            // here skips the three parsers below.
            processStatsTracker.startCollection();
            // Each parser catches its own read and parse errors, so one bad file does not stop the
            // next one.
            readNetSnmp(new File("/proc/net/snmp"));
            readNetNetstat(new File("/proc/net/netstat"));
            readBuddyInfo(new File("/proc/buddyinfo"));
        } catch (Throwable err) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "An error occurred while updating other metrics: %s", err.getMessage());
        }
    }

    /**
     * @return the system load average
     */
    static double getSystemLoadAverage() {
        return osMxBean.getSystemLoadAverage();
    }

    /**
     * @return the amount of currently used heap memory in bytes
     */
    static long getHeapMemoryUsed() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    }

    /**
     * @return the memory limit for this container
     */
    public static long getTotalPhysicalMemory() {
        return osMxBean.getTotalPhysicalMemorySize();
    }

    /**
     * Reads /proc/meminfo afresh on each call rather than using the values from the last update.
     */
    public static long getMemInfoTotal() {
        return readMemInfo(new File("/proc/meminfo")).memTotal;
    }

    /**
     * Used memory is total minus available; for example, 16 GiB total and 10 GiB available give 6
     * GiB. If the MemAvailable line is missing, the result rests on MemInfo's unset value.
     */
    public static long getMemInfoUsed() {
        final MemInfo result = readMemInfo(new File("/proc/meminfo"));
        return result.memTotal - result.memAvailable;
    }

    /**
     * @return the number of open files for the file descriptors relevant
     * for the JVM
     */
    static long getOpenFileCount() {
        return osMxBean.getOpenFileDescriptorCount();
    }

    /**
     * @return the maximal number open files for the file descriptors relevant for
     * the JVM
     */
    static long getMaxOpenFileCount() {
        return osMxBean.getMaxFileDescriptorCount();
    }

    /**
     * @return the number of processors available to this JVM
     */
    static int getAvailableProcessors() {
        return ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
    }

    /**
     * @return Operating system type
     */
    static String getOsType() {
        return ManagementFactory.getOperatingSystemMXBean().getName();
    }

    /**
     * @return Operating system descriptive name
     */
    static String getOsDescription() {
        return MemoryInfo.getOsDescription();
    }

    /**
     * @return the version of the operating system
     */
    static String getOsVersion() {
        return ManagementFactory.getOperatingSystemMXBean().getVersion();
    }

    /**
     * @return the version of Peldavik server release
     */
    static String getReleaseVersion() {
        // Returns a constant string rather than querying the host; the installed package version
        // comes from the release reader instead.
        return "4.6 (b5586d07fc)";
    }

    /**
     * @return the JRE vendor name
     */
    static String getJavaVendor() {
        return ManagementFactory.getRuntimeMXBean().getSpecVendor();
    }

    /**
     * @return the JRE version
     */
    static String getJavaVersion() {
        return ManagementFactory.getRuntimeMXBean().getSpecVersion();
    }

    /**
     * Fills MemInfo from lines such as "MemTotal:  16384000 kB"; keys that are absent leave their
     * fields as MemInfo initialises them.
     */
    static MemInfo readMemInfo(final File file) {
        MemInfo result = new MemInfo();
        try {
            List<String> lines = Files.readAllLines(file.toPath());
            for (String line : lines) {
                // Only lines with exactly three fields (name, number and unit) are used, so
                // unit-less lines such as page counts are skipped.
                String[] fields = line.split("\\s+");
                if (fields.length != 3) {
                    continue;
                }
                try {
                    // The values are in kB and are scaled to bytes, so 16384000 becomes
                    // 16,777,216,000. A non-numeric value skips only that line.
                    long val = Long.parseLong(fields[1]) * 1024;
                    switch (fields[0]) {
                        case "MemTotal:":
                            result.memTotal = val;
                            break;
                        case "MemFree:":
                            result.memFree = val;
                            break;
                        case "MemAvailable:":
                            result.memAvailable = val;
                            break;
                        case "SwapFree:":
                            result.swapFree = val;
                            break;
                        case "SwapTotal:":
                            result.swapTotal = val;
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException e) {
                    continue;
                }
            }
        } catch (Exception e) {
            // Any read failure is logged, and whatever was parsed before the failure is still
            // returned.
            Logging.logMessage(Logging.LEVEL_WARN, HostMetricsCollector.class,
                    "Cannot read or parse file '%s': %s", file.getAbsolutePath(), e);
        }
        return result;
    }

    /**
     * Parses only the first line of the stat file; a missing or non-numeric field is logged and
     * leaves the remaining fields unset.
     */
    static ProcStat readProcStat(final File file) {
        ProcStat result = new ProcStat();
        try {
            List<String> lines = Files.readAllLines(file.toPath());
            if (lines.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_WARN, HostMetricsCollector.class,
                        "Cannot read file '%s': Empty.", file.getAbsolutePath());
                return result;
            }
            // Splits on whitespace and picks fields by their fixed index constants.
            final String[] fields = lines.get(0).split("\\s+");
            result.majorFaults = Long.parseLong(fields[majorFaultField]);
            result.systemTime = Long.parseLong(fields[systemTimeField]);
            result.userTime = Long.parseLong(fields[userTimeField]);
            result.residentPages = Long.parseLong(fields[residentPagesField]);
            result.virtualSize = Long.parseLong(fields[virtualSizeField]);
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, HostMetricsCollector.class,
                    "Cannot read or parse file '%s': %s", file.getAbsolutePath(), e);
        }
        return result;
    }

    /**
     * Returns an empty string when lspci cannot be run; on interruption it restores the thread's
     * interrupt flag instead of logging.
     */
    private static String getNicModelName() {
        try {
            return parseNicModelNames(Subprocess.runForOutput("lspci"));
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, null, "Unable to retrieve NIC information due to %s", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "";
    }

    /**
     * Collects the text after "Ethernet controller:" on each matching line and joins the names
     * with "@@". With no matches, it returns an empty string.
     */
    static String parseNicModelNames(final String lspciOutput) throws IOException {
        String nicModelString = "";
        try (BufferedReader reader = new BufferedReader(new StringReader(lspciOutput))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("Ethernet controller:")) {
                    String nicModelName = line.split("Ethernet controller:")[1].trim();
                    // Every name is prefixed with the separator, so two controllers X and Y build
                    // "@@X@@Y" at first.
                    nicModelString = nicModelString + "@@" + nicModelName;
                }
            }
        }
        if (nicModelString.length() > 0) {
            // Removing only the first separator turns "@@X@@Y" into "X@@Y"; the length check skips
            // this when no controller was found.
            nicModelString = nicModelString.replaceFirst("@@", "");
        }
        return nicModelString;
    }

    /**
     * Reads the paired header and value lines of /proc/net/snmp, where a line such as "Tcp: RtoMin
     * InErrs" is followed by "Tcp: 200 7" with values in the same column order.
     */
    static void readNetSnmp(final File file) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath());
        } catch (IOException err) {
            Logging.logMessage(Logging.LEVEL_WARN, HostMetricsCollector.class,
                    "Cannot read file '%s': %s", file.getAbsolutePath(), err);
            return;
        }
        try {
            if (lines.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_WARN, HostMetricsCollector.class,
                        "Cannot read file '%s': Empty.", file.getAbsolutePath());
                return;
            }
            // The list is consumed from the front so each header line can pull its value line off
            // next.
            while (!lines.isEmpty()) {
                String nextLine = lines.remove(0);
                if (nextLine.startsWith("Tcp:")) {
                    int inChecksumErrorsColumn = findColumnIndex(nextLine, "InCsumErrors");
                    int inErrorsColumn = findColumnIndex(nextLine, "InErrs");
                    int retransmitSegmentsColumn = findColumnIndex(nextLine, "RetransSegs");
                    // Takes the value line that follows the header; if the file ends right after a
                    // header, the exception lands in the outer catch and is logged.
                    nextLine = lines.remove(0);
                    if (inChecksumErrorsColumn != -1) {
                        tcpInChecksumErrors.set(parseColumnValue(nextLine, inChecksumErrorsColumn));
                    }
                    if (inErrorsColumn != -1) {
                        tcpInErrors.set(parseColumnValue(nextLine, inErrorsColumn));
                    }
                    if (retransmitSegmentsColumn != -1) {
                        tcpRetransmitSegments
                                .set(parseColumnValue(nextLine, retransmitSegmentsColumn));
                    }
                }
                // Not chained with else: after the Tcp block the current line is the Tcp value
                // line, which cannot start with "Udp:".
                if (nextLine.startsWith("Udp:")) {
                    int inChecksumErrorsColumn = findColumnIndex(nextLine, "InCsumErrors");
                    int inErrorsColumn = findColumnIndex(nextLine, "InErrors");
                    int rcvbufErrorsColumn = findColumnIndex(nextLine, "RcvbufErrors");
                    int sndbufErrorsColumn = findColumnIndex(nextLine, "SndbufErrors");
                    nextLine = lines.remove(0);
                    if (inChecksumErrorsColumn != -1) {
                        udpInChecksumErrors.set(parseColumnValue(nextLine, inChecksumErrorsColumn));
                    }
                    if (inErrorsColumn != -1) {
                        udpInErrors.set(parseColumnValue(nextLine, inErrorsColumn));
                    }
                    if (rcvbufErrorsColumn != -1) {
                        udpRcvbufErrors.set(parseColumnValue(nextLine, rcvbufErrorsColumn));
                    }
                    if (sndbufErrorsColumn != -1) {
                        udpSndbufErrors.set(parseColumnValue(nextLine, sndbufErrorsColumn));
                    }
                }
            }
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, HostMetricsCollector.class,
                    "Cannot parse file '%s': %s", file.getAbsolutePath(), e);
        }
    }

    /**
     * Same header and value pairing as readNetSnmp, applied to the TcpExt and IpExt sections of
     * /proc/net/netstat. Columns missing from the header are skipped, except PFMemallocDrop, which
     * is reported as -1.
     */
    static void readNetNetstat(final File file) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath());
        } catch (IOException err) {
            Logging.logMessage(Logging.LEVEL_WARN, HostMetricsCollector.class,
                    "Cannot read file '%s': %s", file.getAbsolutePath(), err);
            return;
        }
        try {
            if (lines.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_WARN, HostMetricsCollector.class,
                        "Cannot read file '%s': Empty.", file.getAbsolutePath());
                return;
            }
            while (!lines.isEmpty()) {
                String nextLine = lines.remove(0);
                if (nextLine.startsWith("TcpExt:")) {
                    int pfMemallocDropColumn = findColumnIndex(nextLine, "PFMemallocDrop");
                    int tcpAbortOnTimeoutColumn = findColumnIndex(nextLine, "TCPAbortOnTimeout");
                    int tcpfackReorderColumn = findColumnIndex(nextLine, "TCPFACKReorder");
                    int tcpsackReorderColumn = findColumnIndex(nextLine, "TCPSACKReorder");
                    int tcpRenoReorderColumn = findColumnIndex(nextLine, "TCPRenoReorder");
                    int tcpTsReorderColumn = findColumnIndex(nextLine, "TCPTSReorder");
                    nextLine = lines.remove(0);
                    if (pfMemallocDropColumn != -1) {
                        tcpPfMemallocDrops.set(parseColumnValue(nextLine, pfMemallocDropColumn));
                    } else {
                        // -1 marks a kernel that does not expose this column, so it can be told
                        // apart from a real count of zero.
                        tcpPfMemallocDrops.set(-1.0);
                    }
                    if (tcpAbortOnTimeoutColumn != -1) {
                        tcpAbortOnTimeout.set(parseColumnValue(nextLine, tcpAbortOnTimeoutColumn));
                    }
                    // Sums the reorder columns that are present; for example, FACK 0, SACK 5, Reno
                    // 1 and TS 2 give 8. The total is set even when none is present, in which case
                    // it is 0.
                    double reorderedPacketsSum = 0.0;
                    if (tcpfackReorderColumn != -1) {
                        long reorderedPackets = parseColumnValue(nextLine, tcpfackReorderColumn);
                        reorderedPacketsSum += reorderedPackets;
                        tcpFackReorders.set(reorderedPackets);
                    }
                    if (tcpsackReorderColumn != -1) {
                        long reorderedPackets = parseColumnValue(nextLine, tcpsackReorderColumn);
                        reorderedPacketsSum += reorderedPackets;
                        tcpSackReorders.set(reorderedPackets);
                    }
                    if (tcpRenoReorderColumn != -1) {
                        long reorderedPackets = parseColumnValue(nextLine, tcpRenoReorderColumn);
                        reorderedPacketsSum += reorderedPackets;
                        tcpRenoReorders.set(reorderedPackets);
                    }
                    if (tcpTsReorderColumn != -1) {
                        long reorderedPackets = parseColumnValue(nextLine, tcpTsReorderColumn);
                        reorderedPacketsSum += reorderedPackets;
                        tcpTsReorders.set(reorderedPackets);
                    }
                    tcpReorderedPackets.set(reorderedPacketsSum);
                } else if (nextLine.startsWith("IpExt:")) {
                    int inNoECTPktsColumn = findColumnIndex(nextLine, "InNoECTPkts");
                    int inECT1PktsColumn = findColumnIndex(nextLine, "InECT1Pkts");
                    int inECT0PktsColumn = findColumnIndex(nextLine, "InECT0Pkts");
                    nextLine = lines.remove(0);
                    // Stays -1 when the InNoECTPkts column is missing, and the metric for packets
                    // without ECN is then left unchanged.
                    long inNoECTPkts = -1;
                    if (inNoECTPktsColumn != -1) {
                        inNoECTPkts = parseColumnValue(nextLine, inNoECTPktsColumn);
                        ipPacketsWithoutEcn.set(inNoECTPkts);
                    }
                    // When neither ECT column exists, the ECN metric is left untouched for this
                    // round.
                    if ((inECT1PktsColumn == -1) && (inECT0PktsColumn == -1)) {
                        continue;
                    }
                    // The ECN figure is the sum of whichever ECT(1) and ECT(0) columns exist; for
                    // example, 3 and 40 give 43. Only the final set after both are added carries
                    // the full sum.
                    long ECTPkts = 0;
                    if (inECT1PktsColumn != -1) {
                        ECTPkts = parseColumnValue(nextLine, inECT1PktsColumn);
                        ipPacketsWithEcn.set(ECTPkts);
                    }
                    if (inECT0PktsColumn != -1) {
                        ECTPkts += parseColumnValue(nextLine, inECT0PktsColumn);
                    }
                    ipPacketsWithEcn.set(ECTPkts);
                }
            }
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, HostMetricsCollector.class,
                    "Cannot parse file '%s': %s", file.getAbsolutePath(), e);
        }
    }

    /**
     * Returns the position of a name in a whitespace-split header, or -1. The leading section
     * label occupies index 0, so indices line up with the value line; for example, "InErrs" in
     * "Tcp: RtoMin InErrs" is index 2.
     */
    private static int findColumnIndex(String columnNames, String columnName) {
        String[] fields = columnNames.trim().split("\\s+");
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Trims before splitting so leading spaces do not create an empty first field. A bad index or
     * non-numeric value throws, and the caller's catch handles it.
     */
    private static long parseColumnValue(String values, int columnIndex) {
        String[] fields = values.trim().split("\\s+");
        return Long.parseLong(fields[columnIndex]);
    }

    /**
     * Updates buddy statistics with information from the given file
     */
    public static void readBuddyInfo(final File file) {
        // Publishes the free block count of order 4 for the Normal zone of each NUMA node,
        // labelled by node and order.
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath());
        } catch (IOException err) {
            Logging.logMessage(Logging.LEVEL_WARN, HostMetricsCollector.class,
                    "Cannot read file '%s': %s", file.getAbsolutePath(), err);
            return;
        }
        try {
            if (lines.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_WARN, HostMetricsCollector.class,
                        "Cannot read file '%s': Empty.", file.getAbsolutePath());
                return;
            }

            while (!lines.isEmpty()) {
                String nextLine = lines.remove(0);

                // Matches any line that contains "Normal", and each match sets a separate labelled
                // value for its node.
                if (nextLine.contains("Normal")) {
                    // After whitespace splitting, "Node", "0,", "zone" and "Normal" take indices 0
                    // to 3, and the order-0 count is at 4, so index 8 is order 4.
                    final long numberOfPages = parseColumnValue(nextLine, 8);
                    // The node number is parsed with space or comma as separator.
                    final long nodeNumber = Long.parseLong(nextLine.trim().split("[\\s,]+")[1]);

                    // Labels use the node number parsed above, so several nodes each get their own
                    // series rather than overwriting one value.
                    buddyInfoOrder4.set(new String[] {"node=" + nodeNumber,"order=4"}, numberOfPages);
                }
            }

        } catch (Exception e) {
            // A parse failure stops the loop, so nodes listed after the bad line keep their
            // previous values.
            Logging.logMessage(Logging.LEVEL_WARN, HostMetricsCollector.class,
                    "Cannot parse file '%s': %s", file.getAbsolutePath(), e);
        }

    }
}
