/*
 * Holds one immutable protocol buffer message made of three repeated string fields (wire fields 1,
 * 2 and 4), two repeated nested NetworkList message fields (3 and 5) and one optional QosSettings
 * message (8). The stream-reading constructor fills these fields tag by tag and makes the lists
 * read-only when it finishes, whether or not it succeeds. The static parseFrom overloads all hand
 * their input to PARSER. writeTo, getSerializedSize, equals and hashCode all read the same fields.
 * Only the QoS message has a presence bit; the lists count as absent when they are empty.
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

public final class MGMTAPI$SystemConfiguration$NetworkConfig extends GeneratedMessageV3 implements MGMTAPI$SystemConfiguration$NetworkConfigOrBuilder {
   private static final long serialVersionUID = 0L;
   /**
    * Bit 1 is the only bit used, and it records that qosSettings_ was read. hasQosSettings,
    * writeTo, getSerializedSize, equals and hashCode all test this bit rather than checking
    * qosSettings_ for null.
    */
   int bitField0_;
   public static final int ENABLED_SERVICE_NETWORKS_FIELD_NUMBER = 1;
   LazyStringList enabledServiceNetworks_;
   public static final int ENABLED_CLIENT_NETWORKS_FIELD_NUMBER = 2;
   LazyStringList enabledClientNetworks_;
   /**
    * Field number 4 is declared before 3 here, but writeTo still emits fields in ascending number
    * order: 1, 2, 3, 4, 5, 8.
    */
   public static final int TRUSTED_SERVICE_NETWORKS_FIELD_NUMBER = 4;
   LazyStringList trustedServiceNetworks_;
   public static final int ENCRYPTED_NETWORK_PAIRS_FIELD_NUMBER = 3;
   /**
    * This raw List holds NetworkList messages, and the accessors cast its elements. The same holds
    * for rdmaNetworkPairs_.
    */
   List encryptedNetworkPairs_;
   public static final int RDMA_NETWORK_PAIRS_FIELD_NUMBER = 5;
   List rdmaNetworkPairs_;
   public static final int QOS_SETTINGS_FIELD_NUMBER = 8;
   MGMTAPI$QosSettings qosSettings_;
   /**
    * -1 means not yet computed and 1 means initialized; nothing in this class ever stores 0.
    */
   private byte memoizedIsInitialized = -1;
   /**
    * Every list in this instance is empty and qosSettings_ is null, so getQosSettings on it falls
    * back to the QosSettings default.
    */
   private static final MGMTAPI$SystemConfiguration$NetworkConfig DEFAULT_INSTANCE = new MGMTAPI$SystemConfiguration$NetworkConfig();
   public static final Parser PARSER = new NetworkConfigParser();

   MGMTAPI$SystemConfiguration$NetworkConfig(GeneratedMessageV3$Builder builder) {
      super(builder);
   }

   /**
    * The lists start as shared immutable empty instances. The parsing constructor replaces one
    * only when it reads that field's first element, so a message without entries allocates no
    * lists.
    */
   private MGMTAPI$SystemConfiguration$NetworkConfig() {
      this.enabledServiceNetworks_ = LazyStringArrayList.EMPTY;
      this.enabledClientNetworks_ = LazyStringArrayList.EMPTY;
      this.trustedServiceNetworks_ = LazyStringArrayList.EMPTY;
      this.encryptedNetworkPairs_ = Collections.emptyList();
      this.rdmaNetworkPairs_ = Collections.emptyList();
   }

   protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter unused) {
      return new MGMTAPI$SystemConfiguration$NetworkConfig();
   }

   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   /**
    * A null extensionRegistry is rejected before any input is read.
    */
   MGMTAPI$SystemConfiguration$NetworkConfig(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
      this();
      if (extensionRegistry == null) {
         throw new NullPointerException();
      } else {
         // Each bit here marks a list that this parse has swapped for its own mutable copy: 1
         // service, 2 client, 4 trusted, 8 encrypted, 16 RDMA. Bits 4 and 8 do not follow the
         // field numbers.
         int mutable_bitField0_ = 0;
         UnknownFieldSet$Builder unknownFields = UnknownFieldSet.newBuilder();

         try {
            boolean done = false;

            while(!done) {
               // A tag is the field number shifted left by three, OR-ed with the wire type, and 0
               // means the input has ended.
               int tag = input.readTag();
               ByteString bs;
               switch(tag) {
               case 0:
                  done = true;
                  break;
               // 10 is field 1 with wire type 2 (length-delimited): 1*8+2. Likewise 18 is 2*8+2,
               // 26 is 3*8+2, 34 is 4*8+2, 42 is 5*8+2 and 66 is 8*8+2.
               case 10:
                  // The string is kept as raw bytes, and the lazy list converts it to a String
                  // only when it is first read.
                  bs = input.readBytes();
                  // The first element swaps out the shared empty list, so that instance is never
                  // modified. Later elements reuse the new list.
                  if ((mutable_bitField0_ & 1) == 0) {
                     this.enabledServiceNetworks_ = new LazyStringArrayList();
                     mutable_bitField0_ |= 1;
                  }

                  this.enabledServiceNetworks_.add(bs);
                  break;
               case 18:
                  bs = input.readBytes();
                  if ((mutable_bitField0_ & 2) == 0) {
                     this.enabledClientNetworks_ = new LazyStringArrayList();
                     mutable_bitField0_ |= 2;
                  }

                  this.enabledClientNetworks_.add(bs);
                  break;
               case 26:
                  if ((mutable_bitField0_ & 8) == 0) {
                     this.encryptedNetworkPairs_ = new ArrayList();
                     mutable_bitField0_ |= 8;
                  }

                  // Each occurrence of field 3 appends one nested message, so the list order is
                  // the order in which they appear on the wire.
                  this.encryptedNetworkPairs_.add((MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList)input.readMessage(MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList.PARSER, extensionRegistry));
                  break;
               case 34:
                  bs = input.readBytes();
                  if ((mutable_bitField0_ & 4) == 0) {
                     this.trustedServiceNetworks_ = new LazyStringArrayList();
                     mutable_bitField0_ |= 4;
                  }

                  this.trustedServiceNetworks_.add(bs);
                  break;
               case 42:
                  if ((mutable_bitField0_ & 16) == 0) {
                     this.rdmaNetworkPairs_ = new ArrayList();
                     mutable_bitField0_ |= 16;
                  }

                  this.rdmaNetworkPairs_.add((MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList)input.readMessage(MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList.PARSER, extensionRegistry));
                  break;
               case 66:
                  // Field 8 is a single message, not a list. If it appears twice, the second copy
                  // is merged into the first. The first read finds bit 1 clear, stores the message
                  // directly and sets the bit. A second read converts the stored message to a
                  // builder, merges the new one into it and rebuilds.
                  MGMTAPI$QosSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 1) != 0) {
                     subBuilder = this.qosSettings_.toBuilder();
                  }

                  this.qosSettings_ = (MGMTAPI$QosSettings)input.readMessage(MGMTAPI$QosSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.qosSettings_);
                     this.qosSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 1;
                  break;
               default:
                  // Unrecognized tags are kept in unknownFields so they can be written back out. A
                  // false return, such as at an end-group tag, stops the loop.
                  if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                     done = true;
                  }
               }
            }
         } catch (InvalidProtocolBufferException e) {
            // The partially filled message is attached to the exception so that callers can still
            // inspect what was read.
            throw e.setUnfinishedMessage(this);
         } catch (IOException e) {
            // Any other I/O failure is wrapped into the protocol exception type, with the partial
            // message attached.
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
         } finally {
            // This runs on failure as well, so even the partial message carried by an exception
            // has read-only lists. Only lists that this parse replaced need wrapping, because the
            // untouched ones are still the shared empty instances.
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
      return MGMTAPI.internal_static_peldavik_json_SystemConfiguration_NetworkConfig_descriptor;
   }

   protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
      // The reflective accessor table is bound to this class and its builder the first time it is
      // needed.
      return MGMTAPI.internal_static_peldavik_json_SystemConfiguration_NetworkConfig_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$SystemConfiguration$NetworkConfig.class, MGMTAPI$SystemConfiguration$NetworkConfig$Builder.class);
   }

   /**
    * The internal list is returned directly; once parsing finishes it is an unmodifiable view.
    */
   public ProtocolStringList getEnabledServiceNetworksList() {
      return this.enabledServiceNetworks_;
   }

   public int getEnabledServiceNetworksCount() {
      return this.enabledServiceNetworks_.size();
   }

   public String getEnabledServiceNetworks(int index) {
      // The lazy list decodes the stored bytes as UTF-8 on this call and keeps the String for
      // later calls.
      return (String)this.enabledServiceNetworks_.get(index);
   }

   public ByteString getEnabledServiceNetworksBytes(int index) {
      // Returns the stored bytes without decoding them to a String.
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

   public List getEncryptedNetworkPairsList() {
      return this.encryptedNetworkPairs_;
   }

   public List getEncryptedNetworkPairsOrBuilderList() {
      // The same list serves both views, since every element is a NetworkList message and so also
      // satisfies the OrBuilder interface.
      return this.encryptedNetworkPairs_;
   }

   public int getEncryptedNetworkPairsCount() {
      return this.encryptedNetworkPairs_.size();
   }

   public MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList getEncryptedNetworkPairs(int index) {
      return (MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList)this.encryptedNetworkPairs_.get(index);
   }

   public MGMTAPI$SystemConfiguration$NetworkConfig$NetworkListOrBuilder getEncryptedNetworkPairsOrBuilder(int index) {
      return (MGMTAPI$SystemConfiguration$NetworkConfig$NetworkListOrBuilder)this.encryptedNetworkPairs_.get(index);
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

   public MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList getRdmaNetworkPairs(int index) {
      return (MGMTAPI$SystemConfiguration$NetworkConfig$NetworkList)this.rdmaNetworkPairs_.get(index);
   }

   public MGMTAPI$SystemConfiguration$NetworkConfig$NetworkListOrBuilder getRdmaNetworkPairsOrBuilder(int index) {
      return (MGMTAPI$SystemConfiguration$NetworkConfig$NetworkListOrBuilder)this.rdmaNetworkPairs_.get(index);
   }

   public boolean hasQosSettings() {
      // Presence comes from bit 1, so an explicitly read but empty QoS message still reports true.
      return (this.bitField0_ & 1) != 0;
   }

   public MGMTAPI$QosSettings getQosSettings() {
      // Never returns null: an absent QoS message is replaced by the QosSettings default instance.
      return this.qosSettings_ == null ? MGMTAPI$QosSettings.getDefaultInstance() : this.qosSettings_;
   }

   public MGMTAPI$QosSettingsOrBuilder getQosSettingsOrBuilder() {
      return this.qosSettings_ == null ? MGMTAPI$QosSettings.getDefaultInstance() : this.qosSettings_;
   }

   /**
    * No field is checked, so the first call stores 1 and every call returns true.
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
    * Fields go out in ascending number order (1, 2, 3, 4, 5, 8), followed by the preserved unknown
    * fields.
    */
   public void writeTo(CodedOutputStream output) {
      for(int i = 0; i < this.enabledServiceNetworks_.size(); ++i) {
         // getRaw passes along whichever form is stored, String or bytes, without forcing a
         // conversion.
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

      // Field 8 is written only when its presence bit is set, and then even if its contents are
      // all defaults.
      if ((this.bitField0_ & 1) != 0) {
         output.writeMessage(8, this.getQosSettings());
      }

      this.unknownFields.writeTo(output);
   }

   public int getSerializedSize() {
      // -1 means the size has not been computed yet; after the first call the stored total is
      // returned.
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         int dataSize = 0;

         for(int i = 0; i < this.enabledServiceNetworks_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.enabledServiceNetworks_.getRaw(i));
         }

         size += dataSize;
         // Field numbers 1, 2 and 4 each fit in a one-byte tag, so each element adds one byte on
         // top of its length-prefixed payload. For example, field 1 holding "ab" and "xyz" gives
         // payloads of 1+2 and 1+3, which is 7, plus 2 tag bytes, for 9 bytes in total.
         size += 1 * this.getEnabledServiceNetworksList().size();
         dataSize = 0;

         for(int i = 0; i < this.enabledClientNetworks_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.enabledClientNetworks_.getRaw(i));
         }

         size += dataSize;
         size += 1 * this.getEnabledClientNetworksList().size();

         for(int i = 0; i < this.encryptedNetworkPairs_.size(); ++i) {
            // computeMessageSize counts the tag, the length prefix and the nested message's own
            // size.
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

         if ((this.bitField0_ & 1) != 0) {
            // Counted under the same presence test that writeTo uses, so the size matches what is
            // written.
            size += CodedOutputStream.computeMessageSize(8, this.getQosSettings());
         }

         size += this.unknownFields.getSerializedSize();
         // Stored so that later calls skip the whole computation.
         this.memoizedSize = size;
         return size;
      }
   }

   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof MGMTAPI$SystemConfiguration$NetworkConfig)) {
         // Objects of any other type are left to the superclass comparison.
         return super.equals(obj);
      } else {
         MGMTAPI$SystemConfiguration$NetworkConfig other = (MGMTAPI$SystemConfiguration$NetworkConfig)obj;
         // The list comparisons depend on order, so the same networks in a different order make
         // two messages unequal.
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

   public int hashCode() {
      // 0 means not yet computed. A hash that works out to exactly 0 is therefore recomputed on
      // every call.
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         int hash = 19;
         hash = 41 * hash + getDescriptor().hashCode();
         // Each non-empty field mixes in its field number and then its value, and empty lists are
         // skipped. Here fields are mixed in the order 1, 2, 4, 3, 5, 8.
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

         // Unknown fields count toward the hash, matching equals, which also compares them.
         hash = 29 * hash + this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig parseFrom(ByteBuffer data) {
      // The buffer, ByteString and array overloads all delegate to PARSER and return its result
      // cast to this type.
      return (MGMTAPI$SystemConfiguration$NetworkConfig)PARSER.parseFrom(data);
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) {
      return (MGMTAPI$SystemConfiguration$NetworkConfig)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig parseFrom(ByteString data) {
      return (MGMTAPI$SystemConfiguration$NetworkConfig)PARSER.parseFrom(data);
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) {
      return (MGMTAPI$SystemConfiguration$NetworkConfig)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig parseFrom(byte[] data) {
      return (MGMTAPI$SystemConfiguration$NetworkConfig)PARSER.parseFrom(data);
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) {
      return (MGMTAPI$SystemConfiguration$NetworkConfig)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig parseFrom(InputStream input) {
      // These overloads go through the parseWithIOException helper, which lets stream I/O errors
      // surface as IOException.
      return (MGMTAPI$SystemConfiguration$NetworkConfig)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) {
      return (MGMTAPI$SystemConfiguration$NetworkConfig)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig parseDelimitedFrom(InputStream input) {
      // The delimited form first reads a varint length and then parses exactly that many bytes, so
      // several messages can share one stream.
      return (MGMTAPI$SystemConfiguration$NetworkConfig)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) {
      return (MGMTAPI$SystemConfiguration$NetworkConfig)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig parseFrom(CodedInputStream input) {
      return (MGMTAPI$SystemConfiguration$NetworkConfig)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
      return (MGMTAPI$SystemConfiguration$NetworkConfig)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public MGMTAPI$SystemConfiguration$NetworkConfig$Builder newBuilderForType() {
      return newBuilder();
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig$Builder newBuilder() {
      // Builders start from the empty default instance, and toBuilder on that instance skips the
      // merge.
      return DEFAULT_INSTANCE.toBuilder();
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig$Builder newBuilder(MGMTAPI$SystemConfiguration$NetworkConfig prototype) {
      // The builder starts empty, and then every field of the prototype is merged into it.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   public MGMTAPI$SystemConfiguration$NetworkConfig$Builder toBuilder() {
      // For the default instance a fresh builder is returned directly, since there is nothing to
      // copy; any other message is merged into a new builder.
      return this == DEFAULT_INSTANCE ? new MGMTAPI$SystemConfiguration$NetworkConfig$Builder() : (new MGMTAPI$SystemConfiguration$NetworkConfig$Builder()).mergeFrom(this);
   }

   protected MGMTAPI$SystemConfiguration$NetworkConfig$Builder newBuilderForType(GeneratedMessageV3$BuilderParent parent) {
      // The parent is passed to the builder, so a builder nested inside another message's builder
      // is linked to the outer one.
      MGMTAPI$SystemConfiguration$NetworkConfig$Builder builder = new MGMTAPI$SystemConfiguration$NetworkConfig$Builder(parent);
      return builder;
   }

   public static MGMTAPI$SystemConfiguration$NetworkConfig getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   /**
    * The same PARSER instance backs both this static accessor and getParserForType.
    */
   public static Parser parser() {
      return PARSER;
   }

   public Parser getParserForType() {
      return PARSER;
   }

   public MGMTAPI$SystemConfiguration$NetworkConfig getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }
}
