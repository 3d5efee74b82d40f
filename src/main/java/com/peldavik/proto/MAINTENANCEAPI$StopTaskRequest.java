/*
 * Protocol buffer message for a stop request: a repeated list of task-id strings, optional force
 * and delete flags, and an optional audit comment. Instances come either from a builder or from
 * the stream-parsing constructor, which reads fields off a CodedInputStream; the static parseFrom
 * overloads all go through PARSER. bitField0_ records which optional fields were present, and
 * writeTo, getSerializedSize, equals and hashCode all consult it, so absent fields are skipped
 * rather than treated as their default values. The audit comment is held as either a String or raw
 * UTF-8 bytes and converted lazily by its getters.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors$Descriptor;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3$Builder;
import com.google.protobuf.GeneratedMessageV3$BuilderParent;
import com.google.protobuf.GeneratedMessageV3$FieldAccessorTable;
import com.google.protobuf.GeneratedMessageV3$UnusedPrivateParameter;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet$Builder;

import java.io.InputStream;
import java.nio.ByteBuffer;

final public class MAINTENANCEAPI$StopTaskRequest extends GeneratedMessageV3 implements MAINTENANCEAPI$StopTaskRequestOrBuilder {
  private static final long serialVersionUID = 0L;
   /**
    * Presence bits: 0x1 marks force, 0x2 marks delete and 0x4 marks the audit comment. The
    * repeated task ids need no bit, because an empty list already means none were sent.
    */
   int bitField0_;
  public static final int TASK_ID_FIELD_NUMBER = 1;
   /**
    * Starts as the shared empty list; the parsing constructor swaps in a private list on the first
    * id and freezes it when parsing ends.
    */
   LazyStringList taskId_;
  public static final int FORCE_FIELD_NUMBER = 2;
   boolean force_;
  public static final int DELETE_FIELD_NUMBER = 3;
   boolean delete_;
  public static final int AUDIT_COMMENT_FIELD_NUMBER = 4;
   /**
    * Holds either a String or a ByteString, and the getters below replace one form with the other.
    * Being volatile, a swapped-in value becomes visible to other threads reading the message.
    */
   volatile Object auditComment_;
  MAINTENANCEAPI$StopTaskRequest(GeneratedMessageV3$Builder<?> builder) {
    super(builder);
  }
  private MAINTENANCEAPI$StopTaskRequest() {
    taskId_ = LazyStringArrayList.EMPTY;
    force_ = false;
    delete_ = false;
    auditComment_ = "";
  }

  protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter unused) {
    return new MAINTENANCEAPI$StopTaskRequest();
  }

  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until tag 0, the end of input. Each tag is the field number shifted left three bits
   * ORed with the wire type: 10 is field 1 length-delimited, 16 is field 2 varint, 24 is field 3
   * varint and 34 is field 4 length-delimited.
   */
  MAINTENANCEAPI$StopTaskRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // The registry is rejected up front, before any bytes are consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 here means taskId_ already points at this message's own mutable list, so only the
    // first id allocates one.
    int mutable_bitField0_ = 0;
    UnknownFieldSet$Builder unknownFields = UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0: {
            done = true;
            break;
          }
          case 10: {
            // Ids are kept as raw bytes with no UTF-8 check; decoding is deferred to the getters
            // of the list.
            ByteString bs = input.readBytes();
            if ((mutable_bitField0_ & 0x00000001) == 0) {
              taskId_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            taskId_.add(bs);
            break;
          }
          case 16: {
            // If a flag appears more than once on the wire, each read overwrites the last, so the
            // final occurrence wins.
            this.bitField0_ |= 0x00000001;
            this.force_ = input.readBool();
            break;
          }
          case 24: {
            this.bitField0_ |= 0x00000002;
            this.delete_ = input.readBool();
            break;
          }
          case 34: {
            ByteString bs = input.readBytes();
            this.bitField0_ |= 0x00000004;
            this.auditComment_ = bs;
            break;
          }
          default: {
            // Unrecognised fields are copied into unknownFields, so writeTo re-emits them. A false
            // return ends the loop, which happens on an end-group tag.
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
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
    } catch (java.io.IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on failure too, so even a partial message ends with a frozen id list and a built
      // unknown-field set.
      if ((mutable_bitField0_ & 0x00000001) != 0) {
        taskId_ = taskId_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors$Descriptor
      getDescriptor() {
    return MAINTENANCEAPI.internal_static_peldavik_maintenance_StopTaskRequest_descriptor;
  }

  protected GeneratedMessageV3$FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MAINTENANCEAPI.internal_static_peldavik_maintenance_StopTaskRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MAINTENANCEAPI$StopTaskRequest.class, MAINTENANCEAPI$StopTaskRequest$Builder.class);
  }

  public ProtocolStringList
      getTaskIdList() {
    return taskId_;
  }
  public int getTaskIdCount() {
    return taskId_.size();
  }
  public String getTaskId(int index) {
    return taskId_.get(index);
  }
  public ByteString
      getTaskIdBytes(int index) {
    return taskId_.getByteString(index);
  }
  public boolean hasForce() {
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  public boolean getForce() {
    return force_;
  }
  public boolean hasDelete() {
    return ((bitField0_ & 0x00000002) == 0x00000002);
  }
  public boolean getDelete() {
    return delete_;
  }
  public boolean hasAuditComment() {
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  /**
   * Decodes the stored bytes on each call, but caches the String only when the bytes are valid
   * UTF-8. With invalid bytes the raw form is kept, so getAuditCommentBytes still returns exactly
   * what was received.
   */
  public String getAuditComment() {
    Object ref = auditComment_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        auditComment_ = s;
      }
      return s;
    }
  }
  public ByteString
      getAuditCommentBytes() {
    Object ref = auditComment_;
    if (ref instanceof String) {
      // Encodes the String once and caches the bytes, so later serialisation reuses them.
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
   * -1 means not yet computed, 1 means true and 0 means false. With no required fields, the check
   * always settles on true.
   */
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Fields are written in field-number order. Every id gets its own tag 1 entry, and an empty
    // list writes nothing.
    for (int i = 0; i < taskId_.size(); i++) {
      GeneratedMessageV3.writeString(output, 1, taskId_.getRaw(i));
    }
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      output.writeBool(2, force_);
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      output.writeBool(3, delete_);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      GeneratedMessageV3.writeString(output, 4, auditComment_);
    }
    unknownFields.writeTo(output);
  }

  /**
   * Cached in memoizedSize, where -1 means not yet computed.
   */
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < taskId_.size(); i++) {
        dataSize += computeStringSizeNoTag(taskId_.getRaw(i));
      }
      size += dataSize;
      // Tag 10 fits in a single varint byte, so each id costs exactly one byte of tag.
      size += 1 * getTaskIdList().size();
    }
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      // A present flag costs one tag byte plus one value byte, so 2 bytes even when it is false.
      size += CodedOutputStream
        .computeBoolSize(2, force_);
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      size += CodedOutputStream
        .computeBoolSize(3, delete_);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      size += GeneratedMessageV3.computeStringSize(4, auditComment_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Presence is compared before value, so a message with force explicitly set to false is not
   * equal to one where force is absent. Objects of any other type are handed to the superclass
   * comparison.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MAINTENANCEAPI$StopTaskRequest)) {
      return super.equals(obj);
    }
    MAINTENANCEAPI$StopTaskRequest other = (MAINTENANCEAPI$StopTaskRequest) obj;

    if (!getTaskIdList()
        .equals(other.getTaskIdList())) return false;
    if (hasForce() != other.hasForce()) return false;
    if (hasForce()) {
      if (getForce()
          != other.getForce()) return false;
    }
    if (hasDelete() != other.hasDelete()) return false;
    if (hasDelete()) {
      if (getDelete()
          != other.getDelete()) return false;
    }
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
    // 0 doubles as "not computed", so a hash that really is 0 is recomputed on every call. Only
    // present fields are mixed in, together with their field numbers, so the same value in
    // different fields hashes differently.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (getTaskIdCount() > 0) {
      hash = (37 * hash) + TASK_ID_FIELD_NUMBER;
      hash = (53 * hash) + getTaskIdList().hashCode();
    }
    if (hasForce()) {
      hash = (37 * hash) + FORCE_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getForce());
    }
    if (hasDelete()) {
      hash = (37 * hash) + DELETE_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getDelete());
    }
    if (hasAuditComment()) {
      hash = (37 * hash) + AUDIT_COMMENT_FIELD_NUMBER;
      hash = (53 * hash) + getAuditComment().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The byte-buffer, ByteString and array overloads only raise InvalidProtocolBufferException. The
   * InputStream and CodedInputStream overloads further down declare IOException, because reading
   * the stream itself can fail.
   */
  public static MAINTENANCEAPI$StopTaskRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEAPI$StopTaskRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEAPI$StopTaskRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEAPI$StopTaskRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEAPI$StopTaskRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEAPI$StopTaskRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEAPI$StopTaskRequest parseFrom(InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEAPI$StopTaskRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and parses only that many bytes. This lets several messages
   * share one stream.
   */
  public static MAINTENANCEAPI$StopTaskRequest parseDelimitedFrom(InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MAINTENANCEAPI$StopTaskRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MAINTENANCEAPI$StopTaskRequest parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEAPI$StopTaskRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public MAINTENANCEAPI$StopTaskRequest$Builder newBuilderForType() { return newBuilder(); }
  public static MAINTENANCEAPI$StopTaskRequest$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MAINTENANCEAPI$StopTaskRequest$Builder newBuilder(MAINTENANCEAPI$StopTaskRequest prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * For the default instance there is nothing to merge, so a plain builder is returned. Every
   * other message copies its fields in through mergeFrom.
   */
  public MAINTENANCEAPI$StopTaskRequest$Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new MAINTENANCEAPI$StopTaskRequest$Builder() : new MAINTENANCEAPI$StopTaskRequest$Builder().mergeFrom(this);
  }

  @Override
  protected MAINTENANCEAPI$StopTaskRequest$Builder newBuilderForType(
      GeneratedMessageV3$BuilderParent parent) {
    MAINTENANCEAPI$StopTaskRequest$Builder builder = new MAINTENANCEAPI$StopTaskRequest$Builder(parent);
    return builder;
  }
  /**
   * Every field is at its default and no presence bit is set. newBuilder starts from this
   * instance, and getDefaultInstanceForType returns it.
   */
  private static final MAINTENANCEAPI$StopTaskRequest DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new MAINTENANCEAPI$StopTaskRequest();
  }

  public static MAINTENANCEAPI$StopTaskRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Shared by the static parse methods, parser() and getParserForType.
   */
  public static final Parser<MAINTENANCEAPI$StopTaskRequest>
      PARSER = new StopTaskRequestParser();

  public static Parser<MAINTENANCEAPI$StopTaskRequest> parser() {
    return PARSER;
  }

  @Override
  public Parser<MAINTENANCEAPI$StopTaskRequest> getParserForType() {
    return PARSER;
  }

  @Override
  public MAINTENANCEAPI$StopTaskRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
