/*
 * Describes S3 proxy settings: authentication type with LDAP and Keystone sub-configs, HTTP and
 * HTTPS ports, an HTTPS redirect flag, hostnames, a browser bucket name and two more flags. Values
 * are set through Builder and copied into the instance by the Builder constructor, and any of them
 * may stay null. Plain getters return what was stored, while the OrDefault and AsPrimitive getters
 * replace null (and for the HTTP port also 0) with values from the shared DEFAULT_CONFIG_FOR_UI
 * instance. combineToUrl is a static helper that turns a host, port and scheme choice into a URL
 * string.
 */
package com.peldavik.ui.webconsole.shared.configs;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

public class S3ProxyConfig implements Serializable {
  public enum AuthenticationType {
    LDAP,
    KEYSTONE,
    PASSWORD_FILE,
    /** S3 authentication using registry's user database. */
    REGISTRY_USER_DATABASE,
  }

  public static class Builder {
    private LdapServerConfig ldap;
    private KeystoneConfig keystone;
    private AuthenticationType authenticationType;
    private Integer httpPort;
    private Integer httpsPort;
    private Boolean redirectToHttps;
    private List<String> hostnames;
    private String browserBucketName;
    private Boolean createVolumePerBucket;
    private Boolean enableAccessLog;

    public Builder ldap(LdapServerConfig ldap) {
      this.ldap = ldap;
      return this;
    }

    public Builder keystone(KeystoneConfig keystone) {
      this.keystone = keystone;
      return this;
    }

    public Builder authenticationType(AuthenticationType authenticationType) {
      this.authenticationType = authenticationType;
      return this;
    }

    public Builder httpPort(Integer httpPort) {
      this.httpPort = httpPort;
      return this;
    }

    public Builder httpsPort(Integer httpsPort) {
      this.httpsPort = httpsPort;
      return this;
    }

    public Builder redirectToHttps(Boolean redirectToHttps) {
      this.redirectToHttps = redirectToHttps;
      return this;
    }

    public Builder hostnames(List<String> hostnames) {
      this.hostnames = hostnames;
      return this;
    }

    public Builder browserBucketName(String browserBucketName) {
      this.browserBucketName = browserBucketName;
      return this;
    }

    public Builder createVolumePerBucket(Boolean createVolumePerBucket) {
      this.createVolumePerBucket = createVolumePerBucket;
      return this;
    }

    public Builder enableAccessLog(Boolean enableAccessLog) {
      this.enableAccessLog = enableAccessLog;
      return this;
    }

    public S3ProxyConfig build() {
      return new S3ProxyConfig(this);
    }
  }

  private static final long serialVersionUID = 1L;

  /**
   * Shared fallback source for every OrDefault getter: registry user database authentication,
   * ports 80 and 443, all three flags false, an empty bucket name and no hostnames; getDefault()
   * returns this same object.
   */
  private static final S3ProxyConfig DEFAULT_CONFIG_FOR_UI =
      new Builder()
          .hostnames(null)
          .browserBucketName("")
          .authenticationType(AuthenticationType.REGISTRY_USER_DATABASE)
          .ldap(LdapServerConfig.getDefault())
          .keystone(KeystoneConfig.getDefault())
          .httpPort(80)
          .httpsPort(443)
          .redirectToHttps(false)
          .createVolumePerBucket(false)
          .enableAccessLog(false)
          .build();

  public static final String HOSTNAME_SEPARATOR = ",";

  private LdapServerConfig ldap;
  private KeystoneConfig keystone;
  private AuthenticationType authenticationType;
  private Integer httpPort;
  private Integer httpsPort;
  private Boolean redirectToHttps;
  private List<String> hostnames;
  private String browserBucketName;
  private Boolean createVolumePerBucket;
  private Boolean enableAccessLog;

  /**
   * Leaves every field null, so the plain getters return null and only the OrDefault getters give
   * usable values.
   */
  public S3ProxyConfig() {}

