/*
 * Holds a message of four fields and converts it to and from the protocol buffer wire format: a
 * nested file metadata dump, a list of stripe metadata dump strings, a last segment start offset
 * and a last stripe number. Parsing goes through PARSER into the stream constructor, which reads
 * tagged fields until the input ends and records in bitField0_ which single-valued fields
 * appeared. writeTo and getSerializedSize consult those same presence bits, so only fields that
 * were set are written or counted. New values are made through the builders returned by newBuilder
 * or toBuilder. The serialized size and the hash are cached after their first computation.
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

public final class MGMTAPI$GetFileMetadataDumpResponse extends GeneratedMessageV3 implements MGMTAPI$GetFileMetadataDumpResponseOrBuilder {
    private static final long serialVersionUID = 0L;
    /**
     * Presence bits for the single-valued fields: 1 for fileMetadataDump_, 2 for
     * lastSegmentStartOffset_, 4 for lastStripeNumber_. The repeated list has no bit and counts as
     * present when non-empty.
     */
    int bitField0_;
    public static final int FILE_METADATA_DUMP_FIELD_NUMBER = 1;
    /**
     * Null until field 1 is read, and the getters then substitute the nested type's default
     * instance.
     */
    MGMTAPI$FileMetadataDump fileMetadataDump_;
    public static final int STRIPE_METADATA_DUMP_FIELD_NUMBER = 2;
    /**
     * Each entry is kept as either a String or a raw ByteString, and the no-argument constructor
     * starts it as the shared empty list.
     */
    LazyStringList stripeMetadataDump_;
    public static final int LAST_SEGMENT_START_OFFSET_FIELD_NUMBER = 3;
    long lastSegmentStartOffset_;
    public static final int LAST_STRIPE_NUMBER_FIELD_NUMBER = 4;
    int lastStripeNumber_;
    /**
     * Cache for isInitialized, where -1 means not yet checked and 1 means initialized.
     */
    private byte memoizedIsInitialized;
    /**
     * Shared empty message that newBuilder and toBuilder start from.
     */
    private static final MGMTAPI$GetFileMetadataDumpResponse DEFAULT_INSTANCE = new MGMTAPI$GetFileMetadataDumpResponse();
    // Parses messages through the stream constructor below.
    public static final Parser PARSER = new AbstractParser<MGMTAPI$GetFileMetadataDumpResponse>() {
        @Override
        public MGMTAPI$GetFileMetadataDumpResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new MGMTAPI$GetFileMetadataDumpResponse(input, extensionRegistry);
        }
    };

    MGMTAPI$GetFileMetadataDumpResponse(GeneratedMessageV3.Builder builder) {
        super(builder);
        this.memoizedIsInitialized = -1;
    }

    /**
     * Starting with the shared empty list means a message with no stripe entries never allocates a
     * list of its own.
     */
    private MGMTAPI$GetFileMetadataDumpResponse() {
        this.memoizedIsInitialized = -1;
        this.stripeMetadataDump_ = LazyStringArrayList.EMPTY;
    }

    protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
        return new MGMTAPI$GetFileMetadataDumpResponse();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Rejects a null registry before reading anything. It then reads until tag 0 (end of input),
     * or until parseUnknownField returns false, storing each recognized field and keeping every
     * other field in unknownFields so it is written back out.
     */
    MGMTAPI$GetFileMetadataDumpResponse(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        if ((extensionRegistry == null)) {
            throw new NullPointerException();
        } else {
            // Tracks, for this parse only, whether the stripe list has been replaced by a fresh
            // mutable list; its bit 2 is unrelated to bit 2 of bitField0_.
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

            try {
                boolean done = false;

                while (!done) {
                    // A tag is the field number shifted left three bits, OR'd with the wire type.
                    // For example, field 1 length-delimited gives (1<<3)|2 = 10, field 2 gives 18,
                    // field 3 varint gives (3<<3)|0 = 24 and field 4 gives 32.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            MGMTAPI$FileMetadataDump$Builder subBuilder = null;
                            // If field 1 occurs more than once in the input, the later copy is
                            // merged into the earlier one rather than replacing it, so subfields
                            // set in either copy survive.
                            if ((this.bitField0_ & 1) != 0) {
                                subBuilder = this.fileMetadataDump_.toBuilder();
                            }

                            this.fileMetadataDump_ = (MGMTAPI$FileMetadataDump) input.readMessage(MGMTAPI$FileMetadataDump.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(this.fileMetadataDump_);
                                this.fileMetadataDump_ = subBuilder.buildPartial();
                            }

                            this.bitField0_ |= 1;
                            break;
                        }
                        case 18: {
                            ByteString bs = input.readBytes();
                            // The first stripe entry swaps the shared empty list for a new mutable
                            // one, and later entries append to it, keeping input order and
                            // duplicates.
                            if ((mutable_bitField0_ & 2) == 0) {
                                this.stripeMetadataDump_ = new LazyStringArrayList();
                                mutable_bitField0_ |= 2;
                            }

                            // Stored as raw bytes; the String form is produced only when an entry
                            // is read.
                            this.stripeMetadataDump_.add(bs);
                            break;
                        }
                        case 24:
                            this.bitField0_ |= 2;
                            this.lastSegmentStartOffset_ = input.readInt64();
                            break;
                        case 32:
                            this.bitField0_ |= 4;
                            this.lastStripeNumber_ = input.readInt32();
                            break;
                        default:
                            // Unrecognized tags go into unknownFields, and a false return ends the
                            // loop.
                            if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches the partly filled message to the exception so a caller can see what was
                // read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure alike, so even a message handed out through
                // setUnfinishedMessage has a frozen list and its unknown fields attached.
                if ((mutable_bitField0_ & 2) != 0) {
                    this.stripeMetadataDump_ = this.stripeMetadataDump_.getUnmodifiableView();
                }

                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            }

        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return MGMTAPI.internal_static_peldavik_json_GetFileMetadataDumpResponse_descriptor;
    }

    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return MGMTAPI.internal_static_peldavik_json_GetFileMetadataDumpResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$GetFileMetadataDumpResponse.class, MGMTAPI$GetFileMetadataDumpResponse$Builder.class);
    }

    @Override
    public boolean hasFileMetadataDump() {
        return (this.bitField0_ & 1) != 0;
    }

    @Override
    public MGMTAPI$FileMetadataDump getFileMetadataDump() {
        // When field 1 was never set, this returns the nested default instance rather than null,
        // so use hasFileMetadataDump to tell absent from empty.
        return this.fileMetadataDump_ == null ? MGMTAPI$FileMetadataDump.getDefaultInstance() : this.fileMetadataDump_;
    }

    @Override
    public MGMTAPI$FileMetadataDumpOrBuilder getFileMetadataDumpOrBuilder() {
        return this.fileMetadataDump_ == null ? MGMTAPI$FileMetadataDump.getDefaultInstance() : this.fileMetadataDump_;
    }

    @Override
    public ProtocolStringList getStripeMetadataDumpList() {
        // Returns the stored list itself; after a parse that read stripe entries it is an
        // unmodifiable view.
        return this.stripeMetadataDump_;
    }

    @Override
    public int getStripeMetadataDumpCount() {
        return this.stripeMetadataDump_.size();
    }

    @Override
    public String getStripeMetadataDump(int index) {
        // The lazy list turns a stored ByteString entry into a String when it is read.
        return (String) this.stripeMetadataDump_.get(index);
    }

    @Override
    public ByteString getStripeMetadataDumpBytes(int index) {
        return this.stripeMetadataDump_.getByteString(index);
    }

    @Override
    public boolean hasLastSegmentStartOffset() {
        return (this.bitField0_ & 2) != 0;
    }

    @Override
    public long getLastSegmentStartOffset() {
        // Yields 0 when the field is unset, which only hasLastSegmentStartOffset can tell apart
        // from an explicit 0.
        return this.lastSegmentStartOffset_;
    }

    @Override
    public boolean hasLastStripeNumber() {
        return (this.bitField0_ & 4) != 0;
    }

    @Override
    public int getLastStripeNumber() {
        return this.lastStripeNumber_;
    }

    /**
     * No required-field check is made here: an unchecked message is recorded as 1 and reported as
     * initialized.
     */
    public final boolean isInitialized() {
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        } else if (isInitialized == 0) {
            return false;
        } else {
            this.memoizedIsInitialized = 1;
            return true;
        }
    }

    /**
     * Writes the present fields in field-number order, each list entry as its own field 2 record,
     * and then the unknown fields. The bytes written must total exactly what getSerializedSize
     * counts.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
        if ((this.bitField0_ & 1) != 0) {
            output.writeMessage(1, this.getFileMetadataDump());
        }

        // getRaw passes on each entry as stored, String or ByteString, without converting it.
        for (int i = 0; i < this.stripeMetadataDump_.size(); ++i) {
            GeneratedMessageV3.writeString(output, 2, this.stripeMetadataDump_.getRaw(i));
        }

        if ((this.bitField0_ & 2) != 0) {
            output.writeInt64(3, this.lastSegmentStartOffset_);
        }

        if ((this.bitField0_ & 4) != 0) {
            output.writeInt32(4, this.lastStripeNumber_);
        }

        this.unknownFields.writeTo(output);
    }

    /**
     * A memoizedSize of -1 marks the size as not yet computed, and any other value is returned at
     * once.
     */
    public int getSerializedSize() {
        int size = this.memoizedSize;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            if ((this.bitField0_ & 1) != 0) {
                size += CodedOutputStream.computeMessageSize(1, this.getFileMetadataDump());
            }

            int dataSize = 0;

            for (int i = 0; i < this.stripeMetadataDump_.size(); ++i) {
                dataSize += computeStringSizeNoTag(this.stripeMetadataDump_.getRaw(i));
            }

            size += dataSize;
            // Each field 2 tag (18) fits in one byte, so one byte per entry is added here. For
            // example, entries "ab" and "xyz" give a dataSize of (1+2)+(1+3) = 7, plus 2 tag
            // bytes, for 9.
            size += 1 * this.getStripeMetadataDumpList().size();
            if ((this.bitField0_ & 2) != 0) {
                size += CodedOutputStream.computeInt64Size(3, this.lastSegmentStartOffset_);
            }

            if ((this.bitField0_ & 4) != 0) {
                // A negative int32 is encoded as a sign-extended ten-byte varint, and
                // computeInt32Size counts that length.
                size += CodedOutputStream.computeInt32Size(4, this.lastStripeNumber_);
            }

            size += this.unknownFields.getSerializedSize();
            this.memoizedSize = size;
            return size;
        }
    }

    /**
     * Presence is compared first and values only for fields present in both, so an unset field
     * differs from one set to its default value. The stripe lists compare element by element in
     * order, and the unknown fields must also match.
     */
    public boolean equals(Object obj) {
        if ((obj == this)) {
            return true;
        } else if (!(obj instanceof MGMTAPI$GetFileMetadataDumpResponse)) {
            // Objects of other types are handed to the superclass comparison rather than rejected
            // here.
            return super.equals(obj);
        } else {
            MGMTAPI$GetFileMetadataDumpResponse other = (MGMTAPI$GetFileMetadataDumpResponse) obj;
            if (this.hasFileMetadataDump() != other.hasFileMetadataDump()) {
                return false;
            } else if (this.hasFileMetadataDump() && !this.getFileMetadataDump().equals(other.getFileMetadataDump())) {
                return false;
            } else if (!this.getStripeMetadataDumpList().equals(other.getStripeMetadataDumpList())) {
                return false;
            } else if (this.hasLastSegmentStartOffset() != other.hasLastSegmentStartOffset()) {
                return false;
            } else if (this.hasLastSegmentStartOffset() && this.getLastSegmentStartOffset() != other.getLastSegmentStartOffset()) {
                return false;
            } else if (this.hasLastStripeNumber() != other.hasLastStripeNumber()) {
                return false;
            } else if (this.hasLastStripeNumber() && this.getLastStripeNumber() != other.getLastStripeNumber()) {
                return false;
            } else {
                return this.unknownFields.equals(other.unknownFields);
            }
        }
    }

    /**
     * Cached in memoizedHashCode, where 0 means not computed, so a hash that works out to 0 is
     * recomputed on every call.
     */
    public int hashCode() {
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        } else {
            int hash = 41;
            // Each present field mixes in its field number before its value, so equal values held
            // in different fields hash differently.
            hash = 19 * hash + getDescriptor().hashCode();
            if (this.hasFileMetadataDump()) {
                hash = 37 * hash + 1;
                hash = 53 * hash + this.getFileMetadataDump().hashCode();
            }

            // An empty stripe list adds nothing, matching equals, where two empty lists compare
            // equal.
            if (this.getStripeMetadataDumpCount() > 0) {
                hash = 37 * hash + 2;
                hash = 53 * hash + this.getStripeMetadataDumpList().hashCode();
            }

            if (this.hasLastSegmentStartOffset()) {
                hash = 37 * hash + 3;
                // Internal.hashLong folds the 64-bit offset into an int before mixing.
                hash = 53 * hash + Internal.hashLong(this.getLastSegmentStartOffset());
            }

            if (this.hasLastStripeNumber()) {
                hash = 37 * hash + 4;
                hash = 53 * hash + this.getLastStripeNumber();
            }

            hash = 29 * hash + this.unknownFields.hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }
    }

    /**
     * Every parseFrom and parseDelimitedFrom overload delegates to PARSER, which builds the
     * message through the stream constructor.
     */
    public static MGMTAPI$GetFileMetadataDumpResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (MGMTAPI$GetFileMetadataDumpResponse) PARSER.parseFrom(data);
    }

    public static MGMTAPI$GetFileMetadataDumpResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (MGMTAPI$GetFileMetadataDumpResponse) PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$GetFileMetadataDumpResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (MGMTAPI$GetFileMetadataDumpResponse) PARSER.parseFrom(data);
    }

    public static MGMTAPI$GetFileMetadataDumpResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (MGMTAPI$GetFileMetadataDumpResponse) PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$GetFileMetadataDumpResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (MGMTAPI$GetFileMetadataDumpResponse) PARSER.parseFrom(data);
    }

    public static MGMTAPI$GetFileMetadataDumpResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (MGMTAPI$GetFileMetadataDumpResponse) PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The InputStream and CodedInputStream variants declare IOException, so read errors from the
     * stream reach the caller as IOException.
     */
    public static MGMTAPI$GetFileMetadataDumpResponse parseFrom(InputStream input) throws IOException {
        return (MGMTAPI$GetFileMetadataDumpResponse) GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$GetFileMetadataDumpResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (MGMTAPI$GetFileMetadataDumpResponse) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first, so several messages can be read one after another from
     * the same stream.
     */
    public static MGMTAPI$GetFileMetadataDumpResponse parseDelimitedFrom(InputStream input) throws IOException {
        return (MGMTAPI$GetFileMetadataDumpResponse) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static MGMTAPI$GetFileMetadataDumpResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (MGMTAPI$GetFileMetadataDumpResponse) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static MGMTAPI$GetFileMetadataDumpResponse parseFrom(CodedInputStream input) throws IOException {
        return (MGMTAPI$GetFileMetadataDumpResponse) GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$GetFileMetadataDumpResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (MGMTAPI$GetFileMetadataDumpResponse) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public MGMTAPI$GetFileMetadataDumpResponse$Builder newBuilderForType() {
        return newBuilder();
    }

    public static MGMTAPI$GetFileMetadataDumpResponse$Builder newBuilder() {
        // Starts from an empty builder, because toBuilder on DEFAULT_INSTANCE skips merging.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static MGMTAPI$GetFileMetadataDumpResponse$Builder newBuilder(MGMTAPI$GetFileMetadataDumpResponse prototype) {
        // Copies the prototype's set fields, list entries and unknown fields into a fresh builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    public MGMTAPI$GetFileMetadataDumpResponse$Builder toBuilder() {
        // Merging the default instance would copy nothing, so that case returns a plain new
        // builder.
        return this == DEFAULT_INSTANCE ? new MGMTAPI$GetFileMetadataDumpResponse$Builder() : (new MGMTAPI$GetFileMetadataDumpResponse$Builder()).mergeFrom(this);
    }

    protected MGMTAPI$GetFileMetadataDumpResponse$Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
        // A builder tied to a parent lets edits in a nested builder notify the enclosing builder.
        MGMTAPI$GetFileMetadataDumpResponse$Builder builder = new MGMTAPI$GetFileMetadataDumpResponse$Builder(parent);
        return builder;
    }

    public static MGMTAPI$GetFileMetadataDumpResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser parser() {
        return PARSER;
    }

    public Parser getParserForType() {
        return PARSER;
    }

    public MGMTAPI$GetFileMetadataDumpResponse getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }
}
