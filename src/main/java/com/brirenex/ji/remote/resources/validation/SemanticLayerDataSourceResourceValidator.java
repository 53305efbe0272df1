/*
 * Validates a semantic layer data source before it is accepted and collects the problems in the
 * caller's error list rather than stopping at the first one. internalValidate checks these in
 * order: the data source reference (with database metadata validation unless
 * skipDataBaseMetadataCheck is set), the schema reference, the default locale and the bundle names
 * and locales, and finally the domain model through DomainValidator. DomainValidateException trees
 * are flattened and each one is mapped by type to an ErrorDescriptorException with an error code
 * and client properties. The static joinTypeMap, built once per class, turns validator join-type
 * codes back into client join-type names for those reports.
 */
package com.brirenex.ji.remote.resources.validation;

import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.validate.DomainValidateException;
import com.brirenex.commons.semantic.validate.DomainValidator;
import com.brirenex.commons.semantic.validate.ExpressionLocation;
import com.brirenex.commons.semantic.validate.ExpressionParsingException;
import com.brirenex.commons.semantic.validate.ImproperJoinOrder;
import com.brirenex.commons.semantic.validate.JdbcQueryException;
import com.brirenex.commons.semantic.validate.MissingDatabaseEntity;
import com.brirenex.commons.semantic.validate.MissingFieldException;
import com.brirenex.commons.semantic.validate.MissingResourceException;
import com.brirenex.commons.semantic.validate.MissingSecuredObject;
import com.brirenex.commons.semantic.validate.MultiDataIslandGroupException;
import com.brirenex.commons.semantic.validate.MultipleDataIslandsForSameResourceException;
import com.brirenex.commons.semantic.validate.SchemaNameMismatchException;
import com.brirenex.commons.semantic.validate.UnsupportedJoinType;
import com.brirenex.commons.semantic.validate.impl.DomainValidatorImpl;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;
import com.brirenex.jasperserver.dto.resources.ClientReference;
import com.brirenex.jasperserver.dto.resources.ClientReferenceableDataSource;
import com.brirenex.jasperserver.dto.resources.domain.Join;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.ResourceConverterProvider;
import com.brirenex.jasperserver.remote.resources.validation.GenericResourceValidator;
import com.brirenex.ji.remote.Exception.ResourceReferencedByMultiDataIslandsException;
import com.brirenex.ji.remote.converters.domain.schema.MetadataProducingDataSourceValidator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.antlr.v4.runtime.RecognitionException;
import org.apache.commons.lang3.LocaleUtils;
import org.springframework.stereotype.Component;

import static com.brirenex.jasperserver.remote.resources.validation.ValidationHelper.empty;

@Component
public class SemanticLayerDataSourceResourceValidator extends GenericResourceValidator<SemanticLayerDataSource> {

    /**
     * Runs the domain model checks last in internalValidate; its failures arrive as a
     * DomainValidateException, which may hold a series of nested exceptions.
     */
    @Resource
    private DomainValidator domainValidator;

    /**
     * Used only by readFileContentAsString to load file bytes that are not held on the local
     * resource.
     */
    @Resource(name = "concreteRepository")
    private RepositoryService repositoryService;

    /**
     * Checks the database metadata of the first referenced data source and returns its problems as
     * a list.
     */
    @Resource
    private MetadataProducingDataSourceValidator metadataProducingDataSourceValidator;

    /**
     * Supplies the to-client converter for a local data source resource, so the metadata validator
     * receives a client DTO instead of a server object.
     */
    @Resource
    private ResourceConverterProvider resourceConverterProvider;

    /**
     * Reverse lookup from DomainValidatorImpl's join type values to the client names inner,
     * leftOuter, rightOuter and fullOuter, used to report an UnsupportedJoinType in client terms.
     */
    public static Map<String, String> joinTypeMap;

    static {
        joinTypeMap = new HashMap<String, String>();
        joinTypeMap.put(DomainValidatorImpl.joinTypeMap.get("inner"), "inner");
        joinTypeMap.put(DomainValidatorImpl.joinTypeMap.get("leftOuter"), "leftOuter");
        joinTypeMap.put(DomainValidatorImpl.joinTypeMap.get("rightOuter"), "rightOuter");
        joinTypeMap.put(DomainValidatorImpl.joinTypeMap.get("fullOuter"), "fullOuter");
    }

