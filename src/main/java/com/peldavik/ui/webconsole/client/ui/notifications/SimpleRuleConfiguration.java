/*
 * Converts between the NotificationRule list stored for notifications and a flat form model with
 * one slot each for alert manager, health manager and quota manager settings. createOrThrow walks
 * up to three rules and checks that they use only the shapes this form can show. It fills a
 * Builder whose checked setters reject a second value for a slot, then copies the builder into an
 * instance. toNotificationRules goes the other way: it merges alert and health settings into one
 * rule when hasAlertAndHealthManagerSameRuleSetting finds them equal, and it uses
 * createNotificationRule to drop incomplete rules. The OrDefault getters read
 * DEFAULT_CONFIG_FOR_UI so the form shows false or empty instead of unset values.
 */
package com.peldavik.ui.webconsole.client.ui.notifications;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.client.data.Hasher;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRule;
import com.peldavik.ui.webconsole.shared.notifications.NotificationTarget;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Represents the subset of NotificationRules that can be configured via the Simple Rule form.
 *
 * The configuration can be created from a list of notification rules (using {@code createOrThrow}).
 * And can be transformed to a (raw) list of notification rules (using {@code toNotificationRules}).
 */
class SimpleRuleConfiguration {
  /**
   * Form fallback values: both superuser flags are false and all email strings are empty, while
   * uuids and descriptions stay null. It is built with unchecked setters, so no duplicate or uuid
   * checks run here.
   */
  private static final SimpleRuleConfiguration DEFAULT_CONFIG_FOR_UI =
      new Builder()
          .sendAlertNotificationsToSuperUsers(false, false)
          .alertNotificationsEmail("", false)
          .sendHealthManagerNotificationsToSuperUsers(false, false)
          .healthManagerNotificationsEmail("", false)
          .quotaNotificationsEmailDomain("", false)
          .build();

  /**
   * Written into every rule this class builds without a description. createNotificationRule later
   * uses a contains check on it to treat such a rule as created by this form.
   */
  private static final String DEFAULT_RULE_DESCRIPTION =
      "Notification rule created using webconsole";
  // Alert manager config
  private String alertNotificationRuleUuid;
  private String alertNotificationRuleDescription;
  /**
   * Null means unset: createOrThrow leaves it null when no alert rule exists or the alert rule has
   * no superuser role target, and it only ever sets true.
   */
  private Boolean sendAlertNotificationsToSuperUsers;
  /**
   * Address of the alert rule's EMAIL target, or null when none was read.
   */
  private String alertNotificationsEmail;
  // Health manager config
  private String healthManagerNotificationRuleUuid;
  private String healthManagerNotificationRuleDescription;
  /**
   * Same meaning as the alert flag. It is only set to true by createOrThrow, and null otherwise.
   */
  private Boolean sendHealthManagerNotificationsToSuperUsers;
  private String healthManagerNotificationsEmail;
  // Quota manager email domain
  private String quotaNotificationRuleUuid;
  private String quotaNotificationRuleDescription;
  /**
   * Domain from the quota rule's EMAIL_DOMAIN target. The quota rule carries no email or role
   * target.
   */
  private String quotaNotificationsEmailDomain;

  /**
   * Copies every builder field one to one. Nothing is validated here, so checks happen only in the
   * setters called with checkForNull true.
   */
  public SimpleRuleConfiguration(Builder builder) {
    this.alertNotificationRuleUuid = builder.alertNotificationRuleUuid;
    this.alertNotificationRuleDescription = builder.alertNotificationRuleDescription;
    this.sendAlertNotificationsToSuperUsers = builder.sendAlertNotificationsToSuperUsers;
    this.alertNotificationsEmail = builder.alertNotificationsEmail;
    this.healthManagerNotificationRuleUuid = builder.healthManagerNotificationRuleUuid;
    this.healthManagerNotificationRuleDescription = builder.healthManagerNotificationRuleDescription;
    this.sendHealthManagerNotificationsToSuperUsers = builder.sendHealthManagerNotificationsToSuperUsers;
    this.healthManagerNotificationsEmail = builder.healthManagerNotificationsEmail;
    this.quotaNotificationRuleUuid = builder.quotaNotificationRuleUuid;
    this.quotaNotificationRuleDescription = builder.quotaNotificationRuleDescription;
    this.quotaNotificationsEmailDomain = builder.quotaNotificationsEmailDomain;
  }

