/*
 * Holds one Keystone user as built by KeystoneClient.parseUsers; all fields are final except
 * groups, which listUsers fills in afterwards.
 */
package com.peldavik.keystone;

import java.util.List;

public class KeystoneUser {
   public final String id;
   public final String name;
   public final String defaultProjectId;
   /**
    * Empty, not null, when the default project id is missing or unknown.
    */
   public final String defaultProjectName;
   public final String domainId;
   public final String domainName;
   public final String email;
   public final boolean enabled;

   /**
    * Stays null if fetching this user's groups failed.
    */
   public List groups;

   public KeystoneUser(String id, String name, String defaultProjectId, String defaultProjectName, String domainId, String domainName, String email, boolean enabled) {
      this.id = id;
      this.name = name;
      this.defaultProjectId = defaultProjectId;
      this.defaultProjectName = defaultProjectName;
      this.domainId = domainId;
      this.domainName = domainName;
      this.email = email;
      this.enabled = enabled;
   }
}
