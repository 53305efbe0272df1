/*
 * Converts stored ad hoc data views to their client form. The two data source methods give the
 * parent converter access to the view's data source reference. For JSON requests on non-OLAP
 * views, resourceSpecificFieldsToClient also migrates the view into an AdhocView and converts its
 * query and root component. It then turns property-file resources into locale bundles and builds
 * the presentation schema.
 */
package com.brirenex.ji.remote.resources.converters;

import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.dto.adhoc.component.ClientGenericComponent;
import com.brirenex.jasperserver.dto.adhoc.query.ClientQuery;
import com.brirenex.jasperserver.dto.resources.ClientAdhocDataView;
import com.brirenex.jasperserver.dto.resources.ClientAdhocDataViewSchema;
import com.brirenex.jasperserver.dto.resources.ClientBundle;
import com.brirenex.jasperserver.dto.resources.ClientReferenceableFile;
import com.brirenex.jasperserver.dto.resources.domain.PresentationGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.resources.converters.DataSourceHolderResourceConverter;
import com.brirenex.jasperserver.remote.resources.converters.ResourceReferenceConverter;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc_engine.AdhocView;
import com.brirenex.ji.adhoc_engine.migration.converter.AdHocViewMigrationConverter;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.view.Component;
import com.brirenex.ji.remote.connection.datadiscovery.AdhocDataViewMetadataBuilder;
import com.brirenex.ji.remote.converter.AppQueryToClientQueryConverterFactory;
import com.brirenex.ji.remote.converter.component.AppToClientComponentConverter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class AdhocDataViewResourceConverter extends DataSourceHolderResourceConverter<AdhocDataView, ClientAdhocDataView> {
    @Resource
    private AppQueryToClientQueryConverterFactory appQueryToClientQueryConverterFactory;

    @Resource
    private AdhocDataViewMetadataBuilder adhocDataViewMetadataBuilder;

    @Resource
    private AdHocViewMigrationConverter adHocViewMigrationConverter;

    @Resource
    private AppToClientComponentConverter appToClientComponentConverter;

    /**
     * Named lookup binds the adhocEngineService bean, which is used to resolve bundle file
     * references.
     */
    @Resource(name = "adhocEngineService")
    private AdhocEngineServiceImpl adhocEngineService;

    @Override
    protected void setDataSourceToResource(ResourceReference dataSourceReference, AdhocDataView resource) {
        resource.setDataSource(dataSourceReference);
    }

    @Override
    protected ResourceReference getDataSourceFromResource(AdhocDataView resource) {
        return resource.getDataSource();
    }

    @Override
    protected AdhocDataView resourceSpecificFieldsToServer(ClientAdhocDataView clientObject, AdhocDataView resultToUpdate,
                                                           List<Exception> exceptions, ToServerConversionOptions toServerConversionOptions) throws IllegalParameterValueException {
        return resultToUpdate;
    }

    /**
     * Fills query, component, bundles and schema on the client object passed in and returns that
     * same object.
     */
    @Override
    protected ClientAdhocDataView resourceSpecificFieldsToClient(ClientAdhocDataView clientObject, AdhocDataView serverResource, ToClientConversionOptions toClientConversionOptions) {
        // Non-JSON requests and OLAP views return here with only the fields the object already
        // carries.
        if (convertGenericFieldsOnly(serverResource, toClientConversionOptions)) {
            return clientObject;
        }

        // Migration takes the locale and time zone from the current thread's context holders.
        AdhocView adhocView= adHocViewMigrationConverter.convertToAdHocView(serverResource, LocaleContextHolder.getLocale(), TimeZoneContextHolder.getTimeZone());
        AppQuery query = adhocView.getQuery();
        // The factory picks a converter for this particular query instance.
        ToClientConverter<AppQuery, ClientQuery, ToClientConversionOptions> converter = appQueryToClientQueryConverterFactory.getConverter(query);
        ClientQuery clientQuery = converter.toClient(query, toClientConversionOptions);
        clientObject.setQuery(clientQuery);

        Component appRootComponent = adhocView.getComponent();
        ClientGenericComponent clientRootComponent = null;
        // A view without a root component sends a null component.
        if (appRootComponent != null){
            clientRootComponent = appToClientComponentConverter.convert(appRootComponent);
        }
        clientObject.setComponent(clientRootComponent);

        // Resources
        clientObject.setBundles(toClientBundles(serverResource.getResources(), toClientConversionOptions));

        // Schema
        ClientAdhocDataViewSchema schema = new ClientAdhocDataViewSchema();
        // The metadata builder is called with null as its second argument. Only a
        // PresentationGroupElement result fills the presentation; otherwise the schema goes out
        // empty.
        SchemaElement presentationSchemaElement = adhocDataViewMetadataBuilder.build(serverResource, null);
        if(presentationSchemaElement instanceof PresentationGroupElement) {
            schema.setPresentation(((PresentationGroupElement) presentationSchemaElement).getElements());
        }
        clientObject.setSchema(schema);

        return clientObject;
    }

    /**
     * Builds one bundle per property-file resource, in list order, deriving each bundle's locale
     * from how its name differs from the first property file's name.
     */
    private List<ClientBundle> toClientBundles(List<ResourceReference> resourceReferences, ToClientConversionOptions toClientConversionOptions) {
        List<ClientBundle> clientBundles = new ArrayList<ClientBundle>();
        // resourceReferenceConverterProvider comes from the parent converter.
        ResourceReferenceConverter<ClientReferenceableFile> fileConverter = resourceReferenceConverterProvider.getConverterForType(ClientReferenceableFile.class);
        String defaultBundleName = null;

        for (ResourceReference resourceReference : resourceReferences){
            // Each reference is resolved to its final file resource to read the type and name, and
            // only the type prop is kept.
            FileResource fileResource = adhocEngineService.getFinalFileResource(resourceReference);
            if ("prop".equals(fileResource.getFileType())){
                String resourceName;
                // A local resource is named by its embedded resource, and a referenced one by the
                // resolved file.
                if (resourceReference.isLocal()){
                    resourceName = resourceReference.getLocalResource().getName();
                }else{
                    resourceName = fileResource.getName();
                }

                // The first property file becomes the base name, so list order decides which
                // bundle gets the empty locale.
                if (defaultBundleName == null){
                    defaultBundleName = resourceName;
                }

                //Extract locale from bundle name as suffix
                String localeStr = StringUtils.difference(FilenameUtils.removeExtension(defaultBundleName), FilenameUtils.removeExtension(resourceName));
                // For example, base messages.properties followed by messages_fr.properties strip
                // to messages and messages_fr, and difference gives _fr, which this line turns
                // into fr. The base file itself gives an empty string.
                localeStr = localeStr.replaceFirst("^_","");
                clientBundles.add(new ClientBundle(localeStr,fileConverter.toClient(resourceReference, toClientConversionOptions)));
            }
        }
        return clientBundles;
    }

    /**
     * Null options or a null media type count as non-JSON, and any media type ending in json, such
     * as application/json, gets full conversion. Returns true to skip that full conversion.
     */
    private boolean convertGenericFieldsOnly(AdhocDataView serverObject, ToClientConversionOptions toClientConversionOptions) {

        // full conversion is done only for JSON media types and non-OLAP views
        boolean isNotJsonMediaType = toClientConversionOptions == null ||
                toClientConversionOptions.getAcceptMediaType() == null ||
                !toClientConversionOptions.getAcceptMediaType().endsWith("json");

        // A view counts as OLAP if either its state or its metadata says so, and missing state or
        // metadata counts as not OLAP.
        boolean isOlapAdhocView = (serverObject.getAdhocState() != null && serverObject.getAdhocState().forOLAP()) ||
                (serverObject.getAdhocMetadata() != null && serverObject.getAdhocMetadata().isOLAP());

        return isNotJsonMediaType || isOlapAdhocView;
    }
}
