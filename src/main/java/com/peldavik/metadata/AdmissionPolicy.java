/*
 * Hands out request-count admission policies only for buckets whose names start with the
 * metadata-device or volume prefix, and null for any other bucket. Priority 0 or above gets the
 * normal/high pending limit (default 10000); negative priority gets the low limit (default 100).
 * Both limits are read from their constants on every call.
 */
package com.peldavik.metadata;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.rpc.admission.AdmissionPolicyFactory;
import com.peldavik.rpc.admission.RequestCountPolicy;

class AdmissionPolicy implements AdmissionPolicyFactory {
    private static final IntegerConstant maxPendingNormalHigh =
            new IntegerConstant("rpc.admission.maxClientPendingRequestsNormalHigh", 10000);
    private static final IntegerConstant maxPendingLow =
            new IntegerConstant("rpc.admission.maxClientPendingRequestsLow", 100);

    @Override
    public com.peldavik.rpc.admission.AdmissionPolicy createPolicy(String bucketName, int priority) {
        if (!bucketName.startsWith("metadata_device:")
                && !bucketName.startsWith("volume:")) {
            return null;
        }
        if (priority >= 0) {
            return new RequestCountPolicy(maxPendingNormalHigh.get());
        }
        return new RequestCountPolicy(maxPendingLow.get());
    }

    @Override
    public boolean isTemporaryAccounting() {
        return false;
    }

}
