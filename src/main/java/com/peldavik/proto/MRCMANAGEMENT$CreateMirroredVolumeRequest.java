/*
 * Holds one protocol buffer message with four optional string fields (volume_uuid, tenant_id,
 * external_storage_location_uuid, remote_volume_uuid) and two repeated fields (int64
 * replica_device_id and string OBSOLETE_remote_registry_target), and converts it to and from the
 * wire format. Bytes come in through PARSER, which calls the stream constructor; that constructor
 * reads tags until end of input, records which optional fields were seen in bitField0_, and
 * freezes the lists it filled. writeTo and getSerializedSize visit the same fields in ascending
 * field-number order and skip any optional field whose presence bit is clear. The nested Builder
 * keeps its own presence bits, in a different layout, and its own copy-on-write lists;
 * buildPartial copies these into a new message, remapping the bits and handing over frozen lists.
 * Each string field holds either a String or a ByteString and converts to the other form on first
 * request.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Protobuf type {@code peldavik.mrc.CreateMirroredVolumeRequest} */
public final class MRCMANAGEMENT$CreateMirroredVolumeRequest
    extends GeneratedMessageV3
    implements
        // @@protoc_insertion_point(message_implements:peldavik.mrc.CreateMirroredVolumeRequest)
        MRCMANAGEMENT$CreateMirroredVolumeRequestOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use CreateMirroredVolumeRequest.newBuilder() to construct.
  MRCMANAGEMENT$CreateMirroredVolumeRequest(
      GeneratedMessageV3.Builder<?> builder) {
    // Used by Builder.buildPartial, which assigns every field and bitField0_ on the new instance
    // itself right after this call.
    super(builder);
  }
  private MRCMANAGEMENT$CreateMirroredVolumeRequest() {
    // Gives every field its empty value ("" for strings, shared empty lists) with no presence bits
    // set; DEFAULT_INSTANCE and the parsing constructor both start from this state, so getters
    // begin from empty values rather than null.
    volumeUuid_ = "";
    tenantId_ = "";
    replicaDeviceId_ = emptyLongList();
    oBSOLETERemoteRegistryTarget_ = LazyStringArrayList.EMPTY;
    externalStorageLocationUuid_ = "";
    remoteVolumeUuid_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Hands the runtime a fresh empty instance in the same state as DEFAULT_INSTANCE.
    return new MRCMANAGEMENT$CreateMirroredVolumeRequest();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  MRCMANAGEMENT$CreateMirroredVolumeRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Reads one message from the stream: each loop pass consumes one tag and its value until
    // readTag reports end of input or an end-group tag is reached.
    this();
    // A null registry is rejected before any bytes are consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local bits that record which repeated lists this parse has replaced with a fresh growable
    // list (0x04 for replica ids, 0x08 for the string list); they are separate from bitField0_,
    // which records presence of the optional strings.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag packs field number and wire type as (number << 3) | type, so 10 is field 1
        // length-delimited, 16 is field 2 as a varint and 18 is field 2 length-delimited; 0 means
        // no more input.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10: {
            // The raw bytes are stored unchecked; decoding to String waits until getVolumeUuid is
            // called, and a later occurrence of field 1 overwrites an earlier one.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            volumeUuid_ = bs;
            break;
          }
          case 16: {
            // The first element of field 2 swaps the shared empty list for a growable one; later
            // elements append, so the order on the wire is kept.
            if (!((mutable_bitField0_ & 0x00000004) != 0)) {
              replicaDeviceId_ = newLongList();
              mutable_bitField0_ |= 0x00000004;
            }
            replicaDeviceId_.addLong(input.readInt64());
            break;
          }
          case 18: {
            // Field 2 in packed form is a byte length followed by varints back to back; pushLimit
            // stops reads at that length, so a length of 3 holding the values 1 and 300 yields two
            // entries (one byte plus two bytes).
            int length = input.readRawVarint32();
            int limit = input.pushLimit(length);
            // An empty packed run (length 0) allocates nothing, leaving the shared empty list in
            // place.
            if (!((mutable_bitField0_ & 0x00000004) != 0) && input.getBytesUntilLimit() > 0) {
              replicaDeviceId_ = newLongList();
              mutable_bitField0_ |= 0x00000004;
            }
            while (input.getBytesUntilLimit() > 0) {
              replicaDeviceId_.addLong(input.readInt64());
            }
            // Restores the outer limit so parsing resumes with the byte after the packed run.
            input.popLimit(limit);
            break;
          }
          case 26: {
            ByteString bs = input.readBytes();
            // Each occurrence of field 3 (tag 26) appends one entry; the lazy list keeps it as
            // ByteString until read as a String.
            if (!((mutable_bitField0_ & 0x00000008) != 0)) {
              oBSOLETERemoteRegistryTarget_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000008;
            }
            oBSOLETERemoteRegistryTarget_.add(bs);
            break;
          }
          case 34: {
            ByteString bs = input.readBytes();
            // Message presence bits are 0x01 volume_uuid, 0x02 tenant_id, 0x04
            // external_storage_location_uuid and 0x08 remote_volume_uuid, so field 4 sets 0x08
            // here while field 5 below sets 0x04.
            bitField0_ |= 0x00000008;
            remoteVolumeUuid_ = bs;
            break;
          }
          case 42: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000004;
            externalStorageLocationUuid_ = bs;
            break;
          }
          case 50: {
            ByteString bs = input.readBytes();
            // Field 6 (tag 50) is tenant_id and takes presence bit 0x02.
            bitField0_ |= 0x00000002;
            tenantId_ = bs;
            break;
          }
          default: {
            // Unrecognized tags are kept in unknownFields so writeTo can emit them again;
            // parseUnknownField returns false on an end-group tag, which ends this message.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message rides on the exception so Builder.mergeFrom(CodedInputStream)
      // can still merge what was read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other I/O error is wrapped the same way, with the partial message attached.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // This block runs on success and on failure alike, so even a partial message attached to an
      // exception holds frozen lists; only lists this parse allocated need freezing.
      if (((mutable_bitField0_ & 0x00000004) != 0)) {
        replicaDeviceId_.makeImmutable();
      }
      if (((mutable_bitField0_ & 0x00000008) != 0)) {
        oBSOLETERemoteRegistryTarget_ = oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
      }
      // Unknown fields collected so far become part of the message even when parsing stopped
      // early.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptor
      getDescriptor() {
    // The descriptor is held by the enclosing MRCMANAGEMENT class and drives reflective access,
    // equals of other message types and hashCode.
    return MRCMANAGEMENT.internal_static_peldavik_mrc_CreateMirroredVolumeRequest_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective field accessors to this class and its Builder on first use; later calls
    // reuse the bound table.
    return MRCMANAGEMENT.internal_static_peldavik_mrc_CreateMirroredVolumeRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MRCMANAGEMENT$CreateMirroredVolumeRequest.class, MRCMANAGEMENT$CreateMirroredVolumeRequest.Builder.class);
  }

  /**
   * Presence bits for the four optional strings only (see the parsing constructor for the layout);
   * the repeated fields have no bit here and their emptiness stands in for presence.
   */
  int bitField0_;
  public static final int VOLUME_UUID_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString; volatile so a conversion cached by one thread's getter
   * is seen whole by another.
   */
  volatile Object volumeUuid_;
  /**
   * <code>optional string volume_uuid = 1;</code>
   * @return Whether the volumeUuid field is set.
   */
  @Override
  public boolean hasVolumeUuid() {
    // Separates unset from set to empty: getVolumeUuid returns "" in both cases, and only this bit
    // tells them apart for writeTo, equals and hashCode.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional string volume_uuid = 1;</code>
   * @return The volumeUuid.
   */
  @Override
  public String getVolumeUuid() {
    // A stored ByteString is decoded on each call until it proves to be valid UTF-8; only then is
    // the String cached, so invalid bytes stay intact for getVolumeUuidBytes and for writeTo.
    Object ref = volumeUuid_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        volumeUuid_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string volume_uuid = 1;</code>
   * @return The bytes for volumeUuid.
   */
  @Override
  public ByteString
      getVolumeUuidBytes() {
    // Encodes a stored String once and caches the ByteString in its place; a later getVolumeUuid
    // then decodes again and re-caches the String.
    Object ref = volumeUuid_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      volumeUuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int TENANT_ID_FIELD_NUMBER = 6;
  volatile Object tenantId_;
  /**
   * <code>optional string tenant_id = 6;</code>
   * @return Whether the tenantId field is set.
   */
  @Override
  public boolean hasTenantId() {
    // Bit 0x02 carries tenant_id presence in the message, matching the parsing constructor.
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional string tenant_id = 6;</code>
   * @return The tenantId.
   */
  @Override
  public String getTenantId() {
    // Same lazy decode and cache rule as getVolumeUuid, applied to tenant_id.
    Object ref = tenantId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        tenantId_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string tenant_id = 6;</code>
   * @return The bytes for tenantId.
   */
  @Override
  public ByteString
      getTenantIdBytes() {
    // Same encode-and-cache rule as getVolumeUuidBytes, applied to tenant_id.
    Object ref = tenantId_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      tenantId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int REPLICA_DEVICE_ID_FIELD_NUMBER = 2;
  /**
   * Frozen by the parsing constructor or by Builder.buildPartial, so getReplicaDeviceIdList
   * returns it directly without a protective wrapper.
   */
  Internal.LongList replicaDeviceId_;
  /**
   * <code>repeated int64 replica_device_id = 2;</code>
   * @return A list containing the replicaDeviceId.
   */
  @Override
  public java.util.List<Long>
      getReplicaDeviceIdList() {
    return replicaDeviceId_;
  }
  /**
   * <code>repeated int64 replica_device_id = 2;</code>
   * @return The count of replicaDeviceId.
   */
  public int getReplicaDeviceIdCount() {
    // Zero when field 2 never appeared on the wire or was never added in the builder.
    return replicaDeviceId_.size();
  }
  /**
   * <code>repeated int64 replica_device_id = 2;</code>
   * @param index The index of the element to return.
   * @return The replicaDeviceId at the given index.
   */
  public long getReplicaDeviceId(int index) {
    // Reads a primitive long without boxing; an index outside 0 to count minus one throws.
    return replicaDeviceId_.getLong(index);
  }

  public static final int OBSOLETE_REMOTE_REGISTRY_TARGET_FIELD_NUMBER = 3;
  /**
   * Either the shared empty list or an unmodifiable view set up by the parser or by
   * Builder.buildPartial; entries may be stored as String or ByteString.
   */
  LazyStringList oBSOLETERemoteRegistryTarget_;
  /**
   * <code>repeated string OBSOLETE_remote_registry_target = 3;</code>
   * @return A list containing the oBSOLETERemoteRegistryTarget.
   */
  @Override
  public ProtocolStringList
      getOBSOLETERemoteRegistryTargetList() {
    // Returned as is because the stored list is already unmodifiable.
    return oBSOLETERemoteRegistryTarget_;
  }
  /**
   * <code>repeated string OBSOLETE_remote_registry_target = 3;</code>
   * @return The count of oBSOLETERemoteRegistryTarget.
   */
  @Override
  public int getOBSOLETERemoteRegistryTargetCount() {
    return oBSOLETERemoteRegistryTarget_.size();
  }
  /**
   * <code>repeated string OBSOLETE_remote_registry_target = 3;</code>
   * @param index The index of the element to return.
   * @return The oBSOLETERemoteRegistryTarget at the given index.
   */
  @Override
  public String getOBSOLETERemoteRegistryTarget(int index) {
    // Converts the stored entry to a String on access.
    return oBSOLETERemoteRegistryTarget_.get(index);
  }
  /**
   * <code>repeated string OBSOLETE_remote_registry_target = 3;</code>
   * @param index The index of the value to return.
   * @return The bytes of the oBSOLETERemoteRegistryTarget at the given index.
   */
  @Override
  public ByteString
      getOBSOLETERemoteRegistryTargetBytes(int index) {
    // Returns the entry's UTF-8 bytes, encoding it if it is stored as a String.
    return oBSOLETERemoteRegistryTarget_.getByteString(index);
  }

  public static final int EXTERNAL_STORAGE_LOCATION_UUID_FIELD_NUMBER = 5;
  volatile Object externalStorageLocationUuid_;
  /**
   * <code>optional string external_storage_location_uuid = 5;</code>
   * @return Whether the externalStorageLocationUuid field is set.
   */
  @Override
  public boolean hasExternalStorageLocationUuid() {
    // Message bit 0x04 marks external_storage_location_uuid, while the Builder keeps the same
    // field in its bit 0x10.
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional string external_storage_location_uuid = 5;</code>
   * @return The externalStorageLocationUuid.
   */
  @Override
  public String getExternalStorageLocationUuid() {
    // Same lazy decode and cache rule as getVolumeUuid, applied to external_storage_location_uuid.
    Object ref = externalStorageLocationUuid_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        externalStorageLocationUuid_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string external_storage_location_uuid = 5;</code>
   * @return The bytes for externalStorageLocationUuid.
   */
  @Override
  public ByteString
      getExternalStorageLocationUuidBytes() {
    // Same encode-and-cache rule as getVolumeUuidBytes, applied to external_storage_location_uuid.
    Object ref = externalStorageLocationUuid_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      externalStorageLocationUuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int REMOTE_VOLUME_UUID_FIELD_NUMBER = 4;
  volatile Object remoteVolumeUuid_;
  /**
   * <code>optional string remote_volume_uuid = 4;</code>
   * @return Whether the remoteVolumeUuid field is set.
   */
  @Override
  public boolean hasRemoteVolumeUuid() {
    // Message bit 0x08 marks remote_volume_uuid, while the Builder keeps the same field in its bit
    // 0x20.
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>optional string remote_volume_uuid = 4;</code>
   * @return The remoteVolumeUuid.
   */
  @Override
  public String getRemoteVolumeUuid() {
    // Same lazy decode and cache rule as getVolumeUuid, applied to remote_volume_uuid.
    Object ref = remoteVolumeUuid_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        remoteVolumeUuid_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string remote_volume_uuid = 4;</code>
   * @return The bytes for remoteVolumeUuid.
   */
  @Override
  public ByteString
      getRemoteVolumeUuidBytes() {
    // Same encode-and-cache rule as getVolumeUuidBytes, applied to remote_volume_uuid.
    Object ref = remoteVolumeUuid_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      remoteVolumeUuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Cached result of isInitialized: -1 not yet computed, 1 initialized, 0 not initialized.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so the first call records 1 and this method returns true
    // on every call.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in ascending field-number order 1 to 6, which differs from the order the
    // fields are declared in this class; unknown fields go last.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, volumeUuid_);
    }
    // Each replica id is written with its own tag 16 rather than as one packed run, although the
    // parser accepts both forms.
    for (int i = 0; i < replicaDeviceId_.size(); i++) {
      output.writeInt64(2, replicaDeviceId_.getLong(i));
    }
    for (int i = 0; i < oBSOLETERemoteRegistryTarget_.size(); i++) {
      // getRaw passes the entry in whatever form it is stored, so writing forces no String to
      // ByteString conversion.
      GeneratedMessageV3.writeString(output, 3, oBSOLETERemoteRegistryTarget_.getRaw(i));
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      GeneratedMessageV3.writeString(output, 4, remoteVolumeUuid_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      GeneratedMessageV3.writeString(output, 5, externalStorageLocationUuid_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessageV3.writeString(output, 6, tenantId_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // The message is immutable once built, so the first computed size stays valid; -1 means not
    // yet computed.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // computeStringSize counts the tag byte, the length prefix and the UTF-8 bytes of the value.
      size += GeneratedMessageV3.computeStringSize(1, volumeUuid_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < replicaDeviceId_.size(); i++) {
        // Varint size depends on the value: 5 takes one byte, 300 takes two and any negative int64
        // takes ten.
        dataSize += CodedOutputStream
          .computeInt64SizeNoTag(replicaDeviceId_.getLong(i));
      }
      size += dataSize;
      // One tag byte per element because tag 16 fits in a single byte; ids 5 and -1 together cost
      // (1 + 1) + (1 + 10) = 13 bytes, which matches what writeTo emits.
      size += 1 * getReplicaDeviceIdList().size();
    }
    {
      int dataSize = 0;
      for (int i = 0; i < oBSOLETERemoteRegistryTarget_.size(); i++) {
        // computeStringSizeNoTag covers the length prefix and the bytes; the single tag byte per
        // entry for tag 26 is added next.
        dataSize += computeStringSizeNoTag(oBSOLETERemoteRegistryTarget_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getOBSOLETERemoteRegistryTargetList().size();
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += GeneratedMessageV3.computeStringSize(4, remoteVolumeUuid_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += GeneratedMessageV3.computeStringSize(5, externalStorageLocationUuid_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(6, tenantId_);
    }
    // Unknown fields are counted because writeTo emits them.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Identity check skips all field comparisons.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MRCMANAGEMENT$CreateMirroredVolumeRequest)) {
      // Objects of another type fall back to the superclass comparison instead of returning false
      // right away.
      return super.equals(obj);
    }
    MRCMANAGEMENT$CreateMirroredVolumeRequest other = (MRCMANAGEMENT$CreateMirroredVolumeRequest) obj;

    // Presence is compared before values, so a field that is unset never equals the same field set
    // to "".
    if (hasVolumeUuid() != other.hasVolumeUuid()) return false;
    if (hasVolumeUuid()) {
      // Values are compared through the getters, so one side holding a String and the other a
      // ByteString still compares by decoded text.
      if (!getVolumeUuid()
          .equals(other.getVolumeUuid())) return false;
    }
    if (hasTenantId() != other.hasTenantId()) return false;
    if (hasTenantId()) {
      if (!getTenantId()
          .equals(other.getTenantId())) return false;
    }
    // List comparison is element by element, so order and duplicates both matter.
    if (!getReplicaDeviceIdList()
        .equals(other.getReplicaDeviceIdList())) return false;
    if (!getOBSOLETERemoteRegistryTargetList()
        .equals(other.getOBSOLETERemoteRegistryTargetList())) return false;
    if (hasExternalStorageLocationUuid() != other.hasExternalStorageLocationUuid()) return false;
    if (hasExternalStorageLocationUuid()) {
      if (!getExternalStorageLocationUuid()
          .equals(other.getExternalStorageLocationUuid())) return false;
    }
    if (hasRemoteVolumeUuid() != other.hasRemoteVolumeUuid()) return false;
    if (hasRemoteVolumeUuid()) {
      if (!getRemoteVolumeUuid()
          .equals(other.getRemoteVolumeUuid())) return false;
    }
    // Two messages with equal known fields but different unknown fields are unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero marks an uncached hash, so a hash that happens to compute to 0 is recomputed on each
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    // Mixing in the descriptor separates this type from other message types with the same field
    // values.
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasVolumeUuid()) {
      // The field number is mixed in with the value, so the same text in tenant_id and in
      // volume_uuid adds different amounts.
      hash = (37 * hash) + VOLUME_UUID_FIELD_NUMBER;
      hash = (53 * hash) + getVolumeUuid().hashCode();
    }
    if (hasTenantId()) {
      hash = (37 * hash) + TENANT_ID_FIELD_NUMBER;
      hash = (53 * hash) + getTenantId().hashCode();
    }
    // Empty lists are skipped, matching equals, under which two empty lists are equal.
    if (getReplicaDeviceIdCount() > 0) {
      hash = (37 * hash) + REPLICA_DEVICE_ID_FIELD_NUMBER;
      hash = (53 * hash) + getReplicaDeviceIdList().hashCode();
    }
    if (getOBSOLETERemoteRegistryTargetCount() > 0) {
      hash = (37 * hash) + OBSOLETE_REMOTE_REGISTRY_TARGET_FIELD_NUMBER;
      hash = (53 * hash) + getOBSOLETERemoteRegistryTargetList().hashCode();
    }
    if (hasExternalStorageLocationUuid()) {
      hash = (37 * hash) + EXTERNAL_STORAGE_LOCATION_UUID_FIELD_NUMBER;
      hash = (53 * hash) + getExternalStorageLocationUuid().hashCode();
    }
    if (hasRemoteVolumeUuid()) {
      hash = (37 * hash) + REMOTE_VOLUME_UUID_FIELD_NUMBER;
      hash = (53 * hash) + getRemoteVolumeUuid().hashCode();
    }
    // Unknown fields take part in the hash just as they do in equals.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MRCMANAGEMENT$CreateMirroredVolumeRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The byte-array, ByteString and ByteBuffer overloads all hand off to PARSER, which runs the
    // parsing constructor and throws InvalidProtocolBufferException on malformed input.
    return PARSER.parseFrom(data);
  }
  public static MRCMANAGEMENT$CreateMirroredVolumeRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCMANAGEMENT$CreateMirroredVolumeRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCMANAGEMENT$CreateMirroredVolumeRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCMANAGEMENT$CreateMirroredVolumeRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCMANAGEMENT$CreateMirroredVolumeRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCMANAGEMENT$CreateMirroredVolumeRequest parseFrom(InputStream input)
      throws IOException {
    // The stream overloads let a plain IOException from the stream pass through instead of
    // wrapping it.
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MRCMANAGEMENT$CreateMirroredVolumeRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCMANAGEMENT$CreateMirroredVolumeRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length first and then exactly that many bytes, so several messages can follow
    // one another on the same stream.
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static MRCMANAGEMENT$CreateMirroredVolumeRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCMANAGEMENT$CreateMirroredVolumeRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MRCMANAGEMENT$CreateMirroredVolumeRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // DEFAULT_INSTANCE.toBuilder takes the short path below and yields an empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(MRCMANAGEMENT$CreateMirroredVolumeRequest prototype) {
    // Starts empty, then copies in every field the prototype has set, plus its lists and unknown
    // fields.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so merging is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is notified of changes to this builder when it is nested inside another builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /** Protobuf type {@code peldavik.mrc.CreateMirroredVolumeRequest} */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:peldavik.mrc.CreateMirroredVolumeRequest)
      MRCMANAGEMENT$CreateMirroredVolumeRequestOrBuilder {
    public static final Descriptor
        getDescriptor() {
      return MRCMANAGEMENT.internal_static_peldavik_mrc_CreateMirroredVolumeRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Same accessor table as the message, bound to both classes on first use.
      return MRCMANAGEMENT.internal_static_peldavik_mrc_CreateMirroredVolumeRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MRCMANAGEMENT$CreateMirroredVolumeRequest.class, MRCMANAGEMENT$CreateMirroredVolumeRequest.Builder.class);
    }

    // Construct using com.peldavik.proto.MRCMANAGEMENT$CreateMirroredVolumeRequest.newBuilder()
    private Builder() {
    }

    private Builder(
        BuilderParent parent) {
      // Passes the parent up so onChanged calls reach it.
      super(parent);
    }
    @Override
    public Builder clear() {
      // Builder bits are 0x01 volume_uuid, 0x02 tenant_id, 0x04 replica list owned, 0x08 string
      // list owned, 0x10 external_storage_location_uuid and 0x20 remote_volume_uuid; clear resets
      // every field and drops each bit.
      super.clear();
      volumeUuid_ = "";
      bitField0_ = (bitField0_ & ~0x00000001);
      tenantId_ = "";
      bitField0_ = (bitField0_ & ~0x00000002);
      // Going back to the shared empty list with the owned bit clear means the next add copies
      // into a new list first.
      replicaDeviceId_ = emptyLongList();
      bitField0_ = (bitField0_ & ~0x00000004);
      oBSOLETERemoteRegistryTarget_ = LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000008);
      externalStorageLocationUuid_ = "";
      bitField0_ = (bitField0_ & ~0x00000010);
      remoteVolumeUuid_ = "";
      bitField0_ = (bitField0_ & ~0x00000020);
      return this;
    }

    @Override
    public Descriptor
        getDescriptorForType() {
      return MRCMANAGEMENT.internal_static_peldavik_mrc_CreateMirroredVolumeRequest_descriptor;
    }

    @Override
    public MRCMANAGEMENT$CreateMirroredVolumeRequest getDefaultInstanceForType() {
      return MRCMANAGEMENT$CreateMirroredVolumeRequest.getDefaultInstance();
    }

    @Override
    public MRCMANAGEMENT$CreateMirroredVolumeRequest build() {
      // isInitialized on the result returns true for this type, so build returns the same message
      // buildPartial makes.
      MRCMANAGEMENT$CreateMirroredVolumeRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public MRCMANAGEMENT$CreateMirroredVolumeRequest buildPartial() {
      MRCMANAGEMENT$CreateMirroredVolumeRequest result = new MRCMANAGEMENT$CreateMirroredVolumeRequest(this);
      // Builder bits are remapped into the message layout: a builder with volume_uuid and
      // remote_volume_uuid set holds 0x21, which becomes 0x09 in the result.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        to_bitField0_ |= 0x00000001;
      }
      // The value is copied even when unset, in which case it is the "" default that the getter
      // would return anyway.
      result.volumeUuid_ = volumeUuid_;
      if (((from_bitField0_ & 0x00000002) != 0)) {
        to_bitField0_ |= 0x00000002;
      }
      result.tenantId_ = tenantId_;
      // The owned list is frozen and handed to the result; clearing the owned bit makes any later
      // builder change copy first, leaving the built message unchanged.
      if (((bitField0_ & 0x00000004) != 0)) {
        replicaDeviceId_.makeImmutable();
        bitField0_ = (bitField0_ & ~0x00000004);
      }
      result.replicaDeviceId_ = replicaDeviceId_;
      if (((bitField0_ & 0x00000008) != 0)) {
        oBSOLETERemoteRegistryTarget_ = oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000008);
      }
      result.oBSOLETERemoteRegistryTarget_ = oBSOLETERemoteRegistryTarget_;
      // Builder bit 0x10 for external_storage_location_uuid becomes message bit 0x04.
      if (((from_bitField0_ & 0x00000010) != 0)) {
        to_bitField0_ |= 0x00000004;
      }
      result.externalStorageLocationUuid_ = externalStorageLocationUuid_;
      // Builder bit 0x20 for remote_volume_uuid becomes message bit 0x08.
      if (((from_bitField0_ & 0x00000020) != 0)) {
        to_bitField0_ |= 0x00000008;
      }
      result.remoteVolumeUuid_ = remoteVolumeUuid_;
      result.bitField0_ = to_bitField0_;
      // Tells the superclass a message has been built from this builder.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      // Copies the builder through the superclass, which merges this builder's current content
      // into a new one.
      return super.clone();
    }
    @Override
    public Builder setField(
        FieldDescriptor field,
        Object value) {
      // The reflective setters and clearers below pass straight to the superclass, which uses the
      // accessor table to reach the typed methods.
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        FieldDescriptor field,
        int index,
        Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // Same-type messages take the typed merge; other messages go through the superclass's
      // field-by-field merge.
      if (other instanceof MRCMANAGEMENT$CreateMirroredVolumeRequest) {
        return mergeFrom((MRCMANAGEMENT$CreateMirroredVolumeRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(MRCMANAGEMENT$CreateMirroredVolumeRequest other) {
      // The default instance sets nothing, so merging it would change nothing.
      if (other == MRCMANAGEMENT$CreateMirroredVolumeRequest.getDefaultInstance()) return this;
      if (other.hasVolumeUuid()) {
        bitField0_ |= 0x00000001;
        // The stored form is copied as is, String or ByteString, so merging does no conversion.
        volumeUuid_ = other.volumeUuid_;
        onChanged();
      }
      if (other.hasTenantId()) {
        bitField0_ |= 0x00000002;
        tenantId_ = other.tenantId_;
        onChanged();
      }
      // Ids from other are placed after any ids this builder already holds.
      if (!other.replicaDeviceId_.isEmpty()) {
        if (replicaDeviceId_.isEmpty()) {
          // When this builder's list is empty it shares other's frozen list instead of copying it;
          // clearing the owned bit makes the next write copy before changing it.
          replicaDeviceId_ = other.replicaDeviceId_;
          bitField0_ = (bitField0_ & ~0x00000004);
        } else {
          // A non-empty list here must be owned before appending, so a shared list is copied
          // first.
          ensureReplicaDeviceIdIsMutable();
          replicaDeviceId_.addAll(other.replicaDeviceId_);
        }
        onChanged();
      }
      if (!other.oBSOLETERemoteRegistryTarget_.isEmpty()) {
        if (oBSOLETERemoteRegistryTarget_.isEmpty()) {
          oBSOLETERemoteRegistryTarget_ = other.oBSOLETERemoteRegistryTarget_;
          bitField0_ = (bitField0_ & ~0x00000008);
        } else {
          ensureOBSOLETERemoteRegistryTargetIsMutable();
          oBSOLETERemoteRegistryTarget_.addAll(other.oBSOLETERemoteRegistryTarget_);
        }
        onChanged();
      }
      if (other.hasExternalStorageLocationUuid()) {
        bitField0_ |= 0x00000010;
        externalStorageLocationUuid_ = other.externalStorageLocationUuid_;
        onChanged();
      }
      if (other.hasRemoteVolumeUuid()) {
        bitField0_ |= 0x00000020;
        remoteVolumeUuid_ = other.remoteVolumeUuid_;
        onChanged();
      }
      // Unknown fields from other are merged in, and onChanged runs even when other set nothing.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // No required fields, so a builder in any state counts as initialized.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      MRCMANAGEMENT$CreateMirroredVolumeRequest parsedMessage = null;
      try {
        // parsePartialFrom builds a complete message and then merges it, so a failure midway
        // leaves this builder untouched until the finally block runs.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The partly parsed message is recovered from the exception, and unwrapIOException returns
        // the original IOException when the error came from the stream rather than from malformed
        // data.
        parsedMessage = (MRCMANAGEMENT$CreateMirroredVolumeRequest) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          // Whatever was parsed, complete or partial, is merged before the exception leaves this
          // method.
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Builder presence and ownership bits; the layout is listed at clear().
     */
    private int bitField0_;

    /**
     * Not volatile, unlike the message field, since a builder is not meant to be shared between
     * threads while being filled.
     */
    private Object volumeUuid_ = "";
    /**
     * <code>optional string volume_uuid = 1;</code>
     * @return Whether the volumeUuid field is set.
     */
    public boolean hasVolumeUuid() {
      // Bit 0x01 means the same in the builder and in the message.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional string volume_uuid = 1;</code>
     * @return The volumeUuid.
     */
    public String getVolumeUuid() {
      // Same lazy decode and cache rule as the message getter: a ByteString is cached as String
      // only when it is valid UTF-8.
      Object ref = volumeUuid_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          volumeUuid_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string volume_uuid = 1;</code>
     * @return The bytes for volumeUuid.
     */
    public ByteString
        getVolumeUuidBytes() {
      // Encodes a stored String once and caches the ByteString in its place.
      Object ref = volumeUuid_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        volumeUuid_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string volume_uuid = 1;</code>
     * @param value The volumeUuid to set.
     * @return This builder for chaining.
     */
    public Builder setVolumeUuid(
        String value) {
      // Null is rejected, while an empty string is accepted and still marks the field present.
      if (value == null) { throw new NullPointerException(); }
      volumeUuid_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>optional string volume_uuid = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearVolumeUuid() {
      // The default instance's value is "", so the field goes back to its empty state with its bit
      // cleared.
      volumeUuid_ = getDefaultInstance().getVolumeUuid();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <code>optional string volume_uuid = 1;</code>
     * @param value The bytes for volumeUuid to set.
     * @return This builder for chaining.
     */
    public Builder setVolumeUuidBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The bytes are stored without a UTF-8 check; invalid bytes are written back out unchanged
      // by writeTo.
      volumeUuid_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private Object tenantId_ = "";
    /**
     * <code>optional string tenant_id = 6;</code>
     * @return Whether the tenantId field is set.
     */
    public boolean hasTenantId() {
      // Builder bit 0x02 carries tenant_id presence, the same bit the message uses.
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional string tenant_id = 6;</code>
     * @return The tenantId.
     */
    public String getTenantId() {
      // Same lazy decode and cache rule as the builder's getVolumeUuid.
      Object ref = tenantId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          tenantId_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string tenant_id = 6;</code>
     * @return The bytes for tenantId.
     */
    public ByteString
        getTenantIdBytes() {
      // Same encode-and-cache rule as the builder's getVolumeUuidBytes.
      Object ref = tenantId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        tenantId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string tenant_id = 6;</code>
     * @param value The tenantId to set.
     * @return This builder for chaining.
     */
    public Builder setTenantId(
        String value) {
      // Null is rejected; an empty string marks tenant_id present.
      if (value == null) { throw new NullPointerException(); }
      tenantId_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional string tenant_id = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearTenantId() {
      // Resets to the default "" and clears bit 0x02.
      tenantId_ = getDefaultInstance().getTenantId();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <code>optional string tenant_id = 6;</code>
     * @param value The bytes for tenantId to set.
     * @return This builder for chaining.
     */
    public Builder setTenantIdBytes(
        ByteString value) {
      // The bytes are stored without a UTF-8 check.
      if (value == null) { throw new NullPointerException(); }
      tenantId_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared empty list, which must not be changed; bit 0x04 tells whether the
     * builder owns a private copy.
     */
    private Internal.LongList replicaDeviceId_ = emptyLongList();
    private void ensureReplicaDeviceIdIsMutable() {
      // Copy-on-write: the first change after construction, clear, a shared merge or buildPartial
      // copies the current elements into a list this builder owns.
      if (!((bitField0_ & 0x00000004) != 0)) {
        replicaDeviceId_ = mutableCopy(replicaDeviceId_);
        bitField0_ |= 0x00000004;
       }
    }
    /**
     * <code>repeated int64 replica_device_id = 2;</code>
     * @return A list containing the replicaDeviceId.
     */
    public java.util.List<Long>
        getReplicaDeviceIdList() {
      // An owned list is wrapped so callers cannot change the builder through it; a list not owned
      // is the frozen or shared empty one and is returned directly.
      return ((bitField0_ & 0x00000004) != 0) ?
               java.util.Collections.unmodifiableList(replicaDeviceId_) : replicaDeviceId_;
    }
    /**
     * <code>repeated int64 replica_device_id = 2;</code>
     * @return The count of replicaDeviceId.
     */
    public int getReplicaDeviceIdCount() {
      return replicaDeviceId_.size();
    }
    /**
     * <code>repeated int64 replica_device_id = 2;</code>
     * @param index The index of the element to return.
     * @return The replicaDeviceId at the given index.
     */
    public long getReplicaDeviceId(int index) {
      // Reads a primitive long; an index outside 0 to count minus one throws.
      return replicaDeviceId_.getLong(index);
    }
    /**
     * <code>repeated int64 replica_device_id = 2;</code>
     * @param index The index to set the value at.
     * @param value The replicaDeviceId to set.
     * @return This builder for chaining.
     */
    public Builder setReplicaDeviceId(
        int index, long value) {
      ensureReplicaDeviceIdIsMutable();
      // Replaces an existing element only; the index must already lie inside the list.
      replicaDeviceId_.setLong(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated int64 replica_device_id = 2;</code>
     * @param value The replicaDeviceId to add.
     * @return This builder for chaining.
     */
    public Builder addReplicaDeviceId(long value) {
      ensureReplicaDeviceIdIsMutable();
      // Appends after any ids already present, so the order of calls is the order on the wire.
      replicaDeviceId_.addLong(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated int64 replica_device_id = 2;</code>
     * @param values The replicaDeviceId to add.
     * @return This builder for chaining.
     */
    public Builder addAllReplicaDeviceId(
        Iterable<? extends Long> values) {
      ensureReplicaDeviceIdIsMutable();
      // Copies each value from the Iterable into the list the builder now owns.
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, replicaDeviceId_);
      onChanged();
      return this;
    }
    /**
     * <code>repeated int64 replica_device_id = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearReplicaDeviceId() {
      // Back to the shared empty list with ownership dropped, so the next add allocates again.
      replicaDeviceId_ = emptyLongList();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }

    /**
     * Starts as the shared empty list; bit 0x08 tells whether the builder owns a private copy.
     */
    private LazyStringList oBSOLETERemoteRegistryTarget_ = LazyStringArrayList.EMPTY;
    private void ensureOBSOLETERemoteRegistryTargetIsMutable() {
      if (!((bitField0_ & 0x00000008) != 0)) {
        // The first change copies every current entry, keeping each in its stored form, into a new
        // list this builder owns.
        oBSOLETERemoteRegistryTarget_ = new LazyStringArrayList(oBSOLETERemoteRegistryTarget_);
        bitField0_ |= 0x00000008;
       }
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 3;</code>
     * @return A list containing the oBSOLETERemoteRegistryTarget.
     */
    public ProtocolStringList
        getOBSOLETERemoteRegistryTargetList() {
      // The view is read-only and follows later changes to the owned list.
      return oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 3;</code>
     * @return The count of oBSOLETERemoteRegistryTarget.
     */
    public int getOBSOLETERemoteRegistryTargetCount() {
      return oBSOLETERemoteRegistryTarget_.size();
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 3;</code>
     * @param index The index of the element to return.
     * @return The oBSOLETERemoteRegistryTarget at the given index.
     */
    public String getOBSOLETERemoteRegistryTarget(
        int index) {
      // Converts the stored entry to a String on access.
      return oBSOLETERemoteRegistryTarget_.get(index);
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 3;</code>
     * @param index The index of the value to return.
     * @return The bytes of the oBSOLETERemoteRegistryTarget at the given index.
     */
    public ByteString
        getOBSOLETERemoteRegistryTargetBytes(
            int index) {
      // Returns the entry's UTF-8 bytes, encoding it if it is stored as a String.
      return oBSOLETERemoteRegistryTarget_.getByteString(index);
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 3;</code>
     * @param index The index to set the value at.
     * @param value The oBSOLETERemoteRegistryTarget to set.
     * @return This builder for chaining.
     */
    public Builder setOBSOLETERemoteRegistryTarget(
        int index, String value) {
      // Null is rejected before the list is copied, so a rejected call leaves ownership as it was.
      if (value == null) { throw new NullPointerException(); }
      ensureOBSOLETERemoteRegistryTargetIsMutable();
      oBSOLETERemoteRegistryTarget_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 3;</code>
     * @param value The oBSOLETERemoteRegistryTarget to add.
     * @return This builder for chaining.
     */
    public Builder addOBSOLETERemoteRegistryTarget(
        String value) {
      // Appends one entry after any already present.
      if (value == null) { throw new NullPointerException(); }
      ensureOBSOLETERemoteRegistryTargetIsMutable();
      oBSOLETERemoteRegistryTarget_.add(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 3;</code>
     * @param values The oBSOLETERemoteRegistryTarget to add.
     * @return This builder for chaining.
     */
    public Builder addAllOBSOLETERemoteRegistryTarget(
        Iterable<String> values) {
      ensureOBSOLETERemoteRegistryTargetIsMutable();
      // Copies each value from the Iterable into the list the builder now owns.
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, oBSOLETERemoteRegistryTarget_);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearOBSOLETERemoteRegistryTarget() {
      // Back to the shared empty list with ownership dropped.
      oBSOLETERemoteRegistryTarget_ =  LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 3;</code>
     * @param value The bytes of the oBSOLETERemoteRegistryTarget to add.
     * @return This builder for chaining.
     */
    public Builder addOBSOLETERemoteRegistryTargetBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      ensureOBSOLETERemoteRegistryTargetIsMutable();
      // The bytes are kept as given and decoded only when read as a String.
      oBSOLETERemoteRegistryTarget_.add(value);
      onChanged();
      return this;
    }

    private Object externalStorageLocationUuid_ = "";
    /**
     * <code>optional string external_storage_location_uuid = 5;</code>
     * @return Whether the externalStorageLocationUuid field is set.
     */
    public boolean hasExternalStorageLocationUuid() {
      // Builder bit 0x10 for this field becomes message bit 0x04 in buildPartial.
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>optional string external_storage_location_uuid = 5;</code>
     * @return The externalStorageLocationUuid.
     */
    public String getExternalStorageLocationUuid() {
      // Same lazy decode and cache rule as the builder's getVolumeUuid.
      Object ref = externalStorageLocationUuid_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          externalStorageLocationUuid_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string external_storage_location_uuid = 5;</code>
     * @return The bytes for externalStorageLocationUuid.
     */
    public ByteString
        getExternalStorageLocationUuidBytes() {
      // Same encode-and-cache rule as the builder's getVolumeUuidBytes.
      Object ref = externalStorageLocationUuid_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        externalStorageLocationUuid_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string external_storage_location_uuid = 5;</code>
     * @param value The externalStorageLocationUuid to set.
     * @return This builder for chaining.
     */
    public Builder setExternalStorageLocationUuid(
        String value) {
      // Null is rejected; an empty string marks the field present.
      if (value == null) { throw new NullPointerException(); }
      externalStorageLocationUuid_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>optional string external_storage_location_uuid = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearExternalStorageLocationUuid() {
      // Resets to the default "" and clears bit 0x10.
      externalStorageLocationUuid_ = getDefaultInstance().getExternalStorageLocationUuid();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }
    /**
     * <code>optional string external_storage_location_uuid = 5;</code>
     * @param value The bytes for externalStorageLocationUuid to set.
     * @return This builder for chaining.
     */
    public Builder setExternalStorageLocationUuidBytes(
        ByteString value) {
      // The bytes are stored without a UTF-8 check.
      if (value == null) { throw new NullPointerException(); }
      externalStorageLocationUuid_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    private Object remoteVolumeUuid_ = "";
    /**
     * <code>optional string remote_volume_uuid = 4;</code>
     * @return Whether the remoteVolumeUuid field is set.
     */
    public boolean hasRemoteVolumeUuid() {
      // Builder bit 0x20 for this field becomes message bit 0x08 in buildPartial.
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>optional string remote_volume_uuid = 4;</code>
     * @return The remoteVolumeUuid.
     */
    public String getRemoteVolumeUuid() {
      // Same lazy decode and cache rule as the builder's getVolumeUuid.
      Object ref = remoteVolumeUuid_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          remoteVolumeUuid_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string remote_volume_uuid = 4;</code>
     * @return The bytes for remoteVolumeUuid.
     */
    public ByteString
        getRemoteVolumeUuidBytes() {
      // Same encode-and-cache rule as the builder's getVolumeUuidBytes.
      Object ref = remoteVolumeUuid_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        remoteVolumeUuid_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string remote_volume_uuid = 4;</code>
     * @param value The remoteVolumeUuid to set.
     * @return This builder for chaining.
     */
    public Builder setRemoteVolumeUuid(
        String value) {
      // Null is rejected; an empty string marks the field present.
      if (value == null) { throw new NullPointerException(); }
      remoteVolumeUuid_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>optional string remote_volume_uuid = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearRemoteVolumeUuid() {
      // Resets to the default "" and clears bit 0x20.
      remoteVolumeUuid_ = getDefaultInstance().getRemoteVolumeUuid();
      bitField0_ = (bitField0_ & ~0x00000020);
      onChanged();
      return this;
    }
    /**
     * <code>optional string remote_volume_uuid = 4;</code>
     * @param value The bytes for remoteVolumeUuid to set.
     * @return This builder for chaining.
     */
    public Builder setRemoteVolumeUuidBytes(
        ByteString value) {
      // The bytes are stored without a UTF-8 check.
      if (value == null) { throw new NullPointerException(); }
      remoteVolumeUuid_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Replaces the builder's unknown fields entirely, unlike mergeUnknownFields, which combines
      // them.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Combines the given unknown fields with those already held; mergeFrom relies on this to
      // keep unknown fields from both sides.
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:peldavik.mrc.CreateMirroredVolumeRequest)
  }

  // @@protoc_insertion_point(class_scope:peldavik.mrc.CreateMirroredVolumeRequest)
  private static final MRCMANAGEMENT$CreateMirroredVolumeRequest DEFAULT_INSTANCE;
  static {
    // Built by the no-argument constructor, so every string is "", both lists are empty and no
    // presence bits are set.
    DEFAULT_INSTANCE = new MRCMANAGEMENT$CreateMirroredVolumeRequest();
  }

  public static MRCMANAGEMENT$CreateMirroredVolumeRequest getDefaultInstance() {
    // One shared instance; newBuilder and toBuilder compare against it by identity.
    return DEFAULT_INSTANCE;
  }

  public static final Parser<MRCMANAGEMENT$CreateMirroredVolumeRequest>
      PARSER = new AbstractParser<MRCMANAGEMENT$CreateMirroredVolumeRequest>() {
    @Override
    public MRCMANAGEMENT$CreateMirroredVolumeRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Builds the message straight from the stream; parsePartialFrom does no initialization
      // check, while the parseFrom methods of the parser base class add one.
      return new MRCMANAGEMENT$CreateMirroredVolumeRequest(input, extensionRegistry);
    }
  };

  public static Parser<MRCMANAGEMENT$CreateMirroredVolumeRequest> parser() {
    // The same PARSER instance serves every static parseFrom method.
    return PARSER;
  }

  @Override
  public Parser<MRCMANAGEMENT$CreateMirroredVolumeRequest> getParserForType() {
    // Lets code that holds only a message instance reach the same PARSER.
    return PARSER;
  }

  @Override
  public MRCMANAGEMENT$CreateMirroredVolumeRequest getDefaultInstanceForType() {
    // Matches getDefaultInstance, so the instance and static lookups agree.
    return DEFAULT_INSTANCE;
  }

}
