package com.peldavik.common.authorization;

import com.google.protobuf.ByteString;
import com.peldavik.proto.RPC;

/**
 * The principals of ACL entries. A user or group principal is "name@qualifier" (the qualifier, a
 * tenant or domain, may be left out); the NFSv4 special principals owner@, group@ and everyone@
 * (everyone@ may carry a tenant: "everyone@tenant"); a principal by S3 user id is {@link #ID}
 * followed by the id.
 */
public final class Principals {

    public static final ByteString OWNER = ByteString.copyFromUtf8("owner@");
    public static final ByteString GROUP = ByteString.copyFromUtf8("group@");
    public static final ByteString EVERYONE = ByteString.copyFromUtf8("everyone@");

    /** The prefix of a principal naming an S3 user by id. */
    public static final ByteString ID = ByteString.copyFromUtf8("id:");
    /** The ids (after {@link #ID}) of anyone and of any authenticated S3 user. */
    public static final ByteString ANONYMOUS = ByteString.copyFromUtf8("anonymous");
    public static final ByteString AUTHENTICATED = ByteString.copyFromUtf8("authenticated");

    /** The user and group a trusted service acts as (without user credentials). */
    public static final ByteString SERVICE_USER = ByteString.copyFromUtf8("nullAuthNoUser");
    /**
     * This is the same value as SERVICE_USER under the name the principal constants use.
     */
    public static final ByteString SERVICE_USER_PRINCIPAL = SERVICE_USER;
    public static final ByteString SERVICE_GROUP_PRINCIPAL = ByteString.copyFromUtf8("nullAuthNoGroup");
    /** The group the S3 proxy's file clients act as (client.ClientContext's default credentials). */
    public static final ByteString PROXY_GROUP_PRINCIPAL = ByteString.copyFromUtf8("s3");

    /** The privileged (root) user of the system, as credentials and as user name. */
    public static final RPC.UserCredentials PRIVILEGED_USER = RPC.UserCredentials.newBuilder()
            .setUsername("root")
            .addGroups("root")
            .setRole("SUPER_USER")
            .build();
    /**
     * This is "root", taken from the credentials above so the two cannot differ.
     */
    public static final ByteString DEFAULT_PRIVILEGED_USER = PRIVILEGED_USER.getUsernameBytes();

    /**
     * Tenant qualifiers with a meaning of their own: "name@" + ALL_TENANTS matches in every tenant,
     * "name@" + SUPERUSER every user but the service user.
     */
    public static final ByteString ALL_TENANTS = ByteString.copyFromUtf8("*");
    public static final ByteString SUPERUSER = ByteString.copyFromUtf8("superuser");

    /**
     * Comparing bytes finds the same position as comparing characters, because bytes of multi-byte
     * UTF-8 sequences are never '@'.
     */
    private static final byte QUALIFIER_SEPARATOR = '@';

    private Principals() {
    }

    /** The name or id of a principal: without {@link #ID} and without its "@qualifier". */
    public static ByteString idOf(ByteString principal) {
        // The prefix is stripped before the qualifier is cut, e.g. "id:abc@t1" gives "abc" and
        // "owner@" gives "owner".
        ByteString name = principal.startsWith(ID) ? principal.substring(ID.size()) : principal;
        int at = indexOfSeparator(name);
        return at < 0 ? name : name.substring(0, at);
    }

    /** The qualifier (tenant or domain) after the "@" of a principal, empty when it has none. */
    public static ByteString qualifierOf(ByteString principal) {
        int at = indexOfSeparator(principal);
        // The split is at the first '@': "a@b@c" has the qualifier "b@c", and "owner@" has an
        // empty one.
        return at < 0 ? ByteString.EMPTY : principal.substring(at + 1);
    }

    /** The tenant after the "@" of a principal, or null when it names none. */
    public static ByteString getTenant(ByteString principal) {
        ByteString qualifier = qualifierOf(principal);
        // Both "name" and "owner@" give null.
        return qualifier.isEmpty() ? null : qualifier;
    }

    /** The principal without its "@tenant". */
    public static ByteString stripTenant(ByteString principal) {
        int at = indexOfSeparator(principal);
        // The '@' is dropped too, so "everyone@t1" becomes "everyone", not EVERYONE.
        return at < 0 ? principal : principal.substring(0, at);
    }

    private static int indexOfSeparator(ByteString principal) {
        for (int i = 0; i < principal.size(); i++) {
            if (principal.byteAt(i) == QUALIFIER_SEPARATOR) {
                return i;
            }
        }
        return -1;
    }
}
