/*
 * Holds one volume record as an immutable protocol-buffer message. A wire-format parsing
 * constructor fills the fields, the getters read them, and writeTo together with getSerializedSize
 * turn them back into bytes. Singular fields record presence in the bitField0_ mask, so a has
 * method can tell an explicit zero or false apart from an absent value; repeated fields are lists
 * that are simply empty when absent. String fields are kept as raw ByteString after parsing and
 * decoded on first read. Serialized size and hash code are computed once and memoized, which
 * relies on no field changing after construction; changes go through a builder from toBuilder or
 * newBuilder.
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
import com.google.protobuf.Internal;
import com.google.protobuf.Internal$LongList;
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
import java.util.List;

public final class MGMTAPI$Volume extends GeneratedMessageV3 implements MGMTAPI$VolumeOrBuilder {
  private static final long serialVersionUID = 0L;
  /**
   * Presence mask for singular fields. Bits are not assigned in field-number order: field 29 uses
   * 0x4, field 30 uses 0x8, field 36 uses 0x80 and field 35 uses 0x1000. A new or moved field
   * therefore needs the same bit in the parser, its has method, writeTo, getSerializedSize, equals
   * and hashCode.
   */
  int bitField0_;
  /**
   * Each field-number constant is the number written on the wire. The parser's case labels are
   * that number times 8 plus the wire type; for example, field 1 as length-delimited gives 1*8+2 =
   * 10.
   */
  public static final int VOLUME_UUID_FIELD_NUMBER = 1;
  /**
   * Holds either a String or the ByteString read off the wire. getVolumeUuid and
   * getVolumeUuidBytes replace it with whichever form they produce, so any code that reads the
   * field directly must handle both types.
   */
  volatile Object volumeUuid_;
  public static final int NAME_FIELD_NUMBER = 2;
  volatile Object name_;
  public static final int REPLICA_DEVICE_IDS_FIELD_NUMBER = 3;
  /**
   * Repeated int64 values. Outside parsing it is either the shared empty list or a list frozen by
   * makeImmutable when parsing ends.
   */
  Internal$LongList replicaDeviceIds_;
  public static final int PREFERRED_PRIMARY_REPLICA_DEVICE_ID_FIELD_NUMBER = 29;
  long preferredPrimaryReplicaDeviceId_;
  public static final int SCHEDULED_FOR_DELETION_FIELD_NUMBER = 30;
  boolean scheduledForDeletion_;
  public static final int QUOTA_DISK_SPACE_BYTES_FIELD_NUMBER = 5;
  long quotaDiskSpaceBytes_;
  public static final int USED_DISK_SPACE_BYTES_FIELD_NUMBER = 6;
  long usedDiskSpaceBytes_;
  public static final int FILE_COUNT_FIELD_NUMBER = 7;
  long fileCount_;
  public static final int FILE_WITH_ERROR_COUNT_FIELD_NUMBER = 36;
  long fileWithErrorCount_;
  public static final int DIRECTORY_COUNT_FIELD_NUMBER = 8;
  long directoryCount_;
  public static final int OBSOLETE_VOLUME_METRICS_FIELD_NUMBER = 13;
  /**
   * Nested message that stays null when absent. Its getters substitute the default instance, so
   * callers never receive null.
   */
  MGMTAPI$VolumeMetrics oBSOLETEVolumeMetrics_;
  public static final int TENANT_DOMAIN_FIELD_NUMBER = 15;
  volatile Object tenantDomain_;
  public static final int DEVICE_SPREAD_FIELD_NUMBER = 16;
  Internal$LongList deviceSpread_;
  public static final int LAST_FINISHED_SCRUB_MS_FIELD_NUMBER = 21;
  long lastFinishedScrubMs_;
  public static final int LAST_SUCCESSFUL_SCRUB_MS_FIELD_NUMBER = 35;
  long lastSuccessfulScrubMs_;
  public static final int PRIMARY_DEVICE_ID_FIELD_NUMBER = 22;
  long primaryDeviceId_;
  public static final int USED_LOGICAL_SPACE_BYTES_FIELD_NUMBER = 23;
  long usedLogicalSpaceBytes_;
  public static final int USED_ALLOCATED_SPACE_BYTES_FIELD_NUMBER = 33;
  long usedAllocatedSpaceBytes_;
  public static final int BUCKET_NAMES_FIELD_NUMBER = 24;
  /**
   * Each element is a String or a raw ByteString. After a parse that added names, this is replaced
   * by an unmodifiable view.
   */
  LazyStringList bucketNames_;
  public static final int ISEXCLUSIVEVOLUMEBUCKET_FIELD_NUMBER = 25;
  boolean isExclusiveVolumeBucket_;
  public static final int TENANT_DEFAULT_FIELD_NUMBER = 26;
  boolean tenantDefault_;
  public static final int ASYNC_REPLICATION_SOURCE_FIELD_NUMBER = 27;
  MGMTAPI$AsyncReplicationSource asyncReplicationSource_;
  public static final int ASYNC_REPLICATION_PROGRESS_FIELD_NUMBER = 28;
  MGMTAPI$AsyncReplicationProgress asyncReplicationProgress_;
  public static final int LAST_ACCESS_TIMESTAMP_S_FIELD_NUMBER = 31;
  long lastAccessTimestampS_;
  public static final int VOLUME_ENCRYPTION_CONTEXT_FIELD_NUMBER = 32;
  MGMTAPI$VolumeEncryptionContext volumeEncryptionContext_;
  public static final int CREATION_TIMESTAMP_MS_FIELD_NUMBER = 34;
  long creationTimestampMs_;
  
  /**
   * Constructor reached from a builder. This body passes the builder only to the superclass.
   */
  MGMTAPI$Volume(GeneratedMessageV3$Builder<?> builder) { super(builder); }
  
  /**
   * Sets defaults that match the empty message: empty strings, empty lists and the shared empty
   * lazy string list. Numeric and boolean fields keep Java's 0 and false, which their getters
   * report whenever the presence bit is clear. DEFAULT_INSTANCE is built with this constructor.
   */
  private MGMTAPI$Volume() {
    volumeUuid_ = "";
    name_ = "";
    replicaDeviceIds_ = emptyLongList();
    tenantDomain_ = "";
    deviceSpread_ = emptyLongList();
    bucketNames_ = LazyStringArrayList.EMPTY;
  }
  
  /**
   * Returns a fresh blank instance made with the private constructor; the parameter only selects
   * this overload.
   */
  protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter unused) { return new MGMTAPI$Volume(); }
  
  public final UnknownFieldSet getUnknownFields() { return unknownFields; }
  
  /**
   * Reads tags until end of input or an end-group tag, filling fields and setting presence bits as
   * it goes. A field seen more than once follows protobuf rules: the last scalar wins, repeated
   * values append, and nested messages merge. Any failure still throws with the partly filled
   * message attached.
   */
  MGMTAPI$Volume(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
    this();
    // A null registry is rejected before any byte is read.
    if (extensionRegistry == null) throw new NullPointerException(); 
    // Records which repeated lists this parse has replaced with fresh mutable ones. Its bits (0x4,
    // 0x1000, 0x40000) are local to this constructor and unrelated to the same values in
    // bitField0_.
    int mutable_bitField0_ = 0;
    // Collects fields with unrecognised tags so that writeTo can emit them again unchanged.
    UnknownFieldSet$Builder unknownFields = UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          // Unknown tag: the field goes into unknownFields. parseUnknownField returns false for an
          // end-group tag, which ends this message.
          default:
            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag))
              done = true; 
            continue;
          // readTag returns 0 at end of input, which ends the loop normally.
          case 0:
            done = true;
            continue;
          // Tag 10 is field 1 with wire type 2. The bytes stay undecoded, so invalid UTF-8 does
          // not fail the parse; it only affects getVolumeUuid later.
          case 10: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x1;
            volumeUuid_ = bs;
            continue;
          }
          case 18: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x2;
            name_ = bs;
            continue;
          }
          // Tag 24 is field 3 unpacked, one value per tag. The first value swaps the shared empty
          // list for a mutable one, and later values append to that same list.
          case 24:
            if ((mutable_bitField0_ & 0x4) == 0) {
              replicaDeviceIds_ = newLongList();
              mutable_bitField0_ |= 0x4;
            } 
            replicaDeviceIds_.addLong(input.readInt64());
            continue;
          // Tag 26 is field 3 packed: a length prefix followed by back-to-back varints. pushLimit
          // confines reads to that length and popLimit restores the outer limit. For example, a
          // length of 3 holding the values 1, 2 and 3 adds three entries. An empty packed run
          // (length 0) allocates nothing and leaves the list as it was.
          case 26: {
            int in = input.pushLimit(input.readRawVarint32());
            if ((mutable_bitField0_ & 0x4) == 0 && input.getBytesUntilLimit() > 0) {
              replicaDeviceIds_ = newLongList();
              mutable_bitField0_ |= 0x4;
            } 
            while (input.getBytesUntilLimit() > 0)
              replicaDeviceIds_.addLong(input.readInt64()); 
            input.popLimit(in);
            continue;
          }
          // Tags 40 to 64 are fields 5 to 8 as varints. Their presence bits are 0x10, 0x20, 0x40
          // and 0x100, because 0x80 belongs to field 36.
          case 40:
            bitField0_ |= 0x10;
            quotaDiskSpaceBytes_ = input.readInt64();
            continue;
          case 48:
            bitField0_ |= 0x20;
            usedDiskSpaceBytes_ = input.readInt64();
            continue;
          case 56:
            bitField0_ |= 0x40;
            fileCount_ = input.readInt64();
            continue;
          case 64:
            bitField0_ |= 0x100;
            directoryCount_ = input.readInt64();
            continue;
          // Tag 106 is field 13. If the field was already seen, the new occurrence is merged into
          // the earlier value instead of replacing it. The presence bit is set only after the
          // read, so the check above sees the state from before this occurrence.
          case 106: {
            MGMTAPI$VolumeMetrics$Builder subBuilder = null;
            if ((bitField0_ & 0x200) != 0)
              subBuilder = oBSOLETEVolumeMetrics_.toBuilder(); 
            oBSOLETEVolumeMetrics_ = (MGMTAPI$VolumeMetrics)input.readMessage(MGMTAPI$VolumeMetrics.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(oBSOLETEVolumeMetrics_);
              oBSOLETEVolumeMetrics_ = subBuilder.buildPartial();
            } 
            bitField0_ |= 0x200;
            continue;
          }
          case 122: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x400;
            tenantDomain_ = bs;
            continue;
          }
          // Tag 128 is field 16 unpacked. This tag needs two varint bytes, which is why
          // getSerializedSize counts 2 bytes per element for this field.
          case 128:
            if ((mutable_bitField0_ & 0x1000) == 0) {
              deviceSpread_ = newLongList();
              mutable_bitField0_ |= 0x1000;
            } 
            deviceSpread_.addLong(input.readInt64());
            continue;
          // Tag 130 is field 16 packed, read the same way as field 3 but tracked with its own
          // mutable bit 0x1000.
          case 130: {
            int in = input.pushLimit(input.readRawVarint32());
            if ((mutable_bitField0_ & 0x1000) == 0 && input.getBytesUntilLimit() > 0) {
              deviceSpread_ = newLongList();
              mutable_bitField0_ |= 0x1000;
            } 
            while (input.getBytesUntilLimit() > 0)
              deviceSpread_.addLong(input.readInt64()); 
            input.popLimit(in);
            continue;
          }
          case 168:
            bitField0_ |= 0x800;
            lastFinishedScrubMs_ = input.readInt64();
            continue;
          case 176:
            bitField0_ |= 0x2000;
            primaryDeviceId_ = input.readInt64();
            continue;
          case 184:
            bitField0_ |= 0x4000;
            usedLogicalSpaceBytes_ = input.readInt64();
            continue;
          // Tag 194 is field 24, a repeated string. Each element is appended as raw bytes and
          // decoded only when it is read.
          case 194: {
            ByteString bs = input.readBytes();
            if ((mutable_bitField0_ & 0x40000) == 0) {
              bucketNames_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x40000;
            } 
            bucketNames_.add(bs);
            continue;
          }
          case 200:
            bitField0_ |= 0x10000;
            isExclusiveVolumeBucket_ = input.readBool();
            continue;
          case 208:
            bitField0_ |= 0x20000;
            tenantDefault_ = input.readBool();
            continue;
          // Tags 218 and 226 are fields 27 and 28; they follow the same merge-on-repeat rule as
          // field 13.
          case 218: {
            MGMTAPI$AsyncReplicationSource$Builder subBuilder = null;
            if ((bitField0_ & 0x40000) != 0)
              subBuilder = asyncReplicationSource_.toBuilder(); 
            asyncReplicationSource_ = (MGMTAPI$AsyncReplicationSource)input.readMessage(MGMTAPI$AsyncReplicationSource.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(asyncReplicationSource_);
              asyncReplicationSource_ = subBuilder.buildPartial();
            } 
            bitField0_ |= 0x40000;
            continue;
          }
          case 226: {
            MGMTAPI$AsyncReplicationProgress$Builder subBuilder = null;
            if ((bitField0_ & 0x80000) != 0)
              subBuilder = asyncReplicationProgress_.toBuilder(); 
            asyncReplicationProgress_ = (MGMTAPI$AsyncReplicationProgress)input.readMessage(MGMTAPI$AsyncReplicationProgress.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(asyncReplicationProgress_);
              asyncReplicationProgress_ = subBuilder.buildPartial();
            } 
            bitField0_ |= 0x80000;
            continue;
          }
          // Tag 232 is 29*8+0. Fields 29, 30 and 36 use the low presence bits 0x4, 0x8 and 0x80,
          // not bits in field-number order.
          case 232:
            bitField0_ |= 0x4;
            preferredPrimaryReplicaDeviceId_ = input.readInt64();
            continue;
          case 240:
            bitField0_ |= 0x8;
            scheduledForDeletion_ = input.readBool();
            continue;
          case 248:
            bitField0_ |= 0x100000;
            lastAccessTimestampS_ = input.readInt64();
            continue;
          // Tag 258 is field 32, merged on repeat like the other nested messages. Because tags
          // above 127 need two bytes, all tags from 128 upward cost 2 bytes in size computations.
          case 258: {
            MGMTAPI$VolumeEncryptionContext$Builder subBuilder = null;
            if ((bitField0_ & 0x200000) != 0)
              subBuilder = volumeEncryptionContext_.toBuilder(); 
            volumeEncryptionContext_ = (MGMTAPI$VolumeEncryptionContext)input.readMessage(MGMTAPI$VolumeEncryptionContext.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(volumeEncryptionContext_);
              volumeEncryptionContext_ = subBuilder.buildPartial();
            } 
            bitField0_ |= 0x200000;
            continue;
          }
          case 264:
            bitField0_ |= 0x8000;
            usedAllocatedSpaceBytes_ = input.readInt64();
            continue;
          case 272:
            bitField0_ |= 0x400000;
            creationTimestampMs_ = input.readInt64();
            continue;
          case 280:
            bitField0_ |= 0x1000;
            lastSuccessfulScrubMs_ = input.readInt64();
            continue;
          case 288:
            bitField0_ |= 0x80;
            fileWithErrorCount_ = input.readInt64();
            continue;
        } 
      } 
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message so that callers can inspect what was read before the
      // error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Other I/O errors are wrapped in the same exception type and also carry the partial
      // message.
      throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so a partial message attached to an exception also has
      // frozen lists and a built unknown-field set. Only lists this parse created are frozen;
      // lists it never touched are still the shared empty defaults.
      if ((mutable_bitField0_ & 0x4) != 0)
        replicaDeviceIds_.makeImmutable(); 
      if ((mutable_bitField0_ & 0x1000) != 0)
        deviceSpread_.makeImmutable(); 
      if ((mutable_bitField0_ & 0x40000) != 0)
        bucketNames_ = bucketNames_.getUnmodifiableView(); 
      // Replaces the inherited unknown-field set with the fields collected above, including when
      // the parse found none.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    } 
  }
  
  /**
   * Schema descriptor kept by the outer MGMTAPI class. Reflection uses it, and hashCode mixes it
   * in.
   */
  public static final Descriptors$Descriptor getDescriptor() { return MGMTAPI.internal_static_peldavik_json_Volume_descriptor; }
  
  /**
   * Binds reflective accessors to this class and its builder; ensureFieldAccessorsInitialized
   * prepares them the first time and returns the table.
   */
  protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() { return MGMTAPI.internal_static_peldavik_json_Volume_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$Volume.class, MGMTAPI$Volume$Builder.class); }
  
  public boolean hasVolumeUuid() { return ((this.bitField0_ & 0x1) != 0); }
  
  /**
   * Returns the cached String when there is one. Otherwise it decodes the bytes and caches the
   * String only if they are valid UTF-8. Invalid input is therefore decoded again on every call,
   * and getVolumeUuidBytes keeps returning the original bytes. An absent field yields the empty
   * string set by the constructor.
   */
  public String getVolumeUuid() {
    Object ref = this.volumeUuid_;
    if (ref instanceof String)
      return (String)ref; 
    ByteString bs = (ByteString)ref;
    String s = bs.toStringUtf8();
    if (bs.isValidUtf8())
      this.volumeUuid_ = s; 
    return s;
  }
  
  /**
   * The reverse of getVolumeUuid: it encodes a cached String as UTF-8 once and keeps the
   * ByteString, so later calls return that same object until a String getter swaps it back.
   */
  public ByteString getVolumeUuidBytes() {
    Object ref = this.volumeUuid_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String)ref);
      this.volumeUuid_ = b;
      return b;
    } 
    return (ByteString)ref;
  }
  
  public boolean hasName() { return ((this.bitField0_ & 0x2) != 0); }
  
  /**
   * Uses the same lazy decode-and-cache rule as getVolumeUuid, applied to name_.
   */
  public String getName() {
    Object ref = this.name_;
    if (ref instanceof String)
      return (String)ref; 
    ByteString bs = (ByteString)ref;
    String s = bs.toStringUtf8();
    if (bs.isValidUtf8())
      this.name_ = s; 
    return s;
  }
  
  public ByteString getNameBytes() {
    Object ref = this.name_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String)ref);
      this.name_ = b;
      return b;
    } 
    return (ByteString)ref;
  }
  
  /**
   * Returns the internal list itself rather than a copy; after parsing that list has been made
   * immutable.
   */
  public List<Long> getReplicaDeviceIdsList() { return this.replicaDeviceIds_; }
  
  public int getReplicaDeviceIdsCount() { return this.replicaDeviceIds_.size(); }
  
  /**
   * Index must lie between 0 and getReplicaDeviceIdsCount() minus 1.
   */
  public long getReplicaDeviceIds(int index) { return this.replicaDeviceIds_.getLong(index); }
  
  public boolean hasPreferredPrimaryReplicaDeviceId() { return ((this.bitField0_ & 0x4) != 0); }
  
  /**
   * Returns 0 when the field is absent. Use hasPreferredPrimaryReplicaDeviceId to tell that apart
   * from an explicit 0; the other long and boolean getters below behave the same way.
   */
  public long getPreferredPrimaryReplicaDeviceId() { return this.preferredPrimaryReplicaDeviceId_; }
  
  public boolean hasScheduledForDeletion() { return ((this.bitField0_ & 0x8) != 0); }
  
  public boolean getScheduledForDeletion() { return this.scheduledForDeletion_; }
  
  public boolean hasQuotaDiskSpaceBytes() { return ((this.bitField0_ & 0x10) != 0); }
  
  public long getQuotaDiskSpaceBytes() { return this.quotaDiskSpaceBytes_; }
  
  public boolean hasUsedDiskSpaceBytes() { return ((this.bitField0_ & 0x20) != 0); }
  
  public long getUsedDiskSpaceBytes() { return this.usedDiskSpaceBytes_; }
  
  public boolean hasFileCount() { return ((this.bitField0_ & 0x40) != 0); }
  
  public long getFileCount() { return this.fileCount_; }
  
  public boolean hasFileWithErrorCount() { return ((this.bitField0_ & 0x80) != 0); }
  
  public long getFileWithErrorCount() { return this.fileWithErrorCount_; }
  
  public boolean hasDirectoryCount() { return ((this.bitField0_ & 0x100) != 0); }
  
  public long getDirectoryCount() { return this.directoryCount_; }
  
  public boolean hasOBSOLETEVolumeMetrics() { return ((this.bitField0_ & 0x200) != 0); }
  
  /**
   * Falls back to the shared default instance when the field is null, so a caller reading an unset
   * field gets an empty message rather than null.
   */
  public MGMTAPI$VolumeMetrics getOBSOLETEVolumeMetrics() { return (this.oBSOLETEVolumeMetrics_ == null) ? MGMTAPI$VolumeMetrics.getDefaultInstance() : this.oBSOLETEVolumeMetrics_; }
  
  public MGMTAPI$VolumeMetricsOrBuilder getOBSOLETEVolumeMetricsOrBuilder() { return (this.oBSOLETEVolumeMetrics_ == null) ? MGMTAPI$VolumeMetrics.getDefaultInstance() : this.oBSOLETEVolumeMetrics_; }
  
  public boolean hasTenantDomain() { return ((this.bitField0_ & 0x400) != 0); }
  
  /**
   * Uses the same lazy decode-and-cache rule as getVolumeUuid, applied to tenantDomain_.
   */
  public String getTenantDomain() {
    Object ref = this.tenantDomain_;
    if (ref instanceof String)
      return (String)ref; 
    ByteString bs = (ByteString)ref;
    String s = bs.toStringUtf8();
    if (bs.isValidUtf8())
      this.tenantDomain_ = s; 
    return s;
  }
  
  public ByteString getTenantDomainBytes() {
    Object ref = this.tenantDomain_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String)ref);
      this.tenantDomain_ = b;
      return b;
    } 
    return (ByteString)ref;
  }
  
  public List<Long> getDeviceSpreadList() { return this.deviceSpread_; }
  
  public int getDeviceSpreadCount() { return this.deviceSpread_.size(); }
  
  public long getDeviceSpread(int index) { return this.deviceSpread_.getLong(index); }
  
  public boolean hasLastFinishedScrubMs() { return ((this.bitField0_ & 0x800) != 0); }
  
  public long getLastFinishedScrubMs() { return this.lastFinishedScrubMs_; }
  
  public boolean hasLastSuccessfulScrubMs() { return ((this.bitField0_ & 0x1000) != 0); }
  
  public long getLastSuccessfulScrubMs() { return this.lastSuccessfulScrubMs_; }
  
  public boolean hasPrimaryDeviceId() { return ((this.bitField0_ & 0x2000) != 0); }
  
  public long getPrimaryDeviceId() { return this.primaryDeviceId_; }
  
  public boolean hasUsedLogicalSpaceBytes() { return ((this.bitField0_ & 0x4000) != 0); }
  
  public long getUsedLogicalSpaceBytes() { return this.usedLogicalSpaceBytes_; }
  
  public boolean hasUsedAllocatedSpaceBytes() { return ((this.bitField0_ & 0x8000) != 0); }
  
  public long getUsedAllocatedSpaceBytes() { return this.usedAllocatedSpaceBytes_; }
  
  /**
   * The list may hold decoded and raw elements side by side. getBucketNames returns an element as
   * a String, and getBucketNamesBytes returns its bytes.
   */
  public ProtocolStringList getBucketNamesList() { return this.bucketNames_; }
  
  public int getBucketNamesCount() { return this.bucketNames_.size(); }
  
  public String getBucketNames(int index) { return (String)this.bucketNames_.get(index); }
  
  public ByteString getBucketNamesBytes(int index) { return this.bucketNames_.getByteString(index); }
  
  public boolean hasIsExclusiveVolumeBucket() { return ((this.bitField0_ & 0x10000) != 0); }
  
  public boolean getIsExclusiveVolumeBucket() { return this.isExclusiveVolumeBucket_; }
  
  public boolean hasTenantDefault() { return ((this.bitField0_ & 0x20000) != 0); }
  
  public boolean getTenantDefault() { return this.tenantDefault_; }
  
  public boolean hasAsyncReplicationSource() { return ((this.bitField0_ & 0x40000) != 0); }
  
  public MGMTAPI$AsyncReplicationSource getAsyncReplicationSource() { return (this.asyncReplicationSource_ == null) ? MGMTAPI$AsyncReplicationSource.getDefaultInstance() : this.asyncReplicationSource_; }
  
  public MGMTAPI$AsyncReplicationSourceOrBuilder getAsyncReplicationSourceOrBuilder() { return (this.asyncReplicationSource_ == null) ? MGMTAPI$AsyncReplicationSource.getDefaultInstance() : this.asyncReplicationSource_; }
  
  public boolean hasAsyncReplicationProgress() { return ((this.bitField0_ & 0x80000) != 0); }
  
  public MGMTAPI$AsyncReplicationProgress getAsyncReplicationProgress() { return (this.asyncReplicationProgress_ == null) ? MGMTAPI$AsyncReplicationProgress.getDefaultInstance() : this.asyncReplicationProgress_; }
  
  public MGMTAPI$AsyncReplicationProgressOrBuilder getAsyncReplicationProgressOrBuilder() { return (this.asyncReplicationProgress_ == null) ? MGMTAPI$AsyncReplicationProgress.getDefaultInstance() : this.asyncReplicationProgress_; }
  
  public boolean hasLastAccessTimestampS() { return ((this.bitField0_ & 0x100000) != 0); }
  
  public long getLastAccessTimestampS() { return this.lastAccessTimestampS_; }
  
  public boolean hasVolumeEncryptionContext() { return ((this.bitField0_ & 0x200000) != 0); }
  
  public MGMTAPI$VolumeEncryptionContext getVolumeEncryptionContext() { return (this.volumeEncryptionContext_ == null) ? MGMTAPI$VolumeEncryptionContext.getDefaultInstance() : this.volumeEncryptionContext_; }
  
  public MGMTAPI$VolumeEncryptionContextOrBuilder getVolumeEncryptionContextOrBuilder() { return (this.volumeEncryptionContext_ == null) ? MGMTAPI$VolumeEncryptionContext.getDefaultInstance() : this.volumeEncryptionContext_; }
  
  public boolean hasCreationTimestampMs() { return ((this.bitField0_ & 0x400000) != 0); }
  
  public long getCreationTimestampMs() { return this.creationTimestampMs_; }
  
  /**
   * Tri-state cache: -1 means not yet computed, 1 means initialized and 0 means not initialized.
   */
  private byte memoizedIsInitialized = -1;
  
  /**
   * This message has no required fields to check, so the first call stores 1 and returns true.
   * Nothing in this class stores 0.
   */
  public final boolean isInitialized() {
    byte isInitialized = this.memoizedIsInitialized;
    if (isInitialized == 1)
      return true; 
    if (isInitialized == 0)
      return false; 
    this.memoizedIsInitialized = 1;
    return true;
  }
  
  /**
   * Writes set fields in ascending field-number order and then the unknown fields. Repeated int64
   * fields go out unpacked, one tag per element, even though the parser accepts both packed and
   * unpacked input. The bytes written must total exactly what getSerializedSize reports.
   */
  public void writeTo(CodedOutputStream output) {
    if ((this.bitField0_ & 0x1) != 0)
      GeneratedMessageV3.writeString(output, 1, this.volumeUuid_); 
    if ((this.bitField0_ & 0x2) != 0)
      GeneratedMessageV3.writeString(output, 2, this.name_); 
    // Repeated fields have no presence bit, so an empty list writes nothing.
    for (int i = 0; i < this.replicaDeviceIds_.size(); i++)
      output.writeInt64(3, this.replicaDeviceIds_.getLong(i)); 
    if ((this.bitField0_ & 0x10) != 0)
      output.writeInt64(5, this.quotaDiskSpaceBytes_); 
    if ((this.bitField0_ & 0x20) != 0)
      output.writeInt64(6, this.usedDiskSpaceBytes_); 
    if ((this.bitField0_ & 0x40) != 0)
      output.writeInt64(7, this.fileCount_); 
    if ((this.bitField0_ & 0x100) != 0)
      output.writeInt64(8, this.directoryCount_); 
    // The getter is used, and it never returns null; while bit 0x200 is set the field itself holds
    // a message anyway.
    if ((this.bitField0_ & 0x200) != 0)
      output.writeMessage(13, getOBSOLETEVolumeMetrics()); 
    if ((this.bitField0_ & 0x400) != 0)
      GeneratedMessageV3.writeString(output, 15, this.tenantDomain_); 
    for (int i = 0; i < this.deviceSpread_.size(); i++)
      output.writeInt64(16, this.deviceSpread_.getLong(i)); 
    if ((this.bitField0_ & 0x800) != 0)
      output.writeInt64(21, this.lastFinishedScrubMs_); 
    if ((this.bitField0_ & 0x2000) != 0)
      output.writeInt64(22, this.primaryDeviceId_); 
    if ((this.bitField0_ & 0x4000) != 0)
      output.writeInt64(23, this.usedLogicalSpaceBytes_); 
    // getRaw hands over the stored String or ByteString without decoding, so names that were never
    // read are written back exactly as they were received.
    for (int i = 0; i < this.bucketNames_.size(); i++)
      GeneratedMessageV3.writeString(output, 24, this.bucketNames_.getRaw(i)); 
    if ((this.bitField0_ & 0x10000) != 0)
      output.writeBool(25, this.isExclusiveVolumeBucket_); 
    if ((this.bitField0_ & 0x20000) != 0)
      output.writeBool(26, this.tenantDefault_); 
    if ((this.bitField0_ & 0x40000) != 0)
      output.writeMessage(27, getAsyncReplicationSource()); 
    if ((this.bitField0_ & 0x80000) != 0)
      output.writeMessage(28, getAsyncReplicationProgress()); 
    if ((this.bitField0_ & 0x4) != 0)
      output.writeInt64(29, this.preferredPrimaryReplicaDeviceId_); 
    if ((this.bitField0_ & 0x8) != 0)
      output.writeBool(30, this.scheduledForDeletion_); 
    if ((this.bitField0_ & 0x100000) != 0)
      output.writeInt64(31, this.lastAccessTimestampS_); 
    if ((this.bitField0_ & 0x200000) != 0)
      output.writeMessage(32, getVolumeEncryptionContext()); 
    if ((this.bitField0_ & 0x8000) != 0)
      output.writeInt64(33, this.usedAllocatedSpaceBytes_); 
    if ((this.bitField0_ & 0x400000) != 0)
      output.writeInt64(34, this.creationTimestampMs_); 
    if ((this.bitField0_ & 0x1000) != 0)
      output.writeInt64(35, this.lastSuccessfulScrubMs_); 
    if ((this.bitField0_ & 0x80) != 0)
      output.writeInt64(36, this.fileWithErrorCount_); 
    // Unknown fields go last, so unrecognised input survives a parse-and-write round trip, though
    // it may change position among the fields.
    this.unknownFields.writeTo(output);
  }
  
  /**
   * Caches the byte count in memoizedSize, where -1 means not yet computed. The cache stays
   * correct only because fields never change after construction.
   */
  public int getSerializedSize() {
    int size = this.memoizedSize;
    if (size != -1)
      return size; 
    size = 0;
    if ((this.bitField0_ & 0x1) != 0)
      size += GeneratedMessageV3.computeStringSize(1, this.volumeUuid_); 
    if ((this.bitField0_ & 0x2) != 0)
      size += GeneratedMessageV3.computeStringSize(2, this.name_); 
    // Sums each element's varint length without its tag. Negative values always take 10 bytes as
    // int64.
    int dataSize = 0;
    for (int i = 0; i < this.replicaDeviceIds_.size(); i++)
      dataSize += CodedOutputStream.computeInt64SizeNoTag(this.replicaDeviceIds_.getLong(i)); 
    size += dataSize;
    // Adds one tag byte per element, because tag 24 fits in a single varint byte. For example, the
    // IDs 5, 300 and -1 take 1, 2 and 10 bytes, so dataSize is 13 and size grows by 13 + 3 = 16.
    size += 1 * getReplicaDeviceIdsList().size();
    if ((this.bitField0_ & 0x10) != 0)
      size += CodedOutputStream.computeInt64Size(5, this.quotaDiskSpaceBytes_); 
    if ((this.bitField0_ & 0x20) != 0)
      size += CodedOutputStream.computeInt64Size(6, this.usedDiskSpaceBytes_); 
    if ((this.bitField0_ & 0x40) != 0)
      size += CodedOutputStream.computeInt64Size(7, this.fileCount_); 
    if ((this.bitField0_ & 0x100) != 0)
      size += CodedOutputStream.computeInt64Size(8, this.directoryCount_); 
    if ((this.bitField0_ & 0x200) != 0)
      size += CodedOutputStream.computeMessageSize(13, getOBSOLETEVolumeMetrics()); 
    if ((this.bitField0_ & 0x400) != 0)
      size += GeneratedMessageV3.computeStringSize(15, this.tenantDomain_); 
    dataSize = 0;
    for (int i = 0; i < this.deviceSpread_.size(); i++)
      dataSize += CodedOutputStream.computeInt64SizeNoTag(this.deviceSpread_.getLong(i)); 
    size += dataSize;
    // Field 16's tag 128 needs two varint bytes, so each element adds 2 on top of its value bytes.
    size += 2 * getDeviceSpreadList().size();
    if ((this.bitField0_ & 0x800) != 0)
      size += CodedOutputStream.computeInt64Size(21, this.lastFinishedScrubMs_); 
    if ((this.bitField0_ & 0x2000) != 0)
      size += CodedOutputStream.computeInt64Size(22, this.primaryDeviceId_); 
    if ((this.bitField0_ & 0x4000) != 0)
      size += CodedOutputStream.computeInt64Size(23, this.usedLogicalSpaceBytes_); 
    dataSize = 0;
    // computeStringSizeNoTag already includes each string's own length prefix, so only the tag
    // bytes are added afterwards.
    for (int i = 0; i < this.bucketNames_.size(); i++)
      dataSize += computeStringSizeNoTag(this.bucketNames_.getRaw(i)); 
    size += dataSize;
    // Field 24's tag 194 also needs two bytes per element.
    size += 2 * getBucketNamesList().size();
    if ((this.bitField0_ & 0x10000) != 0)
      size += CodedOutputStream.computeBoolSize(25, this.isExclusiveVolumeBucket_); 
    if ((this.bitField0_ & 0x20000) != 0)
      size += CodedOutputStream.computeBoolSize(26, this.tenantDefault_); 
    if ((this.bitField0_ & 0x40000) != 0)
      size += CodedOutputStream.computeMessageSize(27, getAsyncReplicationSource()); 
    if ((this.bitField0_ & 0x80000) != 0)
      size += CodedOutputStream.computeMessageSize(28, getAsyncReplicationProgress()); 
    if ((this.bitField0_ & 0x4) != 0)
      size += CodedOutputStream.computeInt64Size(29, this.preferredPrimaryReplicaDeviceId_); 
    if ((this.bitField0_ & 0x8) != 0)
      size += CodedOutputStream.computeBoolSize(30, this.scheduledForDeletion_); 
    if ((this.bitField0_ & 0x100000) != 0)
      size += CodedOutputStream.computeInt64Size(31, this.lastAccessTimestampS_); 
    if ((this.bitField0_ & 0x200000) != 0)
      size += CodedOutputStream.computeMessageSize(32, getVolumeEncryptionContext()); 
    if ((this.bitField0_ & 0x8000) != 0)
      size += CodedOutputStream.computeInt64Size(33, this.usedAllocatedSpaceBytes_); 
    if ((this.bitField0_ & 0x400000) != 0)
      size += CodedOutputStream.computeInt64Size(34, this.creationTimestampMs_); 
    if ((this.bitField0_ & 0x1000) != 0)
      size += CodedOutputStream.computeInt64Size(35, this.lastSuccessfulScrubMs_); 
    if ((this.bitField0_ & 0x80) != 0)
      size += CodedOutputStream.computeInt64Size(36, this.fileWithErrorCount_); 
    // Unknown fields are counted last, matching their position in writeTo.
    size += this.unknownFields.getSerializedSize();
    this.memoizedSize = size;
    return size;
  }
  
  /**
   * Compares presence first and then the value for each singular field, so an unset field never
   * equals one explicitly set to its default. Repeated lists are compared by content with no
   * presence check, and unknown fields take part as well. Objects of any other type fall back to
   * the superclass comparison.
   */
  public boolean equals(Object obj) {
    if (obj == this)
      return true; 
    if (!(obj instanceof MGMTAPI$Volume))
      return super.equals(obj); 
    MGMTAPI$Volume other = (MGMTAPI$Volume)obj;
    if (hasVolumeUuid() != other.hasVolumeUuid())
      return false; 
    // String getters may decode and cache the value during this comparison, which changes the
    // stored form of a field but not its value.
    if (hasVolumeUuid() && !getVolumeUuid().equals(other.getVolumeUuid()))
      return false; 
    if (hasName() != other.hasName())
      return false; 
    if (hasName() && !getName().equals(other.getName()))
      return false; 
    if (!getReplicaDeviceIdsList().equals(other.getReplicaDeviceIdsList()))
      return false; 
    if (hasPreferredPrimaryReplicaDeviceId() != other.hasPreferredPrimaryReplicaDeviceId())
      return false; 
    if (hasPreferredPrimaryReplicaDeviceId() && getPreferredPrimaryReplicaDeviceId() != other.getPreferredPrimaryReplicaDeviceId())
      return false; 
    if (hasScheduledForDeletion() != other.hasScheduledForDeletion())
      return false; 
    if (hasScheduledForDeletion() && getScheduledForDeletion() != other.getScheduledForDeletion())
      return false; 
    if (hasQuotaDiskSpaceBytes() != other.hasQuotaDiskSpaceBytes())
      return false; 
    if (hasQuotaDiskSpaceBytes() && getQuotaDiskSpaceBytes() != other.getQuotaDiskSpaceBytes())
      return false; 
    if (hasUsedDiskSpaceBytes() != other.hasUsedDiskSpaceBytes())
      return false; 
    if (hasUsedDiskSpaceBytes() && getUsedDiskSpaceBytes() != other.getUsedDiskSpaceBytes())
      return false; 
    if (hasFileCount() != other.hasFileCount())
      return false; 
    if (hasFileCount() && getFileCount() != other.getFileCount())
      return false; 
    if (hasFileWithErrorCount() != other.hasFileWithErrorCount())
      return false; 
    if (hasFileWithErrorCount() && getFileWithErrorCount() != other.getFileWithErrorCount())
      return false; 
    if (hasDirectoryCount() != other.hasDirectoryCount())
      return false; 
    if (hasDirectoryCount() && getDirectoryCount() != other.getDirectoryCount())
      return false; 
    if (hasOBSOLETEVolumeMetrics() != other.hasOBSOLETEVolumeMetrics())
      return false; 
    // Nested messages are compared through their getters, which substitute default instances, but
    // only once both sides agree the field is present.
    if (hasOBSOLETEVolumeMetrics() && !getOBSOLETEVolumeMetrics().equals(other.getOBSOLETEVolumeMetrics()))
      return false; 
    if (hasTenantDomain() != other.hasTenantDomain())
      return false; 
    if (hasTenantDomain() && !getTenantDomain().equals(other.getTenantDomain()))
      return false; 
    if (!getDeviceSpreadList().equals(other.getDeviceSpreadList()))
      return false; 
    if (hasLastFinishedScrubMs() != other.hasLastFinishedScrubMs())
      return false; 
    if (hasLastFinishedScrubMs() && getLastFinishedScrubMs() != other.getLastFinishedScrubMs())
      return false; 
    if (hasLastSuccessfulScrubMs() != other.hasLastSuccessfulScrubMs())
      return false; 
    if (hasLastSuccessfulScrubMs() && getLastSuccessfulScrubMs() != other.getLastSuccessfulScrubMs())
      return false; 
    if (hasPrimaryDeviceId() != other.hasPrimaryDeviceId())
      return false; 
    if (hasPrimaryDeviceId() && getPrimaryDeviceId() != other.getPrimaryDeviceId())
      return false; 
    if (hasUsedLogicalSpaceBytes() != other.hasUsedLogicalSpaceBytes())
      return false; 
    if (hasUsedLogicalSpaceBytes() && getUsedLogicalSpaceBytes() != other.getUsedLogicalSpaceBytes())
      return false; 
    if (hasUsedAllocatedSpaceBytes() != other.hasUsedAllocatedSpaceBytes())
      return false; 
    if (hasUsedAllocatedSpaceBytes() && getUsedAllocatedSpaceBytes() != other.getUsedAllocatedSpaceBytes())
      return false; 
    if (!getBucketNamesList().equals(other.getBucketNamesList()))
      return false; 
    if (hasIsExclusiveVolumeBucket() != other.hasIsExclusiveVolumeBucket())
      return false; 
    if (hasIsExclusiveVolumeBucket() && getIsExclusiveVolumeBucket() != other.getIsExclusiveVolumeBucket())
      return false; 
    if (hasTenantDefault() != other.hasTenantDefault())
      return false; 
    if (hasTenantDefault() && getTenantDefault() != other.getTenantDefault())
      return false; 
    if (hasAsyncReplicationSource() != other.hasAsyncReplicationSource())
      return false; 
    if (hasAsyncReplicationSource() && !getAsyncReplicationSource().equals(other.getAsyncReplicationSource()))
      return false; 
    if (hasAsyncReplicationProgress() != other.hasAsyncReplicationProgress())
      return false; 
    if (hasAsyncReplicationProgress() && !getAsyncReplicationProgress().equals(other.getAsyncReplicationProgress()))
      return false; 
    if (hasLastAccessTimestampS() != other.hasLastAccessTimestampS())
      return false; 
    if (hasLastAccessTimestampS() && getLastAccessTimestampS() != other.getLastAccessTimestampS())
      return false; 
    if (hasVolumeEncryptionContext() != other.hasVolumeEncryptionContext())
      return false; 
    if (hasVolumeEncryptionContext() && !getVolumeEncryptionContext().equals(other.getVolumeEncryptionContext()))
      return false; 
    if (hasCreationTimestampMs() != other.hasCreationTimestampMs())
      return false; 
    if (hasCreationTimestampMs() && getCreationTimestampMs() != other.getCreationTimestampMs())
      return false; 
    if (!this.unknownFields.equals(other.unknownFields))
      return false; 
    return true;
  }
  
  /**
   * Returns memoizedHashCode when it is nonzero. A hash that truly comes out as 0 is recomputed on
   * every call. Each present field mixes in its field number and then its value, so messages that
   * compare equal hash the same. Empty repeated lists are skipped, just as they compare equal to
   * absent ones. The fields are mixed in declaration order, not wire order; changing that order
   * changes every hash.
   */
  @Override
  public int hashCode() {
    if (this.memoizedHashCode != 0)
      return this.memoizedHashCode; 
    int hash = 41;
    // Mixes in the descriptor so that messages of different types with the same field values are
    // unlikely to hash alike.
    hash = 19 * hash + getDescriptor().hashCode();
    if (hasVolumeUuid()) {
      hash = 37 * hash + 1;
      hash = 53 * hash + getVolumeUuid().hashCode();
    } 
    if (hasName()) {
      hash = 37 * hash + 2;
      hash = 53 * hash + getName().hashCode();
    } 
    // Repeated fields count only when non-empty, which keeps the hash consistent with equals for
    // empty versus absent lists.
    if (getReplicaDeviceIdsCount() > 0) {
      hash = 37 * hash + 3;
      hash = 53 * hash + getReplicaDeviceIdsList().hashCode();
    } 
    if (hasPreferredPrimaryReplicaDeviceId()) {
      hash = 37 * hash + 29;
      hash = 53 * hash + Internal.hashLong(getPreferredPrimaryReplicaDeviceId());
    } 
    if (hasScheduledForDeletion()) {
      hash = 37 * hash + 30;
      hash = 53 * hash + Internal.hashBoolean(getScheduledForDeletion());
    } 
    if (hasQuotaDiskSpaceBytes()) {
      hash = 37 * hash + 5;
      hash = 53 * hash + Internal.hashLong(getQuotaDiskSpaceBytes());
    } 
    if (hasUsedDiskSpaceBytes()) {
      hash = 37 * hash + 6;
      hash = 53 * hash + Internal.hashLong(getUsedDiskSpaceBytes());
    } 
    if (hasFileCount()) {
      hash = 37 * hash + 7;
      hash = 53 * hash + Internal.hashLong(getFileCount());
    } 
    if (hasFileWithErrorCount()) {
      hash = 37 * hash + 36;
      hash = 53 * hash + Internal.hashLong(getFileWithErrorCount());
    } 
    if (hasDirectoryCount()) {
      hash = 37 * hash + 8;
      hash = 53 * hash + Internal.hashLong(getDirectoryCount());
    } 
    if (hasOBSOLETEVolumeMetrics()) {
      hash = 37 * hash + 13;
      hash = 53 * hash + getOBSOLETEVolumeMetrics().hashCode();
    } 
    if (hasTenantDomain()) {
      hash = 37 * hash + 15;
      hash = 53 * hash + getTenantDomain().hashCode();
    } 
    if (getDeviceSpreadCount() > 0) {
      hash = 37 * hash + 16;
      hash = 53 * hash + getDeviceSpreadList().hashCode();
    } 
    if (hasLastFinishedScrubMs()) {
      hash = 37 * hash + 21;
      hash = 53 * hash + Internal.hashLong(getLastFinishedScrubMs());
    } 
    if (hasLastSuccessfulScrubMs()) {
      hash = 37 * hash + 35;
      hash = 53 * hash + Internal.hashLong(getLastSuccessfulScrubMs());
    } 
    if (hasPrimaryDeviceId()) {
      hash = 37 * hash + 22;
      hash = 53 * hash + Internal.hashLong(getPrimaryDeviceId());
    } 
    if (hasUsedLogicalSpaceBytes()) {
      hash = 37 * hash + 23;
      hash = 53 * hash + Internal.hashLong(getUsedLogicalSpaceBytes());
    } 
    if (hasUsedAllocatedSpaceBytes()) {
      hash = 37 * hash + 33;
      hash = 53 * hash + Internal.hashLong(getUsedAllocatedSpaceBytes());
    } 
    if (getBucketNamesCount() > 0) {
      hash = 37 * hash + 24;
      hash = 53 * hash + getBucketNamesList().hashCode();
    } 
    if (hasIsExclusiveVolumeBucket()) {
      hash = 37 * hash + 25;
      hash = 53 * hash + Internal.hashBoolean(getIsExclusiveVolumeBucket());
    } 
    if (hasTenantDefault()) {
      hash = 37 * hash + 26;
      hash = 53 * hash + Internal.hashBoolean(getTenantDefault());
    } 
    if (hasAsyncReplicationSource()) {
      hash = 37 * hash + 27;
      hash = 53 * hash + getAsyncReplicationSource().hashCode();
    } 
    if (hasAsyncReplicationProgress()) {
      hash = 37 * hash + 28;
      hash = 53 * hash + getAsyncReplicationProgress().hashCode();
    } 
    if (hasLastAccessTimestampS()) {
      hash = 37 * hash + 31;
      hash = 53 * hash + Internal.hashLong(getLastAccessTimestampS());
    } 
    if (hasVolumeEncryptionContext()) {
      hash = 37 * hash + 32;
      hash = 53 * hash + getVolumeEncryptionContext().hashCode();
    } 
    if (hasCreationTimestampMs()) {
      hash = 37 * hash + 34;
      hash = 53 * hash + Internal.hashLong(getCreationTimestampMs());
    } 
    // Unknown fields take part in the hash, as they do in equals.
    hash = 29 * hash + this.unknownFields.hashCode();
    this.memoizedHashCode = hash;
    return hash;
  }
  
  /**
   * The byte-source overloads delegate straight to PARSER, which reports malformed input as
   * InvalidProtocolBufferException.
   */
  public static MGMTAPI$Volume parseFrom(ByteBuffer data) { return (MGMTAPI$Volume)PARSER.parseFrom(data); }
  
  public static MGMTAPI$Volume parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) { return (MGMTAPI$Volume)PARSER.parseFrom(data, extensionRegistry); }
  
  public static MGMTAPI$Volume parseFrom(ByteString data) { return (MGMTAPI$Volume)PARSER.parseFrom(data); }
  
  public static MGMTAPI$Volume parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) { return (MGMTAPI$Volume)PARSER.parseFrom(data, extensionRegistry); }
  
  public static MGMTAPI$Volume parseFrom(byte[] data) { return (MGMTAPI$Volume)PARSER.parseFrom(data); }
  
  public static MGMTAPI$Volume parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) { return (MGMTAPI$Volume)PARSER.parseFrom(data, extensionRegistry); }
  
  /**
   * The stream overloads go through the GeneratedMessageV3 helpers with the same PARSER, treating
   * everything left in the stream as one message.
   */
  public static MGMTAPI$Volume parseFrom(InputStream input) { return (MGMTAPI$Volume)GeneratedMessageV3.parseWithIOException(PARSER, input); }
  
  public static MGMTAPI$Volume parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) { return (MGMTAPI$Volume)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry); }
  
  /**
   * Reads a varint length prefix first and parses only that many bytes, so several messages
   * written one after another can be read from one stream.
   */
  public static MGMTAPI$Volume parseDelimitedFrom(InputStream input) { return (MGMTAPI$Volume)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input); }
  
  public static MGMTAPI$Volume parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) { return (MGMTAPI$Volume)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry); }
  
  public static MGMTAPI$Volume parseFrom(CodedInputStream input) { return (MGMTAPI$Volume)GeneratedMessageV3.parseWithIOException(PARSER, input); }
  
  public static MGMTAPI$Volume parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) { return (MGMTAPI$Volume)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry); }
  
  public MGMTAPI$Volume$Builder newBuilderForType() { return newBuilder(); }
  
  /**
   * Starts from the default instance, which toBuilder turns into a blank builder.
   */
  public static MGMTAPI$Volume$Builder newBuilder() { return DEFAULT_INSTANCE.toBuilder(); }
  
  /**
   * Merges the prototype's fields into a blank builder, so the builder starts with the prototype's
   * content.
   */
  public static MGMTAPI$Volume$Builder newBuilder(MGMTAPI$Volume prototype) { return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype); }
  
  /**
   * The default instance gets a blank builder directly, which skips a merge that would copy
   * nothing; any other message is merged into a new builder.
   */
  public MGMTAPI$Volume$Builder toBuilder() { return (this == DEFAULT_INSTANCE) ? new MGMTAPI$Volume$Builder() : (new MGMTAPI$Volume$Builder()).mergeFrom(this); }
  
  protected MGMTAPI$Volume$Builder newBuilderForType(GeneratedMessageV3$BuilderParent parent) {
    MGMTAPI$Volume$Builder builder = new MGMTAPI$Volume$Builder(parent);
    return builder;
  }
  
  /**
   * Shared empty message returned by getDefaultInstance and checked by identity in toBuilder. It
   * is declared before PARSER, and building it uses only the private constructor.
   */
  private static final MGMTAPI$Volume DEFAULT_INSTANCE = new MGMTAPI$Volume();
  
  public static MGMTAPI$Volume getDefaultInstance() { return DEFAULT_INSTANCE; }
  
  /**
   * Single parser instance behind every parseFrom and parseDelimitedFrom overload, also returned
   * by parser and getParserForType.
   */
  public static final Parser<MGMTAPI$Volume> PARSER = (Parser<MGMTAPI$Volume>)new VolumeParser();
  
  public static Parser<MGMTAPI$Volume> parser() { return PARSER; }
  
  public Parser<MGMTAPI$Volume> getParserForType() { return PARSER; }
  
  public MGMTAPI$Volume getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
}
