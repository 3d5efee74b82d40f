/*
 * Builds an immutable statistics report entirely in its constructor, pulling every figure from
 * several StatsSource objects. The file-level source supplies the totals and, for each of size,
 * creation, access and modification age, an overall distribution. It also supplies the same
 * dimension for each of five storage tiers, restricted by a tier predicate and collected into a
 * Histogram through MapBuilder. Separate sources feed the counters, the root-directory size and
 * age distributions, and the retain-until and delete-after distributions. Nothing is computed
 * lazily, so every aggregation cost is paid when the object is created.
 */
package com.peldavik.common.report;

import com.google.protobuf.ByteString;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Holds file system statistics.
 */
public class FileStatistics {

    /// Number of storage tiers.
    final static int TIER_COUNT = 7;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes; the product is computed in int and fits before being
     * widened to long.
     */
    final static long LARGE_FILE_THRESHOLD = 8 * 1024 * 1024;

    /**
     * File count and byte total, taken from the first two slots of the unfiltered aggregate's
     * counts.
     */
    final long totalFiles;
    final long totalBytes;

    /// Distribution of all file sizes.
    final Histogram sizeHistogram;
    /// Distribution of all file ages since creation.
    final Histogram createHistogram;
    /// Distribution of all file ages since last access.
    final Histogram accessHistogram;
    /// Distribution of all file ages since last modification.
    final Histogram modifyHistogram;
    /// Distribution of root directory sizes.
    final Histogram rootSizeStats;
    /// Distribution of root directory ages.
    final Histogram rootAgeStats;
    /// Various counters
    final long[] counters;
    /// Storage tiers to be included in this statistics.
    final Set selectedTiers;

    /// Raw distributions
    final Map sizeDistribution;
    /**
     * Root-directory size distribution; rootSizeStats wraps this same map.
     */
    final Map rootSizeDistribution;
    /**
     * Per-redundancy-class statistics keyed by the value of the redundancy dimension.
     */
    final Map<Long, RedundancyStats> redundancyByClass;
    /**
     * Overall creation-age distribution across all tiers; createHistogram holds the per-tier
     * versions.
     */
    final Map creationAgeDistribution;
    final Map accessAgeDistribution;
    /**
     * Overall modification-age distribution; it and accessAgeDistribution use the DEFAULT stat
     * kind.
     */
    final Map modificationAgeDistribution;
    /**
     * Root-directory age distribution from rootAgeSource, also wrapped by rootAgeStats.
     */
    final Map rootAgeDistribution;

    /**
     * Aggregate of the file source filtered through a StatsFilter built from this report.
     */
    final RedundancyStats totals;

    /// Names of the extended attributes the files carry.
    final Collection<ByteString> xattrKeys;
    /// Files with an effective retain-until lock, by days until it expires.
    final Map activeRetainUntil;
    /// Files with a delete-after lock, by days until they are deleted.
    final Map deleteAfter;


