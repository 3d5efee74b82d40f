/*
 * Translates between the server-side UserRole and the client UiRole, folding tenant admin and
 * member status into the UI role, and formats a user's groups for display. convertFromUiRole maps
 * the privileged UI roles back and returns null for the unprivileged and tenant ones. The String
 * overload of convertToUiRole wraps non-empty tenant ids into one-element collections and passes
 * them to the collection overload, which makes the actual decision. formatUserGroups renders the
 * groups sorted with the primary group first, or a placeholder when there is nothing to show.
 */
package com.peldavik.ui.webconsole.client;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableList;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiRole;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.shared.login.UserRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class UserUtils {

  private UserUtils() {}

  /**
   * @return null if UiRole is an unprivileged or tenant role
   */
  @Nullable
  public static UserRole convertFromUiRole(UiRole role) {
    switch (role) {
      case SUPER_USER:
        return UserRole.SUPER_USER;
      case SUPER_USER_READONLY:
        return UserRole.SUPER_USER_READONLY;
      case FILESYSTEM_ADMIN:
        return UserRole.FILESYSTEM_ADMIN;
      case FILESYSTEM_ADMIN_READONLY:
        return UserRole.FILESYSTEM_ADMIN_READONLY;
      case HARDWARE_OPERATOR:
        return UserRole.HARDWARE_OPERATOR;
      case UNPRIVILEGED_USER:
      case TENANT_ADMIN:
      case TENANT_MEMBER:
        return null;
      }
    // Reached for any UiRole value the switch does not list; a null role fails earlier, at the
    // switch itself.
    throw new IllegalStateException("Unknown UI role: " + role);
  }

  /**
   * Combines all roles to UiRole
   *
   * @param tenantAdmin id of the tenant when user is admin
   * @param tentantMember id of the tenant when user is member of tenant
   */
  @Nullable
  public static UiRole convertToUiRole(@Nullable UserRole role, @Nullable String tenantAdmin,
      @Nullable String tentantMember) {

    // Null or empty ids stay null, so the delegate reads them the same way as an absent tenant
    // role.
    List<String> adminOfTenants = null;
    Set<String> memberOfTenants = null;
    if (!Strings.isNullOrEmpty(tenantAdmin)) {
      adminOfTenants = ImmutableList.of(tenantAdmin);
    }
    if (!Strings.isNullOrEmpty(tentantMember)) {
      memberOfTenants = ImmutableSet.of(tentantMember);
    }
    return convertToUiRole(role, adminOfTenants, memberOfTenants);
  }

  /**
   * Combines all roles to UiRole
   */
  @Nullable
  public static UiRole convertToUiRole(@Nullable UserRole role,
      @Nullable List<String> adminOfTenants, @Nullable Set<String> memberOfTenants) {
    if (role != null) {
      switch (role) {
        case SUPER_USER:
          return UiRole.SUPER_USER;
        case SUPER_USER_READONLY:
          return UiRole.SUPER_USER_READONLY;
        case FILESYSTEM_ADMIN:
          return UiRole.FILESYSTEM_ADMIN;
        case FILESYSTEM_ADMIN_READONLY:
          return UiRole.FILESYSTEM_ADMIN_READONLY;
        case HARDWARE_OPERATOR:
          return UiRole.HARDWARE_OPERATOR;
        // Tenant admin outranks tenant member, so a user with entries in both collections gets
        // TENANT_ADMIN.
        case UNPRIVILEGED_USER:
          if ((adminOfTenants != null) && !adminOfTenants.isEmpty()) {
            return UiRole.TENANT_ADMIN;
          } else if ((memberOfTenants != null) && !memberOfTenants.isEmpty()) {
            return UiRole.TENANT_MEMBER;
          }
          return UiRole.UNPRIVILEGED_USER;

      }
    } else {
      // With no server role, tenant status alone decides, again with admin taking precedence over
      // member.
      if ((adminOfTenants != null) && !adminOfTenants.isEmpty()) {
        return UiRole.TENANT_ADMIN;
      } else if ((memberOfTenants != null) && !memberOfTenants.isEmpty()) {
        return UiRole.TENANT_MEMBER;
      }
    }
    // For example, a null role with an empty admin list and a null member set ends here with null.
    return null;
  }

  public static String formatUserGroups(@Nullable String primaryGroup,
      @Nullable List<String> userGroups) {
    // Returns the placeholder when there is neither a primary group nor any group entries.
    if (Strings.isNullOrEmpty(primaryGroup) && ((userGroups == null) || userGroups.isEmpty())) {
      return XssuiConstants.EMPTY_VALUE_PLACEHOLDER;
    }
    List<String> tableGroups = new ArrayList<>();

    if ((userGroups != null) && !userGroups.isEmpty()) {
      for (String group : userGroups) {
        // The primary group is dropped from the sorted list here because it is re-added at the
        // front with its own label.
        if (group.equals(primaryGroup)) {
          continue;
        }
        tableGroups.add(group);
      }
      Collections.sort(tableGroups, new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
          return o1.compareTo(o2);
        }
      });
      // The primary group is shown only if it also appears in userGroups: primary "staff" with
      // groups [wheel, staff, adm] gives the staff label followed by "adm, wheel", but the same
      // primary with groups [wheel] gives just "wheel".
      if (!Strings.isNullOrEmpty(primaryGroup) && userGroups.contains(primaryGroup)) {
        tableGroups.add(0, SharedMessages.MESSAGES.primaryGroup(primaryGroup));
      }
    }
    // Reached when a primary group is set but userGroups is null or empty, because nothing was
    // added to the list.
    if (tableGroups.isEmpty()) {
      return XssuiConstants.EMPTY_VALUE_PLACEHOLDER;
    }
    return Joiner.on(", ").skipNulls().join(tableGroups);
  }
}
