/*
 * Static helpers for the task UI. One groups target restriction strings by identifier. One renders
 * a file filter as readable text. One turns a scheduling reason into a localized message. The last
 * two decide whether a task in a status group can be selected and whether a task type moves or
 * copies data. The mapping helpers throw IllegalStateException for an enum value they have no case
 * for.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.RpcTarget;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.ParseException;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Filter;

import java.util.List;

public class TaskUtils {
  // @formatter:off
  public interface WidgetMessages extends Messages {
    
    
    @Description("Scheduling reason")
    @DefaultMessage("Not scheduled as all subtask are terminated")
    String allSubtasksTerminated();
    
    @Description("Scheduling reason")
    @DefaultMessage("Not scheduled so higher priority task can run")
    String higherPriorityTask();
    
    @Description("Scheduling reason")
    @DefaultMessage("Not scheduled as system is not in maintenance window")
    String notInMaintenanceWindow();
    
    @Description("Scheduling reason")
    @DefaultMessage("Not scheduled to limit number of inaccessible devices")
    String numberOfInaccessibleDeviceLimit();
    
    @Description("Scheduling reason")
    @DefaultMessage("Not scheduled due to number of tasks limit")
    String numberOfTasks();
    
    @Description("Scheduling reason")
    @DefaultMessage("Not scheduled due to task preconditions")
    String preconditionViolation();
    
    @Description("Scheduling reason")
    @DefaultMessage("Not scheduled due to user action")
    String userAction();
  }
  // @formatter:on
  
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Only static members, so no instances are created.
   */
  private TaskUtils() {}

  /**
   * Parses each restriction with RpcTarget.parse and groups the values under their identifier in
   * input order. Duplicates are kept, unparsable strings are dropped, and an empty list gives an
   * empty multimap.
   */
  public static Multimap<RpcTarget.RpcTargetIdentifier, String> convertRpcTargetsToMap(List<String> restrictions) {
    Multimap<RpcTarget.RpcTargetIdentifier, String> restrictionMap = ArrayListMultimap.create();
    for (String restriction : restrictions) {
      try {
        RpcTarget parsedRpcTarget = RpcTarget.parse(restriction);
        restrictionMap.put(parsedRpcTarget.getIdentifier(), parsedRpcTarget.getValue());
      } catch (ParseException e) {
        // unparsable targets are skipped.
      }
    }
    return restrictionMap;
  }

  /**
   * Returns metric, operator and formatted value joined by spaces; for example, SMALLER_THAN on
   * LAST_ACCESS_AGE_S gives "last access time < " followed by the formatted seconds.
   */
  public static String convertToHumanReadable(Filter filter) {
    String metric = "";
    String value = "";
    String postfix = "";

    // @formatter:off
    String operator;
    // An operator without a case here throws instead of producing text.
    switch (filter.getOperator()) {
      case EQUALS:
        operator = "=";
        break;
      case LARGER_THAN:
        operator = ">";
        break;
      case SMALLER_THAN:
        operator = "<";
        break;
      case SMALLER_THAN_OR_EQUAL_TO:
        operator = "<=";
        break;
      case LARGER_THAN_OR_EQUAL_TO:
        operator = ">=";
        break;
      default:
        throw new IllegalStateException("Unknown filter operator: " + filter.getOperator());
    }

    // A type without a case here leaves metric and value empty, so only the operator remains
    // between spaces.
    switch(filter.getType()) {
      case CURRENT_FILE_SIZE: 
        metric = "size";
        // The size value is rendered with the decimal bytes formatter.
        value = NumberUnitFormatter.getDecimalBytesFormat().format(filter.getValue());
        break;
      case LAST_ACCESS_AGE_S:
        metric = "last access time";
        value = Tools.formatSeconds(filter.getValue(), false);
        break;
      case LAST_MODIFICATION_AGE_S:
        metric = "last modification time";
        value = Tools.formatSeconds(filter.getValue(), false);
        break;
    }

    // @formatter:on

    return metric + " " + operator + " " + value + postfix;
  }

  /**
   * Each case returns its message directly, so the throw after the switch is reached only by a
   * reason with no case.
   */
  public static String convertSchedulingReasonToHumanReadable(TaskInfo.SchedulingReason reason) {
    switch (reason) {

      case ALL_SUBTASKS_TERMINATED:
        return MESSAGES.allSubtasksTerminated();
      case HAS_HIGHER_PRIORITY_TASK:
        return MESSAGES.higherPriorityTask();
      case NOT_IN_MAINTENANCE_WINDOW:
        return MESSAGES.notInMaintenanceWindow();
      case NUMBER_OF_INACCESSIBLE_DEVICES_LIMIT:
        return MESSAGES.numberOfInaccessibleDeviceLimit();
      case NUMBER_OF_TASKS_LIMIT:
        return MESSAGES.numberOfTasks();
      case PRECONDITION_VIOLATION:
        return MESSAGES.preconditionViolation();
      case USER_ACTION:
        return MESSAGES.userAction();
    }
    throw new IllegalStateException("Unknown scheduling decision reason: " + reason);
  }

  /**
   * Determine whether a task in a status group can be selected.
   * This is true if the user can select the task and perform actions on it.
   * @return true is the task can be selected.
   */
  public static boolean canBeSelected(TaskInfo.TaskStatusGroup statusGroup) {
    // Only CANCELING and FINISHED cannot be selected; every other listed group can, and an
    // unlisted group throws.
    switch (statusGroup) {
      case CANCELED:
      case FAILED:
      case FINISHED_WITH_ERRORS:
      case RUNNING:
      case LONG_RUNNING:
      case QUEUED:
      case SCHEDULED:
        return true;
      case CANCELING:
      case FINISHED:
        return false;
    }
    throw new IllegalStateException("Unknown task status: " + statusGroup);
  }

  /**
   * Check whether a task is a COPY, MOVE, RECODE, PUSH_DATA or PULL_DATA task
   * @return true if the task is a copy, move, recode, push or pull task
   */
  public static boolean isCopyTypeTask(TaskInfo.TaskType type) {
    // Exactly five types count: COPY_FILES, MOVE_FILES, RECODE_FILES, PUSH_DATA and PULL_DATA.
    return type == TaskInfo.TaskType.COPY_FILES || type == TaskInfo.TaskType.MOVE_FILES || type == TaskInfo.TaskType.RECODE_FILES || type == TaskInfo.TaskType.PUSH_DATA
        || type == TaskInfo.TaskType.PULL_DATA;
  }
}
