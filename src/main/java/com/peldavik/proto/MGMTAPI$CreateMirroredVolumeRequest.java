/*
 * Holds a request with four optional text fields and one repeated text field, and converts it to
 * and from the protobuf wire format. The stream-parsing constructor records each field it reads in
 * bitField0_ and keeps text as raw ByteString until a getter decodes it. writeTo and
 * getSerializedSize then walk the same presence bits in field-number order. Field values do not
 * change once an instance exists, so new values come through the companion builder, which starts
 * from the shared empty DEFAULT_INSTANCE. Serialized size and hash code are cached after their
 * first computation.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code peldavik.json.CreateMirroredVolumeRequest}
 */
public final class MGMTAPI$CreateMirroredVolumeRequest extends
        com.google.protobuf.GeneratedMessageV3 implements
                MGMTAPI$CreateMirroredVolumeRequestOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use CreateMirroredVolumeRequest.newBuilder() to construct.
    MGMTAPI$CreateMirroredVolumeRequest(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Every string starts as "" and the list as the shared empty list, while bitField0_ stays
     * zero, so every has* method reports false until parsing or a builder sets a field.
     */
    private MGMTAPI$CreateMirroredVolumeRequest() {
        localVolumeName_ = "";
        localTenantId_ = "";
        remoteVolumeUuid_ = "";
        oBSOLETERemoteRegistryTarget_ = com.google.protobuf.LazyStringArrayList.EMPTY;
        externalStorageLocationUuid_ = "";
    }

    @Override
    @SuppressWarnings({ "unused" })
    protected Object newInstance(UnusedPrivateParameter unused) {
        // Gives the runtime a fresh empty message rather than the shared DEFAULT_INSTANCE, whose
        // fields must stay untouched.
        return new MGMTAPI$CreateMirroredVolumeRequest();
    }

    @Override
    public final com.google.protobuf.UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads tags until end of input or an end-group tag. Each known field is stored and its
     * presence bit set, and anything else goes into unknownFields. A null registry is rejected up
     * front, before any byte is read.
     */
    MGMTAPI$CreateMirroredVolumeRequest(CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Tracks only whether this parse has replaced the shared empty list with a private
        // growable one; it is a separate variable from the presence bits in bitField0_.
        int mutable_bitField0_ = 0;
        com.google.protobuf.UnknownFieldSet.Builder unknownFields
                = com.google.protobuf.UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at end of input; otherwise the tag is the field number shifted
                // left by 3, ORed with the wire type.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // 10 is (1 << 3) | 2, field 1 as a length-delimited value. The bytes are kept
                    // undecoded, so invalid UTF-8 does not fail the parse.
                    case 10: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000001;
                        localVolumeName_ = bs;
                        break;
                    }
                    // 26 is (3 << 3) | 2. There is no case for field 2, so such an entry falls to
                    // the default branch and is kept as an unknown field.
                    case 26: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000002;
                        localTenantId_ = bs;
                        break;
                    }
                    case 34: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000004;
                        remoteVolumeUuid_ = bs;
                        break;
                    }
                    case 42: {
                        ByteString bs = input.readBytes();
                        // The first field-5 entry swaps the shared empty list for a new list;
                        // later entries append, so repeated tags accumulate in wire order.
                        if (!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
                            oBSOLETERemoteRegistryTarget_ = new com.google.protobuf.LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000008;
                        }
                        oBSOLETERemoteRegistryTarget_.add(bs);
                        break;
                    }
                    case 50: {
                        ByteString bs = input.readBytes();
                        // Field 6 takes presence bit 0x8 of bitField0_; the repeated field has no
                        // presence bit at all.
                        bitField0_ |= 0x00000008;
                        externalStorageLocationUuid_ = bs;
                        break;
                    }
                    default: {
                        // parseUnknownField returns false for an end-group tag, which ends the
                        // loop. Otherwise the field is saved so writeTo can emit it again
                        // unchanged.
                        if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partially filled message, so callers can see what was read before the
            // error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // Runs even when parsing fails, so a partial message still has a read-only list and
            // built unknown fields.
            if (((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
                oBSOLETERemoteRegistryTarget_ = oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
        return MGMTAPI.internal_static_peldavik_json_CreateMirroredVolumeRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
            internalGetFieldAccessorTable() {
        return MGMTAPI.internal_static_peldavik_json_CreateMirroredVolumeRequest_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        MGMTAPI$CreateMirroredVolumeRequest.class, MGMTAPI$CreateMirroredVolumeRequest$Builder.class);
    }

    /**
     * Presence bits: 0x1 local_volume_name, 0x2 local_tenant_id, 0x4 remote_volume_uuid, 0x8
     * external_storage_location_uuid.
     */
    int bitField0_;
    public static final int LOCAL_VOLUME_NAME_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString. Being volatile, the form cached by a getter is
     * visible to other threads reading the same message.
     */
    volatile Object localVolumeName_;
    /**
     * <code>optional string local_volume_name = 1;</code>
     * @return Whether the localVolumeName field is set.
     */
    @Override
    public boolean hasLocalVolumeName() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>optional string local_volume_name = 1;</code>
     * @return The localVolumeName.
     */
    @Override
    public String getLocalVolumeName() {
        // Decodes stored bytes on first call. The decoded String is cached only when the bytes are
        // valid UTF-8; invalid bytes stay as they were, so they serialize back unchanged and are
        // decoded again on each call.
        Object ref = localVolumeName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                localVolumeName_ = s;
            }
            return s;
        }
    }
    /**
     * <code>optional string local_volume_name = 1;</code>
     * @return The bytes for localVolumeName.
     */
    @Override
    public ByteString
            getLocalVolumeNameBytes() {
        // Encodes a stored String once and caches the ByteString in its place. Either form
        // serializes to the same bytes.
        Object ref = localVolumeName_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8(
                            (String) ref);
            localVolumeName_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field number 3; number 2 is not used by this message.
     */
    public static final int LOCAL_TENANT_ID_FIELD_NUMBER = 3;
    volatile Object localTenantId_;
    /**
     * <code>optional string local_tenant_id = 3;</code>
     * @return Whether the localTenantId field is set.
     */
    @Override
    public boolean hasLocalTenantId() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>optional string local_tenant_id = 3;</code>
     * @return The localTenantId.
     */
    @Override
    public String getLocalTenantId() {
        Object ref = localTenantId_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                localTenantId_ = s;
            }
            return s;
        }
    }
    /**
     * <code>optional string local_tenant_id = 3;</code>
     * @return The bytes for localTenantId.
     */
    @Override
    public ByteString
            getLocalTenantIdBytes() {
        Object ref = localTenantId_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8(
                            (String) ref);
            localTenantId_ = b;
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
        return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * <code>optional string remote_volume_uuid = 4;</code>
     * @return The remoteVolumeUuid.
     */
    @Override
    public String getRemoteVolumeUuid() {
        Object ref = remoteVolumeUuid_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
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
        Object ref = remoteVolumeUuid_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8(
                            (String) ref);
            remoteVolumeUuid_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int OBSOLETE_REMOTE_REGISTRY_TARGET_FIELD_NUMBER = 5;
    /**
     * Entries may be stored as String or ByteString; getRaw hands out the stored form without
     * converting it.
     */
    com.google.protobuf.LazyStringList oBSOLETERemoteRegistryTarget_;
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 5;</code>
     * @return A list containing the oBSOLETERemoteRegistryTarget.
     */
    @Override
    public com.google.protobuf.ProtocolStringList
            getOBSOLETERemoteRegistryTargetList() {
        // Returns the internal list itself: the read-only view after parsing, or the shared empty
        // list when nothing was read.
        return oBSOLETERemoteRegistryTarget_;
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 5;</code>
     * @return The count of oBSOLETERemoteRegistryTarget.
     */
    @Override
    public int getOBSOLETERemoteRegistryTargetCount() {
        return oBSOLETERemoteRegistryTarget_.size();
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 5;</code>
     * @param index The index of the element to return.
     * @return The oBSOLETERemoteRegistryTarget at the given index.
     */
    @Override
    public String getOBSOLETERemoteRegistryTarget(
            int index) {
        // An index outside 0 to count minus 1 throws from the list.
        return oBSOLETERemoteRegistryTarget_.get(index);
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 5;</code>
     * @param index The index of the value to return.
     * @return The bytes of the oBSOLETERemoteRegistryTarget at the given index.
     */
    @Override
    public ByteString
            getOBSOLETERemoteRegistryTargetBytes(int index) {
        return oBSOLETERemoteRegistryTarget_.getByteString(index);
    }

    public static final int EXTERNAL_STORAGE_LOCATION_UUID_FIELD_NUMBER = 6;
    volatile Object externalStorageLocationUuid_;
    /**
     * <code>optional string external_storage_location_uuid = 6;</code>
     * @return Whether the externalStorageLocationUuid field is set.
     */
    @Override
    public boolean hasExternalStorageLocationUuid() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    /**
     * <code>optional string external_storage_location_uuid = 6;</code>
     * @return The externalStorageLocationUuid.
     */
    @Override
    public String getExternalStorageLocationUuid() {
        Object ref = externalStorageLocationUuid_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                externalStorageLocationUuid_ = s;
            }
            return s;
        }
    }
    /**
     * <code>optional string external_storage_location_uuid = 6;</code>
     * @return The bytes for externalStorageLocationUuid.
     */
    @Override
    public ByteString
            getExternalStorageLocationUuidBytes() {
        Object ref = externalStorageLocationUuid_;
        if (ref instanceof String) {
            ByteString b = 
                    ByteString.copyFromUtf8(
                            (String) ref);
            externalStorageLocationUuid_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * -1 means not yet computed, 0 means false, 1 means true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // No field is required, so the check can only succeed; the result is cached as 1.
        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes fields in number order, then unknown fields. A singular field is written only when
     * its presence bit is set, even if its value is the default "".
     */
    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            com.google.protobuf.GeneratedMessageV3.writeString(output, 1, localVolumeName_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            com.google.protobuf.GeneratedMessageV3.writeString(output, 3, localTenantId_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            com.google.protobuf.GeneratedMessageV3.writeString(output, 4, remoteVolumeUuid_);
        }
        // Every list entry, empty strings included, is written with its own tag 5, in list order.
        for (int i = 0; i < oBSOLETERemoteRegistryTarget_.size(); i++) {
            com.google.protobuf.GeneratedMessageV3.writeString(output, 5, oBSOLETERemoteRegistryTarget_.getRaw(i));
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            com.google.protobuf.GeneratedMessageV3.writeString(output, 6, externalStorageLocationUuid_);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize of -1 means not yet computed; caching holds because field values never
        // change after construction.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            size += com.google.protobuf.GeneratedMessageV3.computeStringSize(1, localVolumeName_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += com.google.protobuf.GeneratedMessageV3.computeStringSize(3, localTenantId_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            size += com.google.protobuf.GeneratedMessageV3.computeStringSize(4, remoteVolumeUuid_);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < oBSOLETERemoteRegistryTarget_.size(); i++) {
                // computeStringSizeNoTag counts the varint length prefix plus the UTF-8 bytes.
                dataSize += computeStringSizeNoTag(oBSOLETERemoteRegistryTarget_.getRaw(i));
            }
            size += dataSize;
            // Tag 42 fits in one byte, so each entry adds exactly one tag byte. For entries "ab"
            // and "", data is 3 + 1 = 4, plus 2 tag bytes, giving 6.
            size += 1 * getOBSOLETERemoteRegistryTargetList().size();
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            size += com.google.protobuf.GeneratedMessageV3.computeStringSize(6, externalStorageLocationUuid_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    /**
     * Compares presence before values, so a field set to "" differs from an unset field. The lists
     * and the unknown fields are always compared.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MGMTAPI$CreateMirroredVolumeRequest)) {
            // Any other type is handed to the superclass comparison.
            return super.equals(obj);
        }
        MGMTAPI$CreateMirroredVolumeRequest other = (MGMTAPI$CreateMirroredVolumeRequest) obj;

        if (hasLocalVolumeName() != other.hasLocalVolumeName()) return false;
        if (hasLocalVolumeName()) {
            if (!getLocalVolumeName()
                    .equals(other.getLocalVolumeName())) return false;
        }
        if (hasLocalTenantId() != other.hasLocalTenantId()) return false;
        if (hasLocalTenantId()) {
            if (!getLocalTenantId()
                    .equals(other.getLocalTenantId())) return false;
        }
        if (hasRemoteVolumeUuid() != other.hasRemoteVolumeUuid()) return false;
        if (hasRemoteVolumeUuid()) {
            if (!getRemoteVolumeUuid()
                    .equals(other.getRemoteVolumeUuid())) return false;
        }
        if (!getOBSOLETERemoteRegistryTargetList()
                .equals(other.getOBSOLETERemoteRegistryTargetList())) return false;
        if (hasExternalStorageLocationUuid() != other.hasExternalStorageLocationUuid()) return false;
        if (hasExternalStorageLocationUuid()) {
            if (!getExternalStorageLocationUuid()
                    .equals(other.getExternalStorageLocationUuid())) return false;
        }
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed, so a hash that really comes out as 0 is recomputed on each
        // call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Each present field mixes in its number and then its value, so the same text in two
        // different fields gives different hashes. An empty list adds nothing, just like an unset
        // list.
        int hash = 19;
        hash = (41 * hash) + getDescriptor().hashCode();
        if (hasLocalVolumeName()) {
            hash = (37 * hash) + LOCAL_VOLUME_NAME_FIELD_NUMBER;
            hash = (53 * hash) + getLocalVolumeName().hashCode();
        }
        if (hasLocalTenantId()) {
            hash = (37 * hash) + LOCAL_TENANT_ID_FIELD_NUMBER;
            hash = (53 * hash) + getLocalTenantId().hashCode();
        }
        if (hasRemoteVolumeUuid()) {
            hash = (37 * hash) + REMOTE_VOLUME_UUID_FIELD_NUMBER;
            hash = (53 * hash) + getRemoteVolumeUuid().hashCode();
        }
        if (getOBSOLETERemoteRegistryTargetCount() > 0) {
            hash = (37 * hash) + OBSOLETE_REMOTE_REGISTRY_TARGET_FIELD_NUMBER;
            hash = (53 * hash) + getOBSOLETERemoteRegistryTargetList().hashCode();
        }
        if (hasExternalStorageLocationUuid()) {
            hash = (37 * hash) + EXTERNAL_STORAGE_LOCATION_UUID_FIELD_NUMBER;
            hash = (53 * hash) + getExternalStorageLocationUuid().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload goes through PARSER. The cast is needed because PARSER is declared
     * with the raw Parser type.
     */
    public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$CreateMirroredVolumeRequest) PARSER.parseFrom(data);
    }
    public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
            ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$CreateMirroredVolumeRequest) PARSER.parseFrom(data, extensionRegistry);
    }
    public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$CreateMirroredVolumeRequest) PARSER.parseFrom(data);
    }
    public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
            ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$CreateMirroredVolumeRequest) PARSER.parseFrom(data, extensionRegistry);
    }
    public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$CreateMirroredVolumeRequest) PARSER.parseFrom(data);
    }
    public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$CreateMirroredVolumeRequest) PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream overloads go through parseWithIOException, so read failures reach the caller as
     * IOException.
     */
    public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(InputStream input)
            throws IOException {
        return (MGMTAPI$CreateMirroredVolumeRequest) com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return (MGMTAPI$CreateMirroredVolumeRequest) com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length first and then exactly that many bytes, which lets several messages
     * sit back to back in one stream.
     */
    public static MGMTAPI$CreateMirroredVolumeRequest parseDelimitedFrom(InputStream input)
            throws IOException {
        return (MGMTAPI$CreateMirroredVolumeRequest) com.google.protobuf.GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static MGMTAPI$CreateMirroredVolumeRequest parseDelimitedFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return (MGMTAPI$CreateMirroredVolumeRequest) com.google.protobuf.GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
            CodedInputStream input)
            throws IOException {
        return (MGMTAPI$CreateMirroredVolumeRequest) com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
            CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return (MGMTAPI$CreateMirroredVolumeRequest) com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public MGMTAPI$CreateMirroredVolumeRequest$Builder newBuilderForType() {
        return newBuilder();
    }
    /**
     * Builders start from the empty default instance, so unset fields read as "" and the list is
     * empty.
     */
    public static MGMTAPI$CreateMirroredVolumeRequest$Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static MGMTAPI$CreateMirroredVolumeRequest$Builder newBuilder(MGMTAPI$CreateMirroredVolumeRequest prototype) {
        // The new builder begins empty and then takes the prototype's contents through mergeFrom.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public MGMTAPI$CreateMirroredVolumeRequest$Builder toBuilder() {
        // The default instance has nothing to copy, so the merge step is skipped for it.
        return this == DEFAULT_INSTANCE
                ? new MGMTAPI$CreateMirroredVolumeRequest$Builder() : new MGMTAPI$CreateMirroredVolumeRequest$Builder().mergeFrom(this);
    }

    @Override
    protected MGMTAPI$CreateMirroredVolumeRequest$Builder newBuilderForType(
            BuilderParent parent) {
        // The builder is tied to the given parent, for when this message is edited as part of an
        // enclosing builder.
        MGMTAPI$CreateMirroredVolumeRequest$Builder builder = new MGMTAPI$CreateMirroredVolumeRequest$Builder(parent);
        return builder;
    }

    /**
     * Shared empty instance returned by getDefaultInstance and used as the base for every new
     * builder.
     */
    private static final MGMTAPI$CreateMirroredVolumeRequest DEFAULT_INSTANCE;
    static {
        // Built once when the class loads, through the private constructor, so all its fields are
        // empty and unset.
        DEFAULT_INSTANCE = new MGMTAPI$CreateMirroredVolumeRequest();
    }

    public static MGMTAPI$CreateMirroredVolumeRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * One shared parser instance, used by every static parse method and returned by parser() and
     * getParserForType().
     */
    public static final Parser
            PARSER = new CreateMirroredVolumeRequestParser();

    public static Parser parser() {
        return PARSER;
    }

    @Override
    public Parser getParserForType() {
        return PARSER;
    }

    @Override
    public MGMTAPI$CreateMirroredVolumeRequest getDefaultInstanceForType() {
        // Same shared empty instance as getDefaultInstance, reached through an existing message.
        return DEFAULT_INSTANCE;
    }

}
