package com.peldavik.common.policies;

/**
 * Ids of the predefined policy presets. Policy rules refer to a preset by its id, so an id never
 * changes once rules are stored with it.
 */
public final class PresetIds {

    /**
     * Rules store the string value, not the constant, so a value may never change; renaming a
     * constant is harmless, changing its value leaves stored rules pointing at no preset.
     */
    public static final String REPLICATED = "replicated";
    public static final String REPLICATED_HDD = "replicated_hdd";
    public static final String REPLICATED_SSD = "replicated_ssd";
    public static final String EC_HDD = "ec_hdd";
    public static final String EC_SSD = "ec_ssd";
    public static final String METADATA_PLACEMENT = "metadata_placement";
    public static final String CLIENT_LOCK = "client_lock";
    public static final String GLOBAL_LOCK = "global_lock";
    public static final String METADATA_CACHE = "metadata_cache";
    public static final String ADMIN_GROUP = "admin_group";
    public static final String EC_HDD_SPECIAL_PLACEMENT = "ec_hdd_special_placement";
    public static final String EC_SSD_SPECIAL_PLACEMENT = "ec_ssd_special_placement";
    public static final String REPLICATED_HDD_CLIENT_CACHE = "replicated_hdd_client_cache";
    public static final String REPLICATED_SSD_CLIENT_CACHE = "replicated_ssd_client_cache";
    public static final String CLIENT_CACHE_DISABLED = "client_cache_disabled";

    /**
     * Holds constants only, so it is never instantiated.
     */
    private PresetIds() {
    }
}
