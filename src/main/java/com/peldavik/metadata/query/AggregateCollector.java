/*
 * Rolls per-file metadata into five report aggregates that are returned to a query caller.
 * accumulateFile ignores anything that is not a plain file. For each file it picks one file-cube
 * cell from size, timestamp ages, placement and redundancy, and adds the file's count and byte
 * totals there. accumulateRetention then updates volume-wide counters, gathers extended attribute
 * names and fills the two retention histograms. addOutputAggregates writes all five aggregates
 * into a query response under fixed names.
 */
package com.peldavik.metadata.query;

import com.peldavik.proto.AGGREGATES;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCQUERYRUNNER;
import com.google.protobuf.ByteString;
import com.peldavik.common.report.CubeCell;
import com.peldavik.common.report.CubeDimension;
import com.peldavik.common.report.DataCube;
import com.peldavik.common.report.FileCube;
import com.peldavik.common.report.GlobalsCube;
import com.peldavik.common.report.Histogram;
import com.peldavik.common.report.StorageType;
import com.peldavik.common.report.RedundancyClass;
import com.peldavik.common.report.RedundancyStats;
import com.peldavik.common.report.StatCounter;
import com.peldavik.common.report.StatField;
import com.peldavik.foundation.Clock;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.AGGREGATES.TableAggregate;
import com.peldavik.proto.AGGREGATES.TableRow;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema.CodingMethod;
import com.peldavik.proto.GlobalTypes.XAttr;
import com.peldavik.proto.MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord;
import com.peldavik.proto.MRCQUERYRUNNER.OutputAggregate;

import java.util.Set;
import java.util.TreeSet;

/**
 * Collects various {@link EntryVisitor} aggregates for output to the caller.
 */
class AggregateCollector {
  /**
   * Each cell is one combination of size bucket, crtime/mtime/atime/ctime day buckets, placement
   * and redundancy, holding a file count plus logical and physical byte totals.
   */
  private final DataCube fileCube;
  /**
   * Every update goes to the stats of a fresh cell with no dimensions added, so in practice this
   * holds a single set of volume-wide counters indexed by StatCounter ordinals.
   */
  private final DataCube globals;
  /**
   * Ordered by unsigned byte comparison, so a name seen on many files is stored once and the
   * output lists names in byte order.
   */
  private final Set xattrNames;
  private final Histogram retainHistogram;
  private final Histogram deleteHistogram;
  /**
   * Captured once at construction, so every age and retention day count from one collector is
   * measured from the same instant.
   */
  private final long nowSeconds = Clock.currentTimeMillis() / 1000L;

  AggregateCollector() {
    fileCube = new FileCube();
    globals = new GlobalsCube();
    xattrNames = new TreeSet(ByteString.unsignedLexicographicalComparator());
    retainHistogram = new Histogram(FileCube.DAYS_BACK);
    deleteHistogram = new Histogram(FileCube.DAYS_BACK);
  }

  DataCube getFileCube() {
    return fileCube;
  }

  DataCube getGlobals() {
    return globals;
  }

  Set getXattrNames() {
    return xattrNames;
  }

  DataCube getRetainHistogram() {
    return retainHistogram;
  }

  DataCube getDeleteHistogram() {
    return deleteHistogram;
  }

  /**
   * Emits exactly five aggregates, in this order: filecube, globals, xattrnames,
   * retain_until_histogram and delete_after_histogram; cubeBuilder is reused for each cube.
   */
  void addOutputAggregates(MRCQUERYRUNNER.QueryResponse.Builder responseBuilder) {
    AGGREGATES.DataCubeAggregate.Builder cubeBuilder = fileCube.toBuilder();

    responseBuilder.addOutputAggregate(
        MRCQUERYRUNNER.OutputAggregate.newBuilder().setName("filecube").setDataCube(cubeBuilder));

    cubeBuilder = globals.toBuilder();
    responseBuilder.addOutputAggregate(
        MRCQUERYRUNNER.OutputAggregate.newBuilder().setName("globals").setDataCube(cubeBuilder));

    // All collected names become the columns of a single table row.
    responseBuilder.addOutputAggregate(
        MRCQUERYRUNNER.OutputAggregate.newBuilder()
            .setName("xattrnames")
            .setTable(
                AGGREGATES.TableAggregate.newBuilder()
                    .addRow(AGGREGATES.TableRow.newBuilder().addAllColumn(xattrNames))));

    cubeBuilder = retainHistogram.toBuilder();
    responseBuilder.addOutputAggregate(
        MRCQUERYRUNNER.OutputAggregate.newBuilder()
            .setName("retain_until_histogram")
            .setDataCube(cubeBuilder));

    cubeBuilder = deleteHistogram.toBuilder();
    responseBuilder.addOutputAggregate(
        MRCQUERYRUNNER.OutputAggregate.newBuilder()
            .setName("delete_after_histogram")
            .setDataCube(cubeBuilder));
  }

