package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

/**
 * State-objects are used to clearly communicate what user view their components have.
 * State includes things like e.g. filter-expressions + specified sorting / grouping criteria. States are created during
 * navigation-transitions, expected to be "final" (immutable), and should not be modified during their lifetime.
 * A transition error might happen, e.g. RPC is too slow, if during navigation away from a page or confirmation-dialog
 * a (RPC) callback modifies a state-object.
 */
public class ServiceListState extends ListState {

  /** parse existing tokens into states / copy states to tokens */
  public static class Tokenizer implements PlaceTokenizer<ServiceListState> {
    @Override
    public ServiceListState getPlace(String token) {
      ServiceListState place = new ServiceListState();
      place.parse(token);
      return place;
    }

    @Override
    public String getToken(ServiceListState place) {
      return place.toString();
    }
  }

  /** remember for each place the last edited state across sessions */
  private static final String MEMORY_KEY = "serviceList-state";

  /**
   * "n" and "id" are the token keys for server and UUID sorting.
   */
  public static final SortingCriteria SORTBY_SERVER = new SortingCriteria("n", true);
  public static final SortingCriteria SORTBY_UUID = new SortingCriteria("id", true);
  public static final SortingCriteria SORTBY_TYPE = new SortingCriteria("t", true);

  // server is the default display-sorting
  public static final SortingCriteria DEFAULT_SORT = SORTBY_SERVER;

  /**
   * Grouping values are ServiceGroupType names and must match that enum for isValidGrouping.
   */
  public static final String GROUPBY_NONE = ServiceDescriptor.ServiceGroupType.NONE.name();
  public static final String GROUPBY_SERVER = ServiceDescriptor.ServiceGroupType.SERVER.name();
  public static final String GROUPBY_SERVICE_TYPE = ServiceDescriptor.ServiceGroupType.SERVICE_TYPE.name();
  public static final String GROUPBY_FAILURE_DOMAIN = ServiceDescriptor.ServiceGroupType.FAILURE_DOMAIN.name();
		  
  // 'SERVER' is default grouping
  private static final String DEFAULT_GROUP = GROUPBY_SERVER;

  public ServiceListState() {
    super();
  }

  // copy-constructor
  public ServiceListState(ServiceListState other) {
    super(other);
  }

  public boolean differsOnFilterOrSort(ServiceListState newState) {
    return differsOnKey(StateKey.FILTER.getValue(), newState) || differsOnKey(StateKey.GROUP.getValue(), newState)
           || differsOnKey(StateKey.SORT.getValue(), newState);
  }

  @Override
  public boolean isAccessGranted(UserPrivileges privileges) {
    return privileges.hasAccessToFeature(UserPrivileges.UiFeature.SERVICES, UserPrivileges.AccessType.FULL,
        UserPrivileges.AccessType.READONLY);
  }

  @Override
  protected String getMemoryKey() {
    return MEMORY_KEY;
  }

  @Override
  protected SortingCriteria getDefaultSortingCriteria() {
    return DEFAULT_SORT;
  }

  @Override
  protected String getDefaultGrouping() {
    return DEFAULT_GROUP;
  }

  @Override
  protected boolean isValidGrouping(String grouping) {
    try {
      // An unknown name or null makes valueOf throw, so the grouping is invalid.
      ServiceDescriptor.ServiceGroupType.valueOf(grouping);
      return true;
    } catch (Exception e) {
      // fall through
    }
    return false;
  }
}
