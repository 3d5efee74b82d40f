package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;

/**
 * State-objects are used to clearly communicate what user view their components have.
 * State includes things like e.g. filter-expressions + specified sorting / grouping criteria. States are created during
 * navigation-transitions, expected to be "final" (immutable), and should not be modified during their lifetime.
 * A transition error might happen, e.g. RPC is too slow, if during navigation away from a page or confirmation-dialog
 * a (RPC) callback modifies a state-object.
 */
public class NotificationRuleListState extends ListState {

  /** parse existing tokens into states / copy states to tokens */
  public static class Tokenizer implements PlaceTokenizer<NotificationRuleListState> {
    @Override
    public NotificationRuleListState getPlace(String token) {
      // The token is ignored, so filter, group and sort always come back as defaults after a URL
      // reload.
      return new NotificationRuleListState();
    }

    @Override
    public String getToken(NotificationRuleListState place) {
      return place.toString();
    }
  }

  /** remember for each place the last edited state across sessions */
  private static final String MEMORY_KEY = "notificationRuleList-state";

  /**
   * Sorts on the "name" field despite the constant's name.
   */
  public static final SortingCriteria SORTBY_UUID = new SortingCriteria("name", true);

  // UUID is default display-sorting
  public static final SortingCriteria DEFAULT_SORT = SORTBY_UUID;
  
  private static final String DEFAULT_GROUP = "NONE";
	
  public NotificationRuleListState() {
    super();
  }

  // copy-constructor
  public NotificationRuleListState(NotificationRuleListState other) {
    super(other);
  }
  
  @Override
  public String getGroup() {
	    // Always "NONE", whatever value is stored under the group key.
	    return DEFAULT_GROUP;
  }
  
  public boolean differsOnFilterOrSort(NotificationRuleListState newState) {
    // True if filter, group or sort differ, so a change to any of the three triggers a re-query.
    return differsOnKey(StateKey.FILTER.getValue(), newState) || differsOnKey(StateKey.GROUP.getValue(), newState)
           || differsOnKey(StateKey.SORT.getValue(), newState);
  }

  @Override
  public boolean isAccessGranted(UserPrivileges privileges) {
    // Readonly users may also open the list.
    return privileges.hasAccessToFeature(UserPrivileges.UiFeature.NOTIFICATION_RULES,
        UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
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
	    // Only "NONE" is accepted, so any other stored grouping is rejected.
	    return DEFAULT_GROUP.equals(grouping);
  }
}
