package com.peldavik.common.authorization;

import com.peldavik.proto.USERDATAMODEL;

/**
 * The operations a user may be allowed. A permission belongs to an area (system, hardware or
 * filesystem) and either only reads or changes state. The roles grant by area: super users all,
 * filesystem admins the filesystem area, hardware operators the hardware area, the read-only roles
 * only the reading permissions of their area. A tenant's admins and members get the permissions
 * marked for them, for that tenant only.
 */
public enum Permission {
    /**
     * Each constant gives its area, whether it only reads, and the lowest tenant role granted it.
     * For example, VOLUME_CREATE goes to super users, filesystem admins and tenant admins, but not
     * to read-only roles or tenant members.
     */
    ALERTS_CONFIGURE(Area.HARDWARE, false, TenantRole.NONE),
    ALERTS_GET(Area.HARDWARE, true, TenantRole.NONE),
    ALERTS_SILENCE(Area.HARDWARE, false, TenantRole.NONE),
    AUDIT_LOG_CLEAR(Area.SYSTEM, false, TenantRole.NONE),
    AUDIT_LOG_READ(Area.SYSTEM, true, TenantRole.NONE),
    CA_MANAGE(Area.SYSTEM, false, TenantRole.NONE),
    CERTIFICATE_CREATE(Area.FILESYSTEM, false, TenantRole.ADMIN),
    CERTIFICATE_GET(Area.FILESYSTEM, true, TenantRole.ADMIN),
    CERTIFICATE_UPDATE(Area.FILESYSTEM, false, TenantRole.ADMIN),
    CONFIGURATION_EXPORTS_GET(Area.FILESYSTEM, true, TenantRole.NONE),
    CONFIGURATION_EXPORTS_SET(Area.FILESYSTEM, false, TenantRole.NONE),
    CONFIGURATION_EXTERNALLOCATIONS_GET(Area.FILESYSTEM, true, TenantRole.NONE),
    CONFIGURATION_EXTERNALLOCATIONS_SET(Area.FILESYSTEM, false, TenantRole.NONE),
    COPY_FILES_AS_ROOT(Area.FILESYSTEM, false, TenantRole.NONE),
    COPY_FILES_AS_USER(Area.FILESYSTEM, false, TenantRole.MEMBER),
    CSR_MANAGE(Area.SYSTEM, false, TenantRole.NONE),
    DELETE_FILES_AS_ROOT(Area.FILESYSTEM, false, TenantRole.NONE),
    DELETE_FILES_AS_USER(Area.FILESYSTEM, false, TenantRole.MEMBER),
    DEVICE_LIST(Area.HARDWARE, true, TenantRole.NONE),
    DEVICE_TAGS_GET(Area.HARDWARE, true, TenantRole.NONE),
    DEVICE_UPDATE(Area.HARDWARE, false, TenantRole.NONE),
    DEVICE_UPDATE_LED(Area.HARDWARE, false, TenantRole.NONE),
    FEDERATION_MANAGE(Area.SYSTEM, false, TenantRole.NONE),
    FILE_METADATA_GET(Area.FILESYSTEM, true, TenantRole.NONE),
    FILE_RESOLVE_PATH(Area.FILESYSTEM, true, TenantRole.NONE),
    KEYSTORE_GET(Area.SYSTEM, true, TenantRole.NONE),
    KEYSTORE_GET_STATUS(Area.SYSTEM, true, TenantRole.NONE),
    KEYSTORE_MANAGE(Area.SYSTEM, false, TenantRole.NONE),
    KEYSTORE_UNLOCK_MASTER(Area.SYSTEM, false, TenantRole.NONE),
    MAINTENANCE_OWN_COPY_FILES_TASK_GET(Area.FILESYSTEM, true, TenantRole.MEMBER),
    MAINTENANCE_OWN_COPY_FILES_TASK_MANAGE(Area.FILESYSTEM, false, TenantRole.MEMBER),
    MAINTENANCE_TASK_GET(Area.FILESYSTEM, true, TenantRole.NONE),
    MAINTENANCE_TASK_MANAGE(Area.FILESYSTEM, false, TenantRole.NONE),
    QUERY_METADATA_ALL(Area.FILESYSTEM, true, TenantRole.ADMIN),
    QUERY_METADATA_WITH_POSIX_ACCESS_CONTROL(Area.FILESYSTEM, true, TenantRole.MEMBER),
    REGISTRY_REPLICASET_GET(Area.SYSTEM, true, TenantRole.NONE),
    REGISTRY_REPLICASET_UPDATE(Area.SYSTEM, false, TenantRole.NONE),
    SERVICES_GET(Area.HARDWARE, true, TenantRole.NONE),
    TENANT_UPDATE_ACCESS(Area.FILESYSTEM, false, TenantRole.NONE),
    TENANT_UPDATE_NAME(Area.FILESYSTEM, false, TenantRole.NONE),
    VOLUMES_CHECK_REPLICAS(Area.FILESYSTEM, false, TenantRole.NONE),
    VOLUMES_RESET_TOMBSTONES(Area.FILESYSTEM, false, TenantRole.NONE),
    VOLUME_CHANGE_TENANT(Area.FILESYSTEM, false, TenantRole.NONE),
    VOLUME_CREATE(Area.FILESYSTEM, false, TenantRole.ADMIN),
    VOLUME_DELETE(Area.FILESYSTEM, false, TenantRole.ADMIN),
    VOLUME_ERASE(Area.FILESYSTEM, false, TenantRole.ADMIN),
    VOLUME_ERASE_CANCEL(Area.FILESYSTEM, false, TenantRole.ADMIN),
    VOLUME_LIST(Area.FILESYSTEM, true, TenantRole.MEMBER),
    VOLUME_MIRROR_CREATE(Area.FILESYSTEM, false, TenantRole.NONE),
    VOLUME_MIRROR_DISCONNECT(Area.FILESYSTEM, false, TenantRole.ADMIN),
    VOLUME_MIRROR_LIST(Area.FILESYSTEM, true, TenantRole.ADMIN),
    VOLUME_MIRROR_SET_SOURCE(Area.FILESYSTEM, false, TenantRole.NONE),
    VOLUME_MODE_GET(Area.FILESYSTEM, true, TenantRole.NONE),
    VOLUME_MODE_SET(Area.FILESYSTEM, false, TenantRole.NONE),
    VOLUME_REPLICA_SET_GET(Area.FILESYSTEM, true, TenantRole.NONE),
    VOLUME_REPLICA_SET_MANAGE(Area.FILESYSTEM, false, TenantRole.NONE),
    VOLUME_SNAPSHOT_CREATE(Area.FILESYSTEM, false, TenantRole.ADMIN),
    VOLUME_SNAPSHOT_LIST(Area.FILESYSTEM, true, TenantRole.MEMBER),
    VOLUME_SNAPSHOT_MANAGE(Area.FILESYSTEM, false, TenantRole.ADMIN);

