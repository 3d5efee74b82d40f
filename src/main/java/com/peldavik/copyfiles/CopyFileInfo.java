package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.NamedFileRef;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCEXTENDED.Metadata;

/**
 * A source file listed by the FileLister: its directory tree key (objectName) and the looked-up
 * file. The files in progress are ordered by their key, so the key of the first one is where a
 * resumed listing continues.
 */
public class CopyFileInfo implements FileInfo, CorrectionEvent, Comparable<CopyFileInfo> {
  /** Id of the listed directory, or -1 if unknown. */
  private final long directoryId;
  private final ByteString objectName;
  private final NamedFileRef fileRef;

  public CopyFileInfo(long directoryId, ByteString objectName, NamedFileRef fileRef) {
    this.directoryId = directoryId;
    this.objectName = objectName;
    this.fileRef = fileRef;
  }

  /** A file known by its reference only (e.g. a directory on a resolved path). */
  public CopyFileInfo(NamedFileRef fileRef) {
    // -1 marks the directory as unknown. The empty key sorts before every other key in compareTo.
    this(-1L, ByteString.EMPTY, fileRef);
  }

  @Override
  public FileType getStorageInfo() {
    return fileRef.getNode().getFileType();
  }

  @Override
  public long getFileId() {
    return fileRef.getNode().getId();
  }

  @Override
  public long getDirectoryId() {
    return directoryId;
  }

  @Override
  public ByteString getObjectName() {
    return objectName;
  }

  @Override
  public long getParentId() {
    return fileRef.getParentId();
  }

  @Override
  public ByteString getName() {
    return fileRef.getName();
  }

  @Override
  public InodeMetadata getFileStatus() {
    return fileRef.getNode();
  }

  @Override
  @SuppressWarnings("unchecked")
  public Metadata.Builder toBuilder() {
    InodeMetadata node = fileRef.getNode();
    Metadata.Builder metadata = Metadata.newBuilder()
        .setPosixAttributes(node.getPosixAttrs())
        .addAllXattr(node.getXattrs());
    // a file without an ACL of its own has none to copy
    return node.getAcl() == null ? metadata : metadata.setAcl(node.getAcl());
  }

  /** The key a resumed listing continues after. */
  @Override
  public byte[] getHash() {
    // toByteArray returns a new array on each call, so a caller may change it freely.
    return objectName.toByteArray();
  }

  /** Temp files and directories of a running copy are locked and skipped. */
  @Override
  public boolean isLocked() {
    return fileRef.getNode().isTmpFileOrDirectory();
  }

  @Override
  public long size() {
    return fileRef.getNode().getSize();
  }

  /** A symlink holds no data: it is recreated on the target instead of copied. */
  @Override
  public boolean isTruncated() {
    return getStorageInfo() == FileType.SYMLINK;
  }

  @Override
  public MRCDATAMODEL.FileLayout getFileLayout() {
    return fileRef.getFileLayout();
  }

  @Override
  public Comparable getSortKey() {
    // The info itself is the sort key, ordered by compareTo.
    return this;
  }

  @Override
  public int compareTo(CopyFileInfo other) {
    // Keys compare as unsigned bytes, so byte 0x80 sorts after 0x7F. Where one key is a prefix of
    // the other, the shorter key sorts first.
    int byKey = ByteString.unsignedLexicographicalComparator().compare(objectName, other.objectName);
    // Equal keys, e.g. two files known only by reference and both with the empty key, fall back to
    // the file id. Entries with different file ids therefore never compare equal.
    return byKey != 0 ? byKey : Long.compare(getFileId(), other.getFileId());
  }

  @Override
  public String toString() {
    return "CopyFileInfo(" + getParentId() + "/" + getName().toStringUtf8() + ", id " + getFileId()
        + ", " + getStorageInfo() + ")";
  }
}
