/*
 * Checks at startup whether the JVM heap and direct-memory limits, plus a cache size chosen by
 * service type, fit into physical memory or the process cgroup limit, and reports the outcome
 * through log messages and gauges. initialize or ensureInitialized creates a single static
 * instance whose constructor calls configure. configure reads the live limits and passes them to
 * checkMemoryLimits. That method also fixes embeddedClientCacheSize for
 * getEmbeddedClientCacheSize, so initialization must come before that getter. Each warn method
 * logs one case and sets its gauge to 1.
 */
package com.peldavik.common;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.MemoryInfo;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.health.HostMetricsCollector;
import com.peldavik.metrics.Gauge3;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.Metrics;
import com.peldavik.util.UnitFormatter;

public class ServiceTypeSetup {
    /**
     * Set during checkMemoryLimits: the two size gauges hold byte counts, and the three flag
     * gauges are set to 1 by the matching warn method.
     */
    private static final Gauge3 directMemoryMaxMetric = new Gauge3(
            "/jvm/memory/direct_max", Metrics.MetricDescription.Unit.BYTES,
            "Direct memory pool max capacity");
    private static final Gauge3 cgroupLimitMetric = new Gauge3(
            "/memory/cgroup_limit", Metrics.MetricDescription.Unit.BYTES,
            "Process cgroup memory limit");
    private static final Gauge3 cgroupLimitTooSmallMetric = new Gauge3(
            "/memory/cgroup_limit_too_small", Metrics.MetricDescription.Unit.NO_UNIT,
            "Process cgroup memory limit too small");
    private static final Gauge3 cgroupLimitTooLargeMetric = new Gauge3(
            "/memory/cgroup_limit_too_large", Metrics.MetricDescription.Unit.NO_UNIT,
            "Process cgroup memory limit too small");
    private static final Gauge3 pageCacheTooSmallMetric = new Gauge3(
            "/memory/page_cache_too_small", Metrics.MetricDescription.Unit.NO_UNIT,
            "Process cgroup memory limits page cache too much");

    /**
     * Default cache sizes for the embedded client: 1 GiB for storage and S3 proxy, and 512 MiB for
     * the other listed types.
     */
    private static final LongConstant ioClientCacheSizeLimit = new LongConstant("memory.minJniClientCacheSizeIO", 1024 * 1024 * 1024);
    private static final LongConstant nonIoClientCacheSizeLimit = new LongConstant("memory.minJniClientCacheSizeNonIO", 512 * 1024 * 1024);
    /**
     * Multiplier on the heap limit when estimating usage as the OOM killer sees it; at the default
     * of 3, a 4 GiB heap counts as 12 GiB.
     */
    private static final IntegerConstant oomKillerRssFactor = new IntegerConstant("memory.oomKillerRssFactor", 3);

    /**
     * initialize sets this once, enforced by an assertion, or ensureInitialized sets it lazily;
     * getInstance asserts that it exists.
     */
    private static ServiceTypeSetup instance;

    private final ServiceOrDeviceType serviceType;

    /**
     * Zero until checkMemoryLimits runs; then it holds the per-type cache size, or -1 for an
     * unlisted type when assertions are off.
     */
    private long embeddedClientCacheSize;

    /**
     * With doConfig false nothing is measured and no gauges are set, so checkMemoryLimits can be
     * called with explicit values.
     */
    ServiceTypeSetup(ServiceOrDeviceType type, boolean doConfig) {
        serviceType = type;
        if (doConfig) {
            configure();
        }
    }

    /**
     * A second call trips the assertion; with assertions off, it replaces the instance and
     * measures again.
     */
    public static void initialize(ServiceOrDeviceType type) {
        assert instance == null;
        instance = new ServiceTypeSetup(type, true);
    }

    /**
     * Does nothing if an instance exists; otherwise it uses a null service type, which selects the
     * small test limits.
     */
    public static void ensureInitialized() {
        if (instance == null) {
            instance = new ServiceTypeSetup(null, true);
        }
    }

    private static ServiceTypeSetup getInstance() {
        assert instance != null;
        return instance;
    }

    public static long getEmbeddedClientCacheSize() {
        // Called before either initializer, this fails the assertion, or throws
        // NullPointerException with assertions off.
        return getInstance().embeddedClientCacheSize;
    }

