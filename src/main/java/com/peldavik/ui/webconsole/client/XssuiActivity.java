/*
 * Base for activities that receive place state through onNewApplicationState and record whether
 * they are running through start and stop.
 */
package com.peldavik.ui.webconsole.client;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.place.shared.Place;

public abstract class XssuiActivity extends AbstractActivity {

  private boolean isActive;

  public abstract void onNewApplicationState(Place place);

  protected void start() {
    isActive = true;
  }

  protected void stop() {
    isActive = false;
  }

  protected boolean isActive() {
    return isActive;
  }
}
