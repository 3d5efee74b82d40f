/*
 * A mutable, serializable holder of an API URL, registry addresses in one string, the qnsId and a
 * list of S3 proxy strings. Each has a plain getter and setter with no checks. There is only the
 * implicit constructor, so every field starts null.
 */
package com.peldavik.ui.webconsole.shared;

import java.io.Serializable;
import java.util.List;

public class LinksToServices implements Serializable {
  private static final long serialVersionUID = 1L;
  private String apiUrl;
  private String registryAddresses;
  private String qnsId;
  private List<String> s3Proxies;

  public String getApiUrl() {
    return apiUrl;
  }

  public void setApiUrl(String apiUrl) {
    this.apiUrl = apiUrl;
  }

  public String getRegistryAddresses() {
    return registryAddresses;
  }

  public void setRegistryAddresses(String registryAddresses) {
    this.registryAddresses = registryAddresses;
  }

  public void setQnsId(String qnsId) {
    this.qnsId = qnsId;
  }

  public void setS3Proxies(List<String> s3Proxies) {
    this.s3Proxies = s3Proxies;
  }

  public String getQnsId() {
    return qnsId;
  }

  public List<String> getS3Proxies() {
    return s3Proxies;
  }

}
