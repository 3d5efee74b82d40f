package com.peldavik.registry.publisher;

import java.util.Collection;

/**
 * The exceeded quota limits a publisher hands on: all of them, and those the licence enforces.
 */
public interface UsageProvider {

    /**
     * Raw collections: element types are unchecked, so callers cast the elements.
     */
    Collection getAllUsage();

    Collection getEnforcedUsage();
}
