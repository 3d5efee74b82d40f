package com.peldavik.client;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.UserCredentials;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * File operations of the native client (JniClientAdapter) in one scope: a volume, optionally a
 * bucket directory in it, acting with one user's credentials. Paths are relative to the scope's
 * root ("a/b/c"); null stands for the root itself. The errno of a failed call is reported as the
 * java.nio.file exception of the same meaning (ENOENT, EEXIST, ENOTEMPTY, ENOTDIR), EACCES and
 * EPERM as AccessDeniedException, any other as the PosixErrorException itself.
 */
public class ClientContext {

  /**
   * This separator is used both for context-relative paths and for the absolute paths handed to
   * the native client.
   */
  public static final String SEPARATOR = "/";

  /** The credentials a context starts with. */
  public static final UserCredentials defaultCredentials = UserCredentials.newBuilder()
      .setUsername("s3")
      .addGroups("s3")
      .build();

  /** The privileged user. */
  public static final UserCredentials ROOT_CREDENTIALS = UserCredentials.newBuilder()
      .setUsername("root")
      .addGroups("root")
      .setRole("SUPER_USER")
      .build();

  /** The service itself, acting for housekeeping (upload directories and the like). */
  public static final UserCredentials SYSTEM_CREDENTIALS = UserCredentials.newBuilder()
      .setUsername("system")
      .addGroups("system")
      .setRole("SUPER_USER")
      .build();

  private static final MRCLOWLEVEL.StatFilter NO_FILTER = MRCLOWLEVEL.StatFilter.getDefaultInstance();

  private final JniClientAdapter adapter;
  private final UserCredentials credentials;
  private final String volume;
  private final String bucket;

  public ClientContext(JniClientAdapter adapter) {
    // A new context has the default credentials, no volume and no bucket.
    this(adapter, defaultCredentials, null, null);
  }

  private ClientContext(JniClientAdapter adapter, UserCredentials credentials, String volume,
      String bucket) {
    this.adapter = adapter;
    this.credentials = credentials;
    this.volume = volume;
    this.bucket = bucket;
  }

  /** The path's non-empty components: "a//b/" gives [a, b]; null gives none. */
  public static String[] splitPath(String path) {
    List<String> parts = new ArrayList<>();
    // Leading, trailing and repeated separators give empty parts, which are dropped.
    if (path != null) {
      for (String part : path.split(SEPARATOR)) {
        if (!part.isEmpty()) {
          parts.add(part);
        }
      }
    }
    return parts.toArray(new String[0]);
  }

  public ClientContext forVolume(String volumeName) {
    // Switching volume drops the bucket, since a bucket directory belongs to one volume.
    return new ClientContext(adapter, credentials, volumeName, null);
  }

  public ClientContext forBucket(String bucketName) {
    return new ClientContext(adapter, credentials, volume, bucketName);
  }

  public ClientContext withCredentials(UserCredentials userCredentials) {
    return new ClientContext(adapter, userCredentials, volume, bucket);
  }

  /** Whether this context is a bucket directory below a volume's root. */
  public boolean hasTopLevelContext() {
    return bucket != null;
  }

  /** The context of the volume root this bucket directory lies in. */
  public ClientContext getTopLevelContext() {
    // Keeps the adapter and the credentials and drops only the bucket.
    return new ClientContext(adapter, credentials, volume, null);
  }

  public UserCredentials getUserCredentials() {
    return credentials;
  }

  public String getTenantDomain() {
    return credentials.getTenantDomain();
  }

  /**
   * The id the S3 code gives the acting account in owners and grants: the credentials' tenant
   * (the id it also takes from getTenantDomain), or their user where they name no tenant.
   */
  public String getUserId() {
    // An empty tenant means the credentials name none, so the user name serves as the id.
    return credentials.getTenantDomain().isEmpty() ? credentials.getUsername()
        : credentials.getTenantDomain();
  }

  /** The owner of the scope's root directory. */
  public String getOwner() throws IOException {
    // A null path is the scope root: the bucket directory, or the volume root when there is no
    // bucket.
    return stat(null, false, false).getOwner();
  }

  public FileInfo stat(String path, boolean withXattrs, boolean withAcl) throws IOException {
    MRCLOWLEVEL.StatFilter filter = MRCLOWLEVEL.StatFilter.newBuilder()
        .setExcludeXattrs(!withXattrs)
        .setExcludeAcl(!withAcl)
        .build();
    try {
      // The entry's name is the whole context-relative path, not only its last component.
      return entryOf(path).fromStat(adapter.getAttr(credentials, absolute(path), filter));
    } catch (Exception e) {
      throw translate(e, path);
    }
  }

  /** Creates a directory, with the extended attributes given (none for null). */
  public void createDirectory(String path, int mode, Map<String, String> attributes)
      throws IOException {
    try {
      adapter.mkdir(credentials, absolute(path), mode);
    } catch (Exception e) {
      throw translate(e, path);
    }
    // Attributes are set only after mkdir succeeded; if setting them fails, the directory stays
    // without them.
    if (attributes != null) {
      setXattrs(path, attributes);
    }
  }

