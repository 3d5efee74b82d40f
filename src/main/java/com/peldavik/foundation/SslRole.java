package com.peldavik.foundation;

/** The side of a TLS connection that a configuration is for. */
public enum SslRole {
    /**
     * In SslOptions the role appears only in error messages.
     */
    CLIENT,
    SERVER
}
