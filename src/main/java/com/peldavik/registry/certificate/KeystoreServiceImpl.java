/*
 * Serves the keystore RPCs by checking each caller, validating the request, handing the work to
 * KeyStoreManager and answering through the RpcContext. Callers are checked in one of two ways.
 * Administrative calls authorize a principal through AccessControl and check a keystore
 * permission. Service-only calls (decrypted volume keys, master key, unlock notification) go
 * through ServiceAccessControl, which is narrowed to one service type when the requireCertificates
 * flag is on. Several methods call ensurePrimary on the ReplicaStatus handle before touching the
 * manager. The lastUnlockFailureMs field is shared across calls and throttles master-slot unlock
 * attempts.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.KEYSTORE;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.authorization.ClientIdentity.ServiceType;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.authorization.Permission;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.KEYSTORE.CreateMasterKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE.CreateMasterKeystoreSlotResponse;
import com.peldavik.proto.KEYSTORE.CreateNewUserKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE.CreateNewUserKeystoreSlotResponse;
import com.peldavik.proto.KEYSTORE.EncryptedKey;
import com.peldavik.proto.KEYSTORE.GetAddKeySlotDataRequest;
import com.peldavik.proto.KEYSTORE.GetAddKeySlotDataResponse;
import com.peldavik.proto.KEYSTORE.GetDefaultKeyStoreSlotParamsRequest;
import com.peldavik.proto.KEYSTORE.GetDefaultKeyStoreSlotParamsResponse;
import com.peldavik.proto.KEYSTORE.GetEncryptStatusRequest;
import com.peldavik.proto.KEYSTORE.GetEncryptStatusResponse;
import com.peldavik.proto.KEYSTORE.GetEncryptedVolumeKeysRequest;
import com.peldavik.proto.KEYSTORE.GetEncryptedVolumeKeysResponse;
import com.peldavik.proto.KEYSTORE.GetKeyStoreSlotUuidsForVolumeRequest;
import com.peldavik.proto.KEYSTORE.GetKeyStoreSlotUuidsForVolumeResponse;
import com.peldavik.proto.KEYSTORE.GetKeyStoreSlotWithoutHashRequest;
import com.peldavik.proto.KEYSTORE.GetKeyStoreSlotWithoutHashResponse;
import com.peldavik.proto.KEYSTORE.GetMasterKeyRequest;
import com.peldavik.proto.KEYSTORE.GetMasterKeyResponse;
import com.peldavik.proto.KEYSTORE.GetMasterKeystoreSlotsRequest;
import com.peldavik.proto.KEYSTORE.GetMasterKeystoreSlotsResponse;
import com.peldavik.proto.KEYSTORE.GetOrCreateDecryptedVolumeKeysRequest;
import com.peldavik.proto.KEYSTORE.GetOrCreateDecryptedVolumeKeysResponse;
import com.peldavik.proto.KEYSTORE.KeyIdentifier;
import com.peldavik.proto.KEYSTORE.KeyStoreSlot;
import com.peldavik.proto.KEYSTORE.KeystoreSlotOwner;
import com.peldavik.proto.KEYSTORE.MasterKeystoreSlotDescriptor;
import com.peldavik.proto.KEYSTORE.NotifyKeystoreUnlockedRequest;
import com.peldavik.proto.KEYSTORE.NotifyKeystoreUnlockedResponse;
import com.peldavik.proto.KEYSTORE.RemoveKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE.RemoveKeystoreSlotResponse;
import com.peldavik.proto.KEYSTORE.RemoveMasterKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE.RemoveMasterKeystoreSlotResponse;
import com.peldavik.proto.KEYSTORE.SetEncryptedVolumeKeyRequest;
import com.peldavik.proto.KEYSTORE.SetEncryptedVolumeKeyResponse;
import com.peldavik.proto.KEYSTORE.UnlockMasterKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE.UnlockMasterKeystoreSlotResponse;
import com.peldavik.proto.KEYSTORE.UserVolumeKey;
import com.peldavik.proto.KEYSTORE.VolumeKeyStore;
import com.peldavik.proto.KEYSTOREServiceSkeleton;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.keystore.KeyStoreManager;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;
import com.peldavik.util.UnitFormatter;

import lombok.SneakyThrows;

import java.util.Collection;
import java.util.Map;

/**
 * Each override handles one RPC and ends in exactly one outcome. That outcome is a single
 * sendResponse, a thrown ErrorResponseException, or, in getMasterKey only, a sendErrorResponse.
 */
