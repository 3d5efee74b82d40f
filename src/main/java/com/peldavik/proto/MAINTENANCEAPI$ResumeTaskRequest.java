/*
 * Holds a request carrying a repeated list of task identifiers and an optional audit comment, and
 * converts it to and from the protobuf wire format. Parsing goes through PARSER, which calls the
 * stream constructor; that constructor reads tags in a loop, appends task ids, records the comment
 * and keeps every other field as unknown data. Both string fields may hold either a String or a
 * ByteString, and the getters convert between the two on demand and cache the result. Serialized
 * size and hash code are computed once and memoized, so an instance is not changed after it is
 * built; new instances come from newBuilder or toBuilder.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.BuilderParent;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.GeneratedMessageV3.UnusedPrivateParameter;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code peldavik.maintenance.ResumeTaskRequest}
 */
public final class MAINTENANCEAPI$ResumeTaskRequest extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.maintenance.ResumeTaskRequest)
    MAINTENANCEAPI$ResumeTaskRequestOrBuilder {
private static final long serialVersionUID = 0L;
  /**
   * Bit 0x1 records whether audit_comment was present. hasAuditComment, writeTo,
   * getSerializedSize, equals and hashCode all read this bit, so a comment explicitly set to ""
   * stays distinct from an absent one.
   */
  int bitField0_;
  public static final int TASK_ID_FIELD_NUMBER = 1;
  /**
   * Elements may be String or ByteString. After parsing, the list is an unmodifiable view, so
   * callers cannot alter a built message through getTaskIdList.
   */
  @SuppressWarnings("serial")
  com.google.protobuf.LazyStringList taskId_;
  public static final int AUDIT_COMMENT_FIELD_NUMBER = 2;
  /**
   * Starts as "" and is swapped between String and ByteString by the two getters below.
   */
  @SuppressWarnings("serial")
  volatile Object auditComment_;

  // Use MAINTENANCEAPI$ResumeTaskRequest.newBuilder() to construct.
  MAINTENANCEAPI$ResumeTaskRequest(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  private MAINTENANCEAPI$ResumeTaskRequest() {
    // The shared empty constant must never be added to, which is why the parser replaces it before
    // the first add.
    taskId_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    auditComment_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MAINTENANCEAPI$ResumeTaskRequest();
  }

  @Override
  public final com.google.protobuf.UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  MAINTENANCEAPI$ResumeTaskRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any input is consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 here means taskId_ now points to a fresh mutable list of its own rather than the
    // shared EMPTY constant.
    int mutable_bitField0_ = 0;
    com.google.protobuf.UnknownFieldSet.Builder unknownFields =
        com.google.protobuf.UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at end of input. A tag is the field number shifted left by 3, ORed
        // with the wire type, so 10 = (1<<3)|2 is task_id and 18 = (2<<3)|2 is audit_comment.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10: {
            // Stored as raw bytes with no UTF-8 check; decoding is deferred to getTaskId.
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              taskId_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            taskId_.add(bs);
            break;
          }
          case 18: {
            ByteString bs = input.readBytes();
            // If field 2 appears more than once, the last occurrence overwrites the earlier ones.
            bitField0_ |= 0x00000001;
            auditComment_ = bs;
            break;
          }
          default: {
            // Returns false on an end-group tag, which stops the loop. Otherwise the field is kept
            // in unknownFields and written back out by writeTo.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached so the caller can inspect what was read before the
      // failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on failure too, so even an unfinished message ends with a frozen list and built
      // unknown fields.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        taskId_ = taskId_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return MAINTENANCEAPI.internal_static_peldavik_maintenance_ResumeTaskRequest_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MAINTENANCEAPI.internal_static_peldavik_maintenance_ResumeTaskRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MAINTENANCEAPI$ResumeTaskRequest.class, MAINTENANCEAPI$ResumeTaskRequest$Builder.class);
  }

  /**
   * <pre>
   * Unique identifiers of the tasks that should be resumed.
   * </pre>
   *
   * <code>repeated string task_id = 1;</code>
   * @return A list containing the taskId.
   */
  public com.google.protobuf.ProtocolStringList
      getTaskIdList() {
    return taskId_;
  }
  /**
   * <pre>
   * Unique identifiers of the tasks that should be resumed.
   * </pre>
   *
   * <code>repeated string task_id = 1;</code>
   * @return The count of taskId.
   */
  public int getTaskIdCount() {
    return taskId_.size();
  }
  /**
   * <pre>
   * Unique identifiers of the tasks that should be resumed.
   * </pre>
   *
   * <code>repeated string task_id = 1;</code>
   * @param index The index of the element to return.
   * @return The taskId at the given index.
   */
  public String getTaskId(int index) {
    return taskId_.get(index);
  }
  /**
   * <pre>
   * Unique identifiers of the tasks that should be resumed.
   * </pre>
   *
   * <code>repeated string task_id = 1;</code>
   * @param index The index of the value to return.
   * @return The bytes of the taskId at the given index.
   */
  public ByteString
      getTaskIdBytes(int index) {
    return taskId_.getByteString(index);
  }

  /**
   * <pre>
   * Free text field for audit comments.
   * </pre>
   *
   * <code>optional string audit_comment = 2;</code>
   * @return Whether the auditComment field is set.
   */
  public boolean hasAuditComment() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * Free text field for audit comments.
   * </pre>
   *
   * <code>optional string audit_comment = 2;</code>
   * @return The auditComment.
   */
  public String getAuditComment() {
    Object ref = auditComment_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      // Valid UTF-8 is decoded once and cached as a String. Invalid bytes are decoded again on
      // each call, and the raw bytes stay stored so serialization reproduces them unchanged.
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        auditComment_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * Free text field for audit comments.
   * </pre>
   *
   * <code>optional string audit_comment = 2;</code>
   * @return The bytes for auditComment.
   */
  public ByteString
      getAuditCommentBytes() {
    // Encodes a cached String to UTF-8 and stores the ByteString in its place, the reverse of
    // getAuditComment.
    Object ref = auditComment_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      auditComment_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * -1 means not yet checked, 1 true and 0 false. No field here makes a message invalid, so the
   * check always settles on true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // getRaw writes each stored form as is, with no String/ByteString conversion; list order is
    // kept on the wire.
    for (int i = 0; i < taskId_.size(); i++) {
      GeneratedMessageV3.writeString(output, 1, taskId_.getRaw(i));
    }
    // Written whenever the presence bit is set, even for an empty comment.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 2, auditComment_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // -1 means not yet computed. The cached value is valid only because the message is not changed
    // after it is built.
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < taskId_.size(); i++) {
        dataSize += computeStringSizeNoTag(taskId_.getRaw(i));
      }
      size += dataSize;
      // Each task_id tag (10) fits in one byte. For example, the ids "a" and "bc" give a data size
      // of (1+1)+(1+2)=5, plus 2 tag bytes, for a total of 7.
      size += 1 * getTaskIdList().size();
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      // Counts the tag byte, the length varint and the UTF-8 bytes.
      size += GeneratedMessageV3.computeStringSize(2, auditComment_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MAINTENANCEAPI$ResumeTaskRequest)) {
      // Anything that is not this type is left to the superclass comparison.
      return super.equals(obj);
    }
    MAINTENANCEAPI$ResumeTaskRequest other = (MAINTENANCEAPI$ResumeTaskRequest) obj;

    // List comparison is order-sensitive, so the same ids in a different order are not equal.
    if (!getTaskIdList()
        .equals(other.getTaskIdList())) return false;
    // Presence is compared before value, so an absent comment never equals one set to "".
    if (hasAuditComment() != other.hasAuditComment()) return false;
    if (hasAuditComment()) {
      if (!getAuditComment()
          .equals(other.getAuditComment())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 stands for "not computed", so a hash that really is 0 is recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // A field contributes only when it is non-empty or present, so an empty message hashes only
    // the descriptor and the unknown fields.
    if (getTaskIdCount() > 0) {
      hash = (37 * hash) + TASK_ID_FIELD_NUMBER;
      hash = (53 * hash) + getTaskIdList().hashCode();
    }
    if (hasAuditComment()) {
      hash = (37 * hash) + AUDIT_COMMENT_FIELD_NUMBER;
      hash = (53 * hash) + getAuditComment().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MAINTENANCEAPI$ResumeTaskRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // All of these byte-source overloads delegate to PARSER and report malformed input as
    // InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEAPI$ResumeTaskRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEAPI$ResumeTaskRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEAPI$ResumeTaskRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEAPI$ResumeTaskRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEAPI$ResumeTaskRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEAPI$ResumeTaskRequest parseFrom(InputStream input)
      throws IOException {
    // The stream overloads let I/O failures surface as IOException rather than wrapping them.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEAPI$ResumeTaskRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static MAINTENANCEAPI$ResumeTaskRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first, so several messages can be read one after another from
    // one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static MAINTENANCEAPI$ResumeTaskRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MAINTENANCEAPI$ResumeTaskRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEAPI$ResumeTaskRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MAINTENANCEAPI$ResumeTaskRequest$Builder newBuilderForType() { return newBuilder(); }
  public static MAINTENANCEAPI$ResumeTaskRequest$Builder newBuilder() {
    // Starts from the empty default instance, so a new builder holds no task ids and no comment.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MAINTENANCEAPI$ResumeTaskRequest$Builder newBuilder(MAINTENANCEAPI$ResumeTaskRequest prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MAINTENANCEAPI$ResumeTaskRequest$Builder toBuilder() {
    // The default instance has nothing to copy, so it skips the merge; any other instance copies
    // its fields into the new builder.
    return this == DEFAULT_INSTANCE
        ? new MAINTENANCEAPI$ResumeTaskRequest$Builder() : new MAINTENANCEAPI$ResumeTaskRequest$Builder().mergeFrom(this);
  }

  @Override
  protected MAINTENANCEAPI$ResumeTaskRequest$Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is notified of changes when this builder is nested inside another builder.
    MAINTENANCEAPI$ResumeTaskRequest$Builder builder = new MAINTENANCEAPI$ResumeTaskRequest$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.maintenance.ResumeTaskRequest)
  private static final MAINTENANCEAPI$ResumeTaskRequest DEFAULT_INSTANCE;
  static {
    // Built with the private constructor, so it has an empty list and "" with no presence bit set.
    // It is shared by newBuilder, getDefaultInstance and getDefaultInstanceForType.
    DEFAULT_INSTANCE = new MAINTENANCEAPI$ResumeTaskRequest();
  }

  public static MAINTENANCEAPI$ResumeTaskRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final com.google.protobuf.Parser<MAINTENANCEAPI$ResumeTaskRequest>
      PARSER = new com.google.protobuf.AbstractParser<MAINTENANCEAPI$ResumeTaskRequest>() {
    @Override
    public MAINTENANCEAPI$ResumeTaskRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parses without an initialization check, which changes nothing here because isInitialized
      // is always true.
      return new MAINTENANCEAPI$ResumeTaskRequest(input, extensionRegistry);
    }
  };

  public static com.google.protobuf.Parser<MAINTENANCEAPI$ResumeTaskRequest> parser() {
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<MAINTENANCEAPI$ResumeTaskRequest> getParserForType() {
    return PARSER;
  }

  @Override
  public MAINTENANCEAPI$ResumeTaskRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
