/*
 * An immutable protobuf message whose single repeated string field, number 1, holds a list of
 * network entries. Parsing goes through PARSER into the private stream constructor. That
 * constructor fills the list and records any fields it does not recognize, so writeTo can emit
 * them again. getSerializedSize and hashCode cache their results in the inherited memo fields,
 * which works because the instance never changes after construction. Builders start from
 * DEFAULT_INSTANCE, an empty message, and mergeFrom copies existing data into them.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.BuilderParent;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.GeneratedMessageV3.UnusedPrivateParameter;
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
 * Protobuf type {@code peldavik.json.SystemConfiguration.NetworkConfig.NetworkList}
 */
public final class MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.json.SystemConfiguration.NetworkConfig.NetworkList)
    MGMTAPI$SystemConfiguration$NetworkConfig$NetworkListOrBuilder {
private static final long serialVersionUID = 0L;
  // Use MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList.newBuilder() to construct.
  MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  private MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList() {
    // Starts with the shared empty list. The stream constructor swaps in a fresh list before
    // adding any element, so the shared list is never written to.
    network_ = LazyStringArrayList.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns a new empty message through the private constructor, with the network list still set
    // to the shared empty list.
    return new MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // Rejects a null registry up front, before any input is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 records whether a private, mutable network list has been created yet during this
    // parse.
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
          default: {
            // Keeps any unrecognized field in unknownFields. A false return, as for an end-group
            // tag, stops parsing.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field 1 with wire type 2, a length-delimited value: (1 << 3) | 2 = 10.
          case 10: {
            // Stores the raw bytes. The lazy list converts an entry to a String only when
            // getNetwork asks for it.
            ByteString bs = input.readBytes();
            // On the first element, replaces the shared empty list with a new list and sets bit
            // 0x1. Later elements append to that same list.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              network_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            network_.add(bs);
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly built message to the exception so callers can inspect what was read
      // before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs even when parsing fails. Only a list this parse created is wrapped read-only;
      // otherwise the shared empty list stays in place.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        network_ = network_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MGMTAPI.internal_static_peldavik_json_SystemConfiguration_NetworkConfig_NetworkList_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MGMTAPI.internal_static_peldavik_json_SystemConfiguration_NetworkConfig_NetworkList_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList.class, MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList$Builder.class);
  }

  public static final int NETWORK_FIELD_NUMBER = 1;
  LazyStringList network_;
  /**
   * <code>repeated string network = 1;</code>
   * @return A list containing the network.
   */
  public ProtocolStringList
      getNetworkList() {
    // Returns the stored list itself, not a copy.
    return network_;
  }
  /**
   * <code>repeated string network = 1;</code>
   * @return The count of network.
   */
  public int getNetworkCount() {
    return network_.size();
  }
  /**
   * <code>repeated string network = 1;</code>
   * @param index The index of the element to return.
   * @return The network at the given index.
   */
  public String getNetwork(int index) {
    // Decodes the stored entry to a String if needed. An index outside 0 to getNetworkCount()-1
    // throws from the list.
    return network_.get(index);
  }
  /**
   * <code>repeated string network = 1;</code>
   * @param index The index of the value to return.
   * @return The bytes of the network at the given index.
   */
  public ByteString
      getNetworkBytes(int index) {
    // Returns the entry as bytes, which avoids a String conversion when the raw bytes are already
    // held.
    return network_.getByteString(index);
  }

  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    // The memo is -1 until the first call. Since no check can fail, the result is set to 1 and
    // true is always returned.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    for (int i = 0; i < network_.size(); i++) {
      // getRaw yields the element as either a String or a ByteString, and writeString accepts
      // both. Each element is written with its own tag 10, in list order.
      GeneratedMessageV3.writeString(output, 1, network_.getRaw(i));
    }
    // Writes back the unrecognized fields kept during parsing.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // A memoizedSize of -1 means the size has not been computed yet.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < network_.size(); i++) {
        dataSize += computeStringSizeNoTag(network_.getRaw(i));
      }
      size += dataSize;
      // Adds one tag byte per element, because tag 10 fits in one varint byte. For entries "a" and
      // "bc", dataSize is (1+1)+(1+2)=5, and adding 2 tag bytes gives 7.
      size += 1 * getNetworkList().size();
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
    if (!(obj instanceof MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList)) {
      // Any object that is not this message type falls back to the superclass comparison.
      return super.equals(obj);
    }
    MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList other = (MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList) obj;

    // Lists must match element by element and in order. The unknown fields must also match.
    if (!getNetworkList()
        .equals(other.getNetworkList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means the hash has not been cached. A computed hash that happens to be 0 is simply
    // recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // An empty list adds nothing to the hash, so an empty message depends only on the descriptor
    // and unknown fields.
    if (getNetworkCount() > 0) {
      hash = (37 * hash) + NETWORK_FIELD_NUMBER;
      hash = (53 * hash) + getNetworkList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each parseFrom overload hands its input to PARSER. The ones with a registry pass it along to
    // the stream constructor.
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList parseFrom(InputStream input)
      throws IOException {
    // Takes the InputStream overloads through parseWithIOException, so a plain IOException from
    // the stream reaches the caller as IOException.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first, then parses exactly that many bytes as one message.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList$Builder newBuilderForType() { return newBuilder(); }
  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList$Builder newBuilder() {
    // Turns the empty default instance into a fresh builder with no network entries.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList$Builder newBuilder(MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList prototype) {
    // Starts empty and then copies the prototype's entries and unknown fields into the builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList$Builder toBuilder() {
    // The default instance holds no data, so it skips mergeFrom and returns a plain new builder.
    return this == DEFAULT_INSTANCE
        ? new MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList$Builder()
        : new MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList$Builder().mergeFrom(this);
  }

  @Override
  protected MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList$Builder newBuilderForType(
      BuilderParent parent) {
    // Builds a builder tied to a parent builder, used when this message is edited as part of an
    // enclosing message.
    MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList$Builder builder = new MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.json.SystemConfiguration.NetworkConfig.NetworkList)
  private static final MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList DEFAULT_INSTANCE;
  static {
    // Built with the private constructor, so the default instance has an empty network list.
    DEFAULT_INSTANCE = new MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList();
  }

  public static MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final com.google.protobuf.Parser<MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList>
      PARSER = new com.google.protobuf.AbstractParser<MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList>() {
    @Override
    public MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Delegates to the stream constructor. Any parse error carries the partial message attached
      // there.
      return new MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList(input, extensionRegistry);
    }
  };

  public static com.google.protobuf.Parser<MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList> parser() {
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList> getParserForType() {
    // Returns the same shared PARSER as parser().
    return PARSER;
  }

  @Override
  public MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList getDefaultInstanceForType() {
    // Returns the single shared empty instance that newBuilder starts from.
    return DEFAULT_INSTANCE;
  }

}
