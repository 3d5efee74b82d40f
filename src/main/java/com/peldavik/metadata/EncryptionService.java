package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.KEYSTORE;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.RPC;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the decrypted volume keys of encrypted volumes, asked of the registry's keystore once
 * per volume and kept for the service's lifetime.
 */
public class EncryptionService {

    private final KEYSTOREServiceClient keystore;
    private final ConcurrentHashMap<ByteString, ByteString> volumeKeys = new ConcurrentHashMap<>();

    public EncryptionService(KEYSTOREServiceClient keystore) {
        this.keystore = keystore;
    }

    /**
     * The volume's key; the keystore creates one for a volume that has none yet.
     *
     * @throws PBRPCException if the keystore cannot be asked or refuses
     */
    public ByteString getVolumeKey(ByteString volumeUuid) throws PBRPCException {
        // Cached keys are returned without a keystore call, and they are never evicted.
        ByteString key = volumeKeys.get(volumeUuid);
        if (key != null) {
            return key;
        }
        KEYSTORE.GetOrCreateDecryptedVolumeKeysRequest request =
                KEYSTORE.GetOrCreateDecryptedVolumeKeysRequest.newBuilder()
                        .addRequestedKey(KEYSTORE.KeyIdentifier.newBuilder().setVolumeUuidBytes(volumeUuid))
                        .build();
        RpcControl control =
                RpcControl.create(KEYSTORE.GetOrCreateDecryptedVolumeKeysResponse.getDefaultInstance());
        keystore.getOrCreateDecryptedVolumeKeys(request, control);
        KEYSTORE.GetOrCreateDecryptedVolumeKeysResponse response =
                (KEYSTORE.GetOrCreateDecryptedVolumeKeysResponse) control.getResponse();
        // The response may list several keys. The one matching the volume is taken; if it appears
        // more than once, the last one wins.
        for (KEYSTORE.UserVolumeKey volumeKey : response.getVolumeKeyList()) {
            if (volumeKey.getVolumeUuidBytes().equals(volumeUuid)) {
                key = volumeKey.getVolumeKey();
            }
        }
        // A missing or empty key is not cached, so the next call asks the keystore again.
        if (key == null || key.isEmpty()) {
            throw new PBRPCException(RPC.ErrorType.ENTITY_NOT_FOUND,
                    "keystore returned no key for volume " + volumeUuid.toStringUtf8());
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "Loaded key of volume %s", volumeUuid.toStringUtf8());
        // If another thread cached a key meanwhile, that key stays in the map, but this call still
        // returns the key it loaded.
        volumeKeys.putIfAbsent(volumeUuid, key);
        return key;
    }
}
