/*
 * Holds one metric sample as a protobuf message: a repeated string qualifier plus optional
 * timestamp, double, text, TimeSeries and CounterMap fields, with presence of the optional ones
 * kept as bits in bitField0_. The CodedInputStream constructor decodes wire data tag by tag into
 * these fields. writeTo, getSerializedSize, equals and hashCode then walk the same fields in
 * ascending field-number order, using bitField0_ to skip absent ones. The static parseFrom methods
 * delegate to PARSER, while newBuilder, toBuilder and DEFAULT_INSTANCE are the entry points for
 * building new values.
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

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ValueSample extends GeneratedMessageV3
        implements
        ValueSampleOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use ValueSample.newBuilder() to construct.
    ValueSample(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Starts every field at its empty value: the shared empty qualifier list and an empty text.
     * DEFAULT_INSTANCE uses this, and the parsing constructor calls it first, so fields absent
     * from the input keep these values.
     */
    private ValueSample() {
        qualifier_ = LazyStringArrayList.EMPTY;
        textValue_ = "";
    }

    @Override
    @SuppressWarnings({ "unused" })
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // Called by the base class when it needs a blank instance of this type; it returns a fresh
        // empty message rather than the shared default.
        return new ValueSample();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Decodes one message from the stream until end of input or an end-group tag. Fields may
     * arrive in any order and may repeat; a repeated scalar keeps the last value, and a repeated
     * sub-message is merged into the earlier one.
     */
    ValueSample(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // The registry is rejected up front, because the sub-message reads further down pass it
        // on.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Local flag bit 0x1 records that qualifier_ has been swapped for a private mutable list
        // during this parse; it is separate from bitField0_, which records field presence.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 once the input is exhausted, which ends the loop through case
                // 0.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Tag 10 is field 1 shifted left by 3, ored with wire type 2
                    // (length-delimited): one qualifier string per occurrence.
                    case 10: {
                        ByteString bs = input.readBytes();
                        // On the first qualifier, the shared LazyStringArrayList.EMPTY is replaced
                        // with a new list, so the adds never touch the shared constant; later
                        // occurrences append to that same list.
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            qualifier_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        // The raw bytes are stored; UTF-8 decoding is deferred until a getter asks
                        // for a String.
                        qualifier_.add(bs);
                        break;
                    }
                    // Tag 16 = 2 << 3 | 0, a varint holding the int64 timestamp.
                    case 16: {
                        bitField0_ |= 0x00000001;
                        timestampMillis_ = input.readInt64();
                        break;
                    }
                    // Tag 25 = 3 << 3 | 1, an 8-byte fixed-width double.
                    case 25: {
                        bitField0_ |= 0x00000002;
                        doubleValue_ = input.readDouble();
                        break;
                    }
                    // Tag 34 = 4 << 3 | 2. The text is kept as a ByteString and converted lazily
                    // by getTextValue.
                    case 34: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000004;
                        textValue_ = bs;
                        break;
                    }
                    // Tag 58 = 7 << 3 | 2. If a TimeSeries was already read, the new one is merged
                    // onto it through a builder rather than replacing it.
                    case 58: {
                        TimeSeries.Builder subBuilder = null;
                        if (((bitField0_ & 0x00000008) != 0)) {
                            subBuilder = timeSeries_.toBuilder();
                        }
                        timeSeries_ = input.readMessage(TimeSeries.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(timeSeries_);
                            timeSeries_ = subBuilder.buildPartial();
                        }
                        bitField0_ |= 0x00000008;
                        break;
                    }
                    // Tag 66 = 8 << 3 | 2, handled with the same merge-on-repeat rule as the time
                    // series.
                    case 66: {
                        CounterMap.Builder subBuilder = null;
                        if (((bitField0_ & 0x00000010) != 0)) {
                            subBuilder = counterMap_.toBuilder();
                        }
                        counterMap_ = input.readMessage(CounterMap.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(counterMap_);
                            counterMap_ = subBuilder.buildPartial();
                        }
                        bitField0_ |= 0x00000010;
                        break;
                    }
                    // Unrecognised tags are kept in unknownFields so they are written back out
                    // unchanged. A false return marks an end-group tag, which stops the loop.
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
            // The partly filled message is attached to the exception, so callers can inspect what
            // was read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Any other IOException is wrapped so that callers only have to handle
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on both success and failure. It freezes the qualifier list behind a read-only
            // view and builds the unknown fields, so even a partial message has its list and
            // unknown fields set.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                qualifier_ = qualifier_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        return Metrics.internal_static_peldavik_metrics_ValueSample_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds the reflective field accessors in the Metrics table to this class and
        // ValueSampleBuilder. The binding is done on first use, and later calls return the same
        // table.
        return Metrics.internal_static_peldavik_metrics_ValueSample_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        ValueSample.class, ValueSampleBuilder.class);
    }

    /**
     * Presence bits: 0x1 timestamp, 0x2 double, 0x4 text, 0x8 time series and 0x10 counter map.
     * The qualifier list has no bit; an empty list counts as absent.
     */
    int bitField0_;
    public static final int QUALIFIER_FIELD_NUMBER = 1;
    /**
     * Holds each element either as a String or as raw bytes; getQualifier decodes an element on
     * request and getRaw returns whichever form is stored.
     */
    @SuppressWarnings("serial")
    LazyStringList qualifier_;

    /**
     * <code>repeated string qualifier = 1;</code>
     *
     * @return A list containing the qualifier.
     */
    @Override
    public ProtocolStringList
    getQualifierList() {
        return qualifier_;
    }

    /**
     * <code>repeated string qualifier = 1;</code>
     *
     * @return The count of qualifier.
     */
    @Override
    public int getQualifierCount() {
        return qualifier_.size();
    }

    /**
     * <code>repeated string qualifier = 1;</code>
     *
     * @param index The index of the element to return.
     * @return The qualifier at the given index.
     */
    @Override
    public String getQualifier(int index) {
        return qualifier_.get(index);
    }

    /**
     * <code>repeated string qualifier = 1;</code>
     *
     * @param index The index of the value to return.
     * @return The bytes of the qualifier at the given index.
     */
    @Override
    public ByteString
    getQualifierBytes(int index) {
        return qualifier_.getByteString(index);
    }

    public static final int TIMESTAMP_MILLIS_FIELD_NUMBER = 2;
    /**
     * Defaults to 0 when unset. hasTimestampMillis, not the value, tells an explicit 0 apart from
     * a missing field.
     */
    long timestampMillis_ = 0L;

    /**
     * <code>optional int64 timestamp_millis = 2;</code>
     *
     * @return Whether the timestampMillis field is set.
     */
    @Override
    public boolean hasTimestampMillis() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>optional int64 timestamp_millis = 2;</code>
     *
     * @return The timestampMillis.
     */
    @Override
    public long getTimestampMillis() {
        return timestampMillis_;
    }

    public static final int DOUBLE_VALUE_FIELD_NUMBER = 3;
    double doubleValue_ = 0D;

    /**
     * <code>optional double double_value = 3;</code>
     *
     * @return Whether the doubleValue field is set.
     */
    @Override
    public boolean hasDoubleValue() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <code>optional double double_value = 3;</code>
     *
     * @return The doubleValue.
     */
    @Override
    public double getDoubleValue() {
        return doubleValue_;
    }

    public static final int TEXT_VALUE_FIELD_NUMBER = 4;
    /**
     * Holds either a String or a ByteString, and the two getters below swap it between those
     * forms. It is volatile so that a swap made by one thread is seen whole by other threads.
     */
    @SuppressWarnings("serial")
    volatile Object textValue_ = "";

    /**
     * <code>optional string text_value = 4;</code>
     *
     * @return Whether the textValue field is set.
     */
    @Override
    public boolean hasTextValue() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    /**
     * <code>optional string text_value = 4;</code>
     *
     * @return The textValue.
     */
    @Override
    public String getTextValue() {
        // A cached String is returned directly. Otherwise the bytes are decoded, and the String is
        // cached only when the bytes are valid UTF-8. Invalid bytes therefore stay in place, so
        // getTextValueBytes still returns them exactly and every call here decodes them again.
        Object ref = textValue_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                textValue_ = s;
            }
            return s;
        }
    }

    /**
     * <code>optional string text_value = 4;</code>
     *
     * @return The bytes for textValue.
     */
    @Override
    public ByteString
    getTextValueBytes() {
        // The opposite conversion: a String is encoded once and the ByteString is cached in its
        // place, so later byte reads and writeTo do not encode it again.
        Object ref = textValue_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            textValue_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int TIME_SERIES_FIELD_NUMBER = 7;
    TimeSeries timeSeries_;

    /**
     * <code>optional TimeSeries time_series = 7;</code>
     *
     * @return Whether the timeSeries field is set.
     */
    @Override
    public boolean hasTimeSeries() {
        return ((bitField0_ & 0x00000008) != 0);
    }

    /**
     * <code>optional TimeSeries time_series = 7;</code>
     *
     * @return The timeSeries.
     */
    @Override
    public TimeSeries getTimeSeries() {
        // Never returns null. An unset field yields the shared default TimeSeries, so
        // hasTimeSeries is the only way to tell absent from empty.
        return timeSeries_ == null ? TimeSeries.getDefaultInstance() : timeSeries_;
    }

    /**
     * <code>optional TimeSeries time_series = 7;</code>
     */
    @Override
    public TimeSeriesOrBuilder getTimeSeriesOrBuilder() {
        return timeSeries_ == null ? TimeSeries.getDefaultInstance() : timeSeries_;
    }

    public static final int COUNTER_MAP_FIELD_NUMBER = 8;
    CounterMap counterMap_;

    /**
     * <code>optional CounterMap counter_map = 8;</code>
     *
     * @return Whether the counterMap field is set.
     */
    @Override
    public boolean hasCounterMap() {
        return ((bitField0_ & 0x00000010) != 0);
    }

    /**
     * <code>optional CounterMap counter_map = 8;</code>
     *
     * @return The counterMap.
     */
    @Override
    public CounterMap getCounterMap() {
        // Same null-to-default rule as getTimeSeries, applied to CounterMap.
        return counterMap_ == null ? CounterMap.getDefaultInstance() : counterMap_;
    }

    /**
     * <code>optional CounterMap counter_map = 8;</code>
     */
    @Override
    public CounterMapOrBuilder getCounterMapOrBuilder() {
        return counterMap_ == null ? CounterMap.getDefaultInstance() : counterMap_;
    }

    /**
     * Cache for isInitialized: -1 means not yet checked, 1 means initialized and 0 means not.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        // This class checks no required fields, and only this method writes the private cache,
        // always writing 1. So every call returns true; the cache just skips the checks on repeat
        // calls.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1)
            return true;
        if (isInitialized == 0)
            return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        // Each qualifier is written under field 1 in its stored form, String or bytes, so no extra
        // conversion is needed. The optional fields then follow in field-number order, each only
        // when its presence bit is set.
        for (int i = 0; i < qualifier_.size(); i++) {
            GeneratedMessageV3.writeString(output, 1, qualifier_.getRaw(i));
        }
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeInt64(2, timestampMillis_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeDouble(3, doubleValue_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            GeneratedMessageV3.writeString(output, 4, textValue_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            output.writeMessage(7, getTimeSeries());
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            output.writeMessage(8, getCounterMap());
        }
        // Unknown fields kept from parsing are written last, after all known fields.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is the cached result from the base class, with -1 meaning not yet computed.
        int size = memoizedSize;
        if (size != -1)
            return size;

        size = 0;
        {
            int dataSize = 0;
            for (int i = 0; i < qualifier_.size(); i++) {
                // Each element costs its length varint plus its bytes. For example, "ab" and "c"
                // give (1 + 2) + (1 + 1) = 5 bytes.
                dataSize += computeStringSizeNoTag(qualifier_.getRaw(i));
            }
            size += dataSize;
            // Adds one tag byte per element, because tag 10 fits in a single varint byte. For "ab"
            // and "c" that makes a total of 5 + 2 = 7.
            size += 1 * getQualifierList().size();
        }
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream.computeInt64Size(2, timestampMillis_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream.computeDoubleSize(3, doubleValue_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            size += GeneratedMessageV3.computeStringSize(4, textValue_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            size += CodedOutputStream.computeMessageSize(7, getTimeSeries());
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            size += CodedOutputStream.computeMessageSize(8, getCounterMap());
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Fields are compared in the same order as in writeTo, and the method stops at the first
        // difference.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ValueSample)) {
            // Objects of other types go to the base-class comparison.
            return super.equals(obj);
        }
        ValueSample other = (ValueSample) obj;

        if (!getQualifierList()
                .equals(other.getQualifierList()))
            return false;
        // Presence is compared before value, so an explicitly set 0 differs from an unset
        // timestamp even though both getters return 0. The same rule holds for every optional
        // field below.
        if (hasTimestampMillis() != other.hasTimestampMillis())
            return false;
        if (hasTimestampMillis()) {
            if (getTimestampMillis() != other.getTimestampMillis())
                return false;
        }
        if (hasDoubleValue() != other.hasDoubleValue())
            return false;
        if (hasDoubleValue()) {
            // Comparing bit patterns makes NaN equal to NaN and makes 0.0 differ from -0.0, which
            // keeps equals consistent with hashCode.
            if (Double.doubleToLongBits(getDoubleValue()) != Double.doubleToLongBits(other.getDoubleValue()))
                return false;
        }
        if (hasTextValue() != other.hasTextValue())
            return false;
        if (hasTextValue()) {
            if (!getTextValue()
                    .equals(other.getTextValue()))
                return false;
        }
        if (hasTimeSeries() != other.hasTimeSeries())
            return false;
        if (hasTimeSeries()) {
            if (!getTimeSeries()
                    .equals(other.getTimeSeries()))
                return false;
        }
        if (hasCounterMap() != other.hasCounterMap())
            return false;
        if (hasCounterMap()) {
            if (!getCounterMap()
                    .equals(other.getCounterMap()))
                return false;
        }
        // Two messages with the same known fields but different preserved unknown fields are not
        // equal.
        if (!unknownFields.equals(other.unknownFields))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A cached value of 0 means not yet computed, so a hash that happens to come out as 0 is
        // computed again on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // The descriptor is mixed in first, so messages of other types with matching field values
        // tend to hash differently.
        hash = (19 * hash) + getDescriptor().hashCode();
        // Each present field adds its field number and then its value, and uses the same presence
        // rules as equals. The qualifier list counts only when it is non-empty.
        if (getQualifierCount() > 0) {
            hash = (37 * hash) + QUALIFIER_FIELD_NUMBER;
            hash = (53 * hash) + getQualifierList().hashCode();
        }
        if (hasTimestampMillis()) {
            hash = (37 * hash) + TIMESTAMP_MILLIS_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getTimestampMillis());
        }
        if (hasDoubleValue()) {
            hash = (37 * hash) + DOUBLE_VALUE_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    Double.doubleToLongBits(getDoubleValue()));
        }
        if (hasTextValue()) {
            hash = (37 * hash) + TEXT_VALUE_FIELD_NUMBER;
            hash = (53 * hash) + getTextValue().hashCode();
        }
        if (hasTimeSeries()) {
            hash = (37 * hash) + TIME_SERIES_FIELD_NUMBER;
            hash = (53 * hash) + getTimeSeries().hashCode();
        }
        if (hasCounterMap()) {
            hash = (37 * hash) + COUNTER_MAP_FIELD_NUMBER;
            hash = (53 * hash) + getCounterMap().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static ValueSample parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ValueSample parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ValueSample parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ValueSample parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ValueSample parseFrom(
            byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ValueSample parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Stream variants use parseWithIOException, which passes I/O failures on as IOException
     * instead of wrapping them.
     */
    public static ValueSample parseFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static ValueSample parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then parses exactly that many bytes. This lets
     * several messages be read one after another from a single stream.
     */
    public static ValueSample parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static ValueSample parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static ValueSample parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static ValueSample parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public ValueSampleBuilder newBuilderForType() {
        return newBuilder();
    }

    public static ValueSampleBuilder newBuilder() {
        // Every new builder starts from the default instance, which toBuilder turns into an empty
        // builder.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static ValueSampleBuilder newBuilder(ValueSample prototype) {
        // The prototype's set fields are merged into an empty builder, which has the effect of
        // copying the prototype.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public ValueSampleBuilder toBuilder() {
        // The default instance has nothing to copy, so it skips the merge and returns a bare
        // builder.
        return this == DEFAULT_INSTANCE
                ? new ValueSampleBuilder()
                : new ValueSampleBuilder().mergeFrom(this);
    }

    @Override
    protected ValueSampleBuilder newBuilderForType(
            BuilderParent parent) {
        // The parent lets a builder nested inside an enclosing builder report its changes to that
        // enclosing builder.
        ValueSampleBuilder builder = new ValueSampleBuilder(parent);
        return builder;
    }

    /**
     * The shared empty message used by getDefaultInstance, newBuilder and the null-default getters
     * of other messages that hold this one. It is declared before PARSER, so it is initialised
     * first.
     */
    private static final ValueSample DEFAULT_INSTANCE = new ValueSample();
    /**
     * The single parser that all the static parseFrom and parseDelimitedFrom methods delegate to.
     */
    public static final Parser<ValueSample> PARSER =
            new ValueSampleParser();

    public static ValueSample getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<ValueSample> parser() {
        return PARSER;
    }

    @Override
    public Parser<ValueSample> getParserForType() {
        return PARSER;
    }

    @Override
    public ValueSample getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
