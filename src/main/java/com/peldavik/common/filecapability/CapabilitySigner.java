package com.peldavik.common.filecapability;

import com.google.protobuf.ByteString;

/**
 * Signs file access capabilities with the secret the services share: the metadata service signs
 * the capabilities it hands out, data services check them with the same secret.
 */
public interface CapabilitySigner {

    /** The signature of the given bytes (a keyed hash with the current shared secret). */
    ByteString sign(ByteString data);
}
