/*
 * Checks that the keystore service refuses encrypted volume keys to a caller who is not
 * authorized, even when the request's password hash matches the slot. A keystore manager stub
 * hands out one user-owned slot for any uuid, and the service is built over it with a fresh access
 * control. The same request is then sent twice, from a default caller and from a trusted client
 * with user credentials, and both calls must fail with ACCESS_DENIED.
 */
package com.peldavik.registry.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.common.authorization.AccessControl;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.KEYSTORE;
import com.peldavik.proto.RPC;
import com.peldavik.registry.keystore.KeyStoreManager;
import com.peldavik.rpc.RpcFuture;

import org.junit.jupiter.api.Test;

class KeystoreServiceImplTest {

    @Test
    void encryptedVolumeKeysNeedAnAuthorizedUser() {
        // Only getKeystoreSlot is overridden, so whatever uuid is asked for, the same slot comes
        // back: owned by a user and holding the hash "hash".
        KeyStoreManager keystore = new KeyStoreManager(null, null, null, null) {
            @Override
            public KEYSTORE.KeyStoreSlot getKeystoreSlot(String slotUuid) {
                return KEYSTORE.KeyStoreSlot.newBuilder()
                        .setOwner(KEYSTORE.KeystoreSlotOwner.USER).setPasswordHash("hash").build();
            }
        };
        KeystoreServiceImpl service = new KeystoreServiceImpl(null, keystore, new AccessControl());
        // The request's hash equals the slot's, so the two calls below differ from a matching
        // request only in who the caller is.
        KEYSTORE.GetEncryptedVolumeKeysRequest request = KEYSTORE.GetEncryptedVolumeKeysRequest.newBuilder()
                .setKeystoreSlotUuid("slot").setSlotPasswordHash("hash").build();

        PBRPCException noUser = assertThrows(PBRPCException.class,
                () -> service.getEncryptedVolumeKeys(request, RpcFuture.createDefault()));
        assertEquals(RPC.ErrorType.ACCESS_DENIED, noUser.getErrorResponse().getErrorType());
        // The caller here is a trusted client named "bob" in the group "staff", and it is still
        // refused.
        PBRPCException noPermission = assertThrows(PBRPCException.class,
                () -> service.getEncryptedVolumeKeys(request, RpcFuture.forTrustedClient(
                        RPC.UserCredentials.newBuilder().setUsername("bob").addGroups("staff").build())));
        assertEquals(RPC.ErrorType.ACCESS_DENIED, noPermission.getErrorResponse().getErrorType());
    }
}
