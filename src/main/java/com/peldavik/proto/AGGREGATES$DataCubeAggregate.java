/*
 * Protocol buffer message that holds a list of Entry messages plus two string lists, and turns
 * them into wire bytes and back. Reading happens in the stream constructor, which fills fresh
 * mutable lists tag by tag and then freezes them, while writeTo and getSerializedSize walk the
 * same three lists in the same field order so the computed size matches the bytes written. Size
 * and hash are cached in inherited fields, which relies on the fields not changing after
 * construction. The static parseFrom overloads hand their input to PARSER, and builders start from
 * the shared DEFAULT_INSTANCE.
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protocol buffer message with a repeated Entry list (field 1) and two repeated string lists,
 * dimension_name (field 2) and value_name (field 3).
 */
public final class AGGREGATES$DataCubeAggregate extends GeneratedMessageV3
implements AGGREGATES$DataCubeAggregateOrBuilder {
    private static final long serialVersionUID = 0L;

    /**
     * Sets none of entry_, dimensionName_ or valueName_; they are package-private, so they can be
     * assigned from the same package after this call.
     */
    AGGREGATES$DataCubeAggregate(GeneratedMessageV3$Builder builder) {
        super(builder);
    }

    /**
     * Used for the default instance; lists start as shared empty immutable values.
     */
    private AGGREGATES$DataCubeAggregate() {
        entry_ = Collections.emptyList();
        dimensionName_ = LazyStringArrayList.EMPTY;
        valueName_ = LazyStringArrayList.EMPTY;
    }

    /**
     * Gives a new empty message with the same shared empty lists as the default instance; the
     * parameter only selects this overload.
     */
    protected Object newInstance(
            GeneratedMessageV3$UnusedPrivateParameter unused) {
        return new AGGREGATES$DataCubeAggregate();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        // For a parsed message this is the set built in the parsing constructor's finally block,
        // holding every tag other than 10, 18 and 26.
        return unknownFields;
    }
    /**
     * Reads tags until 0 (end of input); unknown tags are kept in unknownFields so they survive a
     * rewrite.
     */
    AGGREGATES$DataCubeAggregate(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // The registry is later passed to readMessage and parseUnknownField, so a null one is
        // rejected before any byte is read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bits 1, 2 and 4 record which lists were replaced by fresh mutable lists, so only those
        // get frozen in finally.
        int mutable_bitField0_ = 0;
        UnknownFieldSet$Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at the end of input, which is what ends the loop in case 0.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default:
                        {
                            // A false return stops the loop without an error, which protobuf uses
                            // for an end-group tag; otherwise the field is stored and reading goes
                            // on.
                            if (!parseUnknownField(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    // Tag 10 is field 1 with length-delimited wire type (1 << 3 | 2); tags 18 and
                    // 26 are fields 2 and 3.
                    case 10:
                        {
                            // The first entry swaps out the shared empty list from the private
                            // constructor, since adding to Collections.emptyList would throw
                            // UnsupportedOperationException.
                            if (((mutable_bitField0_ & 0x00000001) == 0)) {
                                entry_ = new ArrayList<AGGREGATES$DataCubeAggregate$Entry>();
                                mutable_bitField0_ |= 0x00000001;
                            }
                            // Each occurrence of field 1 appends one Entry, so repeated
                            // occurrences keep their wire order; readMessage reads the length
                            // prefix and parses the nested bytes with the Entry parser.
                            entry_.add(
                                    input.readMessage(AGGREGATES$DataCubeAggregate$Entry.PARSER, extensionRegistry));
                            break;
                        }
                    case 18:
                        {
                            // Kept as raw bytes; UTF-8 decoding is deferred until the string is
                            // read.
                            ByteString bs = input.readBytes();
                            // Same swap as for entries: LazyStringArrayList.EMPTY is shared and
                            // cannot be added to.
                            if (((mutable_bitField0_ & 0x00000002) == 0)) {
                                dimensionName_ = new LazyStringArrayList();
                                mutable_bitField0_ |= 0x00000002;
                            }
                            dimensionName_.add(bs);
                            break;
                        }
                    case 26:
                        {
                            ByteString bs = input.readBytes();
                            if (((mutable_bitField0_ & 0x00000004) == 0)) {
                                valueName_ = new LazyStringArrayList();
                                mutable_bitField0_ |= 0x00000004;
                            }
                            valueName_.add(bs);
                            break;
                        }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly parsed message is attached to the exception for callers that want what
            // was read.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // The finally block runs on failure too, so a partly read message attached to an
            // exception also has unmodifiable lists.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                entry_ = Collections.unmodifiableList(entry_);
            }
            if (((mutable_bitField0_ & 0x00000002) != 0)) {
                dimensionName_ = dimensionName_.getUnmodifiableView();
            }
            if (((mutable_bitField0_ & 0x00000004) != 0)) {
                valueName_ = valueName_.getUnmodifiableView();
            }
            // Builds the unknown-field set only after the loop, so it holds every unmatched tag
            // seen before input ended or failed.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptors$Descriptor
    getDescriptor() {
        // The schema descriptor is a static field of AGGREGATES; hashCode also mixes it in.
        return AGGREGATES.internal_static_peldavik_pbrpc_DataCubeAggregate_descriptor;
    }

    protected GeneratedMessageV3$FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds reflective field access to this class and its builder class before the table is
        // handed out.
        return AGGREGATES.internal_static_peldavik_pbrpc_DataCubeAggregate_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        AGGREGATES$DataCubeAggregate.class, AGGREGATES$DataCubeAggregate$Builder.class);
    }

    public static final int ENTRY_FIELD_NUMBER = 1;
    /**
     * Raw List typed; holds Entry messages, and becomes immutable after parsing.
     */
    List entry_;

    public List getEntryList() {
        // Hands out the stored list itself rather than a copy; after the parsing constructor it is
        // unmodifiable, so callers cannot change the message through it.
        return entry_;
    }

    public List
    getEntryOrBuilderList() {
        // Same list as getEntryList; the elements are cast to EntryOrBuilder in getEntryOrBuilder.
        return entry_;
    }

    public int getEntryCount() {
        return entry_.size();
    }

    public AGGREGATES$DataCubeAggregate$Entry getEntry(int index) {
        // An index outside 0 to getEntryCount() - 1 throws IndexOutOfBoundsException from the
        // list.
        return (AGGREGATES$DataCubeAggregate$Entry) entry_.get(index);
    }

    public AGGREGATES$DataCubeAggregate$EntryOrBuilder getEntryOrBuilder(
            int index) {
        return (AGGREGATES$DataCubeAggregate$EntryOrBuilder) entry_.get(index);
    }

    public static final int DIMENSION_NAME_FIELD_NUMBER = 2;
    LazyStringList dimensionName_;

    public ProtocolStringList
    getDimensionNameList() {
        return dimensionName_;
    }

    public int getDimensionNameCount() {
        return dimensionName_.size();
    }

    public String getDimensionName(int index) {
        // Decodes the stored bytes as UTF-8 when the string is asked for, since parsing keeps them
        // as ByteString.
        return dimensionName_.get(index);
    }

    public ByteString
    getDimensionNameBytes(int index) {
        // Returns the bytes without decoding, which also works for data that is not valid UTF-8.
        return dimensionName_.getByteString(index);
    }

    public static final int VALUE_NAME_FIELD_NUMBER = 3;
    LazyStringList valueName_;

    public ProtocolStringList
    getValueNameList() {
        return valueName_;
    }

    public int getValueNameCount() {
        return valueName_.size();
    }

    public String getValueName(int index) {
        return valueName_.get(index);
    }

    public ByteString
    getValueNameBytes(int index) {
        return valueName_.getByteString(index);
    }

    /**
     * -1 not yet computed, 1 initialized. No required fields exist, so it is always true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // No field is required, so nothing is checked before caching 1.
        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Fields are written in number order, then unknown fields; this must match getSerializedSize.
     */
    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        for (int i = 0; i < entry_.size(); i++) {
            // Each entry is written as its own field-1 record; the cast is needed because entry_
            // is a raw List.
            output.writeMessage(1, (MessageLite) entry_.get(i));
        }
        for (int i = 0; i < dimensionName_.size(); i++) {
            // getRaw yields whichever form is stored, String or ByteString, and writeString
            // accepts both, so undecoded bytes are written without being turned into a String
            // first.
            GeneratedMessageV3.writeString(output, 2, dimensionName_.getRaw(i));
        }
        for (int i = 0; i < valueName_.size(); i++) {
            GeneratedMessageV3.writeString(output, 3, valueName_.getRaw(i));
        }
        // Writing unknown fields keeps tags this class does not know through a parse and rewrite
        // round trip.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 means not computed; the size is cached since the message is immutable.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        for (int i = 0; i < entry_.size(); i++) {
            // computeMessageSize counts the tag, the length prefix and the nested message body.
            size += CodedOutputStream
                    .computeMessageSize(1, (MessageLite) entry_.get(i));
        }
        {
            int dataSize = 0;
            for (int i = 0; i < dimensionName_.size(); i++) {
                // Counts a length prefix plus the string bytes; for "ab" that is 1 + 2 = 3, and
                // the tag byte added below makes 4.
                dataSize += computeStringSizeNoTag(dimensionName_.getRaw(i));
            }
            size += dataSize;
            // One tag byte per string: tags 18 and 26 each fit in one varint byte, so this holds
            // only while field numbers stay under 16.
            size += 1 * getDimensionNameList().size();
        }
        {
            int dataSize = 0;
            for (int i = 0; i < valueName_.size(); i++) {
                dataSize += computeStringSizeNoTag(valueName_.getRaw(i));
            }
            size += dataSize;
            size += 1 * getValueNameList().size();
        }
        size += unknownFields.getSerializedSize();
        // Caching is valid only because the lists are not changed after construction.
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Other types fall back to the superclass comparison.
        if (!(obj instanceof AGGREGATES$DataCubeAggregate)) {
            return super.equals(obj);
        }
        AGGREGATES$DataCubeAggregate other = (AGGREGATES$DataCubeAggregate) obj;

        // List equality compares elements pairwise in order, so the same entries in a different
        // order make the messages unequal.
        if (!getEntryList()
                .equals(other.getEntryList())) return false;
        if (!getDimensionNameList()
                .equals(other.getDimensionNameList())) return false;
        if (!getValueNameList()
                .equals(other.getValueNameList())) return false;
        // Two messages with equal known fields but different unknown fields are unequal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed; a hash that really comes out 0 is recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 19;
        // Mixing in the descriptor ties the hash to this message type, not just to the list
        // contents.
        hash = (41 * hash) + getDescriptor().hashCode();
        if (getEntryCount() > 0) {
            // Field number is mixed in only for non-empty lists, so empty and absent lists hash
            // the same.
            hash = (37 * hash) + ENTRY_FIELD_NUMBER;
            hash = (53 * hash) + getEntryList().hashCode();
        }
        if (getDimensionNameCount() > 0) {
            hash = (37 * hash) + DIMENSION_NAME_FIELD_NUMBER;
            hash = (53 * hash) + getDimensionNameList().hashCode();
        }
        if (getValueNameCount() > 0) {
            hash = (37 * hash) + VALUE_NAME_FIELD_NUMBER;
            hash = (53 * hash) + getValueNameList().hashCode();
        }
        // Unknown fields are hashed last with their own multiplier, matching their part in equals.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static AGGREGATES$DataCubeAggregate parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        // Every parseFrom overload hands its input to PARSER; the cast is needed because PARSER is
        // declared as a raw Parser.
        return (AGGREGATES$DataCubeAggregate) PARSER.parseFrom(data);
    }
    public static AGGREGATES$DataCubeAggregate parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (AGGREGATES$DataCubeAggregate) PARSER.parseFrom(data, extensionRegistry);
    }
    public static AGGREGATES$DataCubeAggregate parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return (AGGREGATES$DataCubeAggregate) PARSER.parseFrom(data);
    }
    public static AGGREGATES$DataCubeAggregate parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (AGGREGATES$DataCubeAggregate) PARSER.parseFrom(data, extensionRegistry);
    }
    public static AGGREGATES$DataCubeAggregate parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return (AGGREGATES$DataCubeAggregate) PARSER.parseFrom(data);
    }
    public static AGGREGATES$DataCubeAggregate parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (AGGREGATES$DataCubeAggregate) PARSER.parseFrom(data, extensionRegistry);
    }
    public static AGGREGATES$DataCubeAggregate parseFrom(InputStream input)
            throws java.io.IOException {
        // parseWithIOException lets stream read errors come out as IOException, hence the wider
        // throws clause on the stream overloads.
        return (AGGREGATES$DataCubeAggregate) GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static AGGREGATES$DataCubeAggregate parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return (AGGREGATES$DataCubeAggregate) GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static AGGREGATES$DataCubeAggregate parseDelimitedFrom(InputStream input)
            throws java.io.IOException {
        // Reads a varint length first, so several messages can follow one another in one stream;
        // protobuf returns null here when the stream is already at its end.
        return (AGGREGATES$DataCubeAggregate) GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static AGGREGATES$DataCubeAggregate parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return (AGGREGATES$DataCubeAggregate) GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static AGGREGATES$DataCubeAggregate parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
        return (AGGREGATES$DataCubeAggregate) GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static AGGREGATES$DataCubeAggregate parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return (AGGREGATES$DataCubeAggregate) GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public AGGREGATES$DataCubeAggregate$Builder newBuilderForType() {
        return newBuilder();
    }
    public static AGGREGATES$DataCubeAggregate$Builder newBuilder() {
        // Because DEFAULT_INSTANCE takes the short path in toBuilder, this is a blank builder.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static AGGREGATES$DataCubeAggregate$Builder newBuilder(AGGREGATES$DataCubeAggregate prototype) {
        // Merging into a blank builder appends the prototype's lists to empty ones, giving a
        // builder with the same contents.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public AGGREGATES$DataCubeAggregate$Builder toBuilder() {
        // The default instance gets a blank builder, skipping a merge of empty fields.
        return this == DEFAULT_INSTANCE
                ? new AGGREGATES$DataCubeAggregate$Builder() : new AGGREGATES$DataCubeAggregate$Builder().mergeFrom(this);
    }

    @Override
    protected AGGREGATES$DataCubeAggregate$Builder newBuilderForType(
            GeneratedMessageV3$BuilderParent parent) {
        // The parent link lets a builder nested inside another builder report its changes to that
        // parent.
        AGGREGATES$DataCubeAggregate$Builder builder = new AGGREGATES$DataCubeAggregate$Builder(parent);
        return builder;
    }

    /**
     * Shared empty message returned by getDefaultInstance and used as the base for newBuilder.
     */
    private static final AGGREGATES$DataCubeAggregate DEFAULT_INSTANCE = new AGGREGATES$DataCubeAggregate();
    public static AGGREGATES$DataCubeAggregate getDefaultInstance() {
        // Every call gets the same empty instance, so its lists are shared, unmodifiable and
        // empty.
        return DEFAULT_INSTANCE;
    }

    public static final Parser
            PARSER = new DataCubeAggregateParser();

    public static Parser parser() {
        // Same object as the PARSER field; parseFrom, parser and getParserForType all hand out
        // this one instance.
        return PARSER;
    }

    @Override
    public Parser getParserForType() {
        return PARSER;
    }

    @Override
    public AGGREGATES$DataCubeAggregate getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
