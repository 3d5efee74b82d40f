/*
 * Ties sixteen procedure ids, 1 through 16, to three parallel switch tables: call() picks the
 * handler, getProcName() gives the name, and getRequestMessageForProc() gives the request
 * prototype. KEYSTOREServiceClient sends the same numbers under Declaration.INTERFACE_ID, so a
 * client method reaches the handler of the same name only while both sides keep that numbering.
 * Adding or renumbering a procedure means changing the abstract method and all three switches
 * together. An id left out of one table gives a wrong name, a null prototype or an error response.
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
 * Server-side base for the KEYSTORE RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class KEYSTOREServiceSkeleton implements RpcMethod {

    /**
     * Created once per skeleton instance, so every lookup of names and request types for this
     * service goes through the same Declaration object.
     */
    private final RpcDeclaration declaration = new Declaration();

    /**
     * Returns the stored field rather than building a new Declaration, so repeated calls give the
     * same object.
     */
    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Procedure 1 in all three tables; these declarations follow the ids 1 to 16 used in call()
     * and in the Declaration switches.
     */
    public abstract void createNewUserKeystoreSlot(KEYSTORE.CreateNewUserKeystoreSlotRequest request, RpcContext ctx);

    public abstract void getOrCreateDecryptedVolumeKeys(KEYSTORE.GetOrCreateDecryptedVolumeKeysRequest request, RpcContext ctx);

    public abstract void getEncryptedVolumeKeys(KEYSTORE.GetEncryptedVolumeKeysRequest request, RpcContext ctx);

    /**
     * Unlike the procedures without a throws clause, this one may end the call with an
     * ErrorResponseException, which call() does not catch and so passes on to its own caller; the
     * same holds for removeKeystoreSlot, unlockMasterKeystoreSlot, createMasterKeystoreSlot,
     * getKeyStoreSlotWithoutHash and getAddKeySlotData.
     */
    public abstract void getKeyStoreSlotUuidsForVolume(KEYSTORE.GetKeyStoreSlotUuidsForVolumeRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void removeKeystoreSlot(KEYSTORE.RemoveKeystoreSlotRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void removeMasterKeystoreSlot(KEYSTORE.RemoveMasterKeystoreSlotRequest request, RpcContext ctx);

    public abstract void setEncryptedVolumeKey(KEYSTORE.SetEncryptedVolumeKeyRequest request, RpcContext ctx);

    public abstract void unlockMasterKeystoreSlot(KEYSTORE.UnlockMasterKeystoreSlotRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void createMasterKeystoreSlot(KEYSTORE.CreateMasterKeystoreSlotRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getDefaultKeyStoreSlotParams(KEYSTORE.GetDefaultKeyStoreSlotParamsRequest request, RpcContext ctx);

    public abstract void getKeyStoreSlotWithoutHash(KEYSTORE.GetKeyStoreSlotWithoutHashRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getAddKeySlotData(KEYSTORE.GetAddKeySlotDataRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getMasterKey(KEYSTORE.GetMasterKeyRequest request, RpcContext ctx);

    public abstract void notifyKeystoreUnlocked(KEYSTORE.NotifyKeystoreUnlockedRequest request, RpcContext ctx);

    public abstract void getEncryptStatus(KEYSTORE.GetEncryptStatusRequest request, RpcContext ctx);

    public abstract void getMasterKeystoreSlots(KEYSTORE.GetMasterKeystoreSlotsRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // Each cast holds only because the message was built from the prototype
        // getRequestMessageForProc returns for the same id; for example id 7 maps to
        // SetEncryptedVolumeKeyRequest in both switches, and a mismatch between the tables would
        // show up here as a ClassCastException.
        switch (procId) {
            case 1:
                createNewUserKeystoreSlot((KEYSTORE.CreateNewUserKeystoreSlotRequest) message, ctx);
                break;
            case 2:
                getOrCreateDecryptedVolumeKeys((KEYSTORE.GetOrCreateDecryptedVolumeKeysRequest) message, ctx);
                break;
            case 3:
                getEncryptedVolumeKeys((KEYSTORE.GetEncryptedVolumeKeysRequest) message, ctx);
                break;
            case 4:
                getKeyStoreSlotUuidsForVolume((KEYSTORE.GetKeyStoreSlotUuidsForVolumeRequest) message, ctx);
                break;
            case 5:
                removeKeystoreSlot((KEYSTORE.RemoveKeystoreSlotRequest) message, ctx);
                break;
            case 6:
                removeMasterKeystoreSlot((KEYSTORE.RemoveMasterKeystoreSlotRequest) message, ctx);
                break;
            case 7:
                setEncryptedVolumeKey((KEYSTORE.SetEncryptedVolumeKeyRequest) message, ctx);
                break;
            case 8:
                unlockMasterKeystoreSlot((KEYSTORE.UnlockMasterKeystoreSlotRequest) message, ctx);
                break;
            case 9:
                createMasterKeystoreSlot((KEYSTORE.CreateMasterKeystoreSlotRequest) message, ctx);
                break;
            case 10:
                getDefaultKeyStoreSlotParams((KEYSTORE.GetDefaultKeyStoreSlotParamsRequest) message, ctx);
                break;
            case 11:
                getKeyStoreSlotWithoutHash((KEYSTORE.GetKeyStoreSlotWithoutHashRequest) message, ctx);
                break;
            case 12:
                getAddKeySlotData((KEYSTORE.GetAddKeySlotDataRequest) message, ctx);
                break;
            case 13:
                getMasterKey((KEYSTORE.GetMasterKeyRequest) message, ctx);
                break;
            case 14:
                notifyKeystoreUnlocked((KEYSTORE.NotifyKeystoreUnlockedRequest) message, ctx);
                break;
            case 15:
                getEncryptStatus((KEYSTORE.GetEncryptStatusRequest) message, ctx);
                break;
            case 16:
                getMasterKeystoreSlots((KEYSTORE.GetMasterKeystoreSlotsRequest) message, ctx);
                break;
            // Ids outside 1 to 16, such as 0 or 17, reach no handler and become an INVALID_PROC_ID
            // error response instead of a failed cast.
            default:
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The KEYSTORE interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * KEYSTOREServiceClient reads this constant for every send, so client and server agree on
         * the interface by sharing it; getInterfaceId() widens it to long.
         */
        public static final int INTERFACE_ID = 43;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "KEYSTORE";
        }

        @Override
        public String getProcName(int procId) {
            // Names follow the same numbering as call(); an unknown id yields a string such as
            // unknown(17) rather than an exception, so any id can be formatted.
            switch (procId) {
                case 1:
                    return "createNewUserKeystoreSlot";
                case 2:
                    return "getOrCreateDecryptedVolumeKeys";
                case 3:
                    return "getEncryptedVolumeKeys";
                case 4:
                    return "getKeyStoreSlotUuidsForVolume";
                case 5:
                    return "removeKeystoreSlot";
                case 6:
                    return "removeMasterKeystoreSlot";
                case 7:
                    return "setEncryptedVolumeKey";
                case 8:
                    return "unlockMasterKeystoreSlot";
                case 9:
                    return "createMasterKeystoreSlot";
                case 10:
                    return "getDefaultKeyStoreSlotParams";
                case 11:
                    return "getKeyStoreSlotWithoutHash";
                case 12:
                    return "getAddKeySlotData";
                case 13:
                    return "getMasterKey";
                case 14:
                    return "notifyKeystoreUnlocked";
                case 15:
                    return "getEncryptStatus";
                case 16:
                    return "getMasterKeystoreSlots";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Returns the shared, immutable default instance of each request type, which serves as
            // the prototype for decoding; for an id outside 1 to 16 it returns null instead, and
            // the caller has to handle that before decoding.
            switch (procId) {
                case 1:
                    return KEYSTORE.CreateNewUserKeystoreSlotRequest.getDefaultInstance();
                case 2:
                    return KEYSTORE.GetOrCreateDecryptedVolumeKeysRequest.getDefaultInstance();
                case 3:
                    return KEYSTORE.GetEncryptedVolumeKeysRequest.getDefaultInstance();
                case 4:
                    return KEYSTORE.GetKeyStoreSlotUuidsForVolumeRequest.getDefaultInstance();
                case 5:
                    return KEYSTORE.RemoveKeystoreSlotRequest.getDefaultInstance();
                case 6:
                    return KEYSTORE.RemoveMasterKeystoreSlotRequest.getDefaultInstance();
                case 7:
                    return KEYSTORE.SetEncryptedVolumeKeyRequest.getDefaultInstance();
                case 8:
                    return KEYSTORE.UnlockMasterKeystoreSlotRequest.getDefaultInstance();
                case 9:
                    return KEYSTORE.CreateMasterKeystoreSlotRequest.getDefaultInstance();
                case 10:
                    return KEYSTORE.GetDefaultKeyStoreSlotParamsRequest.getDefaultInstance();
                case 11:
                    return KEYSTORE.GetKeyStoreSlotWithoutHashRequest.getDefaultInstance();
                case 12:
                    return KEYSTORE.GetAddKeySlotDataRequest.getDefaultInstance();
                case 13:
                    return KEYSTORE.GetMasterKeyRequest.getDefaultInstance();
                case 14:
                    return KEYSTORE.NotifyKeystoreUnlockedRequest.getDefaultInstance();
                case 15:
                    return KEYSTORE.GetEncryptStatusRequest.getDefaultInstance();
                case 16:
                    return KEYSTORE.GetMasterKeystoreSlotsRequest.getDefaultInstance();
                // Here null is the only sign of an unknown id; call() reports the same id with an
                // exception and getProcName() with a placeholder name.
                default:
                    return null;
            }
        }
    }
}
