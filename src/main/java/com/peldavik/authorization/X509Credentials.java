/*
 * Holds a certificate's fingerprint and subject string and interprets the comma-separated subject
 * fields. findFieldValues pulls the values of CN or OU fields. A CN value is split on the "\;"
 * separator and its first part is mapped to a ServiceType, while each OU value is split into a tag
 * and a name, with the user and volume tags giving access restrictions. hasVolumeAccess checks
 * those restrictions against a requested user and volume, and
 * extractAccessRestrictionsFromCertificateSubject copies them into caller sets.
 * checkCertificateHostRestrictions matches a client address against subnet strings. Both fields
 * are final.
 */
package com.peldavik.authorization;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity.ServiceType;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.channel.SslTransport;
import com.peldavik.net.Subnet;
import com.peldavik.proto.RPC;
import com.peldavik.util.ByteStrings;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Container for credentials which can be expressed via X.509 certificates.
 */
public class X509Credentials {

    /** Outcome of {@link #hasVolumeAccess}. */
    public enum VolumeAccessResult {
        /**
         * Returned when a user or volume restriction applies and the requested name is not among
         * its values.
         */
        ACCESS_DENIED,
        /** The certificate restricts user or volume, and the restrictions are met. */
        ACCESS_PERMITTED,
        /**
         * No user or volume restriction applied; user fields count only when a context user is
         * given.
         */
        ACCESS_PERMITTED_NO_RESTRICTIONS
    }

    private final ByteString certificateFingerprint;
    /**
     * Parsed again on every access check; findFieldValues rejects a null subject with
     * NullPointerException.
     */
    private final String originalCertificateSubject;

    public X509Credentials(
            ByteString certificateFingerprint,
            String originalCertificateSubject) {
        this.certificateFingerprint = certificateFingerprint;
        this.originalCertificateSubject = originalCertificateSubject;
    }

    /**
     * The optional user and volume are used to construct a fake subject string.
     */
    public static X509Credentials forClientForTest(String user, String volume) {
        // Produces e.g. "CN=C\;abc,OU=D\;bob,OU=V\;vol1" for user "bob" and volume "vol1", the
        // same shape the parsers below read.
        String subject = "CN=C\\;abc";
        if (user != null) {
            subject = subject + ",OU=D\\;" + user;
        }
        if (volume != null) {
            subject = subject + ",OU=V\\;" + volume;
        }
        return new X509Credentials(
                ByteString.copyFromUtf8("fingerprint"),
                subject);
    }

    /**
     * Returns the certificate fingerprint.
     */
    public ByteString getCertificateFingerprint() { return certificateFingerprint; }

    /**
     * Returns the subject.
     */
    public String getOriginalCertificateSubject() { return originalCertificateSubject; }

    @Override
    public String toString() {
        // Prints only the fingerprint, read as UTF-8, and leaves the subject out; a null
        // fingerprint prints as empty.
        return String.format("fingerprint=%s",
                             certificateFingerprint == null ? "" : certificateFingerprint.toStringUtf8());
    }

    // Separator and tags of the fields encoded in the certificate subject
    private static final ByteString SEPARATOR = ByteString.copyFromUtf8("\\;");
    /**
     * Each tag must equal the whole text before the first separator, so a field whose text before
     * the separator is "DX" is neither a user nor a volume field.
     */
    private static final ByteString USER_TAG = ByteString.copyFromUtf8("D");
    private static final ByteString VOLUME_TAG = ByteString.copyFromUtf8("V");
    private static final ByteString LEGACY_GROUP_TAG = ByteString.copyFromUtf8("G");


