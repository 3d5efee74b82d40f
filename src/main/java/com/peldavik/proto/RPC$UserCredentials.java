/*
 * Represents one protobuf message with six optional scalar fields (five strings and one byte
 * string), a repeated string list and any unrecognised wire fields. Parsing enters through the
 * static parseFrom methods, which reach PARSER and then the stream constructor; that constructor
 * fills the fields, sets presence bits in bitField0_ and freezes the groups list. String getters
 * convert lazily between raw bytes and Java strings and cache the result in the same field.
 * writeTo and getSerializedSize emit only fields whose presence bit is set. New instances come
 * from a builder obtained through newBuilder or toBuilder, starting from DEFAULT_INSTANCE.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractParser;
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
 * Protobuf type {@code peldavik.pbrpc.UserCredentials}
 */
public  final class RPC$UserCredentials extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.pbrpc.UserCredentials)
    RPC$UserCredentialsOrBuilder {
private static final long serialVersionUID = 0L;
  // Use RPC$UserCredentials.newBuilder() to construct.
  RPC$UserCredentials(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Sets every field to its empty default and leaves bitField0_ at 0, so every has-method returns
   * false. DEFAULT_INSTANCE, newInstance and the parsing constructor all start from this state.
   */
  private RPC$UserCredentials() {
    username_ = "";
    groups_ = LazyStringArrayList.EMPTY;
    tenantDomain_ = "";
    role_ = "";
    oBSOLETEVolumeUuid_ = "";
    ipAddress_ = "";
    accessKeyId_ = ByteString.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Gives the base class a fresh default-valued instance when it needs to create one itself.
    return new RPC$UserCredentials();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Builds a message by reading tags from the stream until end of input. Fields that appear twice
   * keep the last value, while groups elements accumulate in wire order.
   */
  RPC$UserCredentials(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // The registry is rejected before any input is read, so a null registry never yields a
    // half-parsed message.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local mask that records whether groups_ has already been swapped for a mutable list. Its bit
    // 0x2 is unrelated to bit 0x2 of bitField0_, which marks tenant domain.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag is (field number << 3) | wire type. For example, 10 = (1 << 3) | 2 is field 1 with
        // a length-delimited value, and 58 is field 7. A tag of 0 means the input is exhausted.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Unrecognised tags are kept in unknownFields so they can be written back later. A
            // false return ends the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 10: {
            // String fields are stored as raw bytes without UTF-8 validation; decoding happens in
            // the getters.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            username_ = bs;
            break;
          }
          case 18: {
            ByteString bs = input.readBytes();
            // The first groups element replaces the shared empty list, which must not be appended
            // to, with a private mutable list. Later elements are added to that list.
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              groups_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000002;
            }
            groups_.add(bs);
            break;
          }
          case 26: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            tenantDomain_ = bs;
            break;
          }
          case 34: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000004;
            role_ = bs;
            break;
          }
          case 42: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000008;
            oBSOLETEVolumeUuid_ = bs;
            break;
          }
          case 50: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000010;
            ipAddress_ = bs;
            break;
          }
          case 58: {
            bitField0_ |= 0x00000020;
            accessKeyId_ = input.readBytes();
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message to the error so the caller can see how far parsing got.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other read failure is wrapped so callers only have to handle
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on both success and failure. The list is wrapped read-only only if this parse created
      // it; otherwise groups_ is still the shared empty list.
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        groups_ = groups_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * The descriptor is held by the RPC class and is shared by every instance.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return RPC.internal_static_peldavik_pbrpc_UserCredentials_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective field accessors to this class and its builder the first time they are
    // needed.
    return RPC.internal_static_peldavik_pbrpc_UserCredentials_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            RPC$UserCredentials.class, RPC$UserCredentials$Builder.class);
  }

  /**
   * Presence bits: 0x1 username, 0x2 tenantDomain, 0x4 role, 0x8 oBSOLETEVolumeUuid, 0x10
   * ipAddress, 0x20 accessKeyId. Groups has no bit; its presence is its size.
   */
  int bitField0_;
  public static final int USERNAME_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString, depending on which getter ran last.
   */
  volatile Object username_;
  /**
   * <code>optional string username = 1;</code>
   * @return Whether the username field is set.
   */
  public boolean hasUsername() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional string username = 1;</code>
   * @return The username.
   */
  public String getUsername() {
    // Decodes the bytes and caches the String only when they are valid UTF-8. Invalid bytes are
    // therefore decoded again on each call and never replace the raw form.
    Object ref = username_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        username_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string username = 1;</code>
   * @return The bytes for username.
   */
  public ByteString
      getUsernameBytes() {
    // Encodes a cached String once and stores the bytes back, so repeated calls reuse them. The
    // field flips representation, but both forms carry the same text.
    Object ref = username_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      username_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int GROUPS_FIELD_NUMBER = 2;
  LazyStringList groups_;
  /**
   * <code>repeated string groups = 2;</code>
   * @return A list containing the groups.
   */
  public ProtocolStringList
      getGroupsList() {
    // Returns the stored list itself. After parsing it is either a read-only view or the shared
    // empty list.
    return groups_;
  }
  /**
   * <code>repeated string groups = 2;</code>
   * @return The count of groups.
   */
  public int getGroupsCount() {
    return groups_.size();
  }
  /**
   * <code>repeated string groups = 2;</code>
   * @param index The index of the element to return.
   * @return The groups at the given index.
   */
  public String getGroups(int index) {
    // An index outside 0 to getGroupsCount() - 1 fails the way List.get does.
    return groups_.get(index);
  }
  /**
   * <code>repeated string groups = 2;</code>
   * @param index The index of the value to return.
   * @return The bytes of the groups at the given index.
   */
  public ByteString
      getGroupsBytes(int index) {
    // Returns the element as bytes without forcing a UTF-8 decode.
    return groups_.getByteString(index);
  }

  public static final int TENANT_DOMAIN_FIELD_NUMBER = 3;
  volatile Object tenantDomain_;
  /**
   * <code>optional string tenant_domain = 3;</code>
   * @return Whether the tenantDomain field is set.
   */
  public boolean hasTenantDomain() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional string tenant_domain = 3;</code>
   * @return The tenantDomain.
   */
  public String getTenantDomain() {
    // Follows the same decode-and-cache rule as getUsername, keeping invalid UTF-8 in byte form.
    Object ref = tenantDomain_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        tenantDomain_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string tenant_domain = 3;</code>
   * @return The bytes for tenantDomain.
   */
  public ByteString
      getTenantDomainBytes() {
    Object ref = tenantDomain_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      tenantDomain_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ROLE_FIELD_NUMBER = 4;
  volatile Object role_;
  /**
   * <code>optional string role = 4;</code>
   * @return Whether the role field is set.
   */
  public boolean hasRole() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional string role = 4;</code>
   * @return The role.
   */
  public String getRole() {
    // The role text is decoded lazily; only valid UTF-8 is cached back as a String.
    Object ref = role_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        role_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string role = 4;</code>
   * @return The bytes for role.
   */
  public ByteString
      getRoleBytes() {
    Object ref = role_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      role_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int OBSOLETE_VOLUME_UUID_FIELD_NUMBER = 5;
  volatile Object oBSOLETEVolumeUuid_;
  /**
   * <code>optional string OBSOLETE_volume_uuid = 5;</code>
   * @return Whether the oBSOLETEVolumeUuid field is set.
   */
  public boolean hasOBSOLETEVolumeUuid() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>optional string OBSOLETE_volume_uuid = 5;</code>
   * @return The oBSOLETEVolumeUuid.
   */
  public String getOBSOLETEVolumeUuid() {
    // Decoded lazily like the other string fields; the field number is 5.
    Object ref = oBSOLETEVolumeUuid_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        oBSOLETEVolumeUuid_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string OBSOLETE_volume_uuid = 5;</code>
   * @return The bytes for oBSOLETEVolumeUuid.
   */
  public ByteString
      getOBSOLETEVolumeUuidBytes() {
    Object ref = oBSOLETEVolumeUuid_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      oBSOLETEVolumeUuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int IP_ADDRESS_FIELD_NUMBER = 6;
  volatile Object ipAddress_;
  /**
   * <code>optional string ip_address = 6;</code>
   * @return Whether the ipAddress field is set.
   */
  public boolean hasIpAddress() {
    // Presence comes from bit 0x10 rather than from the value, so an explicitly set empty address
    // still counts as present.
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>optional string ip_address = 6;</code>
   * @return The ipAddress.
   */
  public String getIpAddress() {
    // Same lazy decoding as the other string getters.
    Object ref = ipAddress_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        ipAddress_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string ip_address = 6;</code>
   * @return The bytes for ipAddress.
   */
  public ByteString
      getIpAddressBytes() {
    Object ref = ipAddress_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      ipAddress_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ACCESS_KEY_ID_FIELD_NUMBER = 7;
  ByteString accessKeyId_;
  /**
   * <code>optional bytes access_key_id = 7;</code>
   * @return Whether the accessKeyId field is set.
   */
  public boolean hasAccessKeyId() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>optional bytes access_key_id = 7;</code>
   * @return The accessKeyId.
   */
  public ByteString getAccessKeyId() {
    // Returns ByteString.EMPTY when unset, so only hasAccessKeyId tells unset apart from
    // set-but-empty.
    return accessKeyId_;
  }

  /**
   * Cache for isInitialized: -1 means not yet computed and 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so the first call records true and later calls return it
    // at once.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Writes set fields in field-number order. writeString accepts either the String or the
    // ByteString form held in each field.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, username_);
    }
    // Each groups element is written as its own field-2 entry, and an empty list writes nothing.
    for (int i = 0; i < groups_.size(); i++) {
      GeneratedMessageV3.writeString(output, 2, groups_.getRaw(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessageV3.writeString(output, 3, tenantDomain_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      GeneratedMessageV3.writeString(output, 4, role_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      GeneratedMessageV3.writeString(output, 5, oBSOLETEVolumeUuid_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      GeneratedMessageV3.writeString(output, 6, ipAddress_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      output.writeBytes(7, accessKeyId_);
    }
    // Unknown fields come last, so unrecognised input survives a parse-then-write round trip.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // The size is computed once and then reused; -1 means it has not been computed yet.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // For username "bob": 1 tag byte + 1 length byte + 3 data bytes = 5.
      size += GeneratedMessageV3.computeStringSize(1, username_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < groups_.size(); i++) {
        // getRaw avoids decoding elements that are still held as bytes.
        dataSize += computeStringSizeNoTag(groups_.getRaw(i));
      }
      size += dataSize;
      // Field 2 has tag 18, which fits in one varint byte, hence 1 per element. For groups "ab"
      // and "c": data (1+2)+(1+1) = 5, plus 2 tag bytes = 7.
      size += 1 * getGroupsList().size();
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(3, tenantDomain_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += GeneratedMessageV3.computeStringSize(4, role_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += GeneratedMessageV3.computeStringSize(5, oBSOLETEVolumeUuid_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += GeneratedMessageV3.computeStringSize(6, ipAddress_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      // The bytes field adds its tag, its length varint and its raw length.
      size += CodedOutputStream
        .computeBytesSize(7, accessKeyId_);
    }
    size += unknownFields.getSerializedSize();
    // Must equal exactly what writeTo emits, since callers may use it to frame or allocate the
    // output.
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof RPC$UserCredentials)) {
      // Objects of another type go to the base class comparison instead of returning false
      // directly.
      return super.equals(obj);
    }
    RPC$UserCredentials other = (RPC$UserCredentials) obj;

    // Presence is compared before value, so an unset username differs from one set to "".
    if (hasUsername() != other.hasUsername()) return false;
    if (hasUsername()) {
      if (!getUsername()
          .equals(other.getUsername())) return false;
    }
    // Groups has no presence bit, so the lists are always compared element by element in order.
    if (!getGroupsList()
        .equals(other.getGroupsList())) return false;
    if (hasTenantDomain() != other.hasTenantDomain()) return false;
    if (hasTenantDomain()) {
      if (!getTenantDomain()
          .equals(other.getTenantDomain())) return false;
    }
    if (hasRole() != other.hasRole()) return false;
    if (hasRole()) {
      if (!getRole()
          .equals(other.getRole())) return false;
    }
    if (hasOBSOLETEVolumeUuid() != other.hasOBSOLETEVolumeUuid()) return false;
    if (hasOBSOLETEVolumeUuid()) {
      if (!getOBSOLETEVolumeUuid()
          .equals(other.getOBSOLETEVolumeUuid())) return false;
    }
    if (hasIpAddress() != other.hasIpAddress()) return false;
    if (hasIpAddress()) {
      if (!getIpAddress()
          .equals(other.getIpAddress())) return false;
    }
    if (hasAccessKeyId() != other.hasAccessKeyId()) return false;
    if (hasAccessKeyId()) {
      if (!getAccessKeyId()
          .equals(other.getAccessKeyId())) return false;
    }
    // Two messages with equal known fields still differ if their unrecognised data differs.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means the hash is not yet computed, so a hash that happens to equal 0 is recomputed on
    // every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each present field mixes in its field number and then its value hash, and unset fields add
    // nothing. This keeps equal messages (as judged by equals) at equal hashes.
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasUsername()) {
      hash = (37 * hash) + USERNAME_FIELD_NUMBER;
      hash = (53 * hash) + getUsername().hashCode();
    }
    // An empty groups list is skipped, matching the fact that it writes nothing.
    if (getGroupsCount() > 0) {
      hash = (37 * hash) + GROUPS_FIELD_NUMBER;
      hash = (53 * hash) + getGroupsList().hashCode();
    }
    if (hasTenantDomain()) {
      hash = (37 * hash) + TENANT_DOMAIN_FIELD_NUMBER;
      hash = (53 * hash) + getTenantDomain().hashCode();
    }
    if (hasRole()) {
      hash = (37 * hash) + ROLE_FIELD_NUMBER;
      hash = (53 * hash) + getRole().hashCode();
    }
    if (hasOBSOLETEVolumeUuid()) {
      hash = (37 * hash) + OBSOLETE_VOLUME_UUID_FIELD_NUMBER;
      hash = (53 * hash) + getOBSOLETEVolumeUuid().hashCode();
    }
    if (hasIpAddress()) {
      hash = (37 * hash) + IP_ADDRESS_FIELD_NUMBER;
      hash = (53 * hash) + getIpAddress().hashCode();
    }
    if (hasAccessKeyId()) {
      hash = (37 * hash) + ACCESS_KEY_ID_FIELD_NUMBER;
      hash = (53 * hash) + getAccessKeyId().hashCode();
    }
    // Unknown fields are mixed in last, consistent with equals comparing them.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static RPC$UserCredentials parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The byte-based parseFrom overloads all delegate to PARSER and report malformed input as
    // InvalidProtocolBufferException.
    return (RPC$UserCredentials) PARSER.parseFrom(data);
  }
  public static RPC$UserCredentials parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (RPC$UserCredentials) PARSER.parseFrom(data, extensionRegistry);
  }
  public static RPC$UserCredentials parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return (RPC$UserCredentials) PARSER.parseFrom(data);
  }
  public static RPC$UserCredentials parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (RPC$UserCredentials) PARSER.parseFrom(data, extensionRegistry);
  }
  public static RPC$UserCredentials parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (RPC$UserCredentials) PARSER.parseFrom(data);
  }
  public static RPC$UserCredentials parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (RPC$UserCredentials) PARSER.parseFrom(data, extensionRegistry);
  }
  public static RPC$UserCredentials parseFrom(InputStream input)
      throws IOException {
    // The stream-based overloads go through GeneratedMessageV3 helpers and declare plain
    // IOException, because reading the stream can fail on its own.
    return (RPC$UserCredentials) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static RPC$UserCredentials parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (RPC$UserCredentials) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static RPC$UserCredentials parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix and then exactly that many bytes. This lets several messages
    // sit one after another in a single stream.
    return (RPC$UserCredentials) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static RPC$UserCredentials parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (RPC$UserCredentials) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static RPC$UserCredentials parseFrom(
      CodedInputStream input)
      throws IOException {
    return (RPC$UserCredentials) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static RPC$UserCredentials parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (RPC$UserCredentials) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public RPC$UserCredentials$Builder newBuilderForType() { return newBuilder(); }
  public static RPC$UserCredentials$Builder newBuilder() {
    // A builder from the default instance starts with every field unset.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static RPC$UserCredentials$Builder newBuilder(RPC$UserCredentials prototype) {
    // Copies the prototype's set fields, groups and unknown fields into a fresh builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public RPC$UserCredentials$Builder toBuilder() {
    // The default instance has nothing to copy, so it gets a bare builder and skips the merge.
    return this == DEFAULT_INSTANCE
        ? new RPC$UserCredentials$Builder() : new RPC$UserCredentials$Builder().mergeFrom(this);
  }

  @Override
  protected RPC$UserCredentials$Builder newBuilderForType(
      BuilderParent parent) {
    // The parent lets a builder nested inside another builder report its changes upward.
    RPC$UserCredentials$Builder builder = new RPC$UserCredentials$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.pbrpc.UserCredentials)
  private static final RPC$UserCredentials DEFAULT_INSTANCE;
  static {
    // Created once when the class loads and shared by every caller of getDefaultInstance.
    DEFAULT_INSTANCE = new RPC$UserCredentials();
  }

  public static RPC$UserCredentials getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final Parser
      PARSER = new AbstractParser() {
    @Override
    public RPC$UserCredentials parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Every parse entry point ends here, so all input is read by the stream constructor.
      return new RPC$UserCredentials(input, extensionRegistry);
    }
  };

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    // Returns the same PARSER as parser(), so reflective and static parsing behave the same.
    return PARSER;
  }

  @Override
  public RPC$UserCredentials getDefaultInstanceForType() {
    // The instance-level accessor returns the same shared empty message as getDefaultInstance.
    return DEFAULT_INSTANCE;
  }

}
