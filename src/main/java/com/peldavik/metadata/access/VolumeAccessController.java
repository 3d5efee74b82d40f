/*
 * Decides the user, groups and tenants a caller may act with on a tenant's volume, and whether it
 * gets write access, returning an AuthContext or throwing ErrorResponseException. authorize tries
 * its paths in a fixed order: a service without a delegated identity, the mirror-volume check,
 * access keys from the CredentialStore, X.509 certificate restrictions from the RestrictionStore,
 * a trusted service without a delegated IP, and finally IP-based rules from VolumeDirectory. Every
 * granting path after the first ends in buildFileSystemAccess. That method grants write only for
 * the requested tenant, and only when the user or a privileged group has tenant access. Fields are
 * assigned only in the constructor, and no request state is kept between calls.
 */
package com.peldavik.metadata.access;

import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_ENOENT;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_EPERM;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_EROFS;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.authorization.X509Credentials;
import com.peldavik.common.authorization.AccessLevel;
import com.peldavik.common.authorization.Principals;
import com.peldavik.common.authorization.CredentialStore;
import com.peldavik.common.authorization.DelegationAuthorizer;
import com.peldavik.common.authorization.IpResolver;
import com.peldavik.common.authorization.RestrictionStore;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RpcContext;
import com.peldavik.util.ByteStrings;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Component to handle authentication and authorization.
 */
public class VolumeAccessController {
    /**
     * One shared instance, thrown when IP-based rules give READ_ONLY to a request with allowWrite
     * false.
     */
    private static final ErrorResponseException readOnlyVolumeError =
            new ErrorResponseException(POSIX_ERROR_EROFS, "Read-write access requested on read-only-accessible volume");

    private final VolumeDirectory volumeDirectory;
    private final RestrictionStore restrictionStore;
    /**
     * Read twice on the access-key path: once to validate the key and once to fetch the
     * credentials stored for it.
     */
    private volatile CredentialStore credentials;
    /**
     * Created here, not injected. Given the connection address and the delegation credentials, it
     * yields the address checked against volume rules, or throws AccessDeniedException.
     */
    private final IpResolver ipResolver;

    public VolumeAccessController(final VolumeDirectory volumeDirectory, RestrictionStore restrictionStore, CredentialStore credentials) {
        this.ipResolver = new IpResolver();
        this.volumeDirectory = volumeDirectory;
        this.restrictionStore = restrictionStore;
        this.credentials = credentials;
    }

