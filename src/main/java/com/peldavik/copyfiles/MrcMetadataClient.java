/*
 * Carries out the copy target's metadata steps on one volume: looking up paths and entries,
 * creating, removing and flagging directories, creating temp files, setting their metadata, and
 * unlinking or symlinking entries. Most steps build a protobuf request stamped with the volume
 * uuid and pass it to submitRpc. submitRpc queues a ConsumingRpcRequest on the volume's request
 * limiter, together with a tracer operation and a response handler that maps the reply for the
 * caller's callback. Unlink and symlink skip that queue and go straight to the JNI cluster client.
 * The temp-file and set-metadata builders are cloned for each request, so fields set for one call
 * do not carry into the next.
 */
package com.peldavik.copyfiles;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MRCEXTENDED;
import com.peldavik.proto.MRCLOWLEVEL;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.client.JniFileOperations;
import com.peldavik.common.PathConstants;
import com.peldavik.common.copy.CopyLocation;
import com.peldavik.common.copy.LocationType;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.common.lookup.PathResolver;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.maintenance.rpc.VolumeRequestLimiter;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.COPYWORKER.CopyLocationPeldavik;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior;
import com.peldavik.proto.MRCEXTENDED.CreateTmpFileRequest;
import com.peldavik.proto.MRCEXTENDED.CreateTmpFileResponse;
import com.peldavik.proto.MRCEXTENDED.GetOrCreateDirectoryRequest;
import com.peldavik.proto.MRCEXTENDED.GetOrCreateDirectoryResponse;
import com.peldavik.proto.MRCEXTENDED.SetMetadataRequest;
import com.peldavik.proto.MRCEXTENDED.SetMetadataResponse;
import com.peldavik.proto.MRCEXTENDEDServiceClient;
import com.peldavik.proto.MRCLOWLEVEL.AccessRequest;
import com.peldavik.proto.MRCLOWLEVEL.AccessResponse;
import com.peldavik.proto.MRCLOWLEVEL.LookupRequest;
import com.peldavik.proto.MRCLOWLEVEL.LookupResponse;
import com.peldavik.proto.MRCLOWLEVEL.MkdirRequest;
import com.peldavik.proto.MRCLOWLEVEL.MkdirResponse;
import com.peldavik.proto.MRCLOWLEVEL.RmdirRequest;
import com.peldavik.proto.MRCLOWLEVEL.RmdirResponse;
import com.peldavik.proto.MRCLOWLEVEL.StatFilter;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.statusserver.StatusProvider;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Provides an interface for RPCs to the MRC and the storage system.
 */
public class MrcMetadataClient implements CopyOperations {
    /**
     * Used as the session key for sessionProvider and for each queued request, and appended after
     * '-' to temp file names.
     */
    private final String fileNameSuffix;
    /**
     * The target name recorded with every traced operation, read through getRpcTarget.
     */
    private final String rpcTarget;
    final String volumeUuid;
    final CopyLocation copyLocation;
    /**
     * Built from volumeUuid; every queued request carries it.
     */
    private final VolumeId volumeId;
    
    final MRCLOWLEVELServiceClient lowLevelClient;
    final MRCEXTENDEDServiceClient extendedClient;
    final JniFileOperations clusterClient;
    private final MaintenanceTaskExecutor sessionProvider;
    
    /**
     * Holds the volume uuid and registry list that every copy location returned by getCopyLocation
     * carries.
     */
    private final COPYWORKER.CopyLocationPeldavik.Builder copyLocationBuilder;
    /**
     * Prefilled with the volume uuid; cloned before each temp-file request is built.
     */
    private final MRCEXTENDED.CreateTmpFileRequest.Builder createTmpFileBuilder;
    /**
     * Prefilled with the volume uuid; cloned in sendSetMetadata before the file id and metadata
     * are set.
     */
    private final MRCEXTENDED.SetMetadataRequest.Builder setMetadataBuilder;
    
