package com.brirenex.ji.adhoc.converter;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

import org.json.JSONException;

/**
 * Writes into a generator the caller owns instead of returning a value. Whether an implementation
 * opens its own object is up to it, as the table converter does.
 */
public interface StreamingJsonConverter<T> {

    /**
     * Converts an object of type T into a json stream.
     * @param jsonGenerator the generator of the json stream
     * @param obj the object to convert to JSON
     * @throws JSONException if it can't convert
     */
    public void write(JsonGenerator jsonGenerator, T obj, String reportUri) throws IOException, JSONException;
}
