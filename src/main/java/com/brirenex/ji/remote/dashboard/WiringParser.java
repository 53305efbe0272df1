/*
 * Parses a JSON array from raw bytes into Wiring objects with a new Jackson ObjectMapper on each
 * call. Any IOException, including one from malformed input, is wrapped in an unchecked
 * RuntimeException.
 */
package com.brirenex.ji.remote.dashboard;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirenex.ji.remote.dashboard.model.Wiring;

import java.io.IOException;
import java.util.List;

public class WiringParser {
    public List<Wiring> parseWiring(byte[] data) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readerForListOf(Wiring.class).readValue(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