    /**
     * @param identity           - authenticated identity provided e.g. by mutual TLS
     * @param context            - contains contextual user credentials
     * @param tenantDomain       - domain string of the tenant that is accessed
     * @param volume             - volume name that shall be resolved; MUST belong to the above tenant
     * @param allowWrite         - true for a request that only reads metadata; false (a write) is refused
     *                             on read-only and mirrored volumes
     * @param volumeWriteForbidden - true if only read access is allowed for the volume (mirror volume)
     * @return authentication context
     */
    public AuthContext authorize(ClientIdentity identity, RpcContext context, ByteString tenantDomain, ByteString volume, boolean allowWrite, boolean volumeWriteForbidden, Set allowedPrincipals)
            throws ErrorResponseException {
        // Checked only when assertions are enabled: tenant and volume must be non-empty, and the
        // identity must already be authenticated.
        assert !ByteStrings.isNullOrEmpty(tenantDomain);
        assert !ByteStrings.isNullOrEmpty(volume);
        assert identity.getServiceType() != ClientIdentity.ServiceType.NOT_YET_AUTHENTICATED;

        boolean trustedService = identity.isService();
        boolean containsDelegationCredentials = context.getDelegationCredentials() != null;
        // Short-circuits on containsDelegationCredentials, so the access key id is read only when
        // delegation credentials exist.
        boolean containsAccessKeys = containsDelegationCredentials && !context.getDelegationCredentials().getAccessKeyId().isEmpty();

        if (trustedService && !containsAccessKeys) {
            // A service with no delegation credentials, an empty user name or the privileged user
            // gets a service context for the connection address without any store being consulted.
            // A service delegating any other user falls through and is checked like a delegated
            // request.
            if ((context.getDelegationCredentials() == null)
                    || ByteStrings.isNullOrEmpty(context.getDelegationCredentials().getUsernameBytes())
                    || context.getDelegationCredentials().getUsernameBytes().equals(Principals.PRIVILEGED_USER.getUsernameBytes())) {
                // no magical delegation credentials - this is a genuine service
                return AuthContext.forService(identity.getClientAddress().getAddress());
            }
        }

        // We need write access but the volume(!) is configured to be read-only. No way around this.
        if (!allowWrite && volumeWriteForbidden) {
            // Runs before any credential check, so a caller without delegation credentials also
            // gets EROFS here rather than EPERM.
            throw new ErrorResponseException(POSIX_ERROR_EROFS, "Write access denied on mirrored volume %s.", volume.toStringUtf8());
        }

        // Services without delegation credentials already returned above, so only non-service
        // callers are refused here.
        if (!containsDelegationCredentials) {
            throw new ErrorResponseException(POSIX_ERROR_EPERM,
                    "Denied file system access to %s from untrusted service %s", volume.toStringUtf8(), identity);
        }

        // If a key id is present but hasValidAccessKey fails, control falls through to the
        // username and group checks below instead of failing here. On success the user and groups
        // come from the stored credentials, and only the stored tenant is allowed, so write access
        // needs the requested tenant to equal it.
        if (containsAccessKeys && DelegationAuthorizer.hasValidAccessKey(credentials, context)) {
            RPC.UserCredentials delegationCred = context.getDelegationCredentials();
            // This local shadows the field: this.credentials is the store, and credentials is the
            // record stored for the key.
            RPC.UserCredentials credentials = this.credentials.getCredentials(delegationCred.getAccessKeyId());
            assert credentials != null : delegationCred.getAccessKeyId();
            DelegationAuthorizer.verifyAccessKey(delegationCred.getAccessKeyId(), credentials);
            return buildFileSystemAccess(
                    tenantDomain,
                    credentials,
                    ImmutableList.of(credentials.getTenantDomainBytes()),
                    identity.getClientAddress().getAddress(),
                    allowedPrincipals,
                    false,
                    AccessOrigin.ACCESS_KEY);
        }

        RPC.UserCredentials delegationCred = context.getDelegationCredentials();

        // Every delegated path below requires a user name and at least one group.
        if (ByteStrings.isNullOrEmpty(delegationCred.getUsernameBytes())) {
            throw new ErrorResponseException(POSIX_ERROR_EPERM, "Delegation credentials without username " + context.getDelegationCredentials().toString());
        }
        if (delegationCred.getGroupsCount() == 0) {
            throw new ErrorResponseException(POSIX_ERROR_EPERM, "Delegation credentials without groups " + context.getDelegationCredentials().toString());
        }

        // Certificate path, taken only by non-service callers presenting X.509 credentials; it
        // returns or throws and never reaches the IP checks.
        if (!trustedService && identity.getX509Credentials() != null) {
            if (identity.getServiceType() == ClientIdentity.ServiceType.INVALID_CERTIFICATE) {
                // a certificate from CA is OK, but we must require the one that
                // was created by "peldavik-create-service"
                throw new ErrorResponseException(POSIX_ERROR_EPERM, "Access denied for volume " + volume.toStringUtf8() +
                        ", invalid certificate not created by peldavik_create_service");
            }
            assert identity.getX509Credentials().getCertificateFingerprint() != null : identity.toString();
            CERTIFICATE.CertificateSubject certificateRestriction = restrictionStore.lookupSubject(identity.getX509Credentials().getCertificateFingerprint());
            // Host restrictions are checked only when a stored subject lists hosts. An unknown
            // fingerprint gives null, which skips this check and makes
            // applyCertificateRestrictions fall back to the certificate's own volume check.
            if (certificateRestriction != null && certificateRestriction.getRestrictToHostsCount() > 0) {
                X509Credentials.checkCertificateHostRestrictions(identity.getClientAddress().getAddress(), certificateRestriction.getRestrictToHostsList().asByteStringList());
            }
            List allowedTenants = Lists.newArrayList();
            // The copy lets applyCertificateRestrictions narrow the groups without altering the
            // request's credentials.
            RPC.UserCredentials.Builder usercredBuilder = delegationCred.toBuilder();
            boolean readOnlyAccessRestricted =
                    applyCertificateRestrictions(identity.getX509Credentials(), certificateRestriction, usercredBuilder, tenantDomain, volume, allowWrite,
                            allowedTenants);
            // Each normal return of applyCertificateRestrictions adds the requested tenant once,
            // so the list holds just that tenant.
            assert allowedTenants.size() > 0 : identity.toString();
            return buildFileSystemAccess(
                    tenantDomain,
                    usercredBuilder.build(),
                    allowedTenants,
                    identity.getClientAddress().getAddress(),
                    allowedPrincipals,
                    readOnlyAccessRestricted,
                    AccessOrigin.CERTIFICATE);
        }

        final boolean specificIpGiven = context.getDelegationCredentials().hasIpAddress();
        // The allowed tenant is the one named in the delegation credentials, or the requested one
        // when none is named. Write access therefore needs the two to match, or no tenant to be
        // named.
        if (trustedService && !specificIpGiven) {
            // A service without a source IP cannot be checked against IP-based
            // volume restrictions, so it is trusted and limited to one tenant.
            return buildFileSystemAccess(
                    tenantDomain,
                    context.getDelegationCredentials(),
                    ByteStrings.isNullOrEmpty(context.getDelegationCredentials().getTenantDomainBytes())
                            ? Collections.singleton(tenantDomain)
                            : Collections.singleton(context.getDelegationCredentials().getTenantDomainBytes()),
                    identity.getClientAddress().getAddress(),
                    allowedPrincipals,
                    false,
                    AccessOrigin.TRUSTED_SERVICE);
        }

        // From here on, a service delegating an IP is handled like an ordinary client, so the
        // delegated address meets the same IP rules; a non-service may not name an address at all.
        if (!trustedService && specificIpGiven) {
            throw new ErrorResponseException(POSIX_ERROR_EPERM, "RPC access control: only services may delegate IP addresses");
        } else if (trustedService && specificIpGiven) {
            trustedService = false;
        }

        assert !trustedService : identity + " " + context.getDelegationCredentials();

        final InetAddress effectiveSourceIP;
        try {
            // Resolution failures surface as EPERM carrying the resolver's message.
            effectiveSourceIP = ipResolver.resolveEffectiveAddress(identity.getClientAddress().getAddress(),
                    context.getDelegationCredentials());
        } catch (AccessDeniedException exception) {
            throw new ErrorResponseException(POSIX_ERROR_EPERM, "RPC access control: error when determining effective IP address: " + exception.getMessage());
        }

        // Services delegating this user without access keys already returned at the top, so here
        // the user is refused for the remaining callers.
        if (context.getDelegationCredentials().getUsernameBytes().equals(Principals.PRIVILEGED_USER.getUsernameBytes())) {
            throw new ErrorResponseException(POSIX_ERROR_EPERM, "RPC access control: special privileged user is restricted to services");
        }

        // The raw level is kept for locationFor; the effective level drives the read-only and
        // denied checks.
        final AccessLevel accessLevel = volumeDirectory.resolveAccess(
                effectiveSourceIP, tenantDomain, volume);
        final AccessLevel effectiveAccess = AccessLevel.getEffectiveAccess(accessLevel);

        if (!allowWrite && effectiveAccess.equals(AccessLevel.READ_ONLY)) {
            throw readOnlyVolumeError;
        }

        Set accessibleTenants;
        if (!effectiveAccess.equals(AccessLevel.ACCESS_DENIED)) {
            // The requested tenant is accessible; other tenants are not considered.
            accessibleTenants = Collections.singleton(tenantDomain);
        } else {
            // Collect all tenants this IP may access; at least one must exist.
            accessibleTenants = volumeDirectory.allowedVolumes(effectiveSourceIP);
            if (accessibleTenants.isEmpty()) {
                throw new ErrorResponseException(POSIX_ERROR_ENOENT, "RPC access control: client IP not white-listed for either this or any other tenant/volume");
            }
        }

        // When the requested tenant is denied but others are allowed, a context is still built
        // listing those tenants. buildFileSystemAccess then withholds write because the requested
        // tenant is not among them.
        return buildFileSystemAccess(
                tenantDomain,
                context.getDelegationCredentials(),
                accessibleTenants,
                identity.getClientAddress().getAddress(),
                allowedPrincipals,
                false,
                locationFor(accessLevel)
        );
    }

