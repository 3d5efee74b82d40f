/*
 * Handles the end of one EC rebuild round for a segment. On success it checks the placer's
 * replicaSets map. If the map is empty, it marks the status OK and complete and removes catch-up
 * markers for the rebuilt stripes; otherwise it starts another round through rebuildEcStripes.
 * Fatal errors go to the placer callback's onFailure. Other errors set a skipped, failed or
 * unavailable outcome on the shared status and are reported through onSuccess.
 */
package com.peldavik.placement;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.JNI;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.FILEDATAMODEL.FileLayout;
import com.peldavik.proto.FILEDATAMODEL.Segment;
import com.peldavik.proto.JNI.EcRebuildState;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.util.Codec;

import java.util.Arrays;
import java.util.List;

class RebuildLayoutCallback extends Callback<FILEDATAMODEL.FileLayout, RPC.RPCHeader.ErrorResponse> {
    final EcHealthCallback owner;
    final List<Integer> stripes;
    final JNI.EcRebuildState health;

    RebuildLayoutCallback(EcHealthCallback owner, List<Integer> stripes,
            JNI.EcRebuildState health) {
        this.owner = owner;
        this.stripes = stripes;
        this.health = health;
    }

    @Override
    public void handle(FILEDATAMODEL.FileLayout layout) {
        // Entries still in the map were not chosen by EcHealthCallback in the last round, so an
        // empty map means every stripe it was given has been rebuilt.
        if (owner.placer.replicaSets.isEmpty()) {
            // done placing
            owner.placer.state.code = PlacementEvent.OK;
            owner.placer.state.errorMessage = null;
            owner.placer.state.incomplete = false;

            // remove the catch up markers of the rebuilt stripes
            for (FILEDATAMODEL.Segment segments : layout.getSegmentList()) {
                // Only the segment starting at the placer's offset is used. If none matches, the
                // status is reported without removing catch-up markers.
                if (segments.getStartOffset() == owner.placer.segmentOffset) {
                    // placeStripes takes each rebuilt stripe's version from this segment's stripe
                    // list, using the stripe number as the list index.
                    owner.placer.placeStripes(stripes, segments.getStripeList());
                    return;
                }
            }

            owner.placer.callback.onSuccess(owner.placer.state);
        } else {
            // repeat for dropped stripes
            owner.placer.rebuildEcStripes();
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        // Fatal errors abort the segment through onFailure; every other case below ends with
        // onSuccess carrying the status.
        if (ErrorClassifier.isFatal(error)) {
            owner.placer.callback.onFailure(error);
            return;
        }

        // A concurrent modification or a missing file marks the segment skipped rather than
        // failed, and the code stays as it was.
        if (RPC.ErrorType.CONCURRENT_MODIFICATION == error.getErrorType() ||
                RPC.POSIXErrno.POSIX_ERROR_ENOENT == error.getPosixErrno()) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Placement task detected concurrent modification and skipped file %s "
                            + "during EC stripe rebuilding: %s/%s/%s",
                    owner.placer.file.getFileName().toStringUtf8(), error.getErrorType(), error
                            .getPosixErrno(), error.getErrorMessage());
            owner.placer.state.skipped = true;
        } else if (error.getErrorType() == RPC.ErrorType.NOT_ENOUGH_RESOURCES) {
            // no space available, cannot place
            owner.placer.state.code = PlacementEvent.REPLICA_PLACING_FAILED;
            owner.placer.state.errorMessage = error.getErrorMessage();
        } else if (health.getHasUnavailableStripes()) {
            owner.placer.state.unavailable = true;
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Rebuilding EC stripes %s of file %s failed: %s / %s",
                    Arrays.toString(stripes.toArray()), owner.placer.file, error.getErrorMessage(),
                    error.getErrorType());

            owner.placer.state.code = PlacementEvent.EC_REPAIR_FAILED;
            owner.placer.state.errorMessage = Codec.formatMessage(
                    "unable to restore EC encoding at segment offset %d for stripes %s, " +
                            "stripe rebuild failed",
                    owner.placer.segmentOffset, Arrays.toString(stripes.toArray()));
        }
        owner.placer.callback.onSuccess(owner.placer.state);
    }
}
