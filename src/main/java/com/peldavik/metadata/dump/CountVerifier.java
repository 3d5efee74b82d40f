/*
 * Replays index records to track which inode ids are live files, directories and symlinks, then
 * checks the sizes of those sets against the volume's stored file, directory and symlink counts.
 * apply routes each record by index id. Index 0 supplies the stored counts. Directory tree entries
 * (1 and 5) add or drop ids by name through keyToId. File id entries (2 and 6) add or drop ids
 * directly and mark files as confirmed. verify compares the three set sizes with the last stored
 * counts, but only when a count record has arrived since its previous run, and throws on the first
 * mismatch.
 */
package com.peldavik.metadata.dump;

import com.peldavik.proto.MRCDATAMODEL;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.VolumeAccounting;
import com.peldavik.proto.MRCDATAMODEL.DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.FileIdIndexEntry;
import lombok.SneakyThrows;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

final class CountVerifier implements EntryHandler {
  // true once the file was seen in the file id index, false if only seen by name
  private final Map<Long, Boolean> fileIsKnown = Maps.newHashMap();
  /**
   * An id lands in at most one of fileIsKnown, directoryIds and symlinkIds: every add first checks
   * the other two, so the first type seen for an id wins.
   */
  private final Set<Long> directoryIds = Sets.newHashSet();
  private final Set<Long> symlinkIds = Sets.newHashSet();
  /**
   * Maps a directory tree key to the id living under that name; because it is a BiMap, each id has
   * at most one key.
   */
  private final BiMap<String, Long> keyToId = HashBiMap.create();
  private long expectedFileCount = 0;
  private long expectedDirectoryCount = 0;
  private long expectedSymlinkCount = 0;
  /**
   * Set by any of the three count records in index 0 and cleared by verify, so verify only does
   * work when a fresh count has arrived.
   */
  private boolean dirty = false;

  @SneakyThrows
  @Override
  public void verify(PrintStream output) {
    if (!dirty) {
      return;
    }
    // Cleared before the checks, so a mismatch that throws is not reported again unless another
    // count record arrives.
    dirty = false;

    long realFileCount = fileIsKnown.size();
    if (realFileCount != expectedFileCount) {
      output.println(">>> expected: " + realFileCount + ", current count: " + expectedFileCount);
      throw new Exception("file count inconsistent!");
    }
    long realDirectoryCount = directoryIds.size();
    if (realDirectoryCount != expectedDirectoryCount) {
      output.println(">>> expected: " + realDirectoryCount + ", current count: " + expectedDirectoryCount);
      throw new Exception("directory count inconsistent!");
    }
    long realSymlinkCount = symlinkIds.size();
    if (realSymlinkCount != expectedSymlinkCount) {
      output.println(">>> expected: " + realSymlinkCount + ", current count: " + expectedSymlinkCount);
      throw new Exception("symlink count inconsistent!");
    }
  }