  long getNowSeconds() {
    return nowSeconds;
  }

  /**
   * Directories, symlinks and other non-file types return here and touch no aggregate, not even
   * the globals counters.
   */
  public void accumulateFile(final InodeMetadata f) {
    if (f.getFileType() != FileType.FILE) {
      return;
    }
    final CubeCell cell = fileCube.newCell();
    // A positive remote stub size wins over the POSIX size, e.g. stub 4096 with POSIX size 10
    // gives 4096 logical bytes.
    final long logicalBytes = f.getSystemAttrs().getRemoteFileStubSize() > 0L
        ? f.getSystemAttrs().getRemoteFileStubSize() : f.getPosixAttrs().getSize();
    cell.add(
        CubeDimension.SIZE_BYTES.getValue(), FileCube.bucket(FileCube.SIZE_BUCKETS, logicalBytes));
    cell.add(
        CubeDimension.CRTIME_DAYS.getValue(),
        FileCube.bucket(
            FileCube.DAYS_FORWARD,
            FileCube.daysBetween(nowSeconds, f.getPosixAttrs().getCrtime())));
    cell.add(
        CubeDimension.MTIME_DAYS.getValue(),
        FileCube.bucket(
            FileCube.DAYS_BACK,
            FileCube.daysBetween(nowSeconds, f.getPosixAttrs().getMtime())));
    cell.add(
        CubeDimension.ATIME_DAYS.getValue(),
        FileCube.bucket(
            FileCube.DAYS_BACK,
            FileCube.daysBetween(nowSeconds, f.getPosixAttrs().getAtime())));
    cell.add(
        CubeDimension.CTIME_DAYS.getValue(),
        FileCube.bucket(
            FileCube.DAYS_FORWARD,
            FileCube.daysBetween(nowSeconds, f.getPosixAttrs().getCtime())));

    // A local file with no allocated size records keeps these defaults: EMPTY_FILE with 0 physical
    // bytes.
    long physicalBytes = 0L;
    StorageType placement = StorageType.EMPTY_FILE;
    if (f.getSystemAttrs().getRemoteFileStubSize() > 0L) {
      physicalBytes = f.getSystemAttrs().getRemoteFileStubSize();
      placement = StorageType.EXTERNAL;
    } else {
      // Each record overwrites both values, so with several records the last one decides placement
      // and physical bytes; an unknown device class throws before anything is added for this file.
      for (MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord rec :
          f.getSystemAttrs().getAllocatedSizeRecordList()) {
        switch (rec.getDeviceClass()) {
          case HDD:
            physicalBytes = rec.getPhysicalSizeInBytes();
            placement = StorageType.HDD;
            break;
          case SSD:
            physicalBytes = rec.getPhysicalSizeInBytes();
            placement = StorageType.SSD;
            break;
          case NVME:
            physicalBytes = rec.getPhysicalSizeInBytes();
            placement = StorageType.NVME;
            break;
          default:
            throw new UnsupportedOperationException(
                "Unsupported device class: " + rec.getDeviceClass());
        }
      }
    }
    // Dimensions use enum ordinals, so reordering StorageType or RedundancyClass changes the
    // meaning of stored cube cells.
    cell.add(CubeDimension.PLACEMENT.getValue(), placement.ordinal());
    final RedundancyClass redundancy = redundancyOf(f);
    cell.add(CubeDimension.REDUNDANCY_METHOD.getValue(), redundancy.ordinal());

    // The cell gets all seven dimensions before its stats are fetched, so the totals land in the
    // bucket for that exact combination.
    addTotals(fileCube.statsFor(cell), logicalBytes, physicalBytes);
    accumulateRetention(f, logicalBytes, physicalBytes);
  }

