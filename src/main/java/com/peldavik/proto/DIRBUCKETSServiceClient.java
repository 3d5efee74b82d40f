package com.peldavik.proto;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

/**
 * Client side of the DIRBUCKETS RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class DIRBUCKETSServiceClient {

    /**
     * Must stay equal to DIRBUCKETSServiceSkeleton.Declaration.INTERFACE_ID, which is also 12.
     * This class keeps its own copy instead of referring to that constant, so the two values have
     * to be changed together.
     */
    public static final int INTERFACE_ID = 12;

    /**
     * Set once in the constructor and shared by every call this client makes; it is never
     * replaced.
     */
    private final RpcChannel channel;

    public DIRBUCKETSServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    /**
     * Procedure id 1 must match case 1 in the skeleton's call(), getProcName and
     * getRequestMessageForProc. Each method below uses the next id in turn, up to 12. The result
     * is not returned here; it is read from control.
     */
    public void createBucket(DIRBUCKETS.CreateBucketRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public DIRBUCKETS.CreateBucketResponse createBucket(DIRBUCKETS.CreateBucketRequest request) throws PBRPCException {
        // The control is created with this procedure's own response type, and the cast below
        // depends on that. If the request and response names are edited, they must stay in pairs.
        RpcControl control = RpcControl.create(DIRBUCKETS.CreateBucketResponse.getDefaultInstance());
        createBucket(request, control);
        // The cast is not checked at compile time. A response of any other type fails here with
        // ClassCastException.
        return (DIRBUCKETS.CreateBucketResponse) control.getResponse();
    }

    /**
     * Procedure id 2. The rule on ids at createBucket applies to every method in this class.
     */
    public void createBucketVolume(DIRBUCKETS.CreateBucketVolumeRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public DIRBUCKETS.CreateBucketVolumeResponse createBucketVolume(DIRBUCKETS.CreateBucketVolumeRequest request) throws PBRPCException {
        RpcControl control = RpcControl.create(DIRBUCKETS.CreateBucketVolumeResponse.getDefaultInstance());
        createBucketVolume(request, control);
        return (DIRBUCKETS.CreateBucketVolumeResponse) control.getResponse();
    }

    public void deleteBucket(DIRBUCKETS.DeleteBucketRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public DIRBUCKETS.DeleteBucketResponse deleteBucket(DIRBUCKETS.DeleteBucketRequest request) throws PBRPCException {
        RpcControl control = RpcControl.create(DIRBUCKETS.DeleteBucketResponse.getDefaultInstance());
        deleteBucket(request, control);
        return (DIRBUCKETS.DeleteBucketResponse) control.getResponse();
    }

    /**
     * Procedure id 4 is listBucket on both sides; the skeleton's case 4 casts to
     * ListBucketRequest.
     */
    public void listBucket(DIRBUCKETS.ListBucketRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public DIRBUCKETS.ListBucketResponse listBucket(DIRBUCKETS.ListBucketRequest request) throws PBRPCException {
        RpcControl control = RpcControl.create(DIRBUCKETS.ListBucketResponse.getDefaultInstance());
        listBucket(request, control);
        return (DIRBUCKETS.ListBucketResponse) control.getResponse();
    }

    public void publishVolume(DIRBUCKETS.PublishVolumeRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public DIRBUCKETS.PublishVolumeResponse publishVolume(DIRBUCKETS.PublishVolumeRequest request) throws PBRPCException {
        RpcControl control = RpcControl.create(DIRBUCKETS.PublishVolumeResponse.getDefaultInstance());
        publishVolume(request, control);
        return (DIRBUCKETS.PublishVolumeResponse) control.getResponse();
    }

    public void unpublishVolume(DIRBUCKETS.UnpublishVolumeRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public DIRBUCKETS.UnpublishVolumeResponse unpublishVolume(DIRBUCKETS.UnpublishVolumeRequest request) throws PBRPCException {
        RpcControl control = RpcControl.create(DIRBUCKETS.UnpublishVolumeResponse.getDefaultInstance());
        unpublishVolume(request, control);
        return (DIRBUCKETS.UnpublishVolumeResponse) control.getResponse();
    }

    public void setUserDefaultVolume(DIRBUCKETS.SetUserDefaultVolumeRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 7, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public DIRBUCKETS.SetUserDefaultVolumeResponse setUserDefaultVolume(DIRBUCKETS.SetUserDefaultVolumeRequest request) throws PBRPCException {
        RpcControl control = RpcControl.create(DIRBUCKETS.SetUserDefaultVolumeResponse.getDefaultInstance());
        setUserDefaultVolume(request, control);
        return (DIRBUCKETS.SetUserDefaultVolumeResponse) control.getResponse();
    }

    public void resolveBucket(DIRBUCKETS.ResolveBucketRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 8, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public DIRBUCKETS.ResolveBucketResponse resolveBucket(DIRBUCKETS.ResolveBucketRequest request) throws PBRPCException {
        RpcControl control = RpcControl.create(DIRBUCKETS.ResolveBucketResponse.getDefaultInstance());
        resolveBucket(request, control);
        return (DIRBUCKETS.ResolveBucketResponse) control.getResponse();
    }

    public void updateBucketCorsConfiguration(DIRBUCKETS.UpdateBucketCorsConfigurationRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 9, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public DIRBUCKETS.UpdateBucketCorsConfigurationResponse updateBucketCorsConfiguration(DIRBUCKETS.UpdateBucketCorsConfigurationRequest request) throws PBRPCException {
        RpcControl control = RpcControl.create(DIRBUCKETS.UpdateBucketCorsConfigurationResponse.getDefaultInstance());
        updateBucketCorsConfiguration(request, control);
        return (DIRBUCKETS.UpdateBucketCorsConfigurationResponse) control.getResponse();
    }

    public void deleteBucketCorsConfiguration(DIRBUCKETS.DeleteBucketCorsConfigurationRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 10, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public DIRBUCKETS.DeleteBucketCorsConfigurationResponse deleteBucketCorsConfiguration(DIRBUCKETS.DeleteBucketCorsConfigurationRequest request) throws PBRPCException {
        RpcControl control = RpcControl.create(DIRBUCKETS.DeleteBucketCorsConfigurationResponse.getDefaultInstance());
        deleteBucketCorsConfiguration(request, control);
        return (DIRBUCKETS.DeleteBucketCorsConfigurationResponse) control.getResponse();
    }

    public void updateBucketVersioning(DIRBUCKETS.UpdateBucketVersioningRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 11, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public DIRBUCKETS.UpdateBucketVersioningResponse updateBucketVersioning(DIRBUCKETS.UpdateBucketVersioningRequest request) throws PBRPCException {
        RpcControl control = RpcControl.create(DIRBUCKETS.UpdateBucketVersioningResponse.getDefaultInstance());
        updateBucketVersioning(request, control);
        return (DIRBUCKETS.UpdateBucketVersioningResponse) control.getResponse();
    }

    public void updateBucketObjectLockConfiguration(DIRBUCKETS.UpdateBucketObjectLockConfigurationRequest request, RpcControl control) {
        // Procedure id 12 and INTERFACE_ID 12 are separate numbers. Changing one does not call for
        // changing the other.
        channel.send(INTERFACE_ID, 12, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public DIRBUCKETS.UpdateBucketObjectLockConfigurationResponse updateBucketObjectLockConfiguration(DIRBUCKETS.UpdateBucketObjectLockConfigurationRequest request) throws PBRPCException {
        // The response type named here must match the cast two lines down, as with every blocking
        // method in this class.
        RpcControl control = RpcControl.create(DIRBUCKETS.UpdateBucketObjectLockConfigurationResponse.getDefaultInstance());
        updateBucketObjectLockConfiguration(request, control);
        return (DIRBUCKETS.UpdateBucketObjectLockConfigurationResponse) control.getResponse();
    }
}
