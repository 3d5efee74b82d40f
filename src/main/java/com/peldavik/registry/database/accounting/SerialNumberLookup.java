package com.peldavik.registry.database.accounting;

import com.peldavik.proto.KEYSTORE;
import com.peldavik.registry.database.Table2;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The key store's tables: the key store slots (by slot uuid), the master key encrypted for each
 * master slot (by slot uuid), the key version of each volume (by volume uuid) and the volume keys
 * encrypted for user slots, keyed "volumeUuid.slotUuid.keyVersion".
 */
public class SerialNumberLookup {

    private final Table2 slots;
    private final Table2 masterKeys;
    private final Table2 volumeKeyStores;
    private final Table2 volumeKeys;

    public SerialNumberLookup(Table2 slots, Table2 masterKeys, Table2 volumeKeyStores, Table2 volumeKeys) {
        this.slots = slots;
        this.masterKeys = masterKeys;
        this.volumeKeyStores = volumeKeyStores;
        this.volumeKeys = volumeKeys;
    }

    /**
     * E.g. volume "v1", slot "s2", key version 3 give "v1.s2.3".
     */
    private static String volumeKeyId(String volumeUuid, String slotUuid, long keyVersion) {
        return volumeUuid + "." + slotUuid + "." + keyVersion;
    }

    public KEYSTORE.KeyStoreSlot getSlot(String slotUuid) {
        return (KEYSTORE.KeyStoreSlot) slots.get(slotUuid);
    }

    public void storeSlot(String slotUuid, KEYSTORE.KeyStoreSlot slot) {
        slots.store(slotUuid, slot);
    }

    /** Removes the slot and every key encrypted for it. */
    public void removeSlot(String slotUuid) {
        // Every volume key holding ".slotUuid." is removed, across all volumes and key versions.
        for (String key : (List<String>) volumeKeys.listKeysContaining("." + slotUuid + ".")) {
            volumeKeys.delete(key);
        }
        // The slot record goes last, after every key encrypted for it.
        masterKeys.delete(slotUuid);
        slots.delete(slotUuid);
    }

    /** The master slots (those holding the encrypted master key), by slot uuid. */
    public Map<String, KEYSTORE.KeyStoreSlot> getMasterSlots() {
        Map<String, KEYSTORE.KeyStoreSlot> result = new TreeMap<>();
        for (Map.Entry<String, ?> entry : ((Map<String, ?>) masterKeys.getAll()).entrySet()) {
            // Master key entries whose slot record is missing are left out.
            KEYSTORE.KeyStoreSlot slot = getSlot(entry.getKey());
            if (slot != null) {
                result.put(entry.getKey(), slot);
            }
        }
        return result;
    }

    public KEYSTORE.EncryptedKey getEncryptedMasterKey(String slotUuid) {
        return (KEYSTORE.EncryptedKey) masterKeys.get(slotUuid);
    }

    public void storeMasterSlot(String slotUuid, KEYSTORE.KeyStoreSlot slot, KEYSTORE.EncryptedKey masterKey) {
        // The slot is stored before its master key; getMasterSlots skips a master key that has no
        // slot.
        slots.store(slotUuid, slot);
        masterKeys.store(slotUuid, masterKey);
    }

    public boolean hasMasterKey() {
        // True as soon as any master slot's key is stored.
        return !masterKeys.isEmpty();
    }

    public KEYSTORE.VolumeKeyStore getVolumeKeyStore(String volumeUuid) {
        return (KEYSTORE.VolumeKeyStore) volumeKeyStores.get(volumeUuid);
    }

    public void storeVolumeKeyStore(String volumeUuid, KEYSTORE.VolumeKeyStore keyStore) {
        volumeKeyStores.store(volumeUuid, keyStore);
    }

    public KEYSTORE.EncryptedKey getVolumeKey(String volumeUuid, String slotUuid, long keyVersion) {
        return (KEYSTORE.EncryptedKey) volumeKeys.get(volumeKeyId(volumeUuid, slotUuid, keyVersion));
    }

    public void storeVolumeKey(String volumeUuid, String slotUuid, long keyVersion, KEYSTORE.EncryptedKey key) {
        volumeKeys.store(volumeKeyId(volumeUuid, slotUuid, keyVersion), key);
    }

    /** The slots holding a key of the volume: of the given key version, or of any if it is 0. */
    public Collection<String> getSlotUuids(String volumeUuid, long keyVersion) {
        // A sorted set, so each slot is listed once even when it holds several key versions.
        Set<String> result = new TreeSet<>();
        // the keys of the volume lie between "volumeUuid." and "volumeUuid/" ('/' follows '.')
        volumeKeys.forEachInRange(volumeUuid + ".", volumeUuid + "/",
                new SerialNumberCollector(this, keyVersion, result), true);
        return result;
    }
}
