package com.peldavik.common.policies;

import com.peldavik.proto.POLICIESDATAMODEL;

/** A request to tag files, carrying the policies the tags come from. */
interface TaggingRequest {
    /**
     * The policies whose tags the request applies to the files.
     */
    POLICIESDATAMODEL.Policies getPolicies();
}
