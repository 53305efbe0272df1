/*
 * Adapts the generic query-execution conversion to multi-level executions. It supplies fresh
 * client and server objects, the class names that the converter provider uses as map keys, and the
 * validation groups.
 */
package com.brirenex.ji.remote.converter;

import com.brirenex.jasperserver.dto.adhoc.query.validation.groups.QueryExecutionValidationGroup;
import com.brirenex.jasperserver.dto.executions.ClientMultiLevelQueryExecution;
import com.brirenex.ji.adhoc_engine.execution.request.MultilevelQueryExecution;

import javax.validation.groups.Default;

import org.springframework.stereotype.Service;

@Service("ClientMultiLevelQueryExecution")
public class MultiLevelQueryExecutionConverter
        extends QueryExecutionRequestConverter<ClientMultiLevelQueryExecution, MultilevelQueryExecution>{

    @Override
    protected MultilevelQueryExecution createServerExecution() {
        return new MultilevelQueryExecution();
    }

    @Override
    protected ClientMultiLevelQueryExecution createClientExecution() {
        return new ClientMultiLevelQueryExecution();
    }

    @Override
    public String getClientResourceType() {
        return ClientMultiLevelQueryExecution.class.getName();
    }

    @Override
    public String getServerResourceType() {
        return MultilevelQueryExecution.class.getName();
    }

    @Override
    protected Class<?>[] getValidationGroups() {
        // Unlike the multi-axis converter, no multi-axis validation group is included, only the
        // general execution group and Default.
        return new Class[]{QueryExecutionValidationGroup.class, Default.class};
    }
}
