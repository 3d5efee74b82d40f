/*
 * Server-side dispatch table for the DIRREGISTRY interface, which a subclass fills in by
 * implementing the 21 abstract procedures. Incoming requests enter through call(), which picks the
 * handler by procedure id and casts the already-decoded message to that handler's request type.
 * The nested Declaration describes the interface to the RPC layer: its numeric id, a readable name
 * for each procedure id, and the default request instance used for each id. The numbering is
 * shared by call(), both Declaration switches and DIRREGISTRYServiceClient, which sends the same
 * ids under Declaration.INTERFACE_ID, so all of them must change together.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

/**
 * Server-side base for the DIRREGISTRY RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class DIRREGISTRYServiceSkeleton implements RpcMethod {

    /**
     * One Declaration per skeleton instance, created with the object and never replaced, so every
     * getDeclaration() call sees the same tables.
     */
    private final RpcDeclaration declaration = new Declaration();

    /**
     * Returns that single instance rather than building a new one, so the id and request types the
     * RPC layer reads always match this skeleton's dispatch.
     */
    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Procedure 1. Each abstract handler receives only the typed request and the context; none
     * returns a value, and call() hands the payload to none of them.
     */
    public abstract void setupService(DIRREGISTRY.SetupServiceRequest request, RpcContext ctx);

    public abstract void registerService(DIRREGISTRY.RegisterServiceRequest request, RpcContext ctx);

    public abstract void deleteService(DIRREGISTRY.DeleteServiceRequest request, RpcContext ctx);

    public abstract void deregisterService(DIRREGISTRY.DeregisterServiceRequest request, RpcContext ctx);

    public abstract void deregisterLocation(DIRREGISTRY.DeregisterLocationRequest request, RpcContext ctx);

    public abstract void deregisterAllLocations(DIRREGISTRY.DeregisterAllLocationsRequest request, RpcContext ctx);

    public abstract void registerLocation(DIRREGISTRY.RegisterLocationRequest request, RpcContext ctx);

    public abstract void getStorageDevices(DIRREGISTRY.GetStorageDevicesRequest request, RpcContext ctx);

    public abstract void updateDevice(DIRREGISTRY.UpdateDeviceRequest request, RpcContext ctx);

    public abstract void getServices(DIRREGISTRY.GetServicesRequest request, RpcContext ctx);

    public abstract void getAuditLog(DIRREGISTRY.GetAuditLogRequest request, RpcContext ctx);

    public abstract void getLatestEvent(DIRREGISTRY.GetLatestEventRequest request, RpcContext ctx);

    public abstract void listDevices(DIRREGISTRY.ListDevicesRequest request, RpcContext ctx);

    public abstract void getDeviceStats(DIRREGISTRY.GetDeviceStatsRequest request, RpcContext ctx);

    public abstract void assignDeviceId(DIRREGISTRY.AssignDeviceIdRequest request, RpcContext ctx);

    public abstract void resetAuditDatabase(DIRREGISTRY.ResetAuditDatabaseRequest request, RpcContext ctx);

    public abstract void streamDeviceState(DIRREGISTRY.StreamDeviceStateRequest request, RpcContext ctx);

    public abstract void streamDevicesForPlacement(DIRREGISTRY.StreamDevicesForPlacementRequest request, RpcContext ctx);

    public abstract void getDeviceMountStates(DIRREGISTRY.GetDeviceMountStatesRequest request, RpcContext ctx);

    public abstract void getDeviceTags(DIRREGISTRY.GetDeviceTagsRequest request, RpcContext ctx);

    /**
     * Highest procedure id, 21; any new procedure takes the next number and needs matching entries
     * in call(), getProcName, getRequestMessageForProc and the client.
     */
    public abstract void getSharedSecrets(DIRREGISTRY.GetSharedSecretsRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // Ids 1 to 21 each map to exactly one handler. The cast succeeds only if the message was
        // decoded with the type getRequestMessageForProc returns for the same id; otherwise a
        // ClassCastException leaves call() instead of an ErrorResponseException. Example: id 7
        // arriving as a RegisterLocationRequest reaches registerLocation.
        switch (procId) {
            case 1:
                setupService((DIRREGISTRY.SetupServiceRequest) message, ctx);
                break;
            case 2:
                registerService((DIRREGISTRY.RegisterServiceRequest) message, ctx);
                break;
            case 3:
                deleteService((DIRREGISTRY.DeleteServiceRequest) message, ctx);
                break;
            case 4:
                deregisterService((DIRREGISTRY.DeregisterServiceRequest) message, ctx);
                break;
            case 5:
                deregisterLocation((DIRREGISTRY.DeregisterLocationRequest) message, ctx);
                break;
            case 6:
                deregisterAllLocations((DIRREGISTRY.DeregisterAllLocationsRequest) message, ctx);
                break;
            case 7:
                registerLocation((DIRREGISTRY.RegisterLocationRequest) message, ctx);
                break;
            case 8:
                getStorageDevices((DIRREGISTRY.GetStorageDevicesRequest) message, ctx);
                break;
            case 9:
                updateDevice((DIRREGISTRY.UpdateDeviceRequest) message, ctx);
                break;
            case 10:
                getServices((DIRREGISTRY.GetServicesRequest) message, ctx);
                break;
            case 11:
                getAuditLog((DIRREGISTRY.GetAuditLogRequest) message, ctx);
                break;
            case 12:
                getLatestEvent((DIRREGISTRY.GetLatestEventRequest) message, ctx);
                break;
            case 13:
                listDevices((DIRREGISTRY.ListDevicesRequest) message, ctx);
                break;
            case 14:
                getDeviceStats((DIRREGISTRY.GetDeviceStatsRequest) message, ctx);
                break;
            case 15:
                assignDeviceId((DIRREGISTRY.AssignDeviceIdRequest) message, ctx);
                break;
            case 16:
                resetAuditDatabase((DIRREGISTRY.ResetAuditDatabaseRequest) message, ctx);
                break;
            case 17:
                streamDeviceState((DIRREGISTRY.StreamDeviceStateRequest) message, ctx);
                break;
            case 18:
                streamDevicesForPlacement((DIRREGISTRY.StreamDevicesForPlacementRequest) message, ctx);
                break;
            case 19:
                getDeviceMountStates((DIRREGISTRY.GetDeviceMountStatesRequest) message, ctx);
                break;
            case 20:
                getDeviceTags((DIRREGISTRY.GetDeviceTagsRequest) message, ctx);
                break;
            case 21:
                getSharedSecrets((DIRREGISTRY.GetSharedSecretsRequest) message, ctx);
                break;
            default:
                // Any id outside 1 to 21, such as 0, a negative number or 22, runs no handler and
                // becomes an INVALID_PROC_ID error; for 22 the text reads "Unknown procedure id:
                // 22".
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The DIRREGISTRY interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * The client's send calls pass this constant with each procedure id, so both sides take
         * the interface number from this one place.
         */
        public static final int INTERFACE_ID = 10;

        @Override
        public long getInterfaceId() {
            // The int constant widens to long without loss.
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            // Name reported for the interface, kept apart from the numeric id above.
            return "DIRREGISTRY";
        }

        @Override
        public String getProcName(int procId) {
            // Gives names for display only; the mapping must follow call(), so that the name shown
            // for an id is that of the handler that actually runs.
            switch (procId) {
                case 1:
                    return "setupService";
                case 2:
                    return "registerService";
                case 3:
                    return "deleteService";
                case 4:
                    return "deregisterService";
                case 5:
                    return "deregisterLocation";
                case 6:
                    return "deregisterAllLocations";
                case 7:
                    return "registerLocation";
                case 8:
                    return "getStorageDevices";
                case 9:
                    return "updateDevice";
                case 10:
                    return "getServices";
                case 11:
                    return "getAuditLog";
                case 12:
                    return "getLatestEvent";
                case 13:
                    return "listDevices";
                case 14:
                    return "getDeviceStats";
                case 15:
                    return "assignDeviceId";
                case 16:
                    return "resetAuditDatabase";
                case 17:
                    return "streamDeviceState";
                case 18:
                    return "streamDevicesForPlacement";
                case 19:
                    return "getDeviceMountStates";
                case 20:
                    return "getDeviceTags";
                case 21:
                    return "getSharedSecrets";
                default:
                    // Unknown ids still yield text instead of null, e.g. procId 0 gives
                    // "unknown(0)", so callers formatting names need no null check.
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Returns the protobuf default instance of the request type for an id. Per the note on
            // call(), the incoming message is decoded with this type, which is what call() later
            // casts to, so a mismatch with the case in call() breaks that procedure.
            switch (procId) {
                case 1:
                    return DIRREGISTRY.SetupServiceRequest.getDefaultInstance();
                case 2:
                    return DIRREGISTRY.RegisterServiceRequest.getDefaultInstance();
                case 3:
                    return DIRREGISTRY.DeleteServiceRequest.getDefaultInstance();
                case 4:
                    return DIRREGISTRY.DeregisterServiceRequest.getDefaultInstance();
                case 5:
                    return DIRREGISTRY.DeregisterLocationRequest.getDefaultInstance();
                case 6:
                    return DIRREGISTRY.DeregisterAllLocationsRequest.getDefaultInstance();
                case 7:
                    return DIRREGISTRY.RegisterLocationRequest.getDefaultInstance();
                case 8:
                    return DIRREGISTRY.GetStorageDevicesRequest.getDefaultInstance();
                case 9:
                    return DIRREGISTRY.UpdateDeviceRequest.getDefaultInstance();
                case 10:
                    return DIRREGISTRY.GetServicesRequest.getDefaultInstance();
                case 11:
                    return DIRREGISTRY.GetAuditLogRequest.getDefaultInstance();
                case 12:
                    return DIRREGISTRY.GetLatestEventRequest.getDefaultInstance();
                case 13:
                    return DIRREGISTRY.ListDevicesRequest.getDefaultInstance();
                case 14:
                    return DIRREGISTRY.GetDeviceStatsRequest.getDefaultInstance();
                case 15:
                    return DIRREGISTRY.AssignDeviceIdRequest.getDefaultInstance();
                case 16:
                    return DIRREGISTRY.ResetAuditDatabaseRequest.getDefaultInstance();
                case 17:
                    return DIRREGISTRY.StreamDeviceStateRequest.getDefaultInstance();
                case 18:
                    return DIRREGISTRY.StreamDevicesForPlacementRequest.getDefaultInstance();
                case 19:
                    return DIRREGISTRY.GetDeviceMountStatesRequest.getDefaultInstance();
                case 20:
                    return DIRREGISTRY.GetDeviceTagsRequest.getDefaultInstance();
                case 21:
                    return DIRREGISTRY.GetSharedSecretsRequest.getDefaultInstance();
                default:
                    // Null marks an id that has no request type; call() would reject the same id
                    // with INVALID_PROC_ID.
                    return null;
            }
        }
    }
}
