/*
 * The static factories each fix one OperationType, so callers name the operation instead of the
 * enum constant. Equality and hashing combine both fields, so two operations on the same file with
 * different types stay distinct. Instances can therefore serve as keys in hash-based maps and
 * sets.
 */
package com.peldavik.metadata.volume;

/**
 * Identifies a metadata operation by its type and the ID of the file it
 * applies to.
 */
public class MetadataOperation {

  private final OperationType type;
  private final long fileId;

  public MetadataOperation(OperationType operationType, long fileId) {
    // Both checks run only with assertions enabled; otherwise a zero or negative id or a null type
    // is accepted.
    assert fileId > 0;
    assert operationType != null;

    this.type = operationType;
    this.fileId = fileId;
  }

  /**
   * Each factory takes its argument as entityId or fileId, but passes it unchanged as the file id.
   */
  public static MetadataOperation addDir(long entityId) {
    return new MetadataOperation(OperationType.ADD_DIR, entityId);
  }

  public static MetadataOperation addSpecialFile(long entityId) {
    return new MetadataOperation(OperationType.ADD_SPECIAL_FILE, entityId);
  }

  public static MetadataOperation addFile(long entityId) {
    return new MetadataOperation(OperationType.ADD_FILE, entityId);
  }

  public static MetadataOperation addUnlinkedFile(long entityId) {
    return new MetadataOperation(OperationType.ADD_UNLINKED_FILE, entityId);
  }

  public static MetadataOperation removeUnlinkedFile(long entityId) {
    return new MetadataOperation(OperationType.REMOVE_UNLINKED_FILE, entityId);
  }

  public static MetadataOperation addReplica(long fileId) {
    return new MetadataOperation(OperationType.ADD_REPLICA, fileId);
  }

  public static MetadataOperation addSegment(long fileId) {
    return new MetadataOperation(OperationType.ADD_SEGMENT, fileId);
  }

  public static MetadataOperation deleteDir(long entityId) {
    return new MetadataOperation(OperationType.DELETE_DIR, entityId);
  }

  public static MetadataOperation deleteSpecialFile(long entityId) {
    return new MetadataOperation(OperationType.DELETE_SPECIAL_FILE, entityId);
  }

  public static MetadataOperation deleteFile(long entityId) {
    return new MetadataOperation(OperationType.DELETE_FILE, entityId);
  }

  public static MetadataOperation deleteReplica(long fileId) {
    return new MetadataOperation(OperationType.DELETE_REPLICA, fileId);
  }

  public static MetadataOperation updateFileSize(long fileId) {
    return new MetadataOperation(OperationType.UPDATE_FILE_SIZE, fileId);
  }

  public static MetadataOperation chown(long entityId) {
    return new MetadataOperation(OperationType.CHOWN, entityId);
  }

  public static MetadataOperation chgrp(long entityId) {
    return new MetadataOperation(OperationType.CHGRP, entityId);
  }

  public static MetadataOperation updatePlacement(long fileId) {
    return new MetadataOperation(OperationType.UPDATE_PLACEMENT, fileId);
  }

  public static MetadataOperation createPlacement(long fileId) {
    return new MetadataOperation(OperationType.CREATE_PLACEMENT, fileId);
  }

  public static MetadataOperation addCatchUpRequired(long fileId) {
    return new MetadataOperation(OperationType.ADD_CATCH_UP_REQUIRED, fileId);
  }

  public static MetadataOperation removeCatchUpRequired(long fileId) {
    return new MetadataOperation(OperationType.REMOVE_CATCH_UP_REQUIRED, fileId);
  }

  public static MetadataOperation createStub(long fileId) {
    return new MetadataOperation(OperationType.CREATE_STUB, fileId);
  }

  public static MetadataOperation deleteStub(long fileId) {
    return new MetadataOperation(OperationType.DELETE_STUB, fileId);
  }

  public static MetadataOperation setFileError(long fileId) {
    return new MetadataOperation(OperationType.SET_FILE_ERROR, fileId);
  }

  public static MetadataOperation clearFileError(long fileId) {
    return new MetadataOperation(OperationType.CLEAR_FILE_ERROR, fileId);
  }

  public static MetadataOperation updateDeleteAfterRetention(long fileId) {
    return new MetadataOperation(OperationType.UPDATE_DELETE_AFTER_RETENTION, fileId);
  }

  public OperationType getType() {
    return type;
  }

  public long getFileId() {
    return fileId;
  }

  @Override
  public int hashCode() {
    // Gives each fileId a block of values().length slots and uses the ordinal as the offset within
    // it. With N enum constants, fileId 5 and ordinal 2 give 5*N+2, while the same file with
    // ordinal 3 gives 5*N+3. The product wraps like any int arithmetic, and equal operations still
    // hash alike.
    return Long.hashCode(fileId) * OperationType.values().length + type.ordinal();
  }

  @Override
  public boolean equals(Object that) {
    // A null argument, or any object that is not a MetadataOperation, fails here; subclasses pass
    // the instanceof test.
    if (!(that instanceof MetadataOperation)) {
      return false;
    }

    MetadataOperation thatOp = (MetadataOperation) that;
    // Identity comparison is enough for the enum type, and it uses the same two fields that
    // hashCode combines.
    return this.type == thatOp.type && this.fileId == thatOp.fileId;
  }
}
