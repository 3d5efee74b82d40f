/*
 * GWT event carrying a DataType and a list of identifiers; dispatch hands it to each handler
 * registered under TYPE through onOutOfSync.
 */
package com.peldavik.ui.webconsole.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

import java.util.List;

/**
 * Event indicating that particular objects are out of sync.
 */
public class DataOutOfSyncEvent extends GwtEvent<DataOutOfSyncEvent.Handler> {

    public interface Handler extends EventHandler {
        void onOutOfSync(DataOutOfSyncEvent event);
    }


    public enum DataType {
        DEVICE,
        ALERT,
        USER,
        CLIENT,
        SERVICE,
        HEALTH,
        STATS
    }
    /**
     * Shared by all instances, so every registered handler sees every DataType and must filter for
     * itself.
     */
    public static final Type<Handler> TYPE = new Type<DataOutOfSyncEvent.Handler>();

    private DataType dataType;
    /**
     * Stored as given, without copying, so later changes to the sender's list show through
     * getIdentifiers.
     */
    private List<String> identifiers;

    public DataOutOfSyncEvent(DataType dataType, List<String> identifiers) {
        this.dataType = dataType;
        this.identifiers = identifiers;
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(Handler handler) {
        handler.onOutOfSync(this);
    }

    public DataType getDataType() {
        return dataType;
    }

    public List<String> getIdentifiers() {
        return identifiers;
    }

}