public class KeystoreServiceImpl extends KEYSTOREServiceSkeleton {

    /**
     * Defaults to false and is read on every call. When true, the service-only RPCs accept only
     * one ServiceType: METADATA for decrypted volume keys, REGISTRY for the master key and unlock
     * notifications. When false, any service identity accepted by allowOnlyServices passes.
     */
    private static final BooleanConstant REQUIRE_CERTIFICATES = new BooleanConstant(
            "keystore.requireCertificates", false);

    private final KeyStoreManager keystoreManager;
    /**
     * Used only for ensurePrimary calls, made before slot-UUID lookup, unlock, master-slot
     * creation, default-params retrieval and master-slot listing.
     */
    private final ReplicaStatus databaseHandle;
    private final AccessControl authorizationProvider;
    /**
     * Length of the window after a failed unlock during which further unlock attempts are rejected
     * with ACCESS_DENIED.
     */
    private final static int UNLOCK_RETRY_DELAY_MS = 5000;

    /**
     * These four fragments are joined by getEncryptStatus, each followed by a period.
     */
    private static final String ENCRYPTION_ENABLED_TEXT = "Encryption enabled";
    private static final String ENCRYPTION_DISABLED_TEXT = "Encryption disabled";
    private static final String KEYSTORE_LOCKED_TEXT = "Keystore is locked";
    private static final String KEYSTORE_UNLOCKED_TEXT = "Keystore is unlocked";

    // Time of the last failed unlock attempt, used to throttle retries
    public volatile long lastUnlockFailureMs = 0;

    /**
     * Only stores the collaborators; no validation or I/O happens here.
     */
    public KeystoreServiceImpl(ReplicaStatus databaseHandle,
            KeyStoreManager keystoreManager,
            AccessControl authorizationProvider) {
        this.keystoreManager = keystoreManager;
        this.databaseHandle = databaseHandle;
        this.authorizationProvider = authorizationProvider;
    }

    /**
     * Creates a USER-owned slot from a client-supplied password hash and salt, stored as given,
     * stamped with the default slot params. It returns the UUID that the manager assigns.
     */
    @Override
    public void createNewUserKeystoreSlot(KEYSTORE.CreateNewUserKeystoreSlotRequest req, RpcContext ctx) {
        AuthorizedPrincipal authPrincipal = authorizationProvider.authorize(ctx);
        authPrincipal.checkPermission(Permission.KEYSTORE_MANAGE);
        // No UUID is set on the slot here; the identifier comes back from addUserKeystoreSlot and
        // is the only value in the response.
        KEYSTORE.KeyStoreSlot newKeyStoreSlot = KEYSTORE.KeyStoreSlot.newBuilder()
                .setOwner(KEYSTORE.KeystoreSlotOwner.USER)
                .setParams(KeyStoreManager.defaultKeystoreSlotParams())
                .setPasswordHash(req.getNewKeystoreSlotPasswordHash())
                .setPasswordSalt(req.getNewKeystoreSlotPasswordSalt())
                .build();

        // The principal is passed along so the manager can record who added the slot.
        String updatedSlotUuid = keystoreManager.addUserKeystoreSlot(newKeyStoreSlot, authPrincipal);
        KEYSTORE.CreateNewUserKeystoreSlotResponse response = KEYSTORE.CreateNewUserKeystoreSlotResponse.newBuilder()
                .setKeystoreSlotUuid(updatedSlotUuid)
                .build();
        ctx.sendResponse(response, null);
    }

