/*
 * Adds table-specific handling on top of the shared group conversion for JDBC table data sets.
 * Toward the client, the data set id loses any listed schema prefix to become the element name,
 * and the table name is exposed as a source name only when it differs. Toward the server, the
 * table name is the source name or, if that is null, the element name. A non-blank schema alias
 * from the context is also applied.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.jasperserver.dto.resources.domain.ResourceGroupElement;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class TableGroupConverter extends BaseGroupConverter<JdbcTableDataSet, ResourceGroupElement> {
    @Override
    public ResourceGroupElement toClient(JdbcTableDataSet serverObject, ToClientSchemaGroupContext options) {
        ResourceGroupElement resourceGroupElement = super.toClient(serverObject, options);

        String id = serverObject.getId();
        List<String> schemas = options.getSchemas();
        String name = removeSchemaPrefix(id, schemas);
        String sourceName = serverObject.getDatasourceTableName();
        resourceGroupElement.setName(name);
        if (!sourceName.equals(name)){
            resourceGroupElement.setSourceName(sourceName);
        }

        return resourceGroupElement;
    }

    @Override
    protected String getLegacyElementTemplateName() {
        return "jdbcTableTemplate";
    }

    /**
     * Each schema is tested against the original id and the last match wins. With schemas "public"
     * then "public.sales", the id "public.sales.orders" becomes "orders"; in reverse order it
     * would become "sales.orders".
     */
    protected String removeSchemaPrefix(String initial, List<String> schemas){
        String result = initial;

        for (String currentSchema : schemas) {
            String schemaDot = currentSchema + ".";
            if (initial.startsWith(schemaDot)){
                result = initial.substring(currentSchema.length() + 1);
            }
        }

        return result;
    }

    @Override
    public JdbcTableDataSet toServer(ResourceGroupElement clientObject, JdbcTableDataSet serverObjectToUpdate, LegacySchemaContext options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        JdbcTableDataSet serverObject = super.toServer(clientObject, serverObjectToUpdate, options);
        if (!StringUtils.isBlank(options.getDbSchemaAlias())){
            serverObject.setSchemaAlias(options.getDbSchemaAlias());
        }
        serverObject.setDatasourceTableName(clientObject.getSourceName() != null ? clientObject.getSourceName() : clientObject.getName());
        return serverObject;
    }
}
