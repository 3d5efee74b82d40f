package com.peldavik.ui.webconsole.shared.queries;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Request to run a volume analysis restricted to a set of volumes or tenants.
 */

public class AnalyzeVolumeRequest implements Serializable {

  private static final long serialVersionUID = 1L;

  public static class Builder {
    private List<String> restrictToTenants;
    private List<String> restrictToVolumes;

    /**
     * Limit the volume analysis to the objects in the given tenants.
     *
     * @param tenantId the ID(s) of the tenant to run the query on.
     * @return this builder
     */
    public Builder addAllRestrictToTenants(Collection<String> tenantId) {
      // Each list stays null until something is added, so build() can return null lists.
      if (restrictToTenants == null) {
        restrictToTenants = new ArrayList<>();
      }
      // Entries are appended, so repeated calls accumulate and duplicates are kept; a null
      // collection throws.
      restrictToTenants.addAll(tenantId);
      return this;
    }

    /**
     * Limit the volume analysis to the objects in a set of volumes.
     *
     * @param volumeId the ID(s) of the volume to run the query on.
     * @return this builder
     */
    public Builder addAllRestrictToVolumes(Collection<String> volumeId) {
      if (restrictToVolumes == null) {
        restrictToVolumes = new ArrayList<>();
      }
      restrictToVolumes.addAll(volumeId);
      return this;
    }

    public AnalyzeVolumeRequest build() {
      return new AnalyzeVolumeRequest(this);
    }
  }

  private List<String> restrictToTenants;
  private List<String> restrictToVolumes;

  @Deprecated
  public AnalyzeVolumeRequest() {
  }

  /**
   * The builder's lists are shared rather than copied, so later builder calls change this request.
   */
  public AnalyzeVolumeRequest(Builder builder) {
    this.restrictToTenants = builder.restrictToTenants;
    this.restrictToVolumes = builder.restrictToVolumes;
  }

  /**
   * Null when no tenant restriction was added.
   */
  public List<String> getRestrictToTenants() {
    return restrictToTenants;
  }

  /**
   * Null when no volume restriction was added.
   */
  public List<String> getRestrictToVolumes() {
    return restrictToVolumes;
  }
}