    private final LongRunningOperationTracker requestTracer;
    private final VolumeRequestLimiter rpcExecutor;
    /**
     * One instance per client, passed with every queued request.
     */
    private final LocalStorageTarget requestQueue;
    
    /**
     * Lookups ask for a stat without POSIX attributes, ACL or xattrs, because LookupResultMapper
     * reads only the file id from the reply.
     */
    private final static MRCLOWLEVEL.StatFilter statFilter = MRCLOWLEVEL.StatFilter.newBuilder()
            .setExcludePosixAttrs(true)
            .setExcludeAcl(true)
            .setExcludeXattrs(true)
            .build();
    
    public MrcMetadataClient(
            String fileNameSuffix,
            String rpcTarget,
            Collection<String> registries,
            CopyLocation copyLocation,
            MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior createBehavior,
            MaintenanceTaskExecutor sessionProvider,
            MRCLOWLEVELServiceClient lowLevelClient,
            MRCEXTENDEDServiceClient extendedClient,
            JniFileOperations clusterClient,
            VolumeRequestLimiter rpcExecutor,
            LongRunningOperationTracker requestTracer) {
        // Only a Peldavik location is accepted; this check runs only when assertions are enabled.
        assert copyLocation.getLocationType() == LocationType.PELDAVIK;
        this.fileNameSuffix = fileNameSuffix;
        // the volume key: a volume of this cluster by its uuid (its target is volume:<uuid>), a remote
        // one by a remote: key, a target of its own
        this.rpcTarget = registries.isEmpty() ? VolumeId.toPrefixedString(rpcTarget) : rpcTarget;
        this.copyLocation = copyLocation;
        // The uuid as text for getVolumeUuid and volumeId; the request builders use the raw bytes
        // instead.
        this.volumeUuid = copyLocation.getVolumeUuid().toStringUtf8();
        this.volumeId = new VolumeId(volumeUuid);
        this.sessionProvider = sessionProvider;
        
        this.lowLevelClient = lowLevelClient;
        this.extendedClient = extendedClient;
        this.clusterClient = clusterClient;
        this.rpcExecutor = rpcExecutor;
        this.requestTracer = requestTracer;
        requestQueue = new LocalStorageTarget();
        
        copyLocationBuilder = COPYWORKER.CopyLocationPeldavik.newBuilder()
                .setVolumeBytes(copyLocation.getVolumeUuid())
                .addAllRegistry(registries);
        createTmpFileBuilder = MRCEXTENDED.CreateTmpFileRequest.newBuilder()
                .setVolumeUuidBytes(copyLocation.getVolumeUuid());
        setMetadataBuilder = MRCEXTENDED.SetMetadataRequest.newBuilder()
                .setVolumeUuidBytes(copyLocation.getVolumeUuid());
    }
    
    /**
     * The raw uuid bytes, the same value every request built here is stamped with.
     */
    public ByteString getVolumeBytes() {
        return copyLocation.getVolumeUuid();
    }
    
    @Override
    public void lookupRootDirectory(ByteString path, Long expectedId, Callback resultCallback) {
        PathResolver pathResolver = new PathResolver(this.copyLocation.getVolumeUuid(), lowLevelClient);
        // The path must be non-empty and end with the separator; the root is the separator alone.
        assert path.size() > 0;
        assert path.endsWith(PathConstants.SEPARATOR) : path.toStringUtf8();
        // Remove trailing slash if we're not looking at root
        if (path.size() > 1) {
            // For example, "/a/b/" becomes "/a/b" and "a/b/" becomes "/a/b", while "/" stays
            // unchanged.
            path = path.startsWith(PathConstants.SEPARATOR) ? path.substring(0, path.size() -1)
                    : PathConstants.SEPARATOR.concat(path.substring(0, path.size() -1));
        }
        
        // If the session provider returns no wrapped callback, no lookup is made and
        // resultCallback is never called.
        Callback wrappedCallback = sessionProvider.wrapCallback(fileNameSuffix, resultCallback);
        if (wrappedCallback == null) { return; }
        pathResolver.lookupPath(path, expectedId, wrappedCallback);
    }
    
