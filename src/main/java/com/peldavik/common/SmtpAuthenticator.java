package com.peldavik.common;

import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.SmtpServerConfig;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/** Logs a {@link MailSender} in at the SMTP server with the configured user and password. */
class SmtpAuthenticator extends Authenticator {
  private final SmtpServerConfig smtpConfig;

  SmtpAuthenticator(MailSender sender, SmtpServerConfig smtpConfig) {
    this.smtpConfig = smtpConfig;
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    // The values are read from the configuration each time the mail session asks for
    // authentication.
    return new PasswordAuthentication(smtpConfig.getUsername(), smtpConfig.getPassword());
  }
}
