/*
 * Bundles the policy objects a rule can carry, one nullable reference per policy area, into a
 * serializable value that is assembled through the nested Builder. Callers chain Builder setters,
 * call build(), and read the result through getters. The constructor hands over every reference
 * the builder holds, so the builder and the instance share the same policy objects. Two methods
 * derive data from a built instance: createNewUiConfigurableBuilder seeds a fresh Builder with
 * three of the policies, and getSummaryMessage gathers summary entities from some of the policies
 * and turns them into one string through PolicySummaryMessage.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Immutable.
 */
public class Policies implements Serializable {

    /**
     * Fixed serialization version. Adding or removing fields keeps older streams readable as long
     * as this stays 1L; changing it makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field below stays null unless the matching Builder setter supplied a value. Null means
     * the area is not set, and getSummaryMessage skips it wherever that method reads the field.
     */
    private MetadataReplicationPolicy metadataReplication;
    /**
     * Metadata and file placement share the TagBasedPlacementPolicy type, and the two differ only
     * by field. In getSummaryMessage they also differ by the boolean passed to getSummary.
     */
    private TagBasedPlacementPolicy metadataTagBasedPlacement;
    /**
     * Same type as fileFailureDomainPlacement. getSummaryMessage reads neither failure-domain
     * field.
     */
    private FailureDomainPlacementPolicy metadataFailureDomainPlacement;
    private UserAndGroupMappingSecurityPolicy userAndGroupMappingSecurity;
    private AdditionalPrivilegedGroupsSecurityPolicy additionalPrivilegedGroupsSecurity;
    private OrdinaryUserPrivilegePolicy ordinaryUserPrivilege;
    private WindowsSpecificSecurityPolicy windowsSpecificSecurity;
    private OverrideCreateModePolicy overrideCreateMode;
    private VolumeSnapshotFrequencyPolicy volumeSnapshotFrequency;
    private VolumeSnapshotRetentionPolicy volumeSnapshotRetention;
    private VolumeEncryptionPolicy volumeEncryptionPolicy;
    private TagBasedPlacementPolicy fileTagBasedPlacement;
    private FailureDomainPlacementPolicy fileFailureDomainPlacement;
    private FileRetentionPolicy fileRetention;
    private FileRecodePolicy fileRecode;
    /**
     * Decides which of the two redundancy-detail fields getSummaryMessage reports. The details
     * themselves live in replicationRedundancyDetails and ecRedundancyDetails.
     */
    private FileRedundancyPolicy fileRedundancy;
    private InternalOnDiskFormatPolicy internalOnDiskFormat;
    /**
     * Both detail fields may be set at once, and nothing here keeps them consistent with
     * fileRedundancy. Only the one matching its redundancy value reaches the summary.
     */
    private ReplicationRedundancyDetailsPolicy replicationRedundancyDetails;
    private EcRedundancyDetailsPolicy ecRedundancyDetails;
    private SpecialFilePlacementPolicy specialFilePlacementPolicy;
    private FilePrefetchPolicy filePrefetch;
    private FileMetadataCachePolicy fileMetadataCache;
    private TimestampUpdatePolicy timestampUpdate;
    private PageCachePolicy pageCache;
    private DeferredWritebackPolicy deferredWriteback;
    private DeferredClosePolicy deferredClose;
    private RpcRetryOperationsPolicy rpcRetryOperations;
    private FileLockPolicy fileLock;
    private DiskIoPolicy diskIo;
    private OSyncBehaviorPolicy oSyncBehaviour;
    private ClientCachePolicy clientCache;
    private FsyncBehaviorPolicy fsyncBehavior;
    private ChecksumPolicy checksum;
    private DataServiceCachePolicy dataServiceCache;
    private EcParityPolicy ecParity;
    private ConcurrentAppendHandlingPolicy concurrentAppendHandling;

    /**
     * Mutable, unsynchronized accumulator that mirrors the field list of Policies. Every setter
     * stores its argument as given, null included, and returns the same Builder for chaining. A
     * repeated call overwrites the earlier value, and no setter checks that related policies agree
     * with each other.
     */
    public static class Builder {

