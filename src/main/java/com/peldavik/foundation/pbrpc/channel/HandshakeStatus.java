package com.peldavik.foundation.pbrpc.channel;

/**
 * Result of one handshake step; callers repeat the step while INCOMPLETE.
 */
public enum HandshakeStatus {
    /** The connection was closed when trying to complete handshake. */
    CONNECTION_CLOSED,

    /** The handshake is not complete, but more data is needed. */
    INCOMPLETE,

    /** The handshake is complete. */
    COMPLETE,
    ;

}
