package com.peldavik.ui.webconsole.client.ui.tasks;

import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.tasks.SubTasksSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Per-task cache of view data keyed by task id; an entry is created only when a non-null value is
 * stored.
 */
public class TaskViewCacheMap {

  public static class TaskEntryData {
    private TaskInfo rootTask;
    private SubTasksSummary subTasksSummary;
    private AuditEvent event;
    private AuditEvent hmEvent;

    public TaskInfo getRootTask() {
      return rootTask;
    }

    public SubTasksSummary getSubTasksSummary() {
      return subTasksSummary;
    }

    public void setRootTask(TaskInfo rootTask) {
      this.rootTask = rootTask;
    }

    public void setSubTasksSummary(SubTasksSummary subTasksSummary) {
      this.subTasksSummary = subTasksSummary;
    }

    public AuditEvent getEvent() {
      return event;
    }

    public void setEvent(AuditEvent event) {
      this.event = event;
    }

    public AuditEvent getHmEvent() {
      return hmEvent;
    }

    public void setHmEvent(AuditEvent hmEvent) {
      this.hmEvent = hmEvent;
    }
    
    /**
     * True if any of the four fields is set; entries without any are dropped by removeOutdated.
     */
    public boolean hasData() {
      return rootTask != null || subTasksSummary != null || event != null || hmEvent != null;
    }
    
    /**
     * Details view data is the root task and subtask summary; entries holding it survive
     * removeOutdated even when their id is no longer active.
     */
    public boolean hasDetailsViewData() {
      return rootTask != null || subTasksSummary != null;
    }
    
    public void removeDetailsViewData() {
      rootTask = null;
      subTasksSummary = null;
    }
  }
  
  Map<String, TaskEntryData> map = new HashMap<>();

  public TaskEntryData get(String taskId) {
    return map.get(taskId);
  }

  public Set<Map.Entry<String, TaskEntryData>> entrySet() {
    return map.entrySet();
  }

  public void clear() {
    map.clear();
  }

  public void remove(String taskId) {
    map.remove(taskId);    
  }

  /**
   * Drops empty entries, and entries holding only events whose id is missing from allActiveIds.
   */
  public void removeOutdated(Set<String> allActiveIds) {
    Iterator<Map.Entry<String,TaskEntryData>> iter = entrySet().iterator();
    while(iter.hasNext()) {
      Map.Entry<String,TaskEntryData> entry = iter.next();
      /*
       * remove entries without any data in it or if this entry does not contain details view data and is not
       * among the active ids
       */
      if(!entry.getValue().hasData() || (!entry.getValue().hasDetailsViewData() && !allActiveIds.contains(entry.getKey()))) {
        iter.remove();
      }
    }
  }

  public void putRootTask(String taskId, TaskInfo rootTask) {
    TaskEntryData entryData = getEntry(taskId, (rootTask != null));
    // Storing null into an existing entry still clears that field.
    if (entryData == null) { // don't create new entry if nothing is to be put into cache
      return;
    }
    entryData.setRootTask(rootTask);
  }
  
  public void putSubTasksSummary(String taskId, SubTasksSummary summary) {
    TaskEntryData entryData = getEntry(taskId, (summary != null));    
    if (entryData == null) { // don't create new entry if nothing is to be put into cache
      return;
    }
    entryData.setSubTasksSummary(summary);
  }
  
  public void putEvent(String taskId, AuditEvent event) {
    TaskEntryData entryData = getEntry(taskId, (event != null));    
    if (entryData == null) { // don't create new entry if nothing is to be put into cache
      return;
    }
    entryData.setEvent(event);
  }
  
  public void putHmEvent(String taskId, AuditEvent event) {
    TaskEntryData entryData = getEntry(taskId, (event != null));    
    if (entryData == null) { // don't create new entry if nothing is to be put into cache
      return;
    }
    entryData.setHmEvent(event);
  }
  
  /**
   * Returns null when nothing is cached for the id and creation is not allowed.
   */
  private TaskEntryData getEntry(String taskId, boolean allowToCreate) {
    TaskEntryData result = map.get(taskId);
    if (result == null && allowToCreate) {
      result = new TaskEntryData();
      map.put(taskId, result);
    }
    return result;
  }

}