    /**
     * Each source is asked only for the figures it feeds. statsSource is aggregated many times:
     * once per dimension overall, and once per dimension and tier.
     */
    public FileStatistics(
            StatsSource counterSource,
            StatsSource statsSource,
            StatsSource rootStatsSource,
            StatsSource rootAgeSource,
            Set selectedTiers,
            Collection<ByteString> xattrKeys,
            StatsSource retainUntilSource,
            StatsSource deleteAfterSource) {

        // Stored first, before the StatsFilter step below can look at this object.
        this.selectedTiers = selectedTiers;
        this.xattrKeys = xattrKeys;
        // These two read dimension 0 straight from their sources, without a prior aggregate call.
        this.activeRetainUntil = retainUntilSource.distribution(0, StatKind.DEFAULT);
        this.deleteAfter = deleteAfterSource.distribution(0, StatKind.DEFAULT);

        // Aggregating with no dimension gives the overall counts; slot 0 holds files and slot 1
        // bytes, as the two fields below take them.
        RedundancyStats stats = statsSource.aggregate();
        this.totalFiles = stats.counts[0];
        this.totalBytes = stats.counts[1];

        // The counter source chooses which field to aggregate, and its raw counts array is kept as
        // the counters.
        this.counters = counterSource.aggregate(counterSource.counterField()).counts;

        //
        // Distributions
        //
        // File Sizes
        this.sizeDistribution = statsSource.aggregate(
                CubeDimension.SIZE_BYTES.getValue()).distribution(
                        CubeDimension.SIZE_BYTES.getValue(), StatKind.FILE_SIZE);
        // Five aggregate calls, one per tier predicate, each producing a size distribution under
        // that tier's key. Files whose tier matches none of the five predicates appear only in
        // sizeDistribution above, so the histogram entries need not add up to it.
        this.sizeHistogram = new MapBuilder().
                put(Histogram.tierKey(StorageType.HDD),
                        statsSource.aggregate(CubeDimension.SIZE_BYTES.getValue(),
                                tierPredicate(StorageType.HDD)).
                                distribution(CubeDimension.SIZE_BYTES.getValue(),
                                        StatKind.FILE_SIZE)).
                put(Histogram.tierKey(StorageType.SSD),
                        statsSource.aggregate(CubeDimension.SIZE_BYTES.getValue(),
                                tierPredicate(StorageType.SSD)).
                                distribution(CubeDimension.SIZE_BYTES.getValue(),
                                        StatKind.FILE_SIZE)).
                put(Histogram.tierKey(StorageType.NVME),
                        statsSource.aggregate(CubeDimension.SIZE_BYTES.getValue(),
                                tierPredicate(StorageType.NVME)).
                                distribution(CubeDimension.SIZE_BYTES.getValue(),
                                        StatKind.FILE_SIZE)).
                put(Histogram.tierKey(StorageType.EXTERNAL),
                        statsSource.aggregate(CubeDimension.SIZE_BYTES.getValue(),
                                tierPredicate(StorageType.EXTERNAL)).
                                distribution(CubeDimension.SIZE_BYTES.getValue(),
                                        StatKind.FILE_SIZE)).
                put(Histogram.tierKey(StorageType.EMPTY_FILE),
                        statsSource.aggregate(CubeDimension.SIZE_BYTES.getValue(),
                                tierPredicate(StorageType.EMPTY_FILE)).
                                distribution(CubeDimension.SIZE_BYTES.getValue(),
                                        StatKind.FILE_SIZE)).
                build();
        //
        // Creation Ages
        this.creationAgeDistribution = statsSource.aggregate(
                CubeDimension.CRTIME_DAYS.getValue()).distribution(
                        CubeDimension.CRTIME_DAYS.getValue(), StatKind.CREATION_AGE);
        // Creation ages use the CREATION_AGE kind, while the access and modification ages below
        // use DEFAULT.
        this.createHistogram = new MapBuilder().
                put(Histogram.tierKey(StorageType.HDD),
                        statsSource.aggregate(CubeDimension.CRTIME_DAYS.getValue(),
                                tierPredicate(StorageType.HDD)).
                                distribution(CubeDimension.CRTIME_DAYS.getValue(),
                                        StatKind.CREATION_AGE)).
                put(Histogram.tierKey(StorageType.SSD),
                        statsSource.aggregate(CubeDimension.CRTIME_DAYS.getValue(),
                                tierPredicate(StorageType.SSD)).
                                distribution(CubeDimension.CRTIME_DAYS.getValue(),
                                        StatKind.CREATION_AGE)).
                put(Histogram.tierKey(StorageType.NVME),
                        statsSource.aggregate(CubeDimension.CRTIME_DAYS.getValue(),
                                tierPredicate(StorageType.NVME)).
                                distribution(CubeDimension.CRTIME_DAYS.getValue(),
                                        StatKind.CREATION_AGE)).
                put(Histogram.tierKey(StorageType.EXTERNAL),
                        statsSource.aggregate(CubeDimension.CRTIME_DAYS.getValue(),
                                tierPredicate(StorageType.EXTERNAL)).
                                distribution(CubeDimension.CRTIME_DAYS.getValue(),
                                        StatKind.CREATION_AGE)).
                put(Histogram.tierKey(StorageType.EMPTY_FILE),
                        statsSource.aggregate(CubeDimension.CRTIME_DAYS.getValue(),
                                tierPredicate(StorageType.EMPTY_FILE)).
                                distribution(CubeDimension.CRTIME_DAYS.getValue(),
                                        StatKind.CREATION_AGE)).
                build();
        //
        // Access Ages
        this.accessAgeDistribution = statsSource.aggregate(
                CubeDimension.ATIME_DAYS.getValue()).distribution(
                        CubeDimension.ATIME_DAYS.getValue(), StatKind.DEFAULT);
        // Same five tiers as the size histogram, over the access-age dimension.
        this.accessHistogram = new MapBuilder().
                put(Histogram.tierKey(StorageType.HDD),
                        statsSource.aggregate(CubeDimension.ATIME_DAYS.getValue(),
                                tierPredicate(StorageType.HDD)).
                                distribution(CubeDimension.ATIME_DAYS.getValue(),
                                        StatKind.DEFAULT)).
                put(Histogram.tierKey(StorageType.SSD),
                        statsSource.aggregate(CubeDimension.ATIME_DAYS.getValue(),
                                tierPredicate(StorageType.SSD)).
                                distribution(CubeDimension.ATIME_DAYS.getValue(),
                                        StatKind.DEFAULT)).
                put(Histogram.tierKey(StorageType.NVME),
                        statsSource.aggregate(CubeDimension.ATIME_DAYS.getValue(),
                                tierPredicate(StorageType.NVME)).
                                distribution(CubeDimension.ATIME_DAYS.getValue(),
                                        StatKind.DEFAULT)).
                put(Histogram.tierKey(StorageType.EXTERNAL),
                        statsSource.aggregate(CubeDimension.ATIME_DAYS.getValue(),
                                tierPredicate(StorageType.EXTERNAL)).
                                distribution(CubeDimension.ATIME_DAYS.getValue(),
                                        StatKind.DEFAULT)).
                put(Histogram.tierKey(StorageType.EMPTY_FILE),
                        statsSource.aggregate(CubeDimension.ATIME_DAYS.getValue(),
                                tierPredicate(StorageType.EMPTY_FILE)).
                                distribution(CubeDimension.ATIME_DAYS.getValue(),
                                        StatKind.DEFAULT)).
                build();
        //
        // Modification Ages
        this.modificationAgeDistribution = statsSource.aggregate(
                CubeDimension.MTIME_DAYS.getValue()).distribution(
                        CubeDimension.MTIME_DAYS.getValue(), StatKind.DEFAULT);
        // Same five tiers again, over the modification-age dimension.
        this.modifyHistogram = new MapBuilder().
                put(Histogram.tierKey(StorageType.HDD),
                        statsSource.aggregate(CubeDimension.MTIME_DAYS.getValue(),
                                tierPredicate(StorageType.HDD)).
                                distribution(CubeDimension.MTIME_DAYS.getValue(),
                                        StatKind.DEFAULT)).
                put(Histogram.tierKey(StorageType.SSD),
                        statsSource.aggregate(CubeDimension.MTIME_DAYS.getValue(),
                                tierPredicate(StorageType.SSD)).
                                distribution(CubeDimension.MTIME_DAYS.getValue(),
                                        StatKind.DEFAULT)).
                put(Histogram.tierKey(StorageType.NVME),
                        statsSource.aggregate(CubeDimension.MTIME_DAYS.getValue(),
                                tierPredicate(StorageType.NVME)).
                                distribution(CubeDimension.MTIME_DAYS.getValue(),
                                        StatKind.DEFAULT)).
                put(Histogram.tierKey(StorageType.EXTERNAL),
                        statsSource.aggregate(CubeDimension.MTIME_DAYS.getValue(),
                                tierPredicate(StorageType.EXTERNAL)).
                                distribution(CubeDimension.MTIME_DAYS.getValue(),
                                        StatKind.DEFAULT)).
                put(Histogram.tierKey(StorageType.EMPTY_FILE),
                        statsSource.aggregate(CubeDimension.MTIME_DAYS.getValue(),
                                tierPredicate(StorageType.EMPTY_FILE)).
                                distribution(CubeDimension.MTIME_DAYS.getValue(),
                                        StatKind.DEFAULT)).
                build();
        //
        // Redundacy stats
        this.redundancyByClass =
                statsSource.aggregate(CubeDimension.REDUNDANCY_METHOD.getValue())
                .valueDistribution(CubeDimension.REDUNDANCY_METHOD.getValue());

        // StatsFilter receives this while the constructor is still running. Fields assigned above,
        // such as selectedTiers, xattrKeys and the histograms, are set, but the root-directory
        // fields below are still null if the filter reads them. Moving this step up, or those
        // assignments down, changes what the filter sees.
        this.totals = 
                statsSource.aggregate(new StatsFilter(this));


        //
        // Root directory stats
        //
        this.rootSizeDistribution =
                rootStatsSource.distribution(0, StatKind.DEFAULT);
        // Root statistics have no tier split, so this histogram holds one untiered entry wrapping
        // rootSizeDistribution.
        this.rootSizeStats = new MapBuilder().
                put("", this.rootSizeDistribution).
                build();

        // Root ages follow the same single-entry pattern as root sizes.
        this.rootAgeDistribution =
                rootAgeSource.distribution(0, StatKind.DEFAULT);
        this.rootAgeStats = new MapBuilder().
                put("", this.rootAgeDistribution).
                build();

    }

    /**
     * Wraps the tier in a new TierPredicate on each call, so each tier's histogram entry gets its
     * own predicate.
     */
    private static Predicate tierPredicate(StorageType tier) {
        return new TierPredicate(tier);
    }

}
