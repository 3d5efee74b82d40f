package com.peldavik.common.policies;

import com.google.protobuf.ByteString;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL.FileScope;
import com.peldavik.proto.POLICIESDATAMODEL.LabelPattern;
import com.peldavik.proto.POLICIESDATAMODEL.PolicyRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Resolves policies from an ordered set of policy rules. The enabled rules are applied in
 * ascending ordering number (default rules, which have negative numbers, first), each merged over
 * the ones before it as PolicyValidator merges them, so a rule with a higher number overrides a
 * lower one. A rule applies to a volume when its scope is global, or each of its tenant and volume
 * scope lists is empty or has an entry matching the volume; its file and client scopes, if any,
 * narrow it further to the files whose every file scope matches and to the clients one of its client
 * scopes matches.
 */
public class PolicyRules {

    /**
     * Enabled rules only, in ascending ordering number.
     */
    private final List<PolicyRule> rules;
    private final boolean clientConfig;

    /**
     * @param clientConfig whether resolveConfig() gives the volume's configuration for clients
     *     rather than the merged Policies
     */
    public PolicyRules(Collection<PolicyRule> rules, boolean clientConfig) {
        this.rules = new ArrayList<>();
        for (PolicyRule rule : rules) {
            if (rule.getEnabled()) {
                this.rules.add(rule);
            }
        }
        // List.sort is stable, so rules with equal ordering numbers keep their input order and the
        // later one wins the merge.
        this.rules.sort(Comparator.comparingInt(PolicyRule::getOrderingNumber));
        this.clientConfig = clientConfig;
    }

    public List<PolicyRule> getRules() {
        return rules;
    }

    /** The rules that apply to the volume, file and client scopes not yet checked. */
    public PolicyRules resolveLabels(PolicyScope volume) {
        // Filters by volume only; file and client scopes stay for resolve() to check.
        List<PolicyRule> matching = new ArrayList<>();
        for (PolicyRule rule : rules) {
            if (matchesVolume(rule.getScope(), volume)) {
                matching.add(rule);
            }
        }
        return new PolicyRules(matching, clientConfig);
    }

