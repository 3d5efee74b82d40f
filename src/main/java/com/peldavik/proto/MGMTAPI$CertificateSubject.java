/*
 * An immutable protobuf message holding two repeated fields: host strings under field number 2 and
 * nested DelegationSubject messages under field number 3. PARSER hands bytes to the stream
 * constructor, which reads tags until the input ends, fills the lists and freezes them. writeTo
 * and getSerializedSize walk the same lists in the same field order. Size and hash are cached in
 * inherited fields after the first call. Builders start from the shared empty DEFAULT_INSTANCE,
 * and toBuilder copies this message's contents into a new builder.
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

/**
 * Protobuf type {@code peldavik.json.CertificateSubject}
 */
public final class MGMTAPI$CertificateSubject extends GeneratedMessageV3 implements MGMTAPI$CertificateSubjectOrBuilder {

	private static final long serialVersionUID = 0L;

	private byte memoizedIsInitialized;

	MGMTAPI$CertificateSubject(GeneratedMessageV3.Builder<?> builder) {
		super(builder);
		// -1 means "not yet checked"; isInitialized replaces it with 1 on first call.
		this.memoizedIsInitialized = -1;
	}

	private MGMTAPI$CertificateSubject() {
		this.memoizedIsInitialized = -1;
		// Both lists start as shared immutable empties, so getters never return null and a message
		// with no entries allocates nothing.
		this.restrictToHosts_ = LazyStringArrayList.EMPTY;
		this.restrictToSubjects_ = Collections.<MGMTAPI$DelegationSubject>emptyList();
	}

	protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
		return new MGMTAPI$CertificateSubject();
	}

	public final UnknownFieldSet getUnknownFields() {
		return this.unknownFields;
	}

	MGMTAPI$CertificateSubject(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		this();
		// The registry is rejected up front, before any bytes are consumed.
		if (extensionRegistry == null) {
			throw new NullPointerException();
		}
		// Bit 0x1: restrictToHosts_ replaced by a mutable list, bit 0x2: restrictToSubjects_ likewise.
		int mutable_bitField0_ = 0;
		// Unrecognised fields are collected here so writeTo can emit them again and a round trip
		// keeps them.
		UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
		try {
			boolean done = false;
			while (!done) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					done = true;
					break;
				// Tag 18 is field 2 with wire type 2 (length-delimited), i.e. (2 << 3) | 2; the
				// raw bytes are stored and decoded to a String only when read.
				case 18:
					ByteString bs = input.readBytes();
					// The first occurrence swaps the shared empty list for a fresh mutable one;
					// later occurrences just append, so repeated entries keep wire order and
					// duplicates.
					if ((mutable_bitField0_ & 0x1) == 0) {
						this.restrictToHosts_ = new LazyStringArrayList();
						mutable_bitField0_ |= 0x1;
					}
					this.restrictToHosts_.add(bs);
					break;
				// Tag 26 is field 3, length-delimited, (3 << 3) | 2; each occurrence parses one
				// nested message with the same registry.
				case 26:
					if ((mutable_bitField0_ & 0x2) == 0) {
						this.restrictToSubjects_ = new ArrayList<MGMTAPI$DelegationSubject>();
						mutable_bitField0_ |= 0x2;
					}
					this.restrictToSubjects_.add((MGMTAPI$DelegationSubject) input.readMessage(MGMTAPI$DelegationSubject.PARSER, extensionRegistry));
					break;
				default:
					// parseUnknownField returns false on an end-group tag, which ends this message
					// just as tag 0 (end of input) does.
					if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
						done = true;
					}
					break;
				}
			}
		} catch (InvalidProtocolBufferException e) {
			// The partly filled message is attached to the exception so callers can inspect what
			// was read before the failure.
			throw e.setUnfinishedMessage(this);
		} catch (IOException e) {
			throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
		} finally {
			// This runs on success and on failure alike, so even a partial message exposes only
			// read-only lists; lists never replaced are already immutable empties.
			if ((mutable_bitField0_ & 0x1) == 1) {
				this.restrictToHosts_ = this.restrictToHosts_.getUnmodifiableView();
			}
			if ((mutable_bitField0_ & 0x2) == 2) {
				this.restrictToSubjects_ = Collections.unmodifiableList(this.restrictToSubjects_);
			}
			this.unknownFields = unknownFields.build();
			makeExtensionsImmutable();
		}
	}

	public static final Descriptors.Descriptor getDescriptor() {
		return MGMTAPI.internal_static_peldavik_json_CertificateSubject_descriptor;
	}

	protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
		return MGMTAPI.internal_static_peldavik_json_CertificateSubject_fieldAccessorTable.ensureFieldAccessorsInitialized(
				MGMTAPI$CertificateSubject.class, MGMTAPI$CertificateSubject$Builder.class);
	}

	public static final int RESTRICT_TO_HOSTS_FIELD_NUMBER = 2;

	/**
	 * Elements may be held as String or as ByteString; getRestrictToHosts returns decoded text
	 * while getRestrictToHostsBytes returns the stored bytes.
	 */
	LazyStringList restrictToHosts_;

	public ProtocolStringList getRestrictToHostsList() {
		return this.restrictToHosts_;
	}

	public int getRestrictToHostsCount() {
		return this.restrictToHosts_.size();
	}

	public String getRestrictToHosts(int index) {
		return this.restrictToHosts_.get(index);
	}

	public ByteString getRestrictToHostsBytes(int index) {
		return this.restrictToHosts_.getByteString(index);
	}

	public static final int RESTRICT_TO_SUBJECTS_FIELD_NUMBER = 3;

	List<MGMTAPI$DelegationSubject> restrictToSubjects_;

	public List<MGMTAPI$DelegationSubject> getRestrictToSubjectsList() {
		return this.restrictToSubjects_;
	}

	/**
	 * The same list is returned under a wider element type; no copy is made.
	 */
	public List<? extends MGMTAPI$DelegationSubjectOrBuilder> getRestrictToSubjectsOrBuilderList() {
		return this.restrictToSubjects_;
	}

	public int getRestrictToSubjectsCount() {
		return this.restrictToSubjects_.size();
	}

	public MGMTAPI$DelegationSubject getRestrictToSubjects(int index) {
		return this.restrictToSubjects_.get(index);
	}

	public MGMTAPI$DelegationSubjectOrBuilder getRestrictToSubjectsOrBuilder(int index) {
		return this.restrictToSubjects_.get(index);
	}

	/**
	 * The message has no required fields, so the check always ends in true and the result is
	 * cached; the 0 branch is never reached by this class's own code.
	 */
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

	public void writeTo(CodedOutputStream output) throws IOException {
		for (int i = 0; i < this.restrictToHosts_.size(); i++) {
			// getRaw passes whichever form is stored, so writing does not force a String-to-bytes
			// conversion beyond what writeString needs.
			GeneratedMessageV3.writeString(output, 2, this.restrictToHosts_.getRaw(i));
		}
		for (int i = 0; i < this.restrictToSubjects_.size(); i++) {
			output.writeMessage(3, (MessageLite) this.restrictToSubjects_.get(i));
		}
		this.unknownFields.writeTo(output);
	}

	public int getSerializedSize() {
		// -1 marks an uncomputed size; the message is immutable, so a cached value stays valid.
		int size = this.memoizedSize;
		if (size != -1) {
			return size;
		}
		size = 0;
		int dataSize = 0;
		for (int i = 0; i < this.restrictToHosts_.size(); i++) {
			dataSize += computeStringSizeNoTag(this.restrictToHosts_.getRaw(i));
		}
		size += dataSize;
		// Tag 18 fits in one varint byte, so each host adds exactly one tag byte on top of its
		// length prefix and data. Example: hosts "a" and "bc" give (1+1) + (1+2) = 5 data bytes
		// plus 2 tag bytes, 7 in all.
		size += 1 * getRestrictToHostsList().size();
		for (int i = 0; i < this.restrictToSubjects_.size(); i++) {
			// computeMessageSize already includes the tag, the length prefix and the nested
			// message's own size.
			size += CodedOutputStream.computeMessageSize(3, (MessageLite) this.restrictToSubjects_.get(i));
		}
		size += this.unknownFields.getSerializedSize();
		this.memoizedSize = size;
		return size;
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof MGMTAPI$CertificateSubject)) {
			// Objects of another class are compared by the superclass instead of being rejected
			// outright.
			return super.equals(obj);
		}
		MGMTAPI$CertificateSubject other = (MGMTAPI$CertificateSubject) obj;
		boolean result = true;
		result = (result && getRestrictToHostsList().equals(other.getRestrictToHostsList()));
		result = (result && getRestrictToSubjectsList().equals(other.getRestrictToSubjectsList()));
		result = (result && this.unknownFields.equals(other.unknownFields));
		return result;
	}

	public int hashCode() {
		// Zero marks "not yet computed", so a hash that works out to exactly 0 is recomputed on
		// each call.
		if (this.memoizedHashCode != 0) {
			return this.memoizedHashCode;
		}
		int hash = 41;
		hash = 19 * hash + getDescriptor().hashCode();
		// A field number is mixed in only when its list is non-empty, so absent and empty lists
		// hash alike, as they also compare equal.
		if (getRestrictToHostsCount() > 0) {
			hash = 37 * hash + 2;
			hash = 53 * hash + getRestrictToHostsList().hashCode();
		}
		if (getRestrictToSubjectsCount() > 0) {
			hash = 37 * hash + 3;
			hash = 53 * hash + getRestrictToSubjectsList().hashCode();
		}
		hash = 29 * hash + this.unknownFields.hashCode();
		this.memoizedHashCode = hash;
		return hash;
	}

	public static MGMTAPI$CertificateSubject parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
		return (MGMTAPI$CertificateSubject) PARSER.parseFrom(data);
	}

	public static MGMTAPI$CertificateSubject parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return (MGMTAPI$CertificateSubject) PARSER.parseFrom(data, extensionRegistry);
	}

	public static MGMTAPI$CertificateSubject parseFrom(ByteString data) throws InvalidProtocolBufferException {
		return (MGMTAPI$CertificateSubject) PARSER.parseFrom(data);
	}

	public static MGMTAPI$CertificateSubject parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return (MGMTAPI$CertificateSubject) PARSER.parseFrom(data, extensionRegistry);
	}

	public static MGMTAPI$CertificateSubject parseFrom(byte[] data) throws InvalidProtocolBufferException {
		return (MGMTAPI$CertificateSubject) PARSER.parseFrom(data);
	}

	public static MGMTAPI$CertificateSubject parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return (MGMTAPI$CertificateSubject) PARSER.parseFrom(data, extensionRegistry);
	}

	public static MGMTAPI$CertificateSubject parseFrom(InputStream input) throws IOException {
		// parseWithIOException lets stream I/O errors surface as plain IOException rather than
		// wrapping them as protocol errors.
		return (MGMTAPI$CertificateSubject) GeneratedMessageV3.parseWithIOException(PARSER, input);
	}

	public static MGMTAPI$CertificateSubject parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return (MGMTAPI$CertificateSubject) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
	}

	/**
	 * Reads a varint length prefix first and then parses only that many bytes, so several messages
	 * can share one stream.
	 */
	public static MGMTAPI$CertificateSubject parseDelimitedFrom(InputStream input) throws IOException {
		return (MGMTAPI$CertificateSubject) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
	}

	public static MGMTAPI$CertificateSubject parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return (MGMTAPI$CertificateSubject) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input,
				extensionRegistry);
	}

	public static MGMTAPI$CertificateSubject parseFrom(CodedInputStream input) throws IOException {
		return (MGMTAPI$CertificateSubject) GeneratedMessageV3.parseWithIOException(PARSER, input);
	}

	public static MGMTAPI$CertificateSubject parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return (MGMTAPI$CertificateSubject) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
	}

	public MGMTAPI$CertificateSubject$Builder newBuilderForType() {
		return newBuilder();
	}

	public static MGMTAPI$CertificateSubject$Builder newBuilder() {
		return DEFAULT_INSTANCE.toBuilder();
	}

	public static MGMTAPI$CertificateSubject$Builder newBuilder(MGMTAPI$CertificateSubject prototype) {
		// Merging into a builder from the default instance appends the prototype's list entries to
		// empty lists, giving a copy that can be edited.
		return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
	}

	public MGMTAPI$CertificateSubject$Builder toBuilder() {
		// The default instance has nothing to merge, so it gets a bare builder and skips the merge
		// pass.
		return (this == DEFAULT_INSTANCE) ? new MGMTAPI$CertificateSubject$Builder()
				: new MGMTAPI$CertificateSubject$Builder().mergeFrom(this);
	}

	protected MGMTAPI$CertificateSubject$Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
		// The parent is notified when this nested builder changes, so an enclosing builder can
		// track edits to the child.
		MGMTAPI$CertificateSubject$Builder builder = new MGMTAPI$CertificateSubject$Builder(parent);
		return builder;
	}

	public static MGMTAPI$CertificateSubject getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public static Parser<MGMTAPI$CertificateSubject> parser() {
		return PARSER;
	}

	public Parser<MGMTAPI$CertificateSubject> getParserForType() {
		return PARSER;
	}

	public MGMTAPI$CertificateSubject getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * Built through the private constructor, so it carries the empty lists and serves as the
	 * prototype for newBuilder.
	 */
	private static final MGMTAPI$CertificateSubject DEFAULT_INSTANCE = new MGMTAPI$CertificateSubject();

	public static final Parser<MGMTAPI$CertificateSubject> PARSER = new AbstractParser<MGMTAPI$CertificateSubject>() {
		// Every parse path above ends here; the constructor does the reading, and because
		// isInitialized is always true, the full-parse check that AbstractParser adds never
		// rejects a result.
		public MGMTAPI$CertificateSubject parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return new MGMTAPI$CertificateSubject(input, extensionRegistry);
		}
	};
}
