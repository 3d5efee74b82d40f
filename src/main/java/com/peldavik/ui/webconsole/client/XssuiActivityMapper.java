/*
 * Maps each Place class to one shared activity instance and pushes the place into it before
 * returning it.
 */
package com.peldavik.ui.webconsole.client;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.activity.shared.ActivityMapper;
import com.google.gwt.place.shared.Place;

import java.util.HashMap;
import java.util.Map;

public class XssuiActivityMapper implements ActivityMapper {

  private Map<Class<? extends Place>, XssuiActivity> activities;

  public XssuiActivityMapper() {
    activities = new HashMap<>();
  }

  public <P extends Place> void registerActivity(XssuiActivity activity, Class<P> placeClass) {
    // A later registration for the same place class replaces the earlier one.
    activities.put(placeClass, activity);
  }

  @Override
  public Activity getActivity(Place place) {
    // Lookup uses the exact runtime class, so a subclass of a registered place gets no activity.
    XssuiActivity activity = activities.get(place.getClass());
    if (activity == null) {
      return null;
    }
    // If applying the state throws, the error is printed and the activity is still returned.
    try {
      activity.onNewApplicationState(place);
    } catch (Throwable e) {
      System.err.println("Exception while setting state on activity: " + e.getMessage());
    }
    return activity;
  }
}
