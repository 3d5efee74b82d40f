/*
 * Turns the resolver's answer for one ResolvingTarget lookup into a single success or failure on
 * the caller's callback. It first makes encryption consistent between the handle and the returned
 * endpoints, then records the result through applyResolution. It fails if the handle rejected the
 * result, if every listed target is now known missing, or if no endpoints came back. Otherwise it
 * returns a copy of the first endpoint under the handle's current round-robin target name.
 */
package com.peldavik.rpc;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Arrays;
import java.util.List;

/**
 * Callback for {@link ResolvingTarget#resolve(Callback)}. Calls the original user callback when the
 * target has been resolved, if allowed.
 */
class ResolveCallback extends Callback {
  final String targetName;
  final Callback callback;
  final ResolvingTarget handle;

  ResolveCallback(ResolvingTarget handle, String targetName, Callback callback) {
    this.handle = handle;
    this.targetName = targetName;
    this.callback = callback;
  }

  public void onEndpoints(List resolveResult) {
    if (resolveResult != null) {
      // Processed in list order: once the handle's flag is set, every later endpoint is marked
      // encrypted. With the flag off, [plain, encrypted] leaves the first endpoint plain and only
      // sets the handle's flag on the second.
      for (Endpoint resolved : (List<Endpoint>) resolveResult) {
        if (handle.encryptTraffic) {
          resolved.enableEncryption();
        } else {
          if (resolved.getEncryptTraffic()) {
            handle.encryptTraffic = true;
          }
        }
      }
    }
    // Rejected when the current target changed since the lookup started (redirect or endpoint
    // removal) or when endpoints are already known; the handle stays unchanged.
    if (!handle.applyResolution(targetName, resolveResult)) {
      callback.onFailure(ResolvingTarget.concurrentModificationError);
      return;
    }
    // Only null results for listed targets enter missingTargets. So with two targets that both
    // resolved to null, the sizes match and the caller is told no target exists.
    if (handle.rpcTargets.size() == handle.missingTargets.size()) {
      callback.onFailure(
          ErrorResponses.getErrorResponse(
              RPC.ErrorType.RPC_TARGET_DOES_NOT_EXIST,
              "none of the requested targets "
                  + Arrays.toString(handle.rpcTargets.toArray())
                  + " is existing according to the resolver service"));
      return;
    }

    // A null or empty result for a single target that does not yet make every target missing still
    // fails this request, as an IO error.
    if (resolveResult == null || resolveResult.isEmpty()) {
      callback.onFailure(
          ErrorResponses.getErrorResponse(
              RPC.ErrorType.IO_ERROR, targetName + " has no endpoints registered"));
      return;
    }

    // Returns the first resolved endpoint for the RPC target currently used.
    Endpoint endpoint = (Endpoint) resolveResult.get(0);
    // The name comes from rpcTargets at nextTargetIndex, not from targetName, so an endpoint found
    // through a redirect target is returned under the round-robin target's name.
    Endpoint endpointInCurrentTarget =
        new Endpoint(
            (String) handle.rpcTargets.get(handle.nextTargetIndex),
            endpoint.getAddress(),
            endpoint.getEncryptTraffic(),
            endpoint.getTransport(),
            endpoint.getConnectionOptions());
    callback.onSuccess(endpointInCurrentTarget);
  }

  public void failResolve(RPC.RPCHeader.ErrorResponse errorResponse) {
    // Resolver errors are logged and passed on unchanged; the handle is not updated.
    Logging.logMessage(Logging.LEVEL_WARN, this, errorResponse.getErrorMessage());
    callback.onFailure(errorResponse);
  }

  @Override
  public void handle(Object obj) {
    onEndpoints((List) obj);
  }

  @Override
  public void onError(Object failure) {
    failResolve((RPC.RPCHeader.ErrorResponse) failure);
  }
}
