package com.peldavik.metadata.layout;

import com.peldavik.proto.POLICIESDATAMODEL;

/**
 * The policies resolved for one inode. Directories and special files get only these; files get a
 * {@link SegmentLayoutConfig}, which adds their layout.
 */
public class PolicyHolder {

  private final POLICIESDATAMODEL.Policies policies;

  public PolicyHolder(POLICIESDATAMODEL.Policies policies) {
    this.policies = policies;
  }

  public POLICIESDATAMODEL.Policies getPolicies() {
    return policies;
  }

  public POLICIESDATAMODEL.TimestampUpdatePolicy getTimestampUpdatePolicy() {
    return policies.getTimestampUpdatePolicy();
  }
}
