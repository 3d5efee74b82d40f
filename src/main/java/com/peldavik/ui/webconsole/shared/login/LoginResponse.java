/*
 * Carries what the console learns about a logged-in user: ids, primary group, user kind flags, an
 * optional role, lists of tenants the user administers or belongs to, a per-feature access map and
 * a license category. It can be sent by both Java serialization and GWT RPC. The Builder gathers
 * these values, creating list and map fields only on their first add, and build copies them into
 * the response. isUnprivilegedUser and isTenantAdmin derive access levels from the role together
 * with the two tenant lists.
 */
package com.peldavik.ui.webconsole.shared.login;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.peldavik.ui.webconsole.shared.GlobalFeatureIdentifier;
import com.peldavik.ui.webconsole.shared.configs.License.LicenseCategory;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class LoginResponse implements Serializable, IsSerializable {
	private static final long serialVersionUID = 1L;

	public static class Builder {
		private String loggedInUserId;
		private String loggedInTenantId;
		private String primaryGroup;
		private boolean isSystemUser; 
		private boolean isDefaultPeldavikUser;
		private boolean isBuiltinDbUser;
		/**
		 * Null means no role was set; both derived checks treat null the same as
		 * UNPRIVILEGED_USER.
		 */
		@Nullable private UserRole userRole;
		@Nullable private List<String> adminOfTenants;
		@Nullable private List<String> memberOfTenants;
		private Map<GlobalFeatureIdentifier, Boolean> globalFeatureAccessMap;
		private LicenseCategory licenseCategory;
		
		public Builder() {
			super();
		}
		
		public Builder loggedInUserId(String loggedInUserId) {
			this.loggedInUserId = loggedInUserId;
			return this;
		}
		
		public Builder loggedInTenantId(String loggedInTenantId) {
			this.loggedInTenantId = loggedInTenantId;
			return this;
		}
		
		public Builder primaryGroup(String primaryGroup) {
			this.primaryGroup = primaryGroup;
			return this;
		}
		
		public Builder isSystemUser(boolean isSystemUser) {
			this.isSystemUser = isSystemUser;
			return this;
		}
		
		public Builder isDefaultPeldavikUser(boolean isDefaultPeldavikUser) {
			this.isDefaultPeldavikUser = isDefaultPeldavikUser;
			return this;
		}
		
		public Builder isBuiltinDbUser(boolean isBuiltinDbUser) {
			this.isBuiltinDbUser = isBuiltinDbUser;
			return this;
		}
		
		public Builder userRole(UserRole userRole) {
			this.userRole = userRole;
			return this;
		}
		
		/**
		 * Creates the list on first use, so tenant ids build up in call order across this method
		 * and addAllAdminOfTenants; duplicates are kept.
		 */
		public Builder addAdminOfTenant(String tenantId) {
			if (adminOfTenants == null) {
				adminOfTenants = Lists.newArrayList();
			}
			adminOfTenants.add(tenantId);
			return this;
		}
		
		public Builder addAllAdminOfTenants(List<String> adminOfTenants) {
			if (this.adminOfTenants == null) {
				this.adminOfTenants = Lists.newArrayList();
			}
			this.adminOfTenants.addAll(adminOfTenants);
			return this;
		}
		
		public Builder addMemberOfTenant(String tenantId) {
			if (memberOfTenants == null) {
				memberOfTenants = Lists.newArrayList();
			}
			memberOfTenants.add(tenantId);
			return this;
		}
		
		public Builder addAllMemberOfTenants(List<String> memberOfTenants) {
			if (this.memberOfTenants == null) {
				this.memberOfTenants = Lists.newArrayList();
			}
			this.memberOfTenants.addAll(memberOfTenants);
			return this;
		}

		/**
		 * A later call for the same feature replaces the earlier value; the map stays null until
		 * the first call, so getGlobalFeatureAccessMap can return null.
		 */
		public Builder addFeatureAccess(GlobalFeatureIdentifier feature, Boolean role) {
			if (globalFeatureAccessMap == null) {
				globalFeatureAccessMap = Maps.newHashMap();
			}
			globalFeatureAccessMap.put(feature, role);
			
			return this;
		}
		
		public Builder licenseCategory(LicenseCategory licenseCategory) {
			this.licenseCategory = licenseCategory;
			return this;
		}
		
		public LoginResponse build() {
			return new LoginResponse(this);
		}
	}
	
	private String loggedInUserId;
	private String loggedInTenantId;
	private String primaryGroup;
	private boolean isSystemUser; 
	private boolean isDefaultPeldavikUser;
	private boolean isBuiltinDbUser;
	@Nullable private UserRole userRole;
	@Nullable private List<String> adminOfTenants;
	@Nullable private List<String> memberOfTenants;
	private Map<GlobalFeatureIdentifier, Boolean> globalFeatureAccessMap;
	private LicenseCategory licenseCategory;
	
	@Deprecated
	public LoginResponse() { super(); }
	
	/**
	 * Takes the builder's list and map references as they are, so this response shares them with
	 * the builder.
	 */
	public LoginResponse(Builder builder) {
		loggedInUserId = builder.loggedInUserId;
		loggedInTenantId = builder.loggedInTenantId;
		primaryGroup = builder.primaryGroup;
		isSystemUser = builder.isSystemUser;
		isDefaultPeldavikUser = builder.isDefaultPeldavikUser;
		isBuiltinDbUser = builder.isBuiltinDbUser;
		userRole = builder.userRole;
		adminOfTenants = builder.adminOfTenants;
		memberOfTenants = builder.memberOfTenants;
		globalFeatureAccessMap = builder.globalFeatureAccessMap;
		licenseCategory = builder.licenseCategory;
	}

	public String getLoggedInTenantId() {
		return loggedInTenantId;
	}

	public String getPrimaryGroup() {
		return primaryGroup;
	}
	
	@Nullable
	public List<String> getAdminOfTenants() {
		return adminOfTenants;
	}
	
	@Nullable
	public List<String> getMemberOfTenants() {
		return memberOfTenants;
	}

	@Nullable
	public UserRole getUserRole() {
		return userRole;
	}
	
	public boolean isSystemUser() {
		return isSystemUser;
	}
	
	/**
	 * True only when the role is absent or UNPRIVILEGED_USER and the user is neither admin nor
	 * member of any tenant, a null list counting as empty. For example an unprivileged user listed
	 * as member of one tenant returns false.
	 */
	public boolean isUnprivilegedUser() {
		return (userRole == null || userRole == UserRole.UNPRIVILEGED_USER) && (adminOfTenants == null || adminOfTenants.isEmpty()) && (memberOfTenants == null || memberOfTenants.isEmpty());
	}
	
	public String getLoggedInUserId() {
		return loggedInUserId;
	}
	
	public boolean isDefaultPeldavikUser() {
		return isDefaultPeldavikUser;
	}
	
	public boolean isBuiltinDbUser() {
		return isBuiltinDbUser;
	}
	
	public Map<GlobalFeatureIdentifier, Boolean> getGlobalFeatureAccessMap() {
		return globalFeatureAccessMap;
	}
	
	public LicenseCategory getLicenseCategory() {
		return licenseCategory;
	}
	
	/**
	 * Any role other than UNPRIVILEGED_USER returns false at once, even with admin tenants listed;
	 * otherwise a non-empty adminOfTenants list decides. For example role null with adminOfTenants
	 * [t1] gives true, while SUPER_USER with [t1] gives false.
	 */
	public boolean isTenantAdmin() {
		if (userRole != null && userRole != UserRole.UNPRIVILEGED_USER) {
			return false;
		}

		return adminOfTenants != null && !adminOfTenants.isEmpty();
	}
}
