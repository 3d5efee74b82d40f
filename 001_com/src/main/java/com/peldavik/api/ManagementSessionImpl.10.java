package com.peldavik.api;
import com.peldavik.proto.AGGREGATES;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.peldavik.rpc.RetryOptions;
import com.google.protobuf.ByteString;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.volume.VolumeId;
import com.peldavik.common.queryengine.FileAnalysisQuery;
import com.peldavik.common.queryengine.FilesQuery;
import com.peldavik.common.queryengine.QueryQueue;
import com.peldavik.common.queryengine.QueryRegistry;
import com.peldavik.common.queryengine.QueryRun;
import com.peldavik.common.queryengine.QueryTask;
import com.peldavik.common.queryengine.VolumeAnalysisQuery;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.AGGREGATES.TableRow;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.MGMTAPI.AnalyzeFilesRequest;
import com.peldavik.proto.MGMTAPI.AnalyzeFilesResponse;
import com.peldavik.proto.MGMTAPI.AnalyzeVolumesRequest;
import com.peldavik.proto.MGMTAPI.AnalyzeVolumesResponse;
import com.peldavik.proto.MGMTAPI.CancelNetworkTestResponse;
import com.peldavik.proto.MGMTAPI.CancelQueryRequest;
import com.peldavik.proto.MGMTAPI.CancelQueryResponse;
import com.peldavik.proto.MGMTAPI.GetDeviceGroupsRequest;
import com.peldavik.proto.MGMTAPI.GetDeviceGroupsResponse;
import com.peldavik.proto.MGMTAPI.GetMasterKeystoreSlotsRequest;
import com.peldavik.proto.MGMTAPI.GetMasterKeystoreSlotsResponse;
import com.peldavik.proto.MGMTAPI.GetNetworkTestResultResponse;
import com.peldavik.proto.MGMTAPI.GetQueryProgressRequest;
import com.peldavik.proto.MGMTAPI.GetQueryProgressResponse;
import com.peldavik.proto.MGMTAPI.GetQueryProgressResponse.Status;
import com.peldavik.proto.MGMTAPI.ImportAccessKeysRequest;
import com.peldavik.proto.MGMTAPI.QueryFilesRequest;
import com.peldavik.proto.MGMTAPI.QueryFilesResponse;
import com.peldavik.proto.MGMTAPI.RemoveMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI.RemoveMasterKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI.ResolveGlobalFileIdRequest;
import com.peldavik.proto.MGMTAPI.ResolveGlobalFileIdResponse;
import com.peldavik.proto.MGMTAPI.StartNetworkTestResponse;
import com.peldavik.proto.MGMTAPI.TableResultRow;
import com.peldavik.proto.MGMTAPI.WhoAmIRequest;
import com.peldavik.proto.MGMTAPI.WhoAmIResponse;
import com.peldavik.proto.MRCMANAGEMENT.ResolveFilePathRequest;
import com.peldavik.proto.MRCMANAGEMENT.ResolveFilePathResponse;
import com.peldavik.proto.NETWORKTESTMGMTServiceClient;
import com.peldavik.proto.RPC.UserCredentials;
import com.peldavik.proto.USERDATAMODEL.UserConfiguration;
import com.peldavik.proto.USERMGMT.GetUsersRequest;
import com.peldavik.proto.USERMGMT.GetUsersResponse;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import lombok.SneakyThrows;

class ManagementSessionImpl implements ManagementSession {

    private final ChannelFactory channelFactory;
    private final ConnectionFactory connectionFactory;
    private final DIRREGISTRYServiceClient registryClient;
    private final HEALTHMANAGERServiceClient healthManagerClient;
    private final USERMGMTServiceClient userMgmtClient;
    private final KEYSTOREServiceClient keystoreClient;
    private final NETWORKTESTMGMTServiceClient networkTestClient;
    private final QueryQueue queryQueue;

