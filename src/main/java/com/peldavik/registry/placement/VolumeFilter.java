package com.peldavik.registry.placement;

import com.google.common.base.Predicate;

/**
 * Keeps the crowded failure domains: those holding more primaries, or more high-load primaries,
 * than the average domain.
 */
class VolumeFilter implements Predicate {

    final PlacementContext context;

    VolumeFilter(PlacementContext context) {
        this.context = context;
    }

    public boolean isCrowded(String domain) {
        return context.getPrimaryCount(domain) > context.getPrimaryAverage()
                || context.getHighLoadPrimaryCount(domain) > context.getHighLoadAverage();
    }

    @Override
    public boolean apply(Object domain) {
        return isCrowded((String) domain);
    }
}
