/*
 * Stores copy statuses per volume, keyed by copy id, through the volume's backend, which is found
 * in a concurrent map filled by registerAccessor and emptied by unregisterVolume. Each read or
 * write looks the backend up again, opens a primary transaction and loops on RetryableException
 * until it commits. An unregistered volume fails with a RETRY_OTHER_IMMEDIATELY error. Status
 * updates rebuild the stored record instead of replacing it, and toDbStatus and fromDbStatus
 * translate between the copyworker status enum and the stored one.
 */
package com.peldavik.metadata.copy;

import com.google.common.base.Strings;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.COPYWORKER.CopyResult.CopyStatusType;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import lombok.SneakyThrows;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Copy status store on a metadata service backend layer.
 */
public class CopyStatusStore {

  private final String serviceUuid;
  /**
   * Keyed by the UTF-8 string of the volume uuid, the same form that callers pass to the lookup
   * methods.
   */
  private final Map<String, VolumeBackend> volumeAccessors;

  public CopyStatusStore(String serviceUuid) {
    this.serviceUuid = serviceUuid;
    volumeAccessors = new ConcurrentHashMap<>();
  }

  public void registerAccessor(VolumeBackend accessor) {
    volumeAccessors.put(accessor.getVolumeUuid().toStringUtf8(), accessor);
  }

  public void unregisterVolume(String volumeUuid) {
    volumeAccessors.remove(volumeUuid);
  }

  /**
   * Builds the QUEUED record from scratch rather than from the stored one, unlike writeCopyStatus,
   * and stamps it with the wall clock.
   */
  void enqueueCopy(final String volumeUuid, final String copyId, final String alternateCopyworkerUuid)
      throws ErrorResponseException {
    while (true) {
      // Looked up inside the loop, so a retry after the volume was unregistered fails with the
      // registration error instead of reusing the old backend.
      VolumeBackend accessor = getAccessor(volumeUuid);
      try (ErrorClassifier errors = accessor.openPrimaryTransaction(null)) {
        MRCDATAMODEL.FileCopyStatus status = MRCDATAMODEL.FileCopyStatus.newBuilder()
                .setCopyWorkerServiceUuid(alternateCopyworkerUuid)
                .setLastUpdateTimestampMs(System.currentTimeMillis())
                .setCopyStatus(MRCDATAMODEL.FileCopyStatus.CopyStatus.QUEUED)
                .build();
        accessor.putFileCopyStatus(copyId, status, errors);
        // The method returns only after a commit; a RetryableException anywhere in the block runs
        // the whole transaction again.
        errors.commit();
        return;
      } catch (RetryableException e) {
        // Retry the transaction
      }
    }
  }

  @SneakyThrows
  private VolumeBackend getAccessor(String volumeUuid) {
    VolumeBackend volumeDbAccessor = volumeAccessors.get(volumeUuid);
    if (volumeDbAccessor == null) {
      throw new ErrorResponseException(
              RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
              "Volume %s is not registered with copyworker database accessor or service %s is no longer primary "
                      + "for the volume",
              volumeUuid, serviceUuid);
    }
    return volumeDbAccessor;
  }

  public MRCDATAMODEL.FileCopyStatus getFileCopyStatus(final String volumeUuid,
                                                       final String copyId) throws ErrorResponseException {
    while (true) {
      VolumeBackend accessor = getAccessor(volumeUuid);
      try (ErrorClassifier errors = accessor.openPrimaryTransaction(null)) {
        // Returns whatever the backend gives for an unknown copy id; writeCopyStatus treats a null
        // result as no record.
        return accessor.getFileCopyStatus(copyId, errors);
      } catch (RetryableException e) {
        // Retry the transaction
      }
    }
  }

  void updateCopyStatus(String volumeUuid, String copyId, COPYWORKER.CopyResult.CopyStatusType status,
                               long timestamp) throws ErrorResponseException {
    writeCopyStatus(volumeUuid, copyId, status, timestamp, null);
  }

  void finishS3PartCopy(String volumeUuid, String copyId, long timestamp, final String etag)
      throws ErrorResponseException {
    // A null or empty etag is rejected before anything is written, so a part copy stored as
    // FINISHED_COPIED through this path carries an etag.
    ErrorResponses.checkArgument(!Strings.isNullOrEmpty(etag),
            "Successful S3 part copy should have a Etag.");
    writeCopyStatus(volumeUuid, copyId, COPYWORKER.CopyResult.CopyStatusType.FINISHED_COPIED, timestamp, etag);
  }

