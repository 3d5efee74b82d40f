/*
 * Lists the client file system's entries as S3 objects, walking directories depth-first through a
 * stack of directory entries whose last element is the directory being read. The constructor
 * validates prefix and marker, stacks the existing ancestors of the marker or prefix, and opens
 * the deepest one just past the marker's next path component. fetchNext reads that listing and
 * descends into subdirectories by pushing them. When a listing runs dry, advanceDirectory pops
 * back to the parent and resumes after the finished child. With a delimiter equal to the file
 * separator it enters only the prefix's parent and reports other directories as common-prefix
 * markers, and listing failures during iteration are stored in lastError and rethrown wrapped in a
 * RuntimeException.
 */
package com.peldavik.s3.multipart;

import com.google.common.base.Strings;
import com.peldavik.client.ClientContext;
import com.peldavik.client.FileInfo;
import com.peldavik.client.PathOrdering;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.s3.acl.MetadataKey;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;

/**
 * Class which performs the file system operations required to traverse directories in order to
 * iterate over objects in the peldavik file system.
 */
public class ListingIterator implements Iterator {

  static final String DELIMITER = File.separator;
  private final ClientContext client;
  private final ObjectResolver entryMapper;
  /**
   * Directory entries from the outermost stacked ancestor to the directory being read;
   * currentIterator always lists the last one, and advanceDirectory never pops the bottom one.
   */
  private final Deque directoryStack;
  /**
   * Each directory read requests batchLimit + 1 entries.
   */
  private final int batchLimit;
  private final String marker;
  private final String prefix;
  /**
   * Prefix up to its last separator, e.g. a/b for prefix a/b/c and photos for photos/; null for a
   * top-level prefix such as abc or for no prefix.
   */
  private final String prefixParentDirectory;
  private final boolean recursive;
  private boolean skipDeleteMarkers;
  /**
   * Entries of the directory last on the stack, or an empty iterator when the stack is empty or
   * that directory could not be read.
   */
  private Iterator currentIterator;
  /**
   * Set before a listing failure is rethrown wrapped, so callers of hasNext or fetchNext can
   * recover the S3 error code.
   */
  private S3Exception lastError;

  @SneakyThrows
  ListingIterator(ClientContext client, ObjectResolver entryMapper, String prefix, String marker, String delimiter,
                  int batchLimit, boolean skipDeleteMarkers) {
    assert client != null;
    assert entryMapper != null;
    // Prefix and marker must be relative, and a marker outside the prefix is rejected, e.g. prefix
    // a/ with marker b/x.
    if (!Strings.isNullOrEmpty(prefix) && prefix.startsWith(DELIMITER)) {
      throw new S3Exception(S3ErrorCode.InvalidArgument);
    } else if (!Strings.isNullOrEmpty(marker) && marker.startsWith(DELIMITER)) {
      throw new S3Exception(S3ErrorCode.InvalidArgument);
    } else if (!Strings.isNullOrEmpty(prefix) && !Strings.isNullOrEmpty(marker)
        && !marker.startsWith(prefix)) {
      throw new S3Exception(S3ErrorCode.InvalidArgument);
    }
    this.client = client;
    this.entryMapper = entryMapper;
    this.directoryStack = new ArrayDeque<>();
    this.batchLimit = batchLimit;
    this.marker = marker;
    this.prefix = prefix;
    this.prefixParentDirectory = parentPath(prefix);
    // Any delimiter other than the separator, null included, lists the whole tree; the separator
    // lists a single level.
    this.recursive = !DELIMITER.equals(delimiter);
    this.skipDeleteMarkers = skipDeleteMarkers;
    // Must run after every field is set, since the walk reads marker, prefix and
    // prefixParentDirectory; the component it returns is where the first listing resumes.
    listDirectory(resolveInitialMarker());
  }

