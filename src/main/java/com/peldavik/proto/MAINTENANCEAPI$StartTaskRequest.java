/*
 * Holds a request to start a maintenance task as an immutable protobuf message: a task type enum,
 * repeated volume names and device ids, an audit comment, several optional settings sub-messages,
 * a repeated list of make-device settings and a priority enum. The stream constructor, reached
 * through PARSER and so through every parseFrom overload, reads tagged fields, records which
 * singular fields arrived in bitField0_, and freezes the repeated lists before it returns. writeTo
 * and getSerializedSize walk the fields in field-number order and test the same presence bits, so
 * a singular field without its bit is neither written nor counted. equals and hashCode check
 * presence before value, and both the hash and the serialized size are cached after their first
 * computation.
 */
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
import com.google.protobuf.Internal$LongList;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet$Builder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MAINTENANCEAPI$StartTaskRequest extends GeneratedMessageV3 implements MAINTENANCEAPI$StartTaskRequestOrBuilder {
   private static final long serialVersionUID = 0L;
   /**
    * Presence bits for singular fields: 1 task type, 2 audit comment, 4 rebalance, 8 catch-up, 16
    * scrub, 32 copy files, 64 task priority, 128 delete files. Repeated fields have no bit here;
    * their presence is simply a non-zero size.
    */
   int bitField0_;
   public static final int TASK_TYPE_FIELD_NUMBER = 1;
   /**
    * Raw enum number, not the enum object. The parser stores a number here only when
    * TaskType.valueOf recognizes it, and getTaskType maps it back to an enum.
    */
   int taskType_;
   public static final int TARGET_VOLUME_FIELD_NUMBER = 2;
   /**
    * Elements may be held as ByteString (as the parser adds them) or as String; writeTo and
    * getSerializedSize use getRaw so they never force a decode.
    */
   LazyStringList targetVolume_;
   public static final int TARGET_DEVICE_FIELD_NUMBER = 3;
   Internal$LongList targetDevice_;
   public static final int AUDIT_COMMENT_FIELD_NUMBER = 4;
   /**
    * Holds either a String or a ByteString; the two getters swap the stored form lazily, which is
    * why the field is volatile rather than final.
    */
   volatile Object auditComment_;
   public static final int REBALANCE_SETTINGS_FIELD_NUMBER = 5;
   MAINTENANCEAPI$RebalanceSettings rebalanceSettings_;
   public static final int CATCH_UP_SETTINGS_FIELD_NUMBER = 6;
   MAINTENANCEAPI$CatchUpSettings catchUpSettings_;
   public static final int SCRUB_SETTINGS_FIELD_NUMBER = 7;
   MAINTENANCEAPI$ScrubSettings scrubSettings_;
   public static final int MAKE_DEVICE_SETTINGS_FIELD_NUMBER = 8;
   /**
    * Raw list of MakeDeviceSettings messages; getters cast each element on the way out.
    */
   List makeDeviceSettings_;
   public static final int COPY_FILES_SETTINGS_FIELD_NUMBER = 9;
   MAINTENANCEAPI$CopyFilesSettings copyFilesSettings_;
   public static final int TASK_PRIORITY_FIELD_NUMBER = 10;
   /**
    * The no-arg constructor sets this to 3 while leaving bit 64 clear, so getTaskPriority can
    * return a value even when hasTaskPriority is false.
    */
   int taskPriority_;
   public static final int DELETE_FILES_SETTINGS_FIELD_NUMBER = 11;
   MAINTENANCEAPI$DeleteFilesSettings deleteFilesSettings_;
   /**
    * Cache for isInitialized: -1 means not yet computed, 1 true, 0 false.
    */
   private byte memoizedIsInitialized;
   /**
    * Builder path: state comes through the superclass constructor, and the initialization cache
    * starts at -1 so the first isInitialized call computes it.
    */
   MAINTENANCEAPI$StartTaskRequest(GeneratedMessageV3$Builder builder) {
      super(builder);
      this.memoizedIsInitialized = -1;
   }

   /**
    * Sets every field to its empty or default value. The lists here are shared empty instances, so
    * the parser swaps each for a fresh list before its first add instead of adding to these.
    */
   private MAINTENANCEAPI$StartTaskRequest() {
      this.memoizedIsInitialized = -1;
      this.taskType_ = 0;
      this.targetVolume_ = LazyStringArrayList.EMPTY;
      this.targetDevice_ = emptyLongList();
      this.auditComment_ = "";
      this.makeDeviceSettings_ = Collections.emptyList();
      this.taskPriority_ = 3;
   }

   protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter unused) {
      return new MAINTENANCEAPI$StartTaskRequest();
   }

   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   /**
    * Parses a message from the stream. Each tag is (field number << 3) | wire type, and the switch
    * handles each field's expected tag; any other tag, including an unexpected wire type for a
    * known field, goes to the unknown-field set. A null registry throws NullPointerException
    * before any byte is read.
    */
   MAINTENANCEAPI$StartTaskRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      this();
      if (extensionRegistry == null) {
         throw new NullPointerException();
      } else {
         // Tracks which repeated lists this constructor has replaced with fresh mutable ones: 2
         // target volumes, 4 target devices, 128 make-device settings. The finally block uses
         // these bits to freeze only those lists.
         int mutable_bitField0_ = 0;
         UnknownFieldSet$Builder unknownFields = UnknownFieldSet.newBuilder();

         try {
            boolean done = false;

            // The inner loop runs until done is set, and the constructor then returns at once, so
            // the outer loop never repeats.
            while(true) {
               while(!done) {
                  int tag = input.readTag();
                  switch (tag) {
                     // readTag returns 0 at the end of the input or at the current limit, which
                     // ends parsing normally.
                     case 0:
                        done = true;
                        break;
                     // Tag 8 = (1 << 3) | 0, field 1 as a varint. An enum number that valueOf does
                     // not know is kept as unknown field 1, so it survives re-serialization while
                     // hasTaskType stays false.
                     case 8: {
                        int rawValue = input.readEnum();
                        MAINTENANCEAPI$TaskType value = MAINTENANCEAPI$TaskType.valueOf(rawValue);
                        if (value == null) {
                           unknownFields.mergeVarintField(1, rawValue);
                        } else {
                           this.bitField0_ |= 1;
                           this.taskType_ = rawValue;
                        }
                        break;
                     }
                     // Tag 18 = (2 << 3) | 2, field 2 as length-delimited bytes. The bytes are
                     // stored undecoded; conversion to a String waits until getTargetVolume is
                     // called.
                     case 18: {
                        ByteString bs = input.readBytes();
                        if ((mutable_bitField0_ & 2) == 0) {
                           this.targetVolume_ = new LazyStringArrayList();
                           mutable_bitField0_ |= 2;
                        }

                        this.targetVolume_.add(bs);
                        break;
                     }
                     // Tag 24 = (3 << 3) | 0, one unpacked int64 device id per tag.
                     case 24:
                        if ((mutable_bitField0_ & 4) == 0) {
                           this.targetDevice_ = newLongList();
                           mutable_bitField0_ |= 4;
                        }

                        this.targetDevice_.addLong(input.readInt64());
                        break;
                     // Tag 26 = (3 << 3) | 2, the packed form of field 3: a length prefix followed
                     // by back-to-back varints. pushLimit confines reads to that payload, and both
                     // forms append to the same list, so input that mixes packed and unpacked runs
                     // keeps every id in order.
                     case 26: {
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        // A fresh list is created only when the packed payload is non-empty, so an
                        // empty packed run leaves the shared empty list in place and unfrozen.
                        if ((mutable_bitField0_ & 4) == 0 && input.getBytesUntilLimit() > 0) {
                           this.targetDevice_ = newLongList();
                           mutable_bitField0_ |= 4;
                        }

                        while(input.getBytesUntilLimit() > 0) {
                           this.targetDevice_.addLong(input.readInt64());
                        }

                        input.popLimit(limit);
                        break;
                     }
                     // Tag 34 = (4 << 3) | 2. The raw bytes are stored without UTF-8 validation;
                     // getAuditComment decides later whether to cache a decoded String.
                     case 34: {
                        ByteString bs = input.readBytes();
                        this.bitField0_ |= 2;
                        this.auditComment_ = bs;
                        break;
                     }
                     // Tag 42 = (5 << 3) | 2. When field 5 has already been read, the new
                     // occurrence is merged into the earlier one through a builder rather than
                     // replacing it, so settings split across repeated occurrences combine.
                     case 42: {
                        MAINTENANCEAPI$RebalanceSettings$Builder subBuilder = null;
                        if ((this.bitField0_ & 4) != 0) {
                           subBuilder = this.rebalanceSettings_.toBuilder();
                        }

                        this.rebalanceSettings_ = (MAINTENANCEAPI$RebalanceSettings)input.readMessage(MAINTENANCEAPI$RebalanceSettings.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                           subBuilder.mergeFrom(this.rebalanceSettings_);
                           this.rebalanceSettings_ = subBuilder.buildPartial();
                        }

                        this.bitField0_ |= 4;
                        break;
                     }
                     // Tag 50 = (6 << 3) | 2, merged with any earlier occurrence as for field 5.
                     case 50: {
                        MAINTENANCEAPI$CatchUpSettings$Builder subBuilder = null;
                        if ((this.bitField0_ & 8) != 0) {
                           subBuilder = this.catchUpSettings_.toBuilder();
                        }

                        this.catchUpSettings_ = (MAINTENANCEAPI$CatchUpSettings)input.readMessage(MAINTENANCEAPI$CatchUpSettings.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                           subBuilder.mergeFrom(this.catchUpSettings_);
                           this.catchUpSettings_ = subBuilder.buildPartial();
                        }

                        this.bitField0_ |= 8;
                        break;
                     }
                     // Tag 58 = (7 << 3) | 2, merged with any earlier occurrence as for field 5.
                     case 58: {
                        MAINTENANCEAPI$ScrubSettings$Builder subBuilder = null;
                        if ((this.bitField0_ & 16) != 0) {
                           subBuilder = this.scrubSettings_.toBuilder();
                        }

                        this.scrubSettings_ = (MAINTENANCEAPI$ScrubSettings)input.readMessage(MAINTENANCEAPI$ScrubSettings.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                           subBuilder.mergeFrom(this.scrubSettings_);
                           this.scrubSettings_ = subBuilder.buildPartial();
                        }

                        this.bitField0_ |= 16;
                        break;
                     }
                     // Tag 66 = (8 << 3) | 2. Each occurrence becomes a separate list element;
                     // unlike the singular settings, nothing is merged.
                     case 66:
                        if ((mutable_bitField0_ & 128) == 0) {
                           this.makeDeviceSettings_ = new ArrayList();
                           mutable_bitField0_ |= 128;
                        }

                        this.makeDeviceSettings_.add(input.readMessage(MAINTENANCEAPI$MakeDeviceSettings.PARSER, extensionRegistry));
                        break;
                     // Tag 74 = (9 << 3) | 2, merged with any earlier occurrence as for field 5.
                     case 74: {
                        MAINTENANCEAPI$CopyFilesSettings$Builder subBuilder = null;
                        if ((this.bitField0_ & 32) != 0) {
                           subBuilder = this.copyFilesSettings_.toBuilder();
                        }

                        this.copyFilesSettings_ = (MAINTENANCEAPI$CopyFilesSettings)input.readMessage(MAINTENANCEAPI$CopyFilesSettings.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                           subBuilder.mergeFrom(this.copyFilesSettings_);
                           this.copyFilesSettings_ = subBuilder.buildPartial();
                        }

                        this.bitField0_ |= 32;
                        break;
                     }
                     // Tag 80 = (10 << 3) | 0. As with the task type, an unrecognized number goes
                     // to unknown field 10 and bit 64 stays clear.
                     case 80: {
                        int rawValue = input.readEnum();
                        MAINTENANCEAPI$TaskPriority value = MAINTENANCEAPI$TaskPriority.valueOf(rawValue);
                        if (value == null) {
                           unknownFields.mergeVarintField(10, rawValue);
                        } else {
                           this.bitField0_ |= 64;
                           this.taskPriority_ = rawValue;
                        }
                        break;
                     }
                     // Tag 90 = (11 << 3) | 2, merged with any earlier occurrence as for field 5.
                     case 90: {
                        MAINTENANCEAPI$DeleteFilesSettings$Builder subBuilder = null;
                        if ((this.bitField0_ & 128) != 0) {
                           subBuilder = this.deleteFilesSettings_.toBuilder();
                        }

                        this.deleteFilesSettings_ = (MAINTENANCEAPI$DeleteFilesSettings)input.readMessage(MAINTENANCEAPI$DeleteFilesSettings.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                           subBuilder.mergeFrom(this.deleteFilesSettings_);
                           this.deleteFilesSettings_ = subBuilder.buildPartial();
                        }

                        this.bitField0_ |= 128;
                        break;
                     }
                     // Other tags are kept in unknownFields; parseUnknownField returns false on an
                     // end-group tag, which also stops the loop.
                     default:
                        if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                           done = true;
                        }
                  }
               }

               return;
            }
         } catch (InvalidProtocolBufferException e) {
            // Attaches this partly filled message so a caller can inspect whatever was read before
            // the failure.
            throw e.setUnfinishedMessage(this);
         } catch (IOException e) {
            // Plain I/O failures are wrapped so that callers of the parser see a single exception
            // type that carries the partial message.
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
         } finally {
            // This block runs on success and on failure alike, so even an unfinished message
            // exposes read-only lists. The bit tests keep the shared empty defaults from being
            // wrapped or frozen.
            if ((mutable_bitField0_ & 2) != 0) {
               this.targetVolume_ = this.targetVolume_.getUnmodifiableView();
            }

            if ((mutable_bitField0_ & 4) != 0) {
               this.targetDevice_.makeImmutable();
            }

            if ((mutable_bitField0_ & 128) != 0) {
               this.makeDeviceSettings_ = Collections.unmodifiableList(this.makeDeviceSettings_);
            }

            // Unknown fields are built last so that they also include entries merged by the enum
            // cases above.
            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
         }
      }
   }

   public static final Descriptors$Descriptor getDescriptor() {
      return MAINTENANCEAPI.internal_static_peldavik_maintenance_StartTaskRequest_descriptor;
   }

   protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
      return MAINTENANCEAPI.internal_static_peldavik_maintenance_StartTaskRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(MAINTENANCEAPI$StartTaskRequest.class, MAINTENANCEAPI$StartTaskRequest$Builder.class);
   }

   public boolean hasTaskType() {
      return (this.bitField0_ & 1) != 0;
   }

   /**
    * Never returns null: when valueOf gives null for the stored number, CLEANUP is returned
    * instead. Use hasTaskType to tell a real value from this fallback.
    */
   public MAINTENANCEAPI$TaskType getTaskType() {
      MAINTENANCEAPI$TaskType result = MAINTENANCEAPI$TaskType.valueOf(this.taskType_);
      return result == null ? MAINTENANCEAPI$TaskType.CLEANUP : result;
   }

   public ProtocolStringList getTargetVolumeList() {
      return this.targetVolume_;
   }

   public int getTargetVolumeCount() {
      return this.targetVolume_.size();
   }

   /**
    * LazyStringArrayList decodes a stored ByteString to a String on access, so the cast holds even
    * for elements that the parser added as bytes.
    */
   public String getTargetVolume(int index) {
      return (String)this.targetVolume_.get(index);
   }

   /**
    * Returns the element as bytes without a UTF-8 round trip when it is still stored in that form.
    */
   public ByteString getTargetVolumeBytes(int index) {
      return this.targetVolume_.getByteString(index);
   }

   public List getTargetDeviceList() {
      return this.targetDevice_;
   }

   public int getTargetDeviceCount() {
      return this.targetDevice_.size();
   }

   /**
    * Throws for an index outside 0 to getTargetDeviceCount() - 1, as for any list.
    */
   public long getTargetDevice(int index) {
      return this.targetDevice_.getLong(index);
   }

   public boolean hasAuditComment() {
      return (this.bitField0_ & 2) != 0;
   }

   /**
    * Decodes stored bytes on each call until a decode succeeds as valid UTF-8; only then is the
    * String cached. Invalid bytes are never replaced, so getAuditCommentBytes keeps returning the
    * exact received bytes while this getter returns a lossy decode each time.
    */
   public String getAuditComment() {
      Object ref = this.auditComment_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.auditComment_ = s;
         }

         return s;
      }
   }

   /**
    * Encodes a cached String once and stores the resulting ByteString, so repeated calls, and the
    * serializer, reuse the same bytes.
    */
   public ByteString getAuditCommentBytes() {
      Object ref = this.auditComment_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.auditComment_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasRebalanceSettings() {
      return (this.bitField0_ & 4) != 0;
   }

   /**
    * Returns the shared default instance when the field was never set, so callers never see null;
    * hasRebalanceSettings is the only way to tell unset from an empty message.
    */
   public MAINTENANCEAPI$RebalanceSettings getRebalanceSettings() {
      return this.rebalanceSettings_ == null ? MAINTENANCEAPI$RebalanceSettings.getDefaultInstance() : this.rebalanceSettings_;
   }

   public MAINTENANCEAPI$RebalanceSettingsOrBuilder getRebalanceSettingsOrBuilder() {
      return this.rebalanceSettings_ == null ? MAINTENANCEAPI$RebalanceSettings.getDefaultInstance() : this.rebalanceSettings_;
   }

   public boolean hasCatchUpSettings() {
      return (this.bitField0_ & 8) != 0;
   }

   public MAINTENANCEAPI$CatchUpSettings getCatchUpSettings() {
      return this.catchUpSettings_ == null ? MAINTENANCEAPI$CatchUpSettings.getDefaultInstance() : this.catchUpSettings_;
   }

   public MAINTENANCEAPI$CatchUpSettingsOrBuilder getCatchUpSettingsOrBuilder() {
      return this.catchUpSettings_ == null ? MAINTENANCEAPI$CatchUpSettings.getDefaultInstance() : this.catchUpSettings_;
   }

   public boolean hasScrubSettings() {
      return (this.bitField0_ & 16) != 0;
   }

   public MAINTENANCEAPI$ScrubSettings getScrubSettings() {
      return this.scrubSettings_ == null ? MAINTENANCEAPI$ScrubSettings.getDefaultInstance() : this.scrubSettings_;
   }

   public MAINTENANCEAPI$ScrubSettingsOrBuilder getScrubSettingsOrBuilder() {
      return this.scrubSettings_ == null ? MAINTENANCEAPI$ScrubSettings.getDefaultInstance() : this.scrubSettings_;
   }

   public List getMakeDeviceSettingsList() {
      return this.makeDeviceSettings_;
   }

   /**
    * The same list serves as the OrBuilder view, since each element is an immutable message.
    */
   public List getMakeDeviceSettingsOrBuilderList() {
      return this.makeDeviceSettings_;
   }

   public int getMakeDeviceSettingsCount() {
      return this.makeDeviceSettings_.size();
   }

   /**
    * Throws for an index outside 0 to getMakeDeviceSettingsCount() - 1.
    */
   public MAINTENANCEAPI$MakeDeviceSettings getMakeDeviceSettings(int index) {
      return (MAINTENANCEAPI$MakeDeviceSettings)this.makeDeviceSettings_.get(index);
   }

   public MAINTENANCEAPI$MakeDeviceSettingsOrBuilder getMakeDeviceSettingsOrBuilder(int index) {
      return (MAINTENANCEAPI$MakeDeviceSettingsOrBuilder)this.makeDeviceSettings_.get(index);
   }

   public boolean hasCopyFilesSettings() {
      return (this.bitField0_ & 32) != 0;
   }

   public MAINTENANCEAPI$CopyFilesSettings getCopyFilesSettings() {
      return this.copyFilesSettings_ == null ? MAINTENANCEAPI$CopyFilesSettings.getDefaultInstance() : this.copyFilesSettings_;
   }

   public MAINTENANCEAPI$CopyFilesSettingsOrBuilder getCopyFilesSettingsOrBuilder() {
      return this.copyFilesSettings_ == null ? MAINTENANCEAPI$CopyFilesSettings.getDefaultInstance() : this.copyFilesSettings_;
   }

   public boolean hasTaskPriority() {
      return (this.bitField0_ & 64) != 0;
   }

   /**
    * Falls back to NORMAL when valueOf does not recognize the stored number; with bit 64 clear,
    * this returns whatever the default 3 maps to.
    */
   public MAINTENANCEAPI$TaskPriority getTaskPriority() {
      MAINTENANCEAPI$TaskPriority result = MAINTENANCEAPI$TaskPriority.valueOf(this.taskPriority_);
      return result == null ? MAINTENANCEAPI$TaskPriority.NORMAL : result;
   }

   public boolean hasDeleteFilesSettings() {
      return (this.bitField0_ & 128) != 0;
   }

   public MAINTENANCEAPI$DeleteFilesSettings getDeleteFilesSettings() {
      return this.deleteFilesSettings_ == null ? MAINTENANCEAPI$DeleteFilesSettings.getDefaultInstance() : this.deleteFilesSettings_;
   }

   public MAINTENANCEAPI$DeleteFilesSettingsOrBuilder getDeleteFilesSettingsOrBuilder() {
      return this.deleteFilesSettings_ == null ? MAINTENANCEAPI$DeleteFilesSettings.getDefaultInstance() : this.deleteFilesSettings_;
   }

   /**
    * Every call ends true: the cache starts at -1, and this branch sets it to 1.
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
    * Writes fields in field-number order, each singular field only when its presence bit is set.
    * Device ids are written unpacked, one tag per element, which matches the one-byte-per-element
    * tag count in getSerializedSize. Unknown fields go last, so unrecognized enum numbers are
    * written back out.
    */
   public void writeTo(CodedOutputStream output) throws IOException {
      if ((this.bitField0_ & 1) != 0) {
         output.writeEnum(1, this.taskType_);
      }

      for(int i = 0; i < this.targetVolume_.size(); ++i) {
         GeneratedMessageV3.writeString(output, 2, this.targetVolume_.getRaw(i));
      }

      for(int i = 0; i < this.targetDevice_.size(); ++i) {
         output.writeInt64(3, this.targetDevice_.getLong(i));
      }

      if ((this.bitField0_ & 2) != 0) {
         GeneratedMessageV3.writeString(output, 4, this.auditComment_);
      }

      if ((this.bitField0_ & 4) != 0) {
         output.writeMessage(5, this.getRebalanceSettings());
      }

      if ((this.bitField0_ & 8) != 0) {
         output.writeMessage(6, this.getCatchUpSettings());
      }

      if ((this.bitField0_ & 16) != 0) {
         output.writeMessage(7, this.getScrubSettings());
      }

      for(int i = 0; i < this.makeDeviceSettings_.size(); ++i) {
         output.writeMessage(8, (MessageLite)this.makeDeviceSettings_.get(i));
      }

      if ((this.bitField0_ & 32) != 0) {
         output.writeMessage(9, this.getCopyFilesSettings());
      }

      if ((this.bitField0_ & 64) != 0) {
         output.writeEnum(10, this.taskPriority_);
      }

      if ((this.bitField0_ & 128) != 0) {
         output.writeMessage(11, this.getDeleteFilesSettings());
      }

      this.unknownFields.writeTo(output);
   }

   /**
    * memoizedSize is -1 until the first call; because the message never changes after
    * construction, the cached value stays valid. The sum must match writeTo byte for byte, since
    * callers allocate exactly this many bytes.
    */
   public int getSerializedSize() {
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         if ((this.bitField0_ & 1) != 0) {
            size += CodedOutputStream.computeEnumSize(1, this.taskType_);
         }

         int dataSize = 0;

         for(int i = 0; i < this.targetVolume_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.targetVolume_.getRaw(i));
         }

         size += dataSize;
         // The tags for fields 2 and 3 (18 and 24) each fit in one byte, so each element adds one
         // tag byte on top of its data.
         size += 1 * this.getTargetVolumeList().size();
         dataSize = 0;

         // Example: device ids [5, 300] take varints of 1 and 2 bytes, giving dataSize 3, and two
         // tag bytes bring the field's total to 5.
         for(int i = 0; i < this.targetDevice_.size(); ++i) {
            dataSize += CodedOutputStream.computeInt64SizeNoTag(this.targetDevice_.getLong(i));
         }

         size += dataSize;
         size += 1 * this.getTargetDeviceList().size();
         if ((this.bitField0_ & 2) != 0) {
            size += GeneratedMessageV3.computeStringSize(4, this.auditComment_);
         }

         if ((this.bitField0_ & 4) != 0) {
            size += CodedOutputStream.computeMessageSize(5, this.getRebalanceSettings());
         }

         if ((this.bitField0_ & 8) != 0) {
            size += CodedOutputStream.computeMessageSize(6, this.getCatchUpSettings());
         }

         if ((this.bitField0_ & 16) != 0) {
            size += CodedOutputStream.computeMessageSize(7, this.getScrubSettings());
         }

         for(int i = 0; i < this.makeDeviceSettings_.size(); ++i) {
            size += CodedOutputStream.computeMessageSize(8, (MessageLite)this.makeDeviceSettings_.get(i));
         }

         if ((this.bitField0_ & 32) != 0) {
            size += CodedOutputStream.computeMessageSize(9, this.getCopyFilesSettings());
         }

         if ((this.bitField0_ & 64) != 0) {
            size += CodedOutputStream.computeEnumSize(10, this.taskPriority_);
         }

         if ((this.bitField0_ & 128) != 0) {
            size += CodedOutputStream.computeMessageSize(11, this.getDeleteFilesSettings());
         }

         size += this.unknownFields.getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Objects of other types are handed to the superclass comparison. For each singular field,
    * presence must match before values are compared, so an unset field never equals one set to its
    * default value. Audit comments are compared as decoded Strings, so a String and its UTF-8
    * bytes compare equal. Unknown fields must also match.
    */
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof MAINTENANCEAPI$StartTaskRequest)) {
         return super.equals(obj);
      } else {
         MAINTENANCEAPI$StartTaskRequest other = (MAINTENANCEAPI$StartTaskRequest)obj;
         if (this.hasTaskType() != other.hasTaskType()) {
            return false;
         } else if (this.hasTaskType() && this.taskType_ != other.taskType_) {
            return false;
         } else if (!this.getTargetVolumeList().equals(other.getTargetVolumeList())) {
            return false;
         } else if (!this.getTargetDeviceList().equals(other.getTargetDeviceList())) {
            return false;
         } else if (this.hasAuditComment() != other.hasAuditComment()) {
            return false;
         } else if (this.hasAuditComment() && !this.getAuditComment().equals(other.getAuditComment())) {
            return false;
         } else if (this.hasRebalanceSettings() != other.hasRebalanceSettings()) {
            return false;
         } else if (this.hasRebalanceSettings() && !this.getRebalanceSettings().equals(other.getRebalanceSettings())) {
            return false;
         } else if (this.hasCatchUpSettings() != other.hasCatchUpSettings()) {
            return false;
         } else if (this.hasCatchUpSettings() && !this.getCatchUpSettings().equals(other.getCatchUpSettings())) {
            return false;
         } else if (this.hasScrubSettings() != other.hasScrubSettings()) {
            return false;
         } else if (this.hasScrubSettings() && !this.getScrubSettings().equals(other.getScrubSettings())) {
            return false;
         } else if (!this.getMakeDeviceSettingsList().equals(other.getMakeDeviceSettingsList())) {
            return false;
         } else if (this.hasCopyFilesSettings() != other.hasCopyFilesSettings()) {
            return false;
         } else if (this.hasCopyFilesSettings() && !this.getCopyFilesSettings().equals(other.getCopyFilesSettings())) {
            return false;
         } else if (this.hasTaskPriority() != other.hasTaskPriority()) {
            return false;
         } else if (this.hasTaskPriority() && this.taskPriority_ != other.taskPriority_) {
            return false;
         } else if (this.hasDeleteFilesSettings() != other.hasDeleteFilesSettings()) {
            return false;
         } else if (this.hasDeleteFilesSettings() && !this.getDeleteFilesSettings().equals(other.getDeleteFilesSettings())) {
            return false;
         } else {
            return this.unknownFields.equals(other.unknownFields);
         }
      }
   }

   /**
    * A cached value of 0 means not yet computed, so a hash that really works out to 0 is
    * recomputed on every call. Each present field mixes in its field number (times 37) and then
    * its value (times 53). Repeated fields count only when non-empty, which keeps this consistent
    * with equals, where two empty lists are equal.
    */
   public int hashCode() {
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         int hash = 41;
         // Mixing in the descriptor's hash gives messages of other types with the same field
         // values different hashes.
         hash = 19 * hash + getDescriptor().hashCode();
         if (this.hasTaskType()) {
            hash = 37 * hash + 1;
            hash = 53 * hash + this.taskType_;
         }

         if (this.getTargetVolumeCount() > 0) {
            hash = 37 * hash + 2;
            hash = 53 * hash + this.getTargetVolumeList().hashCode();
         }

         if (this.getTargetDeviceCount() > 0) {
            hash = 37 * hash + 3;
            hash = 53 * hash + this.getTargetDeviceList().hashCode();
         }

         if (this.hasAuditComment()) {
            hash = 37 * hash + 4;
            hash = 53 * hash + this.getAuditComment().hashCode();
         }

         if (this.hasRebalanceSettings()) {
            hash = 37 * hash + 5;
            hash = 53 * hash + this.getRebalanceSettings().hashCode();
         }

         if (this.hasCatchUpSettings()) {
            hash = 37 * hash + 6;
            hash = 53 * hash + this.getCatchUpSettings().hashCode();
         }

         if (this.hasScrubSettings()) {
            hash = 37 * hash + 7;
            hash = 53 * hash + this.getScrubSettings().hashCode();
         }

         if (this.getMakeDeviceSettingsCount() > 0) {
            hash = 37 * hash + 8;
            hash = 53 * hash + this.getMakeDeviceSettingsList().hashCode();
         }

         if (this.hasCopyFilesSettings()) {
            hash = 37 * hash + 9;
            hash = 53 * hash + this.getCopyFilesSettings().hashCode();
         }

         if (this.hasTaskPriority()) {
            hash = 37 * hash + 10;
            hash = 53 * hash + this.taskPriority_;
         }

         if (this.hasDeleteFilesSettings()) {
            hash = 37 * hash + 11;
            hash = 53 * hash + this.getDeleteFilesSettings().hashCode();
         }

         hash = 29 * hash + this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   /**
    * Each parseFrom and parseDelimitedFrom overload hands off to PARSER. In-memory sources
    * (ByteBuffer, ByteString, byte[]) report only InvalidProtocolBufferException, while stream
    * sources can also raise plain IOException.
    */
   public static MAINTENANCEAPI$StartTaskRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return (MAINTENANCEAPI$StartTaskRequest)PARSER.parseFrom(data);
   }

   public static MAINTENANCEAPI$StartTaskRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MAINTENANCEAPI$StartTaskRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MAINTENANCEAPI$StartTaskRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return (MAINTENANCEAPI$StartTaskRequest)PARSER.parseFrom(data);
   }

   public static MAINTENANCEAPI$StartTaskRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MAINTENANCEAPI$StartTaskRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MAINTENANCEAPI$StartTaskRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return (MAINTENANCEAPI$StartTaskRequest)PARSER.parseFrom(data);
   }

   public static MAINTENANCEAPI$StartTaskRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MAINTENANCEAPI$StartTaskRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MAINTENANCEAPI$StartTaskRequest parseFrom(InputStream input) throws IOException {
      return (MAINTENANCEAPI$StartTaskRequest)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MAINTENANCEAPI$StartTaskRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MAINTENANCEAPI$StartTaskRequest)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   /**
    * Reads a varint length prefix and then parses exactly that many bytes, so several messages can
    * be read one after another from the same stream.
    */
   public static MAINTENANCEAPI$StartTaskRequest parseDelimitedFrom(InputStream input) throws IOException {
      return (MAINTENANCEAPI$StartTaskRequest)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
   }

   public static MAINTENANCEAPI$StartTaskRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MAINTENANCEAPI$StartTaskRequest)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
   }

   public static MAINTENANCEAPI$StartTaskRequest parseFrom(CodedInputStream input) throws IOException {
      return (MAINTENANCEAPI$StartTaskRequest)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MAINTENANCEAPI$StartTaskRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MAINTENANCEAPI$StartTaskRequest)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public MAINTENANCEAPI$StartTaskRequest$Builder newBuilderForType() {
      return newBuilder();
   }

   /**
    * Starts from the default instance, whose toBuilder returns a new empty builder without merging
    * anything.
    */
   public static MAINTENANCEAPI$StartTaskRequest$Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
   }

   /**
    * Copies every field and unknown field of the prototype into a fresh builder; the prototype
    * itself is not changed.
    */
   public static MAINTENANCEAPI$StartTaskRequest$Builder newBuilder(MAINTENANCEAPI$StartTaskRequest prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   /**
    * Skips the merge for the default instance, since it has nothing to copy; any other message is
    * merged into the new builder field by field.
    */
   public MAINTENANCEAPI$StartTaskRequest$Builder toBuilder() {
      return this == DEFAULT_INSTANCE ? new MAINTENANCEAPI$StartTaskRequest$Builder() : (new MAINTENANCEAPI$StartTaskRequest$Builder()).mergeFrom(this);
   }

   /**
    * Used when this message is edited as a nested field, so changes in the builder can notify the
    * enclosing builder.
    */
   protected MAINTENANCEAPI$StartTaskRequest$Builder newBuilderForType(GeneratedMessageV3$BuilderParent parent) {
      MAINTENANCEAPI$StartTaskRequest$Builder builder = new MAINTENANCEAPI$StartTaskRequest$Builder(parent);
      return builder;
   }

   /**
    * Built with the no-arg constructor, so every presence bit is clear and all lists are empty. It
    * is declared before PARSER, and newBuilder and toBuilder compare against it by identity.
    */
   private static final MAINTENANCEAPI$StartTaskRequest DEFAULT_INSTANCE = new MAINTENANCEAPI$StartTaskRequest();

   public static MAINTENANCEAPI$StartTaskRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   // Parses messages through the stream constructor above.
   public static final Parser PARSER = new AbstractParser<MAINTENANCEAPI$StartTaskRequest>() {
      // Returns the message without its own initialization check. Parse errors arrive as
      // InvalidProtocolBufferException already carrying the partial message set by the
      // constructor's catch blocks.
      public MAINTENANCEAPI$StartTaskRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return new MAINTENANCEAPI$StartTaskRequest(input, extensionRegistry);
      }
   };

   public static Parser parser() {
      return PARSER;
   }

   public Parser getParserForType() {
      return PARSER;
   }

   /**
    * Returns the same shared empty instance that the getters of the other messages use as their
    * unset fallback.
    */
   public MAINTENANCEAPI$StartTaskRequest getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }
}
