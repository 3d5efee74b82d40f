/*
 * Decides whether a replica device may take over the primary of a volume whose primary sits in
 * targetDomain, based on the primary counts of the device's own domain. The device's domain must
 * differ from targetDomain, be below the context's maximum, and hold at least spreadThreshold
 * fewer primaries than targetDomain. High-load volumes first test high-load counts; if that test
 * neither rejects nor accepts, the general primary count test decides.
 */
package com.peldavik.registry.placement;

import com.google.common.base.Predicate;

class RelocationTargetFilter implements Predicate {
    final String targetDomain;
    final VolumePlacement volume;
    final PlacementContext context;
    final RelocationPlanner planner;

    RelocationTargetFilter(RelocationPlanner planner, String targetDomain,
                         VolumePlacement volume, PlacementContext context) {
        this.planner = planner;
        this.targetDomain = targetDomain;
        this.volume = volume;
        this.context = context;
    }

    public boolean isValidTarget(DeviceUsage deviceUsage) {
        String sourceDomain = deviceUsage.getFailureDomain().toString();
        // A device in the same domain would leave the spread unchanged.
        if (targetDomain.equals(sourceDomain)) {
            return false;
        }

        if (volume.isHighLoadVolume()) {
            int sourceCount = context.getHighLoadPrimaryCount(sourceDomain);

            // Never move to overloaded devices.
            if (sourceCount >= context.getMaxHighLoadPrimaryCount()) {
                return false;
            }

            // Only move to domains with enough free primary volume count.
            if (sourceCount <= (context.getHighLoadPrimaryCount(targetDomain) -
                    planner.spreadThreshold)) {
                return true;
            }
        }

        // Also reached for high-load volumes whose domains were below the high-load maximum but
        // not far enough apart.
        int sourceCount = context.getPrimaryCount(sourceDomain);

        // Never move to overloaded devices.
        if (sourceCount >= context.getMaxPrimaryCount()) {
            return false;
        }

        // Only move to domains with enough free primary service count.
        return sourceCount <= (context.getPrimaryCount(targetDomain)
                - planner.spreadThreshold);
    }


    @Override
    public boolean apply(Object o) {
        return isValidTarget((DeviceUsage) o);
    }
}
