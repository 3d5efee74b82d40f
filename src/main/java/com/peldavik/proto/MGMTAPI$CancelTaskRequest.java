/*
 * Holds a cancel-task request with a repeated task-id string list and two optional flags, force
 * and delete, and converts it to and from the protobuf wire format. Reading goes through PARSER,
 * whose parsePartialFrom calls the stream constructor; that constructor fills the fields and
 * records which flags were present in bitField0_. Writing goes through writeTo and
 * getSerializedSize, which must agree on which fields they emit. Instances are immutable once
 * built: changes go through a Builder made by toBuilder or newBuilder, and the serialized size and
 * hash are cached on first use.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class MGMTAPI$CancelTaskRequest extends GeneratedMessageV3 implements MGMTAPI$CancelTaskRequestOrBuilder
{
    private static final long serialVersionUID = 0L;
    /**
     * Presence bits for the optional flags: 0x1 means force was set and 0x2 means delete was set.
     * Presence is tracked separately from the value, so an explicit false can be told apart from
     * an absent flag.
     */
    int bitField0_;
    public static final int TASK_ID_FIELD_NUMBER = 2;
    /**
     * Starts as the shared empty list and is replaced by a private list only when the parser sees
     * a task id, so the shared list is never added to.
     */
    LazyStringList taskId_;
    public static final int FORCE_FIELD_NUMBER = 3;
    boolean force_;
    public static final int DELETE_FIELD_NUMBER = 4;
    boolean delete_;
    /**
     * Cache for isInitialized, where -1 means not yet computed and 1 means true.
     */
    private byte memoizedIsInitialized;
    private static final MGMTAPI$CancelTaskRequest DEFAULT_INSTANCE;
    public static final Parser PARSER;
    
    MGMTAPI$CancelTaskRequest(final GeneratedMessageV3.Builder builder) {
        super((GeneratedMessageV3.Builder)builder);
        this.memoizedIsInitialized = -1;
    }
    
    /**
     * Used for the default instance and as the starting point of parsing: no task ids and no flags
     * present.
     */
    private MGMTAPI$CancelTaskRequest() {
        this.memoizedIsInitialized = -1;
        this.taskId_ = LazyStringArrayList.EMPTY;
    }
    
    protected Object newInstance(final GeneratedMessageV3.UnusedPrivateParameter unusedPrivateParameter) {
        return new MGMTAPI$CancelTaskRequest();
    }
    
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }
    
    /**
     * Reads tags until the end of input (tag 0) or an end-group tag. Tag 18 is field 2 with
     * length-delimited wire type, and tags 24 and 32 are fields 3 and 4 as varints. A null
     * registry is rejected before any bytes are read.
     */
    MGMTAPI$CancelTaskRequest(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        int mutable_bitField0_ = 0;
        final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                final int tag = input.readTag();
                switch (tag) {
                    case 0: {
                        done = true;
                        continue;
                    }
                    case 18: {
                        final ByteString bs = input.readBytes();
                        // The first task id swaps the shared empty list for a new mutable one and
                        // sets bit 0x1 so later ids append to that same list. For example, three
                        // tag-18 entries create one list holding three ids.
                        if ((mutable_bitField0_ & 0x1) == 0x0) {
                            this.taskId_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x1;
                        }
                        this.taskId_.add(bs);
                        continue;
                    }
                    case 24: {
                        this.bitField0_ |= 0x1;
                        this.force_ = input.readBool();
                        continue;
                    }
                    case 32: {
                        this.bitField0_ |= 0x2;
                        this.delete_ = input.readBool();
                        continue;
                    }
                    default: {
                        // Fields with other numbers are kept in unknownFields so that writeTo
                        // emits them again. A false return marks an end-group tag and stops the
                        // loop.
                        if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                            continue;
                        }
                        continue;
                    }
                }
            }
        }
        catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached to the exception so callers can inspect what
            // was read before the failure.
            throw e.setUnfinishedMessage(this);
        }
        catch (IOException e2) {
            throw new InvalidProtocolBufferException(e2).setUnfinishedMessage(this);
        }
        finally {
            // Runs even after a failure, so a partial message still ends with a read-only task-id
            // list and a built unknown-field set.
            if ((mutable_bitField0_ & 0x1) != 0x0) {
                this.taskId_ = this.taskId_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
        }
    }
    
    public static final Descriptors.Descriptor getDescriptor() {
        return MGMTAPI.internal_static_peldavik_json_CancelTaskRequest_descriptor;
    }
    
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return MGMTAPI.internal_static_peldavik_json_CancelTaskRequest_fieldAccessorTable.ensureFieldAccessorsInitialized((Class)MGMTAPI$CancelTaskRequest.class, (Class)MGMTAPI$CancelTaskRequest$Builder.class);
    }
    
    public ProtocolStringList getTaskIdList() {
        return (ProtocolStringList)this.taskId_;
    }
    
    public int getTaskIdCount() {
        return this.taskId_.size();
    }
    
    /**
     * LazyStringArrayList can hold an id either as bytes or as text. This returns the text form
     * and throws for an index outside 0 to getTaskIdCount() - 1.
     */
    public String getTaskId(final int index) {
        return (String)this.taskId_.get(index);
    }
    
    public ByteString getTaskIdBytes(final int index) {
        return this.taskId_.getByteString(index);
    }
    
    public boolean hasForce() {
        return (this.bitField0_ & 0x1) != 0x0;
    }
    
    public boolean getForce() {
        return this.force_;
    }
    
    public boolean hasDelete() {
        return (this.bitField0_ & 0x2) != 0x0;
    }
    
    public boolean getDelete() {
        return this.delete_;
    }
    
    /**
     * No field is required, so the first call stores 1 and every later call returns true from the
     * cache.
     */
    public final boolean isInitialized() {
        final byte isInitialized = this.memoizedIsInitialized;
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
     * Fields are written in ascending field-number order with unknown fields last. Each task id is
     * written as its own tag-2 entry, and a flag is written only when its presence bit is set.
     */
    public void writeTo(final CodedOutputStream output) throws IOException {
        for (int i = 0; i < this.taskId_.size(); ++i) {
            GeneratedMessageV3.writeString(output, 2, this.taskId_.getRaw(i));
        }
        if ((this.bitField0_ & 0x1) != 0x0) {
            output.writeBool(3, this.force_);
        }
        if ((this.bitField0_ & 0x2) != 0x0) {
            output.writeBool(4, this.delete_);
        }
        this.unknownFields.writeTo(output);
    }
    
    /**
     * Mirrors writeTo and caches the total in memoizedSize, where -1 means not yet computed.
     */
    public int getSerializedSize() {
        final int size = this.memoizedSize;
        if (size != -1) {
            return size;
        }
        int size2 = 0;
        int dataSize = 0;
        for (int i = 0; i < this.taskId_.size(); ++i) {
            // Counts the length prefix plus the UTF-8 bytes of each id, using whichever form the
            // list holds.
            dataSize += computeStringSizeNoTag(this.taskId_.getRaw(i));
        }
        size2 += dataSize;
        // Tag 18 fits in one byte, so each id adds one tag byte. For example, ids "a" and "bc"
        // give dataSize (1+1)+(1+2)=5 plus 2 tag bytes, 7 in all. Setting both flags adds 2 bytes
        // each, for 11.
        size2 += 1 * this.getTaskIdList().size();
        if ((this.bitField0_ & 0x1) != 0x0) {
            size2 += CodedOutputStream.computeBoolSize(3, this.force_);
        }
        if ((this.bitField0_ & 0x2) != 0x0) {
            size2 += CodedOutputStream.computeBoolSize(4, this.delete_);
        }
        size2 += this.unknownFields.getSerializedSize();
        return this.memoizedSize = size2;
    }
    
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MGMTAPI$CancelTaskRequest)) {
            return super.equals(obj);
        }
        final MGMTAPI$CancelTaskRequest other = (MGMTAPI$CancelTaskRequest)obj;
        // A flag's value is compared only when both sides have it present, so an absent force
        // never equals an explicitly set false force. Unknown fields must match too.
        return this.getTaskIdList().equals(other.getTaskIdList()) && this.hasForce() == other.hasForce() && (!this.hasForce() || this.getForce() == other.getForce()) && this.hasDelete() == other.hasDelete() && (!this.hasDelete() || this.getDelete() == other.getDelete()) && this.unknownFields.equals(other.unknownFields);
    }
    
    /**
     * Mixes in the descriptor and then, for each field that is present, its field number followed
     * by its value. The result is cached in memoizedHashCode, where 0 means not yet computed.
     */
    public int hashCode() {
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        }
        int hash = 41;
        hash = 19 * hash + getDescriptor().hashCode();
        if (this.getTaskIdCount() > 0) {
            hash = 37 * hash + 2;
            hash = 53 * hash + this.getTaskIdList().hashCode();
        }
        if (this.hasForce()) {
            hash = 37 * hash + 3;
            hash = 53 * hash + Internal.hashBoolean(this.getForce());
        }
        if (this.hasDelete()) {
            hash = 37 * hash + 4;
            hash = 53 * hash + Internal.hashBoolean(this.getDelete());
        }
        hash = 29 * hash + this.unknownFields.hashCode();
        return this.memoizedHashCode = hash;
    }
    
    public static MGMTAPI$CancelTaskRequest parseFrom(final ByteBuffer data) throws InvalidProtocolBufferException {
        return (MGMTAPI$CancelTaskRequest)MGMTAPI$CancelTaskRequest.PARSER.parseFrom(data);
    }
    
    public static MGMTAPI$CancelTaskRequest parseFrom(final ByteBuffer data, final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (MGMTAPI$CancelTaskRequest)MGMTAPI$CancelTaskRequest.PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static MGMTAPI$CancelTaskRequest parseFrom(final ByteString data) throws InvalidProtocolBufferException {
        return (MGMTAPI$CancelTaskRequest)MGMTAPI$CancelTaskRequest.PARSER.parseFrom(data);
    }
    
    public static MGMTAPI$CancelTaskRequest parseFrom(final ByteString data, final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (MGMTAPI$CancelTaskRequest)MGMTAPI$CancelTaskRequest.PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static MGMTAPI$CancelTaskRequest parseFrom(final byte[] data) throws InvalidProtocolBufferException {
        return (MGMTAPI$CancelTaskRequest)MGMTAPI$CancelTaskRequest.PARSER.parseFrom(data);
    }
    
    public static MGMTAPI$CancelTaskRequest parseFrom(final byte[] data, final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (MGMTAPI$CancelTaskRequest)MGMTAPI$CancelTaskRequest.PARSER.parseFrom(data, extensionRegistry);
    }
    
    /**
     * The stream overloads go through parseWithIOException, so an I/O failure reaches the caller
     * as an IOException.
     */
    public static MGMTAPI$CancelTaskRequest parseFrom(final InputStream input) throws IOException {
        return (MGMTAPI$CancelTaskRequest)GeneratedMessageV3.parseWithIOException(MGMTAPI$CancelTaskRequest.PARSER, input);
    }
    
    public static MGMTAPI$CancelTaskRequest parseFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry) throws IOException {
        return (MGMTAPI$CancelTaskRequest)GeneratedMessageV3.parseWithIOException(MGMTAPI$CancelTaskRequest.PARSER, input, extensionRegistry);
    }
    
    /**
     * Reads a varint length prefix first and parses only that many bytes, so several messages can
     * be read one after another from one stream.
     */
    public static MGMTAPI$CancelTaskRequest parseDelimitedFrom(final InputStream input) throws IOException {
        return (MGMTAPI$CancelTaskRequest)GeneratedMessageV3.parseDelimitedWithIOException(MGMTAPI$CancelTaskRequest.PARSER, input);
    }
    
    public static MGMTAPI$CancelTaskRequest parseDelimitedFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry) throws IOException {
        return (MGMTAPI$CancelTaskRequest)GeneratedMessageV3.parseDelimitedWithIOException(MGMTAPI$CancelTaskRequest.PARSER, input, extensionRegistry);
    }
    
    public static MGMTAPI$CancelTaskRequest parseFrom(final CodedInputStream input) throws IOException {
        return (MGMTAPI$CancelTaskRequest)GeneratedMessageV3.parseWithIOException(MGMTAPI$CancelTaskRequest.PARSER, input);
    }
    
    public static MGMTAPI$CancelTaskRequest parseFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) throws IOException {
        return (MGMTAPI$CancelTaskRequest)GeneratedMessageV3.parseWithIOException(MGMTAPI$CancelTaskRequest.PARSER, input, extensionRegistry);
    }
    
    public MGMTAPI$CancelTaskRequest$Builder newBuilderForType() {
        return newBuilder();
    }
    
    public static MGMTAPI$CancelTaskRequest$Builder newBuilder() {
        return MGMTAPI$CancelTaskRequest.DEFAULT_INSTANCE.toBuilder();
    }
    
    public static MGMTAPI$CancelTaskRequest$Builder newBuilder(final MGMTAPI$CancelTaskRequest prototype) {
        // Starts from an empty builder and merges the prototype in: its task ids are appended and
        // its present flags are copied.
        return MGMTAPI$CancelTaskRequest.DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    
    public MGMTAPI$CancelTaskRequest$Builder toBuilder() {
        // The default instance has nothing to copy, so it gets a plain builder and the merge step
        // is skipped.
        return (this == MGMTAPI$CancelTaskRequest.DEFAULT_INSTANCE) ? new MGMTAPI$CancelTaskRequest$Builder() : new MGMTAPI$CancelTaskRequest$Builder().mergeFrom(this);
    }
    
    protected MGMTAPI$CancelTaskRequest$Builder newBuilderForType(final GeneratedMessageV3.BuilderParent parent) {
        return new MGMTAPI$CancelTaskRequest$Builder(parent);
    }
    
    public static MGMTAPI$CancelTaskRequest getDefaultInstance() {
        return MGMTAPI$CancelTaskRequest.DEFAULT_INSTANCE;
    }
    
    public static Parser parser() {
        return MGMTAPI$CancelTaskRequest.PARSER;
    }
    
    public Parser getParserForType() {
        return MGMTAPI$CancelTaskRequest.PARSER;
    }
    
    public MGMTAPI$CancelTaskRequest getDefaultInstanceForType() {
        return MGMTAPI$CancelTaskRequest.DEFAULT_INSTANCE;
    }
    
    static {
        // The default instance has to exist before newBuilder or getDefaultInstance is called,
        // which this static initializer ensures.
        DEFAULT_INSTANCE = new MGMTAPI$CancelTaskRequest();
        PARSER = new CancelTaskRequestParser();
    }
    
    /**
     * Parses into a new message through the stream constructor; AbstractParser supplies the
     * byte-array, ByteString and ByteBuffer entry points on top of this method.
     */
    private static final class CancelTaskRequestParser extends AbstractParser<MGMTAPI$CancelTaskRequest> {
        public MGMTAPI$CancelTaskRequest parsePartialFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new MGMTAPI$CancelTaskRequest(input, extensionRegistry);
        }
    }
}
