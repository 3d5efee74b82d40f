/*
 * Holds a network configuration message with three repeated string lists, two repeated lists of
 * GLOBALCONFIGURATION$NetworkList messages and an optional GLOBALCONFIGURATION$QosSettings, and
 * converts it to and from the protobuf wire format. Bytes enter through the static parseFrom and
 * parseDelimitedFrom methods, which hand off to PARSER; the stream constructor reads tags until
 * the end of input and then freezes every list it filled. Once built, instances are read-only: the
 * getters return the stored lists directly, and writeTo and getSerializedSize walk the fields in
 * the same order. The serialized size and the hash code are computed once and then cached in
 * inherited fields, and bit 1 of bitField0_ records whether the QoS message is present.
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

public final class GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig extends GeneratedMessageV3 implements GLOBALCONFIGURATION$SystemConfiguration$NetworkConfigOrBuilder {
   private static final long serialVersionUID = 0L;
   /**
    * Presence bits for singular fields; only bit 1 (value 1) is used here, and it is set when a
    * QoS settings message has been read or built.
    */
   int bitField0_;
   public static final int ENABLED_SERVICE_NETWORKS_FIELD_NUMBER = 1;
   /**
    * Starts as the shared LazyStringArrayList.EMPTY and is replaced by a private list only once an
    * element is parsed, so messages without this field share one empty list.
    */
   LazyStringList enabledServiceNetworks_;
   public static final int ENABLED_CLIENT_NETWORKS_FIELD_NUMBER = 2;
   LazyStringList enabledClientNetworks_;
   public static final int TRUSTED_SERVICE_NETWORKS_FIELD_NUMBER = 4;
   LazyStringList trustedServiceNetworks_;
   public static final int ENCRYPTED_NETWORK_PAIRS_FIELD_NUMBER = 3;
   /**
    * Raw List whose elements are GLOBALCONFIGURATION$NetworkList messages; callers cast each
    * element, as getEncryptedNetworkPairs does.
    */
   List encryptedNetworkPairs_;
   public static final int RDMA_NETWORK_PAIRS_FIELD_NUMBER = 5;
   List rdmaNetworkPairs_;
   public static final int QOS_SETTINGS_FIELD_NUMBER = 8;
   /**
    * Stays null until field 8 is parsed or set by a builder; getQosSettings turns null into the
    * default instance, so callers should use hasQosSettings to tell absence apart from an empty
    * value.
    */
   GLOBALCONFIGURATION$QosSettings qosSettings_;

   /**
    * Used by the builder's build path; the superclass constructor takes the unknown fields from
    * the builder, and the builder is expected to fill the field values.
    */
   GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig(GeneratedMessageV3$Builder builder) {
      super(builder);
   }

   /**
    * Every list starts as an immutable empty list, so a message with no data for a field needs no
    * allocation and cannot be changed through its getters.
    */
   private GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig() {
      this.enabledServiceNetworks_ = LazyStringArrayList.EMPTY;
      this.enabledClientNetworks_ = LazyStringArrayList.EMPTY;
      this.trustedServiceNetworks_ = LazyStringArrayList.EMPTY;
      this.encryptedNetworkPairs_ = Collections.emptyList();
      this.rdmaNetworkPairs_ = Collections.emptyList();
   }

   /**
    * Lets the protobuf runtime create a blank instance through reflection without reaching the
    * private constructor directly.
    */
   protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter unused) {
      return new GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig();
   }

   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   /**
    * Parses one message from the stream, field by field, until tag 0 (end of input) or an
    * end-group tag; any repeated field may appear any number of times and in any order, and each
    * occurrence is appended.
    */
   GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      this();
      if (extensionRegistry == null) {
         throw new NullPointerException();
      } else {
         // Local bits that record which lists this parse has already swapped from the shared empty
         // list to a mutable list: 1 service, 2 client, 4 trusted, 8 encrypted pairs, 16 RDMA
         // pairs; the finally block uses the same bits to know which lists to freeze.
         int mutable_bitField0_ = 0;
         UnknownFieldSet$Builder unknownFields = UnknownFieldSet.newBuilder();

         try {
            boolean done = false;

            while(!done) {
               int tag = input.readTag();
               switch(tag) {
               case 0:
                  done = true;
                  break;
               // Tags follow the protobuf rule field number times 8 plus wire type, so 10 is field
               // 1 with length-delimited type 2; the bytes are stored without UTF-8 decoding,
               // which is deferred until a getter asks for a String.
               case 10: {
                  ByteString bs = input.readBytes();
                  if ((mutable_bitField0_ & 1) == 0) {
                     this.enabledServiceNetworks_ = new LazyStringArrayList();
                     mutable_bitField0_ |= 1;
                  }

                  this.enabledServiceNetworks_.add(bs);
                  break;
               }
               case 18: {
                  ByteString bs = input.readBytes();
                  if ((mutable_bitField0_ & 2) == 0) {
                     this.enabledClientNetworks_ = new LazyStringArrayList();
                     mutable_bitField0_ |= 2;
                  }

                  this.enabledClientNetworks_.add(bs);
                  break;
               }
               // Tag 26 is field 3, a nested message; each occurrence is parsed with the
               // NetworkList parser and appended, so the list keeps wire order.
               case 26:
                  if ((mutable_bitField0_ & 8) == 0) {
                     this.encryptedNetworkPairs_ = new ArrayList();
                     mutable_bitField0_ |= 8;
                  }

                  this.encryptedNetworkPairs_.add(input.readMessage(GLOBALCONFIGURATION$NetworkList.PARSER, extensionRegistry));
                  break;
               case 34: {
                  ByteString bs = input.readBytes();
                  if ((mutable_bitField0_ & 4) == 0) {
                     this.trustedServiceNetworks_ = new LazyStringArrayList();
                     mutable_bitField0_ |= 4;
                  }

                  this.trustedServiceNetworks_.add(bs);
                  break;
               }
               case 42:
                  if ((mutable_bitField0_ & 16) == 0) {
                     this.rdmaNetworkPairs_ = new ArrayList();
                     mutable_bitField0_ |= 16;
                  }

                  this.rdmaNetworkPairs_.add(input.readMessage(GLOBALCONFIGURATION$NetworkList.PARSER, extensionRegistry));
                  break;
               // Tag 66 is field 8; if a QoS message was already read, the new one is merged into
               // it, so two occurrences on the wire combine into one value instead of the later
               // one replacing the earlier.
               case 66:
                  GLOBALCONFIGURATION$QosSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 1) != 0) {
                     subBuilder = this.qosSettings_.toBuilder();
                  }

                  this.qosSettings_ = (GLOBALCONFIGURATION$QosSettings)input.readMessage(GLOBALCONFIGURATION$QosSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.qosSettings_);
                     this.qosSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 1;
                  break;
               // Unrecognized tags are kept in unknownFields so they survive a later writeTo; a
               // false return from parseUnknownField ends the loop.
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
            if ((mutable_bitField0_ & 1) != 0) {
               this.enabledServiceNetworks_ = this.enabledServiceNetworks_.getUnmodifiableView();
            }

            if ((mutable_bitField0_ & 2) != 0) {
               this.enabledClientNetworks_ = this.enabledClientNetworks_.getUnmodifiableView();
            }

            if ((mutable_bitField0_ & 8) != 0) {
               this.encryptedNetworkPairs_ = Collections.unmodifiableList(this.encryptedNetworkPairs_);
            }

            if ((mutable_bitField0_ & 4) != 0) {
               this.trustedServiceNetworks_ = this.trustedServiceNetworks_.getUnmodifiableView();
            }

            if ((mutable_bitField0_ & 16) != 0) {
               this.rdmaNetworkPairs_ = Collections.unmodifiableList(this.rdmaNetworkPairs_);
            }

            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
         }

      }
   }

   public static final Descriptors$Descriptor getDescriptor() {
      return GLOBALCONFIGURATION.internal_static_peldavik_pbrpc_db_SystemConfiguration_NetworkConfig_descriptor;
   }

   /**
    * Reflection-based accessors rely on this table; it is initialized lazily on first use with
    * this class and its builder class.
    */
   protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
      return GLOBALCONFIGURATION.internal_static_peldavik_pbrpc_db_SystemConfiguration_NetworkConfig_fieldAccessorTable.ensureFieldAccessorsInitialized(GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig.class, GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$Builder.class);
   }

   public ProtocolStringList getEnabledServiceNetworksList() {
      return this.enabledServiceNetworks_;
   }

   public int getEnabledServiceNetworksCount() {
      return this.enabledServiceNetworks_.size();
   }

   /**
    * LazyStringArrayList.get returns a String, decoding stored bytes as UTF-8 when needed; an
    * index outside 0 to count minus 1 throws IndexOutOfBoundsException.
    */
   public String getEnabledServiceNetworks(int index) {
      return (String)this.enabledServiceNetworks_.get(index);
   }

   /**
    * Returns the element as UTF-8 bytes, which avoids a String round trip when the raw value is
    * only being copied or compared.
    */
   public ByteString getEnabledServiceNetworksBytes(int index) {
      return this.enabledServiceNetworks_.getByteString(index);
   }

   public ProtocolStringList getEnabledClientNetworksList() {
      return this.enabledClientNetworks_;
   }

   public int getEnabledClientNetworksCount() {
      return this.enabledClientNetworks_.size();
   }

   public String getEnabledClientNetworks(int index) {
      return (String)this.enabledClientNetworks_.get(index);
   }

   public ByteString getEnabledClientNetworksBytes(int index) {
      return this.enabledClientNetworks_.getByteString(index);
   }

   public ProtocolStringList getTrustedServiceNetworksList() {
      return this.trustedServiceNetworks_;
   }

   public int getTrustedServiceNetworksCount() {
      return this.trustedServiceNetworks_.size();
   }

   public String getTrustedServiceNetworks(int index) {
      return (String)this.trustedServiceNetworks_.get(index);
   }

   public ByteString getTrustedServiceNetworksBytes(int index) {
      return this.trustedServiceNetworks_.getByteString(index);
   }

   /**
    * Returns the internal list itself; it is unmodifiable after parsing, so callers must copy it
    * before changing anything.
    */
   public List getEncryptedNetworkPairsList() {
      return this.encryptedNetworkPairs_;
   }

   /**
    * Same list as getEncryptedNetworkPairsList, since each NetworkList message also serves as its
    * own read-only OrBuilder view.
    */
   public List getEncryptedNetworkPairsOrBuilderList() {
      return this.encryptedNetworkPairs_;
   }

   public int getEncryptedNetworkPairsCount() {
      return this.encryptedNetworkPairs_.size();
   }

   public GLOBALCONFIGURATION$NetworkList getEncryptedNetworkPairs(int index) {
      return (GLOBALCONFIGURATION$NetworkList)this.encryptedNetworkPairs_.get(index);
   }

   public GLOBALCONFIGURATION$NetworkListOrBuilder getEncryptedNetworkPairsOrBuilder(int index) {
      return (GLOBALCONFIGURATION$NetworkListOrBuilder)this.encryptedNetworkPairs_.get(index);
   }

   public List getRdmaNetworkPairsList() {
      return this.rdmaNetworkPairs_;
   }

   public List getRdmaNetworkPairsOrBuilderList() {
      return this.rdmaNetworkPairs_;
   }

   public int getRdmaNetworkPairsCount() {
      return this.rdmaNetworkPairs_.size();
   }

   public GLOBALCONFIGURATION$NetworkList getRdmaNetworkPairs(int index) {
      return (GLOBALCONFIGURATION$NetworkList)this.rdmaNetworkPairs_.get(index);
   }

   public GLOBALCONFIGURATION$NetworkListOrBuilder getRdmaNetworkPairsOrBuilder(int index) {
      return (GLOBALCONFIGURATION$NetworkListOrBuilder)this.rdmaNetworkPairs_.get(index);
   }

   /**
    * True only when field 8 was present in the parsed bytes or set on the builder, even if the QoS
    * message itself holds only default values.
    */
   public boolean hasQosSettings() {
      return (this.bitField0_ & 1) != 0;
   }

   /**
    * Never returns null: when the field is absent the QoS default instance is returned, so
    * hasQosSettings is the only way to detect absence.
    */
   public GLOBALCONFIGURATION$QosSettings getQosSettings() {
      return this.qosSettings_ == null ? GLOBALCONFIGURATION$QosSettings.getDefaultInstance() : this.qosSettings_;
   }

   public GLOBALCONFIGURATION$QosSettingsOrBuilder getQosSettingsOrBuilder() {
      return this.qosSettings_ == null ? GLOBALCONFIGURATION$QosSettings.getDefaultInstance() : this.qosSettings_;
   }

   /**
    * Cache for isInitialized: -1 means not yet computed, 1 means initialized.
    */
   private byte memoizedIsInitialized = -1;

   /**
    * The message has no required fields, so the first call stores 1 and every later call returns
    * true from the cache.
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
    * Writes fields in field-number order 1, 2, 3, 4, 5, 8 and then the unknown fields, matching
    * the sums in getSerializedSize.
    */
   public void writeTo(CodedOutputStream output) throws IOException {
      for(int i = 0; i < this.enabledServiceNetworks_.size(); ++i) {
         // getRaw hands over the stored String or ByteString as is, so writeString can encode
         // either form without first converting it.
         GeneratedMessageV3.writeString(output, 1, this.enabledServiceNetworks_.getRaw(i));
      }

      for(int i = 0; i < this.enabledClientNetworks_.size(); ++i) {
         GeneratedMessageV3.writeString(output, 2, this.enabledClientNetworks_.getRaw(i));
      }

      for(int i = 0; i < this.encryptedNetworkPairs_.size(); ++i) {
         output.writeMessage(3, (MessageLite)this.encryptedNetworkPairs_.get(i));
      }

      for(int i = 0; i < this.trustedServiceNetworks_.size(); ++i) {
         GeneratedMessageV3.writeString(output, 4, this.trustedServiceNetworks_.getRaw(i));
      }

      for(int i = 0; i < this.rdmaNetworkPairs_.size(); ++i) {
         output.writeMessage(5, (MessageLite)this.rdmaNetworkPairs_.get(i));
      }

      // The presence bit, not a null check, decides whether field 8 is written, so an explicitly
      // set empty QoS message is still emitted.
      if ((this.bitField0_ & 1) != 0) {
         output.writeMessage(8, this.getQosSettings());
      }

      this.unknownFields.writeTo(output);
   }

   /**
    * memoizedSize is -1 until the first call; the total is then cached, which is only correct
    * because the message cannot change after it is built.
    */
   public int getSerializedSize() {
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         int dataSize = 0;

         // Each string costs its length prefix plus its UTF-8 bytes; for example one entry "eth0"
         // gives 1 plus 4 equals 5 bytes here, plus 1 tag byte added below, 6 in all.
         for(int i = 0; i < this.enabledServiceNetworks_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.enabledServiceNetworks_.getRaw(i));
         }

         size += dataSize;
         // Field numbers 1, 2 and 4 with wire type 2 give tags 10, 18 and 34, each under 128, so
         // every element costs exactly one tag byte.
         size += 1 * this.getEnabledServiceNetworksList().size();
         dataSize = 0;

         for(int i = 0; i < this.enabledClientNetworks_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.enabledClientNetworks_.getRaw(i));
         }

         size += dataSize;
         size += 1 * this.getEnabledClientNetworksList().size();

         // computeMessageSize includes the tag, the length prefix and the nested message's own
         // size for each pair.
         for(int i = 0; i < this.encryptedNetworkPairs_.size(); ++i) {
            size += CodedOutputStream.computeMessageSize(3, (MessageLite)this.encryptedNetworkPairs_.get(i));
         }

         dataSize = 0;

         for(int i = 0; i < this.trustedServiceNetworks_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.trustedServiceNetworks_.getRaw(i));
         }

         size += dataSize;
         size += 1 * this.getTrustedServiceNetworksList().size();

         for(int i = 0; i < this.rdmaNetworkPairs_.size(); ++i) {
            size += CodedOutputStream.computeMessageSize(5, (MessageLite)this.rdmaNetworkPairs_.get(i));
         }

         // Guarded by the same presence bit as writeTo so that the predicted size equals what is
         // actually written.
         if ((this.bitField0_ & 1) != 0) {
            size += CodedOutputStream.computeMessageSize(8, this.getQosSettings());
         }

         size += this.unknownFields.getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Compares every field value and the unknown fields; an object of another type is passed to the
    * superclass comparison instead of being rejected here.
    */
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig)) {
         return super.equals(obj);
      } else {
         GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig other = (GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig)obj;
         if (!this.getEnabledServiceNetworksList().equals(other.getEnabledServiceNetworksList())) {
            return false;
         } else if (!this.getEnabledClientNetworksList().equals(other.getEnabledClientNetworksList())) {
            return false;
         } else if (!this.getTrustedServiceNetworksList().equals(other.getTrustedServiceNetworksList())) {
            return false;
         } else if (!this.getEncryptedNetworkPairsList().equals(other.getEncryptedNetworkPairsList())) {
            return false;
         } else if (!this.getRdmaNetworkPairsList().equals(other.getRdmaNetworkPairsList())) {
            return false;
         } else if (this.hasQosSettings() != other.hasQosSettings()) {
            return false;
         } else if (this.hasQosSettings() && !this.getQosSettings().equals(other.getQosSettings())) {
            return false;
         } else {
            return this.unknownFields.equals(other.unknownFields);
         }
      }
   }

   /**
    * Mixes the descriptor, then each non-empty field tagged by its field number, then the unknown
    * fields; empty lists and absent QoS add nothing, which keeps the hash consistent with equals.
    */
   public int hashCode() {
      // Zero stands for not computed, so a message whose hash happens to be 0 recomputes it on
      // each call.
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         int hash = 41;
         // Seeds the hash with the message type so that two different message types with the same
         // field values still tend to hash differently.
         hash = 19 * hash + getDescriptor().hashCode();
         // The field number is folded in before the value, so equal lists stored under different
         // fields add different amounts.
         if (this.getEnabledServiceNetworksCount() > 0) {
            hash = 37 * hash + 1;
            hash = 53 * hash + this.getEnabledServiceNetworksList().hashCode();
         }

         if (this.getEnabledClientNetworksCount() > 0) {
            hash = 37 * hash + 2;
            hash = 53 * hash + this.getEnabledClientNetworksList().hashCode();
         }

         if (this.getTrustedServiceNetworksCount() > 0) {
            hash = 37 * hash + 4;
            hash = 53 * hash + this.getTrustedServiceNetworksList().hashCode();
         }

         if (this.getEncryptedNetworkPairsCount() > 0) {
            hash = 37 * hash + 3;
            hash = 53 * hash + this.getEncryptedNetworkPairsList().hashCode();
         }

         if (this.getRdmaNetworkPairsCount() > 0) {
            hash = 37 * hash + 5;
            hash = 53 * hash + this.getRdmaNetworkPairsList().hashCode();
         }

         if (this.hasQosSettings()) {
            hash = 37 * hash + 8;
            hash = 53 * hash + this.getQosSettings().hashCode();
         }

         hash = 29 * hash + this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   /**
    * Each parseFrom overload delegates to PARSER and casts the result; byte-array, ByteString and
    * ByteBuffer input throws InvalidProtocolBufferException on malformed data.
    */
   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return (GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig)PARSER.parseFrom(data);
   }

   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig)PARSER.parseFrom(data, extensionRegistry);
   }

   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return (GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig)PARSER.parseFrom(data);
   }

   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig)PARSER.parseFrom(data, extensionRegistry);
   }

   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return (GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig)PARSER.parseFrom(data);
   }

   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig)PARSER.parseFrom(data, extensionRegistry);
   }

   /**
    * Stream overloads go through parseWithIOException so that read failures surface as IOException
    * rather than being wrapped.
    */
   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig parseFrom(InputStream input) throws IOException {
      return (GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   /**
    * Reads a varint length prefix first and then exactly that many bytes, so several messages can
    * be read one after another from one stream.
    */
   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig parseDelimitedFrom(InputStream input) throws IOException {
      return (GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
   }

   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
   }

   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig parseFrom(CodedInputStream input) throws IOException {
      return (GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$Builder newBuilderForType() {
      return newBuilder();
   }

   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$Builder newBuilder() {
      // Starting from the default instance gives a builder with all fields empty and QoS absent.
      return DEFAULT_INSTANCE.toBuilder();
   }

   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$Builder newBuilder(GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig prototype) {
      // Copies the prototype's fields into a fresh builder; repeated fields are appended to the
      // builder's empty lists, so the result equals the prototype.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   public GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$Builder toBuilder() {
      // Skips the merge for the default instance because it has nothing to copy.
      return this == DEFAULT_INSTANCE ? new GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$Builder() : (new GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$Builder()).mergeFrom(this);
   }

   /**
    * A builder created with a parent reports its changes to that parent, which lets an enclosing
    * message's builder edit this message in place.
    */
   protected GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$Builder newBuilderForType(GeneratedMessageV3$BuilderParent parent) {
      GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$Builder builder = new GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$Builder(parent);
      return builder;
   }

   /**
    * Shared empty message returned by getDefaultInstance and used as the starting point for new
    * builders; its fields are never changed.
    */
   private static final GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig DEFAULT_INSTANCE = new GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig();

   public static GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   /**
    * The parse entry point shared by every parseFrom overload and by readMessage when this type is
    * nested in another message.
    */
   public static final com.google.protobuf.Parser PARSER = new NetworkConfigParser();

   public static com.google.protobuf.Parser parser() {
      return PARSER;
   }

   public com.google.protobuf.Parser getParserForType() {
      return PARSER;
   }

   public GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }
}
