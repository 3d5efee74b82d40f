package com.peldavik.common.policies;

import java.util.Collection;
import java.util.Map;

/**
 * A volume as policy rules see it: the tenant and volume scopes of a rule are matched against its
 * ids, names and labels (label name -> label value).
 */
public interface PolicyScope {

    /**
     * Any getter may return null: a null uuid or name matches no scope, and null labels match no
     * pattern.
     */
    String getTenantUuid();

    String getTenantName();

    Collection<Map.Entry<String, String>> getTenantLabels();

    String getVolumeUuid();

    String getVolumeName();

    Collection<Map.Entry<String, String>> getVolumeLabels();
}
