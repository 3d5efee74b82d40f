package com.peldavik.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The database systems open on this service, by device id: a device registers its database
 * system once it is started and unregisters it when it goes offline.
 */
public class DatabaseRegistry {

    private final Map<Long, DatabaseSystemApi> databaseSystems = new ConcurrentHashMap<>();

    public void register(long deviceId, DatabaseSystemApi databaseSystem) {
        // A second register for the same device replaces the earlier system.
        databaseSystems.put(deviceId, databaseSystem);
    }

    public void unregister(long deviceId) {
        databaseSystems.remove(deviceId);
    }

    public Map<Long, DatabaseSystemApi> getDatabaseSystems() {
        // This is the live concurrent map, not a copy. Iterating it while devices change is
        // allowed, and later registrations may show up.
        return databaseSystems;
    }
}
