/*
 * Callback contract for processing one read batch with an access session, a capability factory and
 * a volume file entry.
 */
package com.peldavik.metadata;

import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.accounting.VolumeFileEntry;

public interface RequestHandler {
        public void handle(ReadBatch response, AccessSession session,
                FileAccessCapabilityFactory capabilityFactory,
                VolumeFileEntry ugm);
    }
