package com.peldavik.rpc;

import com.peldavik.proto.RPC;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/** Handle for sending requests to multiple RPC targets which might be located elsewhere. */
public class ResolvingTarget {
  /**
   * Failure reported to a resolve callback whose result arrived after the handle moved on to
   * another target, was redirected, or already had endpoints.
   */
  static final RPC.RPCHeader.ErrorResponse concurrentModificationError =
      ErrorResponses.getErrorResponse(
          RPC.ErrorType.IO_ERROR, "resolve failed due to concurrent modification");
  /** Used to resolve this handle to one or more connection targets. */
  private final TargetResolver resolver;

  /** The RPC targets belonging to this handle, in round-robin order. */
  final List rpcTargets;

  /** Targets for which the resolver returned no list of endpoints. */
  final Set missingTargets;

  /** Resolved endpoints of the current target. Empty if nothing has been resolved yet. */
  private final List endpoints;

  /** Number of endpoints after the last accepted resolution. */
  private int endpointCount;

  /** The next target to send a request to. */
  int nextTargetIndex;

  /**
   * Set by {@link ResolvingTarget#redirect(String)}.
   *
   * <p>Takes precedence over {@link ResolvingTarget#rpcTargets}, if set.
   */
  private String redirectTarget;

  /** True if at least one of the resolved endpoints needs encryption */
  volatile boolean encryptTraffic;

  /**
   * The target list is copied and wrapped, so later changes to the caller's list do not shift the
   * round-robin order. An empty list is rejected because currentTarget indexes into it.
   */
  ResolvingTarget(List targets, TargetResolver resolver) {
    assert resolver != null;
    Preconditions.checkArgument(!targets.isEmpty(), "empty list of RPC targets");
    this.rpcTargets = Collections.unmodifiableList(Lists.newArrayList(targets));
    this.missingTargets = Sets.newHashSet();
    this.resolver = resolver;
    this.endpoints = Lists.newArrayList();
    this.endpointCount = 0;
  }

  /**
   * Returns an endpoint. If currently no endpoints are known, asynchronously queries the resolver
   * service.
   */
  public void resolve(Callback callback) {
    // The lock is held only to read the first endpoint; the resolver call happens outside it so a
    // synchronous resolver calling back into applyResolution does not run under this lock.
    Endpoint resolved = null;
    synchronized (this) {
      if (!endpoints.isEmpty()) {
        resolved = (Endpoint) endpoints.get(0);
      }
    }
    if (resolved != null) {
      callback.onSuccess(resolved);
    } else {
      // The target is captured here and passed to the callback, so applyResolution can reject
      // results for a target that is no longer current.
      String target = currentTarget();
      resolver.resolve(target, new ResolveCallback(this, target, callback));
    }
  }

  /** Returns the redirect target if set, else the next RPC target. */
  public synchronized String currentTarget() {
    return (redirectTarget != null) ? redirectTarget : (String) rpcTargets.get(nextTargetIndex);
  }

  /**
   * Adds new endpoints retrieved from the resolver to the list of available endpoints.
   *
   * @return true iff the resolved list of endpoints is valid, that is, if the <code>resolvedTarget
   *     </code> was the current target and no endpoints were known.
   */
  final synchronized boolean applyResolution(String resolvedTarget, List newEndpoints) {
    // Results are accepted only for the current target and only when nothing has been resolved
    // yet; otherwise a stale or duplicate result would mix endpoints of different targets.
    if (!(currentTarget().equals(resolvedTarget) && endpoints.isEmpty())) {
      return false;
    }
    // A null list marks the target as missing, but only for configured targets; a missing redirect
    // target is not counted.
    if (newEndpoints == null && rpcTargets.contains(resolvedTarget)) {
      missingTargets.add(resolvedTarget);
    }
    if (newEndpoints != null) {
      endpoints.addAll(newEndpoints);
    }
    // Also set when nothing was added, so a null or empty result leaves the count at zero.
    endpointCount = endpoints.size();
    return true;
  }

  /** Redirects to the given RPC target. */
  public synchronized void redirect(String target) {
    // A target is accepted if it is a registry target or has a non-empty name after its prefix is
    // stripped.
    if (!(RpcTargets.hasTargetType(target, TargetType.REGISTRY)
        || !Strings.isNullOrEmpty(RpcTargets.stripTargetPrefix(target)))) {
      assert false : "Invalid redirect target " + target;
      Logging.logMessage(Logging.LEVEL_ERROR, this, "Ignoring invalid redirect target %s", target);
      return;
    }
    // Redirecting to the target already in use keeps the resolved endpoints; any other target
    // clears them so the next resolve queries the resolver.
    if (!currentTarget().equals(target)) {
      this.redirectTarget = target;
      endpoints.clear();
    }
  }

  /**
   * Removes the specified endpoint from the list of available endpoints and invalidates its local
   * resolver.
   */
  public synchronized void removeEndpoint(InetSocketAddress address, String localResolverTarget) {
    ListIterator iter = endpoints.listIterator();
    while (iter.hasNext()) {
      Endpoint endpoint = (Endpoint) iter.next();
      if (endpoint.getAddress().equals(address)) {
        iter.remove();
      }
    }
    // Once the last endpoint is gone, a redirect is dropped first; only without a redirect does
    // round-robin move on, e.g. index 2 of 3 targets wraps to 0.
    if (endpoints.isEmpty()) {
      if (redirectTarget != null) {
        redirectTarget = null;
      } else {
        // there was no redirection the target is not available anymore so we must go the next one
        nextTargetIndex = (nextTargetIndex + 1) % rpcTargets.size();
      }
    }
    // Invalidation happens after the endpoint list is updated, so the next resolve of this target
    // fetches fresh data.
    if (localResolverTarget != null) {
      resolver.evict(localResolverTarget);
    }
  }

  /**
   * Count as of the last accepted resolution; removeEndpoint does not lower it.
   */
  public synchronized int getEndpointCount() {
    return endpointCount;
  }
}