  /**
   * Creates (with the JniClientAdapter FLAG_ bits given) and opens a file for writing from the
   * offset; the expected size is what the caller means to write. An existing file is reported as
   * the PosixErrorException EEXIST.
   */
  public ChunkedWriter createFile(String path, int mode, long offset, int flags, long expectedSize)
      throws IOException {
    try {
      long fileHandle = adapter.create(credentials, absolute(path), flags, mode);
      return new WriteStream(credentials, adapter, fileHandle, flags, offset);
    } catch (Exception e) {
      // A name taken stays the native EEXIST: the callers pick another name on it.
      if (e instanceof PosixErrorException
          && ((PosixErrorException) e).getPosixError() == RPC.POSIXErrno.POSIX_ERROR_EEXIST) {
        throw (PosixErrorException) e;
      }
      throw translate(e, path);
    }
  }

  /** Opens the byte range [offset, offset + length) of a file for reading. */
  public ClientInputStream openInputStream(String path, long offset, long length)
      throws IOException {
    try {
      long fileHandle = adapter.open(credentials, absolute(path), JniClientAdapter.FLAG_NONE,
          false, false).getFileHandle();
      // The end is exclusive: offset 100 and length 50 give bytes 100 to 149.
      return new JniFileInputStream(credentials, adapter, fileHandle,
          ClientConfig.MAX_WRITE_SIZE.get(), offset, offset + length);
    } catch (Exception e) {
      throw translate(e, path);
    }
  }

  /**
   * Opens the byte range [offset, offset + length) of the file with the given id in this
   * context's volume for reading; ioPolicy is a serialized FILEDATAMODEL.IoPolicy.
   */
  public ChunkedReader openReadById(long fileId, int flags, long offset, long length,
      byte[] ioPolicy, MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode mode) throws IOException {
    try {
      // Opens by id in the context's volume; the bucket plays no part.
      long fileHandle = adapter.openByIdWithXid(credentials, volume, fileId, flags, 0L, false,
          false, ioPolicy, false, mode).getFileHandle();
      return new ChunkReader(credentials, adapter, fileHandle, offset, offset + length);
    } catch (Exception e) {
      // There is no path here, so errors name the file as volume:id.
      throw translate(e, volume + ":" + fileId);
    }
  }

  /**
   * Opens the file with the given id in this context's volume for writing from offset on; the
   * length is what the caller means to write.
   */
  public ChunkedWriter openWriteById(long fileId, int flags, long offset, long length,
      byte[] ioPolicy, MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode mode) throws IOException {
    try {
      long fileHandle = adapter.openByIdWithXid(credentials, volume, fileId, flags, 0L, false,
          false, ioPolicy, false, mode).getFileHandle();
      return new WriteStream(credentials, adapter, fileHandle, flags, offset);
    } catch (Exception e) {
      throw translate(e, volume + ":" + fileId);
    }
  }

  public void delete(String path) throws IOException {
    try {
      adapter.unlink(credentials, absolute(path));
    } catch (Exception e) {
      throw translate(e, path);
    }
  }

  public void deleteDirectory(String path) throws IOException {
    try {
      adapter.rmdir(credentials, absolute(path));
    } catch (Exception e) {
      throw translate(e, path);
    }
  }

  public void rename(String from, String to) throws IOException {
    try {
      adapter.rename(credentials, absolute(from), absolute(to));
    } catch (Exception e) {
      // Errors name the source path even when the target caused them.
      throw translate(e, from);
    }
  }

  /** Renames, keeping a file already at the target as an older version of the new one. */
  public void renameVersioned(String from, String to) throws IOException {
    try {
      adapter.prependAsVersion(credentials, absolute(from), absolute(to));
    } catch (Exception e) {
      throw translate(e, from);
    }
  }

  public GlobalTypes.AccessControlList getAcl(String path) throws IOException {
    try {
      return adapter.getAcl(credentials, absolute(path));
    } catch (Exception e) {
      throw translate(e, path);
    }
  }

  public void setAcl(String path, GlobalTypes.AccessControlList acl) throws IOException {
    try {
      adapter.setAcl(credentials, absolute(path), acl);
    } catch (Exception e) {
      throw translate(e, path);
    }
  }

  /**
   * Sets one extended attribute. The native call sets values unconditionally, so the replace flag
   * is not passed on.
   */
  public void setXattr(String path, String name, String value, Boolean replace)
      throws IOException {
    setXattrs(path, Collections.singletonMap(name, value));
  }

  public void setXattrs(String path, Map<String, String> attributes) throws IOException {
    List<GlobalTypes.XAttr> xattrs = new ArrayList<>();
    for (Map.Entry<String, String> attribute : attributes.entrySet()) {
      // A null value is stored as an empty value.
      xattrs.add(GlobalTypes.XAttr.newBuilder()
          .setName(attribute.getKey())
          .setValue(ByteString.copyFromUtf8(Strings.nullToEmpty(attribute.getValue())))
          .build());
    }
    try {
      // All the attributes go to the native client in one call.
      adapter.setXattr(credentials, absolute(path), xattrs);
    } catch (Exception e) {
      throw translate(e, path);
    }
  }

