/*
 * Reads and updates one cluster metadata record kept in the given table under a fixed key. Each
 * getter fetches the record again and returns one field; getClusterUuid also pushes the UUID into
 * a shared ErrorEvent. acceptTermsAndConditions reads and writes in a single batch and refuses a
 * second acceptance. initialize must write the record before any getter runs, because the getters
 * cast and dereference it without a null check.
 */
package com.peldavik.registry.database.accounting;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.proto.GLOBALCONFIGURATION.ClusterMetadata;
import com.peldavik.proto.GLOBALCONFIGURATION.TermsAndConditionsMetadata;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table2;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class ClusterInfo {

    /**
     * Every method reads or writes this one key, so the table holds a single cluster record.
     */
    final static String CLUSTER_KEY = "this";

    /**
     * Set again on every getClusterUuid call.
     */
    private final static ErrorEvent clusterUuidOption = new ErrorEvent("/registry/cluster_uuid",
            "Cluster membership of this service");

	/**
	 * Used only to render the acceptance day, as two-digit day and month and a four-digit year, in
	 * the already-accepted error message.
	 */
	private final static DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	private final Table2 store;

	public ClusterInfo(Table2 store) {
        this.store = store;
	}
	
    public String getClusterUuid()
    {
        // With no record stored, metadata is null and the next line throws NullPointerException.
        GLOBALCONFIGURATION.ClusterMetadata metadata = (GLOBALCONFIGURATION.ClusterMetadata) store.get(CLUSTER_KEY);
        String clusterUuid = metadata.getClusterUuid();
        clusterUuidOption.set(clusterUuid);
        return clusterUuid;
    }


    public long getInstallTime()
    {
        GLOBALCONFIGURATION.ClusterMetadata metadata = (GLOBALCONFIGURATION.ClusterMetadata) store.get(CLUSTER_KEY);
        // Seconds since the epoch, as written by initialize.
        return metadata.getInstallTimeS();
    }

    public GLOBALCONFIGURATION.TermsAndConditionsMetadata getTermsAndConditions()
    {
        GLOBALCONFIGURATION.ClusterMetadata metadata = (GLOBALCONFIGURATION.ClusterMetadata) store.get(CLUSTER_KEY);
        return metadata.getTermsAndConditionsAccepted();
    }

    /**
     * The read and the write share one batch, so the accepted check and the update are applied
     * together.
     */
    public void acceptTermsAndConditions(GLOBALCONFIGURATION.TermsAndConditionsMetadata termsAndConditionsMetadata) throws ErrorResponseException{
         try (DatabaseTransaction batch = store.newBatch()) {
            GLOBALCONFIGURATION.ClusterMetadata existingMetaData = (GLOBALCONFIGURATION.ClusterMetadata) store.getInBatch(CLUSTER_KEY, batch);
            final GLOBALCONFIGURATION.TermsAndConditionsMetadata tcMetadata = existingMetaData.getTermsAndConditionsAccepted();
            if (existingMetaData.hasTermsAndConditionsAccepted()) {
                // Stored seconds are scaled to milliseconds, e.g. 1700000000 becomes
                // 1700000000000; the JVM's default zone is used, so the printed day can differ
                // between hosts.
                final LocalDateTime localDateTime = Instant.ofEpochMilli(
                       tcMetadata.getAcceptTimestampS() * 1000L).atZone(ZoneId.systemDefault()).toLocalDateTime();
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_EXISTS_ALREADY, 
                        "Terms and conditions are already accepted by user: %s on %s", tcMetadata.getAcceptedByUser(), localDateTime.format(DATE_FORMAT));
            } else {
                // Only the terms-and-conditions sub-message is replaced; the UUID and install
                // fields carry over from the existing record.
                final GLOBALCONFIGURATION.ClusterMetadata newClusterMetadata = existingMetaData.toBuilder().setTermsAndConditionsAccepted(termsAndConditionsMetadata).build();
                store.putIn(CLUSTER_KEY, newClusterMetadata, batch);
                // Commit happens only on this branch; when the exception is thrown, the batch is
                // closed without a commit.
                batch.commit();
            }
        }
    }

    /**
     * Static, so it can run while the table is being created; the caller owns the batch and must
     * commit it.
     */
    static public void initialize(String clusterId, Table2 tableCreatedViaLayout, DatabaseTransaction batch)
    {
        // Milliseconds are divided down to whole seconds, e.g. 1700000123456 becomes 1700000123.
        GLOBALCONFIGURATION.ClusterMetadata c = GLOBALCONFIGURATION.ClusterMetadata.newBuilder().setClusterUuid(clusterId).setInstallTimeS(Clock.currentTimeMillis() / 1000l).setInstallVersion("4.6 (b5586d07fc)").build();

        tableCreatedViaLayout.putIn(CLUSTER_KEY, c, batch);
    }
	
}