    /**
     * Each check adds to errors and continues, so one request reports every problem found; the
     * domain validator runs even when earlier checks have already failed.
     */
    @Override
    protected void internalValidate(SemanticLayerDataSource resource, List<Exception> errors, Map<String, String[]> additionalParameters) {
        // additionalParameters may be null, in which case the skip flag cannot be set.
        String[] parameterValue = additionalParameters != null ? additionalParameters.get("skipDataBaseMetadataCheck") : null;
        // A missing or empty value array means false; otherwise Boolean.valueOf on the first
        // value, so only a case-insensitive "true" skips the check and a null first value counts
        // as false.
        boolean skipDataBaseMetadataCheck =  (parameterValue == null || parameterValue.length == 0) ? false : Boolean.valueOf(parameterValue[0]);
        //validate datasources resource
        Map<String, ResourceReference> dataSources = resource.getDataSources();
        // Only the first data source in the map's iteration order is checked for null and later
        // validated; an empty map is also reported as a missing dataSource.
        if (empty(dataSources) || dataSources.isEmpty() || dataSources.values().iterator().next() == null) {
            errors.add(new IllegalParameterValueException("dataSource",(String)null));
        } else if(!skipDataBaseMetadataCheck){
            //validate referred datasource database metadata
            ClientReferenceableDataSource internalClientRefDataSource = toInternalClientRefDataSource(resource.getDataSources().values().iterator().next());
            // The first data source is converted to its client form (a full DTO when local, a
            // reference by URI otherwise) and the metadata validator's errors are appended as they
            // are.
            errors.addAll(metadataProducingDataSourceValidator.validate(internalClientRefDataSource));
        }

        //validate schema
        ResourceReference schemaReference = resource.getSchema();
        if (empty(schemaReference)) {
            errors.add(new IllegalParameterValueException("schema", new String[]{}));
        } else {
            // A local schema counts as missing its content only when its file has no data and its
            // version is -1; other local schemas pass this check.
            if (schemaReference.isLocal() && ((FileResource)schemaReference.getLocalResource()).getData() == null
                    && -1 == schemaReference.getLocalResource().getVersion()) {
                errors.add(new MandatoryParameterNotFoundException("schema.content"));
            }
        }

        //validate bundles
        List<SemanticLayerDataSourceBundle> bundles = resource.getBundles();
        // The default locale string must parse through LocaleUtils.toLocale; a malformed value is
        // reported with the parser's message and the rejected string.
        if(!empty(resource.getDefaultBundleLocalStr())) {
            try {
                LocaleUtils.toLocale(resource.getDefaultBundleLocalStr());
            } catch(IllegalArgumentException e) {
                errors.add(new IllegalParameterValueException(e.getMessage(), new String[]{"defaultLocale", resource.getDefaultBundleLocalStr()}));
            }
        }
        if (!empty(bundles)) {
            Set<String> locales = new HashSet<String>();
            // The base name comes from the bundle whose locale equals the default locale or, when
            // no default locale is given, from the first bundle; null means no bundle carries the
            // default locale, and then the per-bundle checks are skipped.
            String bundleName = extractBaseBundleName(bundles, empty(resource.getDefaultBundleLocalStr()) ? null : resource.getDefaultBundleLocalStr());
            if(bundleName == null) {
                errors.add(new IllegalParameterValueException("Missing bundle for default locale " + resource.getDefaultBundleLocalStr(),
                        new String[]{"defaultLocale", resource.getDefaultBundleLocalStr()}));
            } else {
                // Every bundle file name must be the base name plus "_" and its locale; for
                // example, with base "messages" a bundle with locale "fr" must be
                // messages_fr.properties and a bundle with no locale must be messages.properties.
                for (ListIterator<SemanticLayerDataSourceBundle> iterator = bundles.listIterator(); iterator.hasNext();) {
                    SemanticLayerDataSourceBundle bundle = iterator.next();
                    ResourceReference bundleReference = bundle.getBundle();
                    String name = extractFileNameFromUri(bundleReference.getTargetURI()).replaceAll("\\.properties$", "");
                    if(!name.equals(empty(bundle.getLocaleStr()) ? bundleName : bundleName + "_" + bundle.getLocaleStr())) {
                        String message = String.format(
                                "The bundle name %s for locale %s is invalid. " +
                                        "Did you mean %s%s ?", name, bundle.getLocaleStr(), bundleName, empty(bundle.getLocaleStr()) ? "" : "_" +  bundle.getLocaleStr());
                        // previousIndex is the zero-based position of the bundle just returned by
                        // next, so the error path points at the offending entry.
                        errors.add(new IllegalParameterValueException(message, new String[]{"bundles.bundle[" + iterator.previousIndex() + "].baseName", name}));
                    }
                    // HashSet accepts null, so two bundles that both have no locale are also
                    // reported as duplicates.
                    if(!locales.add(bundle.getLocaleStr())) {
                        errors.add(new IllegalParameterValueException("Duplicate locale: " + bundle.getLocaleStr(),
                                new String[]{"bundles.bundle[" + iterator.previousIndex() + "].locale", bundle.getLocaleStr()}));
                    }
                    // Uses the same missing-content rule as the schema: local, no data and version
                    // -1.
                    if (bundleReference.isLocal() && ((FileResource)bundleReference.getLocalResource()).getData() == null && -1 == bundleReference.getLocalResource().getVersion()) {
                        errors.add(new MandatoryParameterNotFoundException("bundles.bundle[" + iterator.previousIndex() + "].content"));
                    }
                }
            }
        }

        //validating domain DataSource object model by means does validation domain module
        try {
            domainValidator.validate(resource);
        } catch (DomainValidateException e) {
            fillErrorsFromDomainValidationException(errors, e);
        }
    }

