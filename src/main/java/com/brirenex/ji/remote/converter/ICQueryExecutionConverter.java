/*
 * Converts IC query executions between the client DTO and the server request. The query is a
 * resource reference, so it is translated in both directions by the converter that the inherited
 * resourceReferenceConverterProvider returns for ClientReferenceable. The selected field, visible
 * fields and format flag are copied directly. The server-bound conversion passes the runtime
 * execution context from ExecutionContextImpl, not anything taken from the options. The remaining
 * overrides supply fresh instances, the Default validation group and class-name type identifiers,
 * and the class is registered as a Spring service named after the client DTO.
 */
package com.brirenex.ji.remote.converter;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.dto.executions.ClientICQueryExecution;
import com.brirenex.jasperserver.dto.resources.ClientReferenceable;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.ji.adhoc_engine.execution.request.ICQueryExecution;

import javax.validation.groups.Default;

import org.springframework.stereotype.Service;

@Service("ClientICQueryExecution")
public class ICQueryExecutionConverter extends BaseExecutionRequestConverter<ClientICQueryExecution, ICQueryExecution> {

    @Override
    protected void executionSpecificFieldsToClient(ClientICQueryExecution clientICQueryExecution, ICQueryExecution serverObject, ToClientConversionOptions options) {
        // The server's query reference is converted and sent back as the client's query.
        clientICQueryExecution.setQuery(resourceReferenceConverterProvider.getConverterForType(ClientReferenceable.class).toClient(serverObject.getQuery(), options));
        // These three values need no conversion, so they are passed through with the same getters
        // and setters on both sides.
        clientICQueryExecution.setSelectedField(serverObject.getSelectedField());
        clientICQueryExecution.setVisibleFields(serverObject.getVisibleFields());
        clientICQueryExecution.setFormat(serverObject.isFormat());
    }

    @Override
    protected void executionSpecificFieldsToServer(ClientICQueryExecution clientObject, ICQueryExecution resultToUpdate, ToServerConversionOptions options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        // The reference converter's toServer needs an execution context, which is fetched
        // statically here, so this conversion depends on the runtime context available on the
        // calling thread.
        resultToUpdate.setQuery(resourceReferenceConverterProvider.getConverterForType(ClientReferenceable.class).toServer(ExecutionContextImpl.getRuntimeExecutionContext(), clientObject.getQuery(), options));
        resultToUpdate.setSelectedField(clientObject.getSelectedField());
        resultToUpdate.setVisibleFields(clientObject.getVisibleFields());
        // These copies mirror the to-client copies field for field, so a round trip keeps the
        // selected field, the visible fields and the format flag. A new field must be added in
        // both directions.
        resultToUpdate.setFormat(clientObject.isFormat());
    }

    @Override
    protected Class<?>[] getValidationGroups() {
        return new Class<?>[]{Default.class};
    }

    @Override
    protected ICQueryExecution createServerExecution() {
        return new ICQueryExecution();
    }

    @Override
    protected ClientICQueryExecution createClientExecution() {
        return new ClientICQueryExecution();
    }

    @Override
    public String getServerResourceType() {
        // The class name acts as the type key, matching the pattern used by the domain query
        // converter.
        return ICQueryExecution.class.getName();
    }

    @Override
    public String getClientResourceType() {
        return ClientICQueryExecution.class.getName();
    }
}
