/*
 * Gives ReportQuery the query text to show and, for each volume, a directory-tree request with the
 * parsed filter, over the volumes the parsed query names as the registry lists them.
 */
package com.peldavik.common.queryengine;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.MRCQUERYRUNNER;
import com.peldavik.rpc.ChannelFactory;

import java.util.List;

/**
 * The file statistics report of the files matching a query, over the volumes it names (else all),
 * as far as the caller may access them.
 */
public class FileAnalysisQuery extends ReportQuery {

    private String queryText = "";
    private QueryText query;

    public FileAnalysisQuery(ChannelFactory channelFactory, QueryQueue queue) {
        super(channelFactory, queue);
    }

    /**
     * Must run before runQuery, because selectVolumes and buildRequest read the parsed query; if
     * parsing throws, neither field changes.
     */
    public void setQuery(String queryText) throws ErrorResponseException {
        this.query = QueryText.parse(queryText);
        this.queryText = queryText == null ? "" : queryText;
    }

    @Override
    String getTitle() {
        return "File analysis";
    }

    @Override
    String getQueryText() {
        return queryText;
    }

    @Override
    protected List<String> selectVolumes() {
        return uuidsOf(listVolumes(DIRVOLUMES.GetVolumesRequest.newBuilder()
                .addAllUuid(query.volumeUuids)
                .build()));
    }

    @Override
    protected MRCQUERYRUNNER.QueryRequest.Builder buildRequest(String volumeUuid) {
        // Every volume gets the same request, since the filter does not depend on the volume.
        return buildRequest(MRCQUERYRUNNER.QueryIndex.DIRECTORY_TREE_INDEX, query.filter);
    }
}
