/*
 * Converts semantic-layer data sources between the server model and client resources, and leaves
 * schema conversion and the choice of data source alias to subclasses. Going to the server, the
 * schema is converted first, then the security file and the bundles. Their failures are added to
 * the shared exceptions list instead of being thrown. The data source is stored last, under an
 * alias, by setDataSourceToResource, which needs the schema to be set already. Going to the
 * client, resourceSpecificFieldsToClient follows the same steps in reverse and exposes only the
 * first stored data source.
 */
package com.brirenex.ji.remote.resources.converters;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceBundleImpl;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.BaseSemanticLayerDataSource;
import com.brirenex.jasperserver.dto.resources.ClientBundle;
import com.brirenex.jasperserver.dto.resources.ClientFile;
import com.brirenex.jasperserver.dto.resources.ClientProperty;
import com.brirenex.jasperserver.dto.resources.ClientReferenceableDataSource;
import com.brirenex.jasperserver.dto.resources.ClientReferenceableFile;
import com.brirenex.jasperserver.remote.exception.DataSourceAccessDeniedException;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.ResourceConverterImpl;
import com.brirenex.jasperserver.remote.resources.converters.ResourceReferenceConverter;
import com.brirenex.jasperserver.remote.resources.converters.ResourceReferenceConverterProvider;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.access.AccessDeniedException;

/**
 * Converter class for Domain and Semantic Layer Data Source types.
 *
 * @param <T> client resource type
 * @param <S> client schema type
 */
