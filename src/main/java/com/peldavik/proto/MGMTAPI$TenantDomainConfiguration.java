/*
 * Holds one tenant domain configuration message in protocol buffer form: a tenant id, a name and a
 * privileged group as single strings, two repeated string lists, and a repeated list of nested
 * volume access messages. The static parseFrom methods hand bytes to PARSER, and the stream
 * constructor reads tagged fields into a fresh instance, records which single fields were present
 * in bitField0_, and then makes the lists read-only. String getters decode UTF-8 bytes on first
 * use and cache the result, while writeTo and getSerializedSize walk the fields in field-number
 * order and emit a single field only when its presence bit is set. Builders start from
 * DEFAULT_INSTANCE through toBuilder, and equals and hashCode check presence before values.
 */
package com.peldavik.proto;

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
import com.google.protobuf.UnknownFieldSet$Builder;

import java.io.IOException;
import java.util.List;

public final class MGMTAPI$TenantDomainConfiguration extends
        GeneratedMessageV3 implements
        MGMTAPI$TenantDomainConfigurationOrBuilder {
    private static final long serialVersionUID = 0L;
    /**
     * Presence bits for the single fields: 0x1 tenant id, 0x2 name, 0x4 privileged group. Parsing
     * sets them, and the has methods, writeTo and getSerializedSize read them; the repeated fields
     * have no bit, and an empty list counts as absent.
     */
    int bitField0_;

    /**
     * Hands the builder to the superclass constructor and assigns none of this class's own fields
     * itself.
     */
    MGMTAPI$TenantDomainConfiguration(GeneratedMessageV3$Builder builder) {
        super(builder);
    }

    /**
     * Gives every field an empty value so getters on an unset message return "" or an empty list,
     * not null; the presence bits stay 0, so hasTenantId reports false even though tenantId_ holds
     * "".
     */
    private MGMTAPI$TenantDomainConfiguration() {
        tenantId_ = "";
        name_ = "";
        restrictToNetwork_ = com.google.protobuf.LazyStringArrayList.EMPTY;
        volumeAccess_ = java.util.Collections.emptyList();
        privilegedUser_ = com.google.protobuf.LazyStringArrayList.EMPTY;
        privilegedGroup_ = "";
    }

    @Override
    @SuppressWarnings({ "unused" })
    protected Object newInstance(
            GeneratedMessageV3$UnusedPrivateParameter unused) {
        // Lets the library create a blank instance through the private constructor, giving the
        // same empty defaults.
        return new MGMTAPI$TenantDomainConfiguration();
    }

    @Override
    public final com.google.protobuf.UnknownFieldSet getUnknownFields() {
        // Holds fields whose numbers this class does not handle; writeTo writes them back, so that
        // data survives a parse and a reserialize.
        return this.unknownFields;
    }

    MGMTAPI$TenantDomainConfiguration(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Runs the default constructor first, so any field missing from the input keeps its empty
        // value.
        this();
        // A null registry is rejected before any input is read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Tracks which repeated fields already hold a mutable list of their own
        int mutable_bitField0_ = 0;
        // Unrecognised tags are gathered here; the finally block builds them into unknownFields.
        UnknownFieldSet$Builder unknownFields = com.google.protobuf.UnknownFieldSet
                .newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // Tag is (field number << 3) | wire type; all known fields are length-delimited
                int tag = input.readTag();
                switch (tag) {
                // readTag returns 0 at the end of the input, which ends the loop.
                case 0:
                    done = true;
                    break;
                default: {
                    // parseUnknownField stores the field in the builder; a false result, such as
                    // on an end-group tag, stops reading.
                    if (!parseUnknownField(
                            input, unknownFields, extensionRegistry, tag)) {
                        done = true;
                    }
                    break;
                }
                case 10: {
                    // Keeps the raw bytes rather than a String, so invalid UTF-8 does not fail the
                    // parse here; decoding waits for getTenantId.
                    com.google.protobuf.ByteString bs = input.readBytes();
                    // The bit is set even for zero-length bytes, so an explicit empty id still
                    // counts as present.
                    bitField0_ |= 0x00000001;
                    // If tag 10 appears twice, the later value overwrites the earlier one, so the
                    // last one wins.
                    tenantId_ = bs;
                    break;
                }
                case 18: {
                    com.google.protobuf.ByteString bs = input.readBytes();
                    // The first element replaces the shared EMPTY list with a new list, because
                    // EMPTY cannot be added to. Later elements append in input order, so two
                    // tag-18 entries "a" and then "b" give ["a", "b"].
                    if (!((mutable_bitField0_ & 0x00000004) != 0)) {
                        restrictToNetwork_ = new com.google.protobuf.LazyStringArrayList();
                        mutable_bitField0_ |= 0x00000004;
                    }
                    restrictToNetwork_.add(bs);
                    break;
                }
                case 26: {
                    if (!((mutable_bitField0_ & 0x00000008) != 0)) {
                        volumeAccess_ = new java.util.ArrayList<MGMTAPI$TenantDomainConfiguration$VolumeAccess>();
                        mutable_bitField0_ |= 0x00000008;
                    }
                    // Each tag 26 parses one nested message with that type's own parser and the
                    // same registry, and input order is kept.
                    volumeAccess_.add(
                            (MGMTAPI$TenantDomainConfiguration$VolumeAccess) input.readMessage(
                                    MGMTAPI$TenantDomainConfiguration$VolumeAccess.PARSER,
                                    extensionRegistry));
                    break;
                }
                case 34: {
                    com.google.protobuf.ByteString bs = input.readBytes();
                    // Name uses presence bit 0x2 even though its field number is 4.
                    bitField0_ |= 0x00000002;
                    name_ = bs;
                    break;
                }
                case 42: {
                    com.google.protobuf.ByteString bs = input.readBytes();
                    if (!((mutable_bitField0_ & 0x00000010) != 0)) {
                        // Same first-element swap as for restrictToNetwork_, tracked by mutable
                        // bit 0x10.
                        privilegedUser_ = new com.google.protobuf.LazyStringArrayList();
                        mutable_bitField0_ |= 0x00000010;
                    }
                    privilegedUser_.add(bs);
                    break;
                }
                case 58: {
                    // 58 is 7 * 8 + 2, which is field 7 in length-delimited form.
                    com.google.protobuf.ByteString bs = input.readBytes();
                    // Presence bit 0x4 here lives in bitField0_, apart from the local mutable bit
                    // 0x4 used for restrictToNetwork_, so the two do not clash.
                    bitField0_ |= 0x00000004;
                    privilegedGroup_ = bs;
                    break;
                }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled instance so a caller can see what was read before the
            // failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Any other I/O error is wrapped so callers see a single exception type that carries
            // the unfinished message.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // The finally block runs on success and on failure, so the lists end up read-only
            // either way; only lists replaced during this parse are wrapped, and the others are
            // still the empty defaults.
            if (((mutable_bitField0_ & 0x00000004) != 0)) {
                restrictToNetwork_ = restrictToNetwork_.getUnmodifiableView();
            }
            if (((mutable_bitField0_ & 0x00000008) != 0)) {
                volumeAccess_ = java.util.Collections.unmodifiableList(volumeAccess_);
            }
            if (((mutable_bitField0_ & 0x00000010) != 0)) {
                privilegedUser_ = privilegedUser_.getUnmodifiableView();
            }
            // Unknown fields are built even when the parse fails, so the unfinished message keeps
            // them.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors$Descriptor getDescriptor() {
        // The descriptor lives in the outer MGMTAPI class and drives reflective field access.
        return MGMTAPI.internal_static_peldavik_json_TenantDomainConfiguration_descriptor;
    }

    @Override
    protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
        // Binds the reflective accessors to this class and its Builder on the first call; later
        // calls reuse that binding.
        return MGMTAPI.internal_static_peldavik_json_TenantDomainConfiguration_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        MGMTAPI$TenantDomainConfiguration.class, MGMTAPI$TenantDomainConfiguration$Builder.class);
    }

    public static final int TENANT_ID_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString, and the getters swap it between the two. volatile
     * lets another thread see the swapped reference whole, though no lock is taken.
     */
    volatile Object tenantId_;

    @Override
    public boolean hasTenantId() {
        // True only when field 1 was read or set, even if its value is empty.
        return ((bitField0_ & 0x00000001) != 0);
    }

    @Override
    public String getTenantId() {
        Object ref = tenantId_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
            String s = bs.toStringUtf8();
            // Only valid UTF-8 is cached as a String. Invalid bytes stay stored, so
            // getTenantIdBytes still returns the original bytes, and each call decodes them again,
            // with replacement characters in the returned String.
            if (bs.isValidUtf8()) {
                tenantId_ = s;
            }
            return s;
        }
    }

    @Override
    public com.google.protobuf.ByteString getTenantIdBytes() {
        Object ref = tenantId_;
        if (ref instanceof String) {
            // Encodes once and stores the ByteString in place of the String, so a later
            // getTenantId decodes again and swaps it back.
            com.google.protobuf.ByteString b = com.google.protobuf.ByteString
                    .copyFromUtf8((String) ref);
            tenantId_ = b;
            return b;
        } else {
            return (com.google.protobuf.ByteString) ref;
        }
    }

    public static final int NAME_FIELD_NUMBER = 4;
    /**
     * Field number 4 with presence bit 0x2; it keeps the same String or ByteString caching as
     * tenantId_.
     */
    volatile Object name_;

    @Override
    public boolean hasName() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    @Override
    public String getName() {
        Object ref = name_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                name_ = s;
            }
            return s;
        }
    }

    @Override
    public com.google.protobuf.ByteString getNameBytes() {
        Object ref = name_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b = com.google.protobuf.ByteString
                    .copyFromUtf8((String) ref);
            name_ = b;
            return b;
        } else {
            return (com.google.protobuf.ByteString) ref;
        }
    }

    public static final int RESTRICT_TO_NETWORK_FIELD_NUMBER = 2;
    /**
     * Each element may be held as bytes or as a String, and is converted one at a time on access.
     */
    com.google.protobuf.LazyStringList restrictToNetwork_;

    public com.google.protobuf.ProtocolStringList
            getRestrictToNetworkList() {
        // Returns the stored list itself, not a copy.
        return restrictToNetwork_;
    }

    @Override
    public int getRestrictToNetworkCount() {
        return restrictToNetwork_.size();
    }

    @Override
    public String getRestrictToNetwork(int index) {
        // Decodes the element at index as a String; an index out of range throws from the list.
        return restrictToNetwork_.get(index);
    }

    @Override
    public com.google.protobuf.ByteString
            getRestrictToNetworkBytes(int index) {
        // Returns the element's bytes without decoding them as a String.
        return restrictToNetwork_.getByteString(index);
    }

    public static final int VOLUME_ACCESS_FIELD_NUMBER = 3;
    /**
     * Nested volume access messages in input order; it is empty unless tag 26 appeared.
     */
    List<MGMTAPI$TenantDomainConfiguration$VolumeAccess> volumeAccess_;

    @Override
    public List<MGMTAPI$TenantDomainConfiguration$VolumeAccess> getVolumeAccessList() {
        return volumeAccess_;
    }

    @Override
    public List<? extends MGMTAPI$TenantDomainConfiguration$VolumeAccessOrBuilder>
            getVolumeAccessOrBuilderList() {
        // The same list serves here, since each VolumeAccess message also meets the OrBuilder
        // interface.
        return volumeAccess_;
    }

    @Override
    public int getVolumeAccessCount() {
        return volumeAccess_.size();
    }

    @Override
    public MGMTAPI$TenantDomainConfiguration$VolumeAccess getVolumeAccess(int index) {
        return volumeAccess_.get(index);
    }

    @Override
    public MGMTAPI$TenantDomainConfiguration$VolumeAccessOrBuilder getVolumeAccessOrBuilder(
            int index) {
        return volumeAccess_.get(index);
    }

    public static final int PRIVILEGED_USER_FIELD_NUMBER = 5;
    /**
     * Field 5, held in the same lazily converted form as restrictToNetwork_.
     */
    com.google.protobuf.LazyStringList privilegedUser_;

    public com.google.protobuf.ProtocolStringList
            getPrivilegedUserList() {
        return privilegedUser_;
    }

    @Override
    public int getPrivilegedUserCount() {
        return privilegedUser_.size();
    }

    @Override
    public String getPrivilegedUser(int index) {
        return privilegedUser_.get(index);
    }

    @Override
    public com.google.protobuf.ByteString
            getPrivilegedUserBytes(int index) {
        return privilegedUser_.getByteString(index);
    }

    public static final int PRIVILEGED_GROUP_FIELD_NUMBER = 7;
    /**
     * Field number 7 with presence bit 0x4, cached between String and ByteString like tenantId_.
     */
    volatile Object privilegedGroup_;

    @Override
    public boolean hasPrivilegedGroup() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    @Override
    public String getPrivilegedGroup() {
        Object ref = privilegedGroup_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                privilegedGroup_ = s;
            }
            return s;
        }
    }

    @Override
    public com.google.protobuf.ByteString getPrivilegedGroupBytes() {
        Object ref = privilegedGroup_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b = com.google.protobuf.ByteString
                    .copyFromUtf8((String) ref);
            privilegedGroup_ = b;
            return b;
        } else {
            return (com.google.protobuf.ByteString) ref;
        }
    }

    /**
     * -1 means not yet computed, 1 means true and 0 means false.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1)
            return true;
        if (isInitialized == 0)
            return false;

        // No field is checked, so the first call stores 1 and every call returns true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Fields are written in ascending field-number order, 1, 2, 3, 4, 5, 7, with single fields
        // skipped when their bit is clear.
        if (((bitField0_ & 0x00000001) != 0)) {
            // writeString accepts the stored String or ByteString, so writing does not force a
            // conversion.
            GeneratedMessageV3.writeString(output, 1, tenantId_);
        }
        for (int i = 0; i < restrictToNetwork_.size(); i++) {
            // getRaw gives the element in its stored form, so nothing is decoded just to write it.
            GeneratedMessageV3.writeString(output, 2, restrictToNetwork_.getRaw(i));
        }
        for (int i = 0; i < volumeAccess_.size(); i++) {
            // writeMessage writes the tag, a length prefix and then the nested message's bytes.
            output.writeMessage(3, volumeAccess_.get(i));
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            GeneratedMessageV3.writeString(output, 4, name_);
        }
        for (int i = 0; i < privilegedUser_.size(); i++) {
            GeneratedMessageV3.writeString(output, 5, privilegedUser_.getRaw(i));
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            GeneratedMessageV3.writeString(output, 7, privilegedGroup_);
        }
        // Unknown fields follow all known ones, as raw data kept from parsing.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 means the size is not yet computed; after the first call the cached value is
        // returned.
        int size = memoizedSize;
        if (size != -1)
            return size;

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            size += GeneratedMessageV3.computeStringSize(1, tenantId_);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < restrictToNetwork_.size(); i++) {
                // Each element adds its length prefix plus its bytes, with no tag counted yet.
                dataSize += computeStringSizeNoTag(restrictToNetwork_.getRaw(i));
            }
            size += dataSize;
            // Adds one tag byte per element, because tag 18 is below 128 and fits in one varint
            // byte. For ["ab", "c"] the data is (1+2)+(1+1) = 5, plus 2 tag bytes, giving 7.
            size += 1 * getRestrictToNetworkList().size();
        }
        for (int i = 0; i < volumeAccess_.size(); i++) {
            // computeMessageSize counts the tag, the length prefix and the nested message's own
            // size.
            size += CodedOutputStream
                    .computeMessageSize(3, volumeAccess_.get(i));
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += GeneratedMessageV3.computeStringSize(4, name_);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < privilegedUser_.size(); i++) {
                dataSize += computeStringSizeNoTag(privilegedUser_.getRaw(i));
            }
            size += dataSize;
            // Tag 42 also fits in one byte, so each privileged user adds exactly one tag byte.
            size += 1 * getPrivilegedUserList().size();
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            size += GeneratedMessageV3.computeStringSize(7, privilegedGroup_);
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
        if (!(obj instanceof MGMTAPI$TenantDomainConfiguration)) {
            // Objects of any other type are left to the superclass comparison.
            return super.equals(obj);
        }
        MGMTAPI$TenantDomainConfiguration other = (MGMTAPI$TenantDomainConfiguration) obj;

        // Presence is compared before value, so an id set to "" is not equal to an unset id.
        if (hasTenantId() != other.hasTenantId())
            return false;
        if (hasTenantId()) {
            if (!getTenantId()
                    .equals(other.getTenantId()))
                return false;
        }
        if (hasName() != other.hasName())
            return false;
        if (hasName()) {
            if (!getName()
                    .equals(other.getName()))
                return false;
        }
        // List equality compares the elements pairwise, so both order and count matter.
        if (!getRestrictToNetworkList()
                .equals(other.getRestrictToNetworkList()))
            return false;
        if (!getVolumeAccessList()
                .equals(other.getVolumeAccessList()))
            return false;
        if (!getPrivilegedUserList()
                .equals(other.getPrivilegedUserList()))
            return false;
        if (hasPrivilegedGroup() != other.hasPrivilegedGroup())
            return false;
        if (hasPrivilegedGroup()) {
            if (!getPrivilegedGroup()
                    .equals(other.getPrivilegedGroup()))
                return false;
        }
        // Unknown fields count toward equality, so two messages that differ only in unrecognised
        // data are not equal.
        if (!unknownFields.equals(other.unknownFields))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not computed, so a hash that really comes out as 0 is worked out again on every
        // call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixing in the descriptor keeps messages of other types with the same contents apart.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasTenantId()) {
            // The field number goes in before the value, so the same string in tenant id and in
            // name adds differently to the hash.
            hash = (37 * hash) + TENANT_ID_FIELD_NUMBER;
            hash = (53 * hash) + getTenantId().hashCode();
        }
        if (hasName()) {
            hash = (37 * hash) + NAME_FIELD_NUMBER;
            hash = (53 * hash) + getName().hashCode();
        }
        // Empty lists are skipped, which fits equals, where two empty lists match.
        if (getRestrictToNetworkCount() > 0) {
            hash = (37 * hash) + RESTRICT_TO_NETWORK_FIELD_NUMBER;
            hash = (53 * hash) + getRestrictToNetworkList().hashCode();
        }
        if (getVolumeAccessCount() > 0) {
            hash = (37 * hash) + VOLUME_ACCESS_FIELD_NUMBER;
            hash = (53 * hash) + getVolumeAccessList().hashCode();
        }
        if (getPrivilegedUserCount() > 0) {
            hash = (37 * hash) + PRIVILEGED_USER_FIELD_NUMBER;
            hash = (53 * hash) + getPrivilegedUserList().hashCode();
        }
        if (hasPrivilegedGroup()) {
            hash = (37 * hash) + PRIVILEGED_GROUP_FIELD_NUMBER;
            hash = (53 * hash) + getPrivilegedGroup().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static MGMTAPI$TenantDomainConfiguration parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        // Every parseFrom overload hands off to the shared PARSER.
        return PARSER.parseFrom(data);
    }

    public static MGMTAPI$TenantDomainConfiguration parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$TenantDomainConfiguration parseFrom(
            com.google.protobuf.ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MGMTAPI$TenantDomainConfiguration parseFrom(
            com.google.protobuf.ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$TenantDomainConfiguration parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MGMTAPI$TenantDomainConfiguration parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$TenantDomainConfiguration parseFrom(java.io.InputStream input)
            throws IOException {
        // The InputStream forms surface failures as IOException rather than only
        // InvalidProtocolBufferException.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$TenantDomainConfiguration parseFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static MGMTAPI$TenantDomainConfiguration parseDelimitedFrom(java.io.InputStream input)
            throws IOException {
        // Reads a varint length prefix and then exactly that many bytes, so several messages can
        // follow one another on one stream.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static MGMTAPI$TenantDomainConfiguration parseDelimitedFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static MGMTAPI$TenantDomainConfiguration parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$TenantDomainConfiguration parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public MGMTAPI$TenantDomainConfiguration$Builder newBuilderForType() {
        return newBuilder();
    }

    public static MGMTAPI$TenantDomainConfiguration$Builder newBuilder() {
        // Gives an empty builder, since the default instance has nothing set.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static MGMTAPI$TenantDomainConfiguration$Builder newBuilder(MGMTAPI$TenantDomainConfiguration prototype) {
        // Copies the prototype's fields into a fresh builder; the prototype itself is not changed.
        return DEFAULT_INSTANCE.toBuilder()
                .mergeFrom(prototype);
    }

    @Override
    public MGMTAPI$TenantDomainConfiguration$Builder toBuilder() {
        // The default instance skips the merge, since it has nothing to copy.
        return this == DEFAULT_INSTANCE
                ? new MGMTAPI$TenantDomainConfiguration$Builder()
                : new MGMTAPI$TenantDomainConfiguration$Builder().mergeFrom(this);
    }

    @Override
    protected MGMTAPI$TenantDomainConfiguration$Builder newBuilderForType(
            GeneratedMessageV3$BuilderParent parent) {
        // Creates a builder tied to a parent, for use when this message is being built as a field
        // of another builder.
        MGMTAPI$TenantDomainConfiguration$Builder builder = new MGMTAPI$TenantDomainConfiguration$Builder(parent);
        return builder;
    }

    /**
     * The shared empty message, created when the class loads and returned by getDefaultInstance.
     */
    private static final MGMTAPI$TenantDomainConfiguration DEFAULT_INSTANCE = new MGMTAPI$TenantDomainConfiguration();

    public static MGMTAPI$TenantDomainConfiguration getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * A single shared parser that every static parse method goes through.
     */
    public static final com.google.protobuf.Parser<MGMTAPI$TenantDomainConfiguration> PARSER = new TenantDomainConfigurationParser();

    public static com.google.protobuf.Parser<MGMTAPI$TenantDomainConfiguration> parser() {
        return PARSER;
    }

    @Override
    public com.google.protobuf.Parser<MGMTAPI$TenantDomainConfiguration> getParserForType() {
        return PARSER;
    }

    @Override
    public MGMTAPI$TenantDomainConfiguration getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
