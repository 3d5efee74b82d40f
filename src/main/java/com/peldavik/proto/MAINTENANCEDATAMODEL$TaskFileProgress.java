/*
 * Holds one progress record of file counters as a protobuf message: eleven optional int64 counters
 * and two repeated string lists, each with has/get accessors. Presence of each optional counter is
 * tracked by one bit in bitField0_; the repeated lists count as present when non-empty. The
 * CodedInputStream constructor decodes the wire format into these fields, while writeTo and
 * getSerializedSize encode them back in ascending field-number order. equals and hashCode compare
 * presence before values. The static parseFrom overloads route through PARSER, and builders are
 * produced from DEFAULT_INSTANCE.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code xtreemstorage.maintenance.db.TaskFileProgress}
 */
public  final class MAINTENANCEDATAMODEL$TaskFileProgress extends
        com.google.protobuf.GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:xtreemstorage.maintenance.db.TaskFileProgress)
        MAINTENANCEDATAMODEL$TaskFileProgressOrBuilder {
private static final long serialVersionUID = 0L;
  // Use TaskFileProgress.newBuilder() to construct.
  MAINTENANCEDATAMODEL$TaskFileProgress(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and as the first step of parsing; both lists start as the shared
   * empty list, so an unparsed or default message reports zero entries and no counter bits set.
   */
  private MAINTENANCEDATAMODEL$TaskFileProgress() {
    oBSOLETEFileLost_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    oBSOLETEFileMinorityRepaired_ = com.google.protobuf.LazyStringArrayList.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
          UnusedPrivateParameter unused) {
    // Called by the protobuf runtime when it needs a blank instance of this type; the returned
    // object has the same empty state as DEFAULT_INSTANCE.
    return new MAINTENANCEDATAMODEL$TaskFileProgress();
  }

  @Override
  public final com.google.protobuf.UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  MAINTENANCEDATAMODEL$TaskFileProgress(
          CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry){
    this();
    // The registry is passed on to parseUnknownField for unknown tags, so a null registry is
    // rejected up front instead of failing later in the loop.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Tracks which repeated lists have been replaced by a private mutable list during this parse;
    // it is separate from bitField0_, so bit 0x100 here means field 6's list, not the field 9
    // presence bit.
    int mutable_bitField0_ = 0;
    com.google.protobuf.UnknownFieldSet.Builder unknownFields =
            com.google.protobuf.UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // Each tag is (field number << 3) | wire type, so 8 is field 1 as a varint (1<<3|0) and 50
        // is field 6 as length-delimited bytes (6<<3|2); a repeated tag simply overwrites the
        // earlier scalar value.
        int tag = input.readTag();switch (tag) {
          // readTag returns 0 at the end of the input, which ends the loop normally.
          case 0:
            done = true;
            break;
          case 8: {
            bitField0_ |= 0x00000001;
            filesProcessed_ = input.readInt64();
            break;
          }
          case 16: {
            bitField0_ |= 0x00000002;
            bytesProcessed_ = input.readInt64();
            break;
          }
          case 24: {
            bitField0_ |= 0x00000004;
            filesOk_ = input.readInt64();
            break;
          }
          case 32: {
            bitField0_ |= 0x00000008;
            filesSkipped_ = input.readInt64();
            break;
          }
          case 40: {
            bitField0_ |= 0x00000010;
            filesCorrected_ = input.readInt64();
            break;
          }
          case 50: {
            // The string is kept as raw bytes, and conversion to a Java String is left to the lazy
            // list when an element is read.
            ByteString bs = input.readBytes();
            // The first element swaps the shared empty list for a fresh LazyStringArrayList;
            // without this guard the add would go into the shared empty instance.
            if (!((mutable_bitField0_ & 0x00000100) != 0)) {
                oBSOLETEFileLost_ = new LazyStringArrayList();
                mutable_bitField0_ |= 0x00000100;
            }
            oBSOLETEFileLost_.add(bs);
            break;
          }
          case 56: {
            bitField0_ |= 0x00000020;
            lostFileCount_ = input.readInt64();
            break;
          }
          case 66: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000200) != 0)) {
                oBSOLETEFileMinorityRepaired_ = new LazyStringArrayList();
                mutable_bitField0_ |= 0x00000200;
            }
            oBSOLETEFileMinorityRepaired_.add(bs);
            break;
          }
          case 72: {
            // Field 9 takes presence bit 0x100 even though it is read between fields 8 and 10,
            // because bits 0x20, 0x40 and 0x80 were assigned to fields 7, 10 and 11.
            bitField0_ |= 0x00000100;
            oBSOLETEMinorityRepairedFileCount_ = input.readInt64();
            break;
          }
          case 80: {
            bitField0_ |= 0x00000040;
            filesFilteredOut_ = input.readInt64();
            break;
          }
          case 88: {
            bitField0_ |= 0x00000080;
            newFileWithErrorCount_ = input.readInt64();
            break;
          }
          default: {
            // Unrecognised tags are stored in unknownFields so they survive a later writeTo; a
            // false result, such as an end-group tag, stops the loop like tag 0.
            if (!parseUnknownField(
                    input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception so callers can inspect what was
      // decoded before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O failures are wrapped into the protobuf exception type so callers handle a single
      // exception class with the same unfinished-message attachment.
      throw new com.google.protobuf.InvalidProtocolBufferException(
              e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so even a partly parsed message only exposes read-only
      // views of any list it created.
      if (((mutable_bitField0_ & 0x00000100) != 0)) {
        oBSOLETEFileLost_ = oBSOLETEFileLost_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000200) != 0)) {
        oBSOLETEFileMinorityRepaired_ = oBSOLETEFileMinorityRepaired_.getUnmodifiableView();
      }
      // Unknown fields are frozen last, after all tags have been consumed or the parse has
      // stopped.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
    return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_TaskFileProgress_descriptor;
  }

  @Override
  protected FieldAccessorTable
  internalGetFieldAccessorTable() {
    // Reflection-based accessors for this type and its builder are set up lazily on first use from
    // the shared descriptor tables.
    return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_TaskFileProgress_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                    MAINTENANCEDATAMODEL$TaskFileProgress.class, MAINTENANCEDATAMODEL$TaskFileProgress$Builder.class);
  }

  /**
   * Presence bits for the optional counters: 0x01 to 0x10 cover fields 1 to 5, 0x20 field 7, 0x40
   * field 10, 0x80 field 11 and 0x100 field 9; the repeated lists have no bit.
   */
  int bitField0_;
  public static final int FILES_PROCESSED_FIELD_NUMBER = 1;
  /**
   * Defaults to 0, so getFilesProcessed returns 0 both when the field was absent and when it was
   * sent as 0; hasFilesProcessed tells the two apart.
   */
  long filesProcessed_ = 0L;
  /**
   * <code>optional int64 files_processed = 1;</code>
   */
  public boolean hasFilesProcessed() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional int64 files_processed = 1;</code>
   */
  public long getFilesProcessed() {
    return filesProcessed_;
  }

  public static final int BYTES_PROCESSED_FIELD_NUMBER = 2;
  long bytesProcessed_ = 0L;
  /**
   * <code>optional int64 bytes_processed = 2;</code>
   */
  public boolean hasBytesProcessed() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional int64 bytes_processed = 2;</code>
   */
  public long getBytesProcessed() {
    return bytesProcessed_;
  }

  public static final int FILES_OK_FIELD_NUMBER = 3;
  long filesOk_ = 0L;
  /**
   * <code>optional int64 files_ok = 3;</code>
   */
  public boolean hasFilesOk() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional int64 files_ok = 3;</code>
   */
  public long getFilesOk() {
    return filesOk_;
  }

  public static final int FILES_SKIPPED_FIELD_NUMBER = 4;
  long filesSkipped_ = 0L;
  /**
   * <code>optional int64 files_skipped = 4;</code>
   */
  public boolean hasFilesSkipped() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>optional int64 files_skipped = 4;</code>
   */
  public long getFilesSkipped() {
    return filesSkipped_;
  }

  public static final int FILES_CORRECTED_FIELD_NUMBER = 5;
  long filesCorrected_ = 0L;
  /**
   * <code>optional int64 files_corrected = 5;</code>
   */
  public boolean hasFilesCorrected() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>optional int64 files_corrected = 5;</code>
   */
  public long getFilesCorrected() {
    return filesCorrected_;
  }

  public static final int LOST_FILE_COUNT_FIELD_NUMBER = 7;
  long lostFileCount_ = 0L;
  /**
   * <code>optional int64 lost_file_count = 7;</code>
   */
  public boolean hasLostFileCount() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>optional int64 lost_file_count = 7;</code>
   */
  public long getLostFileCount() {
    return lostFileCount_;
  }

  public static final int FILES_FILTERED_OUT_FIELD_NUMBER = 10;
  long filesFilteredOut_ = 0L;
  /**
   * <code>optional int64 files_filtered_out = 10;</code>
   */
  public boolean hasFilesFilteredOut() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * <code>optional int64 files_filtered_out = 10;</code>
   */
  public long getFilesFilteredOut() {
    return filesFilteredOut_;
  }

  public static final int NEW_FILE_WITH_ERROR_COUNT_FIELD_NUMBER = 11;
  long newFileWithErrorCount_ = 0L;
  /**
   * <code>optional int64 new_file_with_error_count = 11;</code>
   */
  public boolean hasNewFileWithErrorCount() {
    return ((bitField0_ & 0x00000080) != 0);
  }
  /**
   * <code>optional int64 new_file_with_error_count = 11;</code>
   */
  public long getNewFileWithErrorCount() {
    return newFileWithErrorCount_;
  }

  public static final int OBSOLETE_FILE_LOST_FIELD_NUMBER = 6;
  /**
   * Points at the shared empty list, or after parsing at a read-only view, so the list returned by
   * the getter cannot be modified through this message.
   */
  com.google.protobuf.LazyStringList oBSOLETEFileLost_;
  /**
   * <code>repeated string OBSOLETE_file_lost = 6;</code>
   */
  public com.google.protobuf.ProtocolStringList
  getOBSOLETEFileLostList() {
    return oBSOLETEFileLost_;
  }
  /**
   * <code>repeated string OBSOLETE_file_lost = 6;</code>
   */
  public int getOBSOLETEFileLostCount() {
    return oBSOLETEFileLost_.size();
  }
  /**
   * <code>repeated string OBSOLETE_file_lost = 6;</code>
   */
  public String getOBSOLETEFileLost(int index) {
    // Throws for an index outside 0 to getOBSOLETEFileLostCount() - 1, as List.get does.
    return oBSOLETEFileLost_.get(index);
  }
  /**
   * <code>repeated string OBSOLETE_file_lost = 6;</code>
   */
  public com.google.protobuf.ByteString
  getOBSOLETEFileLostBytes(int index) {
    // Returns the element as raw bytes without forcing a decode to String, which is what writeTo
    // and getSerializedSize rely on through getRaw.
    return oBSOLETEFileLost_.getByteString(index);
  }

  public static final int OBSOLETE_FILE_MINORITY_REPAIRED_FIELD_NUMBER = 8;
  com.google.protobuf.LazyStringList oBSOLETEFileMinorityRepaired_;
  /**
   * <code>repeated string OBSOLETE_file_minority_repaired = 8;</code>
   */
  public com.google.protobuf.ProtocolStringList
  getOBSOLETEFileMinorityRepairedList() {
    return oBSOLETEFileMinorityRepaired_;
  }
  /**
   * <code>repeated string OBSOLETE_file_minority_repaired = 8;</code>
   */
  public int getOBSOLETEFileMinorityRepairedCount() {
    return oBSOLETEFileMinorityRepaired_.size();
  }
  /**
   * <code>repeated string OBSOLETE_file_minority_repaired = 8;</code>
   */
  public String getOBSOLETEFileMinorityRepaired(int index) {
    return oBSOLETEFileMinorityRepaired_.get(index);
  }
  /**
   * <code>repeated string OBSOLETE_file_minority_repaired = 8;</code>
   */
  public com.google.protobuf.ByteString
  getOBSOLETEFileMinorityRepairedBytes(int index) {
    return oBSOLETEFileMinorityRepaired_.getByteString(index);
  }

  public static final int OBSOLETE_MINORITY_REPAIRED_FILE_COUNT_FIELD_NUMBER = 9;
  long oBSOLETEMinorityRepairedFileCount_ = 0L;
  /**
   * <code>optional int64 OBSOLETE_minority_repaired_file_count = 9;</code>
   */
  public boolean hasOBSOLETEMinorityRepairedFileCount() {
    return ((bitField0_ & 0x00000100) != 0);
  }
  /**
   * <code>optional int64 OBSOLETE_minority_repaired_file_count = 9;</code>
   */
  public long getOBSOLETEMinorityRepairedFileCount() {
    return oBSOLETEMinorityRepairedFileCount_;
  }

  /**
   * Caches the validity check: -1 means not yet computed and 1 means valid.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message declares no required fields, so the check has nothing to verify and records the
    // message as valid on first call.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Only counters whose presence bit is set are written, so a counter explicitly set to 0 is
    // still sent while an unset one is omitted entirely.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt64(1, filesProcessed_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt64(2, bytesProcessed_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt64(3, filesOk_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeInt64(4, filesSkipped_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeInt64(5, filesCorrected_);
    }
    // Each list element becomes its own field-6 record with its own tag; an empty list writes
    // nothing.
    for (int i = 0; i < oBSOLETEFileLost_.size(); i++) {
      GeneratedMessageV3.writeString(output, 6, oBSOLETEFileLost_.getRaw(i));
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      output.writeInt64(7, lostFileCount_);
    }
    // Field 8 is written between fields 7 and 9 so the whole output stays in ascending
    // field-number order.
    for (int i = 0; i < oBSOLETEFileMinorityRepaired_.size(); i++) {
      GeneratedMessageV3.writeString(output, 8, oBSOLETEFileMinorityRepaired_.getRaw(i));
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      output.writeInt64(9, oBSOLETEMinorityRepairedFileCount_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      output.writeInt64(10, filesFilteredOut_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      output.writeInt64(11, newFileWithErrorCount_);
    }
    // Unknown fields from parsing are appended last, so data this type does not know about is
    // passed through unchanged.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; the message is immutable, so the cached total stays
    // correct afterwards.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += com.google.protobuf.CodedOutputStream
                        .computeInt64Size(1, filesProcessed_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += com.google.protobuf.CodedOutputStream
                        .computeInt64Size(2, bytesProcessed_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += com.google.protobuf.CodedOutputStream
                        .computeInt64Size(3, filesOk_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += com.google.protobuf.CodedOutputStream
                        .computeInt64Size(4, filesSkipped_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += com.google.protobuf.CodedOutputStream
                        .computeInt64Size(5, filesCorrected_);
    }
    {
      int dataSize = 0;
      // computeStringSizeNoTag counts the length prefix plus the bytes, for example 1 + 5 = 6 for
      // a five-byte string.
      for (int i = 0; i < oBSOLETEFileLost_.size(); i++) {
        dataSize += computeStringSizeNoTag(oBSOLETEFileLost_.getRaw(i));
      }
      size += dataSize;
      // Adds one tag byte per element, since tag 50 for field 6 fits in a single varint byte; two
      // five-byte strings therefore total 6 + 6 + 2 = 14 bytes.
      size += 1 * getOBSOLETEFileLostList().size();
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += com.google.protobuf.CodedOutputStream
                        .computeInt64Size(7, lostFileCount_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < oBSOLETEFileMinorityRepaired_.size(); i++) {
        dataSize += computeStringSizeNoTag(oBSOLETEFileMinorityRepaired_.getRaw(i));
      }
      size += dataSize;
      // Same one-byte tag per element as field 6, because tag 66 for field 8 is also below 128.
      size += 1 * getOBSOLETEFileMinorityRepairedList().size();
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      size += com.google.protobuf.CodedOutputStream
                        .computeInt64Size(9, oBSOLETEMinorityRepairedFileCount_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      size += com.google.protobuf.CodedOutputStream
                        .computeInt64Size(10, filesFilteredOut_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      size += com.google.protobuf.CodedOutputStream
                        .computeInt64Size(11, newFileWithErrorCount_);
    }
    // Unknown fields count toward the size because writeTo emits them as well.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of another type are handed to the superclass comparison instead of returning false
    // here.
    if (!(obj instanceof MAINTENANCEDATAMODEL$TaskFileProgress)) {
      return super.equals(obj);
    }
    MAINTENANCEDATAMODEL$TaskFileProgress other = (MAINTENANCEDATAMODEL$TaskFileProgress) obj;

    // Presence is compared before value, so a message with files_processed set to 0 is not equal
    // to one where it is unset.
    if (hasFilesProcessed() != other.hasFilesProcessed()) return false;
    if (hasFilesProcessed()) {
      if (getFilesProcessed()
          != other.getFilesProcessed()) return false;
    }
    if (hasBytesProcessed() != other.hasBytesProcessed()) return false;
    if (hasBytesProcessed()) {
      if (getBytesProcessed()
          != other.getBytesProcessed()) return false;
    }
    if (hasFilesOk() != other.hasFilesOk()) return false;
    if (hasFilesOk()) {
      if (getFilesOk()
          != other.getFilesOk()) return false;
    }
    if (hasFilesSkipped() != other.hasFilesSkipped()) return false;
    if (hasFilesSkipped()) {
      if (getFilesSkipped()
          != other.getFilesSkipped()) return false;
    }
    if (hasFilesCorrected() != other.hasFilesCorrected()) return false;
    if (hasFilesCorrected()) {
      if (getFilesCorrected()
          != other.getFilesCorrected()) return false;
    }
    if (hasLostFileCount() != other.hasLostFileCount()) return false;
    if (hasLostFileCount()) {
      if (getLostFileCount()
          != other.getLostFileCount()) return false;
    }
    if (hasFilesFilteredOut() != other.hasFilesFilteredOut()) return false;
    if (hasFilesFilteredOut()) {
      if (getFilesFilteredOut()
          != other.getFilesFilteredOut()) return false;
    }
    if (hasNewFileWithErrorCount() != other.hasNewFileWithErrorCount()) return false;
    if (hasNewFileWithErrorCount()) {
      if (getNewFileWithErrorCount()
          != other.getNewFileWithErrorCount()) return false;
    }
    // The lists are compared element by element in order, so the same strings in a different order
    // make the messages unequal.
    if (!getOBSOLETEFileLostList()
        .equals(other.getOBSOLETEFileLostList())) return false;
    if (!getOBSOLETEFileMinorityRepairedList()
        .equals(other.getOBSOLETEFileMinorityRepairedList())) return false;
    if (hasOBSOLETEMinorityRepairedFileCount() != other.hasOBSOLETEMinorityRepairedFileCount()) return false;
    if (hasOBSOLETEMinorityRepairedFileCount()) {
      if (getOBSOLETEMinorityRepairedFileCount()
          != other.getOBSOLETEMinorityRepairedFileCount()) return false;
    }
    // Two messages with identical known fields still differ if they carry different unknown
    // fields.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A result of 0 means the hash has not been computed yet, so the stored value is reused only
    // after a first full pass.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    // Mixing in the descriptor hash keeps messages of different types with the same field values
    // from colliding.
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasFilesProcessed()) {
      // Each present field mixes in its field number with factor 37 and its value with factor 53,
      // so the same value in a different field gives a different hash.
      hash = (37 * hash) + 1;
      hash = (53 * hash) + Internal.hashLong(
          getFilesProcessed());
    }
    if (hasBytesProcessed()) {
      hash = (37 * hash) + 2;
      hash = (53 * hash) + Internal.hashLong(
          getBytesProcessed());
    }
    if (hasFilesOk()) {
      hash = (37 * hash) + 3;
      hash = (53 * hash) + Internal.hashLong(
          getFilesOk());
    }
    if (hasFilesSkipped()) {
      hash = (37 * hash) + 4;
      hash = (53 * hash) + Internal.hashLong(
          getFilesSkipped());
    }
    if (hasFilesCorrected()) {
      hash = (37 * hash) + 5;
      hash = (53 * hash) + Internal.hashLong(
          getFilesCorrected());
    }
    if (hasLostFileCount()) {
      hash = (37 * hash) + 7;
      hash = (53 * hash) + Internal.hashLong(
          getLostFileCount());
    }
    if (hasFilesFilteredOut()) {
      hash = (37 * hash) + 10;
      hash = (53 * hash) + Internal.hashLong(
          getFilesFilteredOut());
    }
    if (hasNewFileWithErrorCount()) {
      hash = (37 * hash) + 11;
      hash = (53 * hash) + Internal.hashLong(
          getNewFileWithErrorCount());
    }
    // An empty list adds nothing, matching equals, where two empty lists compare equal.
    if (getOBSOLETEFileLostCount() > 0) {
      hash = (37 * hash) + 6;
      hash = (53 * hash) + getOBSOLETEFileLostList().hashCode();
    }
    if (getOBSOLETEFileMinorityRepairedCount() > 0) {
      hash = (37 * hash) + 8;
      hash = (53 * hash) + getOBSOLETEFileMinorityRepairedList().hashCode();
    }
    if (hasOBSOLETEMinorityRepairedFileCount()) {
      hash = (37 * hash) + 9;
      hash = (53 * hash) + Internal.hashLong(
          getOBSOLETEMinorityRepairedFileCount());
    }
    // Unknown fields are folded in last with factor 29, consistent with equals comparing them.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MAINTENANCEDATAMODEL$TaskFileProgress parseFrom(
          ByteBuffer data)
          throws InvalidProtocolBufferException {
    // Every parseFrom overload delegates decoding to PARSER and casts the result to this type.
    return (MAINTENANCEDATAMODEL$TaskFileProgress) PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$TaskFileProgress parseFrom(
          ByteBuffer data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return (MAINTENANCEDATAMODEL$TaskFileProgress) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$TaskFileProgress parseFrom(
          ByteString data)
          throws InvalidProtocolBufferException {
    return (MAINTENANCEDATAMODEL$TaskFileProgress) PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$TaskFileProgress parseFrom(
          ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return (MAINTENANCEDATAMODEL$TaskFileProgress) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$TaskFileProgress parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
    return (MAINTENANCEDATAMODEL$TaskFileProgress) PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$TaskFileProgress parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return (MAINTENANCEDATAMODEL$TaskFileProgress) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$TaskFileProgress parseFrom(InputStream input)
          throws IOException {
    // The InputStream and CodedInputStream overloads go through parseWithIOException, which lets
    // plain I/O errors propagate as IOException.
    return (MAINTENANCEDATAMODEL$TaskFileProgress) GeneratedMessageV3
            .parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$TaskFileProgress parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return (MAINTENANCEDATAMODEL$TaskFileProgress) GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$TaskFileProgress parseDelimitedFrom(InputStream input)
          throws IOException {
    // Reads a length prefix first and then only that many bytes, so several messages can be read
    // one after another from the same stream.
    return (MAINTENANCEDATAMODEL$TaskFileProgress) GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$TaskFileProgress parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return (MAINTENANCEDATAMODEL$TaskFileProgress) GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$TaskFileProgress parseFrom(
          CodedInputStream input)
          throws IOException {
    return (MAINTENANCEDATAMODEL$TaskFileProgress) GeneratedMessageV3
            .parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$TaskFileProgress parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return (MAINTENANCEDATAMODEL$TaskFileProgress) GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MAINTENANCEDATAMODEL$TaskFileProgress$Builder newBuilderForType() {
    return newBuilder();
  }
  public static MAINTENANCEDATAMODEL$TaskFileProgress$Builder newBuilder() {
    // Starting from DEFAULT_INSTANCE gives a builder with all counters unset and both lists empty.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MAINTENANCEDATAMODEL$TaskFileProgress$Builder newBuilder(MAINTENANCEDATAMODEL$TaskFileProgress prototype) {
    // The new builder holds the prototype's fields, which can be changed without affecting the
    // prototype.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MAINTENANCEDATAMODEL$TaskFileProgress$Builder toBuilder() {
    // The default instance has nothing to copy, so it gets a bare builder and skips the merge.
    return this == DEFAULT_INSTANCE
            ? new MAINTENANCEDATAMODEL$TaskFileProgress$Builder() : new MAINTENANCEDATAMODEL$TaskFileProgress$Builder().mergeFrom(this);
  }

  @Override
  protected MAINTENANCEDATAMODEL$TaskFileProgress$Builder newBuilderForType(
          BuilderParent parent) {
    // The parent link is handed to the builder for use when it is nested inside another builder.
    MAINTENANCEDATAMODEL$TaskFileProgress$Builder builder = new MAINTENANCEDATAMODEL$TaskFileProgress$Builder(parent);
    return builder;
  }
  private static final MAINTENANCEDATAMODEL$TaskFileProgress DEFAULT_INSTANCE;
  static {
    // Created once when the class loads; it backs getDefaultInstance, newBuilder and
    // getDefaultInstanceForType.
    DEFAULT_INSTANCE = new MAINTENANCEDATAMODEL$TaskFileProgress();
  }

  public static MAINTENANCEDATAMODEL$TaskFileProgress getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Shared by every parseFrom and parseDelimitedFrom overload above and returned by parser() and
   * getParserForType().
   */
  public static final Parser
          PARSER = new mN();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public MAINTENANCEDATAMODEL$TaskFileProgress getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
