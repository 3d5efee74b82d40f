/*
 * Assembles the URL of the module's download endpoint as a query string. The Builder starts from
 * GWT's module base URL plus "download" and appends name=value pairs, taking parameter names from
 * Query; the other enums list values callers pass in. build copies the finished string into a
 * DownloadURL, which only exposes it.
 */
package com.peldavik.ui.webconsole.shared;

import com.google.gwt.core.client.GWT;

public class DownloadURL {
  public static final String DOWNLOAD = "download";

  public enum Query {
    REQUEST("request"),
    UUID("uuid"),
    TARGET("target"),
    FORMAT("format"),
    OUTPUT("output");

    private String value;
    private Query(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public enum RequestType {
    SUPPORT_DUMP,
    TASK,
    DOWNLOAD_FILE_ERROR_LIST_FOR_VOLUME,
    DOWNLOAD_FILE_ERROR_LIST_FOR_TENANT,
    DOWNLOAD_FILE_ERROR_LIST_FOR_DEVICE,
    DOWNLOAD_FILE_LIST_FOR_VOLUME_BY_FAILURE_DOMAIN,
    DOWNLOAD_FILE_LIST_FOR_TENANT_BY_FAILURE_DOMAIN,
  }

  public enum TaskTargetType {
    SUBTASK_ERROR_ITEMS,
    SUPERTASK_ERROR_ITEMS
  }

  public enum OutputType {
    FILE,
    PAGE
  }

  public static class Builder {
    private String URL = GWT.getModuleBaseURL() + DOWNLOAD;
    private boolean hasQuery;

    public Builder addQuery(String name, String value) {
      // The first pair is joined with '?' and later pairs with '&'. Names and values are appended
      // exactly as given. For example, addRequestQuery("TASK") then addUuidQuery("x") yields
      // ...download?request=TASK&uuid=x.
      URL += (!hasQuery ? "?" : "&") + name + "=" + value;
      hasQuery = true;
      return this;
    }

    public Builder addRequestQuery(String value) {
      return addQuery(Query.REQUEST.getValue(), value);
    }

    public Builder addUuidQuery(String value) {
      return addQuery(Query.UUID.getValue(), value);
    }

    public Builder addTargetQuery(String value) {
      return addQuery(Query.TARGET.getValue(), value);
    }

    public Builder addFormatQuery(String value) {
      return addQuery(Query.FORMAT.getValue(), value);
    }

    public Builder addOutputQuery(String value) {
      return addQuery(Query.OUTPUT.getValue(), value);
    }

    public DownloadURL build() {
      return new DownloadURL(this);
    }
  }

  private String URL;

  public DownloadURL(Builder builder) {
    this.URL = builder.URL;
  }

  public String getURL() {
    return URL;
  }
}
