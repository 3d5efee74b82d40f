/*
 * Serializable group with an id, a list of Export entries and the client networks the group is
 * restricted to. The Builder can replace each list whole or append to it. The append methods
 * create a list lazily when none is set. toBuilder seeds a builder from an existing group, passing
 * the same list references rather than new lists.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExportGroup implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String id;
    private List<Export> exports;
    private List<String> restrictToClientNetworks;

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder exports(List<Export> exports) {
      this.exports = exports;
      return this;
    }

    /**
     * Creates the list on first use. If exports(list) was called earlier, the export is appended
     * into that caller-supplied list.
     */
    public Builder addExport(Export export) {
      if (this.exports == null) {
        this.exports = new ArrayList<>();
      }
      this.exports.add(export);
      return this;
    }

    public Builder restrictToClientNetworks(List<String> restrictToClientNetworks) {
      this.restrictToClientNetworks = restrictToClientNetworks;
      return this;
    }

    /**
     * Same lazy creation as addExport, but appends the whole collection. A null collection makes
     * addAll throw NullPointerException.
     */
    public Builder addAllRestrictToClientNetwork(Collection<String> restrictToClientNetworks) {
      if (this.restrictToClientNetworks == null) {
        this.restrictToClientNetworks = new ArrayList<>();
      }
      this.restrictToClientNetworks.addAll(restrictToClientNetworks);
      return this;
    }

    public ExportGroup build() {
      return new ExportGroup(this);
    }
  }

  private String id;
  private List<Export> exports;
  private List<String> restrictToClientNetworks;

  @Deprecated // for serialization
  public ExportGroup() {}

  public ExportGroup(Builder builder) {
    this.id = builder.id;
    this.exports = builder.exports;
    this.restrictToClientNetworks = builder.restrictToClientNetworks;
  }

  public String getId() {
    return id;
  }

  public List<Export> getExports() {
    return exports;
  }

  public List<String> getRestrictToClientNetworks() {
    return restrictToClientNetworks;
  }

  /**
   * Passes this group's list references. Append calls on the returned builder therefore modify
   * this group's non-null lists, and only null lists are replaced by fresh ones.
   */
  public Builder toBuilder() {
    return new Builder()
        .id(this.id)
        .exports(this.exports)
        .restrictToClientNetworks(this.restrictToClientNetworks);
  }
}