  public String getAlertNotificationRuleUuid() {
    return this.alertNotificationRuleUuid;
  }

  public String getAlertNotificationRuleDescription() {
    return this.alertNotificationRuleDescription;
  }

  public Boolean getSendAlertNotificationsToSuperUsers() {
    return sendAlertNotificationsToSuperUsers;
  }

  /**
   * Returns sendAlertsNotificationsToSuperUsers or its default value (false).
   *
   * Should be used when displaying the value in the UI.
   */
  public boolean getSendAlertNotificationsToSuperUsersOrDefault() {
    // Only null is replaced, and a stored false is returned as is. The default instance holds a
    // non-null false, so the unboxing here never meets null.
    return sendAlertNotificationsToSuperUsers == null
        ? DEFAULT_CONFIG_FOR_UI.getSendAlertNotificationsToSuperUsers()
        : sendAlertNotificationsToSuperUsers;
  }

  public String getAlertNotificationsEmail() {
    return alertNotificationsEmail;
  }

  /**
   * Returns alertNotificationsEmail or its default value (empty).
   *
   * Should be used when displaying the value in the UI.
   */
  public String getAlertNotificationsEmailOrDefault() {
    // Only null falls back to the default. An empty string set by the form is kept, so both cases
    // end up showing as empty.
    return alertNotificationsEmail == null
        ? DEFAULT_CONFIG_FOR_UI.getAlertNotificationsEmail()
        : alertNotificationsEmail;
  }

  public String getHealthManagerNotificationRuleUuid() {
    return this.healthManagerNotificationRuleUuid;
  }

  public String getHealthManagerNotificationRuleDescription() {
    return this.healthManagerNotificationRuleDescription;
  }

  public Boolean getSendHealthManagerNotificationsToSuperUsers() {
    return this.sendHealthManagerNotificationsToSuperUsers;
  }

  /**
   * Returns sendHealthManagerNotificationsToSuperUsers, or its default value (false).
   *
   * Should be used when displaying the value in the UI.
   */
  public Boolean getSendHealthManagerNotificationsToSuperUsersOrDefault() {
    // Declared as Boolean, unlike the alert counterpart, but it never returns null because the
    // default instance holds false.
    return sendHealthManagerNotificationsToSuperUsers == null
        ? DEFAULT_CONFIG_FOR_UI.getSendHealthManagerNotificationsToSuperUsers()
        : sendHealthManagerNotificationsToSuperUsers;
  }

  public String getHealthManagerNotificationsEmail() {
    return this.healthManagerNotificationsEmail;
  }

  /**
   * Returns healthManagerNotificationsEmail or its default value (empty).
   *
   * Should be used when displaying the value in the UI.
   */
  public String getHealthManagerNotificationsEmailOrDefault() {
    return healthManagerNotificationsEmail == null
        ? DEFAULT_CONFIG_FOR_UI.getHealthManagerNotificationsEmail()
        : healthManagerNotificationsEmail;
  }

  public String getQuotaNotificationRuleUuid() {
    return this.quotaNotificationRuleUuid;
  }

  public String getQuotaNotificationRuleDescription() {
    return this.quotaNotificationRuleDescription;
  }

  public String getQuotaNotificationsEmailDomain() {
    return this.quotaNotificationsEmailDomain;
  }

  public String getQuotaNotificationsEmailDomainOrDefault() {
    // Null becomes the default empty domain. Any other value, including an empty string, is
    // returned unchanged.
    return quotaNotificationsEmailDomain == null
        ? DEFAULT_CONFIG_FOR_UI.getQuotaNotificationsEmailDomain()
        : quotaNotificationsEmailDomain;
  }

