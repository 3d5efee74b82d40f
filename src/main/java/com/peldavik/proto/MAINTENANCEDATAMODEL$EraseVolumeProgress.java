/*
 * Holds the progress counts of a volume erase, per the field comments, as an immutable Protocol
 * Buffers message, with a nested Builder for assembling one. Bytes become a message either through
 * PARSER, which runs the stream-reading constructor tag by tag, or through Builder.mergeFrom; a
 * message goes back to bytes through writeTo, whose length getSerializedSize computes in advance
 * and caches. Three optional int64 counters carry presence bits in bitField0_. The two repeated
 * fields, int64 device ids and strings, are lists that are frozen before a message exposes them.
 * The Builder shares list instances with the messages it reads from or builds, and copies a list
 * before its first change so a built message is not altered by later builder calls.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

/**
 * Protobuf type {@code xtreemstorage.maintenance.db.EraseVolumeProgress}
 */
public final class MAINTENANCEDATAMODEL$EraseVolumeProgress extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:xtreemstorage.maintenance.db.EraseVolumeProgress)
    MAINTENANCEDATAMODEL$EraseVolumeProgressOrBuilder {
private static final long serialVersionUID = 0L;
  // Use MAINTENANCEDATAMODEL$EraseVolumeProgress.newBuilder() to construct.
  MAINTENANCEDATAMODEL$EraseVolumeProgress(GeneratedMessageV3.Builder<?> builder) {
    // The base class takes the builder's unknown fields here; buildPartial fills the field values
    // and presence bits on the new object right after this constructor returns.
    super(builder);
  }
  /**
   * Both repeated fields start on shared empty immutable lists, so getters on a fresh or default
   * message return an empty list rather than null. The scalars keep Java's zero defaults with no
   * presence bit set.
   */
  private MAINTENANCEDATAMODEL$EraseVolumeProgress() {
    deviceIdsWithReplicaDeletionError_ = emptyLongList();
    oBSOLETEFilesWithReplicaDeletionErrorMessages_ =
        com.google.protobuf.LazyStringArrayList.EMPTY;
  }

  /**
   * Lets the base class create a blank instance reflectively; the parameter only selects this
   * overload and is ignored.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MAINTENANCEDATAMODEL$EraseVolumeProgress();
  }

  /**
   * Holds the fields read from the wire whose tags this message does not recognize; writeTo
   * appends them again, so they survive a parse followed by reserialization.
   */
  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Parses one message by reading tags until end of input (tag 0) or an end-group tag. Each tag is
   * field number times 8 plus wire type: 8 is field 1 as a varint, 24 is field 3, 34 is field 4
   * length-delimited, 40 is field 5, 48 is field 6 as a single varint, and 50 is field 6 as a
   * packed block.
   */
  MAINTENANCEDATAMODEL$EraseVolumeProgress(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-arg constructor first, so both lists start as the shared empty lists and are
    // replaced only when a matching tag arrives.
    this();
    // A null registry is rejected before any byte is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // These local flags are separate from bitField0_. Bit 0x8 means the device-id list has been
    // replaced by a fresh mutable list, and bit 0x10 means the string list has. Each list is
    // therefore allocated once however many elements follow, and the finally block knows which
    // lists to freeze.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Field 1 sets presence bit 0x1. If the tag appears more than once, each occurrence
          // overwrites the last, so the last value in the stream wins.
          case 8: {
            bitField0_ |= 0x00000001;
            filesDeletedSuccessfully_ = input.readInt64();
            break;
          }
          // Field 3 sets presence bit 0x2, with the same last-value-wins rule.
          case 24: {
            bitField0_ |= 0x00000002;
            filesWithReplicaDeletionError_ = input.readInt64();
            break;
          }
          // Field 4 entries are kept as raw bytes and appended in stream order, so duplicates are
          // kept. The lazy list turns an entry into a String only when get reads it.
          case 34: {
            com.google.protobuf.ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000010) != 0)) {
              oBSOLETEFilesWithReplicaDeletionErrorMessages_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000010;
            }
            oBSOLETEFilesWithReplicaDeletionErrorMessages_.add(bs);
            break;
          }
          // Field 5 sets presence bit 0x4.
          case 40: {
            bitField0_ |= 0x00000004;
            devicesWithReplicaDeletionError_ = input.readInt64();
            break;
          }
          // Unpacked field 6: one id per tag, appended in order.
          case 48: {
            if (!((mutable_bitField0_ & 0x00000008) != 0)) {
              deviceIdsWithReplicaDeletionError_ = newLongList();
              mutable_bitField0_ |= 0x00000008;
            }
            deviceIdsWithReplicaDeletionError_.addLong(input.readInt64());
            break;
          }
          // Packed field 6 is a varint byte length followed by back-to-back varints. pushLimit
          // confines the reads to that block: a length of 3 holding 05 AC 02 yields ids 5 and 300.
          // popLimit then restores the outer limit. An empty block with length 0 leaves the list
          // untouched, because the allocation also requires getBytesUntilLimit to be positive.
          case 50: {
            int length = input.readRawVarint32();
            int limit = input.pushLimit(length);
            if (!((mutable_bitField0_ & 0x00000008) != 0) && input.getBytesUntilLimit() > 0) {
              deviceIdsWithReplicaDeletionError_ = newLongList();
              mutable_bitField0_ |= 0x00000008;
            }
            while (input.getBytesUntilLimit() > 0) {
              deviceIdsWithReplicaDeletionError_.addLong(input.readInt64());
            }
            input.popLimit(limit);
            break;
          }
          default: {
            // parseUnknownField stores the tag and its payload in unknownFields and returns false
            // on an end-group tag, which ends the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly built message, so a caller such as Builder.mergeFrom can still recover
      // the fields read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Any other I/O error is wrapped, so this constructor only throws
      // InvalidProtocolBufferException, again carrying the partial message.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike. Lists replaced during parsing are frozen and the
      // unknown-field set is built, so even a partial message handed out through an exception is
      // read-only.
      if (((mutable_bitField0_ & 0x00000010) != 0)) {
        oBSOLETEFilesWithReplicaDeletionErrorMessages_ = oBSOLETEFilesWithReplicaDeletionErrorMessages_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000008) != 0)) {
        deviceIdsWithReplicaDeletionError_.makeImmutable();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * The schema descriptor is held in a static field of MAINTENANCEDATAMODEL; hashCode mixes it in,
   * and the reflective operations use it.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_EraseVolumeProgress_descriptor;
  }

  /**
   * Binds the reflective field accessors to this class and its Builder. The call is made on every
   * access, but the table sets itself up only on the first.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_EraseVolumeProgress_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MAINTENANCEDATAMODEL$EraseVolumeProgress.class, MAINTENANCEDATAMODEL$EraseVolumeProgress.Builder.class);
  }

  /**
   * Presence bits for the three optional scalars: 0x1 for files_deleted_successfully, 0x2 for
   * files_with_replica_deletion_error and 0x4 for devices_with_replica_deletion_error. Repeated
   * fields have no bit in the message; an empty list counts as absent.
   */
  int bitField0_;
  /**
   * The field numbers match the parser's tags (field 1 gives tag 8) and also serve as salts in
   * hashCode.
   */
  public static final int FILES_DELETED_SUCCESSFULLY_FIELD_NUMBER = 1;
  long filesDeletedSuccessfully_;
  /**
   * <pre>
   * How many files got erased from devices.
   * </pre>
   *
   * <code>optional int64 files_deleted_successfully = 1;</code>
   * @return Whether the filesDeletedSuccessfully field is set.
   */
  @Override
  public boolean hasFilesDeletedSuccessfully() {
    // Presence comes from the bit, not the value. A field explicitly set to 0 reports true here,
    // while an unset field reports false even though its getter also returns 0.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * How many files got erased from devices.
   * </pre>
   *
   * <code>optional int64 files_deleted_successfully = 1;</code>
   * @return The filesDeletedSuccessfully.
   */
  @Override
  public long getFilesDeletedSuccessfully() {
    return filesDeletedSuccessfully_;
  }

  public static final int FILES_WITH_REPLICA_DELETION_ERROR_FIELD_NUMBER = 3;
  long filesWithReplicaDeletionError_;
  /**
   * <pre>
   * How many files had a replica that could not be erased.
   * </pre>
   *
   * <code>optional int64 files_with_replica_deletion_error = 3;</code>
   * @return Whether the filesWithReplicaDeletionError field is set.
   */
  @Override
  public boolean hasFilesWithReplicaDeletionError() {
    // Presence of field 3 comes from bit 0x2, independent of the stored value.
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <pre>
   * How many files had a replica that could not be erased.
   * </pre>
   *
   * <code>optional int64 files_with_replica_deletion_error = 3;</code>
   * @return The filesWithReplicaDeletionError.
   */
  @Override
  public long getFilesWithReplicaDeletionError() {
    return filesWithReplicaDeletionError_;
  }

  public static final int DEVICES_WITH_REPLICA_DELETION_ERROR_FIELD_NUMBER = 5;
  long devicesWithReplicaDeletionError_;
  /**
   * <code>optional int64 devices_with_replica_deletion_error = 5;</code>
   * @return Whether the devicesWithReplicaDeletionError field is set.
   */
  @Override
  public boolean hasDevicesWithReplicaDeletionError() {
    // Presence of field 5 comes from bit 0x4, independent of the stored value.
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional int64 devices_with_replica_deletion_error = 5;</code>
   * @return The devicesWithReplicaDeletionError.
   */
  @Override
  public long getDevicesWithReplicaDeletionError() {
    return devicesWithReplicaDeletionError_;
  }

  public static final int DEVICE_IDS_WITH_REPLICA_DELETION_ERROR_FIELD_NUMBER = 6;
  /**
   * Once a message is parsed or built, this list is frozen or is the shared empty list.
   */
  com.google.protobuf.Internal.LongList deviceIdsWithReplicaDeletionError_;
  /**
   * <code>repeated int64 device_ids_with_replica_deletion_error = 6;</code>
   * @return A list containing the deviceIdsWithReplicaDeletionError.
   */
  @Override
  public java.util.List<Long>
      getDeviceIdsWithReplicaDeletionErrorList() {
    // Returns the message's own list directly, with no copy; because it is immutable, an attempt
    // to modify it fails instead of changing the message.
    return deviceIdsWithReplicaDeletionError_;
  }
  /**
   * <code>repeated int64 device_ids_with_replica_deletion_error = 6;</code>
   * @return The count of deviceIdsWithReplicaDeletionError.
   */
  public int getDeviceIdsWithReplicaDeletionErrorCount() {
    return deviceIdsWithReplicaDeletionError_.size();
  }
  /**
   * <code>repeated int64 device_ids_with_replica_deletion_error = 6;</code>
   * @param index The index of the element to return.
   * @return The deviceIdsWithReplicaDeletionError at the given index.
   */
  public long getDeviceIdsWithReplicaDeletionError(int index) {
    // The index must be in 0 to count minus 1; getLong throws for anything outside that range.
    return deviceIdsWithReplicaDeletionError_.getLong(index);
  }

  public static final int OBSOLETE_FILES_WITH_REPLICA_DELETION_ERROR_MESSAGES_FIELD_NUMBER = 4;
  com.google.protobuf.LazyStringList oBSOLETEFilesWithReplicaDeletionErrorMessages_;
  /**
   * <code>repeated string obsolete_files_with_replica_deletion_error_messages = 4;</code>
   * @return A list containing the oBSOLETEFilesWithReplicaDeletionErrorMessages.
   */
  public com.google.protobuf.ProtocolStringList
      getOBSOLETEFilesWithReplicaDeletionErrorMessagesList() {
    // Returns the stored list, which is either the shared empty list or an unmodifiable view made
    // during parsing or building.
    return oBSOLETEFilesWithReplicaDeletionErrorMessages_;
  }
  /**
   * <code>repeated string obsolete_files_with_replica_deletion_error_messages = 4;</code>
   * @return The count of oBSOLETEFilesWithReplicaDeletionErrorMessages.
   */
  public int getOBSOLETEFilesWithReplicaDeletionErrorMessagesCount() {
    return oBSOLETEFilesWithReplicaDeletionErrorMessages_.size();
  }
  /**
   * <code>repeated string obsolete_files_with_replica_deletion_error_messages = 4;</code>
   * @param index The index of the element to return.
   * @return The oBSOLETEFilesWithReplicaDeletionErrorMessages at the given index.
   */
  public String getOBSOLETEFilesWithReplicaDeletionErrorMessages(int index) {
    // Entries parsed from the wire are held as bytes until this call turns them into a String.
    return oBSOLETEFilesWithReplicaDeletionErrorMessages_.get(index);
  }
  /**
   * <code>repeated string obsolete_files_with_replica_deletion_error_messages = 4;</code>
   * @param index The index of the value to return.
   * @return The bytes of the oBSOLETEFilesWithReplicaDeletionErrorMessages at the given index.
   */
  public com.google.protobuf.ByteString
      getOBSOLETEFilesWithReplicaDeletionErrorMessagesBytes(int index) {
    // Gives the entry as UTF-8 bytes, the form in which parsed entries were read from the wire.
    return oBSOLETEFilesWithReplicaDeletionErrorMessages_.getByteString(index);
  }

  /**
   * -1 means not yet computed and 1 means initialized.
   */
  private byte memoizedIsInitialized = -1;
  /**
   * There are no required fields to check, so the first call stores 1 and every later call returns
   * true from the cache.
   */
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes the fields in ascending field-number order, 1, 3, 4, 5 then 6, each scalar only when
   * its presence bit is set, followed by the unknown fields. Field 6 is written unpacked, one
   * tag-and-varint pair per id, which the parser reads back through tag 48.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt64(1, filesDeletedSuccessfully_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt64(3, filesWithReplicaDeletionError_);
    }
    for (int i = 0; i < oBSOLETEFilesWithReplicaDeletionErrorMessages_.size(); i++) {
      // getRaw gives the stored String or bytes as is, and writeString accepts either form, so no
      // conversion is forced just to serialize.
      GeneratedMessageV3.writeString(output, 4, oBSOLETEFilesWithReplicaDeletionErrorMessages_.getRaw(i));
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt64(5, devicesWithReplicaDeletionError_);
    }
    for (int i = 0; i < deviceIdsWithReplicaDeletionError_.size(); i++) {
      output.writeInt64(6, deviceIdsWithReplicaDeletionError_.getLong(i));
    }
    // Unknown fields go last, so the bytes a parse kept but did not understand are written back
    // out.
    unknownFields.writeTo(output);
  }

  /**
   * memoizedSize of -1 means not computed. Because the message is immutable, the first result is
   * cached and matches the byte count writeTo produces.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // computeInt64Size counts one tag byte plus the varint: the value 5 costs 2 bytes, while any
    // negative value costs 11, because negative int64 values always take ten varint bytes.
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(1, filesDeletedSuccessfully_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(3, filesWithReplicaDeletionError_);
    }
    {
      // Each string costs its length prefix plus its UTF-8 bytes, so "abc" adds 1 plus 3, which is
      // 4, to dataSize.
      int dataSize = 0;
      for (int i = 0; i < oBSOLETEFilesWithReplicaDeletionErrorMessages_.size(); i++) {
        dataSize += computeStringSizeNoTag(oBSOLETEFilesWithReplicaDeletionErrorMessages_.getRaw(i));
      }
      size += dataSize;
      // Adds one tag byte per entry, since tags for field numbers below 16 fit in a single byte;
      // "abc" therefore totals 5.
      size += 1 * getOBSOLETEFilesWithReplicaDeletionErrorMessagesList().size();
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(5, devicesWithReplicaDeletionError_);
    }
    {
      // Sized as unpacked to match writeTo: the varints for ids 5 and 300 give a dataSize of 1
      // plus 2, which is 3, and the two tag bytes added next bring the block to 5.
      int dataSize = 0;
      for (int i = 0; i < deviceIdsWithReplicaDeletionError_.size(); i++) {
        dataSize += CodedOutputStream
          .computeInt64SizeNoTag(deviceIdsWithReplicaDeletionError_.getLong(i));
      }
      size += dataSize;
      size += 1 * getDeviceIdsWithReplicaDeletionErrorList().size();
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * A message of another type falls back to the base comparison. For each scalar, presence must
   * match first, and the values are compared only when both have it, so an unset field and one set
   * to 0 are unequal. Lists compare element by element in order, then the unknown fields must
   * match.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MAINTENANCEDATAMODEL$EraseVolumeProgress)) {
      return super.equals(obj);
    }
    MAINTENANCEDATAMODEL$EraseVolumeProgress other = (MAINTENANCEDATAMODEL$EraseVolumeProgress) obj;

    if (hasFilesDeletedSuccessfully() != other.hasFilesDeletedSuccessfully()) return false;
    if (hasFilesDeletedSuccessfully()) {
      if (getFilesDeletedSuccessfully()
          != other.getFilesDeletedSuccessfully()) return false;
    }
    if (hasFilesWithReplicaDeletionError() != other.hasFilesWithReplicaDeletionError()) return false;
    if (hasFilesWithReplicaDeletionError()) {
      if (getFilesWithReplicaDeletionError()
          != other.getFilesWithReplicaDeletionError()) return false;
    }
    if (hasDevicesWithReplicaDeletionError() != other.hasDevicesWithReplicaDeletionError()) return false;
    if (hasDevicesWithReplicaDeletionError()) {
      if (getDevicesWithReplicaDeletionError()
          != other.getDevicesWithReplicaDeletionError()) return false;
    }
    if (!getDeviceIdsWithReplicaDeletionErrorList()
        .equals(other.getDeviceIdsWithReplicaDeletionErrorList())) return false;
    if (!getOBSOLETEFilesWithReplicaDeletionErrorMessagesList()
        .equals(other.getOBSOLETEFilesWithReplicaDeletionErrorMessagesList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  /**
   * Cached in memoizedHashCode, where 0 means not yet computed, so a hash that works out to
   * exactly 0 is recomputed on every call. It mixes the descriptor, then the field number and
   * value of each present scalar or non-empty list, then the unknown fields. Absent fields add
   * nothing, which keeps it consistent with equals.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasFilesDeletedSuccessfully()) {
      hash = (37 * hash) + FILES_DELETED_SUCCESSFULLY_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getFilesDeletedSuccessfully());
    }
    if (hasFilesWithReplicaDeletionError()) {
      hash = (37 * hash) + FILES_WITH_REPLICA_DELETION_ERROR_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getFilesWithReplicaDeletionError());
    }
    if (hasDevicesWithReplicaDeletionError()) {
      hash = (37 * hash) + DEVICES_WITH_REPLICA_DELETION_ERROR_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getDevicesWithReplicaDeletionError());
    }
    if (getDeviceIdsWithReplicaDeletionErrorCount() > 0) {
      hash = (37 * hash) + DEVICE_IDS_WITH_REPLICA_DELETION_ERROR_FIELD_NUMBER;
      hash = (53 * hash) + getDeviceIdsWithReplicaDeletionErrorList().hashCode();
    }
    if (getOBSOLETEFilesWithReplicaDeletionErrorMessagesCount() > 0) {
      hash = (37 * hash) + OBSOLETE_FILES_WITH_REPLICA_DELETION_ERROR_MESSAGES_FIELD_NUMBER;
      hash = (53 * hash) + getOBSOLETEFilesWithReplicaDeletionErrorMessagesList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload routes through PARSER and so through the stream-reading constructor.
   * Malformed input surfaces as InvalidProtocolBufferException.
   */
  public static MAINTENANCEDATAMODEL$EraseVolumeProgress parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$EraseVolumeProgress parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$EraseVolumeProgress parseFrom(
      com.google.protobuf.ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$EraseVolumeProgress parseFrom(
      com.google.protobuf.ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$EraseVolumeProgress parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$EraseVolumeProgress parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads let plain I/O failures surface as IOException rather than wrapping them.
   */
  public static MAINTENANCEDATAMODEL$EraseVolumeProgress parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$EraseVolumeProgress parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages written
   * with delimiters can be read back-to-back from one stream.
   */
  public static MAINTENANCEDATAMODEL$EraseVolumeProgress parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$EraseVolumeProgress parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$EraseVolumeProgress parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$EraseVolumeProgress parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance, whose toBuilder returns an empty Builder without any merge.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Copies the prototype's set fields through mergeFrom; its lists are borrowed until this builder
   * first edits them.
   */
  public static Builder newBuilder(MAINTENANCEDATAMODEL$EraseVolumeProgress prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it gets a bare Builder and skips the merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Creates a Builder attached to a parent builder; the parent is told of edits through onChanged.
   */
  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code xtreemstorage.maintenance.db.EraseVolumeProgress}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:xtreemstorage.maintenance.db.EraseVolumeProgress)
      MAINTENANCEDATAMODEL$EraseVolumeProgressOrBuilder {
    /**
     * The Builder mirrors the message's fields but adds two ownership bits for its lists, and it
     * reports the same descriptor as the message.
     */
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_EraseVolumeProgress_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_EraseVolumeProgress_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MAINTENANCEDATAMODEL$EraseVolumeProgress.class, MAINTENANCEDATAMODEL$EraseVolumeProgress.Builder.class);
    }

    // Construct using MAINTENANCEDATAMODEL$EraseVolumeProgress.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (com.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
      }
    }
    /**
     * Resets every field and clears all five bits. The lists go back to the shared immutable empty
     * instances, so bits 0x8 and 0x10 must be cleared too; otherwise the next add would skip its
     * copy and hit the immutable shared list.
     */
    @Override
    public Builder clear() {
      super.clear();
      filesDeletedSuccessfully_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000001);
      filesWithReplicaDeletionError_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000002);
      devicesWithReplicaDeletionError_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000004);
      deviceIdsWithReplicaDeletionError_ = emptyLongList();
      bitField0_ = (bitField0_ & ~0x00000008);
      oBSOLETEFilesWithReplicaDeletionErrorMessages_ =
          com.google.protobuf.LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000010);
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_EraseVolumeProgress_descriptor;
    }

    @Override
    public MAINTENANCEDATAMODEL$EraseVolumeProgress getDefaultInstanceForType() {
      return MAINTENANCEDATAMODEL$EraseVolumeProgress.getDefaultInstance();
    }

    @Override
    public MAINTENANCEDATAMODEL$EraseVolumeProgress build() {
      // The required-field check in build cannot fail here, because the message's isInitialized
      // only ever returns true.
      MAINTENANCEDATAMODEL$EraseVolumeProgress result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public MAINTENANCEDATAMODEL$EraseVolumeProgress buildPartial() {
      // Copies each set scalar into the result and translates the builder's bits 0x1 to 0x4 into
      // the result's presence bits.
      MAINTENANCEDATAMODEL$EraseVolumeProgress result = new MAINTENANCEDATAMODEL$EraseVolumeProgress(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.filesDeletedSuccessfully_ = filesDeletedSuccessfully_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.filesWithReplicaDeletionError_ = filesWithReplicaDeletionError_;
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.devicesWithReplicaDeletionError_ = devicesWithReplicaDeletionError_;
        to_bitField0_ |= 0x00000004;
      }
      // The lists are not copied. Each list the builder owns is frozen, handed to the result, and
      // its ownership bit is cleared, so the next edit on this builder copies the list first and
      // leaves the built message unchanged.
      if (((bitField0_ & 0x00000008) != 0)) {
        deviceIdsWithReplicaDeletionError_.makeImmutable();
        bitField0_ = (bitField0_ & ~0x00000008);
      }
      result.deviceIdsWithReplicaDeletionError_ = deviceIdsWithReplicaDeletionError_;
      if (((bitField0_ & 0x00000010) != 0)) {
        oBSOLETEFilesWithReplicaDeletionErrorMessages_ = oBSOLETEFilesWithReplicaDeletionErrorMessages_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000010);
      }
      result.oBSOLETEFilesWithReplicaDeletionErrorMessages_ = oBSOLETEFilesWithReplicaDeletionErrorMessages_;
      // Only the scalar presence bits reach the result; the list ownership bits mean nothing on a
      // message.
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    /**
     * This override and the reflective ones after it delegate unchanged to the base class, which
     * works through the field accessor table.
     */
    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // A message of the same class takes the typed merge below; any other goes to the base
      // class's reflective merge.
      if (other instanceof MAINTENANCEDATAMODEL$EraseVolumeProgress) {
        return mergeFrom((MAINTENANCEDATAMODEL$EraseVolumeProgress)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(MAINTENANCEDATAMODEL$EraseVolumeProgress other) {
      // The default instance has no set fields, no list entries and no unknown fields, so the
      // merge returns at once.
      if (other == MAINTENANCEDATAMODEL$EraseVolumeProgress.getDefaultInstance()) return this;
      // A scalar is overwritten only when it is set in other, so an unset field in other never
      // clears a set field here.
      if (other.hasFilesDeletedSuccessfully()) {
        setFilesDeletedSuccessfully(other.getFilesDeletedSuccessfully());
      }
      if (other.hasFilesWithReplicaDeletionError()) {
        setFilesWithReplicaDeletionError(other.getFilesWithReplicaDeletionError());
      }
      if (other.hasDevicesWithReplicaDeletionError()) {
        setDevicesWithReplicaDeletionError(other.getDevicesWithReplicaDeletionError());
      }
      // Non-empty lists are appended after the existing entries: ids [1] merged with [2, 3] give
      // [1, 2, 3].
      if (!other.deviceIdsWithReplicaDeletionError_.isEmpty()) {
        // When this builder's list is empty, other's frozen list is borrowed rather than copied
        // and the ownership bit is cleared, so the first later edit makes a private copy.
        if (deviceIdsWithReplicaDeletionError_.isEmpty()) {
          deviceIdsWithReplicaDeletionError_ = other.deviceIdsWithReplicaDeletionError_;
          bitField0_ = (bitField0_ & ~0x00000008);
        } else {
          ensureDeviceIdsWithReplicaDeletionErrorIsMutable();
          deviceIdsWithReplicaDeletionError_.addAll(other.deviceIdsWithReplicaDeletionError_);
        }
        onChanged();
      }
      if (!other.oBSOLETEFilesWithReplicaDeletionErrorMessages_.isEmpty()) {
        if (oBSOLETEFilesWithReplicaDeletionErrorMessages_.isEmpty()) {
          oBSOLETEFilesWithReplicaDeletionErrorMessages_ = other.oBSOLETEFilesWithReplicaDeletionErrorMessages_;
          bitField0_ = (bitField0_ & ~0x00000010);
        } else {
          ensureOBSOLETEFilesWithReplicaDeletionErrorMessagesIsMutable();
          oBSOLETEFilesWithReplicaDeletionErrorMessages_.addAll(other.oBSOLETEFilesWithReplicaDeletionErrorMessages_);
        }
        onChanged();
      }
      // Unknown fields from other are merged into this builder's set as well.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Parses a whole message, then merges it into this builder. If parsing fails, the partial
     * message attached to the exception is still merged in the finally block before the error is
     * rethrown, so the fields read before the failure stay in the builder.
     */
    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      MAINTENANCEDATAMODEL$EraseVolumeProgress parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (MAINTENANCEDATAMODEL$EraseVolumeProgress) e.getUnfinishedMessage();
        // If the protobuf exception wraps an IOException, that underlying exception is what
        // propagates.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bits 0x1 to 0x4 are presence bits like the message's. Bits 0x8 and 0x10 instead mean that
     * this builder owns a private mutable copy of the device-id list or the string list.
     */
    private int bitField0_;

    private long filesDeletedSuccessfully_ ;
    /**
     * <pre>
     * How many files got erased from devices.
     * </pre>
     *
     * <code>optional int64 files_deleted_successfully = 1;</code>
     * @return Whether the filesDeletedSuccessfully field is set.
     */
    @Override
    public boolean hasFilesDeletedSuccessfully() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * How many files got erased from devices.
     * </pre>
     *
     * <code>optional int64 files_deleted_successfully = 1;</code>
     * @return The filesDeletedSuccessfully.
     */
    @Override
    public long getFilesDeletedSuccessfully() {
      return filesDeletedSuccessfully_;
    }
    /**
     * <pre>
     * How many files got erased from devices.
     * </pre>
     *
     * <code>optional int64 files_deleted_successfully = 1;</code>
     * @param value The filesDeletedSuccessfully to set.
     * @return This builder for chaining.
     */
    public Builder setFilesDeletedSuccessfully(long value) {

      // Any value, including 0, marks the field present.
      filesDeletedSuccessfully_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * How many files got erased from devices.
     * </pre>
     *
     * <code>optional int64 files_deleted_successfully = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearFilesDeletedSuccessfully() {
      // Clears the presence bit and resets the value to 0, so this builder then matches an unset
      // field in both has and get.
      bitField0_ = (bitField0_ & ~0x00000001);
      filesDeletedSuccessfully_ = 0L;
      onChanged();
      return this;
    }

    private long filesWithReplicaDeletionError_ ;
    /**
     * <pre>
     * How many files had a replica that could not be erased.
     * </pre>
     *
     * <code>optional int64 files_with_replica_deletion_error = 3;</code>
     * @return Whether the filesWithReplicaDeletionError field is set.
     */
    @Override
    public boolean hasFilesWithReplicaDeletionError() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <pre>
     * How many files had a replica that could not be erased.
     * </pre>
     *
     * <code>optional int64 files_with_replica_deletion_error = 3;</code>
     * @return The filesWithReplicaDeletionError.
     */
    @Override
    public long getFilesWithReplicaDeletionError() {
      return filesWithReplicaDeletionError_;
    }
    /**
     * <pre>
     * How many files had a replica that could not be erased.
     * </pre>
     *
     * <code>optional int64 files_with_replica_deletion_error = 3;</code>
     * @param value The filesWithReplicaDeletionError to set.
     * @return This builder for chaining.
     */
    public Builder setFilesWithReplicaDeletionError(long value) {

      filesWithReplicaDeletionError_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * How many files had a replica that could not be erased.
     * </pre>
     *
     * <code>optional int64 files_with_replica_deletion_error = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearFilesWithReplicaDeletionError() {
      bitField0_ = (bitField0_ & ~0x00000002);
      filesWithReplicaDeletionError_ = 0L;
      onChanged();
      return this;
    }

    private long devicesWithReplicaDeletionError_ ;
    /**
     * <code>optional int64 devices_with_replica_deletion_error = 5;</code>
     * @return Whether the devicesWithReplicaDeletionError field is set.
     */
    @Override
    public boolean hasDevicesWithReplicaDeletionError() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional int64 devices_with_replica_deletion_error = 5;</code>
     * @return The devicesWithReplicaDeletionError.
     */
    @Override
    public long getDevicesWithReplicaDeletionError() {
      return devicesWithReplicaDeletionError_;
    }
    /**
     * <code>optional int64 devices_with_replica_deletion_error = 5;</code>
     * @param value The devicesWithReplicaDeletionError to set.
     * @return This builder for chaining.
     */
    public Builder setDevicesWithReplicaDeletionError(long value) {

      devicesWithReplicaDeletionError_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>optional int64 devices_with_replica_deletion_error = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearDevicesWithReplicaDeletionError() {
      bitField0_ = (bitField0_ & ~0x00000004);
      devicesWithReplicaDeletionError_ = 0L;
      onChanged();
      return this;
    }

    /**
     * Starts on the shared immutable empty list; bit 0x8 stays clear until a copy is made.
     */
    private com.google.protobuf.Internal.LongList deviceIdsWithReplicaDeletionError_ = emptyLongList();
    /**
     * Copy-on-write guard. With bit 0x8 clear, the list may be the shared empty list or one
     * borrowed from a message, so a mutable copy is made first. After mergeFrom borrows [2, 3],
     * adding 4 builds a new list, and the source message still holds [2, 3].
     */
    private void ensureDeviceIdsWithReplicaDeletionErrorIsMutable() {
      if (!((bitField0_ & 0x00000008) != 0)) {
        deviceIdsWithReplicaDeletionError_ = mutableCopy(deviceIdsWithReplicaDeletionError_);
        bitField0_ |= 0x00000008;
       }
    }
    /**
     * <code>repeated int64 device_ids_with_replica_deletion_error = 6;</code>
     * @return A list containing the deviceIdsWithReplicaDeletionError.
     */
    public java.util.List<Long>
        getDeviceIdsWithReplicaDeletionErrorList() {
      // When the builder owns the list, callers get an unmodifiable wrapper that still reflects
      // later builder edits. Otherwise the list is already immutable and is returned directly.
      return ((bitField0_ & 0x00000008) != 0) ?
               java.util.Collections.unmodifiableList(deviceIdsWithReplicaDeletionError_) : deviceIdsWithReplicaDeletionError_;
    }
    /**
     * <code>repeated int64 device_ids_with_replica_deletion_error = 6;</code>
     * @return The count of deviceIdsWithReplicaDeletionError.
     */
    public int getDeviceIdsWithReplicaDeletionErrorCount() {
      return deviceIdsWithReplicaDeletionError_.size();
    }
    /**
     * <code>repeated int64 device_ids_with_replica_deletion_error = 6;</code>
     * @param index The index of the element to return.
     * @return The deviceIdsWithReplicaDeletionError at the given index.
     */
    public long getDeviceIdsWithReplicaDeletionError(int index) {
      return deviceIdsWithReplicaDeletionError_.getLong(index);
    }
    /**
     * <code>repeated int64 device_ids_with_replica_deletion_error = 6;</code>
     * @param index The index to set the value at.
     * @param value The deviceIdsWithReplicaDeletionError to set.
     * @return This builder for chaining.
     */
    public Builder setDeviceIdsWithReplicaDeletionError(
        int index, long value) {

      // The index must already exist in the list; the copy is made before the write so a borrowed
      // list is never changed.
      ensureDeviceIdsWithReplicaDeletionErrorIsMutable();
      deviceIdsWithReplicaDeletionError_.setLong(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated int64 device_ids_with_replica_deletion_error = 6;</code>
     * @param value The deviceIdsWithReplicaDeletionError to add.
     * @return This builder for chaining.
     */
    public Builder addDeviceIdsWithReplicaDeletionError(long value) {

      ensureDeviceIdsWithReplicaDeletionErrorIsMutable();
      deviceIdsWithReplicaDeletionError_.addLong(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated int64 device_ids_with_replica_deletion_error = 6;</code>
     * @param values The deviceIdsWithReplicaDeletionError to add.
     * @return This builder for chaining.
     */
    public Builder addAllDeviceIdsWithReplicaDeletionError(
        Iterable<? extends Long> values) {
      // The copy is ensured first, and then every element of values is appended in iteration
      // order.
      ensureDeviceIdsWithReplicaDeletionErrorIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, deviceIdsWithReplicaDeletionError_);
      onChanged();
      return this;
    }
    /**
     * <code>repeated int64 device_ids_with_replica_deletion_error = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearDeviceIdsWithReplicaDeletionError() {
      // Goes back to the shared empty list and clears ownership, so a later add copies again.
      deviceIdsWithReplicaDeletionError_ = emptyLongList();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }

    /**
     * Starts on the shared immutable empty list; bit 0x10 stays clear until a copy is made.
     */
    private com.google.protobuf.LazyStringList oBSOLETEFilesWithReplicaDeletionErrorMessages_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    /**
     * Same copy-on-write rule as the device ids, using bit 0x10; the new list starts with the
     * current entries.
     */
    private void ensureOBSOLETEFilesWithReplicaDeletionErrorMessagesIsMutable() {
      if (!((bitField0_ & 0x00000010) != 0)) {
        oBSOLETEFilesWithReplicaDeletionErrorMessages_ = new com.google.protobuf.LazyStringArrayList(oBSOLETEFilesWithReplicaDeletionErrorMessages_);
        bitField0_ |= 0x00000010;
       }
    }
    /**
     * <code>repeated string obsolete_files_with_replica_deletion_error_messages = 4;</code>
     * @return A list containing the oBSOLETEFilesWithReplicaDeletionErrorMessages.
     */
    public com.google.protobuf.ProtocolStringList
        getOBSOLETEFilesWithReplicaDeletionErrorMessagesList() {
      // Always returns a read-only view, whether or not the builder owns the list.
      return oBSOLETEFilesWithReplicaDeletionErrorMessages_.getUnmodifiableView();
    }
    /**
     * <code>repeated string obsolete_files_with_replica_deletion_error_messages = 4;</code>
     * @return The count of oBSOLETEFilesWithReplicaDeletionErrorMessages.
     */
    public int getOBSOLETEFilesWithReplicaDeletionErrorMessagesCount() {
      return oBSOLETEFilesWithReplicaDeletionErrorMessages_.size();
    }
    /**
     * <code>repeated string obsolete_files_with_replica_deletion_error_messages = 4;</code>
     * @param index The index of the element to return.
     * @return The oBSOLETEFilesWithReplicaDeletionErrorMessages at the given index.
     */
    public String getOBSOLETEFilesWithReplicaDeletionErrorMessages(int index) {
      return oBSOLETEFilesWithReplicaDeletionErrorMessages_.get(index);
    }
    /**
     * <code>repeated string obsolete_files_with_replica_deletion_error_messages = 4;</code>
     * @param index The index of the value to return.
     * @return The bytes of the oBSOLETEFilesWithReplicaDeletionErrorMessages at the given index.
     */
    public com.google.protobuf.ByteString
        getOBSOLETEFilesWithReplicaDeletionErrorMessagesBytes(int index) {
      return oBSOLETEFilesWithReplicaDeletionErrorMessages_.getByteString(index);
    }
    /**
     * <code>repeated string obsolete_files_with_replica_deletion_error_messages = 4;</code>
     * @param index The index to set the value at.
     * @param value The oBSOLETEFilesWithReplicaDeletionErrorMessages to set.
     * @return This builder for chaining.
     */
    public Builder setOBSOLETEFilesWithReplicaDeletionErrorMessages(
        int index, String value) {
      // Null is rejected before the list is copied or touched.
      if (value == null) {
    throw new NullPointerException();
  }
  ensureOBSOLETEFilesWithReplicaDeletionErrorMessagesIsMutable();
      oBSOLETEFilesWithReplicaDeletionErrorMessages_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string obsolete_files_with_replica_deletion_error_messages = 4;</code>
     * @param value The oBSOLETEFilesWithReplicaDeletionErrorMessages to add.
     * @return This builder for chaining.
     */
    public Builder addOBSOLETEFilesWithReplicaDeletionErrorMessages(
        String value) {
      // Null is rejected before the list is copied or touched.
      if (value == null) {
    throw new NullPointerException();
  }
  ensureOBSOLETEFilesWithReplicaDeletionErrorMessagesIsMutable();
      oBSOLETEFilesWithReplicaDeletionErrorMessages_.add(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string obsolete_files_with_replica_deletion_error_messages = 4;</code>
     * @param values The oBSOLETEFilesWithReplicaDeletionErrorMessages to add.
     * @return This builder for chaining.
     */
    public Builder addAllOBSOLETEFilesWithReplicaDeletionErrorMessages(
        Iterable<String> values) {
      ensureOBSOLETEFilesWithReplicaDeletionErrorMessagesIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, oBSOLETEFilesWithReplicaDeletionErrorMessages_);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string obsolete_files_with_replica_deletion_error_messages = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearOBSOLETEFilesWithReplicaDeletionErrorMessages() {
      oBSOLETEFilesWithReplicaDeletionErrorMessages_ =
        com.google.protobuf.LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string obsolete_files_with_replica_deletion_error_messages = 4;</code>
     * @param value The bytes of the oBSOLETEFilesWithReplicaDeletionErrorMessages to add.
     * @return This builder for chaining.
     */
    public Builder addOBSOLETEFilesWithReplicaDeletionErrorMessagesBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Bytes that are not valid UTF-8 are rejected before the list is touched.
      checkByteStringIsUtf8(value);
      ensureOBSOLETEFilesWithReplicaDeletionErrorMessagesIsMutable();
      oBSOLETEFilesWithReplicaDeletionErrorMessages_.add(value);
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:xtreemstorage.maintenance.db.EraseVolumeProgress)
  }

  // @@protoc_insertion_point(class_scope:xtreemstorage.maintenance.db.EraseVolumeProgress)
  private static final MAINTENANCEDATAMODEL$EraseVolumeProgress DEFAULT_INSTANCE;
  static {
    // All fields are unset and both lists are empty. newBuilder, toBuilder and the mergeFrom
    // shortcut rely on this single instance's identity.
    DEFAULT_INSTANCE = new MAINTENANCEDATAMODEL$EraseVolumeProgress();
  }

  public static MAINTENANCEDATAMODEL$EraseVolumeProgress getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Every parse path ends in parsePartialFrom, which runs the stream-reading constructor;
   * AbstractParser supplies the byte-array, ByteString, buffer and stream overloads on top of it.
   */
  public static final com.google.protobuf.Parser<MAINTENANCEDATAMODEL$EraseVolumeProgress>
      PARSER = new com.google.protobuf.AbstractParser<MAINTENANCEDATAMODEL$EraseVolumeProgress>() {
    @Override
    public MAINTENANCEDATAMODEL$EraseVolumeProgress parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new MAINTENANCEDATAMODEL$EraseVolumeProgress(input, extensionRegistry);
    }
  };

  public static com.google.protobuf.Parser<MAINTENANCEDATAMODEL$EraseVolumeProgress> parser() {
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<MAINTENANCEDATAMODEL$EraseVolumeProgress> getParserForType() {
    return PARSER;
  }

  @Override
  public MAINTENANCEDATAMODEL$EraseVolumeProgress getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
