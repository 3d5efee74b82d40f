/*
 * GWT event that delivers an AppLayout to handlers registered under TYPE through onLayoutChange.
 */
package com.peldavik.ui.webconsole.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class LayoutChangeEvent extends GwtEvent<LayoutChangeEvent.Handler> {

    public static final Type<Handler> TYPE = new Type<Handler>();

    /**
     * Held by reference, so getNewLayout returns the same object the sender built, and later
     * setter calls on it stay visible.
     */
    private AppLayout appLayout;

    public LayoutChangeEvent(AppLayout appLayout) {
        this.appLayout = appLayout;
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }

    public AppLayout getNewLayout() {
        return appLayout;
    }


    @Override
    protected void dispatch(Handler handler) {
        handler.onLayoutChange(this);
    }

    public interface Handler extends EventHandler {
        void onLayoutChange(LayoutChangeEvent event);
    }

}
