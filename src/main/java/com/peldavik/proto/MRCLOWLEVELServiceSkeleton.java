/*
 * Routes each incoming procedure call of the MRCLOWLEVEL interface to one of its abstract
 * handlers, and describes that interface through the nested Declaration. call switches on the
 * procedure id, casts the already decoded Message to the request type for that id, and passes it
 * with the RpcContext to the matching handler. Declaration gives the interface id, a display name
 * for each procedure id and the default instance of each id's request type. The switches in call,
 * getProcName and getRequestMessageForProc use the same ids: 1 to 11, 13 to 20 and 23 to 27. They
 * must stay in step, because an id added to only some of them is unnamed, has no request
 * prototype, or is rejected by call.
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
 * Dispatch skeleton for the MRCLOWLEVEL service: a subclass implements one abstract method per
 * procedure, and call routes each numbered request to it. The handlers return nothing and respond
 * through the RpcContext; call never writes responseBuffer.
 */
public abstract class MRCLOWLEVELServiceSkeleton implements RpcMethod {

    /**
     * One declaration per instance, created with the skeleton and returned unchanged by
     * getDeclaration for its whole lifetime.
     */
    private final RpcDeclaration declaration = new MRCLOWLEVELServiceSkeleton.Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Each handler gets the request already cast to its type, together with the caller's context.
     * Any exception it throws leaves call unchanged, since call catches nothing.
     */
    public abstract void setAttr(MRCLOWLEVEL.SetAttrRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void getAttr(MRCLOWLEVEL.GetAttrRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void readlink(MRCLOWLEVEL.ReadlinkRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void mkdir(MRCLOWLEVEL.MkdirRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void unlink(MRCLOWLEVEL.UnlinkRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void rmdir(MRCLOWLEVEL.RmdirRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void symlink(MRCLOWLEVEL.SymlinkRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void rename(MRCLOWLEVEL.RenameRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void link(MRCLOWLEVEL.LinkRequest request,
                                     RpcContext context) throws ErrorResponseException;

    /**
     * createOrOpen, lookupEntry, queryVolume and whoAmI declare no checked exception, so any
     * failure in them has to be reported through the context.
     */
    public abstract void createOrOpen(MRCLOWLEVEL.CreateOrOpenRequest request,
                                     RpcContext context);

    public abstract void readdir(MRCLOWLEVEL.ReaddirRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void setXattr(MRCLOWLEVEL.SetXattrRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void setXattrs(MRCLOWLEVEL.SetXattrsRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void getXattr(MRCLOWLEVEL.GetXattrRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void listXattr(MRCLOWLEVEL.ListXattrRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void removeXattr(MRCLOWLEVEL.RemoveXattrRequest request,
                                     RpcContext context) throws ErrorResponseException;

    /**
     * Request type names and handler names do not always match: lookupEntry takes LookupRequest
     * and forgetEntry takes ForgetRequest. Check the type used in each case instead of deriving it
     * from the method name.
     */
    public abstract void lookupEntry(MRCLOWLEVEL.LookupRequest request,
                                     RpcContext context);

    /**
     * If RetryableException were dropped from this signature, no statement in call could raise it
     * any more.
     */
    public abstract void forgetEntry(MRCLOWLEVEL.ForgetRequest request,
                                     RpcContext context) throws RetryableException, ErrorResponseException;

    public abstract void access(MRCLOWLEVEL.AccessRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void setAcl(MRCLOWLEVEL.SetAclRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void getAcl(MRCLOWLEVEL.GetAclRequest request,
                                     RpcContext context) throws ErrorResponseException;

    public abstract void queryVolume(MRCLOWLEVEL.QueryVolumeRequest request,
                                     RpcContext context);

    public abstract void whoAmI(MRCLOWLEVEL.WhoAmIRequest request,
                                     RpcContext context);

    /**
     * createSpecialFile holds the highest id in use, 27. A new procedure needs an unused id, added
     * as a case in call and in both Declaration switches, with the same request type in call's
     * cast and in getRequestMessageForProc.
     */
    public abstract void createSpecialFile(MRCLOWLEVEL.CreateSpecialFileRequest request,
                                     RpcContext context) throws ErrorResponseException;

    /**
     * Handles a single request. procId picks the handler and input must already be the request
     * message for that id. The buffer is accepted to satisfy RpcMethod but is not used here.
     */
    @Override
    public void call(int procId, RpcContext context, Message input, ReusableBuffer responseBuffer)
            throws RetryableException, ErrorResponseException {
        // Each procedure id is fixed by the wire protocol, so changing or reusing an id changes
        // which handler an existing client reaches. Ids 12, 21 and 22 have no case and fall to the
        // default error.
        switch(procId) {
            // The cast relies on the declaration having decoded the input into the request type
            // for this id; a mismatched message throws ClassCastException here instead of an error
            // response.
            case 1:
                setAttr((MRCLOWLEVEL.SetAttrRequest) input, context);
                // Each break stops control falling into the next case. Without it, setAttr's
                // request would next be cast to GetAttrRequest, and a ClassCastException would
                // follow after setAttr had already run.
                break;
            case 2:
                getAttr((MRCLOWLEVEL.GetAttrRequest) input, context);
                break;
            case 3:
                readlink((MRCLOWLEVEL.ReadlinkRequest) input, context);
                break;
            case 4:
                mkdir((MRCLOWLEVEL.MkdirRequest) input, context);
                break;
            case 5:
                unlink((MRCLOWLEVEL.UnlinkRequest) input, context);
                break;
            case 6:
                rmdir((MRCLOWLEVEL.RmdirRequest) input, context);
                break;
            case 7:
                symlink((MRCLOWLEVEL.SymlinkRequest) input, context);
                break;
            case 8:
                rename((MRCLOWLEVEL.RenameRequest) input, context);
                break;
            case 9:
                link((MRCLOWLEVEL.LinkRequest) input, context);
                break;
            case 10:
                // createOrOpen declares no checked exception and call has no try block. An
                // unchecked exception from it therefore leaves call as it is, rather than being
                // turned into an ErrorResponseException.
                createOrOpen((MRCLOWLEVEL.CreateOrOpenRequest) input, context);
                break;
            case 11:
                readdir((MRCLOWLEVEL.ReaddirRequest) input, context);
                break;
            case 13:
                setXattr((MRCLOWLEVEL.SetXattrRequest) input, context);
                break;
            case 14:
                getXattr((MRCLOWLEVEL.GetXattrRequest) input, context);
                break;
            case 15:
                listXattr((MRCLOWLEVEL.ListXattrRequest) input, context);
                break;
            case 16:
                removeXattr((MRCLOWLEVEL.RemoveXattrRequest) input, context);
                break;
            case 17:
                lookupEntry((MRCLOWLEVEL.LookupRequest) input, context);
                break;
            // forgetEntry is the only handler that may throw RetryableException, which call passes
            // on unchanged to its caller.
            case 18:
                forgetEntry((MRCLOWLEVEL.ForgetRequest) input, context);
                break;
            case 19:
                access((MRCLOWLEVEL.AccessRequest) input, context);
                break;
            case 20:
                setAcl((MRCLOWLEVEL.SetAclRequest) input, context);
                break;
            case 23:
                getAcl((MRCLOWLEVEL.GetAclRequest) input, context);
                break;
            case 24:
                queryVolume((MRCLOWLEVEL.QueryVolumeRequest) input, context);
                break;
            // setXattrs uses id 25 although its abstract method sits next to setXattr, so ordering
            // in this class says nothing about ids.
            case 25:
                // A request with procId 25 reaches setXattrs, while procId 13 reaches setXattr.
                // Swapping these two ids would send each request into the other handler's cast and
                // fail there.
                setXattrs((MRCLOWLEVEL.SetXattrsRequest) input, context);
                break;
            case 26:
                whoAmI((MRCLOWLEVEL.WhoAmIRequest) input, context);
                break;
            case 27:
                createSpecialFile((MRCLOWLEVEL.CreateSpecialFileRequest) input, context);
                break;
            // Any id without a case, including the gaps in the numbering, is answered with
            // INVALID_PROC_ID instead of being ignored, so a client learns it called a procedure
            // this service does not handle.
            default:
                // For example, procId 12 matches no case, so this throws with the message "Unknown
                // procedure id: 12" and no handler runs. The same happens for 0, for negative ids
                // and for anything above 27.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The MRCLOWLEVEL interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Public and static, so the id can be read without an instance; getInterfaceId widens it
         * from int to long.
         */
        public static final int INTERFACE_ID = 3;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            // A literal, so renaming this class or its handlers does not change the interface name
            // reported here.
            return "MRCLOWLEVEL";
        }

        @Override
        public String getProcName(int procId) {
            // Uses the same ids as call and returns each handler's method name, so id 25 gives
            // "setXattrs" and id 17 gives "lookupEntry". Renaming a handler does not update these
            // strings.
            switch (procId) {
                case 1:
                    return "setAttr";
                case 2:
                    return "getAttr";
                case 3:
                    return "readlink";
                case 4:
                    return "mkdir";
                case 5:
                    return "unlink";
                case 6:
                    return "rmdir";
                case 7:
                    return "symlink";
                case 8:
                    return "rename";
                case 9:
                    return "link";
                case 10:
                    return "createOrOpen";
                case 11:
                    return "readdir";
                case 13:
                    return "setXattr";
                case 14:
                    return "getXattr";
                case 15:
                    return "listXattr";
                case 16:
                    return "removeXattr";
                case 17:
                    return "lookupEntry";
                case 18:
                    return "forgetEntry";
                case 19:
                    return "access";
                case 20:
                    return "setAcl";
                case 23:
                    return "getAcl";
                case 24:
                    return "queryVolume";
                case 25:
                    return "setXattrs";
                case 26:
                    return "whoAmI";
                case 27:
                    return "createSpecialFile";
                default:
                    // Never null: an id without a case gets a built name, so 21 becomes
                    // "unknown(21)". getRequestMessageForProc, by contrast, returns null for the
                    // same ids.
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Each case returns the shared, immutable default instance of the request type, not a
            // new message. The type for an id has to be the one call casts that id's input to, or
            // the cast in call throws ClassCastException.
            switch (procId) {
                case 1:
                    return MRCLOWLEVEL.SetAttrRequest.getDefaultInstance();
                case 2:
                    return MRCLOWLEVEL.GetAttrRequest.getDefaultInstance();
                case 3:
                    return MRCLOWLEVEL.ReadlinkRequest.getDefaultInstance();
                case 4:
                    return MRCLOWLEVEL.MkdirRequest.getDefaultInstance();
                case 5:
                    return MRCLOWLEVEL.UnlinkRequest.getDefaultInstance();
                case 6:
                    return MRCLOWLEVEL.RmdirRequest.getDefaultInstance();
                case 7:
                    return MRCLOWLEVEL.SymlinkRequest.getDefaultInstance();
                case 8:
                    return MRCLOWLEVEL.RenameRequest.getDefaultInstance();
                case 9:
                    return MRCLOWLEVEL.LinkRequest.getDefaultInstance();
                case 10:
                    return MRCLOWLEVEL.CreateOrOpenRequest.getDefaultInstance();
                case 11:
                    return MRCLOWLEVEL.ReaddirRequest.getDefaultInstance();
                case 13:
                    return MRCLOWLEVEL.SetXattrRequest.getDefaultInstance();
                case 14:
                    return MRCLOWLEVEL.GetXattrRequest.getDefaultInstance();
                case 15:
                    return MRCLOWLEVEL.ListXattrRequest.getDefaultInstance();
                case 16:
                    return MRCLOWLEVEL.RemoveXattrRequest.getDefaultInstance();
                case 17:
                    return MRCLOWLEVEL.LookupRequest.getDefaultInstance();
                case 18:
                    return MRCLOWLEVEL.ForgetRequest.getDefaultInstance();
                case 19:
                    return MRCLOWLEVEL.AccessRequest.getDefaultInstance();
                case 20:
                    return MRCLOWLEVEL.SetAclRequest.getDefaultInstance();
                case 23:
                    return MRCLOWLEVEL.GetAclRequest.getDefaultInstance();
                case 24:
                    return MRCLOWLEVEL.QueryVolumeRequest.getDefaultInstance();
                case 25:
                    return MRCLOWLEVEL.SetXattrsRequest.getDefaultInstance();
                case 26:
                    return MRCLOWLEVEL.WhoAmIRequest.getDefaultInstance();
                case 27:
                    return MRCLOWLEVEL.CreateSpecialFileRequest.getDefaultInstance();
                default:
                    // Returns null for every id without a case, such as 12, 21 or 22, so any
                    // caller has to test the result before using it as a prototype.
                    return null;
            }
        }
    }
}
