/*
 * Serves the low-level metadata RPCs for files, directories, links, extended attributes, ACLs,
 * access checks, forgetting and caller identity. Each handler opens an AccessSession on the
 * requested volume and registers an operation-metrics callback. It then authorizes the caller
 * through the VolumeAccessController, resolves the live or snapshot entry and delegates the change
 * to one operation object per request kind. Changes are committed on the session before any change
 * event is published. Write handlers give their response builder to RpcResponseCallback when
 * opening the session and never send it themselves, while most read handlers send explicitly after
 * the session closes. Several handlers compare the RPC request id with an id stored on the entry,
 * so a retried request returns a result instead of applying the change twice.
 */
package com.peldavik.metadata;

import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.PathConstants;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.FanInCallback;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.FilePlacementEnforcer;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.access.VolumeAccessController;
import com.peldavik.metadata.changestream.ChangeEvent;
import com.peldavik.metadata.changestream.ChangeType;
import com.peldavik.metadata.changestream.KafkaChangeStream;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.FilePlacementEngine;
import com.peldavik.metadata.lucene.LuceneIndexer;
import com.peldavik.metadata.ops.AclXattrLister;
import com.peldavik.metadata.ops.DirectoryListing;
import com.peldavik.metadata.ops.DirectoryReader;
import com.peldavik.metadata.ops.EntryLookups;
import com.peldavik.metadata.ops.EntryResult;
import com.peldavik.metadata.ops.FileDeleter;
import com.peldavik.metadata.ops.FileForgetter;
import com.peldavik.metadata.ops.FileOpener;
import com.peldavik.metadata.ops.ForgottenFile;
import com.peldavik.metadata.ops.HardLinkCreator;
import com.peldavik.metadata.ops.LookupResult;
import com.peldavik.metadata.ops.MkdirOperation;
import com.peldavik.metadata.ops.RemoteFileDeleter;
import com.peldavik.metadata.ops.Renamer;
import com.peldavik.metadata.ops.RmdirOperation;
import com.peldavik.metadata.ops.SetAclOperation;
import com.peldavik.metadata.ops.SetAttrOperation;
import com.peldavik.metadata.ops.SpecialFileCreator;
import com.peldavik.metadata.ops.StatLoader;
import com.peldavik.metadata.ops.SymlinkReader;
import com.peldavik.metadata.ops.SystemXattrs;
import com.peldavik.metadata.ops.XattrWriter;
import com.peldavik.metadata.policy.LayoutOverride;
import com.peldavik.metadata.utils.ExternalStorageAccess;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.proto.MRCLOWLEVEL.AccessRequest;
import com.peldavik.proto.MRCLOWLEVEL.AccessResponse;
import com.peldavik.proto.MRCLOWLEVEL.CreateOrOpenRequest;
import com.peldavik.proto.MRCLOWLEVEL.CreateSpecialFileRequest;
import com.peldavik.proto.MRCLOWLEVEL.CreateSpecialFileResponse;
import com.peldavik.proto.MRCLOWLEVEL.ForgetRequest;
import com.peldavik.proto.MRCLOWLEVEL.ForgetResponse;
import com.peldavik.proto.MRCLOWLEVEL.GetAclRequest;
import com.peldavik.proto.MRCLOWLEVEL.GetAttrRequest;
import com.peldavik.proto.MRCLOWLEVEL.GetAttrResponse;
import com.peldavik.proto.MRCLOWLEVEL.GetXattrRequest;
import com.peldavik.proto.MRCLOWLEVEL.GetXattrResponse;
import com.peldavik.proto.MRCLOWLEVEL.LinkRequest;
import com.peldavik.proto.MRCLOWLEVEL.LinkResponse;
import com.peldavik.proto.MRCLOWLEVEL.ListXattrRequest;
import com.peldavik.proto.MRCLOWLEVEL.ListXattrResponse;
import com.peldavik.proto.MRCLOWLEVEL.LookupRequest;
import com.peldavik.proto.MRCLOWLEVEL.MkdirRequest;
import com.peldavik.proto.MRCLOWLEVEL.MkdirResponse;
import com.peldavik.proto.MRCLOWLEVEL.QueryVolumeRequest;
import com.peldavik.proto.MRCLOWLEVEL.QueryVolumeResponse;
import com.peldavik.proto.MRCLOWLEVEL.ReaddirRequest;
import com.peldavik.proto.MRCLOWLEVEL.ReaddirResponse;
import com.peldavik.proto.MRCLOWLEVEL.ReadlinkRequest;
import com.peldavik.proto.MRCLOWLEVEL.ReadlinkResponse;
import com.peldavik.proto.MRCLOWLEVEL.RemoveXattrRequest;
import com.peldavik.proto.MRCLOWLEVEL.RenameRequest;
import com.peldavik.proto.MRCLOWLEVEL.RenameResponse;
import com.peldavik.proto.MRCLOWLEVEL.RmdirRequest;
import com.peldavik.proto.MRCLOWLEVEL.RmdirResponse;
import com.peldavik.proto.MRCLOWLEVEL.SetAclRequest;
import com.peldavik.proto.MRCLOWLEVEL.SetAclResponse;
import com.peldavik.proto.MRCLOWLEVEL.SetAttrRequest;
import com.peldavik.proto.MRCLOWLEVEL.SetAttrResponse;
import com.peldavik.proto.MRCLOWLEVEL.SetXattrRequest;
import com.peldavik.proto.MRCLOWLEVEL.SetXattrResponse;
import com.peldavik.proto.MRCLOWLEVEL.SetXattrsRequest;
import com.peldavik.proto.MRCLOWLEVEL.Stat;
import com.peldavik.proto.MRCLOWLEVEL.StatFilter;
import com.peldavik.proto.MRCLOWLEVEL.SymlinkRequest;
import com.peldavik.proto.MRCLOWLEVEL.SymlinkResponse;
import com.peldavik.proto.MRCLOWLEVEL.UnlinkRequest;
import com.peldavik.proto.MRCLOWLEVEL.UnlinkResponse;
import com.peldavik.proto.MRCLOWLEVEL.WhoAmIRequest;
import com.peldavik.proto.MRCLOWLEVEL.WhoAmIResponse;
import com.peldavik.proto.MRCLOWLEVEL.WhoAmIResponse.AuthenticationSource;
import com.peldavik.proto.MRCLOWLEVEL.XATTR_FLAGS;
import com.peldavik.proto.MRCLOWLEVEL.XattrKeyValue;
import com.peldavik.proto.MRCLOWLEVEL.openResponse;
import com.peldavik.proto.MRCLOWLEVEL.openResponse.Builder;
import com.peldavik.proto.MRCLOWLEVELServiceSkeleton;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Keeps no per-request state: each handler works through the AccessSession it opens, so the
 * collaborators held in the fields are shared by all requests served by one instance.
 */
public class MetadataLowLevelService extends MRCLOWLEVELServiceSkeleton {
  