  @Override
  public boolean hasNext() {
    // Pops finished directories until one yields an entry or only the bottom of the stack is left.
    while (!currentIterator.hasNext()) {
      if (!advanceDirectory()) {
        break;
      }
    }
    return currentIterator.hasNext();
  }

  /**
   * Returns the next listed object and/or directory marker, or {@code null} once the listing
   * is exhausted.
   */
  public ListingPage fetchNext() {
    // A freshly resumed listing may be empty, so the loop re-checks before reading.
    while (currentIterator.hasNext() || advanceDirectory()) {
      if (!currentIterator.hasNext()) {
        continue;
      }
      FileInfo entry = (FileInfo) currentIterator.next();
      if (skipDeleteMarkers && "true".equals(entry.getAttribute(MetadataKey.OBJECT_DELETE_MARKER.getKey())) ) {
        continue;
      }
      if (!acceptEntry(entry)) {
        // The first entry outside the prefix ends the listing.
        break;
      }
      // Pushing replaces currentIterator with the child's listing, so its entries come next and
      // the parent resumes once the child is popped; in single-level mode only the prefix's parent
      // is entered, e.g. photos for prefix photos/.
      if (entry.isDirectory() && (recursive || entry.getBaseName().equals(prefixParentDirectory))) {
        pushDirectory(entry);
      }
      // Skips the marker and its ancestors, e.g. a, a/b and a/b/c for marker a/b/c, so only
      // entries after the marker are returned.
      if (!Strings.isNullOrEmpty(marker) && marker.startsWith(entry.getBaseName())) {
        continue;
      }
      assert Strings.isNullOrEmpty(marker)
              || PathOrdering.compare(marker, entry.getBaseName()) < 0 : marker + " >= " + entry.getBaseName();
      // True for the directory the prefix names, e.g. entry photos for prefix photos/.
      boolean isPrefixDirectory = (entry.getBaseName() + DELIMITER).equals(prefix);

      S3Object object = entryMapper.getObjectFromFile(entry, isPrefixDirectory);
      String directoryMarker = null;

      // In single-level mode a directory becomes a common prefix such as photos/ when it maps to
      // no object or to a directory object; only otherwise is it listed, for one entry, to check
      // for children.
      if (!recursive && entry.isDirectory() && (object == null || object.isDirectory() || hasEntriesUnder(
              entry.getBaseName()))) {
        directoryMarker = entry.getBaseName() + DELIMITER;
      }
      // Entries yielding neither an object nor a marker are skipped and reading continues.
      if ((object != null) || directoryMarker != null) {
        return new ListingPage(object, directoryMarker);
      }
    }
    // Reached when every stacked directory is exhausted or an entry fell outside the prefix.
    return null;
  }

  /**
   * @return Any exception which occurred during iteration
   */
  public S3Exception getLastError() {
    return lastError;
  }

  private boolean advanceDirectory() {
    if (directoryStack.size() > 1) {
      // The finished child's name, relative to the parent now on top, is where the parent's
      // listing resumes, e.g. child a/b under a resumes after b.
      String name = ((FileInfo) directoryStack.removeLast()).getBaseName();
      try {
        listDirectory(toRelativeMarker(name));
      } catch (S3Exception e) {
        lastError = e;
        throw new RuntimeException(e);
      }
      if (currentIterator.hasNext()) {
        currentIterator.next();
      }
      return true;
    }
    return false;
  }

  private void pushDirectory(FileInfo entry) {
    // A pushed directory must lie under the current last one, keeping the stack a single ancestor
    // chain.
    assert directoryStack.isEmpty() || entry.getBaseName().startsWith(
            ((FileInfo) directoryStack.getLast()).getBaseName());
    try {
      directoryStack.addLast(entry);
      // A newly entered directory is read from its start, unlike resumed parents.
      listDirectory(null);
    } catch (S3Exception e) {
      lastError = e;
      throw new RuntimeException(e);
    }
  }

