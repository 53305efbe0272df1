package com.brirenex.ji.adhoc.converter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-memory counterpart of StreamingJsonConverter: the whole result is built as a JSONObject
 * before it is returned.
 */
public interface JsonConverter<T> {

    /**
     * Converts an object of type T into a JSON object that the client understands.
     * @param obj the object to convert to JSON
     * @return the resulting JSONObject.
     * @throws JSONException if it can't convert
     */
    public JSONObject toJson(T obj, String reportUri) throws JSONException;
}