    private void configure() {
        // The argument order matches checkMemoryLimits: heap max, direct-memory max, total host
        // memory, cgroup limit, then host memory in use.
        checkMemoryLimits(Runtime.getRuntime().maxMemory(),
                MemoryInfo.getMaxDirectMemory(),
                HostMetricsCollector.getMemInfoTotal(),
                CgroupMemoryLimit.readMemoryLimit(),
                HostMetricsCollector.getMemInfoUsed());
    }

    void checkMemoryLimits(long heapLimit, long bufferLimit,
            long physicalMemoryTotalLimit, long cgroupLimitSet,
            long memoryUsedAtStartup) {
        // A value of -1 is taken to mean no cgroup limit, and every cgroup check below depends on
        // this flag.
        boolean configuredWithCgroup = cgroupLimitSet != -1;

        // The memory used at startup is treated as a reserve the kernel keeps.
        long availableMemory = physicalMemoryTotalLimit - memoryUsedAtStartup;

        // The cgroup gauge is left unset without a limit, while the direct-memory gauge is always
        // set.
        if (configuredWithCgroup) {
            cgroupLimitMetric.set(cgroupLimitSet);
        }
        directMemoryMaxMetric.set(bufferLimit);

        long physicalMemoryLimitMargin;
        float pageCacheRequired = 0.0f;
        // Each type fixes the margin that must stay free, the cache size, and the share kept for
        // the page cache: 0.2 for storage, 0.3 for metadata, 0 otherwise.
        if (serviceType != null) {
            switch (serviceType) {
                case DIRECTORY_SERVICE:
                    physicalMemoryLimitMargin = 1024 * 1024 * 1024;
                    embeddedClientCacheSize = nonIoClientCacheSizeLimit.get();
                    break;
                case STORAGE_SERVICE:
                    physicalMemoryLimitMargin = 1024 * 1024 * 1024;
                    embeddedClientCacheSize = ioClientCacheSizeLimit.get();
                    pageCacheRequired = 0.2f;
                    break;
                case METADATA_SERVICE:
                    physicalMemoryLimitMargin = 1024 * 1024 * 1024;
                    embeddedClientCacheSize = nonIoClientCacheSizeLimit.get();
                    pageCacheRequired = 0.3f;
                    break;
                case S3_PROXY:
                    physicalMemoryLimitMargin = 1024 * 1024 * 1024;
                    embeddedClientCacheSize = ioClientCacheSizeLimit.get();
                    break;
                case WEBCONSOLE:
                case API_PROXY:
                    physicalMemoryLimitMargin = 256 * 1024 * 1024;
                    embeddedClientCacheSize = nonIoClientCacheSizeLimit.get();
                    break;
                default:
                    // Reaching here fails the assertion; with assertions off, margin and cache
                    // size become -1 and the checks continue with them.
                    assert false;
                    physicalMemoryLimitMargin = -1;
                    embeddedClientCacheSize = -1;
            }
        } else {
            // A null type gets a 256 MiB margin, a 128 MiB cache and no page-cache share.
            physicalMemoryLimitMargin = 256 * 1024 * 1024;
            embeddedClientCacheSize = 128 * 1024 * 1024;
            Logging.logMessage(Logging.LEVEL_WARN,
                    this,
                    "Service configured with minimal memory limits for tests");
        }

        // Plain sum of the limits, used for the log line and for the check without a cgroup; heap
        // 4 GiB, buffers 2 GiB and cache 1 GiB give 7 GiB.
        final long oomKillerLimit =
                heapLimit
              + bufferLimit
              + embeddedClientCacheSize;

        // Same sum with the heap weighted by oomKillerRssFactor, so the example above gives 12 + 2
        // + 1 = 15 GiB; only the cgroup checks use it.
        final long oomKillerEstimatedUsage =
                heapLimit * oomKillerRssFactor.get()
              + bufferLimit
              + embeddedClientCacheSize;

        // Scales the estimate up so the page-cache share still fits: 15 GiB with a share of 0.2
        // gives 15 / 0.8 = 18.75 GiB, the limit suggested in the cgroup warning.
        final long proposedLimitThatAvoidsOomKiller = (long)(
                (heapLimit * oomKillerRssFactor.get()
                        + bufferLimit
                        + embeddedClientCacheSize) * 1.0 / (1.0f - pageCacheRequired));

        Logging.logMessage(Logging.LEVEL_INFO, ServiceTypeSetup.class,
                "Service configured with a limit of %s for heap memory"
                + " (MAX_MEM_...), %s for internal buffers (MAX_BUFFER_...),"
                + " and %s for the cache of the embedded client. In total"
                + " this service may consume up to around %s on a machine"
                + " with %s physical memory.",
                UnitFormatter.formatBinaryBytes(heapLimit),
                UnitFormatter.formatBinaryBytes(bufferLimit),
                UnitFormatter.formatBinaryBytes(embeddedClientCacheSize),
                UnitFormatter.formatBinaryBytes(oomKillerLimit),
                UnitFormatter.formatBinaryBytes(physicalMemoryTotalLimit));

        if (!configuredWithCgroup) {
            Logging.logMessage(Logging.LEVEL_INFO, ServiceTypeSetup.class,
                    "This service does not seem to run in a cgroup with memory limits");
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, ServiceTypeSetup.class,
                    "This service seems to run in a cgroup with a memory limit"
                            + " of %s", UnitFormatter.formatBinaryBytes(cgroupLimitSet));
        }

