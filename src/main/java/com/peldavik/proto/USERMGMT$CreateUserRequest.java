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
 * Protobuf type {@code peldavik.dir.CreateUserRequest}
 *
 * <pre>
 * Creates a new user
 * </pre>
 */
public final class USERMGMT$CreateUserRequest extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.dir.CreateUserRequest)
    USERMGMT$CreateUserRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use USERMGMT$CreateUserRequest.newBuilder() to construct.
  USERMGMT$CreateUserRequest(GeneratedMessageV3$Builder<?> builder) {
    super(builder);
  }
  private USERMGMT$CreateUserRequest() {
    userName_ = "";
    password_ = "";
    email_ = "";
    // Repeated fields share the immutable empty list until parsing or a builder gives them their
    // own list.
    adminOfTenantId_ = LazyStringArrayList.EMPTY;
    // The default role number, 1, is what getRole decodes when hasRole() is false.
    role_ = 1;
    memberOfTenantId_ = LazyStringArrayList.EMPTY;
    memberOfGroup_ = LazyStringArrayList.EMPTY;
    primaryGroup_ = "";
  }

  @Override
  protected Object newInstance(
      GeneratedMessageV3$UnusedPrivateParameter unused) {
    return new USERMGMT$CreateUserRequest();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  USERMGMT$CreateUserRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // The no-argument constructor sets the defaults first, so any field absent from the input
    // keeps its empty value and clear has-bit.
    this();
    // A null registry is rejected before any input is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet$Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of input, which ends the loop in case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 with length-delimited wire type (1 << 3 | 2 = 10). The raw bytes are
          // stored unchecked and only decoded as UTF-8 when the getter first asks for them.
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
            // The shared empty list is replaced by a private list on the first element only. After
            // that, further elements with the same tag append to it, so repeated entries keep
            // their wire order and duplicates are kept.
            if (!((mutable_bitField0_ & 0x00000008) != 0)) {
              adminOfTenantId_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000008;
            }
            adminOfTenantId_.add(bs);
            break;
          }
          // Tag 40 is field 5 with varint wire type (5 << 3 | 0 = 40). A number that the enum does
          // not know is kept in the unknown fields under field 5 rather than dropped, and the
          // has-bit stays clear, so it is written back out through the unknown fields.
          case 40: {
            int rawValue = input.readEnum();
              @SuppressWarnings("deprecation")
            USERDATAMODEL$UserRole value = USERDATAMODEL$UserRole.valueOf(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(5, rawValue);
            } else {
              // In bitField0_, bit 0x08 marks role. In mutable_bitField0_, the same bit value 0x08
              // marks that adminOfTenantId_ has its own list. The two masks are separate and must
              // not be mixed up when fields are added.
              bitField0_ |= 0x00000008;
              role_ = rawValue;
            }
            break;
          }
          case 50: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000020) != 0)) {
              memberOfTenantId_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000020;
            }
            memberOfTenantId_.add(bs);
            break;
          }
          case 58: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000040) != 0)) {
              memberOfGroup_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000040;
            }
            memberOfGroup_.add(bs);
            break;
          }
          case 66: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000010;
            primaryGroup_ = bs;
            break;
          }
          default: {
            // Returns false for an end-group tag, which ends this message. Any other unrecognised
            // field is kept in unknownFields so it survives re-serialisation.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception, so a caller can still see the
      // fields read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      if (((mutable_bitField0_ & 0x00000008) != 0)) {
        adminOfTenantId_ = adminOfTenantId_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000020) != 0)) {
        memberOfTenantId_ = memberOfTenantId_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000040) != 0)) {
        memberOfGroup_ = memberOfGroup_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      // This must run after the lists are sealed, as the last step of construction.
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors$Descriptor
      getDescriptor() {
    return USERMGMT.internal_static_peldavik_dir_CreateUserRequest_descriptor;
  }

  @Override
  protected GeneratedMessageV3$FieldAccessorTable
      internalGetFieldAccessorTable() {
    return USERMGMT.internal_static_peldavik_dir_CreateUserRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            USERMGMT$CreateUserRequest.class, USERMGMT$CreateUserRequest$Builder.class);
  }

  /**
   * Bits 0x01, 0x02, 0x04, 0x08 and 0x10 mark user name, password, email, role and primary group
   * as set. Repeated fields have no bit.
   */
  int bitField0_;
  public static final int USER_NAME_FIELD_NUMBER = 1;
  volatile Object userName_;
  /**
   * <pre>
   * user name of the user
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
   * user name of the user
   * </pre>
   *
   * <code>optional string user_name = 1;</code>
   * @return The userName.
   */
  @Override
  public String getUserName() {
    // userName_ holds either a String or a ByteString and may switch between them on reads. It is
    // volatile so another thread sees a whole object of one kind or the other.
    Object ref = userName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      // The decoded String replaces the bytes only when they are valid UTF-8. For invalid bytes,
      // every call decodes again, and getUserNameBytes keeps returning the original bytes
      // unchanged.
      if (bs.isValidUtf8()) {
        userName_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * user name of the user
   * </pre>
   *
   * <code>optional string user_name = 1;</code>
   * @return The bytes for userName.
   */
  @Override
  public ByteString
      getUserNameBytes() {
    Object ref = userName_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      // The encoded form is cached, so later serialisation does not encode again. getUserName then
      // casts back to the String form as needed.
      userName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int PASSWORD_FIELD_NUMBER = 2;
  volatile Object password_;
  /**
   * <code>optional string password = 2;</code>
   * @return Whether the password field is set.
   */
  @Override
  public boolean hasPassword() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional string password = 2;</code>
   * @return The password.
   */
  @Override
  public String getPassword() {
    Object ref = password_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      // The same lazy UTF-8 caching as the user name applies here. Invalid bytes are decoded again
      // on every call.
      if (bs.isValidUtf8()) {
        password_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string password = 2;</code>
   * @return The bytes for password.
   */
  @Override
  public ByteString
      getPasswordBytes() {
    Object ref = password_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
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
   * e-mail address of the user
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
   * e-mail address of the user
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
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      // The same lazy UTF-8 caching as the user name applies here. Invalid bytes are decoded again
      // on every call.
      if (bs.isValidUtf8()) {
        email_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * e-mail address of the user
   * </pre>
   *
   * <code>optional string email = 3;</code>
   * @return The bytes for email.
   */
  @Override
  public ByteString
      getEmailBytes() {
    Object ref = email_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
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
   * the tenant_id's of the tenants which this user administers
   * </pre>
   *
   * <code>repeated string admin_of_tenant_id = 4;</code>
   * @return A list containing the adminOfTenantId.
   */
  public ProtocolStringList
      getAdminOfTenantIdList() {
    // The list returned here is read-only, either the shared empty list or the unmodifiable view
    // made after parsing.
    return adminOfTenantId_;
  }
  /**
   * <pre>
   * the tenant_id's of the tenants which this user administers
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
   * the tenant_id's of the tenants which this user administers
   * </pre>
   *
   * <code>repeated string admin_of_tenant_id = 4;</code>
   * @param index The index of the element to return.
   * @return The adminOfTenantId at the given index.
   */
  public String getAdminOfTenantId(int index) {
    // An index outside 0 to count - 1 throws from the list itself.
    return adminOfTenantId_.get(index);
  }
  /**
   * <pre>
   * the tenant_id's of the tenants which this user administers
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
   * defines if the user is a super-user or a regular user
   * </pre>
   *
   * <code>optional .UserRole role = 5;</code>
   * @return Whether the role field is set.
   */
  @Override public boolean hasRole() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <pre>
   * defines if the user is a super-user or a regular user
   * </pre>
   *
   * <code>optional .UserRole role = 5;</code>
   * @return The role.
   */
  @Override public USERDATAMODEL$UserRole getRole() {
    @SuppressWarnings("deprecation")
    USERDATAMODEL$UserRole result = USERDATAMODEL$UserRole.valueOf(role_);
    // role_ starts at 1 and only takes numbers the enum accepts during parsing. Any value valueOf
    // cannot map still reads back as SUPER_USER rather than null.
    return result == null ? USERDATAMODEL$UserRole.SUPER_USER : result;
  }

  public static final int MEMBER_OF_TENANT_ID_FIELD_NUMBER = 6;
  LazyStringList memberOfTenantId_;
  /**
   * <pre>
   * the tenant_id's of the tenants the user is a member of
   * </pre>
   *
   * <code>repeated string member_of_tenant_id = 6;</code>
   * @return A list containing the memberOfTenantId.
   */
  public ProtocolStringList
      getMemberOfTenantIdList() {
    return memberOfTenantId_;
  }
  /**
   * <pre>
   * the tenant_id's of the tenants the user is a member of
   * </pre>
   *
   * <code>repeated string member_of_tenant_id = 6;</code>
   * @return The count of memberOfTenantId.
   */
  public int getMemberOfTenantIdCount() {
    return memberOfTenantId_.size();
  }
  /**
   * <pre>
   * the tenant_id's of the tenants the user is a member of
   * </pre>
   *
   * <code>repeated string member_of_tenant_id = 6;</code>
   * @param index The index of the element to return.
   * @return The memberOfTenantId at the given index.
   */
  public String getMemberOfTenantId(int index) {
    return memberOfTenantId_.get(index);
  }
  /**
   * <pre>
   * the tenant_id's of the tenants the user is a member of
   * </pre>
   *
   * <code>repeated string member_of_tenant_id = 6;</code>
   * @param index The index of the value to return.
   * @return The bytes of the memberOfTenantId at the given index.
   */
  public ByteString
      getMemberOfTenantIdBytes(int index) {
    return memberOfTenantId_.getByteString(index);
  }

  public static final int MEMBER_OF_GROUP_FIELD_NUMBER = 7;
  LazyStringList memberOfGroup_;
  /**
   * <pre>
   * the group name of the groups the user is a member of
   * </pre>
   *
   * <code>repeated string member_of_group = 7;</code>
   * @return A list containing the memberOfGroup.
   */
  public ProtocolStringList
      getMemberOfGroupList() {
    return memberOfGroup_;
  }
  /**
   * <pre>
   * the group name of the groups the user is a member of
   * </pre>
   *
   * <code>repeated string member_of_group = 7;</code>
   * @return The count of memberOfGroup.
   */
  public int getMemberOfGroupCount() {
    return memberOfGroup_.size();
  }
  /**
   * <pre>
   * the group name of the groups the user is a member of
   * </pre>
   *
   * <code>repeated string member_of_group = 7;</code>
   * @param index The index of the element to return.
   * @return The memberOfGroup at the given index.
   */
  public String getMemberOfGroup(int index) {
    return memberOfGroup_.get(index);
  }
  /**
   * <pre>
   * the group name of the groups the user is a member of
   * </pre>
   *
   * <code>repeated string member_of_group = 7;</code>
   * @param index The index of the value to return.
   * @return The bytes of the memberOfGroup at the given index.
   */
  public ByteString
      getMemberOfGroupBytes(int index) {
    return memberOfGroup_.getByteString(index);
  }

  public static final int PRIMARY_GROUP_FIELD_NUMBER = 8;
  volatile Object primaryGroup_;
  /**
   * <pre>
   * the group_name of the primary group the user is a member of
   * </pre>
   *
   * <code>optional string primary_group = 8;</code>
   * @return Whether the primaryGroup field is set.
   */
  @Override
  public boolean hasPrimaryGroup() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <pre>
   * the group_name of the primary group the user is a member of
   * </pre>
   *
   * <code>optional string primary_group = 8;</code>
   * @return The primaryGroup.
   */
  @Override
  public String getPrimaryGroup() {
    Object ref = primaryGroup_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      // The same lazy UTF-8 caching as the user name applies here. Invalid bytes are decoded again
      // on every call.
      if (bs.isValidUtf8()) {
        primaryGroup_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * the group_name of the primary group the user is a member of
   * </pre>
   *
   * <code>optional string primary_group = 8;</code>
   * @return The bytes for primaryGroup.
   */
  @Override
  public ByteString
      getPrimaryGroupBytes() {
    Object ref = primaryGroup_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      primaryGroup_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    // 1 means known valid and 0 means known invalid. This message has no required fields, so the
    // check always ends up setting 1 and returning true.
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
    // Repeated strings are written one tag per element, in list order, with no packing. getRaw
    // passes along whichever form, String or bytes, is held.
    for (int i = 0; i < adminOfTenantId_.size(); i++) {
      GeneratedMessageV3.writeString(output, 4, adminOfTenantId_.getRaw(i));
    }
    // The role is written between fields 4 and 6, so the output follows field-number order.
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeEnum(5, role_);
    }
    for (int i = 0; i < memberOfTenantId_.size(); i++) {
      GeneratedMessageV3.writeString(output, 6, memberOfTenantId_.getRaw(i));
    }
    for (int i = 0; i < memberOfGroup_.size(); i++) {
      GeneratedMessageV3.writeString(output, 7, memberOfGroup_.getRaw(i));
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      GeneratedMessageV3.writeString(output, 8, primaryGroup_);
    }
    // Unknown fields go last, including enum numbers this code did not recognise.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // -1 means not yet computed. The cached size is reused on later calls, which is only correct
    // because a built message does not change.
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
      // Fields 4, 6 and 7 have numbers below 16, so each tag takes one byte. Three entries add 3
      // bytes of tags on top of their length-prefixed data.
      size += 1 * getAdminOfTenantIdList().size();
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(5, role_);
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
    if (((bitField0_ & 0x00000010) != 0)) {
      size += GeneratedMessageV3.computeStringSize(8, primaryGroup_);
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
    // For other message types, the comparison is left to the base class.
    if (!(obj instanceof USERMGMT$CreateUserRequest)) {
      return super.equals(obj);
    }
    USERMGMT$CreateUserRequest other = (USERMGMT$CreateUserRequest) obj;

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
      // This compares the raw numbers, not the decoded enum.
      if (role_ != other.role_) return false;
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
    // Two messages that differ only in unrecognised fields are not equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 stands for not yet computed. A hash that really comes out as 0 is simply worked out again
    // on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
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
    // An empty repeated field adds nothing, just like an unset optional field. So an empty list
    // and a never-filled list hash the same, which matches equals.
    if (getAdminOfTenantIdCount() > 0) {
      hash = (37 * hash) + ADMIN_OF_TENANT_ID_FIELD_NUMBER;
      hash = (53 * hash) + getAdminOfTenantIdList().hashCode();
    }
    if (hasRole()) {
      hash = (37 * hash) + ROLE_FIELD_NUMBER;
      hash = (53 * hash) + role_;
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
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static USERMGMT$CreateUserRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static USERMGMT$CreateUserRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static USERMGMT$CreateUserRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static USERMGMT$CreateUserRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static USERMGMT$CreateUserRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static USERMGMT$CreateUserRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static USERMGMT$CreateUserRequest parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static USERMGMT$CreateUserRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static USERMGMT$CreateUserRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static USERMGMT$CreateUserRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static USERMGMT$CreateUserRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static USERMGMT$CreateUserRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public USERMGMT$CreateUserRequest$Builder newBuilderForType() { return newBuilder(); }
  public static USERMGMT$CreateUserRequest$Builder newBuilder() {
    // Every new builder starts from the shared default instance, so it is empty.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static USERMGMT$CreateUserRequest$Builder newBuilder(USERMGMT$CreateUserRequest prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public USERMGMT$CreateUserRequest$Builder toBuilder() {
    // The default instance gives a fresh empty builder. Merging it would copy nothing.
    return this == DEFAULT_INSTANCE
        ? new USERMGMT$CreateUserRequest$Builder() : new USERMGMT$CreateUserRequest$Builder().mergeFrom(this);
  }

  @Override
  protected USERMGMT$CreateUserRequest$Builder newBuilderForType(
      GeneratedMessageV3$BuilderParent parent) {
    USERMGMT$CreateUserRequest$Builder builder = new USERMGMT$CreateUserRequest$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.dir.CreateUserRequest)
  private static final USERMGMT$CreateUserRequest DEFAULT_INSTANCE;
  static {
    // This is built with the private constructor, so every string is empty, the lists are the
    // shared empty list, no has-bit is set, and the role number is 1.
    DEFAULT_INSTANCE = new USERMGMT$CreateUserRequest();
  }

  public static USERMGMT$CreateUserRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final Parser<USERMGMT$CreateUserRequest>
      PARSER = new AbstractParser<USERMGMT$CreateUserRequest>() {
    @Override
    public USERMGMT$CreateUserRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // The parsing constructor does the work. Missing fields are not checked here, as the name
      // parsePartialFrom implies.
      return new USERMGMT$CreateUserRequest(input, extensionRegistry);
    }
  };

  public static Parser<USERMGMT$CreateUserRequest> parser() {
    return PARSER;
  }

  @Override
  public Parser<USERMGMT$CreateUserRequest> getParserForType() {
    return PARSER;
  }

  @Override
  public USERMGMT$CreateUserRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
