/*
 * Dispatches JSON-RPC calls by name to methods found by reflection on registered objects. register
 * files each method of the object's public interfaces under its name. invoke turns the params into
 * an argument array and takes the first method with that many parameters. It converts each
 * argument with fromJson, calls the method and converts the result with toJson. The
 * name-to-methods map is the only shared state and is guarded by the instance lock.
 */
package com.peldavik.foundation.json.rpc;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The methods a JSON-RPC interface serves: the public methods of the interfaces of the registered
 * objects, by name (with overloads, the one taking as many parameters as the call gives). Parameters
 * come as a JSON array (positional) or, for a method taking one protobuf message, as that message's
 * JSON object; messages map by the protobuf JSON mapping, enums by name, Strings, numbers, booleans
 * and lists of them as themselves. The result maps back the same way.
 */
public class JsonRpcRegistry {

    /**
     * A plain Gson, used only for result objects of other classes; by Gson's default their null
     * fields are left out.
     */
    private static final Gson GSON = new Gson();

    /**
     * Method name to candidate targets, in registration order; overloads and every registered
     * object with the same method name share one list.
     */
    private final Map<String, List<Target>> methods = new HashMap<>();

    /**
     * Pairs the object with an interface Method, so invoking it dispatches to the object's own
     * implementation.
     */
    private static final class Target {
        final Object implementation;
        final Method method;

        Target(Object implementation, Method method) {
            this.implementation = implementation;
            this.method = method;
        }
    }

    /** Thrown for a call that names no registered method or does not fit its parameters. */
    public static class CallException extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * Tells "no method of that name" apart from "no fitting parameters", so a caller can
         * report the two differently.
         */
        private final boolean unknownMethod;

        CallException(String message, boolean unknownMethod) {
            super(message);
            this.unknownMethod = unknownMethod;
        }

