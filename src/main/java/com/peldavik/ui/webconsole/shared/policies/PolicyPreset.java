/*
 * Describes a policy preset, filled through the nested Builder. Each Builder setter stores one
 * value and returns the builder so calls can be chained, and build() copies all five values into a
 * new preset. The preset offers only getters, so its values are those the builder held when
 * build() was called.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * A predefined set of policies a policy rule can apply instead of customized ones.
 */
public class PolicyPreset implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Any setter not called leaves its field null in the built preset. A builder can be reused, and
   * each build() takes the values it holds at that call.
   */
  public static class Builder {
    private String id;
    private String identifier;
    private String name;
    private String description;
    private Policies policies;

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder identifier(String identifier) {
      this.identifier = identifier;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder description(String description) {
      this.description = description;
      return this;
    }

    /**
     * Stores the reference, not a copy, so the builder and every preset built from it share one
     * Policies object.
     */
    public Builder policies(Policies policies) {
      this.policies = policies;
      return this;
    }

    public PolicyPreset build() {
      return new PolicyPreset(this);
    }
  }

  private String id;
  private String identifier;
  private String name;
  private String description;
  private Policies policies;

  /**
   * Leaves all five fields null, the same as building from an empty Builder.
   */
  @Deprecated
  public PolicyPreset() {
  }

  public PolicyPreset(Builder builder) {
    this.id = builder.id;
    this.identifier = builder.identifier;
    this.name = builder.name;
    this.description = builder.description;
    this.policies = builder.policies;
  }

  public String getId() {
    return id;
  }

  /**
   * The key a policy rule refers to the preset by.
   */
  public String getIdentifier() {
    return identifier;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Policies getPolicies() {
    return policies;
  }
}
