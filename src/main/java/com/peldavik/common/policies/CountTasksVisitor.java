package com.peldavik.common.policies;

import com.peldavik.proto.POLICIESDATAMODEL;

/** Counts the tasks the policies of a tagging request give rise to. */
interface CountTasksVisitor {
    /**
     * Returns nothing, so any count lives in the implementing visitor.
     */
    void visitPolicies(POLICIESDATAMODEL.Policies policies);
}
