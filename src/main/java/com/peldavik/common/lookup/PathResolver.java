/*
 * Maps an absolute path within one volume to a file id by asking the metadata service for each
 * path component in turn, starting from parent id 1 and feeding each returned file id in as the
 * next parent. resolveFileId does this with blocking calls and returns the last id. lookupPath
 * does it asynchronously: lookupComponent sends one request at a time, LookupCallback starts the
 * next, and the final id goes to the callback's onSuccess. Requests exclude POSIX attributes, ACLs
 * and extended attributes from the returned stat.
 */
package com.peldavik.common.lookup;

import com.peldavik.proto.MRCLOWLEVEL;
import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCLOWLEVEL.LookupRequest;
import com.peldavik.proto.MRCLOWLEVEL.LookupRequest.Builder;
import com.peldavik.proto.MRCLOWLEVEL.LookupResponse;
import com.peldavik.proto.MRCLOWLEVEL.StatFilter;
import com.peldavik.proto.MRCLOWLEVELServiceClient;

/**
 * Resolves a path to a file/directory id by looking up each path component.
 */
public class PathResolver implements BucketRequest {
  private static final long serialVersionUID = 1;

  private final ByteString volumeUuid;
  private final MRCLOWLEVELServiceClient client;

  public PathResolver(ByteString volumeUuid, MRCLOWLEVELServiceClient client) {
    this.volumeUuid = volumeUuid;
    this.client = client;
  }

  /**
   * Blocking method which resolves an absolute path name to a file id.
   * */
  @Override
  public long resolveFileId(ByteString path) {
    // A lone separator is the root, answered as id 1 without any request.
    if (path.size() == 1 && path.byteAt(0) == '/') {
      // Root directory.
      return 1L;
    }

    assert path.startsWith(PathConstants.SEPARATOR) : path.toStringUtf8();
    assert path.endsWith(PathConstants.SEPARATOR) == false : path.toStringUtf8();

    final PathConstants parsedPath = new PathConstants(path);
    long parentId = 1L;

    MRCLOWLEVEL.LookupRequest.Builder builder =
        MRCLOWLEVEL.LookupRequest.newBuilder()
        .setVolumeUuidBytes(volumeUuid)
        .setStatFilter(MRCLOWLEVEL.StatFilter.newBuilder()
            .setExcludePosixAttrs(true)
            .setExcludeAcl(true)
            .setExcludeXattrs(true));

    MRCLOWLEVEL.LookupResponse lookup = null;
    // Index 0 is skipped, and the builder is reused with the previous result as parent; no
    // snapshot version is ever set on this blocking path.
    for (int i = 1; i < parsedPath.getComponentCount(); i++) {
      ByteString name = parsedPath.getComponent(i);
      builder.setParentId(parentId);
      builder.setName(name);

      lookup = client.lookupEntry(builder.build());
      parentId = lookup.getStat().getFileId();
    }

    return parentId;
  }

  /**
   * Non-blocking method which resolves an absolute path name to a file id.
   *
   */
  public void lookupPath(ByteString path, Long memorySnapshot,
      Callback callback) {
    assert path.startsWith(PathConstants.SEPARATOR) : path.toStringUtf8();
    // Unlike resolveFileId, this does not special-case the root "/": it passes the assertion and
    // is settled by lookupComponent's end check.
    assert path.size() == 1 || path.endsWith(PathConstants.SEPARATOR) == false : path.toStringUtf8();

    final long parentId = 1L;
    final PathConstants parsedPath = new PathConstants(path);
    final int componentIndex = 1;

    lookupComponent(parentId, parsedPath, componentIndex, memorySnapshot, callback);
  }

  /**
   * Looks up the component of the path with the given index.
   */
  final void lookupComponent(long parentId, final PathConstants path,
      final int componentIndex, final Long snapshotVersion, final Callback callback) {
    // End of path: parentId holds the id of the last component looked up, or 1 if none was.
    if (componentIndex == path.getComponentCount()) {
      callback.onSuccess(parentId);
      return;
    }

    MRCLOWLEVEL.LookupRequest.Builder builder =
        MRCLOWLEVEL.LookupRequest.newBuilder()
        .setVolumeUuidBytes(volumeUuid)
        .setStatFilter(MRCLOWLEVEL.StatFilter.newBuilder()
            .setExcludePosixAttrs(true)
            .setExcludeAcl(true)
            .setExcludeXattrs(true));
    // When snapshotVersion is null, the field is left unset on the request.
    if (snapshotVersion != null) {
      builder.setSnapshotVersion(snapshotVersion);
    }
    builder.setParentId(parentId);
    builder.setName(path.getComponent(componentIndex));

    // The control carries a LookupResponse prototype and LookupCallback as its listener, which
    // continues with the next component when the reply arrives.
    RpcControl control = new RpcControl(
        MRCLOWLEVEL.LookupResponse.getDefaultInstance());
    control.setDefaultExecutorListener(
        new LookupCallback(this, path, componentIndex, snapshotVersion, callback));
    client.lookupEntry(builder.build(), control);
  }
}
