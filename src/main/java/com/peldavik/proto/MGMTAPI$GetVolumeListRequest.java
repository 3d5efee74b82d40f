/*
 * Holds a protobuf request message with a repeated string field volume_uuid (field 1) and an
 * optional string field tenant_domain (field 2), and converts it to and from the wire format.
 * Bytes enter through PARSER, which calls the stream constructor; that constructor reads tags
 * until end of input, fills volumeUuid_ and tenantDomain_, sets the presence bit, then freezes the
 * list and stores unrecognized fields. writeTo and getSerializedSize walk the same fields in
 * field-number order and then append the unknown fields; size and hash are memoized because an
 * instance is not changed after construction. String values are kept as either String or
 * ByteString and converted lazily by the getters. New builders come from
 * DEFAULT_INSTANCE.toBuilder().
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors$Descriptor;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3$Builder;
import com.google.protobuf.GeneratedMessageV3$BuilderParent;
import com.google.protobuf.GeneratedMessageV3$FieldAccessorTable;
import com.google.protobuf.GeneratedMessageV3$UnusedPrivateParameter;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet$Builder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code peldavik.json.GetVolumeListRequest}
 */
public final class MGMTAPI$GetVolumeListRequest extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:peldavik.json.GetVolumeListRequest)
        MGMTAPI$GetVolumeListRequestOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use MGMTAPI$GetVolumeListRequest.newBuilder() to construct.
    MGMTAPI$GetVolumeListRequest(GeneratedMessageV3$Builder<?> builder) {
        super(builder);
    }

    /**
     * Starts with the shared empty list and an empty string, so getters on a message with no
     * fields set return empty values rather than null; DEFAULT_INSTANCE is built this way.
     */
    private MGMTAPI$GetVolumeListRequest() {
        volumeUuid_ = LazyStringArrayList.EMPTY;
        tenantDomain_ = "";
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            GeneratedMessageV3$UnusedPrivateParameter unused) {
        return new MGMTAPI$GetVolumeListRequest();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return this.unknownFields;
    }

    MGMTAPI$GetVolumeListRequest(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Calling this() first means a message whose bytes contain no field 1 keeps the shared
        // empty list rather than a fresh one.
        this();
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0 records whether volumeUuid_ has already been swapped for a new mutable list during
        // this parse; it is separate from bitField0_, which records whether tenant_domain is
        // present.
        int mutable_bitField0_ = 0;
        UnknownFieldSet$Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A tag is (field number << 3) | wire type; readTag returns 0 at the end of input,
                // which ends the loop.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // 10 is field 1 with wire type 2 (length-delimited): 1 * 8 + 2 = 10.
                    case 10: {
                        ByteString bs = input.readBytes();
                        // On the first element the shared EMPTY list is replaced by a new list, so
                        // the list shared by other messages is never added to.
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            volumeUuid_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        // The raw bytes are stored; UTF-8 decoding waits until an element is read
                        // as a String.
                        volumeUuid_.add(bs);
                        break;
                    }
                    // 18 is field 2 with wire type 2: 2 * 8 + 2 = 18. If the field occurs more
                    // than once, each occurrence overwrites the previous one, so the last value
                    // wins.
                    case 18: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000001;
                        tenantDomain_ = bs;
                        break;
                    }
                    // Any other tag is kept in unknownFields so it is written back out unchanged;
                    // a false return (such as an end-group tag) stops parsing.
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
            // The partly filled message is attached to the exception so a caller can inspect what
            // was read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // This runs after both success and failure, so even a partial message ends up with a
            // read-only list and built unknown fields.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                volumeUuid_ = volumeUuid_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors$Descriptor
    getDescriptor() {
        return MGMTAPI.internal_static_peldavik_json_GetVolumeListRequest_descriptor;
    }

    @Override
    protected GeneratedMessageV3$FieldAccessorTable
    internalGetFieldAccessorTable() {
        return MGMTAPI.internal_static_peldavik_json_GetVolumeListRequest_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        MGMTAPI$GetVolumeListRequest.class, MGMTAPI$GetVolumeListRequest$Builder.class);
    }

    /**
     * Bit 0 (0x1) means tenant_domain was set; volume_uuid has no presence bit, and an empty list
     * counts as absent.
     */
    int bitField0_;
    public static final int VOLUME_UUID_FIELD_NUMBER = 1;
    LazyStringList volumeUuid_;
    /**
     * -1 means not yet computed, 0 means false and 1 means true.
     */
    private byte memoizedIsInitialized = -1;


    /**
     * <code>repeated string volume_uuid = 1;</code>
     */
    public ProtocolStringList
    getVolumeUuidList() {
        // Returns the message's own list, not a copy; after parsing it is a read-only view.
        return volumeUuid_;
    }

    /**
     * <code>repeated string volume_uuid = 1;</code>
     */
    public int getVolumeUuidCount() {
        return volumeUuid_.size();
    }

    /**
     * <code>repeated string volume_uuid = 1;</code>
     */
    public String getVolumeUuid(int index) {
        // Decodes the element at index; an index outside 0 to count - 1 fails in the list.
        return volumeUuid_.get(index);
    }

    /**
     * <code>repeated string volume_uuid = 1;</code>
     */
    public ByteString
    getVolumeUuidBytes(int index) {
        return volumeUuid_.getByteString(index);
    }

    public static final int TENANT_DOMAIN_FIELD_NUMBER = 2;
    /**
     * Holds either a String or a ByteString; volatile so a cached conversion written by one thread
     * is seen by others.
     */
    volatile Object tenantDomain_;

    /**
     * <code>optional string tenant_domain = 2;</code>
     */
    public boolean hasTenantDomain() {
        // When this is false, getTenantDomain still returns the default empty string.
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>optional string tenant_domain = 2;</code>
     */
    public String getTenantDomain() {
        // A ByteString is decoded, but the String is cached only if the bytes are valid UTF-8, so
        // invalid bytes are decoded again on each call and their original form is kept for
        // writing.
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
     * <code>optional string tenant_domain = 2;</code>
     */
    public ByteString
    getTenantDomainBytes() {
        // Encodes a cached String back to UTF-8 and caches the ByteString in its place, so
        // repeated serialization does not re-encode it.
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

    @Override
    public final boolean isInitialized() {
        // No field is required, so after the first call this always answers true from the memo.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // getRaw hands over the stored form without forcing decoding; elements are written in list
        // order before field 2.
        for (int i = 0; i < volumeUuid_.size(); i++) {
            GeneratedMessageV3.writeString(output, 1, volumeUuid_.getRaw(i));
        }
        if (((bitField0_ & 0x00000001) != 0)) {
            GeneratedMessageV3.writeString(output, 2, tenantDomain_);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 means not yet computed.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        {
            int dataSize = 0;
            for (int i = 0; i < volumeUuid_.size(); i++) {
                dataSize += computeStringSizeNoTag(volumeUuid_.getRaw(i));
            }
            size += dataSize;
            // Each element also needs a one-byte tag, because tag 10 fits in one varint byte. For
            // two 36-character strings, each costs 1 length byte + 36 = 37, so dataSize is 74 and
            // the total is 76.
            size += 1 * getVolumeUuidList().size();
        }
        if (((bitField0_ & 0x00000001) != 0)) {
            // computeStringSize counts the tag, the length prefix and the bytes.
            size += GeneratedMessageV3.computeStringSize(2, tenantDomain_);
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
        // An object of another type is handled by the superclass comparison.
        if (!(obj instanceof MGMTAPI$GetVolumeListRequest)) {
            return super.equals(obj);
        }
        MGMTAPI$GetVolumeListRequest other = (MGMTAPI$GetVolumeListRequest) obj;

        if (!getVolumeUuidList()
                .equals(other.getVolumeUuidList())) return false;
        // Presence is compared before value, so an unset tenant_domain differs from one set to "".
        if (hasTenantDomain() != other.hasTenantDomain()) return false;
        if (hasTenantDomain()) {
            if (!getTenantDomain()
                    .equals(other.getTenantDomain())) return false;
        }
        // Two messages with the same fields but different unrecognized fields are not equal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed, so a hash that really is 0 is recomputed on each call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        // Absent fields add nothing, which matches equals treating an empty list and an unset
        // domain as missing.
        if (getVolumeUuidCount() > 0) {
            hash = (37 * hash) + VOLUME_UUID_FIELD_NUMBER;
            hash = (53 * hash) + getVolumeUuidList().hashCode();
        }
        if (hasTenantDomain()) {
            hash = (37 * hash) + TENANT_DOMAIN_FIELD_NUMBER;
            hash = (53 * hash) + getTenantDomain().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload hands the input to PARSER; byte-based inputs report bad data as
     * InvalidProtocolBufferException.
     */
    public static MGMTAPI$GetVolumeListRequest parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MGMTAPI$GetVolumeListRequest parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$GetVolumeListRequest parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MGMTAPI$GetVolumeListRequest parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$GetVolumeListRequest parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MGMTAPI$GetVolumeListRequest parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Stream inputs go through parseWithIOException, so read failures reach the caller as
     * IOException.
     */
    public static MGMTAPI$GetVolumeListRequest parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$GetVolumeListRequest parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first, so several messages can be read one after another from
     * the same stream.
     */
    public static MGMTAPI$GetVolumeListRequest parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static MGMTAPI$GetVolumeListRequest parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static MGMTAPI$GetVolumeListRequest parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$GetVolumeListRequest parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public MGMTAPI$GetVolumeListRequest$Builder newBuilderForType() {
        return newBuilder();
    }

    public static MGMTAPI$GetVolumeListRequest$Builder newBuilder() {
        // toBuilder on DEFAULT_INSTANCE skips merging, so this returns an empty builder.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static MGMTAPI$GetVolumeListRequest$Builder newBuilder(MGMTAPI$GetVolumeListRequest prototype) {
        // The prototype's set fields and unknown fields are merged into a new empty builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public MGMTAPI$GetVolumeListRequest$Builder toBuilder() {
        // The default instance has nothing to copy, so it gets a plain new builder.
        return this == DEFAULT_INSTANCE
                ? new MGMTAPI$GetVolumeListRequest$Builder() : new MGMTAPI$GetVolumeListRequest$Builder().mergeFrom(this);
    }

    @Override
    protected MGMTAPI$GetVolumeListRequest$Builder newBuilderForType(
            GeneratedMessageV3$BuilderParent parent) {
        // The builder is tied to a parent builder so its changes can be reported to the enclosing
        // builder.
        MGMTAPI$GetVolumeListRequest$Builder builder = new MGMTAPI$GetVolumeListRequest$Builder(parent);
        return builder;
    }

    // @@protoc_insertion_point(class_scope:peldavik.json.GetVolumeListRequest)
    private static final MGMTAPI$GetVolumeListRequest DEFAULT_INSTANCE;

    static {
        // Built with the no-argument constructor: empty volume list and tenant_domain unset.
        DEFAULT_INSTANCE = new MGMTAPI$GetVolumeListRequest();
    }

    public static MGMTAPI$GetVolumeListRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static final Parser<MGMTAPI$GetVolumeListRequest>
            PARSER = new AbstractParser<MGMTAPI$GetVolumeListRequest>() {
        @Override
        public MGMTAPI$GetVolumeListRequest parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Parsing goes through the stream constructor; because isInitialized is always true, a
            // parsed message is never rejected for missing fields.
            return new MGMTAPI$GetVolumeListRequest(input, extensionRegistry);
        }
    };

    public static Parser<MGMTAPI$GetVolumeListRequest> parser() {
        // The same single PARSER instance is returned here and by getParserForType.
        return PARSER;
    }

    @Override
    public Parser<MGMTAPI$GetVolumeListRequest> getParserForType() {
        return PARSER;
    }

    @Override
    public MGMTAPI$GetVolumeListRequest getDefaultInstanceForType() {
        // Returns the shared empty instance that newBuilder and toBuilder start from.
        return DEFAULT_INSTANCE;
    }

}
