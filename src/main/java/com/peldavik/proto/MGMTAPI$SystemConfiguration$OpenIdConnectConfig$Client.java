/*
 * An immutable protobuf message with two optional strings (field 1 client id, field 2 client
 * secret) and a repeated string list (field 6 scope). Bytes enter through PARSER, whose stream
 * constructor decodes tags into the fields and keeps strings as raw ByteString until a getter
 * converts them. writeTo and getSerializedSize encode the same fields back in field-number order,
 * followed by any unknown fields. The bits in bitField0_ decide which optional fields count as
 * present, and size and hash are cached after first use because nothing changes after
 * construction. Builders come from toBuilder or newBuilder, starting from DEFAULT_INSTANCE.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractParser;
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

public final class MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client extends GeneratedMessageV3
        implements MGMTAPI$SystemConfiguration$OpenIdConnectConfig$ClientOrBuilder {

    private static final long serialVersionUID = 0L;

    /**
     * Presence bits for the optional fields: value 1 marks the client id as set and value 2 marks
     * the secret as set. The has-methods, writeTo, getSerializedSize, equals and hashCode all read
     * these bits, so a clear bit means absent whatever the holder contains. Scope has no bit; an
     * empty list means no entries.
     */
    int bitField0_;
    public static final int CLIENT_ID_FIELD_NUMBER = 1;

    /**
     * Holds either a String or the raw ByteString read from the wire, and the getters swap it to
     * the other form on demand, hence the Object type and volatile.
     */
    volatile Object clientId_;

    public static final int CLIENT_SECRET_FIELD_NUMBER = 2;

    volatile Object clientSecret_;

    public static final int SCOPE_FIELD_NUMBER = 6;

    /**
     * After construction this is either the shared empty list or an unmodifiable view, so callers
     * of getScopeList cannot change the message.
     */
    LazyStringList scope_;

    /**
     * Cache for isInitialized: -1 not yet checked, 1 initialized, 0 not initialized.
     */
    private byte memoizedIsInitialized = -1;

    /**
     * Shared empty message returned by getDefaultInstance; toBuilder compares against it by
     * identity.
     */
    private static final MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client DEFAULT_INSTANCE = new MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client();

    // Parses a message from the wire format using the stream constructor.
    public static final Parser<MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client> PARSER = new AbstractParser<MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client>() {
        @Override
        public MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client(input, extensionRegistry);
        }
    };

    /**
     * Used by the builder to produce a message from its state; the superclass takes the unknown
     * fields from the builder.
     */
    MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Puts every field at its empty value so the default instance and the parsing constructor both
     * start from a known state.
     */
    private MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client() {
        clientId_ = "";
        clientSecret_ = "";
        scope_ = LazyStringArrayList.EMPTY;
    }

    @Override
    protected Object newInstance(UnusedPrivateParameter unused) {
        return new MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    /**
     * Reads tags until the input ends. Each tag is the field number shifted left three bits, OR
     * wire type 2 (length-delimited): 1<<3|2 = 10, 2<<3|2 = 18, 6<<3|2 = 50.
     */
    MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        // A null registry is rejected before any bytes are read.
        if ((extensionRegistry) == null) {
            throw new NullPointerException();
        }
        // Local bit 4 records whether scope_ already points to a fresh mutable list; without it
        // the first entry would be added to the shared empty list.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch(tag) {
                    // readTag returns 0 at the end of input, which ends the loop.
                    case 0:
                        done = true;
                        break;
                    // Java matches cases by value, so placing default first changes nothing. Tags
                    // this message does not define are kept in the unknown-field set so writeTo
                    // emits them again, and the loop stops when parseUnknownField returns false.
                    default:
                        {
                            if (!(parseUnknownField(input, unknownFields, extensionRegistry, tag))) {
                                done = true;
                            }
                            break;
                        }
                    case 10:
                        {
                            ByteString bs = input.readBytes();
                            // Bytes are stored without UTF-8 checking and decoded lazily by
                            // getClientId; if field 1 appears twice, the later value replaces the
                            // earlier one.
                            bitField0_ |= 1;
                            clientId_ = bs;
                            break;
                        }
                    case 18:
                        {
                            ByteString bs = input.readBytes();
                            bitField0_ |= 2;
                            clientSecret_ = bs;
                            break;
                        }
                    case 50:
                        {
                            ByteString bs = input.readBytes();
                            // With two scope entries on the wire, the first creates the list and
                            // sets bit 4, and the second only appends.
                            if (!((mutable_bitField0_ & 4) == 4)) {
                                scope_ = new LazyStringArrayList();
                                mutable_bitField0_ |= 4;
                            }
                            scope_.add(bs);
                            break;
                        }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the exception; the finally block still freezes
            // its scope list and unknown fields before the exception leaves.
            throw (e).setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O errors are wrapped, so callers only see InvalidProtocolBufferException.
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
        } finally {
            // Only a list this constructor created is wrapped; the shared empty list is left as it
            // is.
            if (((mutable_bitField0_ & 4) == 4)) {
                scope_ = scope_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return MGMTAPI.internal_static_peldavik_json_SystemConfiguration_OpenIdConnectConfig_Client_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // Binds the descriptor's fields to this class and its builder for reflective access,
        // initializing the accessors on first use.
        return MGMTAPI.internal_static_peldavik_json_SystemConfiguration_OpenIdConnectConfig_Client_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client.class, MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client$Builder.class);
    }

    @Override
    public boolean hasClientId() {
        return ((bitField0_ & 1) == 1);
    }

    @Override
    public String getClientId() {
        // A cached String is returned directly; otherwise the bytes are decoded. The String is
        // cached only when the bytes are valid UTF-8, so an invalid sequence is decoded again on
        // each call and the original bytes stay in place for serialization.
        Object ref = clientId_;
        if (ref instanceof String) {
            return ((String) (ref));
        } else {
            ByteString bs = ((ByteString) (ref));
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                clientId_ = s;
            }
            return s;
        }
    }

    @Override
    public ByteString getClientIdBytes() {
        Object ref = clientId_;
        if (ref instanceof String) {
            // Encodes the String once and caches the ByteString, so later byte calls and writeTo
            // reuse it; a later getClientId decodes it again.
            ByteString b = ByteString.copyFromUtf8(((String) (ref)));
            clientId_ = b;
            return b;
        } else {
            return ((ByteString) (ref));
        }
    }

    @Override
    public boolean hasClientSecret() {
        return ((bitField0_ & 2) == 2);
    }

    @Override
    public String getClientSecret() {
        // Same lazy String and ByteString swap as getClientId, applied to field 2.
        Object ref = clientSecret_;
        if (ref instanceof String) {
            return ((String) (ref));
        } else {
            ByteString bs = ((ByteString) (ref));
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                clientSecret_ = s;
            }
            return s;
        }
    }

    @Override
    public ByteString getClientSecretBytes() {
        Object ref = clientSecret_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(((String) (ref)));
            clientSecret_ = b;
            return b;
        } else {
            return ((ByteString) (ref));
        }
    }

    @Override
    public ProtocolStringList getScopeList() {
        // Returns the stored list itself rather than a copy.
        return scope_;
    }

    @Override
    public int getScopeCount() {
        return scope_.size();
    }

    @Override
    public String getScope(int index) {
        // An index outside 0 to getScopeCount() - 1 throws IndexOutOfBoundsException from the
        // list.
        return scope_.get(index);
    }

    @Override
    public ByteString getScopeBytes(int index) {
        return scope_.getByteString(index);
    }

    @Override
    public final boolean isInitialized() {
        // Nothing here can fail the check, so the first call stores 1 and every call returns true.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1)
            return true;

        if (isInitialized == 0)
            return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Writes fields 1, 2 and 6 in that order, then the unknown fields; writeString accepts
        // either holder form, String or ByteString.
        if (((bitField0_ & 1) == 1)) {
            GeneratedMessageV3.writeString(output, 1, clientId_);
        }
        if (((bitField0_ & 2) == 2)) {
            GeneratedMessageV3.writeString(output, 2, clientSecret_);
        }
        for (int i = 0; i < (scope_.size()); i++) {
            // getRaw passes the stored element as it is, without forcing a String conversion.
            GeneratedMessageV3.writeString(output, 6, scope_.getRaw(i));
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until first computed; the cached value stays correct because fields
        // do not change after construction.
        int size = memoizedSize;
        if (size != (-1))
            return size;

        size = 0;
        if (((bitField0_ & 1) == 1)) {
            size += GeneratedMessageV3.computeStringSize(1, clientId_);
        }
        if (((bitField0_ & 2) == 2)) {
            size += GeneratedMessageV3.computeStringSize(2, clientSecret_);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < (scope_.size()); i++) {
                dataSize += computeStringSizeNoTag(scope_.getRaw(i));
            }
            size += dataSize;
            // Tag 50 fits in one varint byte, so each entry adds one tag byte. Example: scopes
            // "openid" and "email" give data sizes 1+6 and 1+5, which is 13, plus 2 tag bytes for
            // 15.
            size += 1 * (getScopeList().size());
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj) == (this)) {
            return true;
        }
        if (!(obj instanceof MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client)) {
            // For objects of another type, the superclass comparison decides.
            return super.equals(obj);
        }
        MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client other = ((MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client) (obj));
        // Presence is compared first, so an id set to the empty string differs from an unset id.
        if ((hasClientId()) != (other.hasClientId()))
            return false;

        if ((hasClientId()) && (!(getClientId().equals(other.getClientId()))))
            return false;

        if ((hasClientSecret()) != (other.hasClientSecret()))
            return false;

        if ((hasClientSecret()) && (!(getClientSecret().equals(other.getClientSecret()))))
            return false;

        // Scope lists must match element by element, in order.
        if (!(getScopeList().equals(other.getScopeList())))
            return false;

        if (!(unknownFields.equals(other.unknownFields)))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed, so a hash that happens to be 0 is recomputed on each call.
        if ((memoizedHashCode) != 0) {
            return memoizedHashCode;
        }
        // Mixes in the descriptor, then the number and value of each present field and the unknown
        // fields, the same parts equals compares, so equal messages hash alike.
        int hash = 19;
        hash = 41 * hash + (getDescriptor().hashCode());
        if (hasClientId()) {
            hash = 37 * hash + (CLIENT_ID_FIELD_NUMBER);
            hash = 53 * hash + (getClientId().hashCode());
        }
        if (hasClientSecret()) {
            hash = 37 * hash + (CLIENT_SECRET_FIELD_NUMBER);
            hash = 53 * hash + (getClientSecret().hashCode());
        }
        if ((getScopeCount()) > 0) {
            hash = 37 * hash + (SCOPE_FIELD_NUMBER);
            hash = 53 * hash + (getScopeList().hashCode());
        }
        hash = ((29 * hash) + (unknownFields.hashCode()));
        memoizedHashCode = hash;
        return hash;
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client parseFrom(InputStream input) throws IOException {
        // InputStream variants go through parseWithIOException and are declared to throw
        // IOException rather than only InvalidProtocolBufferException.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client parseDelimitedFrom(InputStream input) throws IOException {
        // Reads a varint length prefix first, then that many bytes, so several messages can follow
        // one another on a stream.
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client$Builder newBuilderForType() {
        return MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client.newBuilder();
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client$Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client$Builder newBuilder(MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client prototype) {
        // Starts from an empty builder and merges the prototype's fields into it.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client$Builder toBuilder() {
        // The default instance has nothing to copy, so a fresh builder is returned without
        // merging.
        return (this) == (DEFAULT_INSTANCE) ? new MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client$Builder() : new MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client$Builder().mergeFrom(this);
    }

    @Override
    protected MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client$Builder newBuilderForType(BuilderParent parent) {
        // Creates a builder tied to a parent builder, for when this message is edited as a nested
        // field of another message.
        MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client$Builder builder = new MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client$Builder(parent);
        return builder;
    }

    public static MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client> parser() {
        return PARSER;
    }

    @Override
    public Parser<MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client> getParserForType() {
        return PARSER;
    }

    @Override
    public MGMTAPI$SystemConfiguration$OpenIdConnectConfig$Client getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }
}
