package com.peldavik.copyfiles;

import com.peldavik.proto.RPC;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.LruCache;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.NamedFileRef;
import com.peldavik.metrics.Metric;
import com.peldavik.util.ByteStrings;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps (and drives the creation of the mapping) of source to destination directories.
 *
 * It also handles waiting for pending mappings which are being created and which this mapping
 * depends on.
 */
public class DirectoryMapper {
  /** Capacity of the source to destination mapping cache. */
  private static final IntegerConstant lruCacheSize =
      new IntegerConstant("maintenance.directoryMapper.lruCacheSize", 100000);

  /**
   * Counted once for each destination directory recorded in putMapping, whether it was newly
   * created or not.
   */
  private static final Metric totalMappedDirectories =
      new Metric("maintenance/directory_mapper/total_mapped_directories", NO_UNIT,
          "Total number of directories mapped to (and possibly created at) the destination");

  private static final Metric totalSkippedDirectories =
      new Metric("maintenance/directory_mapper/total_skipped_directories", NO_UNIT,
          "Total number of directories that were skipped as they are located in a tmp copy "
              + "directory");

  private static final Metric totalSkippedFiles =
      new Metric("maintenance/directory_mapper/total_skipped_files", NO_UNIT,
          "Total number of files that were skipped as they are located in a tmp copy directory");

  private static final Metric inFlightMappings =
      new Metric("maintenance/directory_mapper/in_flight_mappings", NO_UNIT,
          "Number of directories currently being mapped");

  /**
   * A gauge set from the backlog size when an entry is added, and lowered by one as each waiting
   * request is completed.
   */
  private static final Metric backloggedRequests =
      new Metric("maintenance/directory_mapper/backlogged_requests", NO_UNIT,
          "Number of backlogged requests due to in-flight directory mappings");

  final String volumeName;
  final MaintenanceTaskExecutor destinationResolver;
  private final CopyLocationService taskQueue;
  final CopyOperations copyOperations;
  private final ByteString destinationPrefix;

  /**
   * Mapping between source directory IDs and destination directory IDs.
   */
  private final Map<Long, Long> sourceToDestinationMap;

  /**
   * Source directories that are locked tmp copy directories; entries within them are skipped.
   */
  final Set<Long> tmpCopyDirectoryIds;

  /**
   * Source IDs for which we are waiting for their corresponding destination directory
   * to exist.
   */
  private final Set<Long> inFlightDirectoryIds;

  /** Requests waiting for an in-flight mapping, keyed by the source parent ID. */
  private final Multimap<Long, PendingDirectoryMapping> backlogByParent;

  final boolean keepMetadata;

  /**
   * This is the ultimate file ref we attach the source path to on the destination volume.
   */
  long rootDirectoryId;

  public DirectoryMapper(String volumeName,
      MaintenanceTaskExecutor destinationResolver, CopyLocationService taskQueue,
      CopyOperations copyOperations, boolean keepMetadata,
      ByteString destinationPrefix) {
    this.volumeName = volumeName;
    this.destinationResolver = destinationResolver;
    this.taskQueue = taskQueue;
    this.copyOperations = copyOperations;
    this.keepMetadata = keepMetadata;
    this.destinationPrefix = withTrailingSlash(destinationPrefix);

    // The LRU cache bounds memory, so an evicted source directory is mapped again (looked up and
    // created again) on its next use. Only this map is synchronized; the sets and the backlog are
    // not.
    this.sourceToDestinationMap = Collections.synchronizedMap(new LruCache(lruCacheSize.get()));
    this.tmpCopyDirectoryIds = new HashSet<>();
    this.inFlightDirectoryIds = new HashSet<>();
    this.backlogByParent = ArrayListMultimap.create();
    // -1 marks the mapper as not initialized; mapDirectoryEntry asserts it is positive.
    this.rootDirectoryId = -1L;
  }

  /**
   * For example "a/b" becomes "a/b/", "a/b/" stays as it is, and an empty or null prefix stays
   * empty.
   */
  private static ByteString withTrailingSlash(ByteString destinationPrefix) {
    if (ByteStrings.isNullOrEmpty(destinationPrefix)) {
      return ByteString.EMPTY;
    } else {
      return destinationPrefix.endsWith(PathConstants.SEPARATOR) ? destinationPrefix :
          destinationPrefix.concat(PathConstants.SEPARATOR);
    }
  }

  /** Resolve the root directory.
   *
   * This method must be called before any of the mapXYZ() methods.
   */
  public void resolveRootDirectory(Callback callback) {
    // Without a prefix, copies go directly under the destination root, file ID 1.
    if (ByteStrings.isNullOrEmpty(destinationPrefix)) {
      this.rootDirectoryId = 1L;
      callback.onSuccess(null);
    } else {
      copyOperations.lookupRootDirectory(destinationPrefix, null,
          new RootDirectoryCallback(this, callback));
    }
  }

  /**
   * Maps the parent of a source entry to the destination and calls back with the destination
   * parent ID.
   */
  public void mapEntry(FileInfo entry, Callback<Long, Object> callback) {
    mapDirectoryEntry(entry, new ParentResolveCallback(this, callback, entry));
  }

