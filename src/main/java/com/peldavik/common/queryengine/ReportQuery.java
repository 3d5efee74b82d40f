/*
 * Asks each volume's metadata service for file statistics data cubes and gathers them into one
 * HTML report. A subclass builds each volume's request through the protected buildRequest helper,
 * which fixes the file indexer data cube processor. handleResponse runs for each volume response
 * and adds that response's named cubes to per-kind lists and its extended attribute names to one
 * sorted set. complete then fills in empty cubes where needed, builds the FileStatistics and
 * HtmlReport, and adds the page as the single result row.
 */
package com.peldavik.common.queryengine;

import com.google.protobuf.ByteString;
import com.peldavik.common.report.FileCube;
import com.peldavik.common.report.FileStatistics;
import com.peldavik.common.report.GlobalsCube;
import com.peldavik.common.report.HtmlReport;
import com.peldavik.common.report.StatsSource;
import com.peldavik.common.report.StorageType;
import com.peldavik.proto.AGGREGATES;
import com.peldavik.proto.MRCQUERYRUNNER;
import com.peldavik.rpc.ChannelFactory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Collects the data cubes of the files of each volume (the metadata services' file indexer
 * processor) and turns them into the HTML file statistics report, the query's one result row.
 */
abstract class ReportQuery extends QueryRun {

    private final List<AGGREGATES.DataCubeAggregate> fileCubes = new ArrayList<>();
    private final List<AGGREGATES.DataCubeAggregate> globals = new ArrayList<>();
    private final List<AGGREGATES.DataCubeAggregate> retainUntil = new ArrayList<>();
    private final List<AGGREGATES.DataCubeAggregate> deleteAfter = new ArrayList<>();
    /**
     * Names from all volumes meet here: the set drops duplicates and keeps them in unsigned byte
     * order, so the report lists them the same way whatever order the volumes answered in.
     */
    private final Set<ByteString> xattrNames =
            new TreeSet<>(ByteString.unsignedLexicographicalComparator());
    /**
     * Volumes in the order their first response arrived, each listed once.
     */
    private final List<String> volumesAnalyzed = new ArrayList<>();

    ReportQuery(ChannelFactory channelFactory, QueryQueue queue) {
        super(channelFactory, queue);
    }

    /** The report's title. */
    abstract String getTitle();

    /** The query text the report names, may be empty. */
    abstract String getQueryText();

    /**
     * Subclasses supply the index and filter; VolumeAnalysisQuery, for example, passes
     * FILE_ID_INDEX and the default, empty filter.
     */
    MRCQUERYRUNNER.QueryRequest.Builder buildRequest(MRCQUERYRUNNER.QueryIndex index,
            MRCQUERYRUNNER.QueryFilter filter) {
        return MRCQUERYRUNNER.QueryRequest.newBuilder()
                .setIndex(index)
                .setQueryFilter(filter)
                .setQueryProcessor(MRCQUERYRUNNER.QueryProcessor.newBuilder()
                        .setBuiltinProcessor(MRCQUERYRUNNER.QueryProcessor.BuiltinProcessor
                                .FILEMETADATA_TO_FILEINDEXER_DATACUBE));
    }

    @Override
    protected void handleResponse(String volumeUuid, MRCQUERYRUNNER.QueryResponse response) {
        // A volume can answer more than once, and only its first response adds it to the report's
        // volume list.
        if (!volumesAnalyzed.contains(volumeUuid)) {
            volumesAnalyzed.add(volumeUuid);
        }
        // A response that lacks one of these aggregates, or has one that is not a data cube, adds
        // nothing to that list.
        addCube(response, "filecube", fileCubes);
        addCube(response, "globals", globals);
        addCube(response, "retain_until_histogram", retainUntil);
        addCube(response, "delete_after_histogram", deleteAfter);
        MRCQUERYRUNNER.OutputAggregate names = findAggregate(response, "xattrnames");
        if (names != null) {
            // Every column of every row counts as one attribute name.
            for (AGGREGATES.TableRow row : names.getTable().getRowList()) {
                xattrNames.addAll(row.getColumnList());
            }
        }
    }

    private static void addCube(MRCQUERYRUNNER.QueryResponse response, String name,
            List<AGGREGATES.DataCubeAggregate> cubes) {
        MRCQUERYRUNNER.OutputAggregate aggregate = findAggregate(response, name);
        if (aggregate != null && aggregate.hasDataCube()) {
            cubes.add(aggregate.getDataCube());
        }
    }

    @Override
    protected void complete() {
        // Without any volume the cubes are empty ones, so the report shows zeros.
        if (fileCubes.isEmpty()) {
            fileCubes.add(new FileCube().toBuilder().build());
        }
        if (globals.isEmpty()) {
            globals.add(new GlobalsCube().toBuilder().build());
        }
        // EnumSet.allOf passes every StorageType constant, so no tier is left out of the
        // statistics.
        Set<StorageType> allTiers = EnumSet.allOf(StorageType.class);
        // Nothing collects root directory distributions yet: those charts stay empty.
        StatsSource none = new StatsSource(new ArrayList<AGGREGATES.DataCubeAggregate>());
        FileStatistics statistics = new FileStatistics(new StatsSource(globals),
                new StatsSource(fileCubes), none, none, allTiers, xattrNames,
                new StatsSource(retainUntil), new StatsSource(deleteAfter));
        String html = HtmlReport.buildReport(getTitle(), volumesAnalyzed, getQueryText(), statistics);
        // The whole page goes into one column as UTF-8 bytes.
        addResultRow(AGGREGATES.TableRow.newBuilder().addColumn(ByteString.copyFromUtf8(html)).build());
    }
}
