/*
 * Holds a protocol buffer message that records execution problems as pairs of fields: an optional
 * int32 operation count plus a repeated list of affected ids. The ids are int64 device ids, or
 * UUID or remote cluster strings. Three more repeated fields hold nested CounterByRpcTarget
 * messages. Instances come from the constructor that reads a CodedInputStream or through a
 * Builder, and every static parseFrom overload delegates to PARSER. writeTo and getSerializedSize
 * walk the fields in the same order and test the same bitField0_ bits. getSerializedSize, hashCode
 * and isInitialized cache their results, so fields must not change once any of them has run.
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
import com.google.protobuf.Internal$LongList;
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
 * Immutable-by-convention message: after construction the lists are frozen, and the optional
 * counts are paired with presence bits so a count of 0 that was sent differs from one never set.
 */
public final class MGMTAPI$TaskInfo$ExecutionProblem extends GeneratedMessageV3 implements
		MGMTAPI$TaskInfo$ExecutionProblemOrBuilder {
	private static final long serialVersionUID = 0L;
	/**
	 * Presence bits for the ten optional counts, one per count in declaration order: 1 offline, 2
	 * full, 4 defective, 8 unmounted, 16 unregistered, 32 busy, 64 no primary volume, 128 deleted
	 * volume, 256 unavailable service, 512 remote cluster.
	 */
	int bitField0_;
	public static final int OPERATIONS_FOR_OFFLINE_DEVICE_FIELD_NUMBER = 1;
	/**
	 * Holds 0 when unset; callers must check hasOperationsForOfflineDevice to tell an explicit 0
	 * from an absent value.
	 */
	int operationsForOfflineDevice_;

	/**
	 * Reads bit 1 of bitField0_, which the parsing constructor sets when tag 8 (field 1, varint)
	 * is seen, even if the decoded value is 0.
	 */
	public boolean hasOperationsForOfflineDevice() {
		return (bitField0_ & 1) != 0;
	}

	public int getOperationsForOfflineDevice() {
		return operationsForOfflineDevice_;
	}

	public static final int OFFLINE_DEVICE_ID_FIELD_NUMBER = 2;
	/**
	 * Starts as the shared empty long list from the default constructor and is replaced by a fresh
	 * list only when the parser meets at least one value for field 2.
	 */
	Internal$LongList offlineDeviceId_;

	/**
	 * Returns the backing list itself rather than a copy; after parsing it has been made
	 * immutable, so callers cannot add to it.
	 */
	public List getOfflineDeviceIdList() {
		return offlineDeviceId_;
	}

	public int getOfflineDeviceIdCount() {
		return offlineDeviceId_.size();
	}

	/**
	 * The index must lie in 0..getOfflineDeviceIdCount()-1; the call goes straight to the list's
	 * getLong with no bounds handling here.
	 */
	public long getOfflineDeviceId(int index) {
		return offlineDeviceId_.getLong(index);
	}

	public static final int OPERATIONS_FOR_FULL_DEVICE_FIELD_NUMBER = 3;
	int operationsForFullDevice_;

	public boolean hasOperationsForFullDevice() {
		return (bitField0_ & 2) != 0;
	}

	public int getOperationsForFullDevice() {
		return operationsForFullDevice_;
	}

	public static final int FULL_DEVICE_ID_FIELD_NUMBER = 4;
	Internal$LongList fullDeviceId_;

	public List getFullDeviceIdList() {
		return fullDeviceId_;
	}

	public int getFullDeviceIdCount() {
		return fullDeviceId_.size();
	}

	public long getFullDeviceId(int index) {
		return fullDeviceId_.getLong(index);
	}

	public static final int OPERATIONS_FOR_DEFECTIVE_DEVICE_FIELD_NUMBER = 5;
	int operationsForDefectiveDevice_;

	public boolean hasOperationsForDefectiveDevice() {
		return (bitField0_ & 4) != 0;
	}

	public int getOperationsForDefectiveDevice() {
		return operationsForDefectiveDevice_;
	}

	public static final int DEFECTIVE_DEVICE_ID_FIELD_NUMBER = 6;
	Internal$LongList defectiveDeviceId_;

	public List getDefectiveDeviceIdList() {
		return defectiveDeviceId_;
	}

	public int getDefectiveDeviceIdCount() {
		return defectiveDeviceId_.size();
	}

	public long getDefectiveDeviceId(int index) {
		return defectiveDeviceId_.getLong(index);
	}

	public static final int OPERATIONS_FOR_UNMOUNTED_DEVICE_FIELD_NUMBER = 7;
	int operationsForUnmountedDevice_;

	public boolean hasOperationsForUnmountedDevice() {
		return (bitField0_ & 8) != 0;
	}

	public int getOperationsForUnmountedDevice() {
		return operationsForUnmountedDevice_;
	}

	public static final int UNMOUNTED_DEVICE_ID_FIELD_NUMBER = 8;
	Internal$LongList unmountedDeviceId_;

	public List getUnmountedDeviceIdList() {
		return unmountedDeviceId_;
	}

	public int getUnmountedDeviceIdCount() {
		return unmountedDeviceId_.size();
	}

	public long getUnmountedDeviceId(int index) {
		return unmountedDeviceId_.getLong(index);
	}

	public static final int OPERATIONS_FOR_UNREGISTERED_DEVICE_FIELD_NUMBER = 9;
	/**
	 * Same pattern as the other counts: default 0, with presence in bit 16 of bitField0_.
	 */
	int operationsForUnregisteredDevice_;

	public boolean hasOperationsForUnregisteredDevice() {
		return (bitField0_ & 16) != 0;
	}

	public int getOperationsForUnregisteredDevice() {
		return operationsForUnregisteredDevice_;
	}

	public static final int UNREGISTERED_DEVICE_ID_FIELD_NUMBER = 10;
	Internal$LongList unregisteredDeviceId_;

	public List getUnregisteredDeviceIdList() {
		return unregisteredDeviceId_;
	}

	public int getUnregisteredDeviceIdCount() {
		return unregisteredDeviceId_.size();
	}

	public long getUnregisteredDeviceId(int index) {
		return unregisteredDeviceId_.getLong(index);
	}

	public static final int OPERATIONS_FOR_BUSY_DEVICE_FIELD_NUMBER = 11;
	int operationsForBusyDevice_;

	public boolean hasOperationsForBusyDevice() {
		return (bitField0_ & 32) != 0;
	}

	public int getOperationsForBusyDevice() {
		return operationsForBusyDevice_;
	}

	public static final int BUSY_DEVICE_FIELD_NUMBER = 12;
	/**
	 * Unlike its sibling id lists this one has no "Id" suffix, so its accessors are
	 * getBusyDeviceList, getBusyDeviceCount and getBusyDevice.
	 */
	Internal$LongList busyDevice_;

	public List getBusyDeviceList() {
		return busyDevice_;
	}

	public int getBusyDeviceCount() {
		return busyDevice_.size();
	}

	public long getBusyDevice(int index) {
		return busyDevice_.getLong(index);
	}

	public static final int OPERATIONS_FOR_NO_PRIMARY_VOLUME_FIELD_NUMBER = 13;
	int operationsForNoPrimaryVolume_;

	public boolean hasOperationsForNoPrimaryVolume() {
		return (bitField0_ & 64) != 0;
	}

	public int getOperationsForNoPrimaryVolume() {
		return operationsForNoPrimaryVolume_;
	}

	public static final int NO_PRIMARY_VOLUME_UUID_FIELD_NUMBER = 14;
	/**
	 * A LazyStringList can hold each entry either as a String or as raw ByteString; the parser
	 * stores the raw bytes and conversion happens on access.
	 */
	LazyStringList noPrimaryVolumeUuid_;

	public ProtocolStringList getNoPrimaryVolumeUuidList() {
		return noPrimaryVolumeUuid_;
	}

	public int getNoPrimaryVolumeUuidCount() {
		return noPrimaryVolumeUuid_.size();
	}

	/**
	 * Returns the entry as a String, decoding the stored bytes as UTF-8 when the entry is still
	 * held as a ByteString.
	 */
	public String getNoPrimaryVolumeUuid(int index) {
		return noPrimaryVolumeUuid_.get(index);
	}

	/**
	 * Returns the entry as UTF-8 bytes, which avoids a String round trip when the value is only
	 * being forwarded.
	 */
	public ByteString getNoPrimaryVolumeUuidBytes(int index) {
		return noPrimaryVolumeUuid_.getByteString(index);
	}

	public static final int OPERATIONS_FOR_DELETED_VOLUME_FIELD_NUMBER = 15;
	int operationsForDeletedVolume_;

	public boolean hasOperationsForDeletedVolume() {
		return (bitField0_ & 128) != 0;
	}

	public int getOperationsForDeletedVolume() {
		return operationsForDeletedVolume_;
	}

	public static final int DELETED_VOLUME_UUID_FIELD_NUMBER = 16;
	LazyStringList deletedVolumeUuid_;

	public ProtocolStringList getDeletedVolumeUuidList() {
		return deletedVolumeUuid_;
	}

	public int getDeletedVolumeUuidCount() {
		return deletedVolumeUuid_.size();
	}

	public String getDeletedVolumeUuid(int index) {
		return deletedVolumeUuid_.get(index);
	}

	public ByteString getDeletedVolumeUuidBytes(int index) {
		return deletedVolumeUuid_.getByteString(index);
	}

	public static final int OPERATIONS_FOR_UNAVAILABLE_SERVICE_FIELD_NUMBER = 17;
	int operationsForUnavailableService_;

	public boolean hasOperationsForUnavailableService() {
		return (bitField0_ & 256) != 0;
	}

	public int getOperationsForUnavailableService() {
		return operationsForUnavailableService_;
	}

	public static final int UNAVAILABLE_SERVICE_UUID_FIELD_NUMBER = 18;
	LazyStringList unavailableServiceUuid_;

	public ProtocolStringList getUnavailableServiceUuidList() {
		return unavailableServiceUuid_;
	}

	public int getUnavailableServiceUuidCount() {
		return unavailableServiceUuid_.size();
	}

	public String getUnavailableServiceUuid(int index) {
		return unavailableServiceUuid_.get(index);
	}

	public ByteString getUnavailableServiceUuidBytes(int index) {
		return unavailableServiceUuid_.getByteString(index);
	}

	/**
	 * Field number 22 comes after 17 even though it is declared here; it uses presence bit 512,
	 * the next free bit after the service count.
	 */
	public static final int OPERATIONS_FOR_REMOTE_CLUSTER_FIELD_NUMBER = 22;
	int operationsForRemoteCluster_;

	public boolean hasOperationsForRemoteCluster() {
		return (bitField0_ & 512) != 0;
	}

	public int getOperationsForRemoteCluster() {
		return operationsForRemoteCluster_;
	}

	public static final int REMOTE_CLUSTER_FIELD_NUMBER = 23;
	LazyStringList remoteCluster_;

	public ProtocolStringList getRemoteClusterList() {
		return remoteCluster_;
	}

	public int getRemoteClusterCount() {
		return remoteCluster_.size();
	}

	public String getRemoteCluster(int index) {
		return remoteCluster_.get(index);
	}

	public ByteString getRemoteClusterBytes(int index) {
		return remoteCluster_.getByteString(index);
	}

	public static final int OPERATION_COUNT_PER_VOLUME_UUID_FIELD_NUMBER = 19;
	/**
	 * Holds CounterByRpcTarget messages; the list is raw-typed, so every accessor casts the
	 * element it returns.
	 */
	List operationCountPerVolumeUuid_;

	public List getOperationCountPerVolumeUuidList() {
		return operationCountPerVolumeUuid_;
	}

	/**
	 * Returns the very same list as the non-OrBuilder getter, since each stored element is a built
	 * message that also satisfies the OrBuilder interface.
	 */
	public List getOperationCountPerVolumeUuidOrBuilderList() {
		return operationCountPerVolumeUuid_;
	}

	public int getOperationCountPerVolumeUuidCount() {
		return operationCountPerVolumeUuid_.size();
	}

	/**
	 * The cast relies on every element having been produced by the CounterByRpcTarget parser or
	 * builder; a foreign element would fail here with ClassCastException.
	 */
	public MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTarget getOperationCountPerVolumeUuid(
			int index) {
		return (MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTarget) operationCountPerVolumeUuid_
				.get(index);
	}

	public MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTargetOrBuilder getOperationCountPerVolumeUuidOrBuilder(
			int index) {
		return (MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTargetOrBuilder) operationCountPerVolumeUuid_
				.get(index);
	}

	public static final int OPERATION_COUNT_PER_DEVICE_ID_FIELD_NUMBER = 20;
	List operationCountPerDeviceId_;

	public List getOperationCountPerDeviceIdList() {
		return operationCountPerDeviceId_;
	}

	public List getOperationCountPerDeviceIdOrBuilderList() {
		return operationCountPerDeviceId_;
	}

	public int getOperationCountPerDeviceIdCount() {
		return operationCountPerDeviceId_.size();
	}

	public MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTarget getOperationCountPerDeviceId(int index) {
		return (MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTarget) operationCountPerDeviceId_.get(index);
	}

	public MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTargetOrBuilder getOperationCountPerDeviceIdOrBuilder(
			int index) {
		return (MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTargetOrBuilder) operationCountPerDeviceId_
				.get(index);
	}

	public static final int OPERATION_COUNT_PER_SERVICE_UUID_FIELD_NUMBER = 21;
	List operationCountPerServiceUuid_;

	public List getOperationCountPerServiceUuidList() {
		return operationCountPerServiceUuid_;
	}

	public List getOperationCountPerServiceUuidOrBuilderList() {
		return operationCountPerServiceUuid_;
	}

	public int getOperationCountPerServiceUuidCount() {
		return operationCountPerServiceUuid_.size();
	}

	public MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTarget getOperationCountPerServiceUuid(int index) {
		return (MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTarget) operationCountPerServiceUuid_
				.get(index);
	}

	public MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTargetOrBuilder getOperationCountPerServiceUuidOrBuilder(
			int index) {
		return (MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTargetOrBuilder) operationCountPerServiceUuid_
				.get(index);
	}

	/**
	 * Cache for isInitialized: -1 means not yet computed, 1 means initialized, 0 means not
	 * initialized.
	 */
	private byte memoizedIsInitialized = -1;

	/**
	 * With no required fields to check, the first call stores 1 and every later call returns true
	 * from the cache.
	 */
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
	 * Emits fields in ascending field-number order, so 19 to 21 are written before 22 and 23 even
	 * though they are declared later. Repeated ids are written unpacked, one tag per value, and
	 * unknown fields captured while parsing are written last so they survive a round trip.
	 */
	public void writeTo(CodedOutputStream output) throws IOException {
		// An optional count is written only when its presence bit is set, so an explicit 0 is
		// still sent while an unset count produces no bytes.
		if ((bitField0_ & 1) != 0) {
			output.writeInt32(1, operationsForOfflineDevice_);
		}
		for (int i = 0; i < offlineDeviceId_.size(); ++i) {
			output.writeInt64(2, offlineDeviceId_.getLong(i));
		}
		if ((bitField0_ & 2) != 0) {
			output.writeInt32(3, operationsForFullDevice_);
		}
		for (int i = 0; i < fullDeviceId_.size(); ++i) {
			output.writeInt64(4, fullDeviceId_.getLong(i));
		}
		if ((bitField0_ & 4) != 0) {
			output.writeInt32(5, operationsForDefectiveDevice_);
		}
		for (int i = 0; i < defectiveDeviceId_.size(); ++i) {
			output.writeInt64(6, defectiveDeviceId_.getLong(i));
		}
		if ((bitField0_ & 8) != 0) {
			output.writeInt32(7, operationsForUnmountedDevice_);
		}
		for (int i = 0; i < unmountedDeviceId_.size(); ++i) {
			output.writeInt64(8, unmountedDeviceId_.getLong(i));
		}
		if ((bitField0_ & 16) != 0) {
			output.writeInt32(9, operationsForUnregisteredDevice_);
		}
		for (int i = 0; i < unregisteredDeviceId_.size(); ++i) {
			output.writeInt64(10, unregisteredDeviceId_.getLong(i));
		}
		if ((bitField0_ & 32) != 0) {
			output.writeInt32(11, operationsForBusyDevice_);
		}
		for (int i = 0; i < busyDevice_.size(); ++i) {
			output.writeInt64(12, busyDevice_.getLong(i));
		}
		if ((bitField0_ & 64) != 0) {
			output.writeInt32(13, operationsForNoPrimaryVolume_);
		}
		// getRaw hands over the stored String or ByteString without forcing a conversion, and
		// writeString encodes whichever form it gets.
		for (int i = 0; i < noPrimaryVolumeUuid_.size(); ++i) {
			GeneratedMessageV3.writeString(output, 14, noPrimaryVolumeUuid_.getRaw(i));
		}
		if ((bitField0_ & 128) != 0) {
			output.writeInt32(15, operationsForDeletedVolume_);
		}
		for (int i = 0; i < deletedVolumeUuid_.size(); ++i) {
			GeneratedMessageV3.writeString(output, 16, deletedVolumeUuid_.getRaw(i));
		}
		if ((bitField0_ & 256) != 0) {
			output.writeInt32(17, operationsForUnavailableService_);
		}
		for (int i = 0; i < unavailableServiceUuid_.size(); ++i) {
			GeneratedMessageV3.writeString(output, 18, unavailableServiceUuid_.getRaw(i));
		}
		// Each nested message is written as a length-delimited field, which requires the nested
		// message to report its own serialized size first.
		for (int i = 0; i < operationCountPerVolumeUuid_.size(); ++i) {
			output.writeMessage(19, (MessageLite) operationCountPerVolumeUuid_.get(i));
		}
		for (int i = 0; i < operationCountPerDeviceId_.size(); ++i) {
			output.writeMessage(20, (MessageLite) operationCountPerDeviceId_.get(i));
		}
		for (int i = 0; i < operationCountPerServiceUuid_.size(); ++i) {
			output.writeMessage(21, (MessageLite) operationCountPerServiceUuid_.get(i));
		}
		if ((bitField0_ & 512) != 0) {
			output.writeInt32(22, operationsForRemoteCluster_);
		}
		for (int i = 0; i < remoteCluster_.size(); ++i) {
			GeneratedMessageV3.writeString(output, 23, remoteCluster_.getRaw(i));
		}
		// Appends fields this class did not recognise, keeping data from newer senders intact.
		unknownFields.writeTo(output);
	}

	/**
	 * Must count exactly the bytes writeTo emits, field by field in the same order; callers use it
	 * to size buffers and length prefixes, so any mismatch corrupts output.
	 */
	public int getSerializedSize() {
		// memoizedSize is -1 until the first computation; the cached value is valid only while the
		// fields stay unchanged.
		int size = memoizedSize;
		if (size != -1) {
			return size;
		}

		size = 0;
		if ((bitField0_ & 1) != 0) {
			// computeInt32Size counts the tag plus the value: field 1 with value 7 takes 1 tag
			// byte and 1 value byte, 2 in total, while a negative int32 is sign-extended to 10
			// value bytes.
			size += CodedOutputStream.computeInt32Size(1, operationsForOfflineDevice_);
		}
		// Values and tags are summed separately: for ids [5, 300] the values take 1 and 2 bytes, 3
		// in all, and the next line adds 1 tag byte per element for a total of 5.
		int offlineDeviceIdSize = 0;
		for (int i = 0; i < offlineDeviceId_.size(); ++i) {
			offlineDeviceIdSize += CodedOutputStream.computeInt64SizeNoTag(offlineDeviceId_.getLong(i));
		}
		size += offlineDeviceIdSize;
		// Field 2 with wire type 0 has tag 16, which fits in one varint byte, hence the factor 1
		// per element.
		size += 1 * getOfflineDeviceIdList().size();
		if ((bitField0_ & 2) != 0) {
			size += CodedOutputStream.computeInt32Size(3, operationsForFullDevice_);
		}
		int fullDeviceIdSize = 0;
		for (int i = 0; i < fullDeviceId_.size(); ++i) {
			fullDeviceIdSize += CodedOutputStream.computeInt64SizeNoTag(fullDeviceId_.getLong(i));
		}
		size += fullDeviceIdSize;
		size += 1 * getFullDeviceIdList().size();
		if ((bitField0_ & 4) != 0) {
			size += CodedOutputStream.computeInt32Size(5, operationsForDefectiveDevice_);
		}
		int defectiveDeviceIdSize = 0;
		for (int i = 0; i < defectiveDeviceId_.size(); ++i) {
			defectiveDeviceIdSize += CodedOutputStream.computeInt64SizeNoTag(defectiveDeviceId_.getLong(i));
		}
		size += defectiveDeviceIdSize;
		size += 1 * getDefectiveDeviceIdList().size();
		if ((bitField0_ & 8) != 0) {
			size += CodedOutputStream.computeInt32Size(7, operationsForUnmountedDevice_);
		}
		int unmountedDeviceIdSize = 0;
		for (int i = 0; i < unmountedDeviceId_.size(); ++i) {
			unmountedDeviceIdSize += CodedOutputStream.computeInt64SizeNoTag(unmountedDeviceId_.getLong(i));
		}
		size += unmountedDeviceIdSize;
		size += 1 * getUnmountedDeviceIdList().size();
		if ((bitField0_ & 16) != 0) {
			size += CodedOutputStream.computeInt32Size(9, operationsForUnregisteredDevice_);
		}
		int unregisteredDeviceIdSize = 0;
		for (int i = 0; i < unregisteredDeviceId_.size(); ++i) {
			unregisteredDeviceIdSize += CodedOutputStream.computeInt64SizeNoTag(unregisteredDeviceId_.getLong(i));
		}
		size += unregisteredDeviceIdSize;
		size += 1 * getUnregisteredDeviceIdList().size();
		if ((bitField0_ & 32) != 0) {
			size += CodedOutputStream.computeInt32Size(11, operationsForBusyDevice_);
		}
		int busyDeviceSize = 0;
		for (int i = 0; i < busyDevice_.size(); ++i) {
			busyDeviceSize += CodedOutputStream.computeInt64SizeNoTag(busyDevice_.getLong(i));
		}
		size += busyDeviceSize;
		size += 1 * getBusyDeviceList().size();
		if ((bitField0_ & 64) != 0) {
			size += CodedOutputStream.computeInt32Size(13, operationsForNoPrimaryVolume_);
		}
		int noPrimaryVolumeUuidSize = 0;
		for (int i = 0; i < noPrimaryVolumeUuid_.size(); ++i) {
			noPrimaryVolumeUuidSize += GeneratedMessageV3.computeStringSizeNoTag(noPrimaryVolumeUuid_.getRaw(i));
		}
		size += noPrimaryVolumeUuidSize;
		size += 1 * getNoPrimaryVolumeUuidList().size();
		if ((bitField0_ & 128) != 0) {
			size += CodedOutputStream.computeInt32Size(15, operationsForDeletedVolume_);
		}
		int deletedVolumeUuidSize = 0;
		for (int i = 0; i < deletedVolumeUuid_.size(); ++i) {
			deletedVolumeUuidSize += GeneratedMessageV3.computeStringSizeNoTag(deletedVolumeUuid_.getRaw(i));
		}
		size += deletedVolumeUuidSize;
		// Field 16 with wire type 2 has tag 130, which is 128 or more and so needs two varint
		// bytes; that is why the factor here is 2 instead of 1.
		size += 2 * getDeletedVolumeUuidList().size();
		if ((bitField0_ & 256) != 0) {
			size += CodedOutputStream.computeInt32Size(17, operationsForUnavailableService_);
		}
		int unavailableServiceUuidSize = 0;
		for (int i = 0; i < unavailableServiceUuid_.size(); ++i) {
			unavailableServiceUuidSize += GeneratedMessageV3
					.computeStringSizeNoTag(unavailableServiceUuid_.getRaw(i));
		}
		size += unavailableServiceUuidSize;
		size += 2 * getUnavailableServiceUuidList().size();
		// computeMessageSize adds the tag, the length prefix and the nested message's own
		// getSerializedSize for each element.
		for (int i = 0; i < operationCountPerVolumeUuid_.size(); ++i) {
			size += CodedOutputStream.computeMessageSize(19,
					(MessageLite) operationCountPerVolumeUuid_.get(i));
		}
		for (int i = 0; i < operationCountPerDeviceId_.size(); ++i) {
			size += CodedOutputStream.computeMessageSize(20,
					(MessageLite) operationCountPerDeviceId_.get(i));
		}
		for (int i = 0; i < operationCountPerServiceUuid_.size(); ++i) {
			size += CodedOutputStream.computeMessageSize(21,
					(MessageLite) operationCountPerServiceUuid_.get(i));
		}
		if ((bitField0_ & 512) != 0) {
			size += CodedOutputStream.computeInt32Size(22, operationsForRemoteCluster_);
		}
		int remoteClusterSize = 0;
		for (int i = 0; i < remoteCluster_.size(); ++i) {
			remoteClusterSize += GeneratedMessageV3.computeStringSizeNoTag(remoteCluster_.getRaw(i));
		}
		size += remoteClusterSize;
		size += 2 * getRemoteClusterList().size();
		// Unknown fields are counted too, matching the final step of writeTo.
		size += unknownFields.getSerializedSize();
		// Caches the total so later calls, including the ones made while writing nested messages,
		// cost nothing.
		memoizedSize = size;
		return size;
	}

	/**
	 * Two messages are equal only if each optional count has the same presence and, when present,
	 * the same value, every list is element-wise equal and the unknown fields match.
	 */
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof MGMTAPI$TaskInfo$ExecutionProblem)) {
			// Objects of another type are handed to the superclass comparison instead of being
			// rejected outright here.
			return super.equals(obj);
		}
		MGMTAPI$TaskInfo$ExecutionProblem other = (MGMTAPI$TaskInfo$ExecutionProblem) obj;

		// Presence is compared before the value, so an unset count and an explicit 0 make the
		// messages unequal.
		if (hasOperationsForOfflineDevice() != other.hasOperationsForOfflineDevice()) {
			return false;
		}
		if (hasOperationsForOfflineDevice()) {
			if (getOperationsForOfflineDevice() != other.getOperationsForOfflineDevice()) {
				return false;
			}
		}
		if (!getOfflineDeviceIdList().equals(other.getOfflineDeviceIdList()))
			return false;
		if (hasOperationsForFullDevice() != other.hasOperationsForFullDevice()) {
			return false;
		}
		if (hasOperationsForFullDevice()) {
			if (getOperationsForFullDevice() != other.getOperationsForFullDevice()) {
				return false;
			}
		}
		if (!getFullDeviceIdList().equals(other.getFullDeviceIdList()))
			return false;
		if (hasOperationsForDefectiveDevice() != other.hasOperationsForDefectiveDevice()) {
			return false;
		}
		if (hasOperationsForDefectiveDevice()) {
			if (getOperationsForDefectiveDevice() != other.getOperationsForDefectiveDevice()) {
				return false;
			}
		}
		if (!getDefectiveDeviceIdList().equals(other.getDefectiveDeviceIdList()))
			return false;
		if (hasOperationsForUnmountedDevice() != other.hasOperationsForUnmountedDevice()) {
			return false;
		}
		if (hasOperationsForUnmountedDevice()) {
			if (getOperationsForUnmountedDevice() != other.getOperationsForUnmountedDevice()) {
				return false;
			}
		}
		if (!getUnmountedDeviceIdList().equals(other.getUnmountedDeviceIdList()))
			return false;
		if (hasOperationsForUnregisteredDevice() != other.hasOperationsForUnregisteredDevice()) {
			return false;
		}
		if (hasOperationsForUnregisteredDevice()) {
			if (getOperationsForUnregisteredDevice() != other.getOperationsForUnregisteredDevice()) {
				return false;
			}
		}
		if (!getUnregisteredDeviceIdList().equals(other.getUnregisteredDeviceIdList()))
			return false;
		if (hasOperationsForBusyDevice() != other.hasOperationsForBusyDevice()) {
			return false;
		}
		if (hasOperationsForBusyDevice()) {
			if (getOperationsForBusyDevice() != other.getOperationsForBusyDevice()) {
				return false;
			}
		}
		if (!getBusyDeviceList().equals(other.getBusyDeviceList()))
			return false;
		if (hasOperationsForNoPrimaryVolume() != other.hasOperationsForNoPrimaryVolume()) {
			return false;
		}
		if (hasOperationsForNoPrimaryVolume()) {
			if (getOperationsForNoPrimaryVolume() != other.getOperationsForNoPrimaryVolume()) {
				return false;
			}
		}
		// The Object cast forces the general equals call on the string list, comparing entries by
		// content.
		if (!((Object) getNoPrimaryVolumeUuidList()).equals(other.getNoPrimaryVolumeUuidList()))
			return false;
		if (hasOperationsForDeletedVolume() != other.hasOperationsForDeletedVolume()) {
			return false;
		}
		if (hasOperationsForDeletedVolume()) {
			if (getOperationsForDeletedVolume() != other.getOperationsForDeletedVolume()) {
				return false;
			}
		}
		if (!((Object) getDeletedVolumeUuidList()).equals(other.getDeletedVolumeUuidList()))
			return false;
		if (hasOperationsForUnavailableService() != other.hasOperationsForUnavailableService()) {
			return false;
		}
		if (hasOperationsForUnavailableService()) {
			if (getOperationsForUnavailableService() != other.getOperationsForUnavailableService()) {
				return false;
			}
		}
		if (!((Object) getUnavailableServiceUuidList()).equals(other.getUnavailableServiceUuidList()))
			return false;
		if (hasOperationsForRemoteCluster() != other.hasOperationsForRemoteCluster()) {
			return false;
		}
		if (hasOperationsForRemoteCluster()) {
			if (getOperationsForRemoteCluster() != other.getOperationsForRemoteCluster()) {
				return false;
			}
		}
		if (!((Object) getRemoteClusterList()).equals(other.getRemoteClusterList()))
			return false;
		if (!getOperationCountPerVolumeUuidList().equals(other.getOperationCountPerVolumeUuidList()))
			return false;
		if (!getOperationCountPerDeviceIdList().equals(other.getOperationCountPerDeviceIdList()))
			return false;
		if (!getOperationCountPerServiceUuidList().equals(other.getOperationCountPerServiceUuidList()))
			return false;
		// Unknown fields take part in equality, so two messages that differ only in unrecognised
		// data are not equal.
		if (!unknownFields.equals(other.unknownFields)) {
			return false;
		}
		return true;
	}

	/**
	 * Mixes in the descriptor, then for each present field its field number and its value, and
	 * finally the unknown fields. Absent fields add nothing, which keeps the hash consistent with
	 * equals.
	 */
	public int hashCode() {
		// 0 doubles as the not-yet-computed marker, so a hash that really works out to 0 is
		// recomputed on every call.
		if (memoizedHashCode != 0) {
			return memoizedHashCode;
		}
		// Example: with only the offline count set to 3 and d as the descriptor hash, hash goes
		// from 41 to 19*41+d, then 37*that+1, then 53*that+3.
		int hash = 41;
		hash = 19 * hash + getDescriptor().hashCode();
		if (hasOperationsForOfflineDevice()) {
			// The field number is mixed in before the value, so equal values in different fields
			// still move the hash differently.
			hash = 37 * hash + 1;
			hash = 53 * hash + getOperationsForOfflineDevice();
		}
		// Empty lists are skipped, matching equals, which treats an empty list the same as a list
		// never sent.
		if (getOfflineDeviceIdCount() > 0) {
			hash = 37 * hash + 2;
			hash = 53 * hash + getOfflineDeviceIdList().hashCode();
		}
		if (hasOperationsForFullDevice()) {
			hash = 37 * hash + 3;
			hash = 53 * hash + getOperationsForFullDevice();
		}
		if (getFullDeviceIdCount() > 0) {
			hash = 37 * hash + 4;
			hash = 53 * hash + getFullDeviceIdList().hashCode();
		}
		if (hasOperationsForDefectiveDevice()) {
			hash = 37 * hash + 5;
			hash = 53 * hash + getOperationsForDefectiveDevice();
		}
		if (getDefectiveDeviceIdCount() > 0) {
			hash = 37 * hash + 6;
			hash = 53 * hash + getDefectiveDeviceIdList().hashCode();
		}
		if (hasOperationsForUnmountedDevice()) {
			hash = 37 * hash + 7;
			hash = 53 * hash + getOperationsForUnmountedDevice();
		}
		if (getUnmountedDeviceIdCount() > 0) {
			hash = 37 * hash + 8;
			hash = 53 * hash + getUnmountedDeviceIdList().hashCode();
		}
		if (hasOperationsForUnregisteredDevice()) {
			hash = 37 * hash + 9;
			hash = 53 * hash + getOperationsForUnregisteredDevice();
		}
		if (getUnregisteredDeviceIdCount() > 0) {
			hash = 37 * hash + 10;
			hash = 53 * hash + getUnregisteredDeviceIdList().hashCode();
		}
		if (hasOperationsForBusyDevice()) {
			hash = 37 * hash + 11;
			hash = 53 * hash + getOperationsForBusyDevice();
		}
		if (getBusyDeviceCount() > 0) {
			hash = 37 * hash + 12;
			hash = 53 * hash + getBusyDeviceList().hashCode();
		}
		if (hasOperationsForNoPrimaryVolume()) {
			hash = 37 * hash + 13;
			hash = 53 * hash + getOperationsForNoPrimaryVolume();
		}
		if (getNoPrimaryVolumeUuidCount() > 0) {
			hash = 37 * hash + 14;
			hash = 53 * hash + getNoPrimaryVolumeUuidList().hashCode();
		}
		if (hasOperationsForDeletedVolume()) {
			hash = 37 * hash + 15;
			hash = 53 * hash + getOperationsForDeletedVolume();
		}
		if (getDeletedVolumeUuidCount() > 0) {
			hash = 37 * hash + 16;
			hash = 53 * hash + getDeletedVolumeUuidList().hashCode();
		}
		if (hasOperationsForUnavailableService()) {
			hash = 37 * hash + 17;
			hash = 53 * hash + getOperationsForUnavailableService();
		}
		if (getUnavailableServiceUuidCount() > 0) {
			hash = 37 * hash + 18;
			hash = 53 * hash + getUnavailableServiceUuidList().hashCode();
		}
		if (hasOperationsForRemoteCluster()) {
			hash = 37 * hash + 22;
			hash = 53 * hash + getOperationsForRemoteCluster();
		}
		if (getRemoteClusterCount() > 0) {
			hash = 37 * hash + 23;
			hash = 53 * hash + getRemoteClusterList().hashCode();
		}
		// Order here differs from writeTo (22 and 23 come first), which is harmless because only
		// the same order must be used on every call.
		if (getOperationCountPerVolumeUuidCount() > 0) {
			hash = 37 * hash + 19;
			hash = 53 * hash + getOperationCountPerVolumeUuidList().hashCode();
		}
		if (getOperationCountPerDeviceIdCount() > 0) {
			hash = 37 * hash + 20;
			hash = 53 * hash + getOperationCountPerDeviceIdList().hashCode();
		}
		if (getOperationCountPerServiceUuidCount() > 0) {
			hash = 37 * hash + 21;
			hash = 53 * hash + getOperationCountPerServiceUuidList().hashCode();
		}
		hash = 29 * hash + unknownFields.hashCode();
		memoizedHashCode = hash;
		return hash;
	}

	/**
	 * Each parseFrom overload hands its input to PARSER and casts the result; malformed bytes
	 * surface as InvalidProtocolBufferException.
	 */
	public static MGMTAPI$TaskInfo$ExecutionProblem parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
		return (MGMTAPI$TaskInfo$ExecutionProblem) PARSER.parseFrom(data);
	}

	public static MGMTAPI$TaskInfo$ExecutionProblem parseFrom(ByteBuffer data,
			ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
		return (MGMTAPI$TaskInfo$ExecutionProblem) PARSER.parseFrom(data, extensionRegistry);
	}

	public static MGMTAPI$TaskInfo$ExecutionProblem parseFrom(ByteString data) throws InvalidProtocolBufferException {
		return (MGMTAPI$TaskInfo$ExecutionProblem) PARSER.parseFrom(data);
	}

	public static MGMTAPI$TaskInfo$ExecutionProblem parseFrom(ByteString data,
			ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
		return (MGMTAPI$TaskInfo$ExecutionProblem) PARSER.parseFrom(data, extensionRegistry);
	}

	public static MGMTAPI$TaskInfo$ExecutionProblem parseFrom(byte[] data) throws InvalidProtocolBufferException {
		return (MGMTAPI$TaskInfo$ExecutionProblem) PARSER.parseFrom(data);
	}

	public static MGMTAPI$TaskInfo$ExecutionProblem parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return (MGMTAPI$TaskInfo$ExecutionProblem) PARSER.parseFrom(data, extensionRegistry);
	}

	/**
	 * Stream variants go through parseWithIOException so a read failure from the stream reaches
	 * the caller as an IOException.
	 */
	public static MGMTAPI$TaskInfo$ExecutionProblem parseFrom(InputStream input) throws IOException {
		return (MGMTAPI$TaskInfo$ExecutionProblem) GeneratedMessageV3.<MGMTAPI$TaskInfo$ExecutionProblem>parseWithIOException(PARSER, input);
	}

	public static MGMTAPI$TaskInfo$ExecutionProblem parseFrom(InputStream input,
			ExtensionRegistryLite extensionRegistry) throws IOException {
		return (MGMTAPI$TaskInfo$ExecutionProblem) GeneratedMessageV3
				.<MGMTAPI$TaskInfo$ExecutionProblem>parseWithIOException(PARSER, input, extensionRegistry);
	}

	/**
	 * Reads a varint length prefix first and then parses just that many bytes, allowing several
	 * messages to share one stream.
	 */
	public static MGMTAPI$TaskInfo$ExecutionProblem parseDelimitedFrom(InputStream input) throws IOException {
		return (MGMTAPI$TaskInfo$ExecutionProblem) GeneratedMessageV3
				.<MGMTAPI$TaskInfo$ExecutionProblem>parseDelimitedWithIOException(PARSER, input);
	}

	public static MGMTAPI$TaskInfo$ExecutionProblem parseDelimitedFrom(InputStream input,
			ExtensionRegistryLite extensionRegistry) throws IOException {
		return (MGMTAPI$TaskInfo$ExecutionProblem) GeneratedMessageV3
				.<MGMTAPI$TaskInfo$ExecutionProblem>parseDelimitedWithIOException(PARSER, input, extensionRegistry);
	}

	public static MGMTAPI$TaskInfo$ExecutionProblem parseFrom(CodedInputStream input) throws IOException {
		return (MGMTAPI$TaskInfo$ExecutionProblem) GeneratedMessageV3.<MGMTAPI$TaskInfo$ExecutionProblem>parseWithIOException(PARSER, input);
	}

	public static MGMTAPI$TaskInfo$ExecutionProblem parseFrom(CodedInputStream input,
			ExtensionRegistryLite extensionRegistry) throws IOException {
		return (MGMTAPI$TaskInfo$ExecutionProblem) GeneratedMessageV3
				.<MGMTAPI$TaskInfo$ExecutionProblem>parseWithIOException(PARSER, input, extensionRegistry);
	}

	public MGMTAPI$TaskInfo$ExecutionProblem$Builder newBuilderForType() {
		return newBuilder();
	}

	/**
	 * Starts from the default instance, so the builder begins with every count unset and every
	 * list empty.
	 */
	public static MGMTAPI$TaskInfo$ExecutionProblem$Builder newBuilder() {
		return DEFAULT_INSTANCE.toBuilder();
	}

	public static MGMTAPI$TaskInfo$ExecutionProblem$Builder newBuilder(
			MGMTAPI$TaskInfo$ExecutionProblem prototype) {
		// Copies the prototype's set fields into a fresh builder; lists are merged into the
		// builder's empty lists.
		return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
	}

	/**
	 * The default instance has nothing to merge, so a plain new builder is returned without the
	 * merge pass.
	 */
	public MGMTAPI$TaskInfo$ExecutionProblem$Builder toBuilder() {
		return (this == DEFAULT_INSTANCE)
				? new MGMTAPI$TaskInfo$ExecutionProblem$Builder()
				: new MGMTAPI$TaskInfo$ExecutionProblem$Builder().mergeFrom(this);
	}

	/**
	 * Variant used when this message is nested inside another builder, so edits can notify the
	 * parent builder.
	 */
	protected MGMTAPI$TaskInfo$ExecutionProblem$Builder newBuilderForType(GeneratedMessageV3$BuilderParent parent) {
		MGMTAPI$TaskInfo$ExecutionProblem$Builder builder = new MGMTAPI$TaskInfo$ExecutionProblem$Builder(
				parent);
		return builder;
	}

	public static MGMTAPI$TaskInfo$ExecutionProblem getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * Built with the private no-argument constructor, so all lists are the shared empty constants
	 * and bitField0_ is 0.
	 */
	private static final MGMTAPI$TaskInfo$ExecutionProblem DEFAULT_INSTANCE = new MGMTAPI$TaskInfo$ExecutionProblem();

	public static Parser parser() {
		return PARSER;
	}

	public Parser getParserForType() {
		return PARSER;
	}

	public MGMTAPI$TaskInfo$ExecutionProblem getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * The single parser instance that every static parseFrom and parseDelimitedFrom overload uses
	 * and that parser() and getParserForType() return.
	 */
	public static final Parser PARSER = new xD();

	/**
	 * Used by the Builder to create a message from the builder's state.
	 */
	MGMTAPI$TaskInfo$ExecutionProblem(GeneratedMessageV3$Builder builder) {
		super(builder);
	}

	/**
	 * Points every list at a shared empty constant so that getters never see null. The parsing
	 * constructor calls this first and replaces a list only when data for it arrives.
	 */
	private MGMTAPI$TaskInfo$ExecutionProblem() {
		offlineDeviceId_ = emptyLongList();
		fullDeviceId_ = emptyLongList();
		defectiveDeviceId_ = emptyLongList();
		unmountedDeviceId_ = emptyLongList();
		unregisteredDeviceId_ = emptyLongList();
		busyDevice_ = emptyLongList();
		// The shared EMPTY list must never be added to; the parser swaps in a new
		// LazyStringArrayList before its first add.
		noPrimaryVolumeUuid_ = LazyStringArrayList.EMPTY;
		deletedVolumeUuid_ = LazyStringArrayList.EMPTY;
		unavailableServiceUuid_ = LazyStringArrayList.EMPTY;
		remoteCluster_ = LazyStringArrayList.EMPTY;
		operationCountPerVolumeUuid_ = Collections.emptyList();
		operationCountPerDeviceId_ = Collections.emptyList();
		operationCountPerServiceUuid_ = Collections.emptyList();
	}

	/**
	 * Lets the runtime create blank instances without exposing the private constructor.
	 */
	protected Object newInstance(GeneratedMessageV3$UnusedPrivateParameter unused) {
		return new MGMTAPI$TaskInfo$ExecutionProblem();
	}

	public final UnknownFieldSet getUnknownFields() {
		return unknownFields;
	}

	/**
	 * Reads tags until end of input or an end-group tag, assigning each known field. Lists are
	 * created lazily and frozen in the finally block, so even a failed parse leaves a consistent
	 * partial message.
	 */
	MGMTAPI$TaskInfo$ExecutionProblem(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
		this();
		// The registry is passed down to nested message parsing, so a null one is rejected before
		// any bytes are read.
		if (extensionRegistry == null) {
			throw new NullPointerException();
		}
		// Tracks which lists this parse has already replaced with a fresh mutable list, separate
		// from the presence bits in bitField0_: 0x2 offline, 0x8 full, 0x20 defective, 0x80
		// unmounted, 0x200 unregistered, 0x800 busy, 0x2000, 0x8000, 0x20000 and 0x80000 for the
		// four string lists, 0x100000 to 0x400000 for the three counter lists.
		int mutable_bitField0_ = 0;
		// Collects fields this class does not know; they become this.unknownFields at the end.
		UnknownFieldSet$Builder unknownFields = UnknownFieldSet.newBuilder();
		try {
			boolean done = false;
			while (!done) {
				// A tag is field number times 8 plus wire type, so 8 is field 1 as a varint, 16 is
				// field 2 as a varint and 18 is field 2 length-delimited.
				int tag = input.readTag();
				switch (tag) {
				// Tag 0 means end of input, which ends the loop normally.
				case 0:
					done = true;
					continue;
				// If the same field appears twice, the later value overwrites the earlier one and
				// the presence bit stays set.
				case 8:
					bitField0_ |= 0x1;
					operationsForOfflineDevice_ = input.readInt32();
					continue;
				// Unpacked form: one value follows each tag. A new list replaces the shared empty
				// constant on the first value only.
				case 16:
					if ((mutable_bitField0_ & 0x2) == 0) {
						offlineDeviceId_ = newLongList();
						mutable_bitField0_ |= 0x2;
					}
					offlineDeviceId_.addLong(input.readInt64());
					continue;
				// Packed form: a length, then values back to back. For the bytes 18, 3, 5, 172, 2
				// the limit is 3 bytes and the loop reads 5 and then 300.
				case 18:
					int limit = input.pushLimit(input.readRawVarint32());
					// A zero-length packed run does not allocate a list, so the field keeps the
					// shared empty constant.
					if ((mutable_bitField0_ & 0x2) == 0 && input.getBytesUntilLimit() > 0) {
						offlineDeviceId_ = newLongList();
						mutable_bitField0_ |= 0x2;
					}
					while (input.getBytesUntilLimit() > 0) {
						offlineDeviceId_.addLong(input.readInt64());
					}
					// Restores the outer limit so parsing continues after the packed run; skipping
					// this would stop the rest of the message from being read.
					input.popLimit(limit);
					continue;
				case 24:
					bitField0_ |= 0x2;
					operationsForFullDevice_ = input.readInt32();
					continue;
				case 32:
					if ((mutable_bitField0_ & 0x8) == 0) {
						fullDeviceId_ = newLongList();
						mutable_bitField0_ |= 0x8;
					}
					fullDeviceId_.addLong(input.readInt64());
					continue;
				case 34:
					limit = input.pushLimit(input.readRawVarint32());
					if ((mutable_bitField0_ & 0x8) == 0 && input.getBytesUntilLimit() > 0) {
						fullDeviceId_ = newLongList();
						mutable_bitField0_ |= 0x8;
					}
					while (input.getBytesUntilLimit() > 0) {
						fullDeviceId_.addLong(input.readInt64());
					}
					input.popLimit(limit);
					continue;
				case 40:
					bitField0_ |= 0x4;
					operationsForDefectiveDevice_ = input.readInt32();
					continue;
				case 48:
					if ((mutable_bitField0_ & 0x20) == 0) {
						defectiveDeviceId_ = newLongList();
						mutable_bitField0_ |= 0x20;
					}
					defectiveDeviceId_.addLong(input.readInt64());
					continue;
				case 50:
					limit = input.pushLimit(input.readRawVarint32());
					if ((mutable_bitField0_ & 0x20) == 0 && input.getBytesUntilLimit() > 0) {
						defectiveDeviceId_ = newLongList();
						mutable_bitField0_ |= 0x20;
					}
					while (input.getBytesUntilLimit() > 0) {
						defectiveDeviceId_.addLong(input.readInt64());
					}
					input.popLimit(limit);
					continue;
				case 56:
					bitField0_ |= 0x8;
					operationsForUnmountedDevice_ = input.readInt32();
					continue;
				case 64:
					if ((mutable_bitField0_ & 0x80) == 0) {
						unmountedDeviceId_ = newLongList();
						mutable_bitField0_ |= 0x80;
					}
					unmountedDeviceId_.addLong(input.readInt64());
					continue;
				case 66:
					limit = input.pushLimit(input.readRawVarint32());
					if ((mutable_bitField0_ & 0x80) == 0 && input.getBytesUntilLimit() > 0) {
						unmountedDeviceId_ = newLongList();
						mutable_bitField0_ |= 0x80;
					}
					while (input.getBytesUntilLimit() > 0) {
						unmountedDeviceId_.addLong(input.readInt64());
					}
					input.popLimit(limit);
					continue;
				case 72:
					bitField0_ |= 0x10;
					operationsForUnregisteredDevice_ = input.readInt32();
					continue;
				case 80:
					if ((mutable_bitField0_ & 0x200) == 0) {
						unregisteredDeviceId_ = newLongList();
						mutable_bitField0_ |= 0x200;
					}
					unregisteredDeviceId_.addLong(input.readInt64());
					continue;
				case 82:
					limit = input.pushLimit(input.readRawVarint32());
					if ((mutable_bitField0_ & 0x200) == 0 && input.getBytesUntilLimit() > 0) {
						unregisteredDeviceId_ = newLongList();
						mutable_bitField0_ |= 0x200;
					}
					while (input.getBytesUntilLimit() > 0) {
						unregisteredDeviceId_.addLong(input.readInt64());
					}
					input.popLimit(limit);
					continue;
				case 88:
					bitField0_ |= 0x20;
					operationsForBusyDevice_ = input.readInt32();
					continue;
				case 96:
					if ((mutable_bitField0_ & 0x800) == 0) {
						busyDevice_ = newLongList();
						mutable_bitField0_ |= 0x800;
					}
					busyDevice_.addLong(input.readInt64());
					continue;
				case 98:
					limit = input.pushLimit(input.readRawVarint32());
					if ((mutable_bitField0_ & 0x800) == 0 && input.getBytesUntilLimit() > 0) {
						busyDevice_ = newLongList();
						mutable_bitField0_ |= 0x800;
					}
					while (input.getBytesUntilLimit() > 0) {
						busyDevice_.addLong(input.readInt64());
					}
					input.popLimit(limit);
					continue;
				case 104:
					bitField0_ |= 0x40;
					operationsForNoPrimaryVolume_ = input.readInt32();
					continue;
				case 114:
					// String fields are read as raw bytes without UTF-8 decoding; decoding happens
					// later when a caller asks for a String.
					ByteString bs = input.readBytes();
					if ((mutable_bitField0_ & 0x2000) == 0) {
						noPrimaryVolumeUuid_ = new LazyStringArrayList();
						mutable_bitField0_ |= 0x2000;
					}
					noPrimaryVolumeUuid_.add(bs);
					continue;
				case 120:
					bitField0_ |= 0x80;
					operationsForDeletedVolume_ = input.readInt32();
					continue;
				// Field 16 as length-delimited gives 16*8+2 = 130, a tag that needs two varint
				// bytes on the wire.
				case 130:
					ByteString bs2 = input.readBytes();
					if ((mutable_bitField0_ & 0x8000) == 0) {
						deletedVolumeUuid_ = new LazyStringArrayList();
						mutable_bitField0_ |= 0x8000;
					}
					deletedVolumeUuid_.add(bs2);
					continue;
				case 136:
					bitField0_ |= 0x100;
					operationsForUnavailableService_ = input.readInt32();
					continue;
				case 146:
					ByteString bs3 = input.readBytes();
					if ((mutable_bitField0_ & 0x20000) == 0) {
						unavailableServiceUuid_ = new LazyStringArrayList();
						mutable_bitField0_ |= 0x20000;
					}
					unavailableServiceUuid_.add(bs3);
					continue;
				// Each nested CounterByRpcTarget is parsed with its own parser and the same
				// extension registry, then appended in arrival order.
				case 154:
					if ((mutable_bitField0_ & 0x100000) == 0) {
						operationCountPerVolumeUuid_ = new ArrayList();
						mutable_bitField0_ |= 0x100000;
					}
					operationCountPerVolumeUuid_.add(input.readMessage(
							MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTarget.PARSER,
							extensionRegistry));
					continue;
				case 162:
					if ((mutable_bitField0_ & 0x200000) == 0) {
						operationCountPerDeviceId_ = new ArrayList();
						mutable_bitField0_ |= 0x200000;
					}
					operationCountPerDeviceId_.add(input.readMessage(
							MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTarget.PARSER,
							extensionRegistry));
					continue;
				case 170:
					if ((mutable_bitField0_ & 0x400000) == 0) {
						operationCountPerServiceUuid_ = new ArrayList();
						mutable_bitField0_ |= 0x400000;
					}
					operationCountPerServiceUuid_.add(input.readMessage(
							MGMTAPI$TaskInfo$ExecutionProblem$CounterByRpcTarget.PARSER,
							extensionRegistry));
					continue;
				case 176:
					bitField0_ |= 0x200;
					operationsForRemoteCluster_ = input.readInt32();
					continue;
				case 186:
					ByteString bs4 = input.readBytes();
					if ((mutable_bitField0_ & 0x80000) == 0) {
						remoteCluster_ = new LazyStringArrayList();
						mutable_bitField0_ |= 0x80000;
					}
					remoteCluster_.add(bs4);
					continue;
				}
				// Unrecognised tags are kept in unknownFields; a false return marks an end-group
				// tag, which also ends this message.
				if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
					done = true;
				}
			}

		} catch (InvalidProtocolBufferException e) {
			// Attaches the partially filled message so callers can inspect what was read before
			// the failure.
			throw e.setUnfinishedMessage(this);
		} catch (IOException e) {
			// Other I/O failures are wrapped so the caller always sees
			// InvalidProtocolBufferException along with the partial message.
			throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
		} finally {
			// Runs on success and on failure alike, freezing only the lists this parse created;
			// the shared empty constants are left untouched.
			if ((mutable_bitField0_ & 0x2) != 0) {
				offlineDeviceId_.makeImmutable();
			}
			if ((mutable_bitField0_ & 0x8) != 0) {
				fullDeviceId_.makeImmutable();
			}
			if ((mutable_bitField0_ & 0x20) != 0) {
				defectiveDeviceId_.makeImmutable();
			}
			if ((mutable_bitField0_ & 0x80) != 0) {
				unmountedDeviceId_.makeImmutable();
			}
			if ((mutable_bitField0_ & 0x200) != 0) {
				unregisteredDeviceId_.makeImmutable();
			}
			if ((mutable_bitField0_ & 0x800) != 0) {
				busyDevice_.makeImmutable();
			}
			if ((mutable_bitField0_ & 0x2000) != 0) {
				// Replaces the mutable string list with an unmodifiable view of it, so callers of
				// the getters cannot change the message.
				noPrimaryVolumeUuid_ = noPrimaryVolumeUuid_.getUnmodifiableView();
			}
			if ((mutable_bitField0_ & 0x8000) != 0) {
				deletedVolumeUuid_ = deletedVolumeUuid_.getUnmodifiableView();
			}
			if ((mutable_bitField0_ & 0x20000) != 0) {
				unavailableServiceUuid_ = unavailableServiceUuid_.getUnmodifiableView();
			}
			// Counter lists are plain ArrayLists during parsing and are wrapped read-only here.
			if ((mutable_bitField0_ & 0x100000) != 0) {
				operationCountPerVolumeUuid_ = Collections.unmodifiableList(operationCountPerVolumeUuid_);
			}
			if ((mutable_bitField0_ & 0x200000) != 0) {
				operationCountPerDeviceId_ = Collections.unmodifiableList(operationCountPerDeviceId_);
			}
			if ((mutable_bitField0_ & 0x400000) != 0) {
				operationCountPerServiceUuid_ = Collections.unmodifiableList(operationCountPerServiceUuid_);
			}
			if ((mutable_bitField0_ & 0x80000) != 0) {
				remoteCluster_ = remoteCluster_.getUnmodifiableView();
			}
			// Builds the collected unknown fields last so writeTo, getSerializedSize, equals and
			// hashCode can all include them.
			this.unknownFields = unknownFields.build();
			makeExtensionsImmutable();
		}
	}

	/**
	 * The descriptor comes from the static state of the enclosing MGMTAPI type and is shared by
	 * every instance.
	 */
	public static final Descriptors$Descriptor getDescriptor() {
		return MGMTAPI.internal_static_peldavik_json_TaskInfo_ExecutionProblem_descriptor;
	}

	/**
	 * Makes sure the reflective field accessors are set up for this class and its Builder before
	 * the table is returned; later calls reuse the same table.
	 */
	protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
		return MGMTAPI.internal_static_peldavik_json_TaskInfo_ExecutionProblem_fieldAccessorTable.ensureFieldAccessorsInitialized(
				MGMTAPI$TaskInfo$ExecutionProblem.class, MGMTAPI$TaskInfo$ExecutionProblem$Builder.class);
	}
}
