/*
 * Holds the web console's view of one service: identity, type, network and status-server
 * endpoints, failure-domain memberships, liveness flags and security data. Instances are assembled
 * by the nested Builder and are read-only afterwards, since the class has no setters. Beyond plain
 * getters, it derives display values: the RPC port from the first network address, a grouping key
 * for a chosen ServiceGroupType, the broadest failure domain the service belongs to, and whether
 * the service may be deleted. extractGroupIdByGroupType calls determinePriorFailureDomainType when
 * grouping by failure domain.
 */
package com.peldavik.ui.webconsole.shared.services;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.shared.FailureDomain;
import com.peldavik.ui.webconsole.shared.FailureDomainInfo;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;

@SuppressWarnings("serial")
public class ServiceDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Failure-domain name that determinePriorFailureDomainType treats as no membership; entries
     * with this name are skipped.
     */
    public static final String NO_DOMAIN_DEFINED = "none";
    /**
     * Used by extractGroupIdByGroupType: UNDEFINED is appended to the group type's name when the
     * grouped field is null, and UNGROUPED_ID is the one key that every service shares under NONE.
     */
    private static final String UNDEFINED = "undefined";
    private static final String UNGROUPED_ID = "ungroupedForUI";

    /**
     * Ways a list of services can be grouped; extractGroupIdByGroupType maps each constant to a
     * per-service key.
     */
    public static enum ServiceGroupType {
        NONE,
        SERVER,
        SERVICE_TYPE,
        FAILURE_DOMAIN
    }

    /**
     * Each constant carries a display label that differs from its constant name; for example,
     * STORAGE_SERVICE has the label "data". getName returns the label, but grouping by
     * SERVICE_TYPE uses name(), which is the constant name.
     */
    public enum ServiceType {
        STORAGE_SERVICE("data"),
        METADATA_SERVICE("metadata"),
        DIRECTORY_SERVICE("registry"),
        CLIENT("client"),
        S3_PROXY("S3"),
        NFS_PROXY("NFS"),
        API_PROXY("API"),
        WEBCONSOLE("webconsole");
        
        private String name;
        
        ServiceType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private String serviceUuid;
    private String serviceName;
    /**
     * Order matters: getRpcPort reads the port of the first entry only.
     */
    private List<NetworkEndpoint> networkAddresses;
    private NetworkEndpoint statusServer;
    private List<FailureDomainInfo> failureDomainInfoList;
    private ServiceType serviceType;
    private long lastSeenTimestampMs;
    private boolean isAvailable;
    private boolean isRegistered;
    private boolean isPrimary;
    private NetworkEndpoint additionalServiceAddress;
    private boolean isRdmaEnabled;
    private String statusServerToken;
    private String x509CertificateFingerprint;

    public static class Builder {        
        private String serviceUuid;
        private String serviceName;
        private List<NetworkEndpoint> networkAddresses;
        private NetworkEndpoint statusServer;
        private List<FailureDomainInfo> failureDomainInfoList;
        private ServiceType serviceType;
        private long lastSeenTimestampMs;
        private boolean isAvailable;
        private boolean isRegistered;
        private boolean isPrimary;
        private NetworkEndpoint additionalServiceAddress;
        private boolean isRdmaEnabled;
        private String statusServerToken;
        private String x509CertificateFingerprint;
        
        public Builder serviceUuid(String serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }
        
        public Builder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }        
        
        public Builder networkAddresses(List<NetworkEndpoint> networkAddresses) {
            this.networkAddresses = networkAddresses;
            return this;
        }
        
        public Builder statusServer(NetworkEndpoint statusServer) {
            this.statusServer = statusServer;
            return this;
        }
        
        public Builder failureDomainInfos(List<FailureDomainInfo> failureDomainInfoList) {
            this.failureDomainInfoList = failureDomainInfoList;
            return this;
        }
        
        public Builder serviceType(ServiceType serviceType){
            this.serviceType = serviceType;
            return this;
        }
        
        public Builder lastSeenTimestampMs(long lastSeenTimestampMs) {
            this.lastSeenTimestampMs = lastSeenTimestampMs;
            return this;
        }
        
        public Builder isAvailable(boolean isAvailable) {
            this.isAvailable = isAvailable;
            return this;
        }
        
        public Builder isRegistered(boolean isRegistered) {
            this.isRegistered = isRegistered;
            return this;
        }
        
        public Builder isPrimary(boolean isPrimary) {
            this.isPrimary = isPrimary;
            return this;
        }
        
        public Builder additionalServiceAddress(NetworkEndpoint additionalServiceAddress) {
            this.additionalServiceAddress = additionalServiceAddress;
            return this;
        }
        
        public Builder isRdmaEnabled(boolean isRdmaEnabled) {
            this.isRdmaEnabled = isRdmaEnabled;
            return this;
        }

        public Builder statusServerToken(String statusServerToken) {
            this.statusServerToken = statusServerToken;
            return this;
        }
        
        public Builder x509CertificateFingerprint(String x509CertificateFingerprint) {
            this.x509CertificateFingerprint = x509CertificateFingerprint;
            return this;
        }
        
        public ServiceDescriptor build() {
            return new ServiceDescriptor(this);
        }
    }

    public ServiceDescriptor() {
    }

    /**
     * Takes every value from the builder by reference; the lists are not copied, so later changes
     * to a list passed to the builder show through this descriptor.
     */
    private ServiceDescriptor(Builder builder) {
        this.serviceUuid = builder.serviceUuid;
        this.serviceName = builder.serviceName;
        this.networkAddresses = builder.networkAddresses;
        this.statusServer = builder.statusServer;
        this.failureDomainInfoList = builder.failureDomainInfoList;
        this.serviceType = builder.serviceType;
        this.lastSeenTimestampMs = builder.lastSeenTimestampMs;
        this.isAvailable = builder.isAvailable;
        this.isRegistered = builder.isRegistered;
        this.isPrimary = builder.isPrimary;
        this.additionalServiceAddress = builder.additionalServiceAddress;
        this.isRdmaEnabled = builder.isRdmaEnabled;
        this.statusServerToken = builder.statusServerToken;
        this.x509CertificateFingerprint = builder.x509CertificateFingerprint;
    }

    public String getServiceUuid() {
        return this.serviceUuid;
    }

    public String getServiceName() {
        return serviceName;
    }

    public List<NetworkEndpoint> getNetworkAddresses() {
        return networkAddresses;
    }

    public NetworkEndpoint getStatusServer() {
        return statusServer;
    }

    public List<FailureDomainInfo> getFailureDomainInfos() {
        return failureDomainInfoList;
    }
    
    public ServiceType getServiceType() {
        return serviceType;
    }

    public long getLastSeenTimestampMs() {
        return lastSeenTimestampMs;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public NetworkEndpoint getAdditionalServiceAddress() {
        return additionalServiceAddress;
    }

    public boolean isRdmaEnabled() {
        return isRdmaEnabled;
    }

    public String getStatusServerToken() {
        return statusServerToken;
    }

    public String getX509CertificateFingerprint() {
        return x509CertificateFingerprint;
    }

    /**
     * Gives the port of the first network address as text; a first entry with port 9000 gives
     * "9000". A null or empty list gives "", so the result is never null.
     */
    @Nonnull
    public String getRpcPort() {
        if (this.networkAddresses != null && !this.networkAddresses.isEmpty()) {
            return String.valueOf(this.networkAddresses.get(0).getPort());
        } else {
            return "";
        }
    }

    /**
     * Returns the key that groups this service under the given grouping. Under NONE every service
     * gets the same key, under SERVER the key is the service name, under SERVICE_TYPE it is the
     * ServiceType constant name, and under FAILURE_DOMAIN it is the name of the broadest failure
     * domain type. A missing name or type yields the group type's name plus "undefined", for
     * example "SERVERundefined", so such services still share one group. A null argument makes the
     * switch throw NullPointerException.
     */
    public String extractGroupIdByGroupType(ServiceGroupType currentGroupType) {
        switch (currentGroupType) {
            case NONE:
                return UNGROUPED_ID;
            case SERVER:
                return serviceName != null ? serviceName : currentGroupType.name() + UNDEFINED;
            case SERVICE_TYPE:
                return serviceType != null ? serviceType.name() : currentGroupType.name() + UNDEFINED;
            case FAILURE_DOMAIN:
                return determinePriorFailureDomainType().name();
            // Not reached by the four constants declared now; it throws if a constant is added to
            // ServiceGroupType without a matching case here.
            default:
                throw new IllegalStateException("Unknown service group type: " + currentGroupType.name());
        }
    }

    /**
     * Picks the failure domain type of this service that compares greatest, starting from DISK.
     * DISK is also the result when the list is null or empty, or when it holds only entries whose
     * name is null, empty or "none". The result therefore never compares below DISK.
     */
    public FailureDomain.FailureDomainType determinePriorFailureDomainType() {
        FailureDomain.FailureDomainType greatestFailureDomainType = FailureDomain.FailureDomainType.DISK;
        if (failureDomainInfoList != null && !failureDomainInfoList.isEmpty()) {
            for (FailureDomainInfo failureDomainInfo : failureDomainInfoList) {
                // Entries without a name and the "none" placeholder do not count as membership, so
                // their type cannot raise the result.
                if (!Strings.isNullOrEmpty(failureDomainInfo.getName())
                        && !failureDomainInfo.getName().equals(NO_DOMAIN_DEFINED)) {
                    final FailureDomain.FailureDomainType currentFailureDomainType = failureDomainInfo.getDomainType();
                    if (currentFailureDomainType.compareTo(greatestFailureDomainType) > 0) {
                        greatestFailureDomainType = currentFailureDomainType;
                    }
                }
            }
        }

        return greatestFailureDomainType;
    }

    /**
     * True when the service is unavailable, unregistered or both; only a service that is both
     * available and registered is kept from deletion.
     */
    public boolean canBeDeleted() {
        return !isAvailable || !isRegistered;
    }
}
