/*
 * Holds the cipher suite and peer certificate text of a channel, along with the ChannelSecurity
 * that created it.
 */
package com.peldavik.foundation.pbrpc.channel;

/**
 * Security details specific to a channel.
 */
public class ChannelDetails {
    public String cipherSuite;
    public String peerCertificate;
    final ChannelSecurity owner;

    ChannelDetails(final ChannelSecurity owner, final String cipherSuite, final String peerCertificate) {
        this.owner = owner;
        this.cipherSuite = cipherSuite;
        this.peerCertificate = peerCertificate;
    }

}
