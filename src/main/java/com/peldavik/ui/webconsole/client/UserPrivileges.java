/*
 * Holds the logged-in user's identity, tenant memberships, license category and, for each UI page
 * or feature, the list of access types granted to that user. A static table built when the class
 * loads maps each feature to the roles allowed on it and the access type each role gets.
 * setUserPrivileges must run first: it stores the login response fields, resolves a single UiRole,
 * and for every UiFeature combines the table with the response's global feature flags to fill
 * featureAccessMap, then fires UserPrivilegesSetEvent. hasAccessToFeature and getLandingPage read
 * only that map, so before that call every check is false and getLandingPage returns null.
 */
package com.peldavik.ui.webconsole.client;

import com.google.common.collect.ImmutableList;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.state.DeviceListState;
import com.peldavik.ui.webconsole.client.state.MainPageState;
import com.peldavik.ui.webconsole.client.state.MyPeldavikPageState;
import com.peldavik.ui.webconsole.client.state.VolumeListState;
import com.peldavik.ui.webconsole.client.state.XssuiPlace;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.GlobalFeatureIdentifier;
import com.peldavik.ui.webconsole.shared.configs.License;
import com.peldavik.ui.webconsole.shared.login.LoginResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UserPrivileges {
  /**
   * Access types are separate values with no ordering: hasAccessToFeature(page) asks only for
   * FULL, so a READONLY or LIMITED_ACTIONS grant does not satisfy it unless the caller also lists
   * that type.
   */
  public enum AccessType {
    FULL, LIMITED_ACTIONS, READONLY
  }

  /**
   * setUserPrivileges resolves exactly one of these per login, and the permission table below is
   * keyed by it.
   */
  public enum UiRole {
    SUPER_USER,
    SUPER_USER_READONLY,
    FILESYSTEM_ADMIN,
    FILESYSTEM_ADMIN_READONLY,
    TENANT_ADMIN,
    TENANT_MEMBER,
    HARDWARE_OPERATOR,
    UNPRIVILEGED_USER
  }

  /**
   * Pairs a role with the access type it receives on one feature; it has no setters and is built
   * only through create.
   */
  public static class Role {
    private UiRole userRole;
    private AccessType accessType;

    private Role(UiRole userRole, AccessType accessType) {
      this.userRole = userRole;
      this.accessType = accessType;
    }

    public static final Role create(UiRole userRole, AccessType accessType) {
      return new Role(userRole, accessType);
    }

    public UiRole getUiRole() {
      return userRole;
    }

    public AccessType getAccessType() {
      return accessType;
    }
  }

  /**
   * Constants after CLI_AND_API_LINKS are capabilities rather than pages, and most of them are
   * also gated by a licensed global feature flag. Every constant needs a case in createMap, or
   * class initialization fails.
   */
  public enum UiFeature {
    DASHBOARD,
    ALERTS,
    LICENSE,
    VOLUMES,
    MY_USAGE,
    QUOTAS,
    CLIENTS,
    TASKS,
    AUDIT_LOG,
    LATEST_AUDIT_LOG,
    SERVICES,
    SERVICE_PAGE,
    DEVICES,
    CONFIG,
    SECURITY,
    POLICY_RULES,
    NETWORK,
    NFS_CONFIG,
    GENERAL_CONFIG,
    TENANTS,
    USER_CONFIG,
    EXTERNAL_STORAGE_LOCATION,
    SMTP,
    S3,
    HEALTH_MANAGER,
    DEVICE_MANAGER,
    DNS_SERVER_CONFIG,
    ALERT_RULES,
    NOTIFICATION_RULES,
    CERTIFICATE_CONFIG,
    SUPPORT_DUMP,
    MY_PELDAVIK_PAGE,
    CREATE_ACCESS_KEYS,
    MENU_DATA,
    CLI_AND_API_LINKS,

    // Features (not pages)
    FEATURE_ERASURE_CODING,
    FEATURE_ENCRYPTION,
    FEATURE_ENCRYPTED_TLS,
    FEATURE_SERVICE_CERTIFICATES,
    FEATURE_FILE_SYSTEM_ACCESS_KEYS,
    FEATURE_MANAGEMENT_UNPRIVILEGED_USER,
    FEATURE_MANAGEMENT_DIFFERENTIATED_ROLES,
    FEATURE_COPY_WORKER,
    FEATURE_ASYNC_REPLICATION,
    FEATURE_FEDERATION,
    FEATURE_SNAPSHOTS,
    FEATURE_MULTI_TENANCY,
    FEATURE_WINDOWS_CLIENT,
    FEATURE_MACOS_CLIENT,
    CLIENT_COUNT_LIMIT_100,
    FEATURE_RDMA,
    FEATURE_QUERY_ENGINE
  }

  /**
   * Built once at class load and wrapped unmodifiable; features with an empty case in createMap
   * have no key here, and getAccessType then yields null for them.
   */
  private static final Map<UiFeature, List<Role>> USER_PERMISSIONS_MAP = createMap();
  /**
   * Filled by setUserPrivileges with one entry per UiFeature, overwriting the previous login's
   * entries; a value may be null or empty, and both mean no access.
   */
  private final Map<UiFeature, List<AccessType>> featureAccessMap;

  private EventBus eventBus;

  private String loggedInUserId;
  private String loggedInTenantId;
  private String primaryGroup;
  private boolean isDefaultPeldavikUser;
  private boolean isBuiltinDbUser;
  @Nullable
  private List<String> adminOfTenants;
  @Nullable
  private Set<String> memberOfTenants;
  private License.LicenseCategory licenseCategory;

  @Inject
  public UserPrivileges(EventBus eventBus) {
    this.eventBus = eventBus;
    this.featureAccessMap = new HashMap<>();
  }

  public void setUserPrivileges(LoginResponse loginResponse) {
    loggedInUserId = loginResponse.getLoggedInUserId();
    loggedInTenantId = loginResponse.getLoggedInTenantId();
    primaryGroup = loginResponse.getPrimaryGroup();
    isDefaultPeldavikUser = loginResponse.isDefaultPeldavikUser();
    isBuiltinDbUser = loginResponse.isBuiltinDbUser();
    adminOfTenants = loginResponse.getAdminOfTenants();
    // An absent or empty tenant collection is stored as null, so later code only has to handle
    // null; a non-empty one is copied into a HashSet for contains checks.
    memberOfTenants = loginResponse.getMemberOfTenants() != null && !loginResponse.getMemberOfTenants().isEmpty() ? new HashSet(loginResponse.getMemberOfTenants()) : null;
    licenseCategory = loginResponse.getLicenseCategory();
    // The returned role is wrapped in a one-element list below; getAccessType collects access
    // types for each role it is given.
    UiRole uiRole = UserUtils.convertToUiRole(loginResponse.getUserRole(), adminOfTenants, memberOfTenants);
    // Every constant is recomputed, so if getAccessType throws for a global feature missing from
    // the response, the loop stops midway and the event below is not fired.
    for(UiFeature uiFeature : UiFeature.values()){
      featureAccessMap.put(uiFeature, getAccessType(uiFeature, loginResponse.getGlobalFeatureAccessMap(), Arrays.asList(uiRole)));
    }
    // Fired only after the map is fully filled, so listeners reading access see this login's final
    // result.
    eventBus.fireEvent(new UserPrivilegesSetEvent());
  }

  public boolean hasAccessToFeature(UiFeature page) {
    return hasAccessToFeature(page, AccessType.FULL);
  }

  /**
   * Returns true when at least one requested type is in the granted list. For example, a
   * HARDWARE_OPERATOR gets [LIMITED_ACTIONS] on DEVICES, so hasAccessToFeature(DEVICES) is false
   * but hasAccessToFeature(DEVICES, LIMITED_ACTIONS) is true. With no requested types it returns
   * false.
   */
  public boolean hasAccessToFeature(UiFeature page, AccessType... reqAccessType) {
    if(featureAccessMap.get(page) == null){
      return false;
    }
    List<AccessType> accessTypes = featureAccessMap.get(page);
    // The features with no table entry, unlicensed features and roles not listed for a feature all
    // end here as null or an empty list.
    if (accessTypes == null || accessTypes.isEmpty()) {
      return false;
    }
    for (AccessType accessType : reqAccessType) {
      if (accessTypes.contains(accessType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * return landing page based on access permission.
   *
   * @return landing Page
   */
  @Nullable
  public XssuiPlace getLandingPage() {
    // Checks run in a fixed order and the first match wins. For example, TENANT_ADMIN has no
    // DASHBOARD entry but gets FULL on VOLUMES, so it lands on the volume list. HARDWARE_OPERATOR
    // reaches devices through LIMITED_ACTIONS. UNPRIVILEGED_USER reaches the last check only if
    // that feature's global flag is true.
    if (hasAccessToFeature(UiFeature.DASHBOARD, AccessType.FULL, AccessType.READONLY)) {
      return new MainPageState();
    }
    if (hasAccessToFeature(UiFeature.VOLUMES, AccessType.FULL, AccessType.READONLY)) {
      return new VolumeListState();
    }
    if (hasAccessToFeature(UiFeature.DEVICES, AccessType.FULL, AccessType.LIMITED_ACTIONS, AccessType.READONLY)) {
      return new DeviceListState();
    }
    if (hasAccessToFeature(UiFeature.FEATURE_MANAGEMENT_UNPRIVILEGED_USER, AccessType.FULL)) {
      return new MyPeldavikPageState();
    }
    Tools.log("no page access");
    return null;
  }

  public String getLoggedInUser() {
    return loggedInUserId;
  }

  @Deprecated
  public String getPrimaryGroup() {
    return primaryGroup;
  }

  public String getLoggedInTenantId() {
    return loggedInTenantId;
  }

  @Nullable
  public List<String> getAdminOfTenants() {
    return adminOfTenants;
  }

  @Nullable
  public Set<String> getMemberOfTenants() {
    return memberOfTenants;
  }

  /**
   * Merges both tenant collections through a set, so an id that appears in both is returned once;
   * the order is not preserved. The result is an empty list when neither collection is set.
   */
  public List<String> getAdminAndMemberOfTenants() {
    Set<String> adminAndMemberOf = new HashSet<>();
    if(adminOfTenants!=null&&!adminOfTenants.isEmpty()) {
      adminAndMemberOf.addAll(adminOfTenants);
    }
    if(memberOfTenants!=null&&!memberOfTenants.isEmpty()) {
      adminAndMemberOf.addAll(memberOfTenants);
    }
    return new ArrayList<>(adminAndMemberOf);
  }

  public boolean isDefaultPeldavikUser(){
    return isDefaultPeldavikUser;
  }
  public boolean isBuiltinDbUser() {
    return isBuiltinDbUser;
  }

  public boolean isMemberOfTenant(String tenantUuid) {
    // Also false when the login response gave an empty collection, because setUserPrivileges
    // stores that as null.
    return memberOfTenants == null ? false : memberOfTenants.contains(tenantUuid);
  }

  public boolean canUseSupport() {
    // Only a known category that is neither the free edition nor an implicit evaluation allows
    // support; a null category, as before login, gives false.
    return licenseCategory != null
        && licenseCategory != License.LicenseCategory.FREE_EDITION
        && licenseCategory != License.LicenseCategory.IMPLICIT_EVALUATION;
  }

  public License.LicenseCategory getLicenseCategory() {
    return licenseCategory;
  }

  /**
   * Runs during static initialization. Fall-through groups share one list, and the first role
   * listed wins no precedence because getAccessType collects every match. Some groups grant FULL
   * to read-only roles, for example SUPER_USER_READONLY on MY_PELDAVIK_PAGE.
   */
  private static final Map<UiFeature, List<Role>> createMap() {
    Map<UiFeature, List<Role>> map = new HashMap<>();
    for (UiFeature page : UiFeature.values()) {
      switch (page) {
        // SUPER-USER Only
        case DASHBOARD:
        case GENERAL_CONFIG:
        case NETWORK:
        case NFS_CONFIG:
        case SECURITY:
        case LICENSE:
        case SERVICES:
        case AUDIT_LOG:
        case SERVICE_PAGE:
        case SMTP:
        case USER_CONFIG:
        case EXTERNAL_STORAGE_LOCATION:
        case CONFIG:
        case CERTIFICATE_CONFIG:
        case S3:
        case HEALTH_MANAGER:
        case DEVICE_MANAGER:
        case DNS_SERVER_CONFIG:
        case ALERT_RULES:
        case NOTIFICATION_RULES:
        case ALERTS:
        case SUPPORT_DUMP:
        case FEATURE_ENCRYPTED_TLS:
        case FEATURE_SERVICE_CERTIFICATES:
        case FEATURE_MANAGEMENT_DIFFERENTIATED_ROLES:
          map.put(page, ImmutableList.of(
              Role.create(UiRole.SUPER_USER_READONLY, AccessType.READONLY),
              Role.create(UiRole.SUPER_USER, AccessType.FULL)
          ));
          break;
        // Tenant admins get LIMITED_ACTIONS here, so a plain hasAccessToFeature(TENANTS) check is
        // false for them.
        case TENANTS:
        case FEATURE_MULTI_TENANCY:
          map.put(page,
              ImmutableList.of(
                  Role.create(UiRole.TENANT_ADMIN, AccessType.LIMITED_ACTIONS),
                  Role.create(UiRole.FILESYSTEM_ADMIN, AccessType.FULL),
                  Role.create(UiRole.FILESYSTEM_ADMIN_READONLY, AccessType.READONLY),
                  Role.create(UiRole.SUPER_USER_READONLY, AccessType.READONLY),
                  Role.create(UiRole.SUPER_USER, AccessType.FULL)
              )
          );
        break;
        // SUPER-USER & filesystem admin and read only users
        case POLICY_RULES:
        case FEATURE_ENCRYPTION:
        case FEATURE_ERASURE_CODING:
        case LATEST_AUDIT_LOG:
          map.put(page,
              ImmutableList.of(
                  Role.create(UiRole.FILESYSTEM_ADMIN, AccessType.FULL),
                  Role.create(UiRole.FILESYSTEM_ADMIN_READONLY, AccessType.READONLY),
                  Role.create(UiRole.SUPER_USER_READONLY, AccessType.READONLY),
                  Role.create(UiRole.SUPER_USER, AccessType.FULL)
              )
          );
          break;
        // SUPER-USER & filesystem admin & tenant admin
        case VOLUMES:
        case FEATURE_ASYNC_REPLICATION:
        case FEATURE_SNAPSHOTS:
          map.put(page,
              ImmutableList.of(
                  Role.create(UiRole.SUPER_USER, AccessType.FULL),
                  Role.create(UiRole.SUPER_USER_READONLY, AccessType.READONLY),
                  Role.create(UiRole.FILESYSTEM_ADMIN, AccessType.FULL),
                  Role.create(UiRole.FILESYSTEM_ADMIN_READONLY, AccessType.READONLY),
                  Role.create(UiRole.TENANT_ADMIN, AccessType.FULL)
              )
          );
          break;
        // No read-only role is listed, so SUPER_USER_READONLY and FILESYSTEM_ADMIN_READONLY
        // receive an empty list for this feature.
        case FEATURE_QUERY_ENGINE:
          map.put(page,
              ImmutableList.of(
                  Role.create(UiRole.TENANT_MEMBER, AccessType.FULL),
                  Role.create(UiRole.TENANT_ADMIN, AccessType.FULL),
                  Role.create(UiRole.FILESYSTEM_ADMIN, AccessType.FULL),
                  Role.create(UiRole.SUPER_USER, AccessType.FULL)
              )
          );
          break;
        // All roles except hardware operator
        case MY_PELDAVIK_PAGE:
        case CREATE_ACCESS_KEYS:
        case FEATURE_MANAGEMENT_UNPRIVILEGED_USER:
          map.put(page, ImmutableList.of(
              Role.create(UiRole.UNPRIVILEGED_USER, AccessType.FULL),
              Role.create(UiRole.SUPER_USER, AccessType.FULL),
              Role.create(UiRole.SUPER_USER_READONLY, AccessType.FULL),
              Role.create(UiRole.FILESYSTEM_ADMIN, AccessType.FULL),
              Role.create(UiRole.FILESYSTEM_ADMIN_READONLY, AccessType.FULL),
              Role.create(UiRole.TENANT_ADMIN, AccessType.FULL),
              Role.create(UiRole.TENANT_MEMBER, AccessType.FULL)
          ));
          break;
        // All roles except unprivileged user
        case MENU_DATA:
          map.put(page, ImmutableList.of(
              Role.create(UiRole.SUPER_USER, AccessType.FULL),
              Role.create(UiRole.SUPER_USER_READONLY, AccessType.FULL),
              Role.create(UiRole.FILESYSTEM_ADMIN, AccessType.FULL),
              Role.create(UiRole.FILESYSTEM_ADMIN_READONLY, AccessType.FULL),
              Role.create(UiRole.TENANT_ADMIN, AccessType.FULL),
              Role.create(UiRole.TENANT_MEMBER, AccessType.FULL),
              Role.create(UiRole.HARDWARE_OPERATOR, AccessType.FULL)
          ));
          break;
        // All Access
        case CLI_AND_API_LINKS:
          map.put(page, ImmutableList.of(
              Role.create(UiRole.UNPRIVILEGED_USER, AccessType.FULL),
              Role.create(UiRole.SUPER_USER, AccessType.FULL),
              Role.create(UiRole.SUPER_USER_READONLY, AccessType.FULL),
              Role.create(UiRole.FILESYSTEM_ADMIN, AccessType.FULL),
              Role.create(UiRole.FILESYSTEM_ADMIN_READONLY, AccessType.FULL),
              Role.create(UiRole.TENANT_ADMIN, AccessType.FULL),
              Role.create(UiRole.TENANT_MEMBER, AccessType.FULL),
              Role.create(UiRole.HARDWARE_OPERATOR, AccessType.FULL)
          ));
          break;
        // SUPER-USER & filesystem admin and tenant admin
        case QUOTAS:
          map.put(page, ImmutableList.of(
              Role.create(UiRole.SUPER_USER, AccessType.FULL),
              Role.create(UiRole.SUPER_USER_READONLY, AccessType.READONLY),
              Role.create(UiRole.FILESYSTEM_ADMIN, AccessType.FULL),
              Role.create(UiRole.FILESYSTEM_ADMIN_READONLY, AccessType.READONLY),
              Role.create(UiRole.TENANT_ADMIN, AccessType.LIMITED_ACTIONS)
          ));
          break;
        // SUPER-USER, filesystem admin and tenant users
        case MY_USAGE:
          map.put(page, ImmutableList.of(
              Role.create(UiRole.SUPER_USER, AccessType.FULL),
              Role.create(UiRole.SUPER_USER_READONLY, AccessType.READONLY),
              Role.create(UiRole.FILESYSTEM_ADMIN, AccessType.FULL),
              Role.create(UiRole.FILESYSTEM_ADMIN_READONLY, AccessType.READONLY),
              Role.create(UiRole.TENANT_ADMIN, AccessType.FULL),
              Role.create(UiRole.TENANT_MEMBER, AccessType.FULL)
          ));
          break;
        // Super User and HARDWARE User
        case DEVICES:
          map.put(page, ImmutableList.of(Role.create(UiRole.SUPER_USER, AccessType.FULL),
              Role.create(UiRole.SUPER_USER_READONLY, AccessType.READONLY),
              Role.create(UiRole.HARDWARE_OPERATOR, AccessType.LIMITED_ACTIONS)
          ));
          break;
        // SUPER-USER and Feature copy worker
        case TASKS:
        case FEATURE_COPY_WORKER:
          map.put(page, ImmutableList.of(Role.create(UiRole.SUPER_USER, AccessType.FULL),
              Role.create(UiRole.SUPER_USER_READONLY, AccessType.READONLY),
              Role.create(UiRole.FILESYSTEM_ADMIN, AccessType.LIMITED_ACTIONS),
              Role.create(UiRole.TENANT_ADMIN, AccessType.LIMITED_ACTIONS),
              Role.create(UiRole.TENANT_MEMBER, AccessType.LIMITED_ACTIONS)
          ));
          break;
        // SUPER-USER only
        case CLIENTS:
          map.put(page, ImmutableList.of(Role.create(UiRole.SUPER_USER, AccessType.FULL),
              Role.create(UiRole.SUPER_USER_READONLY, AccessType.READONLY)));
          break;
        // No role-based access entries
        case FEATURE_FILE_SYSTEM_ACCESS_KEYS:
        case FEATURE_FEDERATION:
        case FEATURE_MACOS_CLIENT:
        case FEATURE_WINDOWS_CLIENT:
        case FEATURE_RDMA:
        case CLIENT_COUNT_LIMIT_100:
          break;
        default:
          // Reached only by a UiFeature constant without a case. The exception aborts class
          // initialization, so a new constant needs a case here.
          throw new IllegalStateException("Unknown UI feature: " + page);
      }
    }
    return Collections.unmodifiableMap(map);
  }

  /**
   * The license gate is checked before roles. A mapped global feature whose flag is missing from
   * the map throws, and a false flag returns null. Otherwise the method returns null when there
   * are no roles or no table entry, and an empty list when a role is simply not listed. For
   * example, FEATURE_MULTI_TENANCY with its flag true and role TENANT_ADMIN yields
   * [LIMITED_ACTIONS].
   */
  private static List<AccessType> getAccessType(UiFeature feature, Map<GlobalFeatureIdentifier, Boolean> globalFeatures, List<UiRole> roles) {
    GlobalFeatureIdentifier globalFeatureId = convertUiFeatureToGlobalFeatureIfExists(feature);
    if(globalFeatureId!=null){
      Boolean licensedFeature = globalFeatures.get(globalFeatureId);
      if(licensedFeature == null) {
        throw new IllegalStateException("Global feature is not supported: " + globalFeatureId);
      }
      // The Boolean is unboxed here; null was already handled above.
      if(licensedFeature == false){
        return null;
      }
    }
    if(roles==null || roles.isEmpty()) {
      return null;
    }
    List<Role> uiRoles = USER_PERMISSIONS_MAP.get(feature);
    if(uiRoles==null){
      return null;
    }
    List<AccessType> accessTypes = new ArrayList<>();
    // Each role is matched against every entry, so one role listed twice for a feature would
    // contribute both access types.
    for (UiRole role : roles) {
      for (Role userPermission: uiRoles) {
        if (userPermission.getUiRole() == role &&
            userPermission.getAccessType() != null) {
          accessTypes.add(userPermission.getAccessType());
        }
      }
    }
    return accessTypes;
  }

  /**
   * Returns the license flag that gates a UI feature, or null for pages and other features that
   * need no license check. FEATURE_MANAGEMENT_DIFFERENTIATED_ROLES maps to an identifier whose
   * name lacks the FEATURE_ prefix.
   */
  private static GlobalFeatureIdentifier convertUiFeatureToGlobalFeatureIfExists(UiFeature uiFeature){
    switch (uiFeature) {
      case FEATURE_MULTI_TENANCY:
        return GlobalFeatureIdentifier.FEATURE_MULTI_TENANCY;
      case FEATURE_QUERY_ENGINE:
        return GlobalFeatureIdentifier.FEATURE_QUERY_ENGINE;
      case FEATURE_ENCRYPTION:
        return GlobalFeatureIdentifier.FEATURE_ENCRYPTION;
      case FEATURE_ERASURE_CODING:
        return GlobalFeatureIdentifier.FEATURE_ERASURE_CODING;
      case FEATURE_ASYNC_REPLICATION:
        return GlobalFeatureIdentifier.FEATURE_ASYNC_REPLICATION;
      case FEATURE_SNAPSHOTS:
        return GlobalFeatureIdentifier.FEATURE_SNAPSHOTS;
      case FEATURE_MANAGEMENT_UNPRIVILEGED_USER:
        return GlobalFeatureIdentifier.FEATURE_MANAGEMENT_UNPRIVILEGED_USER;
      case FEATURE_COPY_WORKER:
        return GlobalFeatureIdentifier.FEATURE_COPY_WORKER;
      case FEATURE_ENCRYPTED_TLS:
        return GlobalFeatureIdentifier.FEATURE_ENCRYPTED_TLS;
      case FEATURE_SERVICE_CERTIFICATES:
        return GlobalFeatureIdentifier.FEATURE_SERVICE_CERTIFICATES;
      case FEATURE_MANAGEMENT_DIFFERENTIATED_ROLES:
        return GlobalFeatureIdentifier.MANAGEMENT_DIFFERENTIATED_ROLES;
      case FEATURE_MACOS_CLIENT:
        return GlobalFeatureIdentifier.FEATURE_MACOS_CLIENT;
      case FEATURE_WINDOWS_CLIENT:
        return GlobalFeatureIdentifier.FEATURE_WINDOWS_CLIENT;
      case FEATURE_RDMA:
        return GlobalFeatureIdentifier.FEATURE_RDMA;
      case FEATURE_FEDERATION:
        return GlobalFeatureIdentifier.FEATURE_FEDERATION;
      case CLIENT_COUNT_LIMIT_100:
        return GlobalFeatureIdentifier.CLIENT_COUNT_LIMIT_100;
      case FEATURE_FILE_SYSTEM_ACCESS_KEYS:
        return GlobalFeatureIdentifier.FEATURE_FILE_SYSTEM_ACCESS_KEYS;
      default:
        return null;
    }
  }
}
