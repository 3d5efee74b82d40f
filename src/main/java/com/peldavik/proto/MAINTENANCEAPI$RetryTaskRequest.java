/*
 * Holds a protobuf message with a repeated string list of task ids (field 1) and an optional audit
 * comment string (field 2). The stream constructor reads tagged wire records into these fields,
 * and it freezes the list when it is done. The comment is stored either as bytes or as text, and
 * the accessors switch it lazily between the two. writeTo and getSerializedSize walk the same
 * fields in the same order, and the size and hash are cached after their first computation.
 * Builders start from DEFAULT_INSTANCE, and every static parseFrom overload delegates to PARSER.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code peldavik.maintenance.RetryTaskRequest}
 */
public final class MAINTENANCEAPI$RetryTaskRequest extends GeneratedMessageV3
    implements
    MAINTENANCEAPI$RetryTaskRequestOrBuilder {
  private static final long serialVersionUID = 0L;

  // Use MAINTENANCEAPI$RetryTaskRequest.newBuilder() to construct.
  MAINTENANCEAPI$RetryTaskRequest(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  /**
   * Sets the defaults: the shared empty list and an empty comment. DEFAULT_INSTANCE uses it, and
   * the parsing constructor calls it first through this().
   */
  private MAINTENANCEAPI$RetryTaskRequest() {
    taskId_ = LazyStringArrayList.EMPTY;
    auditComment_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(UnusedPrivateParameter unused) {
    return new MAINTENANCEAPI$RetryTaskRequest();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }

  /**
   * Reads records until tag 0 (end of input) or until the unknown-field handler stops the loop. A
   * tag is the field number shifted left three bits, combined with the wire type, so 10 is field 1
   * and 18 is field 2, both length-delimited.
   */
  MAINTENANCEAPI$RetryTaskRequest(
      CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local flag that records whether taskId_ has been replaced by a private mutable list. The
    // starting value is the shared EMPTY list, which must not be added to.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10:
            {
              ByteString bs = input.readBytes();
              // The first field-1 record allocates a fresh list, and later records append to it,
              // so three task_id records give a three-element list in wire order.
              if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                taskId_ = new LazyStringArrayList();
                mutable_bitField0_ |= 0x00000001;
              }
              taskId_.add(bs);
              break;
            }
          case 18:
            {
              ByteString bs = input.readBytes();
              // Bit 0 of bitField0_ marks audit_comment as present. The raw bytes are kept as they
              // are, and if the field repeats, the last record wins.
              bitField0_ |= 0x00000001;
              auditComment_ = bs;
              break;
            }
          default:
            {
              // Unrecognised tags go into unknownFields, so that writeTo emits them again. A false
              // return ends the loop.
              if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception, so callers can inspect what was
      // read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs on both success and failure, so taskId_ always ends up as either the EMPTY list or an
      // unmodifiable view, and unknownFields is always built.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        taskId_ = taskId_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return MAINTENANCEAPI.internal_static_peldavik_maintenance_RetryTaskRequest_descriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return MAINTENANCEAPI
        .internal_static_peldavik_maintenance_RetryTaskRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(MAINTENANCEAPI$RetryTaskRequest.class, MAINTENANCEAPI$RetryTaskRequest$Builder.class);
  }

  /**
   * Only bit 0 is used here, for audit_comment. task_id has no presence bit, so an empty list
   * means the field is absent.
   */
  int bitField0_;
  public static final int TASK_ID_FIELD_NUMBER = 1;
  /**
   * After construction this list is never mutated, because it is either the shared EMPTY list or
   * an unmodifiable view.
   */
  LazyStringList taskId_;
  /**
   * <code>repeated string task_id = 1;</code>
   *
   * @return A list containing the taskId.
   */
  public ProtocolStringList getTaskIdList() {
    return taskId_;
  }
  /**
   * <code>repeated string task_id = 1;</code>
   *
   * @return The count of taskId.
   */
  public int getTaskIdCount() {
    return taskId_.size();
  }
  /**
   * <code>repeated string task_id = 1;</code>
   *
   * @param index The index of the element to return.
   * @return The taskId at the given index.
   */
  public String getTaskId(int index) {
    // Follows List indexing, so an index below zero or at or above getTaskIdCount() throws
    // IndexOutOfBoundsException.
    return taskId_.get(index);
  }
  /**
   * <code>repeated string task_id = 1;</code>
   *
   * @param index The index of the value to return.
   * @return The bytes of the taskId at the given index.
   */
  public ByteString getTaskIdBytes(int index) {
    return taskId_.getByteString(index);
  }

  public static final int AUDIT_COMMENT_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a ByteString. It is volatile so that a conversion cached by one
   * thread is seen by other threads.
   */
  volatile Object auditComment_;
  /**
   * <code>optional string audit_comment = 2;</code>
   *
   * @return Whether the auditComment field is set.
   */
  public boolean hasAuditComment() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional string audit_comment = 2;</code>
   *
   * @return The auditComment.
   */
  public String getAuditComment() {
    // Returns "" when the field is unset, because that is the value the constructor stores.
    Object ref = auditComment_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      // The decoded String is cached only when the bytes are valid UTF-8. Invalid bytes are
      // therefore kept unchanged and are serialized back exactly, while each call decodes them
      // again.
      if (bs.isValidUtf8()) {
        auditComment_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string audit_comment = 2;</code>
   *
   * @return The bytes for auditComment.
   */
  public ByteString getAuditCommentBytes() {
    Object ref = auditComment_;
    if (ref instanceof String) {
      // Encodes the String once and replaces it with the bytes, so later calls to this method and
      // to writeTo skip the encoding.
      ByteString b = ByteString.copyFromUtf8((String) ref);
      auditComment_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * -1 means not yet computed, 1 means initialized and 0 means not initialized. This class sets
   * only 1, so isInitialized returns true in every case.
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
  public void writeTo(CodedOutputStream output) throws IOException {
    // Writes field 1 entries in list order, then field 2 only when its bit is set, then the
    // unknown fields. getRaw hands over the stored String or ByteString without converting it.
    for (int i = 0; i < taskId_.size(); i++) {
      GeneratedMessageV3.writeString(output, 1, taskId_.getRaw(i));
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 2, auditComment_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means the size has not been computed. Caching it is valid because the message does not
    // change after construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < taskId_.size(); i++) {
        dataSize += computeStringSizeNoTag(taskId_.getRaw(i));
      }
      size += dataSize;
      // Each task_id costs one tag byte, because tag 10 fits in a single varint byte. For ids "a"
      // and "bc" the data size is (1+1)+(1+2)=5, and two tag bytes make 7.
      size += 1 * getTaskIdList().size();
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      // Unlike the call used for field 1, computeStringSize counts the tag for field 2 as well as
      // its length prefix and content.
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
    // Any other type is passed to the superclass comparison instead of returning false here.
    if (!(obj instanceof MAINTENANCEAPI$RetryTaskRequest)) {
      return super.equals(obj);
    }
    MAINTENANCEAPI$RetryTaskRequest other = (MAINTENANCEAPI$RetryTaskRequest) obj;

    if (!getTaskIdList().equals(other.getTaskIdList())) return false;
    // Presence is compared before the value, so an unset comment and an explicitly empty comment
    // are not equal.
    if (hasAuditComment() != other.hasAuditComment()) return false;
    if (hasAuditComment()) {
      if (!getAuditComment().equals(other.getAuditComment())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 is treated as not yet computed, so a hash that really comes out as 0 is recalculated on
    // every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // The hash starts from the descriptor. Each field that is non-empty or present mixes in its
    // field number and then its value, so absent fields leave the hash unchanged.
    hash = (19 * hash) + getDescriptor().hashCode();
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

  public static MAINTENANCEAPI$RetryTaskRequest parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException {
    return (MAINTENANCEAPI$RetryTaskRequest) PARSER.parseFrom(data);
  }

  public static MAINTENANCEAPI$RetryTaskRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MAINTENANCEAPI$RetryTaskRequest) PARSER.parseFrom(data, extensionRegistry);
  }

  public static MAINTENANCEAPI$RetryTaskRequest parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return (MAINTENANCEAPI$RetryTaskRequest) PARSER.parseFrom(data);
  }

  public static MAINTENANCEAPI$RetryTaskRequest parseFrom(
      ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MAINTENANCEAPI$RetryTaskRequest) PARSER.parseFrom(data, extensionRegistry);
  }

  public static MAINTENANCEAPI$RetryTaskRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
    return (MAINTENANCEAPI$RetryTaskRequest) PARSER.parseFrom(data);
  }

  public static MAINTENANCEAPI$RetryTaskRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MAINTENANCEAPI$RetryTaskRequest) PARSER.parseFrom(data, extensionRegistry);
  }

  public static MAINTENANCEAPI$RetryTaskRequest parseFrom(InputStream input) throws IOException {
    return (MAINTENANCEAPI$RetryTaskRequest) GeneratedMessageV3.parseWithIOException(PARSER, input);
  }

  public static MAINTENANCEAPI$RetryTaskRequest parseFrom(
      InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return (MAINTENANCEAPI$RetryTaskRequest) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static MAINTENANCEAPI$RetryTaskRequest parseDelimitedFrom(InputStream input) throws IOException {
    return (MAINTENANCEAPI$RetryTaskRequest) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }

  public static MAINTENANCEAPI$RetryTaskRequest parseDelimitedFrom(
      InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return (MAINTENANCEAPI$RetryTaskRequest) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static MAINTENANCEAPI$RetryTaskRequest parseFrom(CodedInputStream input) throws IOException {
    return (MAINTENANCEAPI$RetryTaskRequest) GeneratedMessageV3.parseWithIOException(PARSER, input);
  }

  public static MAINTENANCEAPI$RetryTaskRequest parseFrom(
      CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return (MAINTENANCEAPI$RetryTaskRequest) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MAINTENANCEAPI$RetryTaskRequest$Builder newBuilderForType() {
    return newBuilder();
  }

  public static MAINTENANCEAPI$RetryTaskRequest$Builder newBuilder() {
    // toBuilder on DEFAULT_INSTANCE returns a fresh builder, so the new builder starts with every
    // field at its default.
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static MAINTENANCEAPI$RetryTaskRequest$Builder newBuilder(MAINTENANCEAPI$RetryTaskRequest prototype) {
    // Starts from an empty builder and copies in every field of prototype.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  @Override
  public MAINTENANCEAPI$RetryTaskRequest$Builder toBuilder() {
    // Skips the merge for the default instance because there is nothing to copy.
    return this == DEFAULT_INSTANCE ? new MAINTENANCEAPI$RetryTaskRequest$Builder() : new MAINTENANCEAPI$RetryTaskRequest$Builder().mergeFrom(this);
  }

  @Override
  protected MAINTENANCEAPI$RetryTaskRequest$Builder newBuilderForType(BuilderParent parent) {
    MAINTENANCEAPI$RetryTaskRequest$Builder builder = new MAINTENANCEAPI$RetryTaskRequest$Builder(parent);
    return builder;
  }

  /**
   * Built once in the static initializer with the private constructor, then shared by newBuilder,
   * getDefaultInstance and getDefaultInstanceForType.
   */
  private static final MAINTENANCEAPI$RetryTaskRequest DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new MAINTENANCEAPI$RetryTaskRequest();
  }

  public static MAINTENANCEAPI$RetryTaskRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * The single parser behind every static parseFrom and parseDelimitedFrom overload, and the one
   * returned by parser() and getParserForType().
   */
  public static final Parser
    PARSER =
      new RetryTaskRequestParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public MAINTENANCEAPI$RetryTaskRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }
}
