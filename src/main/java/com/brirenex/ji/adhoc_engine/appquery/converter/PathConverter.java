/*
 * Maps a path and a field id to a new path string, with the mapping left to each implementation.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter;

public interface PathConverter {
    String apply(String path, String fieldId);
}
