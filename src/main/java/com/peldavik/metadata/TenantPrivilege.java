/*
 * Value pairing a privilege kind with the principal bytes it names; equality and hashing both use
 * both fields.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;

class TenantPrivilege {
    final PrivilegeType type;
    final ByteString principal;

    TenantPrivilege(PrivilegeType type, ByteString principal) {
        this.type = type;
        this.principal = principal;
    }

    @Override
    public boolean equals(Object other) {
        TenantPrivilege that = (TenantPrivilege) other;
        return type == that.type && principal.equals(that.principal);
    }

    @Override
    public int hashCode() {
        // XOR of the two field hashes, which stays consistent with equals because both fields feed
        // into it.
        return type.hashCode() ^ principal.hashCode();
    }
}
