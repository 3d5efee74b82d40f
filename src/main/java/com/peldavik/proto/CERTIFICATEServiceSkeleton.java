/*
 * Server half of the CERTIFICATE interface: call() casts the decoded message to the request type
 * for its procedure id and hands it to one of seventeen abstract handlers, while the nested
 * Declaration reports the interface id, each id's name and its request prototype. Procedure ids 1
 * to 17 run in the same order in call(), getProcName, getRequestMessageForProc and
 * CERTIFICATEServiceClient, which sends each request with these numbers and with
 * Declaration.INTERFACE_ID. A change to the numbering has to be made in all four places at once.
 * Handlers return nothing and receive only the request and the RpcContext.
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
 * Server-side base for the CERTIFICATE RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class CERTIFICATEServiceSkeleton implements RpcMethod {

    /**
     * One Declaration per skeleton instance, returned unchanged by every getDeclaration call.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Only addCa, addCsr, deleteCsr, decideCsr and getCertificateSubject declare
     * ErrorResponseException; the other twelve handlers declare no exceptions at all.
     */
    public abstract void addCa(CERTIFICATE.AddCaRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void deleteCa(CERTIFICATE.DeleteCaRequest request, RpcContext ctx);

    public abstract void listCa(CERTIFICATE.ListCaRequest request, RpcContext ctx);

    public abstract void addCsr(CERTIFICATE.AddCsrRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void deleteCsr(CERTIFICATE.DeleteCsrRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void decideCsr(CERTIFICATE.DecideCsrRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void listCsr(CERTIFICATE.ListCsrRequest request, RpcContext ctx);

    public abstract void addCertificate(CERTIFICATE.AddCertificateRequest request, RpcContext ctx);

    public abstract void deleteCertificate(CERTIFICATE.DeleteCertificateRequest request, RpcContext ctx);

    public abstract void exportCertificate(CERTIFICATE.ExportCertificateRequest request, RpcContext ctx);

    public abstract void listCertificates(CERTIFICATE.ListCertificatesRequest request, RpcContext ctx);

    public abstract void setCertificateSubject(CERTIFICATE.SetCertificateSubjectRequest request, RpcContext ctx);

    public abstract void getCertificateSubject(CERTIFICATE.GetCertificateSubjectRequest request, RpcContext ctx) throws ErrorResponseException;

    /**
     * CERTIFICATEServiceClient offers id 14 only in its RpcControl form, with no method that waits
     * for a single response; the same holds for getCrl, id 17.
     */
    public abstract void streamCertificateSubject(CERTIFICATE.StreamCertificateSubjectRequest request, RpcContext ctx);

    public abstract void setCertificateOwner(CERTIFICATE.SetCertificateOwnerRequest request, RpcContext ctx);

    public abstract void revokeCertificate(CERTIFICATE.RevokeCertificateRequest request, RpcContext ctx);

    public abstract void getCrl(CERTIFICATE.GetCrlRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // The message must already be the request type Declaration gives for this id, or the cast
        // throws ClassCastException; payload is passed to none of the seventeen handlers. Example:
        // procId 12 casts to SetCertificateSubjectRequest and calls setCertificateSubject.
        switch (procId) {
            case 1:
                addCa((CERTIFICATE.AddCaRequest) message, ctx);
                break;
            case 2:
                deleteCa((CERTIFICATE.DeleteCaRequest) message, ctx);
                break;
            case 3:
                listCa((CERTIFICATE.ListCaRequest) message, ctx);
                break;
            case 4:
                addCsr((CERTIFICATE.AddCsrRequest) message, ctx);
                break;
            case 5:
                deleteCsr((CERTIFICATE.DeleteCsrRequest) message, ctx);
                break;
            case 6:
                decideCsr((CERTIFICATE.DecideCsrRequest) message, ctx);
                break;
            case 7:
                listCsr((CERTIFICATE.ListCsrRequest) message, ctx);
                break;
            case 8:
                addCertificate((CERTIFICATE.AddCertificateRequest) message, ctx);
                break;
            case 9:
                deleteCertificate((CERTIFICATE.DeleteCertificateRequest) message, ctx);
                break;
            case 10:
                exportCertificate((CERTIFICATE.ExportCertificateRequest) message, ctx);
                break;
            case 11:
                listCertificates((CERTIFICATE.ListCertificatesRequest) message, ctx);
                break;
            case 12:
                setCertificateSubject((CERTIFICATE.SetCertificateSubjectRequest) message, ctx);
                break;
            case 13:
                getCertificateSubject((CERTIFICATE.GetCertificateSubjectRequest) message, ctx);
                break;
            case 14:
                // Dispatched like every other id even though the client has no waiting method for
                // it; the handler gets the same request and RpcContext pair.
                streamCertificateSubject((CERTIFICATE.StreamCertificateSubjectRequest) message, ctx);
                break;
            case 15:
                setCertificateOwner((CERTIFICATE.SetCertificateOwnerRequest) message, ctx);
                break;
            case 16:
                revokeCertificate((CERTIFICATE.RevokeCertificateRequest) message, ctx);
                break;
            case 17:
                getCrl((CERTIFICATE.GetCrlRequest) message, ctx);
                break;
            default:
                // Any id outside 1 to 17, such as 0 or 18, becomes an INVALID_PROC_ID error naming
                // the id, and no handler runs.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The CERTIFICATE interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * CERTIFICATEServiceClient reads this same constant for every send, so client and skeleton
         * share one definition of the interface id; getInterfaceId returns it widened to long.
         */
        public static final int INTERFACE_ID = 44;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            // Fixed interface name, separate from the numeric id the client sends.
            return "CERTIFICATE";
        }

        @Override
        public String getProcName(int procId) {
            // Never returns null; an id with no procedure yields a label, e.g. procId 18 gives
            // "unknown(18)".
            switch (procId) {
                case 1:
                    return "addCa";
                case 2:
                    return "deleteCa";
                case 3:
                    return "listCa";
                case 4:
                    return "addCsr";
                case 5:
                    return "deleteCsr";
                case 6:
                    return "decideCsr";
                case 7:
                    return "listCsr";
                case 8:
                    return "addCertificate";
                case 9:
                    return "deleteCertificate";
                case 10:
                    return "exportCertificate";
                case 11:
                    return "listCertificates";
                case 12:
                    return "setCertificateSubject";
                case 13:
                    return "getCertificateSubject";
                case 14:
                    return "streamCertificateSubject";
                case 15:
                    return "setCertificateOwner";
                case 16:
                    return "revokeCertificate";
                case 17:
                    return "getCrl";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Returns the immutable default instance of each request type, the same type call()
            // casts to for the matching id; an unknown id gives null here, whereas getProcName
            // still returns a label.
            switch (procId) {
                case 1:
                    return CERTIFICATE.AddCaRequest.getDefaultInstance();
                case 2:
                    return CERTIFICATE.DeleteCaRequest.getDefaultInstance();
                case 3:
                    return CERTIFICATE.ListCaRequest.getDefaultInstance();
                case 4:
                    return CERTIFICATE.AddCsrRequest.getDefaultInstance();
                case 5:
                    return CERTIFICATE.DeleteCsrRequest.getDefaultInstance();
                case 6:
                    return CERTIFICATE.DecideCsrRequest.getDefaultInstance();
                case 7:
                    return CERTIFICATE.ListCsrRequest.getDefaultInstance();
                case 8:
                    return CERTIFICATE.AddCertificateRequest.getDefaultInstance();
                case 9:
                    return CERTIFICATE.DeleteCertificateRequest.getDefaultInstance();
                case 10:
                    return CERTIFICATE.ExportCertificateRequest.getDefaultInstance();
                case 11:
                    return CERTIFICATE.ListCertificatesRequest.getDefaultInstance();
                case 12:
                    return CERTIFICATE.SetCertificateSubjectRequest.getDefaultInstance();
                case 13:
                    return CERTIFICATE.GetCertificateSubjectRequest.getDefaultInstance();
                case 14:
                    return CERTIFICATE.StreamCertificateSubjectRequest.getDefaultInstance();
                case 15:
                    return CERTIFICATE.SetCertificateOwnerRequest.getDefaultInstance();
                case 16:
                    return CERTIFICATE.RevokeCertificateRequest.getDefaultInstance();
                case 17:
                    // Last id; adding procedure 18 needs a case here, in getProcName and in
                    // call(), plus an abstract handler and a client method that sends 18.
                    return CERTIFICATE.GetCrlRequest.getDefaultInstance();
                default:
                    return null;
            }
        }
    }
}
