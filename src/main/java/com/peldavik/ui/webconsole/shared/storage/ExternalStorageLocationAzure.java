/*
 * Holds the Azure details of an external storage location, a URL and an access key, set through
 * the nested Builder and exposed by getters only.
 */
package com.peldavik.ui.webconsole.shared.storage;

import java.io.Serializable;

public class ExternalStorageLocationAzure implements Serializable {
private static final long serialVersionUID = 1L;
private String url;
private String accessKey;
/**
 * Leaves url and accessKey null.
 */
@Deprecated public ExternalStorageLocationAzure() {}
public static class Builder {
private String url;
private String accessKey;
public Builder url(String url) {
this.url = url;
return this;
}
public Builder accessKey(String accessKey) {
this.accessKey = accessKey;
return this;
}
public ExternalStorageLocationAzure build() {
return new ExternalStorageLocationAzure(this);
}
}
public ExternalStorageLocationAzure(Builder builder) {
this.url = builder.url;
this.accessKey = builder.accessKey;
}
public String getUrl() {
return url;
}
public String getAccessKey() {
return accessKey;
}
}
