/*
 * Holds one CORS rule as a protocol buffer message: an optional origin string, three repeated
 * string lists (allowed methods, exposed headers, allowed headers) and an optional int32 max age
 * in seconds. Wire bytes enter through PARSER, which calls the stream constructor; that
 * constructor reads tag by tag, stores strings as raw ByteStrings and freezes its lists in a
 * finally block. Getters turn bytes into Strings lazily and cache the result. writeTo and
 * getSerializedSize walk the same fields in field-number order, and bitField0_ records whether the
 * two singular fields are present. Builders come from newBuilder or toBuilder, both starting from
 * DEFAULT_INSTANCE.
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

public final class DIRDATAMODEL$CORSRule
extends GeneratedMessageV3
implements DIRDATAMODEL$CORSRuleOrBuilder {
    private static final long serialVersionUID = 0L;
    /**
     * Presence bits for the singular fields: 1 means allowedOrigin_ was set and 2 means
     * maxAgeSeconds_ was set. The has methods, writeTo, getSerializedSize, equals and hashCode all
     * read these bits.
     */
    int bitField0_;
    public static final int ALLOWED_ORIGIN_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString. The getters swap one form for the other as a cache,
     * and volatile makes that swap visible to other threads.
     */
    volatile Object allowedOrigin_;
    public static final int ALLOWED_METHOD_FIELD_NUMBER = 2;
    /**
     * Starts as the shared empty list. The stream constructor replaces it with a new list before
     * the first add, so the shared list is never changed.
     */
    LazyStringList allowedMethod_;
    public static final int EXPOSE_HEADER_FIELD_NUMBER = 3;
    LazyStringList exposeHeader_;
    public static final int ALLOWED_HEADER_FIELD_NUMBER = 4;
    LazyStringList allowedHeader_;
    public static final int MAX_AGE_SECONDS_FIELD_NUMBER = 5;
    /**
     * Zero when absent. hasMaxAgeSeconds tells an explicit zero apart from an unset value.
     */
    int maxAgeSeconds_;
    
    DIRDATAMODEL$CORSRule(GeneratedMessageV3$Builder<?> builder) {
        super(builder);
    }
    
    /**
     * Sets the empty defaults. This no-argument path backs DEFAULT_INSTANCE and newInstance, and
     * it runs first in the stream constructor.
     */
    private DIRDATAMODEL$CORSRule() {
        this.allowedOrigin_ = "";
        this.allowedMethod_ = LazyStringArrayList.EMPTY;
        this.exposeHeader_ = LazyStringArrayList.EMPTY;
        this.allowedHeader_ = LazyStringArrayList.EMPTY;
    }
    
    protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter unused) {
        return new DIRDATAMODEL$CORSRule();
    }
    
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }
    
    /**
     * Reads fields until tag 0 (end of input) or an end-group tag. A tag is the field number
     * shifted left by 3, ORed with the wire type. So 10 = field 1 with wire type 2
     * (length-delimited), 18, 26 and 34 are fields 2 to 4 the same way, and 40 = field 5 as a
     * varint. Tags it does not recognise are kept in unknownFields so they survive a write.
     */
    DIRDATAMODEL$CORSRule(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        // The registry must be non-null even though this message declares no extensions.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Local bits 2, 4 and 8 mark which lists this parse has replaced with a fresh mutable
        // list. The finally block wraps only those lists, so the shared empty list is never
        // touched.
        int mutable_bitField0_ = 0;
        UnknownFieldSet$Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    default: {
                        // parseUnknownField returns false on an end-group tag, which ends this
                        // message.
                        if (this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) break;
                        done = true;
                        break;
                    }
                    case 0: {
                        done = true;
                        break;
                    }
                    case 10: {
                        ByteString bs = input.readBytes();
                        // Keeps the raw bytes and leaves UTF-8 decoding to the getter. If field 1
                        // appears twice, the later value wins.
                        this.bitField0_ |= 1;
                        this.allowedOrigin_ = bs;
                        break;
                    }
                    case 18: {
                        ByteString bs = input.readBytes();
                        if ((mutable_bitField0_ & 2) == 0) {
                            this.allowedMethod_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 2;
                        }
                        this.allowedMethod_.add(bs);
                        break;
                    }
                    case 26: {
                        ByteString bs = input.readBytes();
                        if ((mutable_bitField0_ & 4) == 0) {
                            this.exposeHeader_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 4;
                        }
                        this.exposeHeader_.add(bs);
                        break;
                    }
                    case 34: {
                        ByteString bs = input.readBytes();
                        if ((mutable_bitField0_ & 8) == 0) {
                            this.allowedHeader_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 8;
                        }
                        this.allowedHeader_.add(bs);
                        break;
                    }
                    case 40: {
                        // A repeated field 5 also overwrites, so the last varint read is the value
                        // kept.
                        this.bitField0_ |= 2;
                        this.maxAgeSeconds_ = input.readInt32();
                    }
                }
            }
        }
        catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the exception, so a caller can see what was
            // read before the failure.
            throw e.setUnfinishedMessage(this);
        }
        catch (IOException e) {
            // Any other read failure is wrapped in the protocol exception type, again carrying the
            // partial message.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        }
        finally {
            // Runs on success and on failure, so even a partial message ends with read-only lists
            // and its unknown fields built.
            if ((mutable_bitField0_ & 2) != 0) {
                this.allowedMethod_ = this.allowedMethod_.getUnmodifiableView();
            }
            if ((mutable_bitField0_ & 4) != 0) {
                this.exposeHeader_ = this.exposeHeader_.getUnmodifiableView();
            }
            if ((mutable_bitField0_ & 8) != 0) {
                this.allowedHeader_ = this.allowedHeader_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
        }
    }
    
    public static final Descriptors$Descriptor getDescriptor() {
        return DIRDATAMODEL.internal_static_peldavik_dir_db_CORSRule_descriptor;
    }
    
    protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
        // The reflection table is filled in lazily, for both this class and its Builder, on first
        // use.
        return DIRDATAMODEL.internal_static_peldavik_dir_db_CORSRule_fieldAccessorTable.ensureFieldAccessorsInitialized(DIRDATAMODEL$CORSRule.class, DIRDATAMODEL$CORSRule$Builder.class);
    }
    
    public boolean hasAllowedOrigin() {
        return (this.bitField0_ & 1) != 0;
    }
    
    /**
     * Decodes stored bytes on each call, but caches the String only when the bytes are valid
     * UTF-8. Invalid bytes stay in their original form, so getAllowedOriginBytes and writeTo still
     * return exactly what was received.
     */
    public String getAllowedOrigin() {
        Object ref = this.allowedOrigin_;
        if (ref instanceof String) {
            return (String)ref;
        }
        ByteString bs = (ByteString)ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
            this.allowedOrigin_ = s;
        }
        return s;
    }
    
    /**
     * The reverse conversion: a String is encoded to UTF-8 once, and the ByteString replaces it
     * for later calls.
     */
    public ByteString getAllowedOriginBytes() {
        Object ref = this.allowedOrigin_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String)ref);
            this.allowedOrigin_ = b;
            return b;
        }
        return (ByteString)ref;
    }
    
    public ProtocolStringList getAllowedMethodList() {
        // Returns the list object itself. After a parse that found elements this is a read-only
        // view; otherwise it is the shared empty list.
        return this.allowedMethod_;
    }
    
    public int getAllowedMethodCount() {
        return this.allowedMethod_.size();
    }
    
    public String getAllowedMethod(int index) {
        // The lazy list decodes the element to a String on access, which is why the cast holds.
        return (String)this.allowedMethod_.get(index);
    }
    
    public ByteString getAllowedMethodBytes(int index) {
        return this.allowedMethod_.getByteString(index);
    }
    
    public ProtocolStringList getExposeHeaderList() {
        return this.exposeHeader_;
    }
    
    public int getExposeHeaderCount() {
        return this.exposeHeader_.size();
    }
    
    public String getExposeHeader(int index) {
        return (String)this.exposeHeader_.get(index);
    }
    
    public ByteString getExposeHeaderBytes(int index) {
        return this.exposeHeader_.getByteString(index);
    }
    
    public ProtocolStringList getAllowedHeaderList() {
        return this.allowedHeader_;
    }
    
    public int getAllowedHeaderCount() {
        return this.allowedHeader_.size();
    }
    
    public String getAllowedHeader(int index) {
        return (String)this.allowedHeader_.get(index);
    }
    
    public ByteString getAllowedHeaderBytes(int index) {
        return this.allowedHeader_.getByteString(index);
    }
    
    public boolean hasMaxAgeSeconds() {
        return (this.bitField0_ & 2) != 0;
    }
    
    public int getMaxAgeSeconds() {
        return this.maxAgeSeconds_;
    }
    
    private byte memoizedIsInitialized = -1;
    
    /**
     * No field is required, so the first call stores 1 and every call returns true. Here -1 means
     * not yet checked and 0 would mean false.
     */
    public final boolean isInitialized() {
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }
        this.memoizedIsInitialized = 1;
        return true;
    }
    
    /**
     * Emits fields in number order, writing singular fields only when their presence bit is set.
     * getRaw hands over whichever form is stored without forcing a conversion. Unknown fields are
     * appended last.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
        if ((this.bitField0_ & 1) != 0) {
            GeneratedMessageV3.writeString(output, 1, this.allowedOrigin_);
        }
        for (int i = 0; i < this.allowedMethod_.size(); ++i) {
            GeneratedMessageV3.writeString(output, 2, this.allowedMethod_.getRaw(i));
        }
        for (int i = 0; i < this.exposeHeader_.size(); ++i) {
            GeneratedMessageV3.writeString(output, 3, this.exposeHeader_.getRaw(i));
        }
        for (int i = 0; i < this.allowedHeader_.size(); ++i) {
            GeneratedMessageV3.writeString(output, 4, this.allowedHeader_.getRaw(i));
        }
        if ((this.bitField0_ & 2) != 0) {
            output.writeInt32(5, this.maxAgeSeconds_);
        }
        this.unknownFields.writeTo(output);
    }
    
    public int getSerializedSize() {
        // A memoizedSize of -1 means not yet computed.
        int size = this.memoizedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((this.bitField0_ & 1) != 0) {
            size += GeneratedMessageV3.computeStringSize(1, this.allowedOrigin_);
        }
        int dataSize = 0;
        for (int i = 0; i < this.allowedMethod_.size(); ++i) {
            dataSize += GeneratedMessageV3.computeStringSizeNoTag(this.allowedMethod_.getRaw(i));
        }
        size += dataSize;
        // Each element adds one tag byte, because fields 1 to 4 with wire type 2 encode in a
        // single byte. For example, allowed methods "GET" and "PUT" cost (1 length byte + 3) × 2 =
        // 8 data bytes plus 2 tag bytes, so 10 in all.
        size += 1 * this.getAllowedMethodList().size();
        dataSize = 0;
        for (int i = 0; i < this.exposeHeader_.size(); ++i) {
            dataSize += GeneratedMessageV3.computeStringSizeNoTag(this.exposeHeader_.getRaw(i));
        }
        size += dataSize;
        size += 1 * this.getExposeHeaderList().size();
        dataSize = 0;
        for (int i = 0; i < this.allowedHeader_.size(); ++i) {
            dataSize += GeneratedMessageV3.computeStringSizeNoTag(this.allowedHeader_.getRaw(i));
        }
        size += dataSize;
        size += 1 * this.getAllowedHeaderList().size();
        if ((this.bitField0_ & 2) != 0) {
            size += CodedOutputStream.computeInt32Size(5, this.maxAgeSeconds_);
        }
        // The message does not change after construction, so the cached size stays valid.
        this.memoizedSize = size += this.unknownFields.getSerializedSize();
        return size;
    }
    
    /**
     * Presence is compared before values, so an absent origin never equals a present empty one.
     * For lists, empty and absent are the same, since they are compared only by content.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DIRDATAMODEL$CORSRule)) {
            // Objects of other types are left to the superclass comparison.
            return super.equals(obj);
        }
        DIRDATAMODEL$CORSRule other = (DIRDATAMODEL$CORSRule)obj;
        if (this.hasAllowedOrigin() != other.hasAllowedOrigin()) {
            return false;
        }
        if (this.hasAllowedOrigin() && !this.getAllowedOrigin().equals(other.getAllowedOrigin())) {
            return false;
        }
        if (!this.getAllowedMethodList().equals(other.getAllowedMethodList())) {
            return false;
        }
        if (!this.getExposeHeaderList().equals(other.getExposeHeaderList())) {
            return false;
        }
        if (!this.getAllowedHeaderList().equals(other.getAllowedHeaderList())) {
            return false;
        }
        if (this.hasMaxAgeSeconds() != other.hasMaxAgeSeconds()) {
            return false;
        }
        if (this.hasMaxAgeSeconds() && this.getMaxAgeSeconds() != other.getMaxAgeSeconds()) {
            return false;
        }
        return this.unknownFields.equals(other.unknownFields);
    }
    
    public int hashCode() {
        // Zero means not yet computed. A hash that happens to come out as 0 is simply recomputed
        // each time.
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        }
        int hash = 41;
        // Mixes in the descriptor, then the field number and value of each present field, then the
        // unknown fields. Empty lists add nothing, which keeps hashCode consistent with equals.
        hash = 19 * hash + this.getDescriptor().hashCode();
        if (this.hasAllowedOrigin()) {
            hash = 37 * hash + 1;
            hash = 53 * hash + this.getAllowedOrigin().hashCode();
        }
        if (this.getAllowedMethodCount() > 0) {
            hash = 37 * hash + 2;
            hash = 53 * hash + this.getAllowedMethodList().hashCode();
        }
        if (this.getExposeHeaderCount() > 0) {
            hash = 37 * hash + 3;
            hash = 53 * hash + this.getExposeHeaderList().hashCode();
        }
        if (this.getAllowedHeaderCount() > 0) {
            hash = 37 * hash + 4;
            hash = 53 * hash + this.getAllowedHeaderList().hashCode();
        }
        if (this.hasMaxAgeSeconds()) {
            hash = 37 * hash + 5;
            hash = 53 * hash + this.getMaxAgeSeconds();
        }
        this.memoizedHashCode = hash = 29 * hash + this.unknownFields.hashCode();
        return hash;
    }
    
    public static DIRDATAMODEL$CORSRule parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        // Every parseFrom overload hands off to PARSER. The stream overloads go through
        // parseWithIOException, which lets plain I/O errors reach the caller as IOException.
        return (DIRDATAMODEL$CORSRule)PARSER.parseFrom(data);
    }
    
    public static DIRDATAMODEL$CORSRule parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (DIRDATAMODEL$CORSRule)PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static DIRDATAMODEL$CORSRule parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (DIRDATAMODEL$CORSRule)PARSER.parseFrom(data);
    }
    
    public static DIRDATAMODEL$CORSRule parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (DIRDATAMODEL$CORSRule)PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static DIRDATAMODEL$CORSRule parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (DIRDATAMODEL$CORSRule)PARSER.parseFrom(data);
    }
    
    public static DIRDATAMODEL$CORSRule parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (DIRDATAMODEL$CORSRule)PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static DIRDATAMODEL$CORSRule parseFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static DIRDATAMODEL$CORSRule parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static DIRDATAMODEL$CORSRule parseDelimitedFrom(InputStream input) throws IOException {
        // First reads a varint length prefix and then exactly that many bytes, so several messages
        // can share one stream.
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    
    public static DIRDATAMODEL$CORSRule parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static DIRDATAMODEL$CORSRule parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static DIRDATAMODEL$CORSRule parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public DIRDATAMODEL$CORSRule$Builder newBuilderForType() {
        return DIRDATAMODEL$CORSRule.newBuilder();
    }
    
    public static DIRDATAMODEL$CORSRule$Builder newBuilder() {
        // toBuilder on the default instance yields a fresh, empty Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }
    
    public static DIRDATAMODEL$CORSRule$Builder newBuilder(DIRDATAMODEL$CORSRule prototype) {
        // Copies the prototype's set fields into an empty builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    
    public DIRDATAMODEL$CORSRule$Builder toBuilder() {
        // The merge is skipped for the default instance because it has nothing set.
        return this == DEFAULT_INSTANCE ? new DIRDATAMODEL$CORSRule$Builder() : new DIRDATAMODEL$CORSRule$Builder().mergeFrom(this);
    }
    
    protected DIRDATAMODEL$CORSRule$Builder newBuilderForType(GeneratedMessageV3$BuilderParent parent) {
        return new DIRDATAMODEL$CORSRule$Builder(parent);
    }
    
    /**
     * Static fields initialise in the order they appear, so this instance exists before PARSER is
     * created.
     */
    private static final DIRDATAMODEL$CORSRule DEFAULT_INSTANCE = new DIRDATAMODEL$CORSRule();
    
    public static DIRDATAMODEL$CORSRule getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
    
    /**
     * One shared parser instance; every parse creates a new message through the stream
     * constructor.
     */
    public static final Parser<DIRDATAMODEL$CORSRule> PARSER = new CORSRuleParser();
    
    public static Parser<DIRDATAMODEL$CORSRule> parser() {
        return PARSER;
    }
    
    public Parser<DIRDATAMODEL$CORSRule> getParserForType() {
        return PARSER;
    }
    
    public DIRDATAMODEL$CORSRule getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    /* Parses a CORSRule through the stream constructor. */
    static final class CORSRuleParser extends AbstractParser<DIRDATAMODEL$CORSRule> {
        CORSRuleParser() {
        }

        /**
         * Returns the message without an initialization check. AbstractParser's parseFrom methods
         * call this method and then do the check themselves.
         */
        @Override
        public DIRDATAMODEL$CORSRule parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new DIRDATAMODEL$CORSRule(input, extensionRegistry);
        }
    }
}
