/*
 * Holds a message with two repeated string fields, a list of required tags and a list of forbidden
 * tags, and converts it to and from the protobuf wire format. Reading goes through the static
 * PARSER or the stream constructor, which fills both lists from tags 10 and 18 and then freezes
 * them. Writing goes through writeTo, whose byte count getSerializedSize must match and then
 * caches. Instances do not change once built, so the size and hash code are memoized, and edits go
 * through the builder from newBuilder or toBuilder. A shared DEFAULT_INSTANCE with two empty lists
 * is the empty message.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.InputStream;

/**
 * Protobuf type {@code peldavik_dir.DeviceGroup.TagGroup}
 */
public final class HEALTHMANAGER$DeviceGroup$TagGroup extends
        GeneratedMessageV3 implements
        HEALTHMANAGER$DeviceGroup$TagGroupOrBuilder {
private static final long serialVersionUID = 0L;
    /**
     * Constructor for builders: only the superclass constructor runs here, so this code does not
     * assign either list field.
     */
    HEALTHMANAGER$DeviceGroup$TagGroup(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    /**
     * Starts both lists as the shared empty list, so a fresh or default message reports zero tags
     * and never holds a null list.
     */
    private HEALTHMANAGER$DeviceGroup$TagGroup() {
        requiredTag_ = com.google.protobuf.LazyStringArrayList.EMPTY;
        forbiddenTag_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    }

    @Override
    protected Object newInstance(UnusedPrivateParameter unused) {
        return new HEALTHMANAGER$DeviceGroup$TagGroup();
    }


    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return unknownFields;
    }
    /**
     * Reads one message from the stream until end of input or an end-group tag. Elements are
     * appended in wire order, and a repeated field may appear many times and interleaved, so the
     * lists keep every value, including duplicates.
     */
    HEALTHMANAGER$DeviceGroup$TagGroup(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
               this();
        // The registry is checked before any byte is read, so a null registry fails at once with
        // nothing consumed.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0x1 records that requiredTag_ has been replaced by a private mutable list, and bit
        // 0x2 does the same for forbiddenTag_. Without these bits, add would be called on the
        // shared empty list.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
            UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    // A tag of 0 means the input is exhausted, which ends the loop normally.
                    case 0:
                        done = true;
                        break;
                    default: {
                        // Fields other than 1 and 2 are kept in unknownFields so that writing the
                        // message out again preserves them. A false return, such as on an
                        // end-group tag, stops the loop.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // 10 is field 1 with wire type 2 (1 << 3 | 2), meaning length-delimited. The
                    // bytes are stored raw, and the lazy list decodes them to a String only when
                    // an element is read as text.
                    case 10: {
                        ByteString bs = input.readBytes();
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            requiredTag_ = new com.google.protobuf.LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        requiredTag_.add(bs);
                        break;
                    }
                    // 18 is field 2 with wire type 2 (2 << 3 | 2).
                    case 18: {
                        ByteString bs = input.readBytes();
                        if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                            forbiddenTag_ = new com.google.protobuf.LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        forbiddenTag_.add(bs);
                        break;
                    }
                }
            }
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the error, so callers can inspect what was
            // read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            throw new com.google.protobuf.InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Only lists this parse created are wrapped; an untouched field keeps the shared empty
            // list.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                requiredTag_ = requiredTag_.getUnmodifiableView();
            }
            if (((mutable_bitField0_ & 0x00000002) != 0)) {
                forbiddenTag_ = forbiddenTag_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
        return HEALTHMANAGER.internal_static_peldavik_dir_DeviceGroup_TagGroup_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
        return HEALTHMANAGER.internal_static_peldavik_dir_DeviceGroup_TagGroup_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                    HEALTHMANAGER$DeviceGroup$TagGroup.class, HEALTHMANAGER$DeviceGroup$TagGroup$Builder.class);
    }

    public static final int REQUIRED_TAG_FIELD_NUMBER = 1;
    /**
     * Holds either the shared empty list or a read-only view made by the parse constructor.
     * Callers of getRequiredTagList therefore get that same object and cannot add to it.
     */
    com.google.protobuf.LazyStringList requiredTag_;
    /**
     * <code>repeated string required_tag = 1;</code>
     * @return A list containing the requiredTag.
     */
    public com.google.protobuf.ProtocolStringList
        getRequiredTagList() {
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
        // Returns the element decoded as a String. An index outside 0 to count minus 1 throws,
        // following the List contract.
        return requiredTag_.get(index);
    }
    /**
     * <code>repeated string required_tag = 1;</code>
     * @param index The index of the element to return.
     * @return The bytes of the requiredTag at the given index.
     */
    public com.google.protobuf.ByteString
        getRequiredTagBytes(int index) {
        // Returns the element's UTF-8 bytes without needing a String form, which suits writing the
        // value back out.
        return requiredTag_.getByteString(index);
    }

    public static final int FORBIDDEN_TAG_FIELD_NUMBER = 2;
    /**
     * Same rules as requiredTag_: either the shared empty list or a read-only view created during
     * parsing.
     */
    com.google.protobuf.LazyStringList forbiddenTag_;
    /**
     * <code>repeated string forbidden_tag = 2;</code>
     * @return A list containing the forbiddenTag.
     */
    public com.google.protobuf.ProtocolStringList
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
     * @param index The index of the element to return.
     * @return The bytes of the forbiddenTag at the given index.
     */
    public com.google.protobuf.ByteString
        getForbiddenTagBytes(int index) {
        return forbiddenTag_.getByteString(index);
    }

    /**
     * The cache is -1 until the first call and 1 afterwards.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // With no required fields to check, any instance counts as initialized.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void
        writeTo(CodedOutputStream output)
                            throws java.io.IOException {
        // Writes each element with its own tag, in list order, and all of field 1 before all of
        // field 2. getRaw passes whatever form is stored, bytes or String, so elements read as
        // bytes are not decoded and re-encoded.
        for (int i = 0; i < requiredTag_.size(); i++) {
            GeneratedMessageV3.writeString(output, 1, requiredTag_.getRaw(i));
        }
        for (int i = 0; i < forbiddenTag_.size(); i++) {
            GeneratedMessageV3.writeString(output, 2, forbiddenTag_.getRaw(i));
        }
        // Unknown fields go last, after the known fields, and match the size counted in
        // getSerializedSize.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the first computation. This is safe to cache because the fields
        // never change after construction.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        {
            int dataSize = 0;
            for (int i = 0; i < requiredTag_.size(); i++) {
                // Each element costs a varint length plus its UTF-8 bytes. For example, "ab"
                // counts as 1 + 2 = 3 and "c" as 1 + 1 = 2, giving a dataSize of 5.
                dataSize += computeStringSizeNoTag(requiredTag_.getRaw(i));
            }
            size += dataSize;
            // Adds one tag byte per element, because tag 10 fits in a single varint byte; the two
            // elements above bring the field to 5 + 2 = 7 bytes.
            size += 1 * getRequiredTagList().size();
        }
        {
            int dataSize = 0;
            for (int i = 0; i < forbiddenTag_.size(); i++) {
                dataSize += computeStringSizeNoTag(forbiddenTag_.getRaw(i));
            }
            size += dataSize;
            // Tag 18 also fits in one byte, so each forbidden tag likewise adds exactly one byte.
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
        // Objects of other types are passed to the superclass comparison rather than simply
        // rejected here.
        if (!(obj instanceof HEALTHMANAGER$DeviceGroup$TagGroup)) {
            return super.equals(obj);
        }
        HEALTHMANAGER$DeviceGroup$TagGroup other = (HEALTHMANAGER$DeviceGroup$TagGroup) obj;

        // List equality is element by element and order matters, so the same tags in a different
        // order make two messages unequal.
        if (!getRequiredTagList()
            .equals(other.getRequiredTagList())) return false;
        if (!getForbiddenTagList()
            .equals(other.getForbiddenTagList())) return false;
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A hash of 0 means not yet computed. If a real hash happens to be 0, it is simply
        // recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 19;
        hash = (41 * hash) + getDescriptor().hashCode();
        // A field adds to the hash only when non-empty, so an empty list hashes like an absent
        // field. This stays consistent with equals, where two empty lists are equal.
        if (getRequiredTagCount() > 0) {
            hash = (37 * hash) + REQUIRED_TAG_FIELD_NUMBER;
            hash = (53 * hash) + getRequiredTagList().hashCode();
        }
        if (getForbiddenTagCount() > 0) {
            hash = (37 * hash) + FORBIDDEN_TAG_FIELD_NUMBER;
            hash = (53 * hash) + getForbiddenTagList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static HEALTHMANAGER$DeviceGroup$TagGroup parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return (HEALTHMANAGER$DeviceGroup$TagGroup) PARSER.parseFrom(data);
    }
    public static HEALTHMANAGER$DeviceGroup$TagGroup parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return (HEALTHMANAGER$DeviceGroup$TagGroup) PARSER.parseFrom(data, extensionRegistry);
    }
    public static HEALTHMANAGER$DeviceGroup$TagGroup parseFrom(
            ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return (HEALTHMANAGER$DeviceGroup$TagGroup) PARSER.parseFrom(data);
    }
    public static HEALTHMANAGER$DeviceGroup$TagGroup parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return (HEALTHMANAGER$DeviceGroup$TagGroup) PARSER.parseFrom(data, extensionRegistry);
    }
    public static HEALTHMANAGER$DeviceGroup$TagGroup parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return (HEALTHMANAGER$DeviceGroup$TagGroup) PARSER.parseFrom(data);
    }
    public static HEALTHMANAGER$DeviceGroup$TagGroup parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return (HEALTHMANAGER$DeviceGroup$TagGroup) PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * The stream variants surface read failures as IOException rather than only as a protocol
     * error.
     */
    public static HEALTHMANAGER$DeviceGroup$TagGroup parseFrom(InputStream input)
            throws java.io.IOException {
        return (HEALTHMANAGER$DeviceGroup$TagGroup) GeneratedMessageV3
            .parseWithIOException(PARSER, input);
    }
    public static HEALTHMANAGER$DeviceGroup$TagGroup parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return (HEALTHMANAGER$DeviceGroup$TagGroup) GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then exactly that many bytes, so several messages can
     * be read one after another from one stream.
     */
    public static HEALTHMANAGER$DeviceGroup$TagGroup parseDelimitedFrom(InputStream input)
            throws java.io.IOException {
        return (HEALTHMANAGER$DeviceGroup$TagGroup) GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input);
    }
    public static HEALTHMANAGER$DeviceGroup$TagGroup parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return (HEALTHMANAGER$DeviceGroup$TagGroup) GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static HEALTHMANAGER$DeviceGroup$TagGroup parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
        return (HEALTHMANAGER$DeviceGroup$TagGroup) GeneratedMessageV3
            .parseWithIOException(PARSER, input);
    }
    public static HEALTHMANAGER$DeviceGroup$TagGroup parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return (HEALTHMANAGER$DeviceGroup$TagGroup) GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public HEALTHMANAGER$DeviceGroup$TagGroup$Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starting from the default instance makes toBuilder take its first branch, so the builder
     * starts empty.
     */
    public static HEALTHMANAGER$DeviceGroup$TagGroup$Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static HEALTHMANAGER$DeviceGroup$TagGroup$Builder newBuilder(HEALTHMANAGER$DeviceGroup$TagGroup prototype) {
        // Copies the prototype's lists and unknown fields into a fresh builder, so later builder
        // changes leave the prototype as it was.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public HEALTHMANAGER$DeviceGroup$TagGroup$Builder toBuilder() {
        // The default instance has nothing to copy, so it gets a bare builder and skips the merge.
        return this == DEFAULT_INSTANCE
            ? new HEALTHMANAGER$DeviceGroup$TagGroup$Builder() : new HEALTHMANAGER$DeviceGroup$TagGroup$Builder().mergeFrom(this);
    }

    @Override
    protected HEALTHMANAGER$DeviceGroup$TagGroup$Builder newBuilderForType(
            BuilderParent parent) {
        HEALTHMANAGER$DeviceGroup$TagGroup$Builder builder = new HEALTHMANAGER$DeviceGroup$TagGroup$Builder(parent);
        return builder;
    }

    /**
     * Built once with the private constructor and shared by every caller of getDefaultInstance and
     * newBuilder.
     */
    private static final HEALTHMANAGER$DeviceGroup$TagGroup DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new HEALTHMANAGER$DeviceGroup$TagGroup();
    }

    public static HEALTHMANAGER$DeviceGroup$TagGroup getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The parser that every static parseFrom and parseDelimitedFrom overload in this class
     * delegates to.
     */
    public static final Parser
        PARSER = new TagGroupParser();

    public static Parser parser() {
        return PARSER;
    }

    @Override
    public Parser getParserForType() {
        return PARSER;
    }

    @Override
    public HEALTHMANAGER$DeviceGroup$TagGroup getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