        /**
         * Declared in a different order from the outer fields. The order has no effect, because
         * Policies(Builder) copies the values by name.
         */
        private MetadataReplicationPolicy metadataReplication;
        private TagBasedPlacementPolicy metadataTagBasedPlacement;
        private FailureDomainPlacementPolicy metadataFailureDomainPlacement;
        private UserAndGroupMappingSecurityPolicy userAndGroupMappingSecurity;
        private AdditionalPrivilegedGroupsSecurityPolicy additionalPrivilegedGroupsSecurity;
        private OrdinaryUserPrivilegePolicy ordinaryUserPrivilege;
        private WindowsSpecificSecurityPolicy windowsSpecificSecurity;
        private OverrideCreateModePolicy overrideCreateMode;
        private VolumeSnapshotFrequencyPolicy volumeSnapshotFrequency;
        private VolumeSnapshotRetentionPolicy volumeSnapshotRetention;
        private VolumeEncryptionPolicy volumeEncryptionPolicy;
        private TagBasedPlacementPolicy fileTagBasedPlacement;
        private FailureDomainPlacementPolicy fileFailureDomainPlacement;
        private SpecialFilePlacementPolicy specialFilePlacementPolicy;
        private FileRecodePolicy fileRecode;
        private FileRedundancyPolicy fileRedundancy;
        private InternalOnDiskFormatPolicy internalOnDiskFormat;
        private ReplicationRedundancyDetailsPolicy replicationRedundancyDetails;
        private EcRedundancyDetailsPolicy ecRedundancyDetails;
        private FileRetentionPolicy fileRetention;
        private FilePrefetchPolicy filePrefetch;
        private FileMetadataCachePolicy fileMetadataCache;
        private TimestampUpdatePolicy timestampUpdate;
        private PageCachePolicy pageCache;
        private DeferredWritebackPolicy deferredWriteback;
        private DeferredClosePolicy deferredClose;
        private RpcRetryOperationsPolicy rpcRetryOperations;
        private FileLockPolicy fileLock;
        private DiskIoPolicy diskIo;
        private OSyncBehaviorPolicy oSyncBehaviour;
        private ClientCachePolicy clientCache;
        private FsyncBehaviorPolicy fsyncBehavior;
        private ChecksumPolicy checksum;
        private DataServiceCachePolicy dataServiceCache;
        private EcParityPolicy ecParity;
        private ConcurrentAppendHandlingPolicy concurrentAppendHandling;

        /**
         * Example: new Builder().metadataReplication(a).metadataReplication(null) leaves the field
         * null, so the built Policies shows no metadata replication in its summary.
         */
        public Builder metadataReplication(MetadataReplicationPolicy metadataReplication) {
            this.metadataReplication = metadataReplication;
            return this;
        }

        public Builder metadataTagBasedPlacement(TagBasedPlacementPolicy metadataTagBasedPlacement) {
            this.metadataTagBasedPlacement = metadataTagBasedPlacement;
            return this;
        }

        public Builder metadataFailureDomainPlacement(
                FailureDomainPlacementPolicy metadataFailureDomainPlacement) {
            this.metadataFailureDomainPlacement = metadataFailureDomainPlacement;
            return this;
        }

        public Builder userAndGroupMappingSecurity(
                UserAndGroupMappingSecurityPolicy userAndGroupMappingSecurity) {
            this.userAndGroupMappingSecurity = userAndGroupMappingSecurity;
            return this;
        }

        public Builder additionalPrivilegedGroupsSecurity(
                AdditionalPrivilegedGroupsSecurityPolicy additionalPrivilegedGroupsSecurity) {
            this.additionalPrivilegedGroupsSecurity = additionalPrivilegedGroupsSecurity;
            return this;
        }

        public Builder ordinaryUserPrivilege(
                OrdinaryUserPrivilegePolicy ordinaryUserPrivilege) {
            this.ordinaryUserPrivilege = ordinaryUserPrivilege;
            return this;
        }

