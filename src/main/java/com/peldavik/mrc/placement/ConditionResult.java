package com.peldavik.mrc.placement;

import com.peldavik.proto.MRCMANAGEMENT.Condition;

/**
 * The answer of a replica operation on the storage device: a condition that stands for a
 * correction (e.g. the volume is deleted or unknown), or, without one, the device's response.
 */
public class ConditionResult {

    private final Condition correction;
    private final Object response;

    /**
     * Both may be null: no correction and no response means no suitable device was found.
     */
    public ConditionResult(Condition correction, Object response) {
        this.correction = correction;
        this.response = response;
    }

    /**
     * Check this before using the response, which is meaningless when there is a correction.
     */
    public boolean hasCorrection() {
        return correction != null;
    }

    public Condition getCorrection() {
        return correction;
    }

    public Object getResponse() {
        return response;
    }
}
