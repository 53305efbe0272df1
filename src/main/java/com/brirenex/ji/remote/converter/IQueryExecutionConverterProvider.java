/*
 * Declares lookups for execution-request converters keyed by a type string: one method for the
 * server-to-client direction and one for the client-to-server direction. Wildcard generics let a
 * single provider return converters for any AbstractExecution or AbstractClientExecution subtype,
 * so callers get back a converter whose exact types are unknown.
 */
package com.brirenex.ji.remote.converter;

import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.dto.executions.AbstractClientExecution;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConverter;
import com.brirenex.ji.adhoc_engine.execution.request.AbstractExecution;

public interface IQueryExecutionConverterProvider {

    /**
     * IllegalParameterValueException is declared, so an implementation may reject a server type
     * string it cannot map.
     */
    ToClientConverter<? extends AbstractExecution, ? extends AbstractClientExecution, ToClientConversionOptions> getToClientConverter(String serverType) throws IllegalParameterValueException;

    /**
     * This mirrors the to-client lookup but is keyed by the client type string and returns a
     * converter in the opposite direction.
     */
    ToServerConverter<? extends AbstractClientExecution, ? extends AbstractExecution, ToServerConversionOptions> getToServerConverter(String clientType) throws IllegalParameterValueException;
}
