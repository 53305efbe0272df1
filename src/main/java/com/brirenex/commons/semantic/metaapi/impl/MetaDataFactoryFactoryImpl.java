/*
 * Chooses the MetaDataFactory for a data source from a configured map keyed by class or interface
 * name. getMetaData passes the data source's runtime class to getMetaDataFactory and then
 * delegates to the factory found. Both fields are injected through setters and must be set before
 * any lookup.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataDataSourceNotSupportedException;
import com.brirenex.commons.semantic.metaapi.MetaDataFactory;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.jasperserver.api.common.service.ImplementationObjectFactory;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;

import java.util.Map;

public class MetaDataFactoryFactoryImpl implements MetaDataFactoryFactory {

	private ImplementationObjectFactory implementationObjectFactory;
    /**
     * Keys are class or interface names; values are expected to be MetaDataFactory instances.
     */
    private Map dataSourceTypeMapping;
    
    @Override
    public MetaData getMetaData(DataSource dataSource, Map properties) throws MetaDataDataSourceNotSupportedException {
        return getMetaDataFactory(dataSource.getClass()).getMetaData(dataSource, properties);
    }

    @Override
    public MetaDataFactory getMetaDataFactory(Class dataSourceClass) throws MetaDataDataSourceNotSupportedException {
        String clName =  dataSourceClass.getName();
        try {
        	// An exact match on the implementation class name wins over any interface mapping.
        	MetaDataFactory f = (MetaDataFactory)dataSourceTypeMapping.get(clName);
        	if (f != null) {
        		return f;
        	}
        	
        	// implementation class not configured in mapping, look up by its interface
        	Class ifaceClass = implementationObjectFactory.getInterface(dataSourceClass);
        	if (ifaceClass != null) {
        		f = (MetaDataFactory)dataSourceTypeMapping.get(ifaceClass.getName());
        		if (f != null) {
        			return f;
        		}
        	}
        } catch (Exception ex) {
            // Any failure during lookup, such as a mapped value that fails the cast, is reported
            // as an unsupported type with the cause attached.
            throw new MetaDataDataSourceNotSupportedException("Datasource type is not supported : " + clName, ex);           
        }
        // Reached when neither the class name nor its interface name is mapped.
        throw new MetaDataDataSourceNotSupportedException("Datasource type is not supported : " + clName);
    }

    public ImplementationObjectFactory getImplementationObjectFactory() {
		return implementationObjectFactory;
	}

	public void setImplementationObjectFactory(ImplementationObjectFactory implementationObjectFactory) {
		this.implementationObjectFactory = implementationObjectFactory;
	}

	public Map getDataSourceTypeMapping() {
        return dataSourceTypeMapping;
    }

    public void setDataSourceTypeMapping(Map dataSourceTypeMapping) {
        this.dataSourceTypeMapping = dataSourceTypeMapping;
    }

}