  @Override
  public void apply(IndexRecord2 record, PrintStream output) throws InvalidProtocolBufferException {
    switch (record.getIndexId()) {
      case 0:
        if (Arrays.equals(VolumeAccounting.FILE_COUNT_KEY, record.getKey())) {
          assert record.getValue() != null;
          dirty = true;
          // Longs.fromByteArray reads the first 8 bytes as a big-endian long and throws if there
          // are fewer than 8; a null value gives 0 when assertions are off.
          expectedFileCount = record.getValue() == null ? 0 : Longs.fromByteArray(record.getValue());
        } else if (Arrays.equals(VolumeAccounting.DIRECTORY_COUNT_KEY, record.getKey())) {
          assert record.getValue() != null;
          dirty = true;
          expectedDirectoryCount = record.getValue() == null ? 0 : Longs.fromByteArray(record.getValue());
        } else if (Arrays.equals(VolumeAccounting.SYMLINK_COUNT_KEY, record.getKey())) {
          assert record.getValue() != null;
          dirty = true;
          expectedSymlinkCount = record.getValue() == null ? 0 : Longs.fromByteArray(record.getValue());
        }
        break;
      case 1:
      case 5: {
        // The key is an 8-byte parent id followed by the raw name bytes.
        ByteBuffer bb = ByteBuffer.wrap(record.getKey());
        long parentId = bb.getLong();
        byte[] b = new byte[bb.remaining()];
        bb.get(b);
        // The key joins the decimal parent id and the name with a '/' between them, e.g. parent
        // 12 and name "a" give "12/a".
        String key = parentId + "/" + new String(b, StandardCharsets.UTF_8);
        MRCDATAMODEL.DirectoryTreeIndexEntry entry = record.getValue() == null
            ? null : MRCDATAMODEL.DirectoryTreeIndexEntry.parseFrom(record.getValue());
        // A null value or a set deletedByRpcRequestId means the name was removed, which is handled
        // by the else branch.
        if (entry != null && !entry.hasDeletedByRpcRequestId()) {
          if (!entry.hasMetadata()) {
            break;
          }
          Long id = entry.getMetadata().getPosixAttrs().getId();
          if (id == 0) { // skip empty entries.
            break;
          }
          // BiMap.put throws if the id is already bound to another key, so the id's old name is
          // dropped first; for example, id 40 moving from "12/a" to "12/b" loses "12/a" here.
          if (keyToId.containsValue(id)) {
            keyToId.inverse().remove(id);
          }
          keyToId.put(key, id);
          switch (InodeMetadata.fileTypeOf(entry.getMetadata().getPosixAttrs().getMode())) {
            case FILE:
              // A name alone records the file as false (unconfirmed); an existing true mark from
              // the file id index is never downgraded.
              if (!directoryIds.contains(id) && !symlinkIds.contains(id) && !fileIsKnown.containsKey(id)) {
                fileIsKnown.put(id, false);
              }
              break;
            case DIRECTORY:
              if (!fileIsKnown.containsKey(id) && !symlinkIds.contains(id)) {
                directoryIds.add(id);
              }
              break;
            case SYMLINK:
              if (!directoryIds.contains(id) && !fileIsKnown.containsKey(id)) {
                symlinkIds.add(id);
              }
              break;
            default:
              assert false;
          }
        } else {
          Long id = keyToId.remove(key);
          if (id != null) {
            // A file confirmed by the file id index keeps living after losing its name, and only
            // name-only files are dropped; directories and symlinks are dropped either way.
            if (!fileIsKnown.getOrDefault(id, false)) {
              if (fileIsKnown.remove(id) != null) {
                output.println(">>> deleted file: " + id);
              }
            }
            if (directoryIds.remove(id)) {
              output.println(">>> deleted directory: " + id);
            }
            if (symlinkIds.remove(id)) {
              output.println(">>> deleted symlink: " + id);
            }
          }
        }
        break;
      }
      case 2:
      case 6: {
        // The key is the id as an 8-byte big-endian long.
        Long id = Longs.fromByteArray(record.getKey());
        assert id > 0;

        if (record.getValue() != null) {
          MRCDATAMODEL.FileIdIndexEntry entry = MRCDATAMODEL.FileIdIndexEntry.parseFrom(record.getValue());
          if (!(entry.hasMetadata() && entry.getMetadata().getPosixAttrs().hasId())) {
            break;
          }
          assert id == entry.getMetadata().getPosixAttrs().getId();

          switch (InodeMetadata.fileTypeOf(entry.getMetadata().getPosixAttrs().getMode())) {
            case FILE:
              if (!directoryIds.contains(id) && !symlinkIds.contains(id)) {
                // Marks the file as confirmed, overwriting a false entry left by a directory tree
                // record.
                fileIsKnown.put(id, true);
              }
              break;
            case DIRECTORY:
              if (!fileIsKnown.containsKey(id) && !symlinkIds.contains(id)) {
                directoryIds.add(id);
              }
              break;
            case SYMLINK:
              if (!directoryIds.contains(id) && !fileIsKnown.containsKey(id)) {
                symlinkIds.add(id);
              }
              break;
            default:
              assert false;
          }
        } else {
          // inode deleted
          keyToId.inverse().remove(id);
          // The name was dropped above, so a later tree deletion at the old name finds no id and
          // reports nothing twice.
          if (fileIsKnown.remove(id) != null) {
            output.println(">>> deleted file: " + id);
          }
          if (directoryIds.remove(id)) {
            output.println(">>> deleted directory: " + id);
          }
          if (symlinkIds.remove(id)) {
            output.println(">>> deleted symlink: " + id);
          }
        }
        break;
      }
      default:
        break;
    }
  }
}
