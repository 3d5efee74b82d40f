/*
 * Replays index records to rebuild usage per user, group, failure domain and device from the file
 * records, then compares it with the stored usage records. apply routes each record by index id.
 * Directory tree and file id entries (1/5 and 2/6) keep regular-file inodes and the user and group
 * keys they count under. Dynamic metadata (3/7) keeps layouts and failure-domain keys. Usage
 * records (4) are stored by key. verify recomputes each stored record's file count, logical size
 * and per-class physical sizes, or the file count of a device, and throws on the first mismatch.
 * It only does so when a usage record has arrived since its last run.
 */
package com.peldavik.metadata.dump;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.accounting.IndexKind;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.proto.MRCDATAMODEL.DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.DynamicFileMetadata;
import com.peldavik.proto.MRCDATAMODEL.FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord;
import com.peldavik.proto.MRCDATAMODEL.Usage;
import lombok.SneakyThrows;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

final class UsageVerifier implements EntryHandler {
  /**
   * Dynamic metadata by id; it supplies the device layouts that verify sums and the failure-domain
   * type used for keys.
   */
  private final Map<Long, FileMetadata> dynamicFiles = Maps.newHashMap();
  /**
   * The latest regular-file inode per id, taken from whichever of the tree or file id index came
   * last; it supplies sizes, owner and group.
   */
  private final Map<Long, InodeMetadata> fileRecordsById = Maps.newHashMap();
  /**
   * Usage key to ids. HashMultimap keeps each key and id pair once, so re-applying a record for
   * the same id does not count it twice, and the size of a key's set is the expected file count.
   */
  private final Multimap<String, Long> idsByKey = HashMultimap.create();
  /**
   * Stored usage records keyed by their raw key bytes decoded as UTF-8.
   */
  private final Map<String, MRCDATAMODEL.Usage> usageByKey = Maps.newHashMap();
  /**
   * Set only by usage records (index 4) and cleared by verify.
   */
  private boolean dirty = false;
  @SneakyThrows
  @Override
  public void verify(PrintStream output) {
    if (!dirty) {
      return;
    }
    // Cleared before the loop, so a mismatch that throws leaves it cleared until the next usage
    // record.
    dirty = false;
    for (Map.Entry<String, MRCDATAMODEL.Usage> x : usageByKey.entrySet()) {
      // The key kind comes from the prefix of the key's bytes; device keys are checked against
      // layouts instead of idsByKey.
      if (IndexKind.valueOf(x.getKey().getBytes(StandardCharsets.UTF_8)) == IndexKind.DEVICE) {
        // The bytes after the prefix are read as an 8-byte big-endian device id.
        long deviceId = Longs.fromByteArray(IndexKind.DEVICE.removePrefixFromKey(x.getKey().getBytes(StandardCharsets.UTF_8)));
        long expectedCount = 0;
        // Sums every dynamic file's layout entry for this device, treating a missing entry as 0;
        // for example, layouts {7:2} and {7:1, 9:4} give device 7 an expected count of 3.
        for (FileMetadata md : dynamicFiles.values()) {
          assert md != null;
          Map<Long, Long> layout = md.getLayoutMap();
          if (layout != null) {
            expectedCount += layout.getOrDefault(deviceId, 0L);
          }
        }
        if (x.getValue().getFileCount() != expectedCount) {
          output.println(">>> expected: " + expectedCount + ", current: " + x.getValue().getFileCount());
          throw new Exception("file count inconsistent for device " + deviceId + "!");
        }
        continue;
      }
      if (IndexKind.valueOf(x.getKey().getBytes(StandardCharsets.UTF_8)) == IndexKind.EXTERNAL) {
        // External usage records are not checked at all.
        continue;
      }
      // For a key with no ids, get returns an empty collection, so the stored record must show
      // zero files and zero bytes.
      Collection<Long> ids = idsByKey.get(x.getKey());
      long expectedLogicalSize = 0L;
      long expectedDiskSizeHdd = 0L;
      long expectedDiskSizeSsd = 0L;
      long expectedDiskSizeNvme = 0L;
      long expectedFileCount = ids.size();
      for (Long id : ids) {
        // Every id under a user or group key came from fileRecordsById, but failure-domain ids
        // come from dynamicFiles; an id missing here has no regular-file record and adds no sizes.
        InodeMetadata file = fileRecordsById.get(id);
        if (file == null) {
          continue;
        }
        expectedLogicalSize += file.getSize();
        // Each allocated-size record adds its own physical bytes to its device class.
        for (MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord allocatedSizeRecord : file.getAllocatedSizeRecords()) {
          // Every device class other than HDD, SSD or NVME aborts verify with an exception.
          switch (allocatedSizeRecord.getDeviceClass()) {
            case HDD:
              expectedDiskSizeHdd += allocatedSizeRecord.getPhysicalSizeInBytes();
              break;
            case SSD:
              expectedDiskSizeSsd += allocatedSizeRecord.getPhysicalSizeInBytes();
              break;
            case NVME:
              expectedDiskSizeNvme += allocatedSizeRecord.getPhysicalSizeInBytes();
              break;
            default:
              throw new UnsupportedOperationException("Unsupported device class: " + allocatedSizeRecord.getDeviceClass().name());
          }
        }
      }
      // Checks run in the order count, logical size, HDD, SSD, NVME; the first mismatch throws,
      // and later keys in the map go unchecked.
      if (x.getValue().getFileCount() != expectedFileCount) {
        output.println(">>> expected: " + expectedFileCount + " " + Arrays.toString(ids.toArray()) + ", current: " + x.getValue().getFileCount());
        throw new Exception("file count inconsistent for " + x.getKey() + "!");
      }
      if (x.getValue().getLogicalUsageBytes() != expectedLogicalSize) {
        output.println(">>> expected: " + expectedLogicalSize + ", current: " + x.getValue().getLogicalUsageBytes() + " bytes");
        throw new Exception("Logical size inconsistent for " + x.getKey() + "!");
      }
      if (x.getValue().getHddPhysicalUsageBytes() != expectedDiskSizeHdd) {
        output.println(">>> expected: " + expectedDiskSizeHdd + ", current: " + x.getValue().getHddPhysicalUsageBytes() + " bytes");
        throw new Exception("HDD disk size inconsistent for " + x.getKey() + "!");
      }
      if (x.getValue().getSsdPhysicalUsageBytes() != expectedDiskSizeSsd) {
        output.println(">>> expected: " + expectedDiskSizeSsd + ", current: " + x.getValue().getSsdPhysicalUsageBytes() + " bytes");
        throw new Exception("SSD disk size inconsistent for " + x.getKey() + "!");
      }
      if (x.getValue().getNvmePhysicalUsageBytes() != expectedDiskSizeNvme) {
        output.println(">>> expected: " + expectedDiskSizeNvme + ", current: " + x.getValue().getNvmePhysicalUsageBytes() + " bytes");
        throw new Exception("NVME disk size inconsistent for " + x.getKey() + "!");
      }
    }
  }