  /**
   * Returns the current configuration as a (raw) list of NotificationRules.
   */
  public List<NotificationRule> toNotificationRules() {
    // Collects up to three rules in a fixed order: the alert rule (or the merged alert plus health
    // rule), then health, then quota. A slot whose createNotificationRule call returns null is
    // left out, so the list can be empty.
    List<NotificationRule> rules = new ArrayList<>();

    NotificationRule alertAlertNotificationRule = null;
    NotificationRule healthManagerNotificationRule = null;
    NotificationRule quotaManagerNotificationRule = null;

    // Example: both uuids null, both flags true and both emails the same address give equal
    // hashes. One rule with sources ALERT_MANAGER and HEALTH_MANAGER is then built from the alert
    // fields alone, and the health uuid and description are not used.
    if (hasAlertAndHealthManagerSameRuleSetting()) {
      // Create one notification rule for both Alert and HealthManager sources.
      alertAlertNotificationRule =
          createNotificationRule(
              alertNotificationRuleUuid,
              alertNotificationRuleDescription,
              sendAlertNotificationsToSuperUsers,
              alertNotificationsEmail,
              /*emailDomain*/ null,
              NotificationRule.NotificationSource.ALERT_MANAGER,
              NotificationRule.NotificationSource.HEALTH_MANAGER);
    } else {
      // Create one notification rule for each source.
      alertAlertNotificationRule =
          createNotificationRule(
              alertNotificationRuleUuid,
              alertNotificationRuleDescription,
              sendAlertNotificationsToSuperUsers,
              alertNotificationsEmail,
              /*emailDomain*/ null,
              NotificationRule.NotificationSource.ALERT_MANAGER);
      healthManagerNotificationRule =
          createNotificationRule(
              healthManagerNotificationRuleUuid,
              healthManagerNotificationRuleDescription,
              sendHealthManagerNotificationsToSuperUsers,
              healthManagerNotificationsEmail,
              /*emailDomain*/ null,
              NotificationRule.NotificationSource.HEALTH_MANAGER);
    }

    // The quota rule is built regardless of the merge decision. It can only get an EMAIL_DOMAIN
    // target, since the flag and email arguments are null.
    quotaManagerNotificationRule =
        createNotificationRule(
            quotaNotificationRuleUuid,
            quotaNotificationRuleDescription,
            /*sendToSuperUsers*/ null,
            /*email*/ null,
            quotaNotificationsEmailDomain,
            NotificationRule.NotificationSource.QUOTA_MANAGER);

    // Null here means createNotificationRule judged a new or webconsole-created rule incomplete.
    // Skipping it keeps half-filled form sections out of the result.
    if (alertAlertNotificationRule != null) {
      rules.add(alertAlertNotificationRule);
    }
    if (healthManagerNotificationRule != null) {
      rules.add(healthManagerNotificationRule);
    }
    if (quotaManagerNotificationRule != null) {
      rules.add(quotaManagerNotificationRule);
    }
    return rules;
  }

