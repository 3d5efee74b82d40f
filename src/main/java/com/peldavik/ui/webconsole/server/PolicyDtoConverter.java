/*
 * Copies policy values between console DTOs and protobuf messages by reflection, with no per-type
 * code. toDto creates the DTO through its no-argument constructor, walks the instance fields that
 * fields() collects, pairs each with a message field through field(), and converts each value with
 * dtoValue, which calls toDto again for nested messages. toProto walks the same DTO fields the
 * other way and fills the builder it is given through protoValue, building nested messages on the
 * builders the parent builder hands out. The NAMES table is the only shared state; the static
 * initializer fills it once and it is only read afterwards.
 */
package com.peldavik.ui.webconsole.server;

import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between the policy DTOs of the web console (ui/webconsole/shared/policies) and the policy
 * messages of the management API, field by field: a DTO field is the message field of the same name
 * (lower case, without underscores; a plural or a "Policy" suffix dropped, or named as below), nested
 * DTOs are nested messages, enum values go by name. What the other side does not hold is left out.
 */
final class PolicyDtoConverter {

    /** DTO field names the messages name otherwise. */
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        // Keys are DTO field names exactly as Java declares them; values are message field names,
        // which field() compares after normalized() like any other name. Two DTO spellings lead to
        // the same message field client_network, so either DTO field pairs with it.
        NAMES.put("isDefault", "default");
        NAMES.put("clientNetworkInCidr", "client_network");
        NAMES.put("clientIp", "client_network");
        NAMES.put("xattrValue", "xattr");
        NAMES.put("overrideFileCreateMode", "override_create_mode");
        NAMES.put("intervalInSec", "interval_s");
        NAMES.put("lifetimeInSec", "lifetime_s");
        NAMES.put("oSyncBehaviour", "o_sync_behavior");
        NAMES.put("timestampUpdate", "timestamp_update_policy");
        NAMES.put("codeStripeCount", "coding_stripe_count");
    }

    private PolicyDtoConverter() {
    }

    /**
     * Drops underscores and lowers the case so Java and protobuf spellings compare equal:
     * "timestamp_update_policy" and "timestampUpdatePolicy" both become "timestampupdatepolicy".
     * "interval_s" becomes "intervals", which "intervalInSec" never reaches, hence its NAMES
     * entry.
     */
    private static String normalized(String name) {
        return name.replace("_", "").toLowerCase();
    }

    /**
     * Takes the NAMES alias when there is one, then scans the message's fields in descriptor order
     * and returns the first whose normalized name equals the wanted one, or equals it once "s" or
     * "policy" is appended. A null result means the DTO field has no counterpart, and both
     * directions then skip it.
     */
    private static FieldDescriptor field(com.google.protobuf.Descriptors.Descriptor type, Field dtoField) {
        String name = NAMES.containsKey(dtoField.getName()) ? NAMES.get(dtoField.getName()) : dtoField.getName();
        String wanted = normalized(name);
        for (FieldDescriptor field : type.getFields()) {
            String candidate = normalized(field.getName());
            // Only the DTO side may carry the extra ending: a DTO list "tags" would pair with a
            // message field "tag" ("tag" + "s"), and a DTO field "scrubPolicy" with a message
            // field "scrub" ("scrub" + "policy"). A message name longer than the DTO's never
            // matches.
            if (candidate.equals(wanted) || (candidate + "s").equals(wanted) || (candidate + "policy").equals(wanted)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Collects the non-static fields of the class and of each superclass below Object, the class's
     * own fields first; static constants such as serialVersionUID are neither read nor written.
     * setAccessible lets get and set reach private DTO fields.
     */
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** The DTO of the given type holding what the message holds. */
    static <T> T toDto(Message message, Class<T> type) {
        // The DTO class needs a no-argument constructor of any visibility. A reflective failure,
        // from a missing constructor to a field that cannot be read or set, surfaces as an
        // IllegalStateException naming the message type.
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T dto = constructor.newInstance();
            for (Field dtoField : fields(type)) {
                FieldDescriptor field = field(message.getDescriptorForType(), dtoField);
                if (field == null) {
                    continue;
                }
                // A repeated message field pairs only with a List-typed DTO field; a DTO field of
                // any other type is left untouched.
                if (field.isRepeated()) {
                    if (!List.class.isAssignableFrom(dtoField.getType())) {
                        continue;
                    }
                    // The element class is read from the field's declared type argument, so the
                    // DTO must declare the field as List<X> with a concrete class X.
                    Class<?> element = (Class<?>) ((ParameterizedType) dtoField.getGenericType())
                            .getActualTypeArguments()[0];
                    List<Object> values = new ArrayList<>();
                    // Elements that dtoValue cannot convert, such as an enum value whose name the
                    // DTO enum lacks, come back null and are dropped, so the DTO list can be
                    // shorter than the message's.
                    for (Object value : (List<?>) message.getField(field)) {
                        Object converted = dtoValue(value, element);
                        if (converted != null) {
                            values.add(converted);
                        }
                    }
                    // A repeated field always gets a fresh list, empty when the message holds no
                    // elements, so the constructor's value for it is replaced.
                    dtoField.set(dto, values);
                } else if (message.hasField(field)) {
                    dtoField.set(dto, dtoValue(message.getField(field), dtoField.getType()));
                }
            }
            return dto;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot convert " + message.getDescriptorForType().getName(), e);
        }
    }

    /**
     * Picks the conversion by the kind of value: a nested message becomes a DTO of the field's
     * class through toDto; an enum value becomes the DTO constant of the same name, or null.
     * Numbers are widened or narrowed to the long or int the DTO field declares: an int32 of 3600
     * lands in a Long field as 3600L, while a long above Integer.MAX_VALUE going into an int field
     * keeps only its low 32 bits.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object dtoValue(Object value, Class<?> type) {
        if (value instanceof Message) {
            return toDto((Message) value, type);
        }
        if (value instanceof EnumValueDescriptor) {
            if (!type.isEnum()) {
                return null;
            }
            for (Object constant : type.getEnumConstants()) {
                if (((Enum) constant).name().equals(((EnumValueDescriptor) value).getName())) {
                    return constant;
                }
            }
            return null;
        }
        if (value instanceof Number && (type == Long.class || type == long.class)) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number && (type == Integer.class || type == int.class)) {
            return ((Number) value).intValue();
        }
        // Anything else is kept when the DTO type accepts it. The primitive test lets a boxed
        // Boolean or Double through to a boolean or double field, which Field.set unboxes, because
        // boolean.class.isInstance never holds for a Boolean.
        return type.isInstance(value) || type.isPrimitive() ? value : null;
    }

    /** The message builder given, filled with what the DTO holds. */
    static <B extends Message.Builder> B toProto(Object dto, B builder) {
        try {
            for (Field dtoField : fields(dto.getClass())) {
                FieldDescriptor field = field(builder.getDescriptorForType(), dtoField);
                Object value = dtoField.get(dto);
                if (field == null || value == null) {
                    continue;
                }
                if (field.isRepeated()) {
                    if (value instanceof List) {
                        for (Object element : (List<?>) value) {
                            // Null list elements and elements protoValue cannot convert are
                            // skipped, since addRepeatedField refuses null.
                            Object converted = element == null ? null : protoValue(element, builder, field);
                            if (converted != null) {
                                builder.addRepeatedField(field, converted);
                            }
                        }
                    }
                } else {
                    Object converted = protoValue(value, builder, field);
                    if (converted != null) {
                        builder.setField(field, converted);
                    }
                }
            }
            return builder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot convert " + dto.getClass().getSimpleName(), e);
        }
    }

    /**
     * Chooses the conversion by the message field's Java type. A nested message is built by
     * filling a fresh builder for that field through toProto; an enum is looked up by constant
     * name and is null when the message enum lacks it; numbers become int, long or double, so a
     * DTO Long of 3600 for an int32 field is sent as 3600. FLOAT, BYTE_STRING and any other type
     * return null and are never set.
     */
    private static Object protoValue(Object value, Message.Builder builder, FieldDescriptor field) {
        switch (field.getJavaType()) {
        case MESSAGE:
            return toProto(value, builder.newBuilderForField(field)).build();
        case ENUM:
            return value instanceof Enum ? field.getEnumType().findValueByName(((Enum<?>) value).name()) : null;
        case INT:
            return value instanceof Number ? ((Number) value).intValue() : null;
        case LONG:
            return value instanceof Number ? ((Number) value).longValue() : null;
        case BOOLEAN:
            return value instanceof Boolean ? value : null;
        case STRING:
            return value instanceof String ? value : null;
        case DOUBLE:
            return value instanceof Number ? ((Number) value).doubleValue() : null;
        default:
            return null;
        }
    }
}
