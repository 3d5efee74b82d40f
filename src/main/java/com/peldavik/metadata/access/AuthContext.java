/*
 * Holds who made a request: username, groups, allowed tenants, client address, privilege flag and
 * origin. The public constructor rejects a missing username or an empty group list, while the
 * private one builds a privileged service context with fixed placeholder names, no tenant
 * restriction and TRUSTED_SERVICE origin. fromCredentials turns RPC credentials into a context
 * restricted to the single requested tenant, asking the volume access controller whether the user
 * is privileged there. All fields are final, and allowsTenant treats a null or empty tenant
 * collection as allowing every tenant.
 */
package com.peldavik.metadata.access;

import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.util.ByteStrings;
import lombok.SneakyThrows;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** User, groups, tenants and origin of a request.
 */
public class AuthContext {
    /**
     * isService compares against this name, so it only counts as a service context together with
     * the privileged flag.
     */
    static final ByteString SERVICE_USER = ByteString.copyFromUtf8("nullAuthNoUser");
    static final List SERVICE_GROUPS = Collections.unmodifiableList(ByteStrings.toByteStringList("nullAuthNoGroup"));

    private final ByteString username;
    private final List<ByteString> groups;

    /**
     * <b>null</b> or empty if all tenants are allowed.
     */
    private final Collection<ByteString> tenants;
    private final InetAddress clientAddress;
    private final boolean privileged;
    private final AccessOrigin source;

    /**
     * Lombok's SneakyThrows lets the checked ErrorResponseException escape without a throws
     * clause.
     */
    @SneakyThrows
    public AuthContext(ByteString username, List<ByteString> groups, Collection<ByteString> tenants, InetAddress clientAddress, boolean isPrivileged, AccessOrigin source) {
        if (ByteStrings.isNullOrEmpty(username)) {
            throw new ErrorResponseException(
                    ErrorResponses.invalidArguments("Request must contain a non-empty username."));
        }
        if (groups == null || groups.isEmpty()) {
            throw new ErrorResponseException(
                    ErrorResponses.invalidArguments("Request must contain at least one group."));
        }
        this.username = username;
        this.groups = groups;
        this.tenants = tenants;
        this.clientAddress = clientAddress;
        privileged = isPrivileged;
        this.source = source;
        // Invariant, checked only with assertions enabled: a context without a tenant restriction
        // must be privileged, because allowsTenant would otherwise grant every tenant.
        assert hasTenants() || isPrivileged : toString();
    }

    public static AuthContext forService(InetAddress clientAddress) {
        return new AuthContext(clientAddress);
    }

    /**
     * Skips the argument checks; tenants stays null, which means all tenants.
     */
    private AuthContext(InetAddress clientAddress) {
        this.username = SERVICE_USER;
        this.groups = SERVICE_GROUPS;
        this.tenants = null;
        this.clientAddress = clientAddress;
        this.privileged = true;
        this.source = AccessOrigin.TRUSTED_SERVICE;
    }

    public static AuthContext fromCredentials(
            final VolumeAccessController volumeAccessController,
            final RPC.UserCredentials credentials, final ByteString tenant,
            final Set allowedNames) {
        // Null credentials yield the service context, which is privileged and not limited to a
        // tenant.
        if (credentials == null) {
            return forService(InetAddress.getLoopbackAddress());
        }
        // The tenant list always holds exactly the given tenant, and Guava's ImmutableList.of
        // throws on a null element. Privilege comes from isTenantAllowed, and the constructor then
        // rejects credentials that carry no groups.
        return new AuthContext(
                credentials.getUsernameBytes(),
                credentials.getGroupsList().asByteStringList(),
                ImmutableList.of(tenant),
                InetAddress.getLoopbackAddress(),
                volumeAccessController
                        .isTenantAllowed(
                                tenant, credentials.getUsernameBytes(),
                                credentials.getGroupsCount() == 0
                                        ? Collections.emptyList()
                                        : credentials.getGroupsList()
                                        .asByteStringList(), allowedNames),
                AccessOrigin.API);
    }

    /**
     * @return the username of the request
     */
    public ByteString getUsername() {
        return username;
    }

    /**
     * @return group names of the current user, at least one
     */
    public List<ByteString> getGroups() {
        return groups;
    }

    /**
     *
     * @return first configured group
     */
    public ByteString getPrimaryGroup() {
        // The constructor guarantees at least one group for API contexts, and the service context
        // has one fixed group, so index 0 exists.
        return groups.get(0);
    }

    /**
     *
     * @return true if system user privileges are active
     */
    public boolean isPrivileged() {
        return privileged;
    }

    /**
     *
     * @return true for the privileged service context
     */
    public boolean isService() {
        // A privileged API user named differently, e.g. "alice", is privileged but not a service.
        return privileged && username.equals(SERVICE_USER); 
    }

    /**
     *
     * @return allowed tenants or <b>null</b>
     */
    public Collection<ByteString> getTenants() {
        return tenants;
    }

    /**
     *
     * @return true if the request is valid within the particular tenant
     */
    public boolean allowsTenant(ByteString tenant) {
        // Example: with tenants [t1], t1 is allowed and t2 is not; with null or an empty list,
        // both are allowed.
        return tenants == null || tenants.isEmpty() || tenants.contains(tenant);
    }

    /**
     * @return the address of the client
     */
    public InetAddress getClientAddress() {
        // Only enforced with assertions enabled; forService passes on whatever address it
        // receives.
        assert clientAddress != null;
        return clientAddress;
    }

    /**
     *
     * @return where the request originated from
     */
    public AccessOrigin getSource() {
        return source;
    }

    @Override
    public String toString() {
        String description = "user=" + username.toStringUtf8() + "(groups=";
        for (ByteString group : groups) {
            description += group.toStringUtf8() + ",";
        }

        // A null or empty tenant collection is printed as "<all tenants>", which is how
        // allowsTenant treats it.
        if (hasTenants()) {
            description += "tenants=";
            for (ByteString tenant : tenants) {
                description += tenant.toStringUtf8() + ",";
            }
        } else {
            description += "<all tenants>,";
        }

        description += "privileged=" + isPrivileged();
        description += ",source=" + source.toString();
        if (clientAddress != null) {
            description += ",client-address=" + clientAddress;
        }
        description += ")";
        return description;
    }

    private boolean hasTenants() {
        return tenants != null && !tenants.isEmpty();
    }
}