  @SneakyThrows
  private void listDirectory(String startAfter) {
    // Happens when resolveInitialMarker found a missing ancestor and cleared the stack.
    if (directoryStack.isEmpty()) {
      currentIterator = Collections.emptyIterator();
      return;
    }
    try {
      currentIterator = client
              .listDirectory(((FileInfo) directoryStack.getLast()).getBaseName(),
                      VisibleEntryFilter.INSTANCE, startAfter, batchLimit + 1, true, false);
    } catch (AccessDeniedException | NoSuchFileException e) {
      currentIterator = Collections.emptyIterator();
    } catch (IllegalArgumentException e) {
      throw new S3Exception(S3ErrorCode.InvalidArgument, e);
    } catch (IllegalStateException | IOException e) {
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }
  }

  private String toRelativeMarker(String marker) {
    if (marker == null) {
      return null;
    }
    assert !directoryStack.isEmpty() : "Marker parent directory was not properly resolved.";
    FileInfo topDirectory = (FileInfo) directoryStack.getLast();
    assert marker.startsWith(topDirectory.getBaseName());
    // Keeps the component just below the last stacked directory, e.g. a/b/c/d under a/b gives c; a
    // marker equal to that directory gives null, so listing starts at the beginning.
    marker = marker.substring(topDirectory.getBaseName().length());
    return firstPathComponent(marker);
  }

  static String firstPathComponent(String name) {
    // E.g. /c/d gives c and c gives c; a lone separator gives null.
    if (name.startsWith(DELIMITER)) {
      name = name.substring(1);
    }
    if (Strings.isNullOrEmpty(name)) {
      return null;
    }
    assert (!name.startsWith(DELIMITER));
    return name.indexOf(DELIMITER, 0) != -1 ? name.substring(0, name.indexOf(DELIMITER, 0))
            : name;
  }

