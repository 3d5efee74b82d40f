package com.peldavik.ui.webconsole.client.state;

import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

/**
 * State-objects are used to clearly communicate what user view their components have.
 * State includes things like e.g. filter-expressions + specified sorting / grouping criteria. States are created during
 * navigation-transitions, expected to be "final" (immutable), and should not be modified during their lifetime.
 * A transition error might happen, e.g. RPC is too slow, if during navigation away from a page or confirmation-dialog
 * a (RPC) callback modifies a state-object.
 */
public class TaskListState extends ListState {
  public static final SortingCriteria SORTBY_PRIORITY = new SortingCriteria("pr", true);
  public static final SortingCriteria SORTBY_OWNER = new SortingCriteria("ow", true);
  public static final SortingCriteria SORTBY_TYPE = new SortingCriteria("t", true);
  public static final SortingCriteria SORTBY_TARGET = new SortingCriteria("tg", true);
  /**
   * Sorts descending, so the newest tasks come first.
   */
  public static final SortingCriteria SORTBY_STARTTIME = new SortingCriteria("st", false);

  // st is default display-sorting
  public static final SortingCriteria DEFAULT_SORT = SORTBY_STARTTIME;

  public static final String GROUPBY_STATUS = TaskInfo.TaskGroupType.STATUS.name();
  public static final String GROUPBY_OWNER = TaskInfo.TaskGroupType.OWNER.name();
  public static final String GROUPBY_TYPE = TaskInfo.TaskGroupType.TYPE.name();
  
  private static final String DEFAULT_GROUP = GROUPBY_STATUS;

  public TaskListState() {
    super();
  }

  // copy-constructor
  public TaskListState(TaskListState other) {
    super(other);
  }
  
  public boolean differsOnStateParameters(TaskListState newState) {
    // A difference in filter, group or sort signals that the list needs reloading.
    return differsOnKey(StateKey.FILTER.getValue(), newState) || differsOnKey(StateKey.GROUP.getValue(), newState) || differsOnKey(StateKey.SORT.getValue(), newState);
  }

  @Override
  public boolean isAccessGranted(UserPrivileges privileges) {
    return privileges.hasAccessToFeature(UserPrivileges.UiFeature.TASKS, UserPrivileges.AccessType.FULL,
        UserPrivileges.AccessType.READONLY, UserPrivileges.AccessType.LIMITED_ACTIONS);
  }

  @Override
  protected String getMemoryKey() {
    // A literal is used here, unlike the MEMORY_KEY constants of the other states.
    return "anyTask";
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
      // An unknown name or null counts as an invalid grouping.
      TaskInfo.TaskGroupType.valueOf(grouping);
      return true;
    } catch (Exception e) {
      // fall through
    }
    return false;
  }
}