    private ClientReferenceableDataSource toInternalClientRefDataSource(ResourceReference reference) {
        ClientReferenceableDataSource internalClientRefDataSource;
        if(reference.isLocal()){
            internalClientRefDataSource = (ClientReferenceableDataSource) resourceConverterProvider.getToClientConverter(reference.getLocalResource())
                    .toClient(reference.getLocalResource(), ToClientConversionOptions.getDefault().setAllowSecureDataConversation(true));
        } else {
            internalClientRefDataSource = new ClientReference(reference.getTargetURI());
        }
        return internalClientRefDataSource;
    }

    /**
     * Walks the exception tree depth first, so nested failures are added in series order; each
     * leaf is matched against the known exception types and turned into an
     * ErrorDescriptorException whose code and properties describe the failing element.
     */
    protected void fillErrorsFromDomainValidationException(List<Exception> errors, DomainValidateException e) {
        List<DomainValidateException> exceptionSeries = e.getExceptionSeries();
        // A series is expanded only when the outer exception has no descriptor of its own; one
        // with a descriptor is handled by its own type instead.
        if (exceptionSeries != null && e.getErrorDescriptor() == null) {
            for (DomainValidateException currentException : exceptionSeries) {
                fillErrorsFromDomainValidationException(errors, currentException);
            }
            return;
        }

        // Error codes for expression failures are built from the expression's location type plus a
        // fixed suffix, so the same exception type yields different codes for different kinds of
        // expression.
        if (e instanceof MissingFieldException) {
            MissingFieldException cause = (MissingFieldException)e;
            ExpressionLocation expressionLocation = cause.getExpressionLocation();

            List<ClientProperty> properties = new ArrayList<ClientProperty>();
            properties.add(new ClientProperty().setKey("expression").setValue(cause.getExpressionString()));
            properties.add(new ClientProperty().setKey("resourcePath").setValue(expressionLocation.getResourcePath()));
            List<String> missingObjectIdList = cause.getMissingObjectIdList();
            // One invalidField property is added for each missing id; the message uses
            // String.valueOf, so a null list appears as "null" there.
            if(missingObjectIdList != null) {
                for(String missingObjectId : missingObjectIdList) {
                    properties.add(new ClientProperty().setKey("invalidField").setValue(missingObjectId));
                }
            }

            errors.add(
                    new ErrorDescriptorException(
                            new ErrorDescriptor()
                                    .setErrorCode(expressionLocation.getExpressionType().getLocationType() + ".invalid.fields")
                                    .setMessage("Expression " +  cause.getExpressionString() + " references one or more fields, ID " + String.valueOf(missingObjectIdList) + ", that cannot be found.")
                                    .setProperties(properties)
                    )
            );
        } else if (e instanceof ExpressionParsingException) {
            ExpressionParsingException cause = (ExpressionParsingException)e;
            ExpressionLocation expressionLocation = cause.getExpressionLocation();
            // The original cause is kept only when it is an ANTLR RecognitionException; any other
            // cause is dropped from the wrapper.
            errors.add(new ErrorDescriptorException(
                    new ErrorDescriptor()
                            .setErrorCode(expressionLocation.getExpressionType().getLocationType() + ".parse.error")
                            .setMessage(e.getMessage())
                            .addProperties(
                                    new ClientProperty().setKey("expression").setValue(cause.getExpressionString()),
                                    new ClientProperty().setKey("resourcePath").setValue(expressionLocation.getResourcePath()))
                    ,(cause.getCause() instanceof RecognitionException ? cause.getCause() : null))
            );
        } else if (e instanceof MissingResourceException) {
            MissingResourceException cause = (MissingResourceException)e;
            errors.add(new ErrorDescriptorException(new ErrorDescriptor()
                    .setErrorCode("domain.schema.invalid.reference")
                    .setMessage(e.getMessage())
                    .addProperties(new ClientProperty()
                            .setKey("invalidReference")
                            .setValue(cause.getMissingObjectId()))));
        } else if (e instanceof ImproperJoinOrder) {
            // Reports three ids: the parent element, the element that is missing, and the element
            // referring to it.
            ImproperJoinOrder cause = (ImproperJoinOrder)e;
            errors.add(new ErrorDescriptorException(
                    new ErrorDescriptor().setErrorCode("domain.schema.resources.join.order")
                            .setMessage(e.getMessage())
                            .addProperties(new ClientProperty()
                                    .setKey("parentElementName")
                                    .setValue(cause.getParentObjectId()), new ClientProperty()
                            .setKey("missingElementName")
                            .setValue(cause.getMissingObjectId()), new ClientProperty()
                            .setKey("referencingElementName")
                            .setValue(cause.getReferencingObjectId()))));
        } else if(e instanceof JdbcQueryException) {
            // Properties already on the exception's descriptor are kept, and the data set id is
            // appended after them as elementName.
            List<ClientProperty> properties = new ArrayList<ClientProperty>();
            if (e.getErrorDescriptor() != null && e.getErrorDescriptor().getProperties() != null && !e.getErrorDescriptor().getProperties().isEmpty()) {
                properties.addAll(e.getErrorDescriptor().getProperties());
            }
            properties.add(new ClientProperty().setKey("elementName").setValue(((JdbcQueryException)e).getDataSetId()));
            errors.add(new ErrorDescriptorException(
                    new ErrorDescriptor().setErrorCode("domain.schema.resources.jdbc")
                            .setMessage(e.getMessage())
                            .setProperties(properties)));
        } else if (e instanceof MissingSecuredObject) {
            MissingSecuredObject cause = (MissingSecuredObject)e;
            errors.add(new ErrorDescriptorException(
                    new ErrorDescriptor().setErrorCode("domain.security.missing.element")
                            .setMessage(e.getMessage())
                            .addProperties(new ClientProperty()
                                    .setKey("elementName")
                                    .setValue(cause.getObjectId()))));
        } else if (e instanceof MultiDataIslandGroupException) {
            MultiDataIslandGroupException cause = (MultiDataIslandGroupException)e;
            errors.add(new ErrorDescriptorException(
                    new ErrorDescriptor().setErrorCode("domain.schema.presentation.group")
                            .setMessage(e.getMessage())
                            .addProperties(new ClientProperty()
                                    .setKey("elementName")
                                    .setValue(cause.getGroupId()))));
        } else if (e instanceof MissingDatabaseEntity) {
            // A null descriptor means the missing entity belongs to a join tree, and such failures
            // add nothing to errors.
            ErrorDescriptor errorDescriptor = buildErrorDescriptor((MissingDatabaseEntity) e);
            if (errorDescriptor != null) {
                errors.add(new ErrorDescriptorException(errorDescriptor));
            }
        } else if (e instanceof UnsupportedJoinType) {
            // allowedValues lists every Join.JoinType whose name differs from the client name of
            // the rejected type; if the code has no entry in joinTypeMap, the lookup gives null,
            // so every type is listed and invalidValue is null.
            UnsupportedJoinType cause = (UnsupportedJoinType)e;
            List<Join.JoinType> allowedValues = new ArrayList<Join.JoinType>();
            for (Join.JoinType joinType : Arrays.asList(Join.JoinType.values())) {
                if(!joinType.name().equals(joinTypeMap.get(cause.getJoinType()))) {
                    allowedValues.add(joinType);
                }
            }
            errors.add(new ErrorDescriptorException(
                    new ErrorDescriptor().setErrorCode("domain.schema.resources.join.type")
                            .setMessage(e.getMessage())
                            .addProperties(new ClientProperty()
                                    .setKey("invalidValue")
                                    .setValue(joinTypeMap.get(cause.getJoinType())), new ClientProperty()
                            .setKey("allowedValues")
                            .setValue(allowedValues.toString()))));
        } else if (e instanceof MultipleDataIslandsForSameResourceException) {
            // Converted to a dedicated exception that carries the path of the data island resource
            // instead of an error descriptor.
            errors.add(new ResourceReferencedByMultiDataIslandsException(e.getMessage(), 
            		((MultipleDataIslandsForSameResourceException)e).getDataIslandResourcePath()));
        } else if(e instanceof SchemaNameMismatchException) {
            // Only the names that are present are added, with one availableSchema property for
            // each expected name.
            SchemaNameMismatchException concreteException = (SchemaNameMismatchException)e;
            List<ClientProperty> properties = new ArrayList<ClientProperty>();
            String currentName = concreteException.getCurrentName();
            if(currentName != null) {
                properties.add(new ClientProperty().setKey("domainSchemaName").setValue(currentName));
            }
            String currentSourceName = concreteException.getCurrentSourceName();
            if(currentSourceName != null) {
                properties.add(new ClientProperty().setKey("sourceName").setValue(currentSourceName));
            }
            String[] expectedNames = concreteException.getExpectedNames();
            if(expectedNames != null) {
                for(String expectedName : expectedNames) {
                    properties.add(new ClientProperty().setKey("availableSchema").setValue(expectedName));
                }
            }
            errors.add(new ErrorDescriptorException(
                    new ErrorDescriptor().setErrorCode("domain.db.schema.name.mismatch")
                            .setMessage(e.getMessage())
                            .setProperties(properties)));
        } else {
            //Try to check that we can work with it
            if(e.getErrorDescriptor() == null) {
                // An exception with neither a known type nor a descriptor cannot be reported to
                // the client, so it ends validation by throwing instead of being collected.
                throw new IllegalStateException("Unexpected validation failure", e);
            } else {
                errors.add(e);
            }
        }
    }