  /**
   * Creates a new SimpleRuleConfiguration from the given notification rules.
   *
   * Returns null, if the given list of notification rules is null or empty
   * @throws {@link IllegalStateException} the given list of notification rules is
   * not a simple rule configuration.
   */
  @Nullable
  public static SimpleRuleConfiguration createOrThrow(List<NotificationRule> rules)
      throws Throwable {
    // Null or empty input yields null rather than an empty configuration, so callers must handle a
    // null result.
    if (rules == null || rules.isEmpty()) {
      return null;
    }
    // Each rule names at least one source and each source slot can be filled once, so more than
    // three rules can never fit. They are rejected before any parsing.
    if (rules.size() > 3) {
      throw new IllegalStateException("Is not a simple rule configuration");
    }

    // All setters below pass checkForNull true, so a second rule or target filling an already
    // non-null slot throws. Example: two rules both listing ALERT_MANAGER throw
    // "alertNotificationRuleUuid already set". A slot holding null does not count as set, so a
    // repeated null value passes.
    SimpleRuleConfiguration.Builder configBuilder = new SimpleRuleConfiguration.Builder();
    for (NotificationRule rule : rules) {
      // Each rule must be enabled, filter on exactly INFO_WARN_ERROR and name at least one source.
      // These are the same values createNotificationRule writes.
      if (!rule.getEnabledAsPrimitive()
          || rule.getFilterSeverity() != NotificationRule.Severity.INFO_WARN_ERROR
          || rule.getFilterSources() == null
          || rule.getFilterSources().isEmpty()) {
        throw new IllegalStateException("Is not a simple rule configuration");
      }
      // A rule listing both ALERT_MANAGER and HEALTH_MANAGER fills both sections with the same
      // uuid and description. toNotificationRules can merge them back into one rule if their
      // targets also match.
      for (NotificationRule.NotificationSource source : rule.getFilterSources()) {
        switch (source) {
          case ALERT_MANAGER:
            // Setting a uuid also runs allowConfigByUuidOrThrow, which rejects a rule that shares
            // its uuid with the quota slot.
            configBuilder.<SimpleRuleConfiguration.Builder>alertNotificationRuleUuid(rule.getUuid(), /*checkForNull*/true);
            configBuilder.<SimpleRuleConfiguration.Builder>alertNotificationRuleDescription(rule.getDescription(), /*checkForNull*/true);
            // A rule with no targets leaves the flag and the email null, which the OrDefault
            // getters show as false and empty.
            if (rule.getNotificationTargets() != null) {
              for (NotificationTarget target : rule.getNotificationTargets()) {
                switch (target.getTargetType()) {
                  case EMAIL:
                    configBuilder.<SimpleRuleConfiguration.Builder>alertNotificationsEmail(target.getEmailAddress(), /*checkForNull*/true);
                    break;
                  case EMAIL_ROLE:
                    // Only the SUPERUSER role maps to the form's flag. Any other role makes the
                    // rule list unfit for this form.
                    if (target.getRoleType() != NotificationTarget.RoleType.SUPERUSER) {
                      throw new IllegalStateException("Is not a simple rule configuration");
                    }
                    // The flag is only ever set to true here. False is never read from rules; an
                    // absent role target leaves the slot null.
                    configBuilder.<SimpleRuleConfiguration.Builder>sendAlertNotificationsToSuperUsers(true, /*checkForNull*/true);
                    break;
                  case EMAIL_DOMAIN:
                  default:
                    throw new IllegalStateException("Is not a simple rule configuration");
                }
              }
            }
            break;
          case HEALTH_MANAGER:
            configBuilder.<SimpleRuleConfiguration.Builder>healthManagerNotificationRuleUuid(rule.getUuid(), /*checkForNull*/true);
            configBuilder.<SimpleRuleConfiguration.Builder>healthManagerNotificationRuleDescription(rule.getDescription(), /*checkForNull*/true);
            if (rule.getNotificationTargets() != null) {
              for (NotificationTarget target : rule.getNotificationTargets()) {
                switch (target.getTargetType()) {
                  case EMAIL:
                    configBuilder.<SimpleRuleConfiguration.Builder>healthManagerNotificationsEmail(target.getEmailAddress(), /*checkForNull*/true);
                    break;
                  case EMAIL_ROLE:
                    if (target.getRoleType() != NotificationTarget.RoleType.SUPERUSER) {
                      throw new IllegalStateException("Is not a simple rule configuration");
                    }
                    configBuilder.<SimpleRuleConfiguration.Builder>sendHealthManagerNotificationsToSuperUsers(true, /*checkForNull*/true);
                    break;
                  case EMAIL_DOMAIN:
                  default:
                    throw new IllegalStateException("Is not a simple rule configuration");
                }
              }
            }
            break;
          case QUOTA_MANAGER:
            // Setting the quota uuid after an alert or health uuid triggers the same cross check,
            // so the order of sources and rules does not change the outcome.
            configBuilder.<SimpleRuleConfiguration.Builder>quotaNotificationRuleUuid(rule.getUuid(), /*checkForNull*/true);
            configBuilder.<SimpleRuleConfiguration.Builder>quotaNotificationRuleDescription(rule.getDescription(), /*checkForNull*/true);
            if (rule.getNotificationTargets() != null) {
              for (NotificationTarget target : rule.getNotificationTargets()) {
                switch (target.getTargetType()) {
                  // Quota rules accept only a domain target, because a plain email or role target
                  // has no quota field in this model.
                  case EMAIL_DOMAIN:
                    configBuilder.<SimpleRuleConfiguration.Builder>quotaNotificationsEmailDomain(target.getEmailDomain(), /*checkForNull*/true);
                    break;
                  case EMAIL:
                  case EMAIL_ROLE:
                  default:
                    throw new IllegalStateException("Is not a simple rule configuration");
                }
              }
            }
            break;
          // Any source other than the three handled above cannot be represented and is rejected.
          default:
            throw new IllegalStateException("Is not a simple rule configuration");
          }
      }
    }
    // Slots for sources absent from the input stay null.
    return configBuilder.build();
}

