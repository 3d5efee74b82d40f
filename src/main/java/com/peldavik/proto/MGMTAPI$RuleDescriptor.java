/*
 * Holds one rule description as a protocol buffer message: a rule identifier, an optional nested
 * alert configuration, sensor identifier and text fields, a repeated list of sensor parameter
 * strings, two repeated lists of rule actions, and a severity enum. The stream constructor reads
 * wire tags into fields and sets a presence bit in bitField0_ for each singular field it sees.
 * writeTo, getSerializedSize, equals and hashCode all check those same bits, so a field counts
 * only when its bit is set. String fields hold either a String or a ByteString and switch form
 * lazily on access. Parsing goes through PARSER, and new values are made through builders obtained
 * from newBuilder or toBuilder.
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

/**
 * Field values are fixed once construction ends; the only later changes are the cached
 * String/ByteString form of text fields and the memoized size, hash and initialization results.
 */
public final class MGMTAPI$RuleDescriptor extends GeneratedMessageV3 implements MGMTAPI$RuleDescriptorOrBuilder {
   private static final long serialVersionUID = 0L;
   /**
    * Presence bits for singular fields: 1 rule identifier, 2 alert configuration, 4 sensor
    * identifier, 8 description, 16 message, 32 suggested action, 64 severity. Repeated fields have
    * no bit; an empty list means absent.
    */
   int bitField0_;
   public static final int RULE_IDENTIFIER_FIELD_NUMBER = 1;
   /**
    * Holds either a String or a ByteString; it is volatile so that a getter swapping one form for
    * the other is seen by other threads, and both forms always stand for the same text.
    */
   volatile Object ruleIdentifier_;
   public static final int ALERT_CONFIGURATION_FIELD_NUMBER = 2;
   /**
    * Null when the field was never read; getAlertConfiguration then returns the default instance
    * instead, so callers should test hasAlertConfiguration rather than compare against null.
    */
   MGMTAPI$AlertConfiguration alertConfiguration_;
   public static final int SENSOR_IDENTIFIER_FIELD_NUMBER = 6;
   volatile Object sensorIdentifier_;
   public static final int SENSOR_PARAMETERS_FIELD_NUMBER = 7;
   /**
    * Starts as the shared empty list; parsing swaps in a new list on the first element and wraps
    * it as an unmodifiable view at the end. Elements may be stored as String or ByteString.
    */
   LazyStringList sensorParameters_;
   public static final int SENSOR_DESCRIPTION_FIELD_NUMBER = 8;
   volatile Object sensorDescription_;
   public static final int SENSOR_MESSAGE_FIELD_NUMBER = 9;
   volatile Object sensorMessage_;
   public static final int SENSOR_SUGGESTED_ACTION_FIELD_NUMBER = 10;
   volatile Object sensorSuggestedAction_;
   public static final int OBSOLETE_ACTIONS_FIELD_NUMBER = 5;
   /**
    * Elements are RuleAction messages; the list is raw-typed, so getters cast on each read.
    */
   List obsoleteActions_;
   public static final int OBSOLETE_SUPPORTED_ACTIONS_FIELD_NUMBER = 12;
   List obsoleteSupportedActions_;
   public static final int SEVERITY_FIELD_NUMBER = 11;
   /**
    * Raw enum number rather than the enum object, so a value the enum does not know can still be
    * held; it defaults to 1 until a severity is parsed.
    */
   int severity_;
   /**
    * -1 means not yet computed, 0 means false, 1 means true; isInitialized fills it on first call.
    */
   private byte memoizedIsInitialized = -1;
   /**
    * Built with the private constructor, so it carries every default and no presence bits;
    * newBuilder and the default-instance getters return it.
    */
   private static final MGMTAPI$RuleDescriptor DEFAULT_INSTANCE = new MGMTAPI$RuleDescriptor();
   public static final Parser PARSER = new RuleDescriptorParser();

   /**
    * Leaves every field member at its Java default (null or 0), so the builder that calls this
    * must assign them before the message is read; only the base-class state comes from builder.
    */
   MGMTAPI$RuleDescriptor(GeneratedMessageV3$Builder builder) {
      super(builder);
   }

