package com.brirenex.ji.remote.resources.converters;

import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.jasperserver.api.JSProfileAttributeException;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException;
import com.brirenex.jasperserver.dto.resources.ClientFile;
import com.brirenex.jasperserver.dto.resources.ClientReferenceableFile;
import com.brirenex.jasperserver.dto.resources.ClientSemanticLayerDataSource;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.attachments.AttachmentProcessingHelper;
import com.brirenex.jasperserver.remote.resources.converters.ResourceReferenceConverter;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.xml.bind.DatatypeConverter;

import org.springframework.stereotype.Service;

/**
 * Converter for Semantic Layer DataSource
 */
@Service
public class SemanticLayerDataSourceResourceConverter extends
        BaseSemanticDataSourceResourceConverter<ClientSemanticLayerDataSource, ClientReferenceableFile> {

    /**
     * Schema format switch: "1.0" limits uploaded schemas to XML, and any other value, including
     * null, also allows JSON.
     */
    @Resource(name = "domainSchemaPersistenceFormat")
    protected String domainSchemaPersistenceFormat;

    /**
     * Gets semantic layer schema resource type and applies attached resource to save it.
     *
     * @param clientObject    schema resource
     * @param schemaToUpdate  schema reference to update. NULL to create a new reference
     * @param exceptions      exceptions holder
     * @param options         It can contain next data
     *                        - schema file data
     * @return saved semantic layer schema reference
     * @throws com.brirenex.jasperserver.remote.exception.IllegalParameterValueException     invalid schema data
     * @throws com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException mandatory parameter was not found
     */
    @Override
    protected ResourceReference convertSchemaToServer(ClientReferenceableFile clientObject, ResourceReference schemaToUpdate,
                                                           List<Exception> exceptions, ToServerConversionOptions options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        ResourceReferenceConverter<ClientReferenceableFile> schemaFileConverter = (ResourceReferenceConverter<ClientReferenceableFile>) resourceReferenceConverterProvider.getConverterForType(ClientReferenceableFile.class);
        ResourceReferenceConverter.FileTypeRestriction restriction;
        // The constant is compared first so that a null format falls into the XML-or-JSON branch
        // instead of throwing.
        if("1.0".equals(domainSchemaPersistenceFormat)){
            restriction = new ResourceReferenceConverter.FileTypeRestriction(ClientFile.FileType.xml);
        } else {
            restriction = new ResourceReferenceConverter.FileTypeRestriction(null, ClientFile.FileType.xml, ClientFile.FileType.json);
        }
        // The restriction has to be added before toServer so the schema file type is checked
        // during this conversion.
        schemaFileConverter.addReferenceRestriction(restriction);
        ResourceReference result = schemaFileConverter.toServer(clientObject, schemaToUpdate, options);

        // The "schema" attachment is removed from the map, so it is applied only once. It is
        // written into the reference returned by toServer, which is why this step comes after the
        // conversion.
        if(options != null && options.getAttachments() != null && options.getAttachments().containsKey("schema")){
            AttachmentProcessingHelper.setDataToFileResourceWithValidation((InputStream) options.getAttachments().remove("schema"), result, "schema");
        }

        return result;
    }

    /**
     * Returns alias of a data source which was set in semantic layer schema.
     *
     * @param resourceReference semantic layer schema reference
     * @param clientObject      semantic layer data source resource
     * @return database alias from schema or data source alias if not found in schema
     */
    @Override
    protected String getDbAlias(ResourceReference resourceReference, ClientSemanticLayerDataSource clientObject) {
        String schemaDbAlias = null;
        try {
            byte[] schemaData = null;
            // Inline schema content in the client object wins over the stored schema. The content
            // is Base64 text.
            if (clientObject.getSchema() != null
                    && clientObject.getSchema() instanceof ClientFile
                    && ((ClientFile)clientObject.getSchema()).getContent() != null) {
                schemaData = DatatypeConverter.parseBase64Binary(((ClientFile)clientObject.getSchema()).getContent());
            }

            // The stored schema is read only when the client sent no inline content.
            if(schemaData == null && resourceReference != null) {
                schemaData = getSchemaData(resourceReference);
            }

            if(schemaData != null){
                Schema schema = getSemanticLayerFactory().getSchemaFromXML(new String(schemaData, "UTF-8"));
                if(schema != null && schema.getResourceObjectsHolder() != null && schema.getResourceObjectsHolder().getResources() != null) {
                    // The set merges repeated datasource ids. If the schema names several
                    // different ids, the one returned is whichever the HashSet iterator yields
                    // first, so no order is defined.
                    Set<String> aliases = new HashSet<String>();
                    for (ResourceObject resource : schema.getResourceObjectsHolder().getResources()) {
                        if (resource instanceof JdbcBaseDataSet) {
                            aliases.add(((JdbcBaseDataSet) resource).getDatasourceId());
                        }
                    }

                    if (!aliases.isEmpty()) {
                        schemaDbAlias = aliases.iterator().next();
                        // A schema alias returns here. Every path below starts with schemaDbAlias
                        // still null.
                        return schemaDbAlias;
                    }
                }
            }
        } catch (JSResourceNotFoundException e1) {
            //just keep it null to return alias in other way
        } catch (JSProfileAttributeException e) {
            // Profile attribute and other parse failures are logged, not thrown, and the alias
            // then comes from the data source URI.
            getLog().error("Wrong profile attribute", e);
        } catch (Exception e){
            getLog().error("Unable to get data source alias from SLDS schema", e);
        }

        // If the schema gives no alias, the last URI segment is used. With a SEPARATOR_LENGTH of
        // 1, "/datasources/myDs" gives "myDs".
        String dsUri = clientObject.getDataSource().getUri();
        // No URI and no schema alias means null is returned.
        if(dsUri == null)
            return schemaDbAlias;

        schemaDbAlias = dsUri.substring(dsUri.lastIndexOf("/") + Folder.SEPARATOR_LENGTH);
        return schemaDbAlias;
    }

    /**
     * Returns semantic layer schema converted to client object.
     *
     * @param serverSchema schema server representation
     * @param options      conversion options
     * @return schema client representation
     */
    @Override
    protected ClientReferenceableFile convertSchemaToClient(ResourceReference serverSchema, ToClientConversionOptions options) {
        return ((ResourceReferenceConverter<ClientReferenceableFile>) resourceReferenceConverterProvider.getConverterForType(ClientReferenceableFile.class)).toClient(serverSchema, options);
    }
}
