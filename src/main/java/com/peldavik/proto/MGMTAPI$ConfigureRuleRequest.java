/*
 * Holds one request message with a rule identifier, an alert configuration, a sensor identifier, a
 * list of sensor parameter strings and a list of rule actions, and converts it to and from the
 * protocol buffer wire format. Bytes come in through the static parseFrom methods, which pass them
 * to PARSER and on to the stream constructor; that constructor fills the fields and marks the
 * three singular fields present in bitField0_. writeTo, getSerializedSize, equals and hashCode all
 * read those presence bits, so a singular field whose bit is clear is never written, sized,
 * compared or hashed. Apart from cached string forms and memoized size, hash and initialization
 * results, fields are not changed after construction; new values are made through the Builder from
 * newBuilder or toBuilder.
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
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MGMTAPI$ConfigureRuleRequest extends GeneratedMessageV3 implements MGMTAPI$ConfigureRuleRequestOrBuilder {
    public static final int OBSOLETE_SET_ACTIONS_FIELD_NUMBER = 5;
    /**
     * Shared parser behind every static parseFrom and parseDelimitedFrom overload, and the one
     * returned by parser() and getParserForType().
     */
    public static final Parser<MGMTAPI$ConfigureRuleRequest> PARSER = new ConfigureRuleRequestParser();
    public static final int RULE_IDENTIFIER_FIELD_NUMBER = 1;
    public static final int SET_ALERT_CONFIGURATION_FIELD_NUMBER = 2;
    public static final int SET_SENSOR_IDENTIFIER_FIELD_NUMBER = 3;
    public static final int SET_SENSOR_PARAMETERS_FIELD_NUMBER = 4;
    /**
     * Built by the no-argument constructor, so it has empty strings, empty lists and no presence
     * bits; newBuilder and getDefaultInstance both start from this one object.
     */
    private static final MGMTAPI$ConfigureRuleRequest DEFAULT_INSTANCE = new MGMTAPI$ConfigureRuleRequest();
    private static final long serialVersionUID = 0;
    /**
     * Presence bits for the singular fields: 1 for ruleIdentifier_, 2 for setAlertConfiguration_,
     * 4 for setSensorIdentifier_. The two repeated fields have no bit; they count as present when
     * their list is non-empty.
     */
    int bitField0_;
    List<MGMTAPI$RuleAction> obsoleteSetActions_;
    /**
     * Holds either a String or a ByteString; the getters swap one form for the other on demand,
     * and volatile makes that swap visible to other threads reading the same instance.
     */
    volatile Object ruleIdentifier_;
    MGMTAPI$AlertConfiguration setAlertConfiguration_;
    volatile Object setSensorIdentifier_;
    LazyStringList setSensorParameters_;
    /**
     * Cache for isInitialized: -1 means not yet checked, 0 means false, 1 means true.
     */
    private byte memoizedIsInitialized;

    MGMTAPI$ConfigureRuleRequest(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
        this.memoizedIsInitialized = (byte) -1;
    }

    private MGMTAPI$ConfigureRuleRequest() {
        this.memoizedIsInitialized = (byte) -1;
        this.ruleIdentifier_ = "";
        this.setSensorIdentifier_ = "";
        // The shared empty list is never added to; parsing puts a fresh list in its place before
        // the first parameter is added.
        this.setSensorParameters_ = LazyStringArrayList.EMPTY;
        this.obsoleteSetActions_ = Collections.emptyList();
    }

    protected Object newInstance(UnusedPrivateParameter unused) {
        return new MGMTAPI$ConfigureRuleRequest();
    }

    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads tags until the end of input or an end-group tag, storing each known field and keeping
     * every other field in unknownFields so it is written back out unchanged.
     */
    MGMTAPI$ConfigureRuleRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        // A null registry takes the else branch and throws NullPointerException before any input
        // is read.
        if (extensionRegistry != null) {
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            // Tracks which repeated fields were replaced by mutable lists during parsing
            int mutable_bitField0_ = 0;
            try {
                boolean done = false;
                while (!done) {
                    // Each tag is the field number shifted left by three bits, ORed with the wire
                    // type; a tag of 0 means the input is exhausted.
                    int tag = input.readTag();
                    ByteString bs;
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // 10 is (1 << 3) | 2, field 1 with length-delimited wire type; the raw
                        // bytes are stored and only decoded as UTF-8 when a String getter asks for
                        // them.
                        case 10:
                            bs = input.readBytes();
                            this.bitField0_ |= 1;
                            this.ruleIdentifier_ = bs;
                            break;
                        case 18:
                            MGMTAPI$AlertConfiguration$Builder subBuilder;
                            // If field 2 was already read, the new value is merged into the
                            // earlier one instead of replacing it, so a message split across two
                            // occurrences keeps the fields of both.
                            if ((this.bitField0_ & 2) != 0) {
                                subBuilder = this.setAlertConfiguration_.toBuilder();
                            } else {
                                subBuilder = null;
                            }
                            this.setAlertConfiguration_ = (MGMTAPI$AlertConfiguration) input.readMessage(MGMTAPI$AlertConfiguration.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(this.setAlertConfiguration_);
                                this.setAlertConfiguration_ = subBuilder.buildPartial();
                            }
                            this.bitField0_ |= 2;
                            break;
                        case 26:
                            bs = input.readBytes();
                            this.bitField0_ |= 4;
                            this.setSensorIdentifier_ = bs;
                            break;
                        case 34:
                            bs = input.readBytes();
                            // The first parameter read replaces the shared empty list with a new
                            // mutable one; bit 8 of the local mask records that this happened so
                            // the finally block can seal it.
                            if ((mutable_bitField0_ & 8) == 0) {
                                this.setSensorParameters_ = new LazyStringArrayList();
                                mutable_bitField0_ |= 8;
                            }
                            this.setSensorParameters_.add(bs);
                            break;
                        case 42:
                            // Bit 16 of the local mask plays the same role for the action list; 42
                            // is (5 << 3) | 2.
                            if ((mutable_bitField0_ & 16) == 0) {
                                this.obsoleteSetActions_ = new ArrayList<>();
                                mutable_bitField0_ |= 16;
                            }
                            this.obsoleteSetActions_.add((MGMTAPI$RuleAction) input.readMessage(MGMTAPI$RuleAction.PARSER, extensionRegistry));
                            break;
                        default:
                            // parseUnknownField returns false on an end-group tag, which ends the
                            // loop just as tag 0 does.
                            if (parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                break;
                            }
                            done = true;
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partly filled message is attached to the exception so a caller can inspect
                // what was read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure alike, so even a partial message handed out with
                // an exception holds read-only lists and a built unknown-field set.
                if ((mutable_bitField0_ & 8) != 0) {
                    this.setSensorParameters_ = this.setSensorParameters_.getUnmodifiableView();
                }
                if ((mutable_bitField0_ & 16) != 0) {
                    this.obsoleteSetActions_ = Collections.unmodifiableList(this.obsoleteSetActions_);
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        } else {
            throw new NullPointerException();
        }
    }

    public static final Descriptor getDescriptor() {
        return MGMTAPI.internal_static_peldavik_json_ConfigureRuleRequest_descriptor;
    }

    protected FieldAccessorTable internalGetFieldAccessorTable() {
        return MGMTAPI.internal_static_peldavik_json_ConfigureRuleRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$ConfigureRuleRequest.class, MGMTAPI$ConfigureRuleRequest$Builder.class);
    }

    public boolean hasRuleIdentifier() {
        return (this.bitField0_ & 1) != 0;
    }

    /**
     * When the stored value is still bytes, it is decoded; the decoded String is cached only if
     * the bytes are valid UTF-8, so invalid input keeps its original bytes for
     * getRuleIdentifierBytes and is decoded again on every call.
     */
    public String getRuleIdentifier() {
        Object ref = this.ruleIdentifier_;
        if (ref instanceof String) {
            return (String) ref;
        }
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
            this.ruleIdentifier_ = s;
        }
        return s;
    }

    /**
     * Encodes a cached String back to UTF-8 and caches the ByteString in its place, so repeated
     * calls and serialization reuse the same bytes.
     */
    public ByteString getRuleIdentifierBytes() {
        Object ref = this.ruleIdentifier_;
        if (!(ref instanceof String)) {
            return (ByteString) ref;
        }
        ByteString b = ByteString.copyFromUtf8((String) ref);
        this.ruleIdentifier_ = b;
        return b;
    }

    public boolean hasSetAlertConfiguration() {
        return (this.bitField0_ & 2) != 0;
    }

    /**
     * Returns the shared default instance rather than null when the field was never read or set,
     * so callers can chain getters without a null check.
     */
    public MGMTAPI$AlertConfiguration getSetAlertConfiguration() {
        return this.setAlertConfiguration_ == null ? MGMTAPI$AlertConfiguration.getDefaultInstance() : this.setAlertConfiguration_;
    }

    public MGMTAPI$AlertConfigurationOrBuilder getSetAlertConfigurationOrBuilder() {
        return this.setAlertConfiguration_ == null ? MGMTAPI$AlertConfiguration.getDefaultInstance() : this.setAlertConfiguration_;
    }

    public boolean hasSetSensorIdentifier() {
        return (this.bitField0_ & 4) != 0;
    }

    /**
     * Same lazy decoding and caching rule as getRuleIdentifier, applied to the sensor identifier.
     */
    public String getSetSensorIdentifier() {
        Object ref = this.setSensorIdentifier_;
        if (ref instanceof String) {
            return (String) ref;
        }
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
            this.setSensorIdentifier_ = s;
        }
        return s;
    }

    public ByteString getSetSensorIdentifierBytes() {
        Object ref = this.setSensorIdentifier_;
        if (!(ref instanceof String)) {
            return (ByteString) ref;
        }
        ByteString b = ByteString.copyFromUtf8((String) ref);
        this.setSensorIdentifier_ = b;
        return b;
    }

    /**
     * Returns the stored list itself without copying; after parsing it is the read-only view made
     * in the constructor.
     */
    public ProtocolStringList getSetSensorParametersList() {
        return this.setSensorParameters_;
    }

    public int getSetSensorParametersCount() {
        return this.setSensorParameters_.size();
    }

    public String getSetSensorParameters(int index) {
        return (String) this.setSensorParameters_.get(index);
    }

    /**
     * Hands back the element as bytes without forcing it through String decoding.
     */
    public ByteString getSetSensorParametersBytes(int index) {
        return this.setSensorParameters_.getByteString(index);
    }

    /**
     * Returns the stored list directly; the OrBuilder variants below return the same list under a
     * wider element type.
     */
    public List<MGMTAPI$RuleAction> getObsoleteSetActionsList() {
        return this.obsoleteSetActions_;
    }

    public List<? extends MGMTAPI$RuleActionOrBuilder> getObsoleteSetActionsOrBuilderList() {
        return this.obsoleteSetActions_;
    }

    public int getObsoleteSetActionsCount() {
        return this.obsoleteSetActions_.size();
    }

    public MGMTAPI$RuleAction getObsoleteSetActions(int index) {
        return (MGMTAPI$RuleAction) this.obsoleteSetActions_.get(index);
    }

    public MGMTAPI$RuleActionOrBuilder getObsoleteSetActionsOrBuilder(int index) {
        return (MGMTAPI$RuleActionOrBuilder) this.obsoleteSetActions_.get(index);
    }

    /**
     * Only the alert configuration is checked, and only when it is present; the answer is cached
     * after the first call, so repeated calls cost nothing.
     */
    public final boolean isInitialized() {
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == (byte) 1) {
            return true;
        }
        if (isInitialized == (byte) 0) {
            return false;
        }
        if (!hasSetAlertConfiguration() || getSetAlertConfiguration().isInitialized()) {
            this.memoizedIsInitialized = (byte) 1;
            return true;
        }
        this.memoizedIsInitialized = (byte) 0;
        return false;
    }

    /**
     * Writes fields in ascending field-number order, then the unknown fields read during parsing,
     * so those round-trip unchanged.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
        if ((this.bitField0_ & 1) != 0) {
            GeneratedMessageV3.writeString(output, 1, this.ruleIdentifier_);
        }
        if ((this.bitField0_ & 2) != 0) {
            output.writeMessage(2, getSetAlertConfiguration());
        }
        if ((this.bitField0_ & 4) != 0) {
            GeneratedMessageV3.writeString(output, 3, this.setSensorIdentifier_);
        }
        for (int i = 0; i < this.setSensorParameters_.size(); i++) {
            // getRaw passes whichever form is stored, String or ByteString, so no element is
            // decoded just to be written.
            GeneratedMessageV3.writeString(output, 4, this.setSensorParameters_.getRaw(i));
        }
        for (int i2 = 0; i2 < this.obsoleteSetActions_.size(); i2++) {
            output.writeMessage(5, (MessageLite) this.obsoleteSetActions_.get(i2));
        }
        this.unknownFields.writeTo(output);
    }

    /**
     * The result is cached in memoizedSize, where -1 means not yet computed; it has to match
     * exactly what writeTo emits.
     */
    public int getSerializedSize() {
        int size = this.memoizedSize;
        if (size != -1) {
            return size;
        }
        int size2 = 0;
        if ((this.bitField0_ & 1) != 0) {
            size2 = 0 + GeneratedMessageV3.computeStringSize(1, this.ruleIdentifier_);
        }
        if ((this.bitField0_ & 2) != 0) {
            size2 += CodedOutputStream.computeMessageSize(2, getSetAlertConfiguration());
        }
        if ((this.bitField0_ & 4) != 0) {
            size2 += GeneratedMessageV3.computeStringSize(3, this.setSensorIdentifier_);
        }
        int dataSize = 0;
        for (int i = 0; i < this.setSensorParameters_.size(); i++) {
            dataSize += computeStringSizeNoTag(this.setSensorParameters_.getRaw(i));
        }
        // Each parameter's tag fits in one byte, hence one byte per element. For parameters "a",
        // "bc" and "" the data size is (1+1)+(1+2)+(1+0) = 6, and adding 3 tag bytes gives 9.
        size2 = (size2 + dataSize) + (getSetSensorParametersList().size() * 1);
        for (int i2 = 0; i2 < this.obsoleteSetActions_.size(); i2++) {
            size2 += CodedOutputStream.computeMessageSize(5, (MessageLite) this.obsoleteSetActions_.get(i2));
        }
        size = size2 + this.unknownFields.getSerializedSize();
        this.memoizedSize = size;
        return size;
    }

    /**
     * Two messages are equal when they have the same presence bits, equal values for present
     * singular fields, equal lists in the same order and equal unknown fields.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MGMTAPI$ConfigureRuleRequest)) {
            // An object of another type is compared by the superclass rather than simply rejected.
            return super.equals(obj);
        }
        MGMTAPI$ConfigureRuleRequest other = (MGMTAPI$ConfigureRuleRequest) obj;
        if (hasRuleIdentifier() != other.hasRuleIdentifier()) {
            return false;
        }
        // Presence is compared before values, so a field that is set to its default value never
        // equals the same field left unset.
        if ((hasRuleIdentifier() && !getRuleIdentifier().equals(other.getRuleIdentifier())) || hasSetAlertConfiguration() != other.hasSetAlertConfiguration()) {
            return false;
        }
        if (hasSetAlertConfiguration() && !getSetAlertConfiguration().equals(other.getSetAlertConfiguration())) {
            return false;
        }
        if ((hasSetSensorIdentifier() != other.hasSetSensorIdentifier()) || ((hasSetSensorIdentifier() && !getSetSensorIdentifier().equals(other.getSetSensorIdentifier())) || !getSetSensorParametersList().equals(other.getSetSensorParametersList()) || !getObsoleteSetActionsList().equals(other.getObsoleteSetActionsList()) || !this.unknownFields.equals(other.unknownFields))) {
            return false;
        }
        return true;
    }

    /**
     * The hash is cached in memoizedHashCode, where 0 means not yet computed; a message whose real
     * hash is 0 is therefore recomputed on every call.
     */
    public int hashCode() {
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        }
        // Seeding with the descriptor's hash keeps messages of different types with the same field
        // values from hashing alike.
        int hash = (19 * 41) + getDescriptor().hashCode();
        if (hasRuleIdentifier()) {
            // The field number is folded in ahead of each value, so equal values held in different
            // fields add different amounts to the hash.
            hash = (((37 * hash) + 1) * 53) + getRuleIdentifier().hashCode();
        }
        if (hasSetAlertConfiguration()) {
            hash = (((37 * hash) + 2) * 53) + getSetAlertConfiguration().hashCode();
        }
        if (hasSetSensorIdentifier()) {
            hash = (((37 * hash) + 3) * 53) + getSetSensorIdentifier().hashCode();
        }
        // An empty list is skipped, the same way an unset singular field is, so only fields that
        // would be written affect the hash.
        if (getSetSensorParametersCount() > 0) {
            hash = (((37 * hash) + 4) * 53) + getSetSensorParametersList().hashCode();
        }
        if (getObsoleteSetActionsCount() > 0) {
            hash = (((37 * hash) + 5) * 53) + getObsoleteSetActionsList().hashCode();
        }
        // Unknown fields take part in the hash just as they do in equals, so equal messages always
        // hash alike.
        hash = (hash * 29) + this.unknownFields.hashCode();
        this.memoizedHashCode = hash;
        return hash;
    }

    public static MGMTAPI$ConfigureRuleRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (MGMTAPI$ConfigureRuleRequest) PARSER.parseFrom(data);
    }

    public static MGMTAPI$ConfigureRuleRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (MGMTAPI$ConfigureRuleRequest) PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$ConfigureRuleRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (MGMTAPI$ConfigureRuleRequest) PARSER.parseFrom(data);
    }

    public static MGMTAPI$ConfigureRuleRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (MGMTAPI$ConfigureRuleRequest) PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$ConfigureRuleRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (MGMTAPI$ConfigureRuleRequest) PARSER.parseFrom(data);
    }

    public static MGMTAPI$ConfigureRuleRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (MGMTAPI$ConfigureRuleRequest) PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The InputStream and CodedInputStream overloads go through parseWithIOException, which lets
     * plain I/O errors surface as IOException instead of wrapping them.
     */
    public static MGMTAPI$ConfigureRuleRequest parseFrom(InputStream input) throws IOException {
        return (MGMTAPI$ConfigureRuleRequest) GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$ConfigureRuleRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (MGMTAPI$ConfigureRuleRequest) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then parses only that many bytes, so several messages
     * can be read one after another from one stream.
     */
    public static MGMTAPI$ConfigureRuleRequest parseDelimitedFrom(InputStream input) throws IOException {
        return (MGMTAPI$ConfigureRuleRequest) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static MGMTAPI$ConfigureRuleRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (MGMTAPI$ConfigureRuleRequest) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static MGMTAPI$ConfigureRuleRequest parseFrom(CodedInputStream input) throws IOException {
        return (MGMTAPI$ConfigureRuleRequest) GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$ConfigureRuleRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (MGMTAPI$ConfigureRuleRequest) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public MGMTAPI$ConfigureRuleRequest$Builder newBuilderForType() {
        return newBuilder();
    }

    public static MGMTAPI$ConfigureRuleRequest$Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static MGMTAPI$ConfigureRuleRequest$Builder newBuilder(MGMTAPI$ConfigureRuleRequest prototype) {
        // Starts from an empty builder and merges the prototype in, so the builder begins with a
        // copy of its present fields.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    public MGMTAPI$ConfigureRuleRequest$Builder toBuilder() {
        // The default instance has nothing to copy, so a plain new builder is returned and the
        // merge is skipped.
        if (this == DEFAULT_INSTANCE) {
            return new MGMTAPI$ConfigureRuleRequest$Builder();
        }
        return new MGMTAPI$ConfigureRuleRequest$Builder().mergeFrom(this);
    }

    /**
     * A builder made with a parent reports its changes to that parent, which lets an enclosing
     * builder edit this message in place.
     */
    protected MGMTAPI$ConfigureRuleRequest$Builder newBuilderForType(BuilderParent parent) {
        return new MGMTAPI$ConfigureRuleRequest$Builder(parent);
    }

    public static MGMTAPI$ConfigureRuleRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<MGMTAPI$ConfigureRuleRequest> parser() {
        return PARSER;
    }

    public Parser<MGMTAPI$ConfigureRuleRequest> getParserForType() {
        return PARSER;
    }

    public MGMTAPI$ConfigureRuleRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }
}
