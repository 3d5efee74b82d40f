package com.peldavik.foundation.json;

/** A text in JSON, to be parsed by {@link JSONParser}. */
public class JSONString {

    private final String json;

    public JSONString(String json) {
        this.json = json;
    }

    @Override
    public String toString() {
        // The raw text, unchanged; parseJSON parses exactly this.
        return json;
    }
}
