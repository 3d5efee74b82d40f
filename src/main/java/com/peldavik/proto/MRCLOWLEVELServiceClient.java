/*
 * Sends MRCLOWLEVEL procedure calls through one RpcChannel. Each method that takes a request and a
 * control passes to channel.send the interface id from MRCLOWLEVELServiceSkeleton.Declaration, a
 * fixed procedure id and the request, and the response arrives on the control. The getAttr, mkdir
 * and lookupEntry overloads that take only a request build their own control, call the matching
 * asynchronous method and then read the response from that control. The channel is the only state,
 * shared by every call made through this client.
 */
package com.peldavik.proto;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the MRCLOWLEVEL RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class MRCLOWLEVELServiceClient {

    /**
     * Set once in the constructor; every method sends through it.
     */
    private final RpcChannel channel;

    public MRCLOWLEVELServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void setAttr(MRCLOWLEVEL.SetAttrRequest request, RpcControl control) {
        // The procedure id is the key on the wire. It must equal the id under which the server's
        // call() routes the same request type, here 1 for SetAttrRequest. The null arguments and
        // RpcChannel.DEFAULT are passed the same way by every method of this client.
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getAttr(MRCLOWLEVEL.GetAttrRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCLOWLEVEL.GetAttrResponse getAttr(MRCLOWLEVEL.GetAttrRequest request) {
        // The control is made from the empty GetAttrResponse so that it knows which response type
        // to produce; the cast on the return line relies on this.
        RpcControl control = RpcControl.create(MRCLOWLEVEL.GetAttrResponse.getDefaultInstance());
        // Delegates to the asynchronous overload, so the procedure id is defined in only one
        // place.
        getAttr(request, control);
        // The response must be read only after the send on the line above. The cast to
        // GetAttrResponse holds because of the prototype given to create().
        return (MRCLOWLEVEL.GetAttrResponse) control.getResponse();
    }

    public void readlink(MRCLOWLEVEL.ReadlinkRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void mkdir(MRCLOWLEVEL.MkdirRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCLOWLEVEL.MkdirResponse mkdir(MRCLOWLEVEL.MkdirRequest request) throws PBRPCException {
        // Follows the same pattern as getAttr, with MkdirResponse as the prototype so that the
        // cast below matches.
        RpcControl control = RpcControl.create(MRCLOWLEVEL.MkdirResponse.getDefaultInstance());
        mkdir(request, control);
        return (MRCLOWLEVEL.MkdirResponse) control.getResponse();
    }

    public void unlink(MRCLOWLEVEL.UnlinkRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void rmdir(MRCLOWLEVEL.RmdirRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void symlink(MRCLOWLEVEL.SymlinkRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 7, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void rename(MRCLOWLEVEL.RenameRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 8, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void link(MRCLOWLEVEL.LinkRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 9, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void createOrOpen(MRCLOWLEVEL.CreateOrOpenRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 10, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void readdir(MRCLOWLEVEL.ReaddirRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 11, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void setXattr(MRCLOWLEVEL.SetXattrRequest request, RpcControl control) {
        // Procedure ids are not consecutive. After readdir's 11, this client uses 13 to 16 for the
        // xattr calls, and later 23 for getAcl after setAcl's 20. The id for a new method
        // therefore has to come from the server declaration, not from counting.
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 13, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getXattr(MRCLOWLEVEL.GetXattrRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 14, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void listXattr(MRCLOWLEVEL.ListXattrRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 15, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void removeXattr(MRCLOWLEVEL.RemoveXattrRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 16, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void lookupEntry(MRCLOWLEVEL.LookupRequest request, RpcControl control) {
        // Both lookupEntry overloads use id 17; the blocking one reaches the server only through
        // this method.
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 17, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCLOWLEVEL.LookupResponse lookupEntry(MRCLOWLEVEL.LookupRequest request) {
        // The LookupResponse prototype fixes the response type, which matches the cast two lines
        // down.
        RpcControl control = RpcControl.create(MRCLOWLEVEL.LookupResponse.getDefaultInstance());
        lookupEntry(request, control);
        return (MRCLOWLEVEL.LookupResponse) control.getResponse();
    }

    public void forgetEntry(MRCLOWLEVEL.ForgetRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 18, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void access(MRCLOWLEVEL.AccessRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 19, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void setAcl(MRCLOWLEVEL.SetAclRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 20, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getAcl(MRCLOWLEVEL.GetAclRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 23, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void queryVolume(MRCLOWLEVEL.QueryVolumeRequest request, RpcControl control) {
        // queryVolume goes out as id 24, with the same default options as every other call.
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 24, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void setXattrs(MRCLOWLEVEL.SetXattrsRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 25, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void whoAmI(MRCLOWLEVEL.WhoAmIRequest request, RpcControl control) {
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 26, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void createSpecialFile(MRCLOWLEVEL.CreateSpecialFileRequest request, RpcControl control) {
        // Id 27 is the highest procedure id this client sends.
        channel.send(MRCLOWLEVELServiceSkeleton.Declaration.INTERFACE_ID, 27, request, null, control, null, RpcChannel.DEFAULT);
    }
}
