/*
 * Serves the high-level metadata RPCs that clients use while a file is open: batch renewal of
 * signed access capabilities and external storage URLs, file-size reports, truncation, size and
 * epoch lookup, and finding or allocating file segments. Every handler decodes a global file id
 * from the request into a volume and file id, opens an access session on that volume, then reads
 * and changes inode and file metadata through it. The handlers that change metadata call commit at
 * the end. Truncate epochs link ftruncate and update_file_size: ftruncate issues a new epoch, and
 * update_file_size rejects any size whose epoch was never issued. Segment allocation rewrites the
 * file layout under a raised version number and records the change of failure domain.
 */
package com.peldavik.metadata;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.filecapability.CachedCapability;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.common.filecapability.CapabilitySigner;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.VolumeAccessController;
import com.peldavik.metadata.changestream.ChangeEvent;
import com.peldavik.metadata.changestream.ChangeType;
import com.peldavik.metadata.changestream.KafkaChangeStream;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.FileLayoutSpec;
import com.peldavik.metadata.layout.FilePlacementEngine;
import com.peldavik.metadata.layout.SegmentLayoutConfig;
import com.peldavik.metadata.ops.EntryLookups;
import com.peldavik.metadata.ops.FileOpener;
import com.peldavik.metadata.ops.ForgetContext;
import com.peldavik.metadata.ops.OpenCapabilityHandler;
import com.peldavik.metadata.policy.LayoutOverride;
import com.peldavik.metadata.utils.ExternalStorageAccess;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.metrics.Counter;
import com.peldavik.maintenance.FilePlacementEnforcer;
import com.peldavik.proto.DIRREGISTRY.DeviceHardwareType;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability.Mode;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL.SystemAttributes;
import com.peldavik.proto.MRCHIGHLEVEL;
import com.peldavik.proto.MRCHIGHLEVEL.FTruncateResponse;
import com.peldavik.proto.MRCHIGHLEVEL.GetFileSizeAndTruncateEpochResponse;
import com.peldavik.proto.MRCHIGHLEVEL.GetOrCreateSegmentResponse;
import com.peldavik.proto.MRCHIGHLEVEL.RenewMultipleCredentialsResponse;
import com.peldavik.proto.MRCHIGHLEVEL.RenewMultipleExternalUrlsResponse;
import com.peldavik.proto.MRCHIGHLEVEL.RenewedCredentials;
import com.peldavik.proto.MRCHIGHLEVEL.RenewedCredentialsError;
import com.peldavik.proto.MRCHIGHLEVEL.RenewedExternalUrl;
import com.peldavik.proto.MRCHIGHLEVEL.UpdateFileSizeResponse;
import com.peldavik.proto.MRCHIGHLEVELServiceSkeleton;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL.Stat;
import com.peldavik.proto.MRCLOWLEVEL.openResponse;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.QUOTADATAMODEL.Resource;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;
import com.peldavik.s3.auth.ExpiringValue;
import lombok.SneakyThrows;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HighLevelMetadataService extends MRCHIGHLEVELServiceSkeleton {
    /**
     * Counts update_file_size calls rejected because the reported truncate epoch is above the
     * inode's issued epoch. It is incremented just before the INCONSISTENT_FILESIZE error is
     * thrown.
     */
    private static final Counter inconsistentTruncateEpochMetric =
        new Counter("/metadata/inconsistent_truncate_epoch",
                     Metrics.MetricDescription.Unit.NO_UNIT,
                     "Number of update file size requests rejected due to "
                         + "truncate epochs that were never issued.");

    /**
     * Disk-space resource units passed to the quota checker when ftruncate grows a file. If the
     * checker returns true for this set, the truncate fails with OUT_OF_QUOTA.
     */
    private static final Set diskSpaceUnits = Collections.unmodifiableSet(
        EnumSet.of(Resource.Unit.LOGICAL_DISK_SPACE,
                   Resource.Unit.PHYSICAL_DISK_SPACE,
                   Resource.Unit.HDD_PHYSICAL_DISK_SPACE,
                   Resource.Unit.HDD_ALLOCATED_DISK_SPACE,
                   Resource.Unit.SSD_PHYSICAL_DISK_SPACE,
                   Resource.Unit.SSD_ALLOCATED_DISK_SPACE));

    /**
     * Used only for its device directory, which decides the file layout that segment responses
     * return.
     */
    private final ClusterContext timeSource;
    /**
     * Opens the per-volume access sessions that every handler works through.
     */
    private final VolumeManager volumeRegistry;
    /**
     * Key used to build CachedCapability objects, whose signatures are checked before any
     * capability is trusted for renewal or for write operations.
     */
    private final CapabilitySigner signingKey;
    /**
     * Renews credentials for batch requests and builds the access capability returned with segment
     * responses.
     */
    private final OpenCapabilityHandler credentialRenewer;
    /**
     * Publishes a CHANGE_FILE event after update_file_size has committed inode changes, if
     * publishing is enabled.
     */
    private final KafkaChangeStream changeNotifier;
    /**
     * Quota checker used by ftruncate before growing a file. The public constructor also passes it
     * to FileOpener and OpenCapabilityHandler.
     */
    private final OutOfQuotaChecker quotaChecker;
    /**
     * Creates the overlay file in ftruncate, places it, and builds its capability and underlay
     * stats.
     */
    private final FileOpener fileCreator;
    /**
     * Source for the EncryptionKeySource instances that handlers create per volume.
     */
    private final EncryptionService leaseManager;
    /**
     * Produces the FileLayoutSpec for a new segment in planFailureDomain.
     */
    private final FileLayoutFactory failureDomainPlanner;
    /**
     * Checks presented external URLs and signs new ones for files that are remote stubs.
     */
    private final ExternalStorageAccess externalUrlSigner;
    /**
     * Builds the new segment that planFailureDomain adds to the layout.
     */
    private final FilePlacementEngine segmentLayouter;


    /**
     * Production constructor. It builds the FileOpener and OpenCapabilityHandler from the shared
     * collaborators, then hands off to the package-private constructor, which only stores
     * references.
     */
    public HighLevelMetadataService(MetadataConfig metadataConfig,
                                    VolumeManager volumeRegistry,
                                    VolumeAccessController accessControl,
                                    FileAccessCapabilityFactory signer,
                                    ClusterContext timeSource,
                                    FileLayoutFactory failureDomainPlanner,
                                    FilePlacementEngine segmentLayouter,
                                    CapabilitySigner signingKey,
                                    OutOfQuotaChecker quotaChecker,
                                    KafkaChangeStream changeNotifier,
                                    EncryptionService leaseManager,
                                    FilePlacementEnforcer pathResolver,
                                    ExternalStorageAccess externalUrlSigner) {
        // FileOpener receives the duplicate-file-id cross-check flag as it stands at construction
        // time. A later change to that setting does not reach this instance.
        this(volumeRegistry, timeSource, failureDomainPlanner,
             segmentLayouter, signingKey, quotaChecker,
             changeNotifier,
             new FileOpener(
                 timeSource, segmentLayouter,
                 failureDomainPlanner, signer, quotaChecker,
                 leaseManager,
                 MetadataLowLevelService.crossCheckForDuplicateFileIds.get(),
                 false,
                 externalUrlSigner),
             new OpenCapabilityHandler(timeSource, signer, volumeRegistry,
                                       quotaChecker),
             leaseManager,
             externalUrlSigner);
    }

    /**
     * Takes ready-built FileOpener and OpenCapabilityHandler instances, so callers in the same
     * package can supply their own.
     */
    HighLevelMetadataService(VolumeManager volumeRegistry,
                             ClusterContext timeSource,
                             FileLayoutFactory failureDomainPlanner,
                             FilePlacementEngine segmentLayouter,
                             CapabilitySigner signingKey,
                             OutOfQuotaChecker quotaChecker,
                             KafkaChangeStream changeNotifier,
                             FileOpener fileCreator,
                             OpenCapabilityHandler credentialRenewer,
                             EncryptionService leaseManager,
                             ExternalStorageAccess externalUrlSigner) {
        this.volumeRegistry = volumeRegistry;
        this.timeSource = timeSource;
        this.failureDomainPlanner = failureDomainPlanner;
        this.segmentLayouter = segmentLayouter;
        this.signingKey = signingKey;
        this.quotaChecker = quotaChecker;
        this.changeNotifier = changeNotifier;
        this.fileCreator = fileCreator;
        this.credentialRenewer = credentialRenewer;
        this.leaseManager = leaseManager;
        this.externalUrlSigner = externalUrlSigner;
    }

    /**
     * Issues fresh signed external URLs for a batch of remote-stub files. The response holds
     * exactly one entry per request entry, in request order, either a new URL with its expiry or a
     * permanent error. If one id belongs to a different volume than an earlier one, the whole call
     * fails instead.
     */
    @Override
    public void renew_multiple_external_urls(
        MRCHIGHLEVEL.RenewMultipleExternalUrlsRequest request,
        RpcContext rpcContext) {
        // No session is open yet, so the operation metric is created without tenant or volume.
        rpcContext.setCallback(
            OperationMetrics.getInstance()
                .createOperation(MetadataOperation.RENEW_EXTERNAL_URLS,
                                 null, null));

        RenewMultipleExternalUrlsResponse.Builder responseBuilder =
            RenewMultipleExternalUrlsResponse.newBuilder();
        AccessSession accessSession = null;
        // One timestamp taken before the loop is used to validate every URL in the batch, so all
        // entries are judged against the same moment.
        long timestamp = Clock.currentTimeMillis();
        try {
            for (int i = 0; i < request.getCurrentExternalUrlCount(); i++) {
                MRCHIGHLEVEL.CurrentExternalUrl currentUrl =
                    request.getCurrentExternalUrl(i);
                ByteString globalFileIdBytes = currentUrl.getGlobalFileIdBytes();

                CapabilityFactory signer;
                // A malformed id only marks its own entry as INVALID_GLOBAL_FILE_ID. Any exception
                // other than ErrorResponseException is rethrown and aborts the batch.
                try {
                    signer = new CapabilityFactory(globalFileIdBytes);
                } catch (Exception e) {
                    // the id parser throws ErrorResponseException undeclared
                    if (!(e instanceof ErrorResponseException)) {
                        throw e;
                    }
                    responseBuilder.addExternalUrl(
                        RenewedExternalUrl.newBuilder()
                            .setGlobalFileIdBytes(globalFileIdBytes)
                            .setPermanentError(
                                RenewedCredentialsError.INVALID_GLOBAL_FILE_ID));
                    continue;
                }

                // The first id that parses fixes the volume for the whole batch. Entries with bad
                // ids before it do not open anything.
                if (accessSession == null) {
                    accessSession = volumeRegistry.openOnlineVolumeForRpc(
                        rpcContext,
                        signer.getVolumeUuidBytes(),
                        IsolationMode.NON_ISOLATED);
                } else {
                    // Throws for a second volume, which aborts the RPC. The entries already built
                    // are never sent, and the finally block still closes the session.
                    ErrorResponses.checkArgument(
                        accessSession.getVolumeUuidBytes()
                            .equals(signer.getVolumeUuidBytes()),
                        "Renew multiple capabilities does not work for "
                            + "capabilies of different volumes such as %s and %s",
                        accessSession.getVolumeUuidBytes().toStringUtf8(),
                        signer.getVolumeUuidBytes().toStringUtf8());
                }

                FileMetadata fileMetadata =
                    accessSession.getFileMetadata(signer.getFileId());
                // Only files with a remote stub have external URLs. Local files get
                // INVALID_FILE_STATE.
                if (fileMetadata.getRemoteFileStub() == null) {
                    responseBuilder.addExternalUrl(
                        RenewedExternalUrl.newBuilder()
                            .setGlobalFileIdBytes(globalFileIdBytes)
                            .setPermanentError(
                                RenewedCredentialsError.INVALID_FILE_STATE));
                    continue;
                }

                GLOBALCONFIGURATION.ExternalStorageLocation externalStorageLocation =
                    accessSession
                    .getExternalStorageLocation(fileMetadata.getRemoteFileStub()
                                                    .getVolumeConnectionId());
                // A missing or deleted storage location is reported as INVALID_SIGNATURE, the same
                // as a URL whose signature does not verify for this handle at the batch timestamp.
                if (externalStorageLocation == null
                    || externalStorageLocation.getDeleted()
                    || !externalUrlSigner.isValidSignedUrl(
                    externalStorageLocation,
                    fileMetadata.getRemoteFileStub().getExternalFileHandle(),
                    currentUrl.getUrl(), timestamp)) {
                    responseBuilder.addExternalUrl(
                        RenewedExternalUrl.newBuilder()
                            .setGlobalFileIdBytes(globalFileIdBytes)
                            .setPermanentError(
                                RenewedCredentialsError.INVALID_SIGNATURE));
                    continue;
                }

                // The new URL is signed from the stub alone. The old URL only has to pass the
                // check above.
                ExpiringValue signedUrl = externalUrlSigner
                    .createExternalClient(externalStorageLocation,
                                          fileMetadata.getRemoteFileStub());
                responseBuilder.addExternalUrl(RenewedExternalUrl.newBuilder()
                                                   .setGlobalFileIdBytes(
                                                       globalFileIdBytes)
                                                   .setUrl(
                                                       signedUrl.getValue())
                                                   .setExpirationTimestampMs(
                                                       signedUrl.getTimestamp()));
            }
        } finally {
            // The session opened by the first entry is closed whether the loop finishes or throws.
            if (accessSession != null) {
                accessSession.close();
            }
        }

        // The response is sent only after the session is closed. An exception in the loop skips
        // the send and propagates.
        sendBuilderResponse(rpcContext, responseBuilder);
    }

    /**
     * Renews signed file access capabilities in a batch, one RenewedCredentials entry per request
     * capability, in order. Bad ids, remote-stub files and bad signatures become per-entry
     * permanent errors, while a capability from a second volume aborts the whole call.
     */
    @Override
    public void renew_multiple_credentials(MRCHIGHLEVEL.RenewMultipleCredentialsRequest request,
                                           RpcContext rpcContext) {
        rpcContext.setCallback(
            OperationMetrics.getInstance()
                .createOperation(MetadataOperation.RENEWCREDENTIALS, null, null));

        // The request flag is negated: when the client asks for no atime update, renewal is told
        // not to touch the inode's atime.
        boolean updateInodeATime = !request.getNoAtimeUpdate();
        ClientIdentity identity = rpcContext.getClientIdentity();
        RenewMultipleCredentialsResponse.Builder response = RenewMultipleCredentialsResponse.newBuilder();
        AccessSession accessSession = null;
        // Created together with the session for the batch's single volume, so one key source
        // serves every renewal.
        EncryptionKeySource keySource = null;
        try {
            for (FileAccessCapability fileAccessCapability :
                request.getFileAccessCapabilityList()){
                CapabilityFactory signer;
                try {
                    // Parse failures are handled as in renew_multiple_external_urls:
                    // ErrorResponseException becomes INVALID_GLOBAL_FILE_ID, and anything else
                    // aborts.
                    signer = new CapabilityFactory(fileAccessCapability.getGlobalFileIdBytes());
                } catch (Exception e) {
                    // the id parser throws ErrorResponseException undeclared
                    if (!(e instanceof ErrorResponseException)) {
                        throw e;
                    }
                    response.addRenewedCredentials(RenewedCredentials.newBuilder()
                                                       .setFileIdBytes(fileAccessCapability.getGlobalFileIdBytes())
                                                       .setPermanentError(RenewedCredentialsError.INVALID_GLOBAL_FILE_ID));
                    continue;
                }

                if (accessSession == null) {
                    accessSession = volumeRegistry.openOnlineVolumeForRpc(rpcContext, signer.getVolumeUuidBytes(),
                                                                          IsolationMode.NON_ISOLATED);
                    keySource = new EncryptionKeySource(leaseManager, signer.getVolumeUuidBytes());
                } else {
                    ErrorResponses.checkArgument(
                        accessSession.getVolumeUuidBytes().equals(signer.getVolumeUuidBytes()),
                        "Renew multiple capabilities does not work for "
                            + "capabilies of different volumes such as %s and %s",
                        accessSession.getVolumeUuidBytes().toStringUtf8(), signer.getVolumeUuidBytes().toStringUtf8());
                }

                FileMetadata fileMetadata = accessSession.getFileMetadata(signer.getFileId());
                // This is the reverse of renew_multiple_external_urls: remote-stub files have no
                // capabilities to renew here and are reported as INVALID_FILE_STATE.
                if (fileMetadata.getRemoteFileStub() != null) {
                    response.addRenewedCredentials(RenewedCredentials.newBuilder()
                                                       .setFileIdBytes(fileAccessCapability.getGlobalFileIdBytes())
                                                       .setPermanentError(RenewedCredentialsError.INVALID_FILE_STATE));
                    continue;
                }

                // A capability can only be renewed if its signature verifies against the current
                // signing key. Otherwise the entry gets INVALID_SIGNATURE.
                CachedCapability cap = new CachedCapability(signingKey, fileAccessCapability);
                if (!cap.isSignatureValid()) {
                    response.addRenewedCredentials(RenewedCredentials.newBuilder()
                                                       .setFileIdBytes(fileAccessCapability.getGlobalFileIdBytes())
                                                       .setPermanentError(RenewedCredentialsError.INVALID_SIGNATURE));
                    continue;
                }

                // Only READ_ONLY maps to open mode 0. Every other access mode, including
                // READ_WRITE_NO_EXTEND and READ_ONLY_REOPEN_ON_WRITE, is renewed with mode 2.
                boolean needsResponseOnly = fileAccessCapability.getAccessMode() == Mode.READ_ONLY;
                // open flags: 0 for read-only, 2 for read-write
                int openMode = needsResponseOnly ? 0 : 2;
                RenewedCredentials.Builder renewedCredentialsBuilder =
                    RenewedCredentials.newBuilder()
                        .setFileIdBytes(fileAccessCapability.getGlobalFileIdBytes());
                // Fills renewedCredentialsBuilder with the renewed capability. The id has already
                // been set, so the entry is identified even if the renewer sets nothing else.
                credentialRenewer.renewCredentials(accessSession, signer.getFileId(),
                                                   fileMetadata, fileAccessCapability, openMode, identity,
                                                   updateInodeATime, keySource, renewedCredentialsBuilder);
                response.addRenewedCredentials(renewedCredentialsBuilder);
            }
        } finally {
            if (accessSession != null) {
                accessSession.close();
            }
        }
        sendBuilderResponse(rpcContext, response);
    }

    @Override
    @SneakyThrows
    public void update_file_size(MRCHIGHLEVEL.UpdateFileSizeRequest request,
                                 RpcContext rpcContext) {
        // A negative size fails the call before any capability check or session is opened.
        ErrorResponses.checkArgument(
            request.getFileSizeRecord().getLogicalSizeInBytes() >= 0,
            "Invalid file size: %s", request.getFileSizeRecord());

        UpdateFileSizeResponse.Builder response = UpdateFileSizeResponse.newBuilder();
        FileAccessCapability capability = request.getAccessCapability();
        ByteString globalFileIdBytes = capability.getGlobalFileIdBytes();

        // Write access is required unless the request confirms a freeze. In that case a signed
        // capability of any mode is enough.
        checkCapability(request.getAccessCapability(), !request.getConfirmFreeze());

        CapabilityFactory signer = new CapabilityFactory(globalFileIdBytes);
        // Opened ISOLATED because this handler does read-modify-write on the inode.
        // try-with-resources closes the session on every path.
        try (AccessSession accessSession = volumeRegistry
            .openOnlineVolumeForRpc(rpcContext, signer.getVolumeUuidBytes(),
                                    IsolationMode.ISOLATED)) {
            // Set after the session is opened so the metric can carry tenant and volume.
            rpcContext.setCallback(
                OperationMetrics.getInstance()
                    .createOperation(MetadataOperation.UPDATEFILESIZE,
                                     accessSession.getTenantIdString(),
                                     accessSession.getVolumeUuid()));

            InodeMetadata inode = accessSession.getFile(signer.getFileId());

            if (inode == null) {
                throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                                                 "file '" + globalFileIdBytes.toStringUtf8() + "' does not exist");
            }
            if (inode.getFileType() != FileType.FILE) {
                throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL,
                                                 "file '" + globalFileIdBytes.toStringUtf8() + "' is not a file "
                                                     + "(type = " + inode.getFileType() + ")");
            }

            // With mirroring on, mtime updates are ignored and the response reports mtime 0.
            // Remote-stub files can only be resized with mirroring on.
            boolean isFull = accessSession.hasMirroring();
            if (!isFull && inode.getSystemAttrs() != null && inode.getSystemAttrs().hasRemoteFileStubSize()) {
                throw new ErrorResponseException(
                    RPC.ErrorType.INVALID_ARGUMENTS,
                    "Cannot update size of stub file: %s, current size: %d, remote file stub size: %d, request: %s",
                    globalFileIdBytes.toStringUtf8(), inode.getSize(), inode.getSystemAttrs().getRemoteFileStubSize(),
                    request);
            }

            boolean inodePersistenceNeeded = false;
            // Computed once against the inode's mtime before any change. The size branch below
            // reuses it to also set ctime.
            boolean metaDataChanged = request.hasNewMtimeS() && (request.getNewMtimeS() != inode.getMtimeS());

            // An mtime of 0 is rejected only when it would be applied, that is, without mirroring.
            if (!isFull && request.hasNewMtimeS()) {
                ErrorResponses.checkArgument(
                    request.getNewMtimeS() > 0,
                    "new_mtime must not be 0: %s", request);
                if (metaDataChanged) {
                    inode.setMtimeS(request.getNewMtimeS());
                    inodePersistenceNeeded = true;
                }
            }

            // The restored-EC flag is written at once with putFileMetadata. It does not depend on
            // the size epoch checks below.
            if (request.getRestoredEcFile()) {
                FileMetadata metadata = accessSession.getFileMetadata(signer.getFileId());
                metadata.setRestoredEcFile(true);
                accessSession.putFileMetadata(inode, metadata);
            }

            // For Reed-Solomon files the EC version is stored only if setEcVersion reports a
            // change, which avoids an unneeded metadata write.
            if (inode.hasCodingMethod(DistributionSchema.CodingMethod.REED_SOLOMON)) {
                FileMetadata metadata = accessSession.getFileMetadata(signer.getFileId());
                if (metadata.setEcVersion(request.getEcVersion())) {
                    accessSession.putFileMetadata(inode, metadata);
                }
            }

            // Catch-up marks are always set for the listed offsets. The request's cleared offsets
            // are only cleared when the layout version the request was computed against equals the
            // current one, so a report based on an older layout clears nothing.
            if (request.hasEcCatchupRecord()) {
                FileMetadata metadata = accessSession.getFileMetadata(signer.getFileId());
                boolean modified = false;
                FileLayoutMetadata layoutHolder = metadata.copyLayoutHolder();
                for (long offset : request.getEcCatchupRecord().getSegmentOffsetsToCatchupList()) {
                    modified |= layoutHolder.markSegmentCatchUp(offset);
                }
                long fsmVersion = request.getEcCatchupRecord().getFileLayoutVersion();
                if (layoutHolder.getFileLayoutVersion() == fsmVersion) {
                    for (long offset : request.getEcCatchupRecord().getCatchedUpSegmentOffsetsList()) {
                        modified |= layoutHolder.clearCatchUp(offset);
                    }
                }
                if (modified) {
                    accessSession.putFileMetadata(inode, metadata);
                }
            }
            if (request.getFileSizeRecord().hasLogicalSizeInBytes()) {
                // A size without a truncate epoch cannot be ordered against truncates, so it is
                // rejected with EINVAL.
                if (!request.getFileSizeRecord().hasTruncateEpoch()) {
                    throw new ErrorResponseException(
                        RPC.POSIXErrno.POSIX_ERROR_EINVAL,
                        "missing truncate epoch in OSDWriteResponse");
                }

                // Example with inode truncate epoch 3, issued epoch 4 and size 100. A report at
                // epoch 2 is ignored with a debug log. A report at epoch 3 goes on to the size
                // comparison. A report at epoch 4 counts as following a truncate. A report at
                // epoch 5 is rejected, because 5 was never issued.
                long rpcTruncateEpoch = request.getFileSizeRecord().getTruncateEpoch();
                if (rpcTruncateEpoch >= inode.getTruncateEpoch()) {
                    boolean hasTruncateQuotaRebalanced =
                        rpcTruncateEpoch > inode.getTruncateEpoch();

                    Collection<SystemAttributes.AllocatedSizeRecord>
                        allocatedSizeRecord = null;
                    // Reported allocated sizes count only if they differ from what the inode
                    // holds. A report with identical records is treated like none, and so cannot
                    // force an update by itself.
                    if (!request.getFileSizeRecord()
                        .getAllocatedSizeRecordList().isEmpty()) {
                        Collection<SystemAttributes.AllocatedSizeRecord> asIs =
                            toSystemAllocatedSizeRecords(
                                request.getFileSizeRecord()
                                    .getAllocatedSizeRecordList());
                        if (inode.differsFromAllocatedSizes(asIs)) {
                            allocatedSizeRecord = asIs;
                        }
                    }

                    long rpcSize = request.getFileSizeRecord().getLogicalSizeInBytes();
                    // The report is applied if it follows a truncate, if it grows the file, or if
                    // it brings new allocated sizes. For example, at the current epoch 3 with size
                    // 100, a report of 80 with no new records is dropped as outdated.
                    if (hasTruncateQuotaRebalanced ||
                        rpcSize >= inode.getSize() || allocatedSizeRecord != null) {
                        // Only reached when the report would be applied. An epoch above the issued
                        // one means no ftruncate ever handed it out, so the metric, the warning
                        // and the error all fire and nothing is persisted.
                        if (inode.getIssuedTruncateEpoch() < rpcTruncateEpoch) {
                            inconsistentTruncateEpochMetric.increment();
                            Logging.logMessage(
                                Logging.LEVEL_WARN, this,
                                "Invalid file size update rejected! The truncate epoch %d "
                                    +
                                    "was never issued by the metadata service (latest:%d). " +
                                    "The file size of %s is inconsistent.",
                                rpcTruncateEpoch, inode.getIssuedTruncateEpoch(),
                                globalFileIdBytes.toStringUtf8());
                            throw new ErrorResponseException(
                                RPC.ErrorType.INCONSISTENT_FILESIZE,
                                "Invalid file size update rejected! The truncate epoch %d "
                                    +
                                    "was never issued by the metadata service (latest:%d). " +
                                    "The file size of %s is inconsistent.",
                                rpcTruncateEpoch, inode.getIssuedTruncateEpoch(),
                                globalFileIdBytes.toStringUtf8());
                        }

                        long currentSize = inode.getSize();

                        // At the current epoch the size only grows: size 100 and report 80 with
                        // new records keeps 100. After a truncate the reported size wins even if
                        // it is smaller: epoch 4 with report 80 gives 80.
                        long newFileSize = ((hasTruncateQuotaRebalanced
                                             || rpcSize > currentSize) ? rpcSize : currentSize);
                        // Moves the inode to the report's epoch and the chosen size together, so
                        // later reports are compared against both.
                        inode.truncate(rpcTruncateEpoch, newFileSize);

                        if (inode.hasReadThroughLimit()) {
                            response.setReadThroughLimit(inode.getReadThroughLimit());
                        }

                        // The old records are read before they are replaced so that
                        // logAddChildEntries can account the difference.
                        Collection<SystemAttributes.AllocatedSizeRecord>
                            oldAllocatedSizeRecords = inode.getAllocatedSizeRecords();
                        if (allocatedSizeRecord != null) {
                            inode.setAllocatedSizeRecords(allocatedSizeRecord);
                        }

                        // ctime and mtime follow the request only without mirroring and only if
                        // mtime actually differs. The response still echoes the requested mtime
                        // when it is unchanged.
                        if (!isFull && request.hasNewMtimeS()) {
                            final long newMtimeS = request.getNewMtimeS();
                            if (metaDataChanged) {
                                inode.setCtimeS(newMtimeS);
                                inode.setMtimeS(newMtimeS);
                            }
                            response.setNewMtimeS(newMtimeS);
                        } else {
                            response.setNewMtimeS(0);
                        }

                        inodePersistenceNeeded = true;

                        // Receives the size and allocated records from before this update, so the
                        // child-entry log can account the difference.
                        accessSession
                            .logAddChildEntries(inode, accessSession.getFileMetadata(signer.getFileId()),
                                              currentSize, oldAllocatedSizeRecords);
                    } else {
                        // A stale size at the current epoch is not an error. The call still
                        // commits and answers normally.
                        if (Logging.isDebug()) {
                            Logging.logMessage(
                                Logging.LEVEL_DEBUG, this,
                                "received update for outdated file size: "
                                    + rpcSize + ", current file size="
                                    + inode.getSize());
                        }
                    }
                } else {
                    if (Logging.isDebug()) {
                        Logging.logMessage(
                            Logging.LEVEL_DEBUG, this,
                            "received file size update w/ outdated epoch: "
                                + rpcTruncateEpoch + ", current epoch="
                                + inode.getTruncateEpoch());
                    }
                }
            }

            // Set only if mtime changed or a size report was applied. EC and catch-up changes were
            // already written through putFileMetadata above.
            if (inodePersistenceNeeded) {
                accessSession.updateMetadata(inode);
            }

            // Commits even when nothing changed, which also covers the metadata-only writes made
            // above.
            accessSession.commit();

            // Published only after a successful commit, so a failed commit emits no event.
            if (changeNotifier.isEnabled() && inodePersistenceNeeded) {
                changeNotifier.publish(
                    new ChangeEvent(ChangeType.CHANGE_FILE,
                                    signer.getVolumeUuidBytes(), inode.getId()));
            }
        }
        // Sent after the session has closed. Errors thrown inside the try never reach this send.
        sendBuilderResponse(rpcContext, response);
    }

    /**
     * Truncates a file in one of two ways. It either raises the issued truncate epoch and returns
     * it, or replaces the file with a new overlay file of the requested size and returns an open
     * response for that file. The response builder goes to the RpcResponseCallback registered with
     * the session, not to sendBuilderResponse.
     */
    @Override
    public void ftruncate(MRCHIGHLEVEL.FTruncateRequest request, RpcContext rpcContext) throws ErrorResponseException {
        // While the freeze protocol is off, a request that even carries the confirm-freeze field
        // is refused, whatever its value.
        if (!FileOpener.freezeProtocolEnabled.get() && request.hasConfirmFreezeAndCreateOverlay()) {
            throw new ErrorResponseException(ErrorType.NOT_IMPLEMENTED, "freeze protocol is not fully implemented yet");
        }
        boolean createOverlay = request.getConfirmFreezeAndCreateOverlay();
        FileAccessCapability accessCapability = request.getAccessCapability();
        // A READ_ONLY_REOPEN_ON_WRITE capability can only truncate by confirming the freeze and
        // creating an overlay.
        if (accessCapability.getAccessMode()
            == FileAccessCapability.Mode.READ_ONLY_REOPEN_ON_WRITE
            && !createOverlay) {
            throw new ErrorResponseException(ErrorType.FILE_IS_NOT_FROZEN,
                "file is not frozen (ftruncate)");
        }

        // Write access is required unless an overlay is being created.
        checkCapability(accessCapability, !createOverlay);
        CapabilityFactory signer = new CapabilityFactory(accessCapability.getGlobalFileIdBytes());

        MRCHIGHLEVEL.FTruncateResponse.Builder response = FTruncateResponse.newBuilder();
        try (AccessSession accessSession = volumeRegistry.openOnlineVolumeForRpcWithCallback(
            rpcContext, signer.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new RpcResponseCallback(response, rpcContext))) {
            rpcContext.setCallback(
                OperationMetrics.getInstance().createOperation(MetadataOperation.FTRUNCATE,
                                                               accessSession.getTenantIdString(), accessSession.getVolumeUuid())
            );

            // The raw lookup can return an entry that is deleted and unlinked. That case is
            // treated the same as a missing file.
            InodeMetadata inode = accessSession.getFileRaw(signer.getFileId());
            if (inode == null || inode.isDeletedAndUnlinked()) {
                throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                    "file '%s' does not exist", accessCapability.getGlobalFileId());
            }
            // A frozen file must be reopened. That also means the overlay path below only ever
            // starts from an unfrozen inode.
            if (inode.isFrozen()) {
                throw new ErrorResponseException(ErrorType.FILE_IS_FROZEN, "file '%s' is frozen and must be reopened",
                    accessCapability.getGlobalFileId());
            }

            // The quota check runs only when the file grows. Shrinking or keeping the size never
            // fails on quota.
            if (inode.getSize() < request.getNewFileSize()
                && quotaChecker.checkVolume(diskSpaceUnits, inode.getOwner(), inode.getGroup(),
                accessSession.getTenantId(), accessSession.getVolumeUuidBytes(),
                EnumSet.allOf(DeviceHardwareType.class))) {
                throw new ErrorResponseException(ErrorType.OUT_OF_QUOTA,
                    "Truncate aborted because the requested new file size exceeds the disk space quota limit.");
            }

            // An overlay is made when the client confirms a freeze. Otherwise one is made only for
            // an inode the session reports visible at the current snapshot version, and only if
            // the matching setting is enabled: full-overwrite overlays for new size 0,
            // read-through overlays for any other size.
            boolean createOverlayFunc = false;
            if (createOverlay) {
                createOverlayFunc = true;
            } else if (accessSession.isVisibleAtVersion(inode.getCreatedAtSnapshotVersion(), accessSession.getCurrentSnapshotVersion())) {
                boolean fullOverwrite = request.getNewFileSize() == 0;
                createOverlayFunc = (fullOverwrite && FileOpener.fullOverwriteOverlaysEnabled.get())
                    || (!fullOverwrite && FileOpener.readThroughOverlaysEnabled.get());
                if (createOverlayFunc) {
                    // With the freeze protocol on, an overlay may only follow an explicit freeze
                    // confirmation. An implicit overlay request fails and tells the client to
                    // freeze first.
                    if (FileOpener.freezeProtocolEnabled.get()) {
                        throw new ErrorResponseException(ErrorType.FILE_IS_NOT_FROZEN,
                            "Can't create overlay because file is not frozen yet (ftruncate)");
                    }
                }
            }
            assert !inode.isFrozen() : inode;
            // Built for both paths but used only when the overlay file is placed.
            LayoutOverride clientOverride =
                LayoutOverride.forClient(rpcContext.getClientIdentity());

            // Overlay path: the new file takes the place of the old inode's links, and the old
            // inode is logged as unlinked and saved in the same transaction.
            if (createOverlayFunc) {
                assert createOverlay || !FileOpener.freezeProtocolEnabled.get();
                long timestampMs = Clock.currentTimeMillis();
                InodeMetadata newFile =
                    fileCreator.createOverlay(accessSession, inode,
                                              FileOpener.freezeProtocolEnabled.get(), timestampMs,
                                              request.getNewFileSize(),
                                              rpcContext.getRequestId());

                InetAddress clientAddress = rpcContext.getClientIdentity().getClientAddress().getAddress();
                boolean calculateAllocatedSize = true;
                // placeFile returns the layout settings, the file metadata and the descriptor
                // builder for the new file. All three are used below to build the open response.
                ForgetContext forgetContext =
                    fileCreator.placeFile(accessSession.getStore(),
                                          newFile, request.getNewFileSize(),
                                          clientAddress, clientOverride,
                                          new EncryptionKeySource(leaseManager, accessSession.getVolumeUuidBytes()),
                                          calculateAllocatedSize,
                                          inode != null ? inode.getEncryptionContext() : null,
                                          1L);

                SegmentLayoutConfig volumeLocator = forgetContext.getVolumeLocator();
                FileMetadata metadata = forgetContext.getTransaction();
                StorageDescriptorBuilder storageDescriptorBuilder = forgetContext.getDescriptorBuilder();

                // The overlay always gets a READ_WRITE capability, whatever mode the truncating
                // capability had.
                storageDescriptorBuilder.withAccessCapability(
                    fileCreator.createAccessCapability(accessSession.getTenantId(),
                                                       accessSession.getVolumeUuidBytes(),
                                                       newFile, metadata,
                                                       Mode.READ_WRITE));

                // A new file starts with both epochs at 0. Setting issued to 1 means a size report
                // at epoch 1 passes the issued check in update_file_size.
                assert newFile.getIssuedTruncateEpoch() == 0 && newFile.getTruncateEpoch() == 0 : newFile;
                newFile.setIssuedTruncateEpoch(1L);

                // Create the new file
                accessSession.copyLinks(inode, newFile);
                // Links are copied before the metadata is stored and the create logged, so the new
                // file is recorded already holding the old file's names.
                accessSession.putFileMetadata(newFile, metadata);
                accessSession.logCreateFile(newFile, metadata);

                // The old inode is saved after being logged as unlinked, so its unlinked state is
                // persisted in the same commit.
                accessSession.logUnlinkVolumeFile(inode);
                accessSession.updateMetadata(inode);

                // Build the open response for the new file
                Stat stat = AclAccessChecker.getStat(newFile, AuthContext.forService(null));
                // The open response carries everything the client needs to switch to the new file:
                // descriptor, IO policy, stat, issued epoch, allocated sizes and links. The client
                // does not have to reopen the file.
                openResponse.Builder openResponse =
                    MRCLOWLEVEL.openResponse.newBuilder()
                        .setOBSOLETENewMtimeS(timestampMs)
                        .setFileWasCreated(true)
                        .setFileStorageDescriptor(storageDescriptorBuilder.buildStorageDescriptor())
                        .setEffectiveIoPolicy(volumeLocator.getIoPolicy())
                        .setStat(stat)
                        .setIssuedTruncateEpoch(newFile.getIssuedTruncateEpoch())
                        .addAllAllocatedSizeRecord(
                            toLowLevelAllocatedSizeRecords(newFile.getAllocatedSizeRecords()))
                        .setFileName(newFile.getFileName())
                        .setParentId(newFile.getParentId())
                        .addAllLinks(newFile.getHardLinks());
                if (newFile.getEncryptionContext() != null) {
                    openResponse.setEncryptionContext(newFile.getEncryptionContext());
                }

                // Adds stats from the underlay to the open response.
                fileCreator
                    .addUnderlayStats(accessSession, signer.getVolumeUuidBytes(), newFile, openResponse);
                // The returned epoch is the overlay's issued epoch, so it is 1 here.
                response.setOpenResponse(openResponse)
                    .setTruncateEpoch(newFile.getIssuedTruncateEpoch());
            } else {
                // Plain path: issued epoch 4 becomes 5 and is returned. The client then reports
                // its size with epoch 5, which update_file_size accepts because it is no longer
                // above the issued epoch.
                long issued = inode.getIssuedTruncateEpoch() + 1;
                inode.setIssuedTruncateEpoch(issued);
                if (request.getClearSpecialCapabilities()) {
                    inode.clearPrivilegeBits();
                }
                accessSession.updateMetadata(inode);
                response.setTruncateEpoch(issued);
            }
            // Both paths commit here. An exception anywhere above skips the commit, and the
            // session is still closed.
            accessSession.commit();
        }
    }

    /**
     * Returns the file layout with a fresh capability. When an offset is given, it makes sure some
     * segment covers that offset, and creates and stores a new one if none does. Segment 0 is
     * checked by its length alone. The segments after it are checked by the range from start to
     * start plus length, and are expected in ascending start order, because a new segment is
     * inserted before the first one that starts after the offset.
     */
    @Override
    public void get_or_create_segment(MRCHIGHLEVEL.GetOrCreateSegmentRequest request, RpcContext rpcContext)
        throws ErrorResponseException {

        // Write access is needed only when an offset is given, since only then can a segment be
        // created.
        checkCapability(request.getAccessCapability(), request.hasOffset());
        CapabilityFactory signer = new CapabilityFactory(request.getAccessCapability().getGlobalFileIdBytes());

        MRCHIGHLEVEL.GetOrCreateSegmentResponse.Builder response = GetOrCreateSegmentResponse.newBuilder();
        try (AccessSession accessSession = volumeRegistry.openOnlineVolumeForRpcWithCallback(
            rpcContext, signer.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new RpcResponseCallback(response, rpcContext))) {
            rpcContext.setCallback(
                OperationMetrics.getInstance()
                    .createOperation(MetadataOperation.GETSEGMENT, accessSession.getTenantIdString(),
                                     accessSession.getVolumeUuid()));

            long fileId = signer.getFileId();
            // The file must have metadata, a layout and a regular inode. Directories get EISDIR,
            // other non-file types EINVAL, and frozen files FILE_IS_FROZEN.
            FileMetadata fileMetadata = accessSession.getLatestMetadata(fileId);
            if (fileMetadata == null) {
                throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                                                 "file '%d' does not exist", fileId);
            }
            MRCDATAMODEL.FileLayout fileLayout = fileMetadata.getFileLayout();
            if (fileLayout == null) {
                throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                                                 "file '%d' does not exist", fileId);
            }

            InodeMetadata fileEntry = accessSession.getFile(fileId);
            if (fileEntry == null) {
                throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                                                 "file '%d' does not exist", fileId);
            }
            if (fileEntry.getFileType() == FileType.DIRECTORY) {
                throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EISDIR,
                                                 "file '%d' is a directory", fileId);
            }
            if (fileEntry.getFileType() != FileType.FILE) {
                throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL,
                                                 "file '%d' is no regular file", fileId);
            }
            if (fileEntry.isFrozen()) {
                throw new ErrorResponseException(ErrorType.FILE_IS_FROZEN, "file '%d' is frozen and must be reopened",
                                                 fileId);
            }

            // A key source is only needed, and only created, when a segment may be created.
            EncryptionKeySource keySource = null;
            if (request.hasOffset()) {
                keySource = new EncryptionKeySource(leaseManager, signer.getVolumeUuidBytes());
            }
            StorageDescriptorBuilder storageDescriptorBuilder =
                new StorageDescriptorBuilder(keySource)
                    .withIgnoreSegmentStorage(fileEntry.hasMixedSegmentCreation())
                    .withStorageLayout(fileEntry.getStorageLayout())
                    .withEncryptionContext(fileEntry.getEncryptionContext());

            // Without an offset the current layout and a fresh capability are returned and
            // committed. The layout is never changed in this case.
            if (!request.hasOffset()) {
                storageDescriptorBuilder
                    .withFileLayout(fileMetadata.getFileLayoutFor(timeSource.getDeviceDirectory()));
                storageDescriptorBuilder.withAccessCapability(
                    credentialRenewer.capabilityFor(fileEntry, request.getAccessCapability(),
                                                    fileMetadata.getFileLayoutVersion(),
                                                    accessSession, fileMetadata.getLayoutKeys()));
                storageDescriptorBuilder.fillSegmentResponse(response);
                accessSession.commit();
                return;
            }

            assert keySource != null;
            // Segment 0 is named the last segment. Its length serves as the end of the range it
            // covers, and length 0 marks it unlimited, so it covers every offset.
            MRCDATAMODEL.Segment lastSegment = fileLayout.getSegment(0);
            assert lastSegment.getLength() > 0 : "Invalid client request for creating a new segment behind an " +
                "unlimited segment: " + request;
            if (lastSegment.getLength() == 0) {
                // the file has a unlimited segment -> return the segment
                respondWithSegment(fileEntry, request.getAccessCapability(), accessSession,
                                   fileMetadata, storageDescriptorBuilder, response);
                return;
            }

            long offset = request.getOffset();
            // Example: segment 0 with length 64 MiB covers offset 10 MiB, so no layout change is
            // needed.
            if (offset < lastSegment.getLength()) {
                // the last segment can be returned
                respondWithSegment(fileEntry, request.getAccessCapability(), accessSession,
                                   fileMetadata, storageDescriptorBuilder, response);
                return;
            }

            // The new layout is rebuilt in order: segment 0, the kept segments that start at or
            // before the offset, the new segment, then the remaining segments unchanged.
            MRCDATAMODEL.FileLayout.Builder fileLayoutBuilder = fileLayout.toBuilder().clearSegment();
            // add last segment unchanged
            fileLayoutBuilder.addSegment(lastSegment);
            // Stays null when the layout has only segment 0. In that case segment planning gets no
            // neighbouring segment.
            MRCDATAMODEL.Segment culpritSegment = null;
            int segmentCount = fileLayout.getSegmentCount();
            if (segmentCount > 1) {
                culpritSegment = fileLayout.getSegment(1);
                long startOffset = culpritSegment.getStartOffset();
                long endOffset = startOffset + culpritSegment.getLength();

                // Example: segment 1 covers 128 MiB to 192 MiB and the offset is 130 MiB, so
                // segment 1 is returned as it is.
                if (culpritSegment.getStartOffset() <= offset && offset < endOffset) {
                    // the culprit segment can be returned
                    respondWithSegment(fileEntry, request.getAccessCapability(), accessSession,
                                       fileMetadata, storageDescriptorBuilder, response);
                    return;
                } else if (offset < culpritSegment.getStartOffset()) {
                    // a new segment behind the last segment has to be created
                    GLOBALCONFIGURATION.FailureDomainType failureDomainSpread =
                        planFailureDomain(accessSession.getStore(), fileEntry, fileLayout,
                                          offset, lastSegment, culpritSegment,
                                          rpcContext.getClientIdentity(), keySource, fileLayoutBuilder,
                                          fileMetadata.getMinimalFileLayoutVersion());
                    // The new segment was added after segment 0 inside planFailureDomain. Segment
                    // 1 and the ones after it are appended behind it, so the segment count grows
                    // by exactly one.
                    fileLayoutBuilder.addAllSegment(fileLayout.getSegmentList().subList(1, segmentCount));
                    storeSegmentLayout(accessSession, fileEntry, fileMetadata,
                                       fileLayout, fileLayoutBuilder, failureDomainSpread);
                    respondWithSegment(fileEntry, request.getAccessCapability(), accessSession,
                                       fileMetadata, storageDescriptorBuilder, response);
                    return;
                } else {
                    // keep the culprit segment
                    fileLayoutBuilder.addSegment(culpritSegment);
                }
            }

            // Same check for the remaining segments. Segment 1 is still passed to planning as the
            // neighbour even when the insert point is further along.
            for (int index = 2; index < segmentCount; index++) {
                MRCDATAMODEL.Segment segment = fileLayout.getSegment(index);
                long startOffset = segment.getStartOffset();
                long endOffset = startOffset + segment.getLength();
                if (segment.getStartOffset() <= offset && offset < endOffset) {
                    // matching segment found
                    respondWithSegment(fileEntry, request.getAccessCapability(), accessSession,
                                       fileMetadata, storageDescriptorBuilder, response);
                    return;
                } else if (offset < segment.getStartOffset()) {
                    // a new segment behind the last segment has to be created
                    GLOBALCONFIGURATION.FailureDomainType failureDomainSpread =
                        planFailureDomain(accessSession.getStore(), fileEntry, fileLayout,
                                          offset, lastSegment, culpritSegment,
                                          rpcContext.getClientIdentity(), keySource,
                                          fileLayoutBuilder,
                                          fileMetadata.getMinimalFileLayoutVersion());
                    // Segments from the insert index on follow the new segment unchanged.
                    fileLayoutBuilder.addAllSegment(fileLayout.getSegmentList().subList(index, segmentCount));
                    storeSegmentLayout(accessSession, fileEntry, fileMetadata,
                                       fileLayout, fileLayoutBuilder, failureDomainSpread);
                    respondWithSegment(fileEntry, request.getAccessCapability(), accessSession,
                                       fileMetadata, storageDescriptorBuilder, response);
                    return;
                } else {
                    // keep the segment
                    fileLayoutBuilder.addSegment(segment);
                }
            }

            // no matching segment found
            // -> a new segment has to be created (behind the last one)
            GLOBALCONFIGURATION.FailureDomainType failureDomainSpread =
                planFailureDomain(accessSession.getStore(), fileEntry, fileLayout, offset, lastSegment,
                                  culpritSegment, rpcContext.getClientIdentity(), keySource,
                                  fileLayoutBuilder, fileMetadata.getMinimalFileLayoutVersion());

            // No segment starts after the offset, so the new segment is appended at the end of the
            // layout.
            storeSegmentLayout(accessSession, fileEntry, fileMetadata, fileLayout,
                               fileLayoutBuilder, failureDomainSpread);
            respondWithSegment(fileEntry, request.getAccessCapability(), accessSession,
                               fileMetadata, storageDescriptorBuilder, response);
        }
    }

    /**
     * Builds and appends one new segment for the offset, and returns the failure-domain spread the
     * segment actually got, or null if it has none. The caller must append any later segments
     * afterwards, because this method adds to the builder at its current end.
     */
    @SneakyThrows
    private GLOBALCONFIGURATION.FailureDomainType planFailureDomain(
        VolumeBackend store, InodeMetadata fileEntry, MRCDATAMODEL.FileLayout fileLayout, long offset,
        MRCDATAMODEL.Segment lastSegment, MRCDATAMODEL.Segment culpritSegment, ClientIdentity clientIdentity,
        EncryptionKeySource keySource, MRCDATAMODEL.FileLayout.Builder fileLayoutBuilder,
        long minimalFileLayoutVersion) {
        InetAddress clientAddress = clientIdentity.getClientAddress().getAddress();
        FileLayoutSpec segmentLayout =
            failureDomainPlanner.createSegmentLayout(
                store, fileEntry, LayoutOverride.forClient(clientIdentity), false,
                lastSegment.getLength(), culpritSegment);
        // The new segment starts at an aligned offset, not at the requested one. Segment 0's
        // length is the alignment base, and the planned segment size is the stride.
        long actualOffset = alignOffset(lastSegment.getLength(), segmentLayout.getSegmentSizeBytes(), offset);
        MRCDATAMODEL.Segment.Builder segmentBuilder =
            segmentLayouter
                .createSegment(segmentLayout, fileEntry, fileLayout,
                               actualOffset, clientAddress, keySource, minimalFileLayoutVersion);
        // Added at the builder's current end. This is why callers add the following segments only
        // after this call.
        fileLayoutBuilder.addSegment(segmentBuilder);
        GLOBALCONFIGURATION.FailureDomainType failureDomainSpread = null;
        if (segmentBuilder.hasEffectiveFailureDomainSpread()) {
            failureDomainSpread = segmentBuilder.getEffectiveFailureDomainSpread();
        }
        return failureDomainSpread;
    }

    /**
     * Returns the start offset of the new segment for the given offset: 0 if the
     * offset lies before {@code lastSegmentStart}, otherwise the offset aligned
     * down to the segment size (or to {@code lastSegmentStart} if no segment
     * size is set).
     */
    static long alignOffset(long lastSegmentStart, long segmentSize, long offset) {
        // Example: base 64, size 32, offset 130 gives 130 minus (66 mod 32, which is 2), so 128.
        // With size 0 the result is 130 minus (130 mod 64), also 128. get_or_create_segment only
        // gets here with a base above 0, because an unlimited segment 0 returns earlier.
        if (offset < lastSegmentStart) {
            return 0L;
        }
        return segmentSize > 0
            ? offset - ((offset - lastSegmentStart) % segmentSize)
            : offset - (offset % lastSegmentStart);
    }

    /**
     * Saves the rebuilt layout under the next version. It also moves the inode to the lower of the
     * old and new failure domains and logs the change from the old layout map to the new one.
     */
    private static void storeSegmentLayout(AccessSession accessSession, InodeMetadata indexNode,
                                           FileMetadata fileMetadata, MRCDATAMODEL.FileLayout originLayout,
                                           MRCDATAMODEL.FileLayout.Builder fileLayoutBuilder,
                                           GLOBALCONFIGURATION.FailureDomainType failureDomainSpread) {
        GLOBALCONFIGURATION.FailureDomainType originFailureDomainSpread = fileMetadata.getFailureDomainType();
        // Captured before setFileLayout replaces the layout, so the map update log gets the true
        // old state.
        Map originLayoutMap = fileMetadata.getLayoutMap();
        // Example: old version 7 becomes 8. respondWithSegment then reads the new version from
        // fileMetadata for the capability.
        fileLayoutBuilder.setVersion(originLayout.getVersion() + 1);

        // A layout update may only add segments. A rebuilt layout with fewer segments than before
        // means the rebuild went wrong, and the call fails before anything is stored.
        Preconditions.checkState(fileLayoutBuilder.getSegmentCount() >= originLayout.getSegmentCount(),
                                 "invalid file layout update old: %s, new: %s", originLayout, fileLayoutBuilder);
        fileMetadata.setFileLayout(fileLayoutBuilder.build());
        // A null spread for the new segment is passed to minDomain as is.
        accessSession.changeFailureDomain(indexNode, originFailureDomainSpread,
                                          FileLayoutMetadata.minDomain(originFailureDomainSpread, failureDomainSpread));
        accessSession.putFileMetadata(indexNode, fileMetadata);
        accessSession.logMapUpdate(indexNode.getId(), originLayoutMap, fileMetadata.getLayoutMap());
    }

    /**
     * Builds the segment answer from fileMetadata as it is now, including any layout just stored,
     * then commits. Every branch of get_or_create_segment that takes an offset ends here.
     */
    private void respondWithSegment(InodeMetadata indexNode, FileAccessCapability accessCapability,
                                    AccessSession accessSession, FileMetadata fileMetadata,
                                    StorageDescriptorBuilder storageDescriptorBuilder,
                                    GetOrCreateSegmentResponse.Builder response) {
        storageDescriptorBuilder
            .withAccessCapability(
                credentialRenewer.capabilityFor(indexNode, accessCapability,
                                                fileMetadata.getFileLayoutVersion(),
                                                accessSession, fileMetadata.getLayoutKeys()));
        storageDescriptorBuilder
            .withFileLayout(fileMetadata
                                .getFileLayoutFor(timeSource.getDeviceDirectory()));
        storageDescriptorBuilder.fillSegmentResponse(response);
        // This is the only commit on the offset path. Both the layout change and the capability
        // response belong to this one transaction.
        accessSession.commit();
    }

    /**
     * Rejects a capability whose signature does not verify against the signing key. When write
     * access is asked for, it also rejects any mode other than READ_WRITE or READ_WRITE_NO_EXTEND.
     * Both failures use CAPABILITY_INVALID.
     */
    private void checkCapability(FileAccessCapability cap, boolean requiresWriteAccess)
        throws ErrorResponseException {
        CachedCapability signedCap = new CachedCapability(signingKey, cap);
        if (!signedCap.isSignatureValid()) {
            throw new ErrorResponseException(
                RPC.ErrorType.CAPABILITY_INVALID,
                "request has invalid signature");
        }

        // READ_ONLY and READ_ONLY_REOPEN_ON_WRITE both fail here when writes are required.
        if (requiresWriteAccess
            && cap.getAccessMode()
            != FileAccessCapability.Mode.READ_WRITE
            && cap.getAccessMode()
            != FileAccessCapability.Mode.READ_WRITE_NO_EXTEND) {
            throw new ErrorResponseException(
                RPC.ErrorType.CAPABILITY_INVALID,
                "request has not write capability");
        }
    }

    /**
     * Reports a file's size and truncate epoch to any holder of a validly signed capability,
     * whatever its access mode. It only reads and never commits.
     */
    @Override
    public void getFileSizeAndTruncateEpoch(
        MRCHIGHLEVEL.GetFileSizeAndTruncateEpochRequest req,
        RpcContext rpcContext) throws ErrorResponseException {
        checkCapability(req.getAccessCapability(), false);
        CapabilityFactory signer = new CapabilityFactory(
            req.getAccessCapability().getGlobalFileIdBytes());

        GetFileSizeAndTruncateEpochResponse.Builder response =
            GetFileSizeAndTruncateEpochResponse.newBuilder();

        // Opened without the RPC context and NON_ISOLATED, because nothing is written.
        try (AccessSession accessSession = volumeRegistry.openOnlineVolume(
            signer.getVolumeUuidBytes(), IsolationMode.NON_ISOLATED)) {
            rpcContext.setCallback(
                OperationMetrics.getInstance()
                    .createOperation(MetadataOperation.GETATTR,
                                     accessSession.getTenantIdString(), accessSession.getVolumeUuid()));

            // Reads the size and epoch from the stat built for the entry. A null stat leaves both
            // fields unset in the response.
            Stat stat = EntryLookups.getExistingEntry(accessSession, signer.getFileId())
                .toStat(0L, true, false, false);
            if (stat != null) {
                response.setFileSize(stat.getPosixAttrs().getSize());
                response.setTruncateEpoch(stat.getSystemAttrs().getTruncateEpoch());
            }
        }

        sendBuilderResponse(rpcContext, response);
    }

    /**
     * Builds the message and sends it through sendMessage.
     */
    private void sendBuilderResponse(RpcContext rpcContext,
                                     Message.Builder response) {
        sendMessage(rpcContext, response.build());
    }

    /**
     * A failed send is only logged. The handler returns normally and the client sees no error from
     * this call.
     */
    private void sendMessage(RpcContext rpcContext, Message msg) {
        try {
            rpcContext.sendResponse(msg, null);
        } catch (Throwable throwable) {
            Logging.logError(Logging.LEVEL_ERROR, this, throwable);
        }
    }

    /**
     * Converts stored allocated-size records into the low-level RPC form, one output record per
     * input record, in order. An unknown device class throws UnsupportedOperationException.
     */
    public static Collection<MRCLOWLEVEL.AllocatedSizeRecord> toLowLevelAllocatedSizeRecords(
        Collection<SystemAttributes.AllocatedSizeRecord> allocatedSizeRecords) {
        List<MRCLOWLEVEL.AllocatedSizeRecord> lowLevelRecords = new ArrayList<>(allocatedSizeRecords.size());
        BitSet present = new BitSet(MRCDATAMODEL.DeviceClass.values().length);
        for (SystemAttributes.AllocatedSizeRecord sysRecord : allocatedSizeRecords) {
            GlobalTypes.DeviceClass deviceClass = toGlobalDeviceClass(sysRecord.getDeviceClass());
            present.set(deviceClass.ordinal());
            lowLevelRecords.add(
                MRCLOWLEVEL.AllocatedSizeRecord.newBuilder()
                    .setDeviceClass(deviceClass)
                    .setAllocatedSizeInBytes(sysRecord.getAllocatedSizeInBytes())
                    .setPhysicalSizeInBytes(sysRecord.getPhysicalSizeInBytes())
                    .build());
        }
        return lowLevelRecords;
    }

    /**
     * Maps the stored device class to the shared global enum. Values other than HDD, SSD and NVME
     * throw.
     */
    private static GlobalTypes.DeviceClass toGlobalDeviceClass(MRCDATAMODEL.DeviceClass deviceClass) {
        switch (deviceClass) {
            case HDD:
                return GlobalTypes.DeviceClass.HDD;
            case SSD:
                return GlobalTypes.DeviceClass.SSD;
            case NVME:
                return GlobalTypes.DeviceClass.NVME;
            default:
                throw new UnsupportedOperationException("Unsupported device class: " + deviceClass);
        }
    }

    /**
     * Converts low-level allocated size records; each device class may occur only once.
     */
    private static Collection<SystemAttributes.AllocatedSizeRecord> toSystemAllocatedSizeRecords(Collection<MRCLOWLEVEL.AllocatedSizeRecord> allocatedSizeRecords) {
        // Used by update_file_size before comparing with the inode's records, so a duplicate class
        // fails the whole size update.
        List<SystemAttributes.AllocatedSizeRecord> sysRecords = new ArrayList<>(allocatedSizeRecords.size());
        BitSet classes = new BitSet(MRCDATAMODEL.DeviceClass.values().length);
        for (MRCLOWLEVEL.AllocatedSizeRecord allocatedSizeRecord : allocatedSizeRecords) {
            MRCDATAMODEL.DeviceClass deviceClass = toMrcDeviceClass(allocatedSizeRecord.getDeviceClass());
            // Example: records for HDD, SSD and HDD again fail on the second HDD with an
            // invalid-argument error, and no records are returned.
            ErrorResponses.checkArgument(!classes.get(deviceClass.ordinal()), "allocated size record must only contain one entry for class %s", deviceClass);
            classes.set(deviceClass.ordinal());
            sysRecords.add(
                SystemAttributes.AllocatedSizeRecord.newBuilder()
                    .setDeviceClass(deviceClass)
                    .setAllocatedSizeInBytes(allocatedSizeRecord.getAllocatedSizeInBytes())
                    .setPhysicalSizeInBytes(allocatedSizeRecord.getPhysicalSizeInBytes())
                    .build());
        }
        return sysRecords;
    }

    /**
     * The reverse of toGlobalDeviceClass. Any other class throws UnsupportedOperationException,
     * not an RPC argument error.
     */
    private static MRCDATAMODEL.DeviceClass toMrcDeviceClass(GlobalTypes.DeviceClass deviceClass) {
        switch (deviceClass) {
            case HDD:
                return MRCDATAMODEL.DeviceClass.HDD;
            case SSD:
                return MRCDATAMODEL.DeviceClass.SSD;
            case NVME:
                return MRCDATAMODEL.DeviceClass.NVME;
            default:
                throw new UnsupportedOperationException("Unsupported device class: " + deviceClass);
        }
    }

}