    @Override
    public void createDirectory(long parentFileId, ByteString requestedName, Callback resultCallback) {
        // Only looks up requestedName under the parent; nothing is created. The callback receives
        // the found entry's file id as a Long through LookupResultMapper.
        MRCLOWLEVEL.LookupRequest request = MRCLOWLEVEL.LookupRequest.newBuilder()
                .setVolumeUuidBytes(copyLocation.getVolumeUuid())
                .setParentId(parentFileId)
                .setName(requestedName)
                .setStatFilter(statFilter)
                .build();
        
        submitRpc(RpcRequestDescription.GET_FILE_ID,
                requestedName,
                null,
                MRCLOWLEVEL.LookupResponse.getDefaultInstance(),
                new GetTasksVisitor(this, request),
                new LookupResultMapper(this),
                false,
                resultCallback);
    }
    
    @Override
    public void createDirectoryWithPermissions(long parentFileId, ByteString requestedName, int posixPermissions, Callback resultCallback) {
        // The directory is created marked as a temp directory with the given mode.
        // MkdirResultMapper combines the request's name and parent with the id from the reply.
        MRCLOWLEVEL.MkdirRequest request = MRCLOWLEVEL.MkdirRequest.newBuilder()
                .setVolumeUuidBytes(copyLocation.getVolumeUuid())
                .setParentId(parentFileId)
                .setName(requestedName)
                .setMode(posixPermissions)
                .setIsTmpDirectory(true)
                .build();
        submitRpc(RpcRequestDescription.CREATE_TMP_DIRECTORY,
                requestedName, 
                null,
                MRCLOWLEVEL.MkdirResponse.getDefaultInstance(),
                new MkdirRequestConsumer(this, request),
                new MkdirResultMapper(this, requestedName, parentFileId),
                false,
                resultCallback);
    }
    
    @Override
    public void removeDirectory(long parentFileId, ByteString name, Callback resultCallback) {
        MRCLOWLEVEL.RmdirRequest request = MRCLOWLEVEL.RmdirRequest.newBuilder()
                .setVolumeUuidBytes(copyLocation.getVolumeUuid())
                .setParentId(parentFileId)
                .setName(name)
                .build();
        // No result mapper is given, so the rmdir reply is not turned into a value here.
        submitRpc(RpcRequestDescription.DELETE_DIRECTORY,
                name, 
                null,
                MRCLOWLEVEL.RmdirResponse.getDefaultInstance(),
                new RmdirRequestConsumer(this, request),
                null,
                false,
                resultCallback);
    }
    
    @Override
    public void setDirectoryFlags(long fileId, int flags, Callback resultCallback) {
        // Sets the flags on the entry by its id; that id is also the traced resource.
        MRCLOWLEVEL.AccessRequest request = MRCLOWLEVEL.AccessRequest.newBuilder()
                .setVolumeUuidBytes(copyLocation.getVolumeUuid())
                .setFileOrDirectoryId(fileId)
                .setFlags(flags)
                .build();
        submitRpc(RpcRequestDescription.ACESS,
                fileId,
                null,
                MRCLOWLEVEL.AccessResponse.getDefaultInstance(),
                new AccessRequestConsumer(this, request),
                null,
                false,
                resultCallback);
    }
    
