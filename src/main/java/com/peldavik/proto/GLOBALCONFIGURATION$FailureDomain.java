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

/** Protobuf type {@code peldavik.pbrpc_db.FailureDomain} */
public final class GLOBALCONFIGURATION$FailureDomain extends GeneratedMessageV3
    implements
    GLOBALCONFIGURATION$FailureDomainOrBuilder {
 private static final long serialVersionUID = 0L;
 // Use FailureDomain.newBuilder() to construct.
 GLOBALCONFIGURATION$FailureDomain(GeneratedMessageV3$Builder builder) {
  super(builder);
 }
 /**
  * Default state: empty name, domain type 0, and both lists pointing at the shared empty list
  * until a parse or builder fills them.
  */
 private GLOBALCONFIGURATION$FailureDomain() {
  name_ = "";
  domainType_ = 0;
  ip_ = LazyStringArrayList.EMPTY;
  network_ = LazyStringArrayList.EMPTY;
 }

 @Override
 @SuppressWarnings({"unused"})
 protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter unused) {
  return new GLOBALCONFIGURATION$FailureDomain();
 }

 @Override
 public final UnknownFieldSet getUnknownFields() {
  return this.unknownFields;
 }

 GLOBALCONFIGURATION$FailureDomain(
   CodedInputStream input, ExtensionRegistryLite extensionRegistry)
   throws InvalidProtocolBufferException {
  this();
  // A null registry is rejected up front, before any bytes are read.
  if (extensionRegistry == null) {
   throw new NullPointerException();
  }
  int mutable_bitField0_ = 0;
  UnknownFieldSet$Builder unknownFields = UnknownFieldSet.newBuilder();
  try {
   boolean done = false;
   while (!done) {
    int tag = input.readTag();
    switch (tag) {
     case 0:
      done = true;
      break;
     default: {
      // Unrecognised tags are stored in unknownFields; a false return means an end-group tag,
      // which ends this message.
      if (!parseUnknownField(input, unknownFields,
         extensionRegistry, tag)) {
       done = true;
      }
      break;
     }
     case 10: {
      ByteString bs = input.readBytes();
      // Presence of name is recorded in bit 0x1 and domain_type in bit 0x2; writeTo,
      // getSerializedSize, equals and hashCode all test these bits.
      bitField0_ |= 0x00000001;
      name_ = bs;
      break;
     }
     case 16: {
      int rawValue = input.readEnum();
      @SuppressWarnings("deprecation")
      GLOBALCONFIGURATION$FailureDomainType value = GLOBALCONFIGURATION$FailureDomainType.valueOf(rawValue);
      // An enum number this build does not know is kept as an unknown varint under field 2, so
      // hasDomainType() stays false and writeTo still emits the value through unknownFields.
      if (value == null) {
       unknownFields.mergeVarintField(2, rawValue);
      } else {
       bitField0_ |= 0x00000002;
       domainType_ = rawValue;
      }
      break;
     }
     case 34: {
      ByteString bs = input.readBytes();
      // The first ip element replaces the shared empty list with a private mutable one; later
      // elements reuse it, tracked by bit 0x4 in mutable_bitField0_ rather than bitField0_.
      if (!((mutable_bitField0_ & 0x00000004) != 0)) {
       ip_ = new LazyStringArrayList();
       mutable_bitField0_ |= 0x00000004;
      }
      ip_.add(bs);
      break;
     }
     case 42: {
      ByteString bs = input.readBytes();
      if (!((mutable_bitField0_ & 0x00000008) != 0)) {
       network_ = new LazyStringArrayList();
       mutable_bitField0_ |= 0x00000008;
      }
      network_.add(bs);
      break;
     }
    }
   }
  } catch (InvalidProtocolBufferException e) {
   // Attaches the partly read message so callers can inspect what was parsed before the error.
   throw e.setUnfinishedMessage(this);
  } catch (IOException e) {
   // Any other I/O failure is wrapped so all parse errors reach the caller as
   // InvalidProtocolBufferException.
   throw new InvalidProtocolBufferException(e)
     .setUnfinishedMessage(this);
  } finally {
   // Runs even when parsing fails, so a partial message handed out through setUnfinishedMessage
   // still holds read-only lists and built unknown fields.
   if (((mutable_bitField0_ & 0x00000004) != 0)) {
    ip_ = ip_.getUnmodifiableView();
   }
   if (((mutable_bitField0_ & 0x00000008) != 0)) {
    network_ = network_.getUnmodifiableView();
   }
   this.unknownFields = unknownFields.build();
   makeExtensionsImmutable();
  }
 }
 public static final Descriptors$Descriptor
     getDescriptor() {
  return GLOBALCONFIGURATION.internal_static_peldavik_pbrpc_db_FailureDomain_descriptor;
 }

 @Override
 protected GeneratedMessageV3$FieldAccessorTable
     internalGetFieldAccessorTable() {
  return GLOBALCONFIGURATION.internal_static_peldavik_pbrpc_db_FailureDomain_fieldAccessorTable
      .ensureFieldAccessorsInitialized(
          GLOBALCONFIGURATION$FailureDomain.class, GLOBALCONFIGURATION$FailureDomain$Builder.class);
 }

 int bitField0_;
 public static final int NAME_FIELD_NUMBER = 1;
 @SuppressWarnings("serial")
 volatile Object name_;
 /**
  * <pre>
  * Name of the failure domain.
  * </pre>
  *
  * <code>optional string name = 1;</code>
  * @return Whether the name field is set.
  */
 @Override
 public boolean hasName() {
  return ((bitField0_ & 0x00000001) != 0);
 }
 /**
  * <pre>
  * Name of the failure domain.
  * </pre>
  *
  * <code>optional string name = 1;</code>
  * @return The name.
  */
 @Override
 public String getName() {
  Object ref = name_;
  if (ref instanceof String) {
   return (String) ref;
  } else {
   com.google.protobuf.ByteString bs = 
       (com.google.protobuf.ByteString) ref;
   // Invalid UTF-8 bytes still decode, with replacement characters, but name_ keeps the raw
   // ByteString so a later write sends the original bytes.
   String s = bs.toStringUtf8();
   if (bs.isValidUtf8()) {
    name_ = s;
   }
   return s;
  }
 }
 /**
  * <pre>
  * Name of the failure domain.
  * </pre>
  *
  * <code>optional string name = 1;</code>
  * @return The bytes for name.
  */
 @Override
 public com.google.protobuf.ByteString
     getNameBytes() {
  Object ref = name_;
  if (ref instanceof String) {
   com.google.protobuf.ByteString b = 
       com.google.protobuf.ByteString.copyFromUtf8(
           (String) ref);
   // Caches the encoded form in name_, so later writes and size computations reuse it; the field
   // flips between String and ByteString and is volatile for that reason.
   name_ = b;
   return b;
  } else {
   return (com.google.protobuf.ByteString) ref;
  }
 }

 public static final int DOMAIN_TYPE_FIELD_NUMBER = 2;
 int domainType_;
 /**
  * <code>optional .peldavik.pbrpc_db.FailureDomainType domain_type = 2;</code>
  * @return Whether the domainType field is set.
  */
 @Override public boolean hasDomainType() {
  return ((bitField0_ & 0x00000002) != 0);
 }
 /**
  * <code>optional .peldavik.pbrpc_db.FailureDomainType domain_type = 2;</code>
  * @return The domainType.
  */
 @Override public GLOBALCONFIGURATION$FailureDomainType getDomainType() {
  GLOBALCONFIGURATION$FailureDomainType result = GLOBALCONFIGURATION$FailureDomainType.valueOf(domainType_);
  // Falls back to MACHINE when domainType_ has no matching constant, for example on a fresh
  // instance where it is 0 and 0 is not a known number.
  return result == null ? GLOBALCONFIGURATION$FailureDomainType.MACHINE : result;
 }

 public static final int IP_FIELD_NUMBER = 4;
 @SuppressWarnings("serial")
 LazyStringList ip_;
 /**
  * <pre>
  * Individual addresses that are a part of the failure domain.
  * </pre>
  *
  * <code>repeated string ip = 4;</code>
  * @return A list containing the ip.
  */
 @Override
 public ProtocolStringList
     getIpList() {
  return ip_;
 }
 /**
  * <pre>
  * Individual addresses that are a part of the failure domain.
  * </pre>
  *
  * <code>repeated string ip = 4;</code>
  * @return The count of ip.
  */
 @Override
 public int getIpCount() {
  return ip_.size();
 }
 /**
  * <pre>
  * Individual addresses that are a part of the failure domain.
  * </pre>
  *
  * <code>repeated string ip = 4;</code>
  * @param index The index of the element to return.
  * @return The ip at the given index.
  */
 @Override
 public String getIp(int index) {
  return ip_.get(index);
 }
 /**
  * <pre>
  * Individual addresses that are a part of the failure domain.
  * </pre>
  *
  * <code>repeated string ip = 4;</code>
  * @param index The index of the value to return.
  * @return The bytes of the ip at the given index.
  */
 @Override
 public com.google.protobuf.ByteString
     getIpBytes(int index) {
  return ip_.getByteString(index);
 }

 public static final int NETWORK_FIELD_NUMBER = 5;
 @SuppressWarnings("serial")
 LazyStringList network_;
 /**
  * <pre>
  * A list of networks that are a part of the failure domain.
  * </pre>
  *
  * <code>repeated string network = 5;</code>
  * @return A list containing the network.
  */
 @Override
 public ProtocolStringList
     getNetworkList() {
  return network_;
 }
 /**
  * <pre>
  * A list of networks that are a part of the failure domain.
  * </pre>
  *
  * <code>repeated string network = 5;</code>
  * @return The count of network.
  */
 @Override
 public int getNetworkCount() {
  return network_.size();
 }
 /**
  * <pre>
  * A list of networks that are a part of the failure domain.
  * </pre>
  *
  * <code>repeated string network = 5;</code>
  * @param index The index of the element to return.
  * @return The network at the given index.
  */
 @Override
 public String getNetwork(int index) {
  return network_.get(index);
 }
 /**
  * <pre>
  * A list of networks that are a part of the failure domain.
  * </pre>
  *
  * <code>repeated string network = 5;</code>
  * @param index The index of the value to return.
  * @return The bytes of the network at the given index.
  */
 @Override
 public com.google.protobuf.ByteString
     getNetworkBytes(int index) {
  return network_.getByteString(index);
 }

 private byte memoizedIsInitialized = -1;
 @Override
 public final boolean isInitialized() {
  byte isInitialized = memoizedIsInitialized;
  // This message has no required fields, so the check always ends true; the byte only caches that.
  if (isInitialized == 1) return true;
  if (isInitialized == 0) return false;

  memoizedIsInitialized = 1;
  return true;
 }

 @Override
 public void writeTo(CodedOutputStream output)
                     throws IOException {
  // Optional fields are written only when their presence bit is set, in field-number order,
  // followed by any preserved unknown fields.
  if (((bitField0_ & 0x00000001) != 0)) {
   GeneratedMessageV3.writeString(output, 1, name_);
  }
  if (((bitField0_ & 0x00000002) != 0)) {
   output.writeEnum(2, domainType_);
  }
  // getRaw passes each element as stored, String or ByteString, so no extra conversion happens
  // here.
  for (int i = 0; i < ip_.size(); i++) {
   GeneratedMessageV3.writeString(output, 4, ip_.getRaw(i));
  }
  for (int i = 0; i < network_.size(); i++) {
   GeneratedMessageV3.writeString(output, 5, network_.getRaw(i));
  }
  unknownFields.writeTo(output);
 }

 @Override
 public int getSerializedSize() {
  // The size is cached after the first call; this is sound only because a built message never
  // changes.
  int size = memoizedSize;
  if (size != -1) return size;

  size = 0;
  if (((bitField0_ & 0x00000001) != 0)) {
   size += GeneratedMessageV3.computeStringSize(1, name_);
  }
  if (((bitField0_ & 0x00000002) != 0)) {
   size += CodedOutputStream.computeEnumSize(2, domainType_);
  }
  {
   int dataSize = 0;
   for (int i = 0; i < ip_.size(); i++) {
    dataSize += computeStringSizeNoTag(ip_.getRaw(i));
   }
   size += dataSize;
   // Each ip element costs one tag byte, since field 4 with wire type 2 encodes as the single byte
   // 34; two addresses of 9 bytes each give 2*(1+9)+2 = 22 bytes.
   size += 1 * getIpList().size();
  }
  {
   int dataSize = 0;
   for (int i = 0; i < network_.size(); i++) {
    dataSize += computeStringSizeNoTag(network_.getRaw(i));
   }
   size += dataSize;
   // Field 5 strings take one tag byte each (42), added on top of the length-prefixed data.
   size += 1 * getNetworkList().size();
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
  // Other types fall back to the base comparison instead of returning false directly.
  if (!(obj instanceof GLOBALCONFIGURATION$FailureDomain)) {
   return super.equals(obj);
  }
  GLOBALCONFIGURATION$FailureDomain other = (GLOBALCONFIGURATION$FailureDomain) obj;

  if (hasName() != other.hasName()) return false;
  if (hasName()) {
   if (!getName()
        .equals(other.getName())) return false;
  }
  if (hasDomainType() != other.hasDomainType()) return false;
  if (hasDomainType()) {
   // The raw numbers are compared, so two unknown enum values that differ still make the messages
   // unequal.
   if (domainType_ != other.domainType_) return false;
  }
  if (!getIpList()
      .equals(other.getIpList())) return false;
  if (!getNetworkList()
      .equals(other.getNetworkList())) return false;
  if (!unknownFields.equals(other.unknownFields)) return false;
  return true;
 }

 @Override
 public int hashCode() {
  // A hash of 0 counts as not yet computed, so a message whose hash really is 0 is recomputed on
  // every call, with the same result.
  if (memoizedHashCode != 0) {
   return memoizedHashCode;
  }
  int hash = 19;
  hash = (41 * hash) + getDescriptor().hashCode();
  if (hasName()) {
   hash = (37 * hash) + NAME_FIELD_NUMBER;
   hash = (53 * hash) + getName().hashCode();
  }
  if (hasDomainType()) {
   hash = (37 * hash) + DOMAIN_TYPE_FIELD_NUMBER;
   hash = (53 * hash) + domainType_;
  }
  // Empty lists add nothing, so a message with no ip entries hashes the same as one where the list
  // was never touched.
  if (getIpCount() > 0) {
   hash = (37 * hash) + IP_FIELD_NUMBER;
   hash = (53 * hash) + getIpList().hashCode();
  }
  if (getNetworkCount() > 0) {
   hash = (37 * hash) + NETWORK_FIELD_NUMBER;
   hash = (53 * hash) + getNetworkList().hashCode();
  }
  hash = (29 * hash) + unknownFields.hashCode();
  memoizedHashCode = hash;
  return hash;
 }

 public static GLOBALCONFIGURATION$FailureDomain parseFrom(
     ByteBuffer data)
     throws InvalidProtocolBufferException {
  return PARSER.parseFrom(data);
 }
 public static GLOBALCONFIGURATION$FailureDomain parseFrom(
     ByteBuffer data,
     ExtensionRegistryLite extensionRegistry)
     throws InvalidProtocolBufferException {
  return PARSER.parseFrom(data, extensionRegistry);
 }
 public static GLOBALCONFIGURATION$FailureDomain parseFrom(
     ByteString data)
     throws InvalidProtocolBufferException {
  return PARSER.parseFrom(data);
 }
 public static GLOBALCONFIGURATION$FailureDomain parseFrom(
     ByteString data,
     ExtensionRegistryLite extensionRegistry)
     throws InvalidProtocolBufferException {
  return PARSER.parseFrom(data, extensionRegistry);
 }
 public static GLOBALCONFIGURATION$FailureDomain parseFrom(byte[] data)
     throws InvalidProtocolBufferException {
  return PARSER.parseFrom(data);
 }
 public static GLOBALCONFIGURATION$FailureDomain parseFrom(
     byte[] data,
     ExtensionRegistryLite extensionRegistry)
     throws InvalidProtocolBufferException {
  return PARSER.parseFrom(data, extensionRegistry);
 }
 public static GLOBALCONFIGURATION$FailureDomain parseFrom(InputStream input)
     throws IOException {
  return GeneratedMessageV3
      .parseWithIOException(PARSER, input);
 }
 public static GLOBALCONFIGURATION$FailureDomain parseFrom(
     InputStream input,
     ExtensionRegistryLite extensionRegistry)
     throws IOException {
  return GeneratedMessageV3
      .parseWithIOException(PARSER, input, extensionRegistry);
 }
 public static GLOBALCONFIGURATION$FailureDomain parseDelimitedFrom(InputStream input)
     throws IOException {
  return GeneratedMessageV3
      .parseDelimitedWithIOException(PARSER, input);
 }
 public static GLOBALCONFIGURATION$FailureDomain parseDelimitedFrom(
     InputStream input,
     ExtensionRegistryLite extensionRegistry)
     throws IOException {
  return GeneratedMessageV3
      .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
 }
 public static GLOBALCONFIGURATION$FailureDomain parseFrom(
     CodedInputStream input)
     throws IOException {
  return GeneratedMessageV3
      .parseWithIOException(PARSER, input);
 }
 public static GLOBALCONFIGURATION$FailureDomain parseFrom(
     CodedInputStream input,
     ExtensionRegistryLite extensionRegistry)
     throws IOException {
  return GeneratedMessageV3
      .parseWithIOException(PARSER, input, extensionRegistry);
 }

 @Override
 public GLOBALCONFIGURATION$FailureDomain$Builder newBuilderForType() { return newBuilder(); }
 public static GLOBALCONFIGURATION$FailureDomain$Builder newBuilder() {
  return DEFAULT_INSTANCE.toBuilder();
 }
 public static GLOBALCONFIGURATION$FailureDomain$Builder newBuilder(GLOBALCONFIGURATION$FailureDomain prototype) {
  // Starts from the default and merges prototype, so fields set in prototype are copied over.
  return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
 }
 @Override
 public GLOBALCONFIGURATION$FailureDomain$Builder toBuilder() {
  // The default instance has nothing to copy, so it gets a fresh builder without a merge.
  return this == DEFAULT_INSTANCE
       ? new GLOBALCONFIGURATION$FailureDomain$Builder() : new GLOBALCONFIGURATION$FailureDomain$Builder().mergeFrom(this);
 }

 @Override
 protected GLOBALCONFIGURATION$FailureDomain$Builder newBuilderForType(
     GeneratedMessageV3$BuilderParent parent) {
  GLOBALCONFIGURATION$FailureDomain$Builder builder = new GLOBALCONFIGURATION$FailureDomain$Builder(parent);
  return builder;
 }

 private static final GLOBALCONFIGURATION$FailureDomain DEFAULT_INSTANCE;
 static {
  // Created in a static block so newBuilder() and getDefaultInstance() always share one empty
  // instance.
  DEFAULT_INSTANCE = new GLOBALCONFIGURATION$FailureDomain();
 }

 public static GLOBALCONFIGURATION$FailureDomain getDefaultInstance() {
  return DEFAULT_INSTANCE;
 }

 public static final Parser<GLOBALCONFIGURATION$FailureDomain>
     PARSER = new hP();

 public static Parser<GLOBALCONFIGURATION$FailureDomain> parser() {
  return PARSER;
 }

 @Override
 public Parser<GLOBALCONFIGURATION$FailureDomain> getParserForType() {
  return PARSER;
 }

 @Override
 public GLOBALCONFIGURATION$FailureDomain getDefaultInstanceForType() {
  return DEFAULT_INSTANCE;
 }

}
