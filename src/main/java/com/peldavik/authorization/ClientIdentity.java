package com.peldavik.authorization;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;

import java.net.InetSocketAddress;

/**
 * Who is on the other end of an RPC connection: the peer's and the local address, and the kind of
 * peer once the connection has been authenticated (by certificate or by the peer's IP address).
 */
public class ClientIdentity implements ActingPrincipal {

    /** Kind of peer; the letters in service certificates map onto these (see X509Credentials). */
    public enum ServiceType {
        /** Connection not yet looked at by an IdentityProvider. */
        NOT_YET_AUTHENTICATED,
        /** Certificate from a trusted CA, but not one created for a service or client. */
        INVALID_CERTIFICATE,
        /** Trusted as a service by its IP address; which service is not known. */
        SERVICE,
        /**
         * Kinds of service or client named in certificates. isService counts all but CLIENT as
         * services.
         */
        CLIENT,
        DATA,
        METADATA,
        REGISTRY,
        WEBCONSOLE,
        API,
        S3,
        NFS
    }

    private final InetSocketAddress clientAddress;
    private final InetSocketAddress localAddress;
    private final X509Credentials x509Credentials;
    /**
     * The field is volatile because markAsAuthenticatedByIp may change the type after
     * construction, and readers on other threads must see it.
     */
    private volatile ServiceType serviceType;

    private ClientIdentity(InetSocketAddress clientAddress, InetSocketAddress localAddress,
                           X509Credentials x509Credentials, ServiceType serviceType) {
        this.clientAddress = clientAddress;
        this.localAddress = localAddress;
        this.x509Credentials = x509Credentials;
        this.serviceType = serviceType;
    }

    /** A plain connection: the IdentityProvider decides later whether the peer is a service. */
    public static ClientIdentity createUnauthenticated(InetSocketAddress clientAddress,
                                                       InetSocketAddress localAddress) {
        return new ClientIdentity(clientAddress, localAddress, null, ServiceType.NOT_YET_AUTHENTICATED);
    }

    /** A TLS connection whose peer presented the given certificate. */
    public static ClientIdentity createForX509(InetSocketAddress clientAddress,
                                               InetSocketAddress localAddress,
                                               X509Credentials credentials,
                                               ServiceType serviceType) {
        return new ClientIdentity(clientAddress, localAddress, credentials, serviceType);
    }

    /**
     * The testing factories leave the local address, and mostly the client address, null.
     * getClientAddress then throws.
     */
    public static ClientIdentity createAnonymousForTesting(InetSocketAddress clientAddress) {
        return new ClientIdentity(clientAddress, null, null, ServiceType.CLIENT);
    }

    public static ClientIdentity createForServiceForTesting() {
        return new ClientIdentity(null, null, null, ServiceType.SERVICE);
    }

    public static ClientIdentity createForServiceForTesting(InetSocketAddress clientAddress) {
        return new ClientIdentity(clientAddress, null, null, ServiceType.SERVICE);
    }

    public static ClientIdentity createForServiceForTesting(InetSocketAddress clientAddress,
                                                            InetSocketAddress localAddress) {
        return new ClientIdentity(clientAddress, localAddress, null, ServiceType.SERVICE);
    }

    public static ClientIdentity createForServiceWithTypeForTesting(ServiceType serviceType) {
        return new ClientIdentity(null, null, null, serviceType);
    }

    /** A client with a client certificate that restricts neither user nor volume. */
    public static ClientIdentity createForTrustedClientNoDelegationForTesting() {
        return new ClientIdentity(null, null, X509Credentials.forClientForTest(null, null),
                                  ServiceType.CLIENT);
    }

    public static ClientIdentity createForX509PeerForTesting(String subject, String issuer) {
        // The credential bytes are "issuer/subject". The service type is derived from the subject
        // alone.
        X509Credentials credentials = new X509Credentials(
                ByteString.copyFromUtf8(issuer + "/" + subject), subject);
        return new ClientIdentity(null, null, credentials, X509Credentials.getServiceType(subject));
    }

    /**
     * Throws if the identity carries no address (identities made for tests without one).
     */
    public InetSocketAddress getClientAddress() throws ErrorResponseException {
        // This throws EIO rather than returning null, so callers need no null check.
        if (clientAddress == null) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EIO,
                    "No client address known for %s", this);
        }
        return clientAddress;
    }

    public InetSocketAddress getLocalAddress() {
        return localAddress;
    }

    public X509Credentials getX509Credentials() {
        return x509Credentials;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public boolean isNotAuthenticated() {
        return serviceType == ServiceType.NOT_YET_AUTHENTICATED;
    }

    /** True for a peer trusted as a service (by certificate or IP address), false for clients. */
    public boolean isService() {
        // The default is true, so a constant added to ServiceType counts as a service unless
        // listed here.
        switch (serviceType) {
            case NOT_YET_AUTHENTICATED:
            case INVALID_CERTIFICATE:
            case CLIENT:
                return false;
            default:
                return true;
        }
    }

    /** Settles an unauthenticated connection by its IP address: a service or a plain client. */
    public void markAsAuthenticatedByIp(boolean isService) {
        // This overwrites any earlier type, including one set from a certificate.
        serviceType = isService ? ServiceType.SERVICE : ServiceType.CLIENT;
    }

    /** Services are recorded as "Service" (as ReplicaSetService does), others by their address. */
    @Override
    public ByteString getShortPrincipalName() {
        // Without an address, a client is recorded as "null".
        return ByteString.copyFromUtf8(isService() ? "Service" : String.valueOf(clientAddress));
    }

    @Override
    public String toString() {
        // The credentials are appended only when present.
        return String.format("%s (%s%s)", clientAddress, serviceType,
                x509Credentials == null ? "" : ", " + x509Credentials);
    }
}
