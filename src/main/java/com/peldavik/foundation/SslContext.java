package com.peldavik.foundation;

import javax.net.ssl.SSLContext;

/**
 * The TLS context an RPC connection uses; a null context means plain connections.
 */
public class SslContext {

    private final SSLContext context;

    public SslContext(SSLContext context) {
        this.context = context;
    }

    /**
     * May be null, which stands for a plain connection.
     */
    public SSLContext getContext() {
        return context;
    }
}
