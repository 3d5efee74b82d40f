package com.peldavik.ui.webconsole.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Signals that the privileges of the logged-in user were set, so views can show or hide what the
 * user may use.
 */
public class UserPrivilegesSetEvent extends GwtEvent<UserPrivilegesSetEvent.Handler> {

  /**
   * Handlers get the event itself; it carries no data, so they read the privileges from elsewhere.
   */
  public interface Handler extends EventHandler {
    void onSet(UserPrivilegesSetEvent event);
  }

  /**
   * One type shared by all instances; handlers registered with it receive every event of this
   * class.
   */
  public static final Type<Handler> TYPE = new Type<Handler>();

  @Override
  public Type<Handler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(Handler handler) {
    handler.onSet(this);
  }
}
