/*
 * Holds one immutable snapshot of health-manager counters, two enum states, a list of reason
 * strings and a boolean, and converts it to and from the protobuf wire format. The parsing
 * constructor reads tags until the input ends, sets one presence bit in bitField0_ for each scalar
 * field it sees, and sends enum numbers it does not recognise to the unknown-field set. writeTo
 * and getSerializedSize check the same presence bits and go in field-number order, so the two must
 * stay in step. equals and hashCode also check those bits, so an unset field never affects them.
 * Builders start from DEFAULT_INSTANCE through toBuilder, and every static parseFrom overload
 * hands off to PARSER.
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
 * Immutable status message for the peldavik.json.HealthManagerStatus type. Every scalar field is
 * optional, so presence is tracked in bitField0_ apart from the value. A field that is not set
 * still reads as its default value but is left out of writeTo, equals and hashCode.
 */
public final  class MGMTAPI$HealthManagerStatus extends
    GeneratedMessageV3 implements
    MGMTAPI$HealthManagerStatusOrBuilder {
private static final long serialVersionUID = 0L;
  /**
   * Presence bits for the scalar fields, given in declaration order rather than field-number
   * order: 0x1 state, 0x2 start ms, 0x4 cleanup, 0x8 fstrim, 0x10 scrub, 0x20 running tasks, 0x40
   * defective, 0x80 catchup, 0x100 enforce placement, 0x200 volume erasure, 0x400 without primary,
   * 0x800 syncing replica, 0x1000 snapshot erasure, 0x2000 hosts update, 0x4000 system health,
   * 0x8000 registry in sync. The repeated reason list has no bit here.
   */
  int bitField0_;

  /**
   * Field numbers are mixed into hashCode below and match the tags the parser switches on, where
   * tag = number << 3 | wire type.
   */
  public static final int
      NEXT_MAINTENANCE_WINDOW_STATE_FIELD_NUMBER = 1;

  /**
   * Holds the raw enum number rather than the enum object; the parser stores a number here only
   * when MaintenanceWindowMode.valueOf resolves it.
   */
  int nextMaintenanceWindowState_;

  public static final int
      NEXT_MAINTENANCE_WINDOW_START_MS_FIELD_NUMBER = 2;

  long nextMaintenanceWindowStartMs_;

  public static final int
      DEVICES_WITH_CLEANUP_DUE_FIELD_NUMBER = 3;

  int devicesWithCleanupDue_;

  public static final int 
    DEVICES_WITH_FSTRIM_DUE_FIELD_NUMBER = 4;

int devicesWithFstrimDue_;

  public static final int
      VOLUMES_WITH_SCRUB_DUE_FIELD_NUMBER = 5;

  int volumesWithScrubDue_;

  public static final int
      RUNNING_HEALTH_MANAGER_TASKS_FIELD_NUMBER = 6;

  int runningHealthManagerTasks_;

  public static final int
      DEFECTIVE_DEVICES_FIELD_NUMBER = 7;

  int defectiveDevices_;

  public static final int
      DEVICES_WITH_CATCHUP_DUE_FIELD_NUMBER = 8;

  int devicesWithCatchupDue_;

  public static final int
      VOLUMES_WITH_ENFORCE_PLACEMENT_DUE_FIELD_NUMBER = 9;

  int volumesWithEnforcePlacementDue_;

  public static final int
      VOLUMES_WITH_ERASURE_DUE_FIELD_NUMBER = 12;

  /**
   * Field 12 is declared before fields 20, 21, 13, 11 and 10, which is why its presence bit 0x200
   * comes before theirs even though its number is higher.
   */
  int volumesWithErasureDue_;

  public static final int
      VOLUMES_WITHOUT_PRIMARY_FIELD_NUMBER = 20;

  int volumesWithoutPrimary_;

  public static final int
      VOLUMES_WITH_SYNCING_REPLICA_FIELD_NUMBER = 21;

  int volumesWithSyncingReplica_;

  public static final int
      SNAPSHOTS_WITH_ERASURE_DUE_FIELD_NUMBER = 13;

  int snapshotsWithErasureDue_;

  public static final int
      HOSTS_WITH_VERSION_UPDATE_DUE_FIELD_NUMBER = 11;

  int hostsWithVersionUpdateDue_;

  public static final int
      SYSTEM_HEALTH_FIELD_NUMBER = 10;

  /**
   * Field 10 takes bit 0x4000 because it is declared late in the class; reads and writes must use
   * that bit, not one worked out from the field number.
   */
  int systemHealth_;

  public static final int
      SYSTEM_HEALTH_REASON_FIELD_NUMBER = 14;

  /**
   * Starts as the shared LazyStringArrayList.EMPTY and is replaced by a new list only when the
   * parser meets the first element, so messages without reasons all share one empty list.
   */
  LazyStringList systemHealthReason_;

  public static final int
      REGISTRY_REPLICAS_IN_SYNC_FIELD_NUMBER = 15;

  /**
   * Its presence is bit 0x8000 in bitField0_; the parser's local mutable_bitField0_ also uses
   * 0x8000, but for the reason list, and the two masks are kept in separate variables.
   */
  boolean registryReplicasInSync_;

  /**
   * -1 means not yet checked, 1 means true and 0 means false; see isInitialized.
   */
  private byte memoizedIsInitialized = -1;

  // Use MGMTAPI$HealthManagerStatus.newBuilder() to construct.
  MGMTAPI$HealthManagerStatus(GeneratedMessageV3.Builder<?> builder) {
    // Only the base class receives the builder here; this constructor itself assigns none of the
    // fields declared above.
    super(builder);
  }
  private MGMTAPI$HealthManagerStatus() {
    // Raw number 1 is the starting value for both enums; the presence bits stay clear, so these
    // starting values are neither written nor compared.
    nextMaintenanceWindowState_ = 1;
    systemHealth_ = 1;
    // Shares the immutable empty list; the parser swaps in its own list before adding, so this
    // shared instance is never appended to.
    systemHealthReason_ = LazyStringArrayList.EMPTY;
  }

  @Override
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Gives the base class a blank instance with the same starting values as DEFAULT_INSTANCE.
    return new MGMTAPI$HealthManagerStatus();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    // Fields the parser could not map, including enum numbers with no matching constant, as
    // gathered by the parsing constructor.
    return this.unknownFields;
  }
  MGMTAPI$HealthManagerStatus(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-arg constructor first so the enum starting values and the empty reason list are
    // in place before any tag is read.
    this();
    // A null registry is rejected before any byte of input is consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Tracks only whether the reason list has been replaced by a private list; it is kept apart
    // from bitField0_ because the list has no presence bit.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // Each tag packs the field number and wire type as number << 3 | type, so tag 8 is field 1
        // varint, 114 is field 14 length-delimited (14 << 3 | 2) and 160 is field 20 varint.
        int tag = input.readTag();
        switch (tag) {
          // Tag 0 marks the end of input and ends the loop normally.
          case 0:
            done = true;
            break;
          default: {
            // Fields with no case are copied into unknownFields so they survive a round trip
            // through writeTo; a false return, as for an end-group tag, ends parsing.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 8: {
            // readEnum reads a plain varint, so any int can arrive here, including numbers with no
            // matching constant.
            int rawValue = input.readEnum();
              @SuppressWarnings("deprecation")
              MGMTAPI$HealthManagerStatus$MaintenanceWindowMode value = MGMTAPI$HealthManagerStatus$MaintenanceWindowMode.valueOf(rawValue);
            // An unrecognised number is kept as an unknown varint under field 1 and the presence
            // bit stays clear. For example, rawValue 99 with no constant leaves
            // hasNextMaintenanceWindowState false, and writeTo re-emits 99 after the known fields.
            if (value == null) {
              unknownFields.mergeVarintField(1, rawValue);
            } else {
              bitField0_ |= 0x00000001;
              nextMaintenanceWindowState_ = rawValue;
            }
            break;
          }
          // A repeated tag for a scalar field is not an error; the last value read wins and the
          // bit is simply set again.
          case 16: {
            bitField0_ |= 0x00000002;
            // Read as a 64-bit varint with no range check, so any long, including a negative one,
            // is kept as read.
            nextMaintenanceWindowStartMs_ = input.readInt64();
            break;
          }
          case 24: {
            bitField0_ |= 0x00000004;
            // int32 counts are read as varints and stored as they arrive, with no check on sign or
            // range.
            devicesWithCleanupDue_ = input.readInt32();
            break;
          }
          case 32: {
                bitField0_ |= 0x00000008;
                devicesWithFstrimDue_ = input.readInt32();
                break;
            }
          case 40: {
            bitField0_ |= 0x00000010;
            volumesWithScrubDue_ = input.readInt32();
            break;
          }
          case 48: {
            bitField0_ |= 0x00000020;
            runningHealthManagerTasks_ = input.readInt32();
            break;
          }
          case 56: {
            bitField0_ |= 0x00000040;
            defectiveDevices_ = input.readInt32();
            break;
          }
          case 64: {
            bitField0_ |= 0x00000080;
            devicesWithCatchupDue_ = input.readInt32();
            break;
          }
          case 72: {
            bitField0_ |= 0x00000100;
            volumesWithEnforcePlacementDue_ = input.readInt32();
            break;
          }
          case 80: {
            // Handled the same way as field 1, except that the presence bit is 0x4000 and
            // unrecognised numbers go to unknown field 10.
            int rawValue = input.readEnum();
              @SuppressWarnings("deprecation")
              MGMTAPI$HealthManagerStatus$SystemHealth value = MGMTAPI$HealthManagerStatus$SystemHealth.valueOf(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(10, rawValue);
            } else {
              bitField0_ |= 0x00004000;
              systemHealth_ = rawValue;
            }
            break;
          }
          case 88: {
            // Field 11 maps to bit 0x2000, not to a bit worked out from its number; the cases
            // below likewise use declaration-order bits.
            bitField0_ |= 0x00002000;
            hostsWithVersionUpdateDue_ = input.readInt32();
            break;
          }
          case 96: {
            bitField0_ |= 0x00000200;
            volumesWithErasureDue_ = input.readInt32();
            break;
          }
          case 104: {
            bitField0_ |= 0x00001000;
            snapshotsWithErasureDue_ = input.readInt32();
            break;
          }
          case 114: {
            // The raw bytes are stored as they arrive; readBytes itself does not check that they
            // are valid UTF-8.
            ByteString bs = input.readBytes();
            // On the first element, the shared EMPTY list is replaced by a new list owned by this
            // message; later elements are appended to it, which keeps wire order and duplicates.
            if (!((mutable_bitField0_ & 0x00008000) != 0)) {
              systemHealthReason_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00008000;
            }
            systemHealthReason_.add(bs);
            break;
          }
          case 120: {
            // Sets bit 0x8000 in bitField0_, which is separate from the 0x8000 bit of
            // mutable_bitField0_ used for the reason list.
            bitField0_ |= 0x00008000;
            registryReplicasInSync_ = input.readBool();
            break;
          }
          case 160: {
            // Field 20 varint gives tag 160, which needs two bytes on the wire, unlike the
            // one-byte tags of fields 1 to 15.
            bitField0_ |= 0x00000400;
            volumesWithoutPrimary_ = input.readInt32();
            break;
          }
          case 168: {
            bitField0_ |= 0x00000800;
            volumesWithSyncingReplica_ = input.readInt32();
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached so callers can see what was read before the error;
      // the finally block below still freezes it.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Other I/O failures are wrapped so callers see one exception type, again carrying the
      // partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure: a list the parser created is frozen as an unmodifiable
      // view, so getSystemHealthReasonList never hands out a list callers can change, while the
      // shared EMPTY list needs no wrapping.
      if (((mutable_bitField0_ & 0x00008000) != 0)) {
        systemHealthReason_ = systemHealthReason_.getUnmodifiableView();
      }
      // Built in the finally block so the unknown fields read so far are attached even when
      // parsing throws.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptor
      getDescriptor() {
    // Descriptor held by the enclosing MGMTAPI class; hashCode mixes it in first, so messages of
    // different types hash apart.
    return MGMTAPI.internal_static_peldavik_json_HealthManagerStatus_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds reflection accessors to this class and its builder; ensureFieldAccessorsInitialized
    // fills the shared table on first use.
    return MGMTAPI.internal_static_peldavik_json_HealthManagerStatus_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MGMTAPI$HealthManagerStatus.class, MGMTAPI$HealthManagerStatus$Builder.class);
  }

  /**
   * <code>optional .peldavik.json.HealthManagerStatus.MaintenanceWindowMode next_maintenance_window_state = 1 [default = ACTIVE];</code>
   * @return Whether the nextMaintenanceWindowState field is set.
   */
  @Override public boolean hasNextMaintenanceWindowState() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional .peldavik.json.HealthManagerStatus.MaintenanceWindowMode next_maintenance_window_state = 1 [default = ACTIVE];</code>
   * @return The nextMaintenanceWindowState.
   */
  @Override public MGMTAPI$HealthManagerStatus$MaintenanceWindowMode getNextMaintenanceWindowState() {
    @SuppressWarnings("deprecation")
    MGMTAPI$HealthManagerStatus$MaintenanceWindowMode result = MGMTAPI$HealthManagerStatus$MaintenanceWindowMode.valueOf(nextMaintenanceWindowState_);
    // A stored number that matches no constant falls back to ACTIVE instead of returning null.
    return result == null ? MGMTAPI$HealthManagerStatus$MaintenanceWindowMode.ACTIVE : result;
  }

  /**
   * <code>optional int64 next_maintenance_window_start_ms = 2;</code>
   * @return Whether the nextMaintenanceWindowStartMs field is set.
   */
  @Override
  public boolean hasNextMaintenanceWindowStartMs() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional int64 next_maintenance_window_start_ms = 2;</code>
   * @return The nextMaintenanceWindowStartMs.
   */
  @Override
  public long getNextMaintenanceWindowStartMs() {
    // Returns 0 when hasNextMaintenanceWindowStartMs is false, so presence must be checked to tell
    // an unset value from a real zero; the same holds for every int32 getter below.
    return nextMaintenanceWindowStartMs_;
  }

  /**
   * <code>optional int32 devices_with_cleanup_due = 3;</code>
   * @return Whether the devicesWithCleanupDue field is set.
   */
  @Override
  public boolean hasDevicesWithCleanupDue() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional int32 devices_with_cleanup_due = 3;</code>
   * @return The devicesWithCleanupDue.
   */
  @Override
  public int getDevicesWithCleanupDue() {
    return devicesWithCleanupDue_;
  }

  /**
 * <code>optional int32 devices_with_fstrim_due = 4;</code>
 * @return Whether the devicesWithFstrimDue field is set.
 */
@Override
public boolean hasDevicesWithFstrimDue() {
    return ( (bitField0_ & 0x00000008 ) != 0 );
}

/**
 * <code>optional int32 devices_with_fstrim_due = 4;</code>
 * @return The devicesWithFstrimDue.
 */
@Override
public int getDevicesWithFstrimDue() {
    return devicesWithFstrimDue_;
}

  /**
   * <code>optional int32 volumes_with_scrub_due = 5;</code>
   * @return Whether the volumesWithScrubDue field is set.
   */
  @Override
  public boolean hasVolumesWithScrubDue() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>optional int32 volumes_with_scrub_due = 5;</code>
   * @return The volumesWithScrubDue.
   */
  @Override
  public int getVolumesWithScrubDue() {
    return volumesWithScrubDue_;
  }

  /**
   * <code>optional int32 running_health_manager_tasks = 6;</code>
   * @return Whether the runningHealthManagerTasks field is set.
   */
  @Override
  public boolean hasRunningHealthManagerTasks() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>optional int32 running_health_manager_tasks = 6;</code>
   * @return The runningHealthManagerTasks.
   */
  @Override
  public int getRunningHealthManagerTasks() {
    return runningHealthManagerTasks_;
  }

  /**
   * <code>optional int32 defective_devices = 7;</code>
   * @return Whether the defectiveDevices field is set.
   */
  @Override
  public boolean hasDefectiveDevices() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * <code>optional int32 defective_devices = 7;</code>
   * @return The defectiveDevices.
   */
  @Override
  public int getDefectiveDevices() {
    return defectiveDevices_;
  }

  /**
   * <code>optional int32 devices_with_catchup_due = 8;</code>
   * @return Whether the devicesWithCatchupDue field is set.
   */
  @Override
  public boolean hasDevicesWithCatchupDue() {
    return ((bitField0_ & 0x00000080) != 0);
  }
  /**
   * <code>optional int32 devices_with_catchup_due = 8;</code>
   * @return The devicesWithCatchupDue.
   */
  @Override
  public int getDevicesWithCatchupDue() {
    return devicesWithCatchupDue_;
  }

  /**
   * <code>optional int32 volumes_with_enforce_placement_due = 9;</code>
   * @return Whether the volumesWithEnforcePlacementDue field is set.
   */
  @Override
  public boolean hasVolumesWithEnforcePlacementDue() {
    return ((bitField0_ & 0x00000100) != 0);
  }
  /**
   * <code>optional int32 volumes_with_enforce_placement_due = 9;</code>
   * @return The volumesWithEnforcePlacementDue.
   */
  @Override
  public int getVolumesWithEnforcePlacementDue() {
    return volumesWithEnforcePlacementDue_;
  }

  /**
   * <code>optional int32 volumes_with_erasure_due = 12;</code>
   * @return Whether the volumesWithErasureDue field is set.
   */
  @Override
  public boolean hasVolumesWithErasureDue() {
    return ((bitField0_ & 0x00000200) != 0);
  }
  /**
   * <code>optional int32 volumes_with_erasure_due = 12;</code>
   * @return The volumesWithErasureDue.
   */
  @Override
  public int getVolumesWithErasureDue() {
    return volumesWithErasureDue_;
  }

  /**
   * <code>optional int32 volumes_without_primary = 20;</code>
   * @return Whether the volumesWithoutPrimary field is set.
   */
  @Override
  public boolean hasVolumesWithoutPrimary() {
    return ((bitField0_ & 0x00000400) != 0);
  }
  /**
   * <code>optional int32 volumes_without_primary = 20;</code>
   * @return The volumesWithoutPrimary.
   */
  @Override
  public int getVolumesWithoutPrimary() {
    return volumesWithoutPrimary_;
  }

  /**
   * <code>optional int32 volumes_with_syncing_replica = 21;</code>
   * @return Whether the volumesWithSyncingReplica field is set.
   */
  @Override
  public boolean hasVolumesWithSyncingReplica() {
    return ((bitField0_ & 0x00000800) != 0);
  }
  /**
   * <code>optional int32 volumes_with_syncing_replica = 21;</code>
   * @return The volumesWithSyncingReplica.
   */
  @Override
  public int getVolumesWithSyncingReplica() {
    return volumesWithSyncingReplica_;
  }

  /**
   * <code>optional int32 snapshots_with_erasure_due = 13;</code>
   * @return Whether the snapshotsWithErasureDue field is set.
   */
  @Override
  public boolean hasSnapshotsWithErasureDue() {
    return ((bitField0_ & 0x00001000) != 0);
  }
  /**
   * <code>optional int32 snapshots_with_erasure_due = 13;</code>
   * @return The snapshotsWithErasureDue.
   */
  @Override
  public int getSnapshotsWithErasureDue() {
    return snapshotsWithErasureDue_;
  }

  /**
   * <code>optional int32 hosts_with_version_update_due = 11;</code>
   * @return Whether the hostsWithVersionUpdateDue field is set.
   */
  @Override
  public boolean hasHostsWithVersionUpdateDue() {
    return ((bitField0_ & 0x00002000) != 0);
  }
  /**
   * <code>optional int32 hosts_with_version_update_due = 11;</code>
   * @return The hostsWithVersionUpdateDue.
   */
  @Override
  public int getHostsWithVersionUpdateDue() {
    return hostsWithVersionUpdateDue_;
  }

  /**
   * <code>optional .peldavik.json.HealthManagerStatus.SystemHealth system_health = 10 [default = HEALTHY];</code>
   * @return Whether the systemHealth field is set.
   */
  @Override public boolean hasSystemHealth() {
    return ((bitField0_ & 0x00004000) != 0);
  }
  /**
   * <code>optional .peldavik.json.HealthManagerStatus.SystemHealth system_health = 10 [default = HEALTHY];</code>
   * @return The systemHealth.
   */
  @Override public MGMTAPI$HealthManagerStatus$SystemHealth getSystemHealth() {
    @SuppressWarnings("deprecation")
    MGMTAPI$HealthManagerStatus$SystemHealth result = MGMTAPI$HealthManagerStatus$SystemHealth.valueOf(systemHealth_);
    // Falls back to HEALTHY instead of null when the stored number matches no constant.
    return result == null ? MGMTAPI$HealthManagerStatus$SystemHealth.HEALTHY : result;
  }

  /**
   * <code>repeated string system_health_reason = 14;</code>
   * @return A list containing the systemHealthReason.
   */
  @Override
  public ProtocolStringList
      getSystemHealthReasonList() {
    // Returns the internal list itself; after parsing it is either the shared empty list or an
    // unmodifiable view.
    return systemHealthReason_;
  }
  /**
   * <code>repeated string system_health_reason = 14;</code>
   * @return The count of systemHealthReason.
   */
  @Override
  public int getSystemHealthReasonCount() {
    return systemHealthReason_.size();
  }
  /**
   * <code>repeated string system_health_reason = 14;</code>
   * @param index The index of the element to return.
   * @return The systemHealthReason at the given index.
   */
  @Override
  public String getSystemHealthReason(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0 to getSystemHealthReasonCount() - 1.
    return systemHealthReason_.get(index);
  }
  /**
   * <code>repeated string system_health_reason = 14;</code>
   * @param index The index of the value to return.
   * @return The bytes of the systemHealthReason at the given index.
   */
  @Override
  public ByteString
      getSystemHealthReasonBytes(int index) {
    // Returns the element as a ByteString, the same form writeTo and getSerializedSize take
    // through getRaw.
    return systemHealthReason_.getByteString(index);
  }

  /**
   * <code>optional bool registry_replicas_in_sync = 15;</code>
   * @return Whether the registryReplicasInSync field is set.
   */
  @Override
  public boolean hasRegistryReplicasInSync() {
    return ((bitField0_ & 0x00008000) != 0);
  }
  /**
   * <code>optional bool registry_replicas_in_sync = 15;</code>
   * @return The registryReplicasInSync.
   */
  @Override
  public boolean getRegistryReplicasInSync() {
    // Returns false when unset; hasRegistryReplicasInSync tells an unset value from an explicit
    // false.
    return registryReplicasInSync_;
  }

  @Override
  public final boolean isInitialized() {
    // The message has no required fields, so the check always ends true; the byte only caches that
    // answer, with -1 meaning not yet asked.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in ascending field-number order, which is why the bit masks below appear
    // out of order: field 10 uses 0x4000 and field 11 uses 0x2000. Each unset field is skipped
    // entirely.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeEnum(1, nextMaintenanceWindowState_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt64(2, nextMaintenanceWindowStartMs_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt32(3, devicesWithCleanupDue_);
    }
    if (((bitField0_ & 0x00000008 ) != 0)) {
        output.writeInt32(4, devicesWithFstrimDue_ );
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeInt32(5, volumesWithScrubDue_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      output.writeInt32(6, runningHealthManagerTasks_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      output.writeInt32(7, defectiveDevices_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      output.writeInt32(8, devicesWithCatchupDue_);
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      output.writeInt32(9, volumesWithEnforcePlacementDue_);
    }
    if (((bitField0_ & 0x00004000) != 0)) {
      output.writeEnum(10, systemHealth_);
    }
    if (((bitField0_ & 0x00002000) != 0)) {
      output.writeInt32(11, hostsWithVersionUpdateDue_);
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      output.writeInt32(12, volumesWithErasureDue_);
    }
    if (((bitField0_ & 0x00001000) != 0)) {
      output.writeInt32(13, snapshotsWithErasureDue_);
    }
    // Reasons have no presence bit: every element is written with its own tag 14, and an empty
    // list writes nothing.
    for (int i = 0; i < systemHealthReason_.size(); i++) {
      GeneratedMessageV3.writeString(output, 14, systemHealthReason_.getRaw(i));
    }
    if (((bitField0_ & 0x00008000) != 0)) {
      output.writeBool(15, registryReplicasInSync_);
    }
    if (((bitField0_ & 0x00000400) != 0)) {
      output.writeInt32(20, volumesWithoutPrimary_);
    }
    if (((bitField0_ & 0x00000800) != 0)) {
      output.writeInt32(21, volumesWithSyncingReplica_);
    }
    // Unknown fields, including unrecognised enum numbers saved by the parser, are appended after
    // all known fields, so they survive a parse and re-serialise round trip.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until it is computed; the message is immutable, so the first result stays
    // valid.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // Each term must mirror the matching write in writeTo under the same bit; otherwise the
    // precomputed size would disagree with the bytes actually written.
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeEnumSize(1, nextMaintenanceWindowState_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeInt64Size(2, nextMaintenanceWindowStartMs_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream.computeInt32Size(3, devicesWithCleanupDue_);
    }
    if (((bitField0_ & 0x00000008 ) != 0)) {
        size += CodedOutputStream.computeInt32Size(4, devicesWithFstrimDue_ );
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += CodedOutputStream.computeInt32Size(5, volumesWithScrubDue_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += CodedOutputStream.computeInt32Size(6, runningHealthManagerTasks_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      size += CodedOutputStream.computeInt32Size(7, defectiveDevices_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      size += CodedOutputStream.computeInt32Size(8, devicesWithCatchupDue_);
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      size += CodedOutputStream.computeInt32Size(9, volumesWithEnforcePlacementDue_);
    }
    if (((bitField0_ & 0x00004000) != 0)) {
      size += CodedOutputStream.computeEnumSize(10, systemHealth_);
    }
    if (((bitField0_ & 0x00002000) != 0)) {
      size += CodedOutputStream.computeInt32Size(11, hostsWithVersionUpdateDue_);
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      size += CodedOutputStream.computeInt32Size(12, volumesWithErasureDue_);
    }
    if (((bitField0_ & 0x00001000) != 0)) {
      size += CodedOutputStream.computeInt32Size(13, snapshotsWithErasureDue_);
    }
    {
      // Sums each element's length prefix and UTF-8 bytes, without its tag.
      int dataSize = 0;
      for (int i = 0; i < systemHealthReason_.size(); i++) {
        dataSize += computeStringSizeNoTag(systemHealthReason_.getRaw(i));
      }
      size += dataSize;
      // Adds one tag byte per element, since tag 114 fits in a single varint byte. For example,
      // reasons "ab" and "c" give dataSize (1 + 2) + (1 + 1) = 5, plus 2 tag bytes, so 7 in all.
      size += 1 * getSystemHealthReasonList().size();
    }
    if (((bitField0_ & 0x00008000) != 0)) {
      size += CodedOutputStream.computeBoolSize(15, registryReplicasInSync_);
    }
    if (((bitField0_ & 0x00000400) != 0)) {
      // Fields 20 and 21 have two-byte tags; computeInt32Size works that out from the field
      // number.
      size += CodedOutputStream.computeInt32Size(20, volumesWithoutPrimary_);
    }
    if (((bitField0_ & 0x00000800) != 0)) {
      size += CodedOutputStream.computeInt32Size(21, volumesWithSyncingReplica_);
    }
    // Unknown fields count toward the size because writeTo writes them too.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Identity check before any field is compared.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MGMTAPI$HealthManagerStatus)) {
      // An object of another type is passed to the base class comparison rather than rejected
      // here.
      return super.equals(obj);
    }
    MGMTAPI$HealthManagerStatus other = (MGMTAPI$HealthManagerStatus) obj;

    // For each scalar field, presence must match first and values are compared only when both are
    // set, so an unset field never equals one explicitly set to its default.
    if (hasNextMaintenanceWindowState() != other.hasNextMaintenanceWindowState()) return false;
    if (hasNextMaintenanceWindowState()) {
      // Enums are compared by their raw stored numbers, not through the getter's fallback
      // constant.
      if (nextMaintenanceWindowState_ != other.nextMaintenanceWindowState_) return false;
    }
    if (hasNextMaintenanceWindowStartMs() != other.hasNextMaintenanceWindowStartMs()) return false;
    if (hasNextMaintenanceWindowStartMs()) {
      if (getNextMaintenanceWindowStartMs()
          != other.getNextMaintenanceWindowStartMs()) return false;
    }
    if (hasDevicesWithCleanupDue() != other.hasDevicesWithCleanupDue()) return false;
    if (hasDevicesWithCleanupDue()) {
      if (getDevicesWithCleanupDue()
          != other.getDevicesWithCleanupDue()) return false;
    }
    if (hasDevicesWithFstrimDue() != other.hasDevicesWithFstrimDue()) return false;
    if (hasDevicesWithFstrimDue()) {
      if (getDevicesWithFstrimDue()
          != other.getDevicesWithFstrimDue()) return false;
    }
    if (hasVolumesWithScrubDue() != other.hasVolumesWithScrubDue()) return false;
    if (hasVolumesWithScrubDue()) {
      if (getVolumesWithScrubDue()
          != other.getVolumesWithScrubDue()) return false;
    }
    if (hasRunningHealthManagerTasks() != other.hasRunningHealthManagerTasks()) return false;
    if (hasRunningHealthManagerTasks()) {
      if (getRunningHealthManagerTasks()
          != other.getRunningHealthManagerTasks()) return false;
    }
    if (hasDefectiveDevices() != other.hasDefectiveDevices()) return false;
    if (hasDefectiveDevices()) {
      if (getDefectiveDevices()
          != other.getDefectiveDevices()) return false;
    }
    if (hasDevicesWithCatchupDue() != other.hasDevicesWithCatchupDue()) return false;
    if (hasDevicesWithCatchupDue()) {
      if (getDevicesWithCatchupDue()
          != other.getDevicesWithCatchupDue()) return false;
    }
    if (hasVolumesWithEnforcePlacementDue() != other.hasVolumesWithEnforcePlacementDue()) return false;
    if (hasVolumesWithEnforcePlacementDue()) {
      if (getVolumesWithEnforcePlacementDue()
          != other.getVolumesWithEnforcePlacementDue()) return false;
    }
    if (hasVolumesWithErasureDue() != other.hasVolumesWithErasureDue()) return false;
    if (hasVolumesWithErasureDue()) {
      if (getVolumesWithErasureDue()
          != other.getVolumesWithErasureDue()) return false;
    }
    if (hasVolumesWithoutPrimary() != other.hasVolumesWithoutPrimary()) return false;
    if (hasVolumesWithoutPrimary()) {
      if (getVolumesWithoutPrimary()
          != other.getVolumesWithoutPrimary()) return false;
    }
    if (hasVolumesWithSyncingReplica() != other.hasVolumesWithSyncingReplica()) return false;
    if (hasVolumesWithSyncingReplica()) {
      if (getVolumesWithSyncingReplica()
          != other.getVolumesWithSyncingReplica()) return false;
    }
    if (hasSnapshotsWithErasureDue() != other.hasSnapshotsWithErasureDue()) return false;
    if (hasSnapshotsWithErasureDue()) {
      if (getSnapshotsWithErasureDue()
          != other.getSnapshotsWithErasureDue()) return false;
    }
    if (hasHostsWithVersionUpdateDue() != other.hasHostsWithVersionUpdateDue()) return false;
    if (hasHostsWithVersionUpdateDue()) {
      if (getHostsWithVersionUpdateDue()
          != other.getHostsWithVersionUpdateDue()) return false;
    }
    if (hasSystemHealth() != other.hasSystemHealth()) return false;
    if (hasSystemHealth()) {
      if (systemHealth_ != other.systemHealth_) return false;
    }
    // The list has no presence, so it is always compared, and order and duplicates matter; for
    // example ["a","b"] differs from ["b","a"].
    if (!getSystemHealthReasonList()
        .equals(other.getSystemHealthReasonList())) return false;
    if (hasRegistryReplicasInSync() != other.hasRegistryReplicasInSync()) return false;
    if (hasRegistryReplicasInSync()) {
      if (getRegistryReplicasInSync()
          != other.getRegistryReplicasInSync()) return false;
    }
    // Unknown fields count too, so two messages with equal known fields but different unrecognised
    // data are unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed; the message is immutable, so a cached hash stays valid.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each set field mixes in its field number (times 37) and then its value (times 53), so the
    // same value in a different field gives a different hash; unset fields add nothing, which
    // matches equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasNextMaintenanceWindowState()) {
      hash = (37 * hash) + NEXT_MAINTENANCE_WINDOW_STATE_FIELD_NUMBER;
      hash = (53 * hash) + nextMaintenanceWindowState_;
    }
    if (hasNextMaintenanceWindowStartMs()) {
      hash = (37 * hash) + NEXT_MAINTENANCE_WINDOW_START_MS_FIELD_NUMBER;
      // Internal.hashLong folds the 64-bit value into an int.
      hash = (53 * hash) + Internal.hashLong(
          getNextMaintenanceWindowStartMs());
    }
     if (hasDevicesWithCleanupDue()) {
      hash = (37 * hash) + DEVICES_WITH_CLEANUP_DUE_FIELD_NUMBER;
      hash = (53 * hash) + getDevicesWithCleanupDue();
    }
    if (hasDevicesWithFstrimDue()) {
        hash = (37 * hash) + DEVICES_WITH_FSTRIM_DUE_FIELD_NUMBER;
        hash = (53 * hash) + getDevicesWithFstrimDue();
      }
    if (hasVolumesWithScrubDue()) {
      hash = (37 * hash) + VOLUMES_WITH_SCRUB_DUE_FIELD_NUMBER;
      hash = (53 * hash) + getVolumesWithScrubDue();
    }
    if (hasRunningHealthManagerTasks()) {
      hash = (37 * hash) + RUNNING_HEALTH_MANAGER_TASKS_FIELD_NUMBER;
      hash = (53 * hash) + getRunningHealthManagerTasks();
    }
    if (hasDefectiveDevices()) {
      hash = (37 * hash) + DEFECTIVE_DEVICES_FIELD_NUMBER;
      hash = (53 * hash) + getDefectiveDevices();
    }
    if (hasDevicesWithCatchupDue()) {
      hash = (37 * hash) + DEVICES_WITH_CATCHUP_DUE_FIELD_NUMBER;
      hash = (53 * hash) + getDevicesWithCatchupDue();
    }
    if (hasVolumesWithEnforcePlacementDue()) {
      hash = (37 * hash) + VOLUMES_WITH_ENFORCE_PLACEMENT_DUE_FIELD_NUMBER;
      hash = (53 * hash) + getVolumesWithEnforcePlacementDue();
    }
    if (hasVolumesWithErasureDue()) {
      hash = (37 * hash) + VOLUMES_WITH_ERASURE_DUE_FIELD_NUMBER;
      hash = (53 * hash) + getVolumesWithErasureDue();
    }
    if (hasVolumesWithoutPrimary()) {
      hash = (37 * hash) + VOLUMES_WITHOUT_PRIMARY_FIELD_NUMBER;
      hash = (53 * hash) + getVolumesWithoutPrimary();
    }
    if (hasVolumesWithSyncingReplica()) {
      hash = (37 * hash) + VOLUMES_WITH_SYNCING_REPLICA_FIELD_NUMBER;
      hash = (53 * hash) + getVolumesWithSyncingReplica();
    }
    if (hasSnapshotsWithErasureDue()) {
      hash = (37 * hash) + SNAPSHOTS_WITH_ERASURE_DUE_FIELD_NUMBER;
      hash = (53 * hash) + getSnapshotsWithErasureDue();
    }
    if (hasHostsWithVersionUpdateDue()) {
      hash = (37 * hash) + HOSTS_WITH_VERSION_UPDATE_DUE_FIELD_NUMBER;
      hash = (53 * hash) + getHostsWithVersionUpdateDue();
    }
    if (hasSystemHealth()) {
      hash = (37 * hash) + SYSTEM_HEALTH_FIELD_NUMBER;
      hash = (53 * hash) + systemHealth_;
    }
    // Mixed in only when the list is non-empty; every empty list is equal under equals and adds
    // nothing here.
    if (getSystemHealthReasonCount() > 0) {
      hash = (37 * hash) + SYSTEM_HEALTH_REASON_FIELD_NUMBER;
      hash = (53 * hash) + getSystemHealthReasonList().hashCode();
    }
    if (hasRegistryReplicasInSync()) {
      hash = (37 * hash) + REGISTRY_REPLICAS_IN_SYNC_FIELD_NUMBER;
      // Internal.hashBoolean maps true and false to two fixed, distinct ints.
      hash = (53 * hash) + Internal.hashBoolean(
          getRegistryReplicasInSync());
    }
    // Unknown fields are mixed in last, since equals also compares them.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MGMTAPI$HealthManagerStatus parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every parseFrom overload hands off to PARSER; the cast is needed because PARSER is declared
    // as a raw Parser.
    return (MGMTAPI$HealthManagerStatus) PARSER.parseFrom(data);
  }
  public static MGMTAPI$HealthManagerStatus parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MGMTAPI$HealthManagerStatus) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$HealthManagerStatus parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (MGMTAPI$HealthManagerStatus) PARSER.parseFrom(data);
  }
  public static MGMTAPI$HealthManagerStatus parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MGMTAPI$HealthManagerStatus) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$HealthManagerStatus parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (MGMTAPI$HealthManagerStatus) PARSER.parseFrom(data);
  }
  public static MGMTAPI$HealthManagerStatus parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MGMTAPI$HealthManagerStatus) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$HealthManagerStatus parseFrom(InputStream input)
      throws IOException {
    // parseWithIOException lets an IOException from the stream reach the caller as such, instead
    // of wrapped in InvalidProtocolBufferException.
    return (MGMTAPI$HealthManagerStatus) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$HealthManagerStatus parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MGMTAPI$HealthManagerStatus) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$HealthManagerStatus parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first, then exactly that many bytes as one message, so several
    // messages can follow one another on one stream.
    return (MGMTAPI$HealthManagerStatus) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MGMTAPI$HealthManagerStatus parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MGMTAPI$HealthManagerStatus) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$HealthManagerStatus parseFrom(
      CodedInputStream input)
      throws IOException {
    return (MGMTAPI$HealthManagerStatus) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$HealthManagerStatus parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MGMTAPI$HealthManagerStatus) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MGMTAPI$HealthManagerStatus$Builder newBuilderForType() { return newBuilder(); }
  public static MGMTAPI$HealthManagerStatus$Builder newBuilder() {
    // New builders start from DEFAULT_INSTANCE, so they begin with the same enum starting values
    // as getDefaultInstance.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MGMTAPI$HealthManagerStatus$Builder newBuilder(MGMTAPI$HealthManagerStatus prototype) {
    // Copies the prototype's fields into a fresh builder; the prototype itself is not changed.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MGMTAPI$HealthManagerStatus$Builder toBuilder() {
    // The default instance has nothing to copy, so it skips mergeFrom and returns an empty
    // builder.
    return this == DEFAULT_INSTANCE
        ? new MGMTAPI$HealthManagerStatus$Builder() : new MGMTAPI$HealthManagerStatus$Builder().mergeFrom(this);
  }

  @Override
  protected MGMTAPI$HealthManagerStatus$Builder newBuilderForType(
      BuilderParent parent) {
    // Used when this builder belongs to a parent builder, which the BuilderParent argument links
    // it to.
    return new MGMTAPI$HealthManagerStatus$Builder(parent);
  }

  private static final MGMTAPI$HealthManagerStatus DEFAULT_INSTANCE;
  static {
    // Created once when the class loads, through the no-arg constructor, so no presence bit is set
    // and the reason list is empty.
    DEFAULT_INSTANCE = new MGMTAPI$HealthManagerStatus();
  }

  public static MGMTAPI$HealthManagerStatus getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Shared by every parse path in this class, and returned by both parser() and
   * getParserForType().
   */
  public static final Parser
      PARSER = new HealthManagerStatusParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public MGMTAPI$HealthManagerStatus getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
