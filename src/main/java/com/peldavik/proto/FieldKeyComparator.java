/*
 * Decides whether two messages count as the same entry by comparing only a chosen set of key
 * fields, using the differencer for each field. Repeated key fields are compared as whole repeated
 * fields, and singular ones as single values with -1 for both indices. The first mismatch returns
 * false, and an empty key list matches every pair.
 */
package com.peldavik.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.util.LinkedList;
import java.util.List;

class FieldKeyComparator implements MessageDifferencer.MapKeyComparator {

    private final List<Descriptors.FieldDescriptor> descriptors;

    public FieldKeyComparator(List<Descriptors.FieldDescriptor> descriptors) {
        this.descriptors = descriptors;
    }

    /**
     * Wraps a single key field in a one-element list, so it is checked the same way as the
     * multi-field form.
     */
    public FieldKeyComparator(Descriptors.FieldDescriptor fd) {
        this.descriptors = new LinkedList<>();
        descriptors.add(fd);
    }

    @Override
    public boolean isMatch(MessageDifferencer differencer, Message a, Message b, List parentFields) {
        for (int i = 0; i < descriptors.size(); i++) {
            Descriptors.FieldDescriptor fd = descriptors.get(i);
            if (fd.isRepeated()) {
                if (!differencer.compareRepeatedField(a, b, fd, null, parentFields)) {
                    return false;
                }
            } else if (!differencer.compareFieldValue(a, b, fd, -1, -1, null, parentFields)) {
                return false;
            }
        }
        return true;
    }

}