  /**
   * Called in nearly every handler with the client identity, the session's tenant id, the
   * requested volume id, whether the request only reads metadata, the session's mirroring flag and
   * its privileged groups. The returned AuthContext feeds permission checks, stat building and
   * change events.
   */
  private final VolumeAccessController principalResolver;
  /**
   * Opens the per-request sessions, either with a response callback or without one, and is also
   * asked for the device manager in queryVolume and the tenant domain in whoAmI.
   */
  private final VolumeManager volumeStore;
  /**
   * Never used alone: readlink and readdir pass session.hasMirroring() || relaxedReads to their
   * readers, so a mirrored volume gets the same treatment even when this flag is false. The public
   * constructor also hands it to FileOpener.
   */
  private final boolean relaxedReads;
  /**
   * Checked with isEnabled before an event is built. Events are published only after
   * session.commit() returns, so a request whose commit throws publishes nothing.
   */
  private final KafkaChangeStream changeRecorder;
  private final FileOpener openHandler;
  private final SetAttrOperation permissionUpdater;
  private final StatLoader statHandler;
  private final SymlinkReader symlinkReader;
  private final MkdirOperation directoryCreator;
  private final FileDeleter unlinkHandler;
  private final RmdirOperation directoryRemover;
  private final SpecialFileCreator nodeCreator;
  private final Renamer renameHandler;
  private final HardLinkCreator linkHandler;
  private final DirectoryReader directoryReader;
  private final XattrWriter xattrWriter;
  private final SystemXattrs xattrReader;
  private final AclXattrLister xattrLister;
  /**
   * Unlike the other operation fields this one is package-visible; forgetEntry uses it to decide
   * which entries can be forgotten.
   */
  final FileForgetter forgetHandler;
  private final SetAclOperation aclWriter;
  /**
   * Holds the RemoteFileDeleter constructor argument, not the ExternalStorageAccess one, which
   * goes only to FileOpener. Only forgetEntry uses it, to delete remote stubs asynchronously.
   */
  private final RemoteFileDeleter externalStorageManager;
  
  /**
   * Builds every operation object from the infrastructure dependencies and delegates to the
   * package-private constructor. layoutFactory is shared by several operations, broadcastService
   * by the xattr writer and reader, quotaChecker by the opener and SetAttrOperation, and device
   * and factory by the opener and the forgetter. crossCheckForDuplicateFileIds is read once here,
   * so this instance never sees a later change to that constant.
   */
  public MetadataLowLevelService(VolumeAccessController principalResolver, VolumeManager volumeStore,
      ClusterContext device, FileAccessCapabilityFactory factory, RemoteFileDeleter remoteFileDeleter,
      FileLayoutFactory layoutFactory, FilePlacementEngine layoutPolicy,
      boolean relaxedReads, OutOfQuotaChecker quotaChecker, QuotaUsageClient usageClient,
      KafkaChangeStream changeRecorder, EncryptionService encryptionService, FilePlacementEnforcer broadcastService,
      ExternalStorageAccess externalStorageManager) {
    this(principalResolver, volumeStore, relaxedReads, changeRecorder,
        new FileOpener(device, layoutPolicy, layoutFactory, factory, quotaChecker, encryptionService,
            crossCheckForDuplicateFileIds.get(), relaxedReads, externalStorageManager),
        new SetAttrOperation(quotaChecker), new StatLoader(),
        new SymlinkReader(layoutFactory), new MkdirOperation(layoutFactory), new FileDeleter(),
        new RmdirOperation(), new SpecialFileCreator(layoutFactory), new Renamer(),
        new HardLinkCreator(), new DirectoryReader(layoutFactory), new XattrWriter(broadcastService),
        new SystemXattrs(device, usageClient, broadcastService), new AclXattrLister(), new FileForgetter(factory, device), new SetAclOperation(),
        remoteFileDeleter);
  }

  /**
   * Takes ready-made operation objects so they can be supplied from outside, for example as
   * substitutes. Each argument is stored as given, with no null checks.
   */
  MetadataLowLevelService(VolumeAccessController principalResolver, VolumeManager volumeStore, boolean relaxedReads,
      KafkaChangeStream changeRecorder, FileOpener openHandler,
      SetAttrOperation permissionUpdater, StatLoader statHandler, SymlinkReader symlinkReader,
      MkdirOperation directoryCreator, FileDeleter unlinkHandler, RmdirOperation directoryRemover,
      SpecialFileCreator nodeCreator, Renamer renameHandler, HardLinkCreator linkHandler,
      DirectoryReader directoryReader, XattrWriter xattrWriter, SystemXattrs xattrReader,
      AclXattrLister xattrLister, FileForgetter forgetHandler, SetAclOperation aclWriter,
      RemoteFileDeleter remoteFileDeleter) {
    this.principalResolver = principalResolver;
    this.volumeStore = volumeStore;
    this.relaxedReads = relaxedReads;
    this.changeRecorder = changeRecorder;
    this.openHandler = openHandler;
    this.permissionUpdater = permissionUpdater;
    this.statHandler = statHandler;
    this.symlinkReader = symlinkReader;
    this.directoryCreator = directoryCreator;
    this.unlinkHandler = unlinkHandler;
    this.directoryRemover = directoryRemover;
    this.nodeCreator = nodeCreator;
    this.renameHandler = renameHandler;
    this.linkHandler = linkHandler;
    this.directoryReader = directoryReader;
    this.xattrWriter = xattrWriter;
    this.xattrReader = xattrReader;
    this.xattrLister = xattrLister;
    this.forgetHandler = forgetHandler;
    this.aclWriter = aclWriter;
    this.externalStorageManager = remoteFileDeleter;
  }

  /**
   * Configuration switch with key metadata.crossCheckForDuplicateFileIds and default false. Its
   * value is passed to FileOpener when the public constructor runs.
   */
  static final BooleanConstant crossCheckForDuplicateFileIds = new BooleanConstant(
      "metadata.crossCheckForDuplicateFileIds", false);

  /**
   * Used by getAttr, readdir and lookupEntry when the request carries no StatFilter. Extended
   * attributes are left out and the ACL is included. Every other exclusion keeps its protobuf
   * default of false, so the POSIX attributes are included as well.
   */
  private final static MRCLOWLEVEL.StatFilter defaultStatFilter =
      MRCLOWLEVEL.StatFilter.newBuilder().setExcludeXattrs(true).setExcludeAcl(false).build();