  @Override
  public void apply(IndexRecord2 record, PrintStream output) throws InvalidProtocolBufferException {
    switch (record.getIndexId()) {
      case 1:
      case 5: {
        // Tree records with a null value, a deletion marker or no metadata change nothing here; an
        // inode only leaves these tallies through the file id branch below.
        if (record.getValue() != null) {
          MRCDATAMODEL.DirectoryTreeIndexEntry entry = MRCDATAMODEL.DirectoryTreeIndexEntry.parseFrom(record.getValue());
          if (!entry.hasDeletedByRpcRequestId() && entry.hasMetadata()) {
            Long id = entry.getMetadata().getPosixAttrs().getId();
            if (id == 0) { // skip empty entries.
              break;
            }
            // Only regular files are counted; directories and symlinks are skipped.
            if (InodeMetadata.fileTypeOf(entry.getMetadata().getPosixAttrs().getMode()) != FileType.FILE) {
              break;
            }
            InodeMetadata inode = InodeMetadata.fromMetadata(entry.getMetadata(), null, null);
            // put returns the previous inode; null means the id is new, so it is added under both
            // its user key and its group key, for example the owner key and the group key each
            // gain one id.
            InodeMetadata old = fileRecordsById.put(id, inode);
            if (old == null) {
              output.println(">>> " + inode.getOwner().toStringUtf8() + " + " + id);
              idsByKey.put(new String(IndexKind.USER.addPrefixToKey(inode.getOwner().toByteArray()), StandardCharsets.UTF_8), id);
              output.println(">>> " + inode.getGroup().toStringUtf8() + " + " + id);
              idsByKey.put(new String(IndexKind.GROUP.addPrefixToKey(inode.getGroup().toByteArray()), StandardCharsets.UTF_8), id);
            } else {
              // inode was there before, move it from a changed owner/group to the new one.
              if (!inode.getOwner().equals(old.getOwner())) {
                output.println(">>> " + old.getOwner() + " - " + id);
                // remove with a key and id pair drops only this id from the old owner's set,
                // leaving the owner's other files counted.
                idsByKey.remove(new String(IndexKind.USER.addPrefixToKey(old.getOwner().toByteArray()), StandardCharsets.UTF_8), id);
                output.println(">>> " + inode.getOwner().toStringUtf8() + " + " + id);
                idsByKey.put(new String(IndexKind.USER.addPrefixToKey(inode.getOwner().toByteArray()), StandardCharsets.UTF_8), id);
              }
              if (!inode.getGroup().equals(old.getGroup())) {
                output.println(">>> " + old.getGroup() + " - " + id);
                idsByKey.remove(new String(IndexKind.GROUP.addPrefixToKey(old.getGroup().toByteArray()), StandardCharsets.UTF_8), id);
                output.println(">>> " + inode.getGroup().toStringUtf8() + " + " + id);
                idsByKey.put(new String(IndexKind.GROUP.addPrefixToKey(inode.getGroup().toByteArray()), StandardCharsets.UTF_8), id);
              }
            }
          }
        }
        break;
      }
      case 2:
      case 6: {
        Long id = Longs.fromByteArray(record.getKey());
        // An id of 0 or less, or a null value, falls through to the removal branch.
        if (id > 0 && record.getValue() != null) {
          MRCDATAMODEL.FileIdIndexEntry entry = MRCDATAMODEL.FileIdIndexEntry.parseFrom(record.getValue());
          if (!(entry.hasMetadata() && entry.getMetadata().getPosixAttrs().hasId())) {
            break;
          }
          assert entry.getMetadata().getPosixAttrs().getId() == id;
          // A non-file record leaves any file record already held for this id in place.
          if (InodeMetadata.fileTypeOf(entry.getMetadata().getPosixAttrs().getMode()) != FileType.FILE) {
            break;
          }
          InodeMetadata inode = InodeMetadata.fromMetadata(entry.getMetadata(), null, null);
          InodeMetadata old = fileRecordsById.put(id, inode);
          if (old == null) {
            output.println(">>> " + inode.getOwner().toStringUtf8() + " + " + id);
            idsByKey.put(new String(IndexKind.USER.addPrefixToKey(inode.getOwner().toByteArray()), StandardCharsets.UTF_8), id);
            output.println(">>> " + inode.getGroup().toStringUtf8() + " + " + id);
            idsByKey.put(new String(IndexKind.GROUP.addPrefixToKey(inode.getGroup().toByteArray()), StandardCharsets.UTF_8), id);
          } else {
            // inode was there before, move it from a changed owner/group to the new one.
            if (!inode.getOwner().equals(old.getOwner())) {
              output.println(">>> " + old.getOwner() + " - " + id);
              idsByKey.remove(new String(IndexKind.USER.addPrefixToKey(old.getOwner().toByteArray()), StandardCharsets.UTF_8), id);
              output.println(">>> " + inode.getOwner().toStringUtf8() + " + " + id);
              idsByKey.put(new String(IndexKind.USER.addPrefixToKey(inode.getOwner().toByteArray()), StandardCharsets.UTF_8), id);
            }
            if (!inode.getGroup().equals(old.getGroup())) {
              output.println(">>> " + old.getGroup() + " - " + id);
              idsByKey.remove(new String(IndexKind.GROUP.addPrefixToKey(old.getGroup().toByteArray()), StandardCharsets.UTF_8), id);
              output.println(">>> " + inode.getGroup().toStringUtf8() + " + " + id);
              idsByKey.put(new String(IndexKind.GROUP.addPrefixToKey(inode.getGroup().toByteArray()), StandardCharsets.UTF_8), id);
            }
          }
        } else {
          // Drops the id from its owner and group keys; its failure-domain key follows the dynamic
          // metadata records instead.
          InodeMetadata old = fileRecordsById.remove(id);
          if (old != null) {
            output.println(">>> " + old.getOwner() + " - " + id);
            idsByKey.remove(new String(IndexKind.USER.addPrefixToKey(old.getOwner().toByteArray()), StandardCharsets.UTF_8), id);
            output.println(">>> " + old.getGroup() + " - " + id);
            idsByKey.remove(new String(IndexKind.GROUP.addPrefixToKey(old.getGroup().toByteArray()), StandardCharsets.UTF_8), id);
          }
        }
        break;
      }
      case 3:
      case 7: {
        Long id = Longs.fromByteArray(record.getKey());
        if (id > 0 && record.getValue() != null) {
          MRCDATAMODEL.DynamicFileMetadata metadata = MRCDATAMODEL.DynamicFileMetadata.parseFrom(record.getValue());
          FileMetadata md = new FileMetadata(id, metadata);
          FileMetadata oldMd = dynamicFiles.put(id, md);
          GLOBALCONFIGURATION.FailureDomainType currentType = md.getFailureDomainType();
          if (oldMd == null) {
            // new dynamic metadata, just insert
            String key = new String(IndexKind.FAILURE_DOMAIN.addPrefixToKey(Ints.toByteArray(currentType == null ? -1 : currentType.getNumber())), StandardCharsets.UTF_8);
            output.println(">>> " + (currentType == null ? "NONE" : currentType.name()) + " + " + id);
            idsByKey.put(key, id);
          } else {
            // remove old first
            GLOBALCONFIGURATION.FailureDomainType oldType = oldMd.getFailureDomainType();
            // Enum values compare by identity; when the type is unchanged the id stays under its
            // existing key.
            if (oldType != currentType) {
              String key = new String(IndexKind.FAILURE_DOMAIN.addPrefixToKey(Ints.toByteArray(oldType == null ? -1 : oldType.getNumber())), StandardCharsets.UTF_8);
              output.println(">>> " + (oldType == null ? "NONE" : oldType.name()) + " + " + id);
              idsByKey.remove(key, id);

              key = new String(IndexKind.FAILURE_DOMAIN.addPrefixToKey(Ints.toByteArray(currentType == null ? -1 : currentType.getNumber())), StandardCharsets.UTF_8);
              output.println(">>> " + (currentType == null ? "NONE" : currentType.name()) + " + " + id);
              idsByKey.put(key, id);
            }
          }
        } else {
          // A null value or an id of 0 or less drops the dynamic metadata, so its layout no longer
          // adds to device counts.
          FileMetadata md = dynamicFiles.remove(id);
          if (md != null) {
            GLOBALCONFIGURATION.FailureDomainType currentType = md.getFailureDomainType();
            String key = new String(IndexKind.FAILURE_DOMAIN.addPrefixToKey(Ints.toByteArray(currentType == null ? -1 : currentType.getNumber())), StandardCharsets.UTF_8);
            output.println(">>> " + (currentType == null ? "NONE" : currentType.name()) + " + " + id);
            idsByKey.remove(key, id);
          }
        }
        break;
      }

      case 4:
        dirty = true;
        if (record.getValue() != null) {
          // Decoding the key the same way the keys in apply are built lets the stored record find
          // the ids counted under the same bytes.
          usageByKey.put(new String(record.getKey(), StandardCharsets.UTF_8), MRCDATAMODEL.Usage.parseFrom(record.getValue()));
        } else {
          // A null value removes the stored record, so verify stops checking that key.
          usageByKey.remove(new String(record.getKey(), StandardCharsets.UTF_8));
        }
        break;
      default:
        break;
    }
  }
}