        public boolean isUnknownMethod() {
            return unknownMethod;
        }
    }

    /**
     * Only the interfaces the runtime class itself declares are read, not those of its
     * superclasses, and non-public ones are skipped. Registering an object twice adds every target
     * twice.
     */
    public synchronized void register(Object implementation) {
        for (Class<?> type : implementation.getClass().getInterfaces()) {
            if (!Modifier.isPublic(type.getModifiers())) {
                continue;
            }
            for (Method method : type.getMethods()) {
                methods.computeIfAbsent(method.getName(), name -> new ArrayList<>())
                        .add(new Target(implementation, method));
            }
        }
    }

    /**
     * Calls the method with the parameters (null, an array or an object) and returns its result as
     * JSON (JsonNull for void and null). An exception of the method itself is thrown as it is.
     */
    public JsonElement invoke(String methodName, JsonElement params) throws Exception {
        List<Target> targets;
        // The lock covers only the lookup; the call itself runs without it, so slow methods do not
        // block register or other calls.
        synchronized (this) {
            targets = methods.get(methodName);
        }
        if (targets == null) {
            throw new CallException("Unknown method " + methodName, true);
        }
        JsonArray arguments;
        // null or JSON null means no arguments, an array is positional, and anything else (an
        // object or a single value) becomes the one argument, as for a method taking one message.
        if (params == null || params.isJsonNull()) {
            arguments = new JsonArray();
        } else if (params.isJsonArray()) {
            arguments = params.getAsJsonArray();
        } else {
            arguments = new JsonArray();
            arguments.add(params);
        }
        for (Target target : targets) {
            // Overloads are told apart by count alone, not by type. A conversion failure in
            // fromJson ends the call; later targets with the same count are not tried.
            if (target.method.getParameterCount() != arguments.size()) {
                continue;
            }
            Class<?>[] types = target.method.getParameterTypes();
            java.lang.reflect.Type[] genericTypes = target.method.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = fromJson(arguments.get(i), types[i], genericTypes[i]);
            }
            try {
                // A void method returns null from invoke, which toJson turns into JsonNull.
                return toJson(target.method.invoke(target.implementation, values));
            } catch (InvocationTargetException e) {
                // Unwraps the method's own exception; a cause that is an Error leaves the
                // InvocationTargetException itself to be thrown.
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        // Reached when no target's count matches, e.g. calling a one-parameter method with an
        // empty array.
        throw new CallException("No method " + methodName + " takes " + arguments.size()
                + " parameters", false);
    }

    /** A list's elements are of its declared element type where that is a message, number, boolean or enum, else strings. */
    private static Object fromJson(JsonElement value, Class<?> type, java.lang.reflect.Type genericType)
            throws CallException {
        if (value == null || value.isJsonNull()) {
            // Null cannot be unboxed into a primitive, so only reference parameters accept it.
            if (type.isPrimitive()) {
                throw new CallException("A " + type + " parameter must not be null", false);
            }
            return null;
        }
        try {
            if (Message.class.isAssignableFrom(type)) {
                // Generated protobuf message classes have a static newBuilder(), hence the null
                // receiver.
                Message.Builder builder = (Message.Builder) type.getMethod("newBuilder").invoke(null);
                // Fields of the JSON that the message lacks are dropped rather than failing the
                // call.
                JsonFormat.parser().ignoringUnknownFields().merge(value.toString(), builder);
                return builder.build();
            }
            if (type == String.class) {
                return value.getAsString();
            }
            if (type == int.class || type == Integer.class) {
                return value.getAsInt();
            }
            if (type == long.class || type == Long.class) {
                return value.getAsLong();
            }
            if (type == double.class || type == Double.class) {
                return value.getAsDouble();
            }
            if (type == boolean.class || type == Boolean.class) {
                return value.getAsBoolean();
            }
            if (type.isEnum()) {
                return Enum.valueOf(type.asSubclass(Enum.class), value.getAsString());
            }
            if (List.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type) || type == Iterable.class) {
                // The element type comes from the declared generic type, e.g. Long for List<Long>;
                // a raw List gives null, so its items become strings.
                java.lang.reflect.Type element = genericType instanceof java.lang.reflect.ParameterizedType
                        ? ((java.lang.reflect.ParameterizedType) genericType).getActualTypeArguments()[0] : null;
                List<Object> list = new ArrayList<>();
                for (JsonElement item : value.getAsJsonArray()) {
                    // Items of other element types are kept as text: for List<String>, [1, "a",
                    // {"k":2}, null] becomes "1", "a", "{\"k\":2}" and "null".
                    list.add(element instanceof Class && (Message.class.isAssignableFrom((Class<?>) element)
                            || Number.class.isAssignableFrom((Class<?>) element) || element == Boolean.class
                            || ((Class<?>) element).isEnum())
                            ? fromJson(item, (Class<?>) element, element)
                            : item.isJsonPrimitive() ? item.getAsString() : item.toString());
                }
                return list;
            }
        } catch (InvalidProtocolBufferException | IllegalStateException | UnsupportedOperationException
                | NumberFormatException | ReflectiveOperationException e) {
            // Gson getters throw IllegalStateException or UnsupportedOperationException when the
            // JSON has the wrong shape, e.g. getAsJsonArray on an object; those become a
            // parameter-mismatch CallException.
            throw new CallException("Invalid " + type.getSimpleName() + " parameter: " + e.getMessage(), false);
        }
        // Reached for types that no branch handles, e.g. a Map or array parameter.
        throw new CallException("Parameters of type " + type.getName() + " are not supported", false);
    }

    static JsonElement toJson(Object value) throws InvalidProtocolBufferException {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Message) {
            // The protobuf printer gives text (by default without fields at their default values),
            // parsed back into a tree so it can nest inside arrays and maps.
            return JsonParser.parseString(JsonFormat.printer().print((Message) value));
        }
        if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object item : (Collection<?>) value) {
                array.add(toJson(item));
            }
            return array;
        }
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so a key 7 becomes "7" and a null key "null".
                object.add(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        // An enum is written by toString, which is its name unless overridden, and a File by its
        // path.
        if (value instanceof String || value instanceof Enum || value instanceof java.io.File) {
            return new JsonPrimitive(String.valueOf(value));
        }
        // Other values (the API's own result classes): their fields.
        return GSON.toJsonTree(value);
    }
}
