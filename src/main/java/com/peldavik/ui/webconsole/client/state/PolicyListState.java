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
public class PolicyListState extends ListState {

  /** parse existing tokens into states / copy states to tokens */
  public static class Tokenizer implements PlaceTokenizer<PolicyListState> {
    @Override
    public PolicyListState getPlace(String token) {
      PolicyListState place = new PolicyListState();
      // Unlike the notification rule tokenizer, this one restores the filter, sort and group from
      // the URL token.
      place.parse(token);
      return place;
    }

    @Override
    public String getToken(PolicyListState place) {
      return place.toString();
    }
  }

  /** remember for each place the last edited state across sessions */
  private static final String MEMORY_KEY = "policyList-state";

  /**
   * Defaults to descending, so the highest ordering number comes first.
   */
  public static final SortingCriteria SORTBY_ORDERING_NUMBER = new SortingCriteria("order", false);
  public static final SortingCriteria SORTBY_SCOPE = new SortingCriteria("scope", true);

  // 'NONE' is default grouping
  private static final String DEFAULT_GROUP = "NONE";
  
  public PolicyListState() {
    super();
  }

  // copy-constructor
  public PolicyListState(PolicyListState other) {
    super(other);
  }

  public String getEffectivePolicyQuery() {
    // Kept under its own key, separate from the plain list filter.
    return get(StateKey.FILTER_POLICY.getValue());
  }

  public PolicyListState setEffectivePolicyQuery(String v) {
    setState(StateKey.FILTER_POLICY.getValue(), v);
    // Returns this so setters can be chained onto a copied state.
    return this;
  }

  public boolean differsOnStateParameters(PolicyListState newState) {
    // Only the filter is compared here, so a sort or group change alone reports no difference.
    return differsOnKey(StateKey.FILTER.getValue(), newState);
  }

  @Override
  public boolean isAccessGranted(UserPrivileges privileges) {
    return privileges.hasAccessToFeature(UserPrivileges.UiFeature.POLICY_RULES, UserPrivileges.AccessType.FULL,
        UserPrivileges.AccessType.READONLY);
  }

  @Override
  protected String getMemoryKey() {
    return MEMORY_KEY;
  }

  @Override
  protected SortingCriteria getDefaultSortingCriteria() {
    // There is no default sort here; callers of the base class must cope with null.
    return null;
  }
  
  @Override
  protected String getDefaultGrouping() {
    return DEFAULT_GROUP;
  }

  @Override
  protected boolean isValidGrouping(String grouping) {
    // Only "NONE" is accepted.
    return DEFAULT_GROUP.equals(grouping);
  }
}