  /**
   * Passes checkForNull false to every setter so the copy can be edited freely. Neither the
   * duplicate guards nor the uuid cross check run while copying.
   */
  public Builder toBuilder() {
    return new Builder()
        .alertNotificationRuleUuid(this.alertNotificationRuleUuid, /*checkForNull*/ false)
        .alertNotificationRuleDescription(this.alertNotificationRuleDescription, /*checkForNull*/ false)
        .sendAlertNotificationsToSuperUsers(this.sendAlertNotificationsToSuperUsers, /*checkForNull*/ false)
        .alertNotificationsEmail(this.alertNotificationsEmail, /*checkForNull*/ false)
        .healthManagerNotificationRuleUuid(this.healthManagerNotificationRuleUuid, /*checkForNull*/ false)
        .healthManagerNotificationRuleDescription(this.healthManagerNotificationRuleDescription, /*checkForNull*/ false)
        .sendHealthManagerNotificationsToSuperUsers(this.sendHealthManagerNotificationsToSuperUsers, /*checkForNull*/ false)
        .healthManagerNotificationsEmail(this.healthManagerNotificationsEmail, /*checkForNull*/ false)
        .quotaNotificationRuleUuid(this.quotaNotificationRuleUuid, /*checkForNull*/ false)
        .quotaNotificationRuleDescription(this.quotaNotificationRuleDescription, /*checkForNull*/ false)
        .quotaNotificationsEmailDomain(this.quotaNotificationsEmailDomain, /*checkForNull*/ false);
  }

  /**
   * Returns true if alert and health manager sources have the same rule setting.
   *
   * Considers the rule uuid, role and email.
   */
  private boolean hasAlertAndHealthManagerSameRuleSetting() {
    // Each field is normalized before hashing, so null and empty compare equal: an empty uuid and
    // a null uuid both become "uuidnull". The flag contributes "roletrue", "rolefalse" or
    // "rolenull".
    Hasher alertManagerHasher = new Hasher();
    alertManagerHasher.includeHashOf("uuid"
        + (Strings.isNullOrEmpty(alertNotificationRuleUuid) ?  "null" : alertNotificationRuleUuid));
    alertManagerHasher.includeHashOf("role"
        + (sendAlertNotificationsToSuperUsers == null ? "null" : String.valueOf(sendAlertNotificationsToSuperUsers)));
    alertManagerHasher.includeHashOf("email"
        + (Strings.isNullOrEmpty(alertNotificationsEmail) ? "null" : alertNotificationsEmail));

    // Uses the same prefixes and order as the alert hasher, so identical settings feed identical
    // strings. Descriptions are not part of the comparison.
    Hasher healthManagerHasher = new Hasher();
    healthManagerHasher.includeHashOf("uuid"
            + (Strings.isNullOrEmpty(healthManagerNotificationRuleUuid) ? "null"
            : healthManagerNotificationRuleUuid));
    healthManagerHasher.includeHashOf("role"
        + (sendHealthManagerNotificationsToSuperUsers == null ? "null" : String.valueOf(sendHealthManagerNotificationsToSuperUsers)));
    healthManagerHasher.includeHashOf("email"
            + (Strings.isNullOrEmpty(healthManagerNotificationsEmail) ? "null"
            : healthManagerNotificationsEmail));

    // Only the two final hash codes are compared, not the normalized strings themselves.
    return alertManagerHasher.getHashCode() == healthManagerHasher.getHashCode();
  }

