/*
 * Gives access, by type name, to every BaseExecutionRequestConverter bean in the Spring context.
 * On the first lookup both maps are built once from the application context: a client class name
 * maps to a converter for the server direction, and a server class name maps to one for the client
 * direction. Double-checked locking on the volatile flag lets later lookups skip synchronisation.
 * Unknown names raise IllegalParameterValueException.
 */
package com.brirenex.ji.remote.converter;

import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.dto.executions.AbstractClientExecution;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConverter;
import com.brirenex.ji.adhoc_engine.execution.request.AbstractExecution;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * This class provides convertors which converts to client or server objects.
 */
@Service("executionRequestConverterProvider")
public class QueryExecutionConverterProvider {

    @Autowired
    private ApplicationContext context;

    /**
     * Keyed by each converter's getClientResourceType(), for example
     * ClientMultiAxisQueryExecution's class name.
     */
    private Map<String, ToServerConverter<? extends AbstractClientExecution, ? extends AbstractExecution, ToServerConversionOptions>>
            toServerConverters;

    private Map<String, ToClientConverter<? extends AbstractExecution, ? extends AbstractClientExecution, ToClientConversionOptions>>
            toClientConverters;

    /**
     * The flag is written only after both maps are filled, and because it is volatile, a thread
     * that sees true also sees the finished maps.
     */
    public volatile boolean initialized = false;

    private void prepareConverters() {
        if (!initialized) {
            synchronized (this) {
                // The second check stops a thread that waited on the lock from rebuilding maps
                // that another thread already finished.
                if (!initialized) {
                    toServerConverters = new HashMap<>();
                    toClientConverters = new HashMap<>();

                    Map<String, BaseExecutionRequestConverter> executionConvertersMap = context.getBeansOfType(BaseExecutionRequestConverter.class);
                    for (Map.Entry<String, BaseExecutionRequestConverter> entry : executionConvertersMap.entrySet()) {
                        BaseExecutionRequestConverter converter = entry.getValue();
                        // If two beans report the same type name, the one met later in the
                        // getBeansOfType iteration overwrites the earlier one.
                        toServerConverters.put(converter.getClientResourceType(), converter);
                        toClientConverters.put(converter.getServerResourceType(), converter);
                    }
                    initialized = true;
                }
            }
        }
    }

    public ToClientConverter<? extends AbstractExecution, ? extends AbstractClientExecution, ToClientConversionOptions> getToClientConverter(String serverType) throws IllegalParameterValueException {
        prepareConverters();
        ToClientConverter<? extends AbstractExecution, ? extends AbstractClientExecution, ToClientConversionOptions> toClientConverter = toClientConverters.get(serverType);
        // A type with no registered converter is reported as a bad "type" parameter, with the
        // requested name as its value.
        if (toClientConverter == null) {
            throw new IllegalParameterValueException("type", serverType);
        }
        return toClientConverter;
    }

    public ToServerConverter<? extends AbstractClientExecution, ? extends AbstractExecution, ToServerConversionOptions> getToServerConverter(String clientType) throws IllegalParameterValueException {
        prepareConverters();
        ToServerConverter<? extends AbstractClientExecution, ? extends AbstractExecution, ToServerConversionOptions> toServerConverter = toServerConverters.get(clientType);
        if (toServerConverter == null) {
            throw new IllegalParameterValueException("type", clientType);
        }
        return toServerConverter;
    }
}
