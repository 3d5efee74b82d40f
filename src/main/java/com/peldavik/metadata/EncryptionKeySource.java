package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.proto.FILEDATAMODEL;
import lombok.SneakyThrows;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.security.SecureRandom;

/**
 * The segment keys of one encrypted volume. A segment stores only a random per-segment value; the
 * key its data is encrypted with is derived from that value and the volume key (HMAC-SHA256), so
 * the stored metadata alone does not reveal it.
 */
public class EncryptionKeySource {

    private static final int SEGMENT_KEY_BYTES = 32;
    private static final String KEY_DERIVATION = "HmacSHA256";
    /**
     * One instance is shared by all volumes; SecureRandom is thread-safe.
     */
    private static final SecureRandom random = new SecureRandom();

    private final EncryptionService encryptionService;
    private final ByteString volumeUuid;

    public EncryptionKeySource(EncryptionService encryptionService, ByteString volumeUuid) {
        this.encryptionService = encryptionService;
        this.volumeUuid = volumeUuid;
    }

    /** A new random per-segment value, stored with the segment. */
    public ByteString createSegmentKey() {
        // The 32 random bytes match the length of an HMAC-SHA256 output.
        byte[] key = new byte[SEGMENT_KEY_BYTES];
        random.nextBytes(key);
        return ByteString.copyFrom(key);
    }

    /**
     * The key the segment's data is encrypted with. Failing to reach the keystore is thrown as
     * PBRPCException.
     */
    @SneakyThrows
    public ByteString deriveSegmentKey(FILEDATAMODEL.FileEncryptionContext context, ByteString segmentKey) {
        // A new Mac is created on every call because Mac instances are not thread-safe.
        Mac mac = Mac.getInstance(KEY_DERIVATION);
        // The volume key is the HMAC key and the stored segment value is the message, so the same
        // value under the same volume key always yields the same key.
        mac.init(new SecretKeySpec(encryptionService.getVolumeKey(volumeUuid).toByteArray(), KEY_DERIVATION));
        return ByteString.copyFrom(mac.doFinal(segmentKey.toByteArray()));
    }
}
