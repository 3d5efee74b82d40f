/*
 * One volume-level rule, made of a subnet and a read-only flag. matches delegates to the subnet's
 * containment test, and toString appends "ro" or "rw" after the network.
 */
package com.peldavik.common.authorization;

import com.peldavik.net.Subnet;

import java.net.InetAddress;

class VolumeAccessRule {
    private final Subnet network;
    private final boolean readOnly;

    public VolumeAccessRule(Subnet tenantNetwork, boolean readOnly) {
        this.network = tenantNetwork;
        this.readOnly = readOnly;
    }

    public boolean matches(InetAddress address) {
        return this.network.contains(address);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public String toString() {
        return this.network.toString() + "," + (readOnly ? "ro" : "rw");
    }
}
