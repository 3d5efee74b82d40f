package com.peldavik.metadata.query;

import com.peldavik.proto.Metrics;
import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.LruCache;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metrics.Counter;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Resolves paths */
class PathResolver {
  /**
   * The maximum number of path components used by the query engine for calculating full
   * paths.
   */
  static final IntegerConstant COMPONENT_COUNT_LIMIT =
      new IntegerConstant("queryengine.pathComponentCountLimit", 512);

  private static final IntegerConstant PATH_CACHE_SIZE =
      new IntegerConstant("queryengine.pathCacheSize", 1024);

  private static final Counter PATH_LIMIT_EXCEEDED_METRIC =
      new Counter(
          "/query_engine/path_component_count_limit_exceeded",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Total number of times a path could not be resolved by the query engine, "
              + "because the path component limit was reached.");

  /**
   * Marker results are compared by reference further down, so these exact instances must be
   * returned and cached.
   */
  private static final ByteString DELETED_PATH = ByteString.copyFromUtf8("<deleted>");
  private static final ByteString IN_SNAPSHOT_PATH = ByteString.copyFromUtf8("<in snapshot>");
  private static final ByteString PATH_TOO_LONG_PATH = ByteString.copyFromUtf8("<path_to_long>");

  /**
   * The cache maps a directory id to its full path without a leading separator, or to one of the
   * marker paths below.
   */
  private final LruCache pathCache = new LruCache(PATH_CACHE_SIZE.get());
  long lookupCount;

  PathResolver() {}

  /**
   * Get path of file specified in cursor
   *
   * @param snapshots Session used to look up files and their snapshot state.
   * @param cursor Cursor to file for which the path is needed.
   * @return full path
   */
  ByteString getPath(AccessSession snapshots, InodeMetadata cursor) {
    return resolvePath(snapshots, cursor, true);
  }

  /**
   * Get path of parent of the file specified in cursor.
   *
   * @param snapshots Session used to look up files and their snapshot state.
   * @param cursor Cursor to file for which the path is needed.
   * @return full path
   */
  ByteString getParentPath(AccessSession snapshots, InodeMetadata cursor) {
    return resolvePath(snapshots, cursor, false);
  }

  /**
   * Get path of file specified in cursor
   *
   * @param snapshots Session used to look up files and their snapshot state.
   * @param cursor Cursor to file for which the path is needed.
   * @param includeLastComponent Is last component included?
   * @return full path
   */
  private ByteString resolvePath(
      AccessSession snapshots, InodeMetadata cursor, boolean includeLastComponent) {
    // A file deleted at some snapshot version gets a marker instead of a path, depending on
    // whether snapshots still hold it.
    if (cursor.getDeletedAtSnapshotVersion() > 0) {
      if (!snapshots.isVisibleInSnapshots(cursor)) {
        return DELETED_PATH;
      }
      return IN_SNAPSHOT_PATH;
    }
    List<PathComponent> missing = Collections.emptyList();
    ByteString currentPath = ByteString.EMPTY;
    // Resolution starts at the parent; the file's own name is appended only at the end.
    long currentFileId = cursor.getParentId();
    // Handle directories under root and root directory
    if (currentFileId == 0) {
      // A parent id of 0 only occurs for the root directory, whose path is empty.
      assert cursor.getId() == 1 : "expected root directory";
      return ByteString.EMPTY;
    } else if (currentFileId == 1) {
      // Entries directly under root need no walk, for example a file "a" in root resolves to "a".
      return includeLastComponent ? cursor.getFileName() : ByteString.EMPTY;
    }
    // Walk up the path until a cached ancestor is found
    do {
      assert currentFileId > 1;
      // Cached paths are keyed by directory id, so every file in the same directory reuses one
      // entry.
      ByteString currentPathCached = (ByteString) pathCache.get(currentFileId);
      if (currentPathCached != null) {
        currentPath = currentPathCached;
        break;
      } else {
        // The list is allocated lazily so a cache hit on the first ancestor costs no allocation.
        if (missing.isEmpty()) missing = new ArrayList<>();
        InodeMetadata currentInfo = snapshots.getFile(currentFileId);
        lookupCount++;
        if (currentInfo == null) {
          // A missing ancestor marks the whole path as deleted
          for (PathComponent component : missing) {
            // All ancestors walked so far share the deleted state, so they are cached as deleted
            // too and later lookups stop early.
            pathCache.put(component.parentId, DELETED_PATH);
          }
          pathCache.put(currentFileId, DELETED_PATH);
          return DELETED_PATH;
        } else if (currentInfo.getDeletedAtSnapshotVersion() > 0) {
          ByteString deletedPath;
          if (!snapshots.isVisibleInSnapshots(currentInfo)) {
            deletedPath = DELETED_PATH;
          } else {
            deletedPath = IN_SNAPSHOT_PATH;
          }
          for (PathComponent component : missing) {
            pathCache.put(component.parentId, deletedPath);
          }
          pathCache.put(currentFileId, deletedPath);
          return deletedPath;
        }
        // The check runs before adding, so at most the limit of ancestors are collected before the
        // walk gives up.
        if (missing.size() >= COMPONENT_COUNT_LIMIT.get()) {
          // if we reach the path limit, stop processing the path
          PATH_LIMIT_EXCEEDED_METRIC.increment();
          // The too-long marker is not cached, so each later lookup of the same path walks again.
          currentPath = PATH_TOO_LONG_PATH;
          break;
        }

        missing.add(new PathComponent(currentFileId, currentInfo.getFileName()));
        currentFileId = currentInfo.getParentId();
      }
      // Root does not have a name
    } while (currentFileId > 1);

    // Reference comparison suffices because the markers reach here only as the shared constants.
    if (currentPath == DELETED_PATH
        || currentPath == IN_SNAPSHOT_PATH
        || currentPath == PATH_TOO_LONG_PATH) {
      return currentPath;
    }
    // Walk down parts of path missing in cache to construct the path of the current node
    ByteString path = currentPath;
    // Components were collected leaf to root, so iterating backwards builds the path from the top;
    // for ancestors a then b under root this caches "a", then "a/b".
    for (int i = missing.size() - 1; i > -1; i--) {
      PathComponent currentPathPart = missing.get(i);
      path =
          path.isEmpty()
              ? currentPathPart.name
              : joinPath(path, currentPathPart.name);
      // Each intermediate directory's path is cached, so sibling subtrees resolve from the deepest
      // known ancestor.
      pathCache.put(currentPathPart.parentId, path);
    }
    if (includeLastComponent) {
      path = joinPath(path, cursor.getFileName());
    }
    return path;
  }

  /** Remove cache entries */
  void clear() {
    // Resetting the counter along with the cache keeps lookupCount relative to the current cache
    // contents.
    lookupCount = 0;
    pathCache.clear();
  }

  /**
   * Get size of cache
   *
   * @return Size of cache
   */
  int size() {
    return pathCache.size();
  }

  private static ByteString joinPath(ByteString path, ByteString name) {
    return path.concat(PathConstants.SEPARATOR).concat(name);
  }
}
