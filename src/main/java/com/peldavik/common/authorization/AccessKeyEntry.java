/*
 * Cached record for one access key: the built credentials, the secret and its hash, and an expiry
 * checked through DelegationAuthorizer.
 */
package com.peldavik.common.authorization;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.proto.RPC.UserCredentials;

class AccessKeyEntry {
  RPC.UserCredentials credentials;
  byte[] secretHash;
  ByteString secretAccessKey;
  long validUntilMs;

  final boolean isValid() {
    return DelegationAuthorizer.isNotExpired(validUntilMs);
  }
}
