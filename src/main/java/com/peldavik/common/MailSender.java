/*
 * Sends one SMTP message per call. sendMail builds JavaMail properties and a fresh session from
 * the server config, optionally with authentication and with debug output for test mails. It then
 * assembles a multipart body with any attached files, sets sender, recipients and extra headers,
 * and hands the message to Transport.send. Checked messaging and address exceptions escape
 * unchecked through @SneakyThrows.
 */
package com.peldavik.common;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.google.common.base.Strings;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.PrintStreamToPeldavikLogging;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.SmtpServerConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import lombok.SneakyThrows;

public class MailSender {
  /**
   * Its millisecond value is applied to all four connect and read timeout properties below.
   */
  private static final TimeConstant SMTP_TIMEOUT = new TimeConstant(
      "registry.smtpTimeout", 1, TimeUnit.SECONDS);

  public static final String TEST_MAIL_PREFIX = "[Test mail] ";

  @SneakyThrows
  public void sendMail(String to, // recipient email
                       String subject,
                       String body,
                       Map extraHeaders,
                       String sender, // used as the From address if not empty
                       String bcc,
                       String cc,
                       String clusterName,
                       GLOBALCONFIGURATION.SystemConfiguration.SmtpServerConfig smtpConfig,
                       File[] attachedFiles,
                       boolean isTestMail) {
    // Only nulls are rejected here; empty values are passed on to JavaMail as they are.
    if (to == null || subject == null || body == null || smtpConfig == null) {
      throw new IllegalArgumentException(
          "Parameters - to, subject, body, and smtpConfig - should be given to send email.");
    }

    // Get system properties
    Properties props = new Properties(System.getProperties());

    // Setup mail server
    props.setProperty("mail.smtp.host", smtpConfig.getHost());
    // props has the system properties as its defaults, so these settings override them for this
    // session only, without changing the JVM-wide properties.
    props.setProperty("mail.smtp.port", Integer.toString(smtpConfig.getPort()));
    // Authentication is switched on by the same non-empty username test that selects the
    // authenticating session below; the two checks must stay in step.
    if (!smtpConfig.getUsername().isEmpty()) {
      props.setProperty("mail.smtp.auth", "true");
      props.setProperty("mail.smtp.submitter", smtpConfig.getUsername());
    }
    if (smtpConfig.getUseTls()) {
      props.setProperty("mail.smtp.starttls.enable", "true");
    }

    // Both the smtp and smtps keys get the value, so the timeout applies whichever transport is
    // used; the value is the constant in milliseconds as a decimal string.
    String t = Long.toString(SMTP_TIMEOUT.getInMs());
    props.put("mail.smtps.timeout", t);
    props.put("mail.smtps.connectiontimeout", t);
    props.put("mail.smtp.timeout", t);
    props.put("mail.smtp.connectiontimeout", t);

    // Get the default Session object.
    Session session;
    if (smtpConfig.getUsername().isEmpty()) {
      // A new session is built from this call's properties.
      session = Session.getInstance(props);
    } else { // use authentication
      // Authenticate
      session = Session.getInstance(props, new SmtpAuthenticator(this, smtpConfig));
    }

    // Enable debugging for test mails
    if (isTestMail) {
      // The prefix is added before setSubject below, so test mails are marked in the sent subject.
      subject = TEST_MAIL_PREFIX.concat(subject);
      session.setDebug(true);
      try {
        session.setDebugOut(new PrintStreamToPeldavikLogging());
      } catch (UnsupportedEncodingException e) {
        // Wrapped so the failure leaves sendMail as a MessagingException.
        throw new MessagingException("Unsupported print stream encoding.", e);
      }
    }

    // Build the body
    Multipart multipart = new MimeMultipart();
    BodyPart messageBody = new MimeBodyPart();
    messageBody.setText(body + System.lineSeparator());
    multipart.addBodyPart(messageBody);

    // Add attachments.
    if (attachedFiles != null && attachedFiles.length > 0) {
      // Each file becomes its own part after the text part, named after the file's base name.
      for (File f : attachedFiles) {
        final MimeBodyPart attachment = new MimeBodyPart();
        final FileDataSource source = new FileDataSource(f);
        attachment.setDataHandler(new DataHandler(source));
        attachment.setFileName(f.getName());
        multipart.addBodyPart(attachment);
      }
    }

    MessageIdMimeMessage mailMsg = new MessageIdMimeMessage(session,
                                                            clusterName);

    // An explicit sender wins. Otherwise a default is built only when a cluster name exists; with
    // neither, no From header is set here.
    if (!Strings.isNullOrEmpty(sender)) {
      mailMsg.setFrom(sender);
    } else { // set default sender
      if (!Strings.isNullOrEmpty(clusterName)) {
        mailMsg.setFrom(new InternetAddress(buildDefaultSender(clusterName,
                                                               smtpConfig)));
      }
    }

    // recipients
    if (!Strings.isNullOrEmpty(cc)) {
      // cc, bcc and to are each given as one InternetAddress.
      mailMsg.addRecipient(Message.RecipientType.CC, new InternetAddress(cc));
    }
    if (!Strings.isNullOrEmpty(bcc)) {
      mailMsg.addRecipient(Message.RecipientType.BCC, new InternetAddress(
          bcc));
    }
    mailMsg.addRecipient(Message.RecipientType.TO, new InternetAddress(to));

    if (extraHeaders != null) {
      // The raw Map's keys and values are cast to String, so other types fail with
      // ClassCastException; setHeader replaces any header of the same name.
      for (Object headerName : extraHeaders.keySet()) {
        mailMsg.setHeader((String) headerName,
                          (String) extraHeaders.get(headerName));
      }
    }

    mailMsg.setSubject(subject);
    mailMsg.setContent(multipart);
    mailMsg.setSentDate(new Date());

    // Transport.send uses the session the message was built with, so the properties and
    // authenticator above govern the connection.
    Transport.send(mailMsg);
  }

  private String buildDefaultSender(String
                                    clusterName,
                                    com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.SmtpServerConfig
                                    smtpConfig) {
    // set default sender as: "Peldavik monitoring system" <noreply@${clusterName}>
    if (smtpConfig.getDefaultSender().isEmpty()) {
      // E.g. cluster name "c1" gives "Peldavik monitoring system" <noreply@c1>, which the caller
      // parses into an InternetAddress.
      return "\"Peldavik monitoring system\" <noreply@"
             + clusterName + ">";
    } else {
      return smtpConfig.getDefaultSender();
    }
  }
}