        if (configuredWithCgroup) {
            // Equivalent to cgroupLimitSet > availableMemory: with 32 GiB total, 2 GiB used at
            // startup and a 31 GiB cgroup, 1 GiB remains, which is below 2 GiB.
            if (physicalMemoryTotalLimit - cgroupLimitSet < memoryUsedAtStartup) {
                // The cgroup limit leaves less physical memory than the kernel's reserve.
                warnCgroupNearPhysicalMemory(cgroupLimitSet, availableMemory, memoryUsedAtStartup);
            }
        }

        if (configuredWithCgroup) {
            // At most one of the two warnings below fires, and the near-limit case takes
            // precedence. A 16 GiB cgroup minus the 15 GiB estimate leaves 1 GiB, which is not
            // below a 1 GiB margin. But 0.2 × 16 = 3.2 GiB exceeds that slack, so the page-cache
            // warning gets percentFull 0.8.
            long freeCgroupSlack = cgroupLimitSet - oomKillerEstimatedUsage;
            if (freeCgroupSlack < physicalMemoryLimitMargin) {
                // Service can be killed by the oom killer
                warnCgroupSumNearLimit(cgroupLimitSet, oomKillerEstimatedUsage,
                        physicalMemoryTotalLimit, memoryUsedAtStartup,
                        proposedLimitThatAvoidsOomKiller);
            } else if (pageCacheRequired > 0.0f &&
                    pageCacheRequired * cgroupLimitSet > freeCgroupSlack) {
                warnCgroupSumExceedsLimit(cgroupLimitSet, (1.0f - pageCacheRequired),
                        oomKillerEstimatedUsage);
            }
        } else {
            // Without a cgroup, the unweighted sum is compared with total physical memory. 8 GiB
            // minus a 7 GiB sum leaves 1 GiB, which passes a 1 GiB margin, but 0.2 × 8 = 1.6 GiB
            // exceeds that slack, so warnSumExceedsPhysicalMemory runs.
            long freePhysicalSlack = physicalMemoryTotalLimit - oomKillerLimit;
            if (freePhysicalSlack < physicalMemoryLimitMargin) {
                warnSumNearPhysicalMemory(physicalMemoryTotalLimit, physicalMemoryLimitMargin,
                        oomKillerLimit);
            } else if (pageCacheRequired > 0.0f &&
                    pageCacheRequired * physicalMemoryTotalLimit > freePhysicalSlack) {
                warnSumExceedsPhysicalMemory(physicalMemoryTotalLimit, (1.0f - pageCacheRequired),
                        oomKillerLimit);
            }
        }
    }

    /**
     * Prints the share as a whole percent by truncating percentFull × 100. The first parameter is
     * printed as the physical memory size; checkMemoryLimits passes physicalMemoryTotalLimit
     * there.
     */
    void warnSumExceedsPhysicalMemory(long cgroupLimitSize,
            float percentFull, long oomKillerLimit) {
        Logging.logMessage(Logging.LEVEL_WARN,
                ServiceTypeSetup.class,
                "The sum of configured memory limits (%s) are taking up more"
                + " than %d%% of the physical memory (%s). This may lead to low"
                + " performance as there is not much space left for the page cache. Lower"
                + " the service's heap or buffer configuration.",
                UnitFormatter.formatBinaryBytes(oomKillerLimit),
                (int)(percentFull * 100.0),
                UnitFormatter.formatBinaryBytes(cgroupLimitSize));
        pageCacheTooSmallMetric.set(1);
    }

    /**
     * Prints the total minus the second argument as usable memory; checkMemoryLimits passes the
     * margin there, so 8 GiB with a 1 GiB margin shows 7 GiB.
     */
    void warnSumNearPhysicalMemory(
            long physicalMemoryTotalLimit,
            long minClientCacheSize,
            long oomKillerLimit) {
        Logging.logMessage(Logging.LEVEL_WARN,
                ServiceTypeSetup.class,
                "The sum of configured memory limits (%s) are close to or"
                + " exceeding size of the machines's usable physical memory (%s). This may lead to"
                + " process kills by the kernel's oomkiller or slow performance. Reduce the service"
                + " memory limits.",
                UnitFormatter.formatBinaryBytes(oomKillerLimit),
                UnitFormatter.formatBinaryBytes(physicalMemoryTotalLimit - minClientCacheSize));
        pageCacheTooSmallMetric.set(1);
    }

    /**
     * Cgroup counterpart of warnSumExceedsPhysicalMemory; it also sets the page-cache gauge, not a
     * cgroup gauge.
     */
    void warnCgroupSumExceedsLimit(long cgroupLimit,
            float percentFull, long oomKillerLimit) {
        Logging.logMessage(Logging.LEVEL_WARN,
                ServiceTypeSetup.class,
                "The sum of configured memory limits as seen by the"
                + " kernel's OOM killer (%s) are taking up more"
                + " than %d%% of the cgroup (%s). This may lead to low"
                + " performance as there is not much space left for the page cache."
                + " Extend the process' cgroup limits with systemd's MemoryMax= directive,"
                + " or lower the service's heap or buffer configuration.",
                UnitFormatter.formatBinaryBytes(oomKillerLimit),
                (int)(percentFull * 100.0),
                UnitFormatter.formatBinaryBytes(cgroupLimit));
        pageCacheTooSmallMetric.set(1);
    }

    /**
     * Shows the weighted usage against the cgroup and suggests the page-cache-adjusted limit. It
     * gives usable memory as total minus memory used at startup and sets the too-small gauge.
     */
    void warnCgroupSumNearLimit(
            long cgroupLimitSize,
            long oomKillerEstimatedUsage,
            long physicalMemoryTotalLimit,
            long memoryUsedAtStartup,
            long proposedLimitThatAvoidsOomKiller) {
        Logging.logMessage(Logging.LEVEL_WARN,
                ServiceTypeSetup.class,
                "The sum of configured memory limits as seen by the"
                + " kernel's OOM killer (%s) are close to or"
                + " exceeding size of cgroup (%s). This may lead to"
                + " process kills by the kernel's oomkiller or slow performance."
                + " Extend the process' cgroup limits with systemd's MemoryMax="
                + " directive above %s."
                + " Make sure that the sum of all cgroup memory limits of all"
                + " services on this machine is well within its usable part of"
                + " its physical memory limit (%s).",
                UnitFormatter.formatBinaryBytes(oomKillerEstimatedUsage),
                UnitFormatter.formatBinaryBytes(cgroupLimitSize),
                UnitFormatter.formatBinaryBytes(proposedLimitThatAvoidsOomKiller),
                UnitFormatter.formatBinaryBytes(physicalMemoryTotalLimit - memoryUsedAtStartup));
        cgroupLimitTooSmallMetric.set(1);
    }

    /**
     * Logged at info level, unlike the other checks; it sets cgroupLimitTooLargeMetric.
     */
    void warnCgroupNearPhysicalMemory(long cgroupLimitSize,
            long availableMemory, long memoryUsedAtStartup) {
        Logging.logMessage(Logging.LEVEL_INFO,
                ServiceTypeSetup.class,
                "The cgroup this service is running in"
                + " (usually configured via systemd's"
                + " MemoryMax=) has a size of %s, which is close to "
                + "the machine's usable physical memory of %s. Consider reducing the"
                + " cgroup limits to leave enough space (%s) for the kernel.",
                UnitFormatter.formatBinaryBytes(cgroupLimitSize),
                UnitFormatter.formatBinaryBytes(availableMemory),
                UnitFormatter.formatBinaryBytes(memoryUsedAtStartup));
        cgroupLimitTooLargeMetric.set(1);
    }
}