        public Builder windowsSpecificSecurity(
                WindowsSpecificSecurityPolicy windowsSpecificSecurity) {
            this.windowsSpecificSecurity = windowsSpecificSecurity;
            return this;
        }

        public Builder overrideCreateMode(
                OverrideCreateModePolicy overrideCreateMode) {
            this.overrideCreateMode = overrideCreateMode;
            return this;
        }

        public Builder volumeSnapshotFrequency(VolumeSnapshotFrequencyPolicy volumeSnapshotFrequency) {
            this.volumeSnapshotFrequency = volumeSnapshotFrequency;
            return this;
        }

        public Builder volumeSnapshotRetention(VolumeSnapshotRetentionPolicy volumeSnapshotRetention) {
            this.volumeSnapshotRetention = volumeSnapshotRetention;
            return this;
        }

        public Builder volumeEncryptionPolicy(VolumeEncryptionPolicy volumeEncryptionPolicy) {
            this.volumeEncryptionPolicy = volumeEncryptionPolicy;
            return this;
        }

        public Builder fileTagBasedPlacement(TagBasedPlacementPolicy fileTagBasedPlacement) {
            this.fileTagBasedPlacement = fileTagBasedPlacement;
            return this;
        }

        public Builder fileFailureDomainPlacement(FailureDomainPlacementPolicy fileFailureDomainPlacement) {
            this.fileFailureDomainPlacement = fileFailureDomainPlacement;
            return this;
        }

        public Builder fileRetention(FileRetentionPolicy fileRetention) {
            this.fileRetention = fileRetention;
            return this;
        }

        public Builder fileRecode(FileRecodePolicy fileRecode) {
            this.fileRecode = fileRecode;
            return this;
        }

        public Builder fileRedundancy(FileRedundancyPolicy fileRedundancy) {
            this.fileRedundancy = fileRedundancy;
            return this;
        }

        public Builder timestampUpdate(TimestampUpdatePolicy timestampUpdate) {
            this.timestampUpdate = timestampUpdate;
            return this;
        }

        public Builder internalOnDiskFormat(InternalOnDiskFormatPolicy internalOnDiskFormat) {
            this.internalOnDiskFormat = internalOnDiskFormat;
            return this;
        }

        public Builder replicationRedundancyDetails(
                ReplicationRedundancyDetailsPolicy replicationRedundancyDetails) {
            this.replicationRedundancyDetails = replicationRedundancyDetails;
            return this;
        }

        public Builder ecRedundancyDetails(EcRedundancyDetailsPolicy ecRedundancyDetails) {
            this.ecRedundancyDetails = ecRedundancyDetails;
            return this;
        }

        public Builder specialFilePlacementPolicy(SpecialFilePlacementPolicy specialFilePlacementPolicy) {
            this.specialFilePlacementPolicy = specialFilePlacementPolicy;
            return this;
        }

        public Builder filePrefetch(FilePrefetchPolicy filePrefetch) {
            this.filePrefetch = filePrefetch;
            return this;
        }

        public Builder fileMetadataCache(FileMetadataCachePolicy fileMetadataCache) {
            this.fileMetadataCache = fileMetadataCache;
            return this;
        }

        public Builder pageCache(PageCachePolicy pageCache) {
            this.pageCache = pageCache;
            return this;
        }

        public Builder deferredWriteback(DeferredWritebackPolicy deferredWriteback) {
            this.deferredWriteback = deferredWriteback;
            return this;
        }

        public Builder deferredClose(DeferredClosePolicy deferredClose) {
            this.deferredClose = deferredClose;
            return this;
        }

        public Builder rpcRetryOperations(RpcRetryOperationsPolicy rpcRetryOperations) {
            this.rpcRetryOperations = rpcRetryOperations;
            return this;
        }

        public Builder fileLock(FileLockPolicy fileLock) {
            this.fileLock = fileLock;
            return this;
        }

