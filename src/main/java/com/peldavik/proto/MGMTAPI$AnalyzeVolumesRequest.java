/*
 * An immutable protobuf message holding two repeated string lists, restrict_to_tenants (field 1)
 * and restrict_to_volumes (field 2). Incoming bytes reach the stream-reading constructor through
 * PARSER and the static parseFrom helpers; each matching tag appends to the right lazy list, and
 * the lists are frozen once reading stops. writeTo and getSerializedSize walk the same lists in
 * field order, followed by any unknown fields kept from parsing. Serialized size and hash code are
 * cached after first use. Builders start either empty from DEFAULT_INSTANCE or from a copy of an
 * existing message via mergeFrom.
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

/**
 * Protobuf type {@code peldavik.json.AnalyzeVolumesRequest}
 */
@SuppressWarnings("serial")
public final class MGMTAPI$AnalyzeVolumesRequest extends GeneratedMessageV3
        implements MGMTAPI$AnalyzeVolumesRequestOrBuilder {
    private static final long serialVersionUID = 0L;

    /**
     * This constructor assigns neither list field, so both stay null here; restrictToTenants_ and
     * restrictToVolumes_ must be assigned before any getter, writeTo, getSerializedSize or
     * hashCode runs on the result.
     */
    MGMTAPI$AnalyzeVolumesRequest(GeneratedMessageV3$Builder builder) {
        super(builder);
    }

    /**
     * Both lists start as the shared empty LazyStringArrayList, so the default instance and any
     * parse that meets neither field expose empty lists, never null.
     */
    private MGMTAPI$AnalyzeVolumesRequest() {
        restrictToTenants_ = LazyStringArrayList.EMPTY;
        restrictToVolumes_ = LazyStringArrayList.EMPTY;
    }

    /**
     * Reflection-based code in GeneratedMessageV3 calls this to get a fresh empty instance; the
     * parameter only selects this overload.
     */
    @Override
    @SuppressWarnings({ "unused" })
    protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter unusedPrivateParameter) {
        return new MGMTAPI$AnalyzeVolumesRequest();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    /**
     * Tags combine field number and wire type as (number << 3) | type, so 10 is field 1 and 18 is
     * field 2, both length-delimited (type 2); tag 0 means the input has ended.
     */
    @SuppressWarnings({ "java:S1643", "java:S1604", "java:S3776" })
    MGMTAPI$AnalyzeVolumesRequest(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
        this();
        // A null registry fails here before any bytes are read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0x1 records that restrictToTenants_ has its own list; bit 0x2 does the same for
        // restrictToVolumes_.
        int mutable_bitField0_ = 0;
        UnknownFieldSet$Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // Fields this message does not know are kept in unknownFields so writeTo
                        // can emit them again; a false return (for example on an end-group tag)
                        // stops the loop.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    case 10: {
                        ByteString bs = input.readBytes();
                        // The first field-1 entry swaps the shared EMPTY list for a new mutable
                        // one; later entries reuse that list, so repeated tags append in input
                        // order, e.g. tags 10 "a", 10 "b" give ["a","b"].
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            restrictToTenants_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        // The raw bytes are stored; LazyStringArrayList turns them into a String
                        // only when an element is read as a String.
                        restrictToTenants_.add(bs);
                        break;
                    }
                    case 18: {
                        ByteString bs = input.readBytes();
                        if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                            restrictToVolumes_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        restrictToVolumes_.add(bs);
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached to the exception so callers can inspect what
            // was read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O errors are wrapped so every failure from this constructor surfaces as
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // This runs on success and on failure; only lists created during this parse are
            // wrapped, since the shared EMPTY list was never replaced otherwise.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                restrictToTenants_ = restrictToTenants_.getUnmodifiableView();
            }
            if (((mutable_bitField0_ & 0x00000002) != 0)) {
                restrictToVolumes_ = restrictToVolumes_.getUnmodifiableView();
            }
            // Unknown fields are built even when parsing failed, so the unfinished message carries
            // whatever was collected.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors$Descriptor
            getDescriptor() {
        return MGMTAPI.internal_static_peldavik_json_AnalyzeVolumesRequest_descriptor;
    }

    /**
     * The accessor table lets reflective field access map descriptor fields onto this class and
     * its Builder.
     */
    @Override
    protected GeneratedMessageV3$FieldAccessorTable
            internalGetFieldAccessorTable() {
        return MGMTAPI.internal_static_peldavik_json_AnalyzeVolumesRequest_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        MGMTAPI$AnalyzeVolumesRequest.class, MGMTAPI$AnalyzeVolumesRequest$Builder.class);
    }

    public static final int RESTRICT_TO_TENANTS_FIELD_NUMBER = 1;
    @SuppressWarnings("serial")
    LazyStringList restrictToTenants_;

    /**
     * <code>repeated string restrict_to_tenants = 1;</code>
     * @return A list containing the restrictToTenants.
     */
    public ProtocolStringList
            getRestrictToTenantsList() {
        // Returns the stored list itself rather than a copy; after a parse it is the unmodifiable
        // view set in the constructor.
        return restrictToTenants_;
    }

    /**
     * <code>repeated string restrict_to_tenants = 1;</code>
     * @return The count of restrictToTenants.
     */
    public int getRestrictToTenantsCount() {
        return restrictToTenants_.size();
    }

    /**
     * <code>repeated string restrict_to_tenants = 1;</code>
     * @param index The index of the element to return.
     * @return The restrictToTenants at the given index.
     */
    public String getRestrictToTenants(int index) {
        // An index outside 0..count-1 makes the list throw; the element is decoded to a String on
        // demand.
        return restrictToTenants_.get(index);
    }

    /**
     * <code>repeated string restrict_to_tenants = 1;</code>
     * @param index The index of the value to return.
     * @return The bytes of the restrictToTenants at the given index.
     */
    public ByteString
            getRestrictToTenantsBytes(int index) {
        // Gives the element as bytes, the form it was read in, without going through String.
        return restrictToTenants_.getByteString(index);
    }

    public static final int RESTRICT_TO_VOLUMES_FIELD_NUMBER = 2;
    @SuppressWarnings("serial")
    LazyStringList restrictToVolumes_;

    /**
     * <code>repeated string restrict_to_volumes = 2;</code>
     * @return A list containing the restrictToVolumes.
     */
    public ProtocolStringList
            getRestrictToVolumesList() {
        return restrictToVolumes_;
    }

    /**
     * <code>repeated string restrict_to_volumes = 2;</code>
     * @return The count of restrictToVolumes.
     */
    public int getRestrictToVolumesCount() {
        return restrictToVolumes_.size();
    }

    /**
     * <code>repeated string restrict_to_volumes = 2;</code>
     * @param index The index of the element to return.
     * @return The restrictToVolumes at the given index.
     */
    public String getRestrictToVolumes(int index) {
        return restrictToVolumes_.get(index);
    }

    /**
     * <code>repeated string restrict_to_volumes = 2;</code>
     * @param index The index of the value to return.
     * @return The bytes of the restrictToVolumes at the given index.
     */
    public ByteString
            getRestrictToVolumesBytes(int index) {
        return restrictToVolumes_.getByteString(index);
    }

    /**
     * Cache for isInitialized: -1 means not yet checked, 1 true, 0 false.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // With no required fields there is nothing to check, so the first call records 1 and every
        // later call returns true from the cache.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    @SuppressWarnings("java:S1854")
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Each element is written as its own field-1 entry; getRaw passes the stored form, String
        // or bytes, as it is.
        for (int i = 0; i < restrictToTenants_.size(); i++) {
            GeneratedMessageV3.writeString(output, 1, restrictToTenants_.getRaw(i));
        }
        for (int i = 0; i < restrictToVolumes_.size(); i++) {
            GeneratedMessageV3.writeString(output, 2, restrictToVolumes_.getRaw(i));
        }
        // Unknown fields from parsing go last, after both known fields.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize holds -1 until the first computation; later calls return the cached total.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        {
            int dataSize = 0;
            for (int i = 0; i < restrictToTenants_.size(); i++) {
                // computeStringSizeNoTag counts a varint length prefix plus the UTF-8 bytes, e.g.
                // "ab" costs 1 + 2 = 3.
                dataSize += computeStringSizeNoTag(restrictToTenants_.getRaw(i));
            }
            size += dataSize;
            // Tags 10 and 18 each fit in one varint byte, so every element adds exactly one byte
            // of tag; ["ab","c"] gives dataSize 3 + 2 = 5, plus 2 tag bytes, totalling 7.
            size += 1 * getRestrictToTenantsList().size();
        }
        {
            int dataSize = 0;
            for (int i = 0; i < restrictToVolumes_.size(); i++) {
                dataSize += computeStringSizeNoTag(restrictToVolumes_.getRaw(i));
            }
            size += dataSize;
            size += 1 * getRestrictToVolumesList().size();
        }
        size += unknownFields.getSerializedSize();
        // Reusing the cached total assumes the lists and unknown fields do not change after this
        // first call.
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Objects of another type are handed to the superclass comparison instead of being
        // rejected here.
        if (!(obj instanceof MGMTAPI$AnalyzeVolumesRequest)) {
            return super.equals(obj);
        }
        MGMTAPI$AnalyzeVolumesRequest other = (MGMTAPI$AnalyzeVolumesRequest) obj;

        // List equality is ordered, so ["a","b"] and ["b","a"] differ.
        if (!getRestrictToTenantsList()
                .equals(other.getRestrictToTenantsList())) {
            return false;
        }
        if (!getRestrictToVolumesList()
                .equals(other.getRestrictToVolumesList())) {
            return false;
        }
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // 0 marks "not yet computed"; a hash that really comes out as 0 is recomputed on each
        // call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixing in the descriptor keeps messages of different types with equal contents apart.
        hash = (19 * hash) + getDescriptor().hashCode();
        // An empty list adds nothing, so a message whose lists are both empty hashes from the
        // descriptor and unknown fields alone.
        if (getRestrictToTenantsCount() > 0) {
            hash = (37 * hash) + RESTRICT_TO_TENANTS_FIELD_NUMBER;
            hash = (53 * hash) + getRestrictToTenantsList().hashCode();
        }
        if (getRestrictToVolumesCount() > 0) {
            hash = (37 * hash) + RESTRICT_TO_VOLUMES_FIELD_NUMBER;
            hash = (53 * hash) + getRestrictToVolumesList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom and parseDelimitedFrom overload hands its input to PARSER; the cast is
     * needed because PARSER is declared as a raw Parser.
     */
    public static MGMTAPI$AnalyzeVolumesRequest parseFrom(
            java.nio.ByteBuffer data)
                    throws InvalidProtocolBufferException {
        return (MGMTAPI$AnalyzeVolumesRequest) PARSER.parseFrom(data);
    }

    public static MGMTAPI$AnalyzeVolumesRequest parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
        return (MGMTAPI$AnalyzeVolumesRequest) PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$AnalyzeVolumesRequest parseFrom(
            ByteString data)
                    throws InvalidProtocolBufferException {
        return (MGMTAPI$AnalyzeVolumesRequest) PARSER.parseFrom(data);
    }

    public static MGMTAPI$AnalyzeVolumesRequest parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
        return (MGMTAPI$AnalyzeVolumesRequest) PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$AnalyzeVolumesRequest parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$AnalyzeVolumesRequest) PARSER.parseFrom(data);
    }

    public static MGMTAPI$AnalyzeVolumesRequest parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
        return (MGMTAPI$AnalyzeVolumesRequest) PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * parseWithIOException lets I/O errors from the stream come out as IOException instead of
     * being wrapped.
     */
    public static MGMTAPI$AnalyzeVolumesRequest parseFrom(java.io.InputStream input)
            throws IOException {
        return (MGMTAPI$AnalyzeVolumesRequest) GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$AnalyzeVolumesRequest parseFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
                    throws IOException {
        return (MGMTAPI$AnalyzeVolumesRequest) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * The delimited form first reads a varint length, so several messages can follow one another
     * on a single stream.
     */
    public static MGMTAPI$AnalyzeVolumesRequest parseDelimitedFrom(java.io.InputStream input)
            throws IOException {
        return (MGMTAPI$AnalyzeVolumesRequest) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static MGMTAPI$AnalyzeVolumesRequest parseDelimitedFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
                    throws IOException {
        return (MGMTAPI$AnalyzeVolumesRequest) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static MGMTAPI$AnalyzeVolumesRequest parseFrom(
            CodedInputStream input)
                    throws IOException {
        return (MGMTAPI$AnalyzeVolumesRequest) GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$AnalyzeVolumesRequest parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
                    throws IOException {
        return (MGMTAPI$AnalyzeVolumesRequest) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public MGMTAPI$AnalyzeVolumesRequest$Builder newBuilderForType() {
        return newBuilder();
    }

    public static MGMTAPI$AnalyzeVolumesRequest$Builder newBuilder() {
        // Starting from the default instance yields a builder with both lists empty.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static MGMTAPI$AnalyzeVolumesRequest$Builder newBuilder(MGMTAPI$AnalyzeVolumesRequest prototype) {
        // Builds from empty, then copies the prototype's lists and unknown fields into the
        // builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public MGMTAPI$AnalyzeVolumesRequest$Builder toBuilder() {
        // The default instance has nothing to copy, so it skips mergeFrom and returns a plain new
        // builder.
        return this == DEFAULT_INSTANCE
                ? new MGMTAPI$AnalyzeVolumesRequest$Builder()
                : new MGMTAPI$AnalyzeVolumesRequest$Builder().mergeFrom(this);
    }

    @Override
    protected MGMTAPI$AnalyzeVolumesRequest$Builder newBuilderForType(
            GeneratedMessageV3$BuilderParent parent) {
        // The parent lets the new builder report changes when it is nested inside another builder.
        MGMTAPI$AnalyzeVolumesRequest$Builder builder = new MGMTAPI$AnalyzeVolumesRequest$Builder(parent);
        return builder;
    }

    // @@protoc_insertion_point(class_scope:peldavik.json.AnalyzeVolumesRequest)
    private static final MGMTAPI$AnalyzeVolumesRequest DEFAULT_INSTANCE;
    static {
        // Built with the no-argument constructor, so the default instance holds the shared empty
        // lists.
        DEFAULT_INSTANCE = new MGMTAPI$AnalyzeVolumesRequest();
    }

    public static MGMTAPI$AnalyzeVolumesRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * One shared parser instance serves parseFrom, parser() and getParserForType.
     */
    public static final Parser
            PARSER = new AnalyzeVolumesRequestParser();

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
    public MGMTAPI$AnalyzeVolumesRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
