/*
 * Holds an immutable protocol-buffers message with a sensor's identifier, a repeated list of
 * parameter strings, and description, message and suggested-action strings. Bytes come in through
 * the static parseFrom overloads, which hand off to PARSER, or through the stream constructor that
 * reads tagged fields one at a time. Bytes go out through writeTo and getSerializedSize. Each of
 * the four singular string fields stores either a String or a ByteString, converts lazily on
 * access, and has a presence bit in bitField0_. New values are built through
 * AUTOMATION$SensorDescriptor$Builder, obtained from newBuilder or toBuilder, and the serialized
 * size and hash code are cached after their first computation.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code peldavik.pbrpc.db.SensorDescriptor}
 */
public final class AUTOMATION$SensorDescriptor extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.pbrpc.db.SensorDescriptor)
    AUTOMATION$SensorDescriptorOrBuilder {
/**
 * Kept at zero so serialized Java forms stay compatible as long as this value is left unchanged.
 */
private static final long serialVersionUID = 0L;
  // Use AUTOMATION$SensorDescriptor.newBuilder() to construct.
  AUTOMATION$SensorDescriptor(GeneratedMessageV3.Builder<?> builder) {
    // The superclass takes its unknown-field state from the builder; the field values are expected
    // to be copied in by the builder before this returns.
    super(builder);
  }
  /**
   * Gives the empty state used by DEFAULT_INSTANCE and as the starting point for parsing: every
   * string reads as "" and the list is empty, while bitField0_ stays 0, so every has-method
   * reports false.
   */
  private AUTOMATION$SensorDescriptor() {
    sensorIdentifier_ = "";
    sensorParameters_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    sensorDescription_ = "";
    sensorMessage_ = "";
    sensorSuggestedAction_ = "";
  }

  /**
   * Lets the runtime create fresh instances reflectively; the unused parameter only gives this
   * overload a distinct signature.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new AUTOMATION$SensorDescriptor();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads fields until tag 0 or an end-group tag. Each tag is (fieldNumber << 3) | wireType, so
   * 10, 18, 26, 34 and 42 are fields 1 to 5, each with length-delimited wire type 2. For example,
   * 18 = (2 << 3) | 2.
   */
  AUTOMATION$SensorDescriptor(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // The registry is passed on to parseUnknownField, so a null is refused before any input is
    // consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // This local bit only records that this parse has allocated a fresh parameter list. It is
    // separate from bitField0_, where 0x00000002 means sensorDescription is present.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of the input, which ends the loop through case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Raw bytes are stored without UTF-8 decoding; getSensorIdentifier decodes them later.
          case 10: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            sensorIdentifier_ = bs;
            break;
          }
          // The first occurrence replaces the shared empty list with a mutable one, so it is never
          // added to. Later occurrences of tag 18 append, which keeps repeated values in wire
          // order.
          case 18: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              sensorParameters_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000002;
            }
            sensorParameters_.add(bs);
            break;
          }
          // A repeated singular field overwrites the earlier value, so the last occurrence on the
          // wire wins.
          case 26: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            sensorDescription_ = bs;
            break;
          }
          case 34: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000004;
            sensorMessage_ = bs;
            break;
          }
          case 42: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000008;
            sensorSuggestedAction_ = bs;
            break;
          }
          // Fields with unrecognized numbers are kept in unknownFields, so writeTo emits them
          // again. A false result from parseUnknownField signals an end-group tag and stops the
          // loop.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching this partly filled instance lets callers see the fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O failures are wrapped so callers handle a single exception type, which still
      // carries the partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so even an unfinished message exposes a read-only
      // parameter list and a built unknown-field set.
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        sensorParameters_ = sensorParameters_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * Returns the message descriptor held by AUTOMATION. hashCode mixes it in, and the field
   * accessor table is keyed to it.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return AUTOMATION.internal_static_peldavik_pbrpc_db_SensorDescriptor_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective accessor table to this class and its builder on first use, before
    // reflection reads any fields through it.
    return AUTOMATION.internal_static_peldavik_pbrpc_db_SensorDescriptor_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            AUTOMATION$SensorDescriptor.class, AUTOMATION$SensorDescriptor$Builder.class);
  }

  /**
   * Presence bits: 0x1 for identifier, 0x2 for description, 0x4 for message and 0x8 for suggested
   * action. The repeated parameter list has no bit; its size stands in for presence.
   */
  int bitField0_;
  public static final int SENSOR_IDENTIFIER_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString. Volatile, so a cached conversion written by one thread
   * is fully visible to others reading it.
   */
  volatile Object sensorIdentifier_;
  /**
   * @return Whether the sensorIdentifier field is set.
   */
  @Override
  public boolean hasSensorIdentifier() {
    // Presence is tracked apart from the value, so an identifier set to "" still reports true
    // here, while the default instance reports false.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * @return The sensorIdentifier.
   */
  @Override
  public String getSensorIdentifier() {
    // Returns a cached String directly; otherwise decodes the bytes held since parsing.
    Object ref = sensorIdentifier_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      // The decoded String is cached only when the bytes are valid UTF-8. Invalid bytes therefore
      // stay as they arrived, so getSensorIdentifierBytes and writeTo reproduce them exactly
      // instead of a replacement-character form.
      if (bs.isValidUtf8()) {
        sensorIdentifier_ = s;
      }
      return s;
    }
  }
  /**
   * @return The bytes for sensorIdentifier.
   */
  @Override
  public ByteString
      getSensorIdentifierBytes() {
    // The reverse of getSensorIdentifier: encodes a held String once and caches the ByteString, so
    // later byte reads and writes skip the encoding.
    Object ref = sensorIdentifier_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      sensorIdentifier_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int SENSOR_PARAMETERS_FIELD_NUMBER = 2;
  /**
   * Read-only after construction: the parse constructor swaps in an unmodifiable view, and the
   * default constructor uses the shared empty list.
   */
  LazyStringList sensorParameters_;
  /**
   * @return A list containing the sensorParameters.
   */
  @Override
  public ProtocolStringList
      getSensorParametersList() {
    // Hands out the stored list itself; it cannot be modified through this reference.
    return sensorParameters_;
  }
  /**
   * @return The count of sensorParameters.
   */
  @Override
  public int getSensorParametersCount() {
    return sensorParameters_.size();
  }
  /**
   * @param index The index of the element to return.
   * @return The sensorParameters at the given index.
   */
  @Override
  public String getSensorParameters(int index) {
    // An index outside 0 to count minus 1 throws from the list, not from this method.
    return sensorParameters_.get(index);
  }
  /**
   * @param index The index of the value to return.
   * @return The bytes of the sensorParameters at the given index.
   */
  @Override
  public ByteString
      getSensorParametersBytes(int index) {
    // Gives the byte form of one element, which the list keeps without forcing a String decode.
    return sensorParameters_.getByteString(index);
  }

  public static final int SENSOR_DESCRIPTION_FIELD_NUMBER = 3;
  /**
   * Same String-or-ByteString scheme as sensorIdentifier_, guarded by bit 0x00000002.
   */
  volatile Object sensorDescription_;
  /**
   * @return Whether the sensorDescription field is set.
   */
  @Override
  public boolean hasSensorDescription() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * @return The sensorDescription.
   */
  @Override
  public String getSensorDescription() {
    // Same lazy decode as getSensorIdentifier: the String is cached only for valid UTF-8.
    Object ref = sensorDescription_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        sensorDescription_ = s;
      }
      return s;
    }
  }
  /**
   * @return The bytes for sensorDescription.
   */
  @Override
  public ByteString
      getSensorDescriptionBytes() {
    // Encodes and caches a held String so later serialization reuses the bytes.
    Object ref = sensorDescription_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      sensorDescription_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int SENSOR_MESSAGE_FIELD_NUMBER = 4;
  /**
   * Same String-or-ByteString scheme, with presence in bit 0x00000004.
   */
  volatile Object sensorMessage_;
  /**
   * @return Whether the sensorMessage field is set.
   */
  @Override
  public boolean hasSensorMessage() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * @return The sensorMessage.
   */
  @Override
  public String getSensorMessage() {
    // Decodes held bytes, and caches the String only when the bytes are valid UTF-8.
    Object ref = sensorMessage_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        sensorMessage_ = s;
      }
      return s;
    }
  }
  /**
   * @return The bytes for sensorMessage.
   */
  @Override
  public ByteString
      getSensorMessageBytes() {
    // Encodes a held String to UTF-8 once and keeps the ByteString.
    Object ref = sensorMessage_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      sensorMessage_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int SENSOR_SUGGESTED_ACTION_FIELD_NUMBER = 5;
  /**
   * Same String-or-ByteString scheme, with presence in bit 0x00000008.
   */
  volatile Object sensorSuggestedAction_;
  /**
   * @return Whether the sensorSuggestedAction field is set.
   */
  @Override
  public boolean hasSensorSuggestedAction() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * @return The sensorSuggestedAction.
   */
  @Override
  public String getSensorSuggestedAction() {
    // Decodes held bytes, and caches the String only when the bytes are valid UTF-8.
    Object ref = sensorSuggestedAction_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        sensorSuggestedAction_ = s;
      }
      return s;
    }
  }
  /**
   * @return The bytes for sensorSuggestedAction.
   */
  @Override
  public ByteString
      getSensorSuggestedActionBytes() {
    // Encodes a held String to UTF-8 once and keeps the ByteString.
    Object ref = sensorSuggestedAction_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      sensorSuggestedAction_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * -1 means not yet checked, 1 means initialized. Nothing in this class assigns 0.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field check stands between the cache and the result, so every instance reports true.
    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes the present singular fields and each list element in ascending field-number order, then
   * the preserved unknown fields. Unset fields write nothing.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (((bitField0_ & 0x00000001) != 0)) {
      // writeString accepts the raw String-or-ByteString object, so no conversion is cached as a
      // side effect of writing.
      GeneratedMessageV3.writeString(output, 1, sensorIdentifier_);
    }
    // getRaw yields the stored element without decoding. An element counts once per entry,
    // duplicates included.
    for (int i = 0; i < sensorParameters_.size(); i++) {
      GeneratedMessageV3.writeString(output, 2, sensorParameters_.getRaw(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessageV3.writeString(output, 3, sensorDescription_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      GeneratedMessageV3.writeString(output, 4, sensorMessage_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      GeneratedMessageV3.writeString(output, 5, sensorSuggestedAction_);
    }
    unknownFields.writeTo(output);
  }

  /**
   * Must produce exactly the byte count writeTo emits. It is cached in memoizedSize, which is safe
   * because the message cannot change after construction.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessageV3.computeStringSize(1, sensorIdentifier_);
    }
    {
      // The repeated field is sized as element lengths without tags, plus one tag byte per
      // element, since tag 18 fits in a single varint byte. For example, parameters "a" and "bc"
      // give (1+1) + (1+2) = 5, plus 2 tag bytes, for 7.
      int dataSize = 0;
      for (int i = 0; i < sensorParameters_.size(); i++) {
        dataSize += computeStringSizeNoTag(sensorParameters_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getSensorParametersList().size();
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(3, sensorDescription_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += GeneratedMessageV3.computeStringSize(4, sensorMessage_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += GeneratedMessageV3.computeStringSize(5, sensorSuggestedAction_);
    }
    // Unknown fields count toward the size because writeTo emits them too.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Compares presence first and then the values, so an unset field and a field set to "" are not
   * equal. Parameter lists must match element by element and in order.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of other types fall back to the superclass comparison instead of returning false
    // here.
    if (!(obj instanceof AUTOMATION$SensorDescriptor)) {
      return super.equals(obj);
    }
    AUTOMATION$SensorDescriptor other = (AUTOMATION$SensorDescriptor) obj;

    if (hasSensorIdentifier() != other.hasSensorIdentifier()) return false;
    if (hasSensorIdentifier()) {
      // Comparing through the getters decodes held bytes, so a String-held value and a
      // ByteString-held value with the same text compare equal.
      if (!getSensorIdentifier()
          .equals(other.getSensorIdentifier())) return false;
    }
    if (!getSensorParametersList()
        .equals(other.getSensorParametersList())) return false;
    if (hasSensorDescription() != other.hasSensorDescription()) return false;
    if (hasSensorDescription()) {
      if (!getSensorDescription()
          .equals(other.getSensorDescription())) return false;
    }
    if (hasSensorMessage() != other.hasSensorMessage()) return false;
    if (hasSensorMessage()) {
      if (!getSensorMessage()
          .equals(other.getSensorMessage())) return false;
    }
    if (hasSensorSuggestedAction() != other.hasSensorSuggestedAction()) return false;
    if (hasSensorSuggestedAction()) {
      if (!getSensorSuggestedAction()
          .equals(other.getSensorSuggestedAction())) return false;
    }
    // Unknown fields take part in equality, so two messages differing only in unrecognized data
    // are not equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  /**
   * Uses 0 as the not-yet-computed marker. A hash that truly comes out as 0 is recomputed on every
   * call, with the same result.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each present field mixes in its field number before its value. This keeps equal text in
    // different fields from hashing alike. An empty parameter list is skipped, consistent with
    // equals treating all empty lists as equal.
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasSensorIdentifier()) {
      hash = (37 * hash) + SENSOR_IDENTIFIER_FIELD_NUMBER;
      hash = (53 * hash) + getSensorIdentifier().hashCode();
    }
    if (getSensorParametersCount() > 0) {
      hash = (37 * hash) + SENSOR_PARAMETERS_FIELD_NUMBER;
      hash = (53 * hash) + getSensorParametersList().hashCode();
    }
    if (hasSensorDescription()) {
      hash = (37 * hash) + SENSOR_DESCRIPTION_FIELD_NUMBER;
      hash = (53 * hash) + getSensorDescription().hashCode();
    }
    if (hasSensorMessage()) {
      hash = (37 * hash) + SENSOR_MESSAGE_FIELD_NUMBER;
      hash = (53 * hash) + getSensorMessage().hashCode();
    }
    if (hasSensorSuggestedAction()) {
      hash = (37 * hash) + SENSOR_SUGGESTED_ACTION_FIELD_NUMBER;
      hash = (53 * hash) + getSensorSuggestedAction().hashCode();
    }
    // Unknown fields are hashed too, matching their part in equals.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The parseFrom and parseDelimitedFrom overloads all delegate to PARSER. The optional registry
   * is passed through for extension lookup during parsing.
   */
  public static AUTOMATION$SensorDescriptor parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AUTOMATION$SensorDescriptor parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AUTOMATION$SensorDescriptor parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AUTOMATION$SensorDescriptor parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AUTOMATION$SensorDescriptor parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AUTOMATION$SensorDescriptor parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream variants go through parseWithIOException, so plain I/O errors reach the caller as
   * IOException.
   */
  public static AUTOMATION$SensorDescriptor parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static AUTOMATION$SensorDescriptor parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first, then parses only that many bytes, so several messages can
   * share one stream.
   */
  public static AUTOMATION$SensorDescriptor parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static AUTOMATION$SensorDescriptor parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static AUTOMATION$SensorDescriptor parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static AUTOMATION$SensorDescriptor parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public AUTOMATION$SensorDescriptor$Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starting from DEFAULT_INSTANCE takes the cheap branch of toBuilder and returns an empty
   * builder.
   */
  public static AUTOMATION$SensorDescriptor$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Gives an empty builder with the prototype's fields merged in, so the prototype itself is left
   * unchanged.
   */
  public static AUTOMATION$SensorDescriptor$Builder newBuilder(AUTOMATION$SensorDescriptor prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * Skips the merge for the default instance because it holds nothing to copy; any other instance
   * is merged into a fresh builder.
   */
  @Override
  public AUTOMATION$SensorDescriptor$Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new AUTOMATION$SensorDescriptor$Builder() : new AUTOMATION$SensorDescriptor$Builder().mergeFrom(this);
  }

  /**
   * Used when this message is nested in another builder. The parent is notified as the nested
   * builder changes.
   */
  @Override
  protected AUTOMATION$SensorDescriptor$Builder newBuilderForType(
      BuilderParent parent) {
    AUTOMATION$SensorDescriptor$Builder builder = new AUTOMATION$SensorDescriptor$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.pbrpc.db.SensorDescriptor)
  private static final AUTOMATION$SensorDescriptor DEFAULT_INSTANCE;
  static {
    // Built with the private constructor, so every field reads empty and every has-method returns
    // false. It is shared by getDefaultInstance and newBuilder.
    DEFAULT_INSTANCE = new AUTOMATION$SensorDescriptor();
  }

  public static AUTOMATION$SensorDescriptor getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * The one parser instance, shared by every parseFrom overload, parser() and getParserForType.
   */
  public static final Parser<AUTOMATION$SensorDescriptor>
      PARSER = new SensorDescriptorParser();

  public static Parser<AUTOMATION$SensorDescriptor> parser() {
    return PARSER;
  }

  @Override
  public Parser<AUTOMATION$SensorDescriptor> getParserForType() {
    return PARSER;
  }

  @Override
  public AUTOMATION$SensorDescriptor getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
