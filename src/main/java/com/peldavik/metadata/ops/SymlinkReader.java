package com.peldavik.metadata.ops;

import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.policy.LayoutOverride;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.POLICIESDATAMODEL.TimestampUpdatePolicy;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.rpc.ErrorResponses;

/** Reads symlink targets, updating atime when policy applies. */
public class SymlinkReader {
    private final FileLayoutFactory policies;

    /** @param policies yields timestamp update policy for atime updates */
    public SymlinkReader(FileLayoutFactory policies) {
        this.policies = policies;
    }

    /**
     * Returns the symlink target of {@code file} and optionally updates atime.
     *
     * @param session DB layer
     * @param override volume-level overrides
     * @param file symlink metadata
     * @param skipAtimeUpdate whether to leave atime unchanged
     * @return symlink target bytes
     */
    public ByteString readSymlinkTarget(AccessSession session, LayoutOverride override,
            InodeMetadata file, boolean skipAtimeUpdate) throws ErrorResponseException {
        assert file != null;
        if (file.getFileType() != FileType.SYMLINK) {
            throw new ErrorResponseException(
                    ErrorResponses.errnoError(RPC.POSIXErrno.POSIX_ERROR_EINVAL,
                            "file or directory " + file.getId() + " is not a symbolic link"));
        }

        // The atime update is skipped on request; otherwise it depends on the per-file timestamp
        // policy.
        if (!skipAtimeUpdate) {
            POLICIESDATAMODEL.TimestampUpdatePolicy tsPolicy =
                    policies.resolveTimestampUpdatePolicy(session.getStore(), file, override);
            long now = Clock.currentTimeSeconds();
            if (EntryLookups.shouldUpdateAtime(file, now,
                    tsPolicy.getUpdateFileAtimeAfterSeconds())) {
                // Persisting runs only when shouldUpdateAtime has already changed the in-memory
                // atime.
                session.updateAtime(file, now);
            }
        }

        return file.getSymlinkTarget();
    }
}
