/*
 * Holds a protobuf request with an optional query string (field 1), two repeated string lists for
 * select properties (field 2) and group-by properties (field 4), and an optional iterate-all flag
 * (field 3). Instances come either from the parsing constructor, which reads wire tags until input
 * ends, or from the builder. Presence of the query and the flag is tracked in bitField0_, and
 * writeTo, getSerializedSize, equals and hashCode all consult it, so an unset field is neither
 * written nor compared. String values are held as either a String or a ByteString and converted
 * lazily on access. The serialized size and the hash are cached after their first computation.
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

public final class MGMTAPI$QueryFilesRequest extends GeneratedMessageV3 implements MGMTAPI$QueryFilesRequestOrBuilder {
	private static final long serialVersionUID = 0L;

	MGMTAPI$QueryFilesRequest(GeneratedMessageV3$Builder<? extends Object> builder) {
		super(builder);
	}

	/**
	 * Starts the query as an empty string and both lists as the shared empty list, so getters on a
	 * fresh instance never see null; iterateAll_ keeps Java's default of false.
	 */
	private MGMTAPI$QueryFilesRequest() {
		this.query_ = "";
		this.selectProperty_ = LazyStringArrayList.EMPTY;
		this.groupByProperty_ = LazyStringArrayList.EMPTY;
	}

	protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter p0) {
		return new MGMTAPI$QueryFilesRequest();
	}

	public final UnknownFieldSet getUnknownFields() {
		return this.unknownFields;
	}

	/**
	 * mutable_bitField0_ is local to this parse and records which repeated lists have already been
	 * swapped for a private mutable list; it is separate from bitField0_, which records field
	 * presence.
	 */
	MGMTAPI$QueryFilesRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		this();
		// A null registry is rejected before any input is read.
		if (extensionRegistry == null) {
			throw new NullPointerException();
		}
		int mutable_bitField0_ = 0;

		UnknownFieldSet$Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
		try {
			boolean isDone = false;
			while (isDone == false) {
				// A tag is the field number shifted left by three, ORed with the wire type: 10 is
				// field 1 length-delimited (1<<3|2), 18 is field 2, 24 is field 3 as a varint
				// (3<<3|0), and 34 is field 4; 0 means end of input.
				int tag = input.readTag();
				ByteString bb;
				switch (tag) {
				case 0:
					isDone = true;
					break;
				default:
					// Unrecognized tags are kept in unknownFieldsBuilder so writeTo emits them
					// again; a false return, such as for an end-group tag, ends the loop.
					if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
						isDone = true;
					}
					break;
				case 10:
					// The raw bytes are stored without UTF-8 validation and decoded later by
					// getQuery; if field 1 appears more than once, the last value wins.
					bb = input.readBytes();
					this.bitField0_ |= 0x1;
					this.query_ = bb;
					break;
				case 18:
					bb = input.readBytes();
					// The first occurrence replaces the shared empty list with a new list, and
					// each later occurrence appends, so entries keep wire order and duplicates are
					// kept.
					if ((mutable_bitField0_ & 0x2) == 0) {
						this.selectProperty_ = new LazyStringArrayList();
						mutable_bitField0_ |= 2;
					}
					this.selectProperty_.add(bb);
					break;
				case 24:
					this.bitField0_ |= 2;
					this.iterateAll_ = input.readBool();
					break;
				case 34:
					bb = input.readBytes();
					if ((mutable_bitField0_ & 0x4) == 0) {
						this.groupByProperty_ = new LazyStringArrayList();
						mutable_bitField0_ |= 4;
					}
					this.groupByProperty_.add(bb);
				}

			}

		} catch (InvalidProtocolBufferException e) {
			// The partly filled message is attached to the exception, so a caller can see what was
			// read before the malformed data.
			throw e.setUnfinishedMessage(this);
		} catch (IOException e) {
			throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
		} finally {
			// Runs on success and failure alike. Only lists created during this parse are wrapped
			// as unmodifiable views, so the finished message cannot be changed through its list
			// getters.
			if ((mutable_bitField0_ & 0x2) != 0) {
				this.selectProperty_ = this.selectProperty_.getUnmodifiableView();
			}
			if ((mutable_bitField0_ & 0x4) != 0) {
				this.groupByProperty_ = this.groupByProperty_.getUnmodifiableView();
			}

			this.unknownFields = unknownFieldsBuilder.build();
			makeExtensionsImmutable();
		}
	}

	public static final Descriptors$Descriptor getDescriptor() {
		return MGMTAPI.internal_static_peldavik_json_QueryFilesRequest_descriptor;
	}

	protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
		return MGMTAPI.internal_static_peldavik_json_QueryFilesRequest_fieldAccessorTable
				.ensureFieldAccessorsInitialized(MGMTAPI$QueryFilesRequest.class, MGMTAPI$QueryFilesRequest$Builder.class);
	}

	/**
	 * Bit 0x1 marks the query as present and bit 0x2 marks iterateAll as present; the lists have
	 * no presence bit, so an empty list counts as absent.
	 */
	int bitField0_;
	public static final int QUERY_FIELD_NUMBER = 1;
	volatile Object query_;

	public boolean hasQuery() {
		return (this.bitField0_ & 0x1) != 0;
	}

	/**
	 * A ByteString is decoded as UTF-8, but the String replaces it only when the bytes are valid
	 * UTF-8. Invalid bytes are therefore decoded again on each call, and getQueryBytes still
	 * returns the original bytes. The field is volatile so the swapped value is visible to other
	 * threads.
	 */
	public String getQuery() {
		Object ref = this.query_;
		if (ref instanceof String) {
			return (String) ref;
		}
		ByteString bs = (ByteString) ref;
		String s = bs.toStringUtf8();
		if (bs.isValidUtf8()) {
			this.query_ = s;
		}
		return s;
	}

	/**
	 * Encodes a String once and caches the ByteString in its place; a later getQuery call converts
	 * it back.
	 */
	public ByteString getQueryBytes() {
		Object ref = this.query_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			this.query_ = b;
			return b;
		}
		return (ByteString) ref;
	}

	public static final int SELECT_PROPERTY_FIELD_NUMBER = 2;
	LazyStringList selectProperty_;

	/**
	 * Returns the internal list itself: after parsing it is an unmodifiable view or the shared
	 * empty list.
	 */
	public ProtocolStringList getSelectPropertyList() {
		return this.selectProperty_;
	}

	public int getSelectPropertyCount() {
		return this.selectProperty_.size();
	}

	public String getSelectProperty(int index) {
		return (String) this.selectProperty_.get(index);
	}

	public ByteString getSelectPropertyBytes(int index) {
		return this.selectProperty_.getByteString(index);
	}

	public static final int GROUP_BY_PROPERTY_FIELD_NUMBER = 4;
	LazyStringList groupByProperty_;

	public ProtocolStringList getGroupByPropertyList() {
		return this.groupByProperty_;
	}

	public int getGroupByPropertyCount() {
		return this.groupByProperty_.size();
	}

	public String getGroupByProperty(int index) {
		return (String) this.groupByProperty_.get(index);
	}

	public ByteString getGroupByPropertyBytes(int index) {
		return this.groupByProperty_.getByteString(index);
	}

	public static final int ITERATE_ALL_FIELD_NUMBER = 3;
	boolean iterateAll_;

	public boolean hasIterateAll() {
		return (this.bitField0_ & 0x2) != 0;
	}

	public boolean getIterateAll() {
		return this.iterateAll_;
	}

	/**
	 * -1 means not yet computed, 1 means true and 0 means false; with no required fields, the
	 * first call stores 1.
	 */
	private byte memoizedIsInitialized = -1;

	public final boolean isInitialized() {
		byte isInitialized = this.memoizedIsInitialized;
		if (isInitialized == 1) {
			return true;
		}
		if (isInitialized == 0) {
			return false;
		}

		this.memoizedIsInitialized = 1;
		return true;
	}

	/**
	 * Fields are written in number order, then the unknown fields. Fields 1 and 3 are written
	 * whenever their presence bit is set, even if they hold the default value, and each list
	 * element becomes its own tagged entry.
	 */
	public void writeTo(CodedOutputStream output) throws IOException {
		if ((this.bitField0_ & 0x1) != 0) {
			GeneratedMessageV3.writeString(output, 1, this.query_);
		}
		for (int i = 0; i < this.selectProperty_.size(); i++) {
			GeneratedMessageV3.writeString(output, 2, this.selectProperty_.getRaw(i));
		}
		if ((this.bitField0_ & 0x2) != 0) {
			output.writeBool(3, this.iterateAll_);
		}
		for (int i = 0; i < this.groupByProperty_.size(); i++) {
			GeneratedMessageV3.writeString(output, 4, this.groupByProperty_.getRaw(i));
		}
		this.unknownFields.writeTo(output);
	}

	/**
	 * -1 in memoizedSize means the size is not yet computed. Each list element costs its
	 * length-prefixed byte count plus one tag byte, because tags 18 and 34 fit in one byte. For
	 * select properties ["ab","c"]: (1+2)+(1+1)=5, plus 2 tag bytes, gives 7.
	 */
	public int getSerializedSize() {
		int size = this.memoizedSize;
		if (size != -1) {
			return size;
		}

		size = 0;
		if ((this.bitField0_ & 0x1) != 0) {
			size += GeneratedMessageV3.computeStringSize(1, this.query_);
		}

		int dataSize = 0;
		for (int i = 0; i < this.selectProperty_.size(); i++) {
			dataSize += computeStringSizeNoTag(this.selectProperty_.getRaw(i));
		}
		size += dataSize;
		size += 1 * getSelectPropertyList().size();

		if ((this.bitField0_ & 0x2) != 0) {
			// A present bool costs two bytes: one for the tag and one for the value.
			size += CodedOutputStream.computeBoolSize(3, this.iterateAll_);
		}

		dataSize = 0;
		for (int j = 0; j < this.groupByProperty_.size(); j++) {
			dataSize += computeStringSizeNoTag(this.groupByProperty_.getRaw(j));
		}
		size += dataSize;
		size += 1 * getGroupByPropertyList().size();

		size += this.unknownFields.getSerializedSize();
		this.memoizedSize = size;
		return size;
	}

	/**
	 * Other message types are handed to the superclass. The query and the flag are compared only
	 * when both sides have them set; the lists are compared element by element, and unknown fields
	 * must match too.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof MGMTAPI$QueryFilesRequest)) {
			return super.equals(obj);
		}
		MGMTAPI$QueryFilesRequest other = (MGMTAPI$QueryFilesRequest) obj;

		if (hasQuery() != other.hasQuery()) {
			return false;
		}
		if (hasQuery()) {
			if (!getQuery().equals(other.getQuery())) {
				return false;
			}
		}
		if (!getSelectPropertyList().equals(other.getSelectPropertyList())) {
			return false;
		}
		if (!getGroupByPropertyList().equals(other.getGroupByPropertyList())) {
			return false;
		}
		if (hasIterateAll() != other.hasIterateAll()) {
			return false;
		}
		if (hasIterateAll()) {
			if (getIterateAll() != other.getIterateAll()) {
				return false;
			}
		}
		if (!this.unknownFields.equals(other.unknownFields)) {
			return false;
		}
		return true;
	}

	/**
	 * Zero means not yet computed, so a hash that happens to be 0 is recomputed on each call. Each
	 * present field mixes in its field number and then its value, and empty lists are skipped,
	 * which matches equals treating them as absent.
	 */
	public int hashCode() {
		if (this.memoizedHashCode != 0) {
			return this.memoizedHashCode;
		}
		int hash = 19;
		hash = 41 * hash + getDescriptor().hashCode();
		if (hasQuery()) {
			hash = 37 * hash + 1;
			hash = 53 * hash + getQuery().hashCode();
		}
		if (getSelectPropertyCount() > 0) {
			hash = 37 * hash + 2;
			hash = 53 * hash + getSelectPropertyList().hashCode();
		}
		if (getGroupByPropertyCount() > 0) {
			hash = 37 * hash + 4;
			hash = 53 * hash + getGroupByPropertyList().hashCode();
		}
		if (hasIterateAll()) {
			hash = 37 * hash + 3;
			hash = 53 * hash + Internal.hashBoolean(getIterateAll());
		}
		hash = 29 * hash + this.unknownFields.hashCode();
		this.memoizedHashCode = hash;
		return hash;
	}

	public static MGMTAPI$QueryFilesRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
		return (MGMTAPI$QueryFilesRequest) PARSER.parseFrom(data);
	}

	public static MGMTAPI$QueryFilesRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return (MGMTAPI$QueryFilesRequest) PARSER.parseFrom(data, extensionRegistry);
	}

	public static MGMTAPI$QueryFilesRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
		return (MGMTAPI$QueryFilesRequest) PARSER.parseFrom(data);
	}

	public static MGMTAPI$QueryFilesRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return (MGMTAPI$QueryFilesRequest) PARSER.parseFrom(data, extensionRegistry);
	}

	public static MGMTAPI$QueryFilesRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
		return (MGMTAPI$QueryFilesRequest) PARSER.parseFrom(data);
	}

	public static MGMTAPI$QueryFilesRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return (MGMTAPI$QueryFilesRequest) PARSER.parseFrom(data, extensionRegistry);
	}

	public static MGMTAPI$QueryFilesRequest parseFrom(InputStream input) throws IOException {
		return (MGMTAPI$QueryFilesRequest) GeneratedMessageV3.parseWithIOException(PARSER, input);
	}

	public static MGMTAPI$QueryFilesRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return (MGMTAPI$QueryFilesRequest) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
	}

	/**
	 * Reads a varint length prefix and then that many bytes, so several messages can follow one
	 * another on one stream.
	 */
	public static MGMTAPI$QueryFilesRequest parseDelimitedFrom(InputStream input) throws IOException {
		return (MGMTAPI$QueryFilesRequest) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
	}

	public static MGMTAPI$QueryFilesRequest parseDelimitedFrom(InputStream input,
			ExtensionRegistryLite extensionRegistry) throws IOException {
		return (MGMTAPI$QueryFilesRequest) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input,
				extensionRegistry);
	}

	public static MGMTAPI$QueryFilesRequest parseFrom(CodedInputStream input) throws IOException {
		return (MGMTAPI$QueryFilesRequest) GeneratedMessageV3.parseWithIOException(PARSER, input);
	}

	public static MGMTAPI$QueryFilesRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return (MGMTAPI$QueryFilesRequest) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
	}

	public MGMTAPI$QueryFilesRequest$Builder newBuilderForType() {
		return newBuilder();
	}

	/**
	 * Starts from the default instance, so the builder is blank.
	 */
	public static MGMTAPI$QueryFilesRequest$Builder newBuilder() {
		return DEFAULT_INSTANCE.toBuilder();
	}

	/**
	 * Copies the prototype's set fields and lists into a new blank builder.
	 */
	public static MGMTAPI$QueryFilesRequest$Builder newBuilder(MGMTAPI$QueryFilesRequest prototype) {
		return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
	}

	/**
	 * The default instance has nothing to copy, so the merge is skipped for it.
	 */
	public MGMTAPI$QueryFilesRequest$Builder toBuilder() {
		return this == DEFAULT_INSTANCE ? new MGMTAPI$QueryFilesRequest$Builder()
				: new MGMTAPI$QueryFilesRequest$Builder().mergeFrom(this);
	}

	protected MGMTAPI$QueryFilesRequest$Builder newBuilderForType(GeneratedMessageV3$BuilderParent parent) {
		MGMTAPI$QueryFilesRequest$Builder builder = new MGMTAPI$QueryFilesRequest$Builder(parent);
		return builder;
	}

	static {
		// Built with the private constructor, so every field is unset or empty; newBuilder and
		// getDefaultInstance both rely on it.
		DEFAULT_INSTANCE = new MGMTAPI$QueryFilesRequest();

		PARSER = new va();
	}

	public static MGMTAPI$QueryFilesRequest getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public static Parser parser() {
		return PARSER;
	}

	public Parser getParserForType() {
		return PARSER;
	}

	public MGMTAPI$QueryFilesRequest getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

	private static final MGMTAPI$QueryFilesRequest DEFAULT_INSTANCE;
	public static final Parser PARSER;
}
