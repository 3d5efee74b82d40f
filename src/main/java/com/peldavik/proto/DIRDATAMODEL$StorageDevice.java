/*
 * Holds one storage device record as a protocol buffer message with twenty-two fields: long ids
 * and counters, strings, enum-coded states, two nested health messages, a repeated content list
 * and a repeated tag list. Bytes come in through the static parseFrom and parseDelimitedFrom
 * methods, which pass them to PARSER and then to the stream constructor; that constructor fills
 * the fields and sets presence bits in bitField0_. Getters read those fields and decode strings
 * only when first asked. writeTo and getSerializedSize must agree and emit only the present
 * fields, in ascending field-number order, followed by unknown fields. equals and hashCode compare
 * presence together with values, and changes go through the Builder returned by toBuilder or
 * newBuilder.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractParser;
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

/**
 * Once construction ends, the methods shown only read fields. The exceptions are the lazy
 * String/ByteString caches and the memoized size, hash and initialization flags, all of which give
 * the same answer whenever they are computed.
 */
public final class DIRDATAMODEL$StorageDevice extends GeneratedMessageV3 implements DIRDATAMODEL$StorageDeviceOrBuilder {
    private static final long serialVersionUID = 0L;
    /**
     * Presence bits for the optional fields. The bit order does not follow field numbers: 1
     * deviceId, 2 label, 4 status, 8 latestDeviceModeChangeOwner (field 18), 16 serial number, 32
     * model, 64 lastCleanupMs, 128 detectedDiskType, 256 ledStatus, 512 lastFstrimMs, 1024
     * deviceHealth, 2048 deviceHealthMetricSample (field 21), 4096 lastDeviceAvailableMs, 8192
     * deviceEmptySinceMs, 16384 mountState, 32768 filesystemCheckBeforeMount, 65536
     * trimDeviceMethod, 131072 fsUuid, 262144 deviceCapacity, 524288 createdByRpcRequestId. The
     * two repeated fields have no bit; they count as present when non-empty.
     */
    int bitField0_;
    /**
     * Each *_FIELD_NUMBER constant is the number on the wire. The tag the parser switches on is
     * that number shifted left three bits, OR'd with the wire type: deviceId is 1 << 3 | 0 = 8.
     */
    public static final int DEVICE_ID_FIELD_NUMBER = 1;
    long deviceId_;
    public static final int DEVICE_LABEL_FIELD_NUMBER = 2;
    /**
     * Holds either a String or the raw ByteString read from the wire, and the getters swap one
     * form for the other. The field is volatile so that a converted value stored by one thread is
     * seen whole by another.
     */
    volatile Object deviceLabel_;
    public static final int DEVICE_STATUS_FIELD_NUMBER = 3;
    int deviceStatus_;
    /**
     * Field number 18 uses presence bit 8, which sits between the bits for field 3 and field 6.
     */
    public static final int LATEST_DEVICE_MODE_CHANGE_OWNER_FIELD_NUMBER = 18;
    int latestDeviceModeChangeOwner_;
    public static final int CONTENT_FIELD_NUMBER = 4;
    /**
     * Starts as the shared empty list. After parsing it is an unmodifiable wrapper, and wire order
     * is kept.
     */
    List<DIRDATAMODEL$DeviceContent> content_;
    public static final int TAGS_FIELD_NUMBER = 5;
    /**
     * Keeps each tag as bytes until it is read as a String, so unread tags are never decoded.
     */
    LazyStringList tags_;
    public static final int DEVICE_SERIAL_NUMBER_FIELD_NUMBER = 6;
    volatile Object deviceSerialNumber_;
    public static final int DEVICE_MODEL_FIELD_NUMBER = 7;
    volatile Object deviceModel_;
    public static final int LAST_CLEANUP_MS_FIELD_NUMBER = 8;
    long lastCleanupMs_;
    public static final int DETECTED_DISK_TYPE_FIELD_NUMBER = 9;
    int detectedDiskType_;
    public static final int LED_STATUS_FIELD_NUMBER = 10;
    int ledStatus_;
    public static final int LAST_FSTRIM_MS_FIELD_NUMBER = 12;
    long lastFstrimMs_;
    public static final int DEVICE_HEALTH_FIELD_NUMBER = 13;
    /**
     * Stays null until a health message is parsed or set; the getters then return the default
     * instance instead of null.
     */
    DIRDATAMODEL$StorageDevice$DeviceHealth deviceHealth_;
    public static final int DEVICE_HEALTH_METRIC_SAMPLE_FIELD_NUMBER = 21;
    /**
     * Same null-until-set rule as deviceHealth_, guarded by presence bit 2048.
     */
    DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample deviceHealthMetricSample_;
    public static final int LAST_DEVICE_AVAILABLE_MS_FIELD_NUMBER = 14;
    long lastDeviceAvailableMs_;
    public static final int DEVICE_EMPTY_SINCE_MS_FIELD_NUMBER = 20;
    long deviceEmptySinceMs_;
    public static final int MOUNT_STATE_FIELD_NUMBER = 15;
    int mountState_;
    public static final int FILESYSTEM_CHECK_BEFORE_MOUNT_FIELD_NUMBER = 17;
    int filesystemCheckBeforeMount_;
    public static final int TRIM_DEVICE_METHOD_FIELD_NUMBER = 19;
    int trimDeviceMethod_;
    public static final int FS_UUID_FIELD_NUMBER = 16;
    volatile Object fsUuid_;
    public static final int DEVICE_CAPACITY_FIELD_NUMBER = 22;
    long deviceCapacity_;
    public static final int CREATED_BY_RPC_REQUEST_ID_FIELD_NUMBER = 23;
    long createdByRpcRequestId_;

    /**
     * Used by the Builder path. This constructor does not call the private no-argument one, so the
     * defaults that constructor sets do not run here; field values such as deviceLabel_ stay at
     * Java defaults unless the caller fills them. Declaration initializers like
     * memoizedIsInitialized still run.
     */
    DIRDATAMODEL$StorageDevice(GeneratedMessageV3$Builder builder) {
        super(builder);
    }

    /**
     * Sets the defaults an absent field reports: empty strings, empty lists and a numeric default
     * for each enum field. DEFAULT_INSTANCE, newInstance and the start of the parsing constructor
     * all begin here, so changing a default changes all three.
     */
    private DIRDATAMODEL$StorageDevice() {
        this.deviceLabel_ = "";
        this.deviceStatus_ = 1;
        this.latestDeviceModeChangeOwner_ = 0;
        this.content_ = Collections.emptyList();
        this.tags_ = LazyStringArrayList.EMPTY;
        this.deviceSerialNumber_ = "";
        this.deviceModel_ = "";
        this.detectedDiskType_ = 1;
        this.ledStatus_ = 1;
        this.mountState_ = 1;
        this.filesystemCheckBeforeMount_ = 2;
        this.trimDeviceMethod_ = 2;
        this.fsUuid_ = "";
    }

