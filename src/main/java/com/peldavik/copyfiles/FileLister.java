package com.peldavik.copyfiles;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.maintenance.ContinuationCursor;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.maintenance.rpc.CorrectionListener;
import com.peldavik.maintenance.rpc.FileProcessingPool;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.ListingPage;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.NamedFileRef;
import com.peldavik.metadata.PosixPermissionGuard;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Operator;
import com.peldavik.proto.MRCDATAMODEL.SystemAttributes;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.RPC.UserCredentials;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * Lists the files under a directory tree in batches.
 *
 * The positions at which listing continues are kept as CachedKeyPrefix entries in the pending queue; the last
 * entry is listed next.
 */
public class FileLister implements FileRequestSink, CorrectionListener {

    /**
     * Guard that checks access bit 1 on the resolved entry; shared by every listing that copies.
     */
    public static final PosixPermissionGuard copyVisitor = new CopyVisitor();
    public static final PosixPermissionGuard deleteVisitor = new ParentLinkUpdater();
    public static final PosixPermissionGuard linkVisitor = new LastParentLinkUpdater();

    /**
     * Used as a stack: entries are added at the tail and listNext always continues from the last
     * one, so the deepest pending position is listed first.
     */
    final ArrayDeque<CachedKeyPrefix> pending = new ArrayDeque<>();
    private final MetadataRequests metadataService;
    private final RPC.UserCredentials credentials;
    private final ByteString rootId;

    // Permission guard passed together with the credentials to the metadata calls.
    private final PosixPermissionGuard visitor;

    final FileProcessingPool cursor;

    private final CachedKeyPrefix currentEntry;

    // Null is stored as empty, in which case no stop path is resolved.
    private final ByteString stopPath;

    private final Predicate filter;

    // Optional: receives the children of listed directories.
    private final FileSink resultSink;

    final Callback callback;

    private static final String pathSeparator = "/";

    private final Long limit;
    long revision;

    /**
     * @param metadataService - metadata client used for the listing calls.
     * @param credentials - user credentials for the operation, null only together with visitor.
     * @param visitor - Permission guard for the volume listing.
     * @param rootSequenceNumber - id of the directory the listing starts at.
     * @param rootKey - key of the directory the listing starts at.
     * @param stopPath - path to resolve before listing, or null.
     * @param resultSink - receives the children of listed directories, or null.
     * @param callback - receives the listed files.
     */
    public FileLister(MetadataRequests metadataService, RPC.UserCredentials credentials, PosixPermissionGuard visitor,
                      ByteString rootId, long rootSequenceNumber, ByteString rootKey, Long limit,
                      int parallelCallsLimit, Collection filters, ByteString stopPath, FileSink resultSink,
                      Callback callback) {
        this.metadataService = metadataService;
        this.rootId = rootId;

        // Credentials and permission guard go together: either both are given or both are null.
        assert (credentials == null && visitor == null) || (credentials != null && visitor != null);
        this.credentials = credentials;
        this.visitor = visitor;
        this.filter = buildFilter(filters);

        this.callback = callback;
        this.cursor = new FileProcessingPool(this, this, parallelCallsLimit, null);

        // Root entry with an empty parent key; addPathEntries copies it when no path is given or
        // when the walk reaches the prefix depth.
        this.currentEntry = new CachedKeyPrefix(rootSequenceNumber, rootKey, ByteString.EMPTY);
        this.limit = limit;

        this.resultSink = resultSink;
        // An empty stop path makes followTarget skip resolving and start listing at the root.
        if (stopPath == null) {
            stopPath = ByteString.EMPTY;
        }
        this.stopPath = stopPath;
    }

