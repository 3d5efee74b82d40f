/*
 * Hands out device ids from one counter record stored under a fixed key, reading and rewriting
 * that record inside the caller's transaction so that taking an id and advancing the counter
 * happen together.
 */
package com.peldavik.registry.database.accounting;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL.DeviceIdCounter;
import com.peldavik.proto.DIRDATAMODEL.DeviceIdCounter.Builder;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table2;

public class DeviceIdAllocator {

    private static final String NEXT_ID_KEY = "NEXT_DEVICE_ID";

    public static final long FIRST_ID = 1;

    private final Table2 database;

    public DeviceIdAllocator(
            Table2 database) {
        this.database = database;
    }

    public long allocateId(DatabaseTransaction sc) {
    	DIRDATAMODEL.DeviceIdCounter counters = (DIRDATAMODEL.DeviceIdCounter) database.readCurrentIn(NEXT_ID_KEY, sc);

        DIRDATAMODEL.DeviceIdCounter.Builder builder;
        long newId;
        // A missing counter means no id has been handed out yet, so the call returns FIRST_ID and
        // stores 2. Otherwise it returns the stored next id and stores that value plus one; a
        // stored 7 returns 7 and leaves 8.
        if (counters == null) {
            builder = DIRDATAMODEL.DeviceIdCounter.newBuilder();
            newId = FIRST_ID;
        } else {
            builder = counters.toBuilder();
            newId = counters.getNextDeviceId();
        }

        builder.setNextDeviceId(newId + 1);
        database.putIn(NEXT_ID_KEY, builder.build(), sc);

        return newId;
    }
}
