package com.peldavik.alerting;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.registry.database.Table2;

import java.util.List;

/**
 * The alerts of the alert manager, as stored in the registry's alerts table (keyed by alert
 * identifier), so that they outlive a restart or a change of the registry master. The table is
 * set once the registry database is open.
 */
public class AlertStore {

    /**
     * Volatile so a table set by one thread is seen by all others without locking.
     */
    private volatile Table2<AUTOMATION.PersistentAlert> alerts;

    public AlertStore() {
    }

    public void setTable(Table2 alerts) {
        this.alerts = alerts;
    }

    private Table2<AUTOMATION.PersistentAlert> table() {
        // Any call before setTable fails here with IllegalStateException instead of a
        // NullPointerException deeper down.
        Preconditions.checkState(alerts != null, "Alert store has no table yet");
        return alerts;
    }

    public List<AUTOMATION.PersistentAlert> getAllAlerts() {
        return table().listAll();
    }

    /** @return the stored alert, or null if there is none with this identifier */
    public AUTOMATION.PersistentAlert getAlert(String alertIdentifier) {
        return table().get(alertIdentifier);
    }

    public void storeAlert(String alertIdentifier, AUTOMATION.PersistentAlert alert) {
        table().store(alertIdentifier, alert);
    }

    public void updateAlert(AUTOMATION.PersistentAlert alert) throws ErrorResponseException {
        // Keyed by the alert's own identifier, so this replaces the record storeAlert wrote under
        // that key.
        table().store(alert.getAlertIdentifier(), alert);
    }

    public void deleteAlert(String alertIdentifier) {
        table().delete(alertIdentifier);
    }
}
