/*
 * Fetches the labels in the label service's SYSTEM namespace and keeps those that a
 * LabelFilterPredicate, built on this filter, accepts.
 */
package com.peldavik.api;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.LABELServiceClient;

import java.util.List;

/** The labels of the cluster that a support dump may carry (see HighLoadChecker.isExportable). */
public class ExportableLabelsFilter {
    private final LABELServiceClient labelClient;

    public ExportableLabelsFilter(LABELServiceClient labelClient) {
        this.labelClient = labelClient;
    }

    /**
     * Asks the service again on each call and returns a new, modifiable list in the service's
     * order.
     */
    public List<LABEL.Label> getExportableLabels() {
        return Lists.newArrayList(Collections2.filter(
                labelClient.getLabels(LABEL.GetLabelsRequest.newBuilder()
                        .setNamespace(LABEL.Label.Namespace.SYSTEM)
                        .build()).getLabelList(),
                new LabelFilterPredicate(this)));
    }
}
