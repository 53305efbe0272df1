/*
 * Converts domain data sources: the schema is kept as a local file resource whose content
 * DomainSchemaConverter translates. toClient refuses XML media types and can return only the
 * schema presentation. The data source alias comes from the first group element of the schema.
 * Validation drops errors with two specific codes.
 */
package com.brirenex.ji.remote.resources.converters;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.jasperserver.api.ErrorDescriptorHolder;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.domain.ClientDomain;
import com.brirenex.jasperserver.dto.resources.domain.ClientDomainSchema;
import com.brirenex.jasperserver.dto.resources.domain.ResourceElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.Schema;
import com.brirenex.jasperserver.remote.exception.NotAcceptableException;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.jasperserver.remote.resources.converters.VirtualResourceConverter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
@VirtualResourceConverter
public class DomainResourceConverter extends BaseSemanticDataSourceResourceConverter<ClientDomain, Schema> {
    /**
     * Include token that reduces the returned domain to its schema presentation.
     */
    private static final String INCLUDE_PRESENTATION =  "schema.presentation";
    /**
     * Error codes that validateResource removes from the validation result.
     */
    private static final Set<String> EXCLUDED_CODES = new HashSet<String>() {
        {
            add("domain.schema.xml.validation.failure");
            add("profile.attribute.substitution.not.found");
        }
    };

    @Resource
    protected DomainSchemaConverter domainSchemaConverter;

    @Resource(name = "concreteRepository")
    private RepositoryService repository;


    /**
     * Rejects any accept media type that ends in xml, in any case, such as application/xml. The
     * full domain is always converted first; with the presentation include, a new ClientDomain is
     * returned that holds only the schema presentation, with no URI, label or data source.
     */
    @Override
    public ClientDomain toClient(SemanticLayerDataSource serverObject, ToClientConversionOptions options) {
        if (options != null) {
            String acceptMediaType = options.getAcceptMediaType();
            if (acceptMediaType != null && acceptMediaType.toLowerCase().endsWith("xml")) {
                throw new NotAcceptableException();
            }
        }

        ClientDomain fullDomain = super.toClient(serverObject, options);

        ClientDomain resultDomain = new ClientDomain();

        if(options != null && options.getIncludes() != null && options.getIncludes().contains(INCLUDE_PRESENTATION)) {
            resultDomain.setSchema(new Schema().setPresentation(fullDomain.getSchema().getPresentation()));
        } else {
            resultDomain = fullDomain;
        }

        return resultDomain;
    }

    @Override
    protected ResourceReference convertSchemaToServer(Schema clientSchema, ResourceReference schemaFileReference,
                                                      List<Exception> exceptions, ToServerConversionOptions options) {

        ResourceReference result = null;

        // A null client schema gives null, and the base class then throws
        // MandatoryParameterNotFoundException because the schema is missing.
        if (clientSchema != null) {
            if (schemaFileReference != null && !schemaFileReference.isLocal()) {
                throw new IllegalStateException("Non local schema reference isn't supported");
            }

            // An existing local schema file is updated in place; otherwise a new file resource is
            // created.
            result = schemaFileReference != null ? schemaFileReference : buildSchemaFileResourceReference();

            FileResource fileSchemaResource = (FileResource)result.getLocalResource();

            // Writes the converted schema into the file resource and adds any conversion errors to
            // exceptions instead of throwing.
            domainSchemaConverter.resourceSpecificFieldsToServer(new ClientDomainSchema(clientSchema), fileSchemaResource, exceptions, options);
        }

        return result;
    }

    /**
     * Creates an unsaved file resource named, labelled and described as schema.
     */
    protected ResourceReference buildSchemaFileResourceReference() {
        FileResource schemaFile = (FileResource) repository.newResource(null, FileResource.class);

        schemaFile.setName("schema");
        schemaFile.setLabel("schema");
        schemaFile.setDescription("schema");

        return new ResourceReference(schemaFile);
    }


    /**
     * Returns the name of the first ResourceGroupElement in the client schema, or null when there
     * is none, in which case the base class derives the alias from the data source URI.
     */
    @Override
    protected String getDbAlias(ResourceReference resourceReference, ClientDomain clientObject) {
        String schemaDbAlias = null;
        // looking for the first found group element
        for (ResourceElement el : clientObject.getSchema().getResources()) {
            if (el instanceof ResourceGroupElement) {
                schemaDbAlias = el.getName();
                break;
            }
        }
        return schemaDbAlias;
    }

    @Override
    protected Schema convertSchemaToClient(ResourceReference serverSchema, ToClientConversionOptions options) {

        // The local file is used when present; a non-local reference is resolved in the repository
        // through its reference URI.
        FileResource schemaFile = (FileResource)serverSchema.getLocalResource();

        if (!serverSchema.isLocal()) {
            schemaFile = (FileResource)repository.getResource(null, serverSchema.getReferenceURI());
        }

        ClientDomainSchema clientDomainSchema = domainSchemaConverter.resourceSpecificFieldsToClient(
                new ClientDomainSchema(),
                schemaFile,
                options);

        return clientDomainSchema.getSchema();
    }

    /**
     * Keeps all base validation errors except those that carry an ErrorDescriptor with one of the
     * excluded codes; errors without a descriptor are always kept.
     */
    @Override
    protected List<Exception> validateResource(SemanticLayerDataSource resource, boolean skipRepoFieldsValidation, Map<String, String[]> additionalParameters) {
        List<Exception> exceptions = super.validateResource(resource, skipRepoFieldsValidation, additionalParameters);
        List<Exception> toRemove = new ArrayList<Exception>();
        for (Exception exception : exceptions) {
            if (exception instanceof ErrorDescriptorHolder) {
                ErrorDescriptor errorDescriptor = ((ErrorDescriptorHolder) exception).getErrorDescriptor();
                if (errorDescriptor != null && EXCLUDED_CODES.contains(errorDescriptor.getErrorCode())) {
                    toRemove.add(exception);
                }
            }
        }
        // Removal happens after the loop, because removing from the list while iterating over it
        // would fail.
        exceptions.removeAll(toRemove);
        return exceptions;
    }
}
