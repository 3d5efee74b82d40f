/*
 * Builds the fairness key the timed queue uses to group requests: requests with the same delegated
 * tenant domain and username are equal, and the header priority becomes the key's sequence value.
 */
package com.peldavik.rpc.server;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Sequenced;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;
import com.peldavik.proto.RPC.UserCredentials;

class RequestKey implements Sequenced {

    private ByteString tenantDomain = ByteString.EMPTY;
    private ByteString username = ByteString.EMPTY;
    private long priority;

    RequestKey(RpcServerRequest req) {
        // Maps priority p to 2p+10, so 0 gives 10 and 3 gives 16; this runs before the early
        // return, so keys without credentials still carry it.
        this.priority = req.getHeader().getRequestHeader().getPriority() * 2 + 10;
        // Without delegation credentials both fields stay empty, so all such requests share one
        // key.
        if (!req.getHeader().getRequestHeader().hasDelegationCredentials())  {
            return;
        }
        RPC.UserCredentials creds = req.getHeader().getRequestHeader().getDelegationCredentials();
        if (!creds.getUsernameBytes().isEmpty()) {
            username = creds.getUsernameBytes();
        }
        if (!creds.getTenantDomainBytes().isEmpty()) {
            tenantDomain = creds.getTenantDomainBytes();
        }
    }

    @Override
    public long getSeq() {
        return priority;
    }

    @Override
    public int hashCode() {
        // Priority is left out of hashCode and equals, so one user's requests map to one key
        // whatever their priority.
        return (tenantDomain.isEmpty() ? 0 : tenantDomain.hashCode()) ^
                (username.isEmpty() ? 0 : username.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RequestKey) {
            RequestKey rk = (RequestKey)o;
            return tenantDomain.equals(rk.tenantDomain) && username.equals(rk.username);
        }
        return false;
    }

    @Override
    public String toString() {
        return (tenantDomain.isEmpty() ? "-" : tenantDomain.toStringUtf8()) +
                "/" + (username.isEmpty() ? "-" : username.toStringUtf8()) +
                "(" + priority + ")";
    }
}
