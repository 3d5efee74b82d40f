package com.peldavik.registry.placement;

/**
 * One kind of replica move planned on a placement state; asked again until it finds none.
 */
interface PlacementStep {

    /** @return the next move, or null if there is none */
    Relocation findRelocation();
}