    /**
     * Returns the decrypted volume keys for the requested key identifiers, creating them where needed.
     */
    @Override
    public void getOrCreateDecryptedVolumeKeys(KEYSTORE.GetOrCreateDecryptedVolumeKeysRequest request,
                                        RpcContext ctx) {
        // No principal permission is checked here; access rests entirely on the caller being a
        // service, and with the flag on it must be a METADATA service.
        if (REQUIRE_CERTIFICATES.get()) {
            ServiceAccessControl.allowServiceTypes(ctx.getClientIdentity(), ClientIdentity.ServiceType.METADATA);
        } else {
            ServiceAccessControl.allowOnlyServices(ctx);
        }
        ClientIdentity clientIdentity = ctx.getClientIdentity();
        KEYSTORE.GetOrCreateDecryptedVolumeKeysResponse.Builder response = KEYSTORE.GetOrCreateDecryptedVolumeKeysResponse
                .newBuilder();
        // The manager decides which of the requested keys must be created. The client identity is
        // forwarded alongside the key list.
        response.addAllVolumeKey(keystoreManager.getOrCreateDecryptedVolumeKeys(request.getRequestedKeyList(),
                clientIdentity));
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "getOrCreateDecryptedVolumeKeys for volume %s",
                request.getRequestedKeyList().toString());
        ctx.sendResponse(response.build(), null);
    }

    @Override
    @SneakyThrows
    public void getEncryptedVolumeKeys(KEYSTORE.GetEncryptedVolumeKeysRequest request, RpcContext ctx) {
        authorizationProvider.authorize(ctx).checkPermission(Permission.KEYSTORE_GET);
        String keystoreSlotUuid = request.getKeystoreSlotUuid();
        // The slot is validated in a fixed order: it must exist (else ENTITY_NOT_FOUND), then be
        // USER-owned, then have a stored hash equal to the one in the request.
        KEYSTORE.KeyStoreSlot keyStoreSlot = keystoreManager.getKeystoreSlot(keystoreSlotUuid);
        if (keyStoreSlot == null) {
            throw new ErrorResponseException(
                    RPC.ErrorType.ENTITY_NOT_FOUND, "Key store slot " + keystoreSlotUuid + " does not exist");
        }

        ErrorResponses.checkArgument(keyStoreSlot.getOwner() == KEYSTORE.KeystoreSlotOwner.USER,
                "Encrypted volume keys can only be retrieved for USER owned key store slots.");

        // The comparison is exact equality on the stored hash, so the client must send the hash
        // computed with the slot's own salt and params.
        if (!keyStoreSlot.getPasswordHash().equals(request.getSlotPasswordHash())) {
            throw new ErrorResponseException(
                    RPC.ErrorType.INVALID_ARGUMENTS, "Password hash check for existing key store slot failed.");
        }

        KEYSTORE.GetEncryptedVolumeKeysResponse.Builder response = KEYSTORE.GetEncryptedVolumeKeysResponse
                .newBuilder();

        // Requested keys that fail the version range or have no stored entry are skipped silently,
        // so the response can list fewer keys than were asked for.
        for (KEYSTORE.KeyIdentifier keyId : request.getRequestedKeyList()) {
            String volumeUuid = keyId.getVolumeUuid();
            int keyVersion = keyId.getKeyVersion();
            KEYSTORE.VolumeKeyStore volumeKeyStore = keystoreManager.getVolumeKeyStore(volumeUuid);

            // keyVersion is 1-based. Only try to retrieve valid version
            if (keyVersion > 0 && keyVersion <= volumeKeyStore.getKeyVersion()) {
                KEYSTORE.EncryptedKey encryptedKey = keystoreManager.getEncryptedVolumeKey(volumeUuid,
                        keystoreSlotUuid, keyVersion);
                if (encryptedKey != null) {
                    // A stored entry missing its key, IV or salt fails the whole request rather
                    // than being skipped.
                    ErrorResponses.checkArgument(encryptedKey.hasEncryptedKey() && encryptedKey.hasInitializationVector()
                                    && encryptedKey.hasKeyDerivationSalt(),
                            "Stored encrypted volume key requires key, salt, and iv to be persisted.");
                    // The volumeKey field carries the still-encrypted bytes together with the IV
                    // and salt needed to decrypt them.
                    KEYSTORE.UserVolumeKey userVolumeKey = KEYSTORE.UserVolumeKey.newBuilder()
                            .setVolumeUuid(volumeUuid)
                            .setKeyVersion(keyVersion)
                            .setVolumeKey(encryptedKey.getEncryptedKey())
                            .setInitializationVector(encryptedKey.getInitializationVector())
                            .setKeyDerivationSalt(encryptedKey.getKeyDerivationSalt())
                            .build();
                    response.addVolumeKey(userVolumeKey);
                }
            }
        }

        ctx.sendResponse(response.build(), null);
    }

    /**
     * Lists the slot UUIDs holding a volume's key, optionally for one specific key version.
     */
    @Override
    public void getKeyStoreSlotUuidsForVolume(KEYSTORE.GetKeyStoreSlotUuidsForVolumeRequest request,
            RpcContext ctx)
            throws ErrorResponseException {
        AuthorizedPrincipal authPrincipal = authorizationProvider.authorize(ctx);
        authPrincipal.checkPermission(Permission.KEYSTORE_GET);
        ErrorResponses.checkArgument(
                request.hasVolumeUuid(), "VolumeUuid is required.");

        databaseHandle.ensurePrimary();
        KEYSTORE.VolumeKeyStore volKeyStore = keystoreManager.getVolumeKeyStore(request.getVolumeUuid());
        if (volKeyStore == null) {
            throw new ErrorResponseException(
                    RPC.ErrorType.ENTITY_NOT_FOUND, "VolumeKeystore for volume "
                    + request.getVolumeUuid() + " does not exist");
        }

        long volumeKeyVersion = volKeyStore.getKeyVersion();
        // 0 stands for "no version given" and is forwarded to the manager as is when the request
        // has no keyVersion.
        long requestedKeyVersion = 0L;

        if (request.hasKeyVersion()) {
            requestedKeyVersion = request.getKeyVersion();
            // An explicit version must be positive. Example: with current version 2, a request for
            // 2 passes, 3 fails the check below, and 0 fails here.
            ErrorResponses.checkArgument(requestedKeyVersion > 0L,
                    "Invalid key id. Has to be > 0");
        }

        // Also covers the default of 0, which always passes because stored versions are not
        // negative in this flow.
        ErrorResponses.checkArgument(volumeKeyVersion >= requestedKeyVersion,
                "Requested key version " + requestedKeyVersion + " does not exist.");

        Collection<String> uuids = keystoreManager.getKeystoreSlotUuids(request.getVolumeUuid(), requestedKeyVersion);

        KEYSTORE.GetKeyStoreSlotUuidsForVolumeResponse response = 
                KEYSTORE.GetKeyStoreSlotUuidsForVolumeResponse.newBuilder()
                .addAllKeystoreSlotUuid(uuids)
                .build();
        ctx.sendResponse(response, null);
    }

    @Override
    public void removeKeystoreSlot(KEYSTORE.RemoveKeystoreSlotRequest req, RpcContext ctx)
            throws ErrorResponseException {
        // Only the presence of the UUID is checked here; any owner or existence rules are left to
        // the manager.
        authorizationProvider.authorize(ctx).checkPermission(
                Permission.KEYSTORE_MANAGE);
        ErrorResponses.checkArgument(
                req.hasKeystoreSlotUuid(), "keystoreSlotUuid is required.");
        keystoreManager.removeKeystoreSlot(req.getKeystoreSlotUuid());

        ctx.sendResponse(KEYSTORE.RemoveKeystoreSlotResponse.getDefaultInstance(), null);
    }

    @Override
    public void removeMasterKeystoreSlot(KEYSTORE.RemoveMasterKeystoreSlotRequest req, RpcContext ctx) {
        // The principal is passed to the manager together with the UUID of the master slot to
        // remove.
        AuthorizedPrincipal authPrincipal = authorizationProvider.authorize(ctx);
        authPrincipal.checkPermission(Permission.KEYSTORE_MANAGE);
        ErrorResponses.checkArgument(
                req.hasKeystoreSlotUuid(), "keystoreSlotUuid is required.");
        keystoreManager.removeMasterKeystoreSlot(req.getKeystoreSlotUuid(), authPrincipal);
        ctx.sendResponse(KEYSTORE.RemoveMasterKeystoreSlotResponse.getDefaultInstance(), null);
    }

    @Override
    public void setEncryptedVolumeKey(KEYSTORE.SetEncryptedVolumeKeyRequest request, RpcContext ctx) {
        authorizationProvider.authorize(ctx).checkPermission(
                Permission.KEYSTORE_MANAGE);

        KEYSTORE.EncryptedKey encryptedVolumeKey = request.getNewEncryptedVolumeKey();
        // All three parts are required: the encrypted key, the IV and the key-derivation salt.
        ErrorResponses.checkArgument(
                encryptedVolumeKey.hasEncryptedKey() && encryptedVolumeKey.hasInitializationVector()
                        && encryptedVolumeKey.hasKeyDerivationSalt(),
                "EncryptedVolumeKey requires to have key and iv set.");

        // Protobuf getters return defaults for unset fields, so the has-checks turn an absent
        // existing slot or hash into null for the manager instead of an empty value.
        keystoreManager.setEncryptedVolumeKey(request.getVolumeUuid(), request.getKeyVersion(),
                request.getNewKeystoreSlotUuid(),
                request.getNewKeystoreSlotPasswordHash(),
                request.hasExistingKeystoreSlotUuid() ? request.getExistingKeystoreSlotUuid() : null,
                request.hasExistingKeystoreSlotPasswordHash() ? request.getExistingKeystoreSlotPasswordHash() : null,
                request.getNewEncryptedVolumeKey());
        ctx.sendResponse(KEYSTORE.SetEncryptedVolumeKeyResponse.getDefaultInstance(), null);
    }

    /**
     * Unlocks the master keystore slot with the given password if the keystore is locked.
     * Failed unlock attempts block further attempts for a short delay.
     */
    @Override
    public void unlockMasterKeystoreSlot(KEYSTORE.UnlockMasterKeystoreSlotRequest unlockKeystoreReq,
            RpcContext ctx)
            throws ErrorResponseException {
        AuthorizedPrincipal authPrincipal = authorizationProvider.authorize(ctx);
        authPrincipal.checkPermission(Permission.KEYSTORE_UNLOCK_MASTER);

        // The already-unlocked path comes before the password and throttle checks. An unlock
        // request against an unlocked keystore therefore succeeds without a password and just
        // calls propagateUnlock again.
        databaseHandle.ensurePrimary();
        if (keystoreManager.isUnlocked()) {
            keystoreManager.propagateUnlock();
            ctx.sendResponse(KEYSTORE.UnlockMasterKeystoreSlotResponse.getDefaultInstance(), null);
            return;
        }
        // A password is required only when the keystore is actually locked.
        ErrorResponses.checkArgument(unlockKeystoreReq.hasMasterKeystoreSlotPassword(), "No Password defined");
        long currentTimeMs = Clock.currentTimeMillis();
        // Example: a failure recorded at 10000 ms and a retry at 14000 ms gives 4000 ≤ 5000, so
        // the call is rejected with 1000 ms remaining. At exactly 15000 ms it is still rejected
        // because the check is inclusive; at 15001 ms it proceeds.
        if ((lastUnlockFailureMs > 0)
                && (currentTimeMs - lastUnlockFailureMs) <= UNLOCK_RETRY_DELAY_MS) {
            throw new ErrorResponseException(
                    RPC.ErrorType.ACCESS_DENIED, "Password unlock retry not possible. Retry again in "
                            + UnitFormatter.formatShortDuration(lastUnlockFailureMs + UNLOCK_RETRY_DELAY_MS
                                    - currentTimeMs));
        }
        // Only ErrorResponseException counts as a failed attempt; other exceptions propagate
        // without starting the retry window.
        try {
            String password = unlockKeystoreReq.getMasterKeystoreSlotPassword();
            keystoreManager.unlockMasterKeystoreSlot(password, authPrincipal);
        } catch (ErrorResponseException e) {
            // Records the time taken before the attempt, so the window is measured from the
            // request's start rather than from when the failure surfaced.
            lastUnlockFailureMs = currentTimeMs;
            throw e;
        }

        ctx.sendResponse(KEYSTORE.UnlockMasterKeystoreSlotResponse.getDefaultInstance(), null);
    }

    /**
     * Falls back to the literal name UNNAMED when the request carries no slot name.
     */
    private static String getSlotNameOrDefault(KEYSTORE.CreateMasterKeystoreSlotRequest request) {
        return request.hasMasterKeystoreSlotName()
                ? request.getMasterKeystoreSlotName()
                : "UNNAMED";
    }

    /**
     * Handles three cases. An existing unlocked keystore gets an additional slot. An existing
     * locked one fails with KEYSTORE_LOCKED. When no keystore exists yet, a new master keystore is
     * created with this password as its first slot.
     */
    @Override
    public void createMasterKeystoreSlot(KEYSTORE.CreateMasterKeystoreSlotRequest req, RpcContext ctx) throws ErrorResponseException {
        AuthorizedPrincipal authPrincipal = authorizationProvider.authorize(ctx);
        authPrincipal.checkPermission(Permission.KEYSTORE_MANAGE);
        // The password is checked before ensurePrimary and before any keystore state is read, so a
        // missing password fails the same way in every case.
        ErrorResponses.checkArgument(req.hasMasterKeystoreSlotPassword(), "No Password defined");
        databaseHandle.ensurePrimary();
        if (keystoreManager.isUnlocked() && keystoreManager.masterKeystoreExists()) {
            keystoreManager.addMasterKeystoreSlot(req.getMasterKeystoreSlotPassword(), getSlotNameOrDefault(req),
                    authPrincipal);
            ctx.sendResponse(KEYSTORE.CreateMasterKeystoreSlotResponse.getDefaultInstance(), null);
        } else {
            // Create a new key store if none exists yet
            if (keystoreManager.masterKeystoreExists()) {
                throw new ErrorResponseException(RPC.ErrorType.KEYSTORE_LOCKED,
                        "Key store must be unlocked to add another slot.");
            } else {
                keystoreManager.createMasterKeystore(req.getMasterKeystoreSlotPassword(), getSlotNameOrDefault(req),
                        authPrincipal);
                ctx.sendResponse(KEYSTORE.CreateMasterKeystoreSlotResponse.getDefaultInstance(), null);
            }
        }
    }

    @Override
    public void getDefaultKeyStoreSlotParams(KEYSTORE.GetDefaultKeyStoreSlotParamsRequest req, RpcContext ctx) {
        authorizationProvider.authorize(ctx).checkPermission(Permission.KEYSTORE_GET);
        databaseHandle.ensurePrimary();
        KEYSTORE.GetDefaultKeyStoreSlotParamsResponse response = KEYSTORE.GetDefaultKeyStoreSlotParamsResponse
                .newBuilder().setDefaultKeystoreSlotParams(KeyStoreManager.defaultKeystoreSlotParams()).build();
        ctx.sendResponse(response, null);
    }

    @Override
    public void getKeyStoreSlotWithoutHash(KEYSTORE.GetKeyStoreSlotWithoutHashRequest req, RpcContext ctx)
            throws ErrorResponseException {
        authorizationProvider.authorize(ctx).checkPermission(Permission.KEYSTORE_GET);
        String keystoreSlotUuid = req.getKeystoreSlotUuid();
        KEYSTORE.KeyStoreSlot keystoreSlot = keystoreManager.getKeystoreSlot(keystoreSlotUuid);
        if (keystoreSlot == null) {
            throw new ErrorResponseException(
                    RPC.ErrorType.ENTITY_NOT_FOUND, "Key store slot " + keystoreSlotUuid + " does not exist");
        }

        ErrorResponses.checkArgument(keystoreSlot.getOwner() == KEYSTORE.KeystoreSlotOwner.USER,
                "Only USER owned key store slots can be retrieved.");

        KEYSTORE.GetKeyStoreSlotWithoutHashResponse response = KEYSTORE.GetKeyStoreSlotWithoutHashResponse.newBuilder()
                .setKeystoreSlot(keystoreSlot.toBuilder().clearPasswordHash())
                .build();
        ctx.sendResponse(response, null);
    }

    @Override
    public void getAddKeySlotData(KEYSTORE.GetAddKeySlotDataRequest request, RpcContext ctx) throws ErrorResponseException {
        authorizationProvider.authorize(ctx).checkPermission(Permission.KEYSTORE_MANAGE);
        String newKeystoreSlotUuid = request.getNewKeystoreSlotUuid();
        String existingKeystoreSlotUuid = request.getExistingKeystoreSlotUuid();
        String volumeUuid = request.getVolumeUuid();

        // The new slot is looked up before the existing one, so when both are missing the error
        // names the new slot.
        KEYSTORE.KeyStoreSlot newKeystoreSlot = keystoreManager.getKeystoreSlot(newKeystoreSlotUuid);
        if (newKeystoreSlot == null) {
            throw new ErrorResponseException(
                    RPC.ErrorType.ENTITY_NOT_FOUND, "Key store slot " + newKeystoreSlotUuid + " does not exist");
        }
        KEYSTORE.KeyStoreSlot existingKeystoreSlot = keystoreManager.getKeystoreSlot(existingKeystoreSlotUuid);
        if (existingKeystoreSlot == null) {
            throw new ErrorResponseException(
                    RPC.ErrorType.ENTITY_NOT_FOUND, "Key store slot " + existingKeystoreSlotUuid + " does not exist");
        }

        // Both slots must be USER-owned; a master slot on either side fails the request.
        ErrorResponses.checkArgument(newKeystoreSlot.getOwner() == KEYSTORE.KeystoreSlotOwner.USER
                        && existingKeystoreSlot.getOwner() == KEYSTORE.KeystoreSlotOwner.USER,
                "Only USER owned key store slots can be retrieved.");

        KEYSTORE.VolumeKeyStore volKeystore = keystoreManager.getVolumeKeyStore(volumeUuid);
        if (volKeystore == null) {
            throw new ErrorResponseException(
                    RPC.ErrorType.ENTITY_NOT_FOUND, "Volume key store for Volume " + volumeUuid + " does not exist");
        }
        KEYSTORE.GetAddKeySlotDataResponse.Builder response = KEYSTORE.GetAddKeySlotDataResponse.newBuilder();

        // The protobuf setters accept builders and build them into the response message; the hash
        // is cleared in the copies only.
        response.setExistingKeystoreSlotData(existingKeystoreSlot.toBuilder().clearPasswordHash()).build();
        response.setNewKeystoreSlotData(newKeystoreSlot.toBuilder().clearPasswordHash()).build();
        // This is the volume's current key version, which the client pairs with the existing
        // slot's data when re-encrypting.
        response.setKeyVersion(volKeystore.getKeyVersion());

        ctx.sendResponse(response.build(), null);
    }

    @Override
    public void getMasterKey(KEYSTORE.GetMasterKeyRequest req, RpcContext ctx) {
        // Only services may fetch the master key; with the flag on they must be REGISTRY services.
        if (REQUIRE_CERTIFICATES.get()) {
            ServiceAccessControl.allowServiceTypes(ctx.getClientIdentity(), ClientIdentity.ServiceType.REGISTRY);
        } else {
            ServiceAccessControl.allowOnlyServices(ctx);
        }

        KEYSTORE.GetMasterKeyResponse.Builder responseBuilder = KEYSTORE.GetMasterKeyResponse.newBuilder();

        // Unlike the other methods, failures here go out through sendErrorResponse rather than a
        // thrown exception. A missing keystore yields ENTITY_NOT_FOUND and a locked one yields
        // KEYSTORE_LOCKED.
        if (!keystoreManager.masterKeystoreExists()) {
            ctx.sendErrorResponse(
                    ErrorResponses.getErrorResponse(RPC.ErrorType.ENTITY_NOT_FOUND,
                            "No master key found, key store has likely not been created yet"));
        } else if (keystoreManager.isUnlocked()) {
            // ByteString.copyFrom copies the key bytes, so the response does not share the array
            // returned by the manager.
            responseBuilder.setMasterKey(ByteString.copyFrom(keystoreManager.getMasterKey()));
            ctx.sendResponse(responseBuilder.build(), null);
        } else {
            ctx.sendErrorResponse(
                    ErrorResponses.getErrorResponse(RPC.ErrorType.KEYSTORE_LOCKED,
                            "Key store needs to be unlocked by an administrator"));
        }
    }

    @Override
    public void notifyKeystoreUnlocked(KEYSTORE.NotifyKeystoreUnlockedRequest req, RpcContext ctx) {
        // Uses the same service gate as getMasterKey before the manager handles the notification.
        if (REQUIRE_CERTIFICATES.get()) {
            ServiceAccessControl.allowServiceTypes(ctx.getClientIdentity(), ClientIdentity.ServiceType.REGISTRY);
        } else {
            ServiceAccessControl.allowOnlyServices(ctx);
        }
        keystoreManager.handleUnlockNotification();
        ctx.sendResponse(KEYSTORE.NotifyKeystoreUnlockedResponse.getDefaultInstance(), null);
    }

    @Override
    public void getEncryptStatus(KEYSTORE.GetEncryptStatusRequest req, RpcContext ctx) {
        authorizationProvider.authorize(ctx).checkPermission(Permission.KEYSTORE_GET_STATUS);
        StringBuilder keystoreStatus = new StringBuilder();
        // The lock state is reported only when encryption is enabled.
        if (keystoreManager.isEncryptionEnabled()) {
            keystoreStatus.append(ENCRYPTION_ENABLED_TEXT).append(". ");
            if (keystoreManager.isUnlocked()) {
                keystoreStatus.append(KEYSTORE_UNLOCKED_TEXT).append(". ");
            } else {
                keystoreStatus.append(KEYSTORE_LOCKED_TEXT).append(". ");
            }
        } else {
            // Example outputs: "Encryption enabled. Keystore is locked. " ends with a trailing
            // space, while "Encryption disabled." has none.
            keystoreStatus.append(ENCRYPTION_DISABLED_TEXT).append(".");
        }
        KEYSTORE.GetEncryptStatusResponse response = KEYSTORE.GetEncryptStatusResponse.newBuilder()
                .setStatus(keystoreStatus.toString())
                .build();
        ctx.sendResponse(response, null);
    }

    @Override
    public void getMasterKeystoreSlots(KEYSTORE.GetMasterKeystoreSlotsRequest req, RpcContext ctx) {
        authorizationProvider.authorize(ctx).checkPermission(Permission.KEYSTORE_GET);
        databaseHandle.ensurePrimary();
        // Refreshes the manager's slot map before reading it, so the listing reflects stored state
        // rather than a cached copy.
        keystoreManager.refreshMasterKeystoreSlots();
        KEYSTORE.GetMasterKeystoreSlotsResponse.Builder response = KEYSTORE.GetMasterKeystoreSlotsResponse.newBuilder();
        Map<String, KEYSTORE.KeyStoreSlot> masterKeyStoreSlots = keystoreManager.getMasterKeystoreSlots();
        // The map key is used as the slot UUID. Only the name, creation time and creator are
        // copied, so no hashes, salts or params leave the server. Entries appear in the map's
        // iteration order.
        for (Map.Entry<String, KEYSTORE.KeyStoreSlot> entry : masterKeyStoreSlots.entrySet()) {
            KEYSTORE.KeyStoreSlot slot = entry.getValue();
            response.addSlot(KEYSTORE.MasterKeystoreSlotDescriptor.newBuilder()
                    .setUuid(entry.getKey())
                    .setName(slot.getName())
                    .setCreatedTimestampMs(slot.getCreatedTimestampMs())
                    .setCreatedByUsername(slot.getCreatedByUsername()));
        }
        ctx.sendResponse(response.build(), null);
    }

}