        public Builder diskIo(DiskIoPolicy diskIo) {
            this.diskIo = diskIo;
            return this;
        }

        public Builder oSyncBehaviour(OSyncBehaviorPolicy oSyncBehaviour) {
            this.oSyncBehaviour = oSyncBehaviour;
            return this;
        }

        public Builder clientCache(ClientCachePolicy clientCache) {
            this.clientCache = clientCache;
            return this;
        }

        public Builder fsyncBehavior(FsyncBehaviorPolicy fsyncBehavior) {
            this.fsyncBehavior = fsyncBehavior;
            return this;
        }

        public Builder checksum(ChecksumPolicy checksum) {
            this.checksum = checksum;
            return this;
        }

        public Builder dataServiceCache(DataServiceCachePolicy dataServiceCache) {
            this.dataServiceCache = dataServiceCache;
            return this;
        }

        public Builder ecParity(EcParityPolicy ecParity) {
            this.ecParity = ecParity;
            return this;
        }

        public Builder concurrentAppendHandling(ConcurrentAppendHandlingPolicy concurrentAppendHandling) {
            this.concurrentAppendHandling = concurrentAppendHandling;
            return this;
        }

        /**
         * Each call creates a new Policies from the builder's current values, and the builder
         * stays usable. Later setter calls do not change instances already built, although those
         * instances share the same policy objects with the builder.
         */
        public Policies build() {
            return new Policies(this);
        }

    }

    /**
     * Leaves every policy null, which is the same state build() produces on a Builder with no
     * setter called. With nothing set, getSummaryMessage passes an empty list to
     * PolicySummaryMessage.getMessage.
     */
    public Policies() {
    }

    /**
     * Copies each builder field into the same-named field by reference. A new policy area needs a
     * field in both classes, a Builder setter, an assignment here and a getter. Without the
     * assignment, the setter's value is silently dropped and the getter returns null.
     */
    public Policies(Builder builder) {
        this.metadataReplication = builder.metadataReplication;
        this.metadataTagBasedPlacement = builder.metadataTagBasedPlacement;
        this.metadataFailureDomainPlacement = builder.metadataFailureDomainPlacement;
        this.userAndGroupMappingSecurity = builder.userAndGroupMappingSecurity;
        this.additionalPrivilegedGroupsSecurity = builder.additionalPrivilegedGroupsSecurity;
        this.ordinaryUserPrivilege = builder.ordinaryUserPrivilege;
        this.windowsSpecificSecurity = builder.windowsSpecificSecurity;
        this.overrideCreateMode = builder.overrideCreateMode;
        this.volumeSnapshotFrequency = builder.volumeSnapshotFrequency;
        this.volumeSnapshotRetention = builder.volumeSnapshotRetention;
        this.volumeEncryptionPolicy = builder.volumeEncryptionPolicy;
        this.fileTagBasedPlacement = builder.fileTagBasedPlacement;
        this.fileFailureDomainPlacement = builder.fileFailureDomainPlacement;
        this.fileRetention = builder.fileRetention;
        this.fileRecode = builder.fileRecode;
        this.fileRedundancy = builder.fileRedundancy;
        this.internalOnDiskFormat = builder.internalOnDiskFormat;
        this.replicationRedundancyDetails = builder.replicationRedundancyDetails;
        this.ecRedundancyDetails = builder.ecRedundancyDetails;
        this.specialFilePlacementPolicy = builder.specialFilePlacementPolicy;
        this.filePrefetch = builder.filePrefetch;
        this.fileMetadataCache = builder.fileMetadataCache;
        this.timestampUpdate = builder.timestampUpdate;
        this.pageCache = builder.pageCache;
        this.deferredWriteback = builder.deferredWriteback;
        this.deferredClose = builder.deferredClose;
        this.rpcRetryOperations = builder.rpcRetryOperations;
        this.fileLock = builder.fileLock;
        this.diskIo = builder.diskIo;
        this.oSyncBehaviour = builder.oSyncBehaviour;
        this.clientCache = builder.clientCache;
        this.fsyncBehavior = builder.fsyncBehavior;
        this.checksum = builder.checksum;
        this.dataServiceCache = builder.dataServiceCache;
        this.ecParity = builder.ecParity;
        this.concurrentAppendHandling = builder.concurrentAppendHandling;
    }