    @Override
    public void createDirectoryWithMetadata(long parentFileId,
            ByteString requestedName,
            MRCEXTENDED.Metadata.Builder metadata,
            boolean stripAcl, 
            Callback resultCallback) {
        assert !requestedName.isEmpty();
        // Ownership from the metadata is used unless stripAcl is set. The traced resource is the
        // parent id joined to the name with '/'.
        MRCEXTENDED.GetOrCreateDirectoryRequest request = MRCEXTENDED.GetOrCreateDirectoryRequest.newBuilder()
                .setVolumeUuidBytes(copyLocation.getVolumeUuid())
                .setParentId(parentFileId)
                .setName(requestedName)
                .setMetadata(metadata)
                .setUseMetadataOwnership(!stripAcl)
                .build();
        submitRpc(RpcRequestDescription.GET_OR_CREATE_DIRECTORY,
                parentFileId + "/" + requestedName,
                null,
                MRCEXTENDED.GetOrCreateDirectoryResponse.getDefaultInstance(),
                new GetOrCreateDirectoryConsumer(this, request),
                new DirectoryResultMapper(this, requestedName, parentFileId),
                false,
                resultCallback);
    }
    
    @Override
    public void copyDirectoryEntry(long parentFileId, FileInfo entryInfo, boolean stripAcl, Callback resultCallback) {
        // Works only for directory entries whose toBuilder is supported; an S3 FileEntry throws
        // UnsupportedOperationException here.
        assert entryInfo.getStorageInfo() == FileType.DIRECTORY : "Expected directory, but got file: " + entryInfo;
        createDirectoryWithMetadata(parentFileId,
                entryInfo.getName(),
                entryInfo.toBuilder(),
                stripAcl,
                resultCallback);
    }
    
    @Override
    public void copyFileEntry(long targetParentId, long tmpParentId,
            FileInfo entryInfo,
            boolean stripAcl,
            boolean populatePcidsForRecode,
            boolean forPullFromExternalLocation,
            Callback resultCallback) {
        // Recode requires stripAcl to be false; without recode, either stripAcl value passes. For
        // example, recode with stripAcl set fails the assertion.
        assert !populatePcidsForRecode ||
                (populatePcidsForRecode && !stripAcl) :
                    "Change ownership should not be used with recode/pull";
        assert entryInfo.getStorageInfo() == FileType.FILE : 
            "Expected file, but got directory: " + entryInfo;
        
        // The size estimate is the source's POSIX size. System attributes and the retention lock
        // are cleared from the copied metadata, and the request asks for '-' plus the suffix to be
        // added to the name.
        MRCEXTENDED.CreateTmpFileRequest request =
                // the builder is stateful -> create new requests from a clone of the builder
                createTmpFileBuilder.clone()
                    .setTargetParentId(targetParentId)
                    .setTmpParentId(tmpParentId)
                    .setName(entryInfo.getName())
                    .setAddFileNameSuffix("-" + fileNameSuffix)
                    .setEstimatedFileSize(entryInfo.toBuilder().getPosixAttributes().getSize())
                    .setMetadata(entryInfo.toBuilder().clone()
                            .clearSystemAttributes()
                            .clearFileRetentionLock())
                    .setUseMetadataOwnership(!stripAcl)
                    .setForRecode(populatePcidsForRecode)
                    .setForPullFromExternalLocation(forPullFromExternalLocation)
                    .build();
        // tmpParentId goes to TmpFileResultMapper along with this client for building the result.
        submitRpc(RpcRequestDescription.CREATE_TMP_FILE,
                targetParentId + "/" + entryInfo.getName(),
                null,
                MRCEXTENDED.CreateTmpFileResponse.getDefaultInstance(),
                new TaskId(this, request),
                new TmpFileResultMapper(this, tmpParentId),
                false,
                resultCallback);
    }
    
    @Override
    public void commitCopy(FileEntryInfo logicalFileEntry, Callback resultCallback) {
        // Unlinks the logical entry by parent, name and id directly through the cluster client,
        // outside the request limiter; DeleteFileCallback is built with resultCallback.
        DeleteFileCallback deleteFileCallback = new DeleteFileCallback(this, resultCallback);
        clusterClient.unlinkByParentAndName(
                copyLocation.getVolumeUuid(),
                logicalFileEntry.getParentId(),
                logicalFileEntry.getName(),
                logicalFileEntry.getFileId(),
                deleteFileCallback);
    }
    
