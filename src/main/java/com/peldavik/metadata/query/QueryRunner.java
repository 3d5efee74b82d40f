/*
 * Serves metadata query RPCs for a volume. runQuery resolves the caller's authorization, picks an
 * entry lister from the requested index and an entry visitor from the requested processor, and
 * narrows the filter through the visitor, the shared FilterRewriter and the lister. It then lists
 * one batch of entries through the visitor and builds a response with the results, continuation
 * cursor and progress. Each query is also recorded in the static activity log, which
 * startPeriodicReporting exports on a fixed delay.
 */
package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.authorization.Permission;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.health.ActivityLog;
import com.peldavik.metadata.access.AccessOrigin;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.proto.MRCQUERYRUNNER.QueryFilter;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProgress;
import com.peldavik.proto.MRCQUERYRUNNER.QueryRequest;
import com.peldavik.proto.MRCQUERYRUNNER.QueryResponse;
import com.peldavik.proto.MRCQUERYRUNNERServiceSkeleton;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;
import lombok.SneakyThrows;

import java.util.Collections;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This service allows remote querying of the MRC metadata database.
 */
public class QueryRunner extends MRCQUERYRUNNERServiceSkeleton {

  // Private state

  private final VolumeManager metadataStore;
  private final AccessControl authorization;
  /**
   * Created once per runner from the volume manager and shared by all queries; it performs the
   * second of the three filter rewrites.
   */
  private final FilterRewriter queryCache;
  private final ServerContext serviceIdentity;

  public QueryRunner(VolumeManager metadataStore, AccessControl authorization,
      ServerContext serviceIdentity) {
    this.metadataStore = metadataStore;
    this.authorization = authorization;
    this.serviceIdentity = serviceIdentity;
    this.queryCache = new FilterRewriter(metadataStore);
  }

  /**
   * Shared by all runners; records the volume, caller, visited count and time of each query.
   */
  static final ActivityLog activityMetric = new ActivityLog("/query/activity", "query");

  // Lifecycle

  public void startPeriodicReporting(ScheduledExecutorService scheduledExecutor) {
    // Reporting starts after one export interval and then repeats with that delay between runs.
    scheduledExecutor.scheduleWithFixedDelay(
        new ReportingTask(this),
        ActivityLog.EXPORT_EVERY.getInMs(),
        ActivityLog.EXPORT_EVERY.getInMs(),
        TimeUnit.MILLISECONDS
    );
  }

  // Service handler

