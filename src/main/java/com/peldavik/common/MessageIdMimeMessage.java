/*
 * A MimeMessage whose Message-ID, when a header is already present, is rebuilt from that header's
 * value qualified with a fixed domain.
 */
package com.peldavik.common;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

class MessageIdMimeMessage extends MimeMessage {

    private static final String DEFAULT_DOMAIN = "localhost";
    private String domain;

    MessageIdMimeMessage(Session session, String domain) {
        super(session);
        this.domain = domain;
    }

    @Override
    protected void updateMessageID() throws MessagingException {
        // Without a caller-set header, JavaMail generates the ID as usual.
        if (getHeader("Message-ID") == null) {
            super.updateMessageID(); // generated id
        } else {
            setMessageId(getHeader("Message-ID")[0]);
        }
    }

    void setMessageId(String messageID) throws MessagingException {
        // For example, header value 'abc' with a null domain becomes '<abc@localhost>'.
        messageID = messageID + "@" + (domain != null ? domain : DEFAULT_DOMAIN);
        setHeader("Message-ID", "<" + messageID + ">");
    }

}
