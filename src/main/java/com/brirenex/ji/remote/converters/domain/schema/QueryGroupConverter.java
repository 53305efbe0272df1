/*
 * Converts between a client query resource group and a legacy JDBC query data set. The base group
 * converter does the common conversion in each direction, and this class then copies the query
 * text. It also supplies the legacy template name that the base converter asks for.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.jasperserver.dto.resources.domain.QueryResourceGroupElement;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;

import org.springframework.stereotype.Component;

@Component
public class QueryGroupConverter extends BaseGroupConverter<JdbcQueryDataSet, QueryResourceGroupElement> {
    @Override
    public JdbcQueryDataSet toServer(QueryResourceGroupElement clientObject, JdbcQueryDataSet serverObjectToUpdate, LegacySchemaContext options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        // The base conversion runs first so the query is set on whatever object it returns,
        // whether new or updated.
        JdbcQueryDataSet serverObject = super.toServer(clientObject, serverObjectToUpdate, options);
        serverObject.setQuery(clientObject.getQuery());
        return serverObject;
    }

    @Override
    public QueryResourceGroupElement toClient(JdbcQueryDataSet serverObject, ToClientSchemaGroupContext options) {
        QueryResourceGroupElement queryResourceGroupElement = super.toClient(serverObject, options);
        // Query based data set: use data set id as a name
        queryResourceGroupElement.setName(serverObject.getId());
        // The query text is copied unchanged, the reverse of the step in the server-bound
        // conversion.
        queryResourceGroupElement.setQuery(serverObject.getQuery());
        return queryResourceGroupElement;
    }

    @Override
    protected String getLegacyElementTemplateName() {
        return "jdbcQueryTemplate";
    }
}
