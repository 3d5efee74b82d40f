package com.peldavik.common.queryengine;

import com.peldavik.proto.MRCQUERYRUNNER.QueryProcessor.AggregationFunctionName;

import java.util.ArrayList;
import java.util.List;

/** The accumulators of a group query's aggregation functions. */
public final class QueryAggregates {

    private QueryAggregates() {
    }

    /**
     * One accumulator per function other than GROUP_BY, in order. GROUP_BY is the only function
     * the protocol defines, so any other is refused.
     */
    public static ArrayList<AggregateAccumulator> createAccumulators(
            List<AggregationFunctionName> functions) {
        // The list always stays empty: GROUP_BY needs no accumulator and any other function
        // throws. Callers get either an empty list or an exception.
        ArrayList<AggregateAccumulator> accumulators = new ArrayList<>();
        for (AggregationFunctionName function : functions) {
            if (function != AggregationFunctionName.GROUP_BY) {
                throw new IllegalArgumentException("No accumulator for aggregation function " + function);
            }
        }
        return accumulators;
    }
}