  /**
   * Creates a NotificationRule for the given targets and sources.
   *
   * Returns null, if the given parameters are not complete.
   */
  @Nullable
  private static NotificationRule createNotificationRule(
      @Nullable String ruleUuid,
      @Nullable String ruleDescription,
      @Nullable Boolean sendToSuperUsers,
      @Nullable String email,
      @Nullable String emailDomain,
      NotificationRule.NotificationSource... sources) {
    // The builder collects sources as the loop accepts them. An early null return discards it
    // along with any sources already added.
    NotificationRule.Builder builder = new NotificationRule.Builder();
    // Rule must contain notification targets and sources only relevant for this form.

    for (NotificationRule.NotificationSource source : sources) {
      // Completeness is checked per source, but only when the rule has no uuid or its description
      // contains DEFAULT_RULE_DESCRIPTION. A stored rule with another description is rebuilt as
      // given even if it has no targets.
      if (Strings.isNullOrEmpty(ruleUuid)
              || (ruleDescription != null
              // rule has a description indicating it has been created by webconsole
              && ruleDescription.contains(DEFAULT_RULE_DESCRIPTION))) {
        switch (source) {
          case ALERT_MANAGER:
          case HEALTH_MANAGER:
            // By operator precedence this reads: null, or false with no email. Example: flag false
            // and email empty return null, dropping the rule, while flag true with an empty email
            // passes and yields a role target only.
            if (sendToSuperUsers == null
                || !sendToSuperUsers && Strings.isNullOrEmpty(email)) {
              return null;
            }
            break;
          case QUOTA_MANAGER:
            // A quota rule with no domain would have no target, so it is dropped.
            if (Strings.isNullOrEmpty(emailDomain)) {
              return null;
            }
            break;
          default:
            break;
        }
      }
      builder.addFilterSources(source);
    }
    // Severity and enabled are fixed to the values createOrThrow requires, so a rule built here
    // parses back into a configuration.
    builder.filterSeverity(NotificationRule.Severity.INFO_WARN_ERROR);
    builder.enabled(true);

    // Add notification targets
    if (!Strings.isNullOrEmpty(ruleUuid)) {
      // A null or empty uuid is not written, so the built rule carries no uuid from this form.
      builder.uuid(ruleUuid);
    }
    // Targets follow the arguments: a superuser role target when the flag is true, an EMAIL target
    // for a non-empty address, and an EMAIL_DOMAIN target for a non-empty domain. Alert and health
    // calls pass a null domain; quota calls pass a null flag and a null email.
    if (sendToSuperUsers != null && sendToSuperUsers) {
      builder.addNotificationTarget(
        new NotificationTarget.Builder()
            .targetType(NotificationTarget.TargetType.EMAIL_ROLE)
            .roleType(NotificationTarget.RoleType.SUPERUSER)
            .build());
    }
    if (!Strings.isNullOrEmpty(email)) {
      builder.addNotificationTarget(
          new NotificationTarget.Builder()
              .targetType(NotificationTarget.TargetType.EMAIL)
              .emailAddress(email)
              .build());
    }
    if (!Strings.isNullOrEmpty(emailDomain)) {
      builder.addNotificationTarget(
        new NotificationTarget.Builder()
            .targetType(NotificationTarget.TargetType.EMAIL_DOMAIN)
            .emailDomain(emailDomain)
            .build());
    }

    // Falling back to DEFAULT_RULE_DESCRIPTION lets later calls recognize this rule through the
    // contains check above.
    builder.description(
        Strings.isNullOrEmpty(ruleDescription) ? DEFAULT_RULE_DESCRIPTION : ruleDescription);

    return builder.build();
  }

  /**
   * Returns the one shared instance, whose flags are false, whose emails and domain are empty, and
   * whose uuids and descriptions are null.
   */
  public static SimpleRuleConfiguration getDefault() {
    return DEFAULT_CONFIG_FOR_UI;
  }

  /**
   * Mutable accumulator for SimpleRuleConfiguration. With checkForNull true, as used by
   * createOrThrow, each setter throws when its slot already holds a non-null value, and the uuid
   * setters also run the cross-source uuid check. With false, as used by toBuilder and the
   * default, a setter just assigns.
   */
  static class Builder {
    private String alertNotificationRuleUuid;
    private String alertNotificationRuleDescription;
    private Boolean sendAlertNotificationsToSuperUsers;
    private String alertNotificationsEmail;
    private String healthManagerNotificationRuleUuid;
    private String healthManagerNotificationRuleDescription;
    private Boolean sendHealthManagerNotificationsToSuperUsers;
    private String healthManagerNotificationsEmail;
    private String quotaNotificationRuleUuid;
    private String quotaNotificationRuleDescription;
    private String quotaNotificationsEmailDomain;

    public Builder() {}

    Builder alertNotificationRuleUuid(String alertNotificationRuleUuid, boolean checkForNull) {
      if (checkForNull && this.alertNotificationRuleUuid != null) {
        throw new IllegalStateException("alertNotificationRuleUuid already set");
      }
      this.alertNotificationRuleUuid = alertNotificationRuleUuid;

      // Runs after the assignment so the new value takes part in the comparison.
      if (checkForNull) allowConfigByUuidOrThrow();
      return this;
    }

    Builder alertNotificationRuleDescription(String alertNotificationRuleDescription, boolean checkForNull) {
      if (checkForNull && this.alertNotificationRuleDescription != null) {
        throw new IllegalStateException("alertNotificationRuleDescription already set");
      }
      this.alertNotificationRuleDescription = alertNotificationRuleDescription;
      return this;
    }

    Builder sendAlertNotificationsToSuperUsers(Boolean sendAlertNotificationsToSuperUsers, boolean checkForNull) {
      if (checkForNull && this.sendAlertNotificationsToSuperUsers != null) {
        throw new IllegalStateException("sendAlertNotificationsToSuperUsers already set");
      }
      this.sendAlertNotificationsToSuperUsers = sendAlertNotificationsToSuperUsers;
      return this;
    }

