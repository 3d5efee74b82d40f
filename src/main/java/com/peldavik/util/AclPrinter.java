package com.peldavik.util;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;

/**
 * Prints protobuf messages (ACLs, configurations, endpoints, ...) on one line for logs and audit
 * records; a collection is printed as a list of its elements.
 */
public final class AclPrinter {

    private AclPrinter() {}

    public static String format(Object value) {
        // Each message is wrapped in braces on one line, e.g. {name: "a" id: 1}.
        if (value instanceof MessageOrBuilder) {
            return "{" + TextFormat.shortDebugString((MessageOrBuilder) value) + "}";
        }
        if (value instanceof Iterable) {
            StringBuilder sb = new StringBuilder("[");
            for (Object element : (Iterable<?>) value) {
                // Only "[" so far means this is the first element; an empty collection gives "[]".
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                // Recursive, so messages inside collections and nested collections are formatted
                // too.
                sb.append(format(element));
            }
            return sb.append(']').toString();
        }
        // Anything else goes through String.valueOf, so null prints as "null".
        return String.valueOf(value);
    }
}
