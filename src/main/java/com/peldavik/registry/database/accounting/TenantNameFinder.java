/*
 * Works as a record visitor over tenant configurations and compares each tenant's name with the
 * given one. The first match goes into slot 0 of the caller's array, which the caller reads once
 * the scan is over.
 */
package com.peldavik.registry.database.accounting;

import com.peldavik.proto.TENANTDATAMODEL.TenantDomainConfiguration;
import com.peldavik.registry.database.RecordVisitor;

/**
 * Finds the tenant with the given name; stops at the first match.
 */
class TenantNameFinder implements RecordVisitor<TenantDomainConfiguration> {

    final TenantConfigManager owner;
    final String name;
    final TenantDomainConfiguration[] findings;

    TenantNameFinder(final TenantConfigManager owner, final String name,
            final TenantDomainConfiguration[] findings) {
        this.owner = owner;
        this.name = name;
        this.findings = findings;
    }

    @Override
    public boolean visit(final String key, final TenantDomainConfiguration tenant) {
        // The comparison is exact and case-sensitive, and a null name makes the first visit throw.
        if (this.name.equals(tenant.getName())) {
            this.findings[0] = tenant;
            return true;
        }
        // Returning false lets the scan go on to the next record.
        return false;
    }
}
