package com.peldavik.metadata.policy;

import com.google.protobuf.ByteString;

/**
 * Told when the policies that apply to volumes change, so the open volumes take them up.
 */
public interface PolicyUpdateListener {

    /** The policies of all volumes may have changed. */
    void refreshVolumePolicies();

    /** The policies of one volume may have changed. */
    void refreshVolumePolicy(ByteString volumeUuid);
}
