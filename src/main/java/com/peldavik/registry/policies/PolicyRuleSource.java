package com.peldavik.registry.policies;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.POLICIESDATAMODEL;

import java.util.List;
import java.util.Set;

/**
 * The policy rules in force, at their current version, told of changed presets so that rules
 * naming them are republished.
 */
public interface PolicyRuleSource {

    long getVersion();

    List<POLICIESDATAMODEL.PolicyRule> getAllRules() throws ErrorResponseException;

    /**
     * Deleted and changed presets arrive in one set; it doesn't tell which happened to each.
     */
    void onPresetsChanged(Set<String> deletedOrChangedPresetIds);
}
