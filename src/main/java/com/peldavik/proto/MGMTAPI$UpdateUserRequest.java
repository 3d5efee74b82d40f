/*
 * Holds an immutable protobuf message for a user update. It carries an optional user name,
 * password, email, role, delete-roles flag and primary group, plus three repeated string lists of
 * tenant and group ids. A message is built either through a builder or through the stream-parsing
 * constructor, which reads tagged fields and records which singular fields were present in
 * bitField0_. Every static parseFrom and parseDelimitedFrom overload routes through PARSER.
 * Getters convert string fields lazily between String and ByteString, and writeTo,
 * getSerializedSize, equals and hashCode all skip singular fields whose presence bit is clear.
 * Size and hash are cached after their first computation.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.BuilderParent;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.GeneratedMessageV3.UnusedPrivateParameter;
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

public final class MGMTAPI$UpdateUserRequest extends
        GeneratedMessageV3 implements
        MGMTAPI$UpdateUserRequestOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use UpdateUserRequest.newBuilder() to construct.
    MGMTAPI$UpdateUserRequest(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Sets every field to its default: empty strings, the shared empty lists and role number 1. No
     * presence bit is set, so every has method returns false. DEFAULT_INSTANCE and the parsing
     * constructor both start from this state.
     */
    private MGMTAPI$UpdateUserRequest() {
        userName_ = "";
        password_ = "";
        email_ = "";
        adminOfTenantId_ = LazyStringArrayList.EMPTY;
        role_ = 1;
        memberOfTenantId_ = LazyStringArrayList.EMPTY;
        memberOfGroup_ = LazyStringArrayList.EMPTY;
        primaryGroup_ = "";
    }

    /**
     * Lets the protobuf runtime create a fresh instance with the same defaults as
     * DEFAULT_INSTANCE.
     */
    @java.lang.Override
    @SuppressWarnings({ "unused" })
    protected Object newInstance(UnusedPrivateParameter unused) {
        return new MGMTAPI$UpdateUserRequest();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    /**
     * Reads fields from the stream until end of input or an end-group tag. For singular fields the
     * last occurrence wins, list fields append each occurrence in order, and unrecognised tags are
     * kept as unknown fields.
     */
    MGMTAPI$UpdateUserRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // Rejects a null registry before any input is consumed.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Tracks which repeated lists were replaced by a private growable list during this parse.
        // This guarantees the shared EMPTY list is never appended to and tells the finally block
        // which lists to freeze.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at end of input, which the first case turns into loop exit.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // parseUnknownField stores the field in the local unknown-field builder.
                        // It returns false on an end-group tag, which also ends the loop.
                        if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1 shifted left by three, or-ed with wire type 2
                    // (length-delimited). The raw bytes are stored without UTF-8 checking, and
                    // decoding is left to getUserName.
                    case 10: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000001;
                        userName_ = bs;
                        break;
                    }
                    case 18: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000002;
                        password_ = bs;
                        break;
                    }
                    case 26: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000004;
                        email_ = bs;
                        break;
                    }
                    case 34: {
                        ByteString bs = input.readBytes();
                        // The first element of this field replaces the EMPTY list with a new one,
                        // and later elements append to it. For example, two occurrences of tag 34
                        // yield a two-element list in arrival order.
                        if ((mutable_bitField0_ & 0x00000008) == 0) {
                            adminOfTenantId_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000008;
                        }
                        adminOfTenantId_.add(bs);
                        break;
                    }
                    // Tag 40 is field 5 with wire type 0 (varint).
                    case 40: {
                        int rawValue = input.readEnum();
                        @SuppressWarnings("deprecation")
                        MGMTAPI$UserRole value = MGMTAPI$UserRole.valueOf(rawValue);
                        // A number the enum does not know, such as 99, is kept as an unknown
                        // varint under field 5 and the role stays unset. writeTo still re-emits it
                        // through the unknown fields.
                        if (value == null) {
                            unknownFields.mergeVarintField(5, rawValue);
                        } else {
                            bitField0_ |= 0x00000008;
                            role_ = rawValue;
                        }
                        break;
                    }
                    case 48: {
                        // Tag 48 is field 6 as a varint. Its presence bit 0x10 follows
                        // singular-field order, not the field number.
                        bitField0_ |= 0x00000010;
                        deleteRoles_ = input.readBool();
                        break;
                    }
                    case 58: {
                        ByteString bs = input.readBytes();
                        if ((mutable_bitField0_ & 0x00000040) == 0) {
                            memberOfTenantId_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000040;
                        }
                        memberOfTenantId_.add(bs);
                        break;
                    }
                    case 66: {
                        ByteString bs = input.readBytes();
                        if ((mutable_bitField0_ & 0x00000080) == 0) {
                            memberOfGroup_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000080;
                        }
                        memberOfGroup_.add(bs);
                        break;
                    }
                    case 74: {
                        ByteString bs = input.readBytes();
                        // Field 9 takes presence bit 0x20 because it is the sixth singular field,
                        // and repeated fields get no presence bit.
                        bitField0_ |= 0x00000020;
                        primaryGroup_ = bs;
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message so callers can inspect what was read before the
            // failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Any other I/O failure is wrapped so that callers see a single protobuf exception
            // type.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on failure too, so even a partial message exposes only read-only lists and a
            // built unknown-field set.
            if ((mutable_bitField0_ & 0x00000008) != 0) {
                adminOfTenantId_ = adminOfTenantId_.getUnmodifiableView();
            }
            if ((mutable_bitField0_ & 0x00000040) != 0) {
                memberOfTenantId_ = memberOfTenantId_.getUnmodifiableView();
            }
            if ((mutable_bitField0_ & 0x00000080) != 0) {
                memberOfGroup_ = memberOfGroup_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        // The descriptor lives in the MGMTAPI holder class, which this message shares with its
        // sibling types.
        return MGMTAPI.internal_static_peldavik_json_UpdateUserRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // Binds the reflective field accessors to this class and its builder on first use, so
        // reflection-based access works.
        return MGMTAPI.internal_static_peldavik_json_UpdateUserRequest_fieldAccessorTable
                .ensureFieldAccessorsInitialized(MGMTAPI$UpdateUserRequest.class, MGMTAPI$UpdateUserRequest$Builder.class);
    }

    /**
     * Presence bits for the singular fields: 0x01 user name, 0x02 password, 0x04 email, 0x08 role,
     * 0x10 delete roles, 0x20 primary group.
     */
    int bitField0_;
    public static final int USER_NAME_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString. The getters swap in whichever form was last
     * requested, and volatile makes that swap visible to other threads.
     */
    volatile Object userName_;

    /**
     * <code>optional string user_name = 1;</code>
     */
    public boolean hasUserName() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>optional string user_name = 1;</code>
     */
    public String getUserName() {
        // Decodes stored bytes as UTF-8 and caches the String only when the bytes are valid.
        // Invalid bytes stay raw, so they serialize unchanged and are decoded again on each call.
        Object ref = userName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                userName_ = s;
            }
            return s;
        }
    }

    /**
     * <code>optional string user_name = 1;</code>
     */
    public ByteString
            getUserNameBytes() {
        Object ref = userName_;
        if (ref instanceof String) {
            // Encodes the String once and keeps the bytes, so later calls and writeTo reuse them
            // without re-encoding.
            ByteString b = ByteString.copyFromUtf8((String) ref);
            userName_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int PASSWORD_FIELD_NUMBER = 2;
    /**
     * Holds a String or a ByteString under the same lazy scheme as userName_, with presence bit
     * 0x02.
     */
    volatile Object password_;

    /**
     * <code>optional string password = 2;</code>
     */
    public boolean hasPassword() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <code>optional string password = 2;</code>
     */
    public String getPassword() {
        Object ref = password_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                password_ = s;
            }
            return s;
        }
    }

    /**
     * <code>optional string password = 2;</code>
     */
    public ByteString
            getPasswordBytes() {
        Object ref = password_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            password_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int EMAIL_FIELD_NUMBER = 3;
    /**
     * Holds a String or a ByteString under the same lazy scheme, with presence bit 0x04.
     */
    volatile Object email_;

    /**
     * <code>optional string email = 3;</code>
     */
    public boolean hasEmail() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    /**
     * <code>optional string email = 3;</code>
     */
    public String getEmail() {
        Object ref = email_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                email_ = s;
            }
            return s;
        }
    }

    /**
     * <code>optional string email = 3;</code>
     */
    public ByteString
            getEmailBytes() {
        Object ref = email_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            email_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int ADMIN_OF_TENANT_ID_FIELD_NUMBER = 4;
    /**
     * Repeated field with no presence bit. An empty list means the field is absent, and after
     * parsing the list is either the shared EMPTY list or a read-only view.
     */
    LazyStringList adminOfTenantId_;

    /**
     * <code>repeated string admin_of_tenant_id = 4;</code>
     */
    public ProtocolStringList
            getAdminOfTenantIdList() {
        // Returns the stored list itself, not a copy.
        return adminOfTenantId_;
    }

    /**
     * <code>repeated string admin_of_tenant_id = 4;</code>
     */
    public int getAdminOfTenantIdCount() {
        return adminOfTenantId_.size();
    }

    /**
     * <code>repeated string admin_of_tenant_id = 4;</code>
     */
    public String getAdminOfTenantId(int index) {
        // Decodes the element at index, which must lie between 0 and count minus 1.
        return adminOfTenantId_.get(index);
    }

    /**
     * <code>repeated string admin_of_tenant_id = 4;</code>
     */
    public ByteString
            getAdminOfTenantIdBytes(int index) {
        return adminOfTenantId_.getByteString(index);
    }

    public static final int ROLE_FIELD_NUMBER = 5;
    /**
     * Raw enum number; the parser only stores numbers the enum recognises, and the default is 1.
     */
    int role_;

    /**
     * <code>optional .peldavik.json.UserRole role = 5;</code>
     */
    public boolean hasRole() {
        return ((bitField0_ & 0x00000008) != 0);
    }

    /**
     * <code>optional .peldavik.json.UserRole role = 5;</code>
     */
    public MGMTAPI$UserRole getRole() {
        // Maps the stored number to its constant, falling back to SUPER_USER when the number has
        // no constant.
        @SuppressWarnings("deprecation")
        MGMTAPI$UserRole result = MGMTAPI$UserRole.valueOf(role_);
        return result == null ? MGMTAPI$UserRole.SUPER_USER : result;
    }

    public static final int DELETE_ROLES_FIELD_NUMBER = 6;
    /**
     * Only meaningful when hasDeleteRoles is true, since false is also the unset default.
     */
    boolean deleteRoles_;

    /**
     * <code>optional bool delete_roles = 6;</code>
     */
    public boolean hasDeleteRoles() {
        return ((bitField0_ & 0x00000010) != 0);
    }

    /**
     * <code>optional bool delete_roles = 6;</code>
     */
    public boolean getDeleteRoles() {
        return deleteRoles_;
    }

    public static final int MEMBER_OF_TENANT_ID_FIELD_NUMBER = 7;
    /**
     * Repeated field with the same lifecycle as adminOfTenantId_. Wire tag 58 is field 7,
     * length-delimited.
     */
    LazyStringList memberOfTenantId_;

    /**
     * <code>repeated string member_of_tenant_id = 7;</code>
     */
    public ProtocolStringList
            getMemberOfTenantIdList() {
        return memberOfTenantId_;
    }

    /**
     * <code>repeated string member_of_tenant_id = 7;</code>
     */
    public int getMemberOfTenantIdCount() {
        return memberOfTenantId_.size();
    }

    /**
     * <code>repeated string member_of_tenant_id = 7;</code>
     */
    public String getMemberOfTenantId(int index) {
        return memberOfTenantId_.get(index);
    }

    /**
     * <code>repeated string member_of_tenant_id = 7;</code>
     */
    public ByteString
            getMemberOfTenantIdBytes(int index) {
        return memberOfTenantId_.getByteString(index);
    }

    public static final int MEMBER_OF_GROUP_FIELD_NUMBER = 8;
    /**
     * Repeated field with the same lifecycle as adminOfTenantId_. Wire tag 66 is field 8,
     * length-delimited.
     */
    LazyStringList memberOfGroup_;

    /**
     * <code>repeated string member_of_group = 8;</code>
     */
    public ProtocolStringList
            getMemberOfGroupList() {
        return memberOfGroup_;
    }

    /**
     * <code>repeated string member_of_group = 8;</code>
     */
    public int getMemberOfGroupCount() {
        return memberOfGroup_.size();
    }

    /**
     * <code>repeated string member_of_group = 8;</code>
     */
    public String getMemberOfGroup(int index) {
        return memberOfGroup_.get(index);
    }

    /**
     * <code>repeated string member_of_group = 8;</code>
     */
    public ByteString
            getMemberOfGroupBytes(int index) {
        return memberOfGroup_.getByteString(index);
    }

    public static final int PRIMARY_GROUP_FIELD_NUMBER = 9;
    /**
     * Holds a String or a ByteString under the same lazy scheme as userName_, with presence bit
     * 0x20.
     */
    volatile Object primaryGroup_;

    /**
     * <code>optional string primary_group = 9;</code>
     */
    public boolean hasPrimaryGroup() {
        return ((bitField0_ & 0x00000020) != 0);
    }

    /**
     * <code>optional string primary_group = 9;</code>
     */
    public String getPrimaryGroup() {
        Object ref = primaryGroup_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                primaryGroup_ = s;
            }
            return s;
        }
    }

    /**
     * <code>optional string primary_group = 9;</code>
     */
    public ByteString
            getPrimaryGroupBytes() {
        Object ref = primaryGroup_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            primaryGroup_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Cache for isInitialized: -1 means not yet checked, 0 means false and 1 means true.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1)
            return true;
        if (isInitialized == 0)
            return false;

        // No field here is required, so the check always succeeds and the cache is set to true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        // Writes fields in field-number order and skips singular fields whose presence bit is
        // clear.
        if (((bitField0_ & 0x00000001) != 0)) {
            GeneratedMessageV3.writeString(output, 1, userName_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            GeneratedMessageV3.writeString(output, 2, password_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            GeneratedMessageV3.writeString(output, 3, email_);
        }
        // getRaw passes each element as whichever String or ByteString form it holds, avoiding a
        // forced conversion. An empty list writes nothing.
        for (int i = 0; i < adminOfTenantId_.size(); i++) {
            GeneratedMessageV3.writeString(output, 4, adminOfTenantId_.getRaw(i));
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            // Only numbers the enum recognises reach role_, while unrecognised ones are written by
            // unknownFields at the end.
            output.writeEnum(5, role_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            output.writeBool(6, deleteRoles_);
        }
        for (int i = 0; i < memberOfTenantId_.size(); i++) {
            GeneratedMessageV3.writeString(output, 7, memberOfTenantId_.getRaw(i));
        }
        for (int i = 0; i < memberOfGroup_.size(); i++) {
            GeneratedMessageV3.writeString(output, 8, memberOfGroup_.getRaw(i));
        }
        if (((bitField0_ & 0x00000020) != 0)) {
            GeneratedMessageV3.writeString(output, 9, primaryGroup_);
        }
        // Re-emits fields this class did not recognise, so a parse-then-write round trip keeps
        // them.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the first call, and the message is immutable, so the cached
        // value stays correct.
        int size = memoizedSize;
        if (size != -1)
            return size;

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            // Counts the tag, the length prefix and the UTF-8 bytes of the field.
            size += GeneratedMessageV3.computeStringSize(1, userName_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += GeneratedMessageV3.computeStringSize(2, password_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            size += GeneratedMessageV3.computeStringSize(3, email_);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < adminOfTenantId_.size(); i++) {
                // Counts each element's length prefix and bytes, leaving the tag out.
                dataSize += computeStringSizeNoTag(adminOfTenantId_.getRaw(i));
            }
            size += dataSize;
            // Adds one byte per element for the tag, since tags 34, 58 and 66 each fit in a single
            // varint byte. For example, elements "a" and "bc" give a dataSize of 2 + 3 = 5, plus 2
            // tag bytes, for a total of 7.
            size += 1 * getAdminOfTenantIdList().size();
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            // Enum and bool sizes include their one-byte tags.
            size += CodedOutputStream.computeEnumSize(5, role_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            size += CodedOutputStream.computeBoolSize(6, deleteRoles_);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < memberOfTenantId_.size(); i++) {
                dataSize += computeStringSizeNoTag(memberOfTenantId_.getRaw(i));
            }
            size += dataSize;
            size += 1 * getMemberOfTenantIdList().size();
        }
        {
            int dataSize = 0;
            for (int i = 0; i < memberOfGroup_.size(); i++) {
                dataSize += computeStringSizeNoTag(memberOfGroup_.getRaw(i));
            }
            size += dataSize;
            size += 1 * getMemberOfGroupList().size();
        }
        if (((bitField0_ & 0x00000020) != 0)) {
            size += GeneratedMessageV3.computeStringSize(9, primaryGroup_);
        }
        // The unknown fields are sized too, because writeTo emits them.
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // A non-matching type falls back to the base-class comparison instead of returning false
        // outright.
        if (!(obj instanceof MGMTAPI$UpdateUserRequest)) {
            return super.equals(obj);
        }
        MGMTAPI$UpdateUserRequest other = (MGMTAPI$UpdateUserRequest) obj;

        // Presence must match before values are compared, so an unset field never equals an
        // explicitly set empty string.
        if (hasUserName() != other.hasUserName())
            return false;
        if (hasUserName()) {
            if (!getUserName()
                    .equals(other.getUserName()))
                return false;
        }
        if (hasPassword() != other.hasPassword())
            return false;
        if (hasPassword()) {
            if (!getPassword()
                    .equals(other.getPassword()))
                return false;
        }
        if (hasEmail() != other.hasEmail())
            return false;
        if (hasEmail()) {
            if (!getEmail()
                    .equals(other.getEmail()))
                return false;
        }
        // List equality is ordered and element-wise, and an absent list equals an empty one.
        if (!getAdminOfTenantIdList()
                .equals(other.getAdminOfTenantIdList()))
            return false;
        if (hasRole() != other.hasRole())
            return false;
        if (hasRole()) {
            // Compares raw numbers, which avoids mapping them through the enum.
            if (role_ != other.role_)
                return false;
        }
        if (hasDeleteRoles() != other.hasDeleteRoles())
            return false;
        if (hasDeleteRoles()) {
            if (getDeleteRoles() != other.getDeleteRoles())
                return false;
        }
        if (!getMemberOfTenantIdList()
                .equals(other.getMemberOfTenantIdList()))
            return false;
        if (!getMemberOfGroupList()
                .equals(other.getMemberOfGroupList()))
            return false;
        if (hasPrimaryGroup() != other.hasPrimaryGroup())
            return false;
        if (hasPrimaryGroup()) {
            if (!getPrimaryGroup()
                    .equals(other.getPrimaryGroup()))
                return false;
        }
        // Two messages with identical known fields still differ if their retained unknown fields
        // differ.
        if (!unknownFields.equals(other.unknownFields))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Zero means not yet computed. A hash that is genuinely 0 is therefore recomputed on every
        // call but stays correct.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Mixes the descriptor hash with a field number and a value for each present field, using
        // the same presence rules as equals. With only userName "x" set, hash = 53 * (37 * (41 *
        // 19 + descriptorHash) + 1) + "x".hashCode().
        int hash = 19;
        hash = (41 * hash) + getDescriptor().hashCode();
        if (hasUserName()) {
            hash = (37 * hash) + USER_NAME_FIELD_NUMBER;
            hash = (53 * hash) + getUserName().hashCode();
        }
        if (hasPassword()) {
            hash = (37 * hash) + PASSWORD_FIELD_NUMBER;
            hash = (53 * hash) + getPassword().hashCode();
        }
        if (hasEmail()) {
            hash = (37 * hash) + EMAIL_FIELD_NUMBER;
            hash = (53 * hash) + getEmail().hashCode();
        }
        // Lists count only when non-empty, which matches equals treating an empty list as absent.
        if (getAdminOfTenantIdCount() > 0) {
            hash = (37 * hash) + ADMIN_OF_TENANT_ID_FIELD_NUMBER;
            hash = (53 * hash) + getAdminOfTenantIdList().hashCode();
        }
        if (hasRole()) {
            hash = (37 * hash) + ROLE_FIELD_NUMBER;
            // Uses the raw enum number, consistent with equals.
            hash = (53 * hash) + role_;
        }
        if (hasDeleteRoles()) {
            hash = (37 * hash) + DELETE_ROLES_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getDeleteRoles());
        }
        if (getMemberOfTenantIdCount() > 0) {
            hash = (37 * hash) + MEMBER_OF_TENANT_ID_FIELD_NUMBER;
            hash = (53 * hash) + getMemberOfTenantIdList().hashCode();
        }
        if (getMemberOfGroupCount() > 0) {
            hash = (37 * hash) + MEMBER_OF_GROUP_FIELD_NUMBER;
            hash = (53 * hash) + getMemberOfGroupList().hashCode();
        }
        if (hasPrimaryGroup()) {
            hash = (37 * hash) + PRIMARY_GROUP_FIELD_NUMBER;
            hash = (53 * hash) + getPrimaryGroup().hashCode();
        }
        // Includes unknown fields, since equals compares them.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static MGMTAPI$UpdateUserRequest parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // Throws InvalidProtocolBufferException on malformed input. The overloads that take a
        // registry are used to resolve extensions.
        return PARSER.parseFrom(data);
    }

    public static MGMTAPI$UpdateUserRequest parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$UpdateUserRequest parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MGMTAPI$UpdateUserRequest parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$UpdateUserRequest parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MGMTAPI$UpdateUserRequest parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$UpdateUserRequest parseFrom(InputStream input)
            throws java.io.IOException {
        // Unlike the buffer overloads, stream failures surface as plain IOException, so callers
        // must handle both kinds.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$UpdateUserRequest parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static MGMTAPI$UpdateUserRequest parseDelimitedFrom(InputStream input)
            throws java.io.IOException {
        // Reads a varint length prefix first, so several messages can follow one another in a
        // single stream.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static MGMTAPI$UpdateUserRequest parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static MGMTAPI$UpdateUserRequest parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
        // Reads from a stream the caller already wraps; the parse leaves the stream positioned
        // after the message.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$UpdateUserRequest parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public MGMTAPI$UpdateUserRequest$Builder newBuilderForType() {
        return newBuilder();
    }

    public static MGMTAPI$UpdateUserRequest$Builder newBuilder() {
        // Starts from the default instance, which toBuilder turns into an empty builder.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static MGMTAPI$UpdateUserRequest$Builder newBuilder(MGMTAPI$UpdateUserRequest prototype) {
        // Copies every set field of the prototype into a fresh builder. Later setters on the
        // builder leave the prototype unchanged, since the message is immutable.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public MGMTAPI$UpdateUserRequest$Builder toBuilder() {
        // The default instance has nothing to copy, so the merge is skipped for it.
        return this == DEFAULT_INSTANCE
                ? new MGMTAPI$UpdateUserRequest$Builder()
                : new MGMTAPI$UpdateUserRequest$Builder().mergeFrom(this);
    }

    @Override
    protected MGMTAPI$UpdateUserRequest$Builder newBuilderForType(
            BuilderParent parent) {
        // The parent is notified when a nested builder changes, as the protobuf runtime expects.
        MGMTAPI$UpdateUserRequest$Builder builder = new MGMTAPI$UpdateUserRequest$Builder(parent);
        return builder;
    }

    private static final MGMTAPI$UpdateUserRequest DEFAULT_INSTANCE;
    static {
        // Built once with the private constructor's defaults and shared by every caller.
        DEFAULT_INSTANCE = new MGMTAPI$UpdateUserRequest();
    }

    public static MGMTAPI$UpdateUserRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Parser shared by every static parseFrom and parseDelimitedFrom overload above.
     */
    @SuppressWarnings("serial")
    public static final Parser<MGMTAPI$UpdateUserRequest> PARSER = new yj();

    public static Parser<MGMTAPI$UpdateUserRequest> parser() {
        return PARSER;
    }

    @Override
    public Parser<MGMTAPI$UpdateUserRequest> getParserForType() {
        // Returns the same shared PARSER instance that parser() returns.
        return PARSER;
    }

    @Override
    public MGMTAPI$UpdateUserRequest getDefaultInstanceForType() {
        // Returns the shared instance whose has methods are all false and whose lists are all
        // empty.
        return DEFAULT_INSTANCE;
    }

}
