/*
 * Bundles one NFS configuration change: lists of virtual IP groups and export groups to set, plus
 * string lists naming groups of each kind to delete. Values are set on Builder and moved into the
 * request by its constructor, and the getters then hand back those same list objects.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;
import java.util.List;

public class SetNfsConfigRequest implements Serializable {
  public static class Builder {
    private List<VirtualIpGroup> virtualIpGroups;
    private List<String> vipGroupsToDelete;
    private List<ExportGroup> exportGroups;
    private List<String> exportGroupsToDelete;

    public Builder virtualIpGroups(List<VirtualIpGroup> virtualIpGroups) {
      this.virtualIpGroups = virtualIpGroups;
      return this;
    }

    public Builder vipGroupsToDelete(List<String> vipGroupsToDelete) {
      this.vipGroupsToDelete = vipGroupsToDelete;
      return this;
    }

    public Builder exportGroups(List<ExportGroup> exportGroups) {
      this.exportGroups = exportGroups;
      return this;
    }

    public Builder exportGroupsToDelete(List<String> exportGroupsToDelete) {
      this.exportGroupsToDelete = exportGroupsToDelete;
      return this;
    }

    public SetNfsConfigRequest build() {
      return new SetNfsConfigRequest(this);
    }
  }

  private static final long serialVersionUID = 1L;

  private List<VirtualIpGroup> virtualIpGroups;
  private List<String> vipGroupsToDelete;
  private List<ExportGroup> exportGroups;
  private List<String> exportGroupsToDelete;

  /**
   * Stores the builder's list references without copying, so changes made to a passed list after
   * build() show up in the request; any list never set stays null.
   */
  public SetNfsConfigRequest(Builder builder) {
    this.virtualIpGroups = builder.virtualIpGroups;
    this.vipGroupsToDelete = builder.vipGroupsToDelete;
    this.exportGroups = builder.exportGroups;
    this.exportGroupsToDelete = builder.exportGroupsToDelete;
  }

  /**
   * Leaves all four lists null.
   */
  @Deprecated
  public SetNfsConfigRequest() {}

  /**
   * May return null when the builder never set this list, so callers need a null check before
   * iterating.
   */
  public List<VirtualIpGroup> getVirtualIpGroups() {
    return virtualIpGroups;
  }

  public List<String> getVipGroupsToDelete() {
    return vipGroupsToDelete;
  }

  public List<ExportGroup> getExportGroups() {
    return exportGroups;
  }

  public List<String> getExportGroupsToDelete() {
    return exportGroupsToDelete;
  }
}
