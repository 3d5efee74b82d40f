/*
 * Parses a task filter, either typed filter-box text or a URL fragment, through FilterData, then
 * tests tasks against it. When ID: values are present, they are cut down to root task IDs and only
 * those IDs decide a match. Otherwise the whole filter text is matched case-insensitively as a
 * substring of the task ID, target UUID, resolved volume name, state or type. An empty filter lets
 * every task pass.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.utils.filter.FilterConstants;
import com.peldavik.ui.webconsole.client.utils.filter.FilterData;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.List;

/**
 * A task-filter is parsed from filter_as_text or filter_as_url strings containing one of the following
 * <ul>
 * <li><b>Filter Text</b> (not a tag) - finds match only with task-ID/task-state/task-type/target-ID/volume-name </li>
 * <li><b>Tag ID</b> - exact search on task-ID</li>
 * </ul>
 */
public class TaskFilter extends FilterData {
  public interface WidgetMessages extends Messages {
    // @formatter:off
    @DefaultMessage("Looks for matches in task <i>state</i>, <i>type</i> and <i>target</i> (device ID, volume name/uuid)."
        + "<br>Use <b>ID:&lttask ID&gt</b> to get exact matches for task ID.")
    @Description("Dialog message")
    String filterHelpText();
    // @formatter:on
  }

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  public enum Prefix {
    ID
  }

  /**
   * Values given for the ID key, each cut down to its root ID; when this is null, test falls back
   * to full-text matching.
   */
  private List<String> rootTaskIds;

  private TaskFilter(String text, FilterConstants.Format format) {
    super(text, format);
    rootTaskIds = getValuesByKey(TaskFilter.Prefix.ID.name());
    if(rootTaskIds != null) {
      for(int i = 0; i < rootTaskIds.size(); i++) {
        String taskId = rootTaskIds.get(i);
        // Everything from the first dot on is dropped, so "abc.3.1" becomes "abc"; the list
        // returned by getValuesByKey is changed in place.
        if(taskId.contains(".")) {
          String newRootId = taskId.substring(0, taskId.indexOf("."));
          rootTaskIds.set(i, newRootId);
        }
      }
    }
  }

  public static TaskFilter parseTextFormat(String text) {
    return new TaskFilter(text, FilterConstants.Format.FILTERBOX_TEXT);
  }

  public static TaskFilter parseUrlFormat(String text) {
    return new TaskFilter(text, FilterConstants.Format.URI_FRAGMENT);
  }

  /**
   * ID values take precedence, so any free text is ignored as soon as an ID value is present.
   */
  public boolean test(TaskInfo ti, VolumeResolver volumeResolver) {
    if(rootTaskIds != null) {
      // task-IDs are OR-ed, so a match with any of them is enough.
      return StringUtil.containsIgnoreCase(rootTaskIds, ti.getTaskId());
    } else if(!Strings.isNullOrEmpty(getFullText())) {
      // Both sides are lowercased, so the search ignores case; for example, "run" matches state
      // RUNNING through "running".
      String lowerCaseFilterText = getFullText().toLowerCase();
      String volumeNameOfTask = volumeResolver.getVolumeName(ti.getSingleTargetUuidFromRestrictionLists());
      boolean returnValue = ti.getTaskId().toLowerCase().indexOf(lowerCaseFilterText) >= 0 || ti
          .getSingleTargetUuidFromRestrictionLists().toLowerCase().indexOf(lowerCaseFilterText) >= 0
          // volumeName can be null or empty.
          || !Strings.isNullOrEmpty(volumeNameOfTask) && volumeNameOfTask.toLowerCase()
          .indexOf(lowerCaseFilterText) >= 0 || ti.getTaskState().name().toLowerCase()
          .indexOf(lowerCaseFilterText) >= 0 || ti.getTaskType().name().toLowerCase()
          .indexOf(lowerCaseFilterText) >= 0;
      return returnValue;
    } else {
      // With no ID values and an empty text, every task matches.
      return true;
    }
  }
}
