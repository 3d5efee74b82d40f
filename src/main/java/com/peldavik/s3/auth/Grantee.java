/*
 * Holds one ACL grantee as a type with an optional value and qualifier. The two-argument
 * constructor splits user and group values into qualifier and value, while the three-argument one
 * takes the namespace separately. getHeaderValue reassembles the qualified form, and toString,
 * equals and hashCode rest on these three fields.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

/**
 * An S3 ACL grantee. User and group grantees carry a qualifier, read from values of the form
 * {@code <prefix><qualifier>/<value>}.
 */
public class Grantee {
    private final GranteeType type;
    private final String value;
    private final String qualifier;

    /**
     * Leaves value and qualifier null; the getters below assert against the requesting-user type
     * this placeholder is made with.
     */
    Grantee(GranteeType type) {
        this.type = type;
        this.value = null;
        this.qualifier = null;
    }

    public Grantee(final GranteeType type, final String value) {
        Preconditions.checkArgument(type != null, "No valid grantee type specified.");
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(value), "No valid value specified for " + type.toString() + " grantee.");

        this.type = type;
        switch (type) {
            case USER: // fall-thru
            case GROUP:
                // Example: with the user prefix written as P, 'Pns/alice' splits into 'Pns' and
                // 'alice'. 'Pns/' and 'Pns/a/b' fail the length check, since split drops trailing
                // empty tokens and a second slash adds a third token.
                final String[] tokens = value.split(CannedGroups.PATH_SEPARATOR);
                Preconditions.checkArgument(
                        tokens.length == 2, "Invalid grantee assignment " + type + ": " + value + ".");
                Preconditions.checkArgument(
                        !Strings.isNullOrEmpty(tokens[1]), "Invalid grantee assignment " + type + ": " + value + ".");
                // The first token is not checked for the prefix; its first prefix-length
                // characters are dropped, leaving 'ns' in the example.
                this.qualifier = tokens[0].substring(type.getPrefix().length());
                this.value = tokens[1];
                break;
            default:
                // Other types may not carry a value that starts like a user or group assignment;
                // the value is kept whole.
                Preconditions.checkArgument(!value.startsWith(GranteeType.USER.prefix), value + " not of type " + type);
                Preconditions.checkArgument(!value.startsWith(GranteeType.GROUP.prefix), value + " not of type " + type);
                this.qualifier = null;
                this.value = value;
                break;
        }
    }

    /** Creates a grantee with an explicitly given POSIX namespace. */
    public Grantee(
            final GranteeType type, final String value, final String posixNamespace) {
        Preconditions.checkArgument(type != null, "No valid grantee type specified.");
        // A namespace is allowed only for user and group grantees and, by the check below,
        // required for them.
        Preconditions.checkArgument(
                type == GranteeType.USER || type == GranteeType.GROUP || Strings.isNullOrEmpty(posixNamespace),
                "No valid grantee type specified.");
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(value), "No valid value specified for " + type.toString() + " grantee.");
        Preconditions.checkArgument(
                type != GranteeType.USER && type != GranteeType.GROUP || !Strings.isNullOrEmpty(posixNamespace),
                "No valid POSIX value specified for " + type.toString() + " grantee.");
        // A value starting with the user or group prefix is accepted only for that same type, and
        // it is stored unsplit.
        Preconditions.checkArgument(
                type == GranteeType.USER || !value.startsWith(GranteeType.USER.prefix), value + " not of type " + type);
        Preconditions.checkArgument(
                type == GranteeType.GROUP || !value.startsWith(GranteeType.GROUP.prefix), value + " not of type " + type);

        this.type = type;
        this.value = value;
        this.qualifier = posixNamespace;
    }

    public GranteeType getType() {
        return type;
    }

    public String getValue() {
        assert type != GranteeType.REQUESTING_USER;
        return value;
    }

    public boolean hasQualifier() {
        assert type != GranteeType.REQUESTING_USER;
        return !Strings.isNullOrEmpty(qualifier);
    }

    public String getQualifier() {
        assert type != GranteeType.REQUESTING_USER;
        return qualifier;
    }

    public String getXsiType() {
        assert type != GranteeType.REQUESTING_USER;
        // EMAIL_ADDRESS and URI keep their own XSI type; every other type, such as USER or GROUP,
        // reports the ID one.
        switch (type) {
            case EMAIL_ADDRESS:
                return GranteeType.EMAIL_ADDRESS.getXsiType();
            case URI:
                return GranteeType.URI.getXsiType();
            default:
                return GranteeType.ID.getXsiType();
        }
    }

    public String getTypeName() {
        switch (type) {
            case EMAIL_ADDRESS:
                return GranteeType.EMAIL_ADDRESS.toString();
            case URI:
                return GranteeType.URI.toString();
            default:
                return GranteeType.ID.toString();
        }
    }

    /** For representation as signature and value column, and in the header. */
    public String getHeaderValue() {
        // With a qualifier this rebuilds the two-argument input, so 'Pns/alice' round-trips; URI
        // and email grantees return the bare value.
        return hasQualifier()
                ? type.getPrefix() + qualifier + CannedGroups.PATH_SEPARATOR + value
                : value;
    }

    public String getFullValue() {
        assert type != GranteeType.REQUESTING_USER;
        // Same as the header value.
        return getHeaderValue();
    }

    @Override
    public String toString() {
        return getTypeName() + "=" + getHeaderValue();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof Grantee) {
            final Grantee that = (Grantee) obj;
            // Fields are compared directly, so a null qualifier and an empty one count as
            // different, though hasQualifier treats both as absent.
            return this.type == that.getType()
                    && Objects.equals(this.value, that.value)
                    && Objects.equals(this.qualifier, that.qualifier);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal grantees share type, value and qualifier, hence the same toString and hash.
        return this.toString().hashCode();
    }
}
