/*
 * Stand-in for the host server's contexts manager (bean contextsManager), which these parts plug into: keeps the
 * contexts and connections a client creates, in memory by id, and hands their creation and metadata to the strategy
 * and metadata builder registered for their type (found by genericTypeProcessorRegistry). A reference to a repository
 * resource (or its lookup) stands for the resource. A context whose type has no metadata builder gives none (an
 * UnsupportedDataSourceException).
 */
package com.brirenex.jasperserver.remote.connection;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.core.util.type.GenericTypeProcessorRegistry;
import com.brirenex.jasperserver.dto.resources.ClientReference;
import com.brirenex.jasperserver.dto.resources.ClientResourceLookup;
import com.brirenex.jasperserver.remote.exception.ReferencedResourceNotFoundException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"unchecked", "rawtypes"})
public class InMemoryContextsManager implements ContextsManager {

    @javax.annotation.Resource
    private GenericTypeProcessorRegistry genericTypeProcessorRegistry;

    @javax.annotation.Resource(name = "concreteRepository")
    private RepositoryService repository;

    private final Map<UUID, Object> contexts = new ConcurrentHashMap<UUID, Object>();
    private final Map<UUID, Map<String, Object>> contextData = new ConcurrentHashMap<UUID, Map<String, Object>>();
    private final Map<UUID, Object> descriptions = new ConcurrentHashMap<UUID, Object>();

    @Override
    public UUID createContext(Object contextDescription) {
        Object context = contextDescription;
        if (contextDescription instanceof ClientReference || contextDescription instanceof ClientResourceLookup) {
            String uri = contextDescription instanceof ClientReference ? ((ClientReference) contextDescription).getUri()
                    : ((ClientResourceLookup) contextDescription).getUri();
            context = repository.getResource(null, uri);
            if (!(context instanceof Resource)) {
                throw new ReferencedResourceNotFoundException(uri, "uri");
            }
        }
        Map<String, Object> data = new HashMap<String, Object>();
        ContextManagementStrategy contextStrategy = processor(context, ContextManagementStrategy.class);
        ConnectionManagementStrategy connectionStrategy = processor(context, ConnectionManagementStrategy.class);
        if (contextStrategy != null) {
            context = contextStrategy.createContext(context, data);
        } else if (connectionStrategy != null) {
            context = connectionStrategy.createConnection(context, data);
        }
        UUID id = UUID.randomUUID();
        contexts.put(id, context);
        contextData.put(id, data);
        descriptions.put(id, contextDescription);
        return id;
    }

    /**
     * The context as its strategy gives it to the client; a context without one as the client described it.
     */
    public Object getContext(UUID contextId, Map<String, String[]> additionalProperties) {
        Object context = require(contextId);
        ContextManagementStrategy strategy = processor(context, ContextManagementStrategy.class);
        return strategy == null ? descriptions.get(contextId) : strategy.getContextForClient(context, contextData.get(contextId), additionalProperties);
    }

    @Override
    public Object getContextMetadata(UUID contextId, Map<String, String[]> options) {
        Object context = require(contextId);
        ContextMetadataBuilder contextBuilder = processor(context, ContextMetadataBuilder.class);
        if (contextBuilder != null) {
            return contextBuilder.build(context, options, contextData.get(contextId));
        }
        ConnectionMetadataBuilder connectionBuilder = processor(context, ConnectionMetadataBuilder.class);
        if (connectionBuilder == null) {
            throw new UnsupportedDataSourceException("No metadata for " + context.getClass().getSimpleName());
        }
        return connectionBuilder.build(context);
    }

    private Object require(UUID contextId) {
        Object context = contexts.get(contextId);
        if (context == null) {
            throw new ResourceNotFoundException(contextId.toString());
        }
        return context;
    }

    private <T> T processor(Object context, Class<T> processorClass) {
        return genericTypeProcessorRegistry.getTypeProcessor(context.getClass(), processorClass, false);
    }
}