    /**
     * This decides which role grants the permission cluster-wide. Hardware has no read-only role,
     * so its reading permissions reach only super users, the super user read-only role and
     * hardware operators.
     */
    enum Area { SYSTEM, HARDWARE, FILESYSTEM }

    /** The lowest role in a tenant that is granted the permission for that tenant. */
    enum TenantRole { NONE, MEMBER, ADMIN }

    private final Area area;
    private final boolean readOnly;
    private final TenantRole tenantRole;

    Permission(Area area, boolean readOnly, TenantRole tenantRole) {
        this.area = area;
        this.readOnly = readOnly;
        this.tenantRole = tenantRole;
    }

    /** Whether the role grants this permission cluster-wide. */
    public boolean isGrantedTo(USERDATAMODEL.UserRole role) {
        // Any role without a case, including one added later, is granted nothing cluster-wide. For
        // example, VOLUME_LIST (filesystem, read) goes to SUPER_USER, SUPER_USER_READONLY,
        // FILESYSTEM_ADMIN and FILESYSTEM_ADMIN_READONLY, but not to HARDWARE_OPERATOR.
        switch (role) {
            case SUPER_USER:
                return true;
            case SUPER_USER_READONLY:
                return readOnly;
            case FILESYSTEM_ADMIN:
                return area == Area.FILESYSTEM;
            case FILESYSTEM_ADMIN_READONLY:
                return area == Area.FILESYSTEM && readOnly;
            case HARDWARE_OPERATOR:
                return area == Area.HARDWARE;
            default:
                return false;
        }
    }

    /** Whether a tenant's admins have this permission for their tenant. */
    public boolean isGrantedToTenantAdmin() {
        // Both MEMBER and ADMIN count, so tenant admins hold every permission their members hold.
        return tenantRole != TenantRole.NONE;
    }

    /** Whether a tenant's members have this permission for their tenant. */
    public boolean isGrantedToTenantMember() {
        // Only MEMBER counts, so permissions marked ADMIN, e.g. VOLUME_SNAPSHOT_CREATE, stay with
        // the tenant's admins.
        return tenantRole == TenantRole.MEMBER;
    }
}
