/*
 * Callback that receives a state code, a raw key and a collection of values.
 */
package com.peldavik.metadata.accounting;

import java.util.Collection;

public interface CollectionHandler {
    
    public void handle(int state, byte[] key, Collection value);

}
