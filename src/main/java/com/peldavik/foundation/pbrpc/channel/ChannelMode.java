package com.peldavik.foundation.pbrpc.channel;

/**
 * Indicate the security attributes of a channel.
 *
 * UNKNOWN: The security of the channel is not known.
 *
 * PLAINTEXT: A plaintext channel.
 *
 * AUTHENTICATE: TLS channel in authenticate mode.
 *
 * NEGOTIATE: TLS channel in negotiate mode.
 */
public enum ChannelMode {
    /**
     * The single-argument ChannelSecurity constructor accepts only UNKNOWN and PLAINTEXT.
     */
    UNKNOWN,
    PLAINTEXT,
    AUTHENTICATE,
    NEGOTIATE,
}
