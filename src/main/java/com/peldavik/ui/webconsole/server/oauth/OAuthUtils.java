package com.peldavik.ui.webconsole.server.oauth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class OAuthUtils {

    /**
     * Only static helpers; never instantiated.
     */
    private OAuthUtils() {}

    /**
     * Reads data from input stream and converts into readable string
     *
     * @param inputStream
     *            stream to reed data
     * @return data from stream decoded in UTF-8 encoding
     * @throws IOException
     */
    public static String inputStreamToString(InputStream inputStream)
            throws IOException {
        return inputStreamToString(inputStream, "UTF-8");
    }

    /**
     * A null stream gives null rather than an exception. The stream is read to its end but not
     * closed here. A null charset falls back to UTF-8, and an unknown charset name throws
     * UnsupportedEncodingException.
     */
    public static String inputStreamToString(InputStream inputStream, @Nullable String charsetName) throws IOException {
        if (inputStream == null)
            return null;

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int length; (length = inputStream.read(buffer)) != -1; ) {
            result.write(buffer, 0, length);
        }
        return result.toString(charsetName == null ? "UTF-8" : charsetName);
    }
    
    /**
     * Converts a GSON {@link JsonElement} object to an equivalent Java object.
     * <ul>
     * <li>{@link JsonArray} to {@link List}
     * <li>{@link JsonPrimitive} to {@link Boolean}, {@link String} or {@link Number}
     * </ul>
     * If the element is a Json {@code null}, the return value is {@code null}.
     * Any other element is returned unchanged.
     * @param jsonElement is the JSON element.
     */
    @Nullable
    public static Object toJavaObject(JsonElement jsonElement) {
        // The argument must be non-null; only JSON nulls are handled.
        if (jsonElement.isJsonArray()) {
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            List<Object> list = new ArrayList<>(jsonArray.size());
            for (int i = 0; i < jsonArray.size(); i++) {
                Object object = toJavaObject(jsonArray.get(i));
                // JSON nulls inside arrays are dropped, so [1, null, 2] becomes a two-element
                // list.
                if (object != null) {
                    list.add(object);
                }
            }
            return list;
        } else if (jsonElement.isJsonNull()) {
            return null;
        } else if (jsonElement.isJsonPrimitive()) {
            JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
            if (jsonPrimitive.isBoolean()) {
                return jsonPrimitive.getAsBoolean();
            } else if (jsonPrimitive.isNumber()) {
                return jsonPrimitive.getAsNumber();
            } else if (jsonPrimitive.isString()) {
                return jsonPrimitive.getAsString();
            }
        }
        // JSON objects are not converted and come back as the GSON element itself.
        return jsonElement;
    }

}
