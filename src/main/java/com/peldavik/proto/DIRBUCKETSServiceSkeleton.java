/*
 * Receives DIRBUCKETS requests on the server under interface id 12 and hands each one to a
 * subclass method chosen by procedure id. The Declaration gives each of the ids 1 to 12 a name and
 * the request type its message is decoded as. call() casts to that type and invokes the matching
 * method with the RpcContext. None of these procedures takes a data buffer, so the payload goes no
 * further than call(). The same id numbers are hard-coded in DIRBUCKETSServiceClient, so any
 * renumbering must be made there, in call() and in both Declaration switches together.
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
 * Server-side base for the DIRBUCKETS RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id (the ids
 * {@link DIRBUCKETSServiceClient} sends).
 */
public abstract class DIRBUCKETSServiceSkeleton implements RpcMethod {

    /**
     * One Declaration per skeleton, built with the object and returned by every getDeclaration
     * call.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * None of the procedure methods declares a checked exception, so an implementation can raise
     * only unchecked exceptions.
     */
    public abstract void createBucket(DIRBUCKETS.CreateBucketRequest request, RpcContext ctx);

    public abstract void createBucketVolume(DIRBUCKETS.CreateBucketVolumeRequest request, RpcContext ctx);

    public abstract void deleteBucket(DIRBUCKETS.DeleteBucketRequest request, RpcContext ctx);

    public abstract void listBucket(DIRBUCKETS.ListBucketRequest request, RpcContext ctx);

    public abstract void publishVolume(DIRBUCKETS.PublishVolumeRequest request, RpcContext ctx);

    public abstract void unpublishVolume(DIRBUCKETS.UnpublishVolumeRequest request, RpcContext ctx);

    public abstract void setUserDefaultVolume(DIRBUCKETS.SetUserDefaultVolumeRequest request, RpcContext ctx);

    public abstract void resolveBucket(DIRBUCKETS.ResolveBucketRequest request, RpcContext ctx);

    public abstract void updateBucketCorsConfiguration(DIRBUCKETS.UpdateBucketCorsConfigurationRequest request, RpcContext ctx);

    public abstract void deleteBucketCorsConfiguration(DIRBUCKETS.DeleteBucketCorsConfigurationRequest request, RpcContext ctx);

    public abstract void updateBucketVersioning(DIRBUCKETS.UpdateBucketVersioningRequest request, RpcContext ctx);

    public abstract void updateBucketObjectLockConfiguration(DIRBUCKETS.UpdateBucketObjectLockConfigurationRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // Each case casts message to the request type that getRequestMessageForProc gives for the
        // same id. A message of any other type fails the cast with ClassCastException before a
        // method runs.
        switch (procId) {
            case 1:
                createBucket((DIRBUCKETS.CreateBucketRequest) message, ctx);
                break;
            case 2:
                createBucketVolume((DIRBUCKETS.CreateBucketVolumeRequest) message, ctx);
                break;
            case 3:
                deleteBucket((DIRBUCKETS.DeleteBucketRequest) message, ctx);
                break;
            case 4:
                listBucket((DIRBUCKETS.ListBucketRequest) message, ctx);
                break;
            case 5:
                publishVolume((DIRBUCKETS.PublishVolumeRequest) message, ctx);
                break;
            case 6:
                unpublishVolume((DIRBUCKETS.UnpublishVolumeRequest) message, ctx);
                break;
            case 7:
                setUserDefaultVolume((DIRBUCKETS.SetUserDefaultVolumeRequest) message, ctx);
                break;
            case 8:
                resolveBucket((DIRBUCKETS.ResolveBucketRequest) message, ctx);
                break;
            case 9:
                updateBucketCorsConfiguration((DIRBUCKETS.UpdateBucketCorsConfigurationRequest) message, ctx);
                break;
            case 10:
                deleteBucketCorsConfiguration((DIRBUCKETS.DeleteBucketCorsConfigurationRequest) message, ctx);
                break;
            case 11:
                updateBucketVersioning((DIRBUCKETS.UpdateBucketVersioningRequest) message, ctx);
                break;
            case 12:
                updateBucketObjectLockConfiguration((DIRBUCKETS.UpdateBucketObjectLockConfigurationRequest) message, ctx);
                break;
            default:
                // Any id outside 1 to 12, for example 13, ends here with INVALID_PROC_ID and text
                // such as "Unknown procedure id: 13".
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The DIRBUCKETS interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * DIRBUCKETSServiceClient holds its own INTERFACE_ID of 12 instead of reading this one.
         * The two constants must be changed together, or the client will address a different
         * interface id than this service declares.
         */
        public static final int INTERFACE_ID = 12;

        /**
         * The int constant is widened to long, so 12 is returned as 12L.
         */
        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "DIRBUCKETS";
        }

        /**
         * Never returns null: an unknown id such as 13 yields "unknown(13)".
         */
        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "createBucket";
                case 2:
                    return "createBucketVolume";
                case 3:
                    return "deleteBucket";
                case 4:
                    return "listBucket";
                case 5:
                    return "publishVolume";
                case 6:
                    return "unpublishVolume";
                case 7:
                    return "setUserDefaultVolume";
                case 8:
                    return "resolveBucket";
                case 9:
                    return "updateBucketCorsConfiguration";
                case 10:
                    return "deleteBucketCorsConfiguration";
                case 11:
                    return "updateBucketVersioning";
                case 12:
                    return "updateBucketObjectLockConfiguration";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        /**
         * Returns the protobuf default instance, an immutable empty message, of the request type
         * for ids 1 to 12, or null for any other id. Callers must check for null, since unlike
         * call() this method throws nothing for an unknown id.
         */
        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return DIRBUCKETS.CreateBucketRequest.getDefaultInstance();
                case 2:
                    return DIRBUCKETS.CreateBucketVolumeRequest.getDefaultInstance();
                case 3:
                    return DIRBUCKETS.DeleteBucketRequest.getDefaultInstance();
                case 4:
                    return DIRBUCKETS.ListBucketRequest.getDefaultInstance();
                case 5:
                    return DIRBUCKETS.PublishVolumeRequest.getDefaultInstance();
                case 6:
                    return DIRBUCKETS.UnpublishVolumeRequest.getDefaultInstance();
                case 7:
                    return DIRBUCKETS.SetUserDefaultVolumeRequest.getDefaultInstance();
                case 8:
                    return DIRBUCKETS.ResolveBucketRequest.getDefaultInstance();
                case 9:
                    return DIRBUCKETS.UpdateBucketCorsConfigurationRequest.getDefaultInstance();
                case 10:
                    return DIRBUCKETS.DeleteBucketCorsConfigurationRequest.getDefaultInstance();
                case 11:
                    return DIRBUCKETS.UpdateBucketVersioningRequest.getDefaultInstance();
                case 12:
                    // A new procedure needs a case with the same id here, in getProcName, in
                    // call() and in the client, plus its abstract method.
                    return DIRBUCKETS.UpdateBucketObjectLockConfigurationRequest.getDefaultInstance();
                default:
                    return null;
            }
        }
    }
}
