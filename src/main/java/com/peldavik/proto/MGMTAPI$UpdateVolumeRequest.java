/*
 * Holds one peldavik.json.UpdateVolumeRequest protobuf message and converts it to and from the
 * protobuf wire format. Parsing goes through PARSER into the stream constructor, which reads tags
 * in a loop, stores each known field, sets that field's bit in bitField0_, and collects anything
 * else into unknownFields. writeTo, getSerializedSize, equals and hashCode all test the same
 * presence bits, so a singular field counts only when its bit is set, whatever value it holds.
 * String fields keep either a String or a ByteString, and their getters convert between the two
 * lazily. Builders start from the shared DEFAULT_INSTANCE.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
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
 * Protobuf type {@code peldavik.json.UpdateVolumeRequest}
 */
public final class MGMTAPI$UpdateVolumeRequest extends GeneratedMessageV3
        implements MGMTAPI$UpdateVolumeRequestOrBuilder {
    /**
     * Fixed Java serialization version; changing it makes previously serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 0L;
    // Use UpdateVolumeRequest.newBuilder() to construct.
    MGMTAPI$UpdateVolumeRequest(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    /**
     * Starts every string field at "" and the repeated field at the shared empty list, so getters
     * never return null even when no presence bit is set; numeric and boolean fields keep their
     * Java defaults of 0 and false.
     */
    private MGMTAPI$UpdateVolumeRequest() {
        volumeUuid_ = "";
        name_ = "";
        oBSOLETERemoteRegistryTarget_ = LazyStringArrayList.EMPTY;
        oBSOLETEBucketName_ = "";
        oBSOLETEBucketOwner_ = "";
        oBSOLETEBucketDomain_ = "";
    }

    /**
     * Lets the protobuf runtime create a fresh default-valued instance; the unused parameter
     * exists only to give the override its own signature.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new MGMTAPI$UpdateVolumeRequest();
    }

    /**
     * These are the fields read from the wire that this schema does not recognize; writeTo writes
     * them back, so parsing and reserializing keeps them.
     */
    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return this.unknownFields;
    }
    /**
     * Parsing constructor: this() runs first so every field that is absent from the input keeps
     * its default. A null extension registry is rejected with a NullPointerException before any
     * input is read.
     */
    MGMTAPI$UpdateVolumeRequest(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
                this();
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                // Bit 0x40 here only records that the repeated field 18 list has been replaced by
                // a private mutable list during this parse; it is unrelated to bit 0x40 of
                // bitField0_, which marks field 11.
                int mutable_bitField0_ = 0;
                UnknownFieldSet.Builder unknownFields =
                        UnknownFieldSet.newBuilder();
                try {
                    boolean done = false;
                    while (!done) {
              // A tag is (field number << 3) | wire type, and 0 means end of input. For example 10
              // = 1<<3|2 (field 1, length-delimited), 72 = 9<<3|0 (field 9, varint) and 146 =
              // 18<<3|2 (field 18, length-delimited).
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                default: {
                  // Unrecognized tags are kept in unknownFields; parseUnknownField returns false
                  // on an end-group tag, which also ends this message.
                  if (!parseUnknownField(
                      input, unknownFields, extensionRegistry, tag)) {
                    done = true;
                  }
                  break;
                }
                case 10: {
                  // The raw bytes are stored without UTF-8 decoding or validation; getVolumeUuid
                  // decodes them later. If the field appears more than once, the last occurrence
                  // wins because each case overwrites the value.
                  ByteString bs = input.readBytes();
                  bitField0_ |= 0x00000001;
                  volumeUuid_ = bs;
                  break;
                }
                case 18: {
                  ByteString bs = input.readBytes();
                  bitField0_ |= 0x00000002;
                  name_ = bs;
                  break;
                }
                // Varint field 9 is read as int64; repeated occurrences overwrite, so the last
                // value read wins.
                case 72: {
                  bitField0_ |= 0x00000004;
                  addReplicaDeviceId_ = input.readInt64();
                  break;
                }
                case 80: {
                  bitField0_ |= 0x00000008;
                  removeReplicaDeviceId_ = input.readInt64();
                  break;
                }
                case 90: {
                  ByteString bs = input.readBytes();
                  // Bits in bitField0_ do not follow field-number order: field 11 uses 0x40
                  // because 0x10 and 0x20 belong to fields 16 and 17.
                  bitField0_ |= 0x00000040;
                  oBSOLETEBucketName_ = bs;
                  break;
                }
                case 114: {
                  ByteString bs = input.readBytes();
                  bitField0_ |= 0x00000080;
                  oBSOLETEBucketOwner_ = bs;
                  break;
                }
                case 122: {
                  ByteString bs = input.readBytes();
                  bitField0_ |= 0x00000100;
                  oBSOLETEBucketDomain_ = bs;
                  break;
                }
                // Tag 128 is 16<<3|0, a varint for field 16.
                case 128: {
                  bitField0_ |= 0x00000010;
                  preferredPrimaryReplicaDeviceId_ = input.readInt64();
                  break;
                }
                // Tag 136 is 17<<3|0; readBool treats any nonzero varint as true.
                case 136: {
                  bitField0_ |= 0x00000020;
                  removePreferredPrimaryReplicaDevice_ = input.readBool();
                  break;
                }
                case 146: {
                  ByteString bs = input.readBytes();
                  // The first element replaces the shared empty list with a new one, because the
                  // shared list must not be modified; later elements append to it. The repeated
                  // field has no presence bit, so an empty list is its absent state.
                  if (!((mutable_bitField0_ & 0x00000040) != 0)) {
                    oBSOLETERemoteRegistryTarget_ = new LazyStringArrayList();
                    mutable_bitField0_ |= 0x00000040;
                  }
                  oBSOLETERemoteRegistryTarget_.add(bs);
                  break;
                }
              }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message so callers can see what was read before the
            // error; the finally block still runs first and freezes the collected state.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Any other I/O failure is wrapped so callers only need to handle
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure: the list is frozen to an unmodifiable view only if
            // this parse created it, otherwise it is still the shared empty list.
            if (((mutable_bitField0_ & 0x00000040) != 0)) {
                oBSOLETERemoteRegistryTarget_ = oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptor
    getDescriptor() {
        // The descriptor lives in the MGMTAPI class; hashCode mixes its hash into every message
        // hash.
        return MGMTAPI.internal_static_peldavik_json_UpdateVolumeRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Reflection-based field access uses this table; ensureFieldAccessorsInitialized binds it
        // to this class and its builder on first use.
        return MGMTAPI.internal_static_peldavik_json_UpdateVolumeRequest_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        MGMTAPI$UpdateVolumeRequest.class, MGMTAPI$UpdateVolumeRequest$Builder.class);
    }

    /**
     * Presence bits: 0x1 field 1, 0x2 field 2, 0x4 field 9, 0x8 field 10, 0x10 field 16, 0x20
     * field 17, 0x40 field 11, 0x80 field 14, 0x100 field 15. Field 18 is repeated and has no bit.
     */
    int bitField0_;
    public static final int VOLUME_UUID_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a UTF-8 ByteString of the same value; volatile so a form cached by
     * one thread's getter call is seen whole by other threads.
     */
    volatile Object volumeUuid_;
    /**
     * <code>optional string volume_uuid = 1;</code>
     */
    @Override
    public boolean hasVolumeUuid() {
        // Presence is separate from the value: a field that was set to "" still reports true, and
        // an unset field reads as "".
        return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional string volume_uuid = 1;</code>
     */
    @Override
    public String getVolumeUuid() {
        // A String is returned as is. A ByteString is decoded, and the String is cached only when
        // the bytes are valid UTF-8, so invalid bytes are decoded again on every call while the
        // original bytes stay available from getVolumeUuidBytes.
        Object ref = volumeUuid_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                volumeUuid_ = s;
            }
            return s;
        }
    }
    /**
     * <code>optional string volume_uuid = 1;</code>
     */
    @Override
    public ByteString
    getVolumeUuidBytes() {
        // Encodes a cached String to UTF-8 and caches the ByteString in its place, so the stored
        // form switches back and forth depending on which getter ran last.
        Object ref = volumeUuid_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            volumeUuid_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int NAME_FIELD_NUMBER = 2;
    /**
     * Same String-or-ByteString storage and lazy conversion as volume_uuid, with presence bit 0x2.
     */
    volatile Object name_;
    /**
     * <code>optional string name = 2;</code>
     */
    @Override
    public boolean hasName() {
        return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional string name = 2;</code>
     */
    @Override
    public String getName() {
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
     * <code>optional string name = 2;</code>
     */
    @Override
    public ByteString
    getNameBytes() {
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

    public static final int ADD_REPLICA_DEVICE_ID_FIELD_NUMBER = 9;
    /**
     * Reads as 0 when unset; use hasAddReplicaDeviceId to tell an explicit 0 from absence.
     */
    long addReplicaDeviceId_;
    /**
     * <code>optional int64 add_replica_device_id = 9;</code>
     */
    @Override
    public boolean hasAddReplicaDeviceId() {
        return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional int64 add_replica_device_id = 9;</code>
     */
    @Override
    public long getAddReplicaDeviceId() {
        return addReplicaDeviceId_;
    }

    public static final int REMOVE_REPLICA_DEVICE_ID_FIELD_NUMBER = 10;
    /**
     * Reads as 0 when unset; the presence bit is 0x8.
     */
    long removeReplicaDeviceId_;
    /**
     * <code>optional int64 remove_replica_device_id = 10;</code>
     */
    @Override
    public boolean hasRemoveReplicaDeviceId() {
        return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional int64 remove_replica_device_id = 10;</code>
     */
    @Override
    public long getRemoveReplicaDeviceId() {
        return removeReplicaDeviceId_;
    }

    public static final int PREFERRED_PRIMARY_REPLICA_DEVICE_ID_FIELD_NUMBER = 16;
    /**
     * Reads as 0 when unset; the presence bit is 0x10.
     */
    long preferredPrimaryReplicaDeviceId_;
    /**
     * <code>optional int64 preferred_primary_replica_device_id = 16;</code>
     */
    @Override
    public boolean hasPreferredPrimaryReplicaDeviceId() {
        return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>optional int64 preferred_primary_replica_device_id = 16;</code>
     */
    @Override
    public long getPreferredPrimaryReplicaDeviceId() {
        return preferredPrimaryReplicaDeviceId_;
    }

    public static final int REMOVE_PREFERRED_PRIMARY_REPLICA_DEVICE_FIELD_NUMBER = 17;
    /**
     * Reads as false when unset, so only hasRemovePreferredPrimaryReplicaDevice separates an
     * explicit false from absence.
     */
    boolean removePreferredPrimaryReplicaDevice_;
    /**
     * <code>optional bool remove_preferred_primary_replica_device = 17;</code>
     */
    @Override
    public boolean hasRemovePreferredPrimaryReplicaDevice() {
        return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>optional bool remove_preferred_primary_replica_device = 17;</code>
     */
    @Override
    public boolean getRemovePreferredPrimaryReplicaDevice() {
        return removePreferredPrimaryReplicaDevice_;
    }

    public static final int OBSOLETE_REMOTE_REGISTRY_TARGET_FIELD_NUMBER = 18;
    /**
     * Either the shared empty list or the unmodifiable view set at the end of parsing; getters
     * hand it out directly.
     */
    LazyStringList oBSOLETERemoteRegistryTarget_;
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 18;</code>
     */
    @Override
    public ProtocolStringList
    getOBSOLETERemoteRegistryTargetList() {
        return oBSOLETERemoteRegistryTarget_;
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 18;</code>
     */
    @Override
    public int getOBSOLETERemoteRegistryTargetCount() {
        return oBSOLETERemoteRegistryTarget_.size();
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 18;</code>
     */
    @Override
    public String getOBSOLETERemoteRegistryTarget(int index) {
        // Decodes the element at index as a String; an index outside 0..count-1 throws from the
        // list.
        return oBSOLETERemoteRegistryTarget_.get(index);
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 18;</code>
     */
    @Override
    public ByteString
    getOBSOLETERemoteRegistryTargetBytes(int index) {
        // Returns the element's UTF-8 bytes without decoding.
        return oBSOLETERemoteRegistryTarget_.getByteString(index);
    }

    public static final int OBSOLETE_BUCKET_NAME_FIELD_NUMBER = 11;
    /**
     * Same lazy String/ByteString handling as volume_uuid, but its presence bit is 0x40.
     */
    volatile Object oBSOLETEBucketName_;
    /**
     * <code>optional string OBSOLETE_bucket_name = 11;</code>
     */
    @Override public boolean hasOBSOLETEBucketName() {
        return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>optional string OBSOLETE_bucket_name = 11;</code>
     */
    @Override public String getOBSOLETEBucketName() {
        Object ref = oBSOLETEBucketName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                oBSOLETEBucketName_ = s;
            }
            return s;
        }
    }
    /**
     * <code>optional string OBSOLETE_bucket_name = 11;</code>
     */
    @Override public ByteString
    getOBSOLETEBucketNameBytes() {
        Object ref = oBSOLETEBucketName_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            oBSOLETEBucketName_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int OBSOLETE_BUCKET_OWNER_FIELD_NUMBER = 14;
    /**
     * Same lazy String/ByteString handling; presence bit 0x80.
     */
    volatile Object oBSOLETEBucketOwner_;
    /**
     * <code>optional string OBSOLETE_bucket_owner = 14;</code>
     */
    @Override public boolean hasOBSOLETEBucketOwner() {
        return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * <code>optional string OBSOLETE_bucket_owner = 14;</code>
     */
    @Override public String getOBSOLETEBucketOwner() {
        Object ref = oBSOLETEBucketOwner_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                oBSOLETEBucketOwner_ = s;
            }
            return s;
        }
    }
    /**
     * <code>optional string OBSOLETE_bucket_owner = 14;</code>
     */
    @Override public ByteString
    getOBSOLETEBucketOwnerBytes() {
        Object ref = oBSOLETEBucketOwner_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            oBSOLETEBucketOwner_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int OBSOLETE_BUCKET_DOMAIN_FIELD_NUMBER = 15;
    /**
     * Same lazy String/ByteString handling; presence bit 0x100.
     */
    volatile Object oBSOLETEBucketDomain_;
    /**
     * <code>optional string OBSOLETE_bucket_domain = 15;</code>
     */
    @Override public boolean hasOBSOLETEBucketDomain() {
        return ((bitField0_ & 0x00000100) != 0);
    }
    /**
     * <code>optional string OBSOLETE_bucket_domain = 15;</code>
     */
    @Override public String getOBSOLETEBucketDomain() {
        Object ref = oBSOLETEBucketDomain_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                oBSOLETEBucketDomain_ = s;
            }
            return s;
        }
    }
    /**
     * <code>optional string OBSOLETE_bucket_domain = 15;</code>
     */
    @Override public ByteString
    getOBSOLETEBucketDomainBytes() {
        Object ref = oBSOLETEBucketDomain_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            oBSOLETEBucketDomain_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * -1 means not yet computed and 1 means initialized; only 1 is ever stored here, because this
     * message declares no required fields.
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

    /**
     * Fields are written in field-number order (1, 2, 9, 10, 11, 14, 15, 16, 17, 18), which is why
     * bits 0x40 to 0x100 are tested before 0x10 and 0x20. writeString accepts either stored form,
     * so it never forces a conversion.
     */
    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        if (((bitField0_ & 0x00000001) != 0)) {
            GeneratedMessageV3.writeString(output, 1, volumeUuid_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            GeneratedMessageV3.writeString(output, 2, name_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            output.writeInt64(9, addReplicaDeviceId_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            output.writeInt64(10, removeReplicaDeviceId_);
        }
        if (((bitField0_ & 0x00000040) != 0)) {
            GeneratedMessageV3.writeString(output, 11, oBSOLETEBucketName_);
        }
        if (((bitField0_ & 0x00000080) != 0)) {
            GeneratedMessageV3.writeString(output, 14, oBSOLETEBucketOwner_);
        }
        if (((bitField0_ & 0x00000100) != 0)) {
            GeneratedMessageV3.writeString(output, 15, oBSOLETEBucketDomain_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            output.writeInt64(16, preferredPrimaryReplicaDeviceId_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
            output.writeBool(17, removePreferredPrimaryReplicaDevice_);
        }
        // Each list element gets its own tag 146; an empty list writes nothing.
        for (int i = 0; i < oBSOLETERemoteRegistryTarget_.size(); i++) {
            GeneratedMessageV3.writeString(output, 18, oBSOLETERemoteRegistryTarget_.getRaw(i));
        }
        // Unknown fields are written last, after all known fields.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 marks the size as not yet computed; the cached value is only valid because fields do
        // not change after construction.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            size += GeneratedMessageV3.computeStringSize(1, volumeUuid_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += GeneratedMessageV3.computeStringSize(2, name_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            // Counts the tag plus the varint; negative int64 values always take ten bytes.
            size += CodedOutputStream
                    .computeInt64Size(9, addReplicaDeviceId_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            size += CodedOutputStream
                    .computeInt64Size(10, removeReplicaDeviceId_);
        }
        if (((bitField0_ & 0x00000040) != 0)) {
            size += GeneratedMessageV3.computeStringSize(11, oBSOLETEBucketName_);
        }
        if (((bitField0_ & 0x00000080) != 0)) {
            size += GeneratedMessageV3.computeStringSize(14, oBSOLETEBucketOwner_);
        }
        if (((bitField0_ & 0x00000100) != 0)) {
            size += GeneratedMessageV3.computeStringSize(15, oBSOLETEBucketDomain_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            size += CodedOutputStream
                    .computeInt64Size(16, preferredPrimaryReplicaDeviceId_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
            size += CodedOutputStream
                    .computeBoolSize(17, removePreferredPrimaryReplicaDevice_);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < oBSOLETERemoteRegistryTarget_.size(); i++) {
                dataSize += computeStringSizeNoTag(oBSOLETERemoteRegistryTarget_.getRaw(i));
            }
            size += dataSize;
            // Tag 146 is at least 128, so it needs two varint bytes per element. Example: elements
            // "ab" and "c" give data (1+2)+(1+1)=5, plus 2*2=4 for tags, for 9 bytes.
            size += 2 * getOBSOLETERemoteRegistryTargetList().size();
        }
        // The total is cached in memoizedSize for later calls.
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Objects of another class are passed to the base-class comparison instead of returning
        // false straight away.
        if (!(obj instanceof MGMTAPI$UpdateVolumeRequest)) {
            return super.equals(obj);
        }
        MGMTAPI$UpdateVolumeRequest other = (MGMTAPI$UpdateVolumeRequest) obj;

        // Presence must match before values are compared, so an unset field and one set to its
        // default are unequal. Strings are compared after decoding, so a String and a ByteString
        // with the same UTF-8 content match.
        if (hasVolumeUuid() != other.hasVolumeUuid()) return false;
        if (hasVolumeUuid()) {
            if (!getVolumeUuid()
                    .equals(other.getVolumeUuid())) return false;
        }
        if (hasName() != other.hasName()) return false;
        if (hasName()) {
            if (!getName()
                    .equals(other.getName())) return false;
        }
        if (hasAddReplicaDeviceId() != other.hasAddReplicaDeviceId()) return false;
        if (hasAddReplicaDeviceId()) {
            if (getAddReplicaDeviceId()
                    != other.getAddReplicaDeviceId()) return false;
        }
        if (hasRemoveReplicaDeviceId() != other.hasRemoveReplicaDeviceId()) return false;
        if (hasRemoveReplicaDeviceId()) {
            if (getRemoveReplicaDeviceId()
                    != other.getRemoveReplicaDeviceId()) return false;
        }
        if (hasPreferredPrimaryReplicaDeviceId() != other.hasPreferredPrimaryReplicaDeviceId()) return false;
        if (hasPreferredPrimaryReplicaDeviceId()) {
            if (getPreferredPrimaryReplicaDeviceId()
                    != other.getPreferredPrimaryReplicaDeviceId()) return false;
        }
        if (hasRemovePreferredPrimaryReplicaDevice() != other.hasRemovePreferredPrimaryReplicaDevice()) return false;
        if (hasRemovePreferredPrimaryReplicaDevice()) {
            if (getRemovePreferredPrimaryReplicaDevice()
                    != other.getRemovePreferredPrimaryReplicaDevice()) return false;
        }
        // The repeated field is compared element by element; two empty lists are equal.
        if (!getOBSOLETERemoteRegistryTargetList()
                .equals(other.getOBSOLETERemoteRegistryTargetList())) return false;
        if (hasOBSOLETEBucketName() != other.hasOBSOLETEBucketName()) return false;
        if (hasOBSOLETEBucketName()) {
            if (!getOBSOLETEBucketName()
                    .equals(other.getOBSOLETEBucketName())) return false;
        }
        if (hasOBSOLETEBucketOwner() != other.hasOBSOLETEBucketOwner()) return false;
        if (hasOBSOLETEBucketOwner()) {
            if (!getOBSOLETEBucketOwner()
                    .equals(other.getOBSOLETEBucketOwner())) return false;
        }
        if (hasOBSOLETEBucketDomain() != other.hasOBSOLETEBucketDomain()) return false;
        if (hasOBSOLETEBucketDomain()) {
            if (!getOBSOLETEBucketDomain()
                    .equals(other.getOBSOLETEBucketDomain())) return false;
        }
        // Unknown fields take part too, so messages that differ only in unrecognized data are
        // unequal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed, so a message whose hash really is 0 is recomputed on every
        // call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 19;
        // Each present field adds its field number times 37 and then its value times 53, so the
        // same value in different fields gives a different hash.
        hash = (41 * hash) + getDescriptor().hashCode();
        if (hasVolumeUuid()) {
            hash = (37 * hash) + VOLUME_UUID_FIELD_NUMBER;
            hash = (53 * hash) + getVolumeUuid().hashCode();
        }
        if (hasName()) {
            hash = (37 * hash) + NAME_FIELD_NUMBER;
            hash = (53 * hash) + getName().hashCode();
        }
        if (hasAddReplicaDeviceId()) {
            hash = (37 * hash) + ADD_REPLICA_DEVICE_ID_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getAddReplicaDeviceId());
        }
        if (hasRemoveReplicaDeviceId()) {
            hash = (37 * hash) + REMOVE_REPLICA_DEVICE_ID_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getRemoveReplicaDeviceId());
        }
        if (hasPreferredPrimaryReplicaDeviceId()) {
            hash = (37 * hash) + PREFERRED_PRIMARY_REPLICA_DEVICE_ID_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getPreferredPrimaryReplicaDeviceId());
        }
        if (hasRemovePreferredPrimaryReplicaDevice()) {
            hash = (37 * hash) + REMOVE_PREFERRED_PRIMARY_REPLICA_DEVICE_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getRemovePreferredPrimaryReplicaDevice());
        }
        // The list counts only when it is non-empty, which agrees with equals treating all empty
        // lists as equal.
        if (getOBSOLETERemoteRegistryTargetCount() > 0) {
            hash = (37 * hash) + OBSOLETE_REMOTE_REGISTRY_TARGET_FIELD_NUMBER;
            hash = (53 * hash) + getOBSOLETERemoteRegistryTargetList().hashCode();
        }
        if (hasOBSOLETEBucketName()) {
            hash = (37 * hash) + OBSOLETE_BUCKET_NAME_FIELD_NUMBER;
            hash = (53 * hash) + getOBSOLETEBucketName().hashCode();
        }
        if (hasOBSOLETEBucketOwner()) {
            hash = (37 * hash) + OBSOLETE_BUCKET_OWNER_FIELD_NUMBER;
            hash = (53 * hash) + getOBSOLETEBucketOwner().hashCode();
        }
        if (hasOBSOLETEBucketDomain()) {
            hash = (37 * hash) + OBSOLETE_BUCKET_DOMAIN_FIELD_NUMBER;
            hash = (53 * hash) + getOBSOLETEBucketDomain().hashCode();
        }
        // Unknown fields are mixed in last, matching equals.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static MGMTAPI$UpdateVolumeRequest parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // Every parseFrom overload goes through PARSER; the parse fails if the message is not
        // initialized, but isInitialized always returns true here.
        return PARSER.parseFrom(data);
    }
    public static MGMTAPI$UpdateVolumeRequest parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MGMTAPI$UpdateVolumeRequest parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static MGMTAPI$UpdateVolumeRequest parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MGMTAPI$UpdateVolumeRequest parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static MGMTAPI$UpdateVolumeRequest parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MGMTAPI$UpdateVolumeRequest parseFrom(InputStream input)
            throws IOException {
        // parseWithIOException passes plain I/O errors from the stream through unchanged instead
        // of wrapping them.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static MGMTAPI$UpdateVolumeRequest parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static MGMTAPI$UpdateVolumeRequest parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length prefix first and parses only that many bytes, so several messages
        // can follow one another on one stream.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static MGMTAPI$UpdateVolumeRequest parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static MGMTAPI$UpdateVolumeRequest parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static MGMTAPI$UpdateVolumeRequest parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public MGMTAPI$UpdateVolumeRequest$Builder newBuilderForType() { return newBuilder(); }
    public static MGMTAPI$UpdateVolumeRequest$Builder newBuilder() {
        // Starts from the default instance, whose toBuilder returns an empty builder.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static MGMTAPI$UpdateVolumeRequest$Builder newBuilder(MGMTAPI$UpdateVolumeRequest prototype) {
        // Copies into the new builder only the fields that are set in prototype.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public MGMTAPI$UpdateVolumeRequest$Builder toBuilder() {
        // Merging the default instance would copy nothing, so it gets a plain new builder.
        return this == DEFAULT_INSTANCE
                ? new MGMTAPI$UpdateVolumeRequest$Builder() : new MGMTAPI$UpdateVolumeRequest$Builder().mergeFrom(this);
    }

    @Override
    protected MGMTAPI$UpdateVolumeRequest$Builder newBuilderForType(
            BuilderParent parent) {
        // The parent is handed to the builder so a builder nested in another message's builder can
        // tell the outer one about changes.
        MGMTAPI$UpdateVolumeRequest$Builder builder = new MGMTAPI$UpdateVolumeRequest$Builder(parent);
        return builder;
    }

    // @@protoc_insertion_point(class_scope:peldavik.json.UpdateVolumeRequest)
    private static final MGMTAPI$UpdateVolumeRequest DEFAULT_INSTANCE;
    static {
        // Built once when the class loads, with all fields unset; shared by newBuilder,
        // getDefaultInstance and getDefaultInstanceForType.
        DEFAULT_INSTANCE = new MGMTAPI$UpdateVolumeRequest();
    }

    public static MGMTAPI$UpdateVolumeRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static final Parser<MGMTAPI$UpdateVolumeRequest>
            PARSER = new AbstractParser<MGMTAPI$UpdateVolumeRequest>() {
        @Override
        public MGMTAPI$UpdateVolumeRequest parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Every parse goes through the stream constructor; AbstractParser's parseFrom methods
            // wrap this call and add the initialization check.
            return new MGMTAPI$UpdateVolumeRequest(input, extensionRegistry);
        }
    };

    public static Parser<MGMTAPI$UpdateVolumeRequest> parser() {
        // The same single PARSER instance is returned by parser() and getParserForType().
        return PARSER;
    }

    @Override
    public Parser<MGMTAPI$UpdateVolumeRequest> getParserForType() {
        return PARSER;
    }

    @Override
    public MGMTAPI$UpdateVolumeRequest getDefaultInstanceForType() {
        // Returns the shared default instance, the same object getDefaultInstance returns.
        return DEFAULT_INSTANCE;
    }

}
