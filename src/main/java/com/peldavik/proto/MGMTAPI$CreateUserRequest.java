/*
 * Holds one create-user request as an immutable protocol buffers message with eight fields: five
 * single values (user name, password, email, role, primary group) and three repeated string lists.
 * Data enters either through PARSER, which runs the stream constructor, or through the builder
 * constructor, and leaves through writeTo and getSerializedSize. bitField0_ records which single
 * fields were set, and writeTo, getSerializedSize, equals and hashCode all test it, so a field
 * that was never set is never written or compared. String fields hold either a String or raw bytes
 * and are converted on first access and cached.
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
import com.google.protobuf.UnknownFieldSet.Builder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Instances are immutable once built, apart from the cached conversions and the memoized size,
 * hash and initialization state.
 */
public final class MGMTAPI$CreateUserRequest extends GeneratedMessageV3 implements MGMTAPI$CreateUserRequestOrBuilder {
   private static final long serialVersionUID = 0L;
   /**
    * Presence bits: 1 user name, 2 password, 4 email, 8 role, 16 primary group; the repeated lists
    * need no bit because they are written whenever they are non-empty.
    */
   int bitField0_;
   public static final int USER_NAME_FIELD_NUMBER = 1;
   /**
    * Holds either a String or a ByteString; the getters swap in whichever form they produce, and
    * volatile makes that swap visible to other threads.
    */
   volatile Object userName_;
   public static final int PASSWORD_FIELD_NUMBER = 2;
   volatile Object password_;
   public static final int EMAIL_FIELD_NUMBER = 3;
   volatile Object email_;
   public static final int ADMIN_OF_TENANT_ID_FIELD_NUMBER = 4;
   /**
    * Starts as the shared empty list; the parser replaces it with a fresh list before its first
    * add, so the shared instance is never modified.
    */
   LazyStringList adminOfTenantId_;
   public static final int ROLE_FIELD_NUMBER = 5;
   /**
    * Raw enum number, kept as an int so that equals and writeTo use the wire value directly; the
    * parser stores only values that the enum recognizes.
    */
   int role_;
   public static final int MEMBER_OF_TENANT_ID_FIELD_NUMBER = 6;
   LazyStringList memberOfTenantId_;
   public static final int MEMBER_OF_GROUP_FIELD_NUMBER = 7;
   LazyStringList memberOfGroup_;
   public static final int PRIMARY_GROUP_FIELD_NUMBER = 8;
   volatile Object primaryGroup_;
   /**
    * Set to -1 by both constructors, meaning not yet computed; isInitialized replaces it with 1 on
    * the first call.
    */
   private byte memoizedIsInitialized;
   /**
    * Shared empty message returned by getDefaultInstance and used as the starting point for
    * newBuilder.
    */
   private static final MGMTAPI$CreateUserRequest DEFAULT_INSTANCE = new MGMTAPI$CreateUserRequest();
   /**
    * Every parseFrom overload goes through this parser, which only calls the stream constructor;
    * partial or failed parses surface through the exception's unfinished message.
    */
   public static final Parser PARSER = new AbstractParser() {
      public MGMTAPI$CreateUserRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return new MGMTAPI$CreateUserRequest(input, extensionRegistry);
      }
   };

   /**
    * Used when a builder produces a message; field values are copied in by code outside this
    * constructor.
    */
   MGMTAPI$CreateUserRequest(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
      this.memoizedIsInitialized = -1;
   }

   /**
    * Defaults: empty strings, empty lists and role number 1, with all presence bits clear, so
    * has-methods return false even though the getters return these values.
    */
   private MGMTAPI$CreateUserRequest() {
      this.memoizedIsInitialized = -1;
      this.userName_ = "";
      this.password_ = "";
      this.email_ = "";
      this.adminOfTenantId_ = LazyStringArrayList.EMPTY;
      this.role_ = 1;
      this.memberOfTenantId_ = LazyStringArrayList.EMPTY;
      this.memberOfGroup_ = LazyStringArrayList.EMPTY;
      this.primaryGroup_ = "";
   }

   protected Object newInstance(UnusedPrivateParameter unused) {
      return new MGMTAPI$CreateUserRequest();
   }

   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   /**
    * Reads tag/value pairs until the stream ends, filling fields in wire order; a repeated single
    * field keeps the last value, while list entries accumulate.
    */
   MGMTAPI$CreateUserRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      this();
      // A null registry is rejected before any bytes are read.
      if (extensionRegistry == null) {
         throw new NullPointerException();
      } else {
         // Local bits track which lists were replaced by fresh mutable copies: 8 admin tenants, 32
         // member tenants, 64 groups; they are separate from bitField0_, which uses 8 for role.
         int mutable_bitField0_ = 0;
         Builder unknownFields = UnknownFieldSet.newBuilder();

         try {
            boolean done = false;

            while(!done) {
               // A tag is field number shifted left three bits plus the wire type; for example
               // field 1 with length-delimited type 2 gives 1*8+2 = 10, and field 5 as a varint
               // gives 5*8+0 = 40.
               int tag = input.readTag();
               ByteString bs;
               switch(tag) {
               // Tag 0 means the input has no more fields.
               case 0:
                  done = true;
                  break;
               // Bytes are stored unconverted; UTF-8 decoding is deferred until getUserName is
               // called.
               case 10:
                  bs = input.readBytes();
                  this.bitField0_ |= 1;
                  this.userName_ = bs;
                  break;
               case 18:
                  bs = input.readBytes();
                  this.bitField0_ |= 2;
                  this.password_ = bs;
                  break;
               case 26:
                  bs = input.readBytes();
                  this.bitField0_ |= 4;
                  this.email_ = bs;
                  break;
               case 34:
                  bs = input.readBytes();
                  // The first element for this list allocates a new list, so that the shared empty
                  // default is never added to.
                  if ((mutable_bitField0_ & 8) == 0) {
                     this.adminOfTenantId_ = new LazyStringArrayList();
                     mutable_bitField0_ |= 8;
                  }

                  this.adminOfTenantId_.add(bs);
                  break;
               case 40:
                  int rawValue = input.readEnum();
                  MGMTAPI$UserRole value = MGMTAPI$UserRole.valueOf(rawValue);
                  // An enum number outside the known set leaves role unset and is kept among the
                  // unknown fields, so it is written back out unchanged.
                  if (value == null) {
                     unknownFields.mergeVarintField(5, rawValue);
                  } else {
                     this.bitField0_ |= 8;
                     this.role_ = rawValue;
                  }
                  break;
               case 50:
                  bs = input.readBytes();
                  if ((mutable_bitField0_ & 32) == 0) {
                     this.memberOfTenantId_ = new LazyStringArrayList();
                     mutable_bitField0_ |= 32;
                  }

                  this.memberOfTenantId_.add(bs);
                  break;
               case 58:
                  bs = input.readBytes();
                  if ((mutable_bitField0_ & 64) == 0) {
                     this.memberOfGroup_ = new LazyStringArrayList();
                     mutable_bitField0_ |= 64;
                  }

                  this.memberOfGroup_.add(bs);
                  break;
               case 66:
                  bs = input.readBytes();
                  this.bitField0_ |= 16;
                  this.primaryGroup_ = bs;
                  break;
               // Any other field is kept in unknownFields; a false result from parseUnknownField,
               // such as an end-group tag, stops the loop.
               default:
                  if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                     done = true;
                  }
               }
            }
         } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(this);
         } catch (IOException e) {
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
         } finally {
            if ((mutable_bitField0_ & 8) != 0) {
               this.adminOfTenantId_ = this.adminOfTenantId_.getUnmodifiableView();
            }

            if ((mutable_bitField0_ & 32) != 0) {
               this.memberOfTenantId_ = this.memberOfTenantId_.getUnmodifiableView();
            }

            if ((mutable_bitField0_ & 64) != 0) {
               this.memberOfGroup_ = this.memberOfGroup_.getUnmodifiableView();
            }

            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
         }

      }
   }

   public static final Descriptor getDescriptor() {
      return MGMTAPI.internal_static_peldavik_json_CreateUserRequest_descriptor;
   }

   protected FieldAccessorTable internalGetFieldAccessorTable() {
      return MGMTAPI.internal_static_peldavik_json_CreateUserRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$CreateUserRequest.class, MGMTAPI$CreateUserRequest$Builder.class);
   }

   public boolean hasUserName() {
      return (this.bitField0_ & 1) != 0;
   }

   /**
    * Returns the cached String, or decodes the stored bytes; the decoded String is cached only if
    * the bytes are valid UTF-8, so invalid input is decoded again on every call.
    */
   public String getUserName() {
      Object ref = this.userName_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.userName_ = s;
         }

         return s;
      }
   }

   /**
    * Encodes a String to UTF-8 once and caches the bytes, so later calls and writeTo reuse them.
    */
   public ByteString getUserNameBytes() {
      Object ref = this.userName_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.userName_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasPassword() {
      return (this.bitField0_ & 2) != 0;
   }

   public String getPassword() {
      Object ref = this.password_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.password_ = s;
         }

         return s;
      }
   }

   public ByteString getPasswordBytes() {
      Object ref = this.password_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.password_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasEmail() {
      return (this.bitField0_ & 4) != 0;
   }

   public String getEmail() {
      Object ref = this.email_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.email_ = s;
         }

         return s;
      }
   }

   public ByteString getEmailBytes() {
      Object ref = this.email_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.email_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   /**
    * The returned list is the message's own list; after parsing it is an unmodifiable view.
    */
   public ProtocolStringList getAdminOfTenantIdList() {
      return this.adminOfTenantId_;
   }

   public int getAdminOfTenantIdCount() {
      return this.adminOfTenantId_.size();
   }

   /**
    * The list's get yields a String and decodes stored bytes as needed; an out-of-range index
    * throws.
    */
   public String getAdminOfTenantId(int index) {
      return (String)this.adminOfTenantId_.get(index);
   }

   public ByteString getAdminOfTenantIdBytes(int index) {
      return this.adminOfTenantId_.getByteString(index);
   }

   public boolean hasRole() {
      return (this.bitField0_ & 8) != 0;
   }

   /**
    * A role number the enum cannot map falls back to SUPER_USER; when role is unset the default
    * number 1 is looked up.
    */
   public MGMTAPI$UserRole getRole() {
      MGMTAPI$UserRole result = MGMTAPI$UserRole.valueOf(this.role_);
      return result == null ? MGMTAPI$UserRole.SUPER_USER : result;
   }

   public ProtocolStringList getMemberOfTenantIdList() {
      return this.memberOfTenantId_;
   }

   public int getMemberOfTenantIdCount() {
      return this.memberOfTenantId_.size();
   }

   public String getMemberOfTenantId(int index) {
      return (String)this.memberOfTenantId_.get(index);
   }

   public ByteString getMemberOfTenantIdBytes(int index) {
      return this.memberOfTenantId_.getByteString(index);
   }

   public ProtocolStringList getMemberOfGroupList() {
      return this.memberOfGroup_;
   }

   public int getMemberOfGroupCount() {
      return this.memberOfGroup_.size();
   }

   public String getMemberOfGroup(int index) {
      return (String)this.memberOfGroup_.get(index);
   }

   public ByteString getMemberOfGroupBytes(int index) {
      return this.memberOfGroup_.getByteString(index);
   }

   public boolean hasPrimaryGroup() {
      return (this.bitField0_ & 16) != 0;
   }

   public String getPrimaryGroup() {
      Object ref = this.primaryGroup_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.primaryGroup_ = s;
         }

         return s;
      }
   }

   public ByteString getPrimaryGroupBytes() {
      Object ref = this.primaryGroup_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.primaryGroup_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   /**
    * No field is required, so once computed the answer is always true.
    */
   public final boolean isInitialized() {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) {
         return true;
      } else if (isInitialized == 0) {
         return false;
      } else {
         this.memoizedIsInitialized = 1;
         return true;
      }
   }

   /**
    * Fields are written in field-number order, single fields only when their presence bit is set,
    * and unknown fields are appended last.
    */
   public void writeTo(CodedOutputStream output) throws IOException {
      if ((this.bitField0_ & 1) != 0) {
         GeneratedMessageV3.writeString(output, 1, this.userName_);
      }

      if ((this.bitField0_ & 2) != 0) {
         GeneratedMessageV3.writeString(output, 2, this.password_);
      }

      if ((this.bitField0_ & 4) != 0) {
         GeneratedMessageV3.writeString(output, 3, this.email_);
      }

      // getRaw passes the stored String or ByteString without converting it, and writeString
      // accepts either form.
      for(int i = 0; i < this.adminOfTenantId_.size(); ++i) {
         GeneratedMessageV3.writeString(output, 4, this.adminOfTenantId_.getRaw(i));
      }

      if ((this.bitField0_ & 8) != 0) {
         output.writeEnum(5, this.role_);
      }

      for(int i = 0; i < this.memberOfTenantId_.size(); ++i) {
         GeneratedMessageV3.writeString(output, 6, this.memberOfTenantId_.getRaw(i));
      }

      for(int i = 0; i < this.memberOfGroup_.size(); ++i) {
         GeneratedMessageV3.writeString(output, 7, this.memberOfGroup_.getRaw(i));
      }

      if ((this.bitField0_ & 16) != 0) {
         GeneratedMessageV3.writeString(output, 8, this.primaryGroup_);
      }

      // Unknown fields, including role numbers the enum rejected, are written back so no data is
      // lost on re-serialization.
      this.unknownFields.writeTo(output);
   }

   /**
    * The result is cached in memoizedSize, where -1 means not computed; this is valid because the
    * message does not change after construction.
    */
   public int getSerializedSize() {
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         if ((this.bitField0_ & 1) != 0) {
            size += GeneratedMessageV3.computeStringSize(1, this.userName_);
         }

         if ((this.bitField0_ & 2) != 0) {
            size += GeneratedMessageV3.computeStringSize(2, this.password_);
         }

         if ((this.bitField0_ & 4) != 0) {
            size += GeneratedMessageV3.computeStringSize(3, this.email_);
         }

         // For each repeated string, the payload size excludes the tag, which is added separately
         // below.
         int dataSize = 0;

         for(int i = 0; i < this.adminOfTenantId_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.adminOfTenantId_.getRaw(i));
         }

         size += dataSize;
         // Each entry of fields 4, 6 and 7 has a one-byte tag; for example entries "a" and "bc"
         // cost (1+1)+(1+2) = 5 payload bytes plus 2 tag bytes, 7 in total.
         size += 1 * this.getAdminOfTenantIdList().size();
         if ((this.bitField0_ & 8) != 0) {
            size += CodedOutputStream.computeEnumSize(5, this.role_);
         }

         dataSize = 0;

         for(int i = 0; i < this.memberOfTenantId_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.memberOfTenantId_.getRaw(i));
         }

         size += dataSize;
         size += 1 * this.getMemberOfTenantIdList().size();
         dataSize = 0;

         for(int i = 0; i < this.memberOfGroup_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.memberOfGroup_.getRaw(i));
         }

         size += dataSize;
         size += 1 * this.getMemberOfGroupList().size();
         if ((this.bitField0_ & 16) != 0) {
            size += GeneratedMessageV3.computeStringSize(8, this.primaryGroup_);
         }

         size += this.unknownFields.getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Single fields are compared only when both sides have them set, and both presence flags must
    * match; lists compare by content and order.
    */
   public boolean equals(final Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof MGMTAPI$CreateUserRequest)) {
         return super.equals(obj);
      } else {
         MGMTAPI$CreateUserRequest other = (MGMTAPI$CreateUserRequest)obj;
         if (this.hasUserName() != other.hasUserName()) {
            return false;
         } else if (this.hasUserName() && !this.getUserName().equals(other.getUserName())) {
            return false;
         } else if (this.hasPassword() != other.hasPassword()) {
            return false;
         } else if (this.hasPassword() && !this.getPassword().equals(other.getPassword())) {
            return false;
         } else if (this.hasEmail() != other.hasEmail()) {
            return false;
         } else if (this.hasEmail() && !this.getEmail().equals(other.getEmail())) {
            return false;
         } else if (!this.getAdminOfTenantIdList().equals(other.getAdminOfTenantIdList())) {
            return false;
         } else if (this.hasRole() != other.hasRole()) {
            return false;
         } else if (this.hasRole() && this.role_ != other.role_) {
            return false;
         } else if (!this.getMemberOfTenantIdList().equals(other.getMemberOfTenantIdList())) {
            return false;
         } else if (!this.getMemberOfGroupList().equals(other.getMemberOfGroupList())) {
            return false;
         } else if (this.hasPrimaryGroup() != other.hasPrimaryGroup()) {
            return false;
         } else if (this.hasPrimaryGroup() && !this.getPrimaryGroup().equals(other.getPrimaryGroup())) {
            return false;
         } else {
            // Unknown fields take part, so messages that differ only in unrecognized data are not
            // equal.
            return this.unknownFields.equals(other.unknownFields);
         }
      }
   }

   /**
    * Cached in memoizedHashCode, where 0 means not yet computed; a result that happens to be 0 is
    * recomputed on every call.
    */
   public int hashCode() {
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         int hash = 41;
         // Each present field mixes in its field number and then its value, so equal values in
         // different fields give different hashes; unset fields and empty lists add nothing,
         // matching equals.
         hash = 19 * hash + getDescriptor().hashCode();
         if (this.hasUserName()) {
            hash = 37 * hash + 1;
            hash = 53 * hash + this.getUserName().hashCode();
         }

         if (this.hasPassword()) {
            hash = 37 * hash + 2;
            hash = 53 * hash + this.getPassword().hashCode();
         }

         if (this.hasEmail()) {
            hash = 37 * hash + 3;
            hash = 53 * hash + this.getEmail().hashCode();
         }

         if (this.getAdminOfTenantIdCount() > 0) {
            hash = 37 * hash + 4;
            hash = 53 * hash + this.getAdminOfTenantIdList().hashCode();
         }

         if (this.hasRole()) {
            hash = 37 * hash + 5;
            hash = 53 * hash + this.role_;
         }

         if (this.getMemberOfTenantIdCount() > 0) {
            hash = 37 * hash + 6;
            hash = 53 * hash + this.getMemberOfTenantIdList().hashCode();
         }

         if (this.getMemberOfGroupCount() > 0) {
            hash = 37 * hash + 7;
            hash = 53 * hash + this.getMemberOfGroupList().hashCode();
         }

         if (this.hasPrimaryGroup()) {
            hash = 37 * hash + 8;
            hash = 53 * hash + this.getPrimaryGroup().hashCode();
         }

         hash = 29 * hash + this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   public static MGMTAPI$CreateUserRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return (MGMTAPI$CreateUserRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$CreateUserRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$CreateUserRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$CreateUserRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return (MGMTAPI$CreateUserRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$CreateUserRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$CreateUserRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$CreateUserRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return (MGMTAPI$CreateUserRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$CreateUserRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$CreateUserRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   /**
    * Stream overloads rethrow I/O errors as IOException instead of wrapping them.
    */
   public static MGMTAPI$CreateUserRequest parseFrom(InputStream input) throws IOException {
      return (MGMTAPI$CreateUserRequest)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$CreateUserRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$CreateUserRequest)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   /**
    * Reads a length prefix first and then exactly that many bytes, so several messages can be read
    * one after another from one stream.
    */
   public static MGMTAPI$CreateUserRequest parseDelimitedFrom(InputStream input) throws IOException {
      return (MGMTAPI$CreateUserRequest)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
   }

   public static MGMTAPI$CreateUserRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$CreateUserRequest)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
   }

   public static MGMTAPI$CreateUserRequest parseFrom(CodedInputStream input) throws IOException {
      return (MGMTAPI$CreateUserRequest)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$CreateUserRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$CreateUserRequest)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public MGMTAPI$CreateUserRequest$Builder newBuilderForType() {
      return newBuilder();
   }

   /**
    * Starts from the empty default, so the builder begins with all fields unset.
    */
   public static MGMTAPI$CreateUserRequest$Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
   }

   public static MGMTAPI$CreateUserRequest$Builder newBuilder(MGMTAPI$CreateUserRequest prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   /**
    * The default instance gets a plain new builder because merging an all-default message would
    * add nothing; any other message is merged into a fresh builder.
    */
   public MGMTAPI$CreateUserRequest$Builder toBuilder() {
      return this == DEFAULT_INSTANCE ? new MGMTAPI$CreateUserRequest$Builder() : (new MGMTAPI$CreateUserRequest$Builder()).mergeFrom(this);
   }

   protected MGMTAPI$CreateUserRequest$Builder newBuilderForType(BuilderParent parent) {
      MGMTAPI$CreateUserRequest$Builder builder = new MGMTAPI$CreateUserRequest$Builder(parent);
      return builder;
   }

   public static MGMTAPI$CreateUserRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public static Parser parser() {
      return PARSER;
   }

   public Parser getParserForType() {
      return PARSER;
   }

   public MGMTAPI$CreateUserRequest getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }
}
