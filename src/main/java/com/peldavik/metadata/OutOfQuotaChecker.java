package com.peldavik.metadata;

import com.peldavik.proto.QUOTADATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.proto.QUOTADATAMODEL.Resource.Unit;

import java.util.Collection;

/**
 * Decides whether consuming entities are over quota for the given resource units. In
 * OutOfQuotaEnforcer, true means at least one requested unit is recorded as over used for at least
 * one matching entity.
 */
public interface OutOfQuotaChecker {
    /**
     * Checks if a user over used the given resources.
     *
     * @param resourceUnits the resource units which should be checked
     */
    boolean checkUser(Collection resourceUnits, ByteString uid, ByteString domain);

    /**
     * Checks if a group over used the given resources.
     *
     * @param resourceUnits the resource units which should be checked
     */
    boolean checkGroup(Collection resourceUnits, ByteString gid, ByteString domain);

    /**
     * Checks if an individual resource was over used.
     *
     * @param resourceUnit the resource unit which should be checked
     */
    boolean checkUnit(QUOTADATAMODEL.Resource.Unit resourceUnit, ByteString uid, ByteString gid,
            ByteString domain, ByteString volumeUuid);

    /**
     * Checks if the given resources are over used for a volume.
     *
     * @param resourceUnits the resource units which should be checked
     * @param deviceTypes the device types whose resource units should be checked.
     */
    boolean checkVolume(Collection resourceUnits, ByteString uid, ByteString gid,
            ByteString domain, ByteString volumeId, Collection deviceTypes);

    /**
     * In OutOfQuotaEnforcer this is true when the system is over quota on an external-storage
     * unit, or this storage is over quota on file count or logical space.
     */
    boolean checkExternalStorage(ByteString externalStorageId);
}