    /**
     * Returns INVALID_CERTIFICATE if the service type can't be determined from the CN field.
     */
    public static ServiceType getServiceType(
            String principal) {
        // Exactly one CN field is required, since getOnlyElement throws on none or several;
        // "CN=C\;abc,OU=D\;bob" yields the CN value "C\;abc", which is split into "C" and "abc".
        ByteString principalByteString = ByteString.copyFromUtf8(Iterables.getOnlyElement(
                findFieldValues(principal, "CN", '=', ",")));
        List<ByteString> principalParts = ByteStrings.split(principalByteString, SEPARATOR);
        ServiceType serviceType = ServiceType.INVALID_CERTIFICATE;
        if (principalParts.size() >= 1) {
            // Only the first part decides the type; the rest after the separator is not checked.
            serviceType = toServiceType(principalParts.get(0));
            if (serviceType == null) {
                Logging.logMessage( Logging.LEVEL_INFO, SslTransport.class,

                                    "Not a Nimbus certificate created by nimbus_create_service, "
                                            + " unparseable principal " + principal + "(expected CN=<service>;<uuid>).");
                serviceType = ServiceType.INVALID_CERTIFICATE;
            }
        }
        // An invalid type is logged at error level; an unparseable one is logged twice, first at
        // info level.
        if (serviceType == ServiceType.INVALID_CERTIFICATE) {
            Logging.logMessage( Logging.LEVEL_ERROR,
                                SslTransport.class, "Not a Nimbus certificate created by nimbus_create "
                                        + "service, unparseable principal %s in certificate", principal );
        }
        return serviceType;
    }

    public VolumeAccessResult hasVolumeAccess(ByteString contextUser, ByteString contextVolume) {
        // Shall access to the volume with name contextVolume be allowed for current
        // user context?

        boolean hasUserRestriction = false;
        boolean hasVolumeRestriction = false;
        boolean hasAccessToUserContext = false;
        boolean hasAccessToVolume = false;

        // Only OU fields are read; user fields count as a restriction only when a context user is
        // given, while volume fields always do.
        List<String> principals = findFieldValues( originalCertificateSubject, "OU", '=', "," );

        for (String principal : principals) {
            List<ByteString> magicStringAndContent = ByteStrings.split(ByteString
                    .copyFromUtf8(principal), SEPARATOR);
            // An OU value without a separator fails with IllegalArgumentException instead of being
            // skipped.
            Preconditions.checkArgument(magicStringAndContent.size() >= 2);
            if (magicStringAndContent.get(0).equals(USER_TAG) && contextUser != null) {
                hasUserRestriction = true;
                // Any matching value grants access, so with OU=D\;alice and OU=D\;bob the context
                // user "bob" passes; the comparison is exact on bytes, so case matters.
                hasAccessToUserContext |= magicStringAndContent.get(1).equals(contextUser);
            } else if (magicStringAndContent.get(0).equals(VOLUME_TAG)) {
                hasVolumeRestriction = true;
                hasAccessToVolume |= magicStringAndContent.get(1).equals(contextVolume);
            } else if (magicStringAndContent.get(0).equals(LEGACY_GROUP_TAG)) {
                Logging.logMessage(Logging.LEVEL_ERROR,
                        SslTransport.class, "Ignoring legacy group field in OU field: %s",
                        principal);
            } else {
                Logging.logMessage(
                        Logging.LEVEL_WARN,
                        SslTransport.class,
                        "Ignoring unknown magic character in OU field: %s",
                        principal);
            }
        }

        // Trace: for subject "OU=D\;alice,OU=V\;vol1" with user "alice" and volume "vol2", the
        // user check passes and the volume check fails, giving ACCESS_DENIED; with "vol1" the
        // result is ACCESS_PERMITTED.
        if (hasUserRestriction && !hasAccessToUserContext) {
            return VolumeAccessResult.ACCESS_DENIED;
        }

        if (hasVolumeRestriction && !hasAccessToVolume) {
            return VolumeAccessResult.ACCESS_DENIED;
        }

        return !hasUserRestriction && !hasVolumeRestriction
                ? VolumeAccessResult.ACCESS_PERMITTED_NO_RESTRICTIONS
                : VolumeAccessResult.ACCESS_PERMITTED; // restrictions exist but we allow access
    }