  /**
   * Runs the query over the index selected in the request and sends the results.
   *
   * @param qreq this is the query to execute
   * @param rpcContext this is the request parameters
   */
  @Override
  @SneakyThrows
  @SuppressWarnings("resource")
  public void runQuery(QueryRequest qreq, RpcContext rpcContext) {
    // A null AuthContext means the caller holds QUERY_METADATA_ALL and is unrestricted; otherwise
    // it carries the caller's user, groups and tenant.
    final AuthContext authContext = resolveFilter(qreq, rpcContext);

    final EntryLister entryIterator;
    final boolean isSearch;
    switch (qreq.getIndex()) {
      case DIRECTORY_TREE_INDEX:
        entryIterator = new DirectoryLister(metadataStore, authContext);
        isSearch = true;
        break;

      // The error index is not a search, so the license check below does not apply to it.
      case FILE_ERROR_INDEX:
        entryIterator = new ErrorFileLister(metadataStore);
        isSearch = false;
        break;

      case FILE_ID_INDEX:
        // Check if the caller can iterate all files, otherwise reject the call.
        ErrorResponses.checkAccess(
          authContext == null,
          "Unpriviledged users may not iterate all files");

        // Reached only when authContext is null, that is, for callers allowed to query all
        // metadata of the tenant.
        entryIterator = new ScanEngine(metadataStore);
        isSearch = true;
        break;

      case DYNAMIC_FILE_METADATA_INDEX:
        // Check if the caller can iterate all files, otherwise reject the call.
        ErrorResponses.checkAccess(
          authContext == null,
          "Unpriviledged users may not iterate all files");

        entryIterator = new FileMetadataLister(metadataStore);
        isSearch = true;
        break;

      default:
        throw new ErrorResponseException(ErrorType.NOT_IMPLEMENTED,
          "Not implemented: iterator for %s, update metadata services", qreq.getIndex());
    }

    // The license check comes after lister selection, so permission errors on the full-scan
    // indexes are raised first.
    if (isSearch && !FeatureConstants.FEATURE_QUERY_ENGINE.isEnabled()) {
      throw new PBRPCException(ErrorType.ACCESS_DENIED,
          "The File Query Engine is not enabled for the configured license");
    }

    PathResolver pathResolver = new PathResolver();
    PropertyResolver resolver = new PropertyResolver(pathResolver);

    // Process the user query.
    EntryVisitor visitor;
    QueryFilter filter = qreq.getQueryFilter();
    switch (qreq.getQueryProcessor().getBuiltinProcessor()) {
      case FILEMETADATA_TO_FILE_TABLE:
        visitor = new TableRowCollector(resolver,
            qreq.getQueryProcessor().getSelectPropertyList(),
            qreq.getQueryProcessor().getSelectPropertyNameList());
        break;

      case FILEMETADATA_TO_FILE_GROUP_AGGREGATES:
        visitor = new GroupAggregateProcessor(
            resolver,
            qreq.getQueryProcessor().getSelectPropertyList(),
            qreq.getQueryProcessor().getSelectPropertyNameList(),
            qreq.getQueryProcessor().getAggregationFunctionNameList()
        );
        break;

      case FILEMETADATA_TO_FILEINDEXER_DATACUBE:
        visitor = new FileIndexerDatacubeProcessor();
        break;

      default:
        throw new ErrorResponseException(ErrorType.NOT_IMPLEMENTED,
          "Processor %s not implemented, update metadata services", qreq.getQueryProcessor());
    }

    // Filter rewrites run in a fixed order: the visitor's own predicate, then the volume-specific
    // rewrite, then the lister's adjustment; the result may be null.
    filter = visitor.applyFilter(filter);

    filter = entryIterator.rewriteFilter(queryCache.applyFilter(qreq.getVolumeUuidBytes(), filter));

    // Execute and collect results (may use short-circuiting)
    long start = Clock.nanoTime();

    QueryResponse.Builder result = QueryResponse.newBuilder();
    long processedCount = 0;

    // A null filter skips listing entirely, and the visitor writes its empty results.
    if (filter != null) {
      // iterate over all file metadata entries
      EntryFilter entryFilter = new EntryFilter(filter, resolver);
      var cursor = entryIterator.listEntries(visitor, entryFilter,
          qreq.getVolumeUuidBytes(), qreq.getBatchSize(), qreq.getContinuationCursor());
      // The visited count comes from the lister's batch page and is added to the visitor's own
      // count below.
      processedCount = cursor.visitedCount;

      // Set the results of the query
      visitor.writeTo(result);

      // A cursor is set only when the lister returned one to continue from.
      if (cursor.continuationCursor != null) {
        result.setContinuationCursor(cursor.continuationCursor);
      }
    } else {
      visitor.writeTo(result);
    }

    result.setServiceUuid(serviceIdentity.toString());

    // Counted after the batch and reported as the total estimate in the progress.
    long fileMetadataEntryCount = entryIterator.countEntries(qreq.getVolumeUuidBytes());
    long visitedEntryCount = visitor.getProcessedCount() + processedCount;
    // Elapsed time in microseconds, later turned into milliseconds by integer division: 2,500,000
    // ns gives 2500 µs and then 2 ms.
    long processingTimeMicros = (Clock.nanoTime() - start) / 1000;

    QueryProgress.Builder queryProgress = QueryProgress.newBuilder()
        .setTotalItemsEstimate(fileMetadataEntryCount)
        .setBatchProcessingTimeMillis(processingTimeMicros / 1000)
        .setBatchItemsVisited(visitedEntryCount);

    result.setQueryProgress(queryProgress);

    // Record stats about this query; the user name is also reported as group and client address.
    AuthorizedPrincipal upp = authorization.authorize(rpcContext);
    String userName = upp.getUserNameBytes().toStringUtf8();
    String groupName = upp.getUserNameBytes().toStringUtf8();
    String clientAddress = upp.getUserNameBytes().toStringUtf8();
    activityMetric.record(qreq.getVolumeUuid(), userName, groupName, clientAddress,
        visitedEntryCount, processingTimeMicros);

    // Return the results.
    rpcContext.sendResponse(result.build(), null);
  }

  // Internal

  private AuthContext resolveFilter(QueryRequest qreq, RpcContext rpcContext) {
    AuthorizedPrincipal upp = authorization.authorize(rpcContext);
    ByteString tenantId = metadataStore.getTenantDomain(qreq.getVolumeUuidBytes());

    // Permissions are checked against the tenant domain of the requested volume.
    if (upp.hasPermission(Permission.QUERY_METADATA_ALL, tenantId)) {
      return null;
    }

    // Without full access, the caller must hold the POSIX-access-controlled query permission on
    // that tenant.
    upp.checkPermission(
        Permission.QUERY_METADATA_WITH_POSIX_ACCESS_CONTROL, tenantId);

    // The volume handle is closed again by try-with-resources before the context is returned.
    try (var handle = metadataStore.openOnlineVolumeForRpc(
            rpcContext, qreq.getVolumeUuidBytes(), IsolationMode.NON_ISOLATED)) {

      RPC.UserCredentials.Builder userCreds = rpcContext.getDelegationCredentials().toBuilder();
      for (ByteString gid : upp.getGroups()) {
        userCreds.addGroupsBytes(gid);
      }

      // The returned context carries the caller's name and groups, the tenant as its only domain,
      // and the API origin.
      return new AuthContext(upp.getUserNameBytes(),
          upp.getGroups(), Collections.singletonList(tenantId), null, false,
          AccessOrigin.API);
    }
  }
}