    /**
     * Builds a missing-table or missing-column descriptor. For example, data source "ds1", table
     * name "public.orders", referencing id "orders.amount" and field "amt" give resource path
     * ds1.public.orders.amount and code domain.schema.missing.database.column; returns null for
     * join trees.
     */
    protected ErrorDescriptor buildErrorDescriptor(MissingDatabaseEntity e) {
        //split referencing id into table id and optional element name
        String[] referencedObjectIdSplitted = e.getReferencingObjectId().split("\\.", 2);
        String tableId = referencedObjectIdSplitted[0];
        Schema schema = e.getSchema();

        ResourceObject tableResourceObject = schema.getResourceObjectsHolder().getResourceObjectById(tableId);
        // A join tree is a JdbcBaseDataSet that has join info; its missing entities produce no
        // descriptor.
        boolean isJoinTree = tableResourceObject instanceof JdbcBaseDataSet &&
                ((JdbcBaseDataSet) tableResourceObject).getJoinInfo() != null;

        // Skip joinTrees
        if(isJoinTree) {
            return null;
        }
        String dbTableName;
        // Only the first two dot-separated parts are used, so "a.b.c" gives schema "a" and table
        // "b"; a name with no dot leaves schemaName null.
        String[] strings = e.getTableName().split("\\.");
        String schemaName = null;
        if(strings.length > 1) {
            schemaName = strings[0];
            dbTableName = strings[1];
        } else {
            dbTableName = strings[0];
        }

        // Replace if mapped for this table
        Map<String, String> resourcesToSchemaKeys = schema.getResourcesToSchemaKeys();
        // A schema mapping recorded for the table id takes precedence over the schema part of the
        // table name.
        if (resourcesToSchemaKeys.containsKey(tableId)) {
            schemaName = resourcesToSchemaKeys.get(tableId);
        }
        final String datasourceId = e.getDatasourceId();
        StringBuilder resourcePathBuilder = new StringBuilder(datasourceId);
        List<ClientProperty> properties = new ArrayList<ClientProperty>();
        // A null or empty schema name leaves the schema segment out of the resource path and the
        // properties.
        if (schemaName != null && !schemaName.isEmpty()) {
            resourcePathBuilder.append(".").append(schemaName);
            properties.add(new ClientProperty("schemaElementName", schemaName));
        }

        /*
            try to build resource path basing on following algorithm
            if physical field was not provided then resource path respects to physical table
            else to physical field
        */
        resourcePathBuilder.append(".").append(tableId);
        String errorKeyPostfix;
        String fieldName = e.getFieldName();
        if (fieldName == null) {
            errorKeyPostfix = "table";
        } else {
            errorKeyPostfix = "column";
            // The element name is the part of the referencing id after the table id, falling back
            // to the database field name when the id has no dot.
            String elementName = referencedObjectIdSplitted.length > 1 ? referencedObjectIdSplitted[1] : fieldName;
            resourcePathBuilder.append(".").append(elementName);
            properties.add(new ClientProperty("dbColumnName", fieldName));
            properties.add(new ClientProperty("columnElementName", elementName));
        }
        properties.add(new ClientProperty("resourcePath", resourcePathBuilder.toString()));
        properties.add(new ClientProperty("dataSourceElementName", datasourceId));
        properties.add(new ClientProperty("dbTableName", dbTableName));
        properties.add(new ClientProperty("tableElementName", tableId));
        return new ErrorDescriptor().setErrorCode("domain.schema.missing.database." + errorKeyPostfix)
                .setMessage(e.getMessage())
                .setProperties(properties);
    }