  private void writeCopyStatus(final String volumeUuid, final String copyId,
                               final COPYWORKER.CopyResult.CopyStatusType copyStatus,
		               final long timestamp, final String etag) {
    while (true) {
      VolumeBackend accessor = getAccessor(volumeUuid);
      try (ErrorClassifier errors = accessor.openPrimaryTransaction(null)) {
        MRCDATAMODEL.FileCopyStatus currentStatus = accessor.getFileCopyStatus(copyId, errors);
        // A missing record starts from an empty builder; otherwise the stored record is copied so
        // that fields such as the copyworker uuid are kept.
        MRCDATAMODEL.FileCopyStatus.Builder newStatus = currentStatus == null
                ? MRCDATAMODEL.FileCopyStatus.newBuilder() : currentStatus.toBuilder();
        newStatus.setLastUpdateTimestampMs(timestamp);
	// RUNNING, INVALID_ID and CANCELLED make toDbStatus throw IllegalArgumentException, which this
	// loop does not catch.
	newStatus.setCopyStatus(toDbStatus(copyStatus));
        if (etag != null) {
		newStatus.setS3PartEtag(etag);
        }
        accessor.putFileCopyStatus(copyId, newStatus.build(), errors);
        errors.commit();
        return;
      } catch (RetryableException e) {
        // Retry the transaction
      }
    }
  }

  /**
   * @param copyId copyId of the status to be deleted.
   */
  void deleteCopyStatus(final String volumeUuid, final String copyId) {
    while (true) {
      VolumeBackend accessor = getAccessor(volumeUuid);
      try (ErrorClassifier errors = accessor.openPrimaryTransaction(null)) {
        accessor.setLockedRegistry(copyId, errors);
        errors.commit();
        return;
      } catch (RetryableException e) {
        // Retry the transaction
      }
    }
  }

  /**
   * Walks all stored statuses of the volume without opening a transaction here. Example: three
   * stored entries, one with an empty copy id, give two listener calls and a result of 2.
   */
  int countCopyStatuses(final String volumeUuid, CopyStatusVisitor listener) throws ErrorResponseException {
    VolumeBackend accessor = getAccessor(volumeUuid);
    int[] counter = new int[1];
    accessor.forEachFileCopyStatus(new CopyStatusCounter(this, counter, listener));
    return counter[0];
  }

  static MRCDATAMODEL.FileCopyStatus.CopyStatus toDbStatus(CopyStatusType copyStatus) {
    switch (copyStatus) {
      case QUEUED:
        return MRCDATAMODEL.FileCopyStatus.CopyStatus.QUEUED;
      case FAILED_DO_NOT_RETRY:
        return MRCDATAMODEL.FileCopyStatus.CopyStatus.FAILED_DO_NOT_RETRY;
      case FINISHED_COPIED:
        return MRCDATAMODEL.FileCopyStatus.CopyStatus.FINISHED_COPIED;
      case FINISHED_ENOENT:
        return MRCDATAMODEL.FileCopyStatus.CopyStatus.FINISHED_ENOENT;
      // A retryable failure is stored as QUEUED, so reading it back through fromDbStatus yields
      // QUEUED, not FAILED_RETRY.
      case FAILED_RETRY:
        return MRCDATAMODEL.FileCopyStatus.CopyStatus.QUEUED;
      case RUNNING:
      case INVALID_ID:
      case CANCELLED:
        throw new IllegalArgumentException("Copy status not to be made persistent " + copyStatus);
      default:
        throw new IllegalArgumentException("Invalid copy status for database " + copyStatus);
    }
  }

  /**
   * Maps back only the four values that toDbStatus can store; any other stored status throws.
   */
  static CopyStatusType fromDbStatus(MRCDATAMODEL.FileCopyStatus.CopyStatus copyStatus) {
    switch (copyStatus) {
      case QUEUED:
        return CopyStatusType.QUEUED;
      case FINISHED_COPIED:
        return CopyStatusType.FINISHED_COPIED;
      case FINISHED_ENOENT:
        return CopyStatusType.FINISHED_ENOENT;
      case FAILED_DO_NOT_RETRY:
        return CopyStatusType.FAILED_DO_NOT_RETRY;
      default:
        throw new IllegalArgumentException("Unknown copy status " + copyStatus);
    }
  }

  /**
   * Returns the live key view of the concurrent map, so it reflects later registrations and
   * removals.
   */
  public Set<String> getVolumeUuids() {
    return volumeAccessors.keySet();
  }
}
