package com.peldavik.healthmanager.tasks;

import com.peldavik.proto.GLOBALCONFIGURATION;

/**
 * Defaults shared by the health manager policies.
 */
class HealthManagerDefaults {
    /** Index of the first failure domain type compared between devices: every type counts. */
    static final int firstDomainTypeIndex = GLOBALCONFIGURATION.FailureDomainType.MACHINE.ordinal();
}
