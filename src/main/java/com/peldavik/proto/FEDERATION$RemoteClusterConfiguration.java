/*
 * Holds one remote cluster's configuration as an immutable protobuf message: a uuid, a name, a
 * list of registry strings, a removed flag, and two millisecond timestamps. The stream constructor
 * decodes wire tags into the fields and records which optional fields were present in bitField0_.
 * The getters, writeTo, getSerializedSize, equals and hashCode all read those presence bits, so an
 * unset field is skipped rather than treated as its default. String fields are kept as either
 * String or ByteString and converted on first access. Parsing goes through the static PARSER, and
 * building goes through the builder obtained from DEFAULT_INSTANCE.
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
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf message describing the configuration of a remote cluster.
 */
public final class FEDERATION$RemoteClusterConfiguration extends
    GeneratedMessageV3 implements
    FEDERATION$RemoteClusterConfigurationOrBuilder {
private static final long serialVersionUID = 0L;
  // Use FEDERATION$RemoteClusterConfiguration.newBuilder() to construct.
  FEDERATION$RemoteClusterConfiguration(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Gives the defaults for every field: empty strings, the shared empty registry list, false and
   * zero. No presence bit is set, so an instance made here reports every optional field as absent.
   */
  private FEDERATION$RemoteClusterConfiguration() {
    uuid_ = "";
    name_ = "";
    registry_ = com.google.protobuf.LazyStringArrayList.EMPTY;
  }

  /**
   * Called reflectively by the protobuf base class when it needs a fresh empty instance.
   */
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new FEDERATION$RemoteClusterConfiguration();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  FEDERATION$RemoteClusterConfiguration(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the default constructor first, so any field missing from the input keeps its default
    // value.
    this();
    // A null registry is rejected up front, before any bytes are read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local bits used only during this parse. Bit 0x4 records that a fresh mutable registry list
    // has been allocated. It is separate from bit 0x4 of bitField0_, which marks removed as
    // present.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of input, which ends the loop through case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Tags not listed below are kept in unknownFields so they survive a round trip. A
            // false return, such as on an end-group tag, stops parsing.
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Each tag is the field number shifted left by three, ORed with the wire type. 10 is
          // field 1 with length-delimited type 2, and 18 and 26 are fields 2 and 3 in the same
          // way. 32, 40 and 48 are fields 4 to 6 with varint type 0.
          case 10: {
            // The raw bytes are stored without UTF-8 decoding; getUuid converts them later. If the
            // field appears twice, the later value overwrites the earlier one.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            uuid_ = bs;
            break;
          }
          case 18: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            name_ = bs;
            break;
          }
          // Repeated field: each occurrence appends one element. The first occurrence replaces the
          // shared empty list with a new mutable one, because the shared list must not be changed.
          case 26: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000004) != 0)) {
              registry_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000004;
            }
            registry_.add(bs);
            break;
          }
          case 32: {
            bitField0_ |= 0x00000004;
            removed_ = input.readBool();
            break;
          }
          case 40: {
            bitField0_ |= 0x00000008;
            lastModifiedTimestampMillis_ = input.readInt64();
            break;
          }
          case 48: {
            bitField0_ |= 0x00000010;
            lastSeenTimestampMillis_ = input.readInt64();
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly parsed message to the exception so callers can inspect what was read
      // before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // The list is wrapped as unmodifiable only if this parse allocated it. Otherwise registry_
      // is still the shared empty list.
      if (((mutable_bitField0_ & 0x00000004) != 0)) {
        registry_ = registry_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // The descriptor is held by the FEDERATION outer class.
    return FEDERATION.internal_static_peldavik_registry_RemoteClusterConfiguration_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective field accessors to this class and its builder the first time they are
    // needed.
    return FEDERATION.internal_static_peldavik_registry_RemoteClusterConfiguration_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            FEDERATION$RemoteClusterConfiguration.class, FEDERATION$RemoteClusterConfiguration$Builder.class);
  }

  /**
   * Presence bits for the optional fields: 0x1 uuid, 0x2 name, 0x4 removed, 0x8
   * lastModifiedTimestampMillis, 0x10 lastSeenTimestampMillis. The registry has no bit; it counts
   * as present when the list is non-empty.
   */
  int bitField0_;
  public static final int UUID_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString. It is volatile so that a converted value written by one
   * getter is visible to other threads.
   */
  volatile Object uuid_;
  /**
   * <pre>
   * The UUID of the remote cluster.
   * </pre>
   *
   * <code>optional string uuid = 1;</code>
   */
  @Override
  public boolean hasUuid() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * The UUID of the remote cluster.
   * </pre>
   *
   * <code>optional string uuid = 1;</code>
   */
  @Override
  public String getUuid() {
    // If the parser left raw bytes, they are decoded here. The String is cached back only when the
    // bytes are valid UTF-8. Invalid bytes stay as bytes and are decoded again, with replacement
    // characters, on every call.
    Object ref = uuid_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        uuid_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * The UUID of the remote cluster.
   * </pre>
   *
   * <code>optional string uuid = 1;</code>
   */
  @Override
  public ByteString getUuidBytes() {
    // The reverse conversion: a cached String is encoded once and the ByteString replaces it, so
    // serialization can reuse the bytes.
    Object ref = uuid_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      uuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int NAME_FIELD_NUMBER = 2;
  volatile Object name_;
  /**
   * <pre>
   * A user-friendly name of the remote cluster.
   * </pre>
   *
   * <code>optional string name = 2;</code>
   */
  @Override
  public boolean hasName() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <pre>
   * A user-friendly name of the remote cluster.
   * </pre>
   *
   * <code>optional string name = 2;</code>
   */
  @Override
  public String getName() {
    // Same lazy decode-and-cache rule as getUuid, applied to the name field.
    Object ref = name_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        name_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * A user-friendly name of the remote cluster.
   * </pre>
   *
   * <code>optional string name = 2;</code>
   */
  @Override
  public ByteString getNameBytes() {
    // Same encode-and-cache rule as getUuidBytes.
    Object ref = name_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      name_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int REGISTRY_FIELD_NUMBER = 3;
  /**
   * Each element is stored as a String or a ByteString. getRaw returns whichever form is held, and
   * get decodes the element to a String.
   */
  com.google.protobuf.LazyStringList registry_;
  /**
   * <pre>
   * The registries of the remote cluster.
   * </pre>
   *
   * <code>repeated string registry = 3;</code>
   */
  public com.google.protobuf.ProtocolStringList
      getRegistryList() {
    // Returns the list itself rather than a copy. After parsing it is either the unmodifiable view
    // or the shared empty list.
    return registry_;
  }
  /**
   * <pre>
   * The registries of the remote cluster.
   * </pre>
   *
   * <code>repeated string registry = 3;</code>
   */
  public int getRegistryCount() {
    return registry_.size();
  }
  /**
   * <pre>
   * The registries of the remote cluster.
   * </pre>
   *
   * <code>repeated string registry = 3;</code>
   */
  public String getRegistry(int index) {
    // An index outside 0 to getRegistryCount() minus 1 throws IndexOutOfBoundsException.
    return registry_.get(index);
  }
  /**
   * <pre>
   * The registries of the remote cluster.
   * </pre>
   *
   * <code>repeated string registry = 3;</code>
   */
  public ByteString
      getRegistryBytes(int index) {
    return registry_.getByteString(index);
  }

  public static final int REMOVED_FIELD_NUMBER = 4;
  /**
   * Defaults to false, so getRemoved alone cannot tell an explicit false from an absent field; use
   * hasRemoved for that.
   */
  boolean removed_;
  /**
   * <pre>
   * Whether the remote cluster has been removed.
   * </pre>
   *
   * <code>optional bool removed = 4;</code>
   */
  public boolean hasRemoved() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <pre>
   * Whether the remote cluster has been removed.
   * </pre>
   *
   * <code>optional bool removed = 4;</code>
   */
  public boolean getRemoved() {
    return removed_;
  }

  public static final int LAST_MODIFIED_TIMESTAMP_MILLIS_FIELD_NUMBER = 5;
  /**
   * Stays 0 when absent; check hasLastModifiedTimestampMillis to tell the two apart.
   */
  long lastModifiedTimestampMillis_;
  /**
   * <pre>
   * The Unix time in milliseconds when this configuration was last modified.
   * </pre>
   *
   * <code>optional int64 last_modified_timestamp_millis = 5;</code>
   */
  public boolean hasLastModifiedTimestampMillis() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <pre>
   * The Unix time in milliseconds when this configuration was last modified.
   * </pre>
   *
   * <code>optional int64 last_modified_timestamp_millis = 5;</code>
   */
  public long getLastModifiedTimestampMillis() {
    return lastModifiedTimestampMillis_;
  }

  public static final int LAST_SEEN_TIMESTAMP_MILLIS_FIELD_NUMBER = 6;
  /**
   * Stays 0 when absent; check hasLastSeenTimestampMillis to tell the two apart.
   */
  long lastSeenTimestampMillis_;
  /**
   * <pre>
   * The Unix time in milliseconds when this remote cluster was last seen.
   * </pre>
   *
   * <code>optional int64 last_seen_timestamp_millis = 6;</code>
   */
  public boolean hasLastSeenTimestampMillis() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <pre>
   * The Unix time in milliseconds when this remote cluster was last seen.
   * </pre>
   *
   * <code>optional int64 last_seen_timestamp_millis = 6;</code>
   */
  public long getLastSeenTimestampMillis() {
    return lastSeenTimestampMillis_;
  }

  /**
   * Cache for isInitialized: -1 means not yet computed, 1 means true and 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is required, so the check always ends with true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in field-number order, and only when their presence bit is set. Unknown
    // fields are written last.
    if (((bitField0_ & 0x00000001) != 0)) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 1, uuid_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 2, name_);
    }
    // Each registry element is written as its own field-3 record. getRaw avoids converting a
    // String to bytes or bytes to a String just to write it.
    for (int i = 0; i < registry_.size(); i++) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 3, registry_.getRaw(i));
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeBool(4, removed_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeInt64(5, lastModifiedTimestampMillis_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeInt64(6, lastSeenTimestampMillis_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // -1 marks the size as not yet computed. Once computed it is stored in memoizedSize and
    // returned directly on later calls.
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(1, uuid_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(2, name_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < registry_.size(); i++) {
        dataSize += computeStringSizeNoTag(registry_.getRaw(i));
      }
      size += dataSize;
      // Every registry tag takes exactly one byte, because tag 26 is below 128. For example, the
      // registry ["ab", "c"] gives dataSize (1+2) + (1+1) = 5, plus 2 tag bytes, for 7.
      size += 1 * getRegistryList().size();
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeBoolSize(4, removed_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(5, lastModifiedTimestampMillis_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(6, lastSeenTimestampMillis_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // A non-matching type falls back to the base class comparison. For matching types, each
    // optional field must agree on presence, and its value is compared only when it is present.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof FEDERATION$RemoteClusterConfiguration)) {
      return super.equals(obj);
    }
    FEDERATION$RemoteClusterConfiguration other = (FEDERATION$RemoteClusterConfiguration) obj;

    if (hasUuid() != other.hasUuid()) return false;
    if (hasUuid()) {
      if (!getUuid()
          .equals(other.getUuid())) return false;
    }
    if (hasName() != other.hasName()) return false;
    if (hasName()) {
      if (!getName()
          .equals(other.getName())) return false;
    }
    // The registry lists are compared element by element in order, so the same strings in a
    // different order make the messages unequal.
    if (!getRegistryList()
        .equals(other.getRegistryList())) return false;
    if (hasRemoved() != other.hasRemoved()) return false;
    if (hasRemoved()) {
      if (getRemoved()
          != other.getRemoved()) return false;
    }
    if (hasLastModifiedTimestampMillis() != other.hasLastModifiedTimestampMillis()) return false;
    if (hasLastModifiedTimestampMillis()) {
      if (getLastModifiedTimestampMillis()
          != other.getLastModifiedTimestampMillis()) return false;
    }
    if (hasLastSeenTimestampMillis() != other.hasLastSeenTimestampMillis()) return false;
    if (hasLastSeenTimestampMillis()) {
      if (getLastSeenTimestampMillis()
          != other.getLastSeenTimestampMillis()) return false;
    }
    // Unknown fields must also match, so two messages that differ only in unrecognized data are
    // not equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks the hash as not computed, so a hash that happens to work out to 0 is recomputed on
    // every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    // Mixing in the descriptor and each present field's number keeps equal values in different
    // fields from hashing alike. Absent fields and an empty registry contribute nothing, which
    // matches equals.
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasUuid()) {
      hash = (37 * hash) + UUID_FIELD_NUMBER;
      hash = (53 * hash) + getUuid().hashCode();
    }
    if (hasName()) {
      hash = (37 * hash) + NAME_FIELD_NUMBER;
      hash = (53 * hash) + getName().hashCode();
    }
    if (getRegistryCount() > 0) {
      hash = (37 * hash) + REGISTRY_FIELD_NUMBER;
      hash = (53 * hash) + getRegistryList().hashCode();
    }
    if (hasRemoved()) {
      hash = (37 * hash) + REMOVED_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getRemoved());
    }
    if (hasLastModifiedTimestampMillis()) {
      hash = (37 * hash) + LAST_MODIFIED_TIMESTAMP_MILLIS_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getLastModifiedTimestampMillis());
    }
    if (hasLastSeenTimestampMillis()) {
      hash = (37 * hash) + LAST_SEEN_TIMESTAMP_MILLIS_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getLastSeenTimestampMillis());
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static FEDERATION$RemoteClusterConfiguration parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every parseFrom overload delegates to PARSER. The InputStream and CodedInputStream forms go
    // through helpers that report I/O failures as IOException.
    return PARSER.parseFrom(data);
  }
  public static FEDERATION$RemoteClusterConfiguration parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static FEDERATION$RemoteClusterConfiguration parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static FEDERATION$RemoteClusterConfiguration parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static FEDERATION$RemoteClusterConfiguration parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static FEDERATION$RemoteClusterConfiguration parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static FEDERATION$RemoteClusterConfiguration parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static FEDERATION$RemoteClusterConfiguration parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first, then exactly that many bytes as one message, so several
   * messages can follow one another in a single stream.
   */
  public static FEDERATION$RemoteClusterConfiguration parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static FEDERATION$RemoteClusterConfiguration parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static FEDERATION$RemoteClusterConfiguration parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static FEDERATION$RemoteClusterConfiguration parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public FEDERATION$RemoteClusterConfiguration$Builder newBuilderForType() { return newBuilder(); }
  public static FEDERATION$RemoteClusterConfiguration$Builder newBuilder() {
    // toBuilder on DEFAULT_INSTANCE takes the branch that returns a fresh empty builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static FEDERATION$RemoteClusterConfiguration$Builder newBuilder(FEDERATION$RemoteClusterConfiguration prototype) {
    // Starts from an empty builder and copies in every field set on the prototype.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public FEDERATION$RemoteClusterConfiguration$Builder toBuilder() {
    // The default instance has nothing to copy, so merging it is skipped.
    return this == DEFAULT_INSTANCE
        ? new FEDERATION$RemoteClusterConfiguration$Builder() : new FEDERATION$RemoteClusterConfiguration$Builder().mergeFrom(this);
  }

  @Override
  protected FEDERATION$RemoteClusterConfiguration$Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is notified of changes, which lets this builder be nested inside another
    // message's builder.
    FEDERATION$RemoteClusterConfiguration$Builder builder = new FEDERATION$RemoteClusterConfiguration$Builder(parent);
    return builder;
  }

  private static final FEDERATION$RemoteClusterConfiguration DEFAULT_INSTANCE;
  static {
    // Built with the private constructor, so every presence bit is clear and the registry is the
    // shared empty list.
    DEFAULT_INSTANCE = new FEDERATION$RemoteClusterConfiguration();
  }

  public static FEDERATION$RemoteClusterConfiguration getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Used by every static parse method and by getParserForType.
   */
  public static final Parser<FEDERATION$RemoteClusterConfiguration>
      PARSER = new RemoteClusterConfigurationParser();

  public static Parser<FEDERATION$RemoteClusterConfiguration> parser() {
    return PARSER;
  }

  @Override
  public Parser<FEDERATION$RemoteClusterConfiguration> getParserForType() {
    return PARSER;
  }

  @Override
  public FEDERATION$RemoteClusterConfiguration getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
