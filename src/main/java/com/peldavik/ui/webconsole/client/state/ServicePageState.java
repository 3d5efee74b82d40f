package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;

/**
 * State-objects are used to clearly communicate what user view their components have.
 * State includes things like e.g. filter-expressions + specified sorting / grouping criteria. States are created during
 * navigation-transitions, expected to be "final" (immutable), and should not be modified during their lifetime.
 * A transition error might happen, e.g. RPC is too slow, if during navigation away from a page or confirmation-dialog
 * a (RPC) callback modifies a state-object.
 */
public class ServicePageState extends XssuiPlace {

  public static final String LOG_LEVEL_WARN = "warning";
  public static final String LOG_LEVEL_FULL = "full";
  /**
   * The warning level is used when the token carries no filter.
   */
  private static final String DEFAULT_FILTER = LOG_LEVEL_WARN;

  public ServicePageState() {
    super();
  }

  // copy-constructor
  public ServicePageState(ServicePageState other) {
    super(other);
  }

  public String getStatusPageAddress() {
    // Empty when no address was given in the token.
    return get(StateKey.ADDRESS.getValue(), "");
  }

  public ServicePageState setStatusPageAddress(String v) {
    setState(StateKey.ADDRESS.getValue(), v);
    return this;
  }

  public String getFilter() {
    // Returns "warning" when the filter is unset.
    return get(StateKey.FILTER.getValue(), DEFAULT_FILTER);
  }

  public ServicePageState setFilter(String v) {
    setState(StateKey.FILTER.getValue(), v);
    return this;
  }

  public boolean differsOnFilter(ServicePageState newState) {
    return differsOnKey(StateKey.FILTER.getValue(), newState);
  }

  /** parse existing tokens into states / copy states to tokens */
  public static class Tokenizer implements PlaceTokenizer<ServicePageState> {
    @Override
    public ServicePageState getPlace(String token) {
      ServicePageState place = new ServicePageState();
      place.parse(token);
      return place;
    }

    @Override
    public String getToken(ServicePageState place) {
      return place.toString();
    }
  }

  @Override
  public boolean isAccessGranted(UserPrivileges privileges) {
    // No access types are passed, unlike the other pages.
    return privileges.hasAccessToFeature(UserPrivileges.UiFeature.SERVICE_PAGE);
  }
}