    @Override
    public MGMTAPI.ResolveGlobalFileIdResponse resolveGlobalFileId(MGMTAPI.ResolveGlobalFileIdRequest request) {
        // The global file id carries both the volume UUID and the file id, and both are read from
        // it here, so the request needs no other field.
        CapabilityFactory capabilityFactory = new CapabilityFactory(request.getGlobalFileIdBytes());

        ByteString volumeUuidBytes = capabilityFactory.getVolumeUuidBytes();
        long fileId = capabilityFactory.getFileId();

        // The volume UUID bytes are read as UTF-8 to build a VolumeId whose target picks the
        // management client. ONCE_PER_TARGET bounds the retries for this one lookup.
        MRCMANAGEMENT.ResolveFilePathResponse filePathResponse = connectionFactory.getVolumeManagementClient(
                new VolumeId(capabilityFactory.getVolumeUuidBytes().toStringUtf8()).getTarget(),
                RetryOptions.RetryBehavior.ONCE_PER_TARGET).resolveFilePath(
                MRCMANAGEMENT.ResolveFilePathRequest.newBuilder()
                        .setVolumeUuidBytes(volumeUuidBytes)
                        .setFileId(fileId)
                        .build()
        );

        MGMTAPI.ResolveGlobalFileIdResponse.Builder builder = MGMTAPI.ResolveGlobalFileIdResponse.newBuilder()
                .setVolumeUuidBytes(capabilityFactory.getVolumeUuidBytes());

        // The file field is copied only when the lookup returned one. Otherwise the response still
        // carries the volume UUID and the file stays unset.
        if (filePathResponse.hasFile()) {
            builder.setFileBytes(filePathResponse.getFileBytes());
        }

        return builder.build();
    }

