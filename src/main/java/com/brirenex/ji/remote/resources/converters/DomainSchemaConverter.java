/*
 * Converts domain schema resources between the server's file resource and the client schema DTO.
 * Going to the server, the client schema is serialized either as legacy XML or as JSON, depending
 * on the injected persistence format, and stored as UTF-8 bytes with a matching file type. Going
 * to the client, the text is read from the resource's own bytes or, when it has none, loaded from
 * the repository by URI. The text is then parsed by its first non-blank character: "<" selects the
 * XML route through the semantic layer factory and the legacy helper, and anything else is read as
 * JSON. Expressions are shaped to the mode asked for in the "expression" additional property.
 */
package com.brirenex.ji.remote.resources.converters;

import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.error.handling.SecureExceptionHandler;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.service.JsonMarshaller;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;
import com.brirenex.jasperserver.dto.resources.domain.ClientDomainSchema;
import com.brirenex.jasperserver.dto.resources.domain.Schema;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.exception.ResourceCorruptedException;
import com.brirenex.jasperserver.remote.resources.converters.ResourceConverterImpl;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.jasperserver.remote.resources.converters.VirtualResourceConverter;
import com.brirenex.ji.remote.converters.domain.schema.LegacySchemaHelperImpl;
import com.brirenex.ji.remote.domel.ExpressionToClientConverter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.antlr.v4.runtime.RecognitionException;
import org.jdom.input.JDOMParseException;
import org.springframework.stereotype.Service;

@VirtualResourceConverter
@Service
public class DomainSchemaConverter extends ResourceConverterImpl<FileResource, ClientDomainSchema> {

    @Resource
    private JsonMarshaller jsonMarshaller;

    @Resource
    private LegacySchemaHelperImpl legacySchemaHelper;

    @Resource
    private SemanticLayerFactory semanticLayerFactory;

    @Resource(name = "concreteRepository")
    private RepositoryService repository;

    @Resource
    private SecureExceptionHandler secureExceptionHandler;

    /**
     * Only the exact string "1.0" selects legacy XML persistence. Any other value, including null,
     * selects JSON.
     */
    @Resource(name = "domainSchemaPersistenceFormat")
    protected String domainSchemaPersistenceFormat;

    @Resource
    private ExpressionRepresentationNormalizer expressionRepresentationNormalizer;


    @Override
    protected FileResource resourceSpecificFieldsToServer(ClientDomainSchema clientObject, FileResource resultToUpdate, List<Exception> exceptions, ToServerConversionOptions options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        Schema schema = clientObject.getSchema();
        // Records how many exceptions the shared list already held, so that the check below looks
        // only at errors added during this conversion.
        int exceptionIndex = exceptions.size();
        String schemaString;
        if ("1.0".equals(domainSchemaPersistenceFormat)) {
            schemaString = semanticLayerFactory.getEasyXML().toString(legacySchemaHelper.toLegacySchema(schema, exceptions));
            resultToUpdate.setFileType("xml");
        } else {
            schemaString = jsonMarshaller.toJson(schema);
            resultToUpdate.setFileType("json");
        }

        // A null serialization counts as a failure only when the conversion reported something. In
        // that case the first new exception is wrapped and thrown. For example, if the list held 2
        // entries and the legacy conversion added one and returned null, exceptions.get(2) is
        // thrown.
        if (schemaString == null && exceptions.size() > exceptionIndex) {
            throw new ErrorDescriptorException(exceptions.get(exceptionIndex), secureExceptionHandler);
        }

        try {
            if (schemaString != null) {
                // The bytes are replaced only when serialization produced a string. A null result
                // with no reported error leaves the existing data and file content as they were.
                resultToUpdate.setData(schemaString.getBytes("UTF-8"));
            }
            return resultToUpdate;
        } catch (UnsupportedEncodingException e) {
            throw new ErrorDescriptorException(e, secureExceptionHandler);
        }
    }

    @Override
    protected ClientDomainSchema resourceSpecificFieldsToClient(ClientDomainSchema client, FileResource serverObject, ToClientConversionOptions options) {
        String schemaString = getSchemaString(serverObject);
        // With no options the mode lookup receives null and falls back to STRING.
        ExpressionToClientConverter.Mode expressionMode = getExpressionMode(options == null ? null : options.getAdditionalProperties());
        Schema schema = getClientSchemaFromString(schemaString, expressionMode);
        return client.setSchema(schema);
    }

