package com.peldavik.common.queryengine;

import com.peldavik.proto.MRCQUERYRUNNER.QueryIndex;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProperty;
import com.peldavik.rpc.ChannelFactory;

import java.io.OutputStream;
import java.util.List;

/**
 * The files of a volume, or of a tenant's volumes, with the failure domain their data is spread
 * over, as CSV. The failure domain type (null: DISK) names the column.
 */
public class FileFailureDomainListQuery extends CsvListQuery {

    private static final List<QueryProperty> COLUMNS = List.of(QueryProperty.VOLUME_UUID,
            QueryProperty.PATH_IN_VOLUME, QueryProperty.EFFECTIVE_FAILURE_DOMAIN);

    private final String failureDomainType;

    public FileFailureDomainListQuery(ChannelFactory channelFactory, QueryQueue queue,
            String volumeUuid, String tenantId, String failureDomainType, OutputStream output) {
        super(channelFactory, queue, volumeUuid, tenantId, null, output);
        // The default is set here so the header never shows "null". For example, null gives the
        // column "failure_domain (disk)".
        this.failureDomainType = failureDomainType == null ? "DISK" : failureDomainType;
    }

    @Override
    List<QueryProperty> getColumns() {
        return COLUMNS;
    }

    @Override
    List<String> getHeader() {
        // The type only labels this column; the request does not use it.
        return List.of("volume_uuid", "path_in_volume",
                "failure_domain (" + failureDomainType.toLowerCase() + ")");
    }

    @Override
    QueryIndex getIndex() {
        // Unlike the error list, this walks the file id index.
        return QueryIndex.FILE_ID_INDEX;
    }
}
