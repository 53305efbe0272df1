/*
 * Picks metadata factories by data source class and builds metadata directly; both methods may
 * throw MetaDataDataSourceNotSupportedException.
 */
package com.brirenex.commons.semantic.metaapi;

import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;

import java.util.Map;

public interface MetaDataFactoryFactory {

    public MetaData getMetaData(DataSource dataSource, Map propertiesMap)
            throws MetaDataDataSourceNotSupportedException;

    public MetaDataFactory getMetaDataFactory(Class dataSourceClass)
            throws MetaDataDataSourceNotSupportedException;
}
