/*
 * GWT event announcing that one kind of data, chosen from DataType, has changed, along with the
 * caller id it was raised for. Handlers registered under TYPE receive it through onDataChange.
 */
package com.peldavik.ui.webconsole.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class DataChangeEvent extends GwtEvent<DataChangeEvent.Handler> {

    public interface Handler extends EventHandler {
        void onDataChange(DataChangeEvent event);
    }

    public enum  DataType {
        HM_CONFIG,
        CLUSTER_NAME,
        LICENSE,
        TASK_STATE,
        VOLUME_STATE,
        DEVICE_STATE,
        ALERT_STATE,
        CLIENT_STATE, SERVICE_STATE, S3_CONFIG
    }

    /**
     * One type token shared by every instance, so a handler gets every data kind and has to check
     * getDataType itself.
     */
    public static final Type<Handler> TYPE = new Type<Handler>();

    private DataType dataType;
    private String callerId;

    public DataChangeEvent(DataType dataType, String callerId) {
        this.dataType = dataType;
        this.callerId = callerId;
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }


    @Override
    protected void dispatch(Handler handler) {
        handler.onDataChange(this);
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getCallerId() {
        return callerId;
    }

}
