package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;

/**
 * State-objects are used to clearly communicate what user view their components have.
 * State includes things like e.g. filter-expressions + specified sorting / grouping criteria. States are created during
 * navigation-transitions, expected to be "final" (immutable), and should not be modified during their lifetime.
 * A transition error might happen, e.g. RPC is too slow, if during navigation away from a page or confirmation-dialog
 * a (RPC) callback modifies a state-object.
 */
public class RuleListState extends ListState {

  /** parse existing tokens into states / copy states to tokens */
  public static class Tokenizer implements PlaceTokenizer<RuleListState> {
    @Override
    public RuleListState getPlace(String token) {
      RuleListState place = new RuleListState();
      place.parse(token);
      return place;
    }

    @Override
    public String getToken(RuleListState place) {
      return place.toString();
    }
  }

  /** remember for each place the last edited state across sessions */
  private static final String MEMORY_KEY = "ruleList-state";

  /**
   * Changing these keys breaks saved URL tokens.
   */
  public static final SortingCriteria SORTBY_RULEID = new SortingCriteria("id", true);
  public static final SortingCriteria SORTBY_ENABLED = new SortingCriteria("e", true);
  public static final SortingCriteria SORTBY_FIRING = new SortingCriteria("f", true);
  public static final SortingCriteria SORTBY_SEVERITY = new SortingCriteria("s", true);

  /**
   * Group values are RuleGroupType names, so isValidGrouping accepts exactly these names.
   */
  public static final String GROUPBY_SUBJECT = RuleDescriptor.RuleGroupType.SUBJECT.name();
  public static final String GROUPBY_NONE = RuleDescriptor.RuleGroupType.NONE.name();

  // ruleId is the default display-sorting
  public static final SortingCriteria DEFAULT_SORT = SORTBY_RULEID;

  // 'SUBJECT' is default grouping
  public static final String DEFAULT_GROUP = GROUPBY_SUBJECT;

  public RuleListState() {
    super();
  }

  // copy-constructor
  public RuleListState(RuleListState other) {
    super(other);
  }

  public boolean differsOnFilterOrSort(RuleListState newState) {
    return differsOnKey(StateKey.FILTER.getValue(), newState) || differsOnKey(StateKey.GROUP.getValue(), newState)
           || differsOnKey(StateKey.SORT.getValue(), newState);
  }

  @Override
  public boolean isAccessGranted(UserPrivileges privileges) {
    return privileges.hasAccessToFeature(UserPrivileges.UiFeature.ALERT_RULES, UserPrivileges.AccessType.FULL,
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
      // valueOf throws on an unknown name and throws on null, so both are treated as invalid.
      RuleDescriptor.RuleGroupType.valueOf(grouping);
      return true;
    } catch (Exception e) {
      // fall through
    }
    // A false result lets the base class reject the grouping, presumably falling back to SUBJECT.
    return false;
  }
}
