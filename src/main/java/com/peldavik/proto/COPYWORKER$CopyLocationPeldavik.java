/*
 * Holds one copy location as an immutable protobuf message: a repeated registry string list,
 * optional volume, file id, four certificate strings and nested user credentials. The parsing
 * constructor reads tagged fields from a CodedInputStream, sets presence bits in bitField0_ and
 * keeps unrecognised fields so that they round-trip. Getters convert string fields lazily between
 * ByteString and String and cache the last form produced. writeTo, getSerializedSize, equals and
 * hashCode all test the same presence bits, so a field counts only once its bit is set. Builders
 * come from DEFAULT_INSTANCE, and every static parseFrom overload goes through the shared PARSER.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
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
 * Protobuf type {@code osd.CopyLocationPeldavik}
 */
public  final class COPYWORKER$CopyLocationPeldavik extends GeneratedMessageV3 implements COPYWORKER$CopyLocationPeldavikOrBuilder {
private static final long serialVersionUID = 0L;
  /**
   * Presence bits for the optional fields: 0x01 volume, 0x02 fileId, 0x04 certificateCa, 0x08
   * certificatePkcs12, 0x10 certificateCert, 0x20 certificateKey, 0x40 userCredentials; registry
   * has no bit and is present when non-empty.
   */
  int bitField0_;
  // Use CopyLocationPeldavik.newBuilder() to construct.
  COPYWORKER$CopyLocationPeldavik(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Builds the empty state that DEFAULT_INSTANCE and newInstance share: the shared empty registry
   * list, empty strings, fileId 0, null userCredentials and no presence bits set.
   */
  private COPYWORKER$CopyLocationPeldavik() {
    registry_ = LazyStringArrayList.EMPTY;
    volume_ = "";
    certificateCa_ = "";
    certificatePkcs12_ = "";
    certificateCert_ = "";
    certificateKey_ = "";
  }

  @Override
  protected Object newInstance(
      GeneratedMessageV3.UnusedPrivateParameter unused) {
    // Returns a fresh empty message with no presence bits, in the same state as DEFAULT_INSTANCE.
    return new COPYWORKER$CopyLocationPeldavik();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    // Holds fields whose tags matched no case during parsing; writeTo appends them after the known
    // fields, so they survive re-serialisation.
    return unknownFields;
  }
  COPYWORKER$CopyLocationPeldavik(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // Rejects a null registry before any bytes are read, so no partial message is produced in that
    // case.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local flag, separate from bitField0_, whose bit 0x01 records that registry_ was swapped for
    // a fresh mutable list during this parse.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 once the input is exhausted, which the case below turns into the
        // loop's exit.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // parseUnknownField stores the field in unknownFields and returns false only when the
            // tag ends a group, which also stops the loop.
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field 1 with length-delimited wire type (1 << 3 | 2); each occurrence adds
          // one registry entry in input order.
          case 10: {
            ByteString bs = input.readBytes();
            // On the first entry the shared empty list is replaced by a new mutable one, since
            // adding to LazyStringArrayList.EMPTY would throw; later entries append to that same
            // list.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              registry_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            registry_.add(bs);
            break;
          }
          case 18: {
            ByteString bs = input.readBytes();
            // Keeps the raw bytes; conversion to String is deferred to getVolume, and a repeated
            // tag 18 simply overwrites the earlier value.
            bitField0_ |= 0x00000001;
            volume_ = bs;
            break;
          }
          case 24: {
            bitField0_ |= 0x00000002;
            // Tag 24 is field 3 as a varint (3 << 3 | 0); a negative id takes the full ten varint
            // bytes.
            fileId_ = input.readInt64();
            break;
          }
          case 34: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000004;
            certificateCa_ = bs;
            break;
          }
          case 42: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000008;
            certificatePkcs12_ = bs;
            break;
          }
          case 50: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000010;
            certificateCert_ = bs;
            break;
          }
          case 58: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000020;
            certificateKey_ = bs;
            break;
          }
          // Tag 66 is field 8, an embedded message; if the field already appeared, the new
          // occurrence is merged into the earlier one rather than replacing it.
          case 66: {
            RPC$UserCredentials$Builder subBuilder = null;
            if (((bitField0_ & 0x00000040) != 0)) {
              subBuilder = userCredentials_.toBuilder();
            }
            userCredentials_ = (RPC$UserCredentials) input.readMessage(RPC$UserCredentials.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(userCredentials_);
              userCredentials_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000040;
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message to the exception, so callers can see which fields were
      // read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike; the registry is frozen only if this parse created its
      // own list, because the shared empty list is already unmodifiable.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        registry_ = registry_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return COPYWORKER.internal_static_osd_CopyLocationPeldavik_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective accessor table to this message class and its builder class before
    // returning it, so descriptor-based get/set calls reach these fields.
    return COPYWORKER.internal_static_osd_CopyLocationPeldavik_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.peldavik.proto.COPYWORKER$CopyLocationPeldavik.class, com.peldavik.proto.COPYWORKER$CopyLocationPeldavik$Builder.class);
  }

  public static final int REGISTRY_FIELD_NUMBER = 1;
  LazyStringList registry_;
  /**
   * <code>repeated string registry = 1;</code>
   */
  public ProtocolStringList
      getRegistryList() {
    // Returns the list unmodifiable after parsing or the shared empty list, so callers cannot
    // change the message through it.
    return registry_;
  }
  /**
   * <code>repeated string registry = 1;</code>
   */
  public int getRegistryCount() {
    return registry_.size();
  }
  /**
   * <code>repeated string registry = 1;</code>
   */
  public String getRegistry(int index) {
    return registry_.get(index);
  }
  /**
   * <code>repeated string registry = 1;</code>
   */
  public ByteString
      getRegistryBytes(int index) {
    // Returns the entry as UTF-8 bytes; the list may hold either form internally and converts on
    // request.
    return registry_.getByteString(index);
  }

  public static final int VOLUME_FIELD_NUMBER = 2;
  volatile Object volume_;
  /**
   * <code>optional string volume = 2;</code>
   */
  public boolean hasVolume() {
    // True only if tag 18 was parsed or the builder set the field; an explicitly set empty string
    // still counts as present.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional string volume = 2;</code>
   */
  public String getVolume() {
    // Local copy of the volatile field so that the type check and cast act on one value even if
    // another thread swaps the cached form.
    Object ref = volume_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      // Caches the decoded String only when the bytes are valid UTF-8; otherwise the original
      // bytes are kept so that writeTo reproduces them unchanged.
      if (bs.isValidUtf8()) {
        volume_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string volume = 2;</code>
   */
  public ByteString
      getVolumeBytes() {
    Object ref = volume_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      // Caches the encoded bytes in place of the String, so that repeated calls and serialisation
      // reuse one ByteString.
      volume_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int FILE_ID_FIELD_NUMBER = 3;
  long fileId_;
  /**
   * <code>optional int64 file_id = 3;</code>
   */
  public boolean hasFileId() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional int64 file_id = 3;</code>
   */
  public long getFileId() {
    // Returns 0 when the field is absent; use hasFileId to tell an unset id from an explicit 0.
    return fileId_;
  }

  public static final int CERTIFICATE_CA_FIELD_NUMBER = 4;
  volatile Object certificateCa_;
  /**
   * <code>optional string certificate_ca = 4;</code>
   */
  public boolean hasCertificateCa() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional string certificate_ca = 4;</code>
   */
  public String getCertificateCa() {
    Object ref = certificateCa_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        // Same lazy decode and valid-UTF-8 caching rule as getVolume.
        certificateCa_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string certificate_ca = 4;</code>
   */
  public ByteString
      getCertificateCaBytes() {
    Object ref = certificateCa_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      // Same caching of the encoded form as getVolumeBytes.
      certificateCa_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int CERTIFICATE_PKCS12_FIELD_NUMBER = 5;
  volatile Object certificatePkcs12_;
  /**
   * <code>optional string certificate_pkcs12 = 5;</code>
   */
  public boolean hasCertificatePkcs12() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>optional string certificate_pkcs12 = 5;</code>
   */
  public String getCertificatePkcs12() {
    Object ref = certificatePkcs12_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        // Same lazy decode and valid-UTF-8 caching rule as getVolume.
        certificatePkcs12_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string certificate_pkcs12 = 5;</code>
   */
  public ByteString
      getCertificatePkcs12Bytes() {
    Object ref = certificatePkcs12_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      certificatePkcs12_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int CERTIFICATE_CERT_FIELD_NUMBER = 6;
  volatile Object certificateCert_;
  /**
   * <code>optional string certificate_cert = 6;</code>
   */
  public boolean hasCertificateCert() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>optional string certificate_cert = 6;</code>
   */
  public String getCertificateCert() {
    Object ref = certificateCert_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        // Same lazy decode and valid-UTF-8 caching rule as getVolume.
        certificateCert_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string certificate_cert = 6;</code>
   */
  public ByteString
      getCertificateCertBytes() {
    Object ref = certificateCert_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      certificateCert_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int CERTIFICATE_KEY_FIELD_NUMBER = 7;
  volatile Object certificateKey_;
  /**
   * <code>optional string certificate_key = 7;</code>
   */
  public boolean hasCertificateKey() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>optional string certificate_key = 7;</code>
   */
  public String getCertificateKey() {
    Object ref = certificateKey_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        // Same lazy decode and valid-UTF-8 caching rule as getVolume.
        certificateKey_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string certificate_key = 7;</code>
   */
  public ByteString
      getCertificateKeyBytes() {
    Object ref = certificateKey_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      certificateKey_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int USER_CREDENTIALS_FIELD_NUMBER = 8;
  RPC$UserCredentials userCredentials_;
  public boolean hasUserCredentials() {
    // Presence comes from bit 0x40 rather than from a null check, so the field counts as present
    // only once tag 66 was parsed or the builder set it.
    return ((bitField0_ & 0x00000040) != 0);
  }
  public RPC$UserCredentials getUserCredentials() {
    // Returns the shared default credentials when unset, so callers never receive null;
    // hasUserCredentials tells the two cases apart.
    return userCredentials_ == null ? RPC$UserCredentials.getDefaultInstance() : userCredentials_;
  }
  public RPC$UserCredentialsOrBuilder getUserCredentialsOrBuilder() {
    return userCredentials_ == null ? RPC$UserCredentials.getDefaultInstance() : userCredentials_;
  }

  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    // -1 means not yet checked, 1 means initialised; nothing here sets 0, so after the first call
    // this always returns true.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Registry entries go first, each under tag 1, using the raw stored form so that no conversion
    // is forced.
    for (int i = 0; i < registry_.size(); i++) {
      GeneratedMessageV3.writeString(output, 1, registry_.getRaw(i));
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      // Fields are written in ascending field number and only when their presence bit is set, so
      // unset optionals take no bytes.
      GeneratedMessageV3.writeString(output, 2, volume_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt64(3, fileId_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      GeneratedMessageV3.writeString(output, 4, certificateCa_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      GeneratedMessageV3.writeString(output, 5, certificatePkcs12_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      GeneratedMessageV3.writeString(output, 6, certificateCert_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      GeneratedMessageV3.writeString(output, 7, certificateKey_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      // Goes through the getter, which never returns null, so a set bit always writes a message
      // even when the field is null.
      output.writeMessage(8, getUserCredentials());
    }
    // Unrecognised fields from parsing are appended last, after all known fields.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until first computed; the result is then reused, which holds because
    // field values do not change after construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < registry_.size(); i++) {
        dataSize += computeStringSizeNoTag(registry_.getRaw(i));
      }
      size += dataSize;
      // Adds one tag byte per registry entry, since tag 10 fits in a single varint byte; for
      // entries "a", "bb" and "" the length prefixes and data give 2 + 3 + 1 = 6, plus 3 tag
      // bytes, for 9 in total.
      size += 1 * getRegistryList().size();
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessageV3.computeStringSize(2, volume_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      // computeInt64Size covers the tag and the varint, for example 2 bytes for fileId 5 and 11
      // for any negative id.
      size += CodedOutputStream
        .computeInt64Size(3, fileId_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += GeneratedMessageV3.computeStringSize(4, certificateCa_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += GeneratedMessageV3.computeStringSize(5, certificatePkcs12_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += GeneratedMessageV3.computeStringSize(6, certificateCert_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += GeneratedMessageV3.computeStringSize(7, certificateKey_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(8, getUserCredentials());
    }
    // Must match what writeTo emits byte for byte, because callers size buffers from this value.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof com.peldavik.proto.COPYWORKER$CopyLocationPeldavik)) {
      // A non-matching type is passed to the superclass comparison instead of simply returning
      // false.
      return super.equals(obj);
    }
    com.peldavik.proto.COPYWORKER$CopyLocationPeldavik other = (com.peldavik.proto.COPYWORKER$CopyLocationPeldavik) obj;

    // Registry lists compare element by element in order, so the same entries in a different order
    // are not equal.
    if (!getRegistryList()
        .equals(other.getRegistryList())) return false;
    // Presence is compared before value, so an unset field and a field set to its default value
    // count as different.
    if (hasVolume() != other.hasVolume()) return false;
    if (hasVolume()) {
      // Comparison goes through the String getters, so a message holding raw bytes and one holding
      // the decoded String still compare equal.
      if (!getVolume()
          .equals(other.getVolume())) return false;
    }
    if (hasFileId() != other.hasFileId()) return false;
    if (hasFileId()) {
      if (getFileId()
          != other.getFileId()) return false;
    }
    if (hasCertificateCa() != other.hasCertificateCa()) return false;
    if (hasCertificateCa()) {
      if (!getCertificateCa()
          .equals(other.getCertificateCa())) return false;
    }
    if (hasCertificatePkcs12() != other.hasCertificatePkcs12()) return false;
    if (hasCertificatePkcs12()) {
      if (!getCertificatePkcs12()
          .equals(other.getCertificatePkcs12())) return false;
    }
    if (hasCertificateCert() != other.hasCertificateCert()) return false;
    if (hasCertificateCert()) {
      if (!getCertificateCert()
          .equals(other.getCertificateCert())) return false;
    }
    if (hasCertificateKey() != other.hasCertificateKey()) return false;
    if (hasCertificateKey()) {
      if (!getCertificateKey()
          .equals(other.getCertificateKey())) return false;
    }
    if (hasUserCredentials() != other.hasUserCredentials()) return false;
    if (hasUserCredentials()) {
      if (!getUserCredentials()
          .equals(other.getUserCredentials())) return false;
    }
    // Unknown fields take part too, so messages that differ only in unrecognised tags are not
    // equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed; a hash that happens to be 0 is recomputed on every call but is
    // still the same value.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Starts from the descriptor's hash, so messages of different types with matching contents
    // still tend to hash apart.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (getRegistryCount() > 0) {
      // Mixing in the field number makes the same value in different fields give different hashes,
      // for example an identical string in certificateCa versus certificateCert.
      hash = (37 * hash) + REGISTRY_FIELD_NUMBER;
      hash = (53 * hash) + getRegistryList().hashCode();
    }
    if (hasVolume()) {
      hash = (37 * hash) + VOLUME_FIELD_NUMBER;
      hash = (53 * hash) + getVolume().hashCode();
    }
    if (hasFileId()) {
      hash = (37 * hash) + FILE_ID_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getFileId());
    }
    if (hasCertificateCa()) {
      hash = (37 * hash) + CERTIFICATE_CA_FIELD_NUMBER;
      hash = (53 * hash) + getCertificateCa().hashCode();
    }
    if (hasCertificatePkcs12()) {
      hash = (37 * hash) + CERTIFICATE_PKCS12_FIELD_NUMBER;
      hash = (53 * hash) + getCertificatePkcs12().hashCode();
    }
    if (hasCertificateCert()) {
      hash = (37 * hash) + CERTIFICATE_CERT_FIELD_NUMBER;
      hash = (53 * hash) + getCertificateCert().hashCode();
    }
    if (hasCertificateKey()) {
      hash = (37 * hash) + CERTIFICATE_KEY_FIELD_NUMBER;
      hash = (53 * hash) + getCertificateKey().hashCode();
    }
    if (hasUserCredentials()) {
      hash = (37 * hash) + USER_CREDENTIALS_FIELD_NUMBER;
      hash = (53 * hash) + getUserCredentials().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static com.peldavik.proto.COPYWORKER$CopyLocationPeldavik parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Buffer, ByteString and byte-array overloads report malformed input as
    // InvalidProtocolBufferException only.
    return PARSER.parseFrom(data);
  }
  public static com.peldavik.proto.COPYWORKER$CopyLocationPeldavik parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.peldavik.proto.COPYWORKER$CopyLocationPeldavik parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.peldavik.proto.COPYWORKER$CopyLocationPeldavik parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.peldavik.proto.COPYWORKER$CopyLocationPeldavik parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.peldavik.proto.COPYWORKER$CopyLocationPeldavik parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.peldavik.proto.COPYWORKER$CopyLocationPeldavik parseFrom(InputStream input)
      throws IOException {
    // Stream overloads pass read failures through as plain IOException, unlike the in-memory
    // overloads.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.peldavik.proto.COPYWORKER$CopyLocationPeldavik parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.peldavik.proto.COPYWORKER$CopyLocationPeldavik parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // be read one after another from one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static com.peldavik.proto.COPYWORKER$CopyLocationPeldavik parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.peldavik.proto.COPYWORKER$CopyLocationPeldavik parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.peldavik.proto.COPYWORKER$CopyLocationPeldavik parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public COPYWORKER$CopyLocationPeldavik$Builder newBuilderForType() { return newBuilder(); }
  public static COPYWORKER$CopyLocationPeldavik$Builder newBuilder() {
    // The default instance gives a fresh empty builder, so changes to it never affect
    // DEFAULT_INSTANCE.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static COPYWORKER$CopyLocationPeldavik$Builder newBuilder(com.peldavik.proto.COPYWORKER$CopyLocationPeldavik prototype) {
    // Starts from an empty builder and merges the prototype's set fields into it.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public COPYWORKER$CopyLocationPeldavik$Builder toBuilder() {
    // The default instance has nothing to merge, so it skips mergeFrom; any other instance copies
    // its fields into the new builder.
    return this == DEFAULT_INSTANCE
        ? new COPYWORKER$CopyLocationPeldavik$Builder() : new COPYWORKER$CopyLocationPeldavik$Builder().mergeFrom(this);
  }

  @Override
  protected COPYWORKER$CopyLocationPeldavik$Builder newBuilderForType(
      BuilderParent parent) {
    // Builder tied to a parent so that changes made through a nested builder are reported to the
    // enclosing one.
    COPYWORKER$CopyLocationPeldavik$Builder builder = new COPYWORKER$CopyLocationPeldavik$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:osd.CopyLocationPeldavik)
  private static final com.peldavik.proto.COPYWORKER$CopyLocationPeldavik DEFAULT_INSTANCE;
  static {
    // Created in a static initialiser, before PARSER is assigned, so newBuilder and
    // getDefaultInstance work as soon as the class is loaded.
    DEFAULT_INSTANCE = new com.peldavik.proto.COPYWORKER$CopyLocationPeldavik();
  }

  public static com.peldavik.proto.COPYWORKER$CopyLocationPeldavik getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * One parser shared by all static parseFrom and parseDelimitedFrom overloads and returned by
   * parser and getParserForType.
   */
  public static final Parser<COPYWORKER$CopyLocationPeldavik>
      PARSER = new CopyLocationPeldavikParser();

  public static Parser<COPYWORKER$CopyLocationPeldavik> parser() {
    return PARSER;
  }

  @Override
  public Parser<COPYWORKER$CopyLocationPeldavik> getParserForType() {
    return PARSER;
  }

  @Override
  public com.peldavik.proto.COPYWORKER$CopyLocationPeldavik getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
