/*
 * Bundles the values gathered for first-time setup into one serializable request: account, email,
 * license, trusted networks, SMTP settings and agreement to a terms version. Values go in through
 * the Builder and come out through getters. There are no setters, so the fields are fixed once
 * built, though the list and config objects are shared with whoever passed them in.
 */
package com.peldavik.ui.webconsole.shared;

import com.peldavik.ui.webconsole.shared.configs.SmtpServerConfig;

import java.io.Serializable;
import java.util.ArrayList;

public class PeldavikInitialSetupRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String versionOfTermsAndConditions;
    private String userName;
    private String password;
    private String email;
    private String licenseKey;
    private ArrayList<String> trustedServiceNetworks;
    private SmtpServerConfig smtpConfig;
    /**
     * A primitive boolean, so a builder that never sets it produces false rather than null.
     */
    private boolean isAgreementAcepted;

    public Builder versionOfTermsAndConditions(String versionOfTermsAndConditions) {
      this.versionOfTermsAndConditions = versionOfTermsAndConditions;
      return this;
    }

    public Builder userName(String userName) {
      this.userName = userName;
      return this;
    }

    public Builder password(String password) {
      this.password = password;
      return this;
    }

    public Builder email(String email) {
      this.email = email;
      return this;
    }

    public Builder licenseKey(String licenseKey) {
      this.licenseKey = licenseKey;
      return this;
    }

    /**
     * Takes a concrete ArrayList rather than List. The same list object is stored, so later
     * changes the caller makes to it show up in the request.
     */
    public Builder trustedServiceNetworks(ArrayList<String> trustedServiceNetworks) {
      this.trustedServiceNetworks = trustedServiceNetworks;
      return this;
    }

    public Builder smtpConfig(SmtpServerConfig smtpConfig) {
      this.smtpConfig = smtpConfig;
      return this;
    }

    public Builder isAgreementAcepted(boolean isAgreementAcepted) {
      this.isAgreementAcepted = isAgreementAcepted;
      return this;
    }

    public PeldavikInitialSetupRequest build() {
      return new PeldavikInitialSetupRequest(this);
    }
  }

  private String versionOfTermsAndConditions;
  private String userName;
  private String password;
  private String email;
  private String licenseKey;
  private ArrayList<String> trustedServiceNetworks;
  private SmtpServerConfig smtpConfig;
  private boolean isAgreementAcepted;

  /**
   * Leaves every object field null and the agreement flag false.
   */
  public PeldavikInitialSetupRequest() {
  }

  /**
   * Public, unlike the builder constructors of the other shared value classes, so code can call it
   * with a Builder directly. It copies each field by reference.
   */
  public PeldavikInitialSetupRequest(Builder builder) {
    this.versionOfTermsAndConditions = builder.versionOfTermsAndConditions;
    this.userName = builder.userName;
    this.password = builder.password;
    this.email = builder.email;
    this.licenseKey = builder.licenseKey;
    this.trustedServiceNetworks = builder.trustedServiceNetworks;
    this.smtpConfig = builder.smtpConfig;
    this.isAgreementAcepted = builder.isAgreementAcepted;
  }

  public String getVersionOfTermsAndConditions() {
    return versionOfTermsAndConditions;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public String getEmail() {
    return email;
  }

  public String getLicenseKey() {
    return licenseKey;
  }

  public ArrayList<String> getTrustedServiceNetworks() {
    return trustedServiceNetworks;
  }

  public SmtpServerConfig getSmtpConfig() {
    return smtpConfig;
  }

  public boolean isAgreementAcepted() {
    return isAgreementAcepted;
  }

}
