/*
 * Holds a proxy servlet path and two enums for request query keys and query values. Each enum
 * constant wraps its literal text and getValue returns it. getByValue maps text back to a constant
 * by a case-sensitive linear scan over values() and throws IllegalArgumentException when nothing
 * matches. If two constants ever shared a literal, the first one declared would win.
 */
package com.peldavik.ui.webconsole.shared;

public class ServletConstants {
    public static final String PROXY_SERVLET_PATH = "proxy";

    public enum QueryKey {
        DOWNLOAD("download"),
        OIDC_ID("oidcid"),
        REDIRECT_URI("redirect_uri"),
        CLIENT_URL("client_url"),
        FILTER("filter");

        private String name;

        private QueryKey() {
        }

        private QueryKey(String name) {
            this.name = name;
        }

        public String getValue() {
            return name;
        }

        public static QueryKey getByValue(String value) {
            for (QueryKey key : QueryKey.values()) {
                // equals is called on the stored name, so a null argument never matches and ends
                // in the exception below.
                if (key.getValue().equals(value)) {
                    return key;
                }
            }
            throw new IllegalArgumentException("Unknown query key value: " + value);
        }
    }

    public enum QueryValue {
        LOG("log"),
        RAW("raw"),
        WARN_FILTER("warn");

        private String name;

        private QueryValue() {
        }

        private QueryValue(String name) {
            this.name = name;
        }

        public String getValue() {
            return name;
        }

        public static QueryValue getByValue(String text) {
            for (QueryValue value : QueryValue.values()) {
                if (value.getValue().equals(text)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown query value: " + text);
        }
    }
}
