/*
 * Holds an ordered list of group-name strings as a protobuf message with one repeated string
 * field, number 1, and converts it to and from the wire format. The stream constructor reads
 * field-1 entries into group_ and keeps every other field in unknownFields. writeTo and
 * getSerializedSize emit both again in that order, so unrecognised data survives a round trip.
 * Static parseFrom overloads route through the shared PARSER, and builders start from the shared
 * DEFAULT_INSTANCE. Serialized size and hash are computed once and cached in inherited fields.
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
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet$Builder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy extends GeneratedMessageV3 implements MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicyOrBuilder {
   private static final long serialVersionUID = 0L;
   public static final int GROUP_FIELD_NUMBER = 1;
   /**
    * Each element is stored either as a String or as raw ByteString bytes. The getters convert on
    * demand, so text read from the wire is decoded only when it is asked for as a String.
    */
   LazyStringList group_;
   /**
    * Cache of isInitialized: -1 means not yet computed and 1 means initialized. The shown code
    * never stores 0.
    */
   private byte memoizedIsInitialized = (byte) -1;
   /**
    * Created before PARSER in static initialisation order; newBuilder and toBuilder compare
    * against this exact instance.
    */
   private static final MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy DEFAULT_INSTANCE = new MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy();
   public static final Parser PARSER = new AdditionalPrivilegedGroupsSecurityPolicyParser();

   public static Parser parser() {
      return PARSER;
   }

   MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy(GeneratedMessageV3$Builder builder) {
      super(builder);
   }

   private MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy() {
      // Starts from the shared immutable empty list, so an instance with no groups allocates no
      // list of its own.
      this.group_ = LazyStringArrayList.EMPTY;
   }

   protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter unused) {
      return new MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy();
   }

   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   /**
    * Reads tags until the end of input. The empty group_ list is swapped for a private list only
    * when the first field-1 entry arrives, so the shared empty list is never written to.
    */
   MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      this();
      // A null registry is rejected before any input is consumed.
      if (extensionRegistry == null) {
         throw new NullPointerException();
      } else {
         boolean done = false;
         boolean mutable_group_ = false;
         UnknownFieldSet$Builder unknownFields = UnknownFieldSet.newBuilder();

         try {
            while(!done) {
               int tag = input.readTag();
               switch(tag) {
               // Tag 0 is returned at the end of input, which ends the loop.
               case 0:
                  done = true;
                  break;
               // 10 is field number 1 shifted left by three bits, OR wire type 2
               // (length-delimited), so each group arrives as raw bytes. The bytes are stored
               // undecoded.
               case 10:
                  ByteString bs = input.readBytes();
                  if (!mutable_group_) {
                     this.group_ = new LazyStringArrayList();
                     mutable_group_ = true;
                  }

                  this.group_.add(bs);
                  break;
               default:
                  // parseUnknownField keeps unrecognised fields in unknownFields. A false result,
                  // such as for an end-group tag, stops parsing.
                  if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                     done = true;
                  }
               }
            }
         } catch (InvalidProtocolBufferException e) {
            // The partly built message is attached to the exception so callers can inspect what
            // was read before the failure.
            throw e.setUnfinishedMessage(this);
         } catch (IOException e) {
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
         } finally {
            // Runs on success and on failure, so even a partial message exposes only a read-only
            // list and a built unknown-field set.
            if (mutable_group_) {
               this.group_ = this.group_.getUnmodifiableView();
            }

            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
         }

      }
   }

   public static final Descriptors$Descriptor getDescriptor() {
      return MGMTAPI.internal_static_peldavik_json_AdditionalPrivilegedGroupsSecurityPolicy_descriptor;
   }

   protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
      return MGMTAPI.internal_static_peldavik_json_AdditionalPrivilegedGroupsSecurityPolicy_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy.class, MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy$Builder.class);
   }

   /**
    * Returns the stored list itself: the shared empty list, or after parsing an unmodifiable view.
    */
   public ProtocolStringList getGroupList() {
      return this.group_;
   }

   public int getGroupCount() {
      return this.group_.size();
   }

   /**
    * The cast relies on the lazy list decoding a stored ByteString into a String on access.
    */
   public String getGroup(int index) {
      return (String)this.group_.get(index);
   }

   /**
    * Returns the entry as UTF-8 bytes without decoding it to a String when it is already held as
    * bytes.
    */
   public ByteString getGroupBytes(int index) {
      return this.group_.getByteString(index);
   }

   /**
    * The message has no required fields, so within this class the check always ends with true and
    * caches 1.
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

   public void writeTo(CodedOutputStream output) throws IOException {
      for(int i = 0; i < this.group_.size(); ++i) {
         // getRaw passes either the String or the ByteString as stored, so an entry read from the
         // wire is written back without being decoded.
         GeneratedMessageV3.writeString(output, 1, this.group_.getRaw(i));
      }

      this.unknownFields.writeTo(output);
   }

   /**
    * -1 in memoizedSize marks a size not yet computed. The first call caches the result.
    */
   public int getSerializedSize() {
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         int dataSize = 0;

         for(int i = 0; i < this.group_.size(); ++i) {
            // Each entry costs its length varint plus its bytes. For example, "ab" costs 1+2=3 and
            // "xyz" costs 1+3=4, giving dataSize 7.
            dataSize += computeStringSizeNoTag(this.group_.getRaw(i));
         }

         size += dataSize;
         // Adds one byte per entry for tag 10, which fits in a single varint byte. The two-entry
         // example totals 7+2=9 before unknown fields are added.
         size += 1 * this.getGroupList().size();
         size += this.unknownFields.getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Two messages are equal when their group lists match element by element in order and their
    * unknown fields match. An object of another type falls back to the superclass comparison.
    */
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy)) {
         return super.equals(obj);
      } else {
         MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy other = (MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy)obj;
         if (!this.getGroupList().equals(other.getGroupList())) {
            return false;
         } else if (!this.unknownFields.equals(other.unknownFields)) {
            return false;
         } else {
            return true;
         }
      }
   }

   public int hashCode() {
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         // Mixes the type descriptor, then the field number and list hash only when the list is
         // non-empty, then the unknown fields. The result is cached in memoizedHashCode, with 0
         // meaning not yet computed.
         int hash = 19;
         hash = 41 * hash + getDescriptor().hashCode();
         if (this.getGroupCount() > 0) {
            hash = 37 * hash + 1;
            hash = 53 * hash + this.getGroupList().hashCode();
         }

         hash = 29 * hash + this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return (MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy)PARSER.parseFrom(data);
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return (MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy)PARSER.parseFrom(data);
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return (MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy)PARSER.parseFrom(data);
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy parseFrom(InputStream input) throws IOException {
      // parseWithIOException lets stream I/O errors reach the caller as IOException instead of
      // wrapping them.
      return (MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy parseDelimitedFrom(InputStream input) throws IOException {
      // Reads a varint length prefix first and then exactly that many bytes, so several messages
      // can be read one after another from the same stream.
      return (MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy parseFrom(CodedInputStream input) throws IOException {
      return (MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy$Builder newBuilderForType() {
      return newBuilder();
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy$Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy$Builder newBuilder(MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy prototype) {
      // Merges the prototype into a fresh builder, so list entries and unknown fields are copied
      // into the builder rather than shared.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   public MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy$Builder toBuilder() {
      // The default instance carries no data, so its builder skips the merge step.
      return this == DEFAULT_INSTANCE ? new MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy$Builder() : (new MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy$Builder()).mergeFrom(this);
   }

   protected MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy$Builder newBuilderForType(GeneratedMessageV3$BuilderParent parent) {
      // The parent is passed to the builder so it can report changes when it is nested inside
      // another builder.
      MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy$Builder builder = new MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy$Builder(parent);
      return builder;
   }

   public static MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public Parser getParserForType() {
      return PARSER;
   }

   public MGMTAPI$AdditionalPrivilegedGroupsSecurityPolicy getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }
}
