/*
 * Records a channel's mode, encryption flag and security details, and renders them as text.
 * toString picks the format by mode, and calls describeMode only for the two TLS modes, where its
 * state check passes.
 */
package com.peldavik.foundation.pbrpc.channel;

import com.google.common.base.Preconditions;

import java.util.StringJoiner;

/**
 * Security attributes of a channel: its mode, details and whether it is encrypted.
 */
public class ChannelSecurity {

    public final ChannelMode mode;
    public final ChannelDetails details;
    public final boolean encrypted;

    /**
     * For plaintext or unknown mode - the channel never authenticates its peer
     */
    public ChannelSecurity(final ChannelMode mode) {
        // Any mode other than UNKNOWN or PLAINTEXT throws IllegalArgumentException.
        Preconditions.checkArgument(mode == ChannelMode.UNKNOWN || mode == ChannelMode.PLAINTEXT);
        this.mode = mode;
        // Non-TLS channels get empty cipher suite and certificate strings.
        details = new ChannelDetails(this, "", "");
        this.encrypted = false;
    }

    /**
     * The mode is not checked here, so any mode may be paired with details and an encryption flag.
     */
    public ChannelSecurity(final ChannelMode mode, final String cipherSuite, final String peerCertificate, final boolean encrypted) {
        this.mode = mode;
        details = new ChannelDetails(this, cipherSuite, peerCertificate);
        this.encrypted = encrypted;
    }

    private String describeMode() {
        // Throws IllegalStateException for other modes. For example, NEGOTIATE with encrypted true
        // yields "Negotiate/Encrypted".
        Preconditions.checkState(mode == ChannelMode.NEGOTIATE ||
                                 mode == ChannelMode.AUTHENTICATE);
        return new StringJoiner("/")
            .add(mode == ChannelMode.NEGOTIATE ? "Negotiate" : "Authenticate")
            .add(encrypted ? "Encrypted" : "Plaintext")
            .toString();
    }

    @Override
    public String toString() {
        switch (mode) {
        case PLAINTEXT:
            return "Plaintext Channel";
        case NEGOTIATE:
        case AUTHENTICATE:
            return new StringJoiner("\n")
                .add("TLS Channel:")
                .add("  Mode: " + describeMode())
                .add("  Negotiated Cipher Suite: " + details.cipherSuite)
                .add("  Peer Certificate: " + details.peerCertificate)
                .toString();
        // UNKNOWN lands here.
        default:
            return "Channel Security Unknown";
        }
    }
}
