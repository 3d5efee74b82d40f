/*
 * Matches clients against a policy's client scopes, and a client passes if any one scope accepts
 * it. The constructor sorts the scopes into categories and parses the subnet of each network scope
 * once. matches then checks the client address against those subnets and the client type against
 * the type categories. An empty scope list accepts every client.
 */
package com.peldavik.common.policies;

import com.peldavik.proto.POLICIESDATAMODEL;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.net.Subnet;
import com.peldavik.proto.POLICIESDATAMODEL.ClientScope;
import com.peldavik.proto.POLICIESDATAMODEL.ClientScope.ClientType;

import java.util.Collection;
import java.util.Map;

/**
 * Filter based on the client scope entries of a policy.
 */
public class ClientScopeFilter {

    /**
     * Lookup table for scopes by type.
     */
    private final Multimap scopesByType = ArrayListMultimap.create();

    /**
     * Cache of parsed networks by scope.
     */
    private final Map networksByScope = Maps.newHashMap();
    /**
     * True when no scopes were given.
     */
    private final boolean matchesAll;

    ClientScopeFilter(Collection scopes) {
        for (POLICIESDATAMODEL.ClientScope scope : (Collection<POLICIESDATAMODEL.ClientScope>) scopes) {
            // Checked only when assertions are enabled; scopes are expected to be validated before
            // they reach this constructor.
            assert PolicyValidator.isValidClientScope(scope) : "Failed to validate client scope: " + scope;
            if (scope.hasClientNetwork()) {
                scopesByType.put(ClientScopeCategory.CLIENT_NETWORK, scope);
                try {
                    // Parsed once here so that matches can reuse the subnet; the cache is keyed by
                    // the scope message itself.
                    networksByScope.put(scope, Subnet.parse(scope.getClientNetwork()));
                } catch (ErrorResponseException e) {
                    assert false : "Client network should have been validated at this point: " + scope;
                }
            } else if (scope.hasClientType()) {
                // Type scopes matter only as a category key, because matches tests whether the
                // category is present, not the scope itself.
                scopesByType.put(categoryOf(scope.getClientType()), scope);
            } else {
                assert false : "Client scope should have been validated at this point: " + scope;
            }
        }
        this.matchesAll = scopesByType.isEmpty();
    }

    private static ClientScopeCategory categoryOf(POLICIESDATAMODEL.ClientScope.ClientType clientType) {
        switch(clientType) {
            case NATIVE: return ClientScopeCategory.CLIENT_TYPE_NATIVE;
            case S3: return ClientScopeCategory.CLIENT_TYPE_S3;
            case NFS: return ClientScopeCategory.CLIENT_TYPE_NFS;
            default: throw new UnsupportedOperationException("Unknown client type: " + clientType);
        }
    }

    boolean matches(ClientDescriptor client) {
        if (matchesAll) return true;
        // A client without an address skips the network scopes and can still match by type.
        if (client.getClientAddress() != null) {
            for (POLICIESDATAMODEL.ClientScope scope : (Collection<POLICIESDATAMODEL.ClientScope>)
                    scopesByType.get(ClientScopeCategory.CLIENT_NETWORK)) {
                Subnet network = (Subnet) networksByScope.get(scope);
                assert network != null : "No network found for: " + scope;
                if (network.contains(client.getClientAddress())) return true;
            }
        }
        // && binds before ||, so this reads as a type that is present and whose category is
        // listed, or no scopes at all, which matchesAll already covers. For example, scopes {NFS}
        // accept an NFS client and reject an S3 client whose address lies in no listed network.
        return client.getClientType() != null
                && scopesByType.containsKey(categoryOf(client.getClientType()))
                || scopesByType.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ANY_OF:\n");
        // Walks the categories in enum order, so the output groups scopes by category.
        for (ClientScopeCategory category : ClientScopeCategory.values()) {
            for (POLICIESDATAMODEL.ClientScope e :
                    (Collection<POLICIESDATAMODEL.ClientScope>) scopesByType.get(category)) {
                builder.append("client network: " + e.getClientNetwork() + "\n");
            }
        }
        return builder.toString();
    }
}
