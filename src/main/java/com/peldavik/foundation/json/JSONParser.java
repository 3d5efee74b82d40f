/*
 * Converts JSON text to plain Java values and back. parseJSON parses the text into a Gson tree and
 * toValue walks it recursively, turning each node into a Map, List, Boolean, Long, Double, String
 * or null. writeJSON serializes any value through one shared Gson instance. Failures in either
 * direction come out as JSONException.
 */
package com.peldavik.foundation.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes JSON as plain Java values: objects as Maps (in document order), arrays as
 * Lists, strings as Strings, integral numbers as Longs, other numbers as Doubles, true/false as
 * Booleans and null as null.
 */
public final class JSONParser {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private JSONParser() {}

    public static Object parseJSON(JSONString json) throws JSONException {
        try {
            // Gson signals malformed text with JsonParseException (JsonSyntaxException is a
            // subclass); both caught types are wrapped so callers see only JSONException.
            return toValue(JsonParser.parseString(json.toString()));
        } catch (JsonParseException | IllegalStateException e) {
            throw new JSONException("invalid JSON: " + e.getMessage(), e);
        }
    }

    public static String writeJSON(Object value) throws JSONException {
        try {
            return GSON.toJson(value);
        } catch (RuntimeException e) {
            throw new JSONException("cannot write as JSON: " + e.getMessage(), e);
        }
    }

    private static Object toValue(JsonElement element) {
        // A null element and a JSON null both map to Java null, so a map entry whose value is null
        // keeps its key.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                map.put(entry.getKey(), toValue(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) element) {
                list.add(toValue(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // BigDecimal holds the exact literal. longValueExact succeeds only without a nonzero
            // fraction and within long range: 42 and 4.0 give 4-style Longs (42L, 4L), while 2.5
            // and 1e20 fall through to doubleValue (2.5, 1.0E20).
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                return number.longValueExact();
            } catch (ArithmeticException e) {
                return number.doubleValue();
            }
        }
        // The only primitives left are strings.
        return primitive.getAsString();
    }
}
