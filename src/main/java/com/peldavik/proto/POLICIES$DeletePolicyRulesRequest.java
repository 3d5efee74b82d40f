/*
 * Holds a delete request that carries a repeated list of policy rule UUID strings as field 1. The
 * parsing constructor reads tags from a CodedInputStream, collects each field 1 value into a lazy
 * string list, keeps any other fields as unknown fields, and then freezes the list. writeTo and
 * getSerializedSize emit and measure the same layout, and both the size and the hash are cached on
 * the message. New instances come from builders seeded by DEFAULT_INSTANCE, and every static parse
 * method delegates to PARSER.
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
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet$Builder;

/**
 * <pre>
 * delete policy rule requests
 * </pre>
 *
 * Protobuf type {@code peldavik.policies.DeletePolicyRulesRequest}
 */
public  final class POLICIES$DeletePolicyRulesRequest extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.policies.DeletePolicyRulesRequest)
    POLICIES$DeletePolicyRulesRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use POLICIES$DeletePolicyRulesRequest.newBuilder() to construct.
  POLICIES$DeletePolicyRulesRequest(GeneratedMessageV3$Builder builder) {
    // Builders call this to create a message from their accumulated state.
    super(builder);
  }
  private POLICIES$DeletePolicyRulesRequest() {
    // Starts from the shared empty list so getters never see null; both the default instance and
    // the parsing constructor begin here.
    policyRuleUuid_ = LazyStringArrayList.EMPTY;
  }

  @Override
  protected Object newInstance(
      GeneratedMessageV3$UnusedPrivateParameter unused) {
    // Gives the runtime a fresh, empty message to fill.
    return new POLICIES$DeletePolicyRulesRequest();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  POLICIES$DeletePolicyRulesRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-arg constructor first, so input with no field 1 tags still leaves an empty list
    // rather than null.
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0 records whether a private mutable list has been allocated for field 1.
    int mutable_bitField0_ = 0;
    UnknownFieldSet$Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag packs the field number and wire type as (field << 3) | type, and readTag returns 0
        // at end of input.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Stores an unrecognized field in unknownFields; a false result means an end-group tag
            // was read, which also ends the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is (1 << 3) | 2, that is field 1 with the length-delimited wire type used for
          // strings.
          case 10: {
            // Keeps the raw bytes; the lazy list converts them to a String only when an element is
            // read as one.
            com.google.protobuf.ByteString bs = input.readBytes();
            // The first field 1 value swaps the shared EMPTY list, which must not be mutated, for
            // a new list. For example, two tag-10 records cause one allocation and yield two
            // elements in wire order.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              policyRuleUuid_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            policyRuleUuid_.add(bs);
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly parsed message to the exception before rethrowing it.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Other I/O errors are wrapped so that callers see a protocol exception that carries the
      // partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on both success and failure, and wraps the list in an unmodifiable view so a parsed
      // message cannot be changed through getPolicyRuleUuidList. If no list was allocated, EMPTY
      // stays in place.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        policyRuleUuid_ = policyRuleUuid_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors$Descriptor
      getDescriptor() {
    return POLICIES.internal_static_peldavik_policies_DeletePolicyRulesRequest_descriptor;
  }

  @Override
  protected GeneratedMessageV3$FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The reflection accessor table is initialized lazily, on first use, with the message and
    // builder classes.
    return POLICIES.internal_static_peldavik_policies_DeletePolicyRulesRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            POLICIES$DeletePolicyRulesRequest.class, POLICIES$DeletePolicyRulesRequest$Builder.class);
  }

  /**
   * Used as the hash contribution key in hashCode; writeTo passes the literal 1.
   */
  public static final int POLICY_RULE_UUID_FIELD_NUMBER = 1;
  /**
   * Each element may be held as a String or as a ByteString until it is accessed.
   */
  LazyStringList policyRuleUuid_;
  /**
   * <pre>
   * UUID of a policy rule
   * </pre>
   *
   * <code>repeated string policy_rule_uuid = 1;</code>
   * @return A list containing the policyRuleUuid.
   */
  public ProtocolStringList
      getPolicyRuleUuidList() {
    // Returns the internal list itself, which is unmodifiable once parsing has finished.
    return policyRuleUuid_;
  }
  /**
   * <pre>
   * UUID of a policy rule
   * </pre>
   *
   * <code>repeated string policy_rule_uuid = 1;</code>
   * @return The count of policyRuleUuid.
   */
  public int getPolicyRuleUuidCount() {
    return policyRuleUuid_.size();
  }
  /**
   * <pre>
   * UUID of a policy rule
   * </pre>
   *
   * <code>repeated string policy_rule_uuid = 1;</code>
   * @param index The index of the element to return.
   * @return The policyRuleUuid at the given index.
   */
  public String getPolicyRuleUuid(int index) {
    // An index outside 0 to count minus 1 makes the list throw.
    return policyRuleUuid_.get(index);
  }
  /**
   * <pre>
   * UUID of a policy rule
   * </pre>
   *
   * <code>repeated string policy_rule_uuid = 1;</code>
   * @param index The index of the value to return.
   * @return The bytes of the policyRuleUuid at the given index.
   */
  public com.google.protobuf.ByteString
      getPolicyRuleUuidBytes(int index) {
    // Returns the element in byte form, encoding it if it is currently held as a String.
    return policyRuleUuid_.getByteString(index);
  }

  /**
   * Caches the check result: -1 means not yet computed, 1 means true and 0 means false. This
   * message has no required fields, so the result is always true.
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
                      throws java.io.IOException {
    // Each element is written as its own tag-10 record in list order; getRaw avoids converting
    // between String and bytes.
    for (int i = 0; i < policyRuleUuid_.size(); i++) {
      GeneratedMessageV3.writeString(output, 1, policyRuleUuid_.getRaw(i));
    }
    // Appends the unknown fields last, so fields this class does not recognize survive a parse and
    // rewrite.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means the size has not been computed yet; the message is immutable, so the cached value
    // stays valid.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < policyRuleUuid_.size(); i++) {
        // Adds each element's varint length prefix plus its byte length.
        dataSize += computeStringSizeNoTag(policyRuleUuid_.getRaw(i));
      }
      size += dataSize;
      // Tag 10 fits in one varint byte, so each element costs one byte of tag. For example, two
      // 36-character ASCII UUIDs take 2 × (1 + 36) + 2 = 76 bytes.
      size += 1 * getPolicyRuleUuidList().size();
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
    // An object of a different type is handed to the superclass comparison.
    if (!(obj instanceof POLICIES$DeletePolicyRulesRequest)) {
      return super.equals(obj);
    }
    POLICIES$DeletePolicyRulesRequest other = (POLICIES$DeletePolicyRulesRequest) obj;

    // List equality compares elements one by one, so order matters.
    if (!getPolicyRuleUuidList()
        .equals(other.getPolicyRuleUuidList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks an uncomputed hash, so a hash that happens to equal 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    // The field adds to the hash only when it is non-empty, matching its absence from the wire
    // when empty.
    if (getPolicyRuleUuidCount() > 0) {
      hash = (37 * hash) + POLICY_RULE_UUID_FIELD_NUMBER;
      hash = (53 * hash) + getPolicyRuleUuidList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static POLICIES$DeletePolicyRulesRequest parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The cast is needed because PARSER is declared as a raw Parser.
    return (POLICIES$DeletePolicyRulesRequest) PARSER.parseFrom(data);
  }
  public static POLICIES$DeletePolicyRulesRequest parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (POLICIES$DeletePolicyRulesRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static POLICIES$DeletePolicyRulesRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (POLICIES$DeletePolicyRulesRequest) PARSER.parseFrom(data);
  }
  public static POLICIES$DeletePolicyRulesRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (POLICIES$DeletePolicyRulesRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static POLICIES$DeletePolicyRulesRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (POLICIES$DeletePolicyRulesRequest) PARSER.parseFrom(data);
  }
  public static POLICIES$DeletePolicyRulesRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (POLICIES$DeletePolicyRulesRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static POLICIES$DeletePolicyRulesRequest parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Stream variants report underlying I/O failures as IOException rather than as a protocol
    // exception.
    return (POLICIES$DeletePolicyRulesRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static POLICIES$DeletePolicyRulesRequest parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (POLICIES$DeletePolicyRulesRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static POLICIES$DeletePolicyRulesRequest parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix and then exactly that many bytes, so several messages can share
    // one stream.
    return (POLICIES$DeletePolicyRulesRequest) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static POLICIES$DeletePolicyRulesRequest parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (POLICIES$DeletePolicyRulesRequest) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static POLICIES$DeletePolicyRulesRequest parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return (POLICIES$DeletePolicyRulesRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static POLICIES$DeletePolicyRulesRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (POLICIES$DeletePolicyRulesRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public POLICIES$DeletePolicyRulesRequest$Builder newBuilderForType() { return newBuilder(); }
  public static POLICIES$DeletePolicyRulesRequest$Builder newBuilder() {
    // Starts from the default instance, which gives an empty builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static POLICIES$DeletePolicyRulesRequest$Builder newBuilder(POLICIES$DeletePolicyRulesRequest prototype) {
    // Copies the prototype's fields into a fresh builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public POLICIES$DeletePolicyRulesRequest$Builder toBuilder() {
    // The default instance has nothing to copy, so the mergeFrom step is skipped.
    return this == DEFAULT_INSTANCE
        ? new POLICIES$DeletePolicyRulesRequest$Builder()
        : new POLICIES$DeletePolicyRulesRequest$Builder().mergeFrom(this);
  }

  @Override
  protected POLICIES$DeletePolicyRulesRequest$Builder newBuilderForType(
      GeneratedMessageV3$BuilderParent parent) {
    // The parent is passed to the builder so that a nested builder is tied to its enclosing
    // builder.
    POLICIES$DeletePolicyRulesRequest$Builder builder = new POLICIES$DeletePolicyRulesRequest$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.policies.DeletePolicyRulesRequest)
  private static final POLICIES$DeletePolicyRulesRequest DEFAULT_INSTANCE;
  static {
    // Built once during class initialization and shared by newBuilder and getDefaultInstance.
    DEFAULT_INSTANCE = new POLICIES$DeletePolicyRulesRequest();
  }

  public static POLICIES$DeletePolicyRulesRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * A single shared parser instance serves every parseFrom and parseDelimitedFrom overload.
   */
  public static final Parser
      PARSER = new DeletePolicyRulesRequestParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public POLICIES$DeletePolicyRulesRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
