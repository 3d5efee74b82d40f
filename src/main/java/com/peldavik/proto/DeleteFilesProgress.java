/*
 * Holds a protobuf message that records file-deletion progress: two optional 64-bit counters
 * (fields 1 and 3) and a repeated list of error strings (field 2). Bytes enter either through the
 * static parseFrom and parseDelimitedFrom overloads, which hand off to the shared PARSER, or
 * through the stream constructor, which reads tags until the input ends. writeTo and
 * getSerializedSize emit and measure the same fields in field-number order. Both consult the
 * presence bits in bitField0_, and the size is cached in memoizedSize. New values are built
 * through builders obtained from DEFAULT_INSTANCE, while equals and hashCode compare presence,
 * values, the list and unknown fields.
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

/**
 * Protobuf type {@code xtreemstorage.maintenance.db.DeleteFilesProgress}
 */
public  final class DeleteFilesProgress extends
    GeneratedMessageV3 implements
    DeleteFilesProgressOrBuilder {
private static final long serialVersionUID = 0L;
  // Use DeleteFilesProgress.newBuilder() to construct.
  DeleteFilesProgress(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Starts the list as the shared empty list so the list getters never see null; both counters
   * stay 0 and no presence bit is set, which is the state DEFAULT_INSTANCE keeps.
   */
  private DeleteFilesProgress() {
    fileDeletionError_ = LazyStringArrayList.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns a fresh empty message; the parameter only marks this as the instance-creation hook.
    return new DeleteFilesProgress();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Holds the tags the parse constructor did not recognise, so writeTo, equals and hashCode
    // carry them along unchanged.
    return this.unknownFields;
  }
  DeleteFilesProgress(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Tags combine field number and wire type as (number << 3) | type. So 8 is field 1 as a
    // varint, 18 is field 2 length-delimited, and 24 is field 3 as a varint.
    this();
    if (extensionRegistry == null) {
      // A null extension registry is rejected before any input is read.
      throw new NullPointerException();
    }
    // Bit 0x2 marks that fileDeletionError_ was replaced by a mutable list while parsing.
    int mutable_bitField0_ = 0;
    // Collects unrecognised fields so a parse-then-write round trip keeps them.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of the input, which ends the loop through case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 8: {
            // The presence bit is set along with the value, so hasFilesWithDeletionErrors is true
            // even when the wire value is 0.
            bitField0_ |= 0x00000001;
            filesWithDeletionErrors_ = input.readInt64();
            break;
          }
          case 18: {
            ByteString bs = input.readBytes();
            // On the first field-2 entry, the shared empty list is swapped for a new mutable list;
            // later entries append to it, keeping wire order and duplicates.
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              fileDeletionError_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000002;
            }
            // Stores the raw bytes; they are turned into a String only when read through
            // getFileDeletionError.
            fileDeletionError_.add(bs);
            break;
          }
          case 24: {
            // Field 3 uses bit 0x2 of bitField0_, which is separate from bit 0x2 of the local
            // mutable_bitField0_.
            bitField0_ |= 0x00000002;
            fileSkippedWithAccessDenied_ = input.readInt64();
            break;
          }
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              // parseUnknownField returns false on an end-group tag, which also stops the loop.
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message so a caller can inspect what was read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on both success and failure, so even a partial message ends with an unmodifiable list
      // and built unknown fields.
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        fileDeletionError_ = fileDeletionError_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptor
      getDescriptor() {
    return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_DeleteFilesProgress_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_DeleteFilesProgress_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            DeleteFilesProgress.class, DeleteFilesProgressBuilder.class);
  }

  /**
   * Bit 0x1 marks field 1 as set and bit 0x2 marks field 3; the repeated field has no bit, and it
   * counts as present when its list is non-empty.
   */
  int bitField0_;
  public static final int FILES_WITH_DELETION_ERRORS_FIELD_NUMBER = 1;
  long filesWithDeletionErrors_;
  /**
   * <code>optional int64 files_with_deletion_errors = 1;</code>
   * @return Whether the filesWithDeletionErrors field is set.
   */
  @Override
  public boolean hasFilesWithDeletionErrors() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional int64 files_with_deletion_errors = 1;</code>
   * @return The filesWithDeletionErrors.
   */
  @Override
  public long getFilesWithDeletionErrors() {
    // Returns 0 when the field is unset; use hasFilesWithDeletionErrors to tell an unset field
    // from an explicit 0.
    return filesWithDeletionErrors_;
  }

  public static final int FILE_DELETION_ERROR_FIELD_NUMBER = 2;
  LazyStringList fileDeletionError_;
  /**
   * <code>repeated string file_deletion_error = 2;</code>
   * @return A list containing the fileDeletionError.
   */
  @Override
  public ProtocolStringList
      getFileDeletionErrorList() {
    // Returns the stored list itself, not a copy.
    return fileDeletionError_;
  }
  /**
   * <code>repeated string file_deletion_error = 2;</code>
   * @return The count of fileDeletionError.
   */
  @Override
  public int getFileDeletionErrorCount() {
    return fileDeletionError_.size();
  }
  /**
   * <code>repeated string file_deletion_error = 2;</code>
   * @param index The index of the element to return.
   * @return The fileDeletionError at the given index.
   */
  @Override
  public String getFileDeletionError(int index) {
    // An index outside 0 to count minus 1 throws, as for any List.
    return fileDeletionError_.get(index);
  }
  /**
   * <code>repeated string file_deletion_error = 2;</code>
   * @param index The index of the value to return.
   * @return The bytes of the fileDeletionError at the given index.
   */
  @Override
  public ByteString
      getFileDeletionErrorBytes(int index) {
    // Gives the entry as bytes without decoding it to a String.
    return fileDeletionError_.getByteString(index);
  }

  public static final int FILE_SKIPPED_WITH_ACCESS_DENIED_FIELD_NUMBER = 3;
  long fileSkippedWithAccessDenied_;
  /**
   * <code>optional int64 file_skipped_with_access_denied = 3;</code>
   * @return Whether the fileSkippedWithAccessDenied field is set.
   */
  @Override
  public boolean hasFileSkippedWithAccessDenied() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional int64 file_skipped_with_access_denied = 3;</code>
   * @return The fileSkippedWithAccessDenied.
   */
  @Override
  public long getFileSkippedWithAccessDenied() {
    // Returns 0 when unset, like the first counter.
    return fileSkippedWithAccessDenied_;
  }

  /**
   * -1 means not yet checked, 1 true and 0 false; with no required fields, the first check always
   * stores 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Writes only the set counters, one field-2 record per list entry, and the unknown fields
    // last.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt64(1, filesWithDeletionErrors_);
    }
    for (int i = 0; i < fileDeletionError_.size(); i++) {
      // getRaw passes the entry as stored, String or bytes, and writeString encodes either form.
      GeneratedMessageV3.writeString(output, 2, fileDeletionError_.getRaw(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt64(3, fileSkippedWithAccessDenied_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // -1 means not yet computed; once computed the size is reused.
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(1, filesWithDeletionErrors_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < fileDeletionError_.size(); i++) {
        // Each entry costs a length prefix plus its bytes; for example, entries of 2 and 3 bytes
        // give dataSize (1+2)+(1+3) = 7.
        dataSize += computeStringSizeNoTag(fileDeletionError_.getRaw(i));
      }
      size += dataSize;
      // Adds one byte per entry for tag 18, which fits in a single byte, so the example above
      // totals 9.
      size += 1 * getFileDeletionErrorList().size();
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(3, fileSkippedWithAccessDenied_);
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
    if (!(obj instanceof DeleteFilesProgress)) {
      // Objects of another type fall back to the superclass comparison.
      return super.equals(obj);
    }
    DeleteFilesProgress other = (DeleteFilesProgress) obj;

    // Presence must match first, and values are compared only when both sides have the field set.
    if (hasFilesWithDeletionErrors() != other.hasFilesWithDeletionErrors()) return false;
    if (hasFilesWithDeletionErrors()) {
      if (getFilesWithDeletionErrors()
          != other.getFilesWithDeletionErrors()) return false;
    }
    if (!getFileDeletionErrorList()
        .equals(other.getFileDeletionErrorList())) return false;
    if (hasFileSkippedWithAccessDenied() != other.hasFileSkippedWithAccessDenied()) return false;
    if (hasFileSkippedWithAccessDenied()) {
      if (getFileSkippedWithAccessDenied()
          != other.getFileSkippedWithAccessDenied()) return false;
    }
    // Messages that differ only in unknown fields are not equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks the hash as not yet computed, so a hash that happens to be 0 is recomputed on each
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixes in the descriptor, then the field number and value of each present field. An empty
    // list adds nothing, in line with equals treating two empty lists as equal.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasFilesWithDeletionErrors()) {
      hash = (37 * hash) + FILES_WITH_DELETION_ERRORS_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getFilesWithDeletionErrors());
    }
    if (getFileDeletionErrorCount() > 0) {
      hash = (37 * hash) + FILE_DELETION_ERROR_FIELD_NUMBER;
      hash = (53 * hash) + getFileDeletionErrorList().hashCode();
    }
    if (hasFileSkippedWithAccessDenied()) {
      hash = (37 * hash) + FILE_SKIPPED_WITH_ACCESS_DENIED_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getFileSkippedWithAccessDenied());
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static DeleteFilesProgress parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The byte-array, ByteString and ByteBuffer overloads report bad input as
    // InvalidProtocolBufferException.
    return (DeleteFilesProgress) PARSER.parseFrom(data);
  }
  public static DeleteFilesProgress parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DeleteFilesProgress) PARSER.parseFrom(data, extensionRegistry);
  }
  public static DeleteFilesProgress parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (DeleteFilesProgress) PARSER.parseFrom(data);
  }
  public static DeleteFilesProgress parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DeleteFilesProgress) PARSER.parseFrom(data, extensionRegistry);
  }
  public static DeleteFilesProgress parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (DeleteFilesProgress) PARSER.parseFrom(data);
  }
  public static DeleteFilesProgress parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DeleteFilesProgress) PARSER.parseFrom(data, extensionRegistry);
  }
  public static DeleteFilesProgress parseFrom(InputStream input)
      throws IOException {
    // Stream overloads may also throw a plain IOException from the stream itself.
    return (DeleteFilesProgress) GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static DeleteFilesProgress parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DeleteFilesProgress) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static DeleteFilesProgress parseDelimitedFrom(InputStream input)
      throws IOException {
    // Expects a varint length before the message bytes, so several messages can be read from one
    // stream.
    return (DeleteFilesProgress) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static DeleteFilesProgress parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DeleteFilesProgress) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static DeleteFilesProgress parseFrom(
      CodedInputStream input)
      throws IOException {
    return (DeleteFilesProgress) GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static DeleteFilesProgress parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DeleteFilesProgress) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public DeleteFilesProgressBuilder newBuilderForType() { return newBuilder(); }
  public static DeleteFilesProgressBuilder newBuilder() {
    // Starts from the default instance, whose toBuilder returns an empty builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static DeleteFilesProgressBuilder newBuilder(DeleteFilesProgress prototype) {
    // Copies the prototype's fields into a fresh builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public DeleteFilesProgressBuilder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new DeleteFilesProgressBuilder() : new DeleteFilesProgressBuilder().mergeFrom(this);
  }

  @Override
  protected DeleteFilesProgressBuilder newBuilderForType(
      BuilderParent parent) {
    // Links the builder to a parent that is told about changes when this message is nested.
    DeleteFilesProgressBuilder builder = new DeleteFilesProgressBuilder(parent);
    return builder;
  }

  private static final DeleteFilesProgress DEFAULT_INSTANCE;
  static {
    // Created once, with an empty list and no presence bits set; newBuilder and getDefaultInstance
    // both return it or build from it.
    DEFAULT_INSTANCE = new DeleteFilesProgress();
  }

  public static DeleteFilesProgress getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Shared by every parseFrom and parseDelimitedFrom overload.
   */
  public static final Parser
      PARSER = new DeleteFilesProgressParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public DeleteFilesProgress getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
