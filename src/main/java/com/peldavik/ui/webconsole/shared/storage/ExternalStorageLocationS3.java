/*
 * Holds S3-style connection settings for an external storage location, an endpoint URL plus an
 * access key id and secret, filled in through the nested Builder and read back through getters.
 */
package com.peldavik.ui.webconsole.shared.storage;

import java.io.Serializable;

public class ExternalStorageLocationS3 implements Serializable {
private static final long serialVersionUID = 1L;
private String url;
private String accessKeyId;
private String accessKeySecret;
/**
 * Leaves all three fields null.
 */
@Deprecated public ExternalStorageLocationS3() {}
public static class Builder {
private String url;
private String accessKeyId;
private String accessKeySecret;
public Builder url(String url) {
this.url = url;
return this;
}
public Builder accessKeyId(String accessKeyId) {
this.accessKeyId = accessKeyId;
return this;
}
public Builder accessKeySecret(String accessKeySecret) {
this.accessKeySecret = accessKeySecret;
return this;
}
public ExternalStorageLocationS3 build() {
return new ExternalStorageLocationS3(this);
}
}
/**
 * Takes the three builder values as they stand; any never set remain null.
 */
public ExternalStorageLocationS3(Builder builder) {
this.url = builder.url;
this.accessKeyId = builder.accessKeyId;
this.accessKeySecret = builder.accessKeySecret;
}
public String getUrl() {
return url;
}
public String getAccessKeyId() {
return accessKeyId;
}
public String getAccessKeySecret() {
return accessKeySecret;
}
}
