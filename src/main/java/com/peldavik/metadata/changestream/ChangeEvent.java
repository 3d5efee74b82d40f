package com.peldavik.metadata.changestream;

import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.peldavik.metadata.access.AuthContext;

import java.util.Map;
import java.util.StringJoiner;

/** Implements the {@link MetadataChangeEvent} interface. */
public class ChangeEvent implements MetadataChangeEvent {
    private final ChangeType eventType;
    private final ByteString volumeUuidBytes;
    private final String volumeUuid;
    private final long inode;
    private final AuthContext attributes;

    /* Create a metadata change event with attributes for an accessing user or service.
    /* @param eventType
    /*            the event type
    /* @param volumeUuidBytes
    /*            the volume UUID
    /* @param inode
    /*            the inode
    /* @param attributes
    /*            the accessing user's attributes
    */
    public ChangeEvent(ChangeType eventType, ByteString volumeUuidBytes, long inode, AuthContext attributes) {
        this.eventType = eventType;
        this.volumeUuidBytes = volumeUuidBytes;
        // Decoded once here so that each event map and message key reuses the same string; a null
        // volumeUuidBytes fails at construction.
        this.volumeUuid = volumeUuidBytes.toStringUtf8();
        this.inode = inode;
        this.attributes = attributes;
    }

    /**
     * Create a metadata change event without user/group attributes of an accessing
     * user or service.
     *
     * @param eventType
     *            the event type
     * @param volumeUuidBytes
     *            the volume UUID
     * @param inode
     *            the inode
     */
    public ChangeEvent(ChangeType eventType, ByteString volumeUuidBytes, long inode) {
        this.eventType = eventType;
        this.volumeUuidBytes = volumeUuidBytes;
        this.volumeUuid = volumeUuidBytes.toStringUtf8();
        this.inode = inode;
        this.attributes = null;
    }

    @Override
    public Map<String, Object> toEventMap(PoliciesHandle pathResolver, boolean setPath, boolean setUser,
            boolean setGroups) {
        Map<String, Object> eventMap = Maps.newHashMap();
        eventMap.put(KafkaChangeStream.EVENT_KEY, eventType.name());
        eventMap.put(KafkaChangeStream.VOLUME_UUID_KEY, volumeUuid);
        eventMap.put(KafkaChangeStream.INODE_KEY, inode);
        if (setPath) {
            // A null path is left out of the map, so consumers have to handle events that carry no
            // path key.
            ByteString path = pathResolver.resolvePath(volumeUuidBytes, inode);
            if (path != null) {
                eventMap.put(KafkaChangeStream.PATH_KEY, path.toStringUtf8());
            }
        }
        // User and group fields exist only when the event was built with attributes; the setUser
        // and setGroups flags are ignored otherwise.
        if (attributes != null) {
            if (setUser) {
                eventMap.put(KafkaChangeStream.USER_KEY, attributes.getUsername().toStringUtf8());
            }
            if (setGroups) {
                // The groups are sent as a single comma-separated string, and an empty group list
                // gives an empty string.
                StringJoiner groupsJoiner = new StringJoiner(",");
                for (ByteString g : attributes.getGroups()) {
                    groupsJoiner.add(g.toStringUtf8());
                }
                eventMap.put(KafkaChangeStream.GROUPS_KEY, groupsJoiner.toString());
            }
        }
        return eventMap;
    }

    @Override
    public String getEventName() {
        return eventType.name();
    }

    @Override
    public String getVolumeUuid() {
        return volumeUuid;
    }
}
