/*
 * Stores tenant configurations in a table keyed by tenant id and enforces the rules around them.
 * Ids must match ID_PATTERN and be unique. Names must match NAME_PATTERN, must not equal any
 * existing id and must not be held by another tenant, and an empty name is replaced by a default
 * derived from the id. Insert, update and delete write the table, record an audit event and
 * register a commit listener in the caller's transaction, and these listeners pass the tenant id
 * to every TenantChangeListener added via addListener. Deletion is refused while the volume
 * database still lists volumes for the tenant. The two create methods open and commit their own
 * transaction; the other writers leave the commit to the caller.
 */
package com.peldavik.registry.database.accounting;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.Permission;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.net.Subnet;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.TENANTDATAMODEL.TenantDomainConfiguration;
import com.peldavik.proto.TENANTDATAMODEL.TenantDomainConfiguration.VolumeAccess;
import com.peldavik.proto.TENANTDATAMODEL.TenantDomainConfigurationOrBuilder;
import com.peldavik.registry.certificate.AuditLogService;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table2;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.util.AclPrinter;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Keeps track of tenants and related configured privileges.
 * The tenant id is opaque and unrelated to the tenant name.
 * Having said this we treat names and ids equal such that ids and names are unique.
 */
public class TenantConfigManager {

    /**
     * Prefix of the name given to a tenant stored with an empty name; for id t1 the name becomes
     * "Unnamed tenant t1".
     */
    public static final String DEFAULT_TENANT_NAME = "Unnamed tenant";

    private static final String TENANT_TYPE = "TENANT";

    /**
     * Characters a name may not contain, spliced into a regex character class: #, comma, @, colon,
     * = and slash, plus the regex escapes for tab, carriage return, newline, vertical whitespace
     * and form feed. The doubled backslashes reach the regex as escapes.
     */
    private static final String NAME_EXCLUDED_CHARS = "#\\,@:=/\\t\\r\\n\\v\\f";
    /**
     * Negated class with +, and matches() tests the whole string, so "Team A" passes while "a/b"
     * and the empty string fail.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[^" + NAME_EXCLUDED_CHARS + "]+");
    /**
     * Ids need at least one character and no whitespace or slash, so "tenant-1" passes and "tenant
     * 1" fails.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[^\\s\\t\\r\\n\\v\\f/]+");

    private final Table2<TenantDomainConfiguration> store;
    private final VolumeDatabase volumeIndex;
    private final AuditLogService auditLog;
    /**
     * Package-visible so the commit listeners can walk it when a transaction commits, calling
     * listeners in registration order.
     */
    final List<TenantChangeListener> listeners;

    public TenantConfigManager(final Table2<TenantDomainConfiguration> store, final VolumeDatabase volumeIndex,
            final AuditLogService auditLog) {
        this.store = store;
        this.volumeIndex = volumeIndex;
        this.auditLog = auditLog;
        this.listeners = new ArrayList();
    }