    /**
     * Adds pending entries for the parents from the given inode path.
     * An entry in pending queue is of the class {@link CachedKeyPrefix} containing information to continue the
     * listing and the key for the next file in the listing (if any).
     *
     * @param path - file path for the given entries. (path should be longer than the current entry prefix)
     * @param entries - list of parents and the target as last entry, or null to add the current entry.
     */
    void addPathEntries(ByteString path, InodeMetadata[] entries) {
        // No resolved path: listing starts at the root entry itself.
        if (entries == null) {
            CachedKeyPrefix nextEntry = new CachedKeyPrefix(currentEntry.sequenceNumber, currentEntry.prefixKey,
                                                         currentEntry.parentKey);
            pending.add(nextEntry);
            return;
        }

        assert currentEntry.prefixKey.startsWith(PathConstants.SEPARATOR);
        assert path != null && path.size() > currentEntry.prefixKey.size() &&
                path.toStringUtf8().startsWith(currentEntry.prefixKey.toStringUtf8());
        // Depth of the current prefix counts its components, so entries[prefixDepth] is the
        // current entry. Example: "/a/b/" is stripped to "/a/b", splits into ["", "a", "b"] and
        // gives depth 2; "/" gives depth 0.
        String prefixPath = stripTrailingSlash(currentEntry.prefixKey.toStringUtf8());
        int prefixDepth = 0;
        if (prefixPath.length() == 1) {
            prefixDepth = 0;
        } else {
            prefixDepth = prefixPath.split(PathConstants.SEPARATOR.toStringUtf8()).length - 1;
        }

        // There should be at least the one parent in between more than the current prefix (a directory).
        assert entries != null && entries.length >= 2 :
               path.toStringUtf8() + " should be at least " +
               prefixPath + "/" + "<some additional path>";
        CachedKeyPrefix currentParent = null;
        // Walks the path from the current entry down to the parent of the target; the target
        // itself is entries[length - 1].
        for (int i = prefixDepth; i < entries.length - 1; i++) {
            CachedKeyPrefix nextEntry = null;

            // The first step reuses the current entry, so its id has to match the path entry at
            // the prefix depth.
            if (currentParent == null) {
                assert currentEntry.sequenceNumber == entries[i].getId();
                nextEntry = new CachedKeyPrefix(currentEntry.sequenceNumber, currentEntry.prefixKey,
                                                currentEntry.parentKey);

            } else {
                nextEntry = new CachedKeyPrefix(entries[i].getId(),
                                                currentParent.childKey(entries[i].getFileName()),
                                                entries[i].getFileName());
            }

            // Intermediate directories continue listing at the next path component.
            // The last entry is listed directly if it is a file or special file; otherwise its parent
            // continues at it and the entry itself is queued as well.
            if (i + 1 != entries.length - 1) {
                assert entries[i].getFileType() == FileType.DIRECTORY;
                nextEntry.cachedFlag = true;
                nextEntry.cachedValue =
                        DirectoryTreeKeys.toKey(entries[i + 1].getParentId(), entries[i + 1].getFileName());
                nextEntry.cachedKey = null;
                pending.add(nextEntry);
                currentParent = nextEntry;
                continue;
            }

            // Target is a file: its parent continues the listing from the target's own key, and
            // the walk ends here.
            if (entries[i + 1].getFileType() == FileType.FILE || entries[i + 1].isSpecialFile()) {
                nextEntry.cachedKey = DirectoryTreeKeys.toKey(entries[i].getId(),
                                                                 new PathConstants(path).getLastComponent());
                pending.add(nextEntry);
                return;
            }

            // Target is a directory: its parent continues after it, and the target directory is
            // pushed last so that it is listed first.
            nextEntry.cachedValue =
                    DirectoryTreeKeys.toKey(entries[i + 1].getParentId(), entries[i + 1].getFileName());
            nextEntry.cachedFlag = true;
            nextEntry.cachedKey = null;
            pending.add(nextEntry);

            nextEntry = new CachedKeyPrefix(entries[i + 1].getId(),
                                            nextEntry.childKey(entries[i + 1].getFileName()),
                                            entries[i + 1].getFileName());
            pending.add(nextEntry);

            break;
        }
    }

    /**
     * Lists the next files and passes them to the callback.
     */
    @Override
    public void requestFiles(int n, Callback callback) {
        List<CopyFileInfo> sink = new ArrayList<>();
        listNext(n, sink, callback);
    }

