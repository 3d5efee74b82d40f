/*
 * Holds a network test response as an immutable protocol buffer message with three fields: an
 * optional status enum (field 1), a repeated list of connection test job results (field 2) and a
 * repeated list of text strings (field 3). Bytes are decoded by the stream constructor, which
 * PARSER and every static parseFrom overload reach; it fills the fields, keeps unrecognised tags
 * in the unknown field set, then freezes the lists. writeTo and getSerializedSize walk the same
 * fields in field-number order, and equals and hashCode compare them together with the unknown
 * fields. Builders start from DEFAULT_INSTANCE through newBuilder or toBuilder.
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

public final class MGMTAPI$GetNetworkTestResultResponse extends GeneratedMessageV3 implements MGMTAPI$GetNetworkTestResultResponseOrBuilder 
{
	private static final long serialVersionUID = 0L;
	public static final int STATUS_FIELD_NUMBER = 1;
	/**
	 * Raw enum number for status; it only counts when bit value 1 of bitField0_ is set.
	 */
	int status_;
	public static final int RESULT_FIELD_NUMBER = 2;
	/**
	 * ConnectionTestJobResult elements in wire order; a shared empty list until parsing replaces
	 * it.
	 */
	List result_;
	public static final int TEXT_RESULT_FIELD_NUMBER = 3;
	LazyStringList textResult_;
	/**
	 * Bit value 1 records that a status was present; hasStatus, writeTo, getSerializedSize, equals
	 * and hashCode all read it.
	 */
	int bitField0_;
	/**
	 * Cached result of isInitialized, where -1 means not yet computed.
	 */
	private byte memoizedIsInitialized = -1;
	private static final MGMTAPI$GetNetworkTestResultResponse DEFAULT_INSTANCE = new MGMTAPI$GetNetworkTestResultResponse();
	/**
	 * Every parse goes through the stream constructor, so the static parseFrom methods and
	 * getParserForType share one decoding path.
	 */
	public static final Parser PARSER = new AbstractParser<MGMTAPI$GetNetworkTestResultResponse>() {
		public MGMTAPI$GetNetworkTestResultResponse parsePartialFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
			return new MGMTAPI$GetNetworkTestResultResponse(input, extensionRegistry);
		}
	};

	MGMTAPI$GetNetworkTestResultResponse(final GeneratedMessageV3.Builder<?> builder) {
		super(builder);
	}

	/**
	 * Defaults used by DEFAULT_INSTANCE, and the starting state the stream constructor gets by
	 * calling this().
	 */
	private MGMTAPI$GetNetworkTestResultResponse() {
		status_ = 0;
		result_ = Collections.emptyList();
		textResult_ = LazyStringArrayList.EMPTY;
	}

	protected Object newInstance(final GeneratedMessageV3.UnusedPrivateParameter unused) {
		return new MGMTAPI$GetNetworkTestResultResponse();
	}

	public final UnknownFieldSet getUnknownFields() {
		return unknownFields;
	}

	MGMTAPI$GetNetworkTestResultResponse(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
		this();
		// A null registry is rejected before any byte is read.
		if (extensionRegistry==null) {
			throw new NullPointerException();
		} else {
			// Bit 2 marks that result_ and bit 4 that textResult_ were swapped for a fresh mutable
			// list, since the defaults are shared empty lists that cannot be added to.
			int mutable_bitField0_ = 0;
			final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
			try {
				boolean done = false;

				while(!done) {
					// A tag is the field number shifted left three bits, combined with the wire
					// type: 8 is field 1 as a varint, 18 is field 2 length-delimited (2<<3|2) and
					// 26 is field 3 length-delimited; 0 means end of input.
					final int tag = input.readTag();
					switch(tag) {
						case 0:
							done = true;
							break;
						default:
							// parseUnknownField returns false on an end-group tag, which ends this
							// message.
							if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
								done = true;
							}
							break;
						case 8:
							final int rawValue = input.readEnum();
							// An enum number with no matching constant is kept as a varint under
							// field 1 in the unknown fields, so re-serialising keeps it, while
							// hasStatus stays false.
							if (MGMTAPI$GetNetworkTestResultResponse$Status.valueOf(rawValue)==null) {
								unknownFields.mergeVarintField(1, rawValue);
							} else {
								// A repeated field 1 on the wire overwrites the earlier value, so
								// the last one wins.
								bitField0_ |= 1;
								status_ = rawValue;
							}
							break;
						case 18:
							if ((mutable_bitField0_&2)==0) {
								result_ = new ArrayList();
								mutable_bitField0_ |= 2;
							}

							// Each field 2 occurrence appends one parsed element, keeping wire
							// order.
							result_.add((MGMTAPI$GetNetworkTestResultResponse$ConnectionTestJobResult)input.readMessage((Parser)MGMTAPI$GetNetworkTestResultResponse$ConnectionTestJobResult.PARSER, extensionRegistry));
							break;
						case 26:
							// Raw bytes are stored, and LazyStringArrayList turns them into a
							// String only when one is asked for.
							final ByteString bs = input.readBytes();
							if ((mutable_bitField0_&4)==0) {
								textResult_ = new LazyStringArrayList();
								mutable_bitField0_ |= 4;
							}

							textResult_.add(bs);
					}
				}
			} catch (final InvalidProtocolBufferException e) {
				// The partially filled message is attached to the exception so callers can inspect
				// what was read.
				throw e.setUnfinishedMessage(this);
			} catch (final IOException e2) {
				throw (new InvalidProtocolBufferException(e2)).setUnfinishedMessage(this);
			} finally {
				// The finally block runs on success and on failure, so the attached partial
				// message also has frozen lists.
				if ((mutable_bitField0_&2)!=0) {
					result_ = Collections.unmodifiableList(result_);
				}

				if ((mutable_bitField0_&4)!=0) {
					textResult_ = textResult_.getUnmodifiableView();
				}

				this.unknownFields = unknownFields.build();
				this.makeExtensionsImmutable();
			}

		}
	}

	public static final Descriptors.Descriptor getDescriptor() {
		return MGMTAPI.internal_static_peldavik_json_GetNetworkTestResultResponse_descriptor;
	}

	protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
		return MGMTAPI.internal_static_peldavik_json_GetNetworkTestResultResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$GetNetworkTestResultResponse.class, MGMTAPI$GetNetworkTestResultResponse$Builder.class);
	}

	public boolean hasStatus() {
		return (bitField0_&1)!=0;
	}

	public MGMTAPI$GetNetworkTestResultResponse$Status getStatus() {
		// Any number valueOf does not recognise gives NOT_SCHEDULED; an unset status leaves
		// status_ at 0 and goes through the same lookup.
		final MGMTAPI$GetNetworkTestResultResponse$Status result = MGMTAPI$GetNetworkTestResultResponse$Status.valueOf(status_);
		return result==null ? MGMTAPI$GetNetworkTestResultResponse$Status.NOT_SCHEDULED : result;
	}

	public List getResultList() {
		return result_;
	}

	/**
	 * Same list as getResultList; its elements serve as the OrBuilder views.
	 */
	public List getResultOrBuilderList() {
		return result_;
	}

	public int getResultCount() {
		return result_.size();
	}

	public MGMTAPI$GetNetworkTestResultResponse$ConnectionTestJobResult getResult(final int index) {
		return (MGMTAPI$GetNetworkTestResultResponse$ConnectionTestJobResult)result_.get(index);
	}

	public MGMTAPI$GetNetworkTestResultResponse$ConnectionTestJobResultOrBuilder getResultOrBuilder(final int index) {
		return (MGMTAPI$GetNetworkTestResultResponse$ConnectionTestJobResultOrBuilder)result_.get(index);
	}

	public ProtocolStringList getTextResultList() {
		return textResult_;
	}

	public int getTextResultCount() {
		return textResult_.size();
	}

	/**
	 * An index outside 0 to getTextResultCount()-1 throws, as List.get does.
	 */
	public String getTextResult(final int index) {
		return (String)textResult_.get(index);
	}

	public ByteString getTextResultBytes(final int index) {
		return textResult_.getByteString(index);
	}

	/**
	 * No field here is checked, so the first call stores 1 and every later call returns true.
	 */
	public final boolean isInitialized() {
		final byte isInitialized = memoizedIsInitialized;
		if (isInitialized==1) {
			return true;
		} else if (isInitialized==0) {
			return false;
		} else {
			memoizedIsInitialized = 1;
			return true;
		}
	}

	public void writeTo(final CodedOutputStream output) throws IOException {
		// The presence bit, not the value, decides whether status is written, so an explicitly set
		// 0 is still sent.
		if ((bitField0_&1)!=0) {
			output.writeEnum(1, status_);
		}

		for(int i = 0; i < result_.size(); ++i) {
			output.writeMessage(2, (MessageLite)result_.get(i));
		}

		for(int i = 0; i < textResult_.size(); ++i) {
			// getRaw hands over either a String or the bytes kept from parsing, so writeString can
			// write bytes without encoding them again.
			GeneratedMessageV3.writeString(output, 3, textResult_.getRaw(i));
		}

		unknownFields.writeTo(output);
	}

	/**
	 * memoizedSize of -1 means not yet computed; caching holds because the fields do not change
	 * after construction.
	 */
	public int getSerializedSize() {
		int size = memoizedSize;
		if (size!=-1) {
			return size;
		} else {
			size = 0;
			if ((bitField0_&1)!=0) {
				size += CodedOutputStream.computeEnumSize(1, status_);
			}

			for(int i = 0; i < result_.size(); ++i) {
				size += CodedOutputStream.computeMessageSize(2, (MessageLite)result_.get(i));
			}

			int dataSize = 0;

			for(int i = 0; i < textResult_.size(); ++i) {
				dataSize += computeStringSizeNoTag(textResult_.getRaw(i));
			}

			// Each text element adds a one-byte tag, since tag 26 fits in one varint byte: strings
			// "ab" and "xyz" give dataSize (1+2)+(1+3)=7, plus 2 tag bytes, for 9.
			size = size + dataSize + 1 * this.getTextResultList().size();
			size += unknownFields.getSerializedSize();
			memoizedSize = size;
			return size;
		}
	}

	public boolean equals(final Object obj) {
		if (obj==this) {
			return true;
		} else if (!(obj instanceof MGMTAPI$GetNetworkTestResultResponse)) {
			// Objects of another type fall through to the superclass comparison.
			return super.equals(obj);
		} else {
			final MGMTAPI$GetNetworkTestResultResponse other = (MGMTAPI$GetNetworkTestResultResponse)obj;
			if (this.hasStatus()!=other.hasStatus()) {
				return false;
			} else if (this.hasStatus() && status_!=other.status_) {
				return false;
			} else if (!this.getResultList().equals(other.getResultList())) {
				return false;
			} else if (!this.getTextResultList().equals(other.getTextResultList())) {
				return false;
			} else {
				return unknownFields.equals(other.unknownFields);
			}
		}
	}

	public int hashCode() {
		// 0 means not yet computed, so a hash that really comes out as 0 is recomputed on every
		// call.
		if (memoizedHashCode!=0) {
			return memoizedHashCode;
		} else {
			int hash = 41;
			// The field number is mixed in before each value so equal values in different fields
			// hash differently, and empty lists are skipped, which agrees with equals treating
			// empty lists as equal.
			hash = 19*hash+getDescriptor().hashCode();
			if (this.hasStatus()) {
				hash = 37*hash+1;
				hash = 53*hash+status_;
			}

			if (this.getResultCount()>0) {
				hash = 37*hash+2;
				hash = 53*hash+this.getResultList().hashCode();
			}

			if (this.getTextResultCount()>0) {
				hash = 37*hash+3;
				hash = 53*hash+this.getTextResultList().hashCode();
			}

			hash = 29*hash+unknownFields.hashCode();
			memoizedHashCode = hash;
			return hash;
		}
	}

	public static MGMTAPI$GetNetworkTestResultResponse parseFrom(final ByteBuffer data) throws InvalidProtocolBufferException {
		return (MGMTAPI$GetNetworkTestResultResponse)PARSER.parseFrom(data);
	}

	public static MGMTAPI$GetNetworkTestResultResponse parseFrom(final ByteBuffer data, final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
		return (MGMTAPI$GetNetworkTestResultResponse)PARSER.parseFrom(data, extensionRegistry);
	}

	public static MGMTAPI$GetNetworkTestResultResponse parseFrom(final ByteString data) throws InvalidProtocolBufferException {
		return (MGMTAPI$GetNetworkTestResultResponse)PARSER.parseFrom(data);
	}

	public static MGMTAPI$GetNetworkTestResultResponse parseFrom(final ByteString data, final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
		return (MGMTAPI$GetNetworkTestResultResponse)PARSER.parseFrom(data, extensionRegistry);
	}

	public static MGMTAPI$GetNetworkTestResultResponse parseFrom(final byte[] data) throws InvalidProtocolBufferException {
		return (MGMTAPI$GetNetworkTestResultResponse)PARSER.parseFrom(data);
	}

	public static MGMTAPI$GetNetworkTestResultResponse parseFrom(final byte[] data, final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
		return (MGMTAPI$GetNetworkTestResultResponse)PARSER.parseFrom(data, extensionRegistry);
	}

	public static MGMTAPI$GetNetworkTestResultResponse parseFrom(final InputStream input) throws IOException {
		// The InputStream and CodedInputStream overloads report read failures as IOException
		// rather than only InvalidProtocolBufferException.
		return (MGMTAPI$GetNetworkTestResultResponse)GeneratedMessageV3.parseWithIOException(PARSER, input);
	}

	public static MGMTAPI$GetNetworkTestResultResponse parseFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry) throws IOException {
		return (MGMTAPI$GetNetworkTestResultResponse)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
	}

	public static MGMTAPI$GetNetworkTestResultResponse parseDelimitedFrom(final InputStream input) throws IOException {
		// Reads a varint length prefix and then exactly that many bytes, so several messages can
		// follow one another on the same stream.
		return (MGMTAPI$GetNetworkTestResultResponse)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
	}

	public static MGMTAPI$GetNetworkTestResultResponse parseDelimitedFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry) throws IOException {
		return (MGMTAPI$GetNetworkTestResultResponse)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
	}

	public static MGMTAPI$GetNetworkTestResultResponse parseFrom(final CodedInputStream input) throws IOException {
		return (MGMTAPI$GetNetworkTestResultResponse)GeneratedMessageV3.parseWithIOException(PARSER, input);
	}

	public static MGMTAPI$GetNetworkTestResultResponse parseFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) throws IOException {
		return (MGMTAPI$GetNetworkTestResultResponse)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
	}

	public MGMTAPI$GetNetworkTestResultResponse$Builder newBuilderForType() {
		return newBuilder();
	}

	public static MGMTAPI$GetNetworkTestResultResponse$Builder newBuilder() {
		return DEFAULT_INSTANCE.toBuilder();
	}

	public static MGMTAPI$GetNetworkTestResultResponse$Builder newBuilder(final MGMTAPI$GetNetworkTestResultResponse prototype) {
		// Copies the prototype's fields onto a fresh builder; the prototype itself is not changed.
		return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
	}

	public MGMTAPI$GetNetworkTestResultResponse$Builder toBuilder() {
		// The default instance has nothing to copy, so mergeFrom is skipped for it.
		return this==DEFAULT_INSTANCE ? new MGMTAPI$GetNetworkTestResultResponse$Builder() : (new MGMTAPI$GetNetworkTestResultResponse$Builder()).mergeFrom(this);
	}

	protected MGMTAPI$GetNetworkTestResultResponse$Builder newBuilderForType(final GeneratedMessageV3.BuilderParent parent) {
		return new MGMTAPI$GetNetworkTestResultResponse$Builder(parent);
	}

	public static MGMTAPI$GetNetworkTestResultResponse getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public static Parser parser() {
		return PARSER;
	}

	public Parser getParserForType() {
		return PARSER;
	}

	public MGMTAPI$GetNetworkTestResultResponse getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

	
}