    @Override
    public MGMTAPI.StartNetworkTestResponse startNetworkTest(MGMTAPI.StartNetworkTestRequest request) {
        // The incoming request's fields are not used. A default request is always sent, and
        // success is reported with an empty response.
        networkTestClient.startNetworkTest(NETWORKTESTMGMT.StartNetworkTestRequest.getDefaultInstance());
        return MGMTAPI.StartNetworkTestResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.GetNetworkTestResultResponse getNetworkTestResult(MGMTAPI.GetNetworkTestResultRequest request) {
        return ProtoConverter.convertToApi(
                networkTestClient.getNetworkTestResult(NETWORKTESTMGMT.GetNetworkTestResultRequest.getDefaultInstance()));
    }

    @Override
    public MGMTAPI.CancelNetworkTestResponse cancelNetworkTest(MGMTAPI.CancelNetworkTestRequest request) {
        // As with start, the request contents are ignored and cancel always targets the network
        // test through a default request.
        networkTestClient.cancelNetworkTest(NETWORKTESTMGMT.CancelNetworkTestRequest.getDefaultInstance());
        return MGMTAPI.CancelNetworkTestResponse.getDefaultInstance();
    }

    /**
     * Returns null when no metric is reported or the first metric has no text values. Only the
     * first entry of each collection is used, so any further entries are ignored.
     */
    private String getClusterUuid() {
        String uuid = null;

        Map<String, SystemMetric> res = getSystemMetric(UIMetrics.ServiceMetric.CLUSTER_UUID.getValue(),
                null);
        if (res != null && !res.isEmpty()) {
            SystemMetric sysMetric = res.values().iterator().next();
            if (sysMetric.textValues != null && !sysMetric.textValues.isEmpty()) {
                uuid = (String) sysMetric.textValues.iterator().next();
            }
        }

        return uuid;
    }

    @Override
    public MGMTAPI.GetDeviceTagsResponse getDeviceTags(MGMTAPI.GetDeviceTagsRequest request) {
        DIRREGISTRY.GetDeviceTagsResponse response =
                registryClient.getDeviceTags(DIRREGISTRY.GetDeviceTagsRequest.getDefaultInstance());

        return MGMTAPI.GetDeviceTagsResponse.newBuilder()
                .addAllTag(response.getTagList())
                .build();
    }

    @Override
    public void importAccessKeys(MGMTAPI.ImportAccessKeysRequest request) {
        userMgmtClient.importAccessKeyCredentials(ProtoConverter.convertFromApi(request));
    }

    @Override
    public MGMTAPI.GetMasterKeystoreSlotsResponse getMasterKeystoreSlots(MGMTAPI.GetMasterKeystoreSlotsRequest request) {
        return ProtoConverter.convertToApi(
                keystoreClient.getMasterKeystoreSlots(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.RemoveMasterKeystoreSlotResponse removeMasterKeystoreSlot(MGMTAPI.RemoveMasterKeystoreSlotRequest request) {
        keystoreClient.removeMasterKeystoreSlot(ProtoConverter.convertFromApi(request));

        return MGMTAPI.RemoveMasterKeystoreSlotResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.AnalyzeVolumesResponse analyzeVolumes(
            MGMTAPI.AnalyzeVolumesRequest request) throws PBRPCException {
        // The TreeSets drop duplicate tenant and volume ids and order them. Empty request lists
        // become empty sets.
        VolumeAnalysisQuery query = new VolumeAnalysisQuery(
                channelFactory,
                queryQueue,
                new TreeSet<>(request.getRestrictToTenantsList()),
                new TreeSet<>(request.getRestrictToVolumesList())
        );
        // The query is registered before it is started, so the returned id can already be looked
        // up by getQueryProgress and cancelQuery.
        String queryId = QueryRegistry.getInstance().register(query);

        Logging.logMessage(6, this,
                "Starting new analyze volumes query for user %s (%s)",
                RpcControl.getDelegationCredentialsForThread().getUsername(), queryId);
        query.runQuery();
        return MGMTAPI.AnalyzeVolumesResponse.newBuilder().setQueryId(queryId).build();
    }

    @Override
    public MGMTAPI.AnalyzeFilesResponse analyzeFiles(MGMTAPI.AnalyzeFilesRequest request)
            throws PBRPCException {
        FileAnalysisQuery query = new FileAnalysisQuery(channelFactory, queryQueue);
        // An invalid query text is rejected here, before the query is registered, so a failed
        // parse leaves nothing in the registry.
        try {
            query.setQuery(request.getQuery());
        } catch (ErrorResponseException e) {
            throw new PBRPCException(e);
        }

        String queryId = QueryRegistry.getInstance().register(query);
        Logging.logMessage(6, this,
                "Starting new analyze files query for user %s (%s)",
                RpcControl.getDelegationCredentialsForThread().getUsername(), queryId);
        query.runQuery();
        return MGMTAPI.AnalyzeFilesResponse.newBuilder().setQueryId(queryId).build();
    }

    /**
     * SneakyThrows lets the checked PBRPCException escape even though the interface method does
     * not declare it.
     */
    @Override
    @SneakyThrows
    public MGMTAPI.QueryFilesResponse queryFiles(MGMTAPI.QueryFilesRequest request) {
        // A files query with no selected property is rejected before anything is created or
        // registered.
        if (request.getSelectPropertyList().isEmpty()) {
            throw new PBRPCException(ErrorResponses.ioError("Please select at least one file metadata property"));
        }
        FilesQuery query = new FilesQuery(channelFactory, queryQueue, request.getIterateAll());
        String queryId = QueryRegistry.getInstance().register(query);

        Logging.logMessage(6, this,
                "Starting new files query for user %s (%s)",
                RpcControl.getDelegationCredentialsForThread().getUsername(), queryId);
        // Unlike analyzeFiles, configuration happens after registration, so the id already exists
        // in the registry when configure is called.
        try {
            query.configure(request.getQuery(),
                    request.getSelectPropertyList(),
                    request.getGroupByPropertyList());
        } catch (ErrorResponseException e) {
            throw new PBRPCException(e);
        }

        query.runQuery();
        return MGMTAPI.QueryFilesResponse.newBuilder().setQueryId(queryId).build();
    }

    @Override
    @SneakyThrows
    public MGMTAPI.GetQueryProgressResponse getQueryProgress(MGMTAPI.GetQueryProgressRequest request) {
        // Query ids live in this process's registry only. A query started through another API
        // service instance is reported as not found.
        QueryTask query = QueryRegistry.getInstance().find(request.getQueryId());
        if (query == null) {
            throw new PBRPCException(ErrorResponses.entityNotFound(
                    "Query " + request.getQueryId() + " not found. Wrong API service?"));
        }
        MGMTAPI.GetQueryProgressResponse.Builder builder = MGMTAPI.GetQueryProgressResponse.newBuilder();

        // Abort if the query reports any error
        if (query.getAnyError() != null) {
            throw new PBRPCException(ErrorResponses.ioError("Aborting query with error: " + query.getAnyError()));
        }

        boolean finished = query.isFinished();
        boolean cancelled = query.isCancelled();

        // CANCELLED is reported only for a query that is both finished and cancelled. A cancelled
        // query that has not finished yet still reads as RUNNING.
        builder.setQueryStatus(
                finished ? (cancelled ? MGMTAPI.GetQueryProgressResponse.Status.CANCELLED
                        : MGMTAPI.GetQueryProgressResponse.Status.DONE)
                        : MGMTAPI.GetQueryProgressResponse.Status.RUNNING);
        builder.setItemsTotal(query.getItemsTotal())
                .setItemsProcessed(query.getItemsProcessed())
                .setVolumesTotal(query.getVolumesTotal())
                .setVolumesDone(query.getVolumesDone())
                .build();

        // Result rows may be null while the query has produced none. Each column is decoded as
        // UTF-8 text for the API row.
        List<AGGREGATES.TableRow> tableRows = query.getResultRows();
        if (tableRows != null) {
            // Rows are copied before any deregistration below, so the final poll of a finished
            // query still returns its results.
            for (AGGREGATES.TableRow row : tableRows) {
                MGMTAPI.TableResultRow.Builder rowBuilder = MGMTAPI.TableResultRow.newBuilder();
                for (ByteString col : row.getColumnList()) {
                    rowBuilder.addColumn(col.toStringUtf8());
                }
                builder.addResultRow(rowBuilder);
            }
        }
        // Deregister finished or cancelled query
        if (finished || cancelled) {
            Logging.logMessage(6, this,
                    "Deregistering query for user %s (%s) %s %d/%d",
                    RpcControl.getDelegationCredentialsForThread().getUsername(),
                    request.getQueryId(), builder.getQueryStatus(), builder.getItemsProcessed(), builder.getItemsTotal());
            // The registry stores queries as QueryRun, and the found task is cast back to that
            // type for removal.
            QueryRegistry.getInstance().deregister((QueryRun) query);
        }
        return builder.build();
    }

    @Override
    public MGMTAPI.CancelQueryResponse cancelQuery(MGMTAPI.CancelQueryRequest request)
            throws PBRPCException {
        // Cancelling only signals the query; it stays registered until a later getQueryProgress
        // sees it finished or cancelled and removes it.
        QueryRun query = QueryRegistry.getInstance().find(request.getQueryId());
        if (query == null) {
            throw new PBRPCException(ErrorResponses.entityNotFound(
                    "Query " + request.getQueryId() + " not found. Wrong API service?"));
        }
        Logging.logMessage(6, this, "Canceling query of user %s (%s)",
                RpcControl.getDelegationCredentialsForThread().getUsername(), request.getQueryId());
        query.cancel();
        return MGMTAPI.CancelQueryResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.GetDeviceGroupsResponse getDeviceGroups(MGMTAPI.GetDeviceGroupsRequest request) {
        return ProtoConverter.convertToApi(healthManagerClient.getDeviceGroups(
                ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.WhoAmIResponse whoAmI(MGMTAPI.WhoAmIRequest request) throws IOException {
        // The caller is taken from the delegation credentials bound to the current RPC thread, not
        // from the request.
        RPC.UserCredentials userCredentials = RpcControl.getDelegationCredentialsForThread();
        USERMGMT.GetUsersRequest usersRequest = USERMGMT.GetUsersRequest.newBuilder()
                .addUserId(userCredentials.getUsername())
                .build();
        USERMGMT.GetUsersResponse usersResponse = userMgmtClient.getUsers(usersRequest);
        // An unknown user yields an IOException rather than an empty response. When several
        // configurations come back, only the first is used.
        if (usersResponse.getUserConfigurationCount() == 0) {
            throw new IOException("No user configuration found for user " + userCredentials.getUsername());
        }
        USERDATAMODEL.UserConfiguration userConfiguration = usersResponse.getUserConfiguration(0);
        MGMTAPI.WhoAmIResponse.Builder builder = MGMTAPI.WhoAmIResponse.newBuilder()
                // Note: userId is equal to the username
                .setUserId(userCredentials.getUsername())
                .setUserName(userCredentials.getUsername());

        // Optional fields are copied only when present, so absent values stay unset instead of
        // being set to empty or default values.
        if (userConfiguration.getGroupCount() > 0) {
            builder.addAllGroup(userConfiguration.getGroupList());
        }
        if (userConfiguration.hasPrimaryGroup()) {
            builder.setPrimaryGroup(userConfiguration.getPrimaryGroup());
        }
        if (userConfiguration.getRoleCount() > 0) {
            // only the first role is reported
            builder.setManagementRole(userConfiguration.getRole(0).name());
        }
        if (userConfiguration.getMemberOfTenantIdCount() > 0) {
            builder.addAllMemberOfTenant(userConfiguration.getMemberOfTenantIdList());
        }
        if (userConfiguration.getAdminOfTenantIdCount() > 0) {
            builder.addAllAdminOfTenant(userConfiguration.getAdminOfTenantIdList());
        }
        return builder.build();
    }

    /**
     * The same channel factory is handed to every query created by this session.
     */
    @Override
    public ChannelFactory getChannelFactory() {
        return channelFactory;
    }
}
