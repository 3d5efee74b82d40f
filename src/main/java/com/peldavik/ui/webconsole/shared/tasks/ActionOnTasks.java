/*
 * Names a batch of task ids and one action, cancel, resume or retry, that applies to all of them;
 * values are set only through the nested Builder.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import java.io.Serializable;
import java.util.List;

public class ActionOnTasks implements Serializable {
private static final long serialVersionUID = 1L;
private List<String> taskIds;
private ActionType actionType;
public enum ActionType {
CANCEL, RESUME, RETRY 
}
public static class Builder {
private List<String> taskIds;
private ActionType actionType;
/**
 * Keeps the caller's list itself, so later changes to it show through getTaskIds.
 */
public Builder taskIds(List<String> taskIds) {
this.taskIds = taskIds;
return this;
}
public Builder actionType(ActionType actionType) {
this.actionType = actionType;
return this;
}
public ActionOnTasks build() {
return new ActionOnTasks(this);
}
}
/**
 * Public and not deprecated; it leaves both fields null.
 */
public ActionOnTasks() {}
private ActionOnTasks(Builder builder) {
this.taskIds = builder.taskIds;
this.actionType = builder.actionType;
}
public List<String> getTaskIds() {
return taskIds;
}
public ActionType getActionType() {
return actionType;
}
}