    /**
     * Gives the GeneratedMessageV3 reflection machinery a fresh instance that holds the same
     * defaults as DEFAULT_INSTANCE.
     */
    protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter unused) {
        return new DIRDATAMODEL$StorageDevice();
    }

    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads tags until readTag returns 0 (end of input) or parseUnknownField returns false, which
     * ends the loop without an error. A field that appears more than once keeps its last scalar
     * value; lists append, and nested messages merge.
     */
    DIRDATAMODEL$StorageDevice(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        this();
        // The registry must be non-null even when no extensions are used; null is rejected before
        // any byte is read.
        if (extensionRegistryLite == null) throw new NullPointerException();
        // Local bits recording whether a repeated list has been swapped for a mutable ArrayList:
        // 16 for content_ and 32 for tags_. They are separate from the same-valued bits in
        // bitField0_, which mean serial number and model.
        int i = 0;
        // Collects fields this message does not know, and enum numbers it does not recognize, so
        // writeTo can emit them again.
        UnknownFieldSet$Builder newBuilder = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int readTag = codedInputStream.readTag();
                switch (readTag) {
                    case 0:
                        done = true;
                        continue;
                    // Tag 8 is field 1 as a varint.
                    case 8:
                        this.bitField0_ |= 1;
                        this.deviceId_ = codedInputStream.readInt64();
                        continue;
                    // Tag 18 is field 2, length-delimited (2 << 3 | 2). The bytes are stored
                    // undecoded; getDeviceLabel converts them on first use.
                    case 18:
                        ByteString readBytes = codedInputStream.readBytes();
                        this.bitField0_ |= 2;
                        this.deviceLabel_ = readBytes;
                        continue;
                    // Tag 24 is field 3 as a varint enum.
                    case 24:
                        int readEnum = codedInputStream.readEnum();
                        // A number with no matching Status constant is stored under field 3 among
                        // the unknown fields. The presence bit stays clear, so hasDeviceStatus
                        // returns false, while the raw number still goes out again, after the
                        // known fields. The break only leaves the switch, and the loop then reads
                        // the next tag.
                        if (DIRDATAMODEL$StorageDevice$Status.valueOf(readEnum) == null) {
                            newBuilder.mergeVarintField(3, readEnum);
                            break;
                        } else {
                            this.bitField0_ |= 4;
                            this.deviceStatus_ = readEnum;
                            continue;
                        }
                    // Tag 34 is field 4. The first entry replaces the shared immutable empty list
                    // with an ArrayList, and later entries append to it.
                    case 34:
                        if ((i & 16) == 0) {
                            this.content_ = new ArrayList();
                            i |= 16;
                        }
                        this.content_.add((DIRDATAMODEL$DeviceContent) codedInputStream.readMessage(DIRDATAMODEL$DeviceContent.PARSER, extensionRegistryLite));
                        continue;
                    // Tag 42 is field 5. Tags are appended as raw bytes in the order they were
                    // read, and the list is replaced only once, as with content_.
                    case 42:
                        ByteString readBytes2 = codedInputStream.readBytes();
                        if ((i & 32) == 0) {
                            this.tags_ = new LazyStringArrayList();
                            i |= 32;
                        }
                        this.tags_.add(readBytes2);
                        continue;
                    // Tags 50 and 58 are fields 6 and 7, stored undecoded like the label.
                    case 50:
                        ByteString readBytes3 = codedInputStream.readBytes();
                        this.bitField0_ |= 16;
                        this.deviceSerialNumber_ = readBytes3;
                        continue;
                    case 58:
                        ByteString readBytes4 = codedInputStream.readBytes();
                        this.bitField0_ |= 32;
                        this.deviceModel_ = readBytes4;
                        continue;
                    // Tag 64 is field 8 as a varint.
                    case 64:
                        this.bitField0_ |= 64;
                        this.lastCleanupMs_ = codedInputStream.readInt64();
                        continue;
                    // Tags 72 and 80 are fields 9 and 10. They follow the same unknown-enum rule
                    // as field 3.
                    case 72:
                        int readEnum2 = codedInputStream.readEnum();
                        if (DIRDATAMODEL$StorageDevice$HardwareType.valueOf(readEnum2) == null) {
                            newBuilder.mergeVarintField(9, readEnum2);
                            break;
                        } else {
                            this.bitField0_ |= 128;
                            this.detectedDiskType_ = readEnum2;
                            continue;
                        }
                    case 80:
                        int readEnum3 = codedInputStream.readEnum();
                        if (DIRDATAMODEL$StorageDevice$LEDStatus.valueOf(readEnum3) == null) {
                            newBuilder.mergeVarintField(10, readEnum3);
                            break;
                        } else {
                            this.bitField0_ |= 256;
                            this.ledStatus_ = readEnum3;
                            continue;
                        }
                    // Tag 96 is field 12. No case handles field 11, so tag 88 falls to the default
                    // branch and is kept as an unknown field.
                    case 96:
                        this.bitField0_ |= 512;
                        this.lastFstrimMs_ = codedInputStream.readInt64();
                        continue;
                    // Tag 106 is field 13. If a health message is already present, the new one is
                    // merged into it through a builder rather than replacing it. For example, a
                    // first copy that sets only one field and a second copy that sets only another
                    // yield a message with both fields set.
                    case 106:
                        DIRDATAMODEL$StorageDevice$DeviceHealth$Builder builder = null;
                        if ((this.bitField0_ & 1024) != 0) {
                            builder = this.deviceHealth_.toBuilder();
                        }
                        this.deviceHealth_ = (DIRDATAMODEL$StorageDevice$DeviceHealth) codedInputStream.readMessage(DIRDATAMODEL$StorageDevice$DeviceHealth.PARSER, extensionRegistryLite);
                        if (builder != null) {
                            builder.mergeFrom(this.deviceHealth_);
                            this.deviceHealth_ = builder.buildPartial();
                        }
                        this.bitField0_ |= 1024;
                        continue;
                    // Tag 112 is field 14, which uses presence bit 4096 rather than a bit matching
                    // its number.
                    case 112:
                        this.bitField0_ |= 4096;
                        this.lastDeviceAvailableMs_ = codedInputStream.readInt64();
                        continue;
                    // Tag 120 is field 15, an enum with the same unknown-number rule.
                    case 120:
                        int readEnum4 = codedInputStream.readEnum();
                        if (DIRDATAMODEL$StorageDevice$MountState.valueOf(readEnum4) == null) {
                            newBuilder.mergeVarintField(15, readEnum4);
                            break;
                        } else {
                            this.bitField0_ |= 16384;
                            this.mountState_ = readEnum4;
                            continue;
                        }
                    // Tag 130 is field 16 (16 << 3 | 2), the first tag that needs two varint bytes
                    // because it is above 127.
                    case 130:
                        ByteString readBytes5 = codedInputStream.readBytes();
                        this.bitField0_ |= 131072;
                        this.fsUuid_ = readBytes5;
                        continue;
                    // Tags 136, 144 and 152 are fields 17, 18 and 19, all enums. Their bits are
                    // 32768, 8 and 65536.
                    case 136:
                        int readEnum5 = codedInputStream.readEnum();
                        if (DIRDATAMODEL$StorageDevice$FileSystemCheckBeforeMount.valueOf(readEnum5) == null) {
                            newBuilder.mergeVarintField(17, readEnum5);
                            break;
                        } else {
                            this.bitField0_ |= 32768;
                            this.filesystemCheckBeforeMount_ = readEnum5;
                            continue;
                        }
                    case 144:
                        int readEnum6 = codedInputStream.readEnum();
                        if (DIRDATAMODEL$StorageDevice$OwnerType.valueOf(readEnum6) == null) {
                            newBuilder.mergeVarintField(18, readEnum6);
                            break;
                        } else {
                            this.bitField0_ |= 8;
                            this.latestDeviceModeChangeOwner_ = readEnum6;
                            continue;
                        }
                    case 152:
                        int readEnum7 = codedInputStream.readEnum();
                        if (DIRDATAMODEL$StorageDevice$TrimDeviceMethod.valueOf(readEnum7) == null) {
                            newBuilder.mergeVarintField(19, readEnum7);
                            break;
                        } else {
                            this.bitField0_ |= 65536;
                            this.trimDeviceMethod_ = readEnum7;
                            continue;
                        }
                    // Tag 160 is field 20, with presence bit 8192.
                    case 160:
                        this.bitField0_ |= 8192;
                        this.deviceEmptySinceMs_ = codedInputStream.readInt64();
                        continue;
                    // Tag 170 is field 21. Repeated copies merge into the earlier sample, as field
                    // 13 does.
                    case 170:
                        DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample$Builder builder2 = null;
                        if ((this.bitField0_ & 2048) != 0) {
                            builder2 = this.deviceHealthMetricSample_.toBuilder();
                        }
                        this.deviceHealthMetricSample_ = (DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample) codedInputStream.readMessage(DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample.PARSER, extensionRegistryLite);
                        if (builder2 != null) {
                            builder2.mergeFrom(this.deviceHealthMetricSample_);
                            this.deviceHealthMetricSample_ = builder2.buildPartial();
                        }
                        this.bitField0_ |= 2048;
                        continue;
                    // Tags 176 and 184 are fields 22 and 23, plain varint longs with bits 262144
                    // and 524288.
                    case 176:
                        this.bitField0_ |= 262144;
                        this.deviceCapacity_ = codedInputStream.readInt64();
                        continue;
                    case 184:
                        this.bitField0_ |= 524288;
                        this.createdByRpcRequestId_ = codedInputStream.readInt64();
                        continue;
                    // Any other tag is copied into the unknown-field set. A false return, used for
                    // an end-group tag, stops the loop without an error.
                    default:
                        if (!parseUnknownField(codedInputStream, newBuilder, extensionRegistryLite, readTag))
                            done = true;
                        continue;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message goes with the exception, so a caller can inspect the
            // fields read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e2) {
            // Any other I/O failure is wrapped so callers only need to catch
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(e2).setUnfinishedMessage(this);
        } finally {
            // Runs on both success and failure. A list is wrapped read-only only if it was swapped
            // for a mutable one; otherwise it is still the shared empty instance.
            if ((i & 16) != 0) {
                this.content_ = Collections.unmodifiableList(this.content_);
            }
            if ((i & 32) != 0) {
                this.tags_ = this.tags_.getUnmodifiableView();
            }
            // Unknown fields are sealed whether or not parsing succeeded, so a partial message
            // still carries them.
            this.unknownFields = newBuilder.build();
            makeExtensionsImmutable();
        }
    }

    /**
     * The descriptor comes from the enclosing DIRDATAMODEL file class and is shared by every
     * instance.
     */
    public static final Descriptors$Descriptor getDescriptor() {
        return DIRDATAMODEL.internal_static_peldavik_dir_db_StorageDevice_descriptor;
    }

    /**
     * Binds the reflective accessors to this class and its Builder, initializing them on first
     * use.
     */
    protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
        return DIRDATAMODEL.internal_static_peldavik_dir_db_StorageDevice_fieldAccessorTable.ensureFieldAccessorsInitialized(DIRDATAMODEL$StorageDevice.class, DIRDATAMODEL$StorageDevice$Builder.class);
    }

    public boolean hasDeviceId() {
        return (this.bitField0_ & 1) != 0;
    }

    public long getDeviceId() {
        return this.deviceId_;
    }

    public boolean hasDeviceLabel() {
        return (this.bitField0_ & 2) != 0;
    }

    /**
     * On the first call after parsing, converts the stored bytes to a String. It caches the String
     * only when the bytes are valid UTF-8. With invalid bytes, each call decodes again, and the
     * original bytes are kept so writeTo re-emits them unchanged.
     */
    public String getDeviceLabel() {
        Object obj = this.deviceLabel_;
        if (obj instanceof String) {
            return (String) obj;
        }
        ByteString byteString = (ByteString) obj;
        String stringUtf8 = byteString.toStringUtf8();
        if (byteString.isValidUtf8()) {
            this.deviceLabel_ = stringUtf8;
        }
        return stringUtf8;
    }

    /**
     * Does the reverse of getDeviceLabel: a String is encoded once and the ByteString is cached in
     * its place. Alternating calls can therefore swap the stored form back and forth without
     * changing its value.
     */
    public ByteString getDeviceLabelBytes() {
        Object obj = this.deviceLabel_;
        if (obj instanceof String) {
            ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) obj);
            this.deviceLabel_ = copyFromUtf8;
            return copyFromUtf8;
        }
        return (ByteString) obj;
    }

    public boolean hasDeviceStatus() {
        return (this.bitField0_ & 4) != 0;
    }

    /**
     * Returns ONLINE when the stored number has no constant. The same fallback applies when the
     * field is absent and holds the numeric default.
     */
    public DIRDATAMODEL$StorageDevice$Status getDeviceStatus() {
        DIRDATAMODEL$StorageDevice$Status valueOf = DIRDATAMODEL$StorageDevice$Status.valueOf(this.deviceStatus_);
        return valueOf == null ? DIRDATAMODEL$StorageDevice$Status.ONLINE : valueOf;
    }

    public boolean hasLatestDeviceModeChangeOwner() {
        return (this.bitField0_ & 8) != 0;
    }

    public DIRDATAMODEL$StorageDevice$OwnerType getLatestDeviceModeChangeOwner() {
        DIRDATAMODEL$StorageDevice$OwnerType valueOf = DIRDATAMODEL$StorageDevice$OwnerType.valueOf(this.latestDeviceModeChangeOwner_);
        return valueOf == null ? DIRDATAMODEL$StorageDevice$OwnerType.USER : valueOf;
    }

    /**
     * Returns the internal list itself. After parsing it is read-only, and on a default instance
     * it is the shared empty list.
     */
    public List<DIRDATAMODEL$DeviceContent> getContentList() {
        return this.content_;
    }

    public List<? extends DIRDATAMODEL$DeviceContentOrBuilder> getContentOrBuilderList() {
        return this.content_;
    }

    public int getContentCount() {
        return this.content_.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getContentCount() - 1.
     */
    public DIRDATAMODEL$DeviceContent getContent(int i) {
        return (DIRDATAMODEL$DeviceContent) this.content_.get(i);
    }

    public DIRDATAMODEL$DeviceContentOrBuilder getContentOrBuilder(int i) {
        return (DIRDATAMODEL$DeviceContentOrBuilder) this.content_.get(i);
    }

    public ProtocolStringList getTagsList() {
        return this.tags_;
    }

    public int getTagsCount() {
        return this.tags_.size();
    }

    /**
     * The lazy list decodes the entry to a String on access. Use getTagsBytes to get the stored
     * bytes without decoding.
     */
    public String getTags(int i) {
        return (String) this.tags_.get(i);
    }

    public ByteString getTagsBytes(int i) {
        return this.tags_.getByteString(i);
    }

    public boolean hasDeviceSerialNumber() {
        return (this.bitField0_ & 16) != 0;
    }

    /**
     * Same caching rule as getDeviceLabel: only a valid UTF-8 decoding replaces the stored bytes.
     */
    public String getDeviceSerialNumber() {
        Object obj = this.deviceSerialNumber_;
        if (obj instanceof String) {
            return (String) obj;
        }
        ByteString byteString = (ByteString) obj;
        String stringUtf8 = byteString.toStringUtf8();
        if (byteString.isValidUtf8()) {
            this.deviceSerialNumber_ = stringUtf8;
        }
        return stringUtf8;
    }

    public ByteString getDeviceSerialNumberBytes() {
        Object obj = this.deviceSerialNumber_;
        if (obj instanceof String) {
            ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) obj);
            this.deviceSerialNumber_ = copyFromUtf8;
            return copyFromUtf8;
        }
        return (ByteString) obj;
    }

    public boolean hasDeviceModel() {
        return (this.bitField0_ & 32) != 0;
    }

    /**
     * Same lazy decoding and caching as the other string getters.
     */
    public String getDeviceModel() {
        Object obj = this.deviceModel_;
        if (obj instanceof String) {
            return (String) obj;
        }
        ByteString byteString = (ByteString) obj;
        String stringUtf8 = byteString.toStringUtf8();
        if (byteString.isValidUtf8()) {
            this.deviceModel_ = stringUtf8;
        }
        return stringUtf8;
    }

    public ByteString getDeviceModelBytes() {
        Object obj = this.deviceModel_;
        if (obj instanceof String) {
            ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) obj);
            this.deviceModel_ = copyFromUtf8;
            return copyFromUtf8;
        }
        return (ByteString) obj;
    }

    public boolean hasLastCleanupMs() {
        return (this.bitField0_ & 64) != 0;
    }

    public long getLastCleanupMs() {
        return this.lastCleanupMs_;
    }

    public boolean hasDetectedDiskType() {
        return (this.bitField0_ & 128) != 0;
    }

    /**
     * Each enum getter maps the stored int through valueOf and returns a fixed constant when the
     * number is unknown, so the result is never null.
     */
    public DIRDATAMODEL$StorageDevice$HardwareType getDetectedDiskType() {
        DIRDATAMODEL$StorageDevice$HardwareType valueOf = DIRDATAMODEL$StorageDevice$HardwareType.valueOf(this.detectedDiskType_);
        return valueOf == null ? DIRDATAMODEL$StorageDevice$HardwareType.UNKNOWN : valueOf;
    }

    public boolean hasLedStatus() {
        return (this.bitField0_ & 256) != 0;
    }

    public DIRDATAMODEL$StorageDevice$LEDStatus getLedStatus() {
        DIRDATAMODEL$StorageDevice$LEDStatus valueOf = DIRDATAMODEL$StorageDevice$LEDStatus.valueOf(this.ledStatus_);
        return valueOf == null ? DIRDATAMODEL$StorageDevice$LEDStatus.OFF : valueOf;
    }

    public boolean hasLastFstrimMs() {
        return (this.bitField0_ & 512) != 0;
    }

    public long getLastFstrimMs() {
        return this.lastFstrimMs_;
    }

    public boolean hasDeviceHealth() {
        return (this.bitField0_ & 1024) != 0;
    }

    /**
     * Returns the default instance rather than null when no health message was set.
     * hasDeviceHealth, not a null check, tells whether one was present.
     */
    public DIRDATAMODEL$StorageDevice$DeviceHealth getDeviceHealth() {
        DIRDATAMODEL$StorageDevice$DeviceHealth deviceHealth = this.deviceHealth_;
        return deviceHealth == null ? DIRDATAMODEL$StorageDevice$DeviceHealth.getDefaultInstance() : deviceHealth;
    }

    public DIRDATAMODEL$StorageDevice$DeviceHealthOrBuilder getDeviceHealthOrBuilder() {
        DIRDATAMODEL$StorageDevice$DeviceHealth deviceHealth = this.deviceHealth_;
        return deviceHealth == null ? DIRDATAMODEL$StorageDevice$DeviceHealth.getDefaultInstance() : deviceHealth;
    }

    public boolean hasDeviceHealthMetricSample() {
        return (this.bitField0_ & 2048) != 0;
    }

    /**
     * Same absent-to-default rule as getDeviceHealth.
     */
    public DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample getDeviceHealthMetricSample() {
        DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample sample = this.deviceHealthMetricSample_;
        return sample == null ? DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample.getDefaultInstance() : sample;
    }

    public DIRDATAMODEL$StorageDevice$DeviceHealthMetricSampleOrBuilder getDeviceHealthMetricSampleOrBuilder() {
        DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample sample = this.deviceHealthMetricSample_;
        return sample == null ? DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample.getDefaultInstance() : sample;
    }

    public boolean hasLastDeviceAvailableMs() {
        return (this.bitField0_ & 4096) != 0;
    }

    public long getLastDeviceAvailableMs() {
        return this.lastDeviceAvailableMs_;
    }

    public boolean hasDeviceEmptySinceMs() {
        return (this.bitField0_ & 8192) != 0;
    }

    public long getDeviceEmptySinceMs() {
        return this.deviceEmptySinceMs_;
    }

    public boolean hasMountState() {
        return (this.bitField0_ & 16384) != 0;
    }

    public DIRDATAMODEL$StorageDevice$MountState getMountState() {
        DIRDATAMODEL$StorageDevice$MountState valueOf = DIRDATAMODEL$StorageDevice$MountState.valueOf(this.mountState_);
        return valueOf == null ? DIRDATAMODEL$StorageDevice$MountState.MOUNTED : valueOf;
    }

    public boolean hasFilesystemCheckBeforeMount() {
        return (this.bitField0_ & 32768) != 0;
    }

    public DIRDATAMODEL$StorageDevice$FileSystemCheckBeforeMount getFilesystemCheckBeforeMount() {
        DIRDATAMODEL$StorageDevice$FileSystemCheckBeforeMount valueOf = DIRDATAMODEL$StorageDevice$FileSystemCheckBeforeMount.valueOf(this.filesystemCheckBeforeMount_);
        return valueOf == null ? DIRDATAMODEL$StorageDevice$FileSystemCheckBeforeMount.DISABLED : valueOf;
    }

    public boolean hasTrimDeviceMethod() {
        return (this.bitField0_ & 65536) != 0;
    }

    public DIRDATAMODEL$StorageDevice$TrimDeviceMethod getTrimDeviceMethod() {
        DIRDATAMODEL$StorageDevice$TrimDeviceMethod valueOf = DIRDATAMODEL$StorageDevice$TrimDeviceMethod.valueOf(this.trimDeviceMethod_);
        return valueOf == null ? DIRDATAMODEL$StorageDevice$TrimDeviceMethod.DISCARD_MOUNT_OPTION : valueOf;
    }

    public boolean hasFsUuid() {
        return (this.bitField0_ & 131072) != 0;
    }

    /**
     * Same lazy decoding and caching as the label.
     */
    public String getFsUuid() {
        Object obj = this.fsUuid_;
        if (obj instanceof String) {
            return (String) obj;
        }
        ByteString byteString = (ByteString) obj;
        String stringUtf8 = byteString.toStringUtf8();
        if (byteString.isValidUtf8()) {
            this.fsUuid_ = stringUtf8;
        }
        return stringUtf8;
    }

    public ByteString getFsUuidBytes() {
        Object obj = this.fsUuid_;
        if (obj instanceof String) {
            ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) obj);
            this.fsUuid_ = copyFromUtf8;
            return copyFromUtf8;
        }
        return (ByteString) obj;
    }

    public boolean hasDeviceCapacity() {
        return (this.bitField0_ & 262144) != 0;
    }

    public long getDeviceCapacity() {
        return this.deviceCapacity_;
    }

    public boolean hasCreatedByRpcRequestId() {
        return (this.bitField0_ & 524288) != 0;
    }

    public long getCreatedByRpcRequestId() {
        return this.createdByRpcRequestId_;
    }

    /**
     * Memo for isInitialized, where -1 means not yet computed and 1 means initialized.
     */
    private byte memoizedIsInitialized = -1;

    /**
     * No field is checked, so the first call stores 1 and every call returns true; parsing never
     * fails on missing fields.
     */
    public final boolean isInitialized() {
        byte memoizedIsInitialized = this.memoizedIsInitialized;
        if (memoizedIsInitialized == 1) {
            return true;
        }
        if (memoizedIsInitialized == 0) {
            return false;
        }
        this.memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Emits fields in ascending field-number order, even though the bit checks jump around, for
     * example bit 8 for field 18. Any change here must be matched in getSerializedSize, which
     * sizes exactly the same set of fields.
     */
    public void writeTo(CodedOutputStream codedOutputStream) throws IOException {
        if ((this.bitField0_ & 1) != 0) {
            codedOutputStream.writeInt64(1, this.deviceId_);
        }
        if ((this.bitField0_ & 2) != 0) {
            // writeString takes the stored String or ByteString as is, so nothing is decoded just
            // to write it.
            GeneratedMessageV3.writeString(codedOutputStream, 2, this.deviceLabel_);
        }
        if ((this.bitField0_ & 4) != 0) {
            codedOutputStream.writeEnum(3, this.deviceStatus_);
        }
        // Each content entry is written as its own length-delimited field 4, and each tag as its
        // own field 5, with no packing.
        for (int i = 0; i < this.content_.size(); i++) {
            codedOutputStream.writeMessage(4, (MessageLite) this.content_.get(i));
        }
        for (int i2 = 0; i2 < this.tags_.size(); i2++) {
            GeneratedMessageV3.writeString(codedOutputStream, 5, this.tags_.getRaw(i2));
        }
        if ((this.bitField0_ & 16) != 0) {
            GeneratedMessageV3.writeString(codedOutputStream, 6, this.deviceSerialNumber_);
        }
        if ((this.bitField0_ & 32) != 0) {
            GeneratedMessageV3.writeString(codedOutputStream, 7, this.deviceModel_);
        }
        if ((this.bitField0_ & 64) != 0) {
            codedOutputStream.writeInt64(8, this.lastCleanupMs_);
        }
        if ((this.bitField0_ & 128) != 0) {
            codedOutputStream.writeEnum(9, this.detectedDiskType_);
        }
        if ((this.bitField0_ & 256) != 0) {
            codedOutputStream.writeEnum(10, this.ledStatus_);
        }
        if ((this.bitField0_ & 512) != 0) {
            codedOutputStream.writeInt64(12, this.lastFstrimMs_);
        }
        if ((this.bitField0_ & 1024) != 0) {
            // Uses the getter, so it never passes a null field to writeMessage.
            codedOutputStream.writeMessage(13, getDeviceHealth());
        }
        if ((this.bitField0_ & 4096) != 0) {
            codedOutputStream.writeInt64(14, this.lastDeviceAvailableMs_);
        }
        if ((this.bitField0_ & 16384) != 0) {
            codedOutputStream.writeEnum(15, this.mountState_);
        }
        if ((this.bitField0_ & 131072) != 0) {
            GeneratedMessageV3.writeString(codedOutputStream, 16, this.fsUuid_);
        }
        if ((this.bitField0_ & 32768) != 0) {
            codedOutputStream.writeEnum(17, this.filesystemCheckBeforeMount_);
        }
        if ((this.bitField0_ & 8) != 0) {
            codedOutputStream.writeEnum(18, this.latestDeviceModeChangeOwner_);
        }
        if ((this.bitField0_ & 65536) != 0) {
            codedOutputStream.writeEnum(19, this.trimDeviceMethod_);
        }
        if ((this.bitField0_ & 8192) != 0) {
            codedOutputStream.writeInt64(20, this.deviceEmptySinceMs_);
        }
        if ((this.bitField0_ & 2048) != 0) {
            codedOutputStream.writeMessage(21, getDeviceHealthMetricSample());
        }
        if ((this.bitField0_ & 262144) != 0) {
            codedOutputStream.writeInt64(22, this.deviceCapacity_);
        }
        if ((this.bitField0_ & 524288) != 0) {
            codedOutputStream.writeInt64(23, this.createdByRpcRequestId_);
        }
        // Unknown fields come last, so re-serializing moves an unrecognized enum number after all
        // known fields.
        this.unknownFields.writeTo(codedOutputStream);
    }

    /**
     * memoizedSize is -1 until the first call. The cached total is reused afterwards, which relies
     * on the fields not changing once they are read.
     */
    public int getSerializedSize() {
        int i = this.memoizedSize;
        if (i != -1) {
            return i;
        }
        // The running total starts with field 1 when it is present, and 0 otherwise.
        int size = (this.bitField0_ & 1) != 0 ? 0 + CodedOutputStream.computeInt64Size(1, this.deviceId_) : 0;
        if ((this.bitField0_ & 2) != 0) {
            size += GeneratedMessageV3.computeStringSize(2, this.deviceLabel_);
        }
        if ((this.bitField0_ & 4) != 0) {
            size += CodedOutputStream.computeEnumSize(3, this.deviceStatus_);
        }
        for (int i2 = 0; i2 < this.content_.size(); i2++) {
            size += CodedOutputStream.computeMessageSize(4, (MessageLite) this.content_.get(i2));
        }
        // Sums each tag's length prefix plus its bytes, then adds one tag byte per entry because
        // tag 42 fits in a single byte. Two ASCII tags of one and two characters give
        // (1+1)+(1+2)=5, plus 2 tag bytes, for 7.
        int i3 = 0;
        for (int i4 = 0; i4 < this.tags_.size(); i4++) {
            i3 += computeStringSizeNoTag(this.tags_.getRaw(i4));
        }
        size = (size + i3) + (1 * getTagsList().size());
        if ((this.bitField0_ & 16) != 0) {
            size += GeneratedMessageV3.computeStringSize(6, this.deviceSerialNumber_);
        }
        if ((this.bitField0_ & 32) != 0) {
            size += GeneratedMessageV3.computeStringSize(7, this.deviceModel_);
        }
        if ((this.bitField0_ & 64) != 0) {
            size += CodedOutputStream.computeInt64Size(8, this.lastCleanupMs_);
        }
        if ((this.bitField0_ & 128) != 0) {
            size += CodedOutputStream.computeEnumSize(9, this.detectedDiskType_);
        }
        if ((this.bitField0_ & 256) != 0) {
            size += CodedOutputStream.computeEnumSize(10, this.ledStatus_);
        }
        if ((this.bitField0_ & 512) != 0) {
            size += CodedOutputStream.computeInt64Size(12, this.lastFstrimMs_);
        }
        if ((this.bitField0_ & 1024) != 0) {
            size += CodedOutputStream.computeMessageSize(13, getDeviceHealth());
        }
        if ((this.bitField0_ & 4096) != 0) {
            size += CodedOutputStream.computeInt64Size(14, this.lastDeviceAvailableMs_);
        }
        if ((this.bitField0_ & 16384) != 0) {
            size += CodedOutputStream.computeEnumSize(15, this.mountState_);
        }
        if ((this.bitField0_ & 131072) != 0) {
            size += GeneratedMessageV3.computeStringSize(16, this.fsUuid_);
        }
        if ((this.bitField0_ & 32768) != 0) {
            size += CodedOutputStream.computeEnumSize(17, this.filesystemCheckBeforeMount_);
        }
        if ((this.bitField0_ & 8) != 0) {
            size += CodedOutputStream.computeEnumSize(18, this.latestDeviceModeChangeOwner_);
        }
        if ((this.bitField0_ & 65536) != 0) {
            size += CodedOutputStream.computeEnumSize(19, this.trimDeviceMethod_);
        }
        if ((this.bitField0_ & 8192) != 0) {
            size += CodedOutputStream.computeInt64Size(20, this.deviceEmptySinceMs_);
        }
        if ((this.bitField0_ & 2048) != 0) {
            size += CodedOutputStream.computeMessageSize(21, getDeviceHealthMetricSample());
        }
        if ((this.bitField0_ & 262144) != 0) {
            size += CodedOutputStream.computeInt64Size(22, this.deviceCapacity_);
        }
        if ((this.bitField0_ & 524288) != 0) {
            size += CodedOutputStream.computeInt64Size(23, this.createdByRpcRequestId_);
        }
        // Unknown fields are added last, matching the order in writeTo.
        size += this.unknownFields.getSerializedSize();
        this.memoizedSize = size;
        return size;
    }

    /**
     * Any other type is handed to the superclass comparison. For each optional field, presence
     * must match first, and values are compared only when both sides have the field; two messages
     * that both lack a field are equal whatever they hold internally.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DIRDATAMODEL$StorageDevice)) {
            return super.equals(obj);
        }
        DIRDATAMODEL$StorageDevice other = (DIRDATAMODEL$StorageDevice) obj;
        if (hasDeviceId() != other.hasDeviceId()) {
            return false;
        }
        if (hasDeviceId() && getDeviceId() != other.getDeviceId()) {
            return false;
        }
        if (hasDeviceLabel() != other.hasDeviceLabel()) {
            return false;
        }
        if (hasDeviceLabel() && !getDeviceLabel().equals(other.getDeviceLabel())) {
            return false;
        }
        if (hasDeviceStatus() != other.hasDeviceStatus()) {
            return false;
        }
        // Enum fields are compared by their raw numbers, so two different numbers that both fall
        // back to the same constant still differ.
        if (hasDeviceStatus() && this.deviceStatus_ != other.deviceStatus_) {
            return false;
        }
        if (hasLatestDeviceModeChangeOwner() != other.hasLatestDeviceModeChangeOwner()) {
            return false;
        }
        if (hasLatestDeviceModeChangeOwner() && this.latestDeviceModeChangeOwner_ != other.latestDeviceModeChangeOwner_) {
            return false;
        }
        // Lists are compared whole and in order, so the same tags in a different order make the
        // messages unequal.
        if (!getContentList().equals(other.getContentList())) {
            return false;
        }
        if (!getTagsList().equals(other.getTagsList())) {
            return false;
        }
        if (hasDeviceSerialNumber() != other.hasDeviceSerialNumber()) {
            return false;
        }
        if (hasDeviceSerialNumber() && !getDeviceSerialNumber().equals(other.getDeviceSerialNumber())) {
            return false;
        }
        if (hasDeviceModel() != other.hasDeviceModel()) {
            return false;
        }
        if (hasDeviceModel() && !getDeviceModel().equals(other.getDeviceModel())) {
            return false;
        }
        if (hasLastCleanupMs() != other.hasLastCleanupMs()) {
            return false;
        }
        if (hasLastCleanupMs() && getLastCleanupMs() != other.getLastCleanupMs()) {
            return false;
        }
        if (hasDetectedDiskType() != other.hasDetectedDiskType()) {
            return false;
        }
        if (hasDetectedDiskType() && this.detectedDiskType_ != other.detectedDiskType_) {
            return false;
        }
        if (hasLedStatus() != other.hasLedStatus()) {
            return false;
        }
        if (hasLedStatus() && this.ledStatus_ != other.ledStatus_) {
            return false;
        }
        if (hasLastFstrimMs() != other.hasLastFstrimMs()) {
            return false;
        }
        if (hasLastFstrimMs() && getLastFstrimMs() != other.getLastFstrimMs()) {
            return false;
        }
        if (hasDeviceHealth() != other.hasDeviceHealth()) {
            return false;
        }
        // Nested messages are compared with their own equals, reached through the non-null
        // getters.
        if (hasDeviceHealth() && !getDeviceHealth().equals(other.getDeviceHealth())) {
            return false;
        }
        if (hasDeviceHealthMetricSample() != other.hasDeviceHealthMetricSample()) {
            return false;
        }
        if (hasDeviceHealthMetricSample() && !getDeviceHealthMetricSample().equals(other.getDeviceHealthMetricSample())) {
            return false;
        }
        if (hasLastDeviceAvailableMs() != other.hasLastDeviceAvailableMs()) {
            return false;
        }
        if (hasLastDeviceAvailableMs() && getLastDeviceAvailableMs() != other.getLastDeviceAvailableMs()) {
            return false;
        }
        if (hasDeviceEmptySinceMs() != other.hasDeviceEmptySinceMs()) {
            return false;
        }
        if (hasDeviceEmptySinceMs() && getDeviceEmptySinceMs() != other.getDeviceEmptySinceMs()) {
            return false;
        }
        if (hasMountState() != other.hasMountState()) {
            return false;
        }
        if (hasMountState() && this.mountState_ != other.mountState_) {
            return false;
        }
        if (hasFilesystemCheckBeforeMount() != other.hasFilesystemCheckBeforeMount()) {
            return false;
        }
        if (hasFilesystemCheckBeforeMount() && this.filesystemCheckBeforeMount_ != other.filesystemCheckBeforeMount_) {
            return false;
        }
        if (hasTrimDeviceMethod() != other.hasTrimDeviceMethod()) {
            return false;
        }
        if (hasTrimDeviceMethod() && this.trimDeviceMethod_ != other.trimDeviceMethod_) {
            return false;
        }
        if (hasFsUuid() != other.hasFsUuid()) {
            return false;
        }
        if (hasFsUuid() && !getFsUuid().equals(other.getFsUuid())) {
            return false;
        }
        if (hasDeviceCapacity() != other.hasDeviceCapacity()) {
            return false;
        }
        if (hasDeviceCapacity() && getDeviceCapacity() != other.getDeviceCapacity()) {
            return false;
        }
        if (hasCreatedByRpcRequestId() != other.hasCreatedByRpcRequestId()) {
            return false;
        }
        // The condition on the last field is inverted. When createdByRpcRequestId is absent or
        // equal on both sides, the result depends only on the unknown fields.
        if (!hasCreatedByRpcRequestId() || getCreatedByRpcRequestId() == other.getCreatedByRpcRequestId()) {
            return this.unknownFields.equals(other.unknownFields);
        }
        return false;
    }

    /**
     * memoizedHashCode 0 means not computed, so a real hash of 0 is recomputed on each call.
     * Starting from 19*41 = 779 plus the descriptor hash, each present field folds in as 53 * (37
     * * hash + fieldNumber) + valueHash. The field number, not the presence bit, enters the mix.
     */
    public int hashCode() {
        int i = this.memoizedHashCode;
        if (i != 0) {
            return i;
        }
        int hash = (19 * 41) + getDescriptor().hashCode();
        if (hasDeviceId()) {
            hash = (53 * ((37 * hash) + 1)) + Internal.hashLong(getDeviceId());
        }
        if (hasDeviceLabel()) {
            hash = (53 * ((37 * hash) + 2)) + getDeviceLabel().hashCode();
        }
        if (hasDeviceStatus()) {
            // Enums add their raw int, which agrees with equals comparing raw numbers.
            hash = (53 * ((37 * hash) + 3)) + this.deviceStatus_;
        }
        if (hasLatestDeviceModeChangeOwner()) {
            hash = (53 * ((37 * hash) + 18)) + this.latestDeviceModeChangeOwner_;
        }
        // Repeated fields count only when non-empty, mirroring presence for the singular fields.
        if (getContentCount() > 0) {
            hash = (53 * ((37 * hash) + 4)) + getContentList().hashCode();
        }
        if (getTagsCount() > 0) {
            hash = (53 * ((37 * hash) + 5)) + getTagsList().hashCode();
        }
        if (hasDeviceSerialNumber()) {
            hash = (53 * ((37 * hash) + 6)) + getDeviceSerialNumber().hashCode();
        }
        if (hasDeviceModel()) {
            hash = (53 * ((37 * hash) + 7)) + getDeviceModel().hashCode();
        }
        if (hasLastCleanupMs()) {
            hash = (53 * ((37 * hash) + 8)) + Internal.hashLong(getLastCleanupMs());
        }
        if (hasDetectedDiskType()) {
            hash = (53 * ((37 * hash) + 9)) + this.detectedDiskType_;
        }
        if (hasLedStatus()) {
            hash = (53 * ((37 * hash) + 10)) + this.ledStatus_;
        }
        if (hasLastFstrimMs()) {
            hash = (53 * ((37 * hash) + 12)) + Internal.hashLong(getLastFstrimMs());
        }
        if (hasDeviceHealth()) {
            hash = (53 * ((37 * hash) + 13)) + getDeviceHealth().hashCode();
        }
        if (hasDeviceHealthMetricSample()) {
            hash = (53 * ((37 * hash) + 21)) + getDeviceHealthMetricSample().hashCode();
        }
        if (hasLastDeviceAvailableMs()) {
            hash = (53 * ((37 * hash) + 14)) + Internal.hashLong(getLastDeviceAvailableMs());
        }
        if (hasDeviceEmptySinceMs()) {
            hash = (53 * ((37 * hash) + 20)) + Internal.hashLong(getDeviceEmptySinceMs());
        }
        if (hasMountState()) {
            hash = (53 * ((37 * hash) + 15)) + this.mountState_;
        }
        if (hasFilesystemCheckBeforeMount()) {
            hash = (53 * ((37 * hash) + 17)) + this.filesystemCheckBeforeMount_;
        }
        if (hasTrimDeviceMethod()) {
            hash = (53 * ((37 * hash) + 19)) + this.trimDeviceMethod_;
        }
        if (hasFsUuid()) {
            hash = (53 * ((37 * hash) + 16)) + getFsUuid().hashCode();
        }
        if (hasDeviceCapacity()) {
            hash = (53 * ((37 * hash) + 22)) + Internal.hashLong(getDeviceCapacity());
        }
        if (hasCreatedByRpcRequestId()) {
            hash = (53 * ((37 * hash) + 23)) + Internal.hashLong(getCreatedByRpcRequestId());
        }
        // Unknown fields are folded in last, by 29 * hash. Equal messages must carry equal unknown
        // fields.
        hash = (29 * hash) + this.unknownFields.hashCode();
        this.memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each overload delegates to PARSER. The byte and buffer forms report bad input as
     * InvalidProtocolBufferException.
     */
    public static DIRDATAMODEL$StorageDevice parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return (DIRDATAMODEL$StorageDevice) PARSER.parseFrom(byteBuffer);
    }

    public static DIRDATAMODEL$StorageDevice parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return (DIRDATAMODEL$StorageDevice) PARSER.parseFrom(byteBuffer, extensionRegistryLite);
    }

    public static DIRDATAMODEL$StorageDevice parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return (DIRDATAMODEL$StorageDevice) PARSER.parseFrom(byteString);
    }

    public static DIRDATAMODEL$StorageDevice parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return (DIRDATAMODEL$StorageDevice) PARSER.parseFrom(byteString, extensionRegistryLite);
    }

    public static DIRDATAMODEL$StorageDevice parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (DIRDATAMODEL$StorageDevice) PARSER.parseFrom(data);
    }

    public static DIRDATAMODEL$StorageDevice parseFrom(byte[] data, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return (DIRDATAMODEL$StorageDevice) PARSER.parseFrom(data, extensionRegistryLite);
    }

    /**
     * parseWithIOException lets stream read errors surface as IOException instead of wrapping
     * them.
     */
    public static DIRDATAMODEL$StorageDevice parseFrom(InputStream inputStream) throws IOException {
        return (DIRDATAMODEL$StorageDevice) GeneratedMessageV3.parseWithIOException(PARSER, inputStream);
    }

    public static DIRDATAMODEL$StorageDevice parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return (DIRDATAMODEL$StorageDevice) GeneratedMessageV3.parseWithIOException(PARSER, inputStream, extensionRegistryLite);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes. This lets several messages
     * share one stream when each was written with its length.
     */
    public static DIRDATAMODEL$StorageDevice parseDelimitedFrom(InputStream inputStream) throws IOException {
        return (DIRDATAMODEL$StorageDevice) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, inputStream);
    }

    public static DIRDATAMODEL$StorageDevice parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return (DIRDATAMODEL$StorageDevice) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, inputStream, extensionRegistryLite);
    }

    public static DIRDATAMODEL$StorageDevice parseFrom(CodedInputStream codedInputStream) throws IOException {
        return (DIRDATAMODEL$StorageDevice) GeneratedMessageV3.parseWithIOException(PARSER, codedInputStream);
    }

    public static DIRDATAMODEL$StorageDevice parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return (DIRDATAMODEL$StorageDevice) GeneratedMessageV3.parseWithIOException(PARSER, codedInputStream, extensionRegistryLite);
    }

    public DIRDATAMODEL$StorageDevice$Builder newBuilderForType() {
        return newBuilder();
    }

    /**
     * Starts from the default instance, so the builder holds every default set by the private
     * constructor.
     */
    public static DIRDATAMODEL$StorageDevice$Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Copies the present fields of the prototype into a fresh builder.
     */
    public static DIRDATAMODEL$StorageDevice$Builder newBuilder(DIRDATAMODEL$StorageDevice prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * For the default instance there is nothing to copy, so it skips the merge and returns an
     * empty builder.
     */
    public DIRDATAMODEL$StorageDevice$Builder toBuilder() {
        return this == DEFAULT_INSTANCE ? new DIRDATAMODEL$StorageDevice$Builder() : new DIRDATAMODEL$StorageDevice$Builder().mergeFrom(this);
    }

    /**
     * Builds a builder linked to a parent builder, for use when this message is edited as a nested
     * field.
     */
    protected DIRDATAMODEL$StorageDevice$Builder newBuilderForType(GeneratedMessageV3$BuilderParent parent) {
        return new DIRDATAMODEL$StorageDevice$Builder(parent);
    }

    /**
     * Shared instance with all defaults. toBuilder tests it by identity, and
     * getDefaultInstanceForType returns it.
     */
    private static final DIRDATAMODEL$StorageDevice DEFAULT_INSTANCE = new DIRDATAMODEL$StorageDevice();

    public static DIRDATAMODEL$StorageDevice getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Reads a StorageDevice from the wire format via the parsing constructor.
    public static final Parser<DIRDATAMODEL$StorageDevice> PARSER = new AbstractParser<DIRDATAMODEL$StorageDevice>() {
        // Builds through the stream constructor with no initialization check. AbstractParser's
        // parseFrom then calls isInitialized, which for this message always passes.
        public DIRDATAMODEL$StorageDevice parsePartialFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return new DIRDATAMODEL$StorageDevice(codedInputStream, extensionRegistryLite);
        }
    };

    /**
     * Returns the same PARSER instance used by every parseFrom overload.
     */
    public static Parser<DIRDATAMODEL$StorageDevice> parser() {
        return PARSER;
    }

    public Parser<DIRDATAMODEL$StorageDevice> getParserForType() {
        return PARSER;
    }

    /**
     * Returns the shared default instance whatever the state of this instance.
     */
    public DIRDATAMODEL$StorageDevice getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }
}
