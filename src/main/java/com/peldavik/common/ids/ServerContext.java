/*
 * Wraps a service uuid string, renders it as a "service:" address or a description, and parses
 * such addresses back; equality, hashing and ordering all use the uuid string alone.
 */
package com.peldavik.common.ids;

import com.google.common.base.Strings;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetType;

/**
 * ServerContext represents a fixed endpoint. You need this to address a certain instance.
 */
public final class ServerContext implements Comparable<ServerContext> {

  private final String uuid;

  public ServerContext(String uuid) {
    // The uuid must already be stripped of any target prefix, but this is checked only when
    // assertions are enabled.
    assert !uuid.contains(":");
    this.uuid = uuid;
  }

    public boolean isEmpty() {
      return Strings.isNullOrEmpty(uuid);
    }

  public String toString() {
    return uuid;
  }

  public String getPrefixedName() {
    return "service:" + uuid;
  }

  public String describe() {
    return "serviceUuidEnpoint(" + uuid + ")";
  }

  @Override
  public boolean equals(Object o) {
    // A non-ServerContext argument fails this assertion or, without assertions, the cast below.
    assert o instanceof ServerContext;
    ServerContext other = (ServerContext)o;
    return uuid.equals(other.uuid);
  }

  /**
   * Orders by uuid.
   */
  public int compareUuid(ServerContext serviceUuid) {
    // Uses lexicographic String order, so "b" sorts after "a10".
    return uuid.compareTo(serviceUuid.uuid);
  }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    /**
     * Extract a ServerContext instance from the given target address
     * string.
     */
    public static ServerContext parse(String serviceAddress) {
        // Returns null unless the address is a SERVICE target.
        if (RpcTargets.hasTargetType(serviceAddress, TargetType.SERVICE)) {
            return new ServerContext(RpcTargets.stripTargetPrefix(serviceAddress));
        } else {
            return null;
        }
    }

    @Override
    public int compareTo(ServerContext o) {
        return compareUuid(o);
    }
}
