/*
 * Turns the field list reported by a custom data source connector into a three-tier MetaData tree.
 * The tree has a root level with id "root", one table level named after the data source, and one
 * level per field below that. getMetaData first fetches the connector metadata through the
 * injected engine service and builds everything else in memory. Column levels and the table level
 * are added to the MetaData entity map as they are created.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataFactory;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.jasperreports.util.CustomDomainMetaDataImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomDomainMetaData;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.JRField;

public class TextFileMetadataFactory implements MetaDataFactory{
    @Resource(name="engineService")
    private EngineService engine;

    @Override
    public MetaData getMetaData(DataSource dataSource, Map properties) {
        CustomDomainMetaData metaDataFromConnector;
        try {
            // The cast is inside the try, so a data source that is not a CustomReportDataSource
            // fails with a ClassCastException wrapped in JSExceptionWrapper, just like a connector
            // error.
            metaDataFromConnector = engine.getMetaDataFromConnector((CustomReportDataSource) dataSource);
        } catch (Exception e) {
            throw new JSExceptionWrapper(e);
        }
        MetaDataImpl metaData = new MetaDataImpl();
        MetaLevelImpl root = new MetaLevelImpl();
        String dataSourceName = dataSource.getName();
        root.setId("root");
        metaData.setRootLevel(root);

        List<MetaLevel> subLevels = new ArrayList<>();

        MetaLevelImpl table = new MetaLevelImpl();
        List<MetaLevel> columns = new ArrayList<>();
        for (JRField currentField : metaDataFromConnector.getJRFieldList()) {
            MetaLevelImpl columnMetaData = new MetaLevelImpl();
            // Column ids are qualified by the data source name, so a source named "sales" with a
            // field "amount" gives "sales.amount", and the same string is stored as resourceId.
            String id = dataSourceName + "." + currentField.getName();
            columnMetaData.setId(id);
            columnMetaData.setLabel(CustomDomainMetaDataImpl.getLabel(metaDataFromConnector, currentField.getName()));
            columnMetaData.addProperty("JavaType", currentField.getValueClassName());
            columnMetaData.addProperty("resourceId", id);
            columns.add(columnMetaData);
            metaData.addMetaEntityToMap(columnMetaData);
        }
        table.setSubLevels(columns);
        table.setId(dataSourceName);
        subLevels.add(table);
        metaData.addMetaEntityToMap(table);
        root.setSubLevels(subLevels);
        return metaData;
    }

    @Override
    public Properties getDatasourceProperties(DataSource dataSource) {
        // These sources report no connection properties, so callers get a new, empty Properties
        // object.
        return new Properties();
    }

}
