/*
 * Holds an immutable protocol buffer message made of a 64-bit id, a repeated string list, several
 * enum-valued settings, boolean flags, a free-text comment and one nested health message. The
 * parsing constructor reads wire tags from a CodedInputStream into the fields. It records each
 * optional field that arrives in a bit of bitField0_, and writeTo, getSerializedSize, equals and
 * hashCode all consult those same bits so that an absent field is neither written nor compared.
 * Enum numbers that the local enum types do not recognise are kept in unknownFields instead of the
 * fields, and they are written back after the known fields. New builders start from
 * DEFAULT_INSTANCE, and every static parse method goes through PARSER.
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

public final class MGMTAPI$UpdateDeviceRequest extends GeneratedMessageV3 implements MGMTAPI$UpdateDeviceRequestOrBuilder {
   private static final long serialVersionUID = 0L;
   /**
    * Presence bits for the optional fields: 1 deviceId, 2 setDeviceStatus, 4 updateDeviceTags, 8
    * draining, 16 deviceType, 32 removeDeviceType, 64 comment, 128 setLedStatus, 256
    * setDeviceHealth, 512 setMountState, 1024 setFilesystemCheckBeforeMount and 2048
    * setTrimDeviceMethod. For example, a message holding only an id and a comment has the value
    * 65. The repeated deviceTags_ has no bit, because its presence is simply a non-empty list.
    */
   int bitField0_;
   public static final int DEVICE_ID_FIELD_NUMBER = 1;
   long deviceId_;
   public static final int SET_DEVICE_STATUS_FIELD_NUMBER = 2;
   int setDeviceStatus_;
   public static final int DEVICE_TAGS_FIELD_NUMBER = 4;
   /**
    * Entries may be String or ByteString. Parsing adds raw bytes, and serialization reads them
    * through getRaw, so they are not converted to text unless asked.
    */
   LazyStringList deviceTags_;
   public static final int UPDATE_DEVICE_TAGS_FIELD_NUMBER = 5;
   boolean updateDeviceTags_;
   public static final int DRAINING_FIELD_NUMBER = 6;
   boolean draining_;
   public static final int DEVICE_TYPE_FIELD_NUMBER = 7;
   int deviceType_;
   public static final int REMOVE_DEVICE_TYPE_FIELD_NUMBER = 8;
   boolean removeDeviceType_;
   public static final int COMMENT_FIELD_NUMBER = 9;
   /**
    * Holds either a String or a ByteString, and the two comment getters swap one form for the
    * other as a cache. It is volatile so that a swap made on one thread is seen whole by others.
    */
   volatile Object comment_;
   public static final int SET_LED_STATUS_FIELD_NUMBER = 10;
   int setLedStatus_;
   public static final int SET_DEVICE_HEALTH_FIELD_NUMBER = 11;
   MGMTAPI$Device$DeviceHealth setDeviceHealth_;
   public static final int SET_MOUNT_STATE_FIELD_NUMBER = 12;
   int setMountState_;
   public static final int SET_FILESYSTEM_CHECK_BEFORE_MOUNT_FIELD_NUMBER = 13;
   int setFilesystemCheckBeforeMount_;
   public static final int SET_TRIM_DEVICE_METHOD_FIELD_NUMBER = 14;
   int setTrimDeviceMethod_;
   /**
    * -1 means not yet computed, 1 means initialized; isInitialized fills it in.
    */
   private byte memoizedIsInitialized = -1;
   /**
    * Built by the private constructor, so every presence bit is clear and each enum holds its
    * constructor default.
    */
   private static final MGMTAPI$UpdateDeviceRequest DEFAULT_INSTANCE = new MGMTAPI$UpdateDeviceRequest();
   public static final Parser PARSER = new yd();

   MGMTAPI$UpdateDeviceRequest(GeneratedMessageV3$Builder builder) {
      super(builder);
   }

   /**
    * Sets the starting numbers the enum fields keep until parsing or a builder overwrites them;
    * deviceTags_ starts as the shared empty list so that no allocation is needed when no tags
    * arrive.
    */
   private MGMTAPI$UpdateDeviceRequest() {
      this.setDeviceStatus_ = 1;
      this.deviceTags_ = LazyStringArrayList.EMPTY;
      this.deviceType_ = 10;
      this.comment_ = "";
      this.setLedStatus_ = 1;
      this.setMountState_ = 1;
      this.setFilesystemCheckBeforeMount_ = 1;
      this.setTrimDeviceMethod_ = 1;
   }

   /**
    * Lets the base class create a blank instance of this type without going through the parsing
    * constructor.
    */
   protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter unused) {
      return new MGMTAPI$UpdateDeviceRequest();
   }

   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   /**
    * Fills a fresh instance directly from the wire, so the message is complete once this returns
    * or throws. A null registry is rejected before any byte is read.
    */
   MGMTAPI$UpdateDeviceRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
      this();
      if (extensionRegistry == null) {
         throw new NullPointerException();
      } else {
         // bit 4 marks that deviceTags_ was replaced with a mutable list during parsing
         int mutableBits = 0;
         UnknownFieldSet$Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();

         try {
            boolean done = false;

            while(!done) {
               // Each tag is (field number << 3) | wire type. Here 8 is field 1 as a varint, 34 is
               // field 4 length-delimited (4<<3|2), 74 is field 9 (9<<3|2) and 90 is field 11
               // (11<<3|2); the remaining even multiples of 8 are varint fields 5 to 14.
               int tag = input.readTag();
               switch(tag) {
               // A zero tag means the input ended cleanly.
               case 0:
                  done = true;
                  break;
               case 8:
                  this.bitField0_ |= 1;
                  this.deviceId_ = input.readInt64();
                  break;
               case 16:
                  // A number this enum type does not know is moved into unknownFields under field
                  // 2 and leaves the presence bit clear, so hasSetDeviceStatus stays false but the
                  // number is still written out again by writeTo.
                  int statusValue = input.readEnum();
                  MGMTAPI$Device$Status status = MGMTAPI$Device$Status.valueOf(statusValue);
                  if (status == null) {
                     unknownFieldsBuilder.mergeVarintField(2, statusValue);
                  } else {
                     this.bitField0_ |= 2;
                     this.setDeviceStatus_ = statusValue;
                  }
                  break;
               case 34:
                  ByteString tagBytes = input.readBytes();
                  // The first tag replaces the shared empty list with a private mutable one; later
                  // tags append to that same list.
                  if ((mutableBits & 4) == 0) {
                     this.deviceTags_ = new LazyStringArrayList();
                     mutableBits |= 4;
                  }

                  // Each repeated occurrence adds one entry, so duplicate tags are kept in order
                  // and are not merged.
                  this.deviceTags_.add(tagBytes);
                  break;
               case 40:
                  this.bitField0_ |= 4;
                  this.updateDeviceTags_ = input.readBool();
                  break;
               case 48:
                  this.bitField0_ |= 8;
                  this.draining_ = input.readBool();
                  break;
               case 56:
                  int typeValue = input.readEnum();
                  MGMTAPI$DeviceContent$ContentType type = MGMTAPI$DeviceContent$ContentType.valueOf(typeValue);
                  if (type == null) {
                     unknownFieldsBuilder.mergeVarintField(7, typeValue);
                  } else {
                     this.bitField0_ |= 16;
                     this.deviceType_ = typeValue;
                  }
                  break;
               case 64:
                  this.bitField0_ |= 32;
                  this.removeDeviceType_ = input.readBool();
                  break;
               case 74:
                  // Kept as raw bytes here; UTF-8 decoding waits until getComment is called.
                  ByteString commentBytes = input.readBytes();
                  this.bitField0_ |= 64;
                  this.comment_ = commentBytes;
                  break;
               case 80:
                  int ledValue = input.readEnum();
                  MGMTAPI$Device$LEDStatus ledStatus = MGMTAPI$Device$LEDStatus.valueOf(ledValue);
                  if (ledStatus == null) {
                     unknownFieldsBuilder.mergeVarintField(10, ledValue);
                  } else {
                     this.bitField0_ |= 128;
                     this.setLedStatus_ = ledValue;
                  }
                  break;
               case 90:
                  MGMTAPI$Device$DeviceHealth$Builder healthBuilder = null;
                  // If field 11 appeared earlier in the same input, the new occurrence is merged
                  // into the earlier one instead of replacing it. buildPartial allows the result
                  // to be incomplete.
                  if ((this.bitField0_ & 256) != 0) {
                     healthBuilder = this.setDeviceHealth_.toBuilder();
                  }

                  MGMTAPI$Device$DeviceHealth health = (MGMTAPI$Device$DeviceHealth)input.readMessage(MGMTAPI$Device$DeviceHealth.PARSER, extensionRegistry);
                  this.setDeviceHealth_ = health;
                  if (healthBuilder != null) {
                     healthBuilder.mergeFrom(this.setDeviceHealth_);
                     this.setDeviceHealth_ = healthBuilder.buildPartial();
                  }

                  this.bitField0_ |= 256;
                  break;
               case 96:
                  int mountValue = input.readEnum();
                  MGMTAPI$Device$MountState mountState = MGMTAPI$Device$MountState.valueOf(mountValue);
                  if (mountState == null) {
                     unknownFieldsBuilder.mergeVarintField(12, mountValue);
                  } else {
                     this.bitField0_ |= 512;
                     this.setMountState_ = mountValue;
                  }
                  break;
               case 104:
                  int checkValue = input.readEnum();
                  MGMTAPI$Device$FileSystemCheckBeforeMount check = MGMTAPI$Device$FileSystemCheckBeforeMount.valueOf(checkValue);
                  if (check == null) {
                     unknownFieldsBuilder.mergeVarintField(13, checkValue);
                  } else {
                     this.bitField0_ |= 1024;
                     this.setFilesystemCheckBeforeMount_ = checkValue;
                  }
                  break;
               case 112:
                  int trimValue = input.readEnum();
                  MGMTAPI$Device$TrimDeviceMethod trimMethod = MGMTAPI$Device$TrimDeviceMethod.valueOf(trimValue);
                  if (trimMethod == null) {
                     unknownFieldsBuilder.mergeVarintField(14, trimValue);
                  } else {
                     this.bitField0_ |= 2048;
                     this.setTrimDeviceMethod_ = trimValue;
                  }
                  break;
               default:
                  // parseUnknownField keeps unrecognised fields in the builder and returns false
                  // on an end-group tag, which ends this message.
                  if (!this.parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                     done = true;
                  }
               }
            }
         } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the exception so callers can inspect what was
            // read before the failure.
            throw e.setUnfinishedMessage(this);
         } catch (IOException e) {
            // Plain I/O errors are wrapped so callers only need to catch the protocol buffer
            // exception type.
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
         } finally {
            // Runs on success and on failure alike, so even a partial message ends with a
            // read-only tag list and a built unknown-field set.
            if ((mutableBits & 4) != 0) {
               this.deviceTags_ = this.deviceTags_.getUnmodifiableView();
            }

            this.unknownFields = unknownFieldsBuilder.build();
            this.makeExtensionsImmutable();
         }
      }
   }

   public static final Descriptors$Descriptor getDescriptor() {
      return MGMTAPI.internal_static_peldavik_json_UpdateDeviceRequest_descriptor;
   }

   protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
      // Binds the reflective accessors to this class and its builder on first use, so that
      // descriptor-based access works without per-field code.
      return MGMTAPI.internal_static_peldavik_json_UpdateDeviceRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$UpdateDeviceRequest.class, MGMTAPI$UpdateDeviceRequest$Builder.class);
   }

   public boolean hasDeviceId() {
      return (this.bitField0_ & 1) != 0;
   }

   public long getDeviceId() {
      return this.deviceId_;
   }

   public boolean hasSetDeviceStatus() {
      return (this.bitField0_ & 2) != 0;
   }

   public MGMTAPI$Device$Status getSetDeviceStatus() {
      // Converts the stored number; the fallback applies only if valueOf returns null for that
      // number, which the parser never stores because unknown numbers go to unknownFields.
      MGMTAPI$Device$Status status = MGMTAPI$Device$Status.valueOf(this.setDeviceStatus_);
      if (status == null) {
         status = MGMTAPI$Device$Status.ONLINE;
      }

      return status;
   }

   public ProtocolStringList getDeviceTagsList() {
      // After parsing this is a read-only view, or the shared empty list when no tags arrived, so
      // callers cannot change the message through it.
      return this.deviceTags_;
   }

   public int getDeviceTagsCount() {
      return this.deviceTags_.size();
   }

   public String getDeviceTags(int index) {
      // The list converts a stored ByteString entry into a String on read.
      return (String)this.deviceTags_.get(index);
   }

   public ByteString getDeviceTagsBytes(int index) {
      return this.deviceTags_.getByteString(index);
   }

   public boolean hasUpdateDeviceTags() {
      return (this.bitField0_ & 4) != 0;
   }

   public boolean getUpdateDeviceTags() {
      return this.updateDeviceTags_;
   }

   public boolean hasDraining() {
      return (this.bitField0_ & 8) != 0;
   }

   public boolean getDraining() {
      return this.draining_;
   }

   public boolean hasDeviceType() {
      return (this.bitField0_ & 16) != 0;
   }

   public MGMTAPI$DeviceContent$ContentType getDeviceType() {
      // Same lookup as getSetDeviceStatus, with DATA returned when the stored number has no
      // constant.
      MGMTAPI$DeviceContent$ContentType type = MGMTAPI$DeviceContent$ContentType.valueOf(this.deviceType_);
      if (type == null) {
         type = MGMTAPI$DeviceContent$ContentType.DATA;
      }

      return type;
   }

   public boolean hasRemoveDeviceType() {
      return (this.bitField0_ & 32) != 0;
   }

   public boolean getRemoveDeviceType() {
      return this.removeDeviceType_;
   }

   public boolean hasComment() {
      return (this.bitField0_ & 64) != 0;
   }

   /**
    * Decodes a ByteString on first use. The decoded String is cached only when the bytes are valid
    * UTF-8, so invalid input keeps its exact bytes for getCommentBytes and writeTo.
    */
   public String getComment() {
      Object ref = this.comment_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bytes = (ByteString)ref;
         String text = bytes.toStringUtf8();
         if (bytes.isValidUtf8()) {
            this.comment_ = text;
         }

         return text;
      }
   }

   public ByteString getCommentBytes() {
      Object ref = this.comment_;
      if (ref instanceof String) {
         // Encodes once and caches the bytes, so repeated serialization does not encode the text
         // again.
         ByteString bytes = ByteString.copyFromUtf8((String)ref);
         this.comment_ = bytes;
         return bytes;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasSetLedStatus() {
      return (this.bitField0_ & 128) != 0;
   }

   public MGMTAPI$Device$LEDStatus getSetLedStatus() {
      MGMTAPI$Device$LEDStatus status = MGMTAPI$Device$LEDStatus.valueOf(this.setLedStatus_);
      if (status == null) {
         status = MGMTAPI$Device$LEDStatus.OFF;
      }

      return status;
   }

   public boolean hasSetDeviceHealth() {
      return (this.bitField0_ & 256) != 0;
   }

   public MGMTAPI$Device$DeviceHealth getSetDeviceHealth() {
      // The field stays null until field 11 is parsed, so the shared default instance is returned
      // in its place; check hasSetDeviceHealth to tell the two apart.
      return this.setDeviceHealth_ == null ? MGMTAPI$Device$DeviceHealth.getDefaultInstance() : this.setDeviceHealth_;
   }

   public MGMTAPI$Device$DeviceHealthOrBuilder getSetDeviceHealthOrBuilder() {
      return this.setDeviceHealth_ == null ? MGMTAPI$Device$DeviceHealth.getDefaultInstance() : this.setDeviceHealth_;
   }

   public boolean hasSetMountState() {
      return (this.bitField0_ & 512) != 0;
   }

   public MGMTAPI$Device$MountState getSetMountState() {
      MGMTAPI$Device$MountState state = MGMTAPI$Device$MountState.valueOf(this.setMountState_);
      if (state == null) {
         state = MGMTAPI$Device$MountState.MOUNTED;
      }

      return state;
   }

   public boolean hasSetFilesystemCheckBeforeMount() {
      return (this.bitField0_ & 1024) != 0;
   }

   public MGMTAPI$Device$FileSystemCheckBeforeMount getSetFilesystemCheckBeforeMount() {
      MGMTAPI$Device$FileSystemCheckBeforeMount check = MGMTAPI$Device$FileSystemCheckBeforeMount.valueOf(this.setFilesystemCheckBeforeMount_);
      if (check == null) {
         check = MGMTAPI$Device$FileSystemCheckBeforeMount.ENABLED;
      }

      return check;
   }

   public boolean hasSetTrimDeviceMethod() {
      return (this.bitField0_ & 2048) != 0;
   }

   public MGMTAPI$Device$TrimDeviceMethod getSetTrimDeviceMethod() {
      MGMTAPI$Device$TrimDeviceMethod method = MGMTAPI$Device$TrimDeviceMethod.valueOf(this.setTrimDeviceMethod_);
      if (method == null) {
         method = MGMTAPI$Device$TrimDeviceMethod.NONE;
      }

      return method;
   }

   /**
    * Nothing in this message is checked, so the first call caches 1 and every call returns true.
    */
   public final boolean isInitialized() {
      byte initialized = this.memoizedIsInitialized;
      if (initialized == 1) {
         return true;
      } else if (initialized == 0) {
         return false;
      } else {
         this.memoizedIsInitialized = 1;
         return true;
      }
   }

   /**
    * Writes the fields in ascending field-number order and only those whose presence bit is set;
    * the tags are written whenever the list is non-empty. Unknown fields, including unrecognised
    * enum numbers kept by the parser, go last.
    */
   public void writeTo(CodedOutputStream output) {
      if ((this.bitField0_ & 1) != 0) {
         output.writeInt64(1, this.deviceId_);
      }

      if ((this.bitField0_ & 2) != 0) {
         output.writeEnum(2, this.setDeviceStatus_);
      }

      int i;
      for(i = 0; i < this.deviceTags_.size(); ++i) {
         // getRaw hands over either form, and writeString handles both without forcing a decode.
         GeneratedMessageV3.writeString(output, 4, this.deviceTags_.getRaw(i));
      }

      if ((this.bitField0_ & 4) != 0) {
         output.writeBool(5, this.updateDeviceTags_);
      }

      if ((this.bitField0_ & 8) != 0) {
         output.writeBool(6, this.draining_);
      }

      if ((this.bitField0_ & 16) != 0) {
         output.writeEnum(7, this.deviceType_);
      }

      if ((this.bitField0_ & 32) != 0) {
         output.writeBool(8, this.removeDeviceType_);
      }

      if ((this.bitField0_ & 64) != 0) {
         GeneratedMessageV3.writeString(output, 9, this.comment_);
      }

      if ((this.bitField0_ & 128) != 0) {
         output.writeEnum(10, this.setLedStatus_);
      }

      if ((this.bitField0_ & 256) != 0) {
         // Uses the getter, so a null field would be written as the default instance, though the
         // presence bit is only set alongside a value.
         output.writeMessage(11, this.getSetDeviceHealth());
      }

      if ((this.bitField0_ & 512) != 0) {
         output.writeEnum(12, this.setMountState_);
      }

      if ((this.bitField0_ & 1024) != 0) {
         output.writeEnum(13, this.setFilesystemCheckBeforeMount_);
      }

      if ((this.bitField0_ & 2048) != 0) {
         output.writeEnum(14, this.setTrimDeviceMethod_);
      }

      this.unknownFields.writeTo(output);
   }

   /**
    * memoizedSize of -1 means not yet computed. Caching is sound because the message never changes
    * after construction.
    */
   public int getSerializedSize() {
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         if ((this.bitField0_ & 1) != 0) {
            size += CodedOutputStream.computeInt64Size(1, this.deviceId_);
         }

         if ((this.bitField0_ & 2) != 0) {
            size += CodedOutputStream.computeEnumSize(2, this.setDeviceStatus_);
         }

         int dataSize = 0;

         // Sums only the length prefix and payload of each tag. For tags "a" and "bc" this gives
         // (1+1)+(1+2)=5 bytes.
         for(int i = 0; i < this.deviceTags_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.deviceTags_.getRaw(i));
         }

         size += dataSize;
         // Field 4's tag, 34, fits in a single varint byte, so each entry adds exactly one byte;
         // in the example above the total becomes 5+2=7.
         size += 1 * this.getDeviceTagsList().size();
         if ((this.bitField0_ & 4) != 0) {
            size += CodedOutputStream.computeBoolSize(5, this.updateDeviceTags_);
         }

         if ((this.bitField0_ & 8) != 0) {
            size += CodedOutputStream.computeBoolSize(6, this.draining_);
         }

         if ((this.bitField0_ & 16) != 0) {
            size += CodedOutputStream.computeEnumSize(7, this.deviceType_);
         }

         if ((this.bitField0_ & 32) != 0) {
            size += CodedOutputStream.computeBoolSize(8, this.removeDeviceType_);
         }

         if ((this.bitField0_ & 64) != 0) {
            size += GeneratedMessageV3.computeStringSize(9, this.comment_);
         }

         if ((this.bitField0_ & 128) != 0) {
            size += CodedOutputStream.computeEnumSize(10, this.setLedStatus_);
         }

         if ((this.bitField0_ & 256) != 0) {
            size += CodedOutputStream.computeMessageSize(11, this.getSetDeviceHealth());
         }

         if ((this.bitField0_ & 512) != 0) {
            size += CodedOutputStream.computeEnumSize(12, this.setMountState_);
         }

         if ((this.bitField0_ & 1024) != 0) {
            size += CodedOutputStream.computeEnumSize(13, this.setFilesystemCheckBeforeMount_);
         }

         if ((this.bitField0_ & 2048) != 0) {
            size += CodedOutputStream.computeEnumSize(14, this.setTrimDeviceMethod_);
         }

         size += this.unknownFields.getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Compares presence first and values only when both sides have the field, so a value left over
    * in an absent field never counts. Enum fields are compared by their stored numbers rather than
    * through the getters' fallbacks.
    */
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof MGMTAPI$UpdateDeviceRequest)) {
         // Other message types fall back to the base class comparison.
         return super.equals(obj);
      } else {
         MGMTAPI$UpdateDeviceRequest other = (MGMTAPI$UpdateDeviceRequest)obj;
         if (this.hasDeviceId() != other.hasDeviceId()) {
            return false;
         } else if (this.hasDeviceId() && this.getDeviceId() != other.getDeviceId()) {
            return false;
         } else if (this.hasSetDeviceStatus() != other.hasSetDeviceStatus()) {
            return false;
         } else if (this.hasSetDeviceStatus() && this.setDeviceStatus_ != other.setDeviceStatus_) {
            return false;
         } else if (!this.getDeviceTagsList().equals(other.getDeviceTagsList())) {
            return false;
         } else if (this.hasUpdateDeviceTags() != other.hasUpdateDeviceTags()) {
            return false;
         } else if (this.hasUpdateDeviceTags() && this.getUpdateDeviceTags() != other.getUpdateDeviceTags()) {
            return false;
         } else if (this.hasDraining() != other.hasDraining()) {
            return false;
         } else if (this.hasDraining() && this.getDraining() != other.getDraining()) {
            return false;
         } else if (this.hasDeviceType() != other.hasDeviceType()) {
            return false;
         } else if (this.hasDeviceType() && this.deviceType_ != other.deviceType_) {
            return false;
         } else if (this.hasRemoveDeviceType() != other.hasRemoveDeviceType()) {
            return false;
         } else if (this.hasRemoveDeviceType() && this.getRemoveDeviceType() != other.getRemoveDeviceType()) {
            return false;
         } else if (this.hasComment() != other.hasComment()) {
            return false;
         } else if (this.hasComment() && !this.getComment().equals(other.getComment())) {
            return false;
         } else if (this.hasSetLedStatus() != other.hasSetLedStatus()) {
            return false;
         } else if (this.hasSetLedStatus() && this.setLedStatus_ != other.setLedStatus_) {
            return false;
         } else if (this.hasSetDeviceHealth() != other.hasSetDeviceHealth()) {
            return false;
         } else if (this.hasSetDeviceHealth() && !this.getSetDeviceHealth().equals(other.getSetDeviceHealth())) {
            return false;
         } else if (this.hasSetMountState() != other.hasSetMountState()) {
            return false;
         } else if (this.hasSetMountState() && this.setMountState_ != other.setMountState_) {
            return false;
         } else if (this.hasSetFilesystemCheckBeforeMount() != other.hasSetFilesystemCheckBeforeMount()) {
            return false;
         } else if (this.hasSetFilesystemCheckBeforeMount() && this.setFilesystemCheckBeforeMount_ != other.setFilesystemCheckBeforeMount_) {
            return false;
         } else if (this.hasSetTrimDeviceMethod() != other.hasSetTrimDeviceMethod()) {
            return false;
         } else if (this.hasSetTrimDeviceMethod() && this.setTrimDeviceMethod_ != other.setTrimDeviceMethod_) {
            return false;
         } else {
            return this.unknownFields.equals(other.unknownFields);
         }
      }
   }

   /**
    * memoizedHashCode of 0 means not yet computed, so a message whose hash really is 0 is
    * recomputed on every call. Each present field mixes its number (times 37) and its value (times
    * 53) into a seed of 19 and the descriptor's hash, and the unknown fields are mixed last (times
    * 29).
    */
   public int hashCode() {
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         int hash = 19;
         hash = 41 * hash + getDescriptor().hashCode();
         if (this.hasDeviceId()) {
            hash = 37 * hash + 1;
            hash = 53 * hash + Internal.hashLong(this.getDeviceId());
         }

         if (this.hasSetDeviceStatus()) {
            hash = 37 * hash + 2;
            hash = 53 * hash + this.setDeviceStatus_;
         }

         // The tags are mixed in only when non-empty, so the hash agrees with equals, which treats
         // two empty lists as equal.
         if (this.getDeviceTagsCount() > 0) {
            hash = 37 * hash + 4;
            hash = 53 * hash + this.getDeviceTagsList().hashCode();
         }

         if (this.hasUpdateDeviceTags()) {
            hash = 37 * hash + 5;
            hash = 53 * hash + Internal.hashBoolean(this.getUpdateDeviceTags());
         }

         if (this.hasDraining()) {
            hash = 37 * hash + 6;
            hash = 53 * hash + Internal.hashBoolean(this.getDraining());
         }

         if (this.hasDeviceType()) {
            hash = 37 * hash + 7;
            hash = 53 * hash + this.deviceType_;
         }

         if (this.hasRemoveDeviceType()) {
            hash = 37 * hash + 8;
            hash = 53 * hash + Internal.hashBoolean(this.getRemoveDeviceType());
         }

         if (this.hasComment()) {
            hash = 37 * hash + 9;
            hash = 53 * hash + this.getComment().hashCode();
         }

         if (this.hasSetLedStatus()) {
            hash = 37 * hash + 10;
            hash = 53 * hash + this.setLedStatus_;
         }

         if (this.hasSetDeviceHealth()) {
            hash = 37 * hash + 11;
            hash = 53 * hash + this.getSetDeviceHealth().hashCode();
         }

         if (this.hasSetMountState()) {
            hash = 37 * hash + 12;
            hash = 53 * hash + this.setMountState_;
         }

         if (this.hasSetFilesystemCheckBeforeMount()) {
            hash = 37 * hash + 13;
            hash = 53 * hash + this.setFilesystemCheckBeforeMount_;
         }

         if (this.hasSetTrimDeviceMethod()) {
            hash = 37 * hash + 14;
            hash = 53 * hash + this.setTrimDeviceMethod_;
         }

         hash = 29 * hash + this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   public static MGMTAPI$UpdateDeviceRequest parseFrom(ByteBuffer data) {
      return (MGMTAPI$UpdateDeviceRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$UpdateDeviceRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) {
      return (MGMTAPI$UpdateDeviceRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$UpdateDeviceRequest parseFrom(ByteString data) {
      return (MGMTAPI$UpdateDeviceRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$UpdateDeviceRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) {
      return (MGMTAPI$UpdateDeviceRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$UpdateDeviceRequest parseFrom(byte[] data) {
      return (MGMTAPI$UpdateDeviceRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$UpdateDeviceRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) {
      return (MGMTAPI$UpdateDeviceRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$UpdateDeviceRequest parseFrom(InputStream input) {
      // The InputStream and CodedInputStream forms rethrow I/O failures as IOException, while the
      // byte-based forms above report only parse errors.
      return (MGMTAPI$UpdateDeviceRequest)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$UpdateDeviceRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) {
      return (MGMTAPI$UpdateDeviceRequest)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public static MGMTAPI$UpdateDeviceRequest parseDelimitedFrom(InputStream input) {
      // Reads a varint length prefix first and then parses exactly that many bytes, so several
      // messages can be read in turn from one stream.
      return (MGMTAPI$UpdateDeviceRequest)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
   }

   public static MGMTAPI$UpdateDeviceRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) {
      return (MGMTAPI$UpdateDeviceRequest)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
   }

   public static MGMTAPI$UpdateDeviceRequest parseFrom(CodedInputStream input) {
      return (MGMTAPI$UpdateDeviceRequest)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$UpdateDeviceRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
      return (MGMTAPI$UpdateDeviceRequest)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public MGMTAPI$UpdateDeviceRequest$Builder newBuilderForType() {
      return newBuilder();
   }

   public static MGMTAPI$UpdateDeviceRequest$Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
   }

   public static MGMTAPI$UpdateDeviceRequest$Builder newBuilder(MGMTAPI$UpdateDeviceRequest prototype) {
      // Starts from an empty builder and copies the prototype's set fields into it.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   public MGMTAPI$UpdateDeviceRequest$Builder toBuilder() {
      // The default instance has nothing to copy, so its builder is created without a merge.
      return this == DEFAULT_INSTANCE ? new MGMTAPI$UpdateDeviceRequest$Builder() : new MGMTAPI$UpdateDeviceRequest$Builder().mergeFrom(this);
   }

   protected MGMTAPI$UpdateDeviceRequest$Builder newBuilderForType(GeneratedMessageV3$BuilderParent parent) {
      // The parent is passed to the builder so that a message nested in another builder can report
      // changes to it.
      MGMTAPI$UpdateDeviceRequest$Builder builder = new MGMTAPI$UpdateDeviceRequest$Builder(parent);
      return builder;
   }

   public static MGMTAPI$UpdateDeviceRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public static Parser parser() {
      return PARSER;
   }

   public Parser getParserForType() {
      return PARSER;
   }

   public MGMTAPI$UpdateDeviceRequest getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }
}
