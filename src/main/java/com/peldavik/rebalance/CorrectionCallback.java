/*
 * Handles the reply to a rebalancer's suitable-device query and decides the file's next step. A
 * reply that carries a correction is stored on the file and the move is retried. A reply with only
 * a device becomes a two-step plan: add a replica on that device, then delete the one on the
 * rebalancer's device. Whenever no further step starts, or the query fails, the rebalancer's
 * current outcome goes to its callback as a success.
 */
package com.peldavik.rebalance;

import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.mrc.placement.ConditionResult;
import com.peldavik.proto.MRCMANAGEMENT.Condition;
import com.peldavik.proto.MRCMANAGEMENT.CorrectionErrorCode;
import com.peldavik.proto.MRCMANAGEMENT.GetSuitableStorageDeviceResponse;
import com.peldavik.proto.MRCMANAGEMENT.ReplicaCorrection;
import com.peldavik.proto.MRCMANAGEMENT.ReplicaCorrection.Action;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Arrays;
import java.util.List;

class CorrectionCallback extends Callback {
    
    final FileRebalancer rebalancer;
    CorrectionCallback(FileRebalancer s) {
        rebalancer = s;
    }

    public void onSuitableDevice(ConditionResult res)
    {
        // A returned storage descriptor is applied to the file first, whether or not a correction
        // follows, so the next attemptMove sees it.
        if (res.getResponse() != null &&
              ((MRCMANAGEMENT.GetSuitableStorageDeviceResponse) res.getResponse()).hasFileStorageDescriptor()) {
            rebalancer.file.updateDescriptor(
                    ((MRCMANAGEMENT.GetSuitableStorageDeviceResponse) res.getResponse()).getFileStorageDescriptor());
        }
        
        if (res.hasCorrection()) {
            rebalancer.file.setCondition(res.getCorrection());
            // True means attemptMove started another asynchronous step that reports on its own;
            // returning here keeps the outcome from being reported twice.
            if (rebalancer.attemptMove()) {
                return;  
            }
        } else {
            if (res.getResponse() == null) {
                // no suitable device was returned
                rebalancer.callback.onSuccess(rebalancer.outcome);
                return;
            }
            
            assert ((MRCMANAGEMENT.GetSuitableStorageDeviceResponse) res.getResponse()).getDeviceId() > 0;
            // add a replica on the suggested device and delete the one on this device
            rebalancer.file.setCondition(MRCMANAGEMENT.Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY);
            List<MRCMANAGEMENT.ReplicaCorrection> c = Arrays.asList(
                    MRCMANAGEMENT.ReplicaCorrection.newBuilder()
                    .setAction(MRCMANAGEMENT.ReplicaCorrection.Action.ADD)
                    .setTargetDeviceId(
                            ((MRCMANAGEMENT.GetSuitableStorageDeviceResponse) res.getResponse()).getDeviceId())
                    .build(),
                    MRCMANAGEMENT.ReplicaCorrection.newBuilder()
                    .setAction(MRCMANAGEMENT.ReplicaCorrection.Action.DELETE)
                    .setTargetDeviceId(rebalancer.device.getConfig().getDeviceId()).build()
                    );
            rebalancer.file.setCorrection(MRCMANAGEMENT.CorrectionErrorCode.CORRECTABLE, c);
            if (rebalancer.attemptMove()) {
                return;
            }
        }

        // Reached only when a retried attemptMove declined to start anything, e.g. because the
        // throttle found the device no longer over-utilized.
        rebalancer.callback.onSuccess(rebalancer.outcome);
    }

    public void onSuitableDeviceError(RPC.RPCHeader.ErrorResponse e)
    {
        // ENOENT is passed over without a warning, but every error still ends the file's move as a
        // success carrying the outcome as it stands.
        if (e.getPosixErrno() != RPC.POSIXErrno.POSIX_ERROR_ENOENT) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                "Task %s of file %s encountered unexpected error %s / %s",
                rebalancer.taskContext.getTaskDescriptor().getTaskId(),
                rebalancer.file, e.getErrorMessage(), e.getErrorType());
        }
        rebalancer.callback.onSuccess(rebalancer.outcome);
    }
    @Override
    public void handle(Object v)
    {
        onSuitableDevice((ConditionResult) v);
    }
    @Override
    public void onError(Object e)
    {
        onSuitableDeviceError((RPC.RPCHeader.ErrorResponse) e);
    }}
