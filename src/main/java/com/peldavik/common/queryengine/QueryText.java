package com.peldavik.common.queryengine;

import com.peldavik.common.queryengine.lexer.Condition;
import com.peldavik.common.queryengine.lexer.ParseException2;
import com.peldavik.common.queryengine.lexer.ParseException3;
import com.peldavik.common.queryengine.lexer.QueryParser;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MRCQUERYRUNNER;
import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A query as a user writes it (e.g. {@code volume_uuid="v1" AND user="alice"}) turned into the
 * metadata services' filter: comparisons joined with 'and', each '=', 'in' or glob match of a
 * property. Property names are the query properties in lower case, "filemetadata_" left out
 * ("user" is FILEMETADATA_USER, "volume_uuid" VOLUME_UUID).
 */
final class QueryText {

    static final String FILEMETADATA_PREFIX = "FILEMETADATA_";

    final MRCQUERYRUNNER.QueryFilter filter;
    /** The volumes the query names with volume_uuid; empty when it names none. */
    final List<String> volumeUuids;

    private QueryText(MRCQUERYRUNNER.QueryFilter filter, List<String> volumeUuids) {
        this.filter = filter;
        this.volumeUuids = volumeUuids;
    }

    static QueryText parse(String text) throws ErrorResponseException {
        MRCQUERYRUNNER.QueryFilter.Builder filter = MRCQUERYRUNNER.QueryFilter.newBuilder();
        List<String> volumeUuids = new ArrayList<>();
        // Null or blank text gives an empty filter and no volume uuids, not a parse error.
        if (text == null || text.trim().isEmpty()) {
            return new QueryText(filter.build(), volumeUuids);
        }
        List<Condition> conditions;
        try {
            // toConjunction returns null when the conditions are not all joined with 'and'.
            conditions = QueryParser.parseQuery(text, true).toConjunction();
        } catch (ParseException2 | ParseException3 e) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Invalid query '%s': %s", text, e.getMessage());
        }
        if (conditions == null) {
            throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED,
                    "Invalid query '%s': only conditions joined with 'and' are supported", text);
        }
        for (Condition condition : conditions) {
            // An unknown property name fails the whole query with INVALID_ARGUMENTS.
            MRCQUERYRUNNER.QueryProperty property = property(condition.getName());
            MRCQUERYRUNNER.QueryPredicate.Builder predicate = MRCQUERYRUNNER.QueryPredicate.newBuilder()
                    .setProperty(property)
                    .addAllStringArg(condition.getValues());
            switch (condition.getOperator()) {
                case EQUALS:
                case IN:
                    predicate.setOperator(MRCQUERYRUNNER.QueryPredicate.Operator.STRING_EQUALS);
                    // Only '=' and 'in' on volume_uuid name volumes. A glob on volume_uuid filters
                    // files but adds no volume.
                    if (property == MRCQUERYRUNNER.QueryProperty.VOLUME_UUID) {
                        // Several conditions on volume_uuid add up, e.g. volume_uuid="a" AND
                        // volume_uuid in ("b") gives [a, b].
                        volumeUuids.addAll(condition.getValues());
                    }
                    break;
                case MATCHES_GLOB:
                    predicate.setOperator(MRCQUERYRUNNER.QueryPredicate.Operator.STRING_MATCHES_GLOB);
                    break;
                default:
                    throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED,
                            "Invalid query '%s': operator %s is not supported", text,
                            condition.getOperator());
            }
            filter.addPredicate(predicate);
        }
        // Unmodifiable, so holders of the QueryText cannot change the volumes it names.
        return new QueryText(filter.build(), Collections.unmodifiableList(volumeUuids));
    }

    /**
     * The query property of a name, e.g. "user" or "path_in_volume". Not extended attributes: they
     * need the attribute's name beside the property, which a name alone does not give.
     */
    static MRCQUERYRUNNER.QueryProperty property(String name) throws ErrorResponseException {
        // Matching is case-insensitive and ignores surrounding blanks, so " User " finds
        // FILEMETADATA_USER. A null name is treated as empty.
        String upper = name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
        for (MRCQUERYRUNNER.QueryProperty property : MRCQUERYRUNNER.QueryProperty.values()) {
            if (property == MRCQUERYRUNNER.QueryProperty.EXTENDED_ATTRIBUTE) {
                continue;
            }
            // Each property is tried both as is and with the prefix. A name that fits two
            // constants resolves to whichever comes first in the enum.
            if (property.name().equals(upper)
                    || property.name().equals(FILEMETADATA_PREFIX + upper)) {
                return property;
            }
        }
        throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                "Unknown file property '%s'", name);
    }
}
