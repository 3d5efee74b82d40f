package com.peldavik.common.queryengine;

import com.peldavik.proto.MRCQUERYRUNNER.QueryIndex;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProperty;
import com.peldavik.rpc.ChannelFactory;

import java.io.OutputStream;
import java.util.List;

/**
 * The files with errors (the file error index) of a volume, of a tenant's volumes or of the volumes
 * with replicas on a device, as CSV.
 */
public class FileErrorListQuery extends CsvListQuery {

    /**
     * COLUMNS and HEADER match by position: the nth header names the nth column. Change both
     * together.
     */
    private static final List<QueryProperty> COLUMNS = List.of(QueryProperty.VOLUME_UUID,
            QueryProperty.PATH_IN_VOLUME, QueryProperty.FILE_ERROR_CODE,
            QueryProperty.FILE_ERROR_DETAILS, QueryProperty.FILE_ERROR_TIME);
    private static final List<String> HEADER =
            List.of("volume_uuid", "path_in_volume", "error_code", "error_details", "error_time");

    /** The files of the volume, or (volumeUuid null) of the tenant's volumes. */
    public FileErrorListQuery(ChannelFactory channelFactory, QueryQueue queue, String volumeUuid,
            String tenantId, OutputStream output) {
        // volumeUuid and tenantId may both be set, and each non-null one narrows the volume
        // request.
        super(channelFactory, queue, volumeUuid, tenantId, null, output);
    }

    /** The files of the volumes with replicas on the device. */
    public FileErrorListQuery(ChannelFactory channelFactory, QueryQueue queue, long deviceId,
            OutputStream output) {
        // The device list uses no volume or tenant selector.
        super(channelFactory, queue, null, null, deviceId, output);
    }

    @Override
    List<QueryProperty> getColumns() {
        return COLUMNS;
    }

    @Override
    List<String> getHeader() {
        return HEADER;
    }

    @Override
    QueryIndex getIndex() {
        // The rows come from the file error index, not from the directory tree.
        return QueryIndex.FILE_ERROR_INDEX;
    }
}
