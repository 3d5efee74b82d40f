package com.peldavik.proto;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.util.List;
import java.util.Objects;

/** Compares protocol buffer messages field by field. */
public class MessageDifferencer {

    /** What a comparison found for a field. */
    public enum ReportType {
        ADDED,
        DELETED,
        IGNORED,
        MATCHED,
        MODIFIED,
        MOVED
    }

    /** Receives the result of each field comparison. */
    public interface Reporter {
        void report(ReportType type, Message a, Message b, FieldDescriptor field, List parentFields);
    }

    /** Tells whether two entries of a repeated field stand for the same key. */
    public interface MapKeyComparator {
        boolean isMatch(MessageDifferencer differencer, Message a, Message b, List parentFields);
    }

    /** Whether the repeated field holds the same elements, in the same order, in both messages. */
    public boolean compareRepeatedField(Message a, Message b, FieldDescriptor field, Reporter reporter,
            List parentFields) {
        // Different counts end the comparison at once, with no element compared. Two empty fields
        // are equal.
        int count = a.getRepeatedFieldCount(field);
        boolean equal = count == b.getRepeatedFieldCount(field);
        for (int i = 0; equal && i < count; i++) {
            // Elements are compared by position, and the loop stops at the first mismatch. The
            // null reporter keeps the elements from being reported one by one, so the field gets a
            // single MATCHED or MODIFIED.
            equal = compareFieldValue(a, b, field, i, i, null, parentFields);
        }
        report(reporter, equal, a, b, field, parentFields);
        return equal;
    }

    /**
     * Whether the field has the same value in both messages; the indexes pick the elements of a
     * repeated field, -1 compares a single field.
     */
    public boolean compareFieldValue(Message a, Message b, FieldDescriptor field, int indexA, int indexB,
            Reporter reporter, List parentFields) {
        // Any negative index reads the field as a whole; a non-negative one reads that element.
        Object valueA = indexA < 0 ? a.getField(field) : a.getRepeatedField(field, indexA);
        Object valueB = indexB < 0 ? b.getField(field) : b.getRepeatedField(field, indexB);
        // Objects.equals uses the values' own equals, so nested messages compare as whole
        // messages.
        boolean equal = Objects.equals(valueA, valueB);
        report(reporter, equal, a, b, field, parentFields);
        return equal;
    }

    private static void report(Reporter reporter, boolean equal, Message a, Message b, FieldDescriptor field,
            List parentFields) {
        if (reporter != null) {
            reporter.report(equal ? ReportType.MATCHED : ReportType.MODIFIED, a, b, field, parentFields);
        }
    }
}
