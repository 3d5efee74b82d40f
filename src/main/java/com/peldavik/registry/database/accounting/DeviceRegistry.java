/*
 * Keeps storage device records in a table keyed by decimal device id. New devices register in one
 * of two ways: directly in a batch through registerDevice, or in a CacheTransaction session
 * through registerDeviceInSession, whose pending state persistPendingDevice later writes. Both
 * paths refuse a device whose model and serial are already registered unless its filesystem uuid
 * differs. They then take a fresh id, derive status and tags, and audit a re-registration. Each
 * write that changes a device attaches a commit listener, so DeviceListeners learn of a record
 * only after its transaction commits, along with that commit's sequence number.
 */
package com.peldavik.registry.database.accounting;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.constants.StringConstant;
import com.peldavik.f.repeats.HealthManagerNames;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent.SubjectType;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.LEDStatus;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.MountState;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.DIRREGISTRY.DeviceHardwareType;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.certificate.AuditLogService;
import com.peldavik.registry.database.CommitListener;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.QuotaIndex;
import com.peldavik.registry.publisher.DeviceListener;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.StorageDeviceState;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class DeviceRegistry {
	
	/**
	 * Maps each of the three registrable service types to the content type of the same name. Any
	 * other value throws IllegalArgumentException, which in registerDevice happens before
	 * tx.commit is reached.
	 */
	public static DIRDATAMODEL.DeviceContent.ContentType
	toContentType(DIRTYPES.ServiceOrDeviceType type) {
		switch (type) {
		case DATA_DEVICE:
			return DIRDATAMODEL.DeviceContent.ContentType.DATA_DEVICE;
		case DIR_DEVICE:
			return DIRDATAMODEL.DeviceContent.ContentType.DIR_DEVICE;
		case METADATA_DEVICE:
			return DIRDATAMODEL.DeviceContent.ContentType.METADATA_DEVICE;
		default:
			throw new IllegalArgumentException("Invalid service or device type: " + type);
		}
	}
	
	static String modelSerialKey(String model, String serial) {
		assert !model.isEmpty();
		assert !serial.isEmpty();
		return model + "@" + serial;
	}
	
	/**
	 * Same as modelSerialKey but joined with '#', the form UuidMapper produces, so "ST4000" and
	 * "Z1" give "ST4000#Z1". registerDevice finds earlier registrations by this key.
	 */
	static String modelSerialHashKey(String model, String serial) {
		assert !model.isEmpty();
		assert !serial.isEmpty();
		return model + "#" + serial;
	}

	private final Table2 database;
	/**
	 * serialIndex is expected to hold at most one device per serial, which findUniqueDevice
	 * asserts. The other two indexes are queried with modelSerialKey and modelSerialHashKey
	 * respectively.
	 */
	private final QuotaIndex serialIndex;
	private final QuotaIndex modelSerialIndex;
	private final QuotaIndex serialModelHashIndex;
	private final DeviceIdAllocator idAllocator;
	/**
	 * A copy-on-write list, so a listener added while notifyListeners is iterating does not
	 * disturb that loop; the running loop keeps the snapshot it started with.
	 */
	private final List<DeviceListener> listeners;
	private final AuditLogService auditLog;
	
	/**
	 * Tags attached by both register paths: one chosen by hardware type, plus cloudDiskTag when
	 * the model names a cloud volume.
	 */
	public static final StringConstant diskTag = new StringConstant(
			"registry.defaultTag.disk", "hdd");
	public static final StringConstant ssdTag = new StringConstant(
			"registry.defaultTag.ssd", "ssd");
	public static final StringConstant smrTag = new StringConstant(
			"registry.defaultTag.smr", "smr");
	public static final StringConstant cloudDiskTag = new StringConstant(
			"registry.defaultTag.cloudDisk", "cloud-persistent");
	
	/**
	 * idCounters is handed only to the DeviceIdAllocator, so the id counter and the device records
	 * live in different tables.
	 */
	public DeviceRegistry(Table2 database, Table2 idCounters,
			QuotaIndex serialIndex,
			QuotaIndex modelSerialIndex,
			QuotaIndex serialModelHashIndex,
			AuditLogService auditLog) {
		this.database = database;
		this.serialIndex = serialIndex;
		this.modelSerialIndex = modelSerialIndex;
		this.serialModelHashIndex = serialModelHashIndex;
		this.idAllocator = new DeviceIdAllocator(idCounters);
		this.listeners = new CopyOnWriteArrayList<>();
		this.auditLog = auditLog;
	}
	
	public void addListener(DeviceListener listener) {
		listeners.add(listener);
	}

	/**
	 * Reads and advances the counter within sc, the same way registerDevice does within its own
	 * batch.
	 */
	public long allocateDeviceId(DatabaseTransaction sc) {
        return idAllocator.allocateId(sc);
	}
	
	/**
	 * Insert a new StorageDevice.
	 */
	@SneakyThrows
	public long registerDevice(HardwareDevice device, String serviceUuid) {
		// All reads and writes go through this one batch, and commit is the last step, so an
		// exception thrown on the way returns without calling commit.
		try (DatabaseTransaction tx = database.newBatch()) {
			
			// Find device with same serial + model
			DIRDATAMODEL.StorageDevice existing = null;
			// Among all devices with this model and serial, keeps the one with the highest device
			// id, meaning the latest registration; ids 4 and 9 leave existing at 9.
			for (DIRDATAMODEL.StorageDevice dev : findDevicesByModelSerialHash(
					device.getDeviceModel(),
					device.getDeviceSerialNumber(),
					tx)) {
				if (existing == null) {
					existing = dev;
				} else if (existing.getDeviceId() < dev.getDeviceId()) {
					existing = dev;
				}
			}
			
			if (existing != null) {
				// Do the File system UUids match?
				boolean fs_uuid_clash = false;
				if (!existing.hasFsUuid()) {
					// older devices without a filesystem UUID count as a clash
					fs_uuid_clash = true;
				} else if (existing.getFsUuidBytes().isEmpty()) {
					assert existing.hasFsUuid();
					fs_uuid_clash = true;
				} else if (existing.getFsUuid().equals(device.getFsUuid())) {
					assert !existing.getFsUuid().isEmpty();
					fs_uuid_clash = true;
				}
				
				if (fs_uuid_clash) {
					String message = String.format(
							"Could not assign a device id to a new device with serial=%s, model=%s, and fs uuid=%s because a "
							+ "device with these parameters has already been registered with device id %d "
							+ "To assign a device id to this device, format it to generate a new fs uuid.",
							device.getDeviceSerialNumber(),
							device.getDeviceModel(),
							device.getFsUuid(),
							existing.getDeviceId());
					Logging.logMessage(Logging.LEVEL_WARN, this, message);
					// The metric is bumped before the throw, so each refused attempt counts once.
					duplicateUuidMetric.increment();
					throw new ErrorResponseException(RPC.ErrorType.ENTITY_EXISTS_ALREADY, message);
				}
			}
			
			// The id comes from the counter inside tx, so it belongs to the same batch as the
			// device record.
			long deviceId = idAllocator.allocateId(tx);
			
			long now_ms = Clock.currentTimeMillis();
			// Any of the three service types makes the device ONLINE here, and a device with none
			// of them stays OFFLINE. registerDeviceInSession differs: it also checks the online
			// flags for metadata and data devices.
			DIRDATAMODEL.StorageDevice.Status status = DIRDATAMODEL.StorageDevice.Status.OFFLINE;
			if (device.getDeviceTypes().contains(DIRTYPES.ServiceOrDeviceType.DIR_DEVICE)) {
				status = DIRDATAMODEL.StorageDevice.Status.ONLINE;
			} else if (device.getDeviceTypes().contains(DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE)) {
				status = DIRDATAMODEL.StorageDevice.Status.ONLINE;
			} else if (device.getDeviceTypes().contains(DIRTYPES.ServiceOrDeviceType.DATA_DEVICE)) {
				status = DIRDATAMODEL.StorageDevice.Status.ONLINE;
			}
			
			DIRDATAMODEL.StorageDevice.Builder builder = DIRDATAMODEL.StorageDevice.newBuilder()
					.setDeviceId(deviceId)
					.setDeviceStatus(status)
					.setLedStatus(DIRDATAMODEL.StorageDevice.LEDStatus.OFF)
					.setDeviceModel(device.getDeviceModel())
					.setDeviceSerialNumber(device.getDeviceSerialNumber())
					.setMountState(DIRDATAMODEL.StorageDevice.MountState.MOUNTED)
					.setLastCleanupMs(now_ms)
					.setLastFstrimMs(now_ms);
			
			// A null or empty fs uuid leaves the field unset, and a later registration of the same
			// model and serial then counts that as a clash.
			if (!Strings.isNullOrEmpty(device.getFsUuid())) {
				builder.setFsUuid(device.getFsUuid());
			}
			
			// One content entry per service type; only the DIR_DEVICE entry carries serviceUuid.
			for (DIRTYPES.ServiceOrDeviceType deviceSvTyp : (Collection<DIRTYPES.ServiceOrDeviceType>) device.getDeviceTypes()) {
				DIRDATAMODEL.DeviceContent.Builder content_builder = DIRDATAMODEL.DeviceContent.newBuilder()
						.setContentType(toContentType(deviceSvTyp));
				if (deviceSvTyp == DIRTYPES.ServiceOrDeviceType.DIR_DEVICE) {
					content_builder.setServiceUuid(serviceUuid);
				}
				builder.addContent(content_builder);
			}

			// Both solid-state kinds share ssdTag, and hardware types not listed get no hardware
			// tag.
			switch (device.getHardwareType()) {
				case ROTATING_DISK:
					builder.addTags(diskTag.get());
					break;
				case SOLID_STATE_DISK:
				case SOLID_STATE_DISK_NVME:
					builder.addTags(ssdTag.get());
					break;
				case SHINGLED_DISK:
					builder.addTags(smrTag.get());
					break;
				default:
					break;
			}

			// The two volume model names must match exactly, while the vendor names only need to
			// appear somewhere in the model. A model such as "Amazon EC2 NVMe" therefore gets
			// cloudDiskTag.
			if (device.getDeviceModel().equals(persistentDiskModel) 
					|| device.getDeviceModel().equals(blockVolumeModel)
					|| device.getDeviceModel().contains(amazonVendor)
					|| device.getDeviceModel().contains(virtualVendor)) {
				builder.addTags(cloudDiskTag.get());
			}

			DIRDATAMODEL.StorageDevice storage_device = builder.build();
			// The record key is the decimal device id, the same key that findDeviceById and
			// setDeviceStatus read.
			database.putIn(Long.toString(deviceId), storage_device, tx);
			// Listeners hear of the new device only once tx commits, through DeviceUpdateListener.
			tx.addCommitListener(createDeviceUpdate(storage_device));
			
			// A re-registration, meaning an existing device with a different fs uuid, is audited
			// within the same batch under the new id, with the old id named in the payload.
			if (existing != null) {
				auditLog.recordEventAsWithCallback(
						HealthManagerNames.HEALTH_MANAGER_NAME,
						"Re-registered device",
						DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
						Long.toString(deviceId),
						ByteString.copyFromUtf8("Device was already registered as device id " + existing.getDeviceId()),
						tx);
			}
			
			tx.commit();
			return deviceId;
		}
	}
	
	@SneakyThrows
	public long registerDeviceInSession(CacheTransaction c, 
            String deviceModel, String deviceSerialNumber,
            ByteString fsUuid,
            List<DIRTYPES.ServiceOrDeviceType> serviceTypes,
            DIRREGISTRY.DeviceHardwareType hardwareType,
            boolean dataDeviceOnline, boolean metadataDeviceOnline, Collection tags,
            long requestRegisterId) {
		// Find device with same serial.
		DeviceView sameSerial = c.findDevice(deviceModel, deviceSerialNumber);
		// A device already created by this same request id is returned unchanged, so a retried
		// request gets the same id instead of a clash.
		if (sameSerial != null) {
			if (sameSerial.isCreatedByRpc(requestRegisterId)) {
				return sameSerial.getDeviceId();
			}
			// There exists an older device with the same serial and model. 
			// It is only allowed if the older device registered with a
			// different fs UUID than this register request states.
			boolean fsUuidClash = false;
			// Here only the device returned by findDevice is checked, and its raw uuid bytes are
			// compared. An empty registered uuid, or one equal to fsUuid, is refused.
			ByteString registeredUuid = sameSerial.getFsUuidBytes();
			if (registeredUuid.isEmpty()) {
				// older devices without a filesystem UUID count as a clash
				fsUuidClash = true;
			} else if (registeredUuid.equals(fsUuid)) {
				fsUuidClash = true;
			}
			
			if (fsUuidClash) {
				// The message names both the requested and the registered serial, model and uuid
				// so the two can be compared.
				String message = String.format(
						"Could not assign a device id to a new device with serial=%s, model=%s, and fs uuid=%s because a "
						+ "device with these parameters has already been registered with device id %d (serial=%s, model=%s, fs uuid=%s). "
						+ "To assign a device id to this device, format it to generate a new fs uuid.",
						deviceSerialNumber,
						deviceModel,
						fsUuid.toStringUtf8(),
						sameSerial.getDeviceId(),
						sameSerial.getDeviceSerialNumberBytes().toStringUtf8(),
						sameSerial.getDeviceModelBytes().toStringUtf8(),
						registeredUuid.toStringUtf8());
				Logging.logMessage(Logging.LEVEL_WARN, this, message);
				duplicateUuidMetric.increment();
				throw new ErrorResponseException(RPC.ErrorType.ENTITY_EXISTS_ALREADY, message);
			}
		}
		
		// The id is allocated only after the clash check, so a refused request takes no id.
		long deviceId = c.allocateDeviceId();		
		long now_ms = Clock.currentTimeMillis();
		
		if (sameSerial != null) {
			// record the re-registration under the new device id
			c.recordAuditEvent(
			    HealthManagerNames.HEALTH_MANAGER_NAME,
			    "Re-registered device",
			    DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
			    Long.toString(deviceId),
			    ByteString.copyFromUtf8("Device was already registered as device id "
			        + sameSerial.getDeviceId()));
		}
		
		// DIR devices are always ONLINE; metadata and data devices are ONLINE only when their flag
		// is set. Each else-if tests type and flag together, so a device with both types,
		// metadataDeviceOnline false and dataDeviceOnline true, still ends ONLINE through the data
		// branch.
		DIRDATAMODEL.StorageDevice.Status status = DIRDATAMODEL.StorageDevice.Status.OFFLINE;
		if (serviceTypes.contains(DIRTYPES.ServiceOrDeviceType.DIR_DEVICE)) {
			status = DIRDATAMODEL.StorageDevice.Status.ONLINE;
		} else if (serviceTypes.contains(DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE)
				 && metadataDeviceOnline) {
			status = DIRDATAMODEL.StorageDevice.Status.ONLINE;
		} else if (serviceTypes.contains(DIRTYPES.ServiceOrDeviceType.DATA_DEVICE)
				 && dataDeviceOnline) {
			status = DIRDATAMODEL.StorageDevice.Status.ONLINE;
		}

		// Copying into a new set leaves the caller's collection untouched. A tag given twice, or
		// one equal to a derived tag, is kept only once.
		Collection all_tags = new HashSet(tags);
		switch (hardwareType) {
			case ROTATING_DISK:
				all_tags.add(diskTag.get());
				break;
			case SOLID_STATE_DISK:
			case SOLID_STATE_DISK_NVME:
				all_tags.add(ssdTag.get());
				break;
			case SHINGLED_DISK:
				all_tags.add(smrTag.get());
				break;
			default:
				break;
		}
		if (deviceModel.equals(persistentDiskModel)
				|| deviceModel.equals(blockVolumeModel)
				|| deviceModel.contains(amazonVendor)
				|| deviceModel.contains(virtualVendor)) {
			all_tags.add(cloudDiskTag.get());
		}
			
		// The state is looked up by the new id and filled within the session. This method writes
		// nothing to the table itself; persistPendingDevice later turns such state into a record.
		StorageDeviceState deviceState = c.getDeviceState(deviceId);
		
		deviceState.setup(status, deviceModel, deviceSerialNumber, fsUuid,
				now_ms, all_tags, requestRegisterId);
		
		// One content type is added per service type. Unlike registerDevice, no service uuid is
		// attached here.
		for (DIRTYPES.ServiceOrDeviceType deviceSvTyp : serviceTypes) {
			deviceState.addContentOfType(toContentType(deviceSvTyp));
		}

		return deviceId;			
	}

	/**
	 * Returns null when the state has no pending updates; otherwise returns the record it wrote
	 * into tx.
	 */
	public DIRDATAMODEL.StorageDevice persistPendingDevice(StorageDeviceState state, DatabaseTransaction tx) {
		if (!state.hasPendingUpdates()) {
			// no need to persist
			return null;
		}
		
		// The change flag is read before the record is built. A commit listener is attached only
		// when that flag was set, so a write without it updates the table without telling
		// DeviceListeners.
		boolean need_to_notify = state.consumeChangeFlag();
		DIRDATAMODEL.StorageDevice dev = state.buildDevice();
		
		database.putIn(Long.toString(dev.getDeviceId()), dev, tx);
		if (need_to_notify) {
			tx.addCommitListener(createDeviceUpdate(dev));
		}
		return dev;
	}
	
	/**
	 * Returns false for an unknown id. When the status already matches, it returns true with no
	 * write and no notification, so listeners see only real changes.
	 */
	public boolean setDeviceStatus(long deviceId, DIRDATAMODEL.StorageDevice.Status status) {
		try (DatabaseTransaction tx = database.newBatch()) {
			DIRDATAMODEL.StorageDevice dev = (DIRDATAMODEL.StorageDevice) database.getInBatch(Long.toString(deviceId), tx);
			if (dev == null) {
				return false;
			}
			if (dev.getDeviceStatus() == status) {
				return true;
			}

			DIRDATAMODEL.StorageDevice new_dev = dev.toBuilder()
					.setDeviceStatus(status)
					.build();
			
			database.putIn(Long.toString(deviceId), new_dev, tx);
			tx.addCommitListener(createDeviceUpdate(new_dev));
			tx.commit();
			return true;
		}
	}
	
	public DIRDATAMODEL.StorageDevice getDeviceByKey(String key) {
		return (DIRDATAMODEL.StorageDevice) database.get(key);
	}
	
	/**
	 * Reads through getFresh and may throw ErrorResponseException, unlike getDeviceByKey, which
	 * reads through get.
	 */
	public DIRDATAMODEL.StorageDevice loadDevice(String key) throws ErrorResponseException {
		return (DIRDATAMODEL.StorageDevice) database.getFresh(key);
	}
	
	public DIRDATAMODEL.StorageDevice findDeviceById(long id, DatabaseTransaction tx) {
		return (DIRDATAMODEL.StorageDevice) database.readCurrentIn(Long.toString(id), tx);
	}
	
	/**
	 * Scans the whole table with SerialNumberFilter for exact serial matches. The list holds the
	 * matching device records, not bare serial strings.
	 */
	public List listSerialNumbers(String key) {
		return database.listMatching(new SerialNumberFilter(this, key));
	}
	
	/**
	 * An empty serial returns null without touching the index. The at-most-one assert runs only
	 * with assertions enabled; otherwise the first of several matches is returned.
	 */
	public DIRDATAMODEL.StorageDevice findUniqueDevice(String serial, DatabaseTransaction sc) {
		if (serial.isEmpty()) {
			return null;
		}
		
		List<DIRDATAMODEL.StorageDevice> devices = serialIndex.lookupEntries(serial, sc);
			
		assert (devices.size() < 2);
		
		if (devices.isEmpty()) {
			return null;
		}
		
		return devices.get(0);
	}
	
	public List<DIRDATAMODEL.StorageDevice> findDevicesByModelSerial(String model, String serial, DatabaseTransaction sc) {
		return modelSerialIndex.lookupEntries(modelSerialKey(model, serial), sc);
	}
	
	public List<DIRDATAMODEL.StorageDevice> findDevicesByModelSerialHash(String model, String serial, DatabaseTransaction sc) {
		return serialModelHashIndex.lookupEntries(modelSerialHashKey(model, serial), sc);
	}
	
	public List<DIRDATAMODEL.StorageDevice> findDevices(Predicate filter) {
		return database.listMatching(filter);
	}

	public void scanRecords(RecordVisitor v) {
	    database.forEach(v);
	}
	
	private CommitListener createDeviceUpdate(DIRDATAMODEL.StorageDevice device) {
		return new DeviceUpdateListener(this, device);
	}
	
	/**
	 * Converts the commit's epoch and sequence number to the proto form once, then calls each
	 * listener in the order added, passing the same device and number.
	 */
	private void notifyListeners(DIRDATAMODEL.StorageDevice device, LogSequenceNumber seq_no) {
		DIRTYPES.DatabaseSequenceNumber proto_sequence_number = 
				DIRTYPES.DatabaseSequenceNumber.newBuilder()
				.setEpochNo(seq_no.getEpochNo())
				.setSequenceNo(seq_no.getSequenceNo())
				.build();
		for (DeviceListener listener: listeners) {
			listener.onDeviceUpdate(device, proto_sequence_number);
		}
	}

	public static DIRDATAMODEL.StorageDevice.DeviceHealth 
	toHealthProto(DIRREGISTRY.StorageDeviceState.DeviceHealth h) {
		DIRDATAMODEL.StorageDevice.DeviceHealth.Builder builder = 
				DIRDATAMODEL.StorageDevice.DeviceHealth.newBuilder()
				.setHealthStatus(toHealthStatusProto(h.getHealthStatus()));
		// The error report is copied only when it is non-empty, so an empty report leaves the
		// field unset rather than set to empty bytes.
		if (!h.getErrorReportBytes().isEmpty()) {
			builder.setErrorReportBytes(h.getErrorReportBytes());
		}
		return builder.build();
	}

	private static DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus 
									toHealthStatusProto(
											DIRREGISTRY.StorageDeviceState.DeviceHealth.DeviceHealthStatus status) {
		// Only HEALTHY and DEFECTIVE map; any other status throws, and the exception propagates
		// out of toHealthProto.
		switch (status) {
		case HEALTHY:
			return DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus.HEALTHY;
		case DEFECTIVE:
			return DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus.DEFECTIVE;
		default:
			throw new UnsupportedOperationException("Unsupported state: " + status);
		}
	}
	
	/**
	 * atSeparator joins service uuid and location in SerialMapper keys. hashSeparator joins model
	 * and serial in UuidMapper keys, matching modelSerialHashKey.
	 */
	private static final String atSeparator = "@";
	/**
	 * Each mapper casts its input to StorageDevice and returns a list of key strings, or null for
	 * a null record.
	 */
	public static final Function deviceIdMapper = new DeviceIdMapper();
	public static final Function serialMapper = new SerialMapper();

	private static final String hashSeparator = "#";
	public static final Function uuidMapper = new UuidMapper();
	
	/**
	 * Static, so it is shared by every registry in the process. It counts refused registrations
	 * from both register paths.
	 */
	private static final Counter3 duplicateUuidMetric = new Counter3(
			  "/registry/duplicate_filesystem_uuid_on_device_id_assignment",
			  Metrics.MetricDescription.Unit.NO_UNIT,
			  "Number of attempts to assign a new device ID to a previously registered device");

	private static final String blockVolumeModel = "BlockVolume";
	private static final String persistentDiskModel = "PersistentDisk";
	private static final String amazonVendor = "Amazon";
	private static final String virtualVendor = "Virtual";

	/** Key function of the fs uuid index: a device is indexed under its filesystem uuid. */
	private static class DeviceIdMapper implements Function {
		@Override
		public Object apply(Object record) {
			DIRDATAMODEL.StorageDevice device = (DIRDATAMODEL.StorageDevice) record;
			// A device without an fs uuid gets no entry; otherwise the result is a one-element
			// list.
			if (device == null || device.getFsUuid().isEmpty()) {
				return null;
			}
			return Collections.singletonList(device.getFsUuid());
		}
	}

	/**
	 * Key function of the service location index: a device is indexed under
	 * "<service uuid>@<device location>" of each content, with the service it was last seen at
	 * if no service holds it now.
	 */
	private static class SerialMapper implements Function {
		@Override
		public Object apply(Object record) {
			DIRDATAMODEL.StorageDevice device = (DIRDATAMODEL.StorageDevice) record;
			if (device == null) {
				return null;
			}
			List<String> keys = new ArrayList<>();
			for (DIRDATAMODEL.DeviceContent content : device.getContentList()) {
				// Falls back to the last seen service uuid when the content has none. A content
				// with an empty service uuid, last seen uuid "svc-a" and location "/dev/sdb" gives
				// "svc-a@/dev/sdb".
				String serviceUuid = content.getServiceUuid().isEmpty()
						? content.getLastSeenServiceUuid() : content.getServiceUuid();
				// A content missing either part adds no key, so a device can map to an empty list
				// rather than null.
				if (!serviceUuid.isEmpty() && !content.getLastSeenDeviceLocation().isEmpty()) {
					keys.add(serviceUuid + atSeparator + content.getLastSeenDeviceLocation());
				}
			}
			return keys;
		}
	}

	/** Key function of the model/serial index: "<model>#<serial>" (see modelSerialHashKey). */
	private static class UuidMapper implements Function {
		@Override
		public Object apply(Object record) {
			DIRDATAMODEL.StorageDevice device = (DIRDATAMODEL.StorageDevice) record;
			// Model and serial must both be non-empty, mirroring the asserts in
			// modelSerialHashKey; otherwise the device is not indexed.
			if (device == null || device.getDeviceModel().isEmpty()
					|| device.getDeviceSerialNumber().isEmpty()) {
				return null;
			}
			return Collections.singletonList(
					device.getDeviceModel() + hashSeparator + device.getDeviceSerialNumber());
		}
	}

	/** Matches the device records with the given serial number. */
	private static class SerialNumberFilter implements Predicate {
		private final String serial;

		SerialNumberFilter(DeviceRegistry registry, String serial) {
			this.serial = serial;
		}

		@Override
		public boolean apply(Object record) {
			// An exact, case-sensitive comparison through String.equals.
			return ((DIRDATAMODEL.StorageDevice) record).getDeviceSerialNumber().equals(serial);
		}
	}

	/** Tells the listeners of a written device record once its transaction has committed. */
	private static class DeviceUpdateListener implements CommitListener {
		private final DeviceRegistry registry;
		private final DIRDATAMODEL.StorageDevice device;

		DeviceUpdateListener(DeviceRegistry registry, DIRDATAMODEL.StorageDevice device) {
			this.registry = registry;
			this.device = device;
		}

		@Override
		public void onCommit(LogSequenceNumber lsn) {
			// lsn is the commit's sequence number, which notifyListeners forwards as epoch and
			// sequence.
			registry.notifyListeners(device, lsn);
		}
	}
}
