package com.peldavik.registry.publisher;

import java.util.Collection;

/**
 * Hands out the records a publisher sends to a new listener.
 */
public interface ListenerSource {

    /**
     * Raw collection: the element type is not checked, so callers cast the elements.
     */
    Collection getListeners();
}