    public void addListener(final TenantChangeListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Adds a tenant with the given id and commits it in its own transaction.
     */
    public synchronized String createTenant(final String tenantId, final String name,
            final Collection<String> restrictToNetwork, final Collection<VolumeAccess> volumeAccess) {
        // A non-empty name is checked here and again inside insertTenant, in the same transaction.
        final TenantDomainConfiguration.Builder builder = TenantDomainConfiguration.newBuilder()
                .setName(name).addAllRestrictToNetwork(restrictToNetwork)
                .addAllVolumeAccess(volumeAccess);
        builder.setTenantId(tenantId);
        // The transaction is opened with try-with-resources, and commit is reached only if every
        // check and the insert succeed. An exception skips the commit and closes the transaction.
        try (final DatabaseTransaction transaction = beginTransaction()) {
            // An empty name skips this early check; insertTenant then assigns the default name and
            // validates that name instead.
            if (!builder.getNameBytes().isEmpty()) {
                validateName(builder, transaction);
            }
            // No actor id is available here, so the audit event is recorded with an empty actor.
            final String createdId = insertTenant(ByteString.EMPTY, builder.getTenantId(), builder.build(),
                    transaction);
            transaction.commit();
            return createdId;
        }
    }

    public String createTenantWithGeneratedId(final ByteString actorId, final boolean generateId, final String name,
            final Collection<String> restrictToNetwork, final Collection<VolumeAccess> volumeAccess) {
        final TenantDomainConfiguration.Builder builder = TenantDomainConfiguration.newBuilder()
                .setName(name).addAllRestrictToNetwork(restrictToNetwork)
                .addAllVolumeAccess(volumeAccess);
        try (final DatabaseTransaction transaction = beginTransaction()) {
            // The id is generated inside the same transaction, so generateTenantId checks
            // uniqueness through existsIn with that transaction.
            builder.setTenantId(generateTenantId(transaction));
            if (!builder.getNameBytes().isEmpty()) {
                validateName(builder, transaction);
            }
            final String createdId = insertTenant(actorId, builder.getTenantId(), builder.build(),
                    transaction);
            transaction.commit();
            return createdId;
        }
    }

    /**
     * Draws random UUIDs until one is not yet a key in the store, as checked through the given
     * transaction. The loop normally ends after a single draw.
     */
    public String generateTenantId(final DatabaseTransaction transaction) {
        String id = null;
        do {
            // Technically, there must be a really tiny chance that the generated id already exists.
            id = UUID.randomUUID().toString();
        } while (this.store.existsIn(id, transaction));
        return id;
    }

    /**
     * @param tenantId is not null.
     */
    public static boolean isValidTenantId(final String tenantId) {
        // matches() requires the whole id to fit ID_PATTERN, and a null id throws
        // NullPointerException from the matcher.
        return ID_PATTERN.matcher(tenantId).matches();
    }

    public static boolean isValidTenantName(final String name) {
        // As with ids, the whole name must fit NAME_PATTERN, so an empty name is invalid.
        return NAME_PATTERN.matcher(name).matches();
    }

    public String insertTenant(final ByteString actorId, final String tenantId,
            final TenantDomainConfiguration configuration, final DatabaseTransaction transaction) {
        // The key and the configuration's own id must agree: key t1 with a configuration carrying
        // id t2 is rejected.
        ErrorResponses.checkArgument(configuration.getTenantId().equals(tenantId),
                "Ambiguous configuration key and tenant configuration id");
        ErrorResponses.checkArgument(
                isValidTenantId(tenantId), "Invalid tenant id '%s', must match '%s'", tenantId, ID_PATTERN);
        ErrorResponses.checkArgument(
                !tenantId.contains("/"),
                "Malformed tenant id: " + tenantId);

        // name is optional, id must be unique, duplicated check happens afterwards ...
        ErrorResponses.checkArgument(
                !this.store.existsIn(tenantId, transaction),
                "Tenant %s already exists", tenantId);

        // Rejects the insert if any network restriction, at tenant level or on a volume access
        // entry, fails to parse as a subnet.
        validateNetworks(configuration);

        TenantDomainConfiguration checked;
        // The empty name is replaced before validation, so the generated "Unnamed tenant <id>"
        // still goes through the pattern and uniqueness checks and fails if another tenant already
        // holds that name.
        if (configuration.getNameBytes().isEmpty()) {
            checked = configuration.toBuilder().setName(defaultTenantName(tenantId)).build();
        } else {
            checked = configuration;
        }
        validateName(checked, transaction);

        // The table write, the audit event and the commit listener all go into the caller's
        // transaction. Nothing is committed here, and notification waits for the caller's commit.
        this.store.putIn(tenantId, checked, transaction);
        this.auditLog.recordEventAsWithCallback(actorId, "Created tenant '" + tenantId + "'.",
                DIRDATAMODEL.AuditEvent.SubjectType.CONFIGURATION, "TENANT",
                ByteString.copyFromUtf8(AclPrinter.format(checked)),
                transaction);
        transaction.addCommitListener(new TenantCreatedCommitListener(this, tenantId));
        return tenantId;
    }

    public String updateTenant(final ByteString actorId, final String tenantId,
            final TenantDomainConfiguration oldConfiguration,
            final TenantDomainConfiguration newConfiguration,
            final DatabaseTransaction transaction) {
        // Subnets are validated on every update, whatever fields changed.
        validateNetworks(newConfiguration);

        TenantDomainConfiguration checked;
        // Name checks run only when the name bytes differ. This way a tenant that keeps its name
        // is not checked for duplicates against its own stored record, which still carries that
        // name.
        if (nameChanged(oldConfiguration, newConfiguration)) {
            // Clearing the name during an update gives the tenant the default "Unnamed tenant
            // <id>" name.
            if (newConfiguration.getNameBytes().isEmpty()) {
                checked = newConfiguration.toBuilder().setName(defaultTenantName(tenantId)).build();
            } else {
                checked = newConfiguration;
            }
            validateName(checked, transaction);
        } else {
            checked = newConfiguration;
        }

        this.store.putIn(tenantId, checked, transaction);
        this.auditLog.recordEventAsWithCallback(actorId, "Changed tenant configuration '" + tenantId + "'.",
                DIRDATAMODEL.AuditEvent.SubjectType.CONFIGURATION, "TENANT",
                ByteString.copyFromUtf8(AclPrinter.format(checked)),
                transaction);
        // Update registers its own listener type, and as with creation, listeners are called only
        // after the caller commits.
        transaction.addCommitListener(new TenantChangedCommitListener(this, tenantId));
        return tenantId;
    }

    /**
     * Determines which permissions the user must have in order to be allowed to apply the update.
     * Permissions are determined based on what fields are different in the new configuration.
     */
    public static Collection<Permission> getUpdatePermissions(final TenantDomainConfiguration oldConfiguration,
            final TenantDomainConfiguration newConfiguration) {
        // A TreeSet keeps the permissions sorted and unique: if both the access lists and the
        // privileged users change, TENANT_UPDATE_ACCESS appears only once. If nothing changed, the
        // result is an empty set.
        final Set<Permission> permissions = new TreeSet();

        if (nameChanged(oldConfiguration, newConfiguration)) {
            permissions.add(Permission.TENANT_UPDATE_NAME);
        }
        // if any of network restrictions or volume access conditions changed, in any way, require access permissions
        if (accessChanged(oldConfiguration, newConfiguration)) {
            permissions.add(Permission.TENANT_UPDATE_ACCESS);
        }

        if (privilegesChanged(oldConfiguration, newConfiguration)) {
            permissions.add(Permission.TENANT_UPDATE_ACCESS);
        }

        return permissions;
    }

    private static boolean nameChanged(final TenantDomainConfiguration oldConfiguration,
            final TenantDomainConfiguration newConfiguration) {
        // Compares raw name bytes, so any byte difference, including a change of case, counts as a
        // change.
        return !oldConfiguration.getNameBytes().equals(newConfiguration.getNameBytes());
    }

    private static boolean accessChanged(final TenantDomainConfiguration oldConfiguration,
            final TenantDomainConfiguration newConfiguration) {
        // List equality is order-sensitive, so merely reordering the same entries counts as an
        // access change.
        return !oldConfiguration.getVolumeAccessList().equals(newConfiguration.getVolumeAccessList())
          || !oldConfiguration.getRestrictToNetworkList().equals(newConfiguration.getRestrictToNetworkList());
    }

    private static boolean privilegesChanged(final TenantDomainConfiguration oldConfiguration,
            final TenantDomainConfiguration newConfiguration) {
        return !oldConfiguration.getPrivilegedUserList().equals(newConfiguration.getPrivilegedUserList())
                || !oldConfiguration.getPrivilegedGroup().equals(newConfiguration.getPrivilegedGroup());
    }

    public void deleteTenant(final ByteString actorId, final String tenantId,
            final DatabaseTransaction transaction) {
        // Deleting an unknown id returns quietly with no audit event or notification, so repeating
        // a delete does nothing.
        if (getTenantConfiguration(tenantId, transaction) == null) {
            return;
        }
        // Fails while the volume database still lists any volume for this tenant, and in that case
        // the tenant row is left in place.
        ErrorResponses.checkArgument(
                isUnreferenced(tenantId),
                "Tenant configuration is still referenced by volumes, delete volumes in tenant first");
        this.store.deleteIn(tenantId, transaction);
        this.auditLog.recordEventAsWithCallback(actorId, "Deleted tenant configuration '" + tenantId + "'.",
                DIRDATAMODEL.AuditEvent.SubjectType.CONFIGURATION, "TENANT", null, transaction);
        transaction.addCommitListener(new TenantDeletedCommitListener(this, tenantId));
    }

    /**
     * Retrieves the tenant configurations that match the given ids.
     * If a null or empty collection is supplied then all tenants will match.
     */
    public List<TenantDomainConfiguration> getTenants(final Collection<String> tenantIds)
            throws ErrorResponseException {
        if (tenantIds == null || tenantIds.isEmpty()) {
            return this.store.listAll();
        }
        List<TenantDomainConfiguration> configurations = Lists.newArrayList();
        for (final String tenantId : tenantIds) {
            // Each id is read outside any transaction. Unknown ids are skipped, so the result may
            // be shorter than the input; it keeps input order and repeats duplicate ids.
            final TenantDomainConfiguration configuration = this.store.get(tenantId);
            if (configuration == null) {
                continue;
            }
            configurations.add(configuration);
        }
        return configurations;
    }

    /**
     * True if the tenant exists. False otherwise.
     */
    public boolean hasTenant(final String tenantId) {
        return this.store.exists(tenantId);
    }

    public boolean tenantIdExists(final String tenantId, DatabaseTransaction transaction) {
        return this.store.existsIn(tenantId, transaction);
    }

    /**
     * Tenant configuration for the given tenant. Or null if there is no tenant with the given id.
     */
    public TenantDomainConfiguration getTenantConfiguration(final String tenantId, final DatabaseTransaction transaction) {
        // Looked up through the given transaction; deleteTenant treats a null result as an absent
        // tenant.
        return this.store.getInBatch(tenantId, transaction);
    }

    /**
     * @return tenant domain configuration for the given id or null if tenant id is not registered.
     */
    public TenantDomainConfiguration getTenant(final String tenantId) throws ErrorResponseException {
        return this.store.get(tenantId);
    }

    public TenantDomainConfiguration findTenantByName(final String name) {
        ErrorResponses.checkArgument(
                !Strings.isNullOrEmpty(name),
                "Tenant name must not be empty.");

        // A one-element array serves as an out-parameter that the visitor fills, and it stays null
        // when no tenant has the name.
        final TenantDomainConfiguration[] findings = new TenantDomainConfiguration[1];
        this.store.forEach(new TenantNameFinder(this, name, findings));
        return findings[0];
    }

    @SneakyThrows
    private void validateNetworks(final TenantDomainConfigurationOrBuilder builder) {
        // Each entry is parsed only so that Subnet.parse can fail on it; the result is dropped.
        // @SneakyThrows lets any checked exception escape without being declared.
        for (final String subnet : builder.getRestrictToNetworkList()) {
            Subnet.parse(subnet);
        }
        for (final VolumeAccess access : builder.getVolumeAccessList()) {
            // Network restrictions on a volume access entry are optional and are checked only when
            // present.
            if (access.hasRestrictToNetwork()) {
                Subnet.parse(access.getRestrictToNetwork());
            }
        }
    }

    @SneakyThrows
    private void validateName(final TenantDomainConfigurationOrBuilder builder, final DatabaseTransaction transaction) {
        // Checks run in this order: name is non-empty, differs from this tenant's id, is not
        // already used as any tenant id, matches NAME_PATTERN, and is not held by another tenant.
        // For example, naming a tenant "t1" while a tenant with id t1 exists fails at the third
        // check.
        final String name = builder.getName();
        ErrorResponses.checkArgument(
                !Strings.isNullOrEmpty(name),
                "Tenant name must not be empty.");
        ErrorResponses.checkArgument(
                !name.equals(builder.getTenantId()),
                "Tenant name and id (" + name + ") must not be the same.");
        // tenant names and ids are unique
        ErrorResponses.checkArgument(
                !this.store.existsIn(name, transaction),
                "Tenant name '" + name + "' already exists as a tenant id.");

        if (!isValidTenantName(name)) {
            throw new ErrorResponseException(
                    ErrorType.INVALID_ARGUMENTS, "Tenant name '%s' must match '%s'", name, NAME_PATTERN);
        }
        // Duplicate names are reported as ENTITY_EXISTS_ALREADY rather than as an invalid
        // argument.
        if (findTenantByName(name) != null) {
            throw new ErrorResponseException(ErrorType.ENTITY_EXISTS_ALREADY, name + " already exists");
        }
    }

    private boolean isUnreferenced(final String tenantId) {
        // A single-element array lets the visitor record a hit, and it stays false if the tenant
        // has no volumes.
        final boolean[] referenced = new boolean[] { false };
        this.volumeIndex.forEachVolumeOfTenant(tenantId, new VolumeReferenceFinder(this, referenced));
        return !referenced[0]; // negated for semantics in caller
    }

    private static String defaultTenantName(final String tenantId) {
        return DEFAULT_TENANT_NAME + " " + tenantId;
    }

    public Collection<TenantDomainConfiguration> getAllTenants() {
        return this.store.listAll();
    }

    public int getTenantCount() {
        return this.store.listAll().size();
    }

    public TenantDomainConfiguration getTenantConfig(final String tenantId) throws ErrorResponseException {
        return getTenant(tenantId);
    }

    public DatabaseTransaction beginTransaction() {
        // Each call opens a fresh batch on the tenant table; both create methods use this and
        // commit the batch themselves.
        return this.store.newBatch();
    }
}
