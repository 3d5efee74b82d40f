package com.peldavik.client;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.constants.StringConstant;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.JNI;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL.Stat;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.POSIXErrno;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the Java side (JNI) of the project's native file-system client library, which
 * can't be had here. It does the file-system calls on a local folder: each volume is a folder
 * under the root named by the setting client.volumeRoot, made when a call first names it (the
 * volumes themselves are made at the registry); the path "volume/a/b" is that folder's file a/b,
 * and a file's id is its inode number. What the local file system does not keep for the client
 * (owner, group, permission bits as given, extended attributes, ACL) is kept per file id in
 * root/.attributes/volume/id, a serialized Stat; a new entry is owned by the tenant (account) of
 * the credentials, or by their user where they name no tenant, with their first group. A failed
 * call answers the negated errno. A folder holds one whole copy of each file, so the calls about
 * replicas, stripes, rebuilds and underlays answer from the file as it is: nothing to catch up,
 * rebuild or merge, one healthy stripe, nothing encoded to convert. The folder keeps no versions: the version conditions of the
 * conditional calls are not checked and prependAsVersion replaces the target. Access is not
 * checked (the metadata service's part).
 */
public final class JniAdapterBridge {

  private static final StringConstant volumeRoot =
      new StringConstant("client.volumeRoot", "run/volumes");

  private static final String ATTRIBUTES = ".attributes";
  private static final LinkOption NOFOLLOW = LinkOption.NOFOLLOW_LINKS;
  private static final int S_IFMT = 0170000;

  private static final int ENOENT = POSIXErrno.POSIX_ERROR_ENOENT.getNumber();
  private static final int EPERM = POSIXErrno.POSIX_ERROR_EPERM.getNumber();
  private static final int EIO = POSIXErrno.POSIX_ERROR_EIO.getNumber();
  private static final int EACCES = POSIXErrno.POSIX_ERROR_EACCES.getNumber();
  private static final int EEXIST = POSIXErrno.POSIX_ERROR_EEXIST.getNumber();
  private static final int ENOTDIR = POSIXErrno.POSIX_ERROR_ENOTDIR.getNumber();
  private static final int EISDIR = POSIXErrno.POSIX_ERROR_EISDIR.getNumber();
  private static final int EINVAL = POSIXErrno.POSIX_ERROR_EINVAL.getNumber();
  private static final int ENOTEMPTY = POSIXErrno.POSIX_ERROR_ENOTEMPTY.getNumber();
  private static final int ENODATA = POSIXErrno.POSIX_ERROR_ENODATA.getNumber();
  private static final int ENOMEM = 12;
  private static final int ERANGE = 34;

  private JniAdapterBridge() {}

  private static final AtomicLong nextHandle = new AtomicLong(1);

  /** The client UUID of each adapter handed out and not yet released. */
  private static final Map<Long, String> adapters = new ConcurrentHashMap<>();

  /** The files open, by file handle. */
  private static final Map<Long, OpenFile> openFiles = new ConcurrentHashMap<>();

  private static final class OpenFile {
    final FileChannel channel;
    final long fileId;

    OpenFile(FileChannel channel, long fileId) {
      this.channel = channel;
      this.fileId = fileId;
    }
  }

  /** A call's failure with its errno. */
  private static final class Errno extends Exception {
    final int errno;

    Errno(int errno) {
      super(null, null, false, false);
      this.errno = errno;
    }
  }

  /** An adapter whose client UUID is the one the options name ("--uuid"), else a new one. */
  public static long createAdapter(String[] staticRegistryConfig, String[] options,
      int serviceType, boolean syncWrites, byte[] remoteClientConfiguration) {
    String uuid = UUID.randomUUID().toString();
    for (int i = 0; i + 1 < options.length; i++) {
      if (options[i].equals("--uuid")) {
        uuid = options[i + 1];
      }
    }
    long handle = nextHandle.getAndIncrement();
    adapters.put(handle, uuid);
    return handle;
  }

  public static boolean releaseAdapter(long adapterHandle) {
    return adapters.remove(adapterHandle) != null;
  }

  public static synchronized long create(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] path, int flags, int filePermission, long xid,
      byte[] layoutUpdateBlock) {
    try {
      Path file = resolve(userCredentials, path);
      if (Files.exists(file, NOFOLLOW)) {
        if ((flags & JniClientAdapter.FLAG_EXCLUSIVE) != 0) {
          return -EEXIST;
        }
      } else {
        Files.createFile(file);
        created(userCredentials, file, filePermission);
      }
      return openFile(file, flags);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static synchronized long open(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] path, int flags, ByteBuffer response,
      boolean openForMaintenance, boolean useEcInsteadOfPartialReplication,
      byte[] layoutUpdateBlock, boolean createVolumeIfNotExists) {
    try {
      long fileHandle = openFile(resolve(userCredentials, path), flags);
      return respond(response, JNI.OpenResponse.newBuilder().setFileHandle(fileHandle).build());
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static synchronized long openById(long adapterHandle, int retryCode,
      byte[] userCredentials, String volumeName, long fileId, int flags, long xid,
      boolean useEcInsteadOfPartialReplication, boolean openForMaintenance,
      boolean createVolumeIfNotExists, ByteBuffer response, byte[] layoutUpdateBlock,
      boolean fileBelongsToGeoRemoteVolume, int openByIdMode) {
    try {
      long fileHandle = openFile(byId(volumeName, fileId), flags);
      return respond(response, JNI.OpenResponse.newBuilder().setFileHandle(fileHandle).build());
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static long close(long adapterHandle, int retryCode, byte[] userCredentials,
      long fileHandle) {
    OpenFile file = openFiles.remove(fileHandle);
    if (file == null) {
      return -EINVAL;
    }
    try {
      file.channel.close();
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** Reads into the buffer from its start, leaving its position; answers the bytes read. */
  public static int read(long adapterHandle, int retryCode, long fileHandle, long offset,
      int length, ByteBuffer buffer) {
    try {
      ByteBuffer target = buffer.duplicate();
      target.clear().limit(Math.min(length, target.capacity()));
      FileChannel channel = channel(fileHandle);
      while (target.hasRemaining()) {
        if (channel.read(target, offset + target.position()) < 0) {
          break;
        }
      }
      return target.position();
    } catch (Exception e) {
      return (int) fail(e);
    }
  }

  public static long nativeWrite(long adapterHandle, int retryCode, long fileHandle, long offset,
      ByteBuffer buffer, int position, int length) {
    try {
      ByteBuffer source = buffer.duplicate();
      source.limit(position + length).position(position);
      while (source.hasRemaining()) {
        channel(fileHandle).write(source, offset + source.position() - position);
      }
      return length;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static int nativeTruncate(long adapterHandle, int retryCode, long fileHandle,
      long offset) {
    try {
      FileChannel channel = channel(fileHandle);
      if (channel.size() > offset) {
        channel.truncate(offset);
      } else if (channel.size() < offset) {
        channel.write(ByteBuffer.allocate(1), offset - 1);
      }
      return 0;
    } catch (Exception e) {
      return (int) fail(e);
    }
  }

  public static int nativeCatchUp(long adapterHandle, int retryCode, long inodeObjectId,
      long truncateEpoch, int[] segmentNumbers) {
    return wholeFile(inodeObjectId);
  }

  public static int rebuildObject(long adapterHandle, int retryCode, long partitionId,
      long inodeObjectId, long truncateEpoch, int[] ecObjectNumbers) {
    return wholeFile(inodeObjectId);
  }

  public static int fsync(long adapterHandle, int retryCode, long fileHandle, boolean onlyData) {
    try {
      channel(fileHandle).force(!onlyData);
      return 0;
    } catch (Exception e) {
      return (int) fail(e);
    }
  }

  public static int rebuildStripes(long adapterHandle, int retryCode, long inodeObjectId,
      long truncateEpoch, int[] stripeNumbers) {
    return wholeFile(inodeObjectId);
  }

  /** The xid is the file handle; a whole file is consistent: no error code in the answer. */
  public static long checkConsistencyAndRepair(long adapterHandle, int retryCode, long xid,
      long segmentStartOffset, ByteBuffer response) {
    try {
      channel(xid);
      return respond(response, JNI.JniEcError.getDefaultInstance());
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static void getRebuildStateAsync(long adapterHandle, byte[] openResponse, long xid,
      JniCallback callback) {
    try {
      fileOf(openResponse);
      callback.callOnSuccess(ByteBuffer.wrap(JNI.EcRebuildState.newBuilder()
          .addHealthyStripes(0).setRequiredNumberOfStripes(1).build().toByteArray()));
    } catch (Exception e) {
      callback.callOnError(errorResponse(e));
    }
  }

  public static void validateFileSizeAsync(long adapterHandle, byte[] openResponse,
      JniCallback callback) {
    try {
      long size = Files.size(fileOf(openResponse));
      callback.callOnSuccess(ByteBuffer.wrap(JNI.ValidateFileSizeResponse.newBuilder()
          .setFileSize(size).build().toByteArray()));
    } catch (Exception e) {
      callback.callOnError(errorResponse(e));
    }
  }

  /** Answers whether a change was applied: a local file holds no encoded blocks to convert. */
  public static boolean convertEcEncryption(long adapterHandle, int retryCode,
      long inodeObjectId, long rebuildDataEpoch) {
    return false;
  }

  public static long nativeMerge(long adapterHandle, long inodeObjectId, long offset, int length,
      long truncateEpoch) {
    return wholeFile(inodeObjectId);
  }

  public static String clientUuid(long adapterHandle) {
    return adapters.get(adapterHandle);
  }

  /** The volume whose UUID is the one given (see uuidOf), null if none. */
  public static String getVolumeName(long adapterHandle, int retryCode, byte[] userCredentials,
      String volumeId) {
    try (Stream<Path> volumes = Files.list(root())) {
      return volumes.map(volume -> volume.getFileName().toString())
          .filter(name -> !name.equals(ATTRIBUTES) && uuidOf(name).equals(volumeId))
          .findFirst().orElse(null);
    } catch (IOException e) {
      return null;
    }
  }

  public static String resolveVolumeUuid(long adapterHandle, int retryCode,
      byte[] userCredentials, String volumeName) {
    return Files.isDirectory(root().resolve(volumeName)) ? uuidOf(volumeName) : null;
  }

  /** The tenant of the credentials that first named the volume, "" for none. */
  public static String resolveVolumeTenantId(long adapterHandle, int retryCode,
      String volumeName) {
    if (!Files.isDirectory(root().resolve(volumeName))) {
      return null;
    }
    try {
      return Files.readString(attributes(volumeName).resolve("tenant"));
    } catch (NoSuchFileException e) {
      return "";
    } catch (IOException e) {
      return null;
    }
  }

  public static synchronized long mkdir(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] path, int filePermission) {
    try {
      Path directory = resolve(userCredentials, path);
      Files.createDirectory(directory);
      created(userCredentials, directory, filePermission);
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static synchronized long rmdir(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] path) {
    try {
      return remove(resolve(userCredentials, path), true);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static synchronized long rmdirByParentAndName(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] parentPath, long parentVersion, byte[] name) {
    try {
      Path parent = resolve(userCredentials, parentPath);
      if (fileId(parent) != parentVersion) {
        return -ENOENT;
      }
      return remove(child(parent, name), true);
    } catch (Exception e) {
      return fail(e);
    }
  }

  /**
   * Lists the entries after the cookie (a name; none: from the first) in the order of their
   * names' bytes; the iteration cursor is set when entries remain.
   */
  public static synchronized long readdir(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] path, byte[] cookie, int maxEntries, int maxBytes,
      boolean excludePosixAttrs, boolean excludeXattrs, boolean excludeAcl,
      boolean volatileByDir, ByteBuffer response) {
    try {
      Path directory = resolve(userCredentials, path);
      if (!Files.isDirectory(directory, NOFOLLOW)) {
        return Files.exists(directory, NOFOLLOW) ? -ENOTDIR : -ENOENT;
      }
      List<ByteString> names;
      try (Stream<Path> entries = Files.list(directory)) {
        names = entries.map(entry -> ByteString.copyFromUtf8(entry.getFileName().toString()))
            .sorted(ByteString.unsignedLexicographicalComparator())
            .collect(Collectors.toList());
      }
      ByteString after = cookie == null ? null : ByteString.copyFrom(cookie);
      MRCLOWLEVEL.DirectoryEntries.Builder listing = MRCLOWLEVEL.DirectoryEntries.newBuilder();
      int bytes = 0;
      for (ByteString name : names) {
        if (after != null && ByteString.unsignedLexicographicalComparator()
            .compare(name, after) <= 0) {
          continue;
        }
        if (listing.getEntriesCount() >= maxEntries || bytes >= maxBytes) {
          listing.setIterationCursor(after);
          break;
        }
        Stat stat;
        try {
          stat = stat(directory.resolve(name.toStringUtf8()), excludePosixAttrs, excludeXattrs,
              excludeAcl);
        } catch (NoSuchFileException gone) {
          continue;
        }
        MRCLOWLEVEL.DirectoryEntry entry = MRCLOWLEVEL.DirectoryEntry.newBuilder()
            .setName(name).setStbuf(stat).build();
        bytes += entry.getSerializedSize();
        listing.addEntries(entry);
        after = name;
      }
      return respond(response, listing.build());
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static synchronized long rename(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] oldPath, byte[] newPath) {
    try {
      return move(resolve(userCredentials, oldPath), resolve(userCredentials, newPath));
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static long prependAsVersion(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] oldPath, byte[] newPath) {
    return rename(adapterHandle, retryCode, userCredentials, oldPath, newPath);
  }

  public static synchronized long conditionalRename(long adapterHandle, int retryCode,
      byte[] userCredentials, String volumeName, long parentId, byte[] name, long targetParentId,
      byte[] targetName, boolean overwriteExisting, long compareVersion, long compareNameVersion,
      boolean isLayoutPinned, boolean version, boolean msList) {
    try {
      Path source = child(byId(volumeName, parentId), name);
      Path target = child(byId(volumeName, targetParentId), targetName);
      if (!Files.exists(source, NOFOLLOW)) {
        return -ENOENT;
      }
      if (!overwriteExisting && Files.exists(target, NOFOLLOW)) {
        return -EEXIST;
      }
      return move(source, target);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static synchronized long link(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] oldPath, byte[] newPath) {
    try {
      Files.createLink(resolve(userCredentials, newPath), resolve(userCredentials, oldPath));
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** The link at newPath names oldPath as given. */
  public static synchronized long symlink(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] oldPath, byte[] newPath) {
    try {
      Path link = resolve(userCredentials, newPath);
      Files.createSymbolicLink(link, Paths.get(new String(oldPath, UTF_8)));
      created(userCredentials, link, 0777);
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static synchronized long unlink(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] path) {
    try {
      return remove(resolve(userCredentials, path), false);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static synchronized long conditionalUnlink(long adapterHandle, int retryCode,
      byte[] userCredentials, String volumeName, long parentVersion, byte[] name,
      long targetVersion, long targetNameVersion, boolean forceIfStale) {
    try {
      return remove(child(byId(volumeName, parentVersion), name), false);
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** Deletes the file of the volume with the id (the version is not checked, see above). */
  public static synchronized long deleteFile(long adapterHandle, int retryCode,
      byte[] userCredentials, String volumeName, long fileId, long version) {
    try {
      return remove(byId(volumeName, fileId), false);
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** A file's data goes with its last link, so nothing is left to delete. */
  public static int deleteFileData(long adapterHandle, int retryCode, String volumeId,
      byte[] fileStorageDescriptor) {
    return 0;
  }

  /**
   * Without a buffer, answers the value's size; with one, puts the value at its start (limit at
   * its end) and answers the size. ENODATA: no such attribute; ERANGE: the buffer is too small.
   */
  public static synchronized int getXattr(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] path, String name, ByteBuffer value) {
    try {
      for (GlobalTypes.XAttr xattr : record(resolve(userCredentials, path)).getXattrs()
          .getXattrsList()) {
        if (xattr.getName().equals(name)) {
          int size = xattr.getValue().size();
          if (value != null) {
            if (value.capacity() < size) {
              return -ERANGE;
            }
            value.clear();
            xattr.getValue().copyTo(value);
            value.flip();
          }
          return size;
        }
      }
      return -ENODATA;
    } catch (Exception e) {
      return (int) fail(e);
    }
  }

  /** Sets each attribute of the request (a JNI.SetXattrRequest), replacing one of its name. */
  public static synchronized long setXattr(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] path, byte[] setXattrRequest) {
    try {
      Path file = resolve(userCredentials, path);
      Stat record = record(file);
      List<GlobalTypes.XAttr> xattrs = new ArrayList<>(record.getXattrs().getXattrsList());
      for (GlobalTypes.XAttr xattr : JNI.SetXattrRequest.parseFrom(setXattrRequest)
          .getKeyValueList()) {
        xattrs.removeIf(old -> old.getName().equals(xattr.getName()));
        xattrs.add(xattr);
      }
      saveRecord(file, record.toBuilder().setXattrs(
          MRCLOWLEVEL.XAttrs.newBuilder().addAllXattrs(xattrs)).build());
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static synchronized long getAttr(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] path, boolean excludePosixAttrs, boolean excludeXattrs,
      boolean excludeAcl, ByteBuffer response) {
    try {
      return respond(response, stat(resolve(userCredentials, path), excludePosixAttrs,
          excludeXattrs, excludeAcl));
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static synchronized long getAttrById(long adapterHandle, int retryCode,
      byte[] userCredentials, String volumeId, long fileId, ByteBuffer response) {
    try {
      return respond(response, stat(byId(volumeId, fileId), false, false, false));
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** Sets the owner and the group given (null or empty: unchanged). */
  public static synchronized long chown(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] path, String userName, String groupName) {
    try {
      Path file = resolve(userCredentials, path);
      Stat record = record(file);
      MRCLOWLEVEL.PosixAttributes.Builder owner = record.getPosixAttrs().toBuilder();
      if (userName != null && !userName.isEmpty()) {
        owner.setOwner(userName);
      }
      if (groupName != null && !groupName.isEmpty()) {
        owner.setGroup(groupName);
      }
      saveRecord(file, record.toBuilder().setPosixAttrs(owner).build());
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static synchronized long setAcl(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] path, byte[] acl) {
    try {
      Path file = resolve(userCredentials, path);
      saveRecord(file, record(file).toBuilder()
          .setAcl(GlobalTypes.AccessControlList.parseFrom(acl)).build());
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public static synchronized long getAcl(long adapterHandle, int retryCode,
      byte[] userCredentials, byte[] path, ByteBuffer response) {
    try {
      return respond(response, record(resolve(userCredentials, path)).getAcl());
    } catch (Exception e) {
      return fail(e);
    }
  }

  private static Path root() {
    return Paths.get(volumeRoot.get()).toAbsolutePath().normalize();
  }

  private static Path attributes(String volume) {
    return root().resolve(ATTRIBUTES).resolve(volume);
  }

  /**
   * The volume's folder, made (owned by the credentials' user, its tenant noted) when first
   * named.
   */
  private static Path volume(byte[] userCredentials, String name) throws Errno, IOException {
    if (name.isEmpty() || name.startsWith(".") || name.contains("/")) {
      throw new Errno(EINVAL);
    }
    Path folder = root().resolve(name);
    if (!Files.isDirectory(folder)) {
      Files.createDirectories(folder);
      created(userCredentials, folder, 0755);
      if (userCredentials != null) {
        String tenant = RPC.UserCredentials.parseFrom(userCredentials).getTenantDomain();
        if (!tenant.isEmpty()) {
          Files.writeString(attributes(name).resolve("tenant"), tenant);
        }
      }
    }
    return folder;
  }

  /** A volume's UUID: its name if that is a UUID, else the UUID made from the name. */
  private static String uuidOf(String volume) {
    try {
      return UUID.fromString(volume).toString().equals(volume) ? volume
          : UUID.nameUUIDFromBytes(volume.getBytes(UTF_8)).toString();
    } catch (IllegalArgumentException e) {
      return UUID.nameUUIDFromBytes(volume.getBytes(UTF_8)).toString();
    }
  }

  /** "volume/a/b": the file a/b in the volume's folder. */
  private static Path resolve(byte[] userCredentials, byte[] path) throws Errno, IOException {
    String[] parts = ClientContext.splitPath(new String(path, UTF_8));
    if (parts.length == 0) {
      throw new Errno(EINVAL);
    }
    Path file = volume(userCredentials, parts[0]);
    for (int i = 1; i < parts.length; i++) {
      if (parts[i].equals(".") || parts[i].equals("..")) {
        throw new Errno(EINVAL);
      }
      file = file.resolve(parts[i]);
    }
    return file;
  }

  private static Path child(Path parent, byte[] name) throws Errno {
    String child = new String(name, UTF_8);
    if (child.isEmpty() || child.contains("/") || child.equals(".") || child.equals("..")) {
      throw new Errno(EINVAL);
    }
    return parent.resolve(child);
  }

  /** The entry of the volume with the file id. */
  private static Path byId(String volume, long fileId) throws Errno, IOException {
    try (Stream<Path> files = Files.walk(volume(null, volume))) {
      return files.filter(file -> {
        try {
          return fileId(file) == fileId;
        } catch (IOException e) {
          return false;
        }
      }).findFirst().orElseThrow(() -> new Errno(ENOENT));
    } catch (UncheckedIOException e) {
      throw e.getCause();
    }
  }

  /** The file an MRCLOWLEVEL.openResponse names by its capability's global file id. */
  private static Path fileOf(byte[] openResponse) throws Errno, IOException {
    CapabilityFactory id = new CapabilityFactory(MRCLOWLEVEL.openResponse.parseFrom(openResponse)
        .getFileStorageDescriptor().getAccessCapability().getGlobalFileIdBytes());
    return byId(id.getVolumeUuidBytes().toStringUtf8(), id.getFileId());
  }

  private static long fileId(Path file) throws IOException {
    return (Long) Files.getAttribute(file, "unix:ino", NOFOLLOW);
  }

  private static long openFile(Path file, int flags) throws Errno, IOException {
    if (Files.isDirectory(file)) {
      throw new Errno(EISDIR);
    }
    FileChannel channel = FileChannel.open(file, StandardOpenOption.READ,
        StandardOpenOption.WRITE);
    if ((flags & JniClientAdapter.FLAG_TRUNCATE) != 0) {
      channel.truncate(0);
    }
    long fileHandle = nextHandle.getAndIncrement();
    openFiles.put(fileHandle, new OpenFile(channel, fileId(file)));
    return fileHandle;
  }

  private static FileChannel channel(long fileHandle) throws Errno {
    OpenFile file = openFiles.get(fileHandle);
    if (file == null) {
      throw new Errno(EINVAL);
    }
    return file.channel;
  }

  /** 0 if the file with the id is open (in one piece, nothing to repair), else ENOENT. */
  private static int wholeFile(long fileId) {
    return openFiles.values().stream().anyMatch(file -> file.fileId == fileId) ? 0 : -ENOENT;
  }

  private static Path recordPath(Path file) throws IOException {
    return attributes(root().relativize(file).getName(0).toString())
        .resolve(Long.toString(fileId(file)));
  }

  /** What the folder does not keep of the file: owner, group, mode bits, xattrs, ACL. */
  private static Stat record(Path file) throws IOException {
    Path record = recordPath(file);
    return Files.exists(record) ? Stat.parseFrom(Files.readAllBytes(record))
        : Stat.getDefaultInstance();
  }

  private static void saveRecord(Path file, Stat record) throws IOException {
    Path path = recordPath(file);
    Files.createDirectories(path.getParent());
    Files.write(path, record.toByteArray());
  }

  private static void created(byte[] userCredentials, Path file, int mode) throws IOException {
    RPC.UserCredentials user = userCredentials == null ? null
        : RPC.UserCredentials.parseFrom(userCredentials);
    saveRecord(file, Stat.newBuilder().setPosixAttrs(MRCLOWLEVEL.PosixAttributes.newBuilder()
        .setOwner(user == null ? "root"
            : user.getTenantDomain().isEmpty() ? user.getUsername() : user.getTenantDomain())
        .setGroup(user == null ? "root" : user.getGroupsCount() > 0 ? user.getGroups(0) : "")
        .setMode(mode & 07777)).build());
  }

  private static Stat stat(Path file, boolean excludePosixAttrs, boolean excludeXattrs,
      boolean excludeAcl) throws IOException {
    Map<String, Object> local = Files.readAttributes(file,
        "unix:ino,mode,nlink,size,lastAccessTime,lastModifiedTime,ctime", NOFOLLOW);
    Stat record = record(file);
    Stat.Builder stat = Stat.newBuilder().setFileId((Long) local.get("ino"));
    if (!excludePosixAttrs) {
      int mode = (Integer) local.get("mode");
      MRCLOWLEVEL.PosixAttributes.Builder posix = record.getPosixAttrs().toBuilder()
          .setMode((mode & S_IFMT) | (record.getPosixAttrs().hasMode()
              ? record.getPosixAttrs().getMode() : mode & 07777))
          .setSize((Long) local.get("size"))
          .setNlinks((Integer) local.get("nlink"))
          .setAtimeS(seconds(local.get("lastAccessTime")))
          .setMtimeS(seconds(local.get("lastModifiedTime")))
          .setCtimeS(seconds(local.get("ctime")));
      if (Files.isSymbolicLink(file)) {
        posix.setSymlinkTarget(ByteString.copyFromUtf8(Files.readSymbolicLink(file).toString()));
      }
      stat.setPosixAttrs(posix);
    }
    if (!excludeXattrs) {
      stat.setXattrs(record.getXattrs());
    }
    if (!excludeAcl) {
      stat.setAcl(record.getAcl());
    }
    return stat.build();
  }

  private static long seconds(Object time) {
    return ((java.nio.file.attribute.FileTime) time).toMillis() / 1000;
  }

  /** Removes a file (or, for rmdir, an empty directory) and, with its last link, its record. */
  private static long remove(Path file, boolean directory) throws IOException {
    if (!Files.exists(file, NOFOLLOW)) {
      return -ENOENT;
    }
    if (Files.isDirectory(file, NOFOLLOW) != directory) {
      return directory ? -ENOTDIR : -EISDIR;
    }
    Path record = recordPath(file);
    boolean lastLink = directory || (Integer) Files.getAttribute(file, "unix:nlink", NOFOLLOW) == 1;
    Files.delete(file);
    if (lastLink) {
      Files.deleteIfExists(record);
    }
    return 0;
  }

  /**
   * rename(2) within a volume: replaces a target file or empty directory, whose record goes with
   * its last link.
   */
  private static long move(Path source, Path target) throws IOException {
    if (!root().relativize(source).getName(0).equals(root().relativize(target).getName(0))) {
      return -EINVAL;
    }
    Path replaced = null;
    if (Files.exists(target, NOFOLLOW) && !Files.isSameFile(source, target)
        && (Files.isDirectory(target, NOFOLLOW)
            || (Integer) Files.getAttribute(target, "unix:nlink", NOFOLLOW) == 1)) {
      replaced = recordPath(target);
    }
    Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
    if (replaced != null) {
      Files.deleteIfExists(replaced);
    }
    return 0;
  }

  /** Puts the message at the buffer's start, its limit at the message's end. */
  private static int respond(ByteBuffer response, MessageLite message) {
    byte[] bytes = message.toByteArray();
    if (bytes.length > response.capacity()) {
      return -ENOMEM;
    }
    response.clear();
    response.put(bytes).flip();
    return 0;
  }

  private static long fail(Exception failure) {
    if (failure instanceof Errno) {
      return -((Errno) failure).errno;
    }
    if (failure instanceof NoSuchFileException) {
      return -ENOENT;
    }
    if (failure instanceof FileAlreadyExistsException) {
      return -EEXIST;
    }
    if (failure instanceof DirectoryNotEmptyException) {
      return -ENOTEMPTY;
    }
    if (failure instanceof NotDirectoryException) {
      return -ENOTDIR;
    }
    if (failure instanceof java.nio.file.AccessDeniedException) {
      return -EACCES;
    }
    String reason = failure instanceof FileSystemException
        ? ((FileSystemException) failure).getReason() : null;
    if ("Not a directory".equals(reason)) {
      return -ENOTDIR;
    }
    if ("Is a directory".equals(reason)) {
      return -EISDIR;
    }
    if ("Directory not empty".equals(reason)) {
      return -ENOTEMPTY;
    }
    if ("Operation not permitted".equals(reason)) {
      return -EPERM;
    }
    return -EIO;
  }

  private static ByteBuffer errorResponse(Exception failure) {
    POSIXErrno errno = POSIXErrno.forNumber((int) -fail(failure));
    return ByteBuffer.wrap(RPC.RPCHeader.ErrorResponse.newBuilder()
        .setErrorType(RPC.ErrorType.ERRNO)
        .setPosixErrno(errno == null ? POSIXErrno.POSIX_ERROR_EIO : errno)
        .setErrorMessage(String.valueOf(failure))
        .build().toByteArray());
  }
}