    /**
     * Returns null for a null reference; otherwise uses the local file's own bytes, or loads the
     * data from the repository by the local resource's URI or the reference URI, and decodes it as
     * UTF-8, which every Java platform supports.
     */
    protected String readFileContentAsString(ResourceReference fileReference) throws UnsupportedEncodingException {
        String fileString  = null;
        if (fileReference != null) {
            if (fileReference.isLocal()) {
                FileResource secFileResource = (FileResource)fileReference.getLocalResource();
                if (secFileResource.getData() != null) {
                    fileString = new String (secFileResource.getData(), "UTF-8");
                } else {
                    FileResourceData frdSecFile = repositoryService.getResourceData(null, secFileResource.getURIString());
                    fileString = new String (frdSecFile.getData(), "UTF-8");
                }
            } else {
                FileResourceData frdSecFile = repositoryService.getResourceData(null, fileReference.getReferenceURI());
                fileString = new String (frdSecFile.getData(), "UTF-8");
            }
        }
        return fileString;
    }

    /**
     * Strips the extension and locale suffix from a bundle file name; for example,
     * "/b/messages_fr.properties" with locale "fr" gives "messages". A name that does not end in
     * the expected suffix is returned unchanged.
     */
    protected String extractBaseBundleName(List<SemanticLayerDataSourceBundle> bundles, String defaultLocale) {
        // Without a default locale only the first bundle is examined; an empty list falls through
        // to null.
        if(defaultLocale == null) {
            Iterator<SemanticLayerDataSourceBundle> iterator = bundles.iterator();
            if(iterator.hasNext()) {
                SemanticLayerDataSourceBundle bundle = iterator.next();
                if(empty(bundle.getLocaleStr())) {
                    return extractFileNameFromUri(bundle.getBundle().getTargetURI()).replaceAll("\\.properties$", "");
                } else {
                    return extractFileNameFromUri(bundle.getBundle().getTargetURI()).replaceAll("_" + bundle.getLocaleStr() + "\\.properties$", "");
                }
            }
        } else {
            // The first bundle whose locale equals the default locale decides the base name; if
            // none matches the result is null.
            for(SemanticLayerDataSourceBundle bundle : bundles) {
                if(defaultLocale.equals(bundle.getLocaleStr())) {
                    return extractFileNameFromUri(bundle.getBundle().getTargetURI()).replaceAll("_" + defaultLocale + "\\.properties$", "");
                }
            }
        }
        return null;
    }

    /**
     * Returns the text after the last slash, or the whole string when it contains no slash,
     * because lastIndexOf then returns -1.
     */
    protected String extractFileNameFromUri(String uri) {
        return uri.substring(uri.lastIndexOf("/") + 1);
    }

}
