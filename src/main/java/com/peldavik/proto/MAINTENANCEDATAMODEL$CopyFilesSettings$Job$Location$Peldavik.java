/*
 * Holds one immutable protobuf message with five fields: a repeated registry string list, optional
 * volume and path strings, optional nested delegation credentials and an optional int64 snapshot
 * version. Parsing runs through PARSER into the stream constructor, which decodes tags one at a
 * time, records presence bits and freezes the list at the end. Instances built from a builder take
 * their fields through the builder constructor instead. The getters, writeTo, getSerializedSize,
 * equals and hashCode all read the same presence bits in bitField0_, so a field counts only when
 * its bit is set. Size and hash are cached after the first call because fields never change after
 * construction.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.BuilderParent;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.GeneratedMessageV3.UnusedPrivateParameter;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Protobuf type {@code xtreemstorage.maintenance.db.CopyFilesSettings.Job.Location.Peldavik}
 */
public  final class MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:xtreemstorage.maintenance.db.CopyFilesSettings.Job.Location.Peldavik)
    MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$PeldavikOrBuilder {
  /**
   * Message class for a Peldavik location: a repeated registry string list, optional volume and
   * path strings, optional delegation credentials and an optional int64 snapshot version.
   * Instances are immutable once built or parsed.
   */
  private static final long serialVersionUID = 0L;
  // Use Peldavik.newBuilder() to construct.
  MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik(GeneratedMessageV3.Builder<?> builder) {
    // Field values and presence bits are filled in by the builder; the superclass constructor
    // takes the builder's unknown fields.
    super(builder);
  }
  /**
   * Sets empty defaults so an unset field reads as an empty list or empty string rather than null;
   * DEFAULT_INSTANCE and the parsing constructor both start here.
   */
  private MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik() {
    registry_ = LazyStringArrayList.EMPTY;
    volume_ = "";
    path_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Gives the protobuf runtime a blank instance with the same defaults.
    return new MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return unknownFields;
  }
  MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the default constructor first, so fields absent from the input keep their empty
    // defaults.
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local bit 0x1 records only whether registry_ has been swapped for a fresh mutable list; it
    // is separate from the presence bits in bitField0_.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of input, which ends the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // A tag is the field number shifted left by three plus the wire type, so 10 is field 1
          // (1<<3 = 8) with length-delimited type 2.
          case 10: {
            com.google.protobuf.ByteString bs = input.readBytes();
            // The first registry entry replaces the shared empty list with a new list, so the
            // shared default is never modified.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              registry_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            registry_.add(bs);
            break;
          }
          case 18: {
            com.google.protobuf.ByteString bs = input.readBytes();
            // Raw bytes are stored undecoded, and getVolume turns them into a String only on first
            // access.
            bitField0_ |= 0x00000001;
            volume_ = bs;
            break;
          }
          case 26: {
            com.google.protobuf.ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            path_ = bs;
            break;
          }
          case 34: {
            RPC$UserCredentials$Builder subBuilder = null;
            // If field 4 appeared earlier in the input, the new occurrence is merged into the
            // earlier one instead of replacing it, as protobuf requires for repeated singular
            // message fields.
            if (((bitField0_ & 0x00000004) != 0)) {
              subBuilder = delegationCredentials_.toBuilder();
            }
            delegationCredentials_ = (RPC$UserCredentials) input.readMessage(RPC$UserCredentials.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(delegationCredentials_);
              delegationCredentials_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000004;
            break;
          }
          // Tag 40 is field 5 (5<<3 = 40) with varint wire type 0.
          case 40: {
            bitField0_ |= 0x00000008;
            snapshotVersion_ = input.readInt64();
            break;
          }
          default: {
            // parseUnknownField keeps unrecognised fields for round-tripping and returns false on
            // an end-group tag, which also stops parsing.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message to the exception so callers can inspect what was read
      // before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on both success and failure, so the registry list seen by getters is always read-only
      // once the constructor exits.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        registry_ = registry_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * The descriptor describes the field layout for reflection and is shared by every instance.
   */
  public static final Descriptor
      getDescriptor() {
    return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_CopyFilesSettings_Job_Location_Peldavik_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflection accessors to this class and its builder on first use.
    return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_CopyFilesSettings_Job_Location_Peldavik_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik.class, MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik$Builder.class);
  }

  /**
   * Presence bits: 0x1 volume, 0x2 path, 0x4 delegation credentials, 0x8 snapshot version.
   * Registry has no bit, because an empty list counts as absent.
   */
  int bitField0_;
  public static final int REGISTRY_FIELD_NUMBER = 1;
  /**
   * Holds the parsed entries as a frozen view, or the shared empty list when field 1 never
   * appeared.
   */
  com.google.protobuf.LazyStringList registry_;
  /**
   * <code>repeated string registry = 1;</code>
   * @return A list containing the registry.
   */
  public ProtocolStringList
      getRegistryList() {
    return registry_;
  }
  /**
   * <code>repeated string registry = 1;</code>
   * @return The count of registry.
   */
  public int getRegistryCount() {
    return registry_.size();
  }
  /**
   * <code>repeated string registry = 1;</code>
   * @param index The index of the element to return.
   * @return The registry at the given index.
   */
  public String getRegistry(int index) {
    // An index outside 0 to getRegistryCount() - 1 throws from the list.
    return registry_.get(index);
  }
  /**
   * <code>repeated string registry = 1;</code>
   * @param index The index of the value to return.
   * @return The bytes of the registry at the given index.
   */
  public com.google.protobuf.ByteString
      getRegistryBytes(int index) {
    return registry_.getByteString(index);
  }

  public static final int VOLUME_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a ByteString, and each getter replaces it with the form it produced.
   * It is volatile so a cached conversion becomes visible to other threads.
   */
  volatile Object volume_;
  /**
   * <code>optional string volume = 2;</code>
   * @return Whether the volume field is set.
   */
  public boolean hasVolume() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional string volume = 2;</code>
   * @return The volume.
   */
  public String getVolume() {
    Object ref = volume_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      // The decoded String is cached only when the bytes are valid UTF-8. Otherwise the original
      // bytes stay in place, so writeTo still emits them unchanged and each call decodes them
      // again.
      if (bs.isValidUtf8()) {
        volume_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string volume = 2;</code>
   * @return The bytes for volume.
   */
  public com.google.protobuf.ByteString
      getVolumeBytes() {
    Object ref = volume_;
    if (ref instanceof String) {
      // Caches the UTF-8 encoding so repeated byte access and serialization avoid re-encoding.
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      volume_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int PATH_FIELD_NUMBER = 3;
  /**
   * Same String-or-ByteString caching scheme as volume_.
   */
  volatile Object path_;
  /**
   * <code>optional string path = 3;</code>
   * @return Whether the path field is set.
   */
  public boolean hasPath() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional string path = 3;</code>
   * @return The path.
   */
  public String getPath() {
    Object ref = path_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      // As for volume, only valid UTF-8 replaces the stored bytes.
      if (bs.isValidUtf8()) {
        path_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string path = 3;</code>
   * @return The bytes for path.
   */
  public com.google.protobuf.ByteString
      getPathBytes() {
    Object ref = path_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      path_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int DELEGATION_CREDENTIALS_FIELD_NUMBER = 4;
  /**
   * Stays null unless field 4 was parsed or set.
   */
  RPC$UserCredentials delegationCredentials_;
  /**
   * <code>optional UserCredentials delegation_credentials = 4;</code>
   * @return Whether the delegationCredentials field is set.
   */
  public boolean hasDelegationCredentials() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional UserCredentials delegation_credentials = 4;</code>
   * @return The delegationCredentials.
   */
  public RPC$UserCredentials getDelegationCredentials() {
    // Never returns null: when the field is unset it returns the shared default instance, so
    // callers use hasDelegationCredentials to tell unset from empty.
    return delegationCredentials_ == null ? RPC$UserCredentials.getDefaultInstance() : delegationCredentials_;
  }
  /**
   * <code>optional UserCredentials delegation_credentials = 4;</code>
   */
  public RPC$UserCredentialsOrBuilder getDelegationCredentialsOrBuilder() {
    return delegationCredentials_ == null ? RPC$UserCredentials.getDefaultInstance() : delegationCredentials_;
  }

  public static final int SNAPSHOT_VERSION_FIELD_NUMBER = 5;
  /**
   * Reads 0 when unset; hasSnapshotVersion distinguishes an explicit 0 from an absent value.
   */
  long snapshotVersion_;
  /**
   * <code>optional int64 snapshot_version = 5;</code>
   * @return Whether the snapshotVersion field is set.
   */
  public boolean hasSnapshotVersion() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>optional int64 snapshot_version = 5;</code>
   * @return The snapshotVersion.
   */
  public long getSnapshotVersion() {
    return snapshotVersion_;
  }

  /**
   * Cache states are -1 for not yet computed, 0 for false and 1 for true. No required fields exist
   * here, so the check always ends as true.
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
    // Writes fields in field-number order. getRaw passes whichever form is stored, so no
    // String-to-bytes conversion is forced.
    for (int i = 0; i < registry_.size(); i++) {
      GeneratedMessageV3.writeString(output, 1, registry_.getRaw(i));
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 2, volume_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessageV3.writeString(output, 3, path_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(4, getDelegationCredentials());
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeInt64(5, snapshotVersion_);
    }
    // Unknown fields are written last, so data from unrecognised fields survives a parse and
    // re-serialize cycle.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not computed. The cached value stays valid because no field changes after
    // construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < registry_.size(); i++) {
        dataSize += computeStringSizeNoTag(registry_.getRaw(i));
      }
      size += dataSize;
      // Each registry tag (field 1, type 2, value 10) fits in one byte. For entries "ab" and "c",
      // dataSize is (1+2)+(1+1)=5, and the two tags bring the total to 7.
      size += 1 * getRegistryList().size();
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      // computeStringSize covers the tag, the length prefix and the UTF-8 bytes of whichever form
      // is stored.
      size += GeneratedMessageV3.computeStringSize(2, volume_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(3, path_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream.computeMessageSize(4, getDelegationCredentials());
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream.computeInt64Size(5, snapshotVersion_);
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
    if (!(obj instanceof MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik)) {
      // Objects of other types are left to the superclass comparison.
      return super.equals(obj);
    }
    MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik other = (MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik) obj;

    // List equality is order-sensitive, so the same entries in another order make the messages
    // unequal.
    if (!getRegistryList()
        .equals(other.getRegistryList())) return false;
    // Presence is compared before values, so a field set to an empty string is not equal to an
    // unset field.
    if (hasVolume() != other.hasVolume()) return false;
    if (hasVolume()) {
      if (!getVolume()
          .equals(other.getVolume())) return false;
    }
    if (hasPath() != other.hasPath()) return false;
    if (hasPath()) {
      if (!getPath()
          .equals(other.getPath())) return false;
    }
    if (hasDelegationCredentials() != other.hasDelegationCredentials()) return false;
    if (hasDelegationCredentials()) {
      if (!getDelegationCredentials()
          .equals(other.getDelegationCredentials())) return false;
    }
    if (hasSnapshotVersion() != other.hasSnapshotVersion()) return false;
    if (hasSnapshotVersion()) {
      if (getSnapshotVersion()
          != other.getSnapshotVersion()) return false;
    }
    // Two messages whose known fields match still differ if they carry different unknown fields.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks not computed, so a hash that really computes to 0 is recalculated on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixing in the descriptor separates messages of different types that hold the same field
    // values.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (getRegistryCount() > 0) {
      hash = (37 * hash) + REGISTRY_FIELD_NUMBER;
      hash = (53 * hash) + getRegistryList().hashCode();
    }
    if (hasVolume()) {
      hash = (37 * hash) + VOLUME_FIELD_NUMBER;
      hash = (53 * hash) + getVolume().hashCode();
    }
    if (hasPath()) {
      hash = (37 * hash) + PATH_FIELD_NUMBER;
      hash = (53 * hash) + getPath().hashCode();
    }
    if (hasDelegationCredentials()) {
      hash = (37 * hash) + DELEGATION_CREDENTIALS_FIELD_NUMBER;
      hash = (53 * hash) + getDelegationCredentials().hashCode();
    }
    if (hasSnapshotVersion()) {
      hash = (37 * hash) + SNAPSHOT_VERSION_FIELD_NUMBER;
      // hashLong folds the 64-bit value into an int hash.
      hash = (53 * hash) + Internal.hashLong(
          getSnapshotVersion());
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every parseFrom overload hands off to PARSER, which reads through the stream constructor.
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik parseFrom(
      com.google.protobuf.ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik parseFrom(
      com.google.protobuf.ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik parseFrom(InputStream input)
      throws IOException {
    // Unlike the byte-based overloads, stream input failures surface as the underlying
    // IOException.
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and parses only that many bytes, so several messages can
    // be read back to back from one stream.
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik$Builder newBuilderForType() { return newBuilder(); }
  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik$Builder newBuilder() {
    // The default instance yields an empty builder, since toBuilder skips merging for it.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik$Builder newBuilder(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik prototype) {
    // Copies only the fields present in prototype into a fresh empty builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik$Builder toBuilder() {
    // Merging the default instance would copy nothing, so a plain new builder is returned for it.
    return this == DEFAULT_INSTANCE
        ? new MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik$Builder()
        : new MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik$Builder().mergeFrom(this);
  }

  @Override
  protected MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik$Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is notified of changes when this builder is nested inside another message's
    // builder.
    MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik$Builder builder = new MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:xtreemstorage.maintenance.db.CopyFilesSettings.Job.Location.Peldavik)
  private static final MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik DEFAULT_INSTANCE;
  static {
    // Built with the private constructor, so it holds only defaults and no presence bits.
    DEFAULT_INSTANCE = new MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik();
  }

  public static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final Parser<MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik>
      PARSER = new com.google.protobuf.AbstractParser<MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik>() {
    @Override
    public MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Partial parsing skips the initialization check; the public parseFrom methods run it
      // afterwards, and here it always succeeds.
      return new MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik(input, extensionRegistry);
    }
  };

  public static Parser<MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik> parser() {
    return PARSER;
  }

  @Override
  public Parser<MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik> getParserForType() {
    // Returns the same shared parser as parser(), so runtime parsing by type uses the identical
    // decoding path.
    return PARSER;
  }

  @Override
  public MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik getDefaultInstanceForType() {
    // Returns the shared all-defaults instance that newBuilder and getDelegationCredentials-style
    // fallbacks rely on.
    return DEFAULT_INSTANCE;
  }

}
