/*
 * Holds one email message's addressing, content, host name and SMTP settings as a serializable
 * value. Fields are set once through the Builder, and the object then offers only getters. The
 * public no-argument constructor yields an instance with every field null.
 */
package com.peldavik.ui.webconsole.shared;

import com.peldavik.ui.webconsole.shared.configs.SmtpServerConfig;

import java.io.Serializable;
import java.util.List;

public class EmailDescriptor implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {

    private List<String> recipientAddresses;
    private String subject;
    private String body;
    private String from;
    private String replyTo;
    private String cc;
    private String hostname;
    private SmtpServerConfig smtpConfig;

    /**
     * Singular in name but takes the whole recipient list. The list is stored by reference rather
     * than copied, so later changes made by the caller show up in the built descriptor.
     */
    public Builder recipientAddress(List<String> recipientAddresses) {
      this.recipientAddresses = recipientAddresses;
      return this;
    }

    public Builder subject(String subject) {
      this.subject = subject;
      return this;
    }

    public Builder body(String body) {
      this.body = body;
      return this;
    }

    public Builder from(String from) {
      this.from = from;
      return this;
    }

    public Builder replyTo(String replyTo) {
      this.replyTo = replyTo;
      return this;
    }

    public Builder cc(String cc) {
      this.cc = cc;
      return this;
    }

    public Builder hostname(String hostname) {
      this.hostname = hostname;
      return this;
    }

    public Builder smtpConfig(SmtpServerConfig smtpConfig) {
      this.smtpConfig = smtpConfig;
      return this;
    }

    public EmailDescriptor build() {
      return new EmailDescriptor(this);
    }
  }

  private List<String> recipientAddresses;
  private String subject;
  private String body;
  private String from;
  private String replyTo;
  private String cc;
  private String hostname;
  private SmtpServerConfig smtpConfig;

  public EmailDescriptor() {

  }

  /**
   * Private, so the Builder is the only way to fill the fields. Any builder field left unset stays
   * null here.
   */
  private EmailDescriptor(Builder builder) {
    recipientAddresses = builder.recipientAddresses;
    subject = builder.subject;
    body = builder.body;
    from = builder.from;
    replyTo = builder.replyTo;
    cc = builder.cc;
    hostname = builder.hostname;
    smtpConfig = builder.smtpConfig;
  }

  public List<String> getRecipientAddresses() {
    return recipientAddresses;
  }

  public String getSubject() {
    return subject;
  }

  public String getBody() {
    return body;
  }

  public String getHostname() {
    return hostname;
  }

  public String getFrom() {
    return from;
  }

  public String getCc() {
    return cc;
  }

  public String getReplyTo() {
    return replyTo;
  }

  public SmtpServerConfig getSmtpConfig() {
    return smtpConfig;
  }
}
