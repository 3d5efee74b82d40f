/*
 * Defines a protocol buffer message with two repeated string fields of tags, an optional bool and
 * an optional enum, and converts it to and from the wire format. The static parseFrom and
 * parseDelimitedFrom methods hand bytes to PARSER. The stream constructor reads the input tag by
 * tag into the fields and records which optional fields are present in bitField0_. writeTo and
 * getSerializedSize walk the same fields in field-number order, and getSerializedSize and hashCode
 * cache their results in memoizedSize and memoizedHashCode. Builders come from newBuilder or
 * toBuilder, which both start from the shared DEFAULT_INSTANCE.
 */
package com.peldavik.proto;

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

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class POLICIESDATAMODEL$TagBasedPlacementPolicy extends
        GeneratedMessageV3 implements POLICIESDATAMODEL$TagBasedPlacementPolicyOrBuilder {
private static final long serialVersionUID = 0L;
    // Use TagBasedPlacementPolicy.newBuilder() to construct.
    POLICIESDATAMODEL$TagBasedPlacementPolicy(
        GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    /**
     * Sets every field to its default: both lists point at the shared empty list, and the enum
     * holds number 0 with no presence bit. DEFAULT_INSTANCE and newInstance are built this way,
     * and the parsing constructor calls it first so that fields absent from the input keep these
     * defaults.
     */
    private POLICIESDATAMODEL$TagBasedPlacementPolicy() {
        requiredTag_ = LazyStringArrayList.EMPTY;
        forbiddenTag_ = LazyStringArrayList.EMPTY;
        automaticConstraints_ = 0;
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
        return new POLICIESDATAMODEL$TagBasedPlacementPolicy();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return this.unknownFields;
    }
    /**
     * Reads fields until readTag returns 0 at end of input or parseUnknownField reports a group
     * end. Each tag is the field number shifted left three bits, OR'd with the wire type. For
     * example, required_tag is field 1 with wire type 2 (length-delimited), giving (1 << 3) | 2 =
     * 10. Fields may arrive in any order and may repeat; for a repeated optional field the last
     * value wins. A null extension registry is rejected before any byte is read.
     */
    POLICIESDATAMODEL$TagBasedPlacementPolicy(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            // Marks which repeated lists this parse has already replaced with a fresh mutable
            // list: bit 0x1 for required_tag and bit 0x2 for forbidden_tag. These bits are
            // separate from the presence bits in bitField0_.
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                                ByteString bs = input.readBytes();
                                // The first element allocates a new list because requiredTag_
                                // still points at the shared empty list from the constructor,
                                // which must not be changed. Later elements append to the list
                                // allocated here.
                                if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                                    requiredTag_ = new LazyStringArrayList();
                                    mutable_bitField0_ |= 0x00000001;
                                }
                                // The raw bytes are stored as they are; LazyStringArrayList turns
                                // them into a String only when an element is read as one.
                                requiredTag_.add(bs);
                                break;
                            }
                        case 18: {
                                ByteString bs = input.readBytes();
                                if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                                    forbiddenTag_ = new LazyStringArrayList();
                                    mutable_bitField0_ |= 0x00000002;
                                }
                                forbiddenTag_.add(bs);
                                break;
                            }
                        // Tag 24 is (3 << 3) | 0, a varint on field 3. Setting presence bit 0x1
                        // lets an explicit false be told apart from an absent field.
                        case 24: {
                                bitField0_ |= 0x00000001;
                                softenTagRequirements_ = input.readBool();
                                break;
                            }
                        // Tag 32 is (4 << 3) | 0. A number that the enum does not recognize goes
                        // into unknownFields under field 4, so it is written back out on
                        // serialization. In that case the presence bit stays clear and
                        // automaticConstraints_ keeps its earlier value.
                        case 32: {
                                int rawValue = input.readEnum();
                                if (POLICIESDATAMODEL$TagBasedPlacementPolicy$AutomaticConstraints.valueOf(rawValue) == null) {
                                    unknownFields.mergeVarintField(4, rawValue);
                                } else {
                                    bitField0_ |= 0x00000002;
                                    automaticConstraints_ = rawValue;
                                }
                                break;
                            }
                        default: {
                                // parseUnknownField keeps unrecognized fields in unknownFields and
                                // returns false on an end-group tag, which stops the loop.
                                if (!parseUnknownField(
                                        input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches the partly parsed message to the exception so that callers can inspect
                // what had been read before the error.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Any other I/O error is wrapped so that callers see only
                // InvalidProtocolBufferException, again with the partial message attached.
                throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
            } finally {
                // This runs on both success and failure, so the lists are made read-only even on
                // the partial message attached to a thrown exception. Only lists allocated during
                // this parse are wrapped; the shared empty default is left alone.
                if (((mutable_bitField0_ & 0x00000001) != 0)) {
                    requiredTag_ = requiredTag_.getUnmodifiableView();
                }
                if (((mutable_bitField0_ & 0x00000002) != 0)) {
                    forbiddenTag_ = forbiddenTag_.getUnmodifiableView();
                }
                this.unknownFields = unknownFields.build();
                // Locks the unknown fields and any extensions, so the parsed message exposes no
                // mutable state through them.
                makeExtensionsImmutable();
            }
        }
    public static final Descriptors.Descriptor
    getDescriptor() {
        return POLICIESDATAMODEL.internal_static_peldavik_policies_TagBasedPlacementPolicy_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds the reflection accessors to this class and its Builder on first use; later calls
        // return the table already built.
        return POLICIESDATAMODEL.internal_static_peldavik_policies_TagBasedPlacementPolicy_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                POLICIESDATAMODEL$TagBasedPlacementPolicy.class, POLICIESDATAMODEL$TagBasedPlacementPolicy$Builder.class);
    }

    /**
     * Presence bits for the optional fields: 0x1 for soften_tag_requirements and 0x2 for
     * automatic_constraints. Repeated fields have no bit; an empty list means absent.
     */
    int bitField0_;
    public static final int REQUIRED_TAG_FIELD_NUMBER = 1;
    @SuppressWarnings("serial")
    LazyStringList requiredTag_;
    /**
     * <code>repeated string required_tag = 1;</code>
     * @return A list containing the requiredTag.
     */
    public ProtocolStringList
    getRequiredTagList() {
        // Returns the stored list itself rather than a copy; after parsing it is either the
        // read-only view or the shared empty list.
        return requiredTag_;
    }
    /**
     * <code>repeated string required_tag = 1;</code>
     * @return The count of requiredTag.
     */
    public int getRequiredTagCount() {
        return requiredTag_.size();
    }
    /**
     * <code>repeated string required_tag = 1;</code>
     * @param index The index of the element to return.
     * @return The requiredTag at the given index.
     */
    public String getRequiredTag(int index) {
        // An index outside 0 to count minus 1 throws IndexOutOfBoundsException from the list.
        return requiredTag_.get(index);
    }
    /**
     * <code>repeated string required_tag = 1;</code>
     * @param index The index of the value to return.
     * @return The bytes of the requiredTag at the given index.
     */
    public ByteString
    getRequiredTagBytes(int index) {
        return requiredTag_.getByteString(index);
    }

    public static final int FORBIDDEN_TAG_FIELD_NUMBER = 2;
    @SuppressWarnings("serial")
    LazyStringList forbiddenTag_;
    /**
     * <code>repeated string forbidden_tag = 2;</code>
     * @return A list containing the forbiddenTag.
     */
    public ProtocolStringList
    getForbiddenTagList() {
        return forbiddenTag_;
    }
    /**
     * <code>repeated string forbidden_tag = 2;</code>
     * @return The count of forbiddenTag.
     */
    public int getForbiddenTagCount() {
        return forbiddenTag_.size();
    }
    /**
     * <code>repeated string forbidden_tag = 2;</code>
     * @param index The index of the element to return.
     * @return The forbiddenTag at the given index.
     */
    public String getForbiddenTag(int index) {
        return forbiddenTag_.get(index);
    }
    /**
     * <code>repeated string forbidden_tag = 2;</code>
     * @param index The index of the value to return.
     * @return The bytes of the forbiddenTag at the given index.
     */
    public ByteString
    getForbiddenTagBytes(int index) {
        return forbiddenTag_.getByteString(index);
    }

    public static final int SOFTEN_TAG_REQUIREMENTS_FIELD_NUMBER = 3;
    boolean softenTagRequirements_;
    /**
     * <code>optional bool soften_tag_requirements = 3;</code>
     * @return Whether the softenTagRequirements field is set.
     */
    @Override
    public boolean hasSoftenTagRequirements() {
        // Only this bit tells whether the field was set, since getSoftenTagRequirements returns
        // false both when it is unset and when it was set to false.
        return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional bool soften_tag_requirements = 3;</code>
     * @return The softenTagRequirements.
     */
    @Override
    public boolean getSoftenTagRequirements() {
        return softenTagRequirements_;
    }

    public static final int AUTOMATIC_CONSTRAINTS_FIELD_NUMBER = 4;
    int automaticConstraints_;
    /**
     * <code>optional AutomaticConstraints automatic_constraints = 4;</code>
     * @return Whether the automaticConstraints field is set.
     */
    @Override public boolean hasAutomaticConstraints() {
        return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional AutomaticConstraints automatic_constraints = 4;</code>
     * @return The automaticConstraints, or NONE for an unrecognized value.
     */
    @Override public POLICIESDATAMODEL$TagBasedPlacementPolicy$AutomaticConstraints getAutomaticConstraints() {
        // valueOf returns null for numbers the enum does not define; those are reported as NONE.
        // When the field is unset, it holds 0 from the constructor and maps through valueOf(0) in
        // the same way.
        POLICIESDATAMODEL$TagBasedPlacementPolicy$AutomaticConstraints result = POLICIESDATAMODEL$TagBasedPlacementPolicy$AutomaticConstraints.valueOf(automaticConstraints_);
        return result == null ? POLICIESDATAMODEL$TagBasedPlacementPolicy$AutomaticConstraints.NONE : result;
    }

    /**
     * Caches the result of isInitialized: -1 means not yet computed, 0 means false and 1 means
     * true. No field is checked, so the first call stores 1 and every call returns true.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
        throws java.io.IOException {
        // Each element is written as its own tag-and-length record, in list order. getRaw hands
        // over the stored form, so an element that is still bytes is not converted to a String
        // first.
        for (int i = 0; i < requiredTag_.size(); i++) {
            GeneratedMessageV3.writeString(output, 1, requiredTag_.getRaw(i));
        }
        for (int i = 0; i < forbiddenTag_.size(); i++) {
            GeneratedMessageV3.writeString(output, 2, forbiddenTag_.getRaw(i));
        }
        // Optional fields are written only when their presence bit is set, so an explicit false or
        // enum 0 still goes out. Unknown fields follow last, after field 4.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeBool(3, softenTagRequirements_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeEnum(4, automaticConstraints_);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // Uses -1 to mean the size has not been computed yet; a computed size, even 0, is returned
        // from the cache on later calls.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        {
            int dataSize = 0;
            for (int i = 0; i < requiredTag_.size(); i++) {
                // computeStringSizeNoTag counts the UTF-8 length plus its varint length prefix.
                // For example, ["ab", "c"] gives 3 + 2 = 5 bytes of data.
                dataSize += computeStringSizeNoTag(requiredTag_.getRaw(i));
            }
            size += dataSize;
            // Each element adds one tag byte, because tags 10 and 18 are below 128 and fit in a
            // single varint byte. The ["ab", "c"] example therefore totals 5 + 2 = 7 bytes.
            size += 1 * getRequiredTagList().size();
        }
        {
            int dataSize = 0;
            for (int i = 0; i < forbiddenTag_.size(); i++) {
                dataSize += computeStringSizeNoTag(forbiddenTag_.getRaw(i));
            }
            size += dataSize;
            size += 1 * getForbiddenTagList().size();
        }
        if (((bitField0_ & 0x00000001) != 0)) {
            // A bool on field 3 costs 2 bytes: one byte for tag 24 and one byte for the value.
            size += CodedOutputStream
                .computeBoolSize(3, softenTagRequirements_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            // The enum's size depends on its number: small non-negative values take 1 byte plus
            // the tag, and negative numbers are written as 10-byte varints.
            size += CodedOutputStream
                .computeEnumSize(4, automaticConstraints_);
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
        if (!(obj instanceof POLICIESDATAMODEL$TagBasedPlacementPolicy)) {
            // Objects of another type are passed to the superclass comparison rather than rejected
            // here.
            return super.equals(obj);
        }
        POLICIESDATAMODEL$TagBasedPlacementPolicy other = (POLICIESDATAMODEL$TagBasedPlacementPolicy) obj;

        if (!getRequiredTagList()
            .equals(other.getRequiredTagList())) return false;
        if (!getForbiddenTagList()
            .equals(other.getForbiddenTagList())) return false;
        if (hasSoftenTagRequirements() != other.hasSoftenTagRequirements()) return false;
        if (hasSoftenTagRequirements()) {
            if (getSoftenTagRequirements()
                != other.getSoftenTagRequirements()) return false;
        }
        if (hasAutomaticConstraints() != other.hasAutomaticConstraints()) return false;
        if (hasAutomaticConstraints()) {
            if (automaticConstraints_ != other.automaticConstraints_) return false;
        }
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses 0 to mean not yet computed; a hash that really comes out as 0 is simply recomputed
        // on each call, with the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Mixes in only non-empty lists and set optional fields, each prefixed by its field
        // number. This keeps the hash consistent with equals, which treats empty lists and unset
        // fields as matching.
        int hash = 19;
        hash = (41 * hash) + getDescriptor().hashCode();
        if (getRequiredTagCount() > 0) {
            hash = (37 * hash) + REQUIRED_TAG_FIELD_NUMBER;
            hash = (53 * hash) + getRequiredTagList().hashCode();
        }
        if (getForbiddenTagCount() > 0) {
            hash = (37 * hash) + FORBIDDEN_TAG_FIELD_NUMBER;
            hash = (53 * hash) + getForbiddenTagList().hashCode();
        }
        if (hasSoftenTagRequirements()) {
            hash = (37 * hash) + SOFTEN_TAG_REQUIREMENTS_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                getSoftenTagRequirements());
        }
        if (hasAutomaticConstraints()) {
            hash = (37 * hash) + AUTOMATIC_CONSTRAINTS_FIELD_NUMBER;
            hash = (53 * hash) + automaticConstraints_;
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static POLICIESDATAMODEL$TagBasedPlacementPolicy parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
        // Each parseFrom overload passes its input to PARSER and casts the result. The overloads
        // for buffers, ByteString and byte arrays throw InvalidProtocolBufferException for
        // malformed data.
        return (POLICIESDATAMODEL$TagBasedPlacementPolicy) PARSER.parseFrom(data);
    }
    public static POLICIESDATAMODEL$TagBasedPlacementPolicy parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return (POLICIESDATAMODEL$TagBasedPlacementPolicy) PARSER.parseFrom(data, extensionRegistry);
    }
    public static POLICIESDATAMODEL$TagBasedPlacementPolicy parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
        return (POLICIESDATAMODEL$TagBasedPlacementPolicy) PARSER.parseFrom(data);
    }
    public static POLICIESDATAMODEL$TagBasedPlacementPolicy parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return (POLICIESDATAMODEL$TagBasedPlacementPolicy) PARSER.parseFrom(data, extensionRegistry);
    }
    public static POLICIESDATAMODEL$TagBasedPlacementPolicy parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
        return (POLICIESDATAMODEL$TagBasedPlacementPolicy) PARSER.parseFrom(data);
    }
    public static POLICIESDATAMODEL$TagBasedPlacementPolicy parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return (POLICIESDATAMODEL$TagBasedPlacementPolicy) PARSER.parseFrom(data, extensionRegistry);
    }
    public static POLICIESDATAMODEL$TagBasedPlacementPolicy parseFrom(InputStream input)
        throws java.io.IOException {
        // The stream overloads go through parseWithIOException, which lets plain I/O errors from
        // the stream reach the caller as IOException.
        return (POLICIESDATAMODEL$TagBasedPlacementPolicy) GeneratedMessageV3
            .parseWithIOException(PARSER, input);
    }
    public static POLICIESDATAMODEL$TagBasedPlacementPolicy parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
        return (POLICIESDATAMODEL$TagBasedPlacementPolicy) GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static POLICIESDATAMODEL$TagBasedPlacementPolicy parseDelimitedFrom(InputStream input)
        throws java.io.IOException {
        // Reads a varint length prefix and then exactly that many bytes, so several messages can
        // be read one after another from the same stream.
        return (POLICIESDATAMODEL$TagBasedPlacementPolicy) GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input);
    }
    public static POLICIESDATAMODEL$TagBasedPlacementPolicy parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
        return (POLICIESDATAMODEL$TagBasedPlacementPolicy) GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static POLICIESDATAMODEL$TagBasedPlacementPolicy parseFrom(
        CodedInputStream input)
        throws java.io.IOException {
        return (POLICIESDATAMODEL$TagBasedPlacementPolicy) GeneratedMessageV3
            .parseWithIOException(PARSER, input);
    }
    public static POLICIESDATAMODEL$TagBasedPlacementPolicy parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
        return (POLICIESDATAMODEL$TagBasedPlacementPolicy) GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public POLICIESDATAMODEL$TagBasedPlacementPolicy$Builder newBuilderForType() { return newBuilder(); }
    public static POLICIESDATAMODEL$TagBasedPlacementPolicy$Builder newBuilder() {
        // Calling toBuilder on the default instance yields an empty builder without a merge step.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static POLICIESDATAMODEL$TagBasedPlacementPolicy$Builder newBuilder(POLICIESDATAMODEL$TagBasedPlacementPolicy prototype) {
        // Starts from an empty builder and copies the prototype's set fields, lists and unknown
        // fields into it with mergeFrom.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public POLICIESDATAMODEL$TagBasedPlacementPolicy$Builder toBuilder() {
        // The default instance has nothing to copy, so it skips mergeFrom; any other instance is
        // copied into the new builder.
        return this == DEFAULT_INSTANCE
            ? new POLICIESDATAMODEL$TagBasedPlacementPolicy$Builder() : new POLICIESDATAMODEL$TagBasedPlacementPolicy$Builder().mergeFrom(this);
    }

    @Override
    protected POLICIESDATAMODEL$TagBasedPlacementPolicy$Builder newBuilderForType(
        BuilderParent parent) {
        // The parent is passed so that the builder can report its changes to an enclosing builder.
        POLICIESDATAMODEL$TagBasedPlacementPolicy$Builder builder = new POLICIESDATAMODEL$TagBasedPlacementPolicy$Builder(parent);
        return builder;
    }

    private static final POLICIESDATAMODEL$TagBasedPlacementPolicy DEFAULT_INSTANCE;
    static {
        // Built once when the class is loaded with all default values, and shared by newBuilder,
        // getDefaultInstance and getDefaultInstanceForType.
        DEFAULT_INSTANCE = new POLICIESDATAMODEL$TagBasedPlacementPolicy();
    }

    public static POLICIESDATAMODEL$TagBasedPlacementPolicy getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static final Parser
    PARSER = new TagBasedPlacementPolicyParser();

    public static Parser
    parser() {
        return PARSER;
    }

    @Override
    public Parser
    getParserForType() {
        return PARSER;
    }

    @Override
    public POLICIESDATAMODEL$TagBasedPlacementPolicy getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