   /**
    * Gives each text field the empty string and each list an empty immutable list, so getters
    * never see null on a default message.
    */
   private MGMTAPI$RuleDescriptor() {
      this.ruleIdentifier_ = "";
      this.sensorIdentifier_ = "";
      this.sensorParameters_ = LazyStringArrayList.EMPTY;
      this.sensorDescription_ = "";
      this.sensorMessage_ = "";
      this.sensorSuggestedAction_ = "";
      this.obsoleteActions_ = Collections.emptyList();
      this.obsoleteSupportedActions_ = Collections.emptyList();
      this.severity_ = 1;
   }

   /**
    * Returns a fresh message carrying the same defaults as the private constructor.
    */
   protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter unusedPrivateParameter) {
      return new MGMTAPI$RuleDescriptor();
   }

   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   /**
    * Reads fields until end of input or an end-group tag; it runs this() first so that any field
    * missing from the input keeps its default.
    */
   MGMTAPI$RuleDescriptor(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
      this();
      // A null registry is rejected up front because nested readMessage calls pass it on.
      if (extensionRegistry == null) {
         throw new NullPointerException();
      } else {
         // Local flags showing which repeated lists have been replaced by a growable list: 8
         // sensor parameters, 128 obsolete actions, 256 obsolete supported actions. They are
         // unrelated to the bit values in bitField0_.
         int mutable_bitField0_ = 0;
         UnknownFieldSet$Builder unknownFields = UnknownFieldSet.newBuilder();

         try {
            boolean done = false;

            while(true) {
               while(!done) {
                  // Tag is field number shifted left 3 bits, OR the wire type; readTag returns 0
                  // at end of input.
                  int tag = input.readTag();
                  ByteString bs;
                  switch(tag) {
                  case 0:
                     done = true;
                     break;
                  // 10 = (1 << 3) | 2, field 1 as length-delimited bytes.
                  case 10:
                     // Keeps the raw bytes without a UTF-8 check; getRuleIdentifier decodes them
                     // later.
                     bs = input.readBytes();
                     this.bitField0_ |= 1;
                     this.ruleIdentifier_ = bs;
                     break;
                  // 18 = (2 << 3) | 2. If field 2 occurs more than once, the new message is merged
                  // into the earlier one instead of replacing it.
                  case 18:
                     MGMTAPI$AlertConfiguration$Builder subBuilder = null;
                     if ((this.bitField0_ & 2) != 0) {
                        subBuilder = this.alertConfiguration_.toBuilder();
                     }

                     this.alertConfiguration_ = (MGMTAPI$AlertConfiguration)input.readMessage(MGMTAPI$AlertConfiguration.PARSER, extensionRegistry);
                     if (subBuilder != null) {
                        subBuilder.mergeFrom(this.alertConfiguration_);
                        this.alertConfiguration_ = subBuilder.buildPartial();
                     }

                     this.bitField0_ |= 2;
                     break;
                  // 42 = (5 << 3) | 2. The first element replaces the immutable empty list with an
                  // ArrayList; later elements append to it.
                  case 42:
                     if ((mutable_bitField0_ & 128) == 0) {
                        this.obsoleteActions_ = new ArrayList();
                        mutable_bitField0_ |= 128;
                     }

                     this.obsoleteActions_.add(input.readMessage(MGMTAPI$RuleAction.PARSER, extensionRegistry));
                     break;
                  // 50 = (6 << 3) | 2, the sensor identifier, stored as raw bytes like field 1.
                  case 50:
                     bs = input.readBytes();
                     this.bitField0_ |= 4;
                     this.sensorIdentifier_ = bs;
                     break;
                  // 58 = (7 << 3) | 2; each occurrence appends one parameter, so repeats build the
                  // list rather than overwrite.
                  case 58:
                     bs = input.readBytes();
                     if ((mutable_bitField0_ & 8) == 0) {
                        this.sensorParameters_ = new LazyStringArrayList();
                        mutable_bitField0_ |= 8;
                     }

                     this.sensorParameters_.add(bs);
                     break;
                  // 66, 74 and 82 are fields 8, 9 and 10 with wire type 2; a repeated occurrence
                  // overwrites the earlier value.
                  case 66:
                     bs = input.readBytes();
                     this.bitField0_ |= 8;
                     this.sensorDescription_ = bs;
                     break;
                  case 74:
                     bs = input.readBytes();
                     this.bitField0_ |= 16;
                     this.sensorMessage_ = bs;
                     break;
                  case 82:
                     bs = input.readBytes();
                     this.bitField0_ |= 32;
                     this.sensorSuggestedAction_ = bs;
                     break;
                  // 88 = (11 << 3) | 0, a varint enum.
                  case 88:
                     int rawValue = input.readEnum();
                     MGMTAPI$FiringRule$RuleSeverity value = MGMTAPI$FiringRule$RuleSeverity.valueOf(rawValue);
                     // A number the enum does not know is kept in the unknown-field set under
                     // field 11, so it is written back out, but the severity bit stays clear and
                     // severity_ keeps its previous value.
                     if (value == null) {
                        unknownFields.mergeVarintField(11, rawValue);
                     } else {
                        this.bitField0_ |= 64;
                        this.severity_ = rawValue;
                     }
                     break;
                  // 98 = (12 << 3) | 2, appended the same way as field 5 but into its own list
                  // with mutable flag 256.
                  case 98:
                     if ((mutable_bitField0_ & 256) == 0) {
                        this.obsoleteSupportedActions_ = new ArrayList();
                        mutable_bitField0_ |= 256;
                     }

                     this.obsoleteSupportedActions_.add(input.readMessage(MGMTAPI$RuleAction.PARSER, extensionRegistry));
                     break;
                  // Unrecognized tags are copied into unknownFields; parseUnknownField returns
                  // false on an end-group tag, which ends this message.
                  default:
                     if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                        done = true;
                     }
                  }
               }

               return;
            }
         } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(this);
         } catch (IOException e) {
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
         } finally {
            if ((mutable_bitField0_ & 128) != 0) {
               this.obsoleteActions_ = Collections.unmodifiableList(this.obsoleteActions_);
            }

            if ((mutable_bitField0_ & 8) != 0) {
               this.sensorParameters_ = this.sensorParameters_.getUnmodifiableView();
            }

            if ((mutable_bitField0_ & 256) != 0) {
               this.obsoleteSupportedActions_ = Collections.unmodifiableList(this.obsoleteSupportedActions_);
            }

            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
         }

      }
   }

   /**
    * Schema descriptor for this message type, used for reflection and mixed into hashCode.
    */
   public static final Descriptors$Descriptor getDescriptor() {
      return MGMTAPI.internal_static_peldavik_json_RuleDescriptor_descriptor;
   }

   /**
    * Binds reflective field access to this class and its builder; the binding is set up on first
    * use.
    */
   protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
      return MGMTAPI.internal_static_peldavik_json_RuleDescriptor_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$RuleDescriptor.class, MGMTAPI$RuleDescriptor$Builder.class);
   }

   public boolean hasRuleIdentifier() {
      return (this.bitField0_ & 1) != 0;
   }

   /**
    * Returns the String form directly; otherwise it decodes the bytes as UTF-8 and caches the
    * String only if the bytes are valid UTF-8. Invalid bytes therefore stay stored as they are and
    * are written back unchanged, while each call returns a decoded copy with replacement
    * characters.
    */
   public String getRuleIdentifier() {
      Object ref = this.ruleIdentifier_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.ruleIdentifier_ = s;
         }

         return s;
      }
   }

   /**
    * Turns a String into UTF-8 bytes and caches them, so later writes and this getter reuse the
    * same ByteString.
    */
   public ByteString getRuleIdentifierBytes() {
      Object ref = this.ruleIdentifier_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.ruleIdentifier_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasAlertConfiguration() {
      return (this.bitField0_ & 2) != 0;
   }

   /**
    * Never returns null: if the field was never set, the shared default AlertConfiguration is
    * returned.
    */
   public MGMTAPI$AlertConfiguration getAlertConfiguration() {
      return this.alertConfiguration_ == null ? MGMTAPI$AlertConfiguration.getDefaultInstance() : this.alertConfiguration_;
   }

   public MGMTAPI$AlertConfigurationOrBuilder getAlertConfigurationOrBuilder() {
      return this.alertConfiguration_ == null ? MGMTAPI$AlertConfiguration.getDefaultInstance() : this.alertConfiguration_;
   }

   public boolean hasSensorIdentifier() {
      return (this.bitField0_ & 4) != 0;
   }

   /**
    * Same lazy decode-and-cache rule as getRuleIdentifier, applied to the sensor identifier.
    */
   public String getSensorIdentifier() {
      Object ref = this.sensorIdentifier_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.sensorIdentifier_ = s;
         }

         return s;
      }
   }

   public ByteString getSensorIdentifierBytes() {
      Object ref = this.sensorIdentifier_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.sensorIdentifier_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   /**
    * Returns the stored list itself; after parsing it is an unmodifiable view, and on a default
    * message it is the shared empty list.
    */
   public ProtocolStringList getSensorParametersList() {
      return this.sensorParameters_;
   }

   public int getSensorParametersCount() {
      return this.sensorParameters_.size();
   }

   /**
    * The lazy list decodes an element stored as bytes when it is read; index must be in 0 to count
    * - 1 or the list throws.
    */
   public String getSensorParameters(int index) {
      return (String)this.sensorParameters_.get(index);
   }

   public ByteString getSensorParametersBytes(int index) {
      return this.sensorParameters_.getByteString(index);
   }

   public boolean hasSensorDescription() {
      return (this.bitField0_ & 8) != 0;
   }

   /**
    * The description, message and suggested-action getters below follow the same String/ByteString
    * caching as getRuleIdentifier.
    */
   public String getSensorDescription() {
      Object ref = this.sensorDescription_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.sensorDescription_ = s;
         }

         return s;
      }
   }

   public ByteString getSensorDescriptionBytes() {
      Object ref = this.sensorDescription_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.sensorDescription_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasSensorMessage() {
      return (this.bitField0_ & 16) != 0;
   }

   public String getSensorMessage() {
      Object ref = this.sensorMessage_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.sensorMessage_ = s;
         }

         return s;
      }
   }

   public ByteString getSensorMessageBytes() {
      Object ref = this.sensorMessage_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.sensorMessage_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasSensorSuggestedAction() {
      return (this.bitField0_ & 32) != 0;
   }

   public String getSensorSuggestedAction() {
      Object ref = this.sensorSuggestedAction_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.sensorSuggestedAction_ = s;
         }

         return s;
      }
   }

   public ByteString getSensorSuggestedActionBytes() {
      Object ref = this.sensorSuggestedAction_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.sensorSuggestedAction_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   /**
    * The plain and OrBuilder list getters return the same list object, because every element is
    * already a built RuleAction.
    */
   public List getObsoleteActionsList() {
      return this.obsoleteActions_;
   }

   public List getObsoleteActionsOrBuilderList() {
      return this.obsoleteActions_;
   }

   public int getObsoleteActionsCount() {
      return this.obsoleteActions_.size();
   }

   public MGMTAPI$RuleAction getObsoleteActions(int index) {
      return (MGMTAPI$RuleAction)this.obsoleteActions_.get(index);
   }

   public MGMTAPI$RuleActionOrBuilder getObsoleteActionsOrBuilder(int index) {
      return (MGMTAPI$RuleActionOrBuilder)this.obsoleteActions_.get(index);
   }

   public List getObsoleteSupportedActionsList() {
      return this.obsoleteSupportedActions_;
   }

   public List getObsoleteSupportedActionsOrBuilderList() {
      return this.obsoleteSupportedActions_;
   }

   public int getObsoleteSupportedActionsCount() {
      return this.obsoleteSupportedActions_.size();
   }

   public MGMTAPI$RuleAction getObsoleteSupportedActions(int index) {
      return (MGMTAPI$RuleAction)this.obsoleteSupportedActions_.get(index);
   }

   public MGMTAPI$RuleActionOrBuilder getObsoleteSupportedActionsOrBuilder(int index) {
      return (MGMTAPI$RuleActionOrBuilder)this.obsoleteSupportedActions_.get(index);
   }

   public boolean hasSeverity() {
      return (this.bitField0_ & 64) != 0;
   }

   /**
    * Converts the raw number back to the enum; if the number is not a known constant, INFO is
    * returned.
    */
   public MGMTAPI$FiringRule$RuleSeverity getSeverity() {
      MGMTAPI$FiringRule$RuleSeverity result = MGMTAPI$FiringRule$RuleSeverity.valueOf(this.severity_);
      return result == null ? MGMTAPI$FiringRule$RuleSeverity.INFO : result;
   }

   /**
    * Only the nested alert configuration can make this false, and only when it is present and
    * reports itself uninitialized. The result is cached, so the check runs once per instance.
    */
   public final boolean isInitialized() {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) {
         return true;
      } else if (isInitialized == 0) {
         return false;
      } else if (this.hasAlertConfiguration() && !this.getAlertConfiguration().isInitialized()) {
         this.memoizedIsInitialized = 0;
         return false;
      } else {
         this.memoizedIsInitialized = 1;
         return true;
      }
   }

   /**
    * Writes fields in ascending field number order, 1, 2, 5 to 12, each singular field only when
    * its presence bit is set; text fields are written from whichever form is stored, so no
    * decoding happens here.
    */
   public void writeTo(CodedOutputStream output) throws IOException {
      if ((this.bitField0_ & 1) != 0) {
         GeneratedMessageV3.writeString(output, 1, this.ruleIdentifier_);
      }

      if ((this.bitField0_ & 2) != 0) {
         output.writeMessage(2, this.getAlertConfiguration());
      }

      for(int i = 0; i < this.obsoleteActions_.size(); ++i) {
         output.writeMessage(5, (MessageLite)this.obsoleteActions_.get(i));
      }

      if ((this.bitField0_ & 4) != 0) {
         GeneratedMessageV3.writeString(output, 6, this.sensorIdentifier_);
      }

      for(int i = 0; i < this.sensorParameters_.size(); ++i) {
         // getRaw passes the stored String or ByteString, so a parameter that was never read is
         // written from its original bytes.
         GeneratedMessageV3.writeString(output, 7, this.sensorParameters_.getRaw(i));
      }

      if ((this.bitField0_ & 8) != 0) {
         GeneratedMessageV3.writeString(output, 8, this.sensorDescription_);
      }

      if ((this.bitField0_ & 16) != 0) {
         GeneratedMessageV3.writeString(output, 9, this.sensorMessage_);
      }

      if ((this.bitField0_ & 32) != 0) {
         GeneratedMessageV3.writeString(output, 10, this.sensorSuggestedAction_);
      }

      if ((this.bitField0_ & 64) != 0) {
         output.writeEnum(11, this.severity_);
      }

      for(int i = 0; i < this.obsoleteSupportedActions_.size(); ++i) {
         output.writeMessage(12, (MessageLite)this.obsoleteSupportedActions_.get(i));
      }

      // Unknown fields go last, and this includes any unrecognized severity number kept during
      // parsing.
      this.unknownFields.writeTo(output);
   }

   /**
    * -1 in memoizedSize means not yet computed; the total is cached afterwards, which holds
    * because field values never change.
    */
   public int getSerializedSize() {
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         if ((this.bitField0_ & 1) != 0) {
            size += GeneratedMessageV3.computeStringSize(1, this.ruleIdentifier_);
         }

         if ((this.bitField0_ & 2) != 0) {
            size += CodedOutputStream.computeMessageSize(2, this.getAlertConfiguration());
         }

         for(int i = 0; i < this.obsoleteActions_.size(); ++i) {
            size += CodedOutputStream.computeMessageSize(5, (MessageLite)this.obsoleteActions_.get(i));
         }

         if ((this.bitField0_ & 4) != 0) {
            size += GeneratedMessageV3.computeStringSize(6, this.sensorIdentifier_);
         }

         // Sensor parameters are sized in two parts: the length prefix and bytes of each string,
         // then one tag byte per element.
         int dataSize = 0;

         int i;
         for(i = 0; i < this.sensorParameters_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.sensorParameters_.getRaw(i));
         }

         size += dataSize;
         // Tag 58 fits in one varint byte, so each element costs one tag byte. For parameters "ab"
         // and "c": dataSize = (1 + 2) + (1 + 1) = 5, plus 2 tag bytes gives 7.
         size += 1 * this.getSensorParametersList().size();
         if ((this.bitField0_ & 8) != 0) {
            size += GeneratedMessageV3.computeStringSize(8, this.sensorDescription_);
         }

         if ((this.bitField0_ & 16) != 0) {
            size += GeneratedMessageV3.computeStringSize(9, this.sensorMessage_);
         }

         if ((this.bitField0_ & 32) != 0) {
            size += GeneratedMessageV3.computeStringSize(10, this.sensorSuggestedAction_);
         }

         if ((this.bitField0_ & 64) != 0) {
            size += CodedOutputStream.computeEnumSize(11, this.severity_);
         }

         for(i = 0; i < this.obsoleteSupportedActions_.size(); ++i) {
            size += CodedOutputStream.computeMessageSize(12, (MessageLite)this.obsoleteSupportedActions_.get(i));
         }

         size += this.unknownFields.getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Two messages are equal when every presence bit matches, every present value matches, the
    * repeated lists match element by element, and the unknown fields match.
    */
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof MGMTAPI$RuleDescriptor)) {
         // For other types the result comes from the base class, which compares through
         // reflection.
         return super.equals(obj);
      } else {
         MGMTAPI$RuleDescriptor other = (MGMTAPI$RuleDescriptor)obj;
         if (this.hasRuleIdentifier() != other.hasRuleIdentifier()) {
            return false;
         } else if (this.hasRuleIdentifier() && !this.getRuleIdentifier().equals(other.getRuleIdentifier())) {
            return false;
         } else if (this.hasAlertConfiguration() != other.hasAlertConfiguration()) {
            return false;
         } else if (this.hasAlertConfiguration() && !this.getAlertConfiguration().equals(other.getAlertConfiguration())) {
            return false;
         } else if (this.hasSensorIdentifier() != other.hasSensorIdentifier()) {
            return false;
         } else if (this.hasSensorIdentifier() && !this.getSensorIdentifier().equals(other.getSensorIdentifier())) {
            return false;
         } else if (!this.getSensorParametersList().equals(other.getSensorParametersList())) {
            return false;
         } else if (this.hasSensorDescription() != other.hasSensorDescription()) {
            return false;
         } else if (this.hasSensorDescription() && !this.getSensorDescription().equals(other.getSensorDescription())) {
            return false;
         } else if (this.hasSensorMessage() != other.hasSensorMessage()) {
            return false;
         } else if (this.hasSensorMessage() && !this.getSensorMessage().equals(other.getSensorMessage())) {
            return false;
         } else if (this.hasSensorSuggestedAction() != other.hasSensorSuggestedAction()) {
            return false;
         } else if (this.hasSensorSuggestedAction() && !this.getSensorSuggestedAction().equals(other.getSensorSuggestedAction())) {
            return false;
         } else if (!this.getObsoleteActionsList().equals(other.getObsoleteActionsList())) {
            return false;
         } else if (!this.getObsoleteSupportedActionsList().equals(other.getObsoleteSupportedActionsList())) {
            return false;
         } else if (this.hasSeverity() != other.hasSeverity()) {
            return false;
         } else if (this.hasSeverity() && this.severity_ != other.severity_) {
            return false;
         } else {
            return this.unknownFields.equals(other.unknownFields);
         }
      }
   }

   /**
    * 0 means not yet computed; if the mix happens to come to 0, it is simply recomputed on each
    * call.
    */
   public int hashCode() {
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         // Each present field mixes in its field number, then its value, so the same value under
         // different fields gives different hashes; fields hash in the order shown, not by field
         // number.
         int hash = 41;
         hash = 19 * hash + getDescriptor().hashCode();
         if (this.hasRuleIdentifier()) {
            hash = 37 * hash + 1;
            hash = 53 * hash + this.getRuleIdentifier().hashCode();
         }

         if (this.hasAlertConfiguration()) {
            hash = 37 * hash + 2;
            hash = 53 * hash + this.getAlertConfiguration().hashCode();
         }

         if (this.hasSensorIdentifier()) {
            hash = 37 * hash + 6;
            hash = 53 * hash + this.getSensorIdentifier().hashCode();
         }

         // Empty lists are skipped, matching equals, which treats empty and absent lists alike.
         if (this.getSensorParametersCount() > 0) {
            hash = 37 * hash + 7;
            hash = 53 * hash + this.getSensorParametersList().hashCode();
         }

         if (this.hasSensorDescription()) {
            hash = 37 * hash + 8;
            hash = 53 * hash + this.getSensorDescription().hashCode();
         }

         if (this.hasSensorMessage()) {
            hash = 37 * hash + 9;
            hash = 53 * hash + this.getSensorMessage().hashCode();
         }

         if (this.hasSensorSuggestedAction()) {
            hash = 37 * hash + 10;
            hash = 53 * hash + this.getSensorSuggestedAction().hashCode();
         }

         if (this.getObsoleteActionsCount() > 0) {
            hash = 37 * hash + 5;
            hash = 53 * hash + this.getObsoleteActionsList().hashCode();
         }

         if (this.getObsoleteSupportedActionsCount() > 0) {
            hash = 37 * hash + 12;
            hash = 53 * hash + this.getObsoleteSupportedActionsList().hashCode();
         }

         if (this.hasSeverity()) {
            hash = 37 * hash + 11;
            hash = 53 * hash + this.severity_;
         }

         // Unknown fields are mixed in last, so two messages that differ only in unknown fields
         // usually hash differently, in line with equals.
         hash = 29 * hash + this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   /**
    * These in-memory overloads report bad input as InvalidProtocolBufferException and pass parsing
    * to PARSER.
    */
   public static MGMTAPI$RuleDescriptor parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return (MGMTAPI$RuleDescriptor)PARSER.parseFrom(data);
   }

   public static MGMTAPI$RuleDescriptor parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$RuleDescriptor)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$RuleDescriptor parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return (MGMTAPI$RuleDescriptor)PARSER.parseFrom(data);
   }

   public static MGMTAPI$RuleDescriptor parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$RuleDescriptor)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$RuleDescriptor parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return (MGMTAPI$RuleDescriptor)PARSER.parseFrom(data);
   }

   public static MGMTAPI$RuleDescriptor parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$RuleDescriptor)PARSER.parseFrom(data, extensionRegistry);
   }

   /**
    * Stream overloads go through the base-class helper, which reports stream failures as a plain
    * IOException.
    */
   public static MGMTAPI$RuleDescriptor parseFrom(InputStream input) throws IOException {
      return (MGMTAPI$RuleDescriptor)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$RuleDescriptor parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$RuleDescriptor)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   /**
    * Reads a varint length prefix first, then exactly that many bytes as one message, so several
    * messages can share one stream.
    */
   public static MGMTAPI$RuleDescriptor parseDelimitedFrom(InputStream input) throws IOException {
      return (MGMTAPI$RuleDescriptor)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
   }

   public static MGMTAPI$RuleDescriptor parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$RuleDescriptor)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
   }

   public static MGMTAPI$RuleDescriptor parseFrom(CodedInputStream input) throws IOException {
      return (MGMTAPI$RuleDescriptor)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$RuleDescriptor parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$RuleDescriptor)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public MGMTAPI$RuleDescriptor$Builder newBuilderForType() {
      return newBuilder();
   }

   /**
    * Builds from the default instance, so a new builder starts with every field at its default.
    */
   public static MGMTAPI$RuleDescriptor$Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
   }

   /**
    * Copies the prototype's present fields and lists into a fresh builder; the prototype itself is
    * not changed.
    */
   public static MGMTAPI$RuleDescriptor$Builder newBuilder(MGMTAPI$RuleDescriptor prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   /**
    * The default instance needs nothing copied, so it gets a blank builder and skips the merge.
    */
   public MGMTAPI$RuleDescriptor$Builder toBuilder() {
      return this == DEFAULT_INSTANCE ? new MGMTAPI$RuleDescriptor$Builder() : (new MGMTAPI$RuleDescriptor$Builder()).mergeFrom(this);
   }

   /**
    * Gives a builder tied to a parent builder, so a nested builder can report its changes upward.
    */
   protected MGMTAPI$RuleDescriptor$Builder newBuilderForType(GeneratedMessageV3$BuilderParent parent) {
      MGMTAPI$RuleDescriptor$Builder builder = new MGMTAPI$RuleDescriptor$Builder(parent);
      return builder;
   }

   public static MGMTAPI$RuleDescriptor getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public static Parser parser() {
      return PARSER;
   }

   public Parser getParserForType() {
      return PARSER;
   }

   public MGMTAPI$RuleDescriptor getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }

}
