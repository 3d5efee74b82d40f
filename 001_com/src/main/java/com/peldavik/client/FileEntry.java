package com.peldavik.client;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCLOWLEVEL;

import java.util.ArrayList;
import java.util.List;

/**
 * The attributes of one file or directory as the native client's stat returned them.
 */
public class FileEntry {

  /** The file type bits of a POSIX mode and the directory type. */
  private static final int S_IFMT = 0170000;
  private static final int S_IFDIR = 0040000;

  private final String path;
  private final MRCLOWLEVEL.Stat stat;

  FileEntry(String path, MRCLOWLEVEL.Stat stat) {
    this.path = path;
    this.stat = stat;
  }

  /** The path relative to the context the entry was read in; null for the context's root. */
  public String getPath() {
    return path;
  }

  /** The last path component, empty for the context's root. */
  public String getBaseName() {
    return path == null ? "" : PathUtil.getFileName(path);
  }

  public long getFileId() {
    return stat.getFileId();
  }

  public boolean isDirectory() {
    return (stat.getPosixAttrs().getMode() & S_IFMT) == S_IFDIR;
  }

  /** The permission bits of the mode. */
  public int getAccessMode() {
    return stat.getPosixAttrs().getMode() & ~S_IFMT;
  }

  public long getSizeInBytes() {
    return stat.getPosixAttrs().getSize();
  }

  public long getMtimeS2() {
    return stat.getPosixAttrs().getMtimeS();
  }

  public long getCtimeS2() {
    return stat.getPosixAttrs().getCtimeS();
  }

  public String getOwner() {
    return stat.getPosixAttrs().getOwner();
  }

  public GlobalTypes.AccessControlList getAcl() {
    return stat.getAcl();
  }

  /** Whether the extended attributes were read with the entry. */
  public boolean hasMetadata() {
    return stat.hasXattrs();
  }

  public List<String> getAttributeNames() {
    List<String> names = new ArrayList<>();
    for (GlobalTypes.XAttr xattr : stat.getXattrs().getXattrsList()) {
      names.add(xattr.getName());
    }
    return names;
  }

  /** The value of the extended attribute, null when the entry has none of that name. */
  public String getAttribute(String name) {
    for (GlobalTypes.XAttr xattr : stat.getXattrs().getXattrsList()) {
      if (xattr.getName().equals(name)) {
        return xattr.getValue().toStringUtf8();
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return path + " " + stat;
  }
}
