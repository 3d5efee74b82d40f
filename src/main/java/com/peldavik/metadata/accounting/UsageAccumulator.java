/*
 * Builds in-memory accounting totals from three feeds: addFileRecord for checkpoint inodes, handle
 * for database-log index records, and addUsage and addDelta for stream records. Plain counters go
 * into countByKey, and AccountingValue aggregates go into usageByKey. Both maps are keyed by
 * prefixed byte arrays and updated per key through compute with DeltaMerger or UsageMerger.
 * LongAdders count how many records each feed contributed, for toReport and
 * getCheckpointEntryCount. takeCounts and takeUsage must come last, because any later add, get or
 * size call dereferences a null map.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.database.kv.ByteComparators;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.LruCache;
import com.peldavik.metadata.FileLayoutMetadata;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.VolumeAccounting;
import com.peldavik.proto.DBDATAMODEL.Record.RecordAnnotation;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.proto.MRCDATAMODEL.DeviceClass;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.proto.MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord;
import com.peldavik.proto.RPC.ErrorType;
import lombok.SneakyThrows;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Collects usage information from checkpoint, database and stream records.
 * Has LRU caches for the prefixed keys of users, groups, devices and
 * external connections.
 */
public class UsageAccumulator implements AccountingListener, CollectionHandler {

  /**
   * Capacity of each of the four LRU key caches below, read from the named setting with a default
   * of 1000.
   */
  private static final IntegerConstant keyCacheLimit = new IntegerConstant(
      "metadata.db.accounting.keyCacheLimit", 1000);

  /**
   * Ordinals of the annotation types that handle counts. Any other annotation is skipped before an
   * AnnotationDelta is built. Every entry here needs a matching case in handle's switch, or that
   * switch throws.
   */
  private static final ImmutableSet countedAnnotationTypes =
      ImmutableSet.of(
          AnnotationType.VOLUME_FILE_COUNT_DELTA.ordinal(),
          AnnotationType.VOLUME_FILES_WITH_ERRORS_COUNT_DELTA.ordinal(),
          AnnotationType.VOLUME_DIRECTORY_COUNT_DELTA.ordinal(),
          AnnotationType.VOLUME_SPECIAL_FILE_COUNT_DELTA.ordinal(),
          AnnotationType.VOLUME_FILES_WITH_DELETE_AFTER_RETENTION_COUNT_DELTA.ordinal(),
          AnnotationType.LOGICAL_VOLUME_SIZE_DELTA.ordinal(),
          AnnotationType.HDD_PHYSICAL_VOLUME_SIZE_DELTA.ordinal(),
          AnnotationType.HDD_ALLOCATED_VOLUME_SIZE_DELTA.ordinal(),
          AnnotationType.SSD_PHYSICAL_VOLUME_SIZE_DELTA.ordinal(),
          AnnotationType.SSD_ALLOCATED_VOLUME_SIZE_DELTA.ordinal(),
          AnnotationType.NVME_PHYSICAL_VOLUME_SIZE_DELTA.ordinal(),
          AnnotationType.NVME_ALLOCATED_VOLUME_SIZE_DELTA.ordinal(),
          AnnotationType.UPDATE_CATCH_UP_REQUIRED.ordinal());
  /**
   * Maps between device class and physical resp. allocated size keys of
   * {@link VolumeAccounting}
   */
  private static final Table<SizeKind, MRCDATAMODEL.DeviceClass, byte[]>
      sizeTable =
      HashBasedTable.create(SizeKind.values().length, MRCDATAMODEL.DeviceClass
          .values().length);

  /**
   * Key used for storing usage of unlinked files.
   */
  private static final byte[] unlinkedFilesKey =
      IndexKind.VOLUME_UNLINKED_FILES.addPrefixToKey(VolumeAccounting.SNAPSHOT_KEY);

