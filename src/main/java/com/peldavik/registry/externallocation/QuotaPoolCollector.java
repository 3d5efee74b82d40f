/*
 * Gathers quota pools during a record visit into a caller-supplied list, adding a copy of each
 * pool with its record name set as the quota pool id.
 */
package com.peldavik.registry.externallocation;

import com.google.protobuf.Message;
import com.peldavik.proto.QUOTADATAMODEL.QuotaPool;
import com.peldavik.registry.database.RecordVisitor;

import java.util.List;

class QuotaPoolCollector implements RecordVisitor<Message> {
  final List collected;
  final QuotaPoolHandler owner;

  QuotaPoolCollector(QuotaPoolHandler owner, List collected) {
    this.owner = owner;
    this.collected = collected;
  }

  /**
   * Always returns false after adding one copy.
   */
  public boolean addPool(String poolId, QuotaPool pool) {
    collected.add(pool.toBuilder().setQuotaPoolId(poolId).build());
    return false;
  }

  @Override
  public boolean visit(String name, Message pool) {
    return addPool(name, (QuotaPool) pool);
  }
}
