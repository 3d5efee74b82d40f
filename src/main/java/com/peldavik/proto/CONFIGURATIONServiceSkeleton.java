/*
 * Receives CONFIGURATION requests on the server and hands each one to a subclass method chosen by
 * procedure id. The nested Declaration gives the RPC layer the interface id 49, a readable name
 * for each procedure id, and the request type that id is decoded as. call() then casts the decoded
 * message to that same type and invokes the matching abstract method with the request context. The
 * ids 1 to 10 appear in three switches: call, getProcName and getRequestMessageForProc. These must
 * stay in step, because an id present in one switch and missing from another gets a null request
 * type, an "unknown(...)" name, or an INVALID_PROC_ID error.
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
 * Server-side base for the CONFIGURATION RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id (the ids
 * CONFIGURATIONServiceClient sends).
 */
public abstract class CONFIGURATIONServiceSkeleton implements RpcMethod {

    /**
     * Created once per skeleton and returned by every getDeclaration call, so all callers see one
     * Declaration object rather than a new one per call.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Each procedure method returns nothing and receives the decoded request and the call's
     * RpcContext. call() has no catch, so an ErrorResponseException thrown here passes through it
     * unchanged.
     */
    public abstract void acceptTermsAndConditions(CONFIGURATION.AcceptTermsAndConditionsRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getGlobalConfiguration(CONFIGURATION.GetGlobalConfigurationRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void setGlobalConfiguration(CONFIGURATION.SetGlobalConfigurationRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void createGlobalConfiguration(CONFIGURATION.CreateGlobalConfigurationRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void updateGlobalConfiguration(CONFIGURATION.UpdateGlobalConfigurationRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void deleteGlobalConfiguration(CONFIGURATION.DeleteGlobalConfigurationRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getLicenseDetails(CONFIGURATION.GetLicenseDetailsRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void setLicenseKey(CONFIGURATION.SetLicenseKeyRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void verifyLicense(CONFIGURATION.VerifyLicenseRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void streamSystemConfiguration(CONFIGURATION.StreamSystemConfigurationRequest request, RpcContext ctx) throws ErrorResponseException;

    /**
     * No CONFIGURATION procedure takes a data buffer, so payload is handed to none of the methods.
     * message must be an instance of the request type for procId, or the cast in the chosen case
     * throws ClassCastException before any method runs.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        switch (procId) {
            // Case 1 casts to AcceptTermsAndConditionsRequest, the type
            // getRequestMessageForProc(1) returns, and each later case pairs its id with the same
            // type in both switches.
            case 1:
                acceptTermsAndConditions((CONFIGURATION.AcceptTermsAndConditionsRequest) message, ctx);
                break;
            case 2:
                getGlobalConfiguration((CONFIGURATION.GetGlobalConfigurationRequest) message, ctx);
                break;
            case 3:
                setGlobalConfiguration((CONFIGURATION.SetGlobalConfigurationRequest) message, ctx);
                break;
            case 4:
                createGlobalConfiguration((CONFIGURATION.CreateGlobalConfigurationRequest) message, ctx);
                break;
            case 5:
                updateGlobalConfiguration((CONFIGURATION.UpdateGlobalConfigurationRequest) message, ctx);
                break;
            case 6:
                deleteGlobalConfiguration((CONFIGURATION.DeleteGlobalConfigurationRequest) message, ctx);
                break;
            case 7:
                getLicenseDetails((CONFIGURATION.GetLicenseDetailsRequest) message, ctx);
                break;
            case 8:
                setLicenseKey((CONFIGURATION.SetLicenseKeyRequest) message, ctx);
                break;
            case 9:
                verifyLicense((CONFIGURATION.VerifyLicenseRequest) message, ctx);
                break;
            case 10:
                streamSystemConfiguration((CONFIGURATION.StreamSystemConfigurationRequest) message, ctx);
                break;
            default:
                // Any id outside 1 to 10, for example 0 or 11, ends here without running a method.
                // The error carries INVALID_PROC_ID and text such as "Unknown procedure id: 11".
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The CONFIGURATION interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Public so that other code can use this constant instead of repeating 49; getInterfaceId
         * widens it to long.
         */
        public static final int INTERFACE_ID = 49;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "CONFIGURATION";
        }

        /**
         * Never returns null: an unknown id such as 11 yields "unknown(11)", so callers need no
         * null check.
         */
        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "acceptTermsAndConditions";
                case 2:
                    return "getGlobalConfiguration";
                case 3:
                    return "setGlobalConfiguration";
                case 4:
                    return "createGlobalConfiguration";
                case 5:
                    return "updateGlobalConfiguration";
                case 6:
                    return "deleteGlobalConfiguration";
                case 7:
                    return "getLicenseDetails";
                case 8:
                    return "setLicenseKey";
                case 9:
                    return "verifyLicense";
                case 10:
                    return "streamSystemConfiguration";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        /**
         * Returns the protobuf default instance, an immutable empty message, of the request type
         * for the id. Any id outside 1 to 10 yields null, which callers must check before use.
         */
        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return CONFIGURATION.AcceptTermsAndConditionsRequest.getDefaultInstance();
                case 2:
                    return CONFIGURATION.GetGlobalConfigurationRequest.getDefaultInstance();
                case 3:
                    return CONFIGURATION.SetGlobalConfigurationRequest.getDefaultInstance();
                case 4:
                    return CONFIGURATION.CreateGlobalConfigurationRequest.getDefaultInstance();
                case 5:
                    return CONFIGURATION.UpdateGlobalConfigurationRequest.getDefaultInstance();
                case 6:
                    return CONFIGURATION.DeleteGlobalConfigurationRequest.getDefaultInstance();
                case 7:
                    return CONFIGURATION.GetLicenseDetailsRequest.getDefaultInstance();
                case 8:
                    return CONFIGURATION.SetLicenseKeyRequest.getDefaultInstance();
                case 9:
                    return CONFIGURATION.VerifyLicenseRequest.getDefaultInstance();
                case 10:
                    return CONFIGURATION.StreamSystemConfigurationRequest.getDefaultInstance();
                default:
                    // An unknown id gives null here rather than an exception, unlike call(), which
                    // throws for the same ids.
                    return null;
            }
        }
    }
}
