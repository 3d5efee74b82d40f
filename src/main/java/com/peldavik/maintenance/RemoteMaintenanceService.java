/*
 * Receives remote maintenance calls from other services and schedules the matching operation on
 * the local maintenance client. Each handler follows the same order: restrict the caller, ask the
 * operation registry for a callback bound to the request and an empty response of the right type,
 * then schedule the work with that callback so the later result answers the call.
 * Check-consistency and convert-file also pass a result mapper so their replies carry a value.
 * Merge requests are range-checked, and convert requests step-checked, before anything is
 * registered.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.REMOTEMAINTENANCE;
import com.peldavik.proto.RPC;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.client.MaintenanceJniClient;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.REMOTEMAINTENANCE.CatchUpSegmentRequest;
import com.peldavik.proto.REMOTEMAINTENANCE.CatchUpSegmentResponse;
import com.peldavik.proto.REMOTEMAINTENANCE.CheckConsistencyRequest;
import com.peldavik.proto.REMOTEMAINTENANCE.CheckConsistencyResponse;
import com.peldavik.proto.REMOTEMAINTENANCE.ConvertFileRequest;
import com.peldavik.proto.REMOTEMAINTENANCE.ConvertFileRequest.ConvertFileStep;
import com.peldavik.proto.REMOTEMAINTENANCE.ConvertFileResponse;
import com.peldavik.proto.REMOTEMAINTENANCE.MergeUnderlayVersionRequest;
import com.peldavik.proto.REMOTEMAINTENANCE.MergeUnderlayVersionResponse;
import com.peldavik.proto.REMOTEMAINTENANCE.RebuildObjectRequest;
import com.peldavik.proto.REMOTEMAINTENANCE.RebuildObjectResponse;
import com.peldavik.proto.REMOTEMAINTENANCE.RebuildStripesRequest;
import com.peldavik.proto.REMOTEMAINTENANCE.RebuildStripesResponse;
import com.peldavik.proto.REMOTEMAINTENANCEServiceSkeleton;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Server side of remote maintenance. Every operation is limited to service callers and is handed
 * to the local client with no task id.
 */
public class RemoteMaintenanceService extends REMOTEMAINTENANCEServiceSkeleton {

    /**
     * Performs the actual maintenance work; handlers only copy request fields into its schedule
     * calls along with the registry's callback.
     */
    private final MaintenanceJniClient maintenanceClient;
    /**
     * Built in the constructor rather than passed in, so each service instance has its own
     * registry and the handlers share it.
     */
    private final RemoteOperationRegistry responder;

    public RemoteMaintenanceService(MaintenanceJniClient maintenanceClient) {
        this.maintenanceClient = maintenanceClient;
        this.responder = new RemoteOperationRegistry();
    }

    @Override
    public void catchUpSegment(REMOTEMAINTENANCE.CatchUpSegmentRequest request,
            RpcContext ctx) {
        // Runs before the registry call, so access is decided before any operation is registered
        // for this request.
        ServiceAccessControl.allowOnlyServices(ctx);
        // A null callback means the registry declined to start the operation, so nothing is
        // scheduled.
        Callback callback = responder.startOperation(request, ctx,
                REMOTEMAINTENANCE.CatchUpSegmentResponse.getDefaultInstance());
        if (callback != null) {
            // The stripe id list goes through as read from the request; an empty list is not
            // rejected at this level.
            maintenanceClient.scheduleCatchUpSegment(MaintenanceTaskExecutor.NO_TASK_ID,
                    request.getVolumeId(),
                    request.getFileId(), request.getSegmentOffset(),
                    request.getStripeIdList(),
                    true, callback);
        }
    }

    @Override
    public void rebuildObject(REMOTEMAINTENANCE.RebuildObjectRequest request,
            RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        // Unlike checkConsistency and convertFile, no result mapper is given here, matching the
        // other operations whose reply needs no value.
        Callback callback = responder.startOperation(request, ctx,
                REMOTEMAINTENANCE.RebuildObjectResponse.getDefaultInstance());
        if (callback != null) {
            maintenanceClient.scheduleRebuildObject(MaintenanceTaskExecutor.NO_TASK_ID,
                    request.getVolumeId(),
                    request.getFileId(), request.getSegmentOffset(),
                    request.getStripeId(),
                    request.getObjectNumber(), true, callback);
        }
    }

    @Override
    public void rebuildStripes(REMOTEMAINTENANCE.RebuildStripesRequest request,
            RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        Callback callback = responder.startOperation(request, ctx,
                REMOTEMAINTENANCE.RebuildStripesResponse.getDefaultInstance());
        if (callback != null) {
            maintenanceClient.scheduleRebuildStripes(MaintenanceTaskExecutor.NO_TASK_ID,
                    request.getVolumeId(),
                    request.getFileId(), request.getSegmentOffset(),
                    request.getStripeIdList(),
                    true, callback);
        }
    }

