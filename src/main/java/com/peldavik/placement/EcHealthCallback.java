/*
 * Decides from the EC rebuild state of one segment which stripes to rebuild, and hands them to the
 * placer for metadata correction. If too few stripes are healthy, or no stripe qualifies, it
 * records unavailable or EC_REPAIR_FAILED on the shared status and reports it through onSuccess.
 * Otherwise it removes the chosen stripes from the placer's replicaSets map and builds one Stripe
 * correction per stripe, with the replica set version as the expected version. It passes them to
 * applyStripeCorrections with a RebuildLayoutCallback, which later checks whether the map has
 * drained.
 */
package com.peldavik.placement;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.JNI;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.proto.FILEDATAMODEL.ReplicaSet;
import com.peldavik.proto.JNI.EcRebuildState;
import com.peldavik.proto.MRCMANAGEMENT.Stripe;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.util.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Receives the EC rebuild state of a segment and starts rebuilding its stripes.
 */
class EcHealthCallback extends Callback<JNI.EcRebuildState, RPC.RPCHeader.ErrorResponse> {
    final SegmentPlacer placer;

    EcHealthCallback(SegmentPlacer placer) {
        this.placer = placer;
    }

    @Override
    public void handle(JNI.EcRebuildState response) {
        // Recovery needs at least the required number of healthy stripes. When some stripes are
        // unavailable the status is marked unavailable rather than failed, and no error message is
        // set.
        if (response.getHealthyStripesCount() < response.getRequiredNumberOfStripes()) {
            // cannot recover
            if(response.getHasUnavailableStripes()) {
                placer.state.unavailable = true;
            } else {
                placer.state.code = PlacementEvent.EC_REPAIR_FAILED;
                placer.state.errorMessage = Codec.formatMessage(
                        "unable to restore EC encoding at segment offset %d for stripes %s, only"
                                + " %d healthy of %d required stripes available", placer
                                .segmentOffset, Arrays.toString(placer.replicaSets.keySet().toArray
                                ()), response.getHealthyStripesCount(), response
                                .getRequiredNumberOfStripes());
            }
            placer.callback.onSuccess(placer.state);
            return;
        }

        List<Integer> stripesToRebuild = new ArrayList<>();
        // healthy stripes beyond the required count may be rebuilt as well
        int countHealthyPairsWeCanReplace = response.getHealthyStripesCount() - response
                .getRequiredNumberOfStripes();
        for (Integer stripeNumberWithCorruption : placer.replicaSets.keySet()) {
            if (!response.getHealthyStripesList().contains(stripeNumberWithCorruption)) {
                stripesToRebuild.add(stripeNumberWithCorruption);
            } else if (countHealthyPairsWeCanReplace > 0) {
                countHealthyPairsWeCanReplace--;
                stripesToRebuild.add(stripeNumberWithCorruption);
            }
        }

        // This is empty only when every stripe in the map is healthy and the budget started at
        // zero, meaning healthy equals required, or when the map itself is empty. The message
        // reports the healthy count minus the map size.
        if (stripesToRebuild.isEmpty()) {
            if(response.getHasUnavailableStripes()) {
                placer.state.unavailable = true;
            } else {
                placer.state.code = PlacementEvent.EC_REPAIR_FAILED;
                placer.state.errorMessage = Codec.formatMessage(
                        "unable to restore EC encoding at segment offset %d for stripes %s, only"
                                + " %d healthy of %d required stripes available", placer
                                .segmentOffset, Arrays.toString(placer.replicaSets.keySet().toArray
                                ()), response.getHealthyStripesCount() - placer.replicaSets
                                .keySet().size(), response.getRequiredNumberOfStripes());
            }
            placer.callback.onSuccess(placer.state);
            return;
        }

        Collection<MRCMANAGEMENT.Stripe> stripeCorrections = new ArrayList<>(stripesToRebuild
                .size());

        for (Integer stripeNumber : stripesToRebuild) {
            // Removing the entry matters: stripes not chosen stay in the map, so
            // RebuildLayoutCallback starts another round through rebuildEcStripes for them.
            FILEDATAMODEL.ReplicaSet replicaSet = placer.replicaSets.remove(stripeNumber);
            stripeCorrections.add(MRCMANAGEMENT.Stripe.newBuilder()
                    .setStripeId(stripeNumber)
                    .setExpectedReplicaSetVersion(replicaSet.getVersion())
                    .build());
        }

        placer.applyStripeCorrections(stripesToRebuild, stripeCorrections,
                new RebuildLayoutCallback(this, stripesToRebuild, response));
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        // A missing file is reported as notFound, not as a repair failure.
        if (error.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_ENOENT) {
            placer.state.notFound = true;
            placer.callback.onSuccess(placer.state);
            return;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Could not retrieve health state to rebuild EC stripes %s of file %s: %s", Arrays
                        .toString(placer.replicaSets.keySet().toArray()), placer.file, error);

        // Every other error ends the segment as EC_REPAIR_FAILED. Like all outcomes in this class,
        // it is delivered through onSuccess rather than onFailure.
        placer.state.code = PlacementEvent.EC_REPAIR_FAILED;
        placer.state.errorMessage = Codec.formatMessage(
                "unable to restore EC encoding at segment offset %d for stripes %s, obtaining "
                        + "healthy stripes failed", placer.segmentOffset, Arrays.toString(placer
                        .replicaSets.keySet().toArray()));
        placer.callback.onSuccess(placer.state);
    }
}
