package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the CERTIFICATE RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class CERTIFICATEServiceClient {

    private final RpcChannel channel;

    public CERTIFICATEServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void addCa(CERTIFICATE.AddCaRequest request, RpcControl control) {
        // The interface id comes from the skeleton's Declaration. Procedure ids 1 to 17 must match
        // the cases in CERTIFICATEServiceSkeleton.call, and the numeric ids travel with each
        // request. Renumbering therefore breaks calls between a client and a server built from
        // different definitions.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.AddCaResponse addCa(CERTIFICATE.AddCaRequest request) {
        // @SneakyThrows lets the checked PBRPCException from getResponse escape undeclared, so the
        // compiler does not make callers handle it. Every blocking method in this class works the
        // same way.
        RpcControl control = RpcControl.create(CERTIFICATE.AddCaResponse.getDefaultInstance());
        addCa(request, control);
        return (CERTIFICATE.AddCaResponse) control.getResponse();
    }

    public void deleteCa(CERTIFICATE.DeleteCaRequest request, RpcControl control) {
        // Procedure id 2 is deleteCa on the server side.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.DeleteCaResponse deleteCa(CERTIFICATE.DeleteCaRequest request) {
        RpcControl control = RpcControl.create(CERTIFICATE.DeleteCaResponse.getDefaultInstance());
        deleteCa(request, control);
        return (CERTIFICATE.DeleteCaResponse) control.getResponse();
    }

    public void listCa(CERTIFICATE.ListCaRequest request, RpcControl control) {
        // Procedure id 3 is listCa on the server side.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.ListCaResponse listCa(CERTIFICATE.ListCaRequest request) {
        RpcControl control = RpcControl.create(CERTIFICATE.ListCaResponse.getDefaultInstance());
        listCa(request, control);
        return (CERTIFICATE.ListCaResponse) control.getResponse();
    }

    public void addCsr(CERTIFICATE.AddCsrRequest request, RpcControl control) {
        // Procedure id 4 is addCsr. The server implementation may throw ErrorResponseException,
        // which reaches this client through the control.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.AddCsrResponse addCsr(CERTIFICATE.AddCsrRequest request) {
        RpcControl control = RpcControl.create(CERTIFICATE.AddCsrResponse.getDefaultInstance());
        addCsr(request, control);
        return (CERTIFICATE.AddCsrResponse) control.getResponse();
    }

    public void deleteCsr(CERTIFICATE.DeleteCsrRequest request, RpcControl control) {
        // Procedure id 5 is deleteCsr, which may also end in an error response.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.DeleteCsrResponse deleteCsr(CERTIFICATE.DeleteCsrRequest request) {
        RpcControl control = RpcControl.create(CERTIFICATE.DeleteCsrResponse.getDefaultInstance());
        deleteCsr(request, control);
        return (CERTIFICATE.DeleteCsrResponse) control.getResponse();
    }

    public void decideCsr(CERTIFICATE.DecideCsrRequest request, RpcControl control) {
        // Procedure id 6 is decideCsr, which may also end in an error response.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.DecideCsrResponse decideCsr(CERTIFICATE.DecideCsrRequest request) {
        RpcControl control = RpcControl.create(CERTIFICATE.DecideCsrResponse.getDefaultInstance());
        decideCsr(request, control);
        return (CERTIFICATE.DecideCsrResponse) control.getResponse();
    }

    public void listCsr(CERTIFICATE.ListCsrRequest request, RpcControl control) {
        // Procedure id 7 is listCsr on the server side.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 7, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.ListCsrResponse listCsr(CERTIFICATE.ListCsrRequest request) {
        RpcControl control = RpcControl.create(CERTIFICATE.ListCsrResponse.getDefaultInstance());
        listCsr(request, control);
        return (CERTIFICATE.ListCsrResponse) control.getResponse();
    }

    public void addCertificate(CERTIFICATE.AddCertificateRequest request, RpcControl control) {
        // Procedure id 8 is addCertificate on the server side.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 8, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.AddCertificateResponse addCertificate(CERTIFICATE.AddCertificateRequest request) {
        RpcControl control = RpcControl.create(CERTIFICATE.AddCertificateResponse.getDefaultInstance());
        addCertificate(request, control);
        return (CERTIFICATE.AddCertificateResponse) control.getResponse();
    }

    public void deleteCertificate(CERTIFICATE.DeleteCertificateRequest request, RpcControl control) {
        // Procedure id 9 is deleteCertificate on the server side.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 9, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.DeleteCertificateResponse deleteCertificate(CERTIFICATE.DeleteCertificateRequest request) {
        RpcControl control = RpcControl.create(CERTIFICATE.DeleteCertificateResponse.getDefaultInstance());
        deleteCertificate(request, control);
        return (CERTIFICATE.DeleteCertificateResponse) control.getResponse();
    }

    public void exportCertificate(CERTIFICATE.ExportCertificateRequest request, RpcControl control) {
        // Procedure id 10 is exportCertificate on the server side.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 10, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.ExportCertificateResponse exportCertificate(CERTIFICATE.ExportCertificateRequest request) {
        RpcControl control = RpcControl.create(CERTIFICATE.ExportCertificateResponse.getDefaultInstance());
        exportCertificate(request, control);
        return (CERTIFICATE.ExportCertificateResponse) control.getResponse();
    }

    public void listCertificates(CERTIFICATE.ListCertificatesRequest request, RpcControl control) {
        // Procedure id 11 is listCertificates on the server side.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 11, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.ListCertificatesResponse listCertificates(CERTIFICATE.ListCertificatesRequest request) {
        RpcControl control = RpcControl.create(CERTIFICATE.ListCertificatesResponse.getDefaultInstance());
        listCertificates(request, control);
        return (CERTIFICATE.ListCertificatesResponse) control.getResponse();
    }

    public void setCertificateSubject(CERTIFICATE.SetCertificateSubjectRequest request, RpcControl control) {
        // Procedure id 12 is setCertificateSubject on the server side.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 12, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.SetCertificateSubjectResponse setCertificateSubject(CERTIFICATE.SetCertificateSubjectRequest request) {
        RpcControl control = RpcControl.create(CERTIFICATE.SetCertificateSubjectResponse.getDefaultInstance());
        setCertificateSubject(request, control);
        return (CERTIFICATE.SetCertificateSubjectResponse) control.getResponse();
    }

    public void getCertificateSubject(CERTIFICATE.GetCertificateSubjectRequest request, RpcControl control) {
        // Procedure id 13 is getCertificateSubject, which may end in an error response.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 13, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.GetCertificateSubjectResponse getCertificateSubject(CERTIFICATE.GetCertificateSubjectRequest request) {
        RpcControl control = RpcControl.create(CERTIFICATE.GetCertificateSubjectResponse.getDefaultInstance());
        getCertificateSubject(request, control);
        return (CERTIFICATE.GetCertificateSubjectResponse) control.getResponse();
    }

    public void streamCertificateSubject(CERTIFICATE.StreamCertificateSubjectRequest request, RpcControl control) {
        // Procedure id 14 exists only in this asynchronous form. No blocking method here waits on
        // it, so the caller owns the control and reads its result.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 14, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void setCertificateOwner(CERTIFICATE.SetCertificateOwnerRequest request, RpcControl control) {
        // Procedure id 15 is setCertificateOwner on the server side.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 15, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.SetCertificateOwnerResponse setCertificateOwner(CERTIFICATE.SetCertificateOwnerRequest request) {
        RpcControl control = RpcControl.create(CERTIFICATE.SetCertificateOwnerResponse.getDefaultInstance());
        setCertificateOwner(request, control);
        return (CERTIFICATE.SetCertificateOwnerResponse) control.getResponse();
    }

    public void revokeCertificate(CERTIFICATE.RevokeCertificateRequest request, RpcControl control) {
        // Procedure id 16 is revokeCertificate on the server side.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 16, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public CERTIFICATE.RevokeCertificateResponse revokeCertificate(CERTIFICATE.RevokeCertificateRequest request) {
        RpcControl control = RpcControl.create(CERTIFICATE.RevokeCertificateResponse.getDefaultInstance());
        revokeCertificate(request, control);
        return (CERTIFICATE.RevokeCertificateResponse) control.getResponse();
    }

    public void getCrl(CERTIFICATE.GetCrlRequest request, RpcControl control) {
        // Procedure id 17 also has only this asynchronous form; the caller reads the response from
        // its own control.
        channel.send(CERTIFICATEServiceSkeleton.Declaration.INTERFACE_ID, 17, request, null, control, null, RpcChannel.DEFAULT);
    }
}