  static {
    // Fill sizeTable and check that the keys are well set up.
    for (int i = 0; i < MRCDATAMODEL.DeviceClass.values().length; i++) {
      // The loop runs once per DeviceClass value, so both key arrays need at least that many
      // entries or class initialisation fails. The device class comes from the key itself, not
      // from i; index i only pairs a physical key with its allocated key, which the assertion
      // below checks.
      byte[] physicalKey = VolumeAccounting.DEVICE_BYTES_KEYS[i];
      MRCDATAMODEL.DeviceClass deviceClass =
          VolumeAccounting.deviceClassForKey(physicalKey);
      sizeTable.put(SizeKind.PHYSICAL, deviceClass, physicalKey);

      byte[] allocatedKey = VolumeAccounting.DEVICE_SECONDARY_KEYS[i];
      assert deviceClass == VolumeAccounting.deviceClassForKey(allocatedKey);
      sizeTable.put(SizeKind.ALLOCATED, deviceClass, allocatedKey);
    }
  }

  // mutated in callbacks, null after the take-methods!
  private ConcurrentSkipListMap countByKey =
      new ConcurrentSkipListMap(ByteComparators.LEXICOGRAPHIC);
  /**
   * Holds an AccountingValue per prefixed key, for example user, group, device, failure domain,
   * external connection or unlinked files. The lexicographic comparator makes lookups compare
   * array contents, since byte[] itself has only identity equality.
   */
  private ConcurrentSkipListMap usageByKey =
      new ConcurrentSkipListMap<>(ByteComparators.LEXICOGRAPHIC);

  // independent caching for devices, users, groups and external connections
  private final Map deviceKeyCache =
      new LruCache(keyCacheLimit.get());
  /**
   * Keyed by owner name; groupKeyCache uses group names, while the device and external caches use
   * Long ids. A cached array is reused as the map key on every merge, so it must not be modified.
   */
  private final Map userKeyCache =
      new LruCache(keyCacheLimit.get());
  private final Map groupKeyCache =
      new LruCache(keyCacheLimit.get());
  private final Map externalKeyCache =
      new LruCache(keyCacheLimit.get());


  /**
   * Incremented once per addFileRecord call whose type reaches a known case, before any later
   * exception in that case.
   */
  private final LongAdder checkpointFileCount = new LongAdder();
  private final LongAdder checkpointDirectoryCount = new LongAdder();
  private final LongAdder checkpointSpecialFileCount = new LongAdder();
  /**
   * Count annotations one at a time, but usage records once per handle call.
   */
  private final LongAdder dbLogVolumeIndexCount = new LongAdder();
  private final LongAdder dbLogUsageIndexCount = new LongAdder();
  /**
   * Incremented once per addUsage or addDelta call.
   */
  private final LongAdder streamVolumeIndexCount = new LongAdder();
  private final LongAdder streamUsageIndexCount = new LongAdder();


  /**
   * Number of distinct keys across both maps.
   */
  int size() {
    return countByKey.size() + usageByKey.size();
  }

