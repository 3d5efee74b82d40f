/*
 * Holds an immutable message with one repeated string field, tags, and converts it to and from the
 * protobuf wire format. Instances come from a builder, from the stream-parsing constructor, or
 * from the static parseFrom and parseDelimitedFrom helpers, which all go through PARSER. Tags are
 * kept in a lazy string list, so each entry is stored as either raw bytes or a String and
 * converted when read, while writeTo and getSerializedSize work on the stored form. Fields not
 * recognized while parsing are kept in unknownFields, written back out, and included in equality
 * and hashing. Size and hash are cached after their first computation, which relies on the fields
 * not changing once the message is built.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code peldavik.pbrpc.PlacementConfiguration.Tags}
 */
public final class VOLUMECONFIGURATION$PlacementConfiguration$Tags extends GeneratedMessageV3 implements VOLUMECONFIGURATION$PlacementConfiguration$TagsOrBuilder {
    private static final long serialVersionUID = 0L;
    
    /**
     * Builds from a builder; the GeneratedMessageV3 constructor takes over the builder's unknown
     * fields.
     */
    VOLUMECONFIGURATION$PlacementConfiguration$Tags(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    
    /**
     * Starts from the shared empty list so a default or unparsed instance reports zero tags
     * instead of holding null.
     */
    private VOLUMECONFIGURATION$PlacementConfiguration$Tags() {
        tags_ = LazyStringArrayList.EMPTY;
    }
    
    @Override
    protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
        return new VOLUMECONFIGURATION$PlacementConfiguration$Tags();
    }
    
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }
    
    /**
     * Reads records until the end of input or until parseUnknownField reports an end-group tag; a
     * null extension registry is rejected before anything is read.
     */
    VOLUMECONFIGURATION$PlacementConfiguration$Tags(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0 records whether tags_ has been replaced by a private mutable list; until it is
        // set, tags_ still points at the shared empty list, which must not be added to.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while(!done) {
                int tag = input.readTag();
                switch (tag) {
                    // A tag of 0 means the input is exhausted.
                    case 0:
                        done = true;
                        break;
                    default:
                        {
                            // Unrecognized records are copied into unknownFields; a false return
                            // means an end-group tag closed this message.
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    // Tag 10 is field 1 with the length-delimited wire type ((1 << 3) | 2), i.e.
                    // one tags entry; the bytes are stored as they are and decoded to a String
                    // only when read.
                    case 10:
                        {
                            ByteString bs = input.readBytes();
                            if ((mutable_bitField0_ & 0x00000001) != 0x00000001) {
                                tags_ = new LazyStringArrayList();
                                mutable_bitField0_ |= 0x00000001;
                            }
                            tags_.add(bs);
                            break;
                        }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly parsed message so a caller can see what was read before the
            // failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O failures are wrapped, so the constructor only ever throws
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on failure as well: the collected list is frozen as an unmodifiable view so the
            // message cannot be changed through getTagsList, and the unknown fields gathered so
            // far are attached.
            if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                tags_ = tags_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    
    public static final Descriptors.Descriptor getDescriptor() {
        return VOLUMECONFIGURATION.internal_static_peldavik_pbrpc_PlacementConfiguration_Tags_descriptor;
    }
    
    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // Reflection-based field access goes through this table, bound to this class and its
        // builder the first time it is requested.
        return VOLUMECONFIGURATION.internal_static_peldavik_pbrpc_PlacementConfiguration_Tags_fieldAccessorTable.ensureFieldAccessorsInitialized(VOLUMECONFIGURATION$PlacementConfiguration$Tags.class, VOLUMECONFIGURATION$PlacementConfiguration$Tags$Builder.class);
    }
    
    public static final int TAGS_FIELD_NUMBER = 1;
    /**
     * Each element may be held as a String or a ByteString; getTags and getTagsBytes return the
     * same entry in either form.
     */
    LazyStringList tags_;
    
    /**
     * <code>repeated string tags = 1;</code>
     *
     * @return A list containing the tags.
     */
    public ProtocolStringList getTagsList() {
        // Returns the stored list itself rather than a copy; for a parsed message it is the
        // unmodifiable view set at the end of parsing.
        return tags_;
    }
    
    /**
     * <code>repeated string tags = 1;</code>
     *
     * @return The count of tags.
     */
    public int getTagsCount() {
        return tags_.size();
    }
    
    /**
     * <code>repeated string tags = 1;</code>
     *
     * @param index The index of the element to return.
     * @return The tags at the given index.
     */
    public String getTags(int index) {
        // An index outside 0 to getTagsCount() - 1 throws IndexOutOfBoundsException from the list.
        return tags_.get(index);
    }
    
    /**
     * <code>repeated string tags = 1;</code>
     *
     * @param index The index of the value to return.
     * @return The bytes of the tags at the given index.
     */
    public ByteString getTagsBytes(int index) {
        return tags_.getByteString(index);
    }
    
    /**
     * -1 means not yet computed, 1 means initialized, 0 means not initialized.
     */
    private byte memoizedIsInitialized = -1;
    
    @Override
    public final boolean isInitialized() {
        // The message has no required fields, so the check passes and stores 1 on the first call.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }
        
        memoizedIsInitialized = 1;
        return true;
    }
    
    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Writes one field-1 record per entry in list order, passing the stored element so either
        // stored form can be written.
        for (int i = 0; i < tags_.size(); i++) {
            GeneratedMessageV3.writeString(output, 1, tags_.getRaw(i));
        }
        // Unknown fields go after the known ones, so a parse followed by a write keeps them.
        unknownFields.writeTo(output);
    }
    
    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the first call computes it.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }
        
        size = 0;
        {
            int dataSize = 0;
            for (int i = 0; i < tags_.size(); i++) {
                // Each entry counts its length prefix plus its encoded bytes.
                dataSize += computeStringSizeNoTag(tags_.getRaw(i));
            }
            size += dataSize;
            // Adds one tag byte per entry because tag 10 fits in a single byte; for entries "ab"
            // and "c", dataSize is (1+2)+(1+1)=5 and this adds 2, giving 7 before unknown fields.
            size += 1 * getTagsList().size();
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof VOLUMECONFIGURATION$PlacementConfiguration$Tags)) {
            // Objects of other types are left to the superclass comparison.
            return super.equals(obj);
        }
        VOLUMECONFIGURATION$PlacementConfiguration$Tags other = (VOLUMECONFIGURATION$PlacementConfiguration$Tags) obj;
        
        // List equality compares element by element, so the same tags in a different order are not
        // equal.
        if (!getTagsList().equals(other.getTagsList())) {
            return false;
        }
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        // 0 marks that no hash has been cached yet.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // The descriptor is mixed in first; the field number and the list join the hash only when
        // at least one tag is present.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (getTagsCount() > 0) {
            hash = (37 * hash) + TAGS_FIELD_NUMBER;
            hash = (53 * hash) + getTagsList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }
    
    /**
     * Each parseFrom overload hands its input to PARSER; byte-array, ByteString and ByteBuffer
     * input fails with InvalidProtocolBufferException on bad data, while the stream forms below
     * can also throw IOException.
     */
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags parseFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    /**
     * Reads a varint length prefix before the message, so several messages can be read one after
     * another from one stream.
     */
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    @Override
    public VOLUMECONFIGURATION$PlacementConfiguration$Tags$Builder newBuilderForType() {
        return newBuilder();
    }
    
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags$Builder newBuilder() {
        // Every new builder starts from the shared empty default instance.
        return DEFAULT_INSTANCE.toBuilder();
    }
    
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags$Builder newBuilder(VOLUMECONFIGURATION$PlacementConfiguration$Tags prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    
    @Override
    public VOLUMECONFIGURATION$PlacementConfiguration$Tags$Builder toBuilder() {
        // The default instance gets a fresh empty builder; any other instance is copied into the
        // new builder so it can be edited without changing this message.
        return this == DEFAULT_INSTANCE ? new VOLUMECONFIGURATION$PlacementConfiguration$Tags$Builder() : new VOLUMECONFIGURATION$PlacementConfiguration$Tags$Builder().mergeFrom(this);
    }
    
    @Override
    protected VOLUMECONFIGURATION$PlacementConfiguration$Tags$Builder newBuilderForType(BuilderParent parent) {
        // A builder with a parent is used when this message is edited as part of an enclosing
        // message's builder.
        VOLUMECONFIGURATION$PlacementConfiguration$Tags$Builder builder = new VOLUMECONFIGURATION$PlacementConfiguration$Tags$Builder(parent);
        return builder;
    }
    
    private static final VOLUMECONFIGURATION$PlacementConfiguration$Tags DEFAULT_INSTANCE;
    
    static {
        // Created once in the static initializer, so getDefaultInstance, newBuilder and
        // getDefaultInstanceForType all share one empty instance.
        DEFAULT_INSTANCE = new VOLUMECONFIGURATION$PlacementConfiguration$Tags();
    }
    
    public static VOLUMECONFIGURATION$PlacementConfiguration$Tags getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
    
    /**
     * The single parser used by every parseFrom overload, parser() and getParserForType.
     */
    public static final Parser<VOLUMECONFIGURATION$PlacementConfiguration$Tags> PARSER = new PlacementTagsParser();
    
    public static Parser<VOLUMECONFIGURATION$PlacementConfiguration$Tags> parser() {
        return PARSER;
    }
    
    @Override
    public Parser<VOLUMECONFIGURATION$PlacementConfiguration$Tags> getParserForType() {
        return PARSER;
    }
    
    @Override
    public VOLUMECONFIGURATION$PlacementConfiguration$Tags getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }
    
}
