/*
 * An immutable protobuf message carrying five optional int32 counters (sub_task_processed,
 * tasks_ok, sub_task_running, sub_task_scheduled, sub_task_queued) and a repeated string field,
 * task_lost. Bytes enter through PARSER, whose parsePartialFrom runs the stream constructor. That
 * constructor fills the fields, records in bitField0_ which counters were present, and freezes the
 * list and the unknown fields. writeTo, getSerializedSize, equals and hashCode all read the same
 * presence bits, so absent counters never reach the wire or affect comparison. Builders come from
 * DEFAULT_INSTANCE through toBuilder, and each instance caches its size, hash and initialization
 * result once they are computed.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * Protobuf type {@code xtreemstorage.maintenance.db.SuperTaskProgress}
 */
public  final class MAINTENANCEDATAMODEL$SuperTaskProgress extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:xtreemstorage.maintenance.db.SuperTaskProgress)
    MAINTENANCEDATAMODEL$SuperTaskProgressOrBuilder {
private static final long serialVersionUID = 0L;
  // Use MAINTENANCEDATAMODEL$SuperTaskProgress.newBuilder() to construct.
  MAINTENANCEDATAMODEL$SuperTaskProgress(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  private MAINTENANCEDATAMODEL$SuperTaskProgress() {
    // Starting from the shared empty list means the default instance, and any message without
    // task_lost entries, allocates no list of its own.
    taskLost_ = com.google.protobuf.LazyStringArrayList.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns a fresh instance with every counter absent and an empty task_lost list.
    return new MAINTENANCEDATAMODEL$SuperTaskProgress();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return unknownFields;
  }
  MAINTENANCEDATAMODEL$SuperTaskProgress(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-arg constructor first, so taskLost_ starts as the shared empty list and every
    // presence bit is clear before any byte is read.
    this();
    // A null registry fails here at once, before the stream is touched.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local flag used only for the list: bit 0x20 means taskLost_ already points to a fresh
    // mutable list. It is kept apart from bitField0_, which marks counter presence.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // Each tag is the field number shifted left three bits, ORed with the wire type. So 8 is
        // field 1 as a varint, 26 is field 3 length-delimited (3<<3|2), and 48 is field 6 as a
        // varint. readTag returns 0 at end of input.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 8: {
            // Presence bits follow declaration order, not field number: field 1 uses 0x08, field 2
            // 0x10, field 4 0x04, field 5 0x01 and field 6 0x02. A repeated tag overwrites the
            // earlier value, so the last occurrence wins.
            bitField0_ |= 0x00000008;
            subTaskProcessed_ = input.readInt32();
            break;
          }
          case 16: {
            bitField0_ |= 0x00000010;
            tasksOk_ = input.readInt32();
            break;
          }
          case 26: {
            // The entry is kept as raw bytes; the lazy list decodes it to a String only when it is
            // read as one.
            com.google.protobuf.ByteString bs = input.readBytes();
            // The first entry swaps the shared empty list for a new one. Later entries, duplicates
            // included, are appended in arrival order.
            if (!((mutable_bitField0_ & 0x00000020) != 0)) {
              taskLost_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000020;
            }
            taskLost_.add(bs);
            break;
          }
          case 32: {
            bitField0_ |= 0x00000004;
            subTaskRunning_ = input.readInt32();
            break;
          }
          case 40: {
            bitField0_ |= 0x00000001;
            subTaskScheduled_ = input.readInt32();
            break;
          }
          case 48: {
            bitField0_ |= 0x00000002;
            subTaskQueued_ = input.readInt32();
            break;
          }
          default: {
            // Unrecognized tags, including a known field number with an unexpected wire type, are
            // kept in unknownFields so that writeTo emits them again. A false return, as on an
            // end-group tag, stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly built message, so a caller can see what was read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other I/O error is wrapped, so this constructor throws only
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Because this runs in finally, even a failed parse leaves an unmodifiable list. When no
      // entry was read, the shared empty list stays in place.
      if (((mutable_bitField0_ & 0x00000020) != 0)) {
        taskLost_ = taskLost_.getUnmodifiableView();
      }
      // Unknown fields are frozen on every exit path, like the list.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_SuperTaskProgress_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table is initialized on first use and backs reflection-based field access
    // through the descriptor.
    return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_SuperTaskProgress_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MAINTENANCEDATAMODEL$SuperTaskProgress.class, MAINTENANCEDATAMODEL$SuperTaskProgress$Builder.class);
  }

  /**
   * Presence bits for the five counters only; the list has no presence bit, and its emptiness
   * stands in for absence.
   */
  int bitField0_;
  public static final int SUB_TASK_SCHEDULED_FIELD_NUMBER = 5;
  /**
   * Holds 0 when absent; hasSubTaskScheduled is the only way to tell an unset value from an
   * explicit 0. The same holds for each counter below.
   */
  int subTaskScheduled_;
  /**
   *
   *      Number of performed scheduled tasks
   *    
   *
   * <code>optional int32 sub_task_scheduled = 5;</code>
   * @return Whether the subTaskScheduled field is set.
   */
  @Override
  public boolean hasSubTaskScheduled() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   *
   *      Number of performed scheduled tasks
   *    
   *
   * <code>optional int32 sub_task_scheduled = 5;</code>
   * @return The subTaskScheduled.
   */
  @Override
  public int getSubTaskScheduled() {
    return subTaskScheduled_;
  }

  public static final int SUB_TASK_QUEUED_FIELD_NUMBER = 6;
  int subTaskQueued_;
  /**
   *
   *      Number of queued tasks
   *    
   *
   * <code>optional int32 sub_task_queued = 6;</code>
   * @return Whether the subTaskQueued field is set.
   */
  @Override
  public boolean hasSubTaskQueued() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   *
   *      Number of queued tasks
   *    
   *
   * <code>optional int32 sub_task_queued = 6;</code>
   * @return The subTaskQueued.
   */
  @Override
  public int getSubTaskQueued() {
    return subTaskQueued_;
  }

  public static final int SUB_TASK_RUNNING_FIELD_NUMBER = 4;
  int subTaskRunning_;
  /**
   *
   *      Number of running tasks
   *    
   *
   * <code>optional int32 sub_task_running = 4;</code>
   * @return Whether the subTaskRunning field is set.
   */
  @Override
  public boolean hasSubTaskRunning() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   *
   *      Number of running tasks
   *    
   *
   * <code>optional int32 sub_task_running = 4;</code>
   * @return The subTaskRunning.
   */
  @Override
  public int getSubTaskRunning() {
    return subTaskRunning_;
  }

  public static final int SUB_TASK_PROCESSED_FIELD_NUMBER = 1;
  int subTaskProcessed_;
  /**
   *
   *      Number of processed tasks
   *    
   *
   * <code>optional int32 sub_task_processed = 1;</code>
   * @return Whether the subTaskProcessed field is set.
   */
  @Override
  public boolean hasSubTaskProcessed() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   *
   *      Number of processed tasks
   *    
   *
   * <code>optional int32 sub_task_processed = 1;</code>
   * @return The subTaskProcessed.
   */
  @Override
  public int getSubTaskProcessed() {
    return subTaskProcessed_;
  }

  public static final int TASKS_OK_FIELD_NUMBER = 2;
  int tasksOk_;
  /**
   * <code>optional int32 tasks_ok = 2;</code>
   * @return Whether the tasksOk field is set.
   */
  @Override
  public boolean hasTasksOk() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>optional int32 tasks_ok = 2;</code>
   * @return The tasksOk.
   */
  @Override
  public int getTasksOk() {
    return tasksOk_;
  }

  public static final int TASK_LOST_FIELD_NUMBER = 3;
  /**
   * After construction this is either the shared empty list or an unmodifiable view, so it cannot
   * change once the message exists.
   */
  @SuppressWarnings("serial")
  com.google.protobuf.LazyStringList taskLost_;
  /**
   *
   *      Task IDs of lost sub tasks
   *    
   *
   * <code>repeated string task_lost = 3;</code>
   * @return A list containing the taskLost.
   */
  public com.google.protobuf.ProtocolStringList
      getTaskLostList() {
    // Returns the stored list itself; after parsing it is an unmodifiable view, so callers cannot
    // add entries through it.
    return taskLost_;
  }
  /**
   *
   *      Task IDs of lost sub tasks
   *    
   *
   * <code>repeated string task_lost = 3;</code>
   * @return The count of taskLost.
   */
  public int getTaskLostCount() {
    return taskLost_.size();
  }
  /**
   *
   *      Task IDs of lost sub tasks
   *    
   *
   * <code>repeated string task_lost = 3;</code>
   * @param index The index of the element to return.
   * @return The taskLost at the given index.
   */
  public String getTaskLost(int index) {
    return taskLost_.get(index);
  }
  /**
   *
   *      Task IDs of lost sub tasks
   *    
   *
   * <code>repeated string task_lost = 3;</code>
   * @param index The index of the value to return.
   * @return The bytes of the taskLost at the given index.
   */
  public com.google.protobuf.ByteString
      getTaskLostBytes(int index) {
    // Gives the UTF-8 bytes without decoding them to a String; an out-of-range index throws from
    // the list.
    return taskLost_.getByteString(index);
  }

  /**
   * Cache with -1 meaning not yet computed, 1 meaning true and 0 meaning false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // There are no required fields and no sub-messages, so the result is always true and the cache
    // becomes 1 on the first call.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in ascending field-number order 1 to 6, whatever the presence-bit order,
    // with unknown fields last. Absent counters emit nothing.
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeInt32(1, subTaskProcessed_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeInt32(2, tasksOk_);
    }
    for (int i = 0; i < taskLost_.size(); i++) {
      // Each element is written in its raw form as length-delimited field 3; an empty list writes
      // nothing.
      GeneratedMessageV3.writeString(output, 3, taskLost_.getRaw(i));
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt32(4, subTaskRunning_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt32(5, subTaskScheduled_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt32(6, subTaskQueued_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet computed. The result is cached because the message cannot change after
    // construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000008) != 0)) {
      // Counts the tag plus the varint. For example, value 5 in field 1 takes 2 bytes, while a
      // negative value is sign-extended to a 10-byte varint, 11 bytes in all.
      size += CodedOutputStream.computeInt32Size(1, subTaskProcessed_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += CodedOutputStream.computeInt32Size(2, tasksOk_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < taskLost_.size(); i++) {
        // Per element this counts the length prefix plus the payload, without the tag.
        dataSize += computeStringSizeNoTag(taskLost_.getRaw(i));
      }
      size += dataSize;
      // Adds one tag byte per element, since tag 26 fits in a single varint byte. For example,
      // "ab" and "xyz" give dataSize (1+2)+(1+3)=7, plus 2 tag bytes, for 9 in all.
      size += 1 * getTaskLostList().size();
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream.computeInt32Size(4, subTaskRunning_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeInt32Size(5, subTaskScheduled_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeInt32Size(6, subTaskQueued_);
    }
    // Unknown fields kept from parsing count toward the size, matching what writeTo emits.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MAINTENANCEDATAMODEL$SuperTaskProgress)) {
      // Objects of any other type are left to the superclass comparison.
      return super.equals(obj);
    }
    MAINTENANCEDATAMODEL$SuperTaskProgress other = (MAINTENANCEDATAMODEL$SuperTaskProgress) obj;

    // Presence must match before values are compared. A message with sub_task_scheduled set to 0
    // is not equal to one where it is absent, even though both getters return 0.
    if (hasSubTaskScheduled() != other.hasSubTaskScheduled()) return false;
    if (hasSubTaskScheduled()) {
      if (getSubTaskScheduled()
          != other.getSubTaskScheduled()) return false;
    }
    if (hasSubTaskQueued() != other.hasSubTaskQueued()) return false;
    if (hasSubTaskQueued()) {
      if (getSubTaskQueued()
          != other.getSubTaskQueued()) return false;
    }
    if (hasSubTaskRunning() != other.hasSubTaskRunning()) return false;
    if (hasSubTaskRunning()) {
      if (getSubTaskRunning()
          != other.getSubTaskRunning()) return false;
    }
    if (hasSubTaskProcessed() != other.hasSubTaskProcessed()) return false;
    if (hasSubTaskProcessed()) {
      if (getSubTaskProcessed()
          != other.getSubTaskProcessed()) return false;
    }
    if (hasTasksOk() != other.hasTasksOk()) return false;
    if (hasTasksOk()) {
      if (getTasksOk()
          != other.getTasksOk()) return false;
    }
    // The list comparison is order-sensitive and counts duplicates, so the same IDs in a different
    // order make the messages unequal.
    if (!getTaskLostList()
        .equals(other.getTaskLostList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    // Seeding with the descriptor hash keeps messages of different types with equal field values
    // from hashing alike.
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasSubTaskScheduled()) {
      // Each present field mixes in both its field number and its value, so the same value in
      // different fields yields different hashes. Absent counters and an empty list add nothing,
      // in line with equals.
      hash = (37 * hash) + SUB_TASK_SCHEDULED_FIELD_NUMBER;
      hash = (53 * hash) + getSubTaskScheduled();
    }
    if (hasSubTaskQueued()) {
      hash = (37 * hash) + SUB_TASK_QUEUED_FIELD_NUMBER;
      hash = (53 * hash) + getSubTaskQueued();
    }
    if (hasSubTaskRunning()) {
      hash = (37 * hash) + SUB_TASK_RUNNING_FIELD_NUMBER;
      hash = (53 * hash) + getSubTaskRunning();
    }
    if (hasSubTaskProcessed()) {
      hash = (37 * hash) + SUB_TASK_PROCESSED_FIELD_NUMBER;
      hash = (53 * hash) + getSubTaskProcessed();
    }
    if (hasTasksOk()) {
      hash = (37 * hash) + TASKS_OK_FIELD_NUMBER;
      hash = (53 * hash) + getTasksOk();
    }
    if (getTaskLostCount() > 0) {
      hash = (37 * hash) + TASK_LOST_FIELD_NUMBER;
      hash = (53 * hash) + getTaskLostList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every byte-based parseFrom overload delegates to PARSER, which throws
   * InvalidProtocolBufferException on malformed input.
   */
  public static MAINTENANCEDATAMODEL$SuperTaskProgress parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$SuperTaskProgress parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$SuperTaskProgress parseFrom(
      com.google.protobuf.ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$SuperTaskProgress parseFrom(
      com.google.protobuf.ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$SuperTaskProgress parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$SuperTaskProgress parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream variants go through parseWithIOException, so a stream read error surfaces as an
   * IOException.
   */
  public static MAINTENANCEDATAMODEL$SuperTaskProgress parseFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$SuperTaskProgress parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then parses exactly that many bytes, so several
   * messages can follow one another on one stream.
   */
  public static MAINTENANCEDATAMODEL$SuperTaskProgress parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$SuperTaskProgress parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$SuperTaskProgress parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$SuperTaskProgress parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MAINTENANCEDATAMODEL$SuperTaskProgress$Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starting from DEFAULT_INSTANCE means a new builder begins with all counters absent and an
   * empty list.
   */
  public static MAINTENANCEDATAMODEL$SuperTaskProgress$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MAINTENANCEDATAMODEL$SuperTaskProgress$Builder newBuilder(MAINTENANCEDATAMODEL$SuperTaskProgress prototype) {
    // Copies the prototype's fields into a fresh builder taken from the default instance.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MAINTENANCEDATAMODEL$SuperTaskProgress$Builder toBuilder() {
    // The default instance skips mergeFrom, since it has nothing to copy.
    return this == DEFAULT_INSTANCE
        ? new MAINTENANCEDATAMODEL$SuperTaskProgress$Builder() : new MAINTENANCEDATAMODEL$SuperTaskProgress$Builder().mergeFrom(this);
  }

  @Override
  protected MAINTENANCEDATAMODEL$SuperTaskProgress$Builder newBuilderForType(
      BuilderParent parent) {
    // Creates a builder attached to a parent builder, for editing this message as part of an
    // enclosing one.
    MAINTENANCEDATAMODEL$SuperTaskProgress$Builder builder = new MAINTENANCEDATAMODEL$SuperTaskProgress$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:xtreemstorage.maintenance.db.SuperTaskProgress)
  private static final MAINTENANCEDATAMODEL$SuperTaskProgress DEFAULT_INSTANCE;
  static {
    // Built by the private constructor, so it has no presence bits set and holds the shared empty
    // list.
    DEFAULT_INSTANCE = new MAINTENANCEDATAMODEL$SuperTaskProgress();
  }

  public static MAINTENANCEDATAMODEL$SuperTaskProgress getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final com.google.protobuf.Parser<MAINTENANCEDATAMODEL$SuperTaskProgress>
      PARSER = new com.google.protobuf.AbstractParser<MAINTENANCEDATAMODEL$SuperTaskProgress>() {
    @Override
    public MAINTENANCEDATAMODEL$SuperTaskProgress parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Delegates to the parsing constructor. parsePartialFrom does not check isInitialized, which
      // is always true here anyway.
      return new MAINTENANCEDATAMODEL$SuperTaskProgress(input, extensionRegistry);
    }
  };

  public static com.google.protobuf.Parser<MAINTENANCEDATAMODEL$SuperTaskProgress> parser() {
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<MAINTENANCEDATAMODEL$SuperTaskProgress> getParserForType() {
    return PARSER;
  }

  @Override
  public MAINTENANCEDATAMODEL$SuperTaskProgress getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
