/*
 * Drop-down for choosing how the task list is grouped: one entry per TaskGroupType, shown with
 * localized text and stored under the enum's name, with status grouping selected at the start.
 * getSelectedGroupType turns the stored name back into the enum with valueOf.
 */
package com.peldavik.ui.webconsole.client.ui.tasks.group;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.TaskGroupType;

public class TaskGroupSwitch extends ListBoxExtended {
    private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private final static TaskGroupType DEFAULT_GROUP = TaskGroupType.STATUS;

    public TaskGroupSwitch() {
        // If a TaskGroupType constant has no case in convertToListText, this loop throws and the
        // switch cannot be constructed.
        for (TaskGroupType taskGroup : TaskGroupType.values()) {
            addItem(convertToListText(taskGroup), taskGroup.name());
        }

        // set default
        setSelectedValue(DEFAULT_GROUP.name());
    }

    /**
     * Compares the stored string value with enum names, so it depends on the constructor storing
     * values with name().
     */
    public boolean isGrouped() {
        return getSelectedValueAsString().equals(TaskGroupType.STATUS.name())
                || getSelectedValueAsString().equals(TaskGroupType.OWNER.name())
                || getSelectedValueAsString().equals(TaskGroupType.TYPE.name());
    }

    public TaskGroupType getSelectedGroupType() {
        return TaskGroupType.valueOf(getSelectedValueAsString());
    }

    private static String convertToListText(TaskGroupType type) {
        switch (type) {
        case OWNER:
            return MESSAGES.byOwner();
        case STATUS:
            return MESSAGES.byStatus();
        case TYPE:
            return MESSAGES.byType();
        default:
            throw new IllegalStateException("Unknown device group: " + type);
        }
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("group by status")
        @Description("List item")
        String byStatus();

        @DefaultMessage("group by owner")
        @Description("List item")
        String byOwner();

        @DefaultMessage("group by type")
        @Description("List item")
        String byType();
    }
}
