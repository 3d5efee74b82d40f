/*
 * Holds the peldavik.pbrpc.db.ExportGroup protobuf message: an optional string id (field 1), a
 * repeated list of Export messages (field 2) and a repeated list of restrict_to_client_network
 * strings (field 3). Parsing runs through the CodedInputStream constructor, which fills the fields
 * tag by tag and then freezes the lists. Serialization, equality and hashing read the same fields.
 * The parseFrom overloads all hand off to the shared PARSER, and builders start from the shared
 * DEFAULT_INSTANCE. Size, hash and the initialization check are computed once and cached, which
 * relies on the message never changing after construction.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code peldavik.pbrpc.db.ExportGroup}
 */
public final class GLOBALCONFIGURATION$ExportGroup extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:peldavik.pbrpc.db.ExportGroup)
        GLOBALCONFIGURATION$ExportGroupOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use ExportGroup.newBuilder() to construct.
    GLOBALCONFIGURATION$ExportGroup(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Builds the empty message behind DEFAULT_INSTANCE and the parsing constructor. Both lists
     * start as shared immutable empties, so parsing must swap in a fresh list before adding
     * anything.
     */
    private GLOBALCONFIGURATION$ExportGroup() {
        id_ = "";
        export_ = Collections.emptyList();
        restrictToClientNetwork_ = LazyStringArrayList.EMPTY;
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(UnusedPrivateParameter unused) {
        return new GLOBALCONFIGURATION$ExportGroup();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads fields until end of input or an end-group tag. A repeated id keeps the last value
     * seen, while export and restrict_to_client_network entries are appended in wire order. A null
     * registry is rejected up front with a NullPointerException.
     */
    GLOBALCONFIGURATION$ExportGroup(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0x2 marks that export_ now holds a private ArrayList, and bit 0x4 marks that
        // restrictToClientNetwork_ holds a private LazyStringArrayList. The finally block uses
        // these bits to freeze only the lists that were replaced.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A tag is (field number << 3) | wire type. Tag 0 means the input ran out.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // 10 = (1 << 3) | 2, a length-delimited field 1. The raw bytes are stored
                    // without a UTF-8 check, and getId decodes them later.
                    case 10: {
                        ByteString bs = input.readBytes();
                        // Setting the presence bit here lets hasId tell a sent empty string apart
                        // from an id that was never sent.
                        bitField0_ |= 0x00000001;
                        id_ = bs;
                        break;
                    }
                    case 18: {
                        // The first export entry replaces the shared Collections.emptyList(),
                        // which would throw on add. Later entries reuse the same ArrayList.
                        if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                            export_ = new ArrayList<GLOBALCONFIGURATION$Export>();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        export_.add(
                                input.readMessage(GLOBALCONFIGURATION$Export.PARSER, extensionRegistry));
                        break;
                    }
                    // 26 = (3 << 3) | 2. Each occurrence adds one string, kept as bytes until it
                    // is read.
                    case 26: {
                        ByteString bs = input.readBytes();
                        if (!((mutable_bitField0_ & 0x00000004) != 0)) {
                            restrictToClientNetwork_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000004;
                        }
                        restrictToClientNetwork_.add(bs);
                        break;
                    }
                    // parseUnknownField keeps unrecognized fields so they can be written back out.
                    // It returns false on an end-group tag, which ends the loop.
                    default: {
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached to the exception, so callers can see what was
            // read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // This runs even when parsing fails, so the message attached to the exception also has
            // read-only lists.
            if (((mutable_bitField0_ & 0x00000002) != 0)) {
                export_ = Collections.unmodifiableList(export_);
            }
            if (((mutable_bitField0_ & 0x00000004) != 0)) {
                restrictToClientNetwork_ = restrictToClientNetwork_.getUnmodifiableView();
            }
            // Unknown fields seen during the parse become part of the message and are written back
            // out by writeTo.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptor
    getDescriptor() {
        return GLOBALCONFIGURATION.internal_static_peldavik_pbrpc_db_ExportGroup_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return GLOBALCONFIGURATION.internal_static_peldavik_pbrpc_db_ExportGroup_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        GLOBALCONFIGURATION$ExportGroup.class, GLOBALCONFIGURATION$ExportGroup$Builder.class);
    }

    /**
     * Presence bits for singular fields. Only 0x1 (id) is used.
     */
    int bitField0_;

    public static final int ID_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString. The getters swap one form for the other, and volatile
     * makes that swap visible to other threads.
     */
    volatile Object id_;

    /**
     * <code>optional string id = 1;</code>
     */
    @Override
    public boolean hasId() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>optional string id = 1;</code>
     */
    @Override
    public String getId() {
        // Bytes are decoded on first read. The decoded String is cached only when the bytes are
        // valid UTF-8, so invalid input is decoded again on every call.
        Object ref = id_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                id_ = s;
            }
            return s;
        }
    }

    /**
     * <code>optional string id = 1;</code>
     */
    @Override
    public ByteString
    getIdBytes() {
        // A cached String is encoded once and the ByteString is stored in its place, so repeated
        // calls return the same bytes.
        Object ref = id_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            id_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int EXPORT_FIELD_NUMBER = 2;
    /**
     * Read-only after construction, either the shared empty list or an unmodifiable view. The
     * OrBuilder getters return this same list.
     */
    List<GLOBALCONFIGURATION$Export> export_;

    /**
     * <code>repeated .peldavik.pbrpc.db.Export export = 2;</code>
     */
    @Override
    public List<GLOBALCONFIGURATION$Export> getExportList() {
        return export_;
    }

    /**
     * <code>repeated .peldavik.pbrpc.db.Export export = 2;</code>
     */
    @Override
    public List<? extends GLOBALCONFIGURATION$ExportOrBuilder>
    getExportOrBuilderList() {
        return export_;
    }

    /**
     * <code>repeated .peldavik.pbrpc.db.Export export = 2;</code>
     */
    @Override
    public int getExportCount() {
        return export_.size();
    }

    /**
     * <code>repeated .peldavik.pbrpc.db.Export export = 2;</code>
     */
    @Override
    public GLOBALCONFIGURATION$Export getExport(int index) {
        return export_.get(index);
    }

    /**
     * <code>repeated .peldavik.pbrpc.db.Export export = 2;</code>
     */
    @Override
    public GLOBALCONFIGURATION$ExportOrBuilder getExportOrBuilder(
            int index) {
        return export_.get(index);
    }

    public static final int RESTRICT_TO_CLIENT_NETWORK_FIELD_NUMBER = 3;
    /**
     * Entries may be kept as String or ByteString. getRestrictToClientNetwork decodes an entry,
     * while getRestrictToClientNetworkBytes returns its byte form.
     */
    LazyStringList restrictToClientNetwork_;

    /**
     * <code>repeated string restrict_to_client_network = 3;</code>
     */
    @Override
    public ProtocolStringList
    getRestrictToClientNetworkList() {
        return restrictToClientNetwork_;
    }

    /**
     * <code>repeated string restrict_to_client_network = 3;</code>
     */
    @Override
    public int getRestrictToClientNetworkCount() {
        return restrictToClientNetwork_.size();
    }

    /**
     * <code>repeated string restrict_to_client_network = 3;</code>
     */
    @Override
    public String getRestrictToClientNetwork(int index) {
        return restrictToClientNetwork_.get(index);
    }

    /**
     * <code>repeated string restrict_to_client_network = 3;</code>
     */
    @Override
    public ByteString
    getRestrictToClientNetworkBytes(int index) {
        return restrictToClientNetwork_.getByteString(index);
    }

    /**
     * -1 means not yet computed, 1 means initialized and 0 means not initialized.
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

        // The message declares no required fields, so nothing is checked and the result is cached
        // as true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        // Fields are written in field-number order (1, 2, 3), and unknown fields come last. id is
        // written only when its presence bit is set.
        if (((bitField0_ & 0x00000001) != 0)) {
            GeneratedMessageV3.writeString(output, 1, id_);
        }
        for (int i = 0; i < export_.size(); i++) {
            output.writeMessage(2, export_.get(i));
        }
        // getRaw passes each entry in whatever form it is stored, so a String is not turned into a
        // ByteString just to be written.
        for (int i = 0; i < restrictToClientNetwork_.size(); i++) {
            GeneratedMessageV3.writeString(output, 3, restrictToClientNetwork_.getRaw(i));
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the first call. The message never changes after construction,
        // so the cached total stays valid.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            size += GeneratedMessageV3.computeStringSize(1, id_);
        }
        for (int i = 0; i < export_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(2, export_.get(i));
        }
        {
            int dataSize = 0;
            // computeStringSizeNoTag counts each entry's length prefix plus its UTF-8 bytes. For
            // example, "a" and "bc" give (1+1) + (1+2) = 5.
            for (int i = 0; i < restrictToClientNetwork_.size(); i++) {
                dataSize += computeStringSizeNoTag(restrictToClientNetwork_.getRaw(i));
            }
            size += dataSize;
            // Adds one tag byte per entry, because tag 26 fits in a single varint byte. With the
            // two entries above, that brings the total to 5 + 2 = 7.
            size += 1 * getRestrictToClientNetworkList().size();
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
        // For objects of other types, the decision is left to the superclass comparison.
        if (!(obj instanceof GLOBALCONFIGURATION$ExportGroup)) {
            return super.equals(obj);
        }
        GLOBALCONFIGURATION$ExportGroup other = (GLOBALCONFIGURATION$ExportGroup) obj;

        // Presence is compared first, so an id that was never set differs from an id explicitly
        // set to "".
        if (hasId() != other.hasId()) {
            return false;
        }
        if (hasId()) {
            if (!getId()
                    .equals(other.getId())) {
                return false;
            }
        }
        // Lists are compared element by element in order, so the same entries in a different order
        // make the messages unequal.
        if (!getExportList()
                .equals(other.getExportList())) {
            return false;
        }
        if (!getRestrictToClientNetworkList()
                .equals(other.getRestrictToClientNetworkList())) {
            return false;
        }
        // Unknown fields count too, so two messages with the same known fields but different
        // unknown fields are not equal.
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A value of 0 stands for "not yet computed". A hash that really works out to 0 is
        // therefore recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Each present field mixes in its field number and its value. An empty list is skipped, so
        // it hashes the same as an absent one, which matches equals treating two empty lists as
        // equal.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasId()) {
            hash = (37 * hash) + ID_FIELD_NUMBER;
            hash = (53 * hash) + getId().hashCode();
        }
        if (getExportCount() > 0) {
            hash = (37 * hash) + EXPORT_FIELD_NUMBER;
            hash = (53 * hash) + getExportList().hashCode();
        }
        if (getRestrictToClientNetworkCount() > 0) {
            hash = (37 * hash) + RESTRICT_TO_CLIENT_NETWORK_FIELD_NUMBER;
            hash = (53 * hash) + getRestrictToClientNetworkList().hashCode();
        }
        // Unknown fields are mixed in last, mirroring their check in equals.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload hands off to PARSER. These ByteBuffer, ByteString and byte[] forms
     * report bad input as InvalidProtocolBufferException.
     */
    public static GLOBALCONFIGURATION$ExportGroup parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static GLOBALCONFIGURATION$ExportGroup parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static GLOBALCONFIGURATION$ExportGroup parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static GLOBALCONFIGURATION$ExportGroup parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static GLOBALCONFIGURATION$ExportGroup parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static GLOBALCONFIGURATION$ExportGroup parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The stream forms go through parseWithIOException, so read failures come out as plain
     * IOException.
     */
    public static GLOBALCONFIGURATION$ExportGroup parseFrom(InputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static GLOBALCONFIGURATION$ExportGroup parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then exactly that many bytes, so several messages can
     * follow one another on one stream.
     */
    public static GLOBALCONFIGURATION$ExportGroup parseDelimitedFrom(InputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static GLOBALCONFIGURATION$ExportGroup parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static GLOBALCONFIGURATION$ExportGroup parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static GLOBALCONFIGURATION$ExportGroup parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public GLOBALCONFIGURATION$ExportGroup$Builder newBuilderForType() {
        return newBuilder();
    }

    public static GLOBALCONFIGURATION$ExportGroup$Builder newBuilder() {
        // Calling toBuilder on DEFAULT_INSTANCE returns an empty builder, skipping the merge.
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Starts from an empty builder and copies in every field set on the prototype.
     */
    public static GLOBALCONFIGURATION$ExportGroup$Builder newBuilder(GLOBALCONFIGURATION$ExportGroup prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public GLOBALCONFIGURATION$ExportGroup$Builder toBuilder() {
        // Merging from the default instance would copy nothing, so the merge is skipped for it.
        return this == DEFAULT_INSTANCE
                ? new GLOBALCONFIGURATION$ExportGroup$Builder() : new GLOBALCONFIGURATION$ExportGroup$Builder().mergeFrom(this);
    }

    @Override
    protected GLOBALCONFIGURATION$ExportGroup$Builder newBuilderForType(
            BuilderParent parent) {
        GLOBALCONFIGURATION$ExportGroup$Builder builder = new GLOBALCONFIGURATION$ExportGroup$Builder(parent);
        return builder;
    }

    /**
     * The empty message returned by getDefaultInstance and used as the starting point for new
     * builders. It is set once in the static block below.
     */
    private static final GLOBALCONFIGURATION$ExportGroup DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new GLOBALCONFIGURATION$ExportGroup();
    }

    public static GLOBALCONFIGURATION$ExportGroup getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared by every parseFrom, parser() and getParserForType call in this class.
     */
    public static final Parser<GLOBALCONFIGURATION$ExportGroup>
            PARSER = new hJ();

    public static Parser<GLOBALCONFIGURATION$ExportGroup> parser() {
        return PARSER;
    }

    @Override
    public Parser<GLOBALCONFIGURATION$ExportGroup> getParserForType() {
        return PARSER;
    }

    @Override
    public GLOBALCONFIGURATION$ExportGroup getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