public abstract class BaseSemanticDataSourceResourceConverter<T extends BaseSemanticLayerDataSource<T, S>, S >
        extends ResourceConverterImpl<SemanticLayerDataSource, T>  {

    private static final Log log = LogFactory.getLog(BaseSemanticDataSourceResourceConverter.class);

    /**
     * Not read in this class; subclasses reach it through getSemanticLayerFactory, and
     * setSemanticLayerFactory can replace the injected instance.
     */
    @Resource
    private SemanticLayerFactory semanticLayerFactory;
    /**
     * Used only by getSchemaData, to load schema bytes when the reference is not local or its
     * local file holds no data.
     */
    @Resource(name="concreteRepository")
    private RepositoryService repositoryService;
    /**
     * Hands out a reference converter for each client type; it is protected so subclasses can
     * convert their own references.
     */
    @Resource
    protected ResourceReferenceConverterProvider resourceReferenceConverterProvider;


    @Override
    protected SemanticLayerDataSource resourceSpecificFieldsToServer(T clientObject, SemanticLayerDataSource resultToUpdate,
                                                                     List<Exception> exceptions, ToServerConversionOptions options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {

        // Security file references are accepted only when they point to an accessGrantSchema or
        // xml file; "securityFile" names the field in the converter's errors.
        ResourceReferenceConverter<ClientReferenceableFile> accessGrantSchemaConverter = resourceReferenceConverterProvider.getConverterForType(ClientReferenceableFile.class).addReferenceRestriction(
                new ResourceReferenceConverter.FileTypeRestriction("securityFile", new ClientFile.FileType[] {ClientFile.FileType.accessGrantSchema, ClientFile.FileType.xml})
        );

        // Bundle references are restricted to prop files, with "bundle" as the field name.
        ResourceReferenceConverter<ClientReferenceableFile> propConverter = resourceReferenceConverterProvider.getConverterForType(ClientReferenceableFile.class).addReferenceRestriction(
                new ResourceReferenceConverter.FileTypeRestriction(ClientFile.FileType.prop, "bundle")
        );

        // converting schema
        ResourceReference resourceReference = convertSchemaToServer(clientObject.getSchema(), resultToUpdate.getSchema(), exceptions, options);
        // The schema must be set before setDataSourceToResource runs, because that method throws
        // MandatoryParameterNotFoundException when the schema is null; the same reference is also
        // passed to getDbAlias.
        resultToUpdate.setSchema(resourceReference);

        // converting and setting security file
        try {
            // Any failure is wrapped with code domain.security.schema.invalid and collected, so
            // the bundles and data source are still converted and all errors are reported
            // together.
            resultToUpdate.setSecurityFile(accessGrantSchemaConverter.toServer(clientObject.getSecurityFile(), resultToUpdate.getSecurityFile(), options));
        } catch (Exception exception) {
            exceptions.add(new ErrorDescriptorException(new ErrorDescriptor()
                .setErrorCode("domain.security.schema.invalid")
                .setMessage("Security file resource is invalid"),
                exception
            ));
        }

        // converting and setting bundles
        if (clientObject.getBundles() == null) {
            // A null client list clears the server bundles, while an empty client list leads to an
            // empty server list in the else branch.
            resultToUpdate.setBundles(null);
        } else {
            // The existing server references are gathered so that each client bundle updates the
            // existing reference whose URI matches, through findReference, rather than always
            // creating a new one.
            List<ResourceReference> existingReferences = new LinkedList<ResourceReference>();
            if (resultToUpdate.getBundles() != null) {
                for (Object existingServerBundle : resultToUpdate.getBundles()) {
                    existingReferences.add(((SemanticLayerDataSourceBundle)existingServerBundle).getBundle());
                }
            }
            List<SemanticLayerDataSourceBundle> bundles = new LinkedList<SemanticLayerDataSourceBundle>();
            for (ClientBundle bundle : clientObject.getBundles()) {
                // A new server bundle is built for every client bundle; a bundle whose conversion
                // fails is left out of the list and reported with its locale, so the result can be
                // shorter than the client list.
                SemanticLayerDataSourceBundle serverBundle = new SemanticLayerDataSourceBundleImpl();
                ClientReferenceableFile file = bundle.getFile();
                try {
                    // A bundle with a null file throws here inside the try and is reported as an
                    // invalid bundle file like any other failure.
                    serverBundle.setBundle(propConverter.toServer(file, findReference(existingReferences, file.getUri()), options));
                    serverBundle.setLocaleStr(bundle.getLocale());
                    bundles.add(serverBundle);
                } catch (Exception e) {
                    exceptions.add(new ErrorDescriptorException(
                            new ErrorDescriptor()
                                    .setErrorCode("domain.bundle.file.invalid")
                                    .setMessage("Bundle file resource is invalid")
                                    .addProperties(
                                            new ClientProperty("locale", bundle.getLocale())
                                    ),
                            e
                    ));
                }
            }
            // Replaces the whole server list, so existing bundles that are absent from the client
            // list are dropped.
            resultToUpdate.setBundles(bundles);
        }

        // converting and setting data source

        ResourceReference dataSourceReference = null;
        // Only AccessDeniedException is caught and collected; any other exception from the data
        // source converter propagates to the caller.
        try {
            dataSourceReference = resourceReferenceConverterProvider.getConverterForType(
                    ClientReferenceableDataSource.class
            ).toServer(clientObject.getDataSource(), getDataSourceFromResource(resultToUpdate), options);
        } catch (AccessDeniedException e) {
            exceptions.add(new DataSourceAccessDeniedException(clientObject.getDataSource()));
        }
        // The data source is still stored after an access denial, with a null reference, as long
        // as the subclass supplies an alias.
        setDataSourceToResource(dataSourceReference, resultToUpdate, getDbAlias(resourceReference, clientObject));

        return resultToUpdate;
    }

    /**
     * Returning null makes setDataSourceToResource derive the alias from the data source URI.
     */
    protected abstract String getDbAlias(ResourceReference resourceReference, T clientObject);

    @Override
    protected T resourceSpecificFieldsToClient(T client, SemanticLayerDataSource serverObject, ToClientConversionOptions options) {
        ResourceReferenceConverter<ClientReferenceableFile> fileConverter =
                resourceReferenceConverterProvider.getConverterForType(ClientReferenceableFile.class);

        client.setSecurityFile(fileConverter.toClient(serverObject.getSecurityFile(), options));
        client.setSchema(convertSchemaToClient(serverObject.getSchema(), options));

        // Both a null list and an empty list of server bundles give the client null, so the client
        // never receives an empty bundle list.
        if (serverObject.getBundles() != null && !serverObject.getBundles().isEmpty()) {
            List<ClientBundle> bundles = new LinkedList<ClientBundle>();
            List<SemanticLayerDataSourceBundle> slBundles = serverObject.getBundles();
            for (SemanticLayerDataSourceBundle file : slBundles) {
                bundles.add(new ClientBundle(file.getLocaleStr(), fileConverter.toClient(file.getBundle(), options)));
            }
            client.setBundles(bundles);
        } else {
            client.setBundles(null);
        }

        // Only the first entry of the data source map is shown to the client.
        ResourceReference dataSource = getDataSourceFromResource(serverObject);
        client.setDataSource(resourceReferenceConverterProvider.getConverterForType(
                ClientReferenceableDataSource.class
        ).toClient(dataSource, options));

        return client;
    }

    /**
     * May add errors to exceptions instead of throwing; its return value becomes the resource
     * schema, so returning null makes setDataSourceToResource throw.
     */
    protected abstract ResourceReference convertSchemaToServer(S schema, ResourceReference schemaReference,
                                                               List<Exception> exceptions, ToServerConversionOptions options);

    protected abstract S convertSchemaToClient(ResourceReference serverSchema, ToClientConversionOptions options);

    /**
     * Rejects a resource without a schema, then replaces any existing data source map with a new
     * one that holds a single entry.
     */
    protected void setDataSourceToResource(ResourceReference dataSourceReference, SemanticLayerDataSource resource, String schemaDbAlias)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        ResourceReference schema = resource.getSchema();
        if(schema == null){
            throw new MandatoryParameterNotFoundException("schema");
        }
        // Without a subclass alias, the alias starts Folder.SEPARATOR_LENGTH characters after the
        // last '/' of the target URI, which yields the final segment, for example foodmart for
        // /datasources/foodmart.
        String dataSourceAlias = schemaDbAlias != null? schemaDbAlias:
                dataSourceReference.getTargetURI().substring((dataSourceReference.getTargetURI().lastIndexOf("/") + Folder.SEPARATOR_LENGTH));
        Map<String, ResourceReference> dataSources = new HashMap<String, ResourceReference>();
        dataSources.put(dataSourceAlias, dataSourceReference);
        resource.setDataSources(dataSources);
    }


    /**
     * Local file data is used first; the repository is read by target URI when the reference is
     * not local or the local file has no data; a local resource is expected to be a FileResource.
     */
    protected byte[] getSchemaData(ResourceReference schemaReference) throws JSResourceNotFoundException {
        byte[] schemaData = null;
        if (schemaReference.isLocal()) {
            schemaData = ((FileResource) schemaReference.getLocalResource()).getData();
        }
        if(schemaData == null) {
            schemaData = repositoryService.getResourceData(null, schemaReference.getTargetURI()).getData();
        }
        return schemaData;
    }


    /**
     * Returns the first value in map iteration order, or null when the map is empty; maps built by
     * setDataSourceToResource hold exactly one entry.
     */
    protected ResourceReference getDataSourceFromResource(SemanticLayerDataSource resource) {
        Collection<ResourceReference> values = resource.getDataSources().values();
        ResourceReference result = null;
        if(!values.isEmpty())
            result = values.iterator().next();
        return result;
    }


    protected SemanticLayerFactory getSemanticLayerFactory() {
        return semanticLayerFactory;
    }

    protected void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
        this.semanticLayerFactory = semanticLayerFactory;
    }

    protected Log getLog() {
        return log;
    }
}