    /**
     * Extracts the user and volume names the certificate is restricted to.
     *
     * @param accessibleUsers is empty when passed. Names will be added.
     * @param accessibleVolumes is empty when passed. Names will be added.
     */
    public void extractAccessRestrictionsFromCertificateSubject(
            Set<ByteString> accessibleUsers,
            Set<ByteString> accessibleVolumes) {
        // These checks run only when assertions are enabled; otherwise names are added to whatever
        // the sets already hold.
        assert accessibleUsers.isEmpty();
        assert accessibleVolumes.isEmpty();

        List<String> ous =
                findFieldValues( originalCertificateSubject, "OU", '=', "," );
        for (String ou : ous) {
            List<ByteString> components = ByteStrings.split(ByteString
                    .copyFromUtf8(ou), SEPARATOR);
            Preconditions.checkArgument(components.size() >= 2);
            // Unlike hasVolumeAccess, user fields are collected whether or not any context user
            // exists; legacy and unknown tags are logged and skipped.
            if (components.get(0).equals(USER_TAG)) {
                accessibleUsers.add(components.get(1));
            } else if (components.get(0).equals(VOLUME_TAG)) {
                accessibleVolumes.add(components.get(1));
            } else if (components.get(0).equals(LEGACY_GROUP_TAG)) {
                Logging.logMessage(Logging.LEVEL_ERROR,
                        SslTransport.class, "Ignoring legacy group field in OU field: %s",
                        ou);
            } else {
                Logging.logMessage(
                        Logging.LEVEL_WARN,
                        SslTransport.class,
                        "Ignoring unknown magic character in OU field: %s",
                        ou);
            }
        }
    }

    /**
     * Throws an exception if the given address doesn't match the given host restrictions.
     */
    @SneakyThrows
    public static void checkCertificateHostRestrictions(
            InetAddress address,
            List<ByteString> hostRestrictions) {
        // Any one subnet containing the address is enough; an empty list always ends in the
        // exception below.
        for (ByteString restriction : hostRestrictions) {
            if (Subnet.parse(restriction.toStringUtf8()).contains(address)) {
                return;
            }
        }
        // @SneakyThrows lets this EACCES error response leave the method without a throws clause.
        throw new ErrorResponseException(
                RPC.POSIXErrno.POSIX_ERROR_EACCES,
                "Certificate is associated with host restrictions that do not include " +
                        "your address %s. Please verify the associated host restrictions (<IP>/<subnet length>).", address);
    }

    private static ServiceType toServiceType(ByteString id) {
        // Only a one-byte id is mapped; null or a longer id gives null, which getServiceType
        // reports as unparseable, while an unlisted byte gives INVALID_CERTIFICATE directly.
        if (id == null || id.size() > 1 || id.size() < 0) {
            return null;
        }
        switch (id.byteAt(0)) {
            case 68: return ServiceType.DATA;
            case 77: return ServiceType.METADATA;
            case 82: return ServiceType.REGISTRY;
            case 67: return ServiceType.CLIENT;
            case 87: return ServiceType.WEBCONSOLE;
            case 65: return ServiceType.API;
            case 83: return ServiceType.S3;
            case 78: return ServiceType.NFS;
            default: return ServiceType.INVALID_CERTIFICATE;
        }
    }

    private static List<String> findFieldValues(
            String principal,
            String key,
            char separator,
            String fieldSeparators) {
        List<String> result = Lists.newArrayList();
        Preconditions.checkNotNull(principal);
        // fieldSeparators is used as a regular expression by String.split.
        String[] fields = principal.split(fieldSeparators);
        String prefix = key + separator;

        for (String field : fields) {
            // The match on "key=" is exact and case-sensitive: "OU=D\;bob" gives "D\;bob", but
            // "ou=..." or a field with a leading space is skipped.
            if (field.startsWith(prefix)) {
                result.add(field.substring(field.indexOf(separator) + 1));
            }
        }

        return result;
    }
}