    /** Whether some rule narrows its scope down to entities of this kind. */
    public boolean appliesTo(EntityKind kind) {
        for (PolicyRule rule : rules) {
            if (kind == EntityKind.FILE ? rule.getScope().getFileCount() > 0
                    : rule.getScope().getClientCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether a rule of the set that narrows its scope to files matches the file. */
    public boolean covers(FileView file) {
        for (PolicyRule rule : rules) {
            // Rules without file scopes are skipped: matchesFile is true for an empty list, so
            // they would cover every file.
            if (rule.getScope().getFileCount() > 0 && matchesFile(rule.getScope(), file)) {
                return true;
            }
        }
        return false;
    }

    /** The policies merged from the rules that apply to the whole volume. */
    public Object resolvePolicies(PolicyScope volume) {
        POLICIESDATAMODEL.Policies.Builder merged = POLICIESDATAMODEL.Policies.newBuilder();
        for (PolicyRule rule : rules) {
            POLICIESDATAMODEL.PolicyScope scope = rule.getScope();
            // Rules with file or client scopes fit only some files or clients, so they are left to
            // resolve().
            if (scope.getFileCount() == 0 && scope.getClientCount() == 0
                    && matchesVolume(scope, volume)) {
                // mergeFrom overwrites the fields the later rule sets and appends to repeated
                // ones, so higher ordering numbers win.
                merged.mergeFrom(policiesOf(rule));
            }
        }
        return merged.build();
    }

    /** The configuration of the whole volume: see the constructor. */
    public ConfigValue resolveConfig(PolicyScope volume) {
        // resolvePolicies always builds a Policies message, so the cast holds.
        POLICIESDATAMODEL.Policies policies = (POLICIESDATAMODEL.Policies) resolvePolicies(volume);
        return new ConfigValue(clientConfig
                ? ConfigurationFactory.newConfigurationBuilder(policies).build()
                : policies);
    }

    /**
     * The policies of one file: those of the rules that apply to the file's volume and, where they
     * have file or client scopes, to the file and its client. Without such rules the volume's
     * configuration {@code base} holds as it is.
     */
    public Object resolve(ConfigValue base, FileView file) {
        // With no file or client scopes in the set, every file of the volume gets the volume's
        // value as it is.
        if (!appliesTo(EntityKind.FILE) && !appliesTo(EntityKind.CLIENT)) {
            return base.getValue();
        }
        // Rules without file or client scopes match here too: an empty file scope list matches any
        // file.
        POLICIESDATAMODEL.Policies.Builder merged = POLICIESDATAMODEL.Policies.newBuilder();
        for (PolicyRule rule : rules) {
            POLICIESDATAMODEL.PolicyScope scope = rule.getScope();
            if (matchesVolume(scope, file.getVolume()) && matchesFile(scope, file)
                    && (scope.getClientCount() == 0 || new ClientScopeFilter(scope.getClientList())
                            .matches(new ClientDescriptor(file.getClientAddress(), file.getClientType())))) {
                merged.mergeFrom(policiesOf(rule));
            }
        }
        return merged.build();
    }

    private static POLICIESDATAMODEL.Policies policiesOf(PolicyRule rule) {
        // A preset's policies take the place of the rule's own policies.
        return rule.hasPolicyPreset() ? rule.getPolicyPreset().getPolicies() : rule.getPolicies();
    }

    static boolean matchesVolume(POLICIESDATAMODEL.PolicyScope scope, PolicyScope volume) {
        // A global rule applies to every volume whatever its tenant and volume lists.
        if (scope.getGlobal()) {
            return true;
        }
        // An empty list matches any tenant, otherwise one matching entry is enough; volumes work
        // the same way, and both must match.
        boolean tenantMatches = scope.getTenantCount() == 0;
        for (POLICIESDATAMODEL.TenantScope tenant : scope.getTenantList()) {
            tenantMatches |= matches(tenant.hasUuid() ? tenant.getUuid() : null,
                    tenant.hasNameRegex() ? tenant.getNameRegex() : null,
                    tenant.hasLabelPattern() ? tenant.getLabelPattern() : null,
                    volume.getTenantUuid(), volume.getTenantName(), volume.getTenantLabels());
        }
        boolean volumeMatches = scope.getVolumeCount() == 0;
        for (POLICIESDATAMODEL.VolumeScope v : scope.getVolumeList()) {
            volumeMatches |= matches(v.hasUuid() ? v.getUuid() : null,
                    v.hasNameRegex() ? v.getNameRegex() : null,
                    v.hasLabelPattern() ? v.getLabelPattern() : null,
                    volume.getVolumeUuid(), volume.getVolumeName(), volume.getVolumeLabels());
        }
        return tenantMatches && volumeMatches;
    }

    private static boolean matches(String uuid, String nameRegex, LabelPattern labelPattern,
            String entityUuid, String entityName, Collection<Map.Entry<String, String>> labels) {
        // Only the first set field counts, uuid before name regex before label pattern; the others
        // are ignored.
        if (uuid != null) {
            return uuid.equals(entityUuid);
        }
        if (nameRegex != null) {
            // Pattern.matches needs the whole name to match: the regex "vol" does not match
            // "vol1".
            return entityName != null && Pattern.matches(nameRegex, entityName);
        }
        if (labelPattern != null && labels != null) {
            for (Map.Entry<String, String> label : labels) {
                if (Pattern.matches(labelPattern.getNameRegex(), label.getKey())
                        && (labelPattern.getValueRegex().isEmpty()
                                || Pattern.matches(labelPattern.getValueRegex(), label.getValue()))) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean matchesFile(POLICIESDATAMODEL.PolicyScope scope, FileView file) {
        // Every file scope must match; an empty list matches any file.
        for (FileScope fileScope : scope.getFileList()) {
            if (!matchesFile(fileScope, file)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesFile(FileScope scope, FileView file) {
        switch (scope.getFilterType()) {
        case NAME:
            // A file with no names never matches a NAME scope.
            for (ByteString name : file.getBlockKeys()) {
                if (matchesText(scope, name.toStringUtf8())) {
                    return true;
                }
            }
            return false;
        case OWNER_USER_NAME:
            return file.getFileId() != null && matchesText(scope, file.getFileId().toStringUtf8());
        case EXPECTED_SIZE_OF_NEW_FILE:
        case CURRENT_FILE_SIZE:
            return matchesNumber(scope, file.getSizeBytes());
        case LAST_ACCESS_AGE_S:
            return matchesNumber(scope, file.getLastAccessAgeS());
        case LAST_MODIFICATION_AGE_S:
            return matchesNumber(scope, file.getLastModificationAgeS());
        case FILE_XATTR:
            return containsXattr(file.getAttributes(), scope.getXattr());
        case DIRECTORY_XATTR:
            return containsXattr(file.getPlacements(false), scope.getXattr());
        case RECURSIVE_DIRECTORY_XATTR:
            return containsXattr(file.getPlacements(true), scope.getXattr());
        default:
            return false;
        }
    }

    private static boolean matchesText(FileScope scope, String text) {
        String value = scope.getTextValue();
        // Operators that don't fit text comparison give no match.
        switch (scope.getOperator()) {
        case EQUALS:
            return text.equals(value);
        case CONTAINS:
            return text.contains(value);
        case STARTS_WITH:
            return text.startsWith(value);
        case ENDS_WITH:
            return text.endsWith(value);
        case EXTENSION_MATCHES:
            // "txt" and ".txt" both test for a ".txt" ending, so "a.txt" matches either.
            return text.endsWith(value.startsWith(".") ? value : "." + value);
        case REGEX_MATCHES:
            return Pattern.matches(value, text);
        default:
            return false;
        }
    }

    private static boolean matchesNumber(FileScope scope, long number) {
        long value = scope.getNumericValue();
        // Operators that don't fit number comparison give no match.
        switch (scope.getOperator()) {
        case SMALLER_THAN:
            return number < value;
        case LARGER_THAN:
            return number > value;
        case EQUALS:
            return number == value;
        case SMALLER_THAN_OR_EQUAL_TO:
            return number <= value;
        case LARGER_THAN_OR_EQUAL_TO:
            return number >= value;
        default:
            return false;
        }
    }

    private static boolean containsXattr(Collection<? extends Map.Entry<String, String>> xattrs,
            FileScope.Xattr wanted) {
        for (Map.Entry<String, String> xattr : xattrs) {
            // Name and value must both be exactly equal; no patterns.
            if (wanted.getName().equals(xattr.getKey())
                    && wanted.getValue().equals(xattr.getValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return rules.size() + " policy rules";
    }
}
