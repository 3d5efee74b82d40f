package com.peldavik.common.queryengine;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.AGGREGATES;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.MRCQUERYRUNNER;
import com.peldavik.rpc.ChannelFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files matching a query with the selected properties, one result row per file; with
 * group-by properties, one row per distinct combination of the values.
 */
public class FilesQuery extends QueryRun {

    private final boolean iterateAll;
    private QueryText query;
    private final List<MRCQUERYRUNNER.QueryProperty> properties = new ArrayList<>();
    private boolean grouped;

    /**
     * @param iterateAll all files of each volume (file id index, for callers allowed to read all
     *     metadata) rather than the directory tree the caller may access
     */
    public FilesQuery(ChannelFactory channelFactory, QueryQueue queue, boolean iterateAll) {
        super(channelFactory, queue);
        this.iterateAll = iterateAll;
    }

    /**
     * @param selectProperties the properties of each result row (names as in the query)
     * @param groupByProperties the properties to group by, empty for one row per file
     */
    public void configure(String queryText, List<String> selectProperties,
            List<String> groupByProperties) throws ErrorResponseException {
        this.query = QueryText.parse(queryText);
        this.grouped = !groupByProperties.isEmpty();
        for (String name : groupByProperties) {
            properties.add(QueryText.property(name));
        }
        for (String name : selectProperties) {
            MRCQUERYRUNNER.QueryProperty property = QueryText.property(name);
            if (!properties.contains(property)) {
                properties.add(property);
            }
        }
    }

    @Override
    protected List<String> selectVolumes() {
        return uuidsOf(listVolumes(DIRVOLUMES.GetVolumesRequest.newBuilder()
                .addAllUuid(query.volumeUuids)
                .build()));
    }

    @Override
    protected MRCQUERYRUNNER.QueryRequest.Builder buildRequest(String volumeUuid) {
        MRCQUERYRUNNER.QueryProcessor.Builder processor = MRCQUERYRUNNER.QueryProcessor.newBuilder()
                .addAllSelectProperty(properties);
        if (grouped) {
            // Every column is a group column: GROUP_BY is the one aggregation function there is.
            processor.setBuiltinProcessor(
                    MRCQUERYRUNNER.QueryProcessor.BuiltinProcessor.FILEMETADATA_TO_FILE_GROUP_AGGREGATES);
            for (int i = 0; i < properties.size(); i++) {
                processor.addAggregationFunctionName(
                        MRCQUERYRUNNER.QueryProcessor.AggregationFunctionName.GROUP_BY);
            }
        } else {
            processor.setBuiltinProcessor(
                    MRCQUERYRUNNER.QueryProcessor.BuiltinProcessor.FILEMETADATA_TO_FILE_TABLE);
        }
        return MRCQUERYRUNNER.QueryRequest.newBuilder()
                .setIndex(iterateAll ? MRCQUERYRUNNER.QueryIndex.FILE_ID_INDEX
                        : MRCQUERYRUNNER.QueryIndex.DIRECTORY_TREE_INDEX)
                .setQueryFilter(query.filter)
                .setQueryProcessor(processor);
    }

    @Override
    protected void handleResponse(String volumeUuid, MRCQUERYRUNNER.QueryResponse response) {
        MRCQUERYRUNNER.OutputAggregate files = findAggregate(response, "files");
        if (files == null) {
            return;
        }
        for (AGGREGATES.TableRow row : files.getTable().getRowList()) {
            addResultRow(row);
        }
    }
}
