/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.converters.ResourceConverterImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.converters;

import com.brirenex.jasperserver.api.ExceptionListWrapper;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.core.util.type.GenericTypeProcessorRegistry;
import com.brirenex.jasperserver.dto.resources.ClientResource;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.ClientTypeHelper;
import com.brirenex.jasperserver.remote.resources.validation.GenericResourceValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.core.GenericTypeResolver;

public abstract class ResourceConverterImpl<ResourceType extends Resource, ClientType extends ClientResource>
        implements ToServerConverter<ClientType, ResourceType, ToServerConversionOptions>,
        ToClientConverter<ResourceType, ClientType, ToClientConversionOptions> {

    @javax.annotation.Resource(name = "concreteRepository")
    private RepositoryService repository;

    @javax.annotation.Resource
    private GenericTypeProcessorRegistry genericTypeProcessorRegistry;

    private final ClientTypeHelper<ClientType> clientTypeHelper = new ClientTypeHelper<ClientType>(this);
    private final ServerResourceTypeExtractor serverResourceTypeExtractor = new ServerResourceTypeExtractor(getClass());

    @Override
    public ClientType toClient(ResourceType serverObject, ToClientConversionOptions options) {
        ClientType client = clientTypeHelper.getNewClientObjectInstance();
        client.setUri(serverObject.getURIString());
        client.setLabel(serverObject.getLabel());
        client.setDescription(serverObject.getDescription());
        client.setVersion(serverObject.getVersion());
        return resourceSpecificFieldsToClient(client, serverObject, options);
    }

    @Override
    public ResourceType toServer(ClientType clientObject, ToServerConversionOptions options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        return toServer(clientObject, newServerObject(), options);
    }

    @Override
    public ResourceType toServer(ClientType clientObject, ResourceType resultToUpdate, ToServerConversionOptions options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        List<Exception> exceptions = new ArrayList<Exception>();
        if (clientObject.getLabel() != null) {
            resultToUpdate.setLabel(clientObject.getLabel());
        }
        if (clientObject.getDescription() != null) {
            resultToUpdate.setDescription(clientObject.getDescription());
        }
        ResourceType result = resourceSpecificFieldsToServer(clientObject, resultToUpdate, exceptions, options);
        if (options == null || !options.isSuppressValidation()) {
            exceptions.addAll(validateResource(result, options != null && options.isSkipRepoFieldsValidation(), null));
        }
        if (!exceptions.isEmpty()) {
            throw new ExceptionListWrapper(exceptions);
        }
        return result;
    }

    @Override
    public String getClientResourceType() {
        return clientTypeHelper.getClientResourceType();
    }

    @Override
    public String getServerResourceType() {
        return serverResourceTypeExtractor.getServerResourceType();
    }

    protected abstract ResourceType resourceSpecificFieldsToServer(ClientType clientObject, ResourceType resultToUpdate,
            List<Exception> exceptions, ToServerConversionOptions options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException;

    protected abstract ClientType resourceSpecificFieldsToClient(ClientType client, ResourceType serverObject,
            ToClientConversionOptions options);

    @SuppressWarnings("unchecked")
    protected List<Exception> validateResource(ResourceType resource, boolean skipRepoFieldsValidation,
            Map<String, String[]> additionalParameters) {
        GenericResourceValidator<ResourceType> validator = genericTypeProcessorRegistry.getTypeProcessor(resource.getClass(),
                GenericResourceValidator.class, false);
        return validator == null ? new ArrayList<Exception>()
                : validator.validate(resource, skipRepoFieldsValidation, additionalParameters);
    }

    protected ResourceReference findReference(List<ResourceReference> references, String uri) {
        if (references != null && uri != null) {
            for (ResourceReference reference : references) {
                if (reference != null && uri.equals(reference.getTargetURI())) {
                    return reference;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private ResourceType newServerObject() {
        Class<?>[] arguments = GenericTypeResolver.resolveTypeArguments(getClass(), ResourceConverterImpl.class);
        return (ResourceType) repository.newResource(null, arguments[0]);
    }
}
