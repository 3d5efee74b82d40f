/*
 * A link between two named networks, built through the nested Builder, whose equality ignores
 * order: (A, B) equals (B, A). hashCode adds the two member hashes, so swapped pairs hash alike,
 * keeping hash-based collections consistent with equals.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

public class NetworkPair implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class Builder {
        private String firstNetwork;
        private String secondNetwork;

        public Builder firstNetwork(String firstNetwork) {
            this.firstNetwork = firstNetwork;
            return this;
        }

        public Builder secondNetwork(String secondNetwork) {
            this.secondNetwork = secondNetwork;
            return this;
        }

        public NetworkPair build() {
            return new NetworkPair(this);
        }
    }

    private String firstNetwork;
    private String secondNetwork;

    @Deprecated
    public NetworkPair() {
    }

    public NetworkPair(Builder builder) {
        this.firstNetwork = builder.firstNetwork;
        this.secondNetwork = builder.secondNetwork;
    }

    public String getFirstNetwork() {
        return firstNetwork;
    }

    public String getSecondNetwork() {
        return secondNetwork;
    }

    /**
     * Addition is order-independent, so pairs equal under swapping get the same hash; a null
     * member contributes NULL_HASH.
     */
    @Override
    public int hashCode() {
        return (firstNetwork == null ? NULL_HASH : firstNetwork.hashCode()) + (secondNetwork == null ? NULL_HASH : secondNetwork.hashCode());
    }

    /**
     * Matches either in the same order or crossed, with nulls equal only to nulls; the exact class
     * is required, so subclasses never equal this class.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        NetworkPair other = (NetworkPair) obj;
        return sameName(firstNetwork, other.firstNetwork) && sameName(secondNetwork, other.secondNetwork)
                || sameName(firstNetwork, other.secondNetwork) && sameName(secondNetwork, other.firstNetwork);
    }

    private static boolean sameName(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A null member hashes like the string "NULL"; equals still tells the two apart.
     */
    private final static int NULL_HASH = "NULL".hashCode();
}
