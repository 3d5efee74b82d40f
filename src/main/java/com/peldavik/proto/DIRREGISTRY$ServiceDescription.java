/*
 * Holds one protocol buffer message that describes a registered network service: string
 * identifiers and host name, endpoint sub-messages, a service-type enum, a timestamp and flags,
 * and two repeated failure-domain fields. Bytes enter through the CodedInputStream constructor,
 * which walks tagged fields, records presence in bitField0_, and freezes repeated lists once it
 * ends. writeTo and getSerializedSize walk the same presence bits to emit or measure fields in
 * ascending field number. String fields hold either a String or a ByteString, and their getters
 * convert between the two lazily. newBuilder and toBuilder hand out
 * DIRREGISTRY$ServiceDescription$Builder objects, and the static parse methods all go through
 * PARSER.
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
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet$Builder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DIRREGISTRY$ServiceDescription extends GeneratedMessageV3 implements DIRREGISTRY$ServiceDescriptionOrBuilder {
  private static final long serialVersionUID = 0L;
  /**
   * Presence bits for the singular fields, assigned in declaration order rather than by field
   * number: 0x1 serviceUuid_, 0x2 hostname_, 0x4 statusServer_, 0x8 serviceType_, 0x10
   * lastSeenTimestampMs_, 0x20 isAvailable_, 0x40 isRegistered_, 0x80 additionalServiceAddress_,
   * 0x100 rdmaEnabled_, 0x200 statusServerToken_, 0x400 releaseVersion_, 0x800
   * x509CertificateFingerprint_. Repeated fields have no bit; an empty list stands for absence.
   */
  int bitField0_;
  public static final int SERVICE_UUID_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString, and the getters replace one form with the other.
   * volatile makes a form cached by one thread's getter call visible to other threads as a whole
   * reference.
   */
  volatile Object serviceUuid_;
  public static final int HOSTNAME_FIELD_NUMBER = 6;
  volatile Object hostname_;
  public static final int NETWORK_ADDRESSES_FIELD_NUMBER = 8;
  /**
   * Repeated field 8, held as a raw List of NetworkEndpoint messages; after parsing it is either
   * the shared empty list or an unmodifiable wrapper.
   */
  List networkAddresses_;
  public static final int STATUS_SERVER_FIELD_NUMBER = 2;
  DIRDATAMODEL$NetworkEndpoint statusServer_;
  public static final int SERVICE_TYPE_FIELD_NUMBER = 3;
  /**
   * Raw enum number, kept as an int so equals, hashCode and writeTo all use the wire value. The
   * parser stores only numbers that ServiceType.valueOf recognises.
   */
  int serviceType_;
  public static final int LAST_SEEN_TIMESTAMP_MS_FIELD_NUMBER = 4;
  long lastSeenTimestampMs_;
  public static final int IS_AVAILABLE_FIELD_NUMBER = 5;
  boolean isAvailable_;
  public static final int IS_REGISTERED_FIELD_NUMBER = 7;
  boolean isRegistered_;
  public static final int OBSOLETE_FAILURE_DOMAINS_FIELD_NUMBER = 9;
  /**
   * Repeated string field 9; elements read off the wire stay as raw bytes until a getter decodes
   * them.
   */
  LazyStringList oBSOLETEFailureDomains_;
  public static final int FAILURE_DOMAIN_INFOS_FIELD_NUMBER = 10;
  List failureDomainInfos_;
  public static final int ADDITIONAL_SERVICE_ADDRESS_FIELD_NUMBER = 11;
  DIRDATAMODEL$NetworkEndpoint additionalServiceAddress_;
  public static final int RDMA_ENABLED_FIELD_NUMBER = 12;
  boolean rdmaEnabled_;
  public static final int STATUS_SERVER_TOKEN_FIELD_NUMBER = 13;
  volatile Object statusServerToken_;
  public static final int RELEASE_VERSION_FIELD_NUMBER = 14;
  volatile Object releaseVersion_;
  public static final int X509_CERTIFICATE_FINGERPRINT_FIELD_NUMBER = 15;
  volatile Object x509CertificateFingerprint_;

  DIRREGISTRY$ServiceDescription(GeneratedMessageV3$Builder builder) {
    super(builder);
  }

  /**
   * Sets the message defaults: empty strings, empty lists and serviceType_ 1. No presence bit is
   * set, so every has* method returns false even though the getters return these values.
   * DEFAULT_INSTANCE and the parsing constructor (through this()) both start from here.
   */
  private DIRREGISTRY$ServiceDescription() {
    serviceUuid_ = "";
    hostname_ = "";
    networkAddresses_ = Collections.emptyList();
    serviceType_ = 1;
    oBSOLETEFailureDomains_ = LazyStringArrayList.EMPTY;
    failureDomainInfos_ = Collections.emptyList();
    statusServerToken_ = "";
    releaseVersion_ = "";
    x509CertificateFingerprint_ = "";
  }

  @SuppressWarnings({"unused"})
  protected Object newInstance(
      GeneratedMessageV3$UnusedPrivateParameter unused) {
    // The GeneratedMessageV3 runtime calls this when it needs a blank instance of this type.
    return new DIRREGISTRY$ServiceDescription();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads fields until tag 0 (end of input) or until parseUnknownField refuses a tag. Each tag is
   * (fieldNumber << 3) | wireType, so case 10 is field 1 length-delimited (1<<3|2), case 24 is
   * field 3 varint (3<<3|0), case 66 is field 8 length-delimited (8<<3|2) and case 122 is field 15
   * (15<<3|2). Fields may arrive in any order; a later value of a scalar field overwrites an
   * earlier one.
   */
  DIRREGISTRY$ServiceDescription(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any byte is read; the sub-message reads below pass the
    // registry on.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Records which repeated fields already got a fresh mutable list during this parse, using 0x4
    // for networkAddresses_, 0x100 for oBSOLETEFailureDomains_ and 0x200 for failureDomainInfos_.
    // These bits are local and unrelated to the same values in bitField0_.
    int mutable_bitField0_ = 0;
    UnknownFieldSet$Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10: {
            // Stored as raw bytes. UTF-8 is checked only when getServiceUuid converts them, so
            // invalid text does not fail the parse.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            serviceUuid_ = bs;
            break;
          }
          case 18: {
            DIRDATAMODEL$NetworkEndpoint$Builder subBuilder = null;
            // A repeated occurrence of field 2 merges into the earlier sub-message instead of
            // replacing it. The old value becomes a builder, the newly read message is merged over
            // it, and the partial result is kept.
            if (((bitField0_ & 0x00000004) != 0)) {
              subBuilder = statusServer_.toBuilder();
            }
            statusServer_ = (DIRDATAMODEL$NetworkEndpoint) input.readMessage(DIRDATAMODEL$NetworkEndpoint.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(statusServer_);
              statusServer_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000004;
            break;
          }
          case 24: {
            int rawValue = input.readEnum();
            DIRDATAMODEL$NetworkServiceRegistration$ServiceType value = DIRDATAMODEL$NetworkServiceRegistration$ServiceType.valueOf(rawValue);
            // An enum number with no ServiceType constant is kept as unknown varint field 3 so
            // that it is written back out. In that case the presence bit stays clear and
            // serviceType_ keeps its previous value.
            if (value == null) {
              unknownFields.mergeVarintField(3, rawValue);
            } else {
              bitField0_ |= 0x00000008;
              serviceType_ = rawValue;
            }
            break;
          }
          case 32: {
            bitField0_ |= 0x00000010;
            // Field 4 arrives as a varint tag (32 = 4<<3|0); negative values take the full
            // ten-byte varint form.
            lastSeenTimestampMs_ = input.readInt64();
            break;
          }
          case 40: {
            bitField0_ |= 0x00000020;
            isAvailable_ = input.readBool();
            break;
          }
          case 50: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            hostname_ = bs;
            break;
          }
          case 56: {
            bitField0_ |= 0x00000040;
            isRegistered_ = input.readBool();
            break;
          }
          case 66: {
            // The first element swaps the shared immutable empty list for a new ArrayList; later
            // elements append to that same list.
            if (!((mutable_bitField0_ & 0x00000004) != 0)) {
              networkAddresses_ = new ArrayList<DIRDATAMODEL$NetworkEndpoint>();
              mutable_bitField0_ |= 0x00000004;
            }
            networkAddresses_.add(
                (DIRDATAMODEL$NetworkEndpoint) input.readMessage(DIRDATAMODEL$NetworkEndpoint.PARSER, extensionRegistry));
            break;
          }
          case 74: {
            ByteString bs = input.readBytes();
            // Same first-element list swap for field 9, with each element kept as raw bytes.
            if (!((mutable_bitField0_ & 0x00000100) != 0)) {
              oBSOLETEFailureDomains_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000100;
            }
            oBSOLETEFailureDomains_.add(bs);
            break;
          }
          case 82: {
            // Same first-element list swap for field 10.
            if (!((mutable_bitField0_ & 0x00000200) != 0)) {
              failureDomainInfos_ = new ArrayList<DIRREGISTRY$FailureDomainInfo>();
              mutable_bitField0_ |= 0x00000200;
            }
            failureDomainInfos_.add(
                (DIRREGISTRY$FailureDomainInfo) input.readMessage(DIRREGISTRY$FailureDomainInfo.PARSER, extensionRegistry));
            break;
          }
          case 90: {
            DIRDATAMODEL$NetworkEndpoint$Builder subBuilder = null;
            // Same merge-on-repeat rule as field 2, keyed on presence bit 0x80.
            if (((bitField0_ & 0x00000080) != 0)) {
              subBuilder = additionalServiceAddress_.toBuilder();
            }
            additionalServiceAddress_ = (DIRDATAMODEL$NetworkEndpoint) input.readMessage(DIRDATAMODEL$NetworkEndpoint.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(additionalServiceAddress_);
              additionalServiceAddress_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000080;
            break;
          }
          case 96: {
            // Field 12 is read from tag 96 (12<<3|0) and sets bit 0x100, which is not the 0x100
            // bit used for lists in mutable_bitField0_.
            bitField0_ |= 0x00000100;
            rdmaEnabled_ = input.readBool();
            break;
          }
          case 106: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000200;
            statusServerToken_ = bs;
            break;
          }
          case 114: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000400;
            releaseVersion_ = bs;
            break;
          }
          case 122: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000800;
            x509CertificateFingerprint_ = bs;
            break;
          }
          default: {
            // Unrecognised tags are copied into unknownFields. A false return means an end-group
            // tag was reached, which ends this message.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception so a caller can see what was read
      // before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O errors are wrapped so this constructor throws only
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike. Lists built during this parse are wrapped read-only
      // and the unknown fields are sealed, so even the unfinished message attached to an exception
      // holds no mutable list.
      if (((mutable_bitField0_ & 0x00000004) != 0)) {
        networkAddresses_ = Collections.unmodifiableList(networkAddresses_);
      }
      if (((mutable_bitField0_ & 0x00000100) != 0)) {
        oBSOLETEFailureDomains_ = oBSOLETEFailureDomains_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000200) != 0)) {
        failureDomainInfos_ = Collections.unmodifiableList(failureDomainInfos_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }

  public static final Descriptors$Descriptor
      getDescriptor() {
    // The descriptor comes from the outer DIRREGISTRY class; hashCode mixes its hash in.
    return DIRREGISTRY.internal_static_peldavik_dir_ServiceDescription_descriptor;
  }

  protected GeneratedMessageV3$FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Reflection accessor table, bound to this class and its Builder on first use.
    return DIRREGISTRY.internal_static_peldavik_dir_ServiceDescription_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            DIRREGISTRY$ServiceDescription.class, DIRREGISTRY$ServiceDescription$Builder.class);
  }

  public boolean hasServiceUuid() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * Returns the String form, decoding a stored ByteString as UTF-8. The decoded String replaces
   * the bytes only when they are valid UTF-8; otherwise each call decodes again with replacement
   * characters, and the original bytes are kept for writeTo.
   */
  public String getServiceUuid() {
    Object ref = serviceUuid_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        serviceUuid_ = s;
      }
      return s;
    }
  }
  /**
   * Works the other way from getServiceUuid: a stored String is encoded to UTF-8 once and the
   * ByteString is cached in its place. Alternating calls to the two getters can therefore flip the
   * stored form back and forth.
   */
  public ByteString
      getServiceUuidBytes() {
    Object ref = serviceUuid_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      serviceUuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public boolean hasHostname() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * Same lazy String/ByteString caching as getServiceUuid.
   */
  public String getHostname() {
    Object ref = hostname_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        hostname_ = s;
      }
      return s;
    }
  }
  /**
   * Same encode-and-cache step as getServiceUuidBytes.
   */
  public ByteString
      getHostnameBytes() {
    Object ref = hostname_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      hostname_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Returns the field's list directly, without copying; this and the OrBuilder variant return the
   * same object.
   */
  public List getNetworkAddressesList() {
    return networkAddresses_;
  }
  public List
      getNetworkAddressesOrBuilderList() {
    return networkAddresses_;
  }
  public int getNetworkAddressesCount() {
    return networkAddresses_.size();
  }
  /**
   * An index outside 0 to count-1 throws the list's IndexOutOfBoundsException.
   */
  public DIRDATAMODEL$NetworkEndpoint getNetworkAddresses(int index) {
    return (DIRDATAMODEL$NetworkEndpoint) networkAddresses_.get(index);
  }
  public DIRDATAMODEL$NetworkEndpointOrBuilder getNetworkAddressesOrBuilder(
      int index) {
    return (DIRDATAMODEL$NetworkEndpointOrBuilder) networkAddresses_.get(index);
  }

  public boolean hasStatusServer() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * Never returns null: an unset field yields the NetworkEndpoint default instance. Use
   * hasStatusServer to tell an unset field from an empty endpoint.
   */
  public DIRDATAMODEL$NetworkEndpoint getStatusServer() {
    return statusServer_ == null ? DIRDATAMODEL$NetworkEndpoint.getDefaultInstance() : statusServer_;
  }
  public DIRDATAMODEL$NetworkEndpointOrBuilder getStatusServerOrBuilder() {
    return statusServer_ == null ? DIRDATAMODEL$NetworkEndpoint.getDefaultInstance() : statusServer_;
  }

  public boolean hasServiceType() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * Maps the stored number back to the enum. A number with no constant falls back to
   * METADATA_SERVICE rather than returning null.
   */
  public DIRDATAMODEL$NetworkServiceRegistration$ServiceType getServiceType() {
    DIRDATAMODEL$NetworkServiceRegistration$ServiceType result = DIRDATAMODEL$NetworkServiceRegistration$ServiceType.valueOf(serviceType_);
    return result == null ? DIRDATAMODEL$NetworkServiceRegistration$ServiceType.METADATA_SERVICE : result;
  }

  public boolean hasLastSeenTimestampMs() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * Returns 0 when unset; hasLastSeenTimestampMs tells an unset field from an explicit 0.
   */
  public long getLastSeenTimestampMs() {
    return lastSeenTimestampMs_;
  }

  public boolean hasIsAvailable() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * Returns false when unset, the same as an explicit false; hasIsAvailable separates the two.
   */
  public boolean getIsAvailable() {
    return isAvailable_;
  }

  public boolean hasIsRegistered() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  public boolean getIsRegistered() {
    return isRegistered_;
  }

  /**
   * Exposes the stored list directly; after parsing it is an unmodifiable view.
   */
  public ProtocolStringList
  getOBSOLETEFailureDomainsList() {
    return oBSOLETEFailureDomains_;
  }
  public int getOBSOLETEFailureDomainsCount() {
    return oBSOLETEFailureDomains_.size();
  }
  public String getOBSOLETEFailureDomains(int index) {
    return oBSOLETEFailureDomains_.get(index);
  }
  public ByteString
      getOBSOLETEFailureDomainsBytes(int index) {
    // Returns the element's bytes without decoding them as UTF-8.
    return oBSOLETEFailureDomains_.getByteString(index);
  }

  public List getFailureDomainInfosList() {
    return failureDomainInfos_;
  }
  public List
      getFailureDomainInfosOrBuilderList() {
    return failureDomainInfos_;
  }
  public int getFailureDomainInfosCount() {
    return failureDomainInfos_.size();
  }
  public DIRREGISTRY$FailureDomainInfo getFailureDomainInfos(int index) {
    return (DIRREGISTRY$FailureDomainInfo) failureDomainInfos_.get(index);
  }
  public DIRREGISTRY$FailureDomainInfoOrBuilder getFailureDomainInfosOrBuilder(
      int index) {
    return (DIRREGISTRY$FailureDomainInfoOrBuilder) failureDomainInfos_.get(index);
  }

  public boolean hasAdditionalServiceAddress() {
    return ((bitField0_ & 0x00000080) != 0);
  }
  /**
   * Same null-to-default fallback as getStatusServer.
   */
  public DIRDATAMODEL$NetworkEndpoint getAdditionalServiceAddress() {
    return additionalServiceAddress_ == null ? DIRDATAMODEL$NetworkEndpoint.getDefaultInstance() : additionalServiceAddress_;
  }
  public DIRDATAMODEL$NetworkEndpointOrBuilder getAdditionalServiceAddressOrBuilder() {
    return additionalServiceAddress_ == null ? DIRDATAMODEL$NetworkEndpoint.getDefaultInstance() : additionalServiceAddress_;
  }

  public boolean hasRdmaEnabled() {
    return ((bitField0_ & 0x00000100) != 0);
  }
  public boolean getRdmaEnabled() {
    return rdmaEnabled_;
  }

  public boolean hasStatusServerToken() {
    return ((bitField0_ & 0x00000200) != 0);
  }
  /**
   * Same lazy String/ByteString caching as getServiceUuid.
   */
  public String getStatusServerToken() {
    Object ref = statusServerToken_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        statusServerToken_ = s;
      }
      return s;
    }
  }
  public ByteString
      getStatusServerTokenBytes() {
    Object ref = statusServerToken_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      statusServerToken_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public boolean hasReleaseVersion() {
    return ((bitField0_ & 0x00000400) != 0);
  }
  /**
   * Same lazy String/ByteString caching as getServiceUuid.
   */
  public String getReleaseVersion() {
    Object ref = releaseVersion_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        releaseVersion_ = s;
      }
      return s;
    }
  }
  public ByteString
      getReleaseVersionBytes() {
    Object ref = releaseVersion_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      releaseVersion_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public boolean hasX509CertificateFingerprint() {
    return ((bitField0_ & 0x00000800) != 0);
  }
  /**
   * Same lazy String/ByteString caching as getServiceUuid.
   */
  public String getX509CertificateFingerprint() {
    Object ref = x509CertificateFingerprint_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        x509CertificateFingerprint_ = s;
      }
      return s;
    }
  }
  public ByteString
      getX509CertificateFingerprintBytes() {
    Object ref = x509CertificateFingerprint_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      x509CertificateFingerprint_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Memo for isInitialized: -1 means not yet checked, 1 true, 0 false. The method below has no
   * field checks, so its first call stores 1 and every call returns true.
   */
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes each set field in ascending field number (1 to 15), an order unlike the bit order in
   * bitField0_, and the unknown fields last. Repeated fields emit one tagged record per element,
   * unpacked. Strings go through GeneratedMessageV3.writeString, which accepts either stored form.
   */
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, serviceUuid_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      // The getter is passed rather than the field, so a null field cannot reach writeMessage.
      output.writeMessage(2, getStatusServer());
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      // Writes the raw number, so the value goes out exactly as it was stored.
      output.writeEnum(3, serviceType_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeInt64(4, lastSeenTimestampMs_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      output.writeBool(5, isAvailable_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessageV3.writeString(output, 6, hostname_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      output.writeBool(7, isRegistered_);
    }
    for (int i = 0; i < networkAddresses_.size(); i++) {
      output.writeMessage(8, (MessageLite) networkAddresses_.get(i));
    }
    for (int i = 0; i < oBSOLETEFailureDomains_.size(); i++) {
      // getRaw passes each element in its stored form, avoiding a decode to String.
      GeneratedMessageV3.writeString(output, 9, oBSOLETEFailureDomains_.getRaw(i));
    }
    for (int i = 0; i < failureDomainInfos_.size(); i++) {
      output.writeMessage(10, (MessageLite) failureDomainInfos_.get(i));
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      output.writeMessage(11, getAdditionalServiceAddress());
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      output.writeBool(12, rdmaEnabled_);
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      GeneratedMessageV3.writeString(output, 13, statusServerToken_);
    }
    if (((bitField0_ & 0x00000400) != 0)) {
      GeneratedMessageV3.writeString(output, 14, releaseVersion_);
    }
    if (((bitField0_ & 0x00000800) != 0)) {
      GeneratedMessageV3.writeString(output, 15, x509CertificateFingerprint_);
    }
    // Unknown fields, including enum numbers kept by the parser, are written after all known
    // fields.
    unknownFields.writeTo(output);
  }

  /**
   * The total is cached in memoizedSize, where -1 means not computed, so the sum is taken only
   * once per instance. Each branch must match a write in writeTo, or the length prefixes of
   * enclosing messages would not match the bytes written.
   */
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessageV3.computeStringSize(1, serviceUuid_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(2, getStatusServer());
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(3, serviceType_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(4, lastSeenTimestampMs_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += CodedOutputStream
        .computeBoolSize(5, isAvailable_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(6, hostname_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      size += CodedOutputStream
        .computeBoolSize(7, isRegistered_);
    }
    for (int i = 0; i < networkAddresses_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(8, (MessageLite) networkAddresses_.get(i));
    }
    {
      // Field 9 strings: payload sizes are summed without tags, then one byte per element is added
      // for tag 74, which fits in a single varint byte. Elements "ab" and "c" give (1+2)+(1+1)=5
      // data bytes plus 2 tag bytes, 7 in total.
      int dataSize = 0;
      for (int i = 0; i < oBSOLETEFailureDomains_.size(); i++) {
        dataSize += computeStringSizeNoTag(oBSOLETEFailureDomains_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getOBSOLETEFailureDomainsList().size();
    }
    for (int i = 0; i < failureDomainInfos_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(10, (MessageLite) failureDomainInfos_.get(i));
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(11, getAdditionalServiceAddress());
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      size += CodedOutputStream
        .computeBoolSize(12, rdmaEnabled_);
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      size += GeneratedMessageV3.computeStringSize(13, statusServerToken_);
    }
    if (((bitField0_ & 0x00000400) != 0)) {
      size += GeneratedMessageV3.computeStringSize(14, releaseVersion_);
    }
    if (((bitField0_ & 0x00000800) != 0)) {
      size += GeneratedMessageV3.computeStringSize(15, x509CertificateFingerprint_);
    }
    // Unknown fields count toward the size because writeTo emits them.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Checks presence first and compares values only for present fields, so an unset field and one
   * set to its default value are not equal. The enum is compared by raw number, and unknown fields
   * take part as well. An object of another type goes to GeneratedMessageV3's equals.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof DIRREGISTRY$ServiceDescription)) {
      return super.equals(obj);
    }
    DIRREGISTRY$ServiceDescription other = (DIRREGISTRY$ServiceDescription) obj;

    if (hasServiceUuid() != other.hasServiceUuid()) return false;
    if (hasServiceUuid()) {
      if (!getServiceUuid()
          .equals(other.getServiceUuid())) return false;
    }
    if (hasHostname() != other.hasHostname()) return false;
    if (hasHostname()) {
      if (!getHostname()
          .equals(other.getHostname())) return false;
    }
    // Repeated fields are compared with List.equals: same length and equal elements in the same
    // order.
    if (!getNetworkAddressesList()
        .equals(other.getNetworkAddressesList())) return false;
    if (hasStatusServer() != other.hasStatusServer()) return false;
    if (hasStatusServer()) {
      if (!getStatusServer()
          .equals(other.getStatusServer())) return false;
    }
    if (hasServiceType() != other.hasServiceType()) return false;
    if (hasServiceType()) {
      if (serviceType_ != other.serviceType_) return false;
    }
    if (hasLastSeenTimestampMs() != other.hasLastSeenTimestampMs()) return false;
    if (hasLastSeenTimestampMs()) {
      if (getLastSeenTimestampMs()
          != other.getLastSeenTimestampMs()) return false;
    }
    if (hasIsAvailable() != other.hasIsAvailable()) return false;
    if (hasIsAvailable()) {
      if (getIsAvailable()
          != other.getIsAvailable()) return false;
    }
    if (hasIsRegistered() != other.hasIsRegistered()) return false;
    if (hasIsRegistered()) {
      if (getIsRegistered()
          != other.getIsRegistered()) return false;
    }
    if (!getOBSOLETEFailureDomainsList()
        .equals(other.getOBSOLETEFailureDomainsList())) return false;
    if (!getFailureDomainInfosList()
        .equals(other.getFailureDomainInfosList())) return false;
    if (hasAdditionalServiceAddress() != other.hasAdditionalServiceAddress()) return false;
    if (hasAdditionalServiceAddress()) {
      if (!getAdditionalServiceAddress()
          .equals(other.getAdditionalServiceAddress())) return false;
    }
    if (hasRdmaEnabled() != other.hasRdmaEnabled()) return false;
    if (hasRdmaEnabled()) {
      if (getRdmaEnabled()
          != other.getRdmaEnabled()) return false;
    }
    if (hasStatusServerToken() != other.hasStatusServerToken()) return false;
    if (hasStatusServerToken()) {
      if (!getStatusServerToken()
          .equals(other.getStatusServerToken())) return false;
    }
    if (hasReleaseVersion() != other.hasReleaseVersion()) return false;
    if (hasReleaseVersion()) {
      if (!getReleaseVersion()
          .equals(other.getReleaseVersion())) return false;
    }
    if (hasX509CertificateFingerprint() != other.hasX509CertificateFingerprint()) return false;
    if (hasX509CertificateFingerprint()) {
      if (!getX509CertificateFingerprint()
          .equals(other.getX509CertificateFingerprint())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  /**
   * Cached in memoizedHashCode, with 0 meaning not computed, so a hash that comes out as 0 is
   * computed again on each call. Each present field mixes in its field number and its value's
   * hash. Repeated fields count only when non-empty, which keeps equal messages with empty lists
   * on the same hash.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    // Mixing in the descriptor's hash separates this type from other message types that have the
    // same field values.
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasServiceUuid()) {
      hash = (37 * hash) + SERVICE_UUID_FIELD_NUMBER;
      hash = (53 * hash) + getServiceUuid().hashCode();
    }
    if (hasHostname()) {
      hash = (37 * hash) + HOSTNAME_FIELD_NUMBER;
      hash = (53 * hash) + getHostname().hashCode();
    }
    if (getNetworkAddressesCount() > 0) {
      hash = (37 * hash) + NETWORK_ADDRESSES_FIELD_NUMBER;
      hash = (53 * hash) + getNetworkAddressesList().hashCode();
    }
    if (hasStatusServer()) {
      hash = (37 * hash) + STATUS_SERVER_FIELD_NUMBER;
      hash = (53 * hash) + getStatusServer().hashCode();
    }
    if (hasServiceType()) {
      hash = (37 * hash) + SERVICE_TYPE_FIELD_NUMBER;
      // The raw enum number is added directly, matching equals, which also compares the raw
      // number.
      hash = (53 * hash) + serviceType_;
    }
    if (hasLastSeenTimestampMs()) {
      hash = (37 * hash) + LAST_SEEN_TIMESTAMP_MS_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getLastSeenTimestampMs());
    }
    if (hasIsAvailable()) {
      hash = (37 * hash) + IS_AVAILABLE_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getIsAvailable());
    }
    if (hasIsRegistered()) {
      hash = (37 * hash) + IS_REGISTERED_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getIsRegistered());
    }
    if (getOBSOLETEFailureDomainsCount() > 0) {
      hash = (37 * hash) + OBSOLETE_FAILURE_DOMAINS_FIELD_NUMBER;
      hash = (53 * hash) + getOBSOLETEFailureDomainsList().hashCode();
    }
    if (getFailureDomainInfosCount() > 0) {
      hash = (37 * hash) + FAILURE_DOMAIN_INFOS_FIELD_NUMBER;
      hash = (53 * hash) + getFailureDomainInfosList().hashCode();
    }
    if (hasAdditionalServiceAddress()) {
      hash = (37 * hash) + ADDITIONAL_SERVICE_ADDRESS_FIELD_NUMBER;
      hash = (53 * hash) + getAdditionalServiceAddress().hashCode();
    }
    if (hasRdmaEnabled()) {
      hash = (37 * hash) + RDMA_ENABLED_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getRdmaEnabled());
    }
    if (hasStatusServerToken()) {
      hash = (37 * hash) + STATUS_SERVER_TOKEN_FIELD_NUMBER;
      hash = (53 * hash) + getStatusServerToken().hashCode();
    }
    if (hasReleaseVersion()) {
      hash = (37 * hash) + RELEASE_VERSION_FIELD_NUMBER;
      hash = (53 * hash) + getReleaseVersion().hashCode();
    }
    if (hasX509CertificateFingerprint()) {
      hash = (37 * hash) + X509_CERTIFICATE_FINGERPRINT_FIELD_NUMBER;
      hash = (53 * hash) + getX509CertificateFingerprint().hashCode();
    }
    // Unknown fields are mixed in last, matching equals, which compares them too.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER; the ByteBuffer, ByteString and byte-array forms
   * throw only InvalidProtocolBufferException.
   */
  public static DIRREGISTRY$ServiceDescription parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return (DIRREGISTRY$ServiceDescription) PARSER.parseFrom(data);
  }
  public static DIRREGISTRY$ServiceDescription parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DIRREGISTRY$ServiceDescription) PARSER.parseFrom(data, extensionRegistry);
  }
  public static DIRREGISTRY$ServiceDescription parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (DIRREGISTRY$ServiceDescription) PARSER.parseFrom(data);
  }
  public static DIRREGISTRY$ServiceDescription parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DIRREGISTRY$ServiceDescription) PARSER.parseFrom(data, extensionRegistry);
  }
  public static DIRREGISTRY$ServiceDescription parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (DIRREGISTRY$ServiceDescription) PARSER.parseFrom(data);
  }
  public static DIRREGISTRY$ServiceDescription parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DIRREGISTRY$ServiceDescription) PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream forms go through parseWithIOException, so a plain I/O error reaches the caller as
   * IOException instead of being wrapped.
   */
  public static DIRREGISTRY$ServiceDescription parseFrom(InputStream input)
      throws IOException {
    return (DIRREGISTRY$ServiceDescription) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static DIRREGISTRY$ServiceDescription parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DIRREGISTRY$ServiceDescription) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix, then exactly that many bytes as one message, so several messages
   * can follow one another on a stream. It returns null if the stream is already at its end.
   */
  public static DIRREGISTRY$ServiceDescription parseDelimitedFrom(InputStream input)
      throws IOException {
    return (DIRREGISTRY$ServiceDescription) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static DIRREGISTRY$ServiceDescription parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DIRREGISTRY$ServiceDescription) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * The caller keeps ownership of the CodedInputStream; it is read from its current position.
   */
  public static DIRREGISTRY$ServiceDescription parseFrom(
      CodedInputStream input)
      throws IOException {
    return (DIRREGISTRY$ServiceDescription) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static DIRREGISTRY$ServiceDescription parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DIRREGISTRY$ServiceDescription) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public DIRREGISTRY$ServiceDescription$Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance, whose toBuilder returns an empty builder.
   */
  public static DIRREGISTRY$ServiceDescription$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Copies the prototype's set fields into a fresh builder through mergeFrom.
   */
  public static DIRREGISTRY$ServiceDescription$Builder newBuilder(DIRREGISTRY$ServiceDescription prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  public DIRREGISTRY$ServiceDescription$Builder toBuilder() {
    // The default instance has nothing to copy, so it skips mergeFrom.
    return this == DEFAULT_INSTANCE
        ? new DIRREGISTRY$ServiceDescription$Builder() : new DIRREGISTRY$ServiceDescription$Builder().mergeFrom(this);
  }

  @Override
  protected DIRREGISTRY$ServiceDescription$Builder newBuilderForType(
      GeneratedMessageV3$BuilderParent parent) {
    // Builds a builder tied to a parent builder, for when this message is edited as a nested
    // field.
    DIRREGISTRY$ServiceDescription$Builder builder = new DIRREGISTRY$ServiceDescription$Builder(parent);
    return builder;
  }
  /**
   * Shared empty message built by the private constructor, so it carries the defaults and no
   * presence bits.
   */
  private static final DIRREGISTRY$ServiceDescription DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new DIRREGISTRY$ServiceDescription();
  }

  public static DIRREGISTRY$ServiceDescription getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Shared parser used by every static parse method and by getParserForType.
   */
  public static final Parser
      PARSER = new ServiceDescriptionParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  /**
   * Returns the same shared instance as getDefaultInstance.
   */
  public DIRREGISTRY$ServiceDescription getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
