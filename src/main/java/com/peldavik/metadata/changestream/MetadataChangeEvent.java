package com.peldavik.metadata.changestream;

import java.util.Map;

/**
 * A change of a volume's metadata, published as a map of event fields.
 */
public interface MetadataChangeEvent {

    /**
     * The flags choose whether path, user and groups are set; pathResolver is used for the path.
     */
    Map<String, Object> toEventMap(PoliciesHandle pathResolver, boolean setPath, boolean setUser,
            boolean setGroups);

    String getEventName();

    String getVolumeUuid();
}
