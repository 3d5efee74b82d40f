/*
 * Holds everything loaded for one device: details, plot sets, metadata and registry database
 * metrics, an audit event, a usage rate, policy rules and a deprecated task. Each field is null
 * until it is set. Plot sets live in a set created on first add and are compared only by plot set
 * name, so adding a set replaces any earlier one with the same name. removeDetailsViewData drops
 * the details, plot sets and database metrics but keeps the task, event, usage rate and policy
 * rules. hasData and hasDetailsViewData report whether any field, or any of the dropped fields, is
 * present.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptorDetails;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.List;
import java.util.Set;

/**
 * Container class for all data related to a device.
 */
public class DeviceEntryData {

  public static class PlotSet {
    private DeviceListEntry.PlotSetName plotSetName;
    private PlotDataSet plotDataSet;
    
    public PlotSet(DeviceListEntry.PlotSetName plotSetName, PlotDataSet plotDataSet) {
      this.plotSetName = plotSetName;
      this.plotDataSet = plotDataSet;
    }
    
    public DeviceListEntry.PlotSetName getPlotSetName() {
      return plotSetName;
    }
    public PlotDataSet getPlotDataSet() {
      return plotDataSet;
    }
    
    /**
     * Hashes only the name, to match equals; the plot data is ignored. A null name gives 31 * 1 +
     * 0 = 31.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((plotSetName == null) ? 0 : plotSetName.hashCode());
      return result;
    }
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      PlotSet other = (PlotSet) obj;
      // Reference comparison suffices because the name is an enum constant.
      if (plotSetName != other.plotSetName)
        return false;
      return true;
    }
  }

  
  @Deprecated private TaskInfo task;
  private DeviceDescriptorDetails details;
  private Set<PlotSet> plotSets;
  private DeviceServiceMetrics metadataMetrics;
  private DeviceServiceMetrics registryMetrics;
  private AuditEvent event;
  private Double usageRate;
  private List<PolicyRule> policyRules;
  
  @Override
  public String toString() {
    return "DeviceEntryData [task=" + task + ", details=" + details
        + ", plotSets=" + plotSets + ",  event=" + event + ", usageRate=" + usageRate + ", metadataMetrics=" + metadataMetrics
        + ", registryMetrics=" + registryMetrics + "]";
  }

  public TaskInfo getTask() {
    return task;
  }
  public void setTask(TaskInfo task) {
    this.task = task;
  }

  public DeviceDescriptorDetails getDetails() {
    return details;
  }

  public void setDetails(DeviceDescriptorDetails details) {
    this.details = details;
  }

  public Set<PlotSet> getPlotSets() {
    return plotSets;
  }

  /**
   * The remove is needed because HashSet.add keeps an existing equal element. Without it, a new
   * data set with the same name would be dropped and the old data kept.
   */
  public void addPlotSet(PlotSet plotSet) {
    if (plotSets == null) {
      plotSets = Sets.newHashSet();
    }
    plotSets.remove(plotSet); // plot set are considered equal if they have the same name
    plotSets.add(plotSet);
  }

  public AuditEvent getEvent() {
    return event;
  }

  public void setEvent(AuditEvent event) {
    this.event = event;
  }

  public List<PolicyRule> getPolicyRules() {
    return policyRules;
  }

  public void setPolicyRules(List<PolicyRule> policyRules) {
    this.policyRules = policyRules;
  }

  /** @return usage rate or 0 if not defined */
  public double getUsageRateAsPrimitive() {
    // A null rate reads as 0, so callers cannot tell "unset" from a real zero through this getter.
    return usageRate == null ? 0 : (double) usageRate;
  }
  /** @param usageRate if null, the existing usage rate will be discarded */
  public void setUsageRate(Double usageRate) {
    this.usageRate = usageRate;
  }

  public DeviceServiceMetrics getMetadataMetrics() {
    return metadataMetrics;
  }

  public void setMetadataMetrics(DeviceServiceMetrics metadataMetrics) {
    this.metadataMetrics = metadataMetrics;
  }

  public DeviceServiceMetrics getRegistryMetrics() {
    return registryMetrics;
  }

  public void setRegistryMetrics(DeviceServiceMetrics registryMetrics) {
    this.registryMetrics = registryMetrics;
  }

  /** Removes all data that is only used in the details view */
  public void removeDetailsViewData() {
    // keep: task, event, usageRate, policyRules
    plotSets = null;
    metadataMetrics = null;
    registryMetrics = null;
    details = null;
  }
  
  /**
   * True if any of the eight fields is set, so it can stay true after removeDetailsViewData
   * through the fields that call keeps.
   */
  public boolean hasData() {
    return task != null || details != null || plotSets != null || metadataMetrics != null || registryMetrics != null ||
        event != null || usageRate != null || policyRules != null;
  }

  /**
   * Checks exactly the four fields that removeDetailsViewData clears, so it returns false right
   * after that call.
   */
  public boolean hasDetailsViewData() {
    return details != null || plotSets != null || metadataMetrics != null || registryMetrics != null;
  }
}
