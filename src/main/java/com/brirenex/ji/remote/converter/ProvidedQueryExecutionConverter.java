/*
 * Converts provided-query execution requests between client and server form. It extends
 * BaseExecutionRequestConverter directly rather than QueryExecutionRequestConverter, so no client
 * query is turned into an AppQuery. Both execution-specific hooks are left empty, so this
 * converter adds nothing beyond what the base conversion handles. It supplies the empty objects,
 * the lookup type names and a validation group set holding only Default.
 */
package com.brirenex.ji.remote.converter;

import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.dto.executions.ClientProvidedQueryExecution;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.ji.adhoc_engine.execution.request.ProvidedQueryExecution;

import javax.validation.groups.Default;

import org.springframework.stereotype.Service;

@Service("ClientProvidedQueryExecution")
public class ProvidedQueryExecutionConverter extends BaseExecutionRequestConverter<ClientProvidedQueryExecution, ProvidedQueryExecution> {
    @Override
    protected void executionSpecificFieldsToClient(ClientProvidedQueryExecution clientProvidedQueryExecution, ProvidedQueryExecution serverObject, ToClientConversionOptions options) {
        // do nothing
    }

    @Override
    protected void executionSpecificFieldsToServer(ClientProvidedQueryExecution clientObject, ProvidedQueryExecution resultToUpdate, ToServerConversionOptions options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        // do nothing
    }

    @Override
    protected Class<?>[] getValidationGroups() {
        // Only the Default validation group applies, so constraints placed in the query-execution
        // or multi-axis groups are not checked for this type.
        return new Class[]{Default.class};
    }

    @Override
    protected ProvidedQueryExecution createServerExecution() {
        return new ProvidedQueryExecution();
    }

    @Override
    protected ClientProvidedQueryExecution createClientExecution() {
        return new ClientProvidedQueryExecution();
    }

    @Override
    public String getServerResourceType() {
        // These class names become keys in QueryExecutionConverterProvider. If two converters
        // returned the same name, one would replace the other there.
        return ProvidedQueryExecution.class.getName();
    }

    @Override
    public String getClientResourceType() {
        return ClientProvidedQueryExecution.class.getName();
    }
}
