/*
 * Runs after a policy-rule batch commits, reloading all rules from the store and republishing
 * them; a read failure is logged together with the change rather than rethrown.
 */
package com.peldavik.registry.policies;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.registry.database.CommitListener;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.List;

class PolicyRuleUpdateListener implements CommitListener {
  final PolicyRuleChange change;
  final PolicyRuleStore store;

  PolicyRuleUpdateListener(PolicyRuleStore store, PolicyRuleChange change) {
    this.store = store;
    this.change = change;
  }

  @Override
  public void onCommit(LogSequenceNumber lsn) {
    try {
      List<POLICIESDATAMODEL.PolicyRule> rules = store.getAllRules();
      // Uses the store's version as read at commit time, not a version carried by the change.
      store.onRulesLoaded(store.version, rules);
    } catch (ErrorResponseException e) {
      Logging.logMessage(
          4, this, "Failed to notify listeners about changed policy rules after update %s: %s", change, e);
    }
  }
}