    /**
     * Maps the raw level to the recorded origin: denied and tenant-derived levels give TENANT_IP,
     * volume-derived ones give VOLUME_IP, and any unlisted value gives TENANT_IP after the
     * assertion.
     */
    private AccessOrigin locationFor(final AccessLevel accessLevel) {
        switch (accessLevel) {
            case ACCESS_DENIED:
            case READ_WRITE_FROM_TENANT:
            case ACCESS_DENIED_UNKNOWN_TENANT:
                return AccessOrigin.TENANT_IP;
            case READ_WRITE:
            case READ_ONLY:
                // There is no return here, so with assertions disabled READ_WRITE and READ_ONLY
                // continue into the volume cases and give VOLUME_IP.
                assert false; // not expected here, falls through
            case READ_ONLY_FROM_VOLUME:
            case READ_WRITE_FROM_VOLUME:
                return AccessOrigin.VOLUME_IP;
            default:
                assert false;
                return AccessOrigin.TENANT_IP;
        }
    }

    /**
     * Write access needs three things: no read-only certificate restriction, tenant access from
     * isTenantAllowed, and the requested tenant in allowedTenants. Example: IP rules deny tenant a
     * but allow b, so a request for a gets a context listing only b, with write off.
     */
    private AuthContext buildFileSystemAccess(ByteString tenantDomain, RPC.UserCredentials delegationCred, Collection allowedTenants,
                                              InetAddress clientAddress, Set allowedPrincipals, boolean certificateReadOnly,
                                              AccessOrigin accessOrigin) throws ErrorResponseException {
        final List groups = delegationCred.getGroupsList().asByteStringList();

        // isTenantAllowed is not called at all when the certificate restricts access to read-only.
        boolean allowsWrite = !certificateReadOnly && isTenantAllowed(tenantDomain, delegationCred.getUsernameBytes(), groups, allowedPrincipals);
        if (!allowedTenants.contains(tenantDomain)) {
            allowsWrite = false;
        }

        // Checked after write access is computed and before any context is built;
        // AuthContext.forService at the top does not pass through here.
        if (delegationCred.getUsernameBytes().equals(AuthContext.SERVICE_USER)) {
            throw new ErrorResponseException(RPC.ErrorType.ACCESS_DENIED, "User " + delegationCred.getUsernameBytes() + " not permitted");
        }

        return new AuthContext(delegationCred.getUsernameBytes(),
                groups,
                allowedTenants,
                clientAddress,
                allowsWrite,
                accessOrigin);
    }

