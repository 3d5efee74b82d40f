/*
 * Answers three questions about one filesystem volume: its policy view, whether its quota is
 * enforced, and whether it is locked; each lookup can throw ErrorResponseException.
 */
package com.peldavik.systemstate;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.registry.database.accounting.PolicyView;

/**
 * Loads the policies that apply to a volume.
 */
public interface PolicyLoader {
    PolicyView loadPolicies(DIRDATAMODEL.FilesystemVolumeOrBuilder volume) throws ErrorResponseException;

    boolean isQuotaEnforced(DIRDATAMODEL.FilesystemVolumeOrBuilder volume) throws ErrorResponseException;

    boolean isLocked(DIRDATAMODEL.FilesystemVolumeOrBuilder volume) throws ErrorResponseException;
}
