/*
 * Builds metadata for one data source from a property map, and exposes that data source's
 * properties.
 */
package com.brirenex.commons.semantic.metaapi;

import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;

import java.util.Map;
import java.util.Properties;

public interface MetaDataFactory {

    public MetaData getMetaData(DataSource dataSource, Map propertiesMap);

    public Properties getDatasourceProperties(DataSource dataSource);
}
