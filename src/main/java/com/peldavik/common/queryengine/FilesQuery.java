package com.peldavik.common.queryengine;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.AGGREGATES;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.MRCQUERYRUNNER;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ChannelFactory;

import java.util.ArrayList;
import java.util.List;

/** Lists the files matching a query with the selected properties, one result row per file. */
public class FilesQuery extends QueryRun {

    private final boolean iterateAll;
    private QueryText query;
    /**
     * The select list of every request, in the order configure was given the names.
     */
    private final List<MRCQUERYRUNNER.QueryProperty> properties = new ArrayList<>();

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
     * @param groupByProperties the properties to group by: refused, since the metadata services'
     *     group processor needs an aggregation function besides GROUP_BY and the protocol has none
     */
    public void configure(String queryText, List<String> selectProperties,
            List<String> groupByProperties) throws ErrorResponseException {
        // This check comes before parsing, so a grouping request fails as NOT_IMPLEMENTED even
        // when its query text is invalid too.
        if (!groupByProperties.isEmpty()) {
            throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED,
                    "Grouping files by %s is not supported", groupByProperties);
        }
        // If a select name below is unknown, the exception comes after query is already set.
        this.query = QueryText.parse(queryText);
        for (String name : selectProperties) {
            // An unknown name throws INVALID_ARGUMENTS. Extended attributes are never accepted
            // here.
            properties.add(QueryText.property(name));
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
                .setBuiltinProcessor(
                        MRCQUERYRUNNER.QueryProcessor.BuiltinProcessor.FILEMETADATA_TO_FILE_TABLE)
                .addAllSelectProperty(properties);
        return MRCQUERYRUNNER.QueryRequest.newBuilder()
                .setIndex(iterateAll ? MRCQUERYRUNNER.QueryIndex.FILE_ID_INDEX
                        : MRCQUERYRUNNER.QueryIndex.DIRECTORY_TREE_INDEX)
                .setQueryFilter(query.filter)
                .setQueryProcessor(processor);
    }

    @Override
    protected void handleResponse(String volumeUuid, MRCQUERYRUNNER.QueryResponse response) {
        // A page without a "files" aggregate adds no rows.
        MRCQUERYRUNNER.OutputAggregate files = findAggregate(response, "files");
        if (files == null) {
            return;
        }
        for (AGGREGATES.TableRow row : files.getTable().getRowList()) {
            // The rows of all volumes collect in one list, in volume order and then page order.
            addResultRow(row);
        }
    }
}
