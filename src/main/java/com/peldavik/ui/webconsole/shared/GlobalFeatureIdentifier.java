/*
 * A set of feature identifiers whose constant names are their only data. Renaming a constant
 * changes what name() and valueOf use.
 */
package com.peldavik.ui.webconsole.shared;

public enum GlobalFeatureIdentifier {
  FEATURE_ERASURE_CODING,
  FEATURE_ENCRYPTION,
  FEATURE_ENCRYPTED_TLS,
  FEATURE_SERVICE_CERTIFICATES,
  FEATURE_FILE_SYSTEM_ACCESS_KEYS,
  FEATURE_MANAGEMENT_UNPRIVILEGED_USER,
  MANAGEMENT_DIFFERENTIATED_ROLES,
  FEATURE_COPY_WORKER,
  FEATURE_ASYNC_REPLICATION,
  FEATURE_FEDERATION,
  FEATURE_SNAPSHOTS,
  FEATURE_MULTI_TENANCY,

  // clients
  FEATURE_WINDOWS_CLIENT,
  FEATURE_MACOS_CLIENT,

  CLIENT_COUNT_LIMIT_100,
  FEATURE_RDMA,
  FEATURE_QUERY_ENGINE;

}
