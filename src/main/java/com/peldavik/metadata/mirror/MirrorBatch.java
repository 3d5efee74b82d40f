package com.peldavik.metadata.mirror;

import com.google.protobuf.ByteString;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import lombok.SneakyThrows;

/**
 * The directory tree and file id records of one source log entry, translated onto the mirror
 * volume by {@link MirrorLogApplier}. Records of the directory tree index (key: parent id and name)
 * and of the file id index (key: file id) that carry a file's metadata are written with the
 * mirror's view of the file (the applier's mergeFileMetadata over the mirror's current metadata);
 * the root's entry is named after the mirror volume (the applier's mapIndexKey); other records are
 * written as they are. A file the entry deleted and unlinked is forgotten on the mirror and its
 * data handed to the pending deletes.
 */
class MirrorBatch {

    /** A record carrying a file's metadata, written in complete(). */
    private static final class MetadataRecord {
        /**
         * Exactly one of treeEntry and fileIdEntry is set; it decides which index's message is
         * rebuilt.
         */
        final int indexId;
        final byte[] key;
        final MRCDATAMODEL.DirectoryTreeIndexEntry treeEntry;
        final MRCDATAMODEL.FileIdIndexEntry fileIdEntry;

        MetadataRecord(int indexId, byte[] key, MRCDATAMODEL.DirectoryTreeIndexEntry treeEntry,
                MRCDATAMODEL.FileIdIndexEntry fileIdEntry) {
            this.indexId = indexId;
            this.key = key;
            this.treeEntry = treeEntry;
            this.fileIdEntry = fileIdEntry;
        }

        MRCDATAMODEL.FileMetadata getMetadata() {
            return treeEntry != null ? treeEntry.getMetadata() : fileIdEntry.getMetadata();
        }

        byte[] withMetadata(MRCDATAMODEL.FileMetadata metadata) {
            return treeEntry != null ? treeEntry.toBuilder().setMetadata(metadata).build().toByteArray()
                    : fileIdEntry.toBuilder().setMetadata(metadata).build().toByteArray();
        }
    }

    private final MirrorLogApplier applier;
    /**
     * Filled by the add methods and written in complete(). It is never cleared, so a second
     * complete() would write the records again.
     */
    private final List<MetadataRecord> metadataRecords = new ArrayList<>();
    private final Map<Long, InodeMetadata> sourceMetadata = new HashMap<>();
    private final Map<Long, InodeMetadata> mirrorMetadata = new HashMap<>();

    MirrorBatch(MirrorLogApplier applier) {
        this.applier = applier;
    }

    /** A record of the directory tree index (parsed as applyVolumeIndexRecord parses: a bad record throws). */
    @SneakyThrows
    void addInodeRecord(IndexRecord2 record, AccessSession session) {
        final byte[] key = applier.mapIndexKey(record);
        // A record without value is passed on with only its key mapped.
        if (record.getValue() != null) {
            final MRCDATAMODEL.DirectoryTreeIndexEntry entry =
                    MRCDATAMODEL.DirectoryTreeIndexEntry.parseFrom(record.getValue());
            if (entry.hasMetadata()) {
                // Held back until complete(), when the mirror's current metadata of the file is
                // read.
                metadataRecords.add(new MetadataRecord(record.getIndexId(), key, entry, null));
                return;
            }
        }
        session.addIndexRecord(new IndexRecord2(record.getIndexId(), key, record.getValue()));
    }

    /** A record of the file id index; a link of the root (parent 0) is named after the mirror volume. */
    @SneakyThrows
    void addDirectoryEntryRecord(IndexRecord2 record, AccessSession session) {
        // The key is written unchanged here; only the root link's name is rewritten.
        if (record.getValue() != null) {
            final MRCDATAMODEL.FileIdIndexEntry entry = MRCDATAMODEL.FileIdIndexEntry.parseFrom(record.getValue());
            if (entry.hasMetadata()) {
                metadataRecords.add(new MetadataRecord(record.getIndexId(), record.getKey(), null, entry));
                return;
            }
            // Only the first link under parent 0 is renamed. The bound check keeps setFileName
            // within the name list when the two lists differ in length.
            final int root = entry.getParentIdList().indexOf(0L);
            if (root >= 0 && root < entry.getFileNameCount()) {
                session.addIndexRecord(new IndexRecord2(record.getIndexId(), record.getKey(),
                        entry.toBuilder().setFileName(root, applier.mirrorVolumeUuid).build().toByteArray()));
                return;
            }
        }
        session.addIndexRecord(record);
    }

    /**
     * Writes the files' records with the mirror's view of them. The operations are those of the
     * entry that the accounting replays afterwards with getSourceMetadata / getMirrorMetadata.
     */
    void complete(UpdateLogEntry entry, Set ops, List pending, AccessSession session) {
        for (MetadataRecord record : metadataRecords) {
            final MRCDATAMODEL.FileMetadata source = record.getMetadata();
            final long fileId = source.getPosixAttrs().getId();
            // Read before either write below; null for a file new to the mirror.
            final InodeMetadata old = session.getFile(fileId);

            // The file is written first in its local form, so that the stub refresh of
            // mergeFileMetadata finds it, then as merged.
            final InodeMetadata local = applier.toLocalMetadata(old, source);
            session.addIndexRecord(new IndexRecord2(record.indexId, record.key,
                    record.withMetadata(local.toFileMetadata())));
            final InodeMetadata merged = applier.mergeFileMetadata(old, source, session);
            session.addIndexRecord(new IndexRecord2(record.indexId, record.key,
                    record.withMetadata(merged.toFileMetadata())));

            // If the entry carries the file in more than one record, the last one's values are
            // kept.
            sourceMetadata.put(fileId, InodeMetadata.fromMetadata(source, applier.clusterUuid,
                    applier.sourceVolumeName));
            // A file new to the mirror has no prior state, so the merged metadata stands in.
            mirrorMetadata.put(fileId, old != null ? old : merged);

            // Only regular files hand data to the pending deletes.
            if (merged.getFileType() == FileType.FILE && merged.isDeletedAndUnlinked()) {
                final FILEDATAMODEL.FileStorageDescriptor descriptor =
                        applier.locks.forgetAndDescribe(session, merged);
                // A null descriptor adds nothing to pending.
                if (descriptor != null) {
                    pending.add(new FileKey(entry.getLsn(), fileId, descriptor));
                }
            }
        }
    }

    /** The file's metadata as the source wrote it in this entry, null if the entry has none. */
    InodeMetadata getSourceMetadata(long fileId) {
        return sourceMetadata.get(fileId);
    }

    /**
     * The mirror's metadata of the file as the entry found it (for a file new to the mirror: as
     * the entry wrote it), null if the entry has none.
     */
    InodeMetadata getMirrorMetadata(long fileId) {
        return mirrorMetadata.get(fileId);
    }
}