  public S3ProxyConfig(Builder builder) {
    this.ldap = builder.ldap;
    this.keystone = builder.keystone;
    this.authenticationType = builder.authenticationType;
    this.httpPort = builder.httpPort;
    this.httpsPort = builder.httpsPort;
    this.redirectToHttps = builder.redirectToHttps;
    this.hostnames = builder.hostnames;
    this.browserBucketName = builder.browserBucketName;
    this.createVolumePerBucket = builder.createVolumePerBucket;
    this.enableAccessLog = builder.enableAccessLog;
  }

  public LdapServerConfig getLdap() {
    return ldap;
  }

  public KeystoneConfig getKeystone() {
    return keystone;
  }

  public AuthenticationType getAuthenticationType() {
    return authenticationType;
  }

  public AuthenticationType getAuthenticationTypeOrDefault() {
    return authenticationType == null
        ? DEFAULT_CONFIG_FOR_UI.getAuthenticationType()
        : authenticationType;
  }

  /**
   * Maps a missing port to 0 so callers get a primitive; getHttpPortOrDefault calls this on the
   * default instance, where it yields 80.
   */
  public int getHttpPortAsPrimitive() {
    return httpPort == null ? 0 : httpPort;
  }

  /**
   * Both null and 0 count as unset here, so a stored 0 returns 80 while a stored 8080 returns
   * 8080.
   */
  public int getHttpPortOrDefault() {
    return httpPort == null || httpPort == 0
        ? DEFAULT_CONFIG_FOR_UI.getHttpPortAsPrimitive()
        : httpPort;
  }

  public int getHttpsPortAsPrimitive() {
    return httpsPort == null ? 0 : httpsPort;
  }

  /**
   * Only null falls back to 443; a stored 0 is returned as 0, unlike the HTTP variant.
   */
  public Integer getHttpsPortOrDefault() {
    return httpsPort == null ? DEFAULT_CONFIG_FOR_UI.getHttpsPortAsPrimitive() : httpsPort;
  }

  /**
   * Returns the boxed value, which is null when the flag was never set, so unboxing it directly
   * would throw NullPointerException.
   */
  public Boolean isRedirectToHttps() {
    return redirectToHttps;
  }

  public Boolean isRedirectToHttpsOrDefault() {
    return redirectToHttps == null ? DEFAULT_CONFIG_FOR_UI.isRedirectToHttps() : redirectToHttps;
  }

  public List<String> getHostnames() {
    return hostnames;
  }

  /**
   * Joins with HOSTNAME_SEPARATOR and drops null entries, so ["a", null, "b"] gives "a,b"; a null
   * or empty list gives an empty string.
   */
  public String getHostnamesAsFormattedStringOrEmpty() {
    return hostnames == null || hostnames.isEmpty()
        ? ""
        : Joiner.on(HOSTNAME_SEPARATOR).skipNulls().join(hostnames);
  }

  public String getBrowserBucketName() {
    return browserBucketName;
  }

  /**
   * A null name falls back to the default's empty name; a name that is already empty is returned
   * as is.
   */
  public String getBrowserBucketNameOrDefault() {
    return browserBucketName == null
        ? DEFAULT_CONFIG_FOR_UI.getBrowserBucketName()
        : browserBucketName;
  }

  public Boolean isCreateVolumePerBucket() {
    return createVolumePerBucket;
  }

  public Boolean isCreateVolumePerBucketOrDefault() {
    return createVolumePerBucket == null
        ? DEFAULT_CONFIG_FOR_UI.isCreateVolumePerBucket()
        : createVolumePerBucket;
  }

  public Boolean isEnableAccessLog() {
    return enableAccessLog;
  }

  public Boolean isEnableAccessLogOrDefault() {
    return enableAccessLog == null ? DEFAULT_CONFIG_FOR_UI.isEnableAccessLog() : enableAccessLog;
  }

  /** @return combined URL or null if host is not provided. */
  @Nullable
  public static String combineToUrl(String host, Integer port, boolean secure) {
    // Both null and the empty string count as no host, and the check runs before anything is
    // built.
    if (Strings.isNullOrEmpty(host)) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    builder.append(secure ? "https://" : "http://");
    builder.append(host);
    builder.append(port == null || port <= 0 ? "" : ":" + port);
    return builder.toString();
  }

  public static S3ProxyConfig getDefault() {
    return DEFAULT_CONFIG_FOR_UI;
  }
}
