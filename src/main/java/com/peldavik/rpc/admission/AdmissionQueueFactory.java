/*
 * Builds the per-target AdmissionQueue that AdmissionControl creates lazily through
 * computeIfAbsent. The target's policy comes from the control's policy factory, and the default
 * request-count policy is used when there is no factory or it returns null.
 */
package com.peldavik.rpc.admission;

import com.peldavik.foundation.logging.Logging;

import java.util.function.Function;

class AdmissionQueueFactory implements Function
{
  final AdmissionControl control;

  AdmissionQueueFactory(AdmissionControl control)
  {
    this.control = control;
  }

  public AdmissionQueue createQueue(RpcTarget target)
  {
    AdmissionPolicy policy = AdmissionControl.defaultTargetPolicy;

    if (this.control.policyFactory != null)
    {
      try
      {
        policy = this.control.policyFactory.createPolicy(target.name, target.priority);
      } catch (IllegalArgumentException e)
      {
        AdmissionControl.invalidTargetMetric.add(1D);
        Logging.logMessage(Logging.LEVEL_WARN, this, "RPC Target %s priority %d is not found by AdmissionPolicyFactory",
            target.name.toString(), target.priority);
        // Returning null makes computeIfAbsent store no entry, so AdmissionControl throws
        // IOException for an unknown target, and a later request for it tries the lookup again.
        return null;
      }

      if (policy == null)
        policy = AdmissionControl.defaultTargetPolicy;
    }

    return new AdmissionQueue(policy);
  }

  @Override
  public Object apply(Object o)
  {
    return createQueue((RpcTarget) o);
  }
}
