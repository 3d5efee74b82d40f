/*
 * Keeps policy rules in a database table keyed by "version,uuid", merges them with a fixed
 * in-memory set of base rules, and swaps in current preset details from the preset registry
 * whenever rules are read. Rules at one version are found by key prefix, and base rules answer
 * lookups that miss the table. Writes go through applyChange, which stages rule writes and audit
 * events in one batch and republishes rules on commit through PolicyRuleUpdateListener. Becoming
 * primary scans the rule-set table for the highest version and republishes; each load rebuilds the
 * deprecated-preset metric before the superclass notifier runs.
 */
package com.peldavik.registry.policies;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.peldavik.common.policies.AuditUsers;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.registry.certificate.AuditLogService;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table2;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores policy rules in a database table. Each rule is stored in an entry under a composite
 * key consisting of the version of its rule set and its UUID.
 */
public class PolicyRuleStore
    extends com.peldavik.common.policies.PolicyRuleNotifier
    implements DatabaseListener, PolicyRuleSource {

  public final static long INITIAL_VERSION = 0L;

  public static final String POLICY_RULE_TAG = "policy-rule";
  public static final String PRESET_TAG = "preset";
  public static final Metric DEPRECATED_PRESET_METRIC = new Metric(
      "/policies/rules_with_deprecated_presets",
      Metrics.MetricDescription.Unit.NO_UNIT,
      "Policy rules with deprecated presets.");
  public static final double METRIC_INCREMENT = 1.0;

  private final Table2<POLICIESDATAMODEL.PolicyRuleSet> ruleSetDatabase;
  private final Table2<POLICIESDATAMODEL.PolicyRule> ruleDatabase;
  /**
   * Base rules by UUID; if the constructor's collection repeats a UUID, the later rule replaces
   * the earlier one.
   */
  private final Map<String, POLICIESDATAMODEL.PolicyRule> baseRules;
  private final PresetRegistry presetRegistry;
  private final AuditLogService auditLog;

  /**
   * Package-private so PolicyRuleUpdateListener can read it. Only onPrimaryChanged raises it;
   * applyChange restores the value it read at its start.
   */
  long version;

  /**
   * The trailing comma keeps versions apart when matching by prefix: "1," does not match keys of
   * version 10, which start with "10,".
   */
  private static String keyPrefix(long version) {
    return Long.toString(version) + ",";
  }

  /**
   * For example, UUID "abc" at version 3 gives the key "3,abc".
   */
  public static String ruleKey(String uuid, long version) {
    return keyPrefix(version) + uuid;
  }

  public static String versionToString(long version) {
    return Long.toString(version);
  }

  public PolicyRuleStore(
      Table2<POLICIESDATAMODEL.PolicyRuleSet> ruleSetDatabase,
      Table2<POLICIESDATAMODEL.PolicyRule> ruleDatabase,
      Collection<POLICIESDATAMODEL.PolicyRule> baseRules,
      PresetRegistry presetRegistry,
      AuditLogService auditLog) {
    this.ruleSetDatabase = ruleSetDatabase;
    this.ruleDatabase = ruleDatabase;
    this.baseRules = Maps.newHashMapWithExpectedSize(baseRules.size());
    this.auditLog = auditLog;
    for (POLICIESDATAMODEL.PolicyRule rule : baseRules) {
      this.baseRules.put(rule.getUuid(), rule);
    }
    this.presetRegistry = presetRegistry;
    // Registers this store so that onPresetsChanged runs when presets change.
    presetRegistry.addListener(this);
    version = INITIAL_VERSION;
  }

  /**
   * Writes a change with no rules, the initial user and the initial metadata at INITIAL_VERSION,
   * inside the caller's transaction, which the caller commits. The assert only fires with
   * assertions enabled.
   */
  public static void initialize(
      Table2<POLICIESDATAMODEL.PolicyRule> ruleDatabase,
      DatabaseTransaction transaction) {
    assert ruleDatabase.isEmpty() : "Policy rule(s) already exist(s).";
    writeChange(ruleDatabase, transaction, PolicyRuleChange.create(PolicyDefaults.INITIAL_USER,
        new PresetRegistry(new AutoPoliciesProvider(null)),
        new ArrayList<>(0),
        new ArrayList<>(0),
        new ArrayList<>(0),
        PolicyDefaults.initialMetadata()),
        INITIAL_VERSION);
  }

  @Override
  public void onPrimaryChanged(
      boolean isPrimary, DIRTYPES.DatabaseSequenceNumber sequenceNumber) {
    // On promotion the version becomes the largest of its current value and every stored rule
    // set's version, so it never moves backward; rules at that version are then republished. On
    // demotion the metric is cleared; the next load through onRulesLoaded refills it.
    if (isPrimary) {
      try {
        for (POLICIESDATAMODEL.PolicyRuleSet ruleSet : ruleSetDatabase.listAll()) {
          version = Math.max(version, ruleSet.getVersion());
        }
        onRulesLoaded(version, getAllRules());
      } catch (ErrorResponseException e) {
        Logging.logMessage(
            4,
            this,
            "Failed to initialize policy rules from database when becoming primary: ",
            e);
      }
    } else {
      DEPRECATED_PRESET_METRIC.clear();
    }
  }

  @Override
  public long getVersion() {
    return version;
  }

  public synchronized Collection<POLICIESDATAMODEL.PolicyRuleSet> getRuleSets() {
    return ruleSetDatabase.listAll();
  }

  /**
   * A table entry for this version wins over a base rule with the same UUID; base rules are found
   * whatever version is asked for.
   */
  public synchronized POLICIESDATAMODEL.PolicyRule getRule(String uuid, long version)
      throws ErrorResponseException {
    POLICIESDATAMODEL.PolicyRule rule = ruleDatabase.get(ruleKey(uuid, version));
    if (rule != null) {
      return rule;
    }
    rule = baseRules.get(uuid);
    if (rule == null) {
      throw new ErrorResponseException(
          RPC.ErrorType.ENTITY_NOT_FOUND,
          "Policy rule with UUID " + uuid + " does not exist in version "
          + Long.toString(version) + ".");
    }
    return rule;
  }

  @Override
  public List<POLICIESDATAMODEL.PolicyRule> getAllRules() throws ErrorResponseException {
    return getRulesAtVersion(version);
  }

  /**
   * Rules stored at the version come first, then all base rules; the list is not deduplicated by
   * UUID.
   */
  public List<POLICIESDATAMODEL.PolicyRule> getRulesAtVersion(long version) {
    Collection<POLICIESDATAMODEL.PolicyRule> specificVersionRules =
        ruleDatabase.listWithPrefix(keyPrefix(version));
    List<POLICIESDATAMODEL.PolicyRule> rules =
        Lists.newArrayListWithCapacity(specificVersionRules.size() + baseRules.size());
    addRulesWithPresets(specificVersionRules, rules);
    addRulesWithPresets(baseRules.values(), rules);
    return rules;
  }

  /**
   * Each rule that carries a preset is rebuilt with the registry's current preset for that ID, so
   * the preset fields stored with the rule are replaced; rules without a preset pass through
   * unchanged.
   */
  private void addRulesWithPresets(
        Collection<POLICIESDATAMODEL.PolicyRule> source,
        Collection<POLICIESDATAMODEL.PolicyRule> destination) {
    for (POLICIESDATAMODEL.PolicyRule rule : source) {
      if (rule.hasPolicyPreset()) {
        POLICIESDATAMODEL.PolicyPreset.Builder preset =
            presetRegistry.getPresetBuilder(rule.getPolicyPreset().getId());
        destination.add(rule.toBuilder().setPolicyPreset(preset).build());
      } else {
        destination.add(rule);
      }
    }
  }

  /**
   * Rule writes and audit events share one batch, so they commit together. If writeChange throws,
   * for example on deleting a missing rule, try-with-resources closes the batch without reaching
   * the commit. Audit events go in the order deleted, updated, created, all stamped with one
   * timestamp.
   */
  public void applyChange(PolicyRuleChange change) {
    long previous = this.version;
    try (DatabaseTransaction transaction = ruleDatabase.newBatch()) {
      writeChange(ruleDatabase, transaction, change, previous);
      ByteString username = change.getUsername();

      final long currentTime = Clock.currentTimeMillis();
      logAudit(
          username,
          currentTime,
          "Deleted",
          null,
          change.getDeletedRules(),
          transaction);
      logAudit(
          username,
          currentTime,
          "Updated",
          null,
          change.getUpdatedRules(),
          transaction);
      logAudit(
          username,
          currentTime,
          "Created",
          null,
          change.getCreatedRules(),
          transaction);

      // Registered before commitAndNotify so the listener fires for this commit.
      transaction.addCommitListener(new PolicyRuleUpdateListener(this, change));
      transaction.commitAndNotify();
      this.version = previous;
    }
  }

  @SneakyThrows
  private static void writeChange(
      Table2<POLICIESDATAMODEL.PolicyRule> ruleDatabase,
      DatabaseTransaction transaction,
      PolicyRuleChange change,
      long previous) {
    for (POLICIESDATAMODEL.PolicyRule rule : change.getDeletedRules()) {
      // A deletion is checked only against the table at the given version, so a base rule cannot
      // be deleted this way.
      String key = ruleKey(rule.getUuid(), previous);
      if (!ruleDatabase.exists(key)) {
        throw new ErrorResponseException(
            RPC.ErrorType.INVALID_ARGUMENTS,
            "Can't delete non-existing policy rule: " + rule.getUuid());
      }
      ruleDatabase.putIn(key, null, transaction);
    }
    // Updates and creations both overwrite by key with no existence check.
    for (POLICIESDATAMODEL.PolicyRule rule : change.getUpdatedRules()) {
      ruleDatabase.putIn(ruleKey(rule.getUuid(), previous), rule, transaction);
    }
    for (POLICIESDATAMODEL.PolicyRule rule : change.getCreatedRules()) {
      ruleDatabase.putIn(ruleKey(rule.getUuid(), previous), rule, transaction);
    }
  }

  /**
   * Audits, as the system user and outside any transaction, each current rule whose preset ID is
   * in the set, then republishes all rules. Example: for {"p1"} with rules A using p1, B using p2
   * and C without a preset, only A is audited.
   */
  @Override
  public void onPresetsChanged(Set<String> deletedOrChangedPresetIds) {
    try {
      List<POLICIESDATAMODEL.PolicyRule> allRules = getAllRules();
      List<POLICIESDATAMODEL.PolicyRule> updatedRules = Lists.newArrayListWithCapacity(allRules.size());
      for (POLICIESDATAMODEL.PolicyRule rule : allRules) {
        if (rule.hasPolicyPreset()
            && deletedOrChangedPresetIds.contains(rule.getPolicyPreset().getId())) {
          updatedRules.add(rule);
        }
      }

      logAudit(
          AuditUsers.SYSTEM_USERNAME,
          Clock.currentTimeMillis(),
          "Updated",
          "The preset has been updated",
          updatedRules,
          null);

      onRulesLoaded(version, allRules);
    } catch (ErrorResponseException e) {
      Logging.logError(
          this,
          "Failed to notify about changed policy presets with IDs: "
              + Arrays.toString(deletedOrChangedPresetIds.toArray())
              + " Policy rules using them might be out of date. Check them and restart the registry, if necessary.",
          e);
    }
  }

  private void logAudit(
      ByteString username,
      long currentTime,
      String modificationString,
      String comment,
      Collection<POLICIESDATAMODEL.PolicyRule> changedRules,
      DatabaseTransaction transaction) {
    // One builder serves every rule; subject ID and action are overwritten on each pass, so the
    // events differ only in those fields. An empty collection stores nothing.
    DIRDATAMODEL.AuditEvent.Builder auditTemplate = DIRDATAMODEL.AuditEvent.newBuilder()
        .setUsernameBytes(username)
        .setTimestampMs(currentTime)
        .setSubjectType(DIRDATAMODEL.AuditEvent.SubjectType.POLICY_RULE);
    if (comment != null) {
      auditTemplate.setComment(comment);
    }

    for (POLICIESDATAMODEL.PolicyRule rule : changedRules) {
      // For example, "Deleted policy rule 'Foo' (u1)".
      String action = modificationString
          + " policy rule '"
          + rule.getName()
          + "' ("
          + rule.getUuid()
          + ")";
      DIRDATAMODEL.AuditEvent auditEvent = auditTemplate
          .setSubjectIdBytes(rule.getUuidBytes())
          .setAction(action)
          .build();
      // With a transaction the event is stored as part of that batch; without one it is stored
      // directly.
      if (transaction != null) {
        auditLog.storeWithCallback(auditEvent, transaction);
      } else {
        auditLog.store(auditEvent);
      }
    }
  }

  /**
   * Rebuilds the metric from scratch: it is cleared, then one point is added per rule whose preset
   * is deprecated, tagged with the rule UUID and preset ID, before the superclass notifies.
   */
  @Override
  protected void onRulesLoaded(long version, Collection<POLICIESDATAMODEL.PolicyRule> rules) {
    DEPRECATED_PRESET_METRIC.clear();
    for (POLICIESDATAMODEL.PolicyRule rule : rules) {
      if (rule.hasPolicyPreset() && rule.getPolicyPreset().getDeprecated()) {
        DEPRECATED_PRESET_METRIC.add(new String[]{
                POLICY_RULE_TAG + "=" + rule.getUuid(),
                PRESET_TAG + "=" + rule.getPolicyPreset().getId()
            },
            METRIC_INCREMENT);
      }
    }
    super.onRulesLoaded(version, rules);
  }
}
