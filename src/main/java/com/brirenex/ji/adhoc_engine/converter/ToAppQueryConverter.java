/*
 * Converts a source object into a target type, with help from data source metadata.
 */
package com.brirenex.ji.adhoc_engine.converter;

import com.brirenex.ji.adhoc_engine.model.datasource.ImmutableDataSourceMetadata;

public interface ToAppQueryConverter<S, T> {
    /**
     * @param source input object
     */
    T convert(S source, ImmutableDataSourceMetadata metadata);
}
