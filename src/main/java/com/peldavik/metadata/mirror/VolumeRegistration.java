package com.peldavik.metadata.mirror;

import com.peldavik.proto.MRCMANAGEMENT;
import com.google.protobuf.ByteString;
import com.peldavik.common.ClusterInfo;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCMANAGEMENT.UpdateVolumeMirrorRegistrationRequest;
import com.peldavik.proto.MRCMANAGEMENT.UpdateVolumeMirrorRegistrationResponse;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the status of a volumes mirror against the source store.
 */
public class VolumeRegistration implements Checks {

    /**
     * The amount of time that has to pass between two updates to be sent to the
     * MRC.
     */
    private static final TimeConstant updateLsnPeriod =
            new TimeConstant("metadata.asyncStreamProcessing.updateLsnPeriod",
                    30, TimeUnit.SECONDS);

    final ByteString mirrorVolumeUuid;

    final ByteString volumeUuid;
    private final ByteString mirrorClusterUuid;
    private final MRCMANAGEMENTServiceClient client;

    private long lastUpdateTime;
    private volatile LogSequenceNumber pendingLsn;
    private LogSequenceNumber lastConfirmedLsn;
    AtomicBoolean inFlight;

    public VolumeRegistration(
            MRCMANAGEMENTServiceClient client, ByteString mirrorVolumeUuid,
            String mirrorClusterUuid, String volumeUuid) {
        this.client = client;
        this.mirrorVolumeUuid = mirrorVolumeUuid;
        this.mirrorClusterUuid = ByteString.copyFromUtf8(mirrorClusterUuid);
        this.volumeUuid = ByteString.copyFromUtf8(volumeUuid);
        // Starting the clock at construction means the first LSN update is sent only after a full
        // period has passed.
        this.lastUpdateTime = Clock.currentTimeMillis();
        this.inFlight = new AtomicBoolean();
    }

    @Override
    public void updateLsn(LogSequenceNumber lsn) {
        // Every call records the newest LSN, but it is sent only when the period has elapsed, so
        // intermediate values can be skipped.
        this.pendingLsn = lsn;
        maybeSendLsnUpdate();
    }

    private void maybeSendLsnUpdate() {
        long now = Clock.currentTimeMillis();
        // Strict comparison: with a 30 s period and the last send at t=0 ms, a call at 30000 ms
        // does not send, one at 30001 ms does.
        if (lastUpdateTime + updateLsnPeriod.getInMs() < now) {
            sendLsnUpdate();
            lastUpdateTime = now;
        }
    }

    /**
     * Sends the {@link #pendingLsn} to the MRC, if the {@link #inFlight}
     * instance is not already set. This ensures it is only updated sequentially.
     */
    private void sendLsnUpdate() {
        if (!inFlight.compareAndSet(false, true)) {
            // there is already an update in flight
            return;
        }
        LogSequenceNumber pending = this.pendingLsn;
        // Sending only a strictly newer LSN keeps confirmations increasing; lastConfirmedLsn is
        // null until the first send.
        if (pending != null && (lastConfirmedLsn == null || pending.compareTo(lastConfirmedLsn) > 0)) {
            MRCMANAGEMENT.LogSequenceNumber confirmLsn =
                    MRCMANAGEMENT.LogSequenceNumber.newBuilder()
                            .setEpochNo(pending.getEpochNo())
                            .setSequenceNo(pending.getSequenceNo())
                            .build();

            MRCMANAGEMENT.UpdateVolumeMirrorRegistrationRequest request =
                    MRCMANAGEMENT.UpdateVolumeMirrorRegistrationRequest.newBuilder()
                            .setVolumeUuidBytes(volumeUuid)
                            .setMirrorClusterUuidBytes(mirrorClusterUuid)
                            .setMirrorVolumeUuidBytes(mirrorVolumeUuid)
                            .setConfirmSourceLsn(confirmLsn)
                            .build();
            RpcControl ctl = RpcControl.create(
                    MRCMANAGEMENT.UpdateVolumeMirrorRegistrationResponse.getDefaultInstance());
            ctl.setDefaultExecutorListener(new LsnConfirmCallback(this, pending));
            client.updateVolumeMirrorRegistration(request, ctl);
            // Recorded as confirmed when sent, not on response; a failed RPC is not resent for
            // this LSN.
            this.lastConfirmedLsn = pending;
        } else {
            // When nothing newer is pending, inFlight is cleared directly since no callback will
            // run, so later updates can still be sent.
            inFlight.set(false);
        }
    }

    /**
     * Inform the MRC that a new mirror exists.
     *
     * @param client client to contact the MRC with
     * @param mirrorVolumeUuid the volume uuid of the mirror
     * @param volumeUuid the volume uuid of the mirrored source volume
     * @throws ErrorResponseException if the registration call fails
     */
    public static void registerMirror(
            MRCMANAGEMENTServiceClient client, ByteString mirrorVolumeUuid,
            ByteString volumeUuid) throws ErrorResponseException {
        try {
            RpcControl ctl = RpcControl.create(
                    MRCMANAGEMENT.UpdateVolumeMirrorRegistrationResponse.getDefaultInstance());
            client.updateVolumeMirrorRegistration(
                    MRCMANAGEMENT.UpdateVolumeMirrorRegistrationRequest.newBuilder()
                            .setVolumeUuidBytes(volumeUuid)
                            .setMirrorClusterUuid(ClusterInfo.getClusterUuid())
                            .setMirrorVolumeUuidBytes(mirrorVolumeUuid)
                            .build(), ctl);
            ctl.getResponse();
        } catch (PBRPCException e) {
            throw new ErrorResponseException(e);
        }
    }
}
