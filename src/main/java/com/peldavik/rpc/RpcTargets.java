/*
 * Static helpers for RPC target strings of the form prefix:rest. They map target types to
 * prefixes, strip a known prefix and check targets for a rough valid shape. They also parse
 * host:port strings, including those behind the direct prefix, into resolved socket addresses.
 */
package com.peldavik.rpc;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC.ErrorType;

import java.net.InetSocketAddress;
import java.util.Collection;

public class RpcTargets {
  private static final String colon = ":";
  public static final String STORAGE_DEVICE_PREFIX = "storage_device:";
  public static final String METADATA_DEVICE_PREFIX = "metadata_device:";
  public static final String DIR_DEVICE_PREFIX = "dir_device:";
  public static final String SERVICE_PREFIX = "service:";
  public static final String VOLUME_PREFIX = "volume:";
  public static final String REGISTRY_PREFIX = "registry:";
  public static final String DIRECT_PREFIX = "direct:";
  public static final String REMOTE_PREFIX = "remote:";

  private RpcTargets() {}

  /**
   * Returns what follows the first matching prefix, so "volume:abc" gives "abc"; the remote prefix
   * is not among those tried, so remote targets give null, as unprefixed ones do.
   */
  public static String stripTargetPrefix(String rpcTarget) {
    if (rpcTarget.startsWith(STORAGE_DEVICE_PREFIX))
      return rpcTarget.substring(STORAGE_DEVICE_PREFIX.length());
    if (rpcTarget.startsWith(METADATA_DEVICE_PREFIX))
      return rpcTarget.substring(METADATA_DEVICE_PREFIX.length());
    if (rpcTarget.startsWith(DIR_DEVICE_PREFIX))
      return rpcTarget.substring(DIR_DEVICE_PREFIX.length());
    if (rpcTarget.startsWith(SERVICE_PREFIX))
      return rpcTarget.substring(SERVICE_PREFIX.length());
    if (rpcTarget.startsWith(VOLUME_PREFIX)) return rpcTarget.substring(VOLUME_PREFIX.length());
    if (rpcTarget.startsWith(REGISTRY_PREFIX))
      return rpcTarget.substring(REGISTRY_PREFIX.length());
    if (rpcTarget.startsWith(DIRECT_PREFIX)) return rpcTarget.substring(DIRECT_PREFIX.length());
    return null;
  }

  public static boolean hasTargetType(String rpcTarget, TargetType targetType) {
    return rpcTarget.startsWith(getTargetPrefix(targetType));
  }

  /**
   * DATA_DEVICE maps to the storage_device prefix and REGISTRY_DEVICE to the dir_device prefix,
   * not to prefixes named after them.
   */
  public static String getTargetPrefix(TargetType targetType) {
    switch (targetType) {
      case METADATA_DEVICE:
        return METADATA_DEVICE_PREFIX;
      case DATA_DEVICE:
        return STORAGE_DEVICE_PREFIX;
      case REGISTRY:
        return REGISTRY_PREFIX;
      case REGISTRY_DEVICE:
        return DIR_DEVICE_PREFIX;
      case VOLUME:
        return VOLUME_PREFIX;
      case SERVICE:
        return SERVICE_PREFIX;
      case REMOTE:
        return REMOTE_PREFIX;
      case DIRECT:
        return DIRECT_PREFIX;
    }
    return null;
  }

  public static InetSocketAddress parseDirectAddress(String rpcTarget)
      throws ErrorResponseException {
    // Targets without the direct prefix give null rather than an error.
    if (!rpcTarget.startsWith(RpcTargets.DIRECT_PREFIX)) {
      return null;
    }
    return RpcTargets.parseSocketAddress(rpcTarget.substring(RpcTargets.DIRECT_PREFIX.length()));
  }

  public static InetSocketAddress parseSocketAddress(String hostAndPort)
      throws ErrorResponseException {
    // Splitting at the last colon keeps any colons inside the host, so "a:b:7000" gives host "a:b"
    // and port 7000.
    int delimiterIdx = hostAndPort.lastIndexOf(colon);
    if (delimiterIdx == -1) {
      throw new ErrorResponseException(
          RPC.ErrorType.NETWORK_ERROR, "'" + hostAndPort + "': malformed socket address");
    }
    String host = hostAndPort.substring(0, delimiterIdx);
    String portStr = hostAndPort.substring(delimiterIdx + 1);
    int port;
    try {
      // Any parse failure, including an empty port after a trailing colon, becomes a
      // NETWORK_ERROR.
      port = Integer.parseInt(portStr);
    } catch (Throwable ex) {
      throw new ErrorResponseException(
          RPC.ErrorType.NETWORK_ERROR, "'" + hostAndPort + "': invalid port number");
    }
    // The constructor attempts name resolution, and an unresolved result is reported as
    // NETWORK_ERROR; a port outside 0 to 65535 makes it throw IllegalArgumentException instead.
    InetSocketAddress socketAddress = new InetSocketAddress(host, port);
    if (socketAddress.isUnresolved()) {
      throw new ErrorResponseException(
          RPC.ErrorType.NETWORK_ERROR, "Could not resolve target '" + hostAndPort + "'.");
    }
    return socketAddress;
  }

  public static boolean isValidTarget(String target) {
    // String.split drops trailing empty parts, so "volume:" gives one part and is rejected, and
    // "volume:x" gives two and is accepted. "direct:h:7000" gives three and passes only through
    // its prefix. The bare registry target needs its own exact match.
    return target.equals("registry:")
        || target.split(":").length == 2
        || target.startsWith(REMOTE_PREFIX)
        || target.startsWith(DIRECT_PREFIX);
  }

  public static boolean areValidTargets(Collection targets) {
    // A null or empty collection is invalid, as is a collection with any invalid entry.
    if (targets == null || targets.isEmpty()) return false;
    for (String target : (Collection<String>) targets) {
      if (!isValidTarget(target)) {
        return false;
      }
    }
    return true;
  }
}
