package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;

/**
 * Told of the result of a copy job that a copy worker reports.
 */
interface CopyResultHandler {

    void onCopyResult(CopyworkerJob job, COPYWORKER.CopyResult result, String serviceUuid);
}
