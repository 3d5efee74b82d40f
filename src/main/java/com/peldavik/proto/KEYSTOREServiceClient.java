package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the KEYSTORE RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class KEYSTOREServiceClient {

    /**
     * All requests go through this one channel; the client keeps no other state.
     */
    private final RpcChannel channel;

    public KEYSTOREServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void createNewUserKeystoreSlot(KEYSTORE.CreateNewUserKeystoreSlotRequest request, RpcControl control) {
        // Procedure ids 1 to 16 in this class must match the cases of KEYSTOREServiceSkeleton.call
        // and both switches of its Declaration. The interface id is read from that Declaration, so
        // it cannot drift.
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public KEYSTORE.CreateNewUserKeystoreSlotResponse createNewUserKeystoreSlot(KEYSTORE.CreateNewUserKeystoreSlotRequest request) {
        // The default instance of the response type tells the control what to parse the reply
        // into, which is what lets the cast below hold.
        RpcControl control = RpcControl.create(KEYSTORE.CreateNewUserKeystoreSlotResponse.getDefaultInstance());
        createNewUserKeystoreSlot(request, control);
        // Waits for the reply. @SneakyThrows lets the checked exception escape undeclared, so
        // callers can see an exception the signature does not list.
        return (KEYSTORE.CreateNewUserKeystoreSlotResponse) control.getResponse();
    }

    public void getOrCreateDecryptedVolumeKeys(KEYSTORE.GetOrCreateDecryptedVolumeKeysRequest request, RpcControl control) {
        // Id 2 offers only this form: the caller creates the control with the response type and
        // reads the reply from it.
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getEncryptedVolumeKeys(KEYSTORE.GetEncryptedVolumeKeysRequest request, RpcControl control) {
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public KEYSTORE.GetEncryptedVolumeKeysResponse getEncryptedVolumeKeys(KEYSTORE.GetEncryptedVolumeKeysRequest request) {
        RpcControl control = RpcControl.create(KEYSTORE.GetEncryptedVolumeKeysResponse.getDefaultInstance());
        getEncryptedVolumeKeys(request, control);
        return (KEYSTORE.GetEncryptedVolumeKeysResponse) control.getResponse();
    }

    public void getKeyStoreSlotUuidsForVolume(KEYSTORE.GetKeyStoreSlotUuidsForVolumeRequest request, RpcControl control) {
        // Id 4 likewise offers only this form, with the control supplied by the caller.
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void removeKeystoreSlot(KEYSTORE.RemoveKeystoreSlotRequest request, RpcControl control) {
        // Id 5 lands on removeKeystoreSlot in the skeleton. Renumbering only one side routes the
        // request to another procedure, decoded as that procedure's request type.
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public KEYSTORE.RemoveKeystoreSlotResponse removeKeystoreSlot(KEYSTORE.RemoveKeystoreSlotRequest request) {
        RpcControl control = RpcControl.create(KEYSTORE.RemoveKeystoreSlotResponse.getDefaultInstance());
        removeKeystoreSlot(request, control);
        return (KEYSTORE.RemoveKeystoreSlotResponse) control.getResponse();
    }

    public void removeMasterKeystoreSlot(KEYSTORE.RemoveMasterKeystoreSlotRequest request, RpcControl control) {
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public KEYSTORE.RemoveMasterKeystoreSlotResponse removeMasterKeystoreSlot(KEYSTORE.RemoveMasterKeystoreSlotRequest request) {
        RpcControl control = RpcControl.create(KEYSTORE.RemoveMasterKeystoreSlotResponse.getDefaultInstance());
        removeMasterKeystoreSlot(request, control);
        return (KEYSTORE.RemoveMasterKeystoreSlotResponse) control.getResponse();
    }

    public void setEncryptedVolumeKey(KEYSTORE.SetEncryptedVolumeKeyRequest request, RpcControl control) {
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 7, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public KEYSTORE.SetEncryptedVolumeKeyResponse setEncryptedVolumeKey(KEYSTORE.SetEncryptedVolumeKeyRequest request) {
        // In each blocking form, the type passed to create, the cast and the return type must all
        // name the same response, or the cast fails at run time.
        RpcControl control = RpcControl.create(KEYSTORE.SetEncryptedVolumeKeyResponse.getDefaultInstance());
        setEncryptedVolumeKey(request, control);
        return (KEYSTORE.SetEncryptedVolumeKeyResponse) control.getResponse();
    }

    public void unlockMasterKeystoreSlot(KEYSTORE.UnlockMasterKeystoreSlotRequest request, RpcControl control) {
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 8, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public KEYSTORE.UnlockMasterKeystoreSlotResponse unlockMasterKeystoreSlot(KEYSTORE.UnlockMasterKeystoreSlotRequest request) {
        RpcControl control = RpcControl.create(KEYSTORE.UnlockMasterKeystoreSlotResponse.getDefaultInstance());
        unlockMasterKeystoreSlot(request, control);
        return (KEYSTORE.UnlockMasterKeystoreSlotResponse) control.getResponse();
    }

    public void createMasterKeystoreSlot(KEYSTORE.CreateMasterKeystoreSlotRequest request, RpcControl control) {
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 9, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public KEYSTORE.CreateMasterKeystoreSlotResponse createMasterKeystoreSlot(KEYSTORE.CreateMasterKeystoreSlotRequest request) {
        RpcControl control = RpcControl.create(KEYSTORE.CreateMasterKeystoreSlotResponse.getDefaultInstance());
        createMasterKeystoreSlot(request, control);
        return (KEYSTORE.CreateMasterKeystoreSlotResponse) control.getResponse();
    }

    public void getDefaultKeyStoreSlotParams(KEYSTORE.GetDefaultKeyStoreSlotParamsRequest request, RpcControl control) {
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 10, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public KEYSTORE.GetDefaultKeyStoreSlotParamsResponse getDefaultKeyStoreSlotParams(KEYSTORE.GetDefaultKeyStoreSlotParamsRequest request) {
        RpcControl control = RpcControl.create(KEYSTORE.GetDefaultKeyStoreSlotParamsResponse.getDefaultInstance());
        getDefaultKeyStoreSlotParams(request, control);
        return (KEYSTORE.GetDefaultKeyStoreSlotParamsResponse) control.getResponse();
    }

    public void getKeyStoreSlotWithoutHash(KEYSTORE.GetKeyStoreSlotWithoutHashRequest request, RpcControl control) {
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 11, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public KEYSTORE.GetKeyStoreSlotWithoutHashResponse getKeyStoreSlotWithoutHash(KEYSTORE.GetKeyStoreSlotWithoutHashRequest request) {
        RpcControl control = RpcControl.create(KEYSTORE.GetKeyStoreSlotWithoutHashResponse.getDefaultInstance());
        getKeyStoreSlotWithoutHash(request, control);
        return (KEYSTORE.GetKeyStoreSlotWithoutHashResponse) control.getResponse();
    }

    public void getAddKeySlotData(KEYSTORE.GetAddKeySlotDataRequest request, RpcControl control) {
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 12, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public KEYSTORE.GetAddKeySlotDataResponse getAddKeySlotData(KEYSTORE.GetAddKeySlotDataRequest request) {
        RpcControl control = RpcControl.create(KEYSTORE.GetAddKeySlotDataResponse.getDefaultInstance());
        getAddKeySlotData(request, control);
        return (KEYSTORE.GetAddKeySlotDataResponse) control.getResponse();
    }

    public void getMasterKey(KEYSTORE.GetMasterKeyRequest request, RpcControl control) {
        // Ids 13 and 14 offer only this form; the reply arrives in the caller's control.
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 13, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void notifyKeystoreUnlocked(KEYSTORE.NotifyKeystoreUnlockedRequest request, RpcControl control) {
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 14, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getEncryptStatus(KEYSTORE.GetEncryptStatusRequest request, RpcControl control) {
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 15, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public KEYSTORE.GetEncryptStatusResponse getEncryptStatus(KEYSTORE.GetEncryptStatusRequest request) {
        RpcControl control = RpcControl.create(KEYSTORE.GetEncryptStatusResponse.getDefaultInstance());
        getEncryptStatus(request, control);
        return (KEYSTORE.GetEncryptStatusResponse) control.getResponse();
    }

    public void getMasterKeystoreSlots(KEYSTORE.GetMasterKeystoreSlotsRequest request, RpcControl control) {
        // Id 16 is the highest. A new procedure takes 17 here, in call() and in both Declaration
        // switches.
        channel.send(KEYSTOREServiceSkeleton.Declaration.INTERFACE_ID, 16, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public KEYSTORE.GetMasterKeystoreSlotsResponse getMasterKeystoreSlots(KEYSTORE.GetMasterKeystoreSlotsRequest request) {
        RpcControl control = RpcControl.create(KEYSTORE.GetMasterKeystoreSlotsResponse.getDefaultInstance());
        getMasterKeystoreSlots(request, control);
        return (KEYSTORE.GetMasterKeystoreSlotsResponse) control.getResponse();
    }
}
