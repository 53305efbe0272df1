/*
 * Finds the to-client converter for a query by asking the generic type processor registry for a
 * ToClientConverter matching the query's runtime class. The raw cast lets each caller choose the
 * server, client and options types, but nothing checks them at compile time. A mismatch shows up
 * only as a ClassCastException where the converter is used.
 */
package com.brirenex.ji.remote.converter;

import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.core.util.type.GenericTypeProcessorRegistry;
import com.brirenex.jasperserver.dto.adhoc.query.ClientQuery;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class AppQueryToClientQueryConverterFactory {

    @Resource
    private GenericTypeProcessorRegistry genericTypeProcessorRegistry;

    public <Server extends AppQuery, Client extends ClientQuery, Options extends ToClientConversionOptions> ToClientConverter<Server, Client, Options> getConverter(AppQuery query) {
        return (ToClientConverter) genericTypeProcessorRegistry.getTypeProcessor(query.getClass(), ToClientConverter.class);
    }
}