  @SneakyThrows
  private String resolveInitialMarker() {
    FileInfo defaultDirectory;
    try {
      // The default directory is the stack bottom whenever the walk reaches the top level; failing
      // to read it rejects the request as AccessDenied.
      defaultDirectory = client.stat(null, true, false);
    } catch (AccessDeniedException | NoSuchFileException e) {
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (IllegalArgumentException e) {
      throw new S3Exception(S3ErrorCode.InvalidArgument, e);
    } catch (IllegalStateException | IOException e) {
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }
    String prefixOrMarker;
    if (!Strings.isNullOrEmpty(marker)) {
      prefixOrMarker = marker;
    } else if (!Strings.isNullOrEmpty(prefix)) {
      // E.g. prefix a/b/ walks up from a/b, so a/b itself is found as an entry of a rather than
      // stacked.
      prefixOrMarker =
              prefix.endsWith(DELIMITER) ? prefix.substring(0, prefix.length() - 1) : prefix;
    } else {
      prefixOrMarker = null;
    }
    // Shadows the field: from here marker means the marker, or the prefix when no marker is given.
    String marker = prefixOrMarker;

    String topDirectory = null;
    String currentDirectory = prefixOrMarker;
    // Walk up from the marker or prefix, stacking the existing ancestor directories outermost first.
    while (true) {
      // parentPath returns null at the top level, which selects the default directory.
      currentDirectory = parentPath(currentDirectory);
      FileInfo currentDirectoryEntry = null;
      if (Strings.isNullOrEmpty(currentDirectory)) {
        currentDirectoryEntry =
                defaultDirectory;
      } else {
        try {
          currentDirectoryEntry = client.stat(currentDirectory, true, false);
        } catch (AccessDeniedException | NoSuchFileException e) {
          currentDirectoryEntry = null;
        } catch (IllegalArgumentException e) {
          throw new S3Exception(S3ErrorCode.InvalidArgument, e);
        } catch (IllegalStateException | IOException e) {
          throw new S3Exception(S3ErrorCode.InternalError, e);
        }
      }

      if (currentDirectoryEntry != null) {
        // addFirst keeps the first directory found, the deepest, last on the stack, so
        // topDirectory is computed relative to it just once.
        directoryStack.addFirst(currentDirectoryEntry);
        if (topDirectory == null) {
          topDirectory = toRelativeMarker(marker);
        }
      } else if (!directoryStack.isEmpty()) {
        // If the path does not exist, any sub paths do not exist either.
        directoryStack.clear();
        topDirectory = null;
      }
      // Stops after stacking the first ancestor that cannot contain matches, e.g. for prefix a/b/c
      // the stack becomes a, a/b without the default directory.
      if (!overlapsPrefix(currentDirectory)) {
        break;
      }
      // Otherwise stop once the default directory has been stacked.
      if (Strings.isNullOrEmpty(currentDirectory)) {
        break;
      }
    }

    return topDirectory;
  }

  /**
   * Returns whether this entry is either contained in the prefix or its parent directory.
   */
  private boolean acceptEntry(FileInfo entry) {
    if (Strings.isNullOrEmpty(prefix)) {
      return true;
    }
    // Directories on the way to the prefix are accepted so they can be entered, e.g. a/b for
    // prefix a/b/c, though a/b does not start with it.
    if (entry.isDirectory() && overlapsPrefix(entry.getBaseName())) {
      return true;
    }
    return entry.getBaseName().startsWith(prefix);
  }

  /**
   * Returns whether this path is either contained in this prefix or its parent
   * directory.
   *
   * @param path Full base name of a file
   * @return Whether the path or anything under it may match the prefix.
   */
  private boolean overlapsPrefix(String path) {
    if (Strings.isNullOrEmpty(prefix)) {
      return true;
    }
    if (Strings.isNullOrEmpty(path)) {
      // The root overlaps only a top-level prefix.
      return Strings.isNullOrEmpty(prefixParentDirectory);
    }
    if (Strings.isNullOrEmpty(prefixParentDirectory)) {
      return false;
    }
    // A path as deep as the parent overlaps only if it is the parent, e.g. a/x does not for prefix
    // a/b/c.
    if (path.length() == prefixParentDirectory.length()) {
      return path.equals(prefixParentDirectory);
    }
    // Deeper paths must lie under the prefix itself or under the prefix's parent directory.
    return path.startsWith(
            prefix.length() > prefixParentDirectory.length() ? prefix : prefixParentDirectory + DELIMITER);
  }

  private boolean hasEntriesUnder(String path) {
    try {
      // One visible entry is enough to prove children exist; a missing or unreadable directory
      // counts as empty.
      return client.listDirectory(path, VisibleEntryFilter.INSTANCE, null, 1, false, false).hasNext();
    } catch (AccessDeniedException | NoSuchFileException e) {
      return false;
    } catch (IllegalArgumentException e) {
      lastError = new S3Exception(S3ErrorCode.InvalidArgument, e);
    } catch (IllegalStateException | IOException e) {
      lastError = new S3Exception(S3ErrorCode.InternalError, e);
    }
    // Reached only from the two catch blocks above that set lastError.
    throw new RuntimeException(lastError);
  }

  private static String parentPath(String currentDirectory) {
    int separatorIndex;
    // E.g. a/b/c gives a/b and photos/ gives photos; a name without a separator, or with its only
    // separator at index 0, gives null.
    if (!Strings.isNullOrEmpty(currentDirectory) && (separatorIndex = currentDirectory
            .lastIndexOf(DELIMITER)) > 0) {
      return currentDirectory.substring(0, separatorIndex);
    }
    return null;
  }

  @Override
  public String toString() {
    return "directory stack: " + directoryStack.toString() + ", marker: " + marker + ", prefix: " +
            prefix + ", prefixParentDirectory: " + prefixParentDirectory + ", readdir batch limit: " +
            batchLimit;
  }

  @Override
  public Object next(){
    return fetchNext();
  }
}
