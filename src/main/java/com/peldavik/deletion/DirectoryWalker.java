/*
 * Removes the directories of a tree depth-first with pendingDirs as a stack. Each listing callback
 * pushes a PendingDirectory for one page and calls processNext, which descends into the next child
 * directory of the deepest entry, re-lists that directory for its next page, or, once its children
 * and pages are exhausted, pops it and requests rmdir. Listing failures set hadErrors instead of
 * pushing, and finish reports success or one IO_ERROR to the listener once the stack runs out or
 * the root path is reached.
 */
package com.peldavik.deletion;

import com.google.protobuf.ByteString;
import com.peldavik.client.JniFileOperations;
import com.peldavik.common.PathConstants;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copyfiles.FileSink;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.NamedFileRef;
import com.peldavik.metadata.PosixPermissionGuard;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

/**
* Walks a directory tree, lists each directory exactly once and deletes them.
* Must be called for a directory inode.
* <p>
* Only a single request at the same time:
* - Lister iterates over the directory tree and lists each directory only once
* - For each directory, the delete of the directory is requested only as soon as the
* listing completed.
*/
public class DirectoryWalker {
    private final JniFileOperations client;
    private final MetadataRequests metadataStore;
    private final RPC.UserCredentials credentials;
    private final PosixPermissionGuard scope;
    private final ByteString volumeBytes;
    private final ByteString rootPathBytes;
    private final InodeMetadata rootEntry;
    final DeleteProgress progress;
    /**
     * Used by PendingDirectory.childPath to join a parent path and a child name with exactly one
     * separator.
     */
    static final ByteString SLASH = ByteString.copyFromUtf8("/");
    private final Callback listener;
    /**
     * Holds PendingDirectory objects; the last element is the deepest directory still being
     * processed and the first is the walk's starting directory.
     */
    final Deque pendingDirs;
    FileSink fileSink;
    /**
     * Set by any failed listing and read only in finish, so a single failure makes the whole walk
     * fail while the rest of the tree is still processed.
     */
    AtomicBoolean hadErrors;
    /**
     * Maximum entries per listing request; a larger directory is continued through the page token
     * returned with each page.
     */
    private final static int PAGE_SIZE = 1000;


    public DirectoryWalker(JniFileOperations client,
                           MetadataRequests metadataStore,
                           RPC.UserCredentials credentials,
                           PosixPermissionGuard scope,
                           ByteString volumeBytes,
                           ByteString rootPathBytes,
                           InodeMetadata rootEntry,
                           FileSink fileSink,
                           DeleteProgress progress,
                           Callback listener) {
        this.rootEntry = rootEntry;
        assert this.rootEntry.getFileType() == FileType.DIRECTORY;
        this.progress = progress;
        this.hadErrors = new AtomicBoolean();
        this.rootPathBytes = rootPathBytes;
        this.client = client;
        this.metadataStore = metadataStore;
        this.volumeBytes = volumeBytes;
        this.credentials = credentials;
        this.scope = scope;
        this.listener = listener;
        this.fileSink = fileSink;
        pendingDirs = new ArrayDeque();
    }

    public void start() {
        // Lists the starting directory with no page token; every further step is driven by listing
        // and rmdir callbacks calling processNext.
        listDirectory(rootEntry, rootPathBytes, null);
    }

    final void processNext() {
        if (!pendingDirs.isEmpty()) {
            PendingDirectory pendingDir = (PendingDirectory) pendingDirs.peekLast();
            Iterator children = pendingDir.children;
            if (children.hasNext()) {
                NamedFileRef child = (NamedFileRef) children.next();
                // The parent stays on the stack while its child is listed, so every child
                // directory is removed before the parent's rmdir is sent.
                listDirectory(child.getNode(), pendingDir.childPath(child.getName()), null);
            } else if (pendingDir.pageToken != null) {
                // Popped before re-listing because the next page's listener pushes a fresh
                // PendingDirectory for the same path; leaving the old one would process it twice.
                pendingDirs.removeLast();
                //resend request for next page
                listDirectory(pendingDir.entry, pendingDir.path, pendingDir.pageToken);
            } else {
                PendingDirectory finished = (PendingDirectory) pendingDirs.removeLast();
                Callback dirListener = newDirectoryListener(finished.path);
                // A directory whose path is the filesystem root is never removed; reaching it ends
                // the walk.
                if (!finished.path.equals(PathConstants.ROOT)) {
                    this.client.rmdir(this.volumeBytes, finished.path, finished.entry.getId(),
                            dirListener);
                } else {
                    finish();
                }
            }
        } else {
            // An empty stack occurs when the starting directory's listing failed, which hadErrors
            // turns into a failure report, or when every pushed directory has been removed.
            this.finish();
        }

    }

    private void finish() {
        if (this.hadErrors.get()) {
            // A single generic message is reported; which directories failed is not kept here.
            this.listener.onFailure(RPCHeader.ErrorResponse.newBuilder().setErrorType(RPC.ErrorType.IO_ERROR)
                    .setErrorMessage("One or more directories cannot be deleted due to errors")
                    .build());
        } else {
            this.listener.onSuccess(null);
        }
    }

    private Callback newDirectoryListener(ByteString path) {
        return new DirectoryDeleteListener(this, path);
    }

    /**
     * A null page token requests the first page; the listener records the path and entry so the
     * resulting PendingDirectory can build child paths and issue rmdir.
     */
    private void listDirectory(InodeMetadata entry, ByteString path, byte[] pageToken) {
        ListingListener listingListener = new ListingListener(this, path, entry);
        metadataStore.filterFiles(credentials, scope, volumeBytes, path, entry.getId(),
                null, pageToken, PAGE_SIZE, false, directoryFilter(),
                listingListener);
    }

    private Predicate directoryFilter() {
        //only filter directories. The file entries will be sent to a file sink for deletion (if present)
        return new DirectoryFilter(this);
    }

}
