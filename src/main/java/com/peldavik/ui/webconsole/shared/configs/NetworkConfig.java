/*
 * Describes network settings as lists of network names, lists of NetworkPair links and a
 * QosSettings value, assembled through the nested Builder. Each list can be built up with add
 * methods, which create the list on first use, or replaced outright with set methods. The built
 * config and the builder share list objects, and toBuilder hands the config's own lists back to a
 * new builder. getDefault returns one shared config in which every field is null.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NetworkConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Fields stay null until a set or add call, so getters on a built config return null for
     * anything never supplied.
     */
    public static class Builder {
        private List<String> enabledClientNetworks;
        private List<String> enabledServiceNetworks;
        private List<String> trustedServiceNetworks;
        private List<NetworkPair> encryptedNetworkPairs;
        private List<NetworkPair> rdmaNetworkPairs;
        private QosSettings qosSettings;

        /**
         * Creates the list on first use, then appends; calling set afterwards discards what was
         * added, while adding after set appends into the caller's list. A null collection makes
         * ArrayList.addAll throw NullPointerException. The other addAll methods follow the same
         * pattern.
         */
        public Builder addAllEnabledClientNetworks(Collection<String> enabledClientNetworks) {
            if (this.enabledClientNetworks == null) {
                this.enabledClientNetworks = new ArrayList<>();
            }
            this.enabledClientNetworks.addAll(enabledClientNetworks);
            return this;
        }

        /**
         * Stores the caller's list itself, so the caller's later changes show through in the built
         * config.
         */
        public Builder setEnabledClientNetworks(List<String> enabledClientNetworks) {
            this.enabledClientNetworks = enabledClientNetworks;
            return this;
        }

        public Builder addAllEnabledServiceNetworks(Collection<String> enabledServiceNetworks) {
            if (this.enabledServiceNetworks == null) {
                this.enabledServiceNetworks = new ArrayList<>();
            }
            this.enabledServiceNetworks.addAll(enabledServiceNetworks);
            return this;
        }

        public Builder setEnabledServiceNetworks(List<String> enabledServiceNetworks) {
            this.enabledServiceNetworks = enabledServiceNetworks;
            return this;
        }

        public Builder addAllTrustedServiceNetworks(Collection<String> trustedServiceNetworks) {
            if (this.trustedServiceNetworks == null) {
                this.trustedServiceNetworks = new ArrayList<>();
            }
            this.trustedServiceNetworks.addAll(trustedServiceNetworks);
            return this;
        }

        public Builder setTrustedServiceNetworks(List<String> trustedServiceNetworks) {
            this.trustedServiceNetworks = trustedServiceNetworks;
            return this;
        }

        /**
         * Appends one pair, creating the list on first use; a null pair is stored as a null
         * element.
         */
        public Builder addEncryptedNetworkPair(NetworkPair encryptedNetworkPair) {
            if (encryptedNetworkPairs == null) {
                encryptedNetworkPairs = new ArrayList<>();
            }
            encryptedNetworkPairs.add(encryptedNetworkPair);
            return this;
        }

        public Builder setEncryptedNetworkPairs(List<NetworkPair> encryptedNetworkPairs) {
            this.encryptedNetworkPairs = encryptedNetworkPairs;
            return this;
        }

        public Builder addRdmaNetworkPair(NetworkPair rdmaNetworkPair) {
            if (rdmaNetworkPairs == null) {
                rdmaNetworkPairs = new ArrayList<>();
            }
            rdmaNetworkPairs.add(rdmaNetworkPair);
            return this;
        }

        public Builder setRdmaNetworkPairs(List<NetworkPair> rdmaNetworkPairs) {
            this.rdmaNetworkPairs = rdmaNetworkPairs;
            return this;
        }

        public Builder setQosSettings(QosSettings qosSettings) {
            this.qosSettings = qosSettings;
            return this;
        }

        /**
         * The new config takes the builder's list objects, so further add calls on this builder
         * also change configs already built from it.
         */
        public NetworkConfig build() {
            return new NetworkConfig(this);
        }
    }

    private List<String> enabledClientNetworks;
    private List<String> enabledServiceNetworks;
    private List<String> trustedServiceNetworks;
    private List<NetworkPair> encryptedNetworkPairs;
    private List<NetworkPair> rdmaNetworkPairs;
    private QosSettings qosSettings;

    /**
     * Leaves every field null, like the default config.
     */
    @Deprecated
    public NetworkConfig() {
    }

    /**
     * Copies references only, sharing the builder's lists.
     */
    public NetworkConfig(Builder builder) {
        this.enabledClientNetworks = builder.enabledClientNetworks;
        this.enabledServiceNetworks = builder.enabledServiceNetworks;
        this.trustedServiceNetworks = builder.trustedServiceNetworks;
        this.encryptedNetworkPairs = builder.encryptedNetworkPairs;
        this.rdmaNetworkPairs = builder.rdmaNetworkPairs;
        this.qosSettings = builder.qosSettings;
    }

    public List<String> getEnabledClientNetworks() {
        return enabledClientNetworks;
    }

    public List<String> getEnabledServiceNetworks() {
        return enabledServiceNetworks;
    }

    public List<String> getTrustedServiceNetworks() {
        return trustedServiceNetworks;
    }

    public List<NetworkPair> getEncryptedNetworkPairs() {
        return encryptedNetworkPairs;
    }

    public List<NetworkPair> getRdmaNetworkPairs() {
        return rdmaNetworkPairs;
    }

    public QosSettings getQosSettings() {
        return qosSettings;
    }

    /**
     * Returns the single shared instance whose fields are all null.
     */
    public static NetworkConfig getDefault() {
        return DEFAULT_CONFIG;
    }

    /**
     * Passes the config's own lists; add calls on the returned builder then modify this config's
     * lists, except where a list is null, as in the default, which gets a fresh list.
     */
    public Builder toBuilder() {
        return new Builder().setEnabledClientNetworks(enabledClientNetworks)
                .setEnabledServiceNetworks(enabledServiceNetworks)
                .setTrustedServiceNetworks(trustedServiceNetworks)
                .setEncryptedNetworkPairs(encryptedNetworkPairs)
                .setRdmaNetworkPairs(rdmaNetworkPairs)
                .setQosSettings(qosSettings);
    }

    /**
     * Built with no values, so every getter on it returns null.
     */
    private static final NetworkConfig DEFAULT_CONFIG = new Builder().build();
}
