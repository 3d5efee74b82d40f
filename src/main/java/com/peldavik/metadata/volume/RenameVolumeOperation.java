package com.peldavik.metadata.volume;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.InodeMetadata;

/**
 * Renames a volume's root directory (inode 1, the entry under parent 0 named after the volume) to
 * the given name, as the mirror's checkpoint preprocessor renames a pulled root; the old name
 * stays for the snapshots taken before.
 */
class RenameVolumeOperation implements TransactionBody<Void> {
    final VolumeManager owner;
    final ByteString newName;

    RenameVolumeOperation(VolumeManager owner, ByteString newName) {
        this.owner = owner;
        this.newName = newName;
    }

    @Override
    public Void execute(AccessSession session) throws ErrorResponseException {
        // The root is always inode 1.
        InodeMetadata root = session.getFile(1L);
        // Parent 0 on both sides: the entry keeps its place and only its name changes. Giving the
        // current snapshot version keeps the old name visible in earlier snapshots.
        session.replaceHardLinkEntry(root, 0, root.getFileName(), 0, newName, session.getCurrentSnapshotVersion());
        // Stores the root's metadata as changed by the rename.
        session.updateMetadata(root);
        session.commit();
        return null;
    }
}
