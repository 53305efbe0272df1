/*
 * Converts raw JSON bytes to a Jackson tree and writes a tree back to a string, each call with its
 * own new ObjectMapper. Any IOException is rethrown wrapped in a RuntimeException, so callers
 * handle no checked exceptions.
 */
package com.brirenex.ji.remote.dashboard;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;

public class ComponentsParser {
    public JsonNode parseComponents(byte[] data) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readTree(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String write(JsonNode node) {
        ObjectMapper mapper = new ObjectMapper();
        StringWriter stringOutput = new StringWriter();
        try {
            mapper.writeTree(mapper.createGenerator(stringOutput), node);
            return stringOutput.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
