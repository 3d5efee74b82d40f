/*
 * Holds one repeated string field, field 1, as an immutable protobuf message and converts it to
 * and from the wire format. Incoming bytes reach the parsing constructor through PARSER, whichever
 * static parseFrom or parseDelimitedFrom overload is called; that constructor fills the list and
 * then freezes it. On the way out, getSerializedSize and writeTo walk the same list in order and
 * append any unknown fields kept from parsing. New values are built through the Builder returned
 * by newBuilder or toBuilder, and DEFAULT_INSTANCE is the shared empty message. Size, hash and
 * initialization results are cached per instance after their first computation.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractParser;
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

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code peldavik.json.DeletePolicyRulesRequest}
 */
public final class MGMTAPI$DeletePolicyRulesRequest extends GeneratedMessageV3 implements
    MGMTAPI$DeletePolicyRulesRequestOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use DeletePolicyRulesRequest.newBuilder() to construct.
  MGMTAPI$DeletePolicyRulesRequest(GeneratedMessageV3$Builder<?> builder) {
    super(builder);
  }
  /**
   * Starts the field on the shared empty list, so an empty message allocates nothing; the parsing
   * constructor swaps in its own list before the first add rather than writing into the shared
   * one.
   */
  private MGMTAPI$DeletePolicyRulesRequest() {
    policyRuleUuid_ = LazyStringArrayList.EMPTY;
  }

  /**
   * The protobuf runtime calls this hook to get a blank instance; it goes through the private
   * constructor, so the result has an empty list.
   */
  @Override
  protected Object newInstance(
      GeneratedMessageV3$UnusedPrivateParameter unused) {
    return new MGMTAPI$DeletePolicyRulesRequest();
  }

  /**
   * Returns the fields with unrecognised tags that the parsing constructor kept, so they survive a
   * parse-and-write round trip.
   */
  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Parsing constructor, reached through PARSER: it reads tags until end of input or an end-group
   * tag, appending each field-1 string and routing everything else into the unknown-field set.
   */
  MGMTAPI$DeletePolicyRulesRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // The registry is checked before any byte is read, so a null registry fails immediately with
    // NullPointerException.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 records whether policyRuleUuid_ has been replaced by a private mutable list; until
    // then it still points at the shared empty list, which must not be added to.
    int mutable_bitField0_ = 0;
    UnknownFieldSet$Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 once the input is exhausted, and that is the normal way out of the
        // loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field number 1 with wire type 2 (1 << 3 | 2 = 10), a length-delimited value;
          // the bytes are stored without UTF-8 decoding, which is left to the getter. Repeats
          // append in arrival order, so two records of "a" give a two-element list.
          case 10: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              policyRuleUuid_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            policyRuleUuid_.add(bs);
            break;
          }
          default: {
            // parseUnknownField stores the field in unknownFields and returns false for an
            // end-group tag, which ends this message.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception, so callers can see what was read
      // before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other I/O error is wrapped, so every parse failure leaves as
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike: the list is frozen and the unknown fields built, so
      // the partial message attached to an exception is read-only too.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        policyRuleUuid_ = policyRuleUuid_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * Schema descriptor kept as a static in MGMTAPI; hashCode mixes its hash in, so the message type
   * contributes to every hash.
   */
  public static final Descriptors$Descriptor
      getDescriptor() {
    return MGMTAPI.internal_static_peldavik_json_DeletePolicyRulesRequest_descriptor;
  }

  /**
   * Binds reflective field accessors to this class and its Builder; the setup runs on first use,
   * and later calls get the same table.
   */
  @Override
  protected GeneratedMessageV3$FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MGMTAPI.internal_static_peldavik_json_DeletePolicyRulesRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MGMTAPI$DeletePolicyRulesRequest.class, MGMTAPI$DeletePolicyRulesRequest$Builder.class);
  }

  public static final int POLICY_RULE_UUID_FIELD_NUMBER = 1;
  /**
   * Starts as the shared empty list; the parsing constructor replaces it with an unmodifiable
   * view, and elements may be held as String or ByteString until read.
   */
  LazyStringList policyRuleUuid_;
  /**
   * <code>repeated string policy_rule_uuid = 1;</code>
   * @return A list containing the policyRuleUuid.
   */
  public ProtocolStringList
      getPolicyRuleUuidList() {
    // Returns the field itself, not a copy; the count and index getters below read this same list.
    return policyRuleUuid_;
  }
  /**
   * <code>repeated string policy_rule_uuid = 1;</code>
   * @return The count of policyRuleUuid.
   */
  public int getPolicyRuleUuidCount() {
    return policyRuleUuid_.size();
  }
  /**
   * <code>repeated string policy_rule_uuid = 1;</code>
   * @param index The index of the element to return.
   * @return The policyRuleUuid at the given index.
   */
  public String getPolicyRuleUuid(int index) {
    // Decodes the stored bytes as UTF-8 when needed; an index outside 0 to count-1 throws from the
    // list.
    return policyRuleUuid_.get(index);
  }
  /**
   * <code>repeated string policy_rule_uuid = 1;</code>
   * @param index The index of the value to return.
   * @return The bytes of the policyRuleUuid at the given index.
   */
  public ByteString
      getPolicyRuleUuidBytes(int index) {
    // Gives the element as UTF-8 bytes, without going through String.
    return policyRuleUuid_.getByteString(index);
  }

  /**
   * -1 means not yet computed, 1 means true and 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is checked, so the first call caches 1 and every call returns true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
      throws IOException {
    // Each element becomes its own field-1 record in list order, so order and duplicates survive a
    // round trip; getRaw passes whichever form is stored, without converting it.
    for (int i = 0; i < policyRuleUuid_.size(); i++) {
      GeneratedMessageV3.writeString(output, 1, policyRuleUuid_.getRaw(i));
    }
    // Unknown fields from parsing are written after the known field.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1; once computed, the size is cached, which holds only because the
    // message never changes.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < policyRuleUuid_.size(); i++) {
        // computeStringSizeNoTag counts the length varint plus the UTF-8 bytes, so "abc" costs 1 +
        // 3 = 4.
        dataSize += computeStringSizeNoTag(policyRuleUuid_.getRaw(i));
      }
      size += dataSize;
      // Each element adds one tag byte, because tag 10 fits in a single varint byte; "abc"
      // therefore totals 5 bytes on the wire.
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
    // Objects of another type fall back to the base-class comparison.
    if (!(obj instanceof MGMTAPI$DeletePolicyRulesRequest)) {
      return super.equals(obj);
    }
    MGMTAPI$DeletePolicyRulesRequest other = (MGMTAPI$DeletePolicyRulesRequest) obj;

    // The lists compare element by element, so order and duplicates matter: [a, b] is not equal to
    // [b, a].
    if (!getPolicyRuleUuidList()
        .equals(other.getPolicyRuleUuidList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed; a hash that happens to come out as 0 is recomputed on each call
    // but stays correct.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // An empty list adds nothing, so an empty message hashes only its descriptor and its unknown
    // fields.
    if (getPolicyRuleUuidCount() > 0) {
      hash = (37 * hash) + POLICY_RULE_UUID_FIELD_NUMBER;
      hash = (53 * hash) + getPolicyRuleUuidList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The byte-based parseFrom overloads delegate to PARSER, whose inherited parseFrom runs the
   * parsing constructor and then checks initialization; malformed bytes raise
   * InvalidProtocolBufferException.
   */
  public static MGMTAPI$DeletePolicyRulesRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$DeletePolicyRulesRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$DeletePolicyRulesRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$DeletePolicyRulesRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$DeletePolicyRulesRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$DeletePolicyRulesRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads use parseWithIOException, so a plain I/O error reaches the caller as
   * IOException rather than wrapped.
   */
  public static MGMTAPI$DeletePolicyRulesRequest parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$DeletePolicyRulesRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then parses only that many bytes, so several messages can be
   * read one after another from one stream; it returns null if the stream is already at its end.
   */
  public static MGMTAPI$DeletePolicyRulesRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MGMTAPI$DeletePolicyRulesRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$DeletePolicyRulesRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$DeletePolicyRulesRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MGMTAPI$DeletePolicyRulesRequest$Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance, which toBuilder turns into a fresh empty builder.
   */
  public static MGMTAPI$DeletePolicyRulesRequest$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MGMTAPI$DeletePolicyRulesRequest$Builder newBuilder(MGMTAPI$DeletePolicyRulesRequest prototype) {
    // Merges the prototype into a fresh empty builder, so the builder starts with the prototype's
    // list and unknown fields.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MGMTAPI$DeletePolicyRulesRequest$Builder toBuilder() {
    // The default instance has nothing to copy, so mergeFrom is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new MGMTAPI$DeletePolicyRulesRequest$Builder() : new MGMTAPI$DeletePolicyRulesRequest$Builder().mergeFrom(this);
  }

  @Override
  protected MGMTAPI$DeletePolicyRulesRequest$Builder newBuilderForType(
      GeneratedMessageV3$BuilderParent parent) {
    // This builder is tied to a parent, so its edits can be reported to an enclosing builder.
    MGMTAPI$DeletePolicyRulesRequest$Builder builder = new MGMTAPI$DeletePolicyRulesRequest$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.json.DeletePolicyRulesRequest)
  private static final MGMTAPI$DeletePolicyRulesRequest DEFAULT_INSTANCE;
  static {
    // Built once, when the class loads, with the private constructor; each request for an empty
    // message returns this one object.
    DEFAULT_INSTANCE = new MGMTAPI$DeletePolicyRulesRequest();
  }

  public static MGMTAPI$DeletePolicyRulesRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * The single parser behind all parse methods; parsePartialFrom skips the initialization check,
   * which the inherited parseFrom methods add.
   */
  public static final Parser<MGMTAPI$DeletePolicyRulesRequest>
      PARSER = new AbstractParser<MGMTAPI$DeletePolicyRulesRequest>() {
    @Override
    public MGMTAPI$DeletePolicyRulesRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new MGMTAPI$DeletePolicyRulesRequest(input, extensionRegistry);
    }
  };

  public static Parser<MGMTAPI$DeletePolicyRulesRequest> parser() {
    return PARSER;
  }

  @Override
  public Parser<MGMTAPI$DeletePolicyRulesRequest> getParserForType() {
    return PARSER;
  }

  @Override
  public MGMTAPI$DeletePolicyRulesRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
