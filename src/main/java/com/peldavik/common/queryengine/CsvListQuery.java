/*
 * Streams file listings as CSV through the QueryRun hooks. selectVolumes turns whichever of volume
 * uuid, tenant and device are non-null into one registry request. buildRequest asks each volume
 * for the chosen columns of every file through the file-table processor. handleResponse writes
 * each row of a page's "files" table as one line. The header goes out just before the first
 * request, or in complete when no volume was queried, so it comes before any data line and is
 * written once. The output is flushed only at the end and is not closed here.
 */
package com.peldavik.common.queryengine;

import com.google.protobuf.ByteString;
import com.peldavik.proto.AGGREGATES;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.MRCQUERYRUNNER;
import com.peldavik.rpc.ChannelFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Lists files of a volume, of a tenant's volumes or of the volumes with replicas on a device, one
 * CSV line per file (after a header line) written to a stream as the pages arrive.
 */
abstract class CsvListQuery extends QueryRun {

    private final String volumeUuid;
    private final String tenantId;
    private final Long deviceId;
    private final OutputStream output;
    /**
     * Set once the header is out; buildRequest runs for every page, so without this flag the
     * header would repeat.
     */
    private boolean headerWritten;

    CsvListQuery(ChannelFactory channelFactory, QueryQueue queue, String volumeUuid,
            String tenantId, Long deviceId, OutputStream output) {
        super(channelFactory, queue);
        this.volumeUuid = volumeUuid;
        this.tenantId = tenantId;
        this.deviceId = deviceId;
        this.output = output;
    }

    /** The file properties of each line, in order. */
    abstract List<MRCQUERYRUNNER.QueryProperty> getColumns();

    /** The names of the columns on the header line. */
    abstract List<String> getHeader();

    abstract MRCQUERYRUNNER.QueryIndex getIndex();

    @Override
    protected List<String> selectVolumes() {
        DIRVOLUMES.GetVolumesRequest.Builder request = DIRVOLUMES.GetVolumesRequest.newBuilder();
        if (volumeUuid != null) {
            request.addUuid(volumeUuid);
        }
        if (tenantId != null) {
            request.setTenantDomain(tenantId);
        }
        if (deviceId != null) {
            request.addOnlyWithReplicasOnDeviceId(deviceId);
        }
        return uuidsOf(listVolumes(request.build()));
    }

    @Override
    protected MRCQUERYRUNNER.QueryRequest.Builder buildRequest(String volumeUuid) throws IOException {
        if (!headerWritten) {
            writeLine(getHeader());
            headerWritten = true;
        }
        return MRCQUERYRUNNER.QueryRequest.newBuilder()
                .setIndex(getIndex())
                .setQueryFilter(MRCQUERYRUNNER.QueryFilter.getDefaultInstance())
                .setQueryProcessor(MRCQUERYRUNNER.QueryProcessor.newBuilder()
                        .setBuiltinProcessor(
                                MRCQUERYRUNNER.QueryProcessor.BuiltinProcessor.FILEMETADATA_TO_FILE_TABLE)
                        .addAllSelectProperty(getColumns()));
    }

    @Override
    protected void handleResponse(String volumeUuid, MRCQUERYRUNNER.QueryResponse response)
            throws IOException {
        // A page without a "files" aggregate adds no lines; column values are read as UTF-8 text
        // in the order of getColumns.
        MRCQUERYRUNNER.OutputAggregate files = findAggregate(response, "files");
        if (files == null) {
            return;
        }
        for (AGGREGATES.TableRow row : files.getTable().getRowList()) {
            StringBuilder line = new StringBuilder();
            for (ByteString column : row.getColumnList()) {
                appendField(line, column.toStringUtf8());
            }
            write(line);
        }
    }

    @Override
    protected void complete() throws IOException {
        // Reached when no volume was queried, so the stream still gets its header line; complete
        // is not called after a cancel, so a run cancelled before its first request writes
        // nothing.
        if (!headerWritten) {
            writeLine(getHeader());
        }
        output.flush();
    }

    private void writeLine(List<String> fields) throws IOException {
        StringBuilder line = new StringBuilder();
        for (String field : fields) {
            appendField(line, field);
        }
        write(line);
    }

    private void write(StringBuilder line) throws IOException {
        // Each line ends in a bare \n and is written as UTF-8 bytes, one write per line.
        line.append('\n');
        output.write(line.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Appends a field, comma separated, quoted when it holds a comma, quote or line break, or when it
     * is an empty first field.
     */
    private static void appendField(StringBuilder line, String field) {
        // A comma goes before every field but the first.
        if (line.length() > 0) {
            line.append(',');
        }
        // Quotes are doubled inside a quoted field, so a"b becomes "a""b"; an empty first field is
        // written as "" so that a one-column line with no value is not a blank line.
        if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0
                || field.indexOf('\r') >= 0 || (line.length() == 0 && field.isEmpty())) {
            line.append('"').append(field.replace("\"", "\"\"")).append('"');
        } else {
            line.append(field);
        }
    }
}
