/*
 * Feeds hand-built aggregate cubes into FileStatistics and checks the totals, per-redundancy-class
 * sums, histograms and HTML report it derives. Cubes are filled through addFile or directly
 * through statsFor, turned into proto aggregates and wrapped in a StatsSource. FileStatistics
 * takes one source per kind of input, positionally, so each source must sit in its constructor
 * slot; inputs not under test get an empty source. The expected numbers come from summing the few
 * files added by hand.
 */
package com.peldavik.common.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.proto.AGGREGATES;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FileStatisticsTest {

    /**
     * One mebibyte, 1,048,576 bytes, so the sizes below read as whole MiB.
     */
    private static final long MIB = 1024L * 1024L;

    /** One file of the file cube, as the metadata service's collector adds it. */
    private static void addFile(DataCube cube, long size, long atimeDays, StorageType tier,
            RedundancyClass redundancy, long physical) {
        // Cell coordinates are bucket indexes from FileCube.bucket for size and access age, plus
        // enum ordinals for tier and redundancy. Files with equal values therefore share one cell.
        CubeCell cell = cube.newCell()
                .add(CubeDimension.SIZE_BYTES.getValue(), FileCube.bucket(FileCube.SIZE_BUCKETS, size))
                .add(CubeDimension.ATIME_DAYS.getValue(), FileCube.bucket(FileCube.DAYS_BACK, atimeDays))
                .add(CubeDimension.PLACEMENT.getValue(), tier.ordinal())
                .add(CubeDimension.REDUNDANCY_METHOD.getValue(), redundancy.ordinal());
        RedundancyStats stats = cube.statsFor(cell);
        // Counters grow with += instead of being set, so adding the same cell twice sums it: two 1
        // MiB files give FILE_COUNT 2 and LOGICAL_BYTES 2 MiB.
        stats.counts[StatField.FILE_COUNT.ordinal()] += 1;
        stats.counts[StatField.LOGICAL_BYTES.ordinal()] += size;
        stats.counts[StatField.PHYSICAL_BYTES.ordinal()] += physical;
    }

    private static StatsSource source(DataCube... cubes) {
        List<AGGREGATES.DataCubeAggregate> messages = new java.util.ArrayList<>();
        for (DataCube cube : cubes) {
            // Each cube becomes its proto message here, so FileStatistics sees the serialized form
            // rather than the live cube objects.
            messages.add(cube.toBuilder().build());
        }
        return new StatsSource(messages);
    }

    @Test
    void reportOfTwoVolumesCubes() {
        // Volume 1: two small recently read HDD files (same cell) and a large SSD file.
        FileCube volume1 = new FileCube();
        addFile(volume1, MIB, 2, StorageType.HDD, RedundancyClass.REPLICATED, 3 * MIB);
        // Same values as the line above, so both files land in one cell; this tests accumulation
        // rather than cell creation.
        addFile(volume1, MIB, 2, StorageType.HDD, RedundancyClass.REPLICATED, 3 * MIB);
        // An erasure-coded file whose physical size of 150 MiB is larger than its 100 MiB logical
        // size.
        addFile(volume1, 100 * MIB, 400, StorageType.SSD, RedundancyClass.EC, 150 * MIB);
        // Volume 2: an unreplicated HDD file read long ago, and an empty file.
        FileCube volume2 = new FileCube();
        addFile(volume2, 4 * MIB, 90, StorageType.HDD, RedundancyClass.UNREPLICATED, 4 * MIB);
        addFile(volume2, 0, 0, StorageType.EMPTY_FILE, RedundancyClass.REPLICATED, 0);
        GlobalsCube globals1 = new GlobalsCube();
        globals1.statsFor(globals1.newCell()).counts[StatCounter.ENCRYPTED_FILES.ordinal()] += 2;
        GlobalsCube globals2 = new GlobalsCube();
        globals2.statsFor(globals2.newCell()).counts[StatCounter.ENCRYPTED_FILES.ordinal()] += 1;
        // The retain-until histogram uses the same day buckets as the access-age dimension, with
        // one file 20 days out.
        Histogram retain = new Histogram(FileCube.DAYS_BACK);
        RedundancyStats retained = retain.statsFor(20);
        retained.counts[StatField.FILE_COUNT.ordinal()] += 1;

        StatsSource none = source();
        FileStatistics statistics = new FileStatistics(source(globals1, globals2),
                source(volume1, volume2), none, none, EnumSet.allOf(StorageType.class),
                List.of(ByteString.copyFromUtf8("user.tag")), source(retain), none);

        // Five files in all; logical bytes 1 + 1 + 100 + 4 + 0 = 106 MiB, while physical bytes
        // play no part in this total.
        assertEquals(5, statistics.totalFiles);
        assertEquals(106 * MIB, statistics.totalBytes);
        // Encrypted-file counters from the two globals cubes add up: 2 + 1 = 3.
        assertEquals(3, statistics.counters[StatCounter.ENCRYPTED_FILES.ordinal()]);
        // Small HDD files accessed within 7 days: the two of volume 1 only.
        assertEquals(2, statistics.totals.getValue(StatField.FILE_COUNT.getValue()));

        Map<Long, RedundancyStats> byClass = statistics.redundancyByClass;
        // REPLICATED holds the two 1 MiB files and the empty file, 3 at index 0. The UNREPLICATED
        // line below holds only the 4 MiB file.
        assertEquals(3, byClass.get((long) RedundancyClass.REPLICATED.ordinal()).getValue(0));
        assertEquals(1, byClass.get((long) RedundancyClass.UNREPLICATED.ordinal()).getValue(0));
        // Only the EC file is in its class, so the class's physical bytes are that file's 150 MiB.
        assertEquals(150 * MIB,
                byClass.get((long) RedundancyClass.EC.ordinal()).getValue(StatField.PHYSICAL_BYTES.getValue()));

        // Every size bucket is listed, each with one record per tier, in tier order.
        assertEquals(FileCube.SIZE_BUCKETS.length, statistics.sizeHistogram.size());
        for (Map.Entry<Long, List<FileRecord>> bucket : statistics.sizeHistogram.entries()) {
            // Five records per size bucket, one for each tier of the enum set passed to the
            // constructor, with HDD first.
            assertEquals(5, bucket.getValue().size());
            assertEquals("HDD", bucket.getValue().get(0).getStorageTypeName());
        }
        // The retain-until histogram keeps its bucket: 20 days fall into "<= 30".
        assertEquals(1, ((RedundancyStats) statistics.activeRetainUntil.get(30L)).getValue(0));

        // Renders the report from the computed statistics, a title, two volume names and a filter
        // string. It then checks that the extended attribute name appears as code and that the
        // unreplicated-file note is present.
        String html = HtmlReport.buildReport("Report", List.of("v1", "v2"), "user=\"alice\"", statistics);
        assertTrue(html.contains("<code>user.tag</code>"));
        assertTrue(html.contains("unreplicated files have no redundancy"));
    }
}
