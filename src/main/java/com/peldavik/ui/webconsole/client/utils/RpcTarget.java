/*
 * Parses an RPC target string such as "volume:abc" into one of a fixed set of prefix identifiers
 * plus the remaining text. parse tries the identifiers in declaration order and keeps the first
 * whose prefix starts the query. The enum also offers an exact reverse lookup from a prefix
 * string.
 */
package com.peldavik.ui.webconsole.client.utils;

import com.peldavik.ui.webconsole.shared.ParseException;

import javax.annotation.Nullable;

/**
 * The parser for an RPC target
 */
public class RpcTarget {

    public enum RpcTargetIdentifier {
        DATA_DEVICE("storage_device:"),
        METADATA_DEVICE("metadata_device:"),
        REGISTRY_DEVICE("dir_device:"),
        SERVICE_PREFIX("service:"),
        VOLUME("volume:"),
        REGISTRY("registry:"),
        DIRECT("direct:"),
        REMOTE("remote:");

        private String value;

        RpcTargetIdentifier(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Nullable
        public static RpcTargetIdentifier getIdentifierByValue(String valueToSearch) {
            for (RpcTargetIdentifier identifier : values()) {
                if (identifier.getValue().equals(valueToSearch)) {
                    return identifier;
                }
            }
            return null;
        }
    }

    private RpcTargetIdentifier identifier;

    private String value;

    public RpcTarget(RpcTargetIdentifier identifier, String value) {
        this.identifier = identifier;
        this.value = value;
    }

    public static RpcTarget parse(String rpcTargetQuery) throws ParseException {
        for (RpcTargetIdentifier identifier : RpcTargetIdentifier.values()) {
            if (rpcTargetQuery.startsWith(identifier.getValue())) {
                // The value is the query with the prefix text removed, so "direct:host1" yields
                // DIRECT and "host1".
                return new RpcTarget(identifier, rpcTargetQuery.replace(identifier.getValue(), ""));
            }
        }

        // Reached for an empty query or for any query that starts with none of the prefixes.
        throw new ParseException("Cannot parse unknown RPC target");
    }

    public RpcTargetIdentifier getIdentifier() {
        return identifier;
    }

    public String getValue() {
        return value;
    }
}
