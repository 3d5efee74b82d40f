/*
 * Holds the outcome of authenticating a user as a protocol buffer message: an optional user role
 * enum, an optional resolved user ID string, an optional current user database enum, and two
 * repeated lists of tenant IDs. The user is a member of the tenants in one list and an admin of
 * the tenants in the other. Bytes come in through the static parseFrom methods, which delegate to
 * PARSER, or through the stream constructor. That constructor reads tags in a loop, fills the
 * fields and sets presence bits in bitField0_. writeTo and getSerializedSize read the same bits,
 * so they emit only present scalar fields, then every list entry and the kept unknown fields.
 * Changes go through a builder from toBuilder or newBuilder.
 */
package com.peldavik.proto;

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

// Provides authentication info on an authenticated user.
public final class USERMGMT$AuthenticateResponse extends
    GeneratedMessageV3 implements
    USERMGMT$AuthenticateResponseOrBuilder {
private static final long serialVersionUID = 0L;
  USERMGMT$AuthenticateResponse(GeneratedMessageV3$Builder<?> builder) {
    super(builder);
  }
  private USERMGMT$AuthenticateResponse() {
    // Both enum fields start at raw value 1 and the ID at an empty string, but no presence bit is
    // set here, so these defaults are never written by writeTo and the has methods report false.
    userRole_ = 1;
    resolvedUserId_ = "";
    currentUserDatabase_ = 1;
    // The shared empty list is only read; parsing swaps in a fresh list before its first add.
    memberOfTenantId_ = LazyStringArrayList.EMPTY;
    adminOfTenantId_ = LazyStringArrayList.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      GeneratedMessageV3$UnusedPrivateParameter unused) {
    // Lets the protobuf runtime create a blank instance through the private constructor.
    return new USERMGMT$AuthenticateResponse();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return unknownFields;
  }
  USERMGMT$AuthenticateResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Installs the defaults first, so any field absent from the input keeps them.
    this();
    // A null registry is rejected up front, even when no unknown field would need it.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Used only during this parse: bit 0x08 marks that memberOfTenantId_ was replaced by a
    // growable list and bit 0x10 does the same for adminOfTenantId_; these bits are separate from
    // bitField0_.
    int mutable_bitField0_ = 0;
    UnknownFieldSet$Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag is the field number shifted left by 3, ORed with the wire type; for example 26 is
        // field 3 with wire type 2 (length-delimited). Tag 0 means the input has ended.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 8 is field 1 as a varint. A number with no enum constant is kept as unknown field
          // 1 instead of being stored, so it survives reserialization while hasUserRole stays
          // false.
          case 8: {
            int rawValue = input.readEnum();
            @SuppressWarnings("deprecation")
      USERDATAMODEL$UserRole value = USERDATAMODEL$UserRole.valueOf(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(1, rawValue);
            } else {
              bitField0_ |= 0x00000001;
              userRole_ = rawValue;
            }
            break;
          }
          case 18: {
            // The raw bytes are stored without UTF-8 checking; getResolvedUserId decodes them
            // later.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            resolvedUserId_ = bs;
            break;
          }
          case 26: {
            ByteString bs = input.readBytes();
            // The first occurrence swaps in a new list and later ones append, so repeated tags
            // build up in wire order.
            if (!((mutable_bitField0_ & 0x00000008) != 0)) {
              memberOfTenantId_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000008;
            }
            memberOfTenantId_.add(bs);
            break;
          }
          // Tag 32 is field 4 as a varint; its presence bit is 0x04, because the repeated field 3
          // uses no presence bit.
          case 32: {
            int rawValue = input.readEnum();
            @SuppressWarnings("deprecation")
      USERMGMT$UserDatabase value = USERMGMT$UserDatabase.valueOf(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(4, rawValue);
            } else {
              bitField0_ |= 0x00000004;
              currentUserDatabase_ = rawValue;
            }
            break;
          }
          case 42: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000010) != 0)) {
              adminOfTenantId_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000010;
            }
            adminOfTenantId_.add(bs);
            break;
          }
          default: {
            // Unrecognized tags are saved into unknownFields; a false result, such as at an
            // end-group tag, stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly parsed message to the exception so callers can inspect what was read.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // The finally block runs on success and on failure, so the lists handed out by getters can
      // never be modified afterwards.
      if (((mutable_bitField0_ & 0x00000008) != 0)) {
        memberOfTenantId_ = memberOfTenantId_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000010) != 0)) {
        adminOfTenantId_ = adminOfTenantId_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors$Descriptor
      getDescriptor() {
    return USERMGMT.internal_static_peldavik_dir_AuthenticateResponse_descriptor;
  }

  @Override
  protected GeneratedMessageV3$FieldAccessorTable
      internalGetFieldAccessorTable() {
    return USERMGMT.internal_static_peldavik_dir_AuthenticateResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            USERMGMT$AuthenticateResponse.class, USERMGMT$AuthenticateResponse$Builder.class);
  }

  /**
   * Presence bits: 0x1 for user role, 0x2 for resolved user ID, 0x4 for current user database. The
   * repeated fields have no bit; an empty list means absent.
   */
  int bitField0_;
  public static final int USER_ROLE_FIELD_NUMBER = 1;
  int userRole_;
  /**
   * @return Whether the userRole field is set.
   */
  public boolean hasUserRole() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * @return The userRole.
   */
  public USERDATAMODEL$UserRole getUserRole() {
    @SuppressWarnings("deprecation")
    USERDATAMODEL$UserRole result = USERDATAMODEL$UserRole.valueOf(userRole_);
    // When the stored raw value has no matching constant, SUPER_USER is returned instead of null.
    return result == null ? USERDATAMODEL$UserRole.SUPER_USER : result;
  }

  public static final int RESOLVED_USER_ID_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a ByteString; volatile so that a cached conversion written by one
   * getter is seen by other threads.
   */
  @SuppressWarnings("serial")
  volatile Object resolvedUserId_;
  /**
   * <pre>
   * The ID of the user that could be resolved from the credentials.
   * </pre>
   *
   * @return Whether the resolvedUserId field is set.
   */
  public boolean hasResolvedUserId() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <pre>
   * The ID of the user that could be resolved from the credentials.
   * </pre>
   *
   * @return The resolvedUserId.
   */
  public String getResolvedUserId() {
    Object ref = resolvedUserId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      // The decoded string is cached only when the bytes are valid UTF-8. Invalid bytes stay as a
      // ByteString, so getResolvedUserIdBytes and writeTo still return them unchanged, while this
      // getter decodes them again on each call.
      if (bs.isValidUtf8()) {
        resolvedUserId_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * The ID of the user that could be resolved from the credentials.
   * </pre>
   *
   * @return The bytes for resolvedUserId.
   */
  public ByteString
      getResolvedUserIdBytes() {
    Object ref = resolvedUserId_;
    if (ref instanceof String) {
      // Caches the encoded bytes in place of the String; a later getResolvedUserId call decodes
      // and switches the field back.
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      resolvedUserId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int CURRENT_USER_DATABASE_FIELD_NUMBER = 4;
  int currentUserDatabase_;
  /**
   * @return Whether the currentUserDatabase field is set.
   */
  public boolean hasCurrentUserDatabase() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * @return The currentUserDatabase.
   */
  public USERMGMT$UserDatabase getCurrentUserDatabase() {
    @SuppressWarnings("deprecation")
    USERMGMT$UserDatabase result = USERMGMT$UserDatabase.valueOf(currentUserDatabase_);
    // When the stored raw value has no matching constant, DB is returned instead of null.
    return result == null ? USERMGMT$UserDatabase.DB : result;
  }

  /**
   * Field number 3 is declared after field 4 here, but writeTo still emits fields in number order
   * 1 to 5.
   */
  public static final int MEMBER_OF_TENANT_ID_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  LazyStringList memberOfTenantId_;
  /**
   * <pre>
   * The IDs of tenant organizations that this user is a member of.
   * </pre>
   *
   * @return A list containing the memberOfTenantId.
   */
  public ProtocolStringList
      getMemberOfTenantIdList() {
    // After stream parsing this is an unmodifiable view or the shared empty list, so callers
    // cannot change the message through it.
    return memberOfTenantId_;
  }
  /**
   * <pre>
   * The IDs of tenant organizations that this user is a member of.
   * </pre>
   *
   * @return The count of memberOfTenantId.
   */
  public int getMemberOfTenantIdCount() {
    return memberOfTenantId_.size();
  }
  /**
   * <pre>
   * The IDs of tenant organizations that this user is a member of.
   * </pre>
   *
   * @param index The index of the element to return.
   * @return The memberOfTenantId at the given index.
   */
  public String getMemberOfTenantId(int index) {
    // The index must be in the range 0 to count minus 1; the element is returned as a decoded
    // String.
    return memberOfTenantId_.get(index);
  }
  /**
   * <pre>
   * The IDs of tenant organizations that this user is a member of.
   * </pre>
   *
   * @param index The index of the value to return.
   * @return The bytes of the memberOfTenantId at the given index.
   */
  public ByteString
      getMemberOfTenantIdBytes(int index) {
    return memberOfTenantId_.getByteString(index);
  }

  public static final int ADMIN_OF_TENANT_ID_FIELD_NUMBER = 5;
  @SuppressWarnings("serial")
  LazyStringList adminOfTenantId_;
  /**
   * <pre>
   * The IDs of tenant organizations that this user is admin of.
   * </pre>
   *
   * @return A list containing the adminOfTenantId.
   */
  public ProtocolStringList
      getAdminOfTenantIdList() {
    return adminOfTenantId_;
  }
  /**
   * <pre>
   * The IDs of tenant organizations that this user is admin of.
   * </pre>
   *
   * @return The count of adminOfTenantId.
   */
  public int getAdminOfTenantIdCount() {
    return adminOfTenantId_.size();
  }
  /**
   * <pre>
   * The IDs of tenant organizations that this user is admin of.
   * </pre>
   *
   * @param index The index of the element to return.
   * @return The adminOfTenantId at the given index.
   */
  public String getAdminOfTenantId(int index) {
    return adminOfTenantId_.get(index);
  }
  /**
   * <pre>
   * The IDs of tenant organizations that this user is admin of.
   * </pre>
   *
   * @param index The index of the value to return.
   * @return The bytes of the adminOfTenantId at the given index.
   */
  public ByteString
      getAdminOfTenantIdBytes(int index) {
    return adminOfTenantId_.getByteString(index);
  }

  /**
   * Caches the result: -1 means not yet computed, 1 true, 0 false. With no required fields, the
   * first call stores 1 and returns true.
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
    // Fields are written in field-number order, each scalar only when its presence bit is set.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeEnum(1, userRole_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessageV3.writeString(output, 2, resolvedUserId_);
    }
    for (int i = 0; i < memberOfTenantId_.size(); i++) {
      // getRaw passes the element as a String or ByteString without forcing a conversion.
      GeneratedMessageV3.writeString(output, 3, memberOfTenantId_.getRaw(i));
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeEnum(4, currentUserDatabase_);
    }
    for (int i = 0; i < adminOfTenantId_.size(); i++) {
      GeneratedMessageV3.writeString(output, 5, adminOfTenantId_.getRaw(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first computation, after which the stored total is returned.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(1, userRole_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(2, resolvedUserId_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < memberOfTenantId_.size(); i++) {
        dataSize += computeStringSizeNoTag(memberOfTenantId_.getRaw(i));
      }
      size += dataSize;
      // Each list element adds one tag byte because tags 26 and 42 fit in a single varint byte.
      // For example, IDs "a" and "bc" give data (1+1)+(1+2)=5 plus 2 tag bytes, so 7.
      size += 1 * getMemberOfTenantIdList().size();
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(4, currentUserDatabase_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < adminOfTenantId_.size(); i++) {
        dataSize += computeStringSizeNoTag(adminOfTenantId_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getAdminOfTenantIdList().size();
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
    // Objects of any other type are compared by super.equals.
    if (!(obj instanceof USERMGMT$AuthenticateResponse)) {
      return super.equals(obj);
    }
    USERMGMT$AuthenticateResponse other = (USERMGMT$AuthenticateResponse) obj;

    // Presence is compared before value, so a field explicitly set to its default differs from an
    // absent one.
    if (hasUserRole() != other.hasUserRole()) return false;
    if (hasUserRole()) {
      // Raw numbers are compared, not enum constants.
      if (userRole_ != other.userRole_) return false;
    }
    if (hasResolvedUserId() != other.hasResolvedUserId()) return false;
    if (hasResolvedUserId()) {
      if (!getResolvedUserId()
          .equals(other.getResolvedUserId())) return false;
    }
    if (hasCurrentUserDatabase() != other.hasCurrentUserDatabase()) return false;
    if (hasCurrentUserDatabase()) {
      if (currentUserDatabase_ != other.currentUserDatabase_) return false;
    }
    // Lists are compared element by element, so order and duplicates matter.
    if (!getMemberOfTenantIdList()
        .equals(other.getMemberOfTenantIdList())) return false;
    if (!getAdminOfTenantIdList()
        .equals(other.getAdminOfTenantIdList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not computed yet, so a hash that happens to be 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Each field number is mixed in before its value, so equal values in different fields hash
    // differently; absent fields and empty lists contribute nothing.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasUserRole()) {
      hash = (37 * hash) + USER_ROLE_FIELD_NUMBER;
      hash = (53 * hash) + userRole_;
    }
    if (hasResolvedUserId()) {
      hash = (37 * hash) + RESOLVED_USER_ID_FIELD_NUMBER;
      hash = (53 * hash) + getResolvedUserId().hashCode();
    }
    if (hasCurrentUserDatabase()) {
      hash = (37 * hash) + CURRENT_USER_DATABASE_FIELD_NUMBER;
      hash = (53 * hash) + currentUserDatabase_;
    }
    if (getMemberOfTenantIdCount() > 0) {
      hash = (37 * hash) + MEMBER_OF_TENANT_ID_FIELD_NUMBER;
      hash = (53 * hash) + getMemberOfTenantIdList().hashCode();
    }
    if (getAdminOfTenantIdCount() > 0) {
      hash = (37 * hash) + ADMIN_OF_TENANT_ID_FIELD_NUMBER;
      hash = (53 * hash) + getAdminOfTenantIdList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static USERMGMT$AuthenticateResponse parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every parseFrom overload delegates to the shared PARSER.
    return PARSER.parseFrom(data);
  }
  public static USERMGMT$AuthenticateResponse parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static USERMGMT$AuthenticateResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static USERMGMT$AuthenticateResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static USERMGMT$AuthenticateResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static USERMGMT$AuthenticateResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static USERMGMT$AuthenticateResponse parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static USERMGMT$AuthenticateResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix before the message, so several messages can follow one another in
   * one stream.
   */
  public static USERMGMT$AuthenticateResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static USERMGMT$AuthenticateResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static USERMGMT$AuthenticateResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static USERMGMT$AuthenticateResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public USERMGMT$AuthenticateResponse$Builder newBuilderForType() { return newBuilder(); }
  public static USERMGMT$AuthenticateResponse$Builder newBuilder() {
    // Starting from the default instance yields an empty builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static USERMGMT$AuthenticateResponse$Builder newBuilder(USERMGMT$AuthenticateResponse prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public USERMGMT$AuthenticateResponse$Builder toBuilder() {
    // The default instance has nothing to copy, so mergeFrom is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new USERMGMT$AuthenticateResponse$Builder() : new USERMGMT$AuthenticateResponse$Builder().mergeFrom(this);
  }

  @Override
  protected USERMGMT$AuthenticateResponse$Builder newBuilderForType(
      GeneratedMessageV3$BuilderParent parent) {
    // Used when this message is edited as part of an enclosing builder; the parent is passed so it
    // can be told of changes.
    USERMGMT$AuthenticateResponse$Builder builder = new USERMGMT$AuthenticateResponse$Builder(parent);
    return builder;
  }

  private static final USERMGMT$AuthenticateResponse DEFAULT_INSTANCE;
  static {
    // Built through the private constructor, so it carries only the defaults and no presence bits.
    DEFAULT_INSTANCE = new USERMGMT$AuthenticateResponse();
  }

  public static USERMGMT$AuthenticateResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Shared by every parseFrom overload, parser() and getParserForType.
   */
  public static final Parser<USERMGMT$AuthenticateResponse> PARSER = new KP();

  public static Parser<USERMGMT$AuthenticateResponse> parser() {
    return PARSER;
  }

  @Override
  public Parser<USERMGMT$AuthenticateResponse> getParserForType() {
    return PARSER;
  }

  @Override
  public USERMGMT$AuthenticateResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