  /**
   * Requests the completion, i.e. mapping, of the parent directory of the given source entry.
   *
   * Calls {@link Callback#onSuccess(Object)} if the directory is mapped, otherwise
   * {@link Callback#onFailure(Object)} will be called with instance of {@link MappingFailure}.
   */
  public void mapDirectoryEntry(FileInfo entry, Callback<Void, Object> callback) {
    // The order of checks matters: an existing mapping wins, then locked directories, then files
    // inside tmp copy directories, and only then in-flight deduplication.
    assert rootDirectoryId > 0 : "Missing initialization.";
    long parentId = entry.getParentId();

    assert entry.getStorageInfo() != FileType.DIRECTORY
        || !tmpCopyDirectoryIds.contains(parentId) : "Unexpected directory in tmp copy directory.";

    if (hasMapping(parentId)) {
      callback.onSuccess(null);
      return;
    }

    // A locked entry is recorded so that files under it are skipped later; the entry itself is
    // also reported as skipped.
    if (entry.isLocked()) {
      tmpCopyDirectoryIds.add(entry.getFileId());
      totalSkippedDirectories.add(volumeName, 1);
      callback.onFailure(new MappingSkipped());
      return;
    }

    if (entry.getStorageInfo() == FileType.FILE && tmpCopyDirectoryIds.contains(parentId)) {
      totalSkippedFiles.add(volumeName, 1);
      callback.onFailure(new MappingSkipped());
      return;
    }

    // Only one lookup runs for each parent; later requests for the same parent wait in the backlog
    // until finishMapping completes them.
    if (inFlightDirectoryIds.contains(parentId)) {
      PendingDirectoryMapping pending = new PendingDirectoryMapping(entry, callback);
      backlogByParent.put(parentId, pending);
      backloggedRequests.set(volumeName, backlogByParent.size());
    } else {
      inFlightDirectoryIds.add(parentId);
      inFlightMappings.set(volumeName, inFlightDirectoryIds.size());
      mapSourceDirectory(parentId, callback);
    }
  }

  /** Completes the mapping of a source directory and all requests waiting for it. */
  final void finishMapping(long sourceDirectoryId, MappingFailure failure,
      Callback<Void, Object> callback) {
    // The ID is removed from in-flight before any callback runs, so a re-entrant request from a
    // callback starts a new mapping instead of waiting forever.
    inFlightDirectoryIds.remove(sourceDirectoryId);
    inFlightMappings.set(volumeName, inFlightDirectoryIds.size());

    if (failure != null) {
      if (failure instanceof MappingSkipped) {
        totalSkippedDirectories.add(volumeName, 1);
      }
      callback.onFailure(failure);
    } else {
      callback.onSuccess(null);
    }

    // Waiting requests get the same outcome as the first request, and skips are counted per entry
    // type.
    for (PendingDirectoryMapping pending : backlogByParent.get(sourceDirectoryId)) {
      if (failure != null) {
        if (failure instanceof MappingSkipped) {
          if (pending.entry.getStorageInfo() == FileType.DIRECTORY) {
            totalSkippedDirectories.add(volumeName, 1);
          } else {
            totalSkippedFiles.add(volumeName, 1);
          }
        }
        pending.callback.onFailure(failure);
      } else {
        pending.callback.onSuccess(null);
      }
      backloggedRequests.decrement(volumeName);
    }
    // The backlog entries are removed only after the loop; a callback that adds to this parent's
    // backlog would change the list while it is being iterated.
    backlogByParent.removeAll(sourceDirectoryId);
  }

  private void mapSourceDirectory(long sourceDirectoryId, Callback<Void, Object> callback) {
    assert sourceDirectoryId >= 1L
        : "Invalid sourceDirectoryId: " + sourceDirectoryId;

    Callback<NamedFileRef, Object> queued = destinationResolver
        .wrapCallback(volumeName, newMappingCallback(sourceDirectoryId, callback));
    // With a null result from wrapCallback, neither the callback nor the backlog is ever
    // completed, and the ID stays in flight.
    if (queued == null) {
      // No wrapped callback: the mapping is abandoned without calling back.
      return;
    }

    this.taskQueue.copyFileById(sourceDirectoryId, queued);
  }

  private Callback<NamedFileRef, Object> newMappingCallback(long sourceDirectoryId,
      Callback<Void, Object> callback) {
    return new SourcePathCallback(this, callback, sourceDirectoryId);
  }

  long getDestinationId(long sourceDirectoryId) {
    assert sourceDirectoryId > 0 : "Invalid sourceDirectoryId: " + sourceDirectoryId;
    assert hasMapping(sourceDirectoryId)
        : "Missing mapping for " + sourceDirectoryId + ": " + sourceToDestinationMap.toString();
    // Source ID 1 is the source root and is never stored; it maps to the resolved destination
    // root.
    if (sourceDirectoryId > 1L) {
      return sourceToDestinationMap.get(sourceDirectoryId);
    }

    return rootDirectoryId;
  }

  void putMapping(long sourceDirectoryId, long destinationDirectoryId) {
    // The root is excluded on both sides, since it is handled by rootDirectoryId rather than by
    // the map.
    assert sourceDirectoryId > 1L
        : "Invalid sourceDirectoryId: " + sourceDirectoryId;
    assert destinationDirectoryId > 1L
        : "Invalid destinationDirectoryId: " + destinationDirectoryId;

    totalMappedDirectories.add(volumeName, 1);
    sourceToDestinationMap.put(sourceDirectoryId, destinationDirectoryId);
  }

  /**
   * Returns true if the {@code}sourceDirectoryId{@code} has been mapped to destination, i.e.
   * created.
   */
  boolean hasMapping(long sourceDirectoryId) {
    assert sourceDirectoryId > 0 : "Invalid sourceDirectoryId: " + sourceDirectoryId;

    if (sourceToDestinationMap.containsKey(sourceDirectoryId)) {
      return true;
    }

    // The root directory is always mapped.
    return sourceDirectoryId == 1L;
  }

}
