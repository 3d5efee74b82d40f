/*
 * Guards the registry's master key and derives volume keys from it. Creating the key store draws a
 * random master key and stores it encrypted in each master slot. Unlocking tries the given
 * password against every slot until one decrypts, puts the key into the in-memory MasterKeyStore
 * and broadcasts the unlock to the replicas, which then run a KeystoreUnlocker to fetch it. Volume
 * keys are never stored: each is recomputed from the master key, volume uuid and version, so
 * replicas holding the same master key get the same keys. User slots only hold copies that users
 * encrypted, checked by password hash.
 */
package com.peldavik.registry.keystore;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.KEYSTORE;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.accounting.SerialNumberLookup;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RpcErrorHandler;
import com.peldavik.rpc.RpcTargets;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * The registry's key store. A random master key is kept encrypted for each master key store slot
 * (AES-GCM under a key derived from the slot's password with PBKDF2); the key store is unlocked by
 * the password of one slot, or by the master key another registry replica hands over. The key of a
 * volume (per key version) is derived from the master key; user key store slots hold copies of
 * volume keys that their users encrypted themselves.
 */
public class KeyStoreManager implements DatabaseListener {

    /**
     * How long a replica waits before trying again to fetch the master key, declared here as 10
     * seconds under the given name.
     */
    private static final TimeConstant UNLOCK_RETRY_INTERVAL =
            new TimeConstant("keystore.unlockRetryInterval", 10, TimeUnit.SECONDS);

    /**
     * Length of the master key and of every PBKDF2-derived key, so AES-GCM always runs with
     * 256-bit keys.
     */
    private static final int KEY_BYTES = 32;
    /**
     * Each master slot draws its own salt and keeps it in its EncryptedKey, so the password key
     * can be derived again on unlock.
     */
    private static final int SALT_BYTES = 16;
    /**
     * A new 12-byte IV is drawn for every encryption and stored beside the ciphertext.
     */
    private static final int IV_BYTES = 12;
    /**
     * Full 128-bit GCM tag; a wrong password shows up as a failed tag check in decrypt.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * Every password try costs this many PBKDF2 rounds, once per slot tried in
     * unlockMasterKeystoreSlot.
     */
    private static final int PBKDF2_ITERATIONS = 100000;

    private final SerialNumberLookup database;
    private final MasterKeyStore masterKeyStore;
    private final ChannelFactory channelFactory;
    private final NamedThreadPool executor;
    /**
     * One generator feeds randomBytes for master keys, salts and IVs.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Read-only view of the master slots that refreshMasterKeystoreSlots replaces as a whole, so
     * getMasterKeystoreSlots reads it without locking; it stays empty until the first refresh.
     */
    private volatile Map<String, KEYSTORE.KeyStoreSlot> masterSlots = Collections.emptyMap();

    public KeyStoreManager(SerialNumberLookup database, MasterKeyStore masterKeyStore, ChannelFactory channelFactory,
                           NamedThreadPool executor) {
        this.database = database;
        this.masterKeyStore = masterKeyStore;
        this.channelFactory = channelFactory;
        this.executor = executor;
    }

    public static KEYSTORE.KeystoreSlotParams defaultKeystoreSlotParams() {
        return KEYSTORE.KeystoreSlotParams.getDefaultInstance();
    }

    // ---- master key store

    public boolean masterKeystoreExists() {
        // True once the database holds an encrypted master key, whether or not the key store is
        // unlocked.
        return database.hasMasterKey();
    }

    public boolean isEncryptionEnabled() {
        // Encryption counts as enabled as soon as a key store exists, even while it is still
        // locked.
        return masterKeystoreExists();
    }

    public boolean isUnlocked() {
        return masterKeyStore.isUnlocked();
    }

    public byte[] getMasterKey() {
        // Null while locked; MasterKeyStore hands out a copy, so callers may change the returned
        // array.
        return masterKeyStore.getMasterKey();
    }

    /** Creates the master key and its first slot; the key store is then unlocked. */
    public synchronized void createMasterKeystore(String password, String name, AuthorizedPrincipal principal)
            throws ErrorResponseException {
        // The check and the later write both run under this object's lock, so two concurrent
        // creations cannot both pass it.
        if (masterKeystoreExists()) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "Key store exists already");
        }
        byte[] masterKey = randomBytes(KEY_BYTES);
        storeMasterSlot(masterKey, password, name, principal);
        // The creator already holds the fresh key, so it goes straight into memory without a
        // password round trip.
        masterKeyStore.unlock(masterKey);
        Logging.logMessage(Logging.LEVEL_INFO, this, "Key store created by %s", principal.getUserNameBytes().toStringUtf8());
    }

    /** Adds a master slot for another password; the key store must be unlocked. */
    public synchronized void addMasterKeystoreSlot(String password, String name, AuthorizedPrincipal principal)
            throws ErrorResponseException {
        // A null key is the lock check; the new slot encrypts this same key, so every slot opens
        // to one master key.
        byte[] masterKey = masterKeyStore.getMasterKey();
        if (masterKey == null) {
            throw new ErrorResponseException(RPC.ErrorType.KEYSTORE_LOCKED, "Key store must be unlocked");
        }
        storeMasterSlot(masterKey, password, name, principal);
    }

    private void storeMasterSlot(byte[] masterKey, String password, String name, AuthorizedPrincipal principal) {
        // With a salt per slot, the same password used in two slots still gives two different
        // wrapping keys.
        byte[] salt = randomBytes(SALT_BYTES);
        KEYSTORE.EncryptedKey encrypted = encrypt(masterKey, passwordKey(password, salt), salt);
        // The slot gets a random uuid, the given name, and its creation time and creator from
        // newSlot.
        database.storeMasterSlot(UUID.randomUUID().toString(), newSlot(KEYSTORE.KeyStoreSlot.newBuilder()
                .setName(name), principal), encrypted);
        // Keeps the cached view in step, so getMasterKeystoreSlots shows the new slot.
        refreshMasterKeystoreSlots();
    }

    /** Unlocks the key store with the password of one of its master slots, and tells the other replicas. */
    public synchronized void unlockMasterKeystoreSlot(String password, AuthorizedPrincipal principal)
            throws ErrorResponseException {
        if (!masterKeystoreExists()) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "No key store has been created yet");
        }
        // Tries each slot in turn with the same password, and the first whose tag check passes
        // wins. Example: with three slots and the password of the third, two derivations end in
        // null before the third unlocks.
        for (String slotUuid : database.getMasterSlots().keySet()) {
            KEYSTORE.EncryptedKey encrypted = database.getEncryptedMasterKey(slotUuid);
            // decrypt returns null instead of throwing on a wrong key, so the loop goes on to the
            // next slot.
            byte[] masterKey = decrypt(encrypted,
                    passwordKey(password, encrypted.getKeyDerivationSalt().toByteArray()));
            if (masterKey != null) {
                masterKeyStore.unlock(masterKey);
                Logging.logMessage(Logging.LEVEL_INFO, this, "Key store unlocked by %s with slot %s",
                        principal.getUserNameBytes().toStringUtf8(), slotUuid);
                // Runs only after the local unlock; failing to reach the replicas is just logged.
                propagateUnlock();
                return;
            }
        }
        // Reached only after every slot failed its tag check.
        throw new ErrorResponseException(RPC.ErrorType.ACCESS_DENIED, "Wrong key store password");
    }

    /** Removes a master slot; the last one stays. */
    @SneakyThrows
    public synchronized void removeMasterKeystoreSlot(String slotUuid, AuthorizedPrincipal principal) {
        // @SneakyThrows lets the checked ErrorResponseException out without a throws clause.
        Map<String, KEYSTORE.KeyStoreSlot> slots = database.getMasterSlots();
        if (!slots.containsKey(slotUuid)) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                    "Master key store slot " + slotUuid + " does not exist");
        }
        // Existence is checked first, so an unknown uuid gives ENTITY_NOT_FOUND even with one slot
        // left. Without any slot, no password could open the master key again.
        if (slots.size() == 1) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "The last master key store slot cannot be removed");
        }
        database.removeSlot(slotUuid);
        refreshMasterKeystoreSlots();
        Logging.logMessage(Logging.LEVEL_INFO, this, "Master key store slot %s removed by %s", slotUuid,
                principal.getUserNameBytes().toStringUtf8());
    }

    public void refreshMasterKeystoreSlots() {
        // Wraps the database's map read-only, so callers of getMasterKeystoreSlots cannot alter
        // it.
        masterSlots = Collections.unmodifiableMap(database.getMasterSlots());
    }

    public Map<String, KEYSTORE.KeyStoreSlot> getMasterKeystoreSlots() {
        return masterSlots;
    }

    // ---- unlock through the other registry replicas

    /** Tells the registry replicas that the key store is unlocked; they ask for the master key. */
    public void propagateUnlock() {
        try {
            // A null handler picks the broadcast channel's default error handling. A null client
            // means no registry address is known, and nothing is sent.
            KEYSTOREServiceClient client = createServiceClient(null);
            if (client == null) {
                return;
            }
            RpcControl control = RpcControl.create(KEYSTORE.NotifyKeystoreUnlockedResponse.getDefaultInstance());
            // The broadcast's response goes to a KeystoreNotifier bound to this manager.
            control.setListener(new KeystoreNotifier(this));
            client.notifyKeystoreUnlocked(KEYSTORE.NotifyKeystoreUnlockedRequest.getDefaultInstance(), control);
        } catch (ErrorResponseException ex) {
            // Logged, not rethrown: the local key store stays unlocked whatever the replicas
            // answer.
            Logging.logMessage(Logging.LEVEL_INFO, this, "Could not notify the other key store replicas: %s", ex);
        }
    }

    /** Another replica was unlocked: a locked key store asks the replicas for the master key. */
    public void handleUnlockNotification() {
        // Nothing to do when already unlocked, or when no key store exists that could be unlocked.
        if (!isUnlocked() && masterKeystoreExists()) {
            // The fetch runs on the executor, so the caller, an RPC or a primary change, does not
            // wait for it.
            executor.execute(new KeystoreUnlocker(this, masterKeyStore));
        }
    }

    /**
     * The master key is held in memory only: a replica that (re)started and became primary finds
     * the key store locked and asks the other replicas for the key.
     */
    @Override
    public void onPrimaryChanged(boolean isPrimary, DIRTYPES.DatabaseSequenceNumber sequenceNumber) {
        // Only becoming primary starts the fetch; the sequence number is not used here.
        if (isPrimary) {
            handleUnlockNotification();
        }
    }

    void scheduleUnlockRetry() {
        // Runs one new KeystoreUnlocker after the retry interval, given in milliseconds.
        executor.schedule(new KeystoreUnlocker(this, masterKeyStore), UNLOCK_RETRY_INTERVAL.getInMs());
    }

    /**
     * A client sending to all registry replicas; errors are folded by the given handler (the
     * default one if null). Null if no replica is known.
     */
    KEYSTOREServiceClient createServiceClient(RpcErrorHandler errorHandler) throws ErrorResponseException {
        String[] registries = channelFactory.getRegistryAddresses();
        if (registries == null || registries.length == 0) {
            return null;
        }
        List<String> targets = new ArrayList<>();
        for (String registry : registries) {
            // Each address gets RpcTargets.DIRECT_PREFIX; two known registries give two targets on
            // one broadcast channel.
            targets.add(RpcTargets.DIRECT_PREFIX + registry);
        }
        return new KEYSTOREServiceClient(errorHandler == null ? channelFactory.createBroadcastChannel(targets)
                : channelFactory.createBroadcastChannelWithCustomErrorHandler(targets, errorHandler));
    }

    // ---- volume keys

    /**
     * The keys of the given volumes (version 0: the volume's current one); a volume without a key
     * gets its first. The key store must be unlocked.
     */
    @SneakyThrows
    public synchronized List<KEYSTORE.UserVolumeKey> getOrCreateDecryptedVolumeKeys(
            List<KEYSTORE.KeyIdentifier> keyIds, ClientIdentity client) {
        // The lock check comes before the loop, so a locked key store fails the whole request and
        // records nothing.
        byte[] masterKey = masterKeyStore.getMasterKey();
        if (masterKey == null) {
            throw new ErrorResponseException(RPC.ErrorType.KEYSTORE_LOCKED,
                    "Key store needs to be unlocked by an administrator");
        }
        List<KEYSTORE.UserVolumeKey> keys = new ArrayList<>();
        for (KEYSTORE.KeyIdentifier keyId : keyIds) {
            KEYSTORE.VolumeKeyStore keyStore = database.getVolumeKeyStore(keyId.getVolumeUuid());
            // The first request for a volume records only key version 1; no key material is
            // stored, because the key is derived.
            if (keyStore == null) {
                keyStore = KEYSTORE.VolumeKeyStore.newBuilder().setKeyVersion(1).build();
                database.storeVolumeKeyStore(keyId.getVolumeUuid(), keyStore);
                Logging.logMessage(Logging.LEVEL_INFO, this, "Volume key created for volume %s (asked by %s)",
                        keyId.getVolumeUuid(), client);
            }
            // Version 0 means current. Example: stored version 3; asking 0 gives 3, asking 2 gives
            // 2, asking 4 throws INVALID_ARGUMENTS. Volume records created for earlier ids in the
            // list stay stored.
            int version = keyId.getKeyVersion() == 0 ? keyStore.getKeyVersion() : keyId.getKeyVersion();
            if (version < 1 || version > keyStore.getKeyVersion()) {
                throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                        "Key version " + version + " of volume " + keyId.getVolumeUuid() + " does not exist");
            }
            // The key is derived anew each call, so the same volume and version always return the
            // same bytes.
            keys.add(KEYSTORE.UserVolumeKey.newBuilder().setVolumeUuid(keyId.getVolumeUuid()).setKeyVersion(version)
                    .setVolumeKey(ByteString.copyFrom(volumeKey(masterKey, keyId.getVolumeUuid(), version)))
                    .build());
        }
        return keys;
    }

    public KEYSTORE.VolumeKeyStore getVolumeKeyStore(String volumeUuid) {
        return database.getVolumeKeyStore(volumeUuid);
    }

    // ---- user slots

    public KEYSTORE.KeyStoreSlot getKeystoreSlot(String slotUuid) {
        return database.getSlot(slotUuid);
    }

    /** @return the new slot's uuid */
    public String addUserKeystoreSlot(KEYSTORE.KeyStoreSlot slot, AuthorizedPrincipal principal) {
        String slotUuid = UUID.randomUUID().toString();
        // newSlot writes over the creation time and creator of the caller's slot; the uuid is
        // drawn here.
        database.storeSlot(slotUuid, newSlot(slot.toBuilder(), principal));
        return slotUuid;
    }

    /** Removes a user slot with the volume keys encrypted for it. */
    public synchronized void removeKeystoreSlot(String slotUuid) throws ErrorResponseException {
        KEYSTORE.KeyStoreSlot slot = database.getSlot(slotUuid);
        if (slot == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                    "Key store slot " + slotUuid + " does not exist");
        }
        // Master-owned and other non-USER slots are refused here; master slots go through
        // removeMasterKeystoreSlot.
        if (slot.getOwner() != KEYSTORE.KeystoreSlotOwner.USER) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Only USER owned key store slots can be removed here");
        }
        database.removeSlot(slotUuid);
    }

    public KEYSTORE.EncryptedKey getEncryptedVolumeKey(String volumeUuid, String slotUuid, int keyVersion) {
        return database.getVolumeKey(volumeUuid, slotUuid, keyVersion);
    }

    public Collection<String> getKeystoreSlotUuids(String volumeUuid, long keyVersion) {
        return database.getSlotUuids(volumeUuid, keyVersion);
    }

    /**
     * Stores a volume key its user encrypted for a user slot (the password hash proves the slot).
     * Once a volume key version has a slot, another slot is added only with the password hash of a
     * slot that holds it already.
     */
    @SneakyThrows
    public synchronized void setEncryptedVolumeKey(String volumeUuid, int keyVersion, String newSlotUuid,
            String newSlotPasswordHash, String existingSlotUuid, String existingSlotPasswordHash,
            KEYSTORE.EncryptedKey encryptedKey) {
        // The new slot must exist, be USER-owned and match its hash before anything else is
        // checked.
        checkUserSlot(newSlotUuid, newSlotPasswordHash);
        if (keyVersion < 1) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "Invalid key version " + keyVersion);
        }
        // A named existing slot must pass the same hash check and already hold this version of the
        // volume key. With none named, the call is accepted only while no slot holds this version,
        // that is for its first slot.
        if (existingSlotUuid != null) {
            checkUserSlot(existingSlotUuid, existingSlotPasswordHash);
            if (database.getVolumeKey(volumeUuid, existingSlotUuid, keyVersion) == null) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Key store slot "
                        + existingSlotUuid + " holds no key of volume " + volumeUuid);
            }
        } else if (!database.getSlotUuids(volumeUuid, keyVersion).isEmpty()) {
            throw new ErrorResponseException(RPC.ErrorType.ACCESS_DENIED,
                    "An existing key store slot of volume " + volumeUuid + " is needed");
        }
        KEYSTORE.VolumeKeyStore keyStore = database.getVolumeKeyStore(volumeUuid);
        // The stored version only rises. Example: stored 2 and keyVersion 3 sets it to 3;
        // keyVersion 1 leaves it; a missing record is created with keyVersion.
        if (keyStore == null || keyStore.getKeyVersion() < keyVersion) {
            database.storeVolumeKeyStore(volumeUuid, KEYSTORE.VolumeKeyStore.newBuilder()
                    .setKeyVersion(keyVersion).build());
        }
        database.storeVolumeKey(volumeUuid, newSlotUuid, keyVersion, encryptedKey);
    }

    private void checkUserSlot(String slotUuid, String passwordHash) throws ErrorResponseException {
        KEYSTORE.KeyStoreSlot slot = database.getSlot(slotUuid);
        if (slot == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                    "Key store slot " + slotUuid + " does not exist");
        }
        // A non-USER slot fails with ACCESS_DENIED just like a wrong hash, so the error does not
        // tell the two apart.
        if (slot.getOwner() != KEYSTORE.KeystoreSlotOwner.USER || !slot.getPasswordHash().equals(passwordHash)) {
            throw new ErrorResponseException(RPC.ErrorType.ACCESS_DENIED,
                    "Password hash check for key store slot " + slotUuid + " failed");
        }
    }

    // ---- crypto

    private static KEYSTORE.KeyStoreSlot newSlot(KEYSTORE.KeyStoreSlot.Builder slot, AuthorizedPrincipal principal) {
        // Creation time from Clock and creator from the principal's user name replace whatever the
        // builder held.
        return slot.setCreatedTimestampMs(Clock.currentTimeMillis())
                .setCreatedByUsername(principal.getUserNameBytes().toStringUtf8()).build();
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    @SneakyThrows(GeneralSecurityException.class)
    private static byte[] passwordKey(String password, byte[] salt) {
        // The length is in bits: 32 bytes times 8 gives 256.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_BYTES * 8);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    @SneakyThrows(GeneralSecurityException.class)
    private KEYSTORE.EncryptedKey encrypt(byte[] plain, byte[] key, byte[] salt) {
        byte[] iv = randomBytes(IV_BYTES);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        // doFinal returns the ciphertext with the GCM tag appended; IV and salt are kept beside
        // it, so one EncryptedKey holds all that decryption needs.
        return KEYSTORE.EncryptedKey.newBuilder().setEncryptedKey(ByteString.copyFrom(cipher.doFinal(plain)))
                .setInitializationVector(ByteString.copyFrom(iv)).setKeyDerivationSalt(ByteString.copyFrom(salt))
                .build();
    }

    /** @return the plain key, or null if the key does not open it */
    @SneakyThrows(GeneralSecurityException.class)
    private static byte[] decrypt(KEYSTORE.EncryptedKey encrypted, byte[] key) {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The salt is not used here, because the caller has already derived the key from it.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(GCM_TAG_BITS, encrypted.getInitializationVector().toByteArray()));
        try {
            return cipher.doFinal(encrypted.getEncryptedKey().toByteArray());
        } catch (AEADBadTagException wrongKey) {
            return null;
        }
    }

    @SneakyThrows(GeneralSecurityException.class)
    private static byte[] volumeKey(byte[] masterKey, String volumeUuid, int keyVersion) {
        // HMAC-SHA256 keyed by the master key gives 32 bytes. Example: volume "v1", version 2
        // hashes the input "volume-key:v1:2", and version 3 gives an unrelated key.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(masterKey, "HmacSHA256"));
        return mac.doFinal(("volume-key:" + volumeUuid + ":" + keyVersion).getBytes(StandardCharsets.UTF_8));
    }
}