  @SneakyThrows
  public void addFileRecord(long inodeId, InodeMetadata attrs,
      FileMetadata fileAttrs, boolean isVolumeUsage) {
    FileType type = InodeMetadata.fileTypeOf(attrs.getPosixAttrs().getMode());
    AccountingValue value = AccountingValue.forInode(attrs, isVolumeUsage);
    assert value.getFileCount() == 1 : attrs;
    assert !value.isEmpty()  : attrs;

    switch (type) {
      case DIRECTORY:
        checkpointDirectoryCount.increment();
        // Directories only raise the directory count; they add to no usage key.
        addCount(VolumeAccounting.DIRECTORY_COUNT_KEY,
            value.getFileCount());
        break;
      case CHARACTER_DEVICE:
      case BLOCK_DEVICE:
      case FIFO_FILE:
      case SOCKET_FILE:
      case SYMLINK:
        checkpointSpecialFileCount.increment();
        // All five special types share the single SYMLINK_COUNT_KEY counter.
        addCount(VolumeAccounting.SYMLINK_COUNT_KEY, value.getFileCount());
        break;
      case FILE:
        checkpointFileCount.increment();
        assert fileAttrs != null;
        // Stays -1 when no failure domain type is set. Ints.toByteArray is big-endian, so -1
        // becomes the four bytes FF FF FF FF after the FAILURE_DOMAIN prefix.
        int failureDomainNumber = -1;
        GLOBALCONFIGURATION.FailureDomainType fd =
            fileAttrs.getFailureDomainType();
        if (fd != null) {
          failureDomainNumber = fd.getNumber();
        }
        byte[] domainKey = IndexKind.FAILURE_DOMAIN.addPrefixToKey(
            Ints.toByteArray(failureDomainNumber));
        mergeUsage(domainKey, value);

        // owner -> user
        String owner = attrs.getPosixAttrs().getOwner();
        // On a cache miss the key is built as the USER prefix plus the UTF-8 owner name and then
        // cached; group keys below follow the same pattern.
        byte[] userKey = (byte[]) userKeyCache.get(owner);
        if (userKey == null) {
          userKey = IndexKind.USER.addPrefixToKey(owner.getBytes(
              StandardCharsets.UTF_8));
          userKeyCache.put(owner, userKey);
        }
        mergeUsage(userKey, value);

        // groups
        String group = attrs.getPosixAttrs().getGroup();
        byte[] groupKey = (byte[]) groupKeyCache.get(group);
        if (groupKey == null) {
          groupKey = IndexKind.GROUP.addPrefixToKey(group.getBytes(
              StandardCharsets.UTF_8));
          groupKeyCache.put(group, groupKey);
        }
        mergeUsage(groupKey, value);

        // volume properties
        addCount(VolumeAccounting.FILE_COUNT_KEY, value.getFileCount());
        // A zero error count is dropped by addCount, so error-free files create no ERROR_COUNT_KEY
        // entry.
        addCount(VolumeAccounting.ERROR_COUNT_KEY, value.getErrorCount());
        addCount(VolumeAccounting.USAGE_BYTES_KEY, value.getDirectoryCount());

        // per device class
        for (MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord allocatedRecord
            : attrs.getAllocatedSizeRecords()) {
          // An unknown device class throws here. The failure-domain, user and group merges and the
          // counts already made for this record stay applied.
          if (!sizeTable.columnKeySet().contains(allocatedRecord.getDeviceClass())) {
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                "Unsupported device class: " + allocatedRecord.getDeviceClass());
          }
          addCount(sizeTable.get(SizeKind.PHYSICAL, allocatedRecord.getDeviceClass()),
              allocatedRecord.getPhysicalSizeInBytes());
          addCount(sizeTable.get(SizeKind.ALLOCATED, allocatedRecord.getDeviceClass()),
              allocatedRecord.getAllocatedSizeInBytes());
        }

        if (attrs.isDeletedAndUnlinked()) {
          // Deleted and unlinked files are also merged in full under the shared unlinked-files
          // key.
          mergeUsage(unlinkedFilesKey, value);
        }
        if (attrs.isRetentionLocked()) {
          addCount(VolumeAccounting.DELETE_AFTER_RETENTION_KEY,
              value.getFileCount());
        }

        // device usage
        FileLayoutMetadata layout = new FileLayoutMetadata(fileAttrs.getFileLayout());
        // Maps each device id to the number of references the layout makes to it. The code checks
        // for null before iterating.
        Map<Long, Long> usageByDeviceId = layout.countDeviceReferences();
        if (usageByDeviceId != null) {
          for (Map.Entry<Long, Long> entry : usageByDeviceId.entrySet()) {
            byte[] deviceKey = (byte[]) deviceKeyCache.get(entry.getKey());
            if (deviceKey == null) {
              deviceKey = IndexKind.DEVICE.addPrefixToKey(
                  Longs.toByteArray(entry.getKey()));
              deviceKeyCache.put(entry.getKey(), deviceKey);
            }
            // Example: device 7 referenced 3 times gives AccountingValue(3, 3), or
            // AccountingValue(3, 0) when isVolumeUsage is false.
            mergeUsage(deviceKey, new AccountingValue(entry.getValue(),
                isVolumeUsage ? entry.getValue() : 0));
          }
        }
        if (layout.hasPendingCatchUp()) {
          // Counted once per file, whatever the number of pending devices.
          addCount(VolumeAccounting.CATCH_UP_REQUIRED_KEY, value.getFileCount());
        }

        // remote usage
        MRCDATAMODEL.RemoteFileStub stub = fileAttrs.getRemoteFileStub();
        // Only stubs without a materializer command are charged to their connection, using the
        // value forStub derives.
        if (stub != null && !stub.hasMaterializerCommand()) {
          long connectionId = stub.getVolumeConnectionId();
          byte[] externalKey = (byte[]) externalKeyCache.get(connectionId);
          if (externalKey == null) {
            externalKey = IndexKind.EXTERNAL.addPrefixToKey(Longs
                .toByteArray(connectionId));
            externalKeyCache.put(connectionId, externalKey);
          }
          mergeUsage(externalKey, AccountingValue.forStub(stub));
        }
        break;
      default:
        throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
            "Unsupported file type: " + type);
    }
  }

  @Override
  public void handle(int indexKind, byte[] key, Collection entries) {
    if (indexKind == 4) {
      // usage index records
      AccountingValue value = AccountingValue.fromEntries(entries);
      // A null result from fromEntries merges nothing and is not counted.
      if (value != null) {
        dbLogUsageIndexCount.increment();
        mergeUsage(key, value);
      }
    } else if (indexKind == 0) {
      // volume index annotations
      for (DBDATAMODEL.Record.RecordAnnotation annotationRecord : (Collection<DBDATAMODEL.Record.RecordAnnotation>) entries) {
        // The filter runs before the counter, so dbLogVolumeIndexCount counts only the annotations
        // that were applied.
        if (!countedAnnotationTypes.contains(annotationRecord.getType())) {
          continue;
        }
        dbLogVolumeIndexCount.increment();
        AnnotationDelta annotation = new AnnotationDelta(annotationRecord);
        switch (annotation.getType()) {
          case VOLUME_FILE_COUNT_DELTA:
            addCount(VolumeAccounting.FILE_COUNT_KEY,
                annotation.getLongValue());
            break;
          case VOLUME_FILES_WITH_ERRORS_COUNT_DELTA:
            addCount(VolumeAccounting.ERROR_COUNT_KEY,
                annotation.getLongValue());
            break;
          case VOLUME_DIRECTORY_COUNT_DELTA:
            addCount(VolumeAccounting.DIRECTORY_COUNT_KEY,
                annotation.getLongValue());
            break;
          case VOLUME_SPECIAL_FILE_COUNT_DELTA:
            addCount(VolumeAccounting.SYMLINK_COUNT_KEY, annotation.getLongValue());
            break;
          case VOLUME_FILES_WITH_DELETE_AFTER_RETENTION_COUNT_DELTA:
            addCount(VolumeAccounting.DELETE_AFTER_RETENTION_KEY,
                annotation.getLongValue());
            break;
          case LOGICAL_VOLUME_SIZE_DELTA:
            addCount(VolumeAccounting.USAGE_BYTES_KEY,
                annotation.getLongValue());
            break;
          case HDD_ALLOCATED_VOLUME_SIZE_DELTA:
            // The size deltas go through sizeTable, so they land on the same keys addFileRecord
            // uses for each device class.
            addCount(sizeTable.get(SizeKind.ALLOCATED, MRCDATAMODEL.DeviceClass.HDD), annotation.getLongValue());
            break;
          case HDD_PHYSICAL_VOLUME_SIZE_DELTA:
            addCount(sizeTable.get(SizeKind.PHYSICAL, MRCDATAMODEL.DeviceClass.HDD), annotation.getLongValue());
            break;
          case SSD_ALLOCATED_VOLUME_SIZE_DELTA:
            addCount(sizeTable.get(SizeKind.ALLOCATED, MRCDATAMODEL.DeviceClass.SSD), annotation.getLongValue());
            break;
          case SSD_PHYSICAL_VOLUME_SIZE_DELTA:
            addCount(sizeTable.get(SizeKind.PHYSICAL, MRCDATAMODEL.DeviceClass.SSD), annotation.getLongValue());
            break;
          case NVME_ALLOCATED_VOLUME_SIZE_DELTA:
            addCount(sizeTable.get(SizeKind.ALLOCATED, MRCDATAMODEL.DeviceClass.NVME), annotation.getLongValue());
            break;
          case NVME_PHYSICAL_VOLUME_SIZE_DELTA:
            addCount(sizeTable.get(SizeKind.PHYSICAL, MRCDATAMODEL.DeviceClass.NVME), annotation.getLongValue());
            break;
          case UPDATE_CATCH_UP_REQUIRED:
            addCount(VolumeAccounting.CATCH_UP_REQUIRED_KEY,
                annotation.getLongValue());
            break;
          default:
            // Reached only for a type that is in countedAnnotationTypes but has no case above.
            throw new UnsupportedOperationException(
                "Unsupported annotation type: " + annotation.getType());
        }
      }
    }
  }

  @Override
  public void addUsage(byte[] key, AccountingValue value) {
    // Stream usage records are merged the same way as checkpoint and log usage.
    streamUsageIndexCount.increment();
    mergeUsage(key, value);
  }

  @Override
  public void addDelta(byte[] key, long value) {
    streamVolumeIndexCount.increment();
    addCount(key, value);
  }

  long getFileCount() {
    return getCount(VolumeAccounting.FILE_COUNT_KEY);
  }

  long getErrorCount() {
    return getCount(VolumeAccounting.ERROR_COUNT_KEY);
  }

  long getSpecialFileCount() {
    return getCount(VolumeAccounting.SYMLINK_COUNT_KEY);
  }

  long getDirectoryCount() {
    return getCount(VolumeAccounting.DIRECTORY_COUNT_KEY);
  }

  long getLogicalSize() {
    return getCount(VolumeAccounting.USAGE_BYTES_KEY);
  }

  long getPhysicalSize(MRCDATAMODEL.DeviceClass deviceClass) {
    return getCount(sizeTable.get(SizeKind.PHYSICAL, deviceClass));
  }

  long getAllocatedSize(MRCDATAMODEL.DeviceClass deviceClass) {
    return getCount(sizeTable.get(SizeKind.ALLOCATED, deviceClass));
  }

  long getCount(byte[] key) {
    // A missing key reads as 0. Since addCount skips zero deltas, an absent key and a zero total
    // look the same to callers.
    return (Long) countByKey.getOrDefault(key, 0L);
  }

  AccountingValue getUsage(byte[] key) {
    // A key with no usage reads as AccountingValue.EMPTY instead of null.
    return (AccountingValue) usageByKey.getOrDefault(key,
        AccountingValue.EMPTY);
  }

  /**
   * Hands over the live map itself and nulls the field, so ownership passes to the caller and
   * later addCount calls throw NullPointerException.
   */
  ConcurrentSkipListMap takeCounts() {
    ConcurrentSkipListMap result = countByKey;
    countByKey = null;
    return result;
  }

  ConcurrentSkipListMap takeUsage() {
    ConcurrentSkipListMap result = usageByKey;
    usageByKey = null;
    return result;
  }

  public String toReport(boolean tableFormat) {
    // Lines end in <br> plus a newline, for HTML display.
    StringBuilder builder = new StringBuilder("Accounting data collected:<br>\n");
    builder.append("- from checkpoint: "
        + checkpointFileCount.longValue() + " files, "
        + checkpointDirectoryCount.longValue() + " directories, "
        + checkpointSpecialFileCount.longValue() + " special files (symlinks, ..)<br>\n");
    builder.append("- from db log: " + dbLogUsageIndexCount.longValue()
        + " usage index, "
        + dbLogVolumeIndexCount.longValue() + " volume index<br>\n");
    builder.append("- from stream: "
        + streamUsageIndexCount.longValue() + " usage index, " +
        streamVolumeIndexCount.longValue() + " volume index<br>\n");
    return builder.toString();
  }

  /**
   * @return counter for checkpoint entries <b>read</b>
   */
  public long getCheckpointEntryCount() {
    // Sum of the three checkpoint counters, which includes FILE records that threw after being
    // counted.
    return checkpointDirectoryCount.longValue()
        + checkpointFileCount.longValue() + checkpointSpecialFileCount.longValue();
  }

  private void addCount(byte[] key, long value) {
    // Zero deltas are skipped.
    if (value == 0) {
      return;
    }
    // ConcurrentSkipListMap.compute may apply the function more than once under contention, so
    // DeltaMerger must stay free of side effects. A total that sums back to zero stays stored as
    // 0L.
    countByKey.compute(key, new DeltaMerger(this, value));
  }

  private void mergeUsage(byte[] key, AccountingValue value) {
    // A fresh UsageMerger is created per call and, like DeltaMerger, must be free of side effects,
    // because compute may retry it.
    usageByKey.compute(key, new UsageMerger(this, value));
  }
}
