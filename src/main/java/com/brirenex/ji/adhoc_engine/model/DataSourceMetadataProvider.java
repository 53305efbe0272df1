/*
 * Supplies data source metadata for a configuration of type T, wrapped in a Guava Optional.
 */
package com.brirenex.ji.adhoc_engine.model;

import com.google.common.base.Optional;
import com.brirenex.ji.adhoc_engine.model.datasource.ImmutableDataSourceMetadata;

public interface DataSourceMetadataProvider<T> {
    Optional<ImmutableDataSourceMetadata> getMetadata(T dataSourceConfig);
}
