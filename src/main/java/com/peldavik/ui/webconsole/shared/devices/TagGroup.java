/*
 * Holds a list of required tags and a list of forbidden tags, filled through the nested builder.
 * Its adders create each list on first use and append in call order, keeping duplicates.
 */
package com.peldavik.ui.webconsole.shared.devices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TagGroup implements Serializable {
  private static final long serialVersionUID = 1L;

  List<String> requiredTags;
  List<String> forbiddenTags;

  public static class Builder {
    List<String> requiredTags;
    List<String> forbiddenTags;

    public Builder() {
    }

    /**
     * The list is created only on the first add, so a side never added to stays null in the built
     * TagGroup rather than empty. The argument must be non-null, since ArrayList.addAll throws
     * NullPointerException on null.
     */
    public Builder addAllRequiredTags(final List<String> requiredTags) {
      if (this.requiredTags == null) {
        this.requiredTags = new ArrayList<>();
      }
      this.requiredTags.addAll(requiredTags);
      return this;
    }

    public Builder addRequiredTag(final String requiredTag) {
      if (requiredTags == null) {
        requiredTags = new ArrayList<>();
      }
      requiredTags.add(requiredTag);
      return this;
    }
    
    public Builder addAllForbiddenTags(final List<String> forbiddenTags) {
      if (this.forbiddenTags == null) {
        this.forbiddenTags = new ArrayList<>();
      }
      this.forbiddenTags.addAll(forbiddenTags);
      return this;
    }

    public Builder addForbiddenTag(final String forbiddenTag) {
      if (forbiddenTags == null) {
        forbiddenTags = new ArrayList<>();
      }
      forbiddenTags.add(forbiddenTag);
      return this;
    }
    
    public TagGroup build() {
      return new TagGroup(this);
    }
  }

  @Deprecated
  /**
   *  needed for serialization
   */
  public TagGroup() {
  }

  /**
   * Takes the builder's list objects themselves, not copies. Adds made through the same builder
   * after build therefore also show in this TagGroup.
   */
  public TagGroup(final Builder builder) {
    this.requiredTags = builder.requiredTags;
    this.forbiddenTags = builder.forbiddenTags;
  }

  public List<String> getRequiredTags() {
    return requiredTags;
  }

  public List<String> getForbiddenTags() {
    return forbiddenTags;
  }
}
