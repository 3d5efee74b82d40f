/*
 * Creates directories on the client side in hierarchy order, so each directory is requested only
 * after its parent has an id. addPath registers the requested path with its listener. It then
 * walks up the parent chain, adding an intermediate PathNode for each unknown ancestor and listing
 * the child below in that node's waiters, until it reaches a path already in entries. The root is
 * registered at construction with its file id, so every walk stops there at the latest. If that
 * ancestor is already finished, its waiters are served at once; otherwise the child stays queued
 * in its waiter list.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCEXTENDED;
import com.peldavik.proto.RPC;

import java.util.HashMap;
import java.util.Map;

/** Client side namespace to ensure hierarchical creation of directories. */
public class CopyNamespace {
    /**
     * Raw map from path string to PathNode, shared with the nodes, which look up and remove their
     * waiters here.
     */
    final Map entries;
    /**
     * Shared by all directory creations. Owner and group come from the credentials' username and
     * first group, or "root" without credentials. The times are this object's creation time in
     * seconds, and the mode is 0x1c0 (octal 700, owner rwx) combined with the directory type bit.
     */
    final MRCEXTENDED.Metadata.Builder metadataBuilder;
    final CopyOperations client;

    public CopyNamespace(CopyOperations _client, RPC.UserCredentials _opCreds, long _rootFileId) {
        this.entries = new HashMap();
        PathNode root = new PathNode(this, "/");
        // The root gets its id up front, so it counts as finished and can serve waiters
        // immediately.
        root.fileId = _rootFileId;
        register(root);

        this.client = _client;
        long time = Clock.currentTimeMillis() / 1000L;
        this.metadataBuilder = MRCEXTENDED.Metadata.newBuilder().setPosixAttributes(
                MRCDATAMODEL.PosixAttributes.newBuilder()
                                            .setOwner(_opCreds != null ? _opCreds.getUsername() : "root")
                                            .setGroup(_opCreds != null ? _opCreds.getGroups(0) : "root")
                                            .setAtime(time)
                                            .setMtime(time)
                                            .setCtime(time)
                                            .setMode(0x1c0 |
                                                     GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFDIR.getNumber()));
    }

    private void register(PathNode _node) {
        // Duplicates are caught only by the assert; with assertions off, the new node replaces the
        // earlier one in the map.
        PathNode previous = (PathNode) this.entries.put(_node.path, _node);
        assert previous == null;
    }

    public void addPath(String path, Callback<Long, RPC.RPCHeader.ErrorResponse> listener) {
        assert path.startsWith("/") : path;
        assert !entries.containsKey(path);
        PathNode node = new PathNode(this, path, listener);
        register(node);

        String parent;
        while (true) {
            parent = parentPath(path);
            if (entries.containsKey(parent))
                break;

            // Example: adding "/a/b/c" with only "/" known registers "/a/b/c", then "/a/b/"
            // waiting on "/a/b/c", then "/a/" waiting on "/a/b/". The loop then stops because "/"
            // exists.
            node = new PathNode(this, parent);
            PathNode grandParent = node;
            node.waiters.add(path);
            register(grandParent);
            path = parent;
        }
        // The parent is now a known node, either found on the first pass or reached after creating
        // the ancestors. It receives the topmost new path as its waiter.
        node = (PathNode) entries.get(parent);
        node.waiters.add(path);
        // Only an already finished ancestor is completed here. A node with a request in flight
        // keeps the waiter for later.
        if (node.isFinished())
            node.complete();
    }

    /**
     * Drops one trailing slash and returns the last segment, so "/a/b/" and "/a/b" both give "b".
     */
    static String baseName(String path) {
        assert path != "" && path != "/";
        if (path.charAt(path.length() - 1) == '/')
            path = path.substring(0, path.length() - 1);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Keeps the trailing slash of the parent, so "/a/b" and "/a/b/" both give "/a/". Intermediate
     * keys in entries therefore end with '/'.
     */
    private static String parentPath(String path) {
        assert path != "" && path != "/";
        if (path.charAt(path.length() - 1) == '/')
            path = path.substring(0, path.length() - 1);
        return path.substring(0, path.lastIndexOf('/') + 1);
    }
}
