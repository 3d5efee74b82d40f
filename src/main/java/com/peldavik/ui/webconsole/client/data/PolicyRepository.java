package com.peldavik.ui.webconsole.client.data;

import java.util.Set;

/**
 * Interface for accessing policy names.
 */
public interface PolicyRepository {

    /**
     *
     * @return all unique policy names.
     */
    Set<String> getPolicyNames();
}
