/*
 * Holds the uuid of a created volume, decoded once from its bytes as UTF-8, and turns it into the
 * map the change stream publishes. That map has just two keys, the event name and the volume uuid.
 * toEventMap ignores the resolver and the path, user and group flags, so every call yields the
 * same contents.
 */
package com.peldavik.metadata.events;

import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.peldavik.metadata.changestream.KafkaChangeStream;
import com.peldavik.metadata.changestream.MetadataChangeEvent;
import com.peldavik.metadata.changestream.PoliciesHandle;

import java.util.Map;

/** A volume was created on this service: published with its volume uuid only (no inode, path or user). */
public class VolumeCreatedEvent implements MetadataChangeEvent {
    private static final String EVENT_NAME = "CREATE_VOLUME";

    private final String volumeUuid;

    public VolumeCreatedEvent(ByteString volumeUuidBytes) {
        this.volumeUuid = volumeUuidBytes.toStringUtf8();
    }

    @Override
    public Map<String, Object> toEventMap(PoliciesHandle pathResolver, boolean setPath, boolean setUser,
            boolean setGroups) {
        // A new mutable map on each call, so a caller that adds keys changes no other event's map.
        Map<String, Object> eventMap = Maps.newHashMap();
        eventMap.put(KafkaChangeStream.EVENT_KEY, EVENT_NAME);
        eventMap.put(KafkaChangeStream.VOLUME_UUID_KEY, volumeUuid);
        return eventMap;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public String getVolumeUuid() {
        return volumeUuid;
    }
}
