/*
 * Holds an immutable protocol buffer message with one repeated string field (number 1) and two
 * optional string fields (numbers 2 and 3), and converts it to and from the wire format. The
 * stream constructor fills the fields and records which optional ones were seen in bitField0_, and
 * the static parseFrom and parseDelimitedFrom variants delegate to PARSER. The has-methods,
 * writeTo, getSerializedSize, equals and hashCode all read the same presence bits, so an optional
 * field counts as present only when its bit is set. Each optional string is held as either a
 * String or a ByteString and is swapped lazily to whichever form a getter last produced.
 * Serialized size and hash code are memoized after their first computation.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.Descriptor;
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

public final class MGMTAPI$AsyncReplicationSource
        extends GeneratedMessageV3 implements
                MGMTAPI$AsyncReplicationSourceOrBuilder {
    private static final long serialVersionUID = 0L;
    /**
     * Presence bits: 0x1 marks external_storage_location_uuid (field 3) and 0x2 marks
     * remote_volume_uuid (field 2), so the bit order does not follow the field numbers.
     */
    int bitField0_;

    MGMTAPI$AsyncReplicationSource(GeneratedMessageV3.Builder builder) {
        super(builder);
    }

    /**
     * Default state has an empty repeated list and both optional strings empty with presence bits
     * clear. The shared EMPTY list is immutable, which is why parsing swaps in a fresh list before
     * adding.
     */
    private MGMTAPI$AsyncReplicationSource() {
        oBSOLETERemoteRegistryTarget_ = LazyStringArrayList.EMPTY;
        externalStorageLocationUuid_ = "";
        remoteVolumeUuid_ = "";
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new MGMTAPI$AsyncReplicationSource();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return this.unknownFields;
    }
    /**
     * Reads fields tag by tag until end of input (tag 0) or an end-group tag. A null registry is
     * rejected up front with NullPointerException.
     */
    MGMTAPI$AsyncReplicationSource(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Local flag, separate from bitField0_, that records whether the repeated list has been
        // replaced by a private mutable list during this parse.
        int mutable_bitField0_memo = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A tag is the field number shifted left three bits combined with the wire type.
                // All three known fields use wire type 2 (length-delimited), giving 10, 18 and 26
                // for fields 1, 2 and 3.
                final int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    case 10: {
                        ByteString bs = input.readBytes();
                        // On the first element, replace the shared immutable EMPTY list with a
                        // fresh one so the shared empty list is never mutated. Later elements
                        // append, so repeated entries accumulate in stream order.
                        if (!((mutable_bitField0_memo & 0x00000001) != 0)) {
                            oBSOLETERemoteRegistryTarget_ = new LazyStringArrayList();
                            mutable_bitField0_memo |= 0x00000001;
                        }
                        oBSOLETERemoteRegistryTarget_.add(bs);
                        break;
                    }
                    case 18: {
                        ByteString bs = input.readBytes();
                        // Field 2 sets bit 0x2. The raw bytes are stored without a UTF-8 check and
                        // decoded only when a getter asks. If the field appears twice, the later
                        // value overwrites the earlier one.
                        bitField0_ |= 0x00000002;
                        remoteVolumeUuid_ = bs;
                        break;
                    }
                    case 26: {
                        ByteString bs = input.readBytes();
                        // Field 3 sets bit 0x1, which is the bit hasExternalStorageLocationUuid
                        // tests.
                        bitField0_ |= 0x00000001;
                        externalStorageLocationUuid_ = bs;
                        break;
                    }
                    default: {
                        // Unrecognized fields are kept in unknownFields so that writeTo emits them
                        // again on reserialization.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true; // was an endgroup tag
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly built message so callers can inspect what was read before the
            // failure.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Plain I/O failures are wrapped so that every parse error surfaces as
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure alike, so even a partly parsed message exposes an
            // unmodifiable list and built unknown fields.
            if (((mutable_bitField0_memo & 0x00000001) != 0)) {
                oBSOLETERemoteRegistryTarget_ = oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptor
    getDescriptor() {
        return MGMTAPI.internal_static_peldavik_json_AsyncReplicationSource_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return MGMTAPI.internal_static_peldavik_json_AsyncReplicationSource_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        MGMTAPI$AsyncReplicationSource.class, MGMTAPI$AsyncReplicationSource$Builder.class);
    }

    public static final int OBSOLETE_REMOTE_REGISTRY_TARGET_FIELD_NUMBER = 1;
    /**
     * Starts as the shared empty list and after parsing is an unmodifiable view, so callers cannot
     * change it through the list getter that returns it directly.
     */
    LazyStringList oBSOLETERemoteRegistryTarget_;
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 1;</code>
     * @return A list containing the oBSOLETERemoteRegistryTarget.
     */
    public ProtocolStringList
            getOBSOLETERemoteRegistryTargetList() {
        return oBSOLETERemoteRegistryTarget_;
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 1;</code>
     * @return The count of oBSOLETERemoteRegistryTarget.
     */
    public int getOBSOLETERemoteRegistryTargetCount() {
        return oBSOLETERemoteRegistryTarget_.size();
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 1;</code>
     * @param index The index of the element to return.
     * @return The oBSOLETERemoteRegistryTarget at the given index.
     */
    public String getOBSOLETERemoteRegistryTarget(int index) {
        return oBSOLETERemoteRegistryTarget_.get(index);
    }
    /**
     * <code>repeated string OBSOLETE_remote_registry_target = 1;</code>
     * @param index The index of the value to return.
     * @return The bytes of the oBSOLETERemoteRegistryTarget at the given index.
     */
    public ByteString
            getOBSOLETERemoteRegistryTargetBytes(int index) {
        return oBSOLETERemoteRegistryTarget_.getByteString(index);
    }

    public static final int EXTERNAL_STORAGE_LOCATION_UUID_FIELD_NUMBER = 3;
    /**
     * Holds either a String or a ByteString. It is volatile so that a getter's swap of the stored
     * form is seen by other threads reading the message.
     */
    @SuppressWarnings("serial")
    volatile Object externalStorageLocationUuid_;
    /**
     * <code>optional string external_storage_location_uuid = 3;</code>
     * @return Whether the externalStorageLocationUuid field is set.
     */
    public boolean hasExternalStorageLocationUuid() {
        // When the bit is clear the getter still returns the empty string set by the default
        // constructor, so this is the only way to tell unset from set-to-empty.
        return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional string external_storage_location_uuid = 3;</code>
     * @return The externalStorageLocationUuid.
     */
    public String getExternalStorageLocationUuid() {
        // Decodes stored bytes on first request. The String is cached only if the bytes are valid
        // UTF-8, so invalid input is decoded again, with replacement characters, on every call
        // while the original bytes stay intact for writeTo.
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
     * <code>optional string external_storage_location_uuid = 3;</code>
     * @return The bytes for externalStorageLocationUuid.
     */
    public ByteString
            getExternalStorageLocationUuidBytes() {
        // Encodes a cached String back to UTF-8 and caches the bytes in its place. Alternating
        // getter calls therefore flip the stored form, and both forms carry the same text.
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
     * <code>optional string remote_volume_uuid = 2;</code>
     * @return Whether the remoteVolumeUuid field is set.
     */
    public boolean hasRemoteVolumeUuid() {
        return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional string remote_volume_uuid = 2;</code>
     * @return The remoteVolumeUuid.
     */
    public String getRemoteVolumeUuid() {
        // Same lazy decode-and-cache scheme as getExternalStorageLocationUuid, applied to field 2.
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
     * <code>optional string remote_volume_uuid = 2;</code>
     * @return The bytes for remoteVolumeUuid.
     */
    public ByteString
            getRemoteVolumeUuidBytes() {
        // Same String-to-bytes swap as getExternalStorageLocationUuidBytes, applied to field 2.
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
     * Memo for isInitialized: -1 means not yet checked and 1 means true. With every shown field
     * optional or repeated, the check ends true.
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
            throws java.io.IOException {
        // Writes fields in number order 1, 2, 3, then unknown fields. getRaw passes the stored
        // String or ByteString without forcing a conversion.
        for (int i = 0; i < oBSOLETERemoteRegistryTarget_.size(); i++) {
            GeneratedMessageV3.writeString(output, 1, oBSOLETERemoteRegistryTarget_.getRaw(i));
        }
        // Only fields with their presence bit set are written, so an unset field writes nothing
        // even though its getter returns the empty string.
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
        int size = memoizedSize;
        if (size != -1) return size;

        // Example: entries "ab" and "c" give a dataSize of (1+2)+(1+1)=5, each string costing a
        // one-byte length prefix plus its bytes. Two one-byte tags then add 2, for 7 in total.
        size = 0;
        {
            int dataSize = 0;
            for (int i = 0; i < oBSOLETERemoteRegistryTarget_.size(); i++) {
                dataSize += computeStringSizeNoTag(oBSOLETERemoteRegistryTarget_.getRaw(i));
            }
            size += dataSize;
            // Tag 10 fits in a single varint byte, so each element costs exactly one tag byte.
            size += 1 * getOBSOLETERemoteRegistryTargetList().size();
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += GeneratedMessageV3.computeStringSize(2, remoteVolumeUuid_);
        }
        if (((bitField0_ & 0x00000001) != 0)) {
            size += GeneratedMessageV3.computeStringSize(3, externalStorageLocationUuid_);
        }
        size += unknownFields.getSerializedSize();
        // Cached for the life of the object, which holds because the message cannot change after
        // construction.
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // An object of another type is passed to the superclass comparison rather than answered
        // false here.
        if (!(obj instanceof MGMTAPI$AsyncReplicationSource)) {
            return super.equals(obj);
        }
        MGMTAPI$AsyncReplicationSource other = (MGMTAPI$AsyncReplicationSource) obj;

        // Values are compared through the String getters, so one message holding bytes and another
        // holding the decoded String still compare equal. Presence is checked before value, so an
        // unset field and a field set to "" are unequal.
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
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 marks the hash as not yet computed, so a hash that happens to come out 0 is recomputed
        // on each call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 19;
        hash = (41 * hash) + getDescriptor().hashCode();
        // Each present field mixes in its field number and then its value, so the same text in
        // different fields hashes differently. An empty list adds nothing, which agrees with
        // equals treating two empty lists as equal.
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
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * The ByteBuffer, ByteString and byte[] forms delegate straight to PARSER and report failures
     * as InvalidProtocolBufferException.
     */
    public static MGMTAPI$AsyncReplicationSource parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$AsyncReplicationSource) PARSER.parseFrom(data);
    }
    public static MGMTAPI$AsyncReplicationSource parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$AsyncReplicationSource) PARSER.parseFrom(data, extensionRegistry);
    }
    public static MGMTAPI$AsyncReplicationSource parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$AsyncReplicationSource) PARSER.parseFrom(data);
    }
    public static MGMTAPI$AsyncReplicationSource parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$AsyncReplicationSource) PARSER.parseFrom(data, extensionRegistry);
    }
    public static MGMTAPI$AsyncReplicationSource parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$AsyncReplicationSource) PARSER.parseFrom(data);
    }
    public static MGMTAPI$AsyncReplicationSource parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$AsyncReplicationSource) PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * The stream forms go through parseWithIOException and may throw a plain IOException, as their
     * signatures declare.
     */
    public static MGMTAPI$AsyncReplicationSource parseFrom(InputStream input)
            throws IOException {
        return (MGMTAPI$AsyncReplicationSource) GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static MGMTAPI$AsyncReplicationSource parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return (MGMTAPI$AsyncReplicationSource) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * The delimited form reads a varint length prefix and then that many bytes, so several
     * messages can be read one after another from one stream.
     */
    public static MGMTAPI$AsyncReplicationSource parseDelimitedFrom(InputStream input)
            throws IOException {
        return (MGMTAPI$AsyncReplicationSource) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    public static MGMTAPI$AsyncReplicationSource parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return (MGMTAPI$AsyncReplicationSource) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static MGMTAPI$AsyncReplicationSource parseFrom(
            CodedInputStream input)
            throws IOException {
        return (MGMTAPI$AsyncReplicationSource) GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static MGMTAPI$AsyncReplicationSource parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return (MGMTAPI$AsyncReplicationSource) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public MGMTAPI$AsyncReplicationSource$Builder newBuilderForType() { return newBuilder(); }
    public static MGMTAPI$AsyncReplicationSource$Builder newBuilder() {
        // Every new builder starts from the default instance's empty state.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static MGMTAPI$AsyncReplicationSource$Builder newBuilder(MGMTAPI$AsyncReplicationSource prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    public MGMTAPI$AsyncReplicationSource$Builder toBuilder() {
        // The default instance skips mergeFrom because it has nothing to copy.
        return this == DEFAULT_INSTANCE
                ? new MGMTAPI$AsyncReplicationSource$Builder() : new MGMTAPI$AsyncReplicationSource$Builder().mergeFrom(this);
    }

    @Override
    protected MGMTAPI$AsyncReplicationSource$Builder newBuilderForType(
            BuilderParent parent) {
        MGMTAPI$AsyncReplicationSource$Builder builder = new MGMTAPI$AsyncReplicationSource$Builder(parent);
        return builder;
    }
    /**
     * Shared empty message returned by getDefaultInstance and getDefaultInstanceForType, built
     * once in the static initializer and used as the starting point of newBuilder.
     */
    private static final MGMTAPI$AsyncReplicationSource DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new MGMTAPI$AsyncReplicationSource();
    }

    public static MGMTAPI$AsyncReplicationSource getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared parser that every static parseFrom and parseDelimitedFrom call delegates to and that
     * parser and getParserForType return.
     */
    public static final Parser
            PARSER = new nz();

    public static Parser parser() {
        return PARSER;
    }

    @Override
    public Parser getParserForType() {
        return PARSER;
    }

    @Override
    public MGMTAPI$AsyncReplicationSource getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
