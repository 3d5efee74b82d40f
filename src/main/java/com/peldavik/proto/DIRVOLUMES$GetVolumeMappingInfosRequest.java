/*
 * Holds one request message: a repeated UUID string list, an optional OBSOLETE_include_deleted
 * flag, an optional tenant_domain string and an optional include_mirrored flag. The stream
 * constructor reads them from protobuf wire format, and writeTo writes them back. Presence of the
 * three optional fields is kept as bits 0x1, 0x2 and 0x4 of bitField0_. writeTo,
 * getSerializedSize, equals and hashCode all check those bits, so an unset field is skipped rather
 * than treated as its default. Instances come from the builder returned by newBuilder or
 * toBuilder, or from PARSER, and the serialized size and hash code are cached once computed.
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
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet$Builder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Protobuf type {@code peldavik.dir.GetVolumeMappingInfosRequest} */
public final class DIRVOLUMES$GetVolumeMappingInfosRequest extends GeneratedMessageV3 implements
		DIRVOLUMES$GetVolumeMappingInfosRequestOrBuilder {
	private static final long serialVersionUID = 0L;

	// Use DIRVOLUMES$GetVolumeMappingInfosRequest.newBuilder() to construct.
	DIRVOLUMES$GetVolumeMappingInfosRequest(GeneratedMessageV3$Builder builder) {
		super(builder);
	}

	/**
	 * Sets the empty defaults that DEFAULT_INSTANCE, newInstance and the stream constructor start
	 * from, so any field absent from the input keeps these values; the UUID list starts as the
	 * shared empty list.
	 */
	private DIRVOLUMES$GetVolumeMappingInfosRequest() {
		uuid_ = LazyStringArrayList.EMPTY;
		tenantDomain_ = "";
	}

	@Override
	@SuppressWarnings({"unused"})
	protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter unused) {
		return new DIRVOLUMES$GetVolumeMappingInfosRequest();
	}

	@Override
	public final UnknownFieldSet getUnknownFields() {
		return this.unknownFields;
	}

	/**
	 * Reads tags until tag 0 (end of input) or until parseUnknownField returns false. Each tag is
	 * field number shifted left 3 bits, OR wire type: 10 = (1<<3)|2 is a length-delimited UUID, 16
	 * = (2<<3)|0 a varint bool, 26 = (3<<3)|2 the tenant bytes, 32 = (4<<3)|0 the include_mirrored
	 * bool.
	 */
	DIRVOLUMES$GetVolumeMappingInfosRequest(CodedInputStream input,
			ExtensionRegistryLite extensionRegistry) {
		this();
		// A null registry is rejected before any input is read.
		if (extensionRegistry == null) {
			throw new NullPointerException();
		}
		// Tracks whether uuid_ was replaced by a mutable list during parsing.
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
					case 10: {
						ByteString bs = input.readBytes();
						// The first UUID replaces the shared empty list with a new mutable one,
						// exactly once; every later UUID tag appends to that same list, so
						// repeated entries accumulate in input order.
						if ((mutable_bitField0_ & 0x00000001) == 0) {
							uuid_ = new LazyStringArrayList();
							mutable_bitField0_ |= 0x00000001;
						}
						uuid_.add(bs);
						break;
					}
					case 16: {
						// For optional fields a repeated tag overwrites the earlier value, so the
						// last occurrence wins; the presence bit is set either way.
						bitField0_ |= 0x00000001;
						oBSOLETEIncludeDeleted_ = input.readBool();
						break;
					}
					case 26: {
						ByteString bs = input.readBytes();
						bitField0_ |= 0x00000002;
						// The raw bytes are stored without decoding, so invalid UTF-8 does not
						// fail the parse; decoding happens in getTenantDomain.
						tenantDomain_ = bs;
						break;
					}
					case 32: {
						bitField0_ |= 0x00000004;
						includeMirrored_ = input.readBool();
						break;
					}
					default: {
						// Unrecognized tags are kept in unknownFields, so writeTo emits them again
						// and equals compares them.
						if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
							done = true;
						}
						break;
					}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			// Whether parsing fails or succeeds, the partly filled message is attached to the
			// thrown exception, and the finally block still seals it.
			throw e.setUnfinishedMessage(this);
		} catch (java.io.IOException e) {
			throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
		} finally {
			// Runs on success and on failure. Only a list created during parsing is wrapped as
			// unmodifiable; otherwise uuid_ is still the shared empty list.
			if ((mutable_bitField0_ & 0x00000001) != 0) {
				uuid_ = uuid_.getUnmodifiableView();
			}
			this.unknownFields = unknownFields.build();
			makeExtensionsImmutable();
		}
	}

	public static final Descriptors$Descriptor getDescriptor() {
		return DIRVOLUMES.internal_static_peldavik_dir_GetVolumeMappingInfosRequest_descriptor;
	}

	@Override
	protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
		return DIRVOLUMES.internal_static_peldavik_dir_GetVolumeMappingInfosRequest_fieldAccessorTable
				.ensureFieldAccessorsInitialized(DIRVOLUMES$GetVolumeMappingInfosRequest.class,
						DIRVOLUMES$GetVolumeMappingInfosRequest$Builder.class);
	}

	/**
	 * Presence bits for fields 2, 3 and 4, as 0x1, 0x2 and 0x4; the repeated UUID field has no bit
	 * and counts as present when non-empty.
	 */
	int bitField0_;
	public static final int UUID_FIELD_NUMBER = 1;
	/**
	 * Holds each UUID as either a String or the raw ByteString; getUuidList returns this list
	 * itself, not a copy.
	 */
	LazyStringList uuid_;

	/**
	 * <code>repeated string UUID = 1;</code>
	 */
	public ProtocolStringList getUuidList() {
		return uuid_;
	}

	/**
	 * <code>repeated string UUID = 1;</code>
	 */
	public int getUuidCount() {
		return uuid_.size();
	}

	/**
	 * <code>repeated string UUID = 1;</code>
	 */
	public String getUuid(int index) {
		// Converts the entry to a String if it is held as bytes; an index outside 0 to
		// getUuidCount()-1 throws from the list.
		return uuid_.get(index);
	}

	/**
	 * <code>repeated string UUID = 1;</code>
	 */
	public ByteString getUuidBytes(int index) {
		return uuid_.getByteString(index);
	}

	public static final int OBSOLETE_INCLUDE_DELETED_FIELD_NUMBER = 2;
	boolean oBSOLETEIncludeDeleted_;

	/**
	 * <code>optional bool OBSOLETE_include_deleted = 2;</code>
	 */
	public boolean hasOBSOLETEIncludeDeleted() {
		return ((bitField0_ & 0x00000001) != 0);
	}

	/**
	 * <code>optional bool OBSOLETE_include_deleted = 2;</code>
	 */
	public boolean getOBSOLETEIncludeDeleted() {
		// Returns false both when unset and when set to false; only hasOBSOLETEIncludeDeleted
		// tells them apart.
		return oBSOLETEIncludeDeleted_;
	}

	public static final int TENANT_DOMAIN_FIELD_NUMBER = 3;
	/**
	 * Holds either a String or a ByteString, switched lazily by the two getters; volatile so the
	 * swapped reference is seen whole by other threads.
	 */
	volatile Object tenantDomain_;

	/**
	 * <code>optional string tenant_domain = 3;</code>
	 */
	public boolean hasTenantDomain() {
		return ((bitField0_ & 0x00000002) != 0);
	}

	/**
	 * <code>optional string tenant_domain = 3;</code>
	 */
	public String getTenantDomain() {
		// Caches the decoded String only when the bytes are valid UTF-8. For invalid bytes the
		// bytes stay in place, so each call decodes again and writeTo still emits the original
		// bytes unchanged.
		Object ref = tenantDomain_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs =
					(ByteString) ref;
			String s = bs.toStringUtf8();
			if (bs.isValidUtf8()) {
				tenantDomain_ = s;
			}
			return s;
		}
	}

	/**
	 * <code>optional string tenant_domain = 3;</code>
	 */
	public ByteString getTenantDomainBytes() {
		// The reverse of getTenantDomain: encodes once and caches the ByteString in place of the
		// String.
		Object ref = tenantDomain_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			tenantDomain_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int INCLUDE_MIRRORED_FIELD_NUMBER = 4;
	boolean includeMirrored_;

	/**
	 * <code>optional bool include_mirrored = 4;</code>
	 */
	public boolean hasIncludeMirrored() {
		return ((bitField0_ & 0x00000004) != 0);
	}

	/**
	 * <code>optional bool include_mirrored = 4;</code>
	 */
	public boolean getIncludeMirrored() {
		return includeMirrored_;
	}

	/**
	 * Caches the check as -1 not computed, 0 false, 1 true; this message imposes no conditions, so
	 * the first call stores 1.
	 */
	private byte memoizedIsInitialized = -1;

	public final boolean isInitialized() {
		byte isInitialized = memoizedIsInitialized;
		if (isInitialized == 1) {
			return true;
		}
		if (isInitialized == 0) {
			return false;
		}

		memoizedIsInitialized = 1;
		return true;
	}

	/**
	 * Writes UUIDs, then fields 2, 3 and 4 if their bits are set, then unknown fields. getRaw
	 * passes whichever form is held, so no String/bytes conversion is forced.
	 */
	public void writeTo(CodedOutputStream output)
			throws java.io.IOException {
		for (int i = 0; i < uuid_.size(); i++) {
			GeneratedMessageV3.writeString(output, 1, uuid_.getRaw(i));
		}
		if ((bitField0_ & 0x00000001) != 0) {
			output.writeBool(2, oBSOLETEIncludeDeleted_);
		}
		if ((bitField0_ & 0x00000002) != 0) {
			GeneratedMessageV3.writeString(output, 3, tenantDomain_);
		}
		if ((bitField0_ & 0x00000004) != 0) {
			output.writeBool(4, includeMirrored_);
		}
		unknownFields.writeTo(output);
	}

	/**
	 * Computed once and cached in memoizedSize. Example: a single 36-character UUID costs 1 tag
	 * byte + 1 length byte + 36 = 38; each present bool costs 2 (tag + value).
	 */
	public int getSerializedSize() {
		int size = memoizedSize;
		if (size != -1) {
			return size;
		}

		size = 0;
		{
			int dataSize = 0;
			for (int i = 0; i < uuid_.size(); i++) {
				dataSize += computeStringSizeNoTag(uuid_.getRaw(i));
			}
			size += dataSize;
			// Field 1 with wire type 2 gives tag 10, which fits in one varint byte, hence one byte
			// per element.
			size += 1 * getUuidList().size();
		}
		if ((bitField0_ & 0x00000001) != 0) {
			size += CodedOutputStream.computeBoolSize(2, oBSOLETEIncludeDeleted_);
		}
		if ((bitField0_ & 0x00000002) != 0) {
			size += GeneratedMessageV3.computeStringSize(3, tenantDomain_);
		}
		if ((bitField0_ & 0x00000004) != 0) {
			size += CodedOutputStream.computeBoolSize(4, includeMirrored_);
		}
		size += unknownFields.getSerializedSize();
		memoizedSize = size;
		return size;
	}

	/**
	 * Optional fields are compared only when both sides have them set, so unset and explicitly
	 * false are unequal. A non-instance argument goes to super.equals.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof DIRVOLUMES$GetVolumeMappingInfosRequest)) {
			return super.equals(obj);
		}
		DIRVOLUMES$GetVolumeMappingInfosRequest other = (DIRVOLUMES$GetVolumeMappingInfosRequest) obj;

		if (!getUuidList().equals(other.getUuidList())) {
			return false;
		}
		if (hasOBSOLETEIncludeDeleted() != other.hasOBSOLETEIncludeDeleted()) {
			return false;
		}
		if (hasOBSOLETEIncludeDeleted()) {
			if (getOBSOLETEIncludeDeleted()
					!= other.getOBSOLETEIncludeDeleted()) {
				return false;
			}
		}
		if (hasTenantDomain() != other.hasTenantDomain()) {
			return false;
		}
		if (hasTenantDomain()) {
			if (!getTenantDomain()
					.equals(other.getTenantDomain())) {
				return false;
			}
		}
		if (hasIncludeMirrored() != other.hasIncludeMirrored()) {
			return false;
		}
		if (hasIncludeMirrored()) {
			if (getIncludeMirrored()
					!= other.getIncludeMirrored()) {
				return false;
			}
		}
		if (!unknownFields.equals(other.unknownFields)) {
			return false;
		}
		return true;
	}

	/**
	 * Zero means not yet computed, so a hash that happens to come out as 0 is recomputed on every
	 * call.
	 */
	@Override
	public int hashCode() {
		if (memoizedHashCode != 0) {
			return memoizedHashCode;
		}
		// Mixes in the descriptor, then each present field's number and value, so messages that
		// equals treats as equal hash alike.
		int hash = 19;
		hash = 41 * hash + getDescriptor().hashCode();
		if (getUuidCount() > 0) {
			hash = (37 * hash) + UUID_FIELD_NUMBER;
			hash = (53 * hash) + getUuidList().hashCode();
		}
		if (hasOBSOLETEIncludeDeleted()) {
			hash = (37 * hash) + OBSOLETE_INCLUDE_DELETED_FIELD_NUMBER;
			hash = (53 * hash) + Internal.hashBoolean(
					getOBSOLETEIncludeDeleted());
		}
		if (hasTenantDomain()) {
			hash = (37 * hash) + TENANT_DOMAIN_FIELD_NUMBER;
			hash = (53 * hash) + getTenantDomain().hashCode();
		}
		if (hasIncludeMirrored()) {
			hash = (37 * hash) + INCLUDE_MIRRORED_FIELD_NUMBER;
			hash = (53 * hash) + Internal.hashBoolean(
					getIncludeMirrored());
		}
		hash = (29 * hash) + unknownFields.hashCode();
		memoizedHashCode = hash;
		return hash;
	}

	/**
	 * Each parseFrom overload hands its input to PARSER. The stream overloads go through
	 * parseWithIOException and declare IOException; parseDelimitedFrom first reads a varint length
	 * prefix.
	 */
	public static DIRVOLUMES$GetVolumeMappingInfosRequest parseFrom(
			ByteBuffer data)
			throws InvalidProtocolBufferException {
		return (DIRVOLUMES$GetVolumeMappingInfosRequest) PARSER.parseFrom(data);
	}

	public static DIRVOLUMES$GetVolumeMappingInfosRequest parseFrom(
			ByteBuffer data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return (DIRVOLUMES$GetVolumeMappingInfosRequest) PARSER.parseFrom(data, extensionRegistry);
	}

	public static DIRVOLUMES$GetVolumeMappingInfosRequest parseFrom(
			ByteString data)
			throws InvalidProtocolBufferException {
		return (DIRVOLUMES$GetVolumeMappingInfosRequest) PARSER.parseFrom(data);
	}

	public static DIRVOLUMES$GetVolumeMappingInfosRequest parseFrom(
			ByteString data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return (DIRVOLUMES$GetVolumeMappingInfosRequest) PARSER.parseFrom(data, extensionRegistry);
	}

	public static DIRVOLUMES$GetVolumeMappingInfosRequest parseFrom(byte[] data)
			throws InvalidProtocolBufferException {
		return (DIRVOLUMES$GetVolumeMappingInfosRequest) PARSER.parseFrom(data);
	}

	public static DIRVOLUMES$GetVolumeMappingInfosRequest parseFrom(
			byte[] data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return (DIRVOLUMES$GetVolumeMappingInfosRequest) PARSER.parseFrom(data, extensionRegistry);
	}

	public static DIRVOLUMES$GetVolumeMappingInfosRequest parseFrom(InputStream input)
			throws java.io.IOException {
		return (DIRVOLUMES$GetVolumeMappingInfosRequest) GeneratedMessageV3.parseWithIOException(PARSER, input);
	}

	public static DIRVOLUMES$GetVolumeMappingInfosRequest parseFrom(
			InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws java.io.IOException {
		return (DIRVOLUMES$GetVolumeMappingInfosRequest) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
	}

	public static DIRVOLUMES$GetVolumeMappingInfosRequest parseDelimitedFrom(InputStream input)
			throws java.io.IOException {
		return (DIRVOLUMES$GetVolumeMappingInfosRequest) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
	}

	public static DIRVOLUMES$GetVolumeMappingInfosRequest parseDelimitedFrom(
			InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws java.io.IOException {
		return (DIRVOLUMES$GetVolumeMappingInfosRequest) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
	}

	public static DIRVOLUMES$GetVolumeMappingInfosRequest parseFrom(CodedInputStream input)
			throws java.io.IOException {
		return (DIRVOLUMES$GetVolumeMappingInfosRequest) GeneratedMessageV3.parseWithIOException(PARSER, input);
	}

	public static DIRVOLUMES$GetVolumeMappingInfosRequest parseFrom(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws java.io.IOException {
		return (DIRVOLUMES$GetVolumeMappingInfosRequest) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
	}

	@Override
	public DIRVOLUMES$GetVolumeMappingInfosRequest$Builder newBuilderForType() {
		return newBuilder();
	}

	/**
	 * DEFAULT_INSTANCE.toBuilder() takes the empty-builder branch, so no merge is done.
	 */
	public static DIRVOLUMES$GetVolumeMappingInfosRequest$Builder newBuilder() {
		return DEFAULT_INSTANCE.toBuilder();
	}

	public static DIRVOLUMES$GetVolumeMappingInfosRequest$Builder newBuilder(
			DIRVOLUMES$GetVolumeMappingInfosRequest prototype) {
		return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
	}

	@Override
	public DIRVOLUMES$GetVolumeMappingInfosRequest$Builder toBuilder() {
		// Merging the default instance would add nothing, so it gets a fresh builder; any other
		// message is copied into the new builder.
		return this == DEFAULT_INSTANCE
				? new DIRVOLUMES$GetVolumeMappingInfosRequest$Builder()
				: new DIRVOLUMES$GetVolumeMappingInfosRequest$Builder().mergeFrom(this);
	}

	@Override
	protected DIRVOLUMES$GetVolumeMappingInfosRequest$Builder newBuilderForType(
			GeneratedMessageV3$BuilderParent parent) {
		DIRVOLUMES$GetVolumeMappingInfosRequest$Builder builder =
				new DIRVOLUMES$GetVolumeMappingInfosRequest$Builder(parent);
		return builder;
	}

	/**
	 * Shared empty message behind getDefaultInstance, newBuilder and getDefaultInstanceForType.
	 */
	private static final DIRVOLUMES$GetVolumeMappingInfosRequest DEFAULT_INSTANCE;

	static {
		DEFAULT_INSTANCE = new DIRVOLUMES$GetVolumeMappingInfosRequest();
	}

	public static DIRVOLUMES$GetVolumeMappingInfosRequest getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * One shared parser, returned by parser() and getParserForType and used by every parseFrom
	 * overload.
	 */
	public static final Parser PARSER = new fZ();

	public static Parser parser() {
		return PARSER;
	}

	@Override
	public Parser getParserForType() {
		return PARSER;
	}

	@Override
	public DIRVOLUMES$GetVolumeMappingInfosRequest getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

}
