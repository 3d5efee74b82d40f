/*
 * Guava predicate whose apply result comes only from HighLoadChecker.isExportable for the given
 * label; the stored filter plays no part in that decision.
 */
package com.peldavik.api;

import com.peldavik.proto.LABEL;
import com.google.common.base.Predicate;
import com.peldavik.common.HighLoadChecker;
import com.peldavik.proto.LABEL.Label;

class LabelFilterPredicate implements Predicate<LABEL.Label> {
    final ExportableLabelsFilter filter;
    LabelFilterPredicate(ExportableLabelsFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean apply(LABEL.Label label) {
        return HighLoadChecker.isExportable(label);
    }
}