    @Override
    public void checkConsistency(REMOTEMAINTENANCE.CheckConsistencyRequest request,
            RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        // Only this handler gives its mapper the request as well as the service.
        Callback callback = responder.startOperation(request, ctx,
                REMOTEMAINTENANCE.CheckConsistencyResponse.getDefaultInstance(),
                new CheckConsistencyResultMapper(this, request));
        if (callback != null) {
            // The segment offset is forwarded unchecked; only the merge handler validates numeric
            // fields before scheduling.
            maintenanceClient.scheduleCheckConsistency(MaintenanceTaskExecutor.NO_TASK_ID,
                    request.getVolumeId(),
                    request.getFileId(), request.getSegmentOffset(),
                    true, callback);
        }
    }

    @Override
    public void mergeUnderlayVersion(REMOTEMAINTENANCE.MergeUnderlayVersionRequest request,
            RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        // Rejects invalid merge ranges before anything is scheduled. Both the limit and the object
        // size must be positive, and the offset must fall on an object boundary. Example: offset
        // 8192 with object size 4096 passes, while 6000 fails.
        ErrorResponses.checkArgument(request.getReadThroughLimit() > 0, "invalid read through limit",
                new Object[0]);
        ErrorResponses.checkArgument(request.getObjectSizeBytes() > 0, "invalid object size", new Object[0]);
        // The modulo divides by the object size, so this check must stay after the one requiring
        // that size to be positive.
        ErrorResponses.checkArgument(request.getReadThroughOffset() % request.getObjectSizeBytes() == 0,
                "read through offset is not object aligned", new Object[0]);
        // Registration comes after all three argument checks, so an invalid range is refused
        // before the registry hands out a callback.
        Callback callback = responder.startOperation(request, ctx,
                REMOTEMAINTENANCE.MergeUnderlayVersionResponse.getDefaultInstance());
        if (callback != null) {
            maintenanceClient.scheduleMergeUnderlayVersion(MaintenanceTaskExecutor.NO_TASK_ID,
                    request.getVolumeId(),
                    request.getFileId(), request.getReadThroughOffset(),
                    request.getReadThroughLimit(),
                    request.getObjectSizeBytes(),
                    request.getCurrentTruncateEpoch(), true, callback);
        }
    }

    /**
     * Only the conversion steps listed here are accepted. Anything else is rejected with
     * INVALID_PROC_ID, which tells the caller to update the data service.
     */
    private static final Set SUPPORTED_CONVERT_STEPS = Collections.unmodifiableSet(
            EnumSet.of(REMOTEMAINTENANCE.ConvertFileRequest.ConvertFileStep.ENCRYPTED_EC_BLOCKS_OF_ZEROES));

    @Override
    public void convertFile(REMOTEMAINTENANCE.ConvertFileRequest request,
            RpcContext ctx)
            throws ErrorResponseException {
        ServiceAccessControl.allowOnlyServices(ctx);
        // A request without a step is rejected the same way as an unsupported step.
        if (request.hasStep() && SUPPORTED_CONVERT_STEPS.contains(request.getStep())) {
            // The convert mapper receives only the service, not the request, unlike the
            // consistency mapper.
            Callback callback = responder.startOperation(request, ctx,
                    REMOTEMAINTENANCE.ConvertFileResponse.getDefaultInstance(),
                    new ConvertFileResultMapper(this));
            if (callback != null) {
                // The step is switched on again after the set check; each step added to the
                // supported set needs its own case here.
                switch (request.getStep()) {
                    case ENCRYPTED_EC_BLOCKS_OF_ZEROES:
                        // The segment offset is passed along, while the callback from the registry
                        // later carries the conversion outcome back to the caller.
                        maintenanceClient.scheduleConvertEcEncryption(MaintenanceTaskExecutor.NO_TASK_ID,
                                request.getVolumeId(), request.getFileId(),
                                request.getSegmentOffset(), true, callback);
                        break;
                    // Reached only if a step is added to the supported set without a matching case
                    // here.
                    default:
                        throw new UnsupportedOperationException(
                                "Unknown convert step requested: "
                                        + request.getStep());
                }
            }
        } else {
            // Thrown directly from the handler rather than sent through the registry, so no
            // callback or operation exists for a rejected step.
            throw new ErrorResponseException(
                    RPC.ErrorType.INVALID_PROC_ID,
                    "Unsupported data format conversion requested. Please update the Data Service.");
        }
    }
}
