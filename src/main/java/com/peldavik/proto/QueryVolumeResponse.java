/*
 * Holds the reply to a volume query as an immutable protocol buffer message: an optional searcher
 * token, an optional total result count, an optional flag saying whether that count is exact, and
 * a repeated list of file paths. The stream constructor reads wire tags into fields and a presence
 * bitmask, and keeps unrecognised tags in the unknown-field set. writeTo and getSerializedSize
 * walk the same fields in field-number order and emit optional scalars only when their presence
 * bit is set. Equality and hashing also follow presence, so an absent field and one holding zero
 * differ. New instances come from QueryVolumeResponseBuilder, which starts from the shared empty
 * DEFAULT_INSTANCE, or from the static PARSER.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.BuilderParent;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.GeneratedMessageV3.UnusedPrivateParameter;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * <pre>
 * QueryVolume response.
 * </pre>
 *
 * Protobuf type {@code peldavik.pbrpc.QueryVolumeResponse}
 */
public final class QueryVolumeResponse extends GeneratedMessageV3 implements
        QueryVolumeResponseOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use QueryVolumeResponse.newBuilder() to construct.
    QueryVolumeResponse(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Gives every instance built this way, DEFAULT_INSTANCE included, the shared empty path list,
     * so getFilePathCount returns 0 instead of failing on null; the scalars keep Java defaults
     * with no presence bits set.
     */
    private QueryVolumeResponse() {
        filePath_ = LazyStringArrayList.EMPTY;
    }

    @Override
    @SuppressWarnings({ "unused" })
    protected Object newInstance(UnusedPrivateParameter unused) {
        return new QueryVolumeResponse();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    /**
     * Reads tag by tag until the input ends, which readTag reports as 0, or until
     * parseUnknownField returns false. Each tag packs field number and wire type: 8 is field 1 as
     * a varint, 16 field 2, 24 field 3, and 34 is (4 << 3) | 2, field 4 length-delimited. A scalar
     * field seen twice keeps its last value.
     */
    QueryVolumeResponse(CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException
    {
        this();
        // A null registry fails here as a NullPointerException before any byte is read, not as a
        // parse error.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0x8 here only records that the path list has been replaced by a list owned by this
        // message; it is separate from the presence bits in bitField0_.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default:
                        // Unrecognised tags are copied into unknownFields so they are written back
                        // out by writeTo; a false return means an end-group tag and stops the
                        // loop.
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    case 8:
                        bitField0_ |= 0x00000001;
                        searcherToken_ = input.readInt64();
                        break;
                    case 16:
                        bitField0_ |= 0x00000002;
                        totalResultCount_ = input.readInt64();
                        break;
                    case 24:
                        bitField0_ |= 0x00000004;
                        resultCountIsExact_ = input.readBool();
                        break;
                    case 34: {
                        ByteString bs = input.readBytes();
                        // The first path swaps the shared empty list for a fresh growable list,
                        // and later paths append to that same list in wire order.
                        if ((mutable_bitField0_ & 0x00000008) == 0) {
                            filePath_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000008;
                        }
                        // Only the raw bytes are stored; LazyStringArrayList decodes them to a
                        // String when a path is first read as text.
                        filePath_.add(bs);
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message goes out with the exception, and the finally block runs
            // before it propagates, so that message also has its list frozen and its unknown
            // fields built.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Any other read failure is wrapped so callers see a single exception type.
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // Freezes the list only if this constructor allocated it; the shared empty list is
            // left untouched.
            if ((mutable_bitField0_ & 0x00000008) != 0) {
                filePath_ = filePath_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return MRCLOWLEVEL.internal_static_peldavik_pbrpc_QueryVolumeResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // The accessor table binds reflective field access to this class and its builder on first
        // use.
        return MRCLOWLEVEL.internal_static_peldavik_pbrpc_QueryVolumeResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(
                QueryVolumeResponse.class, QueryVolumeResponseBuilder.class);
    }

    /**
     * Presence bits: 0x1 searcher token, 0x2 total result count, 0x4 exactness flag. Parsing sets
     * them, and has*, writeTo, getSerializedSize, equals and hashCode read them.
     */
    int bitField0_;
    public static final int SEARCHER_TOKEN_FIELD_NUMBER = 1;
    long searcherToken_;

    /**
     * <code>optional int64 searcher_token = 1;</code>
     */
    public boolean hasSearcherToken() {
        // Without this check a missing token and a token of 0 look the same, since
        // getSearcherToken returns 0 in both cases.
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>optional int64 searcher_token = 1;</code>
     */
    public long getSearcherToken() {
        return searcherToken_;
    }

    public static final int TOTAL_RESULT_COUNT_FIELD_NUMBER = 2;
    long totalResultCount_;

    /**
     * <code>optional int64 total_result_count = 2;</code>
     */
    public boolean hasTotalResultCount() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <code>optional int64 total_result_count = 2;</code>
     */
    public long getTotalResultCount() {
        return totalResultCount_;
    }

    public static final int RESULT_COUNT_IS_EXACT_FIELD_NUMBER = 3;
    boolean resultCountIsExact_;

    /**
     * <code>optional bool result_count_is_exact = 3;</code>
     */
    public boolean hasResultCountIsExact() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    /**
     * <code>optional bool result_count_is_exact = 3;</code>
     */
    public boolean getResultCountIsExact() {
        // Returns false both when the flag is absent and when it was sent as false;
        // hasResultCountIsExact tells the two apart.
        return resultCountIsExact_;
    }

    public static final int FILE_PATH_FIELD_NUMBER = 4;
    LazyStringList filePath_;

    /**
     * <code>repeated string file_path = 4;</code>
     */
    public ProtocolStringList
    getFilePathList() {
        // Hands out the stored list without copying it.
        return filePath_;
    }

    /**
     * <code>repeated string file_path = 4;</code>
     */
    public int getFilePathCount() {
        return filePath_.size();
    }

    /**
     * <code>repeated string file_path = 4;</code>
     */
    public String getFilePath(int pos) {
        // Positions run from 0 to getFilePathCount() minus 1; any other value throws from the
        // list.
        return (String) filePath_.get(pos);
    }

    /**
     * <code>repeated string file_path = 4;</code>
     */
    public ByteString
    getFilePathBytes(int pos) {
        // Gives the UTF-8 bytes without decoding them to a String.
        return filePath_.getByteString(pos);
    }

    /**
     * -1 means not yet checked, 1 true and 0 false.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1)
            return true;
        if (isInitialized == 0)
            return false;

        // The message has no required fields, so the first call caches 1 and every call returns
        // true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // A scalar is written whenever its presence bit is set, even if its value is 0 or false.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeInt64(1, searcherToken_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeInt64(2, totalResultCount_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            output.writeBool(3, resultCountIsExact_);
        }
        // Each path is written as its own field-4 record; getRaw passes bytes that have not been
        // decoded yet straight through, without decoding them.
        for (int i = 0; i < filePath_.size(); i++) {
            GeneratedMessageV3.writeString(output, 4, filePath_.getRaw(i));
        }
        // Unknown fields go last, after every known field.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 means not computed yet; the message does not change after construction, so the cached
        // size stays valid.
        int size = memoizedSize;
        if (size != -1)
            return size;

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream.computeInt64Size(1, searcherToken_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream.computeInt64Size(2, totalResultCount_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            size += CodedOutputStream.computeBoolSize(3, resultCountIsExact_);
        }
        {
            // Each path costs its length prefix plus its bytes, plus one byte for tag 34, which
            // fits in a single varint byte. Example: paths "a" and "bc" give dataSize 2 + 3 = 5,
            // plus 2 tag bytes, 7 in total.
            int dataSize = 0;
            for (int i = 0; i < filePath_.size(); i++) {
                dataSize += computeStringSizeNoTag(filePath_.getRaw(i));
            }
            size += dataSize;
            size += 1 * getFilePathList().size();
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
        if (!(obj instanceof QueryVolumeResponse)) {
            // Objects of other types are left to the superclass comparison.
            return super.equals(obj);
        }
        QueryVolumeResponse other = (QueryVolumeResponse) obj;

        // Presence is compared before values, so a missing token never equals a token of 0.
        if (hasSearcherToken() != other.hasSearcherToken())
            return false;
        if (hasSearcherToken()) {
            if (getSearcherToken() != other.getSearcherToken())
                return false;
        }
        if (hasTotalResultCount() != other.hasTotalResultCount())
            return false;
        if (hasTotalResultCount()) {
            if (getTotalResultCount() != other.getTotalResultCount())
                return false;
        }
        if (hasResultCountIsExact() != other.hasResultCountIsExact())
            return false;
        if (hasResultCountIsExact()) {
            if (getResultCountIsExact() != other.getResultCountIsExact())
                return false;
        }
        // Path lists must match element by element in order; two empty lists are equal.
        if (!getFilePathList().equals(other.getFilePathList()))
            return false;
        if (!unknownFields.equals(other.unknownFields))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 marks "not computed", so a hash that really comes out as 0 is worked out again on
        // every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // The descriptor, then each present field's number and value, are mixed in with different
        // primes, so the same value in another field gives a different hash.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasSearcherToken()) {
            hash = (37 * hash) + SEARCHER_TOKEN_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(getSearcherToken());
        }
        if (hasTotalResultCount()) {
            hash = (37 * hash) + TOTAL_RESULT_COUNT_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(getTotalResultCount());
        }
        if (hasResultCountIsExact()) {
            hash = (37 * hash) + RESULT_COUNT_IS_EXACT_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(getResultCountIsExact());
        }
        // An empty path list adds nothing, which fits equals treating any two empty lists as
        // equal.
        if (getFilePathCount() > 0) {
            hash = (37 * hash) + FILE_PATH_FIELD_NUMBER;
            hash = (53 * hash) + getFilePathList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static QueryVolumeResponse parseFrom(
            java.nio.ByteBuffer data) throws InvalidProtocolBufferException {
        // Each in-memory parseFrom overload hands its input, and its registry if one is given, to
        // PARSER.
        return PARSER.parseFrom(data);
    }

    public static QueryVolumeResponse parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException
    {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static QueryVolumeResponse parseFrom(
            ByteString data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static QueryVolumeResponse parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException
    {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static QueryVolumeResponse parseFrom(
            byte[] data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static QueryVolumeResponse parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException
    {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static QueryVolumeResponse parseFrom(
            java.io.InputStream input) throws java.io.IOException {
        // parseWithIOException passes read failures on as IOException rather than as a wrapped
        // protocol exception.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static QueryVolumeResponse parseFrom(
            java.io.InputStream input, ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException
    {
        return GeneratedMessageV3.parseWithIOException(PARSER, input,
                extensionRegistry);
    }

    public static QueryVolumeResponse parseDelimitedFrom(
            java.io.InputStream input) throws java.io.IOException {
        // Reads a varint length prefix and then exactly that many bytes, so several messages can
        // follow each other on one stream; a stream already at its end gives null.
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static QueryVolumeResponse parseDelimitedFrom(
            java.io.InputStream input, ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException
    {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input,
                extensionRegistry);
    }

    public static QueryVolumeResponse parseFrom(
            CodedInputStream input) throws java.io.IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static QueryVolumeResponse parseFrom(
            CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException
    {
        return GeneratedMessageV3.parseWithIOException(PARSER, input,
                extensionRegistry);
    }

    @Override
    public QueryVolumeResponseBuilder newBuilderForType() {
        return newBuilder();
    }

    public static QueryVolumeResponseBuilder newBuilder() {
        // Every new builder starts from the empty default message.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static QueryVolumeResponseBuilder newBuilder(QueryVolumeResponse prototype) {
        // The prototype's present fields, paths and unknown fields are merged onto an empty
        // builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public QueryVolumeResponseBuilder toBuilder() {
        // The default instance has nothing to copy, so its builder skips the merge.
        return this == DEFAULT_INSTANCE ? new QueryVolumeResponseBuilder() : new QueryVolumeResponseBuilder()
                .mergeFrom(this);
    }

    @Override
    protected QueryVolumeResponseBuilder newBuilderForType(
            BuilderParent parent) {
        // The parent builder is handed on so that a change in this builder can be reported up to
        // it.
        QueryVolumeResponseBuilder builder = new QueryVolumeResponseBuilder(parent);
        return builder;
    }

    // @@protoc_insertion_point(class_scope:peldavik.pbrpc.QueryVolumeResponse)
    private static final QueryVolumeResponse DEFAULT_INSTANCE;

    static {
        // Built once with the no-argument constructor: no presence bits and the shared empty path
        // list.
        DEFAULT_INSTANCE = new QueryVolumeResponse();
    }

    public static QueryVolumeResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every static parse method and getParserForType share this single parser.
     */
    public static final Parser<QueryVolumeResponse>
        PARSER = new QueryVolumeResponseParser();

    public static Parser<QueryVolumeResponse> parser() {
        return PARSER;
    }

    @Override
    public Parser<QueryVolumeResponse> getParserForType() {
        return PARSER;
    }

    @Override
    public QueryVolumeResponse getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
