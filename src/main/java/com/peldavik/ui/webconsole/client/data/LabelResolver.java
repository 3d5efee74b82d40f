package com.peldavik.ui.webconsole.client.data;

import com.peldavik.ui.webconsole.shared.labels.Label;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Interface for accessing labels by entity id and for getting the complete list of label names.
 */
public interface LabelResolver {

    /**
     * @param entityId
     * @return Returns collection of labels for the provided {@param entityId} or null if no labels exist.
     */
    @Nullable
    Collection<Label> getLabelsByEntityId(String entityId);

    /**
     * @param entityId
     * @return Returns the string value of the collection of labels for the provided {@param entityId} or
     * null if no labels exist.
     */
    @Nullable
    Collection<String> getLabelsByEntityIdAsString(String entityId);

    /**
     * @param entityId
     * @param labelName
     * @param ignoreCase
     * @return Returns true if there is a {@link Label} with {@param labelName} for the resource specified by
     * {@param entityId}. Flag {@param ignoreCase} defines, whether the label name should be search for in a case
     * insensitive way.
     */
    boolean labelsForEntityContainsName(String entityId, String labelName, boolean ignoreCase);

    /**
     *
     * @return a set of all unique label names that are currently used for Tenants.
     */
    Set<String> getTenantLabelNames();

    /**
     *
     * @return a set of all unique label names that are currently used for Volumes.
     */
    Set<String> getVolumeLabelNames();

}
