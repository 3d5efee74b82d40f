/*
 * Declares export group create, list, update, save and delete operations for a subclass to
 * implement, and as a commit listener tells every registered listener after each commit that
 * export groups changed.
 */
package com.peldavik.registry.externallocation;

import com.peldavik.proto.CONFIGURATION;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.CONFIGURATION.CreateGlobalConfigurationResponse;
import com.peldavik.registry.database.CommitListener;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Operations on export configuration
 */
public abstract class ExportGroupOperations implements CommitListener {
    /**
     * Not synchronized; listeners should be added before commits start.
     */
    private final List<ExportGroupListener> listeners = new ArrayList<>();

    /**
     * Package-private, so only classes in this package can extend it.
     */
    ExportGroupOperations() {}

    public void addListener(ExportGroupListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice per commit.
        this.listeners.add(listener);
    }

    @Override
    public void onCommit(LogSequenceNumber lsn) {
        // Notifies listeners in registration order; the sequence number is not passed on, so
        // listeners learn only that something changed, not what.
        for (ExportGroupListener listener : listeners) {
            listener.onExportGroupsChanged();
        }
    }

    /**
     * Untyped entry points take the message as Object; the subclass casts it to its concrete type.
     */
    public abstract void saveExportGroupUntyped(AuthorizedPrincipal principal, String id, Object message) throws ErrorResponseException;

    public abstract CONFIGURATION.CreateGlobalConfigurationResponse createExportGroupUntyped(AuthorizedPrincipal principal, Object message);

    /**
     * Returns a raw Collection, so callers get no element type from this signature.
     */
    public abstract Collection listExportGroups(AuthorizedPrincipal authorizedPrincipal, String id);

    public abstract void updateExportGroupUntyped(AuthorizedPrincipal principal, Object config) throws ErrorResponseException;

    public abstract void deleteExportGroup(AuthorizedPrincipal principal, String id);
}