  private void accumulateRetention(InodeMetadata f, long logicalBytes, long physicalBytes) {
    final RedundancyStats globalsStats = globals.statsFor(globals.newCell());

    if (f.getAcl() != null && f.getAcl().getEntriesCount() > 0) {
      globalsStats.counts[StatCounter.FILES_WITH_ACLS.ordinal()] += 1L;
    }
    for (GlobalTypes.XAttr xattr : f.getXattrs()) {
      xattrNames.add(xattr.getNameBytes());
    }
    if (f.getEncryptionContext() != null) {
      globalsStats.counts[StatCounter.ENCRYPTED_FILES.ordinal()] += 1L;
    }
    // daysUntil is computed once and shared by the retain-until and delete-after checks below.
    if (f.getFileRetentionLock() != null) {
      final int retentionFlags = (int) f.getFileRetentionLock().getRetentionFlags();
      final long daysUntil =
          FileCube.daysBetween(
              nowSeconds,
              f.getFileRetentionLock().getRetentionTimestampS());
      // Retain-until lock.
      if ((retentionFlags & 1) != 0) {
        // A zero timestamp is counted as not set and never reaches the histogram, even though
        // daysUntil was computed from it.
        if (f.getFileRetentionLock().getRetentionTimestampS() == 0L) {
          globalsStats
              .counts[StatCounter.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_NOT_SET.ordinal()] += 1L;
        } else {
          // A positive daysUntil counts as expired; zero or negative counts as effective and goes
          // into the retain histogram at bucket -daysUntil, e.g. -12 gives bucket 12.
          if (daysUntil > 0L) {
            globalsStats
                .counts[StatCounter.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_EXPIRED.ordinal()] += 1L;
          } else {
            globalsStats
                .counts[StatCounter.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_EFFECTIVE.ordinal()] +=
                1L;
            addTotals(retainHistogram.statsFor(-daysUntil), logicalBytes, physicalBytes);
          }
        }
      } else if ((retentionFlags & 0x10) != 0) {
        // Immutable file.
        globalsStats.counts[StatCounter.FILES_WITH_RETENTION_LOCK_IMMUTABLE.ordinal()] += 1L;
      }
      // Delete-after lock.
      if ((retentionFlags & 2) != 0) {
        // Checked independently of the retain-until/immutable chain, so flags 0x13 count
        // retain-until and delete-after but not immutable.
        globalsStats.counts[StatCounter.FILES_WITH_RETENTION_LOCK_DELETE_AFTER.ordinal()] += 1L;
        // Only a negative daysUntil is bucketed, at -daysUntil; a zero or positive value is
        // counted above but added to no histogram bucket.
        if (daysUntil < 0L) {
          addTotals(deleteHistogram.statsFor(-daysUntil), logicalBytes, physicalBytes);
        }
      }
      // Lock may be modified.
      if ((retentionFlags & 0x20) != 0) {
        globalsStats.counts[StatCounter.FILES_WITH_RETENTION_LOCK_MAY_BE_MODIFIED.ordinal()] += 1L;
      }
    }
  }

  /**
   * Shared by cube cells and both histograms: each call adds one file plus its logical and
   * physical bytes.
   */
  private static void addTotals(
      RedundancyStats stats,
      long logicalSize,
      long physicalSize) {
    stats.counts[StatField.FILE_COUNT.ordinal()] += 1L;
    stats.counts[StatField.LOGICAL_BYTES.ordinal()] += logicalSize;
    stats.counts[StatField.PHYSICAL_BYTES.ordinal()] += physicalSize;
  }

  /**
   * The first matching test wins: a remote stub gives EXTERNAL, then mixed segment creation gives
   * MIXED, then NONE coding gives UNREPLICATED for factor 1 and REPLICATED for any other factor
   * (e.g. 3), then Reed-Solomon gives EC, and any other coding gives UNKNOWN.
   */
  private RedundancyClass redundancyOf(InodeMetadata f) {
    if (f.getSystemAttrs().getRemoteFileStubSize() > 0L) {
      return RedundancyClass.EXTERNAL;
    } else if (f.hasMixedSegmentCreation()) {
      return RedundancyClass.MIXED;
    } else if (f.getStorageLayout().getDistribution().getCodingMethod()
        == FILEDATAMODEL.DistributionSchema.CodingMethod.NONE) {
      return f.getStorageLayout().getReplicationFactor() == 1
          ? RedundancyClass.UNREPLICATED
          : RedundancyClass.REPLICATED;
    } else if (f.getStorageLayout().getDistribution().getCodingMethod()
        == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON) {
      return RedundancyClass.EC;
    }
    return RedundancyClass.UNKNOWN;
  }
}
