/*
 * Converts execution requests in both directions between client DTOs and server AbstractExecution
 * objects, with subclasses supplying new instances, validation groups and the fields specific to
 * each execution type. toServer validates the client object, converts its data source and
 * parameters, calls the subclass hook and then validates the server result. toClient rebuilds the
 * id, parameters, data source and status before calling the matching hook. Validators, converter
 * providers and the parameter converter are injected and shared by both directions.
 */
package com.brirenex.ji.remote.converter;

import com.brirenex.jasperserver.api.ExceptionListWrapper;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.core.util.type.GenericTypeProcessorRegistry;
import com.brirenex.jasperserver.dto.executions.AbstractClientExecution;
import com.brirenex.jasperserver.dto.executions.ExecutionStatusObject;
import com.brirenex.jasperserver.dto.resources.ClientReference;
import com.brirenex.jasperserver.dto.resources.ClientReferenceable;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.ClientTypeHelper;
import com.brirenex.jasperserver.remote.resources.converters.ResourceConverterProvider;
import com.brirenex.jasperserver.remote.resources.converters.ResourceReferenceConverterProvider;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConverter;
import com.brirenex.jasperserver.remote.validation.ClientValidator;
import com.brirenex.ji.adhoc_engine.execution.request.AbstractExecution;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

/**
 * Base class for execution request converters.
 *
 * @param <Client> client type
 * @param <Server> server type
 */
public abstract class BaseExecutionRequestConverter<Client extends AbstractClientExecution, Server extends AbstractExecution>
        implements ToServerConverter<Client, Server, ToServerConversionOptions>,
        ToClientConverter<Server, Client, ToClientConversionOptions> {

    public static final String VALIDATION_MESSAGE = "Failed to validate query.";
    @Resource
    private QueryParamsConverter queryParamsConverter;
    @Resource(name = "beanValidator")
    private Validator validator;
    @Resource
    protected ResourceReferenceConverterProvider resourceReferenceConverterProvider;
    @Resource
    private GenericTypeProcessorRegistry genericTypeProcessorRegistry;
    @Resource
    private ResourceConverterProvider resourceConverterProvider;

    protected abstract Server createServerExecution();

    protected abstract Client createClientExecution();

    /**
     * Collects the type-specific validator's errors and the bean validation violations into one
     * list and throws them together, so a caller sees every problem with the request at once
     * rather than only the first.
     */
    void validate(Client obj, Class<?>... groups) {
        List<Exception> exceptions = new LinkedList<Exception>();

        // No ClientValidator need be registered for the runtime class; in that case only bean
        // validation applies.
        ClientValidator clientValidator = genericTypeProcessorRegistry.getTypeProcessor(obj.getClass(), ClientValidator.class, false);
        if (clientValidator != null) {
            exceptions.addAll(clientValidator.validate(obj));
        }

        Set<ConstraintViolation<Client>> constraintViolations = validator.validate(obj, groups);
        if (!constraintViolations.isEmpty()) {
            exceptions.add(new ConstraintViolationException(VALIDATION_MESSAGE, constraintViolations));
        }

        if (!exceptions.isEmpty()) {
            throw new ExceptionListWrapper(exceptions);
        }
    }

    /**
     * Server objects get bean validation only; toServer calls this without groups, so the Default
     * group applies.
     */
    void validate(Server obj, Class<?>... groups) {
        Set<ConstraintViolation<Server>> violations = validator.validate(obj, groups);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(VALIDATION_MESSAGE, violations);
        }
    }

    @Override
    public Server toServer(Client clientObject, ToServerConversionOptions options) throws
            IllegalParameterValueException, MandatoryParameterNotFoundException {
        return toServer(clientObject, createServerExecution(), options);
    }

    @Override
    public Server toServer(Client clientObject, Server resultToUpdate, ToServerConversionOptions options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        // Suppressing validation skips both the client check here and the server check after
        // conversion.
        if (!options.isSuppressValidation()) {
            validate(clientObject, getValidationGroups());
        }

        // These settings are written into the caller's options object, so nested converters use
        // the same groups and skip repository field checks, and the options stay changed after
        // this method returns.
        options.setValidationGroups(getValidationGroups());
        options.setSkipRepoFieldsValidation(true);

        ClientReferenceable clientDataSource = clientObject.getDataSource();
        // An inline data source, meaning anything other than a reference, has its client type
        // recorded so toClient can rebuild it as the same client type.
        if (clientDataSource != null && !(clientDataSource instanceof ClientReference)) {
            resultToUpdate.setInMemoryDataSourceType(ClientTypeHelper.extractClientType(clientDataSource.getClass()));
        }
        ResourceReference resourceReference = resourceReferenceConverterProvider.getConverterForType(ClientReferenceable.class).toServer(clientDataSource, options);
        resultToUpdate.setDataSource(resourceReference);
        resultToUpdate.setParams(queryParamsConverter.toServer(clientObject.getParams(), options));

        // The subclass hook runs after the common fields are set and before the final validation,
        // so that validation also covers the fields the hook sets.
        executionSpecificFieldsToServer(clientObject, resultToUpdate, options);

        if (!options.isSuppressValidation()) {
            validate(resultToUpdate);
        }

        return resultToUpdate;
    }

    @Override
    public Client toClient(Server serverObject, ToClientConversionOptions options) {
        Client clientExecution = createClientExecution();

        clientExecution.setId(serverObject.getId());
        // Parameters are converted back with null options, unlike the data source, which receives
        // the caller's options.
        clientExecution.setParams(queryParamsConverter.toClient(serverObject.getParams(), null));

        ClientReferenceable dataSource;
        // A local resource with a recorded client type is converted back with the converter for
        // that resource and type; anything else goes through the generic reference converter.
        if (serverObject.getDataSource().isLocal() && serverObject.getInMemoryDataSourceType() != null) {
            com.brirenex.jasperserver.api.metadata.common.domain.Resource dataSourceResource = serverObject.getDataSource().getLocalResource();
            dataSource = (ClientReferenceable) resourceConverterProvider.getToClientConverter(
                    dataSourceResource.getResourceType(),
                    serverObject.getInMemoryDataSourceType()).toClient(dataSourceResource, options);
        } else {
            dataSource = resourceReferenceConverterProvider.getConverterForType(ClientReferenceable.class).
                    toClient(serverObject.getDataSource(), options);
        }
        clientExecution.setDataSource(dataSource);
        clientExecution.setStatus(new ExecutionStatusObject().setValue(serverObject.getStatus()));

        executionSpecificFieldsToClient(clientExecution, serverObject, options);

        return clientExecution;
    }

    protected abstract void executionSpecificFieldsToServer(Client clientObject, Server resultToUpdate, ToServerConversionOptions options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException;

    protected abstract void executionSpecificFieldsToClient(Client clientExecution, Server serverObject, ToClientConversionOptions options);

    /**
     * The same groups drive client validation and are passed to nested converters through the
     * options.
     */
    protected abstract Class<?>[] getValidationGroups();
}
