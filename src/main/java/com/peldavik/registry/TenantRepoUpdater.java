/*
 * Keeps a CachedAccessAuthorizer filled with tenants from the registry database and answers access
 * checks from it. initialize stores the tenant source and registers for database events. After
 * that, becoming primary loads all tenants into the authorizer, losing primary resets it, and
 * updateTenant refreshes single entries in between. isAccessAllowed denies only when the effective
 * access level is ACCESS_DENIED.
 */
package com.peldavik.registry;

import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.TENANT;
import com.peldavik.proto.TENANTDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.AccessLevel;
import com.peldavik.common.authorization.AccessVerifier;
import com.peldavik.common.authorization.CachedAccessAuthorizer;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.TENANT.Tenant;
import com.peldavik.proto.TENANTDATAMODEL.TenantDomainConfiguration;
import com.peldavik.registry.certificate.S3Response;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.accounting.TenantConfigManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Keeps the tenant repository in sync with the registry database and checks access against it.
public class TenantRepoUpdater implements AccessVerifier, DatabaseListener {
    private final CachedAccessAuthorizer accessChecker;
    /**
     * Null until initialize runs, so updateTenant or a change to primary before that throws
     * NullPointerException.
     */
    private TenantConfigManager tenantDatabase;

    public TenantRepoUpdater() {
        this.accessChecker = new CachedAccessAuthorizer();
    }

    public void initialize(
            TenantConfigManager tenantDatabase,
            ReplicaStatus replicaStatus) {
        this.tenantDatabase = tenantDatabase;
        // The listener is added only after the field is set, so callbacks find a tenant source.
        replicaStatus.addListener(this);
    }

    @Override
    public void onPrimaryChanged(boolean isPrimary, DIRTYPES.DatabaseSequenceNumber sequenceNumber) {
        if (isPrimary) {
            try {
                // The converted list is handed to the authorizer in one initialize call; on an
                // error that call is skipped and only a log line is written.
                List<TENANTDATAMODEL.TenantDomainConfiguration> tenantConfigs = tenantDatabase.getTenants(null);
                List<TENANT.Tenant> tenants = new ArrayList<>();
                for (TENANTDATAMODEL.TenantDomainConfiguration tenantConfig : tenantConfigs) {
                    tenants.add(S3Response.toTenant(tenantConfig));
                }
                accessChecker.initialize(tenants);
            } catch (ErrorResponseException e) {
                Logging.logMessage(
                        4,
                        this,
                        "Could not reeinitialize tenant repo after failover: %s",
                        e);
            }
        } else {
            // Resets the authorizer once this node is no longer primary.
            accessChecker.reset();
        }
    }

    public void updateTenant(String tenantName) {
        try {
            TENANTDATAMODEL.TenantDomainConfiguration tenantConfig =
                    tenantDatabase.getTenant(tenantName);
            if (tenantConfig == null) {
                // An unknown tenant name leaves the authorizer untouched.
                return;
            }
            TENANT.Tenant tenant = S3Response.toTenant(tenantConfig);
            // The single tenant is wrapped in a list because update takes a list.
            accessChecker.update(Collections.singletonList(tenant));
        } catch (ErrorResponseException e) {
            Logging.logMessage(
                    4,
                    this,
                    "Could not update tenant repo: %s",
                    e);
        }
    }

    @Override
    public boolean isAccessAllowed(
            InetAddress address,
            ByteString principal,
            ByteString path) {
        // Any effective level other than ACCESS_DENIED counts as allowed.
        return AccessLevel.getEffectiveAccess(accessChecker.checkAccess(
                address,
                principal,
                path)) != AccessLevel.ACCESS_DENIED;
    }
}