  /**
   * The entries of a directory after startAfter (null: from the first), in the order the native
   * readdir returns them, that pass the filter (null: all); at most limit of them (0: no limit,
   * as the bucket handler removes a whole staging tree). Read in one
   * batch, resuming at the cursor readdir returns while entries are filtered out.
   */
  public Iterator<FileInfo> listDirectory(String path, Predicate filter, String startAfter,
      int limit, boolean withXattrs, boolean withAcl) throws IOException {
    MRCLOWLEVEL.StatFilter statFilter = MRCLOWLEVEL.StatFilter.newBuilder()
        .setExcludeXattrs(!withXattrs)
        .setExcludeAcl(!withAcl)
        .build();
    List<FileInfo> entries = new ArrayList<>();
    // 0 or a negative limit means no limit, represented as Integer.MAX_VALUE.
    if (limit <= 0) {
      limit = Integer.MAX_VALUE;
    }
    // startAfter's UTF-8 bytes serve as the first cookie, so the listing starts after that name.
    byte[] cookie = startAfter == null ? null : startAfter.getBytes(StandardCharsets.UTF_8);
    try {
      while (entries.size() < limit) {
        // Asks only for the entries still missing; entries the filter drops make a further batch
        // necessary.
        MRCLOWLEVEL.DirectoryEntries batch = adapter.readdir(credentials, absolute(path), cookie,
            limit - entries.size(), statFilter, false);
        for (MRCLOWLEVEL.DirectoryEntry entry : batch.getEntriesList()) {
          FileInfo info = entryOf(childPath(path, entry.getName().toStringUtf8()))
              .fromDirectoryEntry(entry);
          // The limit check keeps a batch from overfilling the list; the rest of that batch is
          // skipped.
          if ((filter == null || filter.apply(info)) && entries.size() < limit) {
            entries.add(info);
          }
        }
        // An empty batch or a missing cursor ends the listing; otherwise the next batch resumes at
        // the cursor.
        if (batch.getEntriesCount() == 0 || !batch.hasIterationCursor()) {
          break;
        }
        cookie = batch.getIterationCursor().toByteArray();
      }
    } catch (Exception e) {
      throw translate(e, path);
    }
    // The whole listing is collected before it is returned, so no native call runs during
    // iteration.
    return entries.iterator();
  }

  /**
   * The value of an extended attribute of the file, null when it has none. The caller frees the
   * buffer.
   */
  public ReusableBuffer readSysAttr(String path, String name) throws IOException {
    try {
      return adapter.getXattr(credentials, absolute(path), name);
    } catch (Exception e) {
      throw translate(e, path);
    }
  }

  /**
   * A path-only entry for the path: its base name is the whole path relative to this context
   * ("a/b/c"), as the S3 listings compare and reopen entries by it; null or "" for the root.
   */
  private static FileInfo entryOf(String path) {
    return new FileInfo(null, String.join(SEPARATOR, splitPath(path)));
  }

  private static String childPath(String directory, String name) {
    String parent = String.join(SEPARATOR, splitPath(directory));
    // For the root directory the child path is the bare name, with no leading separator.
    return parent.isEmpty() ? name : parent + SEPARATOR + name;
  }

  /** The path as the native client names it: volume, bucket directory, then the path. */
  private ByteString absolute(String path) {
    // Volume v, bucket b and path "a//c" give "v/b/a/c"; without a volume the result starts with a
    // separator.
    StringBuilder absolute = new StringBuilder(Strings.nullToEmpty(volume));
    if (bucket != null) {
      absolute.append(SEPARATOR).append(bucket);
    }
    for (String part : splitPath(path)) {
      absolute.append(SEPARATOR).append(part);
    }
    return ByteString.copyFromUtf8(absolute.toString());
  }

  /** Native calls throw PosixErrorException undeclared; other failures pass unchanged. */
  private static IOException translate(Exception failure, String path) {
    // Runtime exceptions are thrown from here, so the callers' throw statements never receive one.
    if (failure instanceof RuntimeException) {
      throw (RuntimeException) failure;
    }
    if (!(failure instanceof PosixErrorException)) {
      return failure instanceof IOException ? (IOException) failure : new IOException(failure);
    }
    PosixErrorException e = (PosixErrorException) failure;
    switch (e.getPosixError()) {
      case POSIX_ERROR_ENOENT:
        // The exception names the path as the caller gave it, relative to this context.
        return new NoSuchFileException(path, null, e.getMessage());
      case POSIX_ERROR_EEXIST:
        return new FileAlreadyExistsException(path, null, e.getMessage());
      case POSIX_ERROR_ENOTEMPTY:
        return new DirectoryNotEmptyException(path);
      case POSIX_ERROR_ENOTDIR:
        return new NotDirectoryException(path);
      case POSIX_ERROR_EACCES:
      case POSIX_ERROR_EPERM:
        // EACCES and EPERM both count as access denied; the path is not part of this exception.
        return new AccessDeniedException(e.getMessage());
      default:
        // Any other errno keeps the native exception with its code.
        return e;
    }
  }
}