    Builder alertNotificationsEmail(String alertNotificationsEmail, boolean checkForNull) {
      if (checkForNull && this.alertNotificationsEmail != null) {
        throw new IllegalStateException("alertNotificationsEmail already set");
      }
      this.alertNotificationsEmail = alertNotificationsEmail;
      return this;
    }

    Builder healthManagerNotificationRuleUuid(String healthManagerNotificationRuleUuid, boolean checkForNull) {
      if (checkForNull && this.healthManagerNotificationRuleUuid != null) {
        throw new IllegalStateException("healthManagerNotificationRuleUuid already set");
      }
      this.healthManagerNotificationRuleUuid = healthManagerNotificationRuleUuid;

      if (checkForNull) allowConfigByUuidOrThrow();
      return this;
    }

    Builder healthManagerNotificationRuleDescription(String healthManagerNotificationRuleDescription, boolean checkForNull) {
      if (checkForNull && this.healthManagerNotificationRuleDescription != null) {
        throw new IllegalStateException("healthManagerNotificationRuleDescription already set");
      }
      this.healthManagerNotificationRuleDescription = healthManagerNotificationRuleDescription;
      return this;
    }

    Builder sendHealthManagerNotificationsToSuperUsers(Boolean sendHealthManagerNotificationsToSuperUsers, boolean checkForNull) {
      if (checkForNull && this.sendHealthManagerNotificationsToSuperUsers != null) {
        throw new IllegalStateException("sendHealthManagerNotificationsToSuperUsers already set");
      }
      this.sendHealthManagerNotificationsToSuperUsers = sendHealthManagerNotificationsToSuperUsers;
      return this;
    }

    Builder healthManagerNotificationsEmail(String healthManagerNotificationsEmail, boolean checkForNull) {
      if (checkForNull && this.healthManagerNotificationsEmail != null) {
        throw new IllegalStateException("healthManagerNotificationsEmail already set");
      }
      this.healthManagerNotificationsEmail = healthManagerNotificationsEmail;
      return this;
    }

    Builder quotaNotificationRuleUuid(String quotaNotificationRuleUuid, boolean checkForNull) {
      if (checkForNull && this.quotaNotificationRuleUuid != null) {
        throw new IllegalStateException("quotaNotificationRuleUuid already set");
      }
      this.quotaNotificationRuleUuid = quotaNotificationRuleUuid;

      if (checkForNull) allowConfigByUuidOrThrow();
      return this;
    }

    Builder quotaNotificationRuleDescription(String quotaNotificationRuleDescription, boolean checkForNull) {
      if (checkForNull && this.quotaNotificationRuleDescription != null) {
        throw new IllegalStateException("quotaNotificationRuleDescription already set");
      }
      this.quotaNotificationRuleDescription = quotaNotificationRuleDescription;
      return this;
    }

    Builder quotaNotificationsEmailDomain(String quotaNotificationsEmailDomain, boolean checkForNull) {
      if (checkForNull && this.quotaNotificationsEmailDomain != null) {
        throw new IllegalStateException("quotaNotificationsEmailDomain already set");
      }
      this.quotaNotificationsEmailDomain = quotaNotificationsEmailDomain;
      return this;
    }

    /**
     * Throws when the quota uuid equals the alert or health uuid, which happens when one rule
     * mixes QUOTA_MANAGER with another source. Nothing is checked while the quota uuid is null.
     * Example: a rule with sources ALERT_MANAGER and QUOTA_MANAGER and uuid "r1" sets the alert
     * uuid to "r1" and then the quota uuid to "r1", and that second call throws.
     */
    private void allowConfigByUuidOrThrow() {
      if (this.quotaNotificationRuleUuid != null
          && (this.quotaNotificationRuleUuid.equals(this.alertNotificationRuleUuid)
              || this.quotaNotificationRuleUuid.equals(this.healthManagerNotificationRuleUuid))) {
        throw new IllegalStateException(
            "Quota Manager source defined in combination with Alert/Health"
                + " Manager sources is not allowed for a simple rule configuration.");
      }
    }

    /**
     * No further validation happens here; whatever the setters accepted is copied as is.
     */
    SimpleRuleConfiguration build() {
      return new SimpleRuleConfiguration(this);
    }
  }
}
