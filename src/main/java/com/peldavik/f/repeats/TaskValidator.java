/*
 * Checks maintenance task requests before they start and rejects bad input with an
 * ErrorResponseException. validate picks per-type checks by task type, using the volume database,
 * the current system state and the system configuration. validateCopyFiles checks copy-style tasks
 * job by job and looks up push-data destinations inside a database transaction. Shared helpers
 * cover volume UUIDs, device ids, and Peldavik, S3 and Azure locations. validateCopyFiles and its
 * helpers let checked exceptions escape unchecked through rethrow.
 */
package com.peldavik.f.repeats;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.RPC;
import com.google.common.base.Strings;
import com.peldavik.common.config.ServiceRegistry;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.SystemStateProvider;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation.LocationType;
import com.peldavik.proto.MAINTENANCEAPI.CatchUpSettings;
import com.peldavik.proto.MAINTENANCEAPI.CopyFilesSettings;
import com.peldavik.proto.MAINTENANCEAPI.CopyFilesSettings.Job;
import com.peldavik.proto.MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction;
import com.peldavik.proto.MAINTENANCEAPI.CopyFilesSettings.Job.Location.AzureContainer;
import com.peldavik.proto.MAINTENANCEAPI.CopyFilesSettings.Job.Location.Peldavik;
import com.peldavik.proto.MAINTENANCEAPI.CopyFilesSettings.Job.Location.S3Bucket;
import com.peldavik.proto.MAINTENANCEAPI.MakeDeviceSettings;
import com.peldavik.proto.MAINTENANCEAPI.MakeDeviceSettings.DeviceType;
import com.peldavik.proto.MAINTENANCEAPI.MakeDeviceSettings.FsType;
import com.peldavik.proto.MAINTENANCEAPI.StartTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI.TaskType;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.registry.externallocation.ExternalLocationHandler;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class TaskValidator {
  /**
   * Device states allowed for SCRUB and the rebalance tasks; CLEANUP also accepts DRAIN through
   * the next set.
   */
  private static final Set onlineDeviceStatuses = Collections
      .unmodifiableSet(EnumSet.of(DIRDATAMODEL.StorageDevice.Status.ONLINE));
  private static final Set onlineOrDrainDeviceStatuses = Collections
      .unmodifiableSet(EnumSet.of(DIRDATAMODEL.StorageDevice.Status.ONLINE, DIRDATAMODEL.StorageDevice.Status.DRAIN));
  /**
   * Only these device types and the file system types below pass validateMakeDevice; any other
   * enum value is rejected with a message listing the allowed set.
   */
  private static final Set validDeviceTypes = Collections
      .unmodifiableSet(EnumSet.of(MAINTENANCEAPI.MakeDeviceSettings.DeviceType.DATA,
          MAINTENANCEAPI.MakeDeviceSettings.DeviceType.METADATA, MAINTENANCEAPI.MakeDeviceSettings.DeviceType.REGISTRY));
  private static final Set validFsTypes = Collections
      .unmodifiableSet(EnumSet.of(MAINTENANCEAPI.MakeDeviceSettings.FsType.EXT4,
          MAINTENANCEAPI.MakeDeviceSettings.FsType.XFS));
  /**
   * Source of volume records for the volume checks and of the transaction used to resolve
   * push-data destinations.
   */
  private final VolumeDatabase volumeDao;
  private final ConfigurationSource systemConfig;
  private final ExternalLocationHandler externalLocationService;

  public TaskValidator(VolumeDatabase volumeDao, ExternalLocationHandler externalLocationService,
      ConfigurationSource systemConfig) {
    this.volumeDao = volumeDao;
    this.externalLocationService = externalLocationService;
    this.systemConfig = systemConfig;
  }

  /**
   * Empty target lists pass most checks because the helpers just loop over them; only cases with
   * an explicit count check demand targets. An ErrorResponseException leaves unchanged, while any
   * other throwable from the checks is logged as a warning and rethrown wrapped in an IOException.
   */
  public void validate(MAINTENANCEAPI.StartTaskRequest req) throws ErrorResponseException, IOException {

    MAINTENANCEAPI.TaskType taskType = req.getTaskType();
    try {
      switch (taskType) {
      case CLEANUP:
        checkVolumesUsable(req.getTargetVolumeList());
        checkDevices(null, req.getTargetDeviceList(), onlineOrDrainDeviceStatuses);
        break;
      case SCRUB:
        checkVolumesUsable(req.getTargetVolumeList());
        checkDevices(null, req.getTargetDeviceList(), onlineDeviceStatuses);
        break;
      case CATCH_UP:
        validateCatchUp(req.getCatchUpSettings());
        // An empty status set tells checkDevices to accept any status, so catch-up targets only
        // need to be registered devices.
        checkDevices(null, req.getTargetDeviceList(), Collections.emptySet());
        break;
      case REBALANCE_METADATA_DEVICES:
        // Ids must be positive before any device lookup; for example, a target list of 5 and 0
        // fails on 0 with the invalid device id message.
        for (long deviceId : req.getTargetDeviceList()) {
          ErrorResponses.checkArgument(deviceId > 0,
              "Invalid device id (%d). Only device ids greater 0 are permitted.", new Object[] {deviceId});
        }
        // Beyond being online, each target must carry metadata content; the data rebalance case
        // below requires data content instead.
        checkDevices(DIRDATAMODEL.DeviceContent.ContentType.METADATA_DEVICE, req.getTargetDeviceList(),
            onlineDeviceStatuses);
        break;
      case REBALANCE_DATA_DEVICES:
        for (long deviceId : req.getTargetDeviceList()) {
          ErrorResponses.checkArgument(deviceId > 0,
              "Invalid device id (%d). Only device ids greater 0 are permitted.", new Object[] {deviceId});
        }
        checkDevices(DIRDATAMODEL.DeviceContent.ContentType.DATA_DEVICE, req.getTargetDeviceList(),
            onlineDeviceStatuses);
        break;
      case ENFORCE_VOLUME_PLACEMENT:
        // Placement enforcement works on volumes only, so any device restriction is rejected and
        // the given ids are listed in the message.
        ErrorResponses.checkArgument(req.getTargetDeviceCount() == 0,
            "Must not restrict devices if enforcing placement. Invalid devices to restrict to: %s",
            new Object[] {Arrays.toString(req.getTargetDeviceList().toArray())});
        // Copying into a HashSet drops duplicate UUIDs, so each volume is looked up once; cases
        // that pass the list directly look duplicates up again.
        checkVolumesUsable(new HashSet<>(req.getTargetVolumeList()));
        break;
      case ENFORCE_PLACEMENT:
        checkVolumesUsable(new HashSet<>(req.getTargetVolumeList()));
        break;
      case FSTRIM:
        // FSTRIM needs devices and no volumes, but unlike the rebalance cases it does not look the
        // devices up or check their state.
        ErrorResponses.checkArgument(req.getTargetDeviceCount() > 0, "The task requires at least one target device.",
            new Object[0]);
        ErrorResponses.checkArgument(req.getTargetVolumeCount() == 0,
            "The task should not be restricted to specific volumes. Invalid volume restriction: %s",
            new Object[] {Arrays.toString(req.getTargetVolumeList().toArray())});
        break;
      case MAKE_DEVICE:
        validateMakeDevice(req);
        break;
      case DELETE_FILES_IN_VOLUMES:
        ErrorResponses.checkArgument(req.getTargetVolumeCount() >= 1,
            "The task requires at least one target volume uuid", new Object[0]);
        checkVolumesUsable(req.getTargetVolumeList());
        validateDirectoryPath(req.getDeleteFilesSettings().getDirectoryPath());
        break;
      case ERASE_VOLUMES:
        // Volumes scheduled for erasure are allowed here, so only check
        // that the volumes exist.
      	checkVolumesExist(new HashSet<>(req.getTargetVolumeList()));
        break;
      case ERASE_SNAPSHOTS:
        ErrorResponses.checkArgument(req.getTargetVolumeCount() > 0,
            "The task requires target volumes, but none were given.", new Object[0]);
        checkVolumesUsable(new HashSet<>(req.getTargetVolumeList()));
        break;
      case RELEASE_ROLLOUT:
        // Only the health manager flag in the system configuration is checked; the request's
        // targets are not examined.
        ErrorResponses.checkArgument(systemConfig.getHealthManagerConfig().getEnable(),
            "The task requires health manager. Please enable it in the system configuration.", new Object[0]);
        break;
      case REGENERATE:
	      ErrorResponses.checkArgument(req.getTargetDeviceCount() > 0,
	          "The task requires at least one device id", new Object[0]);
	      break;
      case DRAIN:
	      ErrorResponses.checkArgument(req.getTargetDeviceCount() > 0,
	          "The task requires at least one device id", new Object[0]);
	      break;
      // Both types share one rule: whole volumes only, with no device restriction.
      case REACCOUNT_VOLUMES, CHECK_FILES:
      	ErrorResponses.checkArgument(req.getTargetDeviceCount() == 0,
      	    "Must not restrict devices. Invalid devices to restrict to: %s",
      	    new Object[] {Arrays.toString(req.getTargetDeviceList().toArray())});
      	checkVolumesUsable(new HashSet<>(req.getTargetVolumeList()));
      	break;
      case CONVERT_FILES_IN_VOLUMES, TIERING, UPDATE_DATABASE_SCHEMA, UPDATE_FILE_SIZES: {
      	// Nothing to validate for this task type.
      	break;
      }
      // Any task type without a case ends here, including COPY_FILES and the other types that
      // validateCopyFiles checks.
      default:
        throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "Task type '%s' not supported.",
            req.getTaskType());
      }
    } catch (ErrorResponseException e) {
      // Rethrown as is so the caller keeps the original error type and message instead of an
      // IOException.
      throw e;
    } catch (Throwable e) {
      // Failures other than validation errors, such as database lookups, are reported as an
      // IOException after a warning is logged.
      Logging.logMessage(Logging.LEVEL_WARN, this, "Task preconditions could not be checked, because %s", e);
      throw new IOException(e);
    }
  }

  /**
   * Request-level device and volume restrictions must be absent, then each settings entry must
   * carry all four fields. The type checks come after the presence checks, so an unset field is
   * reported as missing rather than as invalid.
   */
  private static void validateMakeDevice(MAINTENANCEAPI.StartTaskRequest req) {
    ErrorResponses.checkArgument(req.getTargetDeviceCount() == 0,
        "The task can not be restricted to a specific device. Invalid device restriction: %s",
        new Object[] {Arrays.toString(req.getTargetDeviceList().toArray())});
    ErrorResponses.checkArgument(req.getTargetVolumeCount() == 0,
        "The task can not be restricted to a specific volumes. Invalid volume restriction: %s",
        new Object[] {Arrays.toString(req.getTargetVolumeList().toArray())});
    ErrorResponses.checkArgument(req.getMakeDeviceSettingsCount() > 0, "Device list should not be empty.",
        new Object[0]);
    for (MAINTENANCEAPI.MakeDeviceSettings target : req.getMakeDeviceSettingsList()) {
      ErrorResponses.checkArgument(target.hasDevicePath(), "Device path should be present.", new Object[0]);
      ErrorResponses.checkArgument(target.hasServiceUuid(), "Service uuid should not be empty.", new Object[0]);
      ErrorResponses.checkArgument(target.hasDeviceType(), "Device type should not be empty.", new Object[0]);
      ErrorResponses.checkArgument(target.hasFsType(), "File system type for formatting the partition should be given.",
          new Object[0]);

      MAINTENANCEAPI.MakeDeviceSettings.DeviceType deviceType = target.getDeviceType();
      ErrorResponses.checkArgument(validDeviceTypes.contains(deviceType), String
          .format("Device type '%s' is invalid for make-device task: should be one of %s", deviceType, validDeviceTypes),
          new Object[0]);

      MAINTENANCEAPI.MakeDeviceSettings.FsType fsType = target.getFsType();
      ErrorResponses.checkArgument(validFsTypes.contains(fsType),
          String.format("File system type '%s' is invalid for make-device task: should be one of %s", fsType, validFsTypes),
          new Object[0]);
    }
  }

  /**
   * Worked cases: "/data/in" passes; "data/in" fails as not absolute; "/data//in" fails on the
   * double slash; "/data/../in" and even "/a..b" fail, because any run of two dots is rejected.
   */
  private static void validateDirectoryPath(String directoryPath) {
    ErrorResponses.checkArgument(directoryPath != null && !directoryPath.isEmpty(), "Task requires a directory path",
        new Object[0]);
    ErrorResponses.checkArgument(directoryPath.startsWith("/"), "The directory path must be absolute path: %s",
        new Object[] {directoryPath});
    ErrorResponses.checkArgument(!directoryPath.contains("//"), "The directory path must not contain //: %s",
        new Object[] {directoryPath});
    ErrorResponses.checkArgument(!directoryPath.contains(".."), "The directory path must not contain ..: %s",
        new Object[] {directoryPath});
  }

  /**
   * The timestamp must be present, not just nonnegative: an unset field fails, while an explicit 0
   * passes.
   */
  private static void validateCatchUp(MAINTENANCEAPI.CatchUpSettings catchUp) {
    ErrorResponses.checkArgument(catchUp.hasDowntimeBeginTimestampMs() && catchUp.getDowntimeBeginTimestampMs() >= 0,
        "The given down time begin parameter %d is invalid.", new Object[] {catchUp.getDowntimeBeginTimestampMs()});
  }

  /**
   * Existence is tested before the erasure timestamp so the volume is non-null when that field is
   * read. Missing or deleted volumes give ENTITY_NOT_FOUND; volumes marked for erasure give
   * ENTITY_IN_USE.
   */
  private void checkVolumesUsable(Collection<String> targetVolumes)
      throws ErrorResponseException {
    for (String uuid : targetVolumes) {
      DIRDATAMODEL.FilesystemVolume volume = volumeDao.getVolume(uuid);
      if (!isVolumeUsable(volume)) {
        throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
            "The given volume UUID %s is invalid.", uuid);
      }
      if (volume.hasErasureRequestTimestampMs()) {
        throw new ErrorResponseException(RPC.ErrorType.ENTITY_IN_USE,
            "The volume with UUID %s is scheduled for erasure.", uuid);
      }
    }
  }

	/**
	 * Same missing-or-deleted test as checkVolumesUsable but without the erasure check, so volumes
	 * already scheduled for erasure pass.
	 */
	private void checkVolumesExist(Collection<String> volumes) throws ErrorResponseException {
		for (String uuid : volumes) {
			DIRDATAMODEL.FilesystemVolume volume = volumeDao.getVolume(uuid);
			if (!isVolumeUsable(volume)) {
				throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
						"The given volume UUID %s is invalid.", uuid);
			}
		}
	}

  private static boolean isVolumeUsable(DIRDATAMODEL.FilesystemVolume volume) {
    return volume != null && !volume.getDeleted();
  }

  /**
   * A null requiredContent skips the content check and an empty allowedStates skips the status
   * check. The system state is fetched once, so every target is judged against the same state
   * object.
   */
  private static void checkDevices(
      DIRDATAMODEL.DeviceContent.ContentType requiredContent,
      Collection<Long> targetDevices, Set<DIRDATAMODEL.StorageDevice.Status> allowedStates) {
    SystemState state = SystemStateProvider.getCurrentSystemState();
    for (long deviceId : targetDevices) {
      DeviceView device = state.getDevice(deviceId);
      ErrorResponses.checkArgument(device != null, "No device with id %d registered.", new Object[] {deviceId});
      ErrorResponses.checkArgument(requiredContent == null || device.hasContent(requiredContent),
          "Device %d is not of type %s", new Object[] {deviceId,
          requiredContent});
      ErrorResponses.checkArgument(allowedStates.isEmpty() || allowedStates.contains(device.getDeviceStatus()),
          "The target device '%d' has an invalid mode '%s'.", new Object[] {deviceId, device.getDeviceStatus()});
    }
  }

  /**
   * Shared by every copy-style task with a Peldavik source: the source must be Peldavik, name a
   * volume and list no registries, so only the local cluster can be read.
   */
  private static void checkPeldavikSource(MAINTENANCEAPI.CopyFilesSettings.Job job, MAINTENANCEAPI.TaskType taskType) {
    ErrorResponses.checkArgument(job.getSource().hasPeldavik(), "%s task requires a Peldavik source",
        new Object[] {taskType});
    MAINTENANCEAPI.CopyFilesSettings.Job.Location.Peldavik peldavikSource = job.getSource().getPeldavik();
    ErrorResponses.checkArgument(!Strings.isNullOrEmpty(peldavikSource.getVolume()),
        "%s task source requires Peldavik volume (uuid)", new Object[] {taskType});

    ErrorResponses.checkArgument(peldavikSource.getRegistryCount() == 0,
        "Only tasks from the local cluster are supported, the source Registry list must be empty", new Object[0]);
  }

  /**
   * Source buckets also get a prefix rule: an absent prefix or "data/" passes, "/data" fails.
   * Destination buckets go straight to validateS3Bucket and get no prefix check.
   */
  private static void validateS3Location(MAINTENANCEAPI.CopyFilesSettings.Job.Location.S3Bucket s3Location) {
    validateS3Bucket(s3Location);
    ErrorResponses.checkArgument(!s3Location.hasPrefix() || !s3Location.getPrefix().startsWith("/"),
        "Invalid prefix: must not start with a /", new Object[0]);
  }

  /**
   * Requires a non-empty URL, access key id and secret, and passes the URL through the format
   * check in ExternalLocationHandler.validateUrl.
   */
  private static void validateS3Bucket(MAINTENANCEAPI.CopyFilesSettings.Job.Location.S3Bucket s3Bucket) {
    ErrorResponses.checkArgument(!Strings.isNullOrEmpty(s3Bucket.getUrl()), "Invalid S3 location: requires S3 URL.",
        new Object[0]);
    checkUrl(s3Bucket.getUrl());
    ErrorResponses.checkArgument(!Strings.isNullOrEmpty(s3Bucket.getAccessKeyId()),
        "Invalid S3 location: requires S3 access key id.", new Object[0]);
    ErrorResponses.checkArgument(!Strings.isNullOrEmpty(s3Bucket.getAccessKeySecret()),
        "Invalid S3 location: requires S3 access key secret.", new Object[0]);
  }

  // Access key may not contain : character and must be encoded with base64
  private static void validateAzureLocation(MAINTENANCEAPI.CopyFilesSettings.Job.Location.AzureContainer azureLocation) {
    // The outer catch sends the checked ErrorResponseException from the decoding step through
    // rethrow, since this method declares no checked exceptions.
    try {
      ErrorResponses.checkArgument(!Strings.isNullOrEmpty(azureLocation.getUrl()),
          "Invalid Azure location: requires Azure container url.", new Object[0]);
      checkUrl(azureLocation.getUrl());
      ErrorResponses.checkArgument(!Strings.isNullOrEmpty(azureLocation.getAccessKey()),
          "Invalid Azure location: requires Azure shared key.", new Object[0]);
      ErrorResponses.checkArgument(!azureLocation.getAccessKey().contains(":"),
          "Invalid Azure shared key: Azure shared key must not contain a ':' character.", new Object[0]);
      try {
        // Decoding only proves the key is valid base64 and the decoded bytes are discarded; a
        // malformed key's IllegalArgumentException becomes INVALID_ARGUMENTS.
        Base64.getDecoder().decode(azureLocation.getAccessKey().getBytes());
      } catch (IllegalArgumentException e) {
        throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "Not a valid base64 encoded access key");
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Serves both S3 and Azure URLs, delegating the format check to
   * ExternalLocationHandler.validateUrl.
   */
  private static void checkUrl(String s3Url) {
    ExternalLocationHandler.validateUrl(s3Url);
  }

  /**
   * Jobs are checked in order and the first failing rule stops validation. Common rules run first:
   * no obsolete commit action other than NONE, a present source, and for a Peldavik destination no
   * snapshot version, valid registry addresses and, in user mode, no registries at all. The task
   * type then picks the branch; any type outside COPY_FILES, RECODE_FILES, MOVE_FILES, PULL_DATA
   * and PUSH_DATA fails on the first job.
   */
  public void validateCopyFiles(MAINTENANCEAPI.StartTaskRequest req) {
    try {
      MAINTENANCEAPI.TaskType taskType = req.getTaskType();

      MAINTENANCEAPI.CopyFilesSettings copyFilesSettings = req.getCopyFilesSettings();
      // A request with no jobs fails here, before any per-job rule.
      ErrorResponses.checkArgument(copyFilesSettings.getJobCount() > 0, "%s task requires at least one job",
          new Object[] {taskType});
      boolean runAsUser = copyFilesSettings.getRunAsUser();
      for (int i = 0; i < copyFilesSettings.getJobCount(); ++i) {
        MAINTENANCEAPI.CopyFilesSettings.Job job = copyFilesSettings.getJob(i);

        ErrorResponses.checkArgument(!job.hasOBSOLETECommitAction()
            || job.getOBSOLETECommitAction() == MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction.NONE,
            "Commit action for the copy job is no longer supported.", new Object[0]);

        ErrorResponses.checkArgument(job.hasSource(), "%s task requires a source", new Object[] {taskType});

        if (job.hasDestination() && job.getDestination().hasPeldavik()) {
          MAINTENANCEAPI.CopyFilesSettings.Job.Location.Peldavik destinationLocation = job.getDestination().getPeldavik();
          // For example, a user-mode job with one destination registry address fails here, while
          // the same job outside user mode goes on to ServiceRegistry.validateRegistryList.
          ErrorResponses.checkArgument(!runAsUser || destinationLocation.getRegistryCount() == 0,
              "User tasks can only run within the local cluster. Please remove destination registry addresses and "
                  + "resubmit the task.", new Object[0]);
          ErrorResponses.checkArgument(!destinationLocation.hasSnapshotVersion(),
              "Peldavik destination location must not have snapshot version set", new Object[0]);

          if (destinationLocation.getRegistryCount() > 0) {
            ServiceRegistry.validateRegistryList(destinationLocation.getRegistryList());
          }
        }

        if (taskType == MAINTENANCEAPI.TaskType.COPY_FILES) {
          // The XOR means exactly one source kind must be set: Peldavik alone or S3 alone passes,
          // while neither or both fail.
          ErrorResponses.checkArgument(job.getSource().hasPeldavik() ^ job.getSource().hasS3Bucket(),
              "%s task requires Peldavik or S3 source", new Object[] {taskType});
          if (job.getSource().hasPeldavik()) {
            checkPeldavikSource(job, taskType);
          } else {
            validateS3Location(job.getSource().getS3Bucket());
          }

          // Destination kinds are tried in the order Peldavik, S3, Azure; a destination with none
          // of them fails with the unsupported-type error.
          ErrorResponses.checkArgument(job.hasDestination(), "Copy files task requires a destination",
              new Object[] {taskType});
          if (job.getDestination().hasPeldavik()) {
            final MAINTENANCEAPI.CopyFilesSettings.Job.Location.Peldavik peldavikDestination = job.getDestination().getPeldavik();
            ErrorResponses.checkArgument(!Strings.isNullOrEmpty(peldavikDestination.getVolume()),
                "Copy files task destination requires Peldavik volume (uuid)", new Object[0]);

            if (job.getSource().getPeldavik() != null) {
              // Volumes are compared by their byte form, so source and destination count as the
              // same only when the UUID strings match exactly.
              ErrorResponses.checkArgument(
                  !job.getSource().getPeldavik().getVolumeBytes().equals(peldavikDestination.getVolumeBytes()),
                  "Copy into the same volume is not supported yet", new Object[0]);
            }
          } else if (job.getDestination().hasS3Bucket()) {
            validateS3Bucket(job.getDestination().getS3Bucket());
          } else if (job.getDestination().hasAzureContainer()) {
            validateAzureLocation(job.getDestination().getAzureContainer());
          } else {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                "Unsupported destination type for copy files task. Supports only Peldavik volume, S3 bucket or Azure container.");
          }
        } else if (taskType == MAINTENANCEAPI.TaskType.RECODE_FILES) {
          // Recode jobs name only a source: user mode, a source snapshot version and any
          // destination are all refused.
          checkPeldavikSource(job, taskType);
          ErrorResponses.checkArgument(!runAsUser, "Recode files task cannot be run as user.", new Object[0]);
          ErrorResponses.checkArgument(!job.getSource().getPeldavik().hasSnapshotVersion(),
              "Invalid Peldavik source location: snapshot version is not "
                  + "supported for RECODE_FILES task type", new Object[0]);

          ErrorResponses.checkArgument(!job.hasDestination(), "Recode files task does not require a destination",
              new Object[] {taskType});

        } else if (taskType == MAINTENANCEAPI.TaskType.MOVE_FILES) {
          // Snapshot versions are refused on both the source and the destination, and the two
          // volumes must differ.
          checkPeldavikSource(job, taskType);
          ErrorResponses.checkArgument(!job.getSource().getPeldavik().hasSnapshotVersion(),
              "Invalid Peldavik source location: snapshot version is not "
                  + "supported for MOVE_FILES task type", new Object[0]);
          ErrorResponses.checkArgument(job.hasDestination() && job.getDestination().hasPeldavik(),
              "Move files task requires a Peldavik destination", new Object[0]);
          // The check above already guarantees a Peldavik destination, so this branch always runs.
          if (job.getDestination().hasPeldavik()) {
            final MAINTENANCEAPI.CopyFilesSettings.Job.Location.Peldavik peldavikDestination = job.getDestination().getPeldavik();
            ErrorResponses.checkArgument(!Strings.isNullOrEmpty(peldavikDestination.getVolume()),
                "Move files task destination requires Peldavik volume (uuid)", new Object[0]);

            ErrorResponses.checkArgument(
                !job.getSource().getPeldavik().getVolumeBytes().equals(peldavikDestination.getVolumeBytes()),
                "Move into the same volume is not supported yet", new Object[0]);

            ErrorResponses.checkArgument(!peldavikDestination.hasSnapshotVersion(),
                "Invalid Peldavik destination location: snapshot version is not "
                    + "supported for MOVE_FILES task type", new Object[0]);
          }
        } else if (taskType == MAINTENANCEAPI.TaskType.PULL_DATA) {
          // Pull jobs take only a Peldavik source; user mode and a destination are refused.
          checkPeldavikSource(job, taskType);
          ErrorResponses.checkArgument(!runAsUser, "Pull data task cannot be run as user.", new Object[0]);
          ErrorResponses.checkArgument(!job.hasDestination(), "Pull data task does not require a destination",
              new Object[0]);
        } else if (taskType == MAINTENANCEAPI.TaskType.PUSH_DATA) {
          // The user-mode check comes first, so a user request fails before any database lookup in
          // validatePushData.
          ErrorResponses.checkArgument(!runAsUser, "Push data task cannot be run as user.", new Object[0]);
          validatePushData(job);
        } else {
          throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "Unsupported task %s", taskType);
        }
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * The destination is an external storage location referenced by UUID and resolved inside a
   * database transaction that try-with-resources closes on every exit. The location must exist and
   * have type S3 or AZURE, so a location with no type set fails as well.
   */
  private void validatePushData(MAINTENANCEAPI.CopyFilesSettings.Job job) {
    ErrorResponses.checkArgument(job.hasSource() && job.getSource().hasPeldavik(), "Push data task requires a Peldavik source",
        new Object[0]);
    checkPeldavikSource(job, MAINTENANCEAPI.TaskType.PUSH_DATA);
    ErrorResponses.checkArgument(job.hasDestination() && job.getDestination().hasExternalStorageLocationUuid(),
        "Push data task requires a cloud external location", new Object[0]);
    try (DatabaseTransaction t = volumeDao.beginTransaction()) {
      String locationUuid = job.getDestination().getExternalStorageLocationUuid();
      GLOBALCONFIGURATION.ExternalStorageLocation location = externalLocationService.getLocation(locationUuid, t);
      ErrorResponses.checkArgument(location != null, "External location for the given id %s not found",
          new Object[] {locationUuid});
      ErrorResponses.checkArgument(location.hasLocationType()
          && (location.getLocationType() == GLOBALCONFIGURATION.ExternalStorageLocation.LocationType.S3
              || location.getLocationType() == GLOBALCONFIGURATION.ExternalStorageLocation.LocationType.AZURE),
          "Push data task requires S3 (compatible)/Azure external storage location", new Object[0]);
    }
  }

  // Rethrows any throwable, including checked exceptions, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // At call sites written as throw rethrow(e), T is inferred as RuntimeException, so no throws
    // clause is needed, and the erased cast lets the original throwable propagate unchanged. The
    // RuntimeException return type only lets callers write throw, which ends the flow for the
    // compiler; no value is ever returned.
    throw (T) thrown;
  }
}
