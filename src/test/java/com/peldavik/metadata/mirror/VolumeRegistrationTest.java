package com.peldavik.metadata.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.constants.GlobalConstantsSetterForTests;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A mirror confirms the source LSNs it has applied to the source's metadata service, at most one
 * confirmation in flight and one per period.
 */
class VolumeRegistrationTest {

    @Test
    void anIdlePeriodDoesNotStopLaterConfirmations() throws Exception {
        // With a period of 0 ms, each 5 ms sleep ends a period. Whether a confirmation goes out
        // then depends only on the in-flight flag and on the LSN being newer.
        GlobalConstantsSetterForTests.setInteger("metadata.asyncStreamProcessing.updateLsnPeriod", 0);
        List<MRCMANAGEMENT.UpdateVolumeMirrorRegistrationRequest> sent = new ArrayList<>();
        // Records each request in place of sending it, so the test counts confirmations.
        MRCMANAGEMENTServiceClient client = new MRCMANAGEMENTServiceClient(null) {
            @Override
            public void updateVolumeMirrorRegistration(
                    MRCMANAGEMENT.UpdateVolumeMirrorRegistrationRequest request, RpcControl control) {
                sent.add(request);
            }
        };
        VolumeRegistration registration = new VolumeRegistration(client,
                ByteString.copyFromUtf8("mirror-1"), "cluster-1", "volume-1");

        // Lets a period pass before the first update.
        Thread.sleep(5);
        registration.updateLsn(new LogSequenceNumber(1, 5L));
        assertEquals(1, sent.size());
        // the source answers; its callback clears the in-flight flag
        registration.inFlight.set(false);

        // a period without a newer LSN
        Thread.sleep(5);
        registration.updateLsn(new LogSequenceNumber(1, 5L));
        // LSN 5 was confirmed already, so nothing new is sent.
        assertEquals(1, sent.size());

        Thread.sleep(5);
        // A newer LSN after the idle period is still confirmed.
        registration.updateLsn(new LogSequenceNumber(1, 6L));
        assertEquals(2, sent.size());
        assertEquals(6L, sent.get(1).getConfirmSourceLsn().getSequenceNo());
    }
}
