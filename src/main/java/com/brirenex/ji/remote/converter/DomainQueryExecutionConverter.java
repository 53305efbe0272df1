/*
 * Converts domain query executions between the client DTO and the server request, copying only the
 * query in each direction. It fills in the type-specific hooks of BaseExecutionRequestConverter:
 * the field copies, fresh instances of both sides, the Default validation group and the class
 * names that serve as type identifiers. It is registered as a Spring service under the client
 * DTO's simple name.
 */
package com.brirenex.ji.remote.converter;

import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.dto.executions.ClientDomainQueryExecution;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.ji.adhoc_engine.execution.request.DomainQueryExecution;

import javax.validation.groups.Default;

import org.springframework.stereotype.Service;

@Service("ClientDomainQueryExecution")
public class DomainQueryExecutionConverter extends BaseExecutionRequestConverter<ClientDomainQueryExecution, DomainQueryExecution> {

    @Override
    protected void executionSpecificFieldsToClient(ClientDomainQueryExecution clientDomainQueryExecution, DomainQueryExecution serverObject, ToClientConversionOptions options) {
        // The query is copied as-is with no reference conversion, unlike the IC converter, which
        // translates its query through a resource reference converter.
        clientDomainQueryExecution.setQuery(serverObject.getQuery());
    }

    @Override
    protected void executionSpecificFieldsToServer(ClientDomainQueryExecution clientObject, DomainQueryExecution resultToUpdate, ToServerConversionOptions options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        resultToUpdate.setQuery(clientObject.getQuery());
    }

    @Override
    protected Class<?>[] getValidationGroups() {
        // Only the Default bean-validation group is returned, so constraints declared in other
        // groups are not included.
        return new Class<?>[]{Default.class};
    }

    @Override
    protected DomainQueryExecution createServerExecution() {
        // A new instance is returned on each call, so each conversion gets its own request object.
        return new DomainQueryExecution();
    }

    @Override
    protected ClientDomainQueryExecution createClientExecution() {
        return new ClientDomainQueryExecution();
    }

    @Override
    public String getServerResourceType() {
        // Both type identifiers are fully qualified class names, so moving or renaming either
        // class changes the string this converter is known by.
        return DomainQueryExecution.class.getName();
    }

    @Override
    public String getClientResourceType() {
        return ClientDomainQueryExecution.class.getName();
    }
}
