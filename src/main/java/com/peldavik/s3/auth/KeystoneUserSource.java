package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.keystone.KeystoneClient;
import com.peldavik.keystone.KeystoneUser;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * User store reading the user credentials from an Keystone Database.
 */
public class KeystoneUserSource implements CredentialStore {

    private static final BooleanConstant enforcePortableUsernames =
            new BooleanConstant("s3.enforcePortableUsernames", true);

    private static final BooleanConstant useIdAsUsername =
            new BooleanConstant("s3.keyStone.useIdAsUsername", false);

    // Portable usernames start with a lower case letter or underscore.
    // Any following symbol should be a lower case letter, digit, '_' or '-'. The trailing character may
    // be '$' signifying the username refers to a Samba machine account.


    private static final Pattern portableUsernamePattern =
            Pattern.compile("[a-z_][a-z0-9_-]*\\$?");

    private final boolean tenantAsAccount;
    private final KeystoneClient client;

    // Metrics and internal state
    private volatile int accessKeyCount, missingCredentialCount, disabledCount;


    /**
     * @param client Client used to connect to the keystone system.
     * @param tenantAsAccount If set, the tenant project is used as account ID,
     *                        otherwise the user's domain
     */
    public KeystoneUserSource(KeystoneClient client, boolean tenantAsAccount) {
        this.client = client;
        this.tenantAsAccount = tenantAsAccount;
    }


    @Override
    public String getConfiguration() {
        StringBuilder sb = new StringBuilder("[KEYSTONE]\n");
        sb.append(client.getConfiguration());
        sb.append("schema:\n");
        sb.append("  accountId: " + (tenantAsAccount ? "tenant project" : "domain") + "\n");
        return sb.toString();
    }

    @Override
    public String getEndpoint() {
        StringBuilder sb = new StringBuilder();
        sb.append("accessKeys: " + accessKeyCount + "\n");
        sb.append("usersWithoutCredentials: " + missingCredentialCount + "\n");
        sb.append("disabledUsers: " + disabledCount);
        return sb.toString();
    }


    public ImmutableMap loadUsers() throws IOException {
        return buildUsers(client.listCredentials(), client.listUsers());
    }



    private ImmutableMap buildUsers(List toplevelList, Map userMap)  {
        ImmutableMap.Builder<String, UserRecord> resMap = ImmutableMap.builder();

        int accessKeys = 0, missingCredentials = 0, disabled = 0;
        for (Object listObj : toplevelList) {
            Map<String, String> map = (Map<String, String>) listObj;
            // Entries without both an access key and a secret are skipped and counted as missing
            // credentials.
            if (Strings.isNullOrEmpty(map.get("access")) || Strings.isNullOrEmpty(map.get("secret"))) {
                missingCredentials++;
                continue;
            }

            KeystoneUser u = (KeystoneUser) userMap.get(map.get("user_id"));
            // Credentials whose user is missing from the user map are counted as disabled too.
            if (u == null || !u.enabled) {
                disabled++;
                continue;
            }

            final String tenantId = map.get("project_id");
            // A credential bound to a project uses that project; otherwise the user's default
            // project is used.
            final String tenantName = Strings.isNullOrEmpty(tenantId) ? u.defaultProjectId : tenantId;

            final String username;
            
            // Using the ID as user name bypasses the portable-name check entirely.
            if (useIdAsUsername.get())
                username = u.id;
            else if (enforcePortableUsernames.get() && !isPortableUsername(u.name)) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Keystone user %s is not a valid POSIX username or too long, ignoring", u.name);
                // Non-portable names are counted as disabled and their credentials are left out of
                // the map.
                disabled++;
                continue;
            } else
                username = u.name;


            // The first argument follows tenantAsAccount: the project when set, otherwise the
            // user's domain.
            UserRecord nu = new UserRecord(tenantAsAccount ? tenantName : u.domainId, username, u.email);
            if (u.groups != null)
                for (String g : (List<String>) u.groups) {
                    nu.addGroup(g);
                }
            accessKeys++;
            nu.putCredential(map.get("access"), map.get("secret"));
            // Duplicate access keys across credentials make build() throw, failing the whole load.
            resMap.put(map.get("access"), nu);
        }

        // Counters are written only when the loop completes, so they always describe one
        // consistent load.
        accessKeyCount = accessKeys;
        missingCredentialCount = missingCredentials;
        disabledCount = disabled;

        return resMap.build();
    }


    /**
     * Preliminary check to identify names that should be encoded because
     * they are not likely to be portable across systems.
     * <p>
     * The name is expected to be portable if it only contains lower case characters,
     * digits, '-' and underscores, only starts with a lower case character or underscore,
     * may be ended by a '$' and is not longer than 32 characters.
     *
     * @param name to be validated (cannot be {@code null})
     * @return {@code true} if name is a portable user or group name
     */
    private boolean isPortableUsername(String name) {
        // For example, "svc_1$" matches, while "Admin" and names of 33 or more characters do not.
        // A null name would throw here.
        return portableUsernamePattern.matcher(name).matches() && name.length() <= 32;
    }

    @Override
    public Map getAccessKeys() throws IOException {
        return loadUsers();
    }
}