    /**
     * schemaString must be non-null because it is trimmed. Leading whitespace is ignored when the
     * format is detected, so "  <schema>" still takes the XML route.
     */
    protected Schema getClientSchemaFromString(String schemaString, ExpressionToClientConverter.Mode expressionMode) {
        Schema result;
        if (schemaString.trim().startsWith("<")) {
            com.brirenex.commons.semantic.Schema legacySchema;
            try {
                legacySchema = semanticLayerFactory.getSchemaFromXML(schemaString);
            } catch (RuntimeException e) {
                throw new ResourceCorruptedException(new ErrorDescriptor()
                        .setErrorCode("domain.schema.xml.parse.error")
                        .setMessage("Domain schema can't be parsed.")
                        .addProperties(new ClientProperty("errorMessage", e.getMessage())));
            } catch (JDOMParseException e) {
                throw new ResourceCorruptedException(new ErrorDescriptor()
                        .setErrorCode("domain.schema.xml.parse.error")
                        .setMessage("Domain schema can't be parsed. " + e.getMessage())
                        .addProperties(new ClientProperty("lineNumber", String.valueOf(e.getLineNumber()))));
            } catch (InvocationTargetException e) {
                // The schema is built reflectively, so expression errors arrive wrapped. A
                // DomELParsingException cause is unwrapped and rethrown as the ANTLR
                // RecognitionException type, so callers see the expression error itself.
                if (e.getTargetException() instanceof DomELParsingException) {
                    throw (RecognitionException) e.getTargetException();
                }
                throw new IllegalStateException("Unable to parse domain schema from XML file", e);
            } catch (Exception e) {
                throw new IllegalStateException("Unable to parse domain schema from XML file", e);
            }
            // The factory can return null without throwing, and that result is also reported as a
            // corrupted schema.
            if (legacySchema == null) {
                throw new ResourceCorruptedException(new ErrorDescriptor()
                        .setErrorCode("domain.schema.xml.parse.error")
                        .setMessage("Domain schema can't be parsed.")
                        .addProperties(new ClientProperty("errorMessage", "Invalid schema")));
            }
            result = legacySchemaHelper.fromLegacySchema(legacySchema, expressionMode);
        } else {
            // The JSON route deserializes the schema as stored, then the normalizer fills in or
            // clears string and object expression forms to match the requested mode.
            result = jsonMarshaller.fromJson(schemaString, Schema.class);
            expressionRepresentationNormalizer.normalizeExpressionRepresentation(result.getResources(), expressionMode);
        }
        return result;
    }

    /**
     * Reads every value of the "expression" property. Both "string" and "object" give
     * STRING_OBJECT, "object" alone gives OBJECT, and anything else gives STRING, including an
     * absent key or unknown values. For example, ["object","string"] gives STRING_OBJECT and
     * ["string"] stays STRING.
     */
    protected ExpressionToClientConverter.Mode getExpressionMode(Map<String, String[]> additionalProperties) {
        ExpressionToClientConverter.Mode expressionMode = ExpressionToClientConverter.Mode.STRING;
        if (additionalProperties != null && additionalProperties.get("expression") != null) {
            List<String> expressionModes = Arrays.asList(additionalProperties.get("expression"));
            if (expressionModes.containsAll(Arrays.asList("string", "object"))) {
                expressionMode = ExpressionToClientConverter.Mode.STRING_OBJECT;
            } else if (expressionModes.contains("object")) {
                expressionMode = ExpressionToClientConverter.Mode.OBJECT;
            }
        }
        return expressionMode;
    }

    /**
     * Prefers the bytes already held by the resource. Otherwise it loads the stored content from
     * the repository under the runtime execution context, using the resource URI. Both are decoded
     * as UTF-8, matching the encoding used when saving.
     */
    protected String getSchemaString(FileResource serverObject) {
        try {
            byte[] data = serverObject.getData();
            String schemaString;
            if (data != null) {
                schemaString = new String(data, "UTF-8");
            } else {
                FileResourceData frdSchema = repository.getResourceData(ExecutionContextImpl.getRuntimeExecutionContext(), serverObject.getURIString());
                schemaString = new String(frdSchema.getData(), "UTF-8");
            }
            return schemaString;
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run in
            // practice.
            throw new ErrorDescriptorException(e, secureExceptionHandler);
        }
    }
}
