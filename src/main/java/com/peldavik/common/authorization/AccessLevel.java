package com.peldavik.common.authorization;

/**
 * The access a client address has to a volume, with the rule it came from. getEffectiveAccess
 * reduces it to ACCESS_DENIED, READ_ONLY or READ_WRITE.
 */
public enum AccessLevel {
    ACCESS_DENIED,
    ACCESS_DENIED_UNKNOWN_TENANT,
    READ_ONLY,
    READ_WRITE,
    READ_ONLY_FROM_VOLUME,
    READ_WRITE_FROM_VOLUME,
    READ_WRITE_FROM_TENANT;

    public static AccessLevel getEffectiveAccess(AccessLevel level) {
        switch (level) {
            case READ_ONLY:
            case READ_ONLY_FROM_VOLUME:
                return READ_ONLY;
            case READ_WRITE:
            case READ_WRITE_FROM_VOLUME:
            case READ_WRITE_FROM_TENANT:
                return READ_WRITE;
            // ACCESS_DENIED_UNKNOWN_TENANT ends here as well, as would any constant added without
            // a case. A null level throws NullPointerException at the switch.
            default:
                return ACCESS_DENIED;
        }
    }
}
