/*
 * Describes a named device group built from tag groups and policy rules, and checks a device's tag
 * list against it. The Builder collects both lists and creates each one on its first add. The
 * constructor takes only the first tag group, derives the display name from it with generateName,
 * and derives the id as the hex form of that name through StringUtil. hasMatches tests device tags
 * against that same first tag group through matchTag, and the static helpers convert between
 * tag-group names and ids with the same StringUtil calls.
 */
package com.peldavik.ui.webconsole.shared.devices;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Describes a grouping of devices.
 */
public class DeviceGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    public static class Builder {

        private List<TagGroup> tagGroups;
        private List<PolicyRule> policyRules;

        /**
         * Appends, creating the list on the first call. If this is never called, tagGroups stays
         * null and the group is named NO_TAG_RESTRICTION_TAG_GROUP_NAME.
         */
        public Builder addTagGroup(TagGroup tagGroup) {
            if (tagGroups == null) {
                tagGroups = new ArrayList<>();
            }
            tagGroups.add(tagGroup);
            return this;
        }

        /**
         * Appends the same way as addTagGroup. In this class, policy rules are only stored and
         * returned; they affect neither the name, the id nor matching.
         */
        public Builder addPolicyRule(PolicyRule policyRule) {
            if (policyRules == null) {
                policyRules = new ArrayList<>();
            }
            policyRules.add(policyRule);
            return this;
        }

        public DeviceGroup build() {
            return new DeviceGroup(this);
        }
    }
    public static final String NO_TAG_RESTRICTION_TAG_GROUP_NAME = "no tag restriction (all devices)";
    public static final String NO_PLACEMENT_POLICY_TAG_GROUP_NAME = "no placement policy";

    private List<TagGroup> tagGroups;
    private List<PolicyRule> policyRules;
    private String id;
    private String name;

    /**
     * Leaves every field null, including id and name.
     */
    @Deprecated
    public DeviceGroup() {
    }

    /**
     * Name and id are computed once here. Later changes to the tag group list returned by
     * getTagGroups do not update them.
     */
    public DeviceGroup(Builder builder) {
        this.tagGroups = builder.tagGroups;
        this.policyRules = builder.policyRules;
        // only the first tag group is used for the name
        final TagGroup tagGroup = this.tagGroups != null && !this.tagGroups.isEmpty() ? this.tagGroups.get(0) : null;
        name = generateName(tagGroup);
        // The id comes from the name alone, so two groups whose first tag groups produce the same
        // name share an id, whatever their other tag groups or policy rules.
        id = StringUtil.convertStringToHex(name);
    }

    public List<TagGroup> getTagGroups() {
        return this.tagGroups;
    }

    public List<PolicyRule> getPolicyRules() {
        return this.policyRules;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns true if tagGroups is null or empty, as for a group built without tag groups,
     * whose name then falls back to the no-restriction name. Otherwise the result is true only if
     * every required tag is present and no forbidden tag is present. With no tags in the group,
     * the result is true.
     */
    public boolean hasMatches(List<String> deviceTags) {
        boolean result = true;
        if (this.tagGroups == null || this.tagGroups.isEmpty()) {
            return result;
        }
        // only the first tag group is checked
        final TagGroup tagGroup = this.tagGroups.get(0);
        if (tagGroup.getRequiredTags() != null && !tagGroup.getRequiredTags().isEmpty()) {
            for (String requiredTag : tagGroup.getRequiredTags()) {
                // Using &= keeps the loop running after a miss, but once the result is false it
                // stays false. For example, device tags [ssd, rack1] with required [ssd] and
                // forbidden [hdd] match; adding forbidden rack1 makes them fail.
                result &= matchTag(deviceTags, requiredTag, false);
            }
        }
        if (tagGroup.getForbiddenTags() != null && !tagGroup.getForbiddenTags().isEmpty()) {
            for (String forbiddenTag : tagGroup.getForbiddenTags()) {
                result &= matchTag(deviceTags, forbiddenTag, true);
            }
        }
        return result;
    }

    public static String convertTagGroupNameToId(String tagGroupName) {
        return StringUtil.convertStringToHex(tagGroupName);
    }

    public static String convertTagGroupIdToName(String tagGroupId) {
        return StringUtil.convertHexToString(tagGroupId);
    }

    /**
     * Builds the display name from required tags, then forbidden tags each marked with "~".
     * Required [ssd, fast] and forbidden [hdd] give "ssd, fast, ~hdd". A null group, or one whose
     * lists produce no text, gets NO_TAG_RESTRICTION_TAG_GROUP_NAME.
     */
    public static String generateName(@Nullable TagGroup tagGroup) {
        if (tagGroup == null) {
            return NO_TAG_RESTRICTION_TAG_GROUP_NAME;
        }
        final StringBuilder stringBuilder = new StringBuilder();
        // append all required tags
        if (tagGroup.getRequiredTags() != null && !tagGroup.getRequiredTags().isEmpty()) {
            stringBuilder.append(Joiner.on(", ").join(tagGroup.getRequiredTags()));
        }
        // append all forbidden tags
        if (tagGroup.getForbiddenTags() != null && !tagGroup.getForbiddenTags().isEmpty()) {
            // The ", ~" separator marks every element except the first, and the prefix below marks
            // the first: [hdd, slow] joins to "hdd, ~slow" and becomes "~hdd, ~slow".
            String forbiddenTags = Joiner.on(", ~").join(tagGroup.getForbiddenTags());
            // A list holding a single empty string joins to "", which gets no marker.
            if (!forbiddenTags.isEmpty()) {
                forbiddenTags = "~" + forbiddenTags;
            }
            if (stringBuilder.length() > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(forbiddenTags);
        }
        // every tag group needs to have a name
        if (stringBuilder.length() <= 0) {
            stringBuilder.append(NO_TAG_RESTRICTION_TAG_GROUP_NAME);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns true when the tag does not disqualify the device. With null deviceTags, a required
     * tag passes only if it is null or empty, and a forbidden tag passes only if it is non-empty.
     * Otherwise a required tag must be in the list and a forbidden tag must be absent: for tags
     * [ssd], required ssd gives true and forbidden ssd gives false.
     */
    private boolean matchTag(List<String> deviceTags, String tag, boolean isForbiddenTag) {
        if (isForbiddenTag) {
            if (deviceTags == null) {
                return !Strings.isNullOrEmpty(tag);
            } else {
                return !deviceTags.contains(tag);
            }
        } else {
            if (deviceTags == null) {
                return Strings.isNullOrEmpty(tag);
            } else {
                return deviceTags.contains(tag);
            }
        }
    }
}