    /**
     * Each getter returns the stored reference as is, so null means the area was never set.
     * Callers must null-check the result before using it.
     */
    public MetadataReplicationPolicy getMetadataReplication() {
        return metadataReplication;
    }

    public TagBasedPlacementPolicy getMetadataTagBasedPlacement() {
        return metadataTagBasedPlacement;
    }

    public FailureDomainPlacementPolicy getMetadataFailureDomainPlacement() {
        return metadataFailureDomainPlacement;
    }

    public UserAndGroupMappingSecurityPolicy getUserAndGroupMappingSecurity() {
        return userAndGroupMappingSecurity;
    }

    public AdditionalPrivilegedGroupsSecurityPolicy getAdditionalPrivilegedGroupsSecurity() {
        return additionalPrivilegedGroupsSecurity;
    }

    public OrdinaryUserPrivilegePolicy getOrdinaryUserPrivilege() {
        return ordinaryUserPrivilege;
    }

    public WindowsSpecificSecurityPolicy getWindowsSpecificSecurity() {
        return windowsSpecificSecurity;
    }

    public OverrideCreateModePolicy getOverrideCreateMode() {
        return overrideCreateMode;
    }

    public VolumeSnapshotFrequencyPolicy getVolumeSnapshotFrequency() {
        return volumeSnapshotFrequency;
    }

    public VolumeSnapshotRetentionPolicy getVolumeSnapshotRetention() {
        return volumeSnapshotRetention;
    }

    public VolumeEncryptionPolicy getVolumeEncryptionPolicy() {
        return volumeEncryptionPolicy;
    }

    public TagBasedPlacementPolicy getFileTagBasedPlacement() {
        return fileTagBasedPlacement;
    }

    public FailureDomainPlacementPolicy getFileFailureDomainPlacement() {
        return fileFailureDomainPlacement;
    }

    public FileRetentionPolicy getFileRetention() {
        return fileRetention;
    }

    public FileRecodePolicy getFileRecode() {
        return fileRecode;
    }

    public FileRedundancyPolicy getFileRedundancy() {
        return fileRedundancy;
    }

    public InternalOnDiskFormatPolicy getInternalOnDiskFormat() {
        return internalOnDiskFormat;
    }

    public ReplicationRedundancyDetailsPolicy getReplicationRedundancyDetails() {
        return replicationRedundancyDetails;
    }

    public EcRedundancyDetailsPolicy getEcRedundancyDetails() {
        return ecRedundancyDetails;
    }

    public SpecialFilePlacementPolicy getSpecialFilePlacementPolicy() {
        return specialFilePlacementPolicy;
    }

    public FilePrefetchPolicy getFilePrefetch() {
        return filePrefetch;
    }

    public FileMetadataCachePolicy getFileMetadataCache() {
        return fileMetadataCache;
    }

    public TimestampUpdatePolicy getTimestampUpdate() {
        return timestampUpdate;
    }

    public PageCachePolicy getPageCache() {
        return pageCache;
    }

    public DeferredWritebackPolicy getDeferredWriteback() {
        return deferredWriteback;
    }

    public DeferredClosePolicy getDeferredClose() {
        return deferredClose;
    }

    public RpcRetryOperationsPolicy getRpcRetryOperations() {
        return rpcRetryOperations;
    }

    public FileLockPolicy getFileLock() {
        return fileLock;
    }

    public DiskIoPolicy getDiskIo() {
        return diskIo;
    }

    public OSyncBehaviorPolicy getoSyncBehaviour() {
        return oSyncBehaviour;
    }

    public ClientCachePolicy getClientCache() {
        return clientCache;
    }