    /**
     * @param n The number of entries to list, passed as limit to the file listing.
     * @param sink The result of the get next operation - list of entries to copy.
     * @param callback  The callback to be called when get next is finished.
     */
    void listNext(int n, List<CopyFileInfo> sink, Callback callback) {
        // Peek rather than poll; the listing callbacks decide when the entry is used up.
        CachedKeyPrefix nextEntry = pending.peekLast();

        // Listing done.
        if (nextEntry == null) {
            // An empty batch with nothing pending reports null, which tells the caller that
            // listing is finished.
            if (sink.size() == 0) {
                // This callback will notify caller that we are done.
                callback.onSuccess(null);
            } else {
                callback.onSuccess(Collections.unmodifiableList(sink));
            }
            return;
        }

        // A cached flag marks a directory that has to continue at one child entry before its files
        // are listed.
        if (nextEntry.cachedFlag) {
            Callback nextCallback = new ContinueListingCallback(this, n, sink, callback, nextEntry);
            listDirectory(nextEntry, nextCallback);
            return;
        }

        listFile(n, sink, nextEntry, callback);
    }

    /**
     * Lists a single entry of the directory, starting at the entry's cached directory key.
     *
     * @param nextEntry - Directory for which listing has to be performed
     * @param callback - the callback to call after listing directory
     */
    void listDirectory(CachedKeyPrefix nextEntry, Callback callback) {
        Callback listCallback = new DirectoryListingCallback(this, nextEntry, callback);
        // Lists exactly one entry, starting at the cached directory key.
        metadataService.filterFiles(credentials, visitor, rootId, nextEntry.prefixKey, nextEntry.sequenceNumber,
                                    limit, nextEntry.cachedValue, 1, true, filter, listCallback);
    }

    /**
     * Lists files of the entry, starting at its cached file key.
     *
     * @param n The number of entries to list.
     * @param sink The result of the get next operation - list of entries to copy.
     * @param nextEntry The entry to list.
     * @param callback  The callback to be called when get next is finished.
     */
    final void listFile(int n, List<CopyFileInfo> sink, CachedKeyPrefix nextEntry, Callback callback) {
        Callback listDirectoryCallback = new FileListingCallback(this, nextEntry, sink, n, callback);
        // Lists up to n files, starting at the cached file key; a null key starts at the beginning
        // of the directory.
        metadataService.filterFiles(credentials, visitor, rootId, nextEntry.prefixKey, nextEntry.sequenceNumber,
                                    limit, nextEntry.cachedKey, n, true, filter, listDirectoryCallback);
    }

    void addChildren(CachedKeyPrefix currentEntry, ListingPage dir) {
        if (resultSink != null && dir.getChildren().size() > 0) {
            Collection<NamedFileRef> entries = dir.getChildren();
            for (NamedFileRef e: entries) {
                // Position -1: children passed to the result sink carry no cursor position.
                CopyFileInfo ret = new CopyFileInfo(-1L, currentEntry.childKey(e.getName()), e);
                resultSink.reportAccessDenied(ret);
            }
        }
    }

    /**
     * The filters for LAST_MODIFICATION_AGE_S / LAST_ACCESS_AGE_S / CURRENT_FILE_SIZE / is applied when resolving the
     * file.
     */
    public static Predicate buildFilter(Collection filters) {
        // Each filter needs a type, an operator and a non-negative value; the check is made only
        // when assertions are enabled.
        for (MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter  filter: (Collection<MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter>)filters) {
            assert (filter.hasType() && filter.hasOperator() && filter.getValue() >= 0):
                    "Invalid filter: " + filter;
        }
        return new FilterPredicate(filters);
    }

    static boolean matchesFilter(InodeMetadata file,
            MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter  filter, long timeNowSec) {
        long leftComparisonValue = -1;
        switch (filter.getType()) {
            case LAST_ACCESS_AGE_S:
                // Ages are seconds before now. Example: now 1000 and atime 400 give an age of 600.
                leftComparisonValue = timeNowSec - file.getAtimeS();
                break;
            case LAST_MODIFICATION_AGE_S:
                leftComparisonValue = timeNowSec - file.getMtimeS();
                break;
            case CURRENT_FILE_SIZE:
                MRCDATAMODEL.SystemAttributes systemAttrs = file.getSystemAttrs();
                // Stubbed files are compared by their remote stub size; all others by their local
                // size.
                if (systemAttrs == null || !systemAttrs.hasRemoteFileStubSize()) {
                    leftComparisonValue = file.getSize();
                    break;
                }
                leftComparisonValue = systemAttrs.getRemoteFileStubSize();
                break;
            default:
                throw new UnsupportedOperationException("Unknown type: " + filter);
        }
        return compare(leftComparisonValue, filter.getValue(), filter.getOperator());
    }

