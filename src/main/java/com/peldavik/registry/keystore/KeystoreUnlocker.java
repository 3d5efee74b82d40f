/*
 * Tries to unlock the local master key store with a key fetched from the other keystore replicas.
 * run sends an asynchronous getMasterKey call with this object acting as both the response
 * listener and the error merger. mergeErrors combines the replicas' failures into one error type,
 * and handleResponse then unlocks the store on success. On failure, handleResponse either stops or
 * asks the KeyStoreManager to schedule another attempt, depending on that merged error type.
 */
package com.peldavik.registry.keystore;

import com.peldavik.proto.KEYSTORE;
import com.peldavik.proto.RPC;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.KEYSTORE.GetMasterKeyRequest;
import com.peldavik.proto.KEYSTORE.GetMasterKeyResponse;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.RpcErrorHandler;

import java.util.Collection;

/**
 * Our local keystore cannot unlock itself from the data on the local disk. Therefore, take a
 * shot at unlocking the key store with the help of the other key store replicas.
 */
public class KeystoreUnlocker implements ResponseCallback, RpcErrorHandler, Runnable {

    private final KeyStoreManager keystore;
    private final MasterKeyStore masterKeyStore;

    public KeystoreUnlocker(KeyStoreManager keystore, MasterKeyStore masterKeyStore) {
        this.keystore = keystore;
        this.masterKeyStore = masterKeyStore;
    }

    @Override
    public void run() {
        try {
            // Passing this as the error handler makes mergeErrors combine the replicas' errors.
            // Without a client, a later retry is scheduled instead of making the call.
            KEYSTOREServiceClient client = keystore.createServiceClient(this);
            if (client == null) {
                retryUnlock();
                return;
            }
            RpcControl rpc
                    = RpcControl.create(KEYSTORE.GetMasterKeyResponse.getDefaultInstance());
            // The call is asynchronous: run returns at once and handleResponse receives the
            // outcome.
            rpc.setListener(this);
            client.getMasterKey(KEYSTORE.GetMasterKeyRequest.getDefaultInstance(), rpc);
        } catch (ErrorResponseException ex) {
            // A registry that is not ready is logged at debug level and other errors at info
            // level; both schedule a retry.
            if(ex.getErrorType() == RPC.ErrorType.UNKNOWN_RPC_TARGET) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Registry not ready. Cannot unlock key store. Retrying. (%s)",
                        ex.getMessage());
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Key store unlock received an error while trying to get the master key. Retrying.  "
                                + "(%s)", ex.getMessage());
            }
            retryUnlock();
        } catch (Throwable ex) {
            Logging.logError(Logging.LEVEL_WARN, this,
                    "Key store unlock failed with an unexpected error. Giving up until next "
                            + "unlock notification.", ex);
        }
    }

    private void retryUnlock() {
        keystore.scheduleUnlockRetry();
    }

    @Override
    public RPC.RPCHeader mergeErrors(Collection responses,
            Collection messages, Collection headers) {
        int keystoreLocked = 0;
        int keystoreUninitialized = 0;
        for (RPC.RPCHeader h : (Collection<RPC.RPCHeader>) headers) {
            keystoreLocked += (h.getErrorResponse().getErrorType() == RPC.ErrorType.KEYSTORE_LOCKED) ? 1 : 0;
            keystoreUninitialized += (h.getErrorResponse().getErrorType() == RPC.ErrorType.ENTITY_NOT_FOUND) ? 1 : 0;
        }
        // KEYSTORE_LOCKED is reported only when every replica is locked. With three replicas:
        // three locked gives KEYSTORE_LOCKED; two ENTITY_NOT_FOUND and one other error give
        // ENTITY_NOT_FOUND; one locked and one ENTITY_NOT_FOUND give RETRY.
        boolean locked = keystoreLocked == headers.size();
        // Iterables.getLast throws on an empty collection, so headers must not be empty. The
        // result copies the last header and replaces only its error response.
        RPC.RPCHeader last = (RPC.RPCHeader) Iterables.getLast(headers);
        if (locked) {
            RPC.RPCHeader.ErrorResponse errorResp = RPC.RPCHeader.ErrorResponse.newBuilder().setErrorType(
                            RPC.ErrorType.KEYSTORE_LOCKED)
                    .setErrorMessage(
                            "All key stores locked")
                    .build();
            return last.toBuilder().setErrorResponse(errorResp).build();
        } else if (keystoreUninitialized > 0 && keystoreLocked == 0) {
            RPC.RPCHeader.ErrorResponse errorResp = RPC.RPCHeader.ErrorResponse.newBuilder().setErrorType(
                            RPC.ErrorType.ENTITY_NOT_FOUND)
                    .setErrorMessage(
                            "Key store does not seem to be created yet")
                    .build();
            return last.toBuilder().setErrorResponse(errorResp).build();
        } else {
            // Lists every replica's error type and message in one text; null messages appear as
            // "?".
            StringBuilder sb = new StringBuilder();
            sb.append("All keystores responded with errors: types=");
            for (RPC.RPCHeader h : (Collection<RPC.RPCHeader>) headers) {
                sb.append(h.getErrorResponse().getErrorType().name()).append(", ");
            }
            if (headers.size() > 0) {
                // Removes the comma of the last ", " separator.
                sb.delete(sb.length() - 2, sb.length() - 1);
            }
            sb.append(" messages=").append(Joiner.on(", ").useForNull("?").join(messages));
            RPC.RPCHeader.ErrorResponse errorResp = RPC.RPCHeader.ErrorResponse.newBuilder().setErrorType(
                            RPC.ErrorType.RETRY).setErrorMessage(
                    sb.toString())
                    .build();
            return last.toBuilder().setErrorResponse(errorResp).build();
        }
    }

    @Override
    public void handleResponse(RpcControl pbrpcResult) {
        try {
            KEYSTORE.GetMasterKeyResponse resp
                    = (KEYSTORE.GetMasterKeyResponse) pbrpcResult.getResponse();
            // A missing or empty key throws IllegalArgumentException, which is not caught here and
            // leaves handleResponse.
            Preconditions.checkArgument(resp.hasMasterKey());
            Preconditions.checkArgument(!resp.getMasterKey().isEmpty());

            // Logs only when unlock returns true.
            if(masterKeyStore.unlock(resp.getMasterKey().toByteArray())) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Key store unlocked with key from registry replicas. Unlock successfully "
                                + "finished");
            }
            // The store must be unlocked afterwards whatever unlock returned; this is checked only
            // with assertions enabled.
            assert(masterKeyStore.isUnlocked());
        } catch (PBRPCException ex) {
            // The merged types from mergeErrors decide the outcome: KEYSTORE_LOCKED and
            // ENTITY_NOT_FOUND stop the attempts, while RETRY and any other type schedule another
            // one.
            switch (ex.getErrorType()) {
                case KEYSTORE_LOCKED:
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "All key stores locked. Assuming cluster is locked. Stopping unlock (%s).", ex);
                    break;
                case ENTITY_NOT_FOUND: // do not retry when keystore is uninitialized
                    break;
                default:
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "Key manager unlock received RPC errors from peers, retrying later: %s", ex);
                    retryUnlock();
            }
        }
    }
}