  @Override
  public void setAttr(MRCLOWLEVEL.SetAttrRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    final MRCLOWLEVEL.SetAttrResponse.Builder response = MRCLOWLEVEL.SetAttrResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext))) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.SETATTR,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), false /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      
      final boolean isFileOpenForWrite;
      final InodeMetadata updatedFileMetadata;
      // A snapshot version of zero or less means the live entry, which is always writable. A
      // positive version is looked up in history and is writable only if it equals the session's
      // current version. For example, with current version 7, version 7 passes and version 5 is
      // rejected as a read-only snapshot.
      if (request.getSnapshotVersion() <= 0) {
        isFileOpenForWrite = true;
        updatedFileMetadata = EntryLookups.getLiveEntry(session, request.getFileOrDirectoryId());
      } else {
        updatedFileMetadata = EntryLookups.lookupVersion(session, request.getFileOrDirectoryId(),
            request.getSnapshotVersion());
        isFileOpenForWrite = request.getSnapshotVersion() == session.getCurrentVersion();
      }
      // The snapshots directory itself is also read-only, even on the live tree.
      if (!isFileOpenForWrite || (updatedFileMetadata.getId() == session.getSnapshotsDirectoryId())) {
        AclAccessChecker.throwSnapshotReadOnly();
      }
      
      final boolean permissionsHaveNarrowedForUser;
      // On a retry the change is already stored, so the narrowing flag is derived only from which
      // flags were requested rather than by rerunning setAttr. The session write and the
      // privilege-bit clearing are skipped as well.
      if ((updatedFileMetadata.getLastMetadataUpdateRpcId() != null)
          && (rpcContext.getRequestId() == updatedFileMetadata.getLastMetadataUpdateRpcId())) {
        permissionsHaveNarrowedForUser = SetAttrOperation.hasPermissionFlags(request.getToSet());
      } else {
        permissionsHaveNarrowedForUser = permissionUpdater.setAttr(session, authContext, updatedFileMetadata,
            request.getToSet(), request.getStbuf(), true);
        // The request id is recorded before updateMetadata so that it is persisted in the same
        // commit as the attribute change.
        updatedFileMetadata.setLastMetadataUpdateRpcId(rpcContext.getRequestId());
        if (request.getClearSpecialCapabilities()) {
          updatedFileMetadata.clearPrivilegeBits();
        }
        session.updateMetadata(updatedFileMetadata);
      }
      // The stat is built from the in-memory entry after mutation, so it reflects the new
      // attributes on both the first call and a retry.
      response.setPermissionsHaveNarrowedForUser(permissionsHaveNarrowedForUser)
          .setStbuf(AclAccessChecker.getStat(updatedFileMetadata, authContext));
      
      // No explicit send follows: the builder filled here was handed to RpcResponseCallback when
      // the session was opened.
      session.commit();
    }
  }
  
  @Override
  public void getAttr(MRCLOWLEVEL.GetAttrRequest request, RpcContext rpcContext)
      throws ErrorResponseException {
    final MRCLOWLEVEL.GetAttrResponse.Builder response = MRCLOWLEVEL.GetAttrResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpc(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.NON_ISOLATED)) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.GETATTR,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), true /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      final InodeMetadata metadata;
      if (request.getSnapshotVersion() <= 0) {
        // getVisibleEntry is the read-path lookup, whereas setAttr uses getLiveEntry for the
        // writable path.
        metadata = EntryLookups.getVisibleEntry(session, request.getFileOrDirectoryId());
      } else {
        metadata = EntryLookups.lookupVersion(session, request.getFileOrDirectoryId(), request.getSnapshotVersion());
      }
      final MRCLOWLEVEL.StatFilter filter =
          request.hasStatFilter() ? request.getStatFilter() : defaultStatFilter;
      MRCLOWLEVEL.Stat stat = statHandler.statWithFilter(session, authContext, metadata, filter);
      // If the stat handler returns null, the response goes out with no stat field rather than as
      // an error.
      if (stat != null) {
        response.setStat(stat);
      }
    }
    sendBuilderResponse(rpcContext, response);
  }

  @Override
  public void readlink(MRCLOWLEVEL.ReadlinkRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    final MRCLOWLEVEL.ReadlinkResponse.Builder response = MRCLOWLEVEL.ReadlinkResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext))) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.READLINK,
          session.getTenantIdString(), session.getVolumeUuid()));
      principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), true /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      final InodeMetadata target;
      if (request.getSnapshotVersion() <= 0) {
        target = EntryLookups.getVisibleEntry(session, request.getFileOrDirectoryId());
      } else {
        target = EntryLookups.lookupVersion(session, request.getFileOrDirectoryId(), request.getSnapshotVersion());
      }
      // The layout override comes from the caller's delegation credentials. The last argument
      // becomes true when the volume is mirrored or the service runs with relaxed reads.
      ByteString path = symlinkReader.readSymlinkTarget(session,
          LayoutOverride.fromCredentials(rpcContext.getDelegationCredentials()),
          target,
          session.hasMirroring() || relaxedReads);
      response.setLinkTargetPathBytes(path);
      session.commit();
    }
  }

  @Override
  public void mkdir(MRCLOWLEVEL.MkdirRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    final MRCLOWLEVEL.MkdirResponse.Builder response = MRCLOWLEVEL.MkdirResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext, request.getVolumeUuidBytes(),
        IsolationMode.ISOLATED, new RpcResponseCallback(response, rpcContext))) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.MKDIR,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), false /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      // The parent is resolved with lookupVersion even for version zero, unlike the stat handlers
      // that branch between visible and versioned lookups.
      final InodeMetadata parentDir =
          EntryLookups.lookupVersion(session, request.getParentId(), request.getSnapshotVersion());
      // Despite its name, this holds the session's current version, not a clock time. It is passed
      // to the creator alongside the requested snapshot version.
      long now = session.getCurrentVersion();
      // Create directory
      final EntryResult result = directoryCreator.createDirectory(session, authContext, parentDir, request.getName(),
          session.getDirectoryMode(request.getMode()), request.getUmask(),
          request.getIsTmpDirectory(), request.getSnapshotVersion(), now, true, rpcContext.getRequestId());

      // Skipped if the directory already existed.
      if (!result.isExisting()) {
        InodeMetadata metadata = result.getEntry();
        // The new entry is written with a null first key argument, the parent id and its own file
        // name, which places it in the parent's listing.
        session.updateFileMetadata(metadata, null, parentDir.getId(), metadata.getFileName());
      }
      response.setStat(result.getStat());
      response.setEntryOrder(result.getEntryOrder());
      session.commit();
      // The change event uses the file id from the response stat, which was filled before commit,
      // so it names the new directory.
      if (changeRecorder.isEnabled() && !result.isExisting()) {
        changeRecorder.publish(new ChangeEvent(ChangeType.CREATE_DIRECTORY, request.getVolumeUuidBytes(),
            response.getStat().getFileId(), authContext));
      }
    }
  }

  @Override
  public void unlink(MRCLOWLEVEL.UnlinkRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    // The check passes only when expected ctime and atime come together or not at all. With ctime
    // 5 and atime set, true ^ false passes; with ctime 0 and no atime, false ^ true passes. With
    // ctime 5 and no atime, true ^ true fails.
    ErrorResponses.checkArgument(request.getExpectedCtime() > 0 ^ !request.hasExpectedAtime(),
        "Expected atime and ctime must be set either together or not at all: %s",
        request);
    
    final MRCLOWLEVEL.UnlinkResponse.Builder response = MRCLOWLEVEL.UnlinkResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext))) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.UNLINK,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), false /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      // Unlink in a snapshot is refused before any lookup, so later uses of the snapshot version
      // only ever see zero and fall back to the current version.
      if (request.getSnapshotVersion() > 0) {
        AclAccessChecker.throwSnapshotReadOnly();
      }
      assert request.getSnapshotVersion() == 0 : request;
      final InodeMetadata parentDir = EntryLookups.lookupVersion(session, request.getParentId(),
          request.getSnapshotVersion());
      final InodeMetadata deletedEntry;
      // The child is looked up together with the request id, so an entry already removed by this
      // same request can still be found and recognised below.
      final InodeMetadata flockEntry =
          session.getChildFile(request.getParentId(), request.getName(),
              request.getSnapshotVersion() > 0 ? request.getSnapshotVersion() : session.getCurrentVersion(),
              rpcContext.getRequestId());
      // When no child is returned, unlinkHandler.deleteFileAndUnderlay performs the removal by
      // parent id and name and returns the entry whose stat is reported. That path publishes no
      // change event and stamps the current clock time.
      if (flockEntry == null) {
        deletedEntry =
            unlinkHandler.deleteFileAndUnderlay(
                request.getParentId(), request.getName(),
                request.getSnapshotVersion() > 0 ? request.getSnapshotVersion() : session.getCurrentVersion(),
                parentDir, authContext, session);
        response.setTimestampUnlinkS(Clock.currentTimeSeconds());
        response.setStat(AclAccessChecker.getStat(deletedEntry, authContext));
        session.commit();
        return;
      }
      // A matching deletedBy request id means this request already removed the entry. The parent's
      // ctime is reported as the unlink timestamp because that is what the earlier execution set,
      // and nothing is modified.
      if ((flockEntry.getDeletedByRpcRequestId() != null)
          && (rpcContext.getRequestId() == flockEntry.getDeletedByRpcRequestId())) {
        // This unlink request was already executed.
        response.setTimestampUnlinkS(parentDir.getCtimeS());
        response.setStat(AclAccessChecker.getStat(flockEntry, authContext));
        session.commit();
        return;
      }
      deletedEntry = flockEntry;
      // Expected timestamps are verified only when ctime was given; the argument check guarantees
      // atime accompanies it. A mismatch throws before anything is modified.
      if (request.getExpectedCtime() > 0) {
        deletedEntry.verifyTimestamps(request.getExpectedAtime(), request.getExpectedCtime());
      }

      // The event is built before unlinking so that it captures the entry id and caller while the
      // entry still exists. It is published only after commit.
      ChangeEvent changeEvent = null;
      if (changeRecorder.isEnabled()) {
        changeEvent =
            new ChangeEvent(ChangeType.DELETE_FILE,
                request.getVolumeUuidBytes(), deletedEntry.getId(), authContext);
      }
      long nowS = Clock.currentTimeSeconds();
      unlinkHandler.unlink(session, authContext, request.getName(), deletedEntry, parentDir, nowS,
          rpcContext.getRequestId());
      // A tombstone is marked only when this unlink removed the last link and the client asked for
      // one; an entry that still has other links is left as is.
      if (deletedEntry.hasNoLinks()
          && request.getCreateMetadataTombstone()) {
        deletedEntry.markCopyFileTombstone();
      }
      session.updateMetadata(deletedEntry);
      response.setTimestampUnlinkS(nowS);
      
      response.setStat(AclAccessChecker.getStat(deletedEntry, authContext));
      session.commit();
      if (changeRecorder.isEnabled()) {
        assert changeEvent != null;
        changeRecorder.publish(changeEvent);
      }
    }
  } 

  @Override
  public void rmdir(MRCLOWLEVEL.RmdirRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    // The directory is checked for emptiness in a separate, non-isolated session
    // before it is removed in an isolated one.
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpc(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.NON_ISOLATED)) {
      if (request.getSnapshotVersion() > 0) {
        AclAccessChecker.throwSnapshotReadOnly();
      }
      assert request.getSnapshotVersion() == 0 : request;
      final InodeMetadata dir = session.getChildFile(request.getParentId(), request.getName(),
          request.getSnapshotVersion(), rpcContext.getRequestId());
      EntryLookups.checkIsDirectory(dir);
      RmdirOperation.checkDirectoryEmpty(session, dir.getId(), request.getName());
    }
    // The second session re-reads the directory with getEntry; directoryRemover.rmdir re-checks
    // emptiness in it before removing the directory.
    final MRCLOWLEVEL.RmdirResponse.Builder response = MRCLOWLEVEL.RmdirResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext))) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.RMDIR,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), false /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      if (request.getSnapshotVersion() > 0) {
        AclAccessChecker.throwSnapshotReadOnly();
      }
      assert request.getSnapshotVersion() == 0 : request;
      final InodeMetadata dir = session.getChildFile(request.getParentId(), request.getName(),
          request.getSnapshotVersion(), rpcContext.getRequestId());
      EntryLookups.checkIsDirectory(dir);
      final InodeMetadata parentDir = EntryLookups.lookupVersion(session, request.getParentId(),
          request.getSnapshotVersion());
      // A retry with the same request id reports the parent's ctime and the directory id without
      // touching anything, mirroring the unlink retry path.
      if ((dir.getDeletedByRpcRequestId() != null)
              && (rpcContext.getRequestId() == dir.getDeletedByRpcRequestId())) {
        response.setTimestampS(parentDir.getCtimeS())
            .setDirectoryId(dir.getId());
        session.commit();
        return;
      }
      
      // As in unlink, the event is prepared before removal and published only after a successful
      // commit.
      ChangeEvent changeEvent = null;
      if (changeRecorder.isEnabled()) {
        changeEvent =
            new ChangeEvent(ChangeType.DELETE_DIRECTORY, request.getVolumeUuidBytes(),
                dir.getId(), authContext);
      }
      final long nowS = Clock.currentTimeSeconds();
      directoryRemover.rmdir(session, authContext, request.getName(), dir, parentDir, nowS,
          rpcContext.getRequestId());
      response.setTimestampS(nowS)
          .setDirectoryId(dir.getId());
      session.commit();
      if (changeRecorder.isEnabled()) {
        assert changeEvent != null;
        changeRecorder.publish(changeEvent);
      }
    }
  }

  @Override
  public void symlink(MRCLOWLEVEL.SymlinkRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    final MRCLOWLEVEL.SymlinkResponse.Builder response = MRCLOWLEVEL.SymlinkResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext))) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.SYMLINK,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), false /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      final InodeMetadata parentDirMetadata =
          EntryLookups.lookupVersion(session, request.getParentId(), request.getSnapshotVersion());
      MRCLOWLEVEL.Stat stat = nodeCreator.createSymlink(session, authContext, request.getLink(),
          parentDirMetadata, request.getName(),
          request.getSnapshotVersion() > 0 ? request.getSnapshotVersion() : session.getCurrentVersion(),
          rpcContext.getRequestId());
      response.setTimestampS(stat.getPosixAttrs().getCtimeS())
          .setStat(stat);
      session.commit();
    }
  }

  @Override
  public void createSpecialFile(MRCLOWLEVEL.CreateSpecialFileRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    final MRCLOWLEVEL.CreateSpecialFileResponse.Builder response = MRCLOWLEVEL.CreateSpecialFileResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext))) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.CREATE_SPECIAL_FILE,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), false /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      final InodeMetadata parentDir = EntryLookups.lookupVersion(session, request.getParentId(),
          request.getSnapshotVersion());
      // The version argument falls back to the session's current version when no positive snapshot
      // version was requested, the same rule used by symlink and link.
      final MRCLOWLEVEL.Stat stat = nodeCreator.createSpecialFile(session, authContext, parentDir, request.getName(),
          request.getSnapshotVersion() > 0 ? request.getSnapshotVersion() : session.getCurrentVersion(),
          rpcContext.getRequestId(),
          request.getMode(), request.getUmask(), null, request.getRdev());
      response.setStat(stat);
      session.commit();
    }
  }
  
  @Override
  public void rename(MRCLOWLEVEL.RenameRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    // Same pairing rule as in unlink: expected target ctime and atime must be given together or
    // not at all.
    ErrorResponses.checkArgument(request.getExpectedTargetCtime() > 0 ^ !request.hasExpectedTargetAtime(),
        "Expected target atime and ctime must be set either together or not at all: %s",
        request);

    final MRCLOWLEVEL.RenameResponse.Builder response = MRCLOWLEVEL.RenameResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext))) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.RENAME,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), false /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      if (request.getSnapshotVersion() > 0) {
        AclAccessChecker.throwSnapshotReadOnly();
      }
      assert request.getSnapshotVersion() == 0 : request;
      final InodeMetadata oldParent = EntryLookups.lookupVersion(session, request.getParentId(),
          request.getSnapshotVersion());
      final InodeMetadata oldEntry = EntryLookups.getChildEntry(session, request.getParentId(), request.getName(),
          request.getSnapshotVersion(), rpcContext.getRequestId());
      // A source entry already marked as removed by this request id means the rename ran before.
      // Its current stat is returned with its ctime as the rename timestamp, and nothing is
      // changed.
      if ((oldEntry.getDeletedByRpcRequestId() != null)
          && (rpcContext.getRequestId() == oldEntry.getDeletedByRpcRequestId())) {
        // A rename with this request ID was already performed on this file.
        MRCLOWLEVEL.Stat stat = AclAccessChecker.getStat(oldEntry, authContext);
        response.setTimestampRenameS(stat.getPosixAttrs().getCtimeS())
            .setStat(stat);
        session.commit();
        return;
      }
      final InodeMetadata newParent = EntryLookups.lookupVersion(session, request.getNewParentId(),
          request.getSnapshotVersion());

      // The long overload is chosen when any target condition is requested (fail-if-exists, an
      // expected target ctime, or replacing all links). Otherwise the short overload runs without
      // target checks. Both receive the request id, the flag for updating target parent timestamps
      // (the inverse of the request's no-update option) and the prepend-as-version option.
      final LookupResult target = (request.getFailIfTargetExists() || request.getExpectedTargetCtime() > 0
          || request.getReplaceAllLinks()) ? renameHandler.rename(session,
          authContext,
          oldEntry, oldParent, request.getName(), newParent, request.getNewName(), request.getFailIfTargetExists(),
          request.getExpectedTargetCtime() > 0, request.getExpectedTargetAtime(), request.getExpectedTargetCtime(),
          rpcContext.getRequestId(), !request.getNoUpdateTargetParentDirectoryTimestamps(), request.getReplaceAllLinks(),
          request.getPrependSourceAsVersion()) : renameHandler.rename(session,
          authContext,
          oldEntry, oldParent, request.getName(), newParent, request.getNewName(), rpcContext.getRequestId(),
          !request.getNoUpdateTargetParentDirectoryTimestamps(), request.getPrependSourceAsVersion());
      
      // The source entry is written back unconditionally because the rename changes it in memory.
      session.updateMetadata(oldEntry);

      // A null result means no target entry was involved. When one was, its stat is captured
      // before the optional tombstone is marked, so the response describes the target as the
      // rename left it.
      if (target != null) {
        if (target.created) {
          response.setTargetFileIdToForget(target.metadata.getId());
          assert target.metadata != null;
        }
        if (target.metadata != null) {
          response.setTargetStatAfterRename(target.metadata.toStat(0, true, false, false));
          if (request.getCreateMetadataTombstoneForTarget()) {
            target.metadata.markCopyFileTombstone();
            session.updateMetadata(target.metadata);
          }
        }
      }
      MRCLOWLEVEL.Stat stat = AclAccessChecker.getStat(oldEntry, authContext);
      response.setTimestampRenameS(stat.getPosixAttrs().getCtimeS())
          .setStat(stat);
      
      session.commit();
    }
  }

  @Override
  public void link(MRCLOWLEVEL.LinkRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    final MRCLOWLEVEL.LinkResponse.Builder response = MRCLOWLEVEL.LinkResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext))) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.LINK,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), false /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      final InodeMetadata fileTargetMetadata;
      if (request.getSnapshotVersion() <= 0) {
        fileTargetMetadata = EntryLookups.getVisibleEntry(session, request.getFileOrDirectoryId());
      } else {
        fileTargetMetadata = EntryLookups.lookupVersion(session, request.getFileOrDirectoryId(),
            request.getSnapshotVersion());
      }
      final InodeMetadata newParentDirMetadata =
          EntryLookups.lookupVersion(session, request.getNewParentId(), request.getSnapshotVersion());
      final long nowS = Clock.currentTimeSeconds();
      // The creator receives both the requested snapshot version and the session's current version
      // and decides itself how they apply.
      final boolean linkCountChanged =
          linkHandler.createHardLink(session, authContext, fileTargetMetadata, newParentDirMetadata,
              request.getNewName(), nowS, request.getSnapshotVersion(), session.getCurrentVersion(),
              rpcContext.getRequestId());
      if (linkCountChanged) {
        session.updateMetadata(fileTargetMetadata);
      }
      response.setStat(AclAccessChecker.getStat(fileTargetMetadata, authContext));
      session.commit();
    }
  }

  @SneakyThrows
  @Override
  public void createOrOpen(MRCLOWLEVEL.CreateOrOpenRequest request, final RpcContext rpcContext) {
    // Either an open-file id must be present, or a non-empty file name together with a parent id.
    // A request with only a name and no parent is rejected.
    ErrorResponses.checkArgument(
        request.hasOpenFileId() || (!request.getFileName().isEmpty() && request.hasParentId()),
        "Open request has missing parameters. (request: %s)", request);
    // A request carrying confirmFreezeAndCreateOverlay is refused with NOT_IMPLEMENTED while the
    // opener's freeze-protocol switch is off, before any session is opened.
    if (!FileOpener.freezeProtocolEnabled.get()
        && request.hasConfirmFreezeAndCreateOverlay()) {
      throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED,
          "freeze protocol is not fully implemented yet");
    }
    RequestTrace.logLine("LowLevel:createOrOpen:start");
    // Bit 0x200 forces bit 1 on as well. For example flags 0x200 become 0x201, so readOnly below,
    // which tests 0x201 & 0xb = 1, comes out false.
    int flags = request.getFlags();
    if ((flags & 0x200) != 0) {
      flags |= 1;
    }
    final boolean forceFileCreation = (flags & 0x100) != 0;
    final boolean isExclusive = (flags & 0x200) != 0;
    // readOnly is true only when none of the bits in 0xb are set. For example flags 0 give
    // readOnly true, and flags 0x8 give false.
    final boolean readOnly = ((flags & 0xb) == 0);
    final MRCLOWLEVEL.openResponse.Builder response = MRCLOWLEVEL.openResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext))) {
      rpcContext
          .setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.OPEN,
              session.getTenantIdString(), session.getVolumeUuid()));
      // The request counts as a metadata read only when it neither forces creation nor has bit
      // 0x200 and is read-only. Flags 0 authorize as a read, whereas 0x100 or 0x201 authorize as a
      // write. The requested volume id is taken from the session here rather than from the
      // request.
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, session.getTenantId(), session.getVolumeUuidBytes(), !forceFileCreation && readOnly && !isExclusive,
              session.hasMirroring(), session.getPrivilegedGroups());
      final boolean didCreateFile;
      RequestTrace.logLine("LowLevel:createOrOpen:startTransaction");
      // The by-id path additionally passes the open-by-id mode. Both paths pass the same layout
      // override, placement, snapshot, encryption, mode, umask, attribute, size and atime options,
      // and both write into the same response builder.
      if (request.hasOpenFileId()) {
        didCreateFile = openHandler.createOrOpen(rpcContext.getRequestId(), request.getOpenFileId(), flags,
            authContext, LayoutOverride.fromCredentials(rpcContext.getDelegationCredentials()),
            request.getDoPlacementIfMissing(),
            request.getSnapshotVersion(),
            request.getConfirmFreezeAndCreateOverlay(),
            request.getNoEncryptionKeys(),
            request.getOpenByIdMode(), request.getMode(),
            request.getUmask(), request.getAttributes(),
            request.getEstimatedFileSize(),
            request.getNoAtimeUpdate(), request.getClearSpecialCapabilities(),
            session, response);
      } else {
        didCreateFile = openHandler.createOrOpenInParent(rpcContext.getRequestId(), request.getParentId(),
            request.getFileName(),
            flags, authContext, LayoutOverride.fromCredentials(rpcContext.getDelegationCredentials()),
            request.getDoPlacementIfMissing(),
            request.getSnapshotVersion(),
            request.getConfirmFreezeAndCreateOverlay(),
            request.getNoEncryptionKeys(),
            request.getMode(), request.getUmask(), request.getAttributes(), request.getEstimatedFileSize(),
            request.getNoAtimeUpdate(), request.getClearSpecialCapabilities(), session, response);
      }
      RequestTrace.logLine("LowLevel:createOrOpen:prepareResponse");
      session.commit();
      // The event's file id is read from the stat the opener placed in the response, so it
      // identifies the created file.
      if (changeRecorder.isEnabled()
          && didCreateFile) {
        changeRecorder.publish(new ChangeEvent(ChangeType.CREATE_FILE,
            request.getVolumeUuidBytes(), response.getStat().getFileId(),
            authContext));
      }
      RequestTrace.logLine("LowLevel:createOrOpen:commitTransaction");
    }
  }
  
  @Override
  public void readdir(MRCLOWLEVEL.ReaddirRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    // The limit must be at least 3; a limit of 2 or less is rejected before any session is opened.
    ErrorResponses.checkArgument(request.getLimitDirectoryEntriesCount() > 2,
        "invalid read dir entries limit");
    final MRCLOWLEVEL.ReaddirResponse.Builder response = MRCLOWLEVEL.ReaddirResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext))) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.READDIR,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), true /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      // The snapshot version is validated before it is turned into a log sequence number, so an
      // invalid version fails before the directory is read.
      session.verifyVolumeSnapshotVersion(request.getSnapshotVersion());
      final LogSequenceNumber lsn =
          session.toSnapshotVersion(request.getSnapshotVersion());
      final InodeMetadata openDir = EntryLookups.lookupVersion(session, request.getDirectoryId(),
          request.getSnapshotVersion());
      final MRCLOWLEVEL.StatFilter filter =
          request.hasStatFilter() ? request.getStatFilter() : defaultStatFilter;
      // Each exclusion in the filter is inverted into an include flag. The default filter
      // therefore includes POSIX attributes and the ACL but not xattrs. The directory is passed as
      // a one-element array, and the last argument falls back to the current version when no
      // positive snapshot version was requested.
      DirectoryListing listing = directoryReader.readDirectory(session,
          authContext, LayoutOverride.fromCredentials(rpcContext.getDelegationCredentials()), lsn,
          new InodeMetadata[] {openDir},
          request.getIterationCursor(),
          !filter.getExcludePosixAttrs(), !filter.getExcludeXattrs(),
          !filter.getExcludeAcl(), request.getLimitDirectoryEntriesCount(),
          session.hasMirroring() || relaxedReads,
          request.getSnapshotVersion() > 0 ? request.getSnapshotVersion() : session.getCurrentVersion());
      
      // The listing's cookie becomes the iteration cursor the client sends back in its next
      // readdir.
      response.addAllEntries(listing.getEntries())
          .setIterationCursor(listing.getCookie())
          .setEntryOrder(listing.getEntryOrder());
      session.commit();
    }
  }

  @Override
  public void setXattr(MRCLOWLEVEL.SetXattrRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    final MRCLOWLEVEL.SetXattrResponse.Builder response = MRCLOWLEVEL.SetXattrResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext))) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.SETXATTR,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), false /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      final boolean isFileOpenForWrite;
      final InodeMetadata metadata;
      if (request.getSnapshotVersion() <= 0) {
        isFileOpenForWrite = true;
        metadata = EntryLookups.getLiveEntry(session, request.getFileOrDirectoryId());
      } else {
        metadata = EntryLookups.lookupVersion(session, request.getFileOrDirectoryId(), request.getSnapshotVersion());
        isFileOpenForWrite = request.getSnapshotVersion() == session.getCurrentVersion();
      }
      if (!isFileOpenForWrite || (metadata.getId() == session.getSnapshotsDirectoryId())) {
        AclAccessChecker.throwSnapshotReadOnly();
      }
      // A single clock read is used both for the write and for the response, so the returned ctime
      // equals the one given to the writer.
      final long now = Clock.currentTimeSeconds();
      xattrWriter.setXattr(session, authContext, metadata, request.getName(), 
          request.getValue(), request.getFlags(), now);
      session.updateMetadata(metadata);
      response.setNewCtimeS(now);
      session.commit();
    }
  }      

  @Override
  public void setXattrs(MRCLOWLEVEL.SetXattrsRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    final MRCLOWLEVEL.SetXattrResponse.Builder response = MRCLOWLEVEL.SetXattrResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext))) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.SETXATTR,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), false /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      final boolean isFileOpenForWrite;
      final InodeMetadata metadata;
      if (request.getSnapshotVersion() <= 0) {
        isFileOpenForWrite = true;
        metadata = EntryLookups.getLiveEntry(session, request.getFileOrDirectoryId());
      } else {
        metadata = EntryLookups.lookupVersion(session, request.getFileOrDirectoryId(), request.getSnapshotVersion());
        isFileOpenForWrite = request.getSnapshotVersion() == session.getCurrentVersion();
      }
      if (!isFileOpenForWrite || (metadata.getId() == session.getSnapshotsDirectoryId())) {
        AclAccessChecker.throwSnapshotReadOnly();
      }
      final long now = Clock.currentTimeSeconds();
      // If any setXattr call throws, the loop stops and commit is not reached, so none of the
      // pairs are committed.
      for (MRCLOWLEVEL.XattrKeyValue kv : request.getKeyValueList()) {
        xattrWriter.setXattr(session, authContext, metadata, kv.getNameBytes(), 
            kv.getValue(), kv.getFlags(), now);
      }
      // The entry is written once after all pairs. An empty list still writes the entry and
      // reports a new ctime.
      session.updateMetadata(metadata);
      response.setNewCtimeS(now);
      session.commit();
    }
  }

  @Override
  public void getXattr(MRCLOWLEVEL.GetXattrRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    final MRCLOWLEVEL.GetXattrResponse.Builder response = MRCLOWLEVEL.GetXattrResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpc(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.GETXATTR,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), true /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      final InodeMetadata metadata;
      if (request.getSnapshotVersion() <= 0) {
        metadata = EntryLookups.getVisibleEntry(session, request.getFileOrDirectoryId());
      } else {
        metadata = EntryLookups.lookupVersion(session, request.getFileOrDirectoryId(), request.getSnapshotVersion());
      }
      response.setValue(xattrReader.getSystemAttribute(session, authContext, metadata, request.getName()));
    }
    sendBuilderResponse(rpcContext, response);
  }      

  @Override
  public void listXattr(MRCLOWLEVEL.ListXattrRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    final MRCLOWLEVEL.ListXattrResponse.Builder response = MRCLOWLEVEL.ListXattrResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpc(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.LISTXATTR,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), true /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      final InodeMetadata metadata;
      if (request.getSnapshotVersion() <= 0) {
        metadata = EntryLookups.getVisibleEntry(session, request.getFileOrDirectoryId());
      } else {
        metadata = EntryLookups.lookupVersion(session, request.getFileOrDirectoryId(), request.getSnapshotVersion());
      }
      response.addAllXattrs(xattrLister.listXattrs(session, authContext, metadata, request.getNamesOnly()));
    }
    sendBuilderResponse(rpcContext, response);
  }
  
  @Override
  public void removeXattr(MRCLOWLEVEL.RemoveXattrRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    final MRCLOWLEVEL.SetXattrResponse.Builder response = MRCLOWLEVEL.SetXattrResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext))) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.REMOVEXATTR,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), false /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      // This lookup uses the read path, not lookupForWrite. The read-only check follows it and
      // applies the same rule as setXattr.
      final InodeMetadata metadata;
      if (request.getSnapshotVersion() <= 0) {
        metadata = EntryLookups.getVisibleEntry(session, request.getFileOrDirectoryId());
      } else {
        metadata = EntryLookups.lookupVersion(session, request.getFileOrDirectoryId(), request.getSnapshotVersion());
      }
      final long now = Clock.currentTimeSeconds();
      // Unlike setXattr, a positive snapshot version equal to the current one is writable here,
      // and a version of zero or less is always writable. Older snapshots and the snapshots
      // directory are refused, as elsewhere.
      if ((request.getSnapshotVersion() > 0 && request.getSnapshotVersion() != session.getCurrentVersion())
          || (metadata.getId() == session.getSnapshotsDirectoryId())) {
        AclAccessChecker.throwSnapshotReadOnly();
      }
      xattrWriter.setXattr(session, authContext, metadata, request.getName(),
          ByteString.EMPTY, MRCLOWLEVEL.XATTR_FLAGS.XATTR_FLAGS_REPLACE.getNumber(), now);
      session.updateMetadata(metadata);
      response.setNewCtimeS(now);
      session.commit();
    }
  }
  
  @SneakyThrows
  @Override
  public void lookupEntry(MRCLOWLEVEL.LookupRequest request,
      final RpcContext rpcContext) {
    // Parent ids of 0 or below are rejected before any session is opened.
    ErrorResponses.checkArgument(request.getParentId() > 0,
        "Invalid parentId parameter %d", request.getParentId());

    final MRCLOWLEVEL.GetAttrResponse.Builder response = MRCLOWLEVEL.GetAttrResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpc(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.LOOKUP,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext =
          principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), true /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      session.verifyVolumeSnapshotVersion(request.getSnapshotVersion());
      final InodeMetadata parent =
          EntryLookups.lookupVersion(session, request.getParentId(), request.getSnapshotVersion());
      // Traverse permission on the parent is checked before the name is looked at, so a caller
      // without it gets an error even for "..".
      AclAccessChecker.checkTraverse(parent, authContext);
      
      InodeMetadata foundEntry;
      if (request.getName().equals(dotDotBytes)) {
        // The root directory is its own parent.
        if (request.getParentId() == 1) {
            foundEntry = parent;
        } else {
          foundEntry = EntryLookups.lookupVersion(session, parent.getParentId(), request.getSnapshotVersion());
        }
      } else {
        // In the root of a snapshot, a lookup of the snapshot directory name gives ENOENT; in the
        // live root the name is resolved normally.
        if ((request.getParentId() == 1) && (request.getSnapshotVersion() > 0)
            && request.getName().equals(PathConstants.SNAPSHOT_DIRECTORY_NAME)) {
          throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
              "No .snapshots in a snapshot's root directory");
        }
        // The child lookup passes a null request id, unlike unlink and rmdir, which pass theirs.
        foundEntry = session.getChildFile(request.getParentId(), request.getName(),
            request.getSnapshotVersion() > 0 ? request.getSnapshotVersion() : session.getCurrentVersion(), null);
        // When no plain child matches, the name is tried as a versioned path under the same parent
        // and version.
        if (foundEntry == null) {
          foundEntry = session.getFileByVersionedPath(request.getParentId(), request.getName(), 
            request.getSnapshotVersion() > 0 ? request.getSnapshotVersion() : session.getCurrentVersion());
        }
      }

      final MRCLOWLEVEL.StatFilter filter =
          request.hasStatFilter() ? request.getStatFilter() : defaultStatFilter;
      
      final MRCLOWLEVEL.Stat stat = statHandler.statWithFilter(session, authContext, foundEntry, filter);
      if (stat != null) {
        response.setStat(stat);
      }
    }
    sendBuilderResponse(rpcContext, response);
  }

  /**
   * Byte form of ".." compared against the raw name bytes in lookupEntry.
   */
  private static final ByteString dotDotBytes = ByteString.copyFromUtf8("..");

  @Override
  public void forgetEntry(MRCLOWLEVEL.ForgetRequest request,
      final RpcContext rpcContext)
      throws RetryableException, ErrorResponseException {
    // Parent ids and names are paired by index, so their counts must be equal.
    ErrorResponses.checkArgument(request.getNameCount() == request.getParentIdCount(),
        "Parents and names must be pairs");

    final MRCLOWLEVEL.ForgetResponse.Builder response = MRCLOWLEVEL.ForgetResponse.newBuilder();
    // Opened without try-with-resources because on the remote-deletion path the session is passed
    // to callbacks that may run after this method returns. Every early exit below closes it
    // explicitly.
    final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext));
    rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.FORGET,
          session.getTenantIdString(), session.getVolumeUuid()));
    List<ForgottenFile> filesToForget;
    try {
      List<InodeMetadata> forgettableFiles = new ArrayList<>();
      for (long fileId : request.getFileOrDirectoryIdList()) {
        // Id 0 is skipped without a lookup.
        if (fileId == 0) {
          continue;
        }
        InodeMetadata metadata;
        try {
          metadata = EntryLookups.getExistingEntry(session, fileId); } 
        catch (Exception e) {
          // ERRNO-type errors, such as an ID that no longer exists, skip the ID. Any other error
          // aborts the whole request. (The lookup throws ErrorResponseException undeclared.)
          if (e instanceof ErrorResponseException
              && ((ErrorResponseException) e).getErrorType() == RPC.ErrorType.ERRNO) {
            continue;
          }
          throw e;
        }

        // Directories and files that still have links are never forgotten; only unlinked
        // non-directory entries reach forgetAll.
        if ((metadata.getFileType() == FileType.DIRECTORY)
            || !metadata.hasNoLinks()) {
          continue;
        }
        forgettableFiles.add(metadata);
      }
      filesToForget = forgetHandler.forgetAll(session, forgettableFiles);
      // The paired deletes run after forgetAll and inside the same error handling, so a failure in
      // either closes the session and rethrows without committing.
      for (int i = 0; i < request.getParentIdCount(); i++) {      
        session.deleteIfMarkedDeleted(request.getParentId(i), request.getName(i));
      }
    } catch (Exception e) {
      session.close();
      throw e;
    } 
    // With nothing to forget, the pair deletes are committed and the session closed here. The
    // response then goes through the RpcResponseCallback given when the session was opened.
    if (filesToForget.isEmpty()) {
      session.commit();
      session.close();
      return;
    }
    
    // The fan-in counts one signal per forgotten file and then runs CloseFileCallback with this
    // service, the session and the RPC context. For example three files need three signals.
    FanInCallback applyMetadataCtx =
        new FanInCallback(filesToForget.size(), new CloseFileCallback(this, session, rpcContext)); 
    for (ForgottenFile file : filesToForget) {
      // A file with a descriptor needs no remote work: its descriptor goes into the response and
      // its signal is sent at once.
      if (file.hasDescriptor()) {
        assert !file.hasRemoteStub();
        response.addFileStorageDescriptor(file.getDescriptor());
        applyMetadataCtx.onSuccess(null);
      } else if (file.hasRemoteStub()) {
        externalStorageManager.deleteRemoteFile(
            file.getRemoteStub(),
            file.getExternalStorageLocation(),
            new ApplyMetadataCallback(this, file, session, applyMetadataCtx));
      }
    }
  }

  @Override
  public void access(MRCLOWLEVEL.AccessRequest request,
      final RpcContext rpcContext) throws ErrorResponseException {
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpc(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.ACCESS,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), true /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      final boolean isFileOpenForWrite;
      final InodeMetadata updatedFileMetadata;
      if (request.getSnapshotVersion() <= 0) {
        updatedFileMetadata = EntryLookups.getVisibleEntry(session, request.getFileOrDirectoryId());
        // For a live entry, writability comes from its immutable flag. For a snapshot, it requires
        // the current version, as in setAttr.
        isFileOpenForWrite = !updatedFileMetadata.getImmutable();
      } else {
        updatedFileMetadata = EntryLookups.lookupVersion(session, request.getFileOrDirectoryId(),
            request.getSnapshotVersion());
        isFileOpenForWrite = request.getSnapshotVersion() == session.getCurrentVersion();
      }
      // Flags 0 perform no check beyond authorization and the lookup. Bit 4 checks mask 1, bit 2
      // checks mask 2 and bit 1 checks mask 32, each first checking that the entry is writable
      // when it is not. For example flags 6 check mask 1 and then mask 2.
      if (request.getFlags() != 0) {
        // Each requested access flag is checked against its permission mask.
        if ((request.getFlags() & 4) != 0) {
          if (!isFileOpenForWrite || (updatedFileMetadata.getId() == session.getSnapshotsDirectoryId())) {
            AclAccessChecker.checkSnapshotWritable(1);
          }
          AclAccessChecker.checkAccess(updatedFileMetadata, authContext, 1);
        }
        if ((request.getFlags() & 2) != 0) {
          if (!isFileOpenForWrite || (updatedFileMetadata.getId() == session.getSnapshotsDirectoryId())) {
            AclAccessChecker.checkSnapshotWritable(2);
          }
          AclAccessChecker.checkAccess(updatedFileMetadata, authContext, 2);
        }
        if ((request.getFlags() & 1) != 0) {
          if (!isFileOpenForWrite || (updatedFileMetadata.getId() == session.getSnapshotsDirectoryId())) {
            AclAccessChecker.checkSnapshotWritable(32);
          }
          AclAccessChecker.checkAccess(updatedFileMetadata, authContext, 32);
        }
        // Bit 8 checks the parent instead: the parent must be writable, and the remove-entries
        // check receives the parent and the entry together.
        if ((request.getFlags() & 8) != 0) {
          final InodeMetadata parent =
              EntryLookups.lookupVersion(session, updatedFileMetadata.getParentId(), request.getSnapshotVersion());
          if (!isFileOpenForWrite || (parent.getId() == session.getSnapshotsDirectoryId())) {
            AclAccessChecker.throwSnapshotReadOnly();
          }
          AclAccessChecker.checkRemoveEntries(new InodeMetadata[] {parent, updatedFileMetadata}, authContext);
        } 
      }
    }
    // Sent only after the session closes. A failed check throws before this point, so no success
    // response follows it.
    sendResponse(rpcContext, MRCLOWLEVEL.AccessResponse.getDefaultInstance());
  }

  @Override
  public void setAcl(MRCLOWLEVEL.SetAclRequest request,
      final RpcContext rpcContext) throws ErrorResponseException {
    final MRCLOWLEVEL.SetAclResponse.Builder response = MRCLOWLEVEL.SetAclResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpcWithCallback(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
        new RpcResponseCallback(response, rpcContext))) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.SETACL,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), false /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      
      final boolean isFileOpenForWrite;
      final InodeMetadata updatedFileMetadata;
      if (request.getSnapshotVersion() <= 0) {
        isFileOpenForWrite = true;
        updatedFileMetadata = EntryLookups.getLiveEntry(session, request.getFileOrDirectoryId());
      } else {
        updatedFileMetadata = EntryLookups.lookupVersion(session, request.getFileOrDirectoryId(),
            request.getSnapshotVersion());
        isFileOpenForWrite = request.getSnapshotVersion() == session.getCurrentVersion();
      }
      if (!isFileOpenForWrite || (updatedFileMetadata.getId() == session.getSnapshotsDirectoryId())) {
        AclAccessChecker.throwSnapshotReadOnly();
      }
      // The ACL is applied when no update id is stored or the stored id belongs to another
      // request. The same request id skips both the write and the id update.
      if ((updatedFileMetadata.getLastMetadataUpdateRpcId() == null)
          || (rpcContext.getRequestId() != updatedFileMetadata.getLastMetadataUpdateRpcId())) {
        aclWriter.setAcl(session, authContext, updatedFileMetadata, request.getAcl());
        updatedFileMetadata.setLastMetadataUpdateRpcId(rpcContext.getRequestId());
        session.updateMetadata(updatedFileMetadata);
      }
      session.commit();
    }
  }

  @Override
  public void getAcl(MRCLOWLEVEL.GetAclRequest request, final RpcContext rpcContext)
      throws ErrorResponseException {
    final MRCLOWLEVEL.GetAttrResponse.Builder response = MRCLOWLEVEL.GetAttrResponse.newBuilder();
    try (final AccessSession session = volumeStore.openOnlineVolumeForRpc(rpcContext,
        request.getVolumeUuidBytes(), IsolationMode.NON_ISOLATED)) {
      final ByteString actualVolumeUUID = session.getTenantId();
      rpcContext.setCallback(OperationMetrics.getInstance().createOperation(MetadataOperation.GETACL,
          session.getTenantIdString(), session.getVolumeUuid()));
      final AuthContext authContext = principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, actualVolumeUUID, request.getVolumeUuidBytes(), true /* isMetadataRead */,
              session.hasMirroring(), session.getPrivilegedGroups());
      final InodeMetadata metadata;
      if (request.getSnapshotVersion() <= 0) {
        metadata = EntryLookups.getVisibleEntry(session, request.getFileOrDirectoryId());
      } else {
        metadata = EntryLookups.lookupVersion(session, request.getFileOrDirectoryId(), request.getSnapshotVersion());
      }
      final MRCLOWLEVEL.Stat stat = statHandler.stat(session, authContext, metadata);
      if (stat != null) {
        response.setStat(stat);
      }
    }
    sendBuilderResponse(rpcContext, response);
  }

  @Override
  @SneakyThrows
  public void queryVolume(MRCLOWLEVEL.QueryVolumeRequest request,
      RpcContext rpcContext) {
    final MRCLOWLEVEL.QueryVolumeResponse.Builder response = MRCLOWLEVEL.QueryVolumeResponse.newBuilder();
    final ByteString volumeUuid = request.getVolumeUuidBytes();
    LuceneIndexer luceneIndex = volumeStore.getDeviceManager().getVolume(volumeUuid).getMirrorSettings();
    // Without an indexer the client receives an ENTITY_NOT_FOUND error response and the search is
    // skipped.
    if (luceneIndex == null) {
      rpcContext.sendErrorResponse(RPC.RPCHeader.ErrorResponse
          .newBuilder()
          .setErrorType(RPC.ErrorType.ENTITY_NOT_FOUND)
          .setErrorMessage("Lucene indexing is disabled.")
          .build());
      return;
    }
    luceneIndex.search(request.getQueryString(), 100);
    sendBuilderResponse(rpcContext, response);
  }

  @SneakyThrows
  @Override
  public void whoAmI(MRCLOWLEVEL.WhoAmIRequest request,
      RpcContext rpcContext) {
    try (final AccessSession session = volumeStore.openOnlineVolume(request.getVolumeUuidBytes(),
        IsolationMode.NON_ISOLATED)) {
      // The tenant used for authorization comes from the volume's tenant domain rather than from
      // the session.
      final ByteString tenantUUID = volumeStore.getTenantDomain(request.getVolumeUuidBytes());
      final AuthContext authContext =
          principalResolver.authorize(rpcContext.getClientIdentity(), rpcContext, tenantUUID, request.getVolumeUuidBytes(), true,
              session.hasMirroring(), session.getPrivilegedGroups());
      final MRCLOWLEVEL.WhoAmIResponse.Builder response = MRCLOWLEVEL.WhoAmIResponse.newBuilder();
      response.setUsernameBytes(authContext.getUsername());
      for (ByteString groupname : authContext.getGroups()) {
        response.addGroupBytes(groupname);
      }
      for (ByteString tenant : authContext.getTenants()) {
        response.addMemberOfTenantIdBytes(tenant);
      }
      
      response.setIsPrivileged(authContext.isPrivileged());
      // True when the caller's AuthContext does not allow the volume's tenant domain.
      response.setForeignTenantAccess(!authContext.allowsTenant(tenantUUID));
      // Each known authentication source maps to the proto value of the same name; any other
      // source is reported as UNKNOWN.
      switch (authContext.getSource()) {
        case CERTIFICATE:
          response.setAuthenticationSource(
              MRCLOWLEVEL.WhoAmIResponse.AuthenticationSource.CERTIFICATE);
          break;
        case TENANT_IP:
          response.setAuthenticationSource(
              MRCLOWLEVEL.WhoAmIResponse.AuthenticationSource.TENANT_IP);
          break;
        case VOLUME_IP:
          response.setAuthenticationSource(
              MRCLOWLEVEL.WhoAmIResponse.AuthenticationSource.VOLUME_IP);
          break;
        case TRUSTED_SERVICE:
          response.setAuthenticationSource(
              MRCLOWLEVEL.WhoAmIResponse.AuthenticationSource.TRUSTED_SERVICE);
          break;
        case ACCESS_KEY:
          response.setAuthenticationSource(
              MRCLOWLEVEL.WhoAmIResponse.AuthenticationSource.ACCESS_KEY);
          break;
        default:
          response.setAuthenticationSource(
              MRCLOWLEVEL.WhoAmIResponse.AuthenticationSource.UNKNOWN);
          break;
      }
      sendBuilderResponse(rpcContext, response);        
    }
  }

  /**
   * Builds the message from the builder and sends it through sendResponse, so build failures
   * surface before sending.
   */
  private void sendBuilderResponse(RpcContext rpcContext,
      Message.Builder response) {
    sendResponse(rpcContext, response.build());
  }

  /**
   * Sends with a null second argument. Any Throwable from sending is logged at error level and
   * swallowed, so a handler never fails after its work is done just because the reply could not be
   * sent.
   */
  private void sendResponse(RpcContext rpcContext, Message response) {
    try {
      rpcContext.sendResponse(response, null);
    } catch (Throwable e) {
      Logging.logError(Logging.LEVEL_ERROR, this, e);
    }
  }
}
