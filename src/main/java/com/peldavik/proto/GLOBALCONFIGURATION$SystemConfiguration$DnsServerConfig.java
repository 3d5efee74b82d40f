/*
 * Holds a protobuf message with an optional boolean (field 1), an optional string (field 2) and a
 * repeated string (field 3), and handles wire parsing, serialization, equality and hashing for it.
 * Bytes enter through the static parseFrom overloads, which delegate to PARSER, while the stream
 * constructor reads tags one by one, records optional-field presence in bitField0_ and keeps
 * unrecognized fields for re-emission. Those presence bits decide which optional fields writeTo,
 * getSerializedSize, equals and hashCode look at, while the repeated list is always included. The
 * message has no setters, so changes go through a builder from toBuilder or newBuilder, which
 * start from the shared DEFAULT_INSTANCE.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.BuilderParent;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.GeneratedMessageV3.UnusedPrivateParameter;
import com.google.protobuf.Internal;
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
 * <pre>
 * Internal DNS Server
 * </pre>
 *
 * Protobuf type {@code peldavik.pbrpc.db.SystemConfiguration.DnsServerConfig}
 */
public final class GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.pbrpc.db.SystemConfiguration.DnsServerConfig)
    GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfigOrBuilder {
private static final long serialVersionUID = 0L;
  // Use GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig.newBuilder() to construct.
  GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Sets the defaults that DEFAULT_INSTANCE, newInstance and the stream constructor's this() all
   * start from: enable_ keeps Java's false, domain_ is empty, the list is empty, and no presence
   * bit is set.
   */
  private GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig() {
    domain_ = "";
    // The shared empty list is never appended to, because the parser swaps in a fresh list before
    // its first add.
    preferredHttpFrontendNetworks_ = LazyStringArrayList.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Parses one message from the stream; on the happy path it ends when readTag reports end of
   * input.
   */
  GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected up front, even for input that has no extensions.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local bit 0x4 only records whether this parse has replaced the shared empty list with its
    // own mutable one; it is separate from the presence bits in bitField0_.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag is field number shifted left by three, ORed with the wire type: 8 is field 1 as a
        // varint (1<<3|0), 18 is field 2 length-delimited (2<<3|2), 26 is field 3 length-delimited
        // (3<<3|2), and 0 means no more input.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 8: {
            // If field 1 appears more than once, each read overwrites enable_, so the last value
            // wins.
            bitField0_ |= 0x00000001;
            enable_ = input.readBool();
            break;
          }
          case 18: {
            // The bytes are stored without UTF-8 checks; decoding is put off until getDomain is
            // called.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            domain_ = bs;
            break;
          }
          case 26: {
            ByteString bs = input.readBytes();
            // Only the first occurrence of field 3 allocates the list; later ones append, so wire
            // order and duplicates are kept.
            if (!((mutable_bitField0_ & 0x00000004) != 0)) {
              preferredHttpFrontendNetworks_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000004;
            }
            preferredHttpFrontendNetworks_.add(bs);
            break;
          }
          default: {
            // Unrecognized tags are copied into unknownFields; a false return ends the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The exception carries the partly filled message so callers can inspect what was read
      // before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on failure too, so even a partial message ends up with a read-only list and a built
      // unknown-field set.
      if (((mutable_bitField0_ & 0x00000004) != 0)) {
        preferredHttpFrontendNetworks_ = preferredHttpFrontendNetworks_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptor
      getDescriptor() {
    return GLOBALCONFIGURATION.internal_static_peldavik_pbrpc_db_SystemConfiguration_DnsServerConfig_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the shared reflection accessor table to this class and its builder before handing it
    // out.
    return GLOBALCONFIGURATION.internal_static_peldavik_pbrpc_db_SystemConfiguration_DnsServerConfig_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig.class, GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig$Builder.class);
  }

  /**
   * Bit 0x1 marks enable as present and 0x2 marks domain; the repeated field has no bit, its
   * emptiness serves instead.
   */
  int bitField0_;
  public static final int ENABLE_FIELD_NUMBER = 1;
  boolean enable_;
  /**
   * <pre>
   * Is the DNS server enabled?
   * </pre>
   *
   * <code>optional bool enable = 1;</code>
   * @return Whether the enable field is set.
   */
  @Override
  public boolean hasEnable() {
    // Tells an explicit false apart from an unset field, while getEnable returns false in both
    // cases.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * Is the DNS server enabled?
   * </pre>
   *
   * <code>optional bool enable = 1;</code>
   * @return The enable.
   */
  @Override
  public boolean getEnable() {
    return enable_;
  }

  public static final int DOMAIN_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a UTF-8 ByteString; the getters replace one form with the other, and
   * volatile makes that write visible to other threads.
   */
  volatile Object domain_;
  /**
   * <code>optional string domain = 2;</code>
   * @return Whether the domain field is set.
   */
  @Override
  public boolean hasDomain() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional string domain = 2;</code>
   * @return The domain.
   */
  @Override
  public String getDomain() {
    // For bytes 0x68 0x69 this returns "hi" and caches the String; invalid UTF-8 is decoded with
    // replacement characters but not cached, so getDomainBytes still returns the original bytes.
    Object ref = domain_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        domain_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string domain = 2;</code>
   * @return The bytes for domain.
   */
  @Override
  public ByteString
      getDomainBytes() {
    Object ref = domain_;
    if (ref instanceof String) {
      // Encodes the String once and caches the ByteString in its place, so a later getDomain
      // decodes it again.
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      domain_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int PREFERRED_HTTP_FRONTEND_NETWORKS_FIELD_NUMBER = 3;
  /**
   * After parsing this is an unmodifiable view, so the list getter can return it directly.
   */
  LazyStringList preferredHttpFrontendNetworks_;
  /**
   * <code>repeated string preferred_http_frontend_networks = 3;</code>
   * @return A list containing the preferredHttpFrontendNetworks.
   */
  public ProtocolStringList
      getPreferredHttpFrontendNetworksList() {
    return preferredHttpFrontendNetworks_;
  }
  /**
   * <code>repeated string preferred_http_frontend_networks = 3;</code>
   * @return The count of preferredHttpFrontendNetworks.
   */
  public int getPreferredHttpFrontendNetworksCount() {
    return preferredHttpFrontendNetworks_.size();
  }
  /**
   * <code>repeated string preferred_http_frontend_networks = 3;</code>
   * @param index The index of the element to return.
   * @return The preferredHttpFrontendNetworks at the given index.
   */
  public String getPreferredHttpFrontendNetworks(int index) {
    return preferredHttpFrontendNetworks_.get(index);
  }
  /**
   * <code>repeated string preferred_http_frontend_networks = 3;</code>
   * @param index The index of the value to return.
   * @return The bytes of the preferredHttpFrontendNetworks at the given index.
   */
  public ByteString
      getPreferredHttpFrontendNetworksBytes(int index) {
    return preferredHttpFrontendNetworks_.getByteString(index);
  }

  /**
   * -1 means not yet checked, 0 false and 1 true; with no required fields the check always ends at
   * 1.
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
    // Writes fields in number order 1, 2, 3 and skips optional fields whose presence bit is clear,
    // then appends the preserved unknown fields.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeBool(1, enable_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessageV3.writeString(output, 2, domain_);
    }
    for (int i = 0; i < preferredHttpFrontendNetworks_.size(); i++) {
      // getRaw passes whichever form is stored, so writing does not force a String or ByteString
      // conversion.
      GeneratedMessageV3.writeString(output, 3, preferredHttpFrontendNetworks_.getRaw(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet computed; the result is cached for later calls.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeBoolSize(1, enable_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(2, domain_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < preferredHttpFrontendNetworks_.size(); i++) {
        dataSize += computeStringSizeNoTag(preferredHttpFrontendNetworks_.getRaw(i));
      }
      size += dataSize;
      // Each element's tag 26 fits in one varint byte; for ["a","bc"] the data is (1+1)+(1+2)=5
      // bytes plus 2 tag bytes, 7 in all.
      size += 1 * getPreferredHttpFrontendNetworksList().size();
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
    // Any other type is passed to the superclass comparison instead of failing the cast.
    if (!(obj instanceof GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig)) {
      return super.equals(obj);
    }
    GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig other = (GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig) obj;

    // Presence is compared before values, so an unset field and one set to its default are not
    // equal.
    if (hasEnable() != other.hasEnable()) return false;
    if (hasEnable()) {
      if (getEnable()
          != other.getEnable()) return false;
    }
    if (hasDomain() != other.hasDomain()) return false;
    if (hasDomain()) {
      if (!getDomain()
          .equals(other.getDomain())) return false;
    }
    // List equality is element by element, so order matters.
    if (!getPreferredHttpFrontendNetworksList()
        .equals(other.getPreferredHttpFrontendNetworksList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 doubles as "not computed", so a hash that really comes out as 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    // Mixes the descriptor hash, then each present field's number and value, with fixed primes,
    // matching the fields that equals checks.
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasEnable()) {
      hash = (37 * hash) + ENABLE_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getEnable());
    }
    if (hasDomain()) {
      hash = (37 * hash) + DOMAIN_FIELD_NUMBER;
      hash = (53 * hash) + getDomain().hashCode();
    }
    // An empty list adds nothing, which keeps hashes equal for messages that equals treats as
    // equal.
    if (getPreferredHttpFrontendNetworksCount() > 0) {
      hash = (37 * hash) + PREFERRED_HTTP_FRONTEND_NETWORKS_FIELD_NUMBER;
      hash = (53 * hash) + getPreferredHttpFrontendNetworksList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig parseFrom(InputStream input)
      throws IOException {
    // Goes through the helper so stream errors surface as IOException instead of being wrapped.
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes as one message.
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig$Builder newBuilderForType() { return newBuilder(); }
  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig$Builder newBuilder() {
    // Starts from DEFAULT_INSTANCE, for which toBuilder returns a fresh builder without any merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig$Builder newBuilder(GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig prototype) {
    // Copies the prototype's set fields into an empty builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig$Builder toBuilder() {
    // Merging the default instance would copy nothing, so that case skips the merge.
    return this == DEFAULT_INSTANCE
        ? new GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig$Builder()
        : new GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig$Builder().mergeFrom(this);
  }

  @Override
  protected GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig$Builder newBuilderForType(
      BuilderParent parent) {
    // The parent link lets an enclosing builder be notified when this nested builder changes.
    GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig$Builder builder = new GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.pbrpc.db.SystemConfiguration.DnsServerConfig)
  private static final GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig DEFAULT_INSTANCE;
  static {
    // Built once through the private constructor, so every presence bit is clear and the list is
    // empty.
    DEFAULT_INSTANCE = new GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig();
  }

  public static GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * A single parser instance is shared by all the parseFrom overloads and by getParserForType.
   */
  public static final Parser<GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig>
      PARSER = new DnsServerConfigParser();

  public static Parser<GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig> parser() {
    return PARSER;
  }

  @Override
  public Parser<GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig> getParserForType() {
    return PARSER;
  }

  @Override
  public GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
