/*
 * Binds multi-axis query executions to the generic query-execution conversion. It supplies the
 * empty client and server objects, the two type names used as lookup keys, and the bean-validation
 * groups to apply. Query conversion itself comes from the QueryExecutionRequestConverter
 * superclass.
 */
package com.brirenex.ji.remote.converter;

import com.brirenex.jasperserver.dto.adhoc.query.validation.groups.MultiAxisQueryValidationGroup;
import com.brirenex.jasperserver.dto.adhoc.query.validation.groups.QueryExecutionValidationGroup;
import com.brirenex.jasperserver.dto.executions.ClientMultiAxisQueryExecution;
import com.brirenex.ji.adhoc_engine.execution.request.MultiAxisQueryExecution;

import javax.validation.groups.Default;

import org.springframework.stereotype.Service;

@Service("ClientMultiAxisQueryExecution")
public class MultiAxisQueryExecutionConverter extends QueryExecutionRequestConverter<ClientMultiAxisQueryExecution, MultiAxisQueryExecution> {

	@Override
	protected MultiAxisQueryExecution createServerExecution() {
		return new MultiAxisQueryExecution();
	}
	
	@Override
	protected ClientMultiAxisQueryExecution createClientExecution() {
		return new ClientMultiAxisQueryExecution();
	}

	@Override
	protected Class<?>[] getValidationGroups() {
		// Multi-axis requests are validated against the general execution group, the multi-axis
		// group and Default together.
		return new Class[]{QueryExecutionValidationGroup.class, MultiAxisQueryValidationGroup.class, Default.class};
	}

    @Override
    public String getClientResourceType() {
        // QueryExecutionConverterProvider keys its to-server map by this client class name and its
        // to-client map by the server class name below.
        return ClientMultiAxisQueryExecution.class.getName();
    }

    @Override
    public String getServerResourceType() {
        return MultiAxisQueryExecution.class.getName();
    }
}
