package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;
import java.util.List;

/** Additional POSIX groups that are granted some of the privileges of the root user */
public class AdditionalPrivilegedGroupsSecurityPolicy implements Serializable {

  /**
   * Kept at 1 so serialized instances stay compatible; changing it breaks deserialization of
   * previously written objects.
   */
  private static final long serialVersionUID = 1;

  public static class Builder {
    private List<String> groups;

    public Builder groups(List<String> groups) {
      this.groups = groups;
      return this;
    }

    public AdditionalPrivilegedGroupsSecurityPolicy build() {
      return new AdditionalPrivilegedGroupsSecurityPolicy(this);
    }
  }

  public AdditionalPrivilegedGroupsSecurityPolicy() {}

  /**
   * The list reference is taken from the builder as is, so later changes to that list through the
   * builder show up here.
   */
  public AdditionalPrivilegedGroupsSecurityPolicy(final Builder builder) {
    this.groups = builder.groups;
  }

  private List<String> groups;

  /** @return Additional POSIX groups that are granted some of the privileges of the root user */
  public List<String> getGroups() {
    // Null when no groups were set, whether through the builder or the no-argument constructor.
    return groups;
  }
}
