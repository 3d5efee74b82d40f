/*
 * Immutable protocol buffer message holding an optional 32-bit integer (field 1), a repeated
 * string list (field 2) and any unrecognized fields. Bytes come in through the static parse
 * overloads, which delegate to PARSER, and through the stream constructor, which decodes tags into
 * fields, records field 1's presence in bitField0_ and freezes the list at the end. writeTo and
 * getSerializedSize re-encode the same fields in field-number order, followed by the unknown
 * fields. Serialized size, hash code and initialization state are cached on first use. Builders
 * come from newBuilder and toBuilder, which start from the shared DEFAULT_INSTANCE.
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
 * Instances never change after construction, which is what lets the memoized size and hash fields
 * stay valid.
 */
public final class POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage extends
        GeneratedMessageV3 implements
        POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessageOrBuilder {

    private static final long serialVersionUID = 0;

    /**
     * Used when a builder produces a message; the superclass takes the builder's state, including
     * unknown fields.
     */
    POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    private POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage() {
        // Starts the repeated field as the shared empty list so getters never see null, both on
        // the default instance and when a parse finds no field 2.
        forbiddenTag_ = LazyStringArrayList.EMPTY;
    }

    @Override
    protected Object newInstance(UnusedPrivateParameter unused) {
        // Called by the protobuf runtime to obtain a fresh empty instance of this exact type.
        return new POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // A null registry is rejected before any input is consumed.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0x2 here records whether this parse has already swapped the shared empty list for a
        // private mutable one.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at end of input, otherwise (field number << 3) | wire type, so
                // 8 is field 1 as a varint (1<<3|0) and 18 is field 2 length-delimited (2<<3|2).
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // Unrecognized fields are kept in unknownFields so they survive a
                        // re-serialize; a false return, such as on an end-group tag, stops the
                        // loop.
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    case 8: {
                        // If field 1 appears several times, each read overwrites the last, so the
                        // final value wins.
                        bitField0_ |= 0x00000001;
                        snapshotLifetime_ = input.readInt32();
                        break;
                    }
                    case 18: {
                        // The raw bytes are stored; UTF-8 decoding is deferred until a String
                        // getter asks for the element.
                        ByteString bs = input.readBytes();
                        // Only the first occurrence allocates a new list; without this the add
                        // would target the shared empty list.
                        if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
                            forbiddenTag_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        forbiddenTag_.add(bs);
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached to the exception so callers can see what was
            // read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // Runs even when parsing fails, so a partial message is still frozen and its list
            // cannot be altered through the getters.
            if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
                forbiddenTag_ = forbiddenTag_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptor
    getDescriptor() {
        return POLICIESDATAMODEL.internal_static_peldavik_policies_PoliciesProcessorTestMessage_SubMessage_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // The accessor table is bound to this class and its builder on first use; reflective field
        // access goes through it.
        return POLICIESDATAMODEL.internal_static_peldavik_policies_PoliciesProcessorTestMessage_SubMessage_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage.class,
                        POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage$Builder.class);
    }

    /**
     * Bit 0x1 means field 1 was explicitly set, which separates an unset field from one set to 0.
     */
    int bitField0_;
    public static final int SNAPSHOT_LIFETIME_FIELD_NUMBER = 1;
    int snapshotLifetime_;
    @Override
    public boolean hasSnapshotLifetime() {
        // Example: a parsed value of 0 gives true here, while the default instance gives false
        // though both getters return 0.
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    @Override
    public int getSnapshotLifetime() {
        return snapshotLifetime_;
    }

    public static final int FORBIDDEN_TAG_FIELD_NUMBER = 2;
    LazyStringList forbiddenTag_;
    @Override
    public ProtocolStringList
    getForbiddenTagList() {
        return forbiddenTag_;
    }
    @Override
    public int getForbiddenTagCount() {
        return forbiddenTag_.size();
    }
    @Override
    public String getForbiddenTag(int index) {
        // An index outside 0..count-1 throws from the underlying list.
        return forbiddenTag_.get(index);
    }
    @Override
    public ByteString
    getForbiddenTagBytes(int index) {
        // Returns the element as bytes without needing a String conversion.
        return forbiddenTag_.getByteString(index);
    }

    /**
     * -1 means not yet checked, 0 false, 1 true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // The message has no required fields to check, so the first call records true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Writes field 1 only when its presence bit is set, so an explicit 0 is emitted but an
        // unset field is not.
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeInt32(1, snapshotLifetime_);
        }
        for (int i = 0; i < forbiddenTag_.size(); i++) {
            // getRaw returns the element in whatever form it is held, String or bytes, without
            // forcing a conversion.
            writeString(output, 2, forbiddenTag_.getRaw(i));
        }
        // Unknown fields go last, keeping fields that were never understood intact on a round
        // trip.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 means not yet computed; fields never change after construction, so the cached value
        // stays correct.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            // The result includes the one-byte tag; for example 5 takes 2 bytes, while a negative
            // value takes 11 because it is sign-extended to a 10-byte varint.
            size += CodedOutputStream
                    .computeInt32Size(1, snapshotLifetime_);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < forbiddenTag_.size(); i++) {
                // Each string's size includes its length prefix but not its tag.
                dataSize += computeStringSizeNoTag(forbiddenTag_.getRaw(i));
            }
            size += dataSize;
            // Adds one tag byte per element, since tag 18 fits in one varint byte. Example: "ab"
            // and "xyz" give data 3 + 4 = 7, plus 2 tag bytes, for 9.
            size += 1 * getForbiddenTagList().size();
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
        if (!(obj instanceof POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage)) {
            // Objects of another type fall back to the superclass comparison.
            return super.equals(obj);
        }
        POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage other = (POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage) obj;

        boolean result = true;
        // Presence must match first; the values are compared only when both have field 1 set.
        result = result && (hasSnapshotLifetime() == other.hasSnapshotLifetime());
        if (hasSnapshotLifetime()) {
            result = result && (getSnapshotLifetime()
                    == other.getSnapshotLifetime());
        }
        result = result && getForbiddenTagList()
                .equals(other.getForbiddenTagList());
        result = result && unknownFields.equals(other.unknownFields);
        return result;
    }

    @Override
    public int hashCode() {
        // 0 doubles as "not computed", so a hash that really equals 0 is recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixing in the descriptor keeps different message types with identical field values from
        // hashing alike.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasSnapshotLifetime()) {
            hash = (37 * hash) + SNAPSHOT_LIFETIME_FIELD_NUMBER;
            hash = (53 * hash) + getSnapshotLifetime();
        }
        // An empty list adds nothing, matching equals, which treats two empty lists as equal.
        if (getForbiddenTagCount() > 0) {
            hash = (37 * hash) + FORBIDDEN_TAG_FIELD_NUMBER;
            hash = (53 * hash) + getForbiddenTagList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // PARSER has the raw Parser type, so each overload casts its result.
        return (POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage) PARSER.parseFrom(data);
    }
    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage) PARSER.parseFrom(data, extensionRegistry);
    }
    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return (POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage) PARSER.parseFrom(data);
    }
    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage) PARSER.parseFrom(data, extensionRegistry);
    }
    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return (POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage) PARSER.parseFrom(data);
    }
    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage) PARSER.parseFrom(data, extensionRegistry);
    }
    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage parseFrom(InputStream input)
            throws IOException {
        // These stream overloads pass stream IOExceptions on to the caller instead of only
        // protocol errors.
        return (POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage) parseWithIOException(PARSER, input);
    }
    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return (POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage) parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage parseDelimitedFrom(InputStream input)
            throws IOException {
        // The delimited form first reads a varint length and then parses exactly that many bytes,
        // so several messages can share one stream.
        return (POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage) parseDelimitedWithIOException(PARSER, input);
    }
    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return (POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage) parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage parseFrom(CodedInputStream input)
            throws IOException {
        return (POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage) parseWithIOException(PARSER, input);
    }
    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return (POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage) parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage$Builder newBuilderForType() { return newBuilder(); }
    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage$Builder newBuilder() {
        // Every new builder starts from the default instance, so all fields begin unset or empty.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage$Builder newBuilder(POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage$Builder toBuilder() {
        // The default instance has nothing to copy, so the merge is skipped for it.
        return this == DEFAULT_INSTANCE
                ? new POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage$Builder()
                : new POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage$Builder().mergeFrom(this);
    }

    @Override
    protected POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage$Builder newBuilderForType(
            BuilderParent parent) {
        // The parent lets a builder nested inside an enclosing builder report its changes upward.
        POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage$Builder builder = new POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage$Builder(parent);
        return builder;
    }

    // @@protoc_insertion_point(class_scope:peldavik.policies.PoliciesProcessorTestMessage.SubMessage)
    private static final POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage DEFAULT_INSTANCE;
    static {
        // Built through the private constructor: no presence bits set and an empty forbidden-tag
        // list.
        DEFAULT_INSTANCE = new POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage();
    }

    public static POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * One shared parser serves every parse overload and getParserForType.
     */
    public static final Parser
            PARSER = new Ge();

    public static Parser parser() {
        return PARSER;
    }

    @Override
    public Parser getParserForType() {
        return PARSER;
    }

    @Override
    public POLICIESDATAMODEL$PoliciesProcessorTestMessage$SubMessage getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
