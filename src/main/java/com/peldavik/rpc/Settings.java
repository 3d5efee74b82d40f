package com.peldavik.rpc;

import com.google.common.collect.MapMaker;
import com.google.common.hash.Hashing;
import com.google.protobuf.ByteString;
import com.peldavik.proto.RPC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * Per-request security settings of the RPC layer: the signature of a request header
 * (SIPHASH_16) and the session token a service hands out for a request.
 */
public class Settings {

    /** Held per header object, as long as the header itself is referenced. */
    private static final Map<RPC.RPCHeader, byte[]> sessionTokens = new MapMaker().weakKeys().makeMap();

    /**
     * SipHash-2-4 of the serialized header, keyed with the first 16 bytes of the secret (zero
     * padded when shorter).
     */
    public static ByteString sign(RPC.RPCHeader header, byte[] secretKey) {
        ByteBuffer key = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        key.put(secretKey, 0, Math.min(16, secretKey.length));
        long k0 = key.getLong(0);
        long k1 = key.getLong(8);
        byte[] hash = Hashing.sipHash24(k0, k1).hashBytes(header.toByteArray()).asBytes();
        return ByteString.copyFrom(hash);
    }

    public static void setSessionToken(RPC.RPCHeader header, byte[] token) {
        sessionTokens.put(header, token);
    }

    /** The token set for this request header, or null. */
    public static byte[] getSessionToken(RPC.RPCHeader header) {
        return sessionTokens.get(header);
    }
}
