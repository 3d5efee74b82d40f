package com.peldavik.registry.database.accounting;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table2;

/**
 * The cluster's system configuration, stored as one record (key "ALL") of the registry's system
 * configuration table.
 */
public class SystemConfigDatabase {

    /**
     * The whole configuration lives under this one key; changing it would lose the stored
     * configuration.
     */
    static final String SYSTEM_CONFIGURATION_KEY = "ALL";

    private final Table2<GLOBALCONFIGURATION.SystemConfiguration> table;

    public SystemConfigDatabase(Table2 table) {
        this.table = table;
    }

    /** The configuration a new cluster starts with. */
    public static GLOBALCONFIGURATION.SystemConfiguration getDefaultConfiguration() {
        return GLOBALCONFIGURATION.SystemConfiguration.getDefaultInstance();
    }

    /** The stored configuration, read from the primary; the default one while none is stored. */
    public GLOBALCONFIGURATION.SystemConfiguration getSystemConfiguration() throws ErrorResponseException {
        GLOBALCONFIGURATION.SystemConfiguration configuration =
                (GLOBALCONFIGURATION.SystemConfiguration) table.getFresh(SYSTEM_CONFIGURATION_KEY);
        // The default is returned but not stored, so a read with no stored record writes nothing.
        return configuration == null ? getDefaultConfiguration() : configuration;
    }

    /** The configuration as the transaction sees it (a null transaction reads the stored one). */
    public GLOBALCONFIGURATION.SystemConfiguration getSystemConfiguration(DatabaseTransaction transaction)
            throws ErrorResponseException {
        // Without a transaction, the read goes to the primary like the overload above.
        if (transaction == null) {
            return getSystemConfiguration();
        }
        // Read inside the batch, so a configuration put in the same transaction is seen before it
        // commits.
        GLOBALCONFIGURATION.SystemConfiguration configuration =
                table.getInBatch(SYSTEM_CONFIGURATION_KEY, transaction);
        return configuration == null ? getDefaultConfiguration() : configuration;
    }

    public void setSystemConfiguration(GLOBALCONFIGURATION.SystemConfiguration configuration) {
        // The stored record is replaced as a whole.
        try (DatabaseTransaction transaction = table.newBatch()) {
            table.putIn(SYSTEM_CONFIGURATION_KEY, configuration, transaction);
            transaction.commit();
        }
    }
}
