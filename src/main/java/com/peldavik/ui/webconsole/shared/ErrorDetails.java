/*
 * A serializable pair of a description and a list of item strings, built once through the Builder
 * and then only read. The builder's list is kept by reference. Unset fields are null, and so is
 * every field after the public no-argument constructor.
 */
package com.peldavik.ui.webconsole.shared;

import java.io.Serializable;
import java.util.List;

public class ErrorDetails implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {

    private String description;
    private List<String> item;

    public Builder description(String description) {
      this.description = description;
      return this;
    }

    public Builder item(List<String> item) {
      this.item = item;
      return this;
    }

    public ErrorDetails build() {
      return new ErrorDetails(this);
    }
  }

  private String description;
  private List<String> item;

  public ErrorDetails() {
  }

  private ErrorDetails(ErrorDetails.Builder builder) {
    this.description = builder.description;
    this.item = builder.item;
  }

  public String getDescription() {
    return description;
  }

  public List<String> getItem() {
    return item;
  }

}
