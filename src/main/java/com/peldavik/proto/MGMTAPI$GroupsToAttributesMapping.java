/*
 * Holds one protobuf message value that pairs a repeated list of group strings with an optional
 * user role and two optional tenant-id strings, and converts it to and from the protobuf wire
 * format. Every static parse method goes through PARSER, whose parsePartialFrom calls the stream
 * constructor; that constructor reads tags until end of input, filling fields and setting presence
 * bits in bitField0_. writeTo, getSerializedSize, equals and hashCode all consult those same bits,
 * so unset optional fields are skipped. String fields hold either a String or a ByteString and are
 * converted lazily on access. New values come from the Builder returned by newBuilder or
 * toBuilder.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.Descriptor;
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
 * Protobuf type {@code peldavik_json.GroupsToAttributesMapping}
 */
public  final class MGMTAPI$GroupsToAttributesMapping extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:peldavik_json.GroupsToAttributesMapping)
        MGMTAPI$GroupsToAttributesMappingOrBuilder {
private static final long serialVersionUID = 0L;
    // Use GroupsToAttributesMapping.newBuilder() to construct.
    MGMTAPI$GroupsToAttributesMapping(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    private MGMTAPI$GroupsToAttributesMapping() {
        // Starts with the shared empty list, so no list is allocated unless parsing finds at least
        // one group entry.
        group_ = LazyStringArrayList.EMPTY;
        // role_ starts at 1, but hasRole() stays false because bitField0_ is zero until a role is
        // read.
        role_ = 1;
        adminOfTenantId_ = "";
        memberOfTenantId_ = "";
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new MGMTAPI$GroupsToAttributesMapping();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        // Holds fields that were read but not recognized, including role numbers unknown to
        // MGMTAPI$UserRole; writeTo emits them again so they survive a round trip.
        return this.unknownFields;
    }
    MGMTAPI$GroupsToAttributesMapping(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Runs the default constructor first, so any field absent from the input keeps its default
        // value.
        this();
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Local bit 0x1 records that group_ was swapped for a fresh mutable list during this
        // parse; it is separate from the presence bits in bitField0_.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at end of input, which ends the loop through case 0.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // A tag is the field number shifted left by 3 plus the wire type: 10 = (1 <<
                    // 3) | 2, so field 1 is length-delimited.
                    case 10: {
                        ByteString bs = input.readBytes();
                        // The first group entry replaces the shared empty list with a new one, and
                        // later entries only append; three entries give one allocation and three
                        // adds.
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            group_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        // Stores raw bytes; UTF-8 decoding waits until getGroup is called.
                        group_.add(bs);
                        break;
                    }
                    // 16 = (2 << 3) | 0, so field 2 is a varint.
                    case 16: {
                        int rawValue = input.readEnum();
                            MGMTAPI$UserRole value = MGMTAPI$UserRole.valueOf(rawValue);
                        // An enum number with no constant is not stored in role_ and its presence
                        // bit stays clear, so hasRole() is false; the number is kept in
                        // unknownFields under field 2 and is written out again.
                        if (value == null) {
                            unknownFields.mergeVarintField(2, rawValue);
                        } else {
                            bitField0_ |= 0x00000001;
                            role_ = rawValue;
                        }
                        break;
                    }
                    // 26 = (3 << 3) | 2, so field 3 is length-delimited; a repeated field 3 keeps
                    // only the last value.
                    case 26: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000002;
                        adminOfTenantId_ = bs;
                        break;
                    }
                    // 34 = (4 << 3) | 2, so field 4 is length-delimited.
                    case 34: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000004;
                        memberOfTenantId_ = bs;
                        break;
                    }
                    default: {
                        // parseUnknownField keeps the field in unknownFields and returns false
                        // only for an end-group tag, which stops the loop.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message so a caller can inspect what was read before the
            // failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // The finally block runs on failure too, so a partial message still gets an
            // unmodifiable group list and built unknown fields.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                group_ = group_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptor
    getDescriptor() {
        return MGMTAPI.internal_static_peldavik_json_GroupsToAttributesMapping_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return MGMTAPI.internal_static_peldavik_json_GroupsToAttributesMapping_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        MGMTAPI$GroupsToAttributesMapping.class, MGMTAPI$GroupsToAttributesMapping$Builder.class);
    }

    /**
     * Presence bits: 0x1 for role, 0x2 for admin_of_tenant_id, 0x4 for member_of_tenant_id; the
     * repeated group field has no bit, and an empty list means absent.
     */
    int bitField0_;
    public static final int GROUP_FIELD_NUMBER = 1;
    LazyStringList group_;
    /**
     * <code>repeated string group = 1;</code>
     * @return A list containing the group.
     */
    public ProtocolStringList
    getGroupList() {
        // Returns the stored list itself, not a copy.
        return group_;
    }
    /**
     * <code>repeated string group = 1;</code>
     * @return The count of group.
     */
    public int getGroupCount() {
        return group_.size();
    }
    /**
     * <code>repeated string group = 1;</code>
     * @param index The index of the element to return.
     * @return The group at the given index.
     */
    public String getGroup(int index) {
        // Decodes the stored element as UTF-8 on access; an index outside 0 to getGroupCount() - 1
        // makes the list throw.
        return group_.get(index);
    }
    /**
     * <code>repeated string group = 1;</code>
     * @param index The index of the value to return.
     * @return The bytes of the group at the given index.
     */
    public ByteString
    getGroupBytes(int index) {
        return group_.getByteString(index);
    }

    public static final int ROLE_FIELD_NUMBER = 2;
    int role_;
    /**
     * <code>optional .peldavik_json.UserRole role = 2;</code>
     * @return Whether the role field is set.
     */
    public boolean hasRole() {
        return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional .peldavik_json.UserRole role = 2;</code>
     * @return The role.
     */
    public MGMTAPI$UserRole getRole() {
        @SuppressWarnings("deprecation")
        MGMTAPI$UserRole result = MGMTAPI$UserRole.valueOf(role_);
        return result == null ? MGMTAPI$UserRole.SUPER_USER : result;
    }

    public static final int ADMIN_OF_TENANT_ID_FIELD_NUMBER = 3;
    /**
     * Holds either a String or a ByteString; volatile so a cached conversion written by one thread
     * is seen by others.
     */
    volatile Object adminOfTenantId_;
    /**
     * <code>optional string admin_of_tenant_id = 3;</code>
     * @return Whether the adminOfTenantId field is set.
     */
    public boolean hasAdminOfTenantId() {
        return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional string admin_of_tenant_id = 3;</code>
     * @return The adminOfTenantId.
     */
    public String getAdminOfTenantId() {
        // Reads the field once into a local so the type test and the cast act on the same object
        // even if another thread swaps the cached form.
        Object ref = adminOfTenantId_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            // Caches the String only when the bytes are valid UTF-8; invalid bytes are decoded
            // again on each call, and the raw bytes stay intact for writeTo and
            // getAdminOfTenantIdBytes.
            if (bs.isValidUtf8()) {
                adminOfTenantId_ = s;
            }
            return s;
        }
    }
    /**
     * <code>optional string admin_of_tenant_id = 3;</code>
     * @return The bytes for adminOfTenantId.
     */
    public ByteString
    getAdminOfTenantIdBytes() {
        Object ref = adminOfTenantId_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            // Caches the encoded bytes, so the field now holds a ByteString and the next
            // getAdminOfTenantId call decodes once more.
            adminOfTenantId_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int MEMBER_OF_TENANT_ID_FIELD_NUMBER = 4;
    volatile Object memberOfTenantId_;
    /**
     * <code>optional string member_of_tenant_id = 4;</code>
     * @return Whether the memberOfTenantId field is set.
     */
    public boolean hasMemberOfTenantId() {
        return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional string member_of_tenant_id = 4;</code>
     * @return The memberOfTenantId.
     */
    public String getMemberOfTenantId() {
        // Uses the same lazy String/ByteString conversion as getAdminOfTenantId.
        Object ref = memberOfTenantId_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                memberOfTenantId_ = s;
            }
            return s;
        }
    }
    /**
     * <code>optional string member_of_tenant_id = 4;</code>
     * @return The bytes for memberOfTenantId.
     */
    public ByteString
    getMemberOfTenantIdBytes() {
        Object ref = memberOfTenantId_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            memberOfTenantId_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * -1 means not yet checked, 1 means initialized, 0 means not.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // The message declares no required fields, so the check always passes and the result is
        // cached.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Fields are written in ascending field-number order, then unknown fields; getRaw hands
        // over the stored String or ByteString without forcing a conversion.
        for (int i = 0; i < group_.size(); i++) {
            GeneratedMessageV3.writeString(output, 1, group_.getRaw(i));
        }
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeEnum(2, role_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            GeneratedMessageV3.writeString(output, 3, adminOfTenantId_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            GeneratedMessageV3.writeString(output, 4, memberOfTenantId_);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 means not computed; the size is cached after the first call.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        {
            int dataSize = 0;
            for (int i = 0; i < group_.size(); i++) {
                dataSize += computeStringSizeNoTag(group_.getRaw(i));
            }
            size += dataSize;
            // Each group element costs one tag byte because tag 10 fits in one varint byte; for
            // groups "a" and "bc", dataSize is (1+1) + (1+2) = 5 and tags add 2, giving 7.
            size += 1 * getGroupList().size();
        }
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream
                    .computeEnumSize(2, role_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += GeneratedMessageV3.computeStringSize(3, adminOfTenantId_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            size += GeneratedMessageV3.computeStringSize(4, memberOfTenantId_);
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
        if (!(obj instanceof MGMTAPI$GroupsToAttributesMapping)) {
            // Objects of another type fall back to the superclass comparison.
            return super.equals(obj);
        }
        MGMTAPI$GroupsToAttributesMapping other = (MGMTAPI$GroupsToAttributesMapping) obj;

        if (!getGroupList()
                .equals(other.getGroupList())) return false;
        // Presence is compared first and values only when set, so two messages without a role are
        // equal even if their role_ numbers differ.
        if (hasRole() != other.hasRole()) return false;
        if (hasRole()) {
            // Compares raw enum numbers, not the SUPER_USER fallback that getRole applies.
            if (role_ != other.role_) return false;
        }
        if (hasAdminOfTenantId() != other.hasAdminOfTenantId()) return false;
        if (hasAdminOfTenantId()) {
            // Compares decoded strings, so equal text stored once as String and once as ByteString
            // still matches.
            if (!getAdminOfTenantId()
                    .equals(other.getAdminOfTenantId())) return false;
        }
        if (hasMemberOfTenantId() != other.hasMemberOfTenantId()) return false;
        if (hasMemberOfTenantId()) {
            if (!getMemberOfTenantId()
                    .equals(other.getMemberOfTenantId())) return false;
        }
        // Unknown fields count too, so messages differing only in unrecognized data are not equal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not computed; a hash that really comes out as 0 is recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixing in the descriptor keeps messages of other types with the same field values from
        // sharing a hash; each set field then adds its field number and its value.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (getGroupCount() > 0) {
            hash = (37 * hash) + GROUP_FIELD_NUMBER;
            hash = (53 * hash) + getGroupList().hashCode();
        }
        if (hasRole()) {
            hash = (37 * hash) + ROLE_FIELD_NUMBER;
            hash = (53 * hash) + role_;
        }
        if (hasAdminOfTenantId()) {
            hash = (37 * hash) + ADMIN_OF_TENANT_ID_FIELD_NUMBER;
            hash = (53 * hash) + getAdminOfTenantId().hashCode();
        }
        if (hasMemberOfTenantId()) {
            hash = (37 * hash) + MEMBER_OF_TENANT_ID_FIELD_NUMBER;
            hash = (53 * hash) + getMemberOfTenantId().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static MGMTAPI$GroupsToAttributesMapping parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // Each parseFrom overload delegates to PARSER with the given input.
        return PARSER.parseFrom(data);
    }
    public static MGMTAPI$GroupsToAttributesMapping parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MGMTAPI$GroupsToAttributesMapping parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static MGMTAPI$GroupsToAttributesMapping parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MGMTAPI$GroupsToAttributesMapping parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static MGMTAPI$GroupsToAttributesMapping parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MGMTAPI$GroupsToAttributesMapping parseFrom(InputStream input)
            throws IOException {
        // The InputStream and CodedInputStream overloads declare IOException, so read failures
        // reach the caller as IOException.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static MGMTAPI$GroupsToAttributesMapping parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static MGMTAPI$GroupsToAttributesMapping parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length prefix first, then parses exactly that many bytes, so several
        // messages can be read one after another from one stream.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static MGMTAPI$GroupsToAttributesMapping parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static MGMTAPI$GroupsToAttributesMapping parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static MGMTAPI$GroupsToAttributesMapping parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public MGMTAPI$GroupsToAttributesMapping$Builder newBuilderForType() { return newBuilder(); }
    public static MGMTAPI$GroupsToAttributesMapping$Builder newBuilder() {
        // toBuilder on the default instance yields an empty builder.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static MGMTAPI$GroupsToAttributesMapping$Builder newBuilder(MGMTAPI$GroupsToAttributesMapping prototype) {
        // Starts from an empty builder and merges in the prototype's set fields.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public MGMTAPI$GroupsToAttributesMapping$Builder toBuilder() {
        // Merging the default instance would copy nothing, so that case skips the merge.
        return this == DEFAULT_INSTANCE
                ? new MGMTAPI$GroupsToAttributesMapping$Builder() : new MGMTAPI$GroupsToAttributesMapping$Builder().mergeFrom(this);
    }

    @Override
    protected MGMTAPI$GroupsToAttributesMapping$Builder newBuilderForType(
            BuilderParent parent) {
        // The parent is passed to the builder for use when this message sits inside another
        // builder.
        MGMTAPI$GroupsToAttributesMapping$Builder builder = new MGMTAPI$GroupsToAttributesMapping$Builder(parent);
        return builder;
    }

    // @@protoc_insertion_point(class_scope:peldavik_json.GroupsToAttributesMapping)
    private static final MGMTAPI$GroupsToAttributesMapping DEFAULT_INSTANCE;
    static {
        // Built by the private constructor: empty group list and no presence bits set.
        DEFAULT_INSTANCE = new MGMTAPI$GroupsToAttributesMapping();
    }

    public static MGMTAPI$GroupsToAttributesMapping getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static final Parser<MGMTAPI$GroupsToAttributesMapping>
            PARSER = new AbstractParser<MGMTAPI$GroupsToAttributesMapping>() {
        @Override
        public MGMTAPI$GroupsToAttributesMapping parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // A failure inside the stream constructor carries the partial message on the thrown
            // exception.
            return new MGMTAPI$GroupsToAttributesMapping(input, extensionRegistry);
        }
    };

    /**
     * Returns the same PARSER instance as getParserForType, typed as a raw Parser.
     */
    public static Parser parser() {
        return PARSER;
    }

    @Override
    public Parser<MGMTAPI$GroupsToAttributesMapping> getParserForType() {
        return PARSER;
    }


    @Override
    public MGMTAPI$GroupsToAttributesMapping getDefaultInstanceForType() {
        // Returns the shared empty instance that newBuilder and toBuilder start from.
        return DEFAULT_INSTANCE;
    }

}