    public static boolean compare(long leftValue, long rightValue,
                                  MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Operator operator) {
        switch (operator) {
            case SMALLER_THAN:
                return leftValue < rightValue;
            case LARGER_THAN:
                return leftValue > rightValue;
            case EQUALS:
                return leftValue == rightValue;
            case SMALLER_THAN_OR_EQUAL_TO:
                return leftValue <= rightValue;
            case LARGER_THAN_OR_EQUAL_TO:
                return leftValue >= rightValue;
            default:
                throw new UnsupportedOperationException("Unknown operator: " + operator);
        }
    }

    private static String stripTrailingSlash(String str)
    {
        // A lone "/" is kept as it is, so the root never becomes an empty string.
        if (str.length() > 1 && str.endsWith(PathConstants.SEPARATOR.toStringUtf8())) {
            return str.substring(0, str.length() - 1);
        }
        return str;
    }


    /**
     * Marks the given file as finished and stores the key of the first file still in the cursor, if any.
     * @param lastSavedFile  The file that has been processed.
     * @param resultSink - receives the key of the first file still in the cursor.
     */
    public void fetchNext(FileInfo lastSavedFile, ContinuationCursor resultSink) {
        assert lastSavedFile instanceof CopyFileInfo : "Must pass only PeldavikSourceFile.";
        CopyFileInfo lastCopiedFile = (CopyFileInfo)lastSavedFile;
        // Position is released first, so cursor.first() returns the oldest file still in progress.
        cursor.markFinished(lastCopiedFile);
        try {
            resultSink.setPayload(((CopyFileInfo)cursor.first()).getHash());
        } catch (NoSuchElementException e) {
            // Not a fatal error.
        }
    }

    public void deliver(CopyFileInfo f) {
        this.callback.onSuccess(f);
    }

    @Override
    public void handleError(RPC.RPCHeader.ErrorResponse e) {
        this.callback.onFailure(e);
    }

    @Override
    public void finish() {
        // Null on the callback signals the end of the listing.
        this.callback.onSuccess(null);
    }

    public void start() {
        assert (callback != null);
        Callback resolvePathCallback = new ListingStartCallback(this);
        followTarget(currentEntry.prefixKey, stopPath, resolvePathCallback);
    }

    /**
     * Resolves the target key unless it is empty or equal to the start key, then calls resolvePathCallback.
     * @param startKey: The key from which the listing starts
     * @param targetKey: The key at which the listing stops.
     * @param resolvePathCallback: The call back to call after the target key has been resolved.
     */
    void followTarget(ByteString startKey, ByteString targetKey, Callback resolvePathCallback) {
        // Resolving is skipped when the target is empty or equals the start, because the listing
        // then starts at the root.
        if (!targetKey.isEmpty() && !startKey.equals(targetKey)) {
            metadataService.resolveLinkPath(rootId, targetKey, limit,
                    new StopPathCallback(this, resolvePathCallback, targetKey, startKey));
            return;
        }
        resolvePathCallback.onSuccess(null);
    }

    static String parentPath(ByteString path) {
        String pathString = path.toStringUtf8();
        // Input is an absolute path with no trailing slash. Example: "/a/b" gives "/a" and "/a"
        // gives "".
        assert (!pathString.isEmpty() && !pathString.equals(pathSeparator));
        assert (pathString.startsWith(pathSeparator) && !pathString.endsWith(pathSeparator));
        int parentDirectoryEnderIdx = pathString.lastIndexOf(pathSeparator);
        assert (parentDirectoryEnderIdx >= 0);
        return pathString.substring(0, parentDirectoryEnderIdx);
    }

    public String peekNext(boolean shortOutput) {
        return cursor.describe(shortOutput);
    }

    @Override
    public void onCorrection(CorrectionEvent correctionEvent) {
        deliver((CopyFileInfo)correctionEvent);
    }
}