    /**
     * VolumeDirectory is asked first, and privileged groups matter only when it says no; a null
     * set means no group is privileged. Example: groups [x, y] with privilegedGroups {y} gives
     * true even if the directory denies.
     */
    boolean isTenantAllowed(final ByteString requestedTenant, final ByteString userName,
                            final List groups, final Set privilegedGroups) {
        // True if the user or its groups have tenant access, or one of the groups is privileged.
        if (volumeDirectory.hasTenantAccess(requestedTenant, userName, groups)) {
            return true;
        } else if (privilegedGroups != null) {
            for (ByteString groupName : (List<ByteString>) groups) {
                if (privilegedGroups.contains(groupName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the matched subject's no-privileged-access flag, which the caller turns into a
     * context without write, and on success adds the requested tenant to allowedTenants. With a
     * stored restriction, subjects are tried in list order, and the first whose volume, tenant and
     * user all match decides; an unset field matches anything. If none matches, the call fails
     * with EPERM. A subject with both volume and tenant empty, set or not, is skipped, so one
     * naming only a user or groups never matches.
     */
    boolean applyCertificateRestrictions(X509Credentials x509Credentials,
                                         CERTIFICATE.CertificateSubject certificateRestriction,
                                         RPC.UserCredentials.Builder usercredBuilder,
                                         ByteString tenantDomain,
                                         ByteString volume,
                                         boolean allowWrite,
                                         List allowedTenants) throws ErrorResponseException {
        if (certificateRestriction != null) {
            for (CERTIFICATE.DelegationSubject delegationSubject : certificateRestriction.getRestrictToSubjectsList()) {
                if (delegationSubject.getVolume().isEmpty() && delegationSubject.getTenant().isEmpty()) {
                    continue;
                }
                boolean matchesVolume = !delegationSubject.hasVolume() || volume.equals(delegationSubject.getVolumeBytes());
                boolean matchesTenant = !delegationSubject.hasTenant() || tenantDomain.equals(delegationSubject.getTenantBytes());
                boolean matchesUser = !delegationSubject.hasUser() || usercredBuilder.getUsername().equals(delegationSubject.getUser());
                // Only a request with allowWrite false is rejected by a read-only subject; with
                // allowWrite true the subject matches as usual.
                boolean matchesReadOnly = !allowWrite && (delegationSubject.hasReadOnly() && delegationSubject.getReadOnly());
                if (matchesVolume && matchesTenant && matchesUser) {
                    if (matchesReadOnly) {
                        throw new ErrorResponseException(POSIX_ERROR_EROFS, "Access denied to volume %s, certificate restricted to read-only access",
                                volume.toStringUtf8());
                    }
                    // The kept groups follow the subject's order. With no overlap the credentials
                    // end up with no groups, and the earlier group-count check is not repeated.
                    if (delegationSubject.getGroupsCount() > 0) {
                        // Restrict the client's groups to those allowed by the certificate.
                        final List requestedGroups = usercredBuilder.getGroupsList().asByteStringList();
                        List<ByteString> allowedGroups = Lists.newArrayListWithCapacity(delegationSubject.getGroupsCount());
                        for (ByteString allowedGroup : delegationSubject.getGroupsList().asByteStringList()) {
                            if (requestedGroups.contains(allowedGroup)) {
                                allowedGroups.add(allowedGroup);
                            }
                        }
                        usercredBuilder.clearGroups();
                        for (ByteString allowedGroup : allowedGroups) {
                            usercredBuilder.addGroupsBytes(allowedGroup);
                        }
                    }
                    allowedTenants.add(tenantDomain);
                    // The first match wins; later subjects are not examined even if they would
                    // grant more.
                    return delegationSubject.getNoPrivilegedAccess();
                }
            }
            throw new ErrorResponseException(POSIX_ERROR_EPERM, "Access denied to volume %s, no matching certificate restriction",
                    volume.toStringUtf8());
        } else {
            // No stored certificate restriction: check whether the certificate
            // itself allows access to the volume.
            checkVolumeAccess(x509Credentials, tenantDomain, volume, allowedTenants);
            return false;
        }
    }

    /**
     * Only ACCESS_PERMITTED returns normally, after adding the requested tenant. The other listed
     * results throw EPERM, and an unlisted one throws an internal server error.
     */
    private void checkVolumeAccess(X509Credentials privilegedCredentials, ByteString tenantDomain, ByteString volume, List allowedTenants)
            throws ErrorResponseException {
        X509Credentials.VolumeAccessResult accessResult = privilegedCredentials.hasVolumeAccess(tenantDomain, volume);
        switch (accessResult) {
            case ACCESS_PERMITTED: {
                allowedTenants.add(tenantDomain);
                return;
            }
            case ACCESS_PERMITTED_NO_RESTRICTIONS: {
                // A certificate without restrictions is denied access.
                throw new ErrorResponseException(POSIX_ERROR_EPERM, "Access denied for volume %s, no certificate restrictions found", volume.toStringUtf8());
            }
            case ACCESS_DENIED: {
                throw new ErrorResponseException(POSIX_ERROR_EPERM, "Access denied for volume %s, certificate principal does not allow access",
                        volume.toStringUtf8());
            }
            default:
                assert false;
                throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, "Unknown VolumeAccessResult %s", accessResult);
        }
    }
}