    @Override
    public COPYWORKER.CopyLocation getCopyLocation(FileEntryInfo fileEntry) {
        // Sets the temp file's id on the shared builder, which already carries the volume and
        // registries.
        return COPYWORKER.CopyLocation.newBuilder()
                .setLocationPeldavik(copyLocationBuilder.setFileId(fileEntry.getFileId()))
                .build();
    }

    @Override
    public void copyFile(FileEntryInfo tmpFileEntry, FileInfo entryInfo, boolean forRestore, Callback resultCallback) {
        assert !tmpFileEntry.getName().isEmpty();
        // The source metadata is first set on the temp file; RenameCallback then continues with
        // forRestore and both entries.
        sendSetMetadata(tmpFileEntry,
                entryInfo,
                new RenameCallback(this, forRestore, entryInfo, tmpFileEntry, resultCallback));
    }

    @Override
    public void copyFileToDirectory(FileEntryInfo tmpFileEntry, long parentId,
            FileInfo entryInfo, Callback resultCallback) {
        assert !tmpFileEntry.getName().isEmpty();
        // Same metadata step as copyFile, but CreateLinkCallback then continues with the given
        // target parentId.
        sendSetMetadata(tmpFileEntry, 
                entryInfo,
                new CreateLinkCallback(this, tmpFileEntry, parentId, entryInfo, resultCallback));
    }

    private void sendSetMetadata(FileEntryInfo tmpFileEntry, FileInfo entryInfo, Callback resultCallback) {
        assert entryInfo.getStorageInfo() == FileType.FILE : "Expected file, but got directory: " + entryInfo;
        // Xattrs and ACL are cleared from the copied metadata. This differs from copyFileEntry,
        // which clears system attributes and the retention lock.
        MRCEXTENDED.SetMetadataRequest request = setMetadataBuilder.clone()
                    .setFileId(tmpFileEntry.getFileId())
                    .setMetadata(entryInfo.toBuilder().clone()
                            .clearXattr()
                            .clearAcl())
                    .build();
        // This is the only request in this class submitted with requiresSerializedWrite set to
        // true.
        submitRpc(RpcRequestDescription.SET_METADATA,
                tmpFileEntry.getName(), 
                null,
                MRCEXTENDED.SetMetadataResponse.getDefaultInstance(),
                new SetMetadataConsumer(this, request),
                null,
                true,
                resultCallback);
    }
    
    @Override
    public void createFileOnDestination(long destinationVolumeId, ByteString sourceVolumeId, 
            ByteString sourceFileId, ByteString destination, Callback resultCallback) {
        // The cross-volume symlink goes straight to the cluster client; ErrorForwardingCallback is
        // built around resultCallback.
        clusterClient.symlink(
                sourceVolumeId, 
                sourceFileId,
                destinationVolumeId,
                destination,
                new ErrorForwardingCallback(this, resultCallback));
    }

    private void submitRpc(RpcRequestDescription description, Object resource, String details,
            Message message, Consumer requestConsumer, Function resultMapper,  
            boolean requiresSerializedWrite, Callback resultCallback) {
        // Each request takes the limiter's next sequence number and starts a tracer operation
        // named after the description, with the resource, target and details. RpcResponseHandler
        // receives resultMapper, which callers may pass as null, together with resultCallback.
        rpcExecutor.submit(new ConsumingRpcRequest(this,
                fileNameSuffix,
                rpcExecutor.nextSequence(),
                0, 
                this.volumeId, 
                null, 
                null,
                sessionProvider,
                new RpcResponseHandler(this, resultCallback, resultMapper, description),
                message,
                requestQueue,
                requestTracer.startOperation(description.toString(), resource, getRpcTarget(), details),
                requiresSerializedWrite,
                requestConsumer));
    }

    public String getRpcTarget() {
        return rpcTarget;
    }
    
    public String getVolumeUuid() {
        return volumeUuid;
    }
    
    @Override
    public StatusProvider getStatusServer()  {
        // Status comes from the cluster client, not from the MRC clients.
        return clusterClient.getStatusProvider();
    }
}
