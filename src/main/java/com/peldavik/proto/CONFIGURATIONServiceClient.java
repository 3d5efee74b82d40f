package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the CONFIGURATION RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class CONFIGURATIONServiceClient {

    /**
     * A separate copy of CONFIGURATIONServiceSkeleton.Declaration.INTERFACE_ID, not a reference to
     * it. The two must stay equal, because the id sent here has to be the one the skeleton's
     * declaration reports as its own.
     */
    public static final int INTERFACE_ID = 49;

    private final RpcChannel channel;

    public CONFIGURATIONServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    /**
     * The procedure ids 1 to 10 sent by these methods must match the cases in
     * CONFIGURATIONServiceSkeleton.call() and in both switches of its Declaration. Renumbering one
     * side alone sends a request to the wrong handler or to INVALID_PROC_ID. Data is null, so no
     * buffers follow the request. The shard id is null too, where DBREPLICATION's replicate passes
     * a target device id.
     */
    public void acceptTermsAndConditions(CONFIGURATION.AcceptTermsAndConditionsRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CONFIGURATION.AcceptTermsAndConditionsResponse acceptTermsAndConditions(CONFIGURATION.AcceptTermsAndConditionsRequest request) {
        // The control is built from the response type's default instance so the reply is parsed as
        // that type, and the cast on the return relies on it. SneakyThrows lets the checked
        // exception from getResponse escape without a throws clause, so the compiler does not make
        // callers handle it.
        RpcControl control = RpcControl.create(CONFIGURATION.AcceptTermsAndConditionsResponse.getDefaultInstance());
        acceptTermsAndConditions(request, control);
        // This works only because the request was sent on the line above with this same control.
        return (CONFIGURATION.AcceptTermsAndConditionsResponse) control.getResponse();
    }

    public void getGlobalConfiguration(CONFIGURATION.GetGlobalConfigurationRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CONFIGURATION.GetGlobalConfigurationResponse getGlobalConfiguration(CONFIGURATION.GetGlobalConfigurationRequest request) {
        RpcControl control = RpcControl.create(CONFIGURATION.GetGlobalConfigurationResponse.getDefaultInstance());
        getGlobalConfiguration(request, control);
        return (CONFIGURATION.GetGlobalConfigurationResponse) control.getResponse();
    }

    public void setGlobalConfiguration(CONFIGURATION.SetGlobalConfigurationRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CONFIGURATION.SetGlobalConfigurationResponse setGlobalConfiguration(CONFIGURATION.SetGlobalConfigurationRequest request) {
        RpcControl control = RpcControl.create(CONFIGURATION.SetGlobalConfigurationResponse.getDefaultInstance());
        setGlobalConfiguration(request, control);
        return (CONFIGURATION.SetGlobalConfigurationResponse) control.getResponse();
    }

    public void createGlobalConfiguration(CONFIGURATION.CreateGlobalConfigurationRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CONFIGURATION.CreateGlobalConfigurationResponse createGlobalConfiguration(CONFIGURATION.CreateGlobalConfigurationRequest request) {
        RpcControl control = RpcControl.create(CONFIGURATION.CreateGlobalConfigurationResponse.getDefaultInstance());
        createGlobalConfiguration(request, control);
        return (CONFIGURATION.CreateGlobalConfigurationResponse) control.getResponse();
    }

    public void updateGlobalConfiguration(CONFIGURATION.UpdateGlobalConfigurationRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CONFIGURATION.UpdateGlobalConfigurationResponse updateGlobalConfiguration(CONFIGURATION.UpdateGlobalConfigurationRequest request) {
        RpcControl control = RpcControl.create(CONFIGURATION.UpdateGlobalConfigurationResponse.getDefaultInstance());
        updateGlobalConfiguration(request, control);
        return (CONFIGURATION.UpdateGlobalConfigurationResponse) control.getResponse();
    }

    public void deleteGlobalConfiguration(CONFIGURATION.DeleteGlobalConfigurationRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CONFIGURATION.DeleteGlobalConfigurationResponse deleteGlobalConfiguration(CONFIGURATION.DeleteGlobalConfigurationRequest request) {
        RpcControl control = RpcControl.create(CONFIGURATION.DeleteGlobalConfigurationResponse.getDefaultInstance());
        deleteGlobalConfiguration(request, control);
        return (CONFIGURATION.DeleteGlobalConfigurationResponse) control.getResponse();
    }

    public void getLicenseDetails(CONFIGURATION.GetLicenseDetailsRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 7, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CONFIGURATION.GetLicenseDetailsResponse getLicenseDetails(CONFIGURATION.GetLicenseDetailsRequest request) {
        RpcControl control = RpcControl.create(CONFIGURATION.GetLicenseDetailsResponse.getDefaultInstance());
        getLicenseDetails(request, control);
        return (CONFIGURATION.GetLicenseDetailsResponse) control.getResponse();
    }

    public void setLicenseKey(CONFIGURATION.SetLicenseKeyRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 8, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CONFIGURATION.SetLicenseKeyResponse setLicenseKey(CONFIGURATION.SetLicenseKeyRequest request) {
        RpcControl control = RpcControl.create(CONFIGURATION.SetLicenseKeyResponse.getDefaultInstance());
        setLicenseKey(request, control);
        return (CONFIGURATION.SetLicenseKeyResponse) control.getResponse();
    }

    public void verifyLicense(CONFIGURATION.VerifyLicenseRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 9, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CONFIGURATION.VerifyLicenseResponse verifyLicense(CONFIGURATION.VerifyLicenseRequest request) {
        RpcControl control = RpcControl.create(CONFIGURATION.VerifyLicenseResponse.getDefaultInstance());
        verifyLicense(request, control);
        return (CONFIGURATION.VerifyLicenseResponse) control.getResponse();
    }

    public void streamSystemConfiguration(CONFIGURATION.StreamSystemConfigurationRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 10, request, null, control, null, RpcChannel.DEFAULT);
    }
}