    public FsyncBehaviorPolicy getFsyncBehavior() {
        return fsyncBehavior;
    }

    public ChecksumPolicy getChecksum() {
        return checksum;
    }

    public DataServiceCachePolicy getDataServiceCache() {
        return dataServiceCache;
    }

    public EcParityPolicy getEcParity() {
        return ecParity;
    }

    public ConcurrentAppendHandlingPolicy getConcurrentAppendHandling() {
        return concurrentAppendHandling;
    }

    /**
     * Creates a new Builder, populated with the policies which must be always
     * configurable through the web console UI.
     *
     * @return New Builder populated with always UI configurable policies.
     */
    public Builder createNewUiConfigurableBuilder() {
        // Starts from an empty Builder and carries over only internalOnDiskFormat, oSyncBehaviour
        // and checksum, copying nulls as null. Every other setting starts null, even one set on
        // this instance. Example: for an instance with fileRedundancy and checksum set, the
        // returned builder holds checksum only, so calling build() with no further setters drops
        // fileRedundancy.
        return new Builder().internalOnDiskFormat(this.internalOnDiskFormat).oSyncBehaviour(this.oSyncBehaviour)
        .checksum(this.checksum);
    }

    public String getSummaryMessage() {
        // Entities are appended in a fixed order: metadata replication, metadata tag placement,
        // snapshot frequency, encryption, file tag placement, redundancy details, then recode.
        // Other areas never contribute, such as fileRetention, volumeSnapshotRetention, pageCache
        // or any of the security policies.
        List<PolicySummaryMessage.PolicySummaryEntity> strings = new ArrayList<>();
        // Each block skips a null policy, so an unset area adds nothing to the list instead of
        // failing.
        if (metadataReplication != null) {
            strings.addAll(metadataReplication.getSummary());
        }
        if (metadataTagBasedPlacement != null) {
            // Passes true here and false for fileTagBasedPlacement. That argument is the only
            // difference between the two calls on the shared TagBasedPlacementPolicy type.
            strings.addAll(metadataTagBasedPlacement.getSummary(true));
        }
        if (volumeSnapshotFrequency != null) {
            strings.addAll(volumeSnapshotFrequency.getSummary());
        }
        if (volumeEncryptionPolicy != null) {
            strings.addAll(volumeEncryptionPolicy.getSummary());
        }
        if (fileTagBasedPlacement != null) {
            strings.addAll(fileTagBasedPlacement.getSummary(false));
        }
        if (fileRedundancy != null) {
            // getRedundancy() must return a non-null value, because a switch on a null enum throws
            // NullPointerException.
            switch(fileRedundancy.getRedundancy()) {
                // Adds exactly one entity of this type and consults neither details field.
                case AUTO_WRITE_SEQUENTIAL:
                    strings.add(new PolicySummaryMessage.PolicySummaryEntity(PolicySummaryMessage.PolicyEntityType.AUTO_WRITE_SEQUENTIAL, ""));
                    break;
                // Only ecRedundancyDetails is read here, even when replicationRedundancyDetails is
                // also set. A null EC details field adds nothing, so the summary then shows no
                // redundancy at all. Example: EC with both detail fields set yields only the EC
                // entities.
                case EC:
                    if (ecRedundancyDetails != null) {
                        strings.addAll(ecRedundancyDetails.getSummary());
                    }
                    break;
                // Mirror of the EC case: only the replication details are read, and they are
                // skipped when null.
                case REPLICATION:
                    if (replicationRedundancyDetails != null) {
                        strings.addAll(replicationRedundancyDetails.getSummary());
                    }
                    break;
                // Any other redundancy value adds no entity.
                default:
                    break;
            }
        }
        // Recode entities come after redundancy, last in the list.
        if (fileRecode != null) {
            strings.addAll(fileRecode.getSummary());
        }
        // Hands the whole list to PolicySummaryMessage.getMessage, which builds the returned
        // string. When every summarised policy is null, the list is empty.
        return PolicySummaryMessage.getMessage(strings);
    }
}
