package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code peldavik.dir.db.AsyncReplicationSource}
 */
public final class DIRDATAMODEL$AsyncReplicationSource extends
        GeneratedMessageV3 implements
        DIRDATAMODEL$AsyncReplicationSourceOrBuilder {
private static final long serialVersionUID = 0L;
    // Use DIRDATAMODEL$AsyncReplicationSource.newBuilder() to construct.
    DIRDATAMODEL$AsyncReplicationSource(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    /**
     * Sets the empty defaults that both the default instance and the parsing constructor start
     * from: no registry targets, and empty strings for both UUIDs with neither presence bit set.
     */
    private DIRDATAMODEL$AsyncReplicationSource() {
        remoteRegistryTarget_ = com.google.protobuf.LazyStringArrayList.EMPTY;
        externalStorageLocationUuid_ = "";
        remoteVolumeUuid_ = "";
    }

    /**
     * Hands back a new message with the same empty defaults as the private constructor, not a copy
     * of this one.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new DIRDATAMODEL$AsyncReplicationSource();
    }

    /**
     * Holds every field read during parsing whose tag was not 10, 18 or 26, so writeTo can emit it
     * again unchanged.
     */
    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return this.unknownFields;
    }
    /**
     * Reads fields in wire order until tag 0 (end of input) or an end-group tag. Repeated fields
     * append, while a later occurrence of a singular field replaces the earlier one.
     */
    DIRDATAMODEL$AsyncReplicationSource(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // A null registry fails at once, before anything is read from the stream.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Local flag, separate from bitField0_: bit 0x1 records that the target list has been
        // swapped for a fresh mutable list, so the shared empty list is never appended to.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    // Tag 0 means readTag found no more input, which ends a normal parse.
                    case 0:
                        done = true;
                        break;
                    // Tag 10 is field 1 with length-delimited wire type (1 << 3 | 2). Bytes are
                    // stored raw, and UTF-8 decoding is deferred to the getters.
                    case 10: {
                        ByteString bs = input.readBytes();
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            remoteRegistryTarget_ = new com.google.protobuf.LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        remoteRegistryTarget_.add(bs);
                        break;
                    }
                    // Tag 18 is field 2, but it sets presence bit 0x2. Bits follow the declaration
                    // order in the message, not the field numbers.
                    case 18: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000002;
                        remoteVolumeUuid_ = bs;
                        break;
                    }
                    // Tag 26 is field 3 and sets presence bit 0x1. Each new occurrence replaces
                    // the previous value.
                    case 26: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000001;
                        externalStorageLocationUuid_ = bs;
                        break;
                    }
                    // Unrecognised tags are kept in the unknown field set; a false return means an
                    // end-group tag, which stops the loop.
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
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                remoteRegistryTarget_ = remoteRegistryTarget_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    /**
     * Returns the descriptor held by DIRDATAMODEL, which the hashCode below mixes in first.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return DIRDATAMODEL.internal_static_peldavik_dir_db_AsyncReplicationSource_descriptor;
    }

    /**
     * Binds reflection accessors to this class and its builder class;
     * ensureFieldAccessorsInitialized sets them up on first use.
     */
    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return DIRDATAMODEL.internal_static_peldavik_dir_db_AsyncReplicationSource_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        DIRDATAMODEL$AsyncReplicationSource.class, DIRDATAMODEL$AsyncReplicationSource$Builder.class);
    }

    /**
     * Presence bits for the two optional strings: 0x1 for external_storage_location_uuid, 0x2 for
     * remote_volume_uuid. The repeated field has no bit and counts as present when it is
     * non-empty.
     */
    int bitField0_;
    public static final int REMOTE_REGISTRY_TARGET_FIELD_NUMBER = 1;
    /**
     * After parsing this is an unmodifiable view. In the default instance it is the shared empty
     * list.
     */
    com.google.protobuf.LazyStringList remoteRegistryTarget_;
    /**
     * repeated string remote_registry_target = 1;
     * @return A list containing the remoteRegistryTarget.
     */
    public com.google.protobuf.ProtocolStringList
        getRemoteRegistryTargetList() {
        // Returns the stored list itself, so callers see the same object the message uses.
        return remoteRegistryTarget_;
    }
    /**
     * repeated string remote_registry_target = 1;
     * @return The count of remoteRegistryTarget.
     */
    public int getRemoteRegistryTargetCount() {
        return remoteRegistryTarget_.size();
    }
    /**
     * repeated string remote_registry_target = 1;
     * @param index The index of the element to return.
     * @return The remoteRegistryTarget at the given index.
     */
    public String getRemoteRegistryTarget(int index) {
        // Throws IndexOutOfBoundsException when the index is outside 0 to count minus one.
        return remoteRegistryTarget_.get(index);
    }
    /**
     * repeated string remote_registry_target = 1;
     * @param index The index of the value to return.
     * @return The bytes of the remoteRegistryTarget at the given index.
     */
    public com.google.protobuf.ByteString
        getRemoteRegistryTargetBytes(int index) {
        return remoteRegistryTarget_.getByteString(index);
    }

    public static final int EXTERNAL_STORAGE_LOCATION_UUID_FIELD_NUMBER = 3;
    /**
     * Holds either a String or a ByteString. Parsing stores bytes, and each getter may replace the
     * held form with the converted one; volatile makes that swap visible to other threads.
     */
    @SuppressWarnings("serial")
    volatile Object externalStorageLocationUuid_;
    /**
     * optional string external_storage_location_uuid = 3;
     * @return Whether the externalStorageLocationUuid field is set.
     */
    public boolean hasExternalStorageLocationUuid() {
        return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * optional string external_storage_location_uuid = 3;
     * @return The externalStorageLocationUuid.
     */
    public String getExternalStorageLocationUuid() {
        // Decodes held bytes on each call but caches the String only when the bytes are valid
        // UTF-8. Otherwise the raw bytes stay held, so writeTo and the bytes getter keep the exact
        // input.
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
     * optional string external_storage_location_uuid = 3;
     * @return The bytes for externalStorageLocationUuid.
     */
    public ByteString
        getExternalStorageLocationUuidBytes() {
        // Mirrors the String getter: it encodes once and then holds the ByteString, so the next
        // String read decodes again.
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

    public static final int REMOTE_VOLUME_UUID_FIELD_NUMBER = 2;
    @SuppressWarnings("serial")
    volatile Object remoteVolumeUuid_;
    /**
     * optional string remote_volume_uuid = 2;
     * @return Whether the remoteVolumeUuid field is set.
     */
    public boolean hasRemoteVolumeUuid() {
        return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * optional string remote_volume_uuid = 2;
     * @return The remoteVolumeUuid.
     */
    public String getRemoteVolumeUuid() {
        // Same caching rule as getExternalStorageLocationUuid: a String is cached only for valid
        // UTF-8.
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
     * optional string remote_volume_uuid = 2;
     * @return The bytes for remoteVolumeUuid.
     */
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

    /**
     * -1 means not yet checked, 1 means initialized, and 0 means not initialized.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // The message has no required fields, so the first call stores 1 and every later call
        // returns true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                            throws IOException {
        // Fields are written in ascending field number (1, then 2, then 3), then the unknown
        // fields. getRaw passes whichever form is held, so no decoding happens here.
        for (int i = 0; i < remoteRegistryTarget_.size(); i++) {
            GeneratedMessageV3.writeString(output, 1, remoteRegistryTarget_.getRaw(i));
        }
        // Only fields whose presence bit is set are written. Setting an empty string still emits
        // its tag, while an unset field emits nothing.
        if (((bitField0_ & 0x00000002) != 0)) {
            GeneratedMessageV3.writeString(output, 2, remoteVolumeUuid_);
        }
        if (((bitField0_ & 0x00000001) != 0)) {
            GeneratedMessageV3.writeString(output, 3, externalStorageLocationUuid_);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // The result is cached in memoizedSize, where -1 means not yet computed.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        {
            int dataSize = 0;
            for (int i = 0; i < remoteRegistryTarget_.size(); i++) {
                dataSize += computeStringSizeNoTag(remoteRegistryTarget_.getRaw(i));
            }
            size += dataSize;
            // Each element carries a one-byte tag (10 fits in one varint byte). For the targets
            // "ab" and "c": data is (1 + 2) + (1 + 1) = 5, plus 2 tag bytes, giving 7.
            size += 1 * getRemoteRegistryTargetList().size();
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += GeneratedMessageV3.computeStringSize(2, remoteVolumeUuid_);
        }
        if (((bitField0_ & 0x00000001) != 0)) {
            size += GeneratedMessageV3.computeStringSize(3, externalStorageLocationUuid_);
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
        // Anything that is not this message type is left to the superclass comparison.
        if (!(obj instanceof DIRDATAMODEL$AsyncReplicationSource)) {
            return super.equals(obj);
        }
        DIRDATAMODEL$AsyncReplicationSource other = (DIRDATAMODEL$AsyncReplicationSource) obj;

        // The repeated field is compared element by element in order, so the same targets in a
        // different order make the messages unequal.
        if (!getRemoteRegistryTargetList()
                .equals(other.getRemoteRegistryTargetList())) return false;
        // Presence is compared before value, so an unset field and a field set to "" are
        // different.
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
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed. A hash that really comes out as 0 is therefore computed again
        // on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 19;
        hash = (41 * hash) + getDescriptor().hashCode();
        // Each present field contributes its field number and then its value, so equal values in
        // different fields hash differently. An empty list contributes nothing, matching its
        // absence from the encoding.
        if (getRemoteRegistryTargetCount() > 0) {
            hash = (37 * hash) + REMOTE_REGISTRY_TARGET_FIELD_NUMBER;
            hash = (53 * hash) + getRemoteRegistryTargetList().hashCode();
        }
        if (hasExternalStorageLocationUuid()) {
            hash = (37 * hash) + EXTERNAL_STORAGE_LOCATION_UUID_FIELD_NUMBER;
            hash = (53 * hash) + getExternalStorageLocationUuid().hashCode();
        }
        if (hasRemoteVolumeUuid()) {
            hash = (37 * hash) + REMOTE_VOLUME_UUID_FIELD_NUMBER;
            hash = (53 * hash) + getRemoteVolumeUuid().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each parseFrom overload delegates to the shared PARSER. The InputStream and CodedInputStream
     * forms go through parseWithIOException, so they also declare IOException.
     */
    public static DIRDATAMODEL$AsyncReplicationSource parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static DIRDATAMODEL$AsyncReplicationSource parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static DIRDATAMODEL$AsyncReplicationSource parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static DIRDATAMODEL$AsyncReplicationSource parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static DIRDATAMODEL$AsyncReplicationSource parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static DIRDATAMODEL$AsyncReplicationSource parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static DIRDATAMODEL$AsyncReplicationSource parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static DIRDATAMODEL$AsyncReplicationSource parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Expects a varint length prefix before the message bytes, which allows several messages to be
     * read one after another from one stream.
     */
    public static DIRDATAMODEL$AsyncReplicationSource parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    public static DIRDATAMODEL$AsyncReplicationSource parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static DIRDATAMODEL$AsyncReplicationSource parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static DIRDATAMODEL$AsyncReplicationSource parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public DIRDATAMODEL$AsyncReplicationSource$Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts from the empty default, and toBuilder then skips the merge step.
     */
    public static DIRDATAMODEL$AsyncReplicationSource$Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * The builder starts empty, and the prototype's set fields, targets and unknown fields are
     * then merged in.
     */
    public static DIRDATAMODEL$AsyncReplicationSource$Builder newBuilder(DIRDATAMODEL$AsyncReplicationSource prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * For the default instance, a plain new builder already equals it, so the merge is skipped.
     */
    @Override
    public DIRDATAMODEL$AsyncReplicationSource$Builder toBuilder() {
        return this == DEFAULT_INSTANCE
                ? new DIRDATAMODEL$AsyncReplicationSource$Builder() : new DIRDATAMODEL$AsyncReplicationSource$Builder().mergeFrom(this);
    }

    /**
     * Used when this message is nested in a parent builder; the parent is passed on for change
     * notification.
     */
    @Override
    protected DIRDATAMODEL$AsyncReplicationSource$Builder newBuilderForType(
            BuilderParent parent) {
        DIRDATAMODEL$AsyncReplicationSource$Builder builder = new DIRDATAMODEL$AsyncReplicationSource$Builder(parent);
        return builder;
    }

    /**
     * Built once in the static block using the private constructor. It is returned by
     * getDefaultInstance and is the base for newBuilder.
     */
    private static final DIRDATAMODEL$AsyncReplicationSource DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new DIRDATAMODEL$AsyncReplicationSource();
    }

    public static DIRDATAMODEL$AsyncReplicationSource getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * One parser instance shared by every parseFrom overload and by both parser accessors below.
     */
    public static final Parser<DIRDATAMODEL$AsyncReplicationSource>
            PARSER = new dq();

    public static Parser<DIRDATAMODEL$AsyncReplicationSource> parser() {
        return PARSER;
    }

    @Override
    public Parser<DIRDATAMODEL$AsyncReplicationSource> getParserForType() {
        return PARSER;
    }

    @Override
    public DIRDATAMODEL$AsyncReplicationSource getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
