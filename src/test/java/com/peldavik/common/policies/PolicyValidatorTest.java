/*
 * Checks policy rule validation through two kinds of entry point: checkPolicyRule throws
 * ErrorResponseException on a bad rule, while isValidPolicyRule and isValidEcRedundancyDetails
 * answer with a boolean. The rule tests share one helper that builds a metadata replication rule
 * around a single volume scope, so they differ only in how that volume is named. A separate test
 * builds an erasure-coding layout in which only the object size is zero.
 */
package com.peldavik.common.policies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.POLICIESDATAMODEL.EcRedundancyDetailsPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.MetadataReplicationPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.Policies;
import com.peldavik.proto.POLICIESDATAMODEL.PolicyRule;
import com.peldavik.proto.POLICIESDATAMODEL.PolicyScope;
import com.peldavik.proto.POLICIESDATAMODEL.VolumeScope;
import com.peldavik.proto.RPC;

import org.junit.jupiter.api.Test;

class PolicyValidatorTest {

    /**
     * Builds an enabled rule with a fixed uuid and name, ordering number 1 and replication factor
     * 3 around the given volume scope. It returns the builder rather than the message, so a caller
     * could still change it before build.
     */
    private static PolicyRule.Builder volumeRule(VolumeScope.Builder scope) {
        return PolicyRule.newBuilder()
                .setUuid("rule-1").setName("replicate volume").setOrderingNumber(1).setEnabled(true)
                .setScope(PolicyScope.newBuilder().addVolume(scope))
                .setPolicies(Policies.newBuilder().setMetadataReplication(
                        MetadataReplicationPolicy.newBuilder().setReplicationFactor(3)));
    }

    @Test
    void ruleScopedToOneVolumeIsAccepted() throws Exception {
        // A uuid alone passes checkPolicyRule without an exception, and a name regex alone is
        // reported valid by the boolean form.
        PolicyValidator.checkPolicyRule(volumeRule(VolumeScope.newBuilder().setUuid("vol-1")).build());
        assertTrue(PolicyValidator.isValidPolicyRule(
                volumeRule(VolumeScope.newBuilder().setNameRegex("home-.*")).build()));
    }

    @Test
    void volumeScopeMustNameTheVolumeOneWay() {
        // Naming the volume both by uuid and by regex is rejected, and the error must carry the
        // INVALID_ARGUMENTS type rather than some other failure.
        ErrorResponseException both = assertThrows(ErrorResponseException.class,
                () -> PolicyValidator.checkPolicyRule(volumeRule(
                        VolumeScope.newBuilder().setUuid("vol-1").setNameRegex("vol-.*")).build()));
        assertEquals(RPC.ErrorType.INVALID_ARGUMENTS, both.getErrorType());
        // The bracket in this pattern is never closed, and the boolean form must answer false for
        // it instead of throwing.
        assertFalse(PolicyValidator.isValidPolicyRule(
                volumeRule(VolumeScope.newBuilder().setNameRegex("home-[")).build()));
    }

    @Test
    void zeroObjectSizeIsInvalid() {
        // Every other field is set: block and segment sizes, 4 data and 2 coding stripes,
        // block-level striping and a metadata format. That leaves the zero object size as the one
        // field under test.
        assertFalse(PolicyValidator.isValidEcRedundancyDetails(EcRedundancyDetailsPolicy.newBuilder()
                .setFileStructure(EcRedundancyDetailsPolicy.FileStructure.newBuilder()
                        .setBlockSizeBytes(4096).setObjectSizeBytes(0).setSegmentSizeBytes(8388608))
                .setDistributionSchema(EcRedundancyDetailsPolicy.DistributionSchema.newBuilder()
                        .setDataStripeCount(4).setCodingStripeCount(2).setStripingMethod(
                                EcRedundancyDetailsPolicy.DistributionSchema.StripingMethod.BLOCK_LEVEL))
                .setEcMetadataFormat(EcRedundancyDetailsPolicy.EcMetadataFormat.EC_COMMIT_IDS)
                .build()));
    }
}
