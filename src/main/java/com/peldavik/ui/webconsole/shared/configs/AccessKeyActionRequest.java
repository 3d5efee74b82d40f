/*
 * Describes one create or delete operation on an access key, chosen through the two static
 * factories. Each factory uses its own private constructor. Create requests carry type, validity
 * and tenant but no key id. Delete requests carry only user and key id, leaving type and tenant
 * null and validity 0. There are no setters, so state is fixed at construction apart from
 * deserialization.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Represents create and delete requests for access keys */
public class AccessKeyActionRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  public static enum Action {
    CREATE,
    DELETE
  }

  private Action action;
  private String userId;
  @Nullable private String accessKeyId;
  @Nullable private AccessKeyCredentials.AccessKeyType type;
  private int validityInDays;
  @Nullable private String tenantId;

  /**
   * Leaves every field null or zero, including action, so callers must not assume an action is
   * set.
   */
  public AccessKeyActionRequest() {}

  private AccessKeyActionRequest(
      @Nonnull String userId,
      int validityInDays,
      AccessKeyCredentials.AccessKeyType type,
      @Nullable String tenantId,
      Action action) {
    this.action = action;
    this.type = type;
    this.userId = userId;
    this.validityInDays = validityInDays;
    this.tenantId = tenantId;
  }

  /**
   * Used only for deletes. The fields that apply only to creation stay at their defaults.
   */
  private AccessKeyActionRequest(String userId, String accessKeyId, Action action) {
    this.action = action;
    this.userId = userId;
    this.accessKeyId = accessKeyId;
  }

  /**
   * The parameter order differs from the private constructor's (type first here, userId first
   * there). This method reorders the arguments, so keep both in step when adding fields.
   */
  public static AccessKeyActionRequest constructCreateAccessKeyRequest(
      AccessKeyCredentials.AccessKeyType type, String userId, int validityInDays, String tenantId) {
    return new AccessKeyActionRequest(userId, validityInDays, type, tenantId, Action.CREATE);
  }

  public static AccessKeyActionRequest constructDeleteAccessKeyRequest(
      String userId, String accessKeyId) {
    return new AccessKeyActionRequest(userId, accessKeyId, Action.DELETE);
  }

  public Action getAction() {
    return action;
  }

  public String getUserId() {
    return userId;
  }

  public String getAccessKeyId() {
    return accessKeyId;
  }

  public int getValidityInDays() {
    return validityInDays;
  }

  public AccessKeyCredentials.AccessKeyType getType() {
    return type;
  }

  @Nullable
  public String getTenantId() {
    return tenantId;
  }
}
