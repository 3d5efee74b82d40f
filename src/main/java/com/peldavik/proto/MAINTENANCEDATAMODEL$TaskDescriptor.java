/*
 * Holds one maintenance task record as a protocol buffer message and converts it to and from the
 * wire format. Parsing happens in the stream constructor, which reads tags until end of input,
 * records which singular fields arrived in bitField0_, merges repeated occurrences of message
 * fields, and freezes the repeated lists when it finishes. Readers use the has and get accessors,
 * and message getters return default instances for unset fields. writeTo and getSerializedSize
 * walk the same fields in the same ascending field-number order and must agree byte for byte,
 * while equals and hashCode compare presence first and then values. Builders come from
 * DEFAULT_INSTANCE through newBuilder and toBuilder, and the static parseFrom methods hand their
 * input to PARSER.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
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
import com.google.protobuf.LazyStringList;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MAINTENANCEDATAMODEL$TaskDescriptor extends GeneratedMessageV3 implements MAINTENANCEDATAMODEL$TaskDescriptorOrBuilder {
   private static final long serialVersionUID = 0L;
   /**
    * Presence bits for the singular fields: 1 taskId, 2 taskType, 4 submissionTimeMs, 8 rebalance,
    * 16 scrub, 32 catchUp, 64 fstrim, 128 eraseSnapshot, 256 copyFiles, 512 releaseRollout, 1024
    * enforcePlacement, 2048 deleteFiles, 4096 convertFiles, 8192 taskPriority, 16384
    * minimumUpdateLogSequenceNumber. Repeated fields have no bit, and an empty list counts as
    * absent. Bits follow declaration order, not field number, so a new field needs a free bit used
    * the same way in the parser, its has-method, writeTo, getSerializedSize, equals and hashCode.
    */
   int bitField0_;
   /**
    * The field-number constants match the tags in the parsing constructor, where a tag is the
    * field number shifted left three bits plus the wire type; for example field 1 with
    * length-delimited type 2 gives 1 << 3 | 2 = 10.
    */
   public static final int TASK_ID_FIELD_NUMBER = 1;
   /**
    * Holds either a String or the raw ByteString read off the wire; getTaskId and getTaskIdBytes
    * swap between the two forms and cache the result, and volatile makes the swapped reference
    * visible to other threads.
    */
   volatile Object taskId_;
   public static final int TASK_TYPE_FIELD_NUMBER = 3;
   /**
    * Stores the raw enum number rather than the enum object; getTaskType maps it and falls back to
    * a constant when the number has none. The default constructor starts it at 1.
    */
   int taskType_;
   public static final int SUBMISSION_TIME_MS_FIELD_NUMBER = 4;
   long submissionTimeMs_;
   public static final int REBALANCE_SETTINGS_FIELD_NUMBER = 5;
   MAINTENANCEDATAMODEL$RebalanceSettings rebalanceSettings_;
   public static final int SCRUB_SETTINGS_FIELD_NUMBER = 12;
   MAINTENANCEDATAMODEL$ScrubSettings scrubSettings_;
   public static final int CATCH_UP_SETTINGS_FIELD_NUMBER = 13;
   MAINTENANCEDATAMODEL$CatchUpSettings catchUpSettings_;
   public static final int FSTRIM_SETTINGS_FIELD_NUMBER = 14;
   MAINTENANCEDATAMODEL$FstrimSettings fstrimSettings_;
   public static final int MAKE_DEVICE_SETTINGS_FIELD_NUMBER = 15;
   /**
    * Raw List of MakeDeviceSettings messages; empty by default, and after parsing either that
    * shared empty list or an unmodifiable list.
    */
   List makeDeviceSettings_;
   public static final int ERASE_SNAPSHOT_SETTINGS_FIELD_NUMBER = 17;
   MAINTENANCEDATAMODEL$EraseSnapshotSettings eraseSnapshotSettings_;
   public static final int COPY_FILES_SETTINGS_FIELD_NUMBER = 18;
   MAINTENANCEDATAMODEL$CopyFilesSettings copyFilesSettings_;
   public static final int RELEASE_ROLLOUT_SETTINGS_FIELD_NUMBER = 19;
   MAINTENANCEDATAMODEL$ReleaseRolloutSettings releaseRolloutSettings_;
   public static final int ENFORCE_PLACEMENT_SETTINGS_FIELD_NUMBER = 20;
   MAINTENANCEDATAMODEL$EnforcePlacementSettings enforcePlacementSettings_;
   public static final int DELETE_FILES_SETTINGS_FIELD_NUMBER = 23;
   MAINTENANCEDATAMODEL$DeleteFilesSettings deleteFilesSettings_;
   public static final int CONVERT_FILES_SETTINGS_FIELD_NUMBER = 24;
   MAINTENANCEDATAMODEL$ConvertFilesSettings convertFilesSettings_;
   public static final int RESTRICT_TO_DEVICES_FIELD_NUMBER = 6;
   /**
    * Device numbers as primitive longs; the parser accepts them both packed and one per tag, and
    * writeTo emits one tag per value.
    */
   Internal.LongList restrictToDevices_;
   public static final int RESTRICT_TO_VOLUMES_FIELD_NUMBER = 8;
   /**
    * Lazy string list: an entry may stay as bytes until it is read as a String, and getRaw returns
    * the stored form so writing does not force decoding.
    */
   LazyStringList restrictToVolumes_;
   public static final int SUB_TASK_ID_FIELD_NUMBER = 11;
   /**
    * Same lazy storage as restrictToVolumes_, filled from tag 90 (field 11).
    */
   LazyStringList subTaskId_;
   public static final int TASK_PRIORITY_FIELD_NUMBER = 21;
   int taskPriority_;
   public static final int MINIMUM_UPDATE_LOG_SEQUENCE_NUMBER_FIELD_NUMBER = 22;
   /**
    * Null until set; like the settings fields above, its getters substitute the default instance
    * so callers never see null.
    */
   DIRTYPES$DatabaseSequenceNumber minimumUpdateLogSequenceNumber_;

   /**
    * The base class constructor takes the builder's unknown fields; this constructor assigns none
    * of the message fields itself.
    */
   MAINTENANCEDATAMODEL$TaskDescriptor(com.google.protobuf.GeneratedMessageV3.Builder builder) {
      super(builder);
   }

   /**
    * Sets the starting values of an empty message: an empty task id, task type number 1, and
    * shared empty lists, so list getters never return null. Other fields keep Java defaults of
    * zero or null, and bitField0_ starts at 0, so every has-method reports false.
    */
   private MAINTENANCEDATAMODEL$TaskDescriptor() {
      this.taskId_ = "";
      this.taskType_ = 1;
      this.makeDeviceSettings_ = Collections.emptyList();
      this.restrictToDevices_ = emptyLongList();
      this.restrictToVolumes_ = LazyStringArrayList.EMPTY;
      this.subTaskId_ = LazyStringArrayList.EMPTY;
   }

   /**
    * Supplies a fresh empty instance to the library's reflection machinery; the parameter is
    * unused.
    */
   protected Object newInstance(UnusedPrivateParameter unused) {
      return new MAINTENANCEDATAMODEL$TaskDescriptor();
   }

   /**
    * Exposes fields that were read but not recognized, including task type numbers with no enum
    * constant, so writeTo and equals can include them.
    */
   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   /**
    * Parses one message from the stream: each loop iteration reads one tag and dispatches on it. A
    * null registry is rejected before any byte is read.
    */
   MAINTENANCEDATAMODEL$TaskDescriptor(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      this();
      if (extensionRegistry == null) {
         throw new NullPointerException();
      } else {
         // Tracks, for this parse only, which repeated fields already have their own mutable list:
         // 128 makeDeviceSettings, 16384 restrictToDevices, 32768 restrictToVolumes, 65536
         // subTaskId. These bits are unrelated to the same numbers in bitField0_.
         int mutable_bitField0_ = 0;
         // Collects unrecognized fields; the finally block builds it into this.unknownFields even
         // when parsing fails.
         UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

         try {
            boolean done = false;

            while(!done) {
               int tag = input.readTag();
               switch(tag) {
               // readTag returns 0 at the end of input or of the current length limit, which ends
               // the loop.
               case 0:
                  done = true;
                  break;
               // Tag 10 is field 1, length-delimited. The bytes are stored undecoded and getTaskId
               // decodes them on first read; a second occurrence overwrites the first.
               case 10: {
                  ByteString bs = input.readBytes();
                  this.bitField0_ |= 1;
                  this.taskId_ = bs;
                  break;
               }
               // Tag 24 is field 3 as a varint (3 << 3 = 24). A number with no TaskType constant
               // is not stored in taskType_: it goes into unknownFields under field 3 and bit 2
               // stays clear, so hasTaskType reports false while writeTo still emits the number.
               case 24:
                  int rawValue = input.readEnum();
                  MAINTENANCEDATAMODEL$TaskType value = MAINTENANCEDATAMODEL$TaskType.valueOf(rawValue);
                  if (value == null) {
                     unknownFields.mergeVarintField(3, rawValue);
                  } else {
                     this.bitField0_ |= 2;
                     this.taskType_ = rawValue;
                  }
                  break;
               // Tag 32 is field 4 as a varint; when the field repeats, the last value read wins.
               case 32:
                  this.bitField0_ |= 4;
                  this.submissionTimeMs_ = input.readInt64();
                  break;
               // Tag 42 is field 5. If the field already appeared, the new occurrence is merged
               // into the earlier one through a builder instead of replacing it. Every singular
               // message field below uses the same pattern with its own presence bit.
               case 42: {
                  MAINTENANCEDATAMODEL$RebalanceSettings$Builder subBuilder = null;
                  // The presence bit must be checked before readMessage overwrites the field,
                  // because after that the earlier value would be lost.
                  if ((this.bitField0_ & 8) != 0) {
                     subBuilder = this.rebalanceSettings_.toBuilder();
                  }

                  this.rebalanceSettings_ = (MAINTENANCEDATAMODEL$RebalanceSettings)input.readMessage(MAINTENANCEDATAMODEL$RebalanceSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.rebalanceSettings_);
                     this.rebalanceSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 8;
                  break;
               }
               // Tag 48 is field 6 sent one value per tag. On first use the shared empty list from
               // the default constructor is replaced by a fresh one, so the shared list is never
               // changed.
               case 48:
                  if ((mutable_bitField0_ & 16384) == 0) {
                     this.restrictToDevices_ = newLongList();
                     mutable_bitField0_ |= 16384;
                  }

                  this.restrictToDevices_.addLong(input.readInt64());
                  break;
               // Tag 50 is the packed form of field 6: a byte length followed by back-to-back
               // varints. pushLimit confines reads to that length, so a length of 3 holding the
               // values 1, 2 and 3 adds three longs. An empty packed run allocates no list.
               case 50:
                  int length = input.readRawVarint32();
                  int oldLimit = input.pushLimit(length);
                  if ((mutable_bitField0_ & 16384) == 0 && input.getBytesUntilLimit() > 0) {
                     this.restrictToDevices_ = newLongList();
                     mutable_bitField0_ |= 16384;
                  }

                  while(input.getBytesUntilLimit() > 0) {
                     this.restrictToDevices_.addLong(input.readInt64());
                  }

                  // Restores the outer limit so the next tag is read from beyond the packed run.
                  input.popLimit(oldLimit);
                  break;
               // Tag 66 is field 8; each occurrence appends one entry as raw bytes, decoded later
               // on read.
               case 66: {
                  ByteString bs = input.readBytes();
                  if ((mutable_bitField0_ & 32768) == 0) {
                     this.restrictToVolumes_ = new LazyStringArrayList();
                     mutable_bitField0_ |= 32768;
                  }

                  this.restrictToVolumes_.add(bs);
                  break;
               }
               // Tag 90 is field 11, handled the same way as field 8.
               case 90: {
                  ByteString bs = input.readBytes();
                  if ((mutable_bitField0_ & 65536) == 0) {
                     this.subTaskId_ = new LazyStringArrayList();
                     mutable_bitField0_ |= 65536;
                  }

                  this.subTaskId_.add(bs);
                  break;
               }
               // Tag 98 is field 12, merged like field 5, with presence bit 16.
               case 98: {
                  MAINTENANCEDATAMODEL$ScrubSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 16) != 0) {
                     subBuilder = this.scrubSettings_.toBuilder();
                  }

                  this.scrubSettings_ = (MAINTENANCEDATAMODEL$ScrubSettings)input.readMessage(MAINTENANCEDATAMODEL$ScrubSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.scrubSettings_);
                     this.scrubSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 16;
                  break;
               }
               // Tag 106 is field 13, with presence bit 32.
               case 106: {
                  MAINTENANCEDATAMODEL$CatchUpSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 32) != 0) {
                     subBuilder = this.catchUpSettings_.toBuilder();
                  }

                  this.catchUpSettings_ = (MAINTENANCEDATAMODEL$CatchUpSettings)input.readMessage(MAINTENANCEDATAMODEL$CatchUpSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.catchUpSettings_);
                     this.catchUpSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 32;
                  break;
               }
               // Tag 114 is field 14, with presence bit 64.
               case 114: {
                  MAINTENANCEDATAMODEL$FstrimSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 64) != 0) {
                     subBuilder = this.fstrimSettings_.toBuilder();
                  }

                  this.fstrimSettings_ = (MAINTENANCEDATAMODEL$FstrimSettings)input.readMessage(MAINTENANCEDATAMODEL$FstrimSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.fstrimSettings_);
                     this.fstrimSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 64;
                  break;
               }
               // Tag 122 is field 15, a repeated message: each occurrence is parsed on its own and
               // appended in order, with no merging.
               case 122: {
                  if ((mutable_bitField0_ & 128) == 0) {
                     this.makeDeviceSettings_ = new ArrayList();
                     mutable_bitField0_ |= 128;
                  }

                  MAINTENANCEDATAMODEL$MakeDeviceSettings message = (MAINTENANCEDATAMODEL$MakeDeviceSettings)input.readMessage(MAINTENANCEDATAMODEL$MakeDeviceSettings.PARSER, extensionRegistry);
                  this.makeDeviceSettings_.add(message);
                  break;
               }
               // Tag 138 is field 17 (17 << 3 | 2 = 138), with presence bit 128.
               case 138: {
                  MAINTENANCEDATAMODEL$EraseSnapshotSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 128) != 0) {
                     subBuilder = this.eraseSnapshotSettings_.toBuilder();
                  }

                  this.eraseSnapshotSettings_ = (MAINTENANCEDATAMODEL$EraseSnapshotSettings)input.readMessage(MAINTENANCEDATAMODEL$EraseSnapshotSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.eraseSnapshotSettings_);
                     this.eraseSnapshotSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 128;
                  break;
               }
               // Tag 146 is field 18, with presence bit 256.
               case 146: {
                  MAINTENANCEDATAMODEL$CopyFilesSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 256) != 0) {
                     subBuilder = this.copyFilesSettings_.toBuilder();
                  }

                  this.copyFilesSettings_ = (MAINTENANCEDATAMODEL$CopyFilesSettings)input.readMessage(MAINTENANCEDATAMODEL$CopyFilesSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.copyFilesSettings_);
                     this.copyFilesSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 256;
                  break;
               }
               // Tag 154 is field 19, with presence bit 512.
               case 154: {
                  MAINTENANCEDATAMODEL$ReleaseRolloutSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 512) != 0) {
                     subBuilder = this.releaseRolloutSettings_.toBuilder();
                  }

                  this.releaseRolloutSettings_ = (MAINTENANCEDATAMODEL$ReleaseRolloutSettings)input.readMessage(MAINTENANCEDATAMODEL$ReleaseRolloutSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.releaseRolloutSettings_);
                     this.releaseRolloutSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 512;
                  break;
               }
               // Tag 162 is field 20, with presence bit 1024.
               case 162: {
                  MAINTENANCEDATAMODEL$EnforcePlacementSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 1024) != 0) {
                     subBuilder = this.enforcePlacementSettings_.toBuilder();
                  }

                  this.enforcePlacementSettings_ = (MAINTENANCEDATAMODEL$EnforcePlacementSettings)input.readMessage(MAINTENANCEDATAMODEL$EnforcePlacementSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.enforcePlacementSettings_);
                     this.enforcePlacementSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 1024;
                  break;
               }
               // Tag 168 is field 21 as a varint (21 << 3 = 168); readInt32 keeps negative
               // priorities, which take ten bytes on the wire.
               case 168:
                  this.bitField0_ |= 8192;
                  this.taskPriority_ = input.readInt32();
                  break;
               // Tag 178 is field 22, a message type from another model, with presence bit 16384.
               case 178: {
                  DIRTYPES$DatabaseSequenceNumber$Builder subBuilder = null;
                  if ((this.bitField0_ & 16384) != 0) {
                     subBuilder = this.minimumUpdateLogSequenceNumber_.toBuilder();
                  }

                  this.minimumUpdateLogSequenceNumber_ = (DIRTYPES$DatabaseSequenceNumber)input.readMessage(DIRTYPES$DatabaseSequenceNumber.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.minimumUpdateLogSequenceNumber_);
                     this.minimumUpdateLogSequenceNumber_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 16384;
                  break;
               }
               // Tag 186 is field 23, with presence bit 2048, which is lower than the bits of
               // fields 21 and 22 because bits follow declaration order.
               case 186: {
                  MAINTENANCEDATAMODEL$DeleteFilesSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 2048) != 0) {
                     subBuilder = this.deleteFilesSettings_.toBuilder();
                  }

                  this.deleteFilesSettings_ = (MAINTENANCEDATAMODEL$DeleteFilesSettings)input.readMessage(MAINTENANCEDATAMODEL$DeleteFilesSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.deleteFilesSettings_);
                     this.deleteFilesSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 2048;
                  break;
               }
               // Tag 194 is field 24, with presence bit 4096.
               case 194: {
                  MAINTENANCEDATAMODEL$ConvertFilesSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 4096) != 0) {
                     subBuilder = this.convertFilesSettings_.toBuilder();
                  }

                  this.convertFilesSettings_ = (MAINTENANCEDATAMODEL$ConvertFilesSettings)input.readMessage(MAINTENANCEDATAMODEL$ConvertFilesSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.convertFilesSettings_);
                     this.convertFilesSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 4096;
                  break;
               }
               // Any other tag lands here and is kept in unknownFields. That covers field numbers
               // 2, 7, 9, 10 and 16, numbers above 24, and known fields sent with an unexpected
               // wire type. parseUnknownField returns false on an end-group tag, which stops the
               // loop.
               default:
                  if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                     done = true;
                  }
               }
            }
         } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the exception so callers can inspect what was
            // read; the finally block still freezes its lists before the exception leaves.
            throw e.setUnfinishedMessage(this);
         } catch (IOException e) {
            // Other stream failures are wrapped the same way, so they surface as
            // InvalidProtocolBufferException with the partial message attached.
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
         } finally {
            // Only lists this parse allocated are frozen; fields that were never read still hold
            // the shared empty lists, which are left as they are.
            if ((mutable_bitField0_ & 16384) != 0) {
               this.restrictToDevices_.makeImmutable();
            }

            if ((mutable_bitField0_ & 32768) != 0) {
               this.restrictToVolumes_ = this.restrictToVolumes_.getUnmodifiableView();
            }

            if ((mutable_bitField0_ & 65536) != 0) {
               this.subTaskId_ = this.subTaskId_.getUnmodifiableView();
            }

            if ((mutable_bitField0_ & 128) != 0) {
               this.makeDeviceSettings_ = Collections.unmodifiableList(this.makeDeviceSettings_);
            }

            // Runs on both success and failure, so the message never keeps a live builder for its
            // unknown fields.
            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
         }

      }
   }

   /**
    * Returns the schema descriptor held by the outer MAINTENANCEDATAMODEL class; hashCode mixes
    * its hash in first.
    */
   public static final Descriptor getDescriptor() {
      return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_TaskDescriptor_descriptor;
   }

   /**
    * Maps descriptor fields to the accessors of this class and its builder for reflective access;
    * the table finishes its setup on first call.
    */
   protected FieldAccessorTable internalGetFieldAccessorTable() {
      return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_TaskDescriptor_fieldAccessorTable.ensureFieldAccessorsInitialized(MAINTENANCEDATAMODEL$TaskDescriptor.class, MAINTENANCEDATAMODEL$TaskDescriptor$Builder.class);
   }

   /**
    * Presence comes from bitField0_, not from the value, so an empty task id read from the wire
    * still reports true.
    */
   public boolean hasTaskId() {
      return (this.bitField0_ & 1) != 0;
   }

   /**
    * Returns the cached String if there is one; otherwise it decodes the stored bytes as UTF-8.
    * The String replaces the bytes only when they are valid UTF-8, so invalid input is decoded
    * again on every call and getTaskIdBytes still returns the original bytes.
    */
   public String getTaskId() {
      Object ref = this.taskId_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.taskId_ = s;
         }

         return s;
      }
   }

   /**
    * Works the other way round: a String is encoded once and the bytes replace it, so alternating
    * calls to the two getters convert back and forth.
    */
   public ByteString getTaskIdBytes() {
      Object ref = this.taskId_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.taskId_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasTaskType() {
      return (this.bitField0_ & 2) != 0;
   }

   /**
    * Maps the stored number to its constant, and a number with no constant yields
    * CLEANUP_DATA_DEVICE. When the field is unset, the default number 1 is mapped.
    */
   public MAINTENANCEDATAMODEL$TaskType getTaskType() {
      MAINTENANCEDATAMODEL$TaskType result = MAINTENANCEDATAMODEL$TaskType.valueOf(this.taskType_);
      return result == null ? MAINTENANCEDATAMODEL$TaskType.CLEANUP_DATA_DEVICE : result;
   }

   public boolean hasSubmissionTimeMs() {
      return (this.bitField0_ & 4) != 0;
   }

   /**
    * Returns 0 when unset; use hasSubmissionTimeMs to tell an unset field from an explicit 0.
    */
   public long getSubmissionTimeMs() {
      return this.submissionTimeMs_;
   }

   public boolean hasRebalanceSettings() {
      return (this.bitField0_ & 8) != 0;
   }

   /**
    * Never returns null: an unset field yields the shared default instance, so use
    * hasRebalanceSettings to tell absence from an empty message. Every singular message getter
    * below follows this rule.
    */
   public MAINTENANCEDATAMODEL$RebalanceSettings getRebalanceSettings() {
      return this.rebalanceSettings_ == null ? MAINTENANCEDATAMODEL$RebalanceSettings.getDefaultInstance() : this.rebalanceSettings_;
   }

   /**
    * Returns the same object as getRebalanceSettings; the message itself serves as its read-only
    * view.
    */
   public MAINTENANCEDATAMODEL$RebalanceSettingsOrBuilder getRebalanceSettingsOrBuilder() {
      return this.rebalanceSettings_ == null ? MAINTENANCEDATAMODEL$RebalanceSettings.getDefaultInstance() : this.rebalanceSettings_;
   }

   public boolean hasScrubSettings() {
      return (this.bitField0_ & 16) != 0;
   }

   public MAINTENANCEDATAMODEL$ScrubSettings getScrubSettings() {
      return this.scrubSettings_ == null ? MAINTENANCEDATAMODEL$ScrubSettings.getDefaultInstance() : this.scrubSettings_;
   }

   public MAINTENANCEDATAMODEL$ScrubSettingsOrBuilder getScrubSettingsOrBuilder() {
      return this.scrubSettings_ == null ? MAINTENANCEDATAMODEL$ScrubSettings.getDefaultInstance() : this.scrubSettings_;
   }

   public boolean hasCatchUpSettings() {
      return (this.bitField0_ & 32) != 0;
   }

   public MAINTENANCEDATAMODEL$CatchUpSettings getCatchUpSettings() {
      return this.catchUpSettings_ == null ? MAINTENANCEDATAMODEL$CatchUpSettings.getDefaultInstance() : this.catchUpSettings_;
   }

   public MAINTENANCEDATAMODEL$CatchUpSettingsOrBuilder getCatchUpSettingsOrBuilder() {
      return this.catchUpSettings_ == null ? MAINTENANCEDATAMODEL$CatchUpSettings.getDefaultInstance() : this.catchUpSettings_;
   }

   public boolean hasFstrimSettings() {
      return (this.bitField0_ & 64) != 0;
   }

   public MAINTENANCEDATAMODEL$FstrimSettings getFstrimSettings() {
      return this.fstrimSettings_ == null ? MAINTENANCEDATAMODEL$FstrimSettings.getDefaultInstance() : this.fstrimSettings_;
   }

   public MAINTENANCEDATAMODEL$FstrimSettingsOrBuilder getFstrimSettingsOrBuilder() {
      return this.fstrimSettings_ == null ? MAINTENANCEDATAMODEL$FstrimSettings.getDefaultInstance() : this.fstrimSettings_;
   }

   /**
    * After parsing this is either an unmodifiable list or the shared empty list, so callers cannot
    * append to it.
    */
   public List getMakeDeviceSettingsList() {
      return this.makeDeviceSettings_;
   }

   public List getMakeDeviceSettingsOrBuilderList() {
      return this.makeDeviceSettings_;
   }

   public int getMakeDeviceSettingsCount() {
      return this.makeDeviceSettings_.size();
   }

   /**
    * An index outside 0 to count minus one throws IndexOutOfBoundsException, as List.get does.
    */
   public MAINTENANCEDATAMODEL$MakeDeviceSettings getMakeDeviceSettings(int index) {
      return (MAINTENANCEDATAMODEL$MakeDeviceSettings)this.makeDeviceSettings_.get(index);
   }

   public MAINTENANCEDATAMODEL$MakeDeviceSettingsOrBuilder getMakeDeviceSettingsOrBuilder(int index) {
      return (MAINTENANCEDATAMODEL$MakeDeviceSettingsOrBuilder)this.makeDeviceSettings_.get(index);
   }

   public boolean hasEraseSnapshotSettings() {
      return (this.bitField0_ & 128) != 0;
   }

   public MAINTENANCEDATAMODEL$EraseSnapshotSettings getEraseSnapshotSettings() {
      return this.eraseSnapshotSettings_ == null ? MAINTENANCEDATAMODEL$EraseSnapshotSettings.getDefaultInstance() : this.eraseSnapshotSettings_;
   }

   public MAINTENANCEDATAMODEL$EraseSnapshotSettingsOrBuilder getEraseSnapshotSettingsOrBuilder() {
      return this.eraseSnapshotSettings_ == null ? MAINTENANCEDATAMODEL$EraseSnapshotSettings.getDefaultInstance() : this.eraseSnapshotSettings_;
   }

   public boolean hasCopyFilesSettings() {
      return (this.bitField0_ & 256) != 0;
   }

   public MAINTENANCEDATAMODEL$CopyFilesSettings getCopyFilesSettings() {
      return this.copyFilesSettings_ == null ? MAINTENANCEDATAMODEL$CopyFilesSettings.getDefaultInstance() : this.copyFilesSettings_;
   }

   public MAINTENANCEDATAMODEL$CopyFilesSettingsOrBuilder getCopyFilesSettingsOrBuilder() {
      return this.copyFilesSettings_ == null ? MAINTENANCEDATAMODEL$CopyFilesSettings.getDefaultInstance() : this.copyFilesSettings_;
   }

   public boolean hasReleaseRolloutSettings() {
      return (this.bitField0_ & 512) != 0;
   }

   public MAINTENANCEDATAMODEL$ReleaseRolloutSettings getReleaseRolloutSettings() {
      return this.releaseRolloutSettings_ == null ? MAINTENANCEDATAMODEL$ReleaseRolloutSettings.getDefaultInstance() : this.releaseRolloutSettings_;
   }

   public MAINTENANCEDATAMODEL$ReleaseRolloutSettingsOrBuilder getReleaseRolloutSettingsOrBuilder() {
      return this.releaseRolloutSettings_ == null ? MAINTENANCEDATAMODEL$ReleaseRolloutSettings.getDefaultInstance() : this.releaseRolloutSettings_;
   }

   public boolean hasEnforcePlacementSettings() {
      return (this.bitField0_ & 1024) != 0;
   }

   public MAINTENANCEDATAMODEL$EnforcePlacementSettings getEnforcePlacementSettings() {
      return this.enforcePlacementSettings_ == null ? MAINTENANCEDATAMODEL$EnforcePlacementSettings.getDefaultInstance() : this.enforcePlacementSettings_;
   }

   public MAINTENANCEDATAMODEL$EnforcePlacementSettingsOrBuilder getEnforcePlacementSettingsOrBuilder() {
      return this.enforcePlacementSettings_ == null ? MAINTENANCEDATAMODEL$EnforcePlacementSettings.getDefaultInstance() : this.enforcePlacementSettings_;
   }

   public boolean hasDeleteFilesSettings() {
      return (this.bitField0_ & 2048) != 0;
   }

   public MAINTENANCEDATAMODEL$DeleteFilesSettings getDeleteFilesSettings() {
      return this.deleteFilesSettings_ == null ? MAINTENANCEDATAMODEL$DeleteFilesSettings.getDefaultInstance() : this.deleteFilesSettings_;
   }

   public MAINTENANCEDATAMODEL$DeleteFilesSettingsOrBuilder getDeleteFilesSettingsOrBuilder() {
      return this.deleteFilesSettings_ == null ? MAINTENANCEDATAMODEL$DeleteFilesSettings.getDefaultInstance() : this.deleteFilesSettings_;
   }

   public boolean hasConvertFilesSettings() {
      return (this.bitField0_ & 4096) != 0;
   }

   public MAINTENANCEDATAMODEL$ConvertFilesSettings getConvertFilesSettings() {
      return this.convertFilesSettings_ == null ? MAINTENANCEDATAMODEL$ConvertFilesSettings.getDefaultInstance() : this.convertFilesSettings_;
   }

   public MAINTENANCEDATAMODEL$ConvertFilesSettingsOrBuilder getConvertFilesSettingsOrBuilder() {
      return this.convertFilesSettings_ == null ? MAINTENANCEDATAMODEL$ConvertFilesSettings.getDefaultInstance() : this.convertFilesSettings_;
   }

   /**
    * Returns the LongList itself, which boxes each value when read through the List interface;
    * getRestrictToDevices(int) reads the primitive directly.
    */
   public List getRestrictToDevicesList() {
      return this.restrictToDevices_;
   }

   public int getRestrictToDevicesCount() {
      return this.restrictToDevices_.size();
   }

   public long getRestrictToDevices(int index) {
      return this.restrictToDevices_.getLong(index);
   }

   public ProtocolStringList getRestrictToVolumesList() {
      return this.restrictToVolumes_;
   }

   public int getRestrictToVolumesCount() {
      return this.restrictToVolumes_.size();
   }

   /**
    * The cast relies on LazyStringList.get returning a String, which decodes a stored byte entry
    * on demand.
    */
   public String getRestrictToVolumes(int index) {
      return (String)this.restrictToVolumes_.get(index);
   }

   /**
    * Returns the entry as bytes, encoding it first if it is held as a String.
    */
   public ByteString getRestrictToVolumesBytes(int index) {
      return this.restrictToVolumes_.getByteString(index);
   }

   public ProtocolStringList getSubTaskIdList() {
      return this.subTaskId_;
   }

   public int getSubTaskIdCount() {
      return this.subTaskId_.size();
   }

   /**
    * Reads one entry of field 11 by index, decoded the same way as restrict-to-volumes entries.
    */
   public String getSubTaskId(int index) {
      return (String)this.subTaskId_.get(index);
   }

   public ByteString getSubTaskIdBytes(int index) {
      return this.subTaskId_.getByteString(index);
   }

   public boolean hasTaskPriority() {
      return (this.bitField0_ & 8192) != 0;
   }

   /**
    * Returns 0 when unset; presence is bit 8192 in bitField0_.
    */
   public int getTaskPriority() {
      return this.taskPriority_;
   }

   public boolean hasMinimumUpdateLogSequenceNumber() {
      return (this.bitField0_ & 16384) != 0;
   }

   /**
    * Follows the same null-to-default rule as the settings getters, for a sequence-number message
    * from another model.
    */
   public DIRTYPES$DatabaseSequenceNumber getMinimumUpdateLogSequenceNumber() {
      return this.minimumUpdateLogSequenceNumber_ == null ? DIRTYPES$DatabaseSequenceNumber.getDefaultInstance() : this.minimumUpdateLogSequenceNumber_;
   }

   public DIRTYPES$DatabaseSequenceNumberOrBuilder getMinimumUpdateLogSequenceNumberOrBuilder() {
      return this.minimumUpdateLogSequenceNumber_ == null ? DIRTYPES$DatabaseSequenceNumber.getDefaultInstance() : this.minimumUpdateLogSequenceNumber_;
   }

   /**
    * Memo for isInitialized: -1 means not yet checked, 1 means initialized, 0 means not.
    */
   private byte memoizedIsInitialized = -1;

   /**
    * No required fields are checked here, so the first call stores 1 and later calls return that
    * value.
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
    * Writes the set singular fields by their presence bits and the repeated fields once per
    * element, in ascending field-number order, then the preserved unknown fields.
    * restrictToDevices_ is written one tag per value, not packed. The bytes written must equal
    * getSerializedSize, which length-prefixed output relies on.
    */
   public void writeTo(CodedOutputStream output) throws IOException {
      if ((this.bitField0_ & 1) != 0) {
         // writeString accepts either form of taskId_, so the field does not need decoding to be
         // written.
         GeneratedMessageV3.writeString(output, 1, this.taskId_);
      }

      if ((this.bitField0_ & 2) != 0) {
         output.writeEnum(3, this.taskType_);
      }

      if ((this.bitField0_ & 4) != 0) {
         output.writeInt64(4, this.submissionTimeMs_);
      }

      if ((this.bitField0_ & 8) != 0) {
         output.writeMessage(5, this.getRebalanceSettings());
      }

      for(int i = 0; i < this.restrictToDevices_.size(); ++i) {
         output.writeInt64(6, this.restrictToDevices_.getLong(i));
      }

      for(int i = 0; i < this.restrictToVolumes_.size(); ++i) {
         GeneratedMessageV3.writeString(output, 8, this.restrictToVolumes_.getRaw(i));
      }

      for(int i = 0; i < this.subTaskId_.size(); ++i) {
         GeneratedMessageV3.writeString(output, 11, this.subTaskId_.getRaw(i));
      }

      if ((this.bitField0_ & 16) != 0) {
         output.writeMessage(12, this.getScrubSettings());
      }

      if ((this.bitField0_ & 32) != 0) {
         output.writeMessage(13, this.getCatchUpSettings());
      }

      if ((this.bitField0_ & 64) != 0) {
         output.writeMessage(14, this.getFstrimSettings());
      }

      // Each element is written as its own field-15 entry, keeping list order.
      for(int i = 0; i < this.makeDeviceSettings_.size(); ++i) {
         output.writeMessage(15, (MessageLite)this.makeDeviceSettings_.get(i));
      }

      if ((this.bitField0_ & 128) != 0) {
         output.writeMessage(17, this.getEraseSnapshotSettings());
      }

      if ((this.bitField0_ & 256) != 0) {
         output.writeMessage(18, this.getCopyFilesSettings());
      }

      if ((this.bitField0_ & 512) != 0) {
         output.writeMessage(19, this.getReleaseRolloutSettings());
      }

      if ((this.bitField0_ & 1024) != 0) {
         output.writeMessage(20, this.getEnforcePlacementSettings());
      }

      if ((this.bitField0_ & 8192) != 0) {
         output.writeInt32(21, this.taskPriority_);
      }

      if ((this.bitField0_ & 16384) != 0) {
         output.writeMessage(22, this.getMinimumUpdateLogSequenceNumber());
      }

      if ((this.bitField0_ & 2048) != 0) {
         output.writeMessage(23, this.getDeleteFilesSettings());
      }

      if ((this.bitField0_ & 4096) != 0) {
         output.writeMessage(24, this.getConvertFilesSettings());
      }

      // Unknown fields, including unrecognized task type numbers, are written last.
      this.unknownFields.writeTo(output);
   }

   /**
    * Computes the exact byte count writeTo will produce and caches it in memoizedSize, where -1
    * means not yet computed.
    */
   public int getSerializedSize() {
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         if ((this.bitField0_ & 1) != 0) {
            size += GeneratedMessageV3.computeStringSize(1, this.taskId_);
         }

         if ((this.bitField0_ & 2) != 0) {
            size += CodedOutputStream.computeEnumSize(3, this.taskType_);
         }

         if ((this.bitField0_ & 4) != 0) {
            size += CodedOutputStream.computeInt64Size(4, this.submissionTimeMs_);
         }

         if ((this.bitField0_ & 8) != 0) {
            size += CodedOutputStream.computeMessageSize(5, this.getRebalanceSettings());
         }

         // Repeated scalar and string fields add their value bytes, then one tag byte per element,
         // because tags 48, 66 and 90 each fit in one varint byte. For restrictToDevices [5, 300]
         // the values take 1 and 2 bytes: 3 plus 2 tag bytes gives 5.
         int dataSize = 0;

         for(int i = 0; i < this.restrictToDevices_.size(); ++i) {
            dataSize += CodedOutputStream.computeInt64SizeNoTag(this.restrictToDevices_.getLong(i));
         }

         size += dataSize;
         size += 1 * this.getRestrictToDevicesList().size();
         dataSize = 0;

         for(int i = 0; i < this.restrictToVolumes_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.restrictToVolumes_.getRaw(i));
         }

         size += dataSize;
         size += 1 * this.getRestrictToVolumesList().size();
         dataSize = 0;

         for(int i = 0; i < this.subTaskId_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.subTaskId_.getRaw(i));
         }

         size += dataSize;
         size += 1 * this.getSubTaskIdList().size();
         if ((this.bitField0_ & 16) != 0) {
            size += CodedOutputStream.computeMessageSize(12, this.getScrubSettings());
         }

         if ((this.bitField0_ & 32) != 0) {
            size += CodedOutputStream.computeMessageSize(13, this.getCatchUpSettings());
         }

         if ((this.bitField0_ & 64) != 0) {
            size += CodedOutputStream.computeMessageSize(14, this.getFstrimSettings());
         }

         // Each message size counts its tag, its length prefix and its nested body.
         for(int i = 0; i < this.makeDeviceSettings_.size(); ++i) {
            size += CodedOutputStream.computeMessageSize(15, (MessageLite)this.makeDeviceSettings_.get(i));
         }

         if ((this.bitField0_ & 128) != 0) {
            size += CodedOutputStream.computeMessageSize(17, this.getEraseSnapshotSettings());
         }

         if ((this.bitField0_ & 256) != 0) {
            size += CodedOutputStream.computeMessageSize(18, this.getCopyFilesSettings());
         }

         if ((this.bitField0_ & 512) != 0) {
            size += CodedOutputStream.computeMessageSize(19, this.getReleaseRolloutSettings());
         }

         if ((this.bitField0_ & 1024) != 0) {
            size += CodedOutputStream.computeMessageSize(20, this.getEnforcePlacementSettings());
         }

         if ((this.bitField0_ & 8192) != 0) {
            size += CodedOutputStream.computeInt32Size(21, this.taskPriority_);
         }

         if ((this.bitField0_ & 16384) != 0) {
            size += CodedOutputStream.computeMessageSize(22, this.getMinimumUpdateLogSequenceNumber());
         }

         if ((this.bitField0_ & 2048) != 0) {
            size += CodedOutputStream.computeMessageSize(23, this.getDeleteFilesSettings());
         }

         if ((this.bitField0_ & 4096) != 0) {
            size += CodedOutputStream.computeMessageSize(24, this.getConvertFilesSettings());
         }

         // Adds the preserved unknown fields so the total matches what writeTo emits.
         size += this.unknownFields.getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Compares field by field: for each singular field presence must match, and when it is present
    * the values must match too. Repeated fields compare as whole lists in order, and unknown
    * fields are compared last. Objects of any other type go to the base class comparison.
    */
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof MAINTENANCEDATAMODEL$TaskDescriptor)) {
         return super.equals(obj);
      } else {
         MAINTENANCEDATAMODEL$TaskDescriptor other = (MAINTENANCEDATAMODEL$TaskDescriptor)obj;
         if (this.hasTaskId() != other.hasTaskId()) {
            return false;
         } else if (this.hasTaskId() && !this.getTaskId().equals(other.getTaskId())) {
            return false;
         } else if (this.hasTaskType() != other.hasTaskType()) {
            return false;
         } else if (this.hasTaskType() && this.taskType_ != other.taskType_) {
            return false;
         } else if (this.hasSubmissionTimeMs() != other.hasSubmissionTimeMs()) {
            return false;
         } else if (this.hasSubmissionTimeMs() && this.getSubmissionTimeMs() != other.getSubmissionTimeMs()) {
            return false;
         } else if (this.hasRebalanceSettings() != other.hasRebalanceSettings()) {
            return false;
         } else if (this.hasRebalanceSettings() && !this.getRebalanceSettings().equals(other.getRebalanceSettings())) {
            return false;
         } else if (this.hasScrubSettings() != other.hasScrubSettings()) {
            return false;
         } else if (this.hasScrubSettings() && !this.getScrubSettings().equals(other.getScrubSettings())) {
            return false;
         } else if (this.hasCatchUpSettings() != other.hasCatchUpSettings()) {
            return false;
         } else if (this.hasCatchUpSettings() && !this.getCatchUpSettings().equals(other.getCatchUpSettings())) {
            return false;
         } else if (this.hasFstrimSettings() != other.hasFstrimSettings()) {
            return false;
         } else if (this.hasFstrimSettings() && !this.getFstrimSettings().equals(other.getFstrimSettings())) {
            return false;
         } else if (!this.getMakeDeviceSettingsList().equals(other.getMakeDeviceSettingsList())) {
            return false;
         } else if (this.hasEraseSnapshotSettings() != other.hasEraseSnapshotSettings()) {
            return false;
         } else if (this.hasEraseSnapshotSettings() && !this.getEraseSnapshotSettings().equals(other.getEraseSnapshotSettings())) {
            return false;
         } else if (this.hasCopyFilesSettings() != other.hasCopyFilesSettings()) {
            return false;
         } else if (this.hasCopyFilesSettings() && !this.getCopyFilesSettings().equals(other.getCopyFilesSettings())) {
            return false;
         } else if (this.hasReleaseRolloutSettings() != other.hasReleaseRolloutSettings()) {
            return false;
         } else if (this.hasReleaseRolloutSettings() && !this.getReleaseRolloutSettings().equals(other.getReleaseRolloutSettings())) {
            return false;
         } else if (this.hasEnforcePlacementSettings() != other.hasEnforcePlacementSettings()) {
            return false;
         } else if (this.hasEnforcePlacementSettings() && !this.getEnforcePlacementSettings().equals(other.getEnforcePlacementSettings())) {
            return false;
         } else if (this.hasDeleteFilesSettings() != other.hasDeleteFilesSettings()) {
            return false;
         } else if (this.hasDeleteFilesSettings() && !this.getDeleteFilesSettings().equals(other.getDeleteFilesSettings())) {
            return false;
         } else if (this.hasConvertFilesSettings() != other.hasConvertFilesSettings()) {
            return false;
         } else if (this.hasConvertFilesSettings() && !this.getConvertFilesSettings().equals(other.getConvertFilesSettings())) {
            return false;
         } else if (!this.getRestrictToDevicesList().equals(other.getRestrictToDevicesList())) {
            return false;
         } else if (!this.getRestrictToVolumesList().equals(other.getRestrictToVolumesList())) {
            return false;
         } else if (!this.getSubTaskIdList().equals(other.getSubTaskIdList())) {
            return false;
         } else if (this.hasTaskPriority() != other.hasTaskPriority()) {
            return false;
         } else if (this.hasTaskPriority() && this.getTaskPriority() != other.getTaskPriority()) {
            return false;
         } else if (this.hasMinimumUpdateLogSequenceNumber() != other.hasMinimumUpdateLogSequenceNumber()) {
            return false;
         } else if (this.hasMinimumUpdateLogSequenceNumber() && !this.getMinimumUpdateLogSequenceNumber().equals(other.getMinimumUpdateLogSequenceNumber())) {
            return false;
         } else {
            return !this.unknownFields.equals(other.unknownFields) ? false : true;
         }
      }
   }

   /**
    * Mixes in the descriptor, then for each present field its field number and its value's hash,
    * and finally the unknown fields. The result is cached in memoizedHashCode, where 0 means not
    * computed, so a hash that works out to 0 is computed again on each call.
    */
   public int hashCode() {
      int memoized = this.memoizedHashCode;
      if (memoized != 0) {
         return memoized;
      } else {
         int hash = 41;
         hash = 19 * hash + getDescriptor().hashCode();
         if (this.hasTaskId()) {
            hash = 37 * hash + 1;
            hash = 53 * hash + this.getTaskId().hashCode();
         }

         if (this.hasTaskType()) {
            hash = 37 * hash + 3;
            hash = 53 * hash + this.taskType_;
         }

         if (this.hasSubmissionTimeMs()) {
            hash = 37 * hash + 4;
            hash = 53 * hash + Internal.hashLong(this.getSubmissionTimeMs());
         }

         if (this.hasRebalanceSettings()) {
            hash = 37 * hash + 5;
            hash = 53 * hash + this.getRebalanceSettings().hashCode();
         }

         if (this.hasScrubSettings()) {
            hash = 37 * hash + 12;
            hash = 53 * hash + this.getScrubSettings().hashCode();
         }

         if (this.hasCatchUpSettings()) {
            hash = 37 * hash + 13;
            hash = 53 * hash + this.getCatchUpSettings().hashCode();
         }

         if (this.hasFstrimSettings()) {
            hash = 37 * hash + 14;
            hash = 53 * hash + this.getFstrimSettings().hashCode();
         }

         // Repeated fields count only when non-empty, which matches equals treating two empty
         // lists as equal.
         if (this.getMakeDeviceSettingsCount() > 0) {
            hash = 37 * hash + 15;
            hash = 53 * hash + this.getMakeDeviceSettingsList().hashCode();
         }

         if (this.hasEraseSnapshotSettings()) {
            hash = 37 * hash + 17;
            hash = 53 * hash + this.getEraseSnapshotSettings().hashCode();
         }

         if (this.hasCopyFilesSettings()) {
            hash = 37 * hash + 18;
            hash = 53 * hash + this.getCopyFilesSettings().hashCode();
         }

         if (this.hasReleaseRolloutSettings()) {
            hash = 37 * hash + 19;
            hash = 53 * hash + this.getReleaseRolloutSettings().hashCode();
         }

         if (this.hasEnforcePlacementSettings()) {
            hash = 37 * hash + 20;
            hash = 53 * hash + this.getEnforcePlacementSettings().hashCode();
         }

         if (this.hasDeleteFilesSettings()) {
            hash = 37 * hash + 23;
            hash = 53 * hash + this.getDeleteFilesSettings().hashCode();
         }

         if (this.hasConvertFilesSettings()) {
            hash = 37 * hash + 24;
            hash = 53 * hash + this.getConvertFilesSettings().hashCode();
         }

         if (this.getRestrictToDevicesCount() > 0) {
            hash = 37 * hash + 6;
            hash = 53 * hash + this.getRestrictToDevicesList().hashCode();
         }

         if (this.getRestrictToVolumesCount() > 0) {
            hash = 37 * hash + 8;
            hash = 53 * hash + this.getRestrictToVolumesList().hashCode();
         }

         if (this.getSubTaskIdCount() > 0) {
            hash = 37 * hash + 11;
            hash = 53 * hash + this.getSubTaskIdList().hashCode();
         }

         if (this.hasTaskPriority()) {
            hash = 37 * hash + 21;
            hash = 53 * hash + this.getTaskPriority();
         }

         if (this.hasMinimumUpdateLogSequenceNumber()) {
            hash = 37 * hash + 22;
            hash = 53 * hash + this.getMinimumUpdateLogSequenceNumber().hashCode();
         }

         hash = 29 * hash + this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   /**
    * The ByteBuffer, ByteString and byte-array overloads pass the data to PARSER, which reports
    * malformed input as InvalidProtocolBufferException.
    */
   public static MAINTENANCEDATAMODEL$TaskDescriptor parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return (MAINTENANCEDATAMODEL$TaskDescriptor)PARSER.parseFrom(data);
   }

   public static MAINTENANCEDATAMODEL$TaskDescriptor parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MAINTENANCEDATAMODEL$TaskDescriptor)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MAINTENANCEDATAMODEL$TaskDescriptor parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return (MAINTENANCEDATAMODEL$TaskDescriptor)PARSER.parseFrom(data);
   }

   public static MAINTENANCEDATAMODEL$TaskDescriptor parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MAINTENANCEDATAMODEL$TaskDescriptor)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MAINTENANCEDATAMODEL$TaskDescriptor parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return (MAINTENANCEDATAMODEL$TaskDescriptor)PARSER.parseFrom(data);
   }

   public static MAINTENANCEDATAMODEL$TaskDescriptor parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MAINTENANCEDATAMODEL$TaskDescriptor)PARSER.parseFrom(data, extensionRegistry);
   }

   /**
    * The stream overloads go through parseWithIOException, so real I/O failures surface as
    * IOException rather than wrapped.
    */
   public static MAINTENANCEDATAMODEL$TaskDescriptor parseFrom(InputStream input) throws IOException {
      return (MAINTENANCEDATAMODEL$TaskDescriptor)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MAINTENANCEDATAMODEL$TaskDescriptor parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MAINTENANCEDATAMODEL$TaskDescriptor)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   /**
    * Reads a varint length prefix first and then exactly that many bytes, so several messages can
    * be read back to back from one stream.
    */
   public static MAINTENANCEDATAMODEL$TaskDescriptor parseDelimitedFrom(InputStream input) throws IOException {
      return (MAINTENANCEDATAMODEL$TaskDescriptor)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
   }

   public static MAINTENANCEDATAMODEL$TaskDescriptor parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MAINTENANCEDATAMODEL$TaskDescriptor)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
   }

   public static MAINTENANCEDATAMODEL$TaskDescriptor parseFrom(CodedInputStream input) throws IOException {
      return (MAINTENANCEDATAMODEL$TaskDescriptor)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MAINTENANCEDATAMODEL$TaskDescriptor parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MAINTENANCEDATAMODEL$TaskDescriptor)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public MAINTENANCEDATAMODEL$TaskDescriptor$Builder newBuilderForType() {
      return newBuilder();
   }

   /**
    * Starts from the default instance, whose toBuilder returns a blank builder without a merge.
    */
   public static MAINTENANCEDATAMODEL$TaskDescriptor$Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
   }

   /**
    * Returns a blank builder with the prototype's set fields merged in.
    */
   public static MAINTENANCEDATAMODEL$TaskDescriptor$Builder newBuilder(MAINTENANCEDATAMODEL$TaskDescriptor prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   /**
    * Skips mergeFrom for the default instance, since it has nothing to copy; the identity
    * comparison relies on DEFAULT_INSTANCE being the single shared empty message.
    */
   public MAINTENANCEDATAMODEL$TaskDescriptor$Builder toBuilder() {
      return this == DEFAULT_INSTANCE ? new MAINTENANCEDATAMODEL$TaskDescriptor$Builder() : (new MAINTENANCEDATAMODEL$TaskDescriptor$Builder()).mergeFrom(this);
   }

   /**
    * Returns a builder tied to a parent builder, for editing this message as a nested field of
    * that parent.
    */
   protected MAINTENANCEDATAMODEL$TaskDescriptor$Builder newBuilderForType(BuilderParent parent) {
      MAINTENANCEDATAMODEL$TaskDescriptor$Builder builder = new MAINTENANCEDATAMODEL$TaskDescriptor$Builder(parent);
      return builder;
   }

   /**
    * Shared empty message created once when the class loads; toBuilder compares against it by
    * identity.
    */
   private static final MAINTENANCEDATAMODEL$TaskDescriptor DEFAULT_INSTANCE = new MAINTENANCEDATAMODEL$TaskDescriptor();
   public static MAINTENANCEDATAMODEL$TaskDescriptor getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }
   /**
    * Shared parser used by every static parse method, by parser() and by getParserForType.
    */
   public static final Parser PARSER = new TaskDescriptorParser();
   public static Parser parser() {
      return PARSER;
   }

   public Parser getParserForType() {
      return PARSER;
   }

   /**
    * Returns the shared default, not an empty copy of this instance.
    */
   public MAINTENANCEDATAMODEL$TaskDescriptor getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }
}
