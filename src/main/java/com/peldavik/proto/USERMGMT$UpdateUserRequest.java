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

/**
 * Protobuf type {@code peldavik.dir.UpdateUserRequest}
 */
public final class USERMGMT$UpdateUserRequest extends GeneratedMessageV3 implements USERMGMT$UpdateUserRequestOrBuilder {
    /**
     * Generated protobuf message for an update-user request: optional singular fields track
     * presence in bitField0_, repeated string fields are always non-null lists, and every parsed
     * instance is immutable.
     */
    private static final long serialVersionUID = 0L;
    // Use UpdateUserRequest.newBuilder() to construct.
    USERMGMT$UpdateUserRequest(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    private USERMGMT$UpdateUserRequest() {
        // Each string field holds either a String or a ByteString; the getters convert between the
        // two forms on demand.
        userName_ = "";
        password_ = "";
        email_ = "";
        adminOfTenantId_ = LazyStringArrayList.EMPTY;
        // An unset role defaults to enum value 1; getRole() also falls back to SUPER_USER when the
        // stored number is unknown.
        role_ = 1;
        memberOfTenantId_ = LazyStringArrayList.EMPTY;
        memberOfGroup_ = LazyStringArrayList.EMPTY;
        primaryGroup_ = "";
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new USERMGMT$UpdateUserRequest();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }
    USERMGMT$UpdateUserRequest(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) {
        this();
        // A null registry is rejected before any input is read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bits in this local mask mark which repeated lists were replaced during this parse; it is
        // distinct from bitField0_, which records presence of singular fields.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // parseUnknownField returns false on an end-group tag, which ends this
                        // message just as a zero tag does.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag values are (field number << 3) | wire type, e.g. 10 = field 1 with wire
                    // type 2 (length-delimited) and 40 = field 5 with wire type 0 (varint).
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
                        // Repeated fields start out as the shared empty list; the first element
                        // seen swaps in a private mutable list, and the mutable_bitField0_ bit
                        // records that the swap happened.
                        if (!((mutable_bitField0_ & 0x00000008) != 0)) {
                            adminOfTenantId_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000008;
                        }
                        adminOfTenantId_.add(bs);
                        break;
                    }
                    case 40: {
                        int rawValue = input.readEnum();
                        // A role number that the UserRole enum does not define is kept as an
                        // unknown varint under field 5 rather than dropped, so it is written back
                        // out by writeTo and hasRole() stays false.
                        if (USERDATAMODEL$UserRole.valueOf(rawValue) == null) {
                            unknownFields.mergeVarintField(5, rawValue);
                        } else {
                            // Presence bit 0x08 belongs to role here, whereas mutable_bitField0_
                            // uses 0x08 for the admin list; the two masks are separate and must
                            // not be mixed.
                            bitField0_ |= 0x00000008;
                            role_ = rawValue;
                        }
                        break;
                    }
                    case 48: {
                        bitField0_ |= 0x00000010;
                        deleteRoles_ = input.readBool();
                        break;
                    }
                    case 58: {
                        ByteString bs = input.readBytes();
                        if (!((mutable_bitField0_ & 0x00000040) != 0)) {
                            memberOfTenantId_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000040;
                        }
                        memberOfTenantId_.add(bs);
                        break;
                    }
                    case 66: {
                        ByteString bs = input.readBytes();
                        if (!((mutable_bitField0_ & 0x00000080) != 0)) {
                            memberOfGroup_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000080;
                        }
                        memberOfGroup_.add(bs);
                        break;
                    }
                    case 74: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000020;
                        primaryGroup_ = bs;
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The exception carries this half-built message so a caller can inspect whatever was
            // read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // Runs even when parsing fails, so a partially parsed message handed back through
            // setUnfinishedMessage still holds read-only lists and its collected unknown fields.
            if (((mutable_bitField0_ & 0x00000008) != 0)) {
                adminOfTenantId_ = adminOfTenantId_.getUnmodifiableView();
            }
            if (((mutable_bitField0_ & 0x00000040) != 0)) {
                memberOfTenantId_ = memberOfTenantId_.getUnmodifiableView();
            }
            if (((mutable_bitField0_ & 0x00000080) != 0)) {
                memberOfGroup_ = memberOfGroup_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptors.Descriptor
            getDescriptor() {
        return USERMGMT.internal_static_peldavik_dir_UpdateUserRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return USERMGMT.internal_static_peldavik_dir_UpdateUserRequest_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                    USERMGMT$UpdateUserRequest.class, USERMGMT$UpdateUserRequest$Builder.class);
    }

    int bitField0_;
    public static final int USER_NAME_FIELD_NUMBER = 1;
    /**
     * Volatile so that a value cached by one thread after lazy conversion is seen whole by other
     * threads; the two cached forms are equivalent, so a race between them is harmless.
     */
    volatile Object userName_;
    /**
     * <pre>
     * Name of the user.
     * </pre>
     *
     * <code>optional string user_name = 1;</code>
     * @return Whether the userName field is set.
     */
    @Override
    public boolean hasUserName() {
        return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * Name of the user.
     * </pre>
     *
     * <code>optional string user_name = 1;</code>
     * @return The userName.
     */
    @Override
    public String getUserName() {
        // Bytes read off the wire are decoded lazily, and the decoded String is cached only when
        // the bytes are valid UTF-8, so invalid input is decoded again on every call and its
        // original bytes stay intact for re-serialization.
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
     * <pre>
     * Name of the user.
     * </pre>
     *
     * <code>optional string user_name = 1;</code>
     * @return The bytes for userName.
     */
    @Override
    public ByteString getUserNameBytes() {
        // Caches the UTF-8 encoding in place of the String so that repeated serialization does not
        // re-encode it.
        Object ref = userName_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            userName_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int PASSWORD_FIELD_NUMBER = 2;
    volatile Object password_;
    /**
     * <pre>
     * Password of the user.
     * </pre>
     *
     * <code>optional string password = 2;</code>
     * @return Whether the password field is set.
     */
    @Override
    public boolean hasPassword() {
        return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <pre>
     * Password of the user.
     * </pre>
     *
     * <code>optional string password = 2;</code>
     * @return The password.
     */
    @Override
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
     * <pre>
     * Password of the user.
     * </pre>
     *
     * <code>optional string password = 2;</code>
     * @return The bytes for password.
     */
    @Override
    public ByteString getPasswordBytes() {
        Object ref = password_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            password_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int EMAIL_FIELD_NUMBER = 3;
    volatile Object email_;
    /**
     * <pre>
     * Email address of the user
     * </pre>
     *
     * <code>optional string email = 3;</code>
     * @return Whether the email field is set.
     */
    @Override
    public boolean hasEmail() {
        return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <pre>
     * Email address of the user
     * </pre>
     *
     * <code>optional string email = 3;</code>
     * @return The email.
     */
    @Override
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
     * <pre>
     * Email address of the user
     * </pre>
     *
     * <code>optional string email = 3;</code>
     * @return The bytes for email.
     */
    @Override
    public ByteString getEmailBytes() {
        Object ref = email_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            email_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int ADMIN_OF_TENANT_ID_FIELD_NUMBER = 4;
    LazyStringList adminOfTenantId_;
    /**
     * <pre>
     * List of tenant IDs that the user is an administrator of.
     * </pre>
     *
     * <code>repeated string admin_of_tenant_id = 4;</code>
     * @return A list containing the adminOfTenantId.
     */
    public ProtocolStringList
    getAdminOfTenantIdList() {
        return adminOfTenantId_;
    }
    /**
     * <pre>
     * List of tenant IDs that the user is an administrator of.
     * </pre>
     *
     * <code>repeated string admin_of_tenant_id = 4;</code>
     * @return The count of adminOfTenantId.
     */
    public int getAdminOfTenantIdCount() {
        return adminOfTenantId_.size();
    }
    /**
     * <pre>
     * List of tenant IDs that the user is an administrator of.
     * </pre>
     *
     * <code>repeated string admin_of_tenant_id = 4;</code>
     * @param index The index of the element to return.
     * @return The adminOfTenantId at the given index.
     */
    public String getAdminOfTenantId(int index) {
        return adminOfTenantId_.get(index);
    }
    /**
     * <pre>
     * List of tenant IDs that the user is an administrator of.
     * </pre>
     *
     * <code>repeated string admin_of_tenant_id = 4;</code>
     * @param index The index of the value to return.
     * @return The bytes of the adminOfTenantId at the given index.
     */
    public ByteString
    getAdminOfTenantIdBytes(int index) {
        return adminOfTenantId_.getByteString(index);
    }

    public static final int ROLE_FIELD_NUMBER = 5;
    int role_;
    /**
     * <pre>
     * Role of the user.
     * </pre>
     *
     * <code>optional UserRole role = 5;</code>
     * @return Whether the role field is set.
     */
    @Override
    public boolean hasRole() {
        return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <pre>
     * Role of the user.
     * </pre>
     *
     * <code>optional UserRole role = 5;</code>
     * @return The role.
     */
    @Override
    public USERDATAMODEL$UserRole getRole() {
        // valueOf returns null for numbers with no enum constant, which is mapped to SUPER_USER
        // here.
        USERDATAMODEL$UserRole result = USERDATAMODEL$UserRole.valueOf(role_);
        return result == null ? USERDATAMODEL$UserRole.SUPER_USER : result;
    }

    public static final int DELETE_ROLES_FIELD_NUMBER = 6;
    boolean deleteRoles_;
    /**
     * <pre>
     * If true, all existing role definitons of the user will be
     * removed.
     * </pre>
     *
     * <code>optional bool delete_roles = 6;</code>
     * @return Whether the deleteRoles field is set.
     */
    @Override
    public boolean hasDeleteRoles() {
        return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <pre>
     * If true, all existing role definitons of the user will be
     * removed.
     * </pre>
     *
     * <code>optional bool delete_roles = 6;</code>
     * @return The deleteRoles.
     */
    @Override
    public boolean getDeleteRoles() {
        return deleteRoles_;
    }

    public static final int MEMBER_OF_TENANT_ID_FIELD_NUMBER = 7;
    LazyStringList memberOfTenantId_;
    /**
     * <pre>
     * List of tenant IDs that the user will be a member of.
     * </pre>
     *
     * <code>repeated string member_of_tenant_id = 7;</code>
     * @return A list containing the memberOfTenantId.
     */
    public ProtocolStringList
    getMemberOfTenantIdList() {
        return memberOfTenantId_;
    }
    /**
     * <pre>
     * List of tenant IDs that the user will be a member of.
     * </pre>
     *
     * <code>repeated string member_of_tenant_id = 7;</code>
     * @return The count of memberOfTenantId.
     */
    public int getMemberOfTenantIdCount() {
        return memberOfTenantId_.size();
    }
    /**
     * <pre>
     * List of tenant IDs that the user will be a member of.
     * </pre>
     *
     * <code>repeated string member_of_tenant_id = 7;</code>
     * @param index The index of the element to return.
     * @return The memberOfTenantId at the given index.
     */
    public String getMemberOfTenantId(int index) {
        return memberOfTenantId_.get(index);
    }
    /**
     * <pre>
     * List of tenant IDs that the user will be a member of.
     * </pre>
     *
     * <code>repeated string member_of_tenant_id = 7;</code>
     * @param index The index of the value to return.
     * @return The bytes of the memberOfTenantId at the given index.
     */
    public ByteString
    getMemberOfTenantIdBytes(int index) {
        return memberOfTenantId_.getByteString(index);
    }

    public static final int MEMBER_OF_GROUP_FIELD_NUMBER = 8;
    LazyStringList memberOfGroup_;
    /**
     * <pre>
     * List of group names the user should be a member of.
     * </pre>
     *
     * <code>repeated string member_of_group = 8;</code>
     * @return A list containing the memberOfGroup.
     */
    public ProtocolStringList
    getMemberOfGroupList() {
        return memberOfGroup_;
    }
    /**
     * <pre>
     * List of group names the user should be a member of.
     * </pre>
     *
     * <code>repeated string member_of_group = 8;</code>
     * @return The count of memberOfGroup.
     */
    public int getMemberOfGroupCount() {
        return memberOfGroup_.size();
    }
    /**
     * <pre>
     * List of group names the user should be a member of.
     * </pre>
     *
     * <code>repeated string member_of_group = 8;</code>
     * @param index The index of the element to return.
     * @return The memberOfGroup at the given index.
     */
    public String getMemberOfGroup(int index) {
        return memberOfGroup_.get(index);
    }
    /**
     * <pre>
     * List of group names the user should be a member of.
     * </pre>
     *
     * <code>repeated string member_of_group = 8;</code>
     * @param index The index of the value to return.
     * @return The bytes of the memberOfGroup at the given index.
     */
    public ByteString
    getMemberOfGroupBytes(int index) {
        return memberOfGroup_.getByteString(index);
    }

    public static final int PRIMARY_GROUP_FIELD_NUMBER = 9;
    volatile Object primaryGroup_;
    /**
     * <pre>
     * Sets the primary group name.
     * </pre>
     *
     * <code>optional string primary_group = 9;</code>
     * @return Whether the primaryGroup field is set.
     */
    @Override
    public boolean hasPrimaryGroup() {
        return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <pre>
     * Sets the primary group name.
     * </pre>
     *
     * <code>optional string primary_group = 9;</code>
     * @return The primaryGroup.
     */
    @Override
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
     * <pre>
     * Sets the primary group name.
     * </pre>
     *
     * <code>optional string primary_group = 9;</code>
     * @return The bytes for primaryGroup.
     */
    @Override
    public ByteString getPrimaryGroupBytes() {
        Object ref = primaryGroup_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            primaryGroup_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * -1 means not yet computed, 0 means false and 1 means true; this message has no required
     * fields, so the answer is always true.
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
                        throws IOException {
        if (((bitField0_ & 0x00000001) != 0)) {
            GeneratedMessageV3.writeString(output, 1, userName_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            GeneratedMessageV3.writeString(output, 2, password_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            GeneratedMessageV3.writeString(output, 3, email_);
        }
        // Repeated strings are written one element at a time; an empty list writes nothing, which
        // means an unset list and an empty list cannot be told apart on the wire.
        for (int i = 0; i < adminOfTenantId_.size(); i++) {
            GeneratedMessageV3.writeString(output, 4, adminOfTenantId_.getRaw(i));
        }
        if (((bitField0_ & 0x00000008) != 0)) {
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
        // Unknown fields, including unrecognised role numbers, are written last so that they
        // survive a round trip.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // The result is cached on first call, which is valid only because the message cannot
        // change after it is built.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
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
                dataSize += computeStringSizeNoTag(adminOfTenantId_.getRaw(i));
            }
            size += dataSize;
            // Each element costs one tag byte because field numbers 4, 7 and 8 all fit in a
            // single-byte tag; for example, two entries "ab" and "c" come to (1+2)+(1+1) data
            // bytes plus 2 tag bytes, 7 bytes in total.
            size += 1 * getAdminOfTenantIdList().size();
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            size += CodedOutputStream
                    .computeEnumSize(5, role_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            size += CodedOutputStream
                    .computeBoolSize(6, deleteRoles_);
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
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof USERMGMT$UpdateUserRequest)) {
            return super.equals(obj);
        }
        USERMGMT$UpdateUserRequest other = (USERMGMT$UpdateUserRequest) obj;

        // Singular fields compare equal only when both presence and value match, so an explicitly
        // set empty string is not equal to an unset field.
        if (hasUserName() != other.hasUserName()) return false;
        if (hasUserName()) {
            if (!getUserName()
                    .equals(other.getUserName())) return false;
        }
        if (hasPassword() != other.hasPassword()) return false;
        if (hasPassword()) {
            if (!getPassword()
                    .equals(other.getPassword())) return false;
        }
        if (hasEmail() != other.hasEmail()) return false;
        if (hasEmail()) {
            if (!getEmail()
                    .equals(other.getEmail())) return false;
        }
        if (!getAdminOfTenantIdList()
                .equals(other.getAdminOfTenantIdList())) return false;
        if (hasRole() != other.hasRole()) return false;
        if (hasRole()) {
            // Compares raw role numbers rather than getRole(), so two different unknown numbers
            // that would both map to SUPER_USER still differ.
            if (role_ != other.role_) return false;
        }
        if (hasDeleteRoles() != other.hasDeleteRoles()) return false;
        if (hasDeleteRoles()) {
            if (getDeleteRoles()
                    != other.getDeleteRoles()) return false;
        }
        if (!getMemberOfTenantIdList()
                .equals(other.getMemberOfTenantIdList())) return false;
        if (!getMemberOfGroupList()
                .equals(other.getMemberOfGroupList())) return false;
        if (hasPrimaryGroup() != other.hasPrimaryGroup()) return false;
        if (hasPrimaryGroup()) {
            if (!getPrimaryGroup()
                    .equals(other.getPrimaryGroup())) return false;
        }
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Zero doubles as the "not yet computed" marker, so a hash that really is 0 is recomputed
        // each time.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Field numbers are mixed in next to the values so that the same value placed in different
        // fields gives a different hash.
        int hash = 19;
        hash = (41 * hash) + getDescriptor().hashCode();
        if (hasUserName()) {
            hash = (37 * hash) + 1;
            hash = (53 * hash) + getUserName().hashCode();
        }
        if (hasPassword()) {
            hash = (37 * hash) + 2;
            hash = (53 * hash) + getPassword().hashCode();
        }
        if (hasEmail()) {
            hash = (37 * hash) + 3;
            hash = (53 * hash) + getEmail().hashCode();
        }
        if (getAdminOfTenantIdCount() > 0) {
            hash = (37 * hash) + 4;
            hash = (53 * hash) + getAdminOfTenantIdList().hashCode();
        }
        if (hasRole()) {
            hash = (37 * hash) + 5;
            hash = (53 * hash) + role_;
        }
        if (hasDeleteRoles()) {
            hash = (37 * hash) + 6;
            hash = (53 * hash) + Internal.hashBoolean(
                    getDeleteRoles());
        }
        if (getMemberOfTenantIdCount() > 0) {
            hash = (37 * hash) + 7;
            hash = (53 * hash) + getMemberOfTenantIdList().hashCode();
        }
        if (getMemberOfGroupCount() > 0) {
            hash = (37 * hash) + 8;
            hash = (53 * hash) + getMemberOfGroupList().hashCode();
        }
        if (hasPrimaryGroup()) {
            hash = (37 * hash) + 9;
            hash = (53 * hash) + getPrimaryGroup().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static USERMGMT$UpdateUserRequest parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return (USERMGMT$UpdateUserRequest) PARSER.parseFrom(data);
    }
    public static USERMGMT$UpdateUserRequest parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (USERMGMT$UpdateUserRequest) PARSER.parseFrom(data, extensionRegistry);
    }
    public static USERMGMT$UpdateUserRequest parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return (USERMGMT$UpdateUserRequest) PARSER.parseFrom(data);
    }
    public static USERMGMT$UpdateUserRequest parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (USERMGMT$UpdateUserRequest) PARSER.parseFrom(data, extensionRegistry);
    }
    public static USERMGMT$UpdateUserRequest parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return (USERMGMT$UpdateUserRequest) PARSER.parseFrom(data);
    }
    public static USERMGMT$UpdateUserRequest parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (USERMGMT$UpdateUserRequest) PARSER.parseFrom(data, extensionRegistry);
    }
    public static USERMGMT$UpdateUserRequest parseFrom(InputStream input)
                    throws IOException {
        return (USERMGMT$UpdateUserRequest) GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static USERMGMT$UpdateUserRequest parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
                    throws IOException {
        return (USERMGMT$UpdateUserRequest) GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static USERMGMT$UpdateUserRequest parseDelimitedFrom(InputStream input)
                    throws IOException {
        return (USERMGMT$UpdateUserRequest) GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static USERMGMT$UpdateUserRequest parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
                    throws IOException {
        return (USERMGMT$UpdateUserRequest) GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static USERMGMT$UpdateUserRequest parseFrom(
            CodedInputStream input)
                    throws IOException {
        return (USERMGMT$UpdateUserRequest) GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static USERMGMT$UpdateUserRequest parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
                    throws IOException {
        return (USERMGMT$UpdateUserRequest) GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public USERMGMT$UpdateUserRequest$Builder newBuilderForType() {
        return newBuilder();
    }

    public static USERMGMT$UpdateUserRequest$Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static USERMGMT$UpdateUserRequest$Builder newBuilder(
            USERMGMT$UpdateUserRequest prototype) {
        // Starts from an empty builder and merges in the prototype; set fields and non-empty lists
        // are copied over.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public USERMGMT$UpdateUserRequest$Builder toBuilder() {
        // The default instance holds no data, so its builder starts empty and skips the merge.
        return this == DEFAULT_INSTANCE
                ? new USERMGMT$UpdateUserRequest$Builder() : new USERMGMT$UpdateUserRequest$Builder().mergeFrom(this);
    }

    @Override
    protected USERMGMT$UpdateUserRequest$Builder newBuilderForType(
            BuilderParent parent) {
        USERMGMT$UpdateUserRequest$Builder builder =
                new USERMGMT$UpdateUserRequest$Builder(parent);
        return builder;
    }

    /**
     * Built through the private constructor, so every field holds its default and no presence bit
     * is set.
     */
    private static final USERMGMT$UpdateUserRequest DEFAULT_INSTANCE = new USERMGMT$UpdateUserRequest();

    public static USERMGMT$UpdateUserRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Parsing is delegated to Ll; the parseFrom and parseDelimitedFrom overloads all go through
     * this one instance.
     */
    public static final Parser PARSER =
            new Ll();

    public static Parser parser() {
        return PARSER;
    }

    @Override
    public Parser getParserForType() {
        return PARSER;
    }

    @Override
    public USERMGMT$UpdateUserRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
